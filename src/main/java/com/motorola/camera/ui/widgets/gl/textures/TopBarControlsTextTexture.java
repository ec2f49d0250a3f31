/*
 * Shows a top-bar setting option as a background, a caption and a second text texture filled from
 * the option's resource. setData looks up the option's strings from SettingsManager, setSelected
 * restyles both texts, and layout places the second text at the icon offset with the caption
 * beside it.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.content.res.Resources;
import android.graphics.Color;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

/**
 * Controls with text texture
 */
public class TopBarControlsTextTexture extends TopBarControlsTexture {
	/**
	 * Build up
	 * 
	 * @param renderer
	 */
	public TopBarControlsTextTexture(iRenderer renderer) {
		super(renderer);
		mTexture = new TextTexture(mRenderer, "", TEXT_SIZE_SP, TEXT_COLOR,
				0);
	}

	private static final String TAG = TopBarControlsTextTexture.class
			.getSimpleName();
	private int mResource;
	private TextTexture mTexture;

	@Override
	public void setData(SettingsManager.Key key, Object value) {
		List supportedList = SettingsManager.get(key)
				.getAllowedSupportedValues(SettingsManager.getCurrentCameraId());
		List drawableList = SettingsManager.get(key)
				.getAllowedSupportedIcons(SettingsManager.getCurrentCameraId());
		List strList = SettingsManager.get(key)
				.getAllowedSupportedStrings(SettingsManager.getCurrentCameraId());

		// value must be one of the allowed supported values, or indexOf returns -1 and the list
		// reads below throw IndexOutOfBoundsException.
		int pos = supportedList.indexOf(value);

		boolean selected = SettingsManager.get(key).getValue().equals(value);
		Resources res = CameraApp.getInstance().getResources();
		String text = res.getString((Integer) strList.get(pos));

		mKey = key;
		mValue = value;
		// mResource must be set before setSelected, which reads it to fill the extra texture.
		mResource = (Integer) drawableList.get(pos);
		mTextTexture.setText(text);
		setSelected(selected);

		// Layout reads texture sizes and mViewSize, so it only runs here once loaded; loadTexture
		// lays out otherwise.
		if (isLoaded()) {
			layout();
		}
	}

	@Override
	public void loadTexture() {
		super.loadTexture();
		mTexture.loadTexture();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			mTexture.setText(CameraApp.getInstance().getString(mResource));
			mTexture.setTextColor(Color.BLACK);
			mTexture.setShadowLayer(0, 0, 0, 0);
			mTextTexture.setShadowLayer(0, 0, 0, 0);
			mTextTexture.setTextColor(Color.BLACK);
		} else {
			mTexture.setText(CameraApp.getInstance().getString(mResource));
			mTexture.setTextColor(Color.WHITE);
			mTexture.setShadowLayer(2, 2, 2, CameraApp
					.getInstance().getColor(R.color.topbar_list_text_color));

			mTextTexture.setShadowLayer(2, 2, 2, CameraApp
					.getInstance().getColor(R.color.topbar_list_text_color));

			mTextTexture.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void layout() {
		mBgTexture
				.setPostScale(mViewSize.width / 2.f, mViewSize.height / 2.f, 1.f);

		// adjust texture text pos and size
		float transX = -mViewSize.width / 2.f + mIconXPosition;
		mTexture.setPostTranslation(transX, 0, 0);

		// adjust text texture pos and size
		boolean inLeftHalf = transX > 0;
		// Distance between the two centres is one density-scaled gap plus half of each width. With
		// density 2, an extra texture 40 wide and a caption 80 wide, this gives 24 + 20 + 40 = 84.
		float textPosition = ITEM_GAP * mDensity + mTexture.getLayoutSize().x
				/ 2 + mTextTexture.getLayoutSize().x / 2;

		// With width 400 and the default icon position 100, transX is -100, so the caption moves
		// right to -100 + 84 = -16.
		if (inLeftHalf) {
			transX -= textPosition;
		} else {
			transX += textPosition;
		}

		mTextTexture.setPostTranslation(transX, 0, 0);
	}

	@Override
	protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
		super.onDraw(viewMatrix, projectionMatrix);
		// Reuses mMvpMatrix filled by the base onDraw and is drawn last, above the background and
		// caption.
		mTexture.draw(mMvpMatrix, projectionMatrix);
	}

	@Override
	public void unloadTexture() {
		mTexture.unloadTexture();
		super.unloadTexture();
	}
}
