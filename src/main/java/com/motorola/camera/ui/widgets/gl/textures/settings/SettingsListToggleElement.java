/*
 * Renders one on/off row of the GL settings list: a title, an optional subtitle, a toggle bitmap
 * at the trailing edge and an optional dot beside the title's last word. refreshValue reads the
 * setting from SettingsManager and decides whether the row can be changed. It then picks the
 * toggle resource and recomputes the row height and child positions through updateHeight and
 * updateTranslations; it returns early until a view size has been set. Touches do nothing while
 * the row is disabled. A click flips the value through setChecked, which writes settings and
 * dispatches triggers, with extra dialog and permission flows for location tagging.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.content.Intent;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.camera.LocationManager;
import com.motorola.camera.Notifier;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.PermissionsManager.PermissionResultCallback;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.Util.ActivityLaunchRequestInfo;
import com.motorola.camera.Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.settings.SettingsManager.Key;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera.ui.widgets.AlertPopup.AlertPopupData;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Map;

/**
 * SettingsListToggleElement defines particular implementation for onClick,
 * onUp, onDown, as well as subtitle
 */
public class SettingsListToggleElement extends SettingsListElement {
    protected static final String TAG = SettingsListToggleElement.class.getSimpleName();
    // The toggle widget texture.
    private ResourceTexture mWidgetBitmap;
    /**
     * Placeholder text that stays hidden unless a constructor receives a non-empty subtitle.
     */
    private TextTexture mSubTitle = new TextTexture(mRenderer, " ", 14f, SUBTITLE_TEXT_COLOR, 0);
    /**
     * When true, refreshValue word-wraps and left-aligns the title, and getTitleLastWordOffset
     * computes a dot offset; otherwise that offset stays (0, 0).
     */
    private boolean mWrapTitle;

    // Dot indicator drawn next to the title; only created by the constructor that takes its visibility
    private ResourceTexture mDotTexture;

    //Padding from the right hand side
    private static final float PADDING_RIGHT_TOGGLE = 24f;
    //Margin between the subtitle and toggle button
    private static final float SUBTITLE_RIGHT_MARGIN = 5f;
    //Fraction of the view width available for the title/subtitle text
    private static final float TEXT_WRAP_RATIO = 0.66f;

    // represents if user is able to modify this value, or not.
    private boolean mEnabled;

    /**
     * Every other constructor chains to this one; the row starts enabled with the subtitle hidden,
     * and the toggle texture gets its resource only later, in refreshValue.
     */
    public SettingsListToggleElement(iRenderer callback, String title, Key setting, boolean checked, int order) {
        super(callback, title, checked, order, setting);
        mSubTitle.setVisibility(false);
        mWidgetBitmap = new ResourceTexture(mRenderer);
        mEnabled = true;
    }

    public SettingsListToggleElement(iRenderer callback, String title, Key setting, boolean checked, int order, boolean wrapTitle) {
        this(callback, title, setting, checked, order);
        mWrapTitle = wrapTitle;
    }

    public SettingsListToggleElement(iRenderer callback, String title, String subtitle, Key setting,
            boolean checked, int order) {
        this(callback, title, setting, checked, order);
        mSubTitle.setText(subtitle);
        // A null or empty subtitle stays hidden, so updateHeight and updateTranslations then
        // reserve no room for it.
        mSubTitle.setVisibility(!TextUtils.isEmpty(subtitle));
    }

    public SettingsListToggleElement(iRenderer callback, String title, String subtitle, Key setting,
            boolean checked, int order, boolean wrapTitle) {
        this(callback, title, subtitle, setting, checked, order);
        mWrapTitle = wrapTitle;
    }

    public SettingsListToggleElement(iRenderer callback, String title, String subtitle, Key setting,
            boolean checked, int order, boolean wrapTitle, boolean setDotVisibility) {
        this(callback, title, subtitle, setting, checked, order, wrapTitle);
        // Only this constructor creates the dot texture; elsewhere mDotTexture stays null and the
        // null checks in load, layout, draw and unload skip it.
        mDotTexture = new ResourceTexture(callback);
        mDotTexture.setVisibility(setDotVisibility);
    }
    @Override
    public void loadTexture() {
        super.loadTexture();
        mSubTitle.loadTexture();
        mWidgetBitmap.loadTexture();
        if (mDotTexture != null) {
            mDotTexture.loadTexture();
            // The dot's resource is assigned after its texture is loaded.
            mDotTexture.setResource(299);
        }
    }

