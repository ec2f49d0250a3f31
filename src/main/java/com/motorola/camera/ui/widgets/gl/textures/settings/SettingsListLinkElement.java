package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

/**
 * Settings list element that dispatches an action when clicked.
 * It can optionally show a sub title under the title.
 */
public class SettingsListLinkElement extends SettingsListElement {

    /** Percentage of width available to the link text before wrapping */
    private static final float TEXT_WRAP_RATIO = 0.66f;
    /** Separation between the text on the right side and the wrap */
    private static final float SUBTITLE_RIGHT_MARGIN = 5f;
    /** Defines the link action */
    private Trigger.Event mAction;
    /** Sub title text */
    private TextTexture mSubTitle;

    /**
     * Touch and click gating follow this flag immediately. Colors and alpha only follow it on the
     * next refreshValue.
     */
    private boolean mEnabled = true;
    /**
     * Instantiates a new settings list element.
     *
     * @param render           the renderer
     * @param title            the title text
     * @param action           the link action
     * @param separatorVisible define if the separator texture is visible or not
     * @param iconResourceId   the icon resource id
     */
    public SettingsListLinkElement(final iRenderer render,
            final String title,
            final Trigger.Event action,
            final boolean separatorVisible,
            final int iconResourceId) {

        super(render, title, separatorVisible, iconResourceId,
                null);

        mAction = action;

        // A null subtitle marks the single-line variant, and every use below checks for it.
        mSubTitle = null;
    }

    /**
     * Instantiates a new settings list element that also has a subtitle.
     *
     * @param render           the renderer
     * @param title            the title text
     * @param subTitle         The sub title text
     * @param action           the link action
     * @param separatorVisible define if the separator texture is visible or not
     * @param iconResourceId   the icon resource id
     */
    public SettingsListLinkElement(final iRenderer render,
            final String title,
            final String subTitle,
            final Trigger.Event action,
            final boolean separatorVisible,
            final int iconResourceId) {

        super(render, title, separatorVisible, iconResourceId,
                null);
        mAction = action;

        // The texture is built with a single space and then given the real text. An empty or null
        // subtitle is hidden, which also removes its height and the title offset.
        mSubTitle = new TextTexture(mRenderer, SPACE, FONT_SIZE_SUBTITLE, SUBTITLE_TEXT_COLOR, 0);
        mSubTitle.setText(subTitle);
        mSubTitle.setVisibility(!TextUtils.isEmpty(subTitle));
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        if (mSubTitle != null) {
            mSubTitle.loadTexture();
        }
    }

    @Override
    public void unloadTexture() {
        // The subtitle is released before super, which clears mViewSize.
        if (mSubTitle != null) {
            mSubTitle.unloadTexture();
        }
        super.unloadTexture();
    }

    @Override
    public void initializeSetting(boolean refresh) {
        // A link has no setting values to load, so initializing only refreshes the layout.
        if (refresh) {
            refreshValue();
        }
    }

    @Override
    public void refreshValue() {
        // This happens when setSubText is called before setViewSize.
        if (mViewSize == null) {
            if (Util.DEBUG)
                Log.d(TAG, "viewSize not set, aborting refresh values");
            return;
        }
        // The height is rebuilt from the title: 32dp plus the title height. For example, density 2
        // and a 40 px title give 104 px. Without a subtitle, no 56dp minimum is applied.
        mViewSize.height = (int) (32 * mDensity + mTitle.getScaledHeight());

        if (mEnabled) {
            mTitle.setTextColor(TITLE_TEXT_COLOR);
            mIconTex.setAlpha(ICON_ALPHA);
        } else {
            mTitle.setTextColor(DISABLED_TEXT_COLOR);
            mIconTex.setAlpha(DISABLE_ICON_ALPHA);
        }

        if (mSubTitle != null) {
            // The subtitle wraps at 66% of the width minus 5dp. For example, width 1080 at density
            // 3 gives 712.8 - 15 = 697 px. A non-positive result leaves the previous wrap width.
            float maxTextWidth = mViewSize.width * TEXT_WRAP_RATIO - (SUBTITLE_RIGHT_MARGIN * mDensity);

            if (maxTextWidth > 0) {
                mSubTitle.setWordWrapWidth((int) maxTextWidth);
            } else if (Util.DEBUG) {
                Log.d(TAG, "maxTextWidth is not valid");
            }
            mSubTitle.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
            if (mEnabled) {
                mSubTitle.setTextColor(SUBTITLE_TEXT_COLOR);
            } else {
                mSubTitle.setTextColor(DISABLED_TEXT_COLOR);
            }
            float density = mRenderer.getSurfaceDensity();
            float viewHeight = mViewSize.height;
            if (mSubTitle.isVisible()) {
                viewHeight += LINE_SPACING * density + mSubTitle.getScaledHeight();
            }
            // With a subtitle, the height never drops below 56dp.
            mViewSize.height = (int) Math.max(viewHeight, HEIGHT * density);
        }

        updateTranslations();

        mTouchTex.setViewSize(mViewSize);
    }

