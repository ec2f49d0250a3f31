/*
 * A settings row that shows a setting's current value as a wrapped subtitle under its title.
 * initializeSetting builds a value-to-summary map from the setting's allowed values for a camera
 * id. refreshValue reads the current value from SettingsManager, shows its summary and picks
 * enabled or disabled colours. updateTranslations recomputes the row height and element positions
 * from the text sizes. setListValue writes a chosen value back and posts an update trigger on the
 * main looper; mValueStrings must be built by initializeSetting, which setViewSize and loadTexture
 * call, before touches or refreshes arrive.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.text.BidiFormatter;
import android.text.Layout;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings list element that shows the current value of a setting
 * as a sub title under the title.
 */
public class SettingsListPopupElement extends SettingsListElement {
    protected static final String TAG = SettingsListPopupElement.class.getSimpleName();
    /**
     * The possible values and it's strings
     */
    private Map<Object, String> mValueStrings;
    /**
     * The sub title is for Settings List Pop Up element
     */
    private TextTexture mSubTitle;
    /**
     * When null, initializeSetting looks up allowed values for SettingsManager's current camera id
     * instead.
     */
    private String mCameraId;
    /**
     * Set only by the six-argument constructor; when true, refreshValue wraps the title to the
     * same width as the subtitle.
     */
    private boolean mWrapTitle;
    /**
     * Cleared together with the subtitle's visibility; when false, touch feedback is suppressed
     * and the row is drawn disabled.
     */
    private boolean mEnable = true;

    /**
     * Instantiates a new settings list element.
     *
     * @param render            the renderer
     * @param title             the title text
     * @param setting           the setting this element refers to
     * @param separatorVisible  define if the separator texture is visible or not
     * @param iconResourceId    the icon resource id
     */
    public SettingsListPopupElement(final iRenderer render,
                                    final String title,
                                    final SettingsManager.Key setting,
                                    final boolean separatorVisible,
                                    final int iconResourceId) {
        super(render, title, separatorVisible, iconResourceId, setting
        );

        // Starts as a single space; refreshValue replaces it with the summary of the current
        // value.
        mSubTitle = new TextTexture(mRenderer, SPACE, FONT_SIZE_SUBTITLE, SUBTITLE_TEXT_COLOR, 0);
    }

    public SettingsListPopupElement(final iRenderer render,
                                    final String title,
                                    final SettingsManager.Key setting,
                                    final boolean separatorVisible,
                                    final int iconResourceId,
                                    final boolean wrapTitleOnTwoLines) {
        this(render, title, setting, separatorVisible, iconResourceId);
        // The delegated constructor never calls refreshValue, so the flag is in place before the
        // first wrap is applied.
        mWrapTitle = wrapTitleOnTwoLines;
    }

    @Override
    public void loadTexture() {
        // The base load needs the view size set and runs initializeSetting(true), so the subtitle
        // text is final before its texture loads.
        super.loadTexture();
        mSubTitle.loadTexture();
    }

    @Override
    public void unloadTexture() {
        // Unloaded before super clears mViewSize.
        mSubTitle.unloadTexture();
        super.unloadTexture();
    }

    protected void onDraw(float[] matrix, final float[] projectionMatrix) {
        super.onDraw(matrix, projectionMatrix);
        // Uses the mMvpMatrix that super.onDraw has just computed for this row.
        mSubTitle.draw(mMvpMatrix, projectionMatrix);

    }

    /**
     * Update translations according to the current view size
     */
    @Override
    protected synchronized void updateTranslations() {
        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }

        // Replaces the fixed height from setViewSize: 36dp of padding plus the title, plus the
        // subtitle when visible. With density 2, a 40px title and a 30px subtitle: 72 + 40 + 30 =
        // 142px.
        mViewSize.height = (int) ((mSubTitle.isVisible() ? mDensity * 36 + mTitle.getScaledHeight() +
                mSubTitle.getScaledHeight() : mDensity * 36 + mTitle.getScaledHeight()));