    /**
     * Positions children relative to the row centre: title and subtitle start 56dp from the
     * leading edge, the icon is centred 28dp in, and the toggle sits 24dp from the trailing edge;
     * in right-to-left layouts the x signs flip.
     */
    @Override
    protected void updateTranslations() {
        if (!PreviewSize.isValid(mViewSize)) {
            return;
        }

        // With a subtitle, the title moves up so its top sits 16dp below the row top, e.g. height
        // 200px, density 2 and title height 40px give 100 - 32 - 20 = 48px.
        float subOffset = 0;
        //moving up the text only if the subtitle needs to be rendered
        if (mSubTitle.isVisible()) {
            //divide by 2 as we want to calculate the height including both title and subtitle
            //order is 0 based
            subOffset = (mViewSize.height / 2f - (16f * mDensity)
                    - (mTitle.getScaledHeight() / 2));
        }
        if (mIsRTL) {
            mTitle.setPostTranslation((mViewSize.width / 2f) - (56f * mDensity)
                    - (mTitle.getScaledWidth() / 2), subOffset, 0);

            // The subtitle goes 4dp below the title's bottom edge, read from the title's
            // translation, so the title must be placed first.
            mSubTitle.setPostTranslation((mViewSize.width / 2f) - (56f * mDensity)
                    - (mSubTitle.getScaledWidth() / 2),
                    (mTitle.getPostTranslation().y) - (mTitle.getScaledHeight() / 2)
                            - (4f * mDensity) - (mSubTitle.getScaledHeight() / 2), 0);

            // A negative x scale mirrors the toggle bitmap for right-to-left layouts.
            mWidgetBitmap.setScale(-1f, 1f, 1f);
            mWidgetBitmap.setPostTranslation((-mViewSize.width / 2f) + (PADDING_RIGHT_TOGGLE * mDensity)
                    + (mWidgetBitmap.getLayoutSize().x / 2), 0, 0);

            mIconTex.setPostTranslation(mViewSize.width / 2f - 28f * mDensity, 0, 0);

            if (mDotTexture != null) {
                PointF lastWordOffsets = getTitleLastWordOffset();
                // The dot goes 16dp past the title's far edge, pulled back by the last word's x
                // offset so it follows a wrapped last line, and lowered by the offset's y.
                mDotTexture.setPostTranslation(
                        (mTitle.getPostTranslation().x)
                                - 16f * mDensity
                                - mTitle.getScaledWidth() / 2
                                + lastWordOffsets.x,
                                subOffset - lastWordOffsets.y, 0);
            }
        } else {
            // Left-to-right mirror of the branch above: the title's left edge sits 56dp in from
            // the left.
            mTitle.setPostTranslation((-mViewSize.width / 2f) + (56f * mDensity) + (mTitle.getScaledWidth() / 2),
                    subOffset, 0);

            mSubTitle.setPostTranslation((-mViewSize.width / 2f) + (56f * mDensity)
                    + (mSubTitle.getScaledWidth() / 2),
                    (mTitle.getPostTranslation().y) - (mTitle.getScaledHeight() / 2)
                            - (4f * mDensity) - (mSubTitle.getScaledHeight() / 2), 0);

            mWidgetBitmap.setPostTranslation((mViewSize.width / 2f) - (PADDING_RIGHT_TOGGLE * mDensity)
                    - (mWidgetBitmap.getLayoutSize().x / 2), 0, 0);

            mIconTex.setPostTranslation(-mViewSize.width / 2f + 28f * mDensity, 0, 0);
            if (mDotTexture != null) {
                PointF lastWordOffsets = getTitleLastWordOffset();
                mDotTexture.setPostTranslation(
                        (mTitle.getPostTranslation().x)
                                + 16f * mDensity
                                + mTitle.getScaledWidth() / 2
                                - lastWordOffsets.x,
                                subOffset - lastWordOffsets.y, 0);
            }
        }
    }
    /**
     * Child textures are released before the base element's.
     */
    @Override
    public void unloadTexture() {
        mWidgetBitmap.unloadTexture();
        mSubTitle.unloadTexture();
        if (mDotTexture != null) {
            mDotTexture.unloadTexture();
        }
        super.unloadTexture();
    }