    public void setSubText(String subTitle) {
        if (mSubTitle != null) {
            mSubTitle.setText(subTitle);
            mSubTitle.setVisibility(!TextUtils.isEmpty(subTitle));
            refreshValue();
        }
    }

    /**
     * This does not refresh. Call refreshValue to update the colors.
     */
    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    @Override
    protected void updateTranslations() {
        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }

        // With no visible subtitle the title stays vertically centered. Otherwise it sits 16dp
        // below the top edge. For example, height 200, density 2, title 40 gives 100 - 32 - 20 =
        // 48.
        float yOffset = 0f;
        if (mSubTitle != null && mSubTitle.isVisible()) {
            yOffset = mViewSize.height / 2f - mDensity * PADDING - mTitle.getScaledHeight() / 2;
        }

        if(mIsRTL) {
            // In RTL the layout is mirrored. The text ends 56dp from the right edge, and the icon
            // is centered in that 56dp column, 28dp from the edge.
            mTitle.setPostTranslation(mViewSize.width / 2f - mDensity * PADDING_LEFT_ITEM - mTitle.getScaledWidth() / 2,
                yOffset, 0f);
            mIconTex.setPostTranslation(mViewSize.width / 2f - mDensity * 28, 0f, 0f);

            if(mSubTitle != null) {
                // The subtitle sits LINE_SPACING dp below the title's bottom. It reads the title's
                // translation, so the title must be positioned first.
                mSubTitle
                        .setPostTranslation(
                                mViewSize.width / 2f - mDensity * PADDING_LEFT_ITEM - mSubTitle.getScaledWidth() / 2,
                                mTitle.getPostTranslation().y - mTitle.getScaledHeight() / 2 - LINE_SPACING
                                        * mDensity
                                        - mSubTitle.getScaledHeight() / 2, 0f);
            }
        }
        else {
            mTitle.setPostTranslation(-mViewSize.width / 2f + mDensity * PADDING_LEFT_ITEM + mTitle.getScaledWidth() / 2,
                    yOffset, 0f);
            mIconTex.setPostTranslation(-mViewSize.width / 2f + mDensity * 28, 0f, 0f);

            if (mSubTitle != null) {
                mSubTitle
                        .setPostTranslation(
                                -mViewSize.width / 2f + mDensity * PADDING_LEFT_ITEM + mSubTitle.getScaledWidth() / 2,
                                mTitle.getPostTranslation().y - mTitle.getScaledHeight() / 2 - LINE_SPACING
                                        * mDensity
                                        - mSubTitle.getScaledHeight() / 2, 0f);
            }
        }
    }

    /**
     * Sets the action for this link
     *
     * @param action the action value
     */
    public void setAction(Trigger.Event action) {
        mAction = action;
    }

    @Override
    protected void onDraw(float[] matrix, final float[] projectionMatrix) {
        super.onDraw(matrix, projectionMatrix);

        if (mSubTitle != null) {
            mSubTitle.draw(mMvpMatrix, projectionMatrix);
        }
    }

    /**
     * Called when the user presses the item on the settings list element
     */
    @Override
    public void onDown() {
        // Disabled links give no touch feedback and dispatch nothing on click.
        if (mEnabled) {
            mTouchTex.onDown();
        }
    }

    /**
     * Called when the user releases the touch from the settings list element
     */
    @Override
    public void onUp() {
        if (mEnabled) {
            mTouchTex.onUp();
        }
    }

    @Override
    public void onClick() {
        if (mEnabled) {
            dispatchViaHandler(new Trigger(mAction));
        }
    }
}
