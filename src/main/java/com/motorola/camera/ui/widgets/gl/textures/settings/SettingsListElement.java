package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.TouchFeedbackTexture;

import java.util.Map;

/**
 * This class represents a generic Settings List element for settings page.
 * It shows a title, an icon, a separator and touch feedback.
 */
public abstract class SettingsListElement extends Texture {

    protected final static String TAG = SettingsListElement.class.getSimpleName();

    /**
     * These colors are resolved once, when the class loads, so the CameraApp instance must already
     * exist before any list element is created.
     */
    private static final int SEPARATOR_COLOR = CameraApp.getInstance().getColor(R.color.settings_separator);

    protected static final int TITLE_TEXT_COLOR = CameraApp.getInstance().getColor(R.color.normal_list_item_color);
    protected static final int SUBTITLE_TEXT_COLOR = CameraApp.getInstance().getColor(R.color.secondary_list_color);
    protected static final int DISABLED_TEXT_COLOR = CameraApp.getInstance().getColor(R.color.disabled_list_color);

    protected static final float DISABLE_ICON_ALPHA = 0.3f;
    protected static final float ICON_ALPHA = 1f;

    /**
     * Sizes in this block are in dp and are multiplied by the surface density before use.
     */
    protected static final float PADDING = 16;
    /** The height of each list item */
    protected static final float HEIGHT = 56;
    /** Separator thickness */
    protected static final float SEPARATOR_SIZE = 1;
    /** The padding between the icon to the text (and the left side) */
    public static final float PADDING_LEFT_ITEM = 56;
    protected static final float LINE_SPACING = 4f;
    protected static final float FONT_SIZE_SUBTITLE = 14f;
    protected static final String SPACE = " ";

    /** The setting key element refers to */
    protected SettingsManager.Key mSetting;
    /** The current setting value */
    protected Object mValue;
    /** The visual elements */
    protected FrameTexture mSeparator;
    protected ResourceTexture mIconTex;
    protected SettingListElementTitle mTitle;
    protected TouchFeedbackTexture mTouchTex;
    /** The view size to be used to scale and position elements */
    protected PreviewSize mViewSize;
    protected float mDensity;
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected boolean mIsRTL = false;

