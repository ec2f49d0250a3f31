/*
 * Draws a category header in the settings list: a themed title with its icon and a separator line
 * along the top. When built with a null title it is a thin spacer row holding only the separator.
 * refreshValue sets the row height and title style, then updateTranslations places the children;
 * both need the view size to be set first.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

public class SettingsListCategoryElement extends SettingsListElement {
    private static final int CATEGORY_TEXT_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    /**
     * True when constructed with a null title; then the title and icon are never positioned.
     */
    private boolean mEmptyLine;

    public SettingsListCategoryElement(iRenderer renderer, String title,
            boolean typeNeedsLoaded, int iconId) {
        super(renderer, title, typeNeedsLoaded, iconId , null);
        mEmptyLine = title == null;
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
    }

    @Override
    public void initializeSetting(boolean loadIcons) {
        // Nothing is refreshed unless icons are being loaded.
        if (loadIcons)
            refreshValue();
    }

    @Override
    public void refreshValue() {
        // Without a view size there is nothing to resize, so the refresh stops; otherwise a titled
        // row at density 3 with a 48 px title becomes 36*3+48 = 156 px tall, and a spacer becomes
        // 12 px.
        if(mViewSize == null) {
            if (Util.DEBUG)
                Log.d(TAG,"viewSize not set, aborting refresh values");
            return;
        }
        // Empty lines are a thin spacer; titled categories grow with the title height
        mViewSize.height = (int) (mEmptyLine ? 4f * mDensity :
                (36f * mDensity + mTitle.getScaledHeight()));
        mTitle.setTextColor(CATEGORY_TEXT_COLOR);
        mTitle.setTypeface(TextTexture.SANS_SERIF_MEDIUM);
        updateTranslations();
    }

    @Override
    protected void updateTranslations() {
        if(!PreviewSize.isValid(mViewSize))
            return;
        if (!mEmptyLine) {
            // The title's near edge sits 56 units in from the leading edge and the icon is
            // centered 28 units in, mirrored for right-to-left.
            if (mIsRTL)
                mTitle.setPostTranslation(mViewSize.width / 2f - 56f * mDensity
                                - mTitle.getScaledWidth() / 2, 0, 0);
            else
                mTitle.setPostTranslation(-mViewSize.width / 2f + 56f * mDensity
                        + mTitle.getScaledWidth() / 2, 0, 0);
            mIconTex.setPostTranslation(mIsRTL ? mViewSize.width / 2f - 28f * mDensity
                    : -mViewSize.width / 2f + 28f * mDensity, 0, 0);
        }
        float offsetFromCenter = mDensity * 1f / 2;
        mSeparator.setPostScale(mViewSize.width / 2f, Util.clamp(offsetFromCenter, 1.5f, offsetFromCenter), 1);
        // The separator is placed so its top lines up with the row's top edge.
        mSeparator.setPostTranslation(0,
                +mViewSize.height / 2f
                        - mSeparator.getLayoutSize().y / 2, 0);
    }
}
