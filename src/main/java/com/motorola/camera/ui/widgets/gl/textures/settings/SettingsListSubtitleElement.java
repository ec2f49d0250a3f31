/*
 * Shows a settings-list row as one wrapping subtitle in place of the inherited title, alongside
 * the parent's icon and touch textures. Whenever the view size, text or enabled state changes,
 * refreshValue recomputes the wrap width, colour, row height and positions, in that order. It does
 * nothing until mViewSize is set. Subclasses decide what a click does.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.opengl.Matrix;
import android.text.Layout;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public abstract class SettingsListSubtitleElement extends SettingsListElement {

    protected static final String TAG = SettingsListSubtitleElement.class.getSimpleName();

    private TextTexture mSubTitle;

    private boolean mEnabled;

    public SettingsListSubtitleElement(iRenderer renderer,
            String title, boolean isChecked, int drawableID) {
        super(renderer, title, isChecked, drawableID, null);

        // The subtitle is created with a one-space placeholder and then given the title, while the
        // inherited title texture is hidden, so the string appears only once.
        mSubTitle = new TextTexture(mRenderer, " ", 14f, SUBTITLE_TEXT_COLOR, 0);
        mSubTitle.setText(title);

        mSubTitle.setVisibility(true);

        mTitle.setVisibility(false);

        mEnabled = true;
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mSubTitle.loadTexture();
    }

    @Override
    public void initializeSetting(boolean backCamera) {
        if (backCamera) {
            refreshValue();
        }
    }

    @Override
    public void unloadTexture() {
        mSubTitle.unloadTexture();
        super.unloadTexture();
    }

    @Override
    protected void updateTranslations() {
        // Positioning waits until a valid view size exists.
        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }
        // Puts the subtitle's left edge 56dp in from the row's left edge by adding half its width,
        // since translations place the texture's centre; at width 360, density 2 and text width
        // 200 this gives -180 + 112 + 100 = 32.
        float x = -mViewSize.width / 2f + 56f *
                mDensity + mSubTitle.getScaledWidth() / 2f;
        // Aligns the subtitle's edge with the row's +height/2 boundary, so the 16dp of padding
        // from updateHeight falls on the opposite side.
        float y = mViewSize.height / 2f - mSubTitle.getScaledHeight() / 2f;
        mSubTitle.setPostTranslation(x, y, 0f);

        // center icon vertically within the element
        mIconTex.setPostTranslation(-mViewSize.width / 2f + 28f * mDensity, 0, 0f);
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] billboardMatrix) {
        if (!isVisible()) {
            return;
        }

        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        mTouchTex.draw(mMvpMatrix, billboardMatrix);
        mSubTitle.draw(mMvpMatrix, billboardMatrix);
    }

    @Override
    public void onDown() {
        mTouchTex.onDown();
    }

    @Override
    public void onUp() {
        mTouchTex.onUp();
    }

    @Override
    public void refreshValue() {
        if (mViewSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "viewSize not set, aborting refresh values");
            }
            return;
        }

        // At width 720 and density 2 the text wraps at 720 - 224 = 496 pixels; a non-positive
        // result keeps the previous wrap width.
        final float maxTextWidth = mViewSize.width - mDensity
                * 112f;

        if (maxTextWidth > 0) {
            mSubTitle.setWordWrapWidth((int)maxTextWidth);
        } else if (Util.DEBUG) {
            Log.d(TAG, "maxTextWidth is not valid");
        }
        mSubTitle.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        mSubTitle.setTextColor(mEnabled ? SUBTITLE_TEXT_COLOR : DISABLED_TEXT_COLOR);

        // Height must come from the freshly wrapped text before translations are computed, because
        // updateTranslations reads mViewSize.height.
        updateHeight();
        updateTranslations();
        mTouchTex.setViewSize(mViewSize);
    }

    /**
     * Toggling this swaps the subtitle colour through refreshValue.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        refreshValue();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Updates the height of the element based on text size
     */
    private void updateHeight() {
        // Writes the new height straight into the shared mViewSize: at density 2 with 60-pixel
        // text the row becomes 92 pixels.
        final float density = mRenderer.getSurfaceDensity();
        mViewSize.height = (int) (density * 16f + mSubTitle.getScaledHeight());
    }


    /**
     * Re-runs layout so the new text's wrapped height resizes the row.
     */
    public void setText(String text) {
        mSubTitle.setText(text);
        refreshValue();

    }

    @Override
    public abstract void onClick();
}