    /**
     * The setting key may be null. The link element passes null because it is not bound to a
     * setting.
     */
    public SettingsListElement(final iRenderer render,
                               final String title,
                               final boolean separatorVisible,
                               final int iconResourceId,
                               final SettingsManager.Key setting
                               ) {
        // initialize super class
        super(render);

        mSetting = setting;

        mSeparator = new FrameTexture(mRenderer, SEPARATOR_COLOR, false);
        mIconTex = new ResourceTexture(mRenderer, iconResourceId);
        mSeparator.setVisibility(separatorVisible);
        mTitle = new SettingListElementTitle(mRenderer, title);
        mTouchTex = new TouchFeedbackTexture(mRenderer);

        // Layout direction is read once, here. A later change of direction only takes effect in
        // newly created elements.
        mIsRTL = CameraApp.getInstance().getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Precondition: setViewSize must have been called first. unloadTexture clears the view size,
     * so every reload needs a fresh setViewSize.
     */
    public void loadTexture() {
        if (mViewSize == null) {
            throw new RuntimeException(
                    "view size needs to be defined before loading");
        }

        // Density is set here, so the initializeSetting call made from setViewSize ran with
        // mDensity still 0 on first use. Re-running it now recomputes the sizes and translations
        // with the real density.
        mDensity = mRenderer.getSurfaceDensity();
        initializeSetting(true);

        mTitle.loadTexture();

        mSeparator.loadTexture();

        mIconTex.loadTexture();

        // The touch feedback covers the whole element. Its size is read after initializeSetting
        // because subclasses may change mViewSize.height there.
        mTouchTex.setPreScale(1f, 1f, 1f);
        mTouchTex.setViewSize(new PreviewSize((int)getLayoutSize().x, (int)getLayoutSize().y));
        mTouchTex.loadTexture();
        mTouchTex.setInitialAlpha(0.3f);
        mTouchTex.setVisibility(true);
    }

    public TouchFeedbackTexture getTouchTex() {
        return mTouchTex;
    }

    /**
     * Clearing mViewSize makes a later loadTexture throw until setViewSize is called again.
     */
    @Override
    public synchronized void unloadTexture() {
        mTouchTex.unloadTexture();
        mSeparator.unloadTexture();
        mIconTex.unloadTexture();
        mTitle.unloadTexture();
        mViewSize = null;
    }

    @Override
    protected void onDraw(float[] matrix, final float[] projectionMatrix) {
        if (!isVisible()) {
            return;
        }

        // Children are drawn with this element's combined matrix, so their post-translations are
        // relative to the element's center.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, matrix);

        /* Now we draw the each of the elements */
        mTouchTex.draw(mMvpMatrix, projectionMatrix);
        mTitle.draw(mMvpMatrix, projectionMatrix);
        mSeparator.draw(mMvpMatrix, projectionMatrix);
        mIconTex.draw(mMvpMatrix, projectionMatrix);
    }


    @Override
    public void onPreDraw(float[] matrix, final float[] projectionMatrix) {
        super.onPreDraw(matrix, projectionMatrix);

        mTouchTex.onPreDraw(matrix, projectionMatrix);
        mTitle.onPreDraw(matrix, projectionMatrix);
        mIconTex.onPreDraw();
    }

    /**
     * Method called when a click event is triggered over the element
     */
    public void onClick() {
    }

    /**
     * When the view size is null or invalid, this returns (0,0), which makes getRect a zero-sized
     * rect.
     */
    @Override
    public synchronized PointF getLayoutSize() {
        if (!PreviewSize.isValid(mViewSize)) {
            return new PointF();
        }
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float halfWidth = getLayoutSize().x / 2;
        float halfHeight = getLayoutSize().y / 2;

        // The rect is centered on the origin with y pointing up: left -w/2, top +h/2.
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    /**
     * Sets view size to these elements
     *
     * @param viewSize the view size
     */
    public void setViewSize(final PreviewSize viewSize) {
        // Only the width is taken from the argument. The height is reset to 56dp, for example 168
        // px at density 3. Subclasses may then grow it in initializeSetting.
        mViewSize = new PreviewSize(viewSize.width, (int) (HEIGHT * mRenderer.getSurfaceDensity()));

        initializeSetting(true);
    }

    /**
     * Called when the user presses the item on the settings list element
     */
    public void onDown() {
    }

    /**
     * Called when the user releases the touch from the settings list element
     */
    public void onUp() {
    }

    /**
     * Get setting used for the item
     *
     * @return the setting key
     */
    public SettingsManager.Key getSetting() {
        return mSetting;
    }

    /**
     * Reverts touch feedback
     */
    public void resetTouchFeedback() {
        mTouchTex.resetFeedback();
    }

    /**
     * Update translations according to the current view size
     */
    protected abstract void updateTranslations();

    /**
     * Refreshes the displayed value
     */
    public void refreshValue() {
    }

    /**
     * Show or hide the separator.
     * Note, this just hides the sprite and it still occupies space.
     *
     * @param showSeparator whether the separator is visible
     */
    public void showSeparator(boolean showSeparator) {
        mSeparator.setVisibility(showSeparator);
    }

    public void initializeSetting(boolean refresh) {

    }

    /**
     * The trigger is posted to the main looper, so the renderer dispatch runs on the UI thread
     * rather than the thread that handled the touch.
     */
    protected void dispatchViaHandler(final Trigger trigger) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.dispatchEvent(trigger);
            }
        });
    }

    /**
     * The title's size changes with its text, so positions must be recomputed.
     */
    public void setTitle(final String title) {
        mTitle.setTitle(title);
        updateTranslations();
    }

    public Object getValue() {
        return mValue;
    }

    public void setTitleCameraType(SettingListElementTitle.CameraType cameraType) {
        mTitle.setCameraType(cameraType);
        updateTranslations();
    }

    /**
     * The default has no value list. Elements backed by a setting override this.
     */
    public Map<Object, String> getValueStrings() {
        return null;
    }

}
