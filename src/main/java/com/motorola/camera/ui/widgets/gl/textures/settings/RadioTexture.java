/*
 * Renders one radio-button row of a GL settings list: a title, an optional subtitle, a radio icon
 * and a touch-feedback overlay, all placed in the row's own space centered on the origin.
 * setLayoutSize fixes the row width, grows its height to fit the text and then positions the
 * children. loadTexture, onPreDraw and onDraw forward to each child in turn. Checked and enabled
 * state are kept in fields and turned into the icon resource, icon alpha and text colors, and the
 * layout is mirrored when the app runs right-to-left.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.TouchFeedbackTexture;

public class RadioTexture extends Texture {

    private static final String TAG = "RadioTexture";
    /**
     * Alpha of the unchecked radio icon while the row is disabled; also the starting alpha of the
     * touch feedback.
     */
    private static final float DISABLE_ICON_ALPHA = 0.3f;
    private static final float ICON_ALPHA = 1.0f;
    private static final float FONT_SIZE_TITLE = 16f;
    private static final float FONT_SIZE_SUBTITLE = 14f;
    /**
     * Spacing values in this group are in density-independent units and are multiplied by mDensity
     * before use.
     */
    private static final float PADDING = 16;
    private static final float PADDING_LEFT = 56;
    private static final float PADDING_RIGHT_TOGGLE = 24;
    private static final float HEIGHT = 56;
    private static final float LINE_SPACING = 4;
    private static final String SPACE = " ";

    private static final int TITLE_TEXT_COLOR = CameraApp.getInstance().getColor(R.color.normal_list_item_color);
    private static final int SUBTITLE_TEXT_COLOR = CameraApp.getInstance().getColor(R.color.secondary_list_color);
    private static final int DISABLED_TEXT_COLOR = CameraApp.getInstance().getColor(R.color.disabled_list_color);

    /**
     * Pixels per density-independent unit, read once from the renderer surface.
     */
    private float mDensity;
    /**
     * Row size in pixels, x = width and y = height; null until setLayoutSize runs, and read by
     * loadTexture, getRect and updateTranslations.
     */
    private PointF mLayoutSize;
    private boolean mEnabled = true;
    private boolean mChecked;
    private String mTitle;

    private TextTexture mTitleTex;
    private TextTexture mSubTitleTex;
    private ResourceTexture mRadioBtn;
    /**
     * Read once at construction, so a later layout-direction change does not reach this row.
     */
    private boolean mIsRTL;
    private TouchFeedbackTexture mTouchTex;

    public RadioTexture(iRenderer renderer, String title) {
        super(renderer);
        mTitle = title;
        mDensity = mRenderer.getSurfaceDensity();

        mRadioBtn = new ResourceTexture(mRenderer, R.raw.settings_radio_off);
        mTitleTex = new TextTexture(mRenderer, mTitle, FONT_SIZE_TITLE,
                TITLE_TEXT_COLOR, 0);
        // The subtitle starts as a single space and hidden; only the three-argument constructor
        // can make it visible.
        mSubTitleTex = new TextTexture(mRenderer, SPACE,
                FONT_SIZE_SUBTITLE, SUBTITLE_TEXT_COLOR, 0);
        mSubTitleTex.setVisibility(false);
        mTouchTex = new TouchFeedbackTexture(mRenderer);
        mIsRTL = CameraApp.getInstance().getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public RadioTexture(iRenderer renderer, String title, String subTitle) {
        this(renderer, title);
        mSubTitleTex.setText(subTitle);
        mSubTitleTex.setVisibility(!TextUtils.isEmpty(subTitle));
    }

    public void setChecked(boolean isOn) {
        // Returning early on no change avoids setting the icon resource again.
        if (mChecked == isOn) {
            return;
        } else {
            mChecked = isOn;
        }
        // Three icons: on-normal when checked and enabled, on-disabled when checked and disabled,
        // and off whenever unchecked, whatever the enabled state.
        mRadioBtn.setResource(isOn ? (mEnabled ? R.raw.settings_radio_on_normal
                : R.raw.settings_radio_on_disabled)
                : R.raw.settings_radio_off);

    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        mTitleTex.setTextColor(enabled ? TITLE_TEXT_COLOR : DISABLED_TEXT_COLOR);
        mSubTitleTex.setTextColor(enabled ? SUBTITLE_TEXT_COLOR : DISABLED_TEXT_COLOR);
        // A checked row swaps to a dedicated disabled icon, while an unchecked row keeps the off
        // icon and dims it to 0.3 alpha.
        if (mChecked) {
            mRadioBtn.setResource(enabled ?
                    R.raw.settings_radio_on_normal : R.raw.settings_radio_on_disabled);
        } else {
            mRadioBtn.setAlpha(enabled ? ICON_ALPHA : DISABLE_ICON_ALPHA);
        }
    }

    @Override
    public void loadTexture() {
        mRadioBtn.loadTexture();
        mTitleTex.loadTexture();
        mSubTitleTex.loadTexture();
        // Touch feedback is sized to the whole row, so setLayoutSize must already have run or
        // mLayoutSize is null here.
        mTouchTex.setPreScale(1 ,1, 1);
        mTouchTex.setViewSize(new PreviewSize((int)mLayoutSize.x, (int)mLayoutSize.y));
        mTouchTex.loadTexture();
        mTouchTex.setInitialAlpha(DISABLE_ICON_ALPHA);
        mTouchTex.setVisibility(true);
    }

    public void updateTitles(String title, String subTitle) {
        mTitleTex.setText(title);
        // Subtitle text only changes when a subtitle was shown at construction and the new text is
        // non-empty; visibility itself is not changed here.
        if (mSubTitleTex.isVisible() && !TextUtils.isEmpty(subTitle)) {
            mSubTitleTex.setText(subTitle);
        }
        updateTranslations();
    }

    public void setLayoutSize(PreviewSize size) {
        // Height starts at the 56-unit minimum, e.g. 112 px at density 2, and updateHeight may
        // raise it.
        mLayoutSize = new PointF(size.width, mDensity * HEIGHT);
        updateHeight();
        if (Util.DEBUG)
            Log.d(TAG, "mLayoutSize: " + mLayoutSize);
        // The feedback view size is set after updateHeight so it covers the final row height.
        mTouchTex.setViewSize(new PreviewSize((int)mLayoutSize.x, (int)mLayoutSize.y));
        updateTranslations();
    }

    private void updateHeight() {
        // Height is top and bottom padding plus the title, plus spacing and subtitle when shown;
        // e.g. density 2, title 40, subtitle 30 gives 64+40+8+30 = 142, which beats the 112
        // minimum, while without the subtitle 104 loses to 112.
        float height = mDensity * (PADDING * 2) + mTitleTex.getScaledHeight();
        if (mSubTitleTex.isVisible()) {
            height += mDensity * LINE_SPACING + mSubTitleTex.getScaledHeight();
        }
        // The result is truncated to a whole pixel.
        mLayoutSize.y = (int)Math.max(height, mLayoutSize.y);
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rectangle is centered on the origin with y pointing up, the same coordinates
        // updateTranslations uses.
        float xDelta = getLayoutSize().x / 2;
        float yDelta = getLayoutSize().y / 2;
        return new RectWrapper(-xDelta, yDelta, xDelta, -yDelta);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public void unloadTexture() {
        mRadioBtn.unloadTexture();
        mTitleTex.unloadTexture();
        mSubTitleTex.unloadTexture();
        mTouchTex.unloadTexture();
    }

    public void onDown() {
        // Touches on a disabled row give no feedback.
        if (!mEnabled) {
            return;
        }
        mTouchTex.onDown();
    }

    public void onUp() {
        if (!mEnabled) {
            return;
        }
        mTouchTex.onUp();
    }

    @Override
    public void onPreDraw(float[] view, float[] projection) {
        mRadioBtn.onPreDraw();
        mTitleTex.onPreDraw();
        mSubTitleTex.onPreDraw();
        mTouchTex.onPreDraw(view, projection);
    }

    @Override
    protected void onDraw(float[] view, float[] projection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Children are drawn with the row's model matrix applied on top of the view matrix, so
        // their post-translations are relative to the row center.
        multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mRadioBtn.draw(mMvpMatrix, projection);
        mTitleTex.draw(mMvpMatrix, projection);
        mSubTitleTex.draw(mMvpMatrix, projection);
        // Touch feedback is drawn last so it lies over the icon and text.
        mTouchTex.draw(mMvpMatrix, projection);
    }

    public void resetTouchFeedback() {
        mTouchTex.resetFeedback();
    }

    private void updateTranslations() {

        // With no subtitle the title stays vertically centered at y = 0.
        float titleY = 0;
        if (mSubTitleTex.isVisible()) {
            // With a subtitle the title's top sits one padding below the row top; e.g. height 142,
            // density 2, title 40 gives 71-32-20 = 19.
            titleY = mLayoutSize.y / 2 - mDensity * PADDING - mTitleTex.getScaledHeight() / 2;
        }

        if (!mIsRTL) {
            // Left-to-right: the text's left edge sits 56 units in from the row's left edge, and
            // the radio icon's right edge 24 units in from the right edge.
            mTitleTex.setPostTranslation(-mLayoutSize.x / 2
                    + mTitleTex.getLayoutSize().x / 2 + mDensity
                    * PADDING_LEFT, titleY, 0);

            // The subtitle hangs one line-spacing below the title; continuing the example with a
            // 30 px subtitle, 19-20-8-15 = -24, leaving its bottom at -39, exactly one padding
            // above the -71 row bottom.
            mSubTitleTex.setPostTranslation(-mLayoutSize.x / 2
                    + mDensity * PADDING_LEFT
                    + mSubTitleTex.getScaledWidth()/2,
                    mTitleTex.getPostTranslation().y - mTitleTex.getScaledHeight() / 2
                        - mDensity * LINE_SPACING
                        - mSubTitleTex.getScaledHeight() / 2, 0);

            mRadioBtn.setPostTranslation(mLayoutSize.x / 2 -
                    mDensity * PADDING_RIGHT_TOGGLE -
                    mRadioBtn.getLayoutSize().x / 2, 0, 0);
        } else
        {
            // Right-to-left mirrors the same offsets: text measured from the right edge, radio
            // icon from the left edge.
            mTitleTex.setPostTranslation(mLayoutSize.x / 2
                    - mTitleTex.getLayoutSize().x / 2 - mDensity
                    * PADDING_LEFT, titleY, 0);

            mSubTitleTex.setPostTranslation(mLayoutSize.x / 2
                            - mDensity * PADDING_LEFT
                            - mSubTitleTex.getScaledWidth()/2,
                    mTitleTex.getPostTranslation().y - mTitleTex.getScaledHeight() / 2
                            - mDensity * LINE_SPACING
                            - mSubTitleTex.getScaledHeight() / 2, 0);

            mRadioBtn.setPostTranslation(-mLayoutSize.x / 2 +
                    mDensity * PADDING_RIGHT_TOGGLE +
                    mRadioBtn.getLayoutSize().x / 2, 0, 0);
        }

    }

    public TouchFeedbackTexture getTouchTex() {
        return mTouchTex;
    }
}
