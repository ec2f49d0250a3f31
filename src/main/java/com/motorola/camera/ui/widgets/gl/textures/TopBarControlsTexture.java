/*
 * Base for a top-bar list button: a background frame whose colour marks selection plus one text
 * texture, sized by setViewSize. loadTexture reads the surface density, loads both textures and
 * calls layout, which subclasses override; setData and layout do nothing here. applyValue writes
 * the held key and value back to SettingsManager, and getExcessWidth tells how far the laid-out
 * text overruns the view. setViewSize must come before loadTexture, getLayoutSize or getRect,
 * since each reads mViewSize.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.content.res.Resources;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.Objects;

/**
 * Button in top-controls list.
 */
public class TopBarControlsTexture extends Texture {
	private static final String TAG = TopBarControlsTexture.class
			.getSimpleName();
	public static final int INVALID_RES = -1;
	private static final String EMPTY = "";
	/**
	 * The constants for text
	 */
	protected static final float TEXT_SIZE_SP = 12;
	protected static final int TEXT_COLOR = -1;
	protected static final float ITEM_GAP = 12;
	/**
	 * These colours are read when the class is initialised, so the app instance must exist by
	 * then.
	 */
	private static final int SELECTED_COLOR = CameraApp.getInstance().getColor(
			R.color.topbar_list_active_color);
	private static final int TRANSPARENT_BG = CameraApp.getInstance()
			.getColor(R.color.topbar_list_background);
	/**
	 * Trivial components
	 */
	protected boolean mLoaded = false;
	protected final iRenderer mRenderer;
	protected FrameTexture mBgTexture;
	protected TextTexture mTextTexture;
	/**
	 * Layout size
	 */
	protected PreviewSize mViewSize;
	/**
	 * Horizontal offset from the left edge used by subclass layout; setViewSize resets it to a
	 * quarter of the width.
	 */
	protected float mIconXPosition;
	/**
	 * Density of surface
	 */
	protected float mDensity;
	/**
	 * Data setting
	 */
	protected Object mValue;
	protected SettingsManager.Key mKey;

	/**
	 * Build up
	 * 
	 * @param renderer
	 */
	public TopBarControlsTexture(iRenderer renderer) {
		super(renderer);
		mRenderer = renderer;

		mBgTexture = new FrameTexture(mRenderer, new int[] { TRANSPARENT_BG,
				TRANSPARENT_BG, TRANSPARENT_BG, TRANSPARENT_BG }, false);
		mTextTexture = new TextTexture(mRenderer, TopBarControlsTexture.EMPTY,
				TopBarControlsTexture.TEXT_SIZE_SP,
				TopBarControlsTexture.TEXT_COLOR, 0);
		setClickable(true);
	}


	public void setData(SettingsManager.Key key, Object value) {

	}

	/**
	 * Get the displayed text
	 */
	public String getText() {
        return mTextTexture.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadTexture() {
		// Density is read before layout because subclass layout scales gaps by it.
		mDensity = mRenderer.getSurfaceDensity();

		mBgTexture.loadTexture();
		mTextTexture.loadTexture();
		mTextTexture.setTypeface(TextTexture.SANS_SERIF);
		setClickable(true);

		layout();
		// Set only after layout has run, so isLoaded reports true only for a laid-out item.
		mLoaded = true;

	}

	public void setViewSize(PreviewSize viewSize) {
		mViewSize = viewSize;
		mIconXPosition = mViewSize.width / 4.f;
	}

	/**
	 * Set the text with resource
	 * 
	 * @param res
	 */
	public void setText(int res) {
		String text = EMPTY;

		// INVALID_RES clears the text instead of looking up a string.
		if (res != INVALID_RES) {

			Resources resources = CameraApp.getInstance().getResources();
			text = resources.getString(res);
		}

		mTextTexture.setText(text);
	}

	/**
	 * Set the text
	 * 
	 * @param text
	 */
	public void setText(String text) {
		mTextTexture.setText(text);
	}

	/**
	 * Set icon position
	 * 
	 * @param x
	 */
	public void setIconPosition(float x) {
		mIconXPosition = x;
		layout();
	}

	/**
	 * Get exceeding width
	 * 
	 * @return
	 */
	public float getExcessWidth() {
		float maxRightPosition = mViewSize.width / 2.f;
		float maxLeftPosition = -mViewSize.width / 2.f;

		// Text edges in view coordinates, padded by two density-scaled gaps on each side.
		float rightPosition = mTextTexture.getPostTranslation().x
				+ mTextTexture.getLayoutSize().x / 2 + mDensity * ITEM_GAP * 2;
		float leftPosition = mTextTexture.getPostTranslation().x
				- mTextTexture.getLayoutSize().x / 2 - mDensity * ITEM_GAP * 2;

		float excessWidth = 0;

		// Only one side counts, the right one first. Example: width 400 gives limits of ±200; text
		// centred at 150, 100 wide, density 2, has its right edge at 150 + 50 + 48 = 248, so the
		// excess is 48.
		if (rightPosition > maxRightPosition) {
			excessWidth = rightPosition - maxRightPosition;
		} else if (leftPosition < maxLeftPosition) {
			excessWidth = maxLeftPosition - leftPosition;
		}

		if (Util.DEBUG && excessWidth > 0) {
			Log.d(TAG, mTextTexture.getText() + " exceeds by " + excessWidth);
		}

		return excessWidth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
		Matrix.setIdentityM(mMvpMatrix, 0);
		// Combines the model matrix with the view matrix; the projection goes separately to each
		// child.
		Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

		// Background is drawn before the text so the text stays on top.
		mBgTexture.draw(mMvpMatrix, projectionMatrix);
		mTextTexture.draw(mMvpMatrix, projectionMatrix);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unloadTexture() {
		mTextTexture.unloadTexture();
		mBgTexture.unloadTexture();
		mLoaded = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PointF getLayoutSize() {
		return new PointF(mViewSize.width, mViewSize.height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized RectWrapper getRect() {
		float xExt = getLayoutSize().x / 2;
		float yExt = getLayoutSize().y / 2;

		// Rectangle centred on the origin with its top at +yExt.
		RectWrapper rectWrapper = new RectWrapper(-xExt, yExt, xExt, -yExt);

		return rectWrapper;
	}

	/**
	 * Is loaded
	 * 
	 * @return
	 */
	public boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onUiEvent(MotionEvent event) {
		// Touches are not consumed here.
		return false;
	}

	/**
	 * Set the selected state of this view
	 * 
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		if (selected) {
			mBgTexture.setColors(new int[] {
					SELECTED_COLOR,
					SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR });
		} else {
			mBgTexture.setColors(new int[] {
					TRANSPARENT_BG,
					TRANSPARENT_BG, TRANSPARENT_BG, TRANSPARENT_BG });
		}
	}

	/**
	 * Apply value
	 */
	public boolean applyValue() {
		// Objects.equals tolerates a null value; the setting is written, and true returned, only
		// when the value differs from the current one.
		if (!Objects.equals(mValue, SettingsManager.get(mKey).getValue())) {
			SettingsManager.set(mKey, mValue);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Layout
	 */
	public void layout() {
		// do nothing here
	}
}
