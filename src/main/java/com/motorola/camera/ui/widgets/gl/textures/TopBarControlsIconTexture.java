package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

/**
 * Controls with an icon texture: an item of a top bar drop-down list showing a setting value's
 * icon, with its name beside it.
 */
public class TopBarControlsIconTexture extends TopBarControlsTexture {
	private ResourceTexture mIconTexture;

	public TopBarControlsIconTexture(iRenderer renderer) {
		super(renderer);
		mIconTexture = new ResourceTexture(mRenderer);
	}

	@Override
	public void setData(SettingsManager.Key key, Object value) {
		List supportedList = SettingsManager.get(key)
				.getAllowedSupportedValues(SettingsManager.getCurrentCameraId());
		List drawableList = SettingsManager.get(key)
				.getAllowedSupportedIcons(SettingsManager.getCurrentCameraId());
		List strList = SettingsManager.get(key)
				.getAllowedSupportedStrings(SettingsManager.getCurrentCameraId());

		// The three lists are parallel, indexed by the value's position.
		int pos = supportedList.indexOf(value);

		mKey = key;
		mValue = value;
		mIconTexture.setResource((Integer) drawableList.get(pos));
		mTextTexture.setText(CameraApp.getInstance().getString((Integer) strList.get(pos)));
		setSelected(SettingsManager.get(key).getValue().equals(value));

		if (isLoaded()) {
			layout();
		}
	}

	@Override
	public void loadTexture() {
		super.loadTexture();
		mIconTexture.loadTexture();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// On the selected background the text is black with no shadow, otherwise white with one.
		if (selected) {
			mTextTexture.setShadowLayer(0, 0, 0, 0);
			mTextTexture.setTextColor(Color.BLACK);
		} else {
			mTextTexture.setShadowLayer(2, 2, 2, CameraApp
					.getInstance().getColor(R.color.topbar_list_text_color));
			mTextTexture.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void layout() {
		mBgTexture
				.setPostScale(mViewSize.width / 2.f, mViewSize.height / 2.f, 1.f);

		float transX = -mViewSize.width / 2.f + mIconXPosition;
		mIconTexture.setPostTranslation(transX, 0, 0);

		// The text goes beside the icon, ITEM_GAP away, on the side with more room.
		float textPosition = ITEM_GAP * mDensity + mIconTexture.getLayoutSize().x
				/ 2 + mTextTexture.getLayoutSize().x / 2;
		if (transX > 0) {
			transX -= textPosition;
		} else {
			transX += textPosition;
		}
		mTextTexture.setPostTranslation(transX, 0, 0);
	}

	@Override
	protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
		super.onDraw(viewMatrix, projectionMatrix);
		mIconTexture.draw(mMvpMatrix, projectionMatrix);
	}

	@Override
	public void unloadTexture() {
		mIconTexture.unloadTexture();
		super.unloadTexture();
	}
}