        // Coordinates are relative to the row centre with y upward. Text starts 56dp in from the
        // leading edge; the title top sits 16dp below the row top. The subtitle top sits 20dp plus
        // the title height below it, leaving a 4dp gap. The icon is centred 28dp from the leading
        // edge.
        if (mIsRTL) {
            mTitle.setPostTranslation((mViewSize.width / 2f) - (mDensity * 56) - (mTitle.getScaledWidth() / 2),
                    (mViewSize.height / 2f) - (mDensity * 16) - (mTitle.getScaledHeight() / 2), 0f);
            mSubTitle.setPostTranslation((mViewSize.width / 2f) - (mDensity * 56) - (mSubTitle.getScaledWidth() / 2),
                    (mViewSize.height / 2f) - (mDensity * 20) - (mTitle.getScaledHeight()) -
                            (mSubTitle.getScaledHeight() / 2), 0f);
            mIconTex.setPostTranslation(mViewSize.width / 2f - mDensity * 28, 0f, 0f);
        } else {
            mTitle.setPostTranslation((-mViewSize.width / 2f) + (mDensity * 56) + (mTitle.getScaledWidth() / 2),
                    (mViewSize.height / 2f) - (mDensity * 16) - (mTitle.getScaledHeight() / 2), 0f);
            mSubTitle.setPostTranslation((-mViewSize.width / 2f) + (mDensity * 56) + (mSubTitle.getScaledWidth() / 2),
                    (mViewSize.height / 2f) - (mDensity * 20) - (mTitle.getScaledHeight()) -
                            (mSubTitle.getScaledHeight() / 2), 0f);
            mIconTex.setPostTranslation(-mViewSize.width / 2f + mDensity * 28, 0f, 0f);
        }
        mTouchTex.setViewSize(mViewSize);
    }

    @Override
    public void onDown() {
        // Rows with a single choice give no press feedback.
        if (mValueStrings.size() > 1 && mEnable) {
            mTouchTex.onDown();
        }
    }

    @Override
    public void onUp() {
        if (mValueStrings.size() > 1 && mEnable) {
            mTouchTex.onUp();
        }
    }

    /**
     * mValue is always updated, but SettingsManager is written only when the value differs, and a
     * trigger is posted only if the setting's update type is not NONE.
     */
    public void setListValue(Object newValue) {
        mValue = newValue;
        Setting setting = SettingsManager.get(mSetting);
        if (!setting.getValue().equals(mValue)) {
            SettingsManager.set(mSetting, mValue);
            Setting.UpdateType type = setting.getUpdateType();
            if (type != Setting.UpdateType.NONE) {
                dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_UPDATE_PARAM, type));
            }
        }
    }

    @Override
    public void refreshValue() {
        if (mViewSize == null) {
            if (Util.DEBUG)
                Log.d(TAG, "viewSize not set, aborting refresh values");
            return;
        }

        // Reserves 56dp on each side. With width 1080 and density 3: 1080 - 336 = 744px of wrap
        // width.
        float maxTextWidth = mViewSize.width - 112 * mDensity;
        if (mWrapTitle) {
            if (maxTextWidth > 0) {
                mTitle.setWordWrapWidth((int) maxTextWidth);
            } else if (Util.DEBUG) {
                Log.d(TAG, "maxTextWidth is not valid");
            }
            mTitle.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        }
        if (maxTextWidth > 0) {
            mSubTitle.setWordWrapWidth((int) maxTextWidth);
        } else if (Util.DEBUG) {
            Log.d(TAG, "maxTextWidth is not valid");
        }
        mSubTitle.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        // Re-read on every refresh, so the row follows changes made elsewhere.
        mValue = SettingsManager.get(mSetting).getValue();

        // The bidi wrap keeps the value's own text direction inside the row. A value missing from
        // the map falls back to a single space below.
        String textValue = BidiFormatter.getInstance().unicodeWrap(mValueStrings.get(mValue));
        mSubTitle.setText(textValue == null ?
                SPACE : textValue);

        // Storage is always drawn disabled while the app reports it is secure, whatever mEnable
        // says.
        if (mSetting == SettingsManager.STORAGE && CameraApp.getInstance().isSecure()) {
            mTitle.setTextColor(DISABLED_TEXT_COLOR);
            mSubTitle.setTextColor(DISABLED_TEXT_COLOR);
            mIconTex.setAlpha(DISABLE_ICON_ALPHA);
        } else {
            boolean disabled;

            // Enabled needs mEnable plus either at least two choices, or a picture-size key while
            // photo size is supported. Example: one allowed value for a non-picture-size key is
            // drawn disabled.
            if (mEnable &&
                    (mValueStrings.size() >= 2 || (
                            SettingsHelper.isPhotoSizeSettingSupported() &&
                                    SettingsManager.getPictureSizeSettingsMap().keySet().contains(mSetting)
                    ))) {
                disabled = false;
            } else {
                disabled = true;
            }

            mTitle.setTextColor(disabled ? DISABLED_TEXT_COLOR : TITLE_TEXT_COLOR);
            mSubTitle.setTextColor(disabled ? DISABLED_TEXT_COLOR : SUBTITLE_TEXT_COLOR);
            mIconTex.setAlpha(disabled ? DISABLE_ICON_ALPHA : ICON_ALPHA);
        }
        // Run after the new text is set, because the height depends on the text heights.
        updateTranslations();
        mTouchTex.setViewSize(mViewSize);
    }


    @Override
    public void initializeSetting(boolean refresh) {
        String cameraId = (mCameraId != null) ? mCameraId : SettingsManager.getCurrentCameraId();

        Setting setting = SettingsManager.get(mSetting);

        List allowedValues = setting.getAllowedSupportedValues(cameraId);
        // LinkedHashMap keeps the allowed-value order. Summaries are paired by index, so the
        // strings list must be at least as long as the values list. A repeated value keeps its
        // first position but takes the later summary.
        mValueStrings = new LinkedHashMap(allowedValues.size());
        List allowedStrings = setting.getAllowedSupportedSummaryStrings(cameraId);
        for (int i = 0; i < allowedValues.size(); ++i) {
            mValueStrings.put(allowedValues.get(i), (String) allowedStrings.get(i));
        }
        if (refresh) {
            refreshValue();
        }
    }

    @Override
    public Map<Object, String> getValueStrings() {
        return mValueStrings;
    }

    public void setCameraId(String cameraId) {
        mCameraId = cameraId;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public void setSubTitleVisibility(boolean visibility) {
        mSubTitle.setVisibility(visibility);
        // The new visibility changes the height only on the next updateTranslations.
        mEnable = visibility;
    }

}
