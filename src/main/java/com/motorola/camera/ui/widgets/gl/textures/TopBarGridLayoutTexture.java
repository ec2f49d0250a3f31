/*
 * Finds which top-bar button a touch-down lands on and reports it to the click listener, or
 * reports empty space when no button is hit.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * Grid data layout
 */
public class TopBarGridLayoutTexture extends GridLayoutTexture {
	private static final String TAG = TopBarGridLayoutTexture.class
			.getSimpleName();

	/**
	 * 
	 * @param textureManager
	 * @param renderer
	 * @param listener
	 */
	public TopBarGridLayoutTexture(iTextureManager textureManager,
			iRenderer renderer, iGlComponent listener) {
		super(textureManager, renderer, listener);
	}

	/**
	 * Touch down
	 * @param cursorLocation
	 * @param eventTime
	 */
	@Override
	protected void onTouchDown(PointF cursorLocation, long eventTime) {
        int itemCount = getAdapter().size();
		for (int i = 0; i < itemCount; i++) {
			// Every adapter item must be a SettingTopBarButtonTexture, or this cast throws
			// ClassCastException.
			SettingTopBarButtonTexture button = (SettingTopBarButtonTexture) getAdapter()
					.get(i);
			// The touch is mapped into the button's own coordinates before testing against its cut
			// rectangle.
			PointF mappedPoint = mapPoint(button, cursorLocation);
			if (button.getCutRect().contains(mappedPoint)) {
				if (mClickListener != null) {
					mTouchDownItem = i;
					mClickListener.onItemTouchDown(this, button, i);
				}
				// The first hit ends the search even without a listener; mTouchDownItem is
				// recorded only when a listener exists.
				return;
			}
		}

		if (mClickListener != null) {
			mClickListener.onEmptySpaceTouched(this);
		}
	}

}