    @Override
    protected void onDraw(float[] parentMatrix, float[] sharedVBO) {
        // The base element draws first, then the toggle, the subtitle and the dot, all with this
        // element's matrix.
        super.onDraw(parentMatrix, sharedVBO);
        mWidgetBitmap.draw(mMvpMatrix, sharedVBO);
        mSubTitle.draw(mMvpMatrix, sharedVBO);
        if (mDotTexture != null) {
            mDotTexture.draw(mMvpMatrix, sharedVBO);
        }
    }

    @Override
    public void onDown() {
        // Disabled rows give no press feedback.
        if (!mEnabled) {
            return;
        }
        mTouchTex.onDown();
    }

    @Override
    public void onUp() {
        if (!mEnabled) {
            return;
        }
        mTouchTex.onUp();
    }

    @Override
    public void onClick() {
        // Only the front mirror key gets its own toast; smile capture, smart composition and scene
        // detection share a generic one, and any other key is silent.
        if (!mEnabled) {
            // user is clicking a setting that is not change-able, show a toast.
            if (mSetting != null) {
                if (SettingsManager.FRONT_MIRROR == mSetting) {
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                            R.string.dialog_selfie_mirror_disabled);
                } else if ((SettingsManager.AUTO_SMILE_CAPTURE == mSetting) ||
                           (SettingsManager.SMART_COMPOSITION == mSetting) ||
                           (SettingsManager.AI_SCENE_DETECTION == mSetting)) {
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                            R.string.toast_feature_not_available);
                }
            }
            return;
        }
        // Rereads the value after the flip, because setChecked may leave it unchanged while a
        // dialog, permission request or terms check is pending.
        setChecked(!(Boolean)mValue);
        refreshValue();
    }

    @Override
    public void refreshValue() {
        // Without a view size neither the text width nor the layout can be computed.
        if (mViewSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "viewSize not set, aborting refresh values");
            }
            return;
        }
        // Text gets 66% of the row width minus 5dp, e.g. a 1080px width at density 3 gives 712.8 -
        // 15 = 697.8, floored to 697.
        float maxTextWidth = (mViewSize.width * TEXT_WRAP_RATIO) - (SUBTITLE_RIGHT_MARGIN * mDensity);
        if (mWrapTitle) {
            //Check so we don't set it accidently
            if (maxTextWidth > 0) {
                //Explicitly cast so that its floored always
                mTitle.setWordWrapWidth((int)maxTextWidth);
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "maxTextWidth is not valid");
                }
            }
            //Overriding the default setting to ALIGN_NORMAL to prevent overlap with toggle button
            mTitle.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        }

        //Check so we don't set it accidently
        if (maxTextWidth > 0) {
            //Explicitly cast so that its floored always
            mSubTitle.setWordWrapWidth((int)maxTextWidth);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "maxTextWidth is not valid");
            }
        }
        //Overriding the default setting to ALIGN_NORMAL to prevent overlap with toggle button
        mSubTitle.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        mValue = SettingsManager.get(mSetting).getValue();
        // A null value is shown as unchecked.
        boolean checked = mValue != null ? (Boolean) mValue : false;

        Setting<?> setting = SettingsManager.get(mSetting);

        // The row is editable only when the number of allowed values for the current camera is not
        // exactly one; a single allowed value locks the toggle.
        mEnabled = ((mSetting != null) && (setting.getAllowedSupportedValues(SettingsManager.getCurrentCameraId()).size() != 1));

        mTitle.setTextColor(mEnabled ? TITLE_TEXT_COLOR : DISABLED_TEXT_COLOR);
        mSubTitle.setTextColor(mEnabled ? SUBTITLE_TEXT_COLOR : DISABLED_TEXT_COLOR);
        // Enabled and disabled rows each have their own pair of checked and unchecked resources; a
        // locked row also dims its icon to 30% alpha.
        if (mEnabled) {
            mWidgetBitmap.setResource(checked ? 381 : 379);
            mIconTex.setAlpha(1.0f);
        } else {
            mWidgetBitmap.setResource(checked ? 382 : 380);
            mIconTex.setAlpha(0.3f);
        }

        // Height must be set before translations, since updateTranslations centres everything on
        // mViewSize.height.
        updateHeight();
        updateTranslations();

        mTouchTex.setViewSize(mViewSize);
    }

    @Override
    public void initializeSetting(boolean updateUI) {
        // The UI is refreshed only when updateUI is true.
        if (updateUI) {
            refreshValue();
        }
    }

    /**
     * Touches the texture only when the visibility actually changes.
     */
    public void setDotVisibility(boolean visible) {
        if (mDotTexture.isVisible() != visible) {
            mDotTexture.setVisibility(visible);
        }
    }

    public boolean isDotVisible() {
        return (mDotTexture != null && mDotTexture.isVisible());
    }

    /**
     * Writes the toggle's new value and dispatches the matching trigger, returning at once when
     * the stored value already equals checked.
     */
    public void setChecked(boolean checked) {
        Setting<?> setting = SettingsManager.get(mSetting);
        if ((mSetting == null) || ((Boolean) setting.getValue() == checked)) {
            return;
        }
        // Turning location tagging on branches on two facts: whether the location agreement has
        // been accepted and whether a location provider is enabled.
        if ((SettingsManager.GEO_LOCATION_ENABLE == mSetting) && checked) {
            boolean isLocationProviderEnabled = LocationManager.isLocationProviderEnabled();
            final boolean needPermission = !PermissionsManager.getInstance().getPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);

            AlertPopupData settingsPopupData = new AlertPopupData();
            // This "not now" button, which cancels the dialog, is shown only by the first branch's
            // popup.
            settingsPopupData.setNegativeButton(R.string.dialog_not_now, new AlertPopup.OnClickListener() {
                @Override
                public void onClick(AlertPopup alert) {
                    mRenderer.dispatchEvent(new Trigger(Event.DIALOG_CANCEL));
                }
                }
            );

            // Agreement not accepted and provider off: accepting records the agreement, then
            // either asks for permission or enables the setting and opens the system location
            // settings with the SETTINGS_LOCATION request code.
            if (!SettingsManager.get(SettingsManager.GEO_LOCATION_EULA).getValue() && (!isLocationProviderEnabled)) {
                settingsPopupData.title = R.string.dialog_geotag_title;
                settingsPopupData.message = R.string.dialog_geotag_message_1;
                settingsPopupData.setPositiveButton(R.string.dialog_im_in, new AlertPopup.OnClickListener() {
                    @Override
                    public void onClick(AlertPopup alert) {
                        SettingsManager.set(SettingsManager.GEO_LOCATION_EULA, true);

                        if (needPermission) {
                            requestPermission();
                        } else {
                            SettingsManager.set(mSetting, true);
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            ActivityLaunchRequestInfo requestInfo = new ActivityLaunchRequestInfo(intent,
                                                                             null,
                                                                             LAUNCH_REQUEST_CODE.SETTINGS_LOCATION,0);
                            mRenderer.startActivity(requestInfo);
                        }
                    }
                }
                );
                Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, settingsPopupData);
            } else if (!SettingsManager.get(SettingsManager.GEO_LOCATION_EULA).getValue() && (isLocationProviderEnabled)) {
                // Agreement not accepted but provider on: no dialog; once the permission is held,
                // the agreement and the setting are both set directly.
                if (needPermission) {
                    requestPermission();
                } else {
                    SettingsManager.set(SettingsManager.GEO_LOCATION_EULA, true);
                    SettingsManager.set(mSetting, true);
                    mRenderer.dispatchEvent(new Trigger(Event.SETTINGS_UPDATE_PARAM, setting.getUpdateType()));
                }
            } else if (SettingsManager.get(SettingsManager.GEO_LOCATION_EULA).getValue() && (!isLocationProviderEnabled)) {
                // Agreement accepted but provider off: once the permission is held, a popup offers
                // to open location settings with request code NONE, or shows a toast and cancels.
                if (needPermission) {
                    requestPermission();
                } else {
                    AlertPopupData settingsPopupDataTmp = new AlertPopupData();
                    settingsPopupDataTmp.title = R.string.dialog_geotag_title_3;
                    settingsPopupDataTmp.message = R.string.dialog_geotag_message_3;
                    settingsPopupDataTmp.setPositiveButton(R.string.dialog_menu_setting, new AlertPopup.OnClickListener() {
                                @Override
                                public void onClick(AlertPopup alert) {
                                    SettingsManager.set(mSetting, true);

                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    ActivityLaunchRequestInfo requestInfo = new ActivityLaunchRequestInfo(intent,
                                            null, LAUNCH_REQUEST_CODE.NONE, 0);
                                    mRenderer.startActivity(requestInfo);
                                }
                            }
                        );

                    settingsPopupDataTmp.setNegativeButton(R.string.dialog_not_now, new AlertPopup.OnClickListener() {
                                @Override
                                public void onClick(AlertPopup alert) {
                                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                                            R.string.toast_geotag_message_2);
                                    mRenderer.dispatchEvent(new Trigger(Event.DIALOG_CANCEL));
                                }
                            }
                        );
                    Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, settingsPopupDataTmp);
                }
            } else {
                // Agreement accepted and provider on: the setting is enabled directly, or
                // permission is requested first.
                if (needPermission) {
                    requestPermission();
                } else {
                    SettingsManager.set(mSetting, true);
                    dispatchViaHandler(new Trigger(Event.SETTINGS_UPDATE_PARAM, setting.getUpdateType()));
                }
            }
        } else if (mSetting.equals(SettingsManager.AMAZON_SEARCH_ENABLED)) {
            // Turning the search option on before its terms are accepted dispatches TERMS_CHECK
            // with the setting name instead of writing it; turning it off is written at once.
            if (checked && !AmazonSearch.isTermsAccepted()) {
                dispatchViaHandler(new Trigger(Event.TERMS_CHECK, mSetting.mName));
            } else {
                SettingsManager.set(mSetting, checked);
                dispatchViaHandler(new Trigger(Event.SETTINGS_UPDATE_PARAM, setting.getUpdateType()));
            }
        } else {
            // Some toggles also write a linked setting: CAPTURE_ACTION becomes 0 when the toggle
            // is on and 1 when it is off.
            if (mSetting.equals(SettingsManager.CAPTURE_TAP_ANYWHERE)) {
                SettingsManager.set(SettingsManager.CAPTURE_ACTION, checked ? 0 : 1);
            }

            // Smile and gesture capture map on to 2 and off to 0 in their linked integer settings.
            if (mSetting.equals(SettingsManager.AUTO_SMILE_CAPTURE)) {
                int value = checked ? 2 : 0;
                SettingsManager.set(SettingsManager.MCF_AUTO_CAPTURE_SMILE, value);
            }

            if (mSetting.equals(SettingsManager.GESTURE_CAPTURE)) {
                int value = checked ? 2 : 0;
                SettingsManager.set(SettingsManager.MCF_AUTO_CAPTURE_GESTURE, value);
            }

            // Smart composition maps on to 1 and off to 0.
            if (mSetting.equals(SettingsManager.SMART_COMPOSITION)) {
                int value = checked ? 1 : 0;
                SettingsManager.set(SettingsManager.MCF_COMPOSITION_CAPTURE, value);
            }

            // Changing scene detection also clears its first-use flag and hides the dot.
            if (mSetting.equals(SettingsManager.AI_SCENE_DETECTION)) {
                SettingsManager.set(SettingsManager.MCF_AISD, checked);
                SettingsManager.set(SettingsManager.FIRST_TIME_USE_AI_SCENE_ADJUSTMENT, false);
                setDotVisibility(false);
            }

            // The value is written only when the current camera supports it, but the update
            // trigger is dispatched either way.
            if (setting.getSupportedValues(SettingsManager.getCurrentCameraId()).contains(checked)) {
                SettingsManager.set(mSetting, checked);
            }

            dispatchViaHandler(new Trigger(Event.SETTINGS_UPDATE_PARAM, setting.getUpdateType()));
        }
    }

    /**
     * Height is the title height plus 32dp, plus 4dp and the subtitle height when one is shown,
     * with a 56dp floor, e.g. density 2 and a 40px title give 104px, raised to 112px.
     */
    private void updateHeight() {

        //Get density which only takes display density into account and doesn't look at "zoom" setting
        //We want the row heights to be fixed and not change with zoom setting
        float dpHeightInPixels = mRenderer.getSurfaceDensity();

        //Base which is the title height
        float minHeight = mTitle.getScaledHeight();

        //32f for the padding above the title
        dpHeightInPixels *= 32f;
        minHeight += dpHeightInPixels;
        //SubTitle needs to be rendered under the title so reserving space for it
        if (mSubTitle.isVisible()) {
            //4f for the padding between title and subtitle
            dpHeightInPixels = mRenderer.getSurfaceDensity() * 4f;
            minHeight += dpHeightInPixels;
            dpHeightInPixels = mSubTitle.getScaledHeight();
            minHeight += dpHeightInPixels;
        }

        //Ensure we have the minimum 56dp height
        mViewSize.height = (int) Math.max(minHeight, (mRenderer.getSurfaceDensity() * 56f));
    }

    /**
     * Runs on mHandler: registers a location callback, then dispatches PERMISSION_REQUIRED with a
     * request code chosen by camera facing in the bundle.
     */
    private void requestPermission() {
        mHandler.post(() -> {
            PermissionResultCallback callback = new LocationPermissionCallback();
            PermissionsManager.getInstance().setCallback(callback);
            Bundle params = new Bundle();
            int cameraFace = SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();
            // The request code depends on CAMERA_FACING: the back camera asks for location with
            // PERM_REQ_LOCATION_ONLY_BACK, any other facing with PERM_REQ_LOCATION_ONLY_FRONT.
            int requestCode = (cameraFace == CameraCharacteristics.LENS_FACING_BACK)
                    ? PermissionsManager.PERM_REQ_LOCATION_ONLY_BACK
                    : PermissionsManager.PERM_REQ_LOCATION_ONLY_FRONT;
            params.putInt(PermissionsManager.PERM_REQUEST_CODE, requestCode);
            mRenderer.dispatchEvent(new Trigger(Event.PERMISSION_REQUIRED, params));
        });
    }

    /**
     * Sets the toggle to whether fine location was granted, then dispatches PERMISSION_RESULTS.
     */
    private class LocationPermissionCallback implements PermissionResultCallback {
        @Override
        public void onPermissionRequestResult(Map<String, Boolean> permResults) {
            boolean locationPermissionGranted = permResults.get(android.Manifest.permission.ACCESS_FINE_LOCATION);
            SettingsManager.set(mSetting, locationPermissionGranted);
            dispatchViaHandler(new Trigger(Event.PERMISSION_RESULTS));
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Compares the wrapped text width with the title texture width: a texture wider by more than
     * 0.01 gives x = the difference, e.g. 300 - 250 = 50, with y = 0; wider text gives x = width -
     * difference - 16dp and y = a quarter of the title height; otherwise (0, 0).
     */
    public PointF getTitleLastWordOffset() {
        PointF offset = new PointF(0f, 0f);
        float wrappedTitleWidth = mTitle.getTitleTextWidth();
        float textBounds = mTitle.getScaledWidth();
        float totalHeight = mTitle.getScaledHeight();
        //return a (0, 0) point when title is not wrapped
        if (!mWrapTitle) {
            return offset;
        }
        float error = textBounds - wrappedTitleWidth;
        if (error > 0.01f) {
            offset.set(error, 0);
        } else {
            error = wrappedTitleWidth - textBounds;
            if (error > 0.01f) {
                float halfError = totalHeight / 4;
                offset.set((textBounds - error - (16f * mDensity)), halfError);
            }
        }
        return offset;
    }
}
