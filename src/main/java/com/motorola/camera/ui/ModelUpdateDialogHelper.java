/*
 * Decides, from the model state reported by ContentAiProviderHelper, whether to show an update
 * popup for the gesture auto-capture or scene-detection model, and builds that popup.
 * checkModelStateUpdate routes by feature to one of two private checks that share one pattern.
 * State ordinal 0 re-arms a per-feature display flag in SettingsManager, ordinals 3 and 4 pick an
 * optional or mandatory message, and any other ordinal is only logged. The flag is cleared before
 * the popup is shown, so with the flag check enabled the popup appears once until ordinal 0 is
 * seen again. The Update button hands off to openPlayStore.
 */
package com.motorola.camera.ui;

import android.content.Intent;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.ai.model.ContentAiProviderHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera2.R;

public class ModelUpdateDialogHelper {
    //For logs
    private static final String TAG = "ModelUpdateDialogHelper";

    /**
     * Entry point that passes checkNotValueOnly through unchanged: true honours the per-feature
     * display flag, and false shows the popup whenever the state calls for one. Features other
     * than the two handled here are logged and ignored.
     */
    public static void checkModelStateUpdate(ContentAiProviderHelper.Feature feature,
                                        boolean checkNotValueOnly) {
        if(feature == ContentAiProviderHelper.Feature.GESTURE_AUTO_CAPTURE){
            checkModelStateUpdateForGesture(checkNotValueOnly);
        } else if(feature == ContentAiProviderHelper.Feature.SCENE_DETECTION){
            checkModelStateUpdateMotSceneDetect(checkNotValueOnly);
        } else {
            Log.e(TAG, "Invalid: checkModelStateUpdate: " + feature);
        }
    }

    /**
     * Shows a dialog offering to update the gesture model from the Play Store,
     * depending on the state of the model.
     *
     * @param checkNotValue: when true the check is performed on the SettingsManager.GESTURE_MODEL_DISPLAY_DIALOG
     *               otherwise, it is directly displayed
     */
    private static void checkModelStateUpdateForGesture(
                                        boolean checkNotValue) {
        ContentAiProviderHelper.Feature feature = ContentAiProviderHelper.Feature.GESTURE_AUTO_CAPTURE;
        ContentAiProviderHelper.State modelState = ContentAiProviderHelper.getModelState(feature);

        AlertPopup.AlertPopupData alertPopupData = new AlertPopup.AlertPopupData();
        alertPopupData.title = R.string.dialog_app_update_title;

        // Dispatches on the enum's position rather than its constants, so the cases depend on the
        // declaration order of ContentAiProviderHelper.State; reordering that enum changes which
        // branch runs.
        switch (modelState.ordinal()) {
            case 0:
                // Ordinal 0 re-arms the flag so that the next time the state reaches 3 or 4 the
                // popup can be shown again.
                SettingsManager.set(SettingsManager.GESTURE_MODEL_DISPLAY_DIALOG, true);
                break;
            case 4:
                // Mandatory update
                alertPopupData.message = R.string.dialog_mandatory_model_update_gesture;

                // Suppresses the popup only when the flag is already cleared and the caller asked
                // for the flag check. For example, flag false with checkNotValue true returns
                // here, while flag false with checkNotValue false still shows the popup.
                if (!((Boolean) SettingsManager
                        .get(SettingsManager.GESTURE_MODEL_DISPLAY_DIALOG).mValue) && checkNotValue) {
                    return;
                }

                // Cleared before showing, so a later call with checkNotValue true skips this popup
                // until ordinal 0 re-arms the flag.
                SettingsManager.set(SettingsManager.GESTURE_MODEL_DISPLAY_DIALOG, false);
                //Launch Play Store when "Update" is pressed
                alertPopupData.positiveCallback =
                        popup -> openPlayStore(popup);
                alertPopupData.positiveButtonText = R.string.dialog_update;
                // The Not now button has a no-op callback, so declining changes no setting and
                // leaves the flag cleared.
                alertPopupData.negativeCallback = popup -> { };
                alertPopupData.negativeButtonText = R.string.dialog_not_now;

                Notifier.sNotifier.showPopup(Notifier.TYPE.SYSTEM_POPUP,
                        alertPopupData);
                break;
            case 3:
                // Optional update
                alertPopupData.message = R.string.dialog_optional_model_update_gesture;

                // Same gate as the mandatory branch; for the gesture model only the message text
                // differs between ordinals 3 and 4.
                if (!((Boolean) SettingsManager
                        .get(SettingsManager.GESTURE_MODEL_DISPLAY_DIALOG)
                        .mValue) && checkNotValue) {
                    return;
                }

                SettingsManager.set(SettingsManager.GESTURE_MODEL_DISPLAY_DIALOG, false);
                //Launch Play Store when "Update" is pressed
                alertPopupData.positiveCallback = popup
                        -> openPlayStore(popup);
                alertPopupData.positiveButtonText = R.string.dialog_update;
                alertPopupData.negativeCallback = popup -> { };
                alertPopupData.negativeButtonText = R.string.dialog_not_now;

                Notifier.sNotifier.showPopup(Notifier.TYPE.SYSTEM_POPUP,
                        alertPopupData);
                break;
            // Any ordinal other than 0, 3 or 4 shows nothing and leaves the flag as it was.
            default:
                Log.e(TAG, "Error - modelState: " + modelState + " in checkModelStateUpdateForGesture" +
                        " was not associated to any of the available switch cases.");
                break;
        }
    }

    /**
     * Same flow as the gesture check but keyed on MOT_SCENE_DETECT_MODEL_DISPLAY_DIALOG, with one
     * difference in the mandatory branch.
     */
    private static void checkModelStateUpdateMotSceneDetect(boolean checkNotValue) {

        ContentAiProviderHelper.Feature feature = ContentAiProviderHelper.Feature.SCENE_DETECTION;
        ContentAiProviderHelper.State modelState = ContentAiProviderHelper.getModelState(feature);

        AlertPopup.AlertPopupData alertPopupData = new AlertPopup.AlertPopupData();
        alertPopupData.title = R.string.dialog_app_update_title;

        switch (modelState.ordinal()) {
            case 0:
                SettingsManager.set(SettingsManager.MOT_SCENE_DETECT_MODEL_DISPLAY_DIALOG, true);
                break;

            case 4:
                /*
                 * Mandatory update: the setting is set to true so that the
                 * message is always shown.
                 */
                alertPopupData.message = R.string.dialog_mandatory_model_update_shot_optimization;
                SettingsManager.set(SettingsManager.MOT_SCENE_DETECT_MODEL_DISPLAY_DIALOG, true);

                // Because the flag was just set to true, this early return cannot be taken for
                // ordinal 4, so checkNotValue has no effect in this branch.
                if (!((Boolean) SettingsManager
                        .get(SettingsManager.MOT_SCENE_DETECT_MODEL_DISPLAY_DIALOG)
                        .mValue) && checkNotValue) {
                    return;
                }

                SettingsManager.set(SettingsManager.MOT_SCENE_DETECT_MODEL_DISPLAY_DIALOG, false);
                //Launch Play Store when "Update" is pressed
                alertPopupData.positiveCallback = popup
                        -> openPlayStore(popup);
                alertPopupData.positiveButtonText = R.string.dialog_update;
                alertPopupData.negativeCallback = popup -> { };
                alertPopupData.negativeButtonText = R.string.dialog_not_now;

                Notifier.sNotifier.showPopup(Notifier.TYPE.SYSTEM_POPUP,
                        alertPopupData);
                break;

            case 3:
                // In case of download is required we have an optional message
                alertPopupData.message = R.string.dialog_optional_model_update_shot_optimization;
                // For ordinal 3 the flag is not forced, so a cleared flag with checkNotValue true
                // skips the popup, as in the gesture check.
                if (!((Boolean) SettingsManager
                        .get(SettingsManager.MOT_SCENE_DETECT_MODEL_DISPLAY_DIALOG)
                        .mValue) && checkNotValue) {
                    return;
                }

                SettingsManager.set(SettingsManager.MOT_SCENE_DETECT_MODEL_DISPLAY_DIALOG, false);
                //Launch Play Store when "Update" is pressed
                alertPopupData.positiveCallback = popup
                        -> openPlayStore(popup);
                alertPopupData.positiveButtonText = R.string.dialog_update;
                alertPopupData.negativeCallback = popup -> { };
                alertPopupData.negativeButtonText = R.string.dialog_not_now;

                Notifier.sNotifier.showPopup(Notifier.TYPE.SYSTEM_POPUP,
                        alertPopupData);
                break;

            default:
                Log.e(TAG, "Error - modelState: " + modelState + " in checkModelStateUpdateForMotSceneDetect" +
                        " was not associated to any of the available switch cases.");
                break;
        }
    }

    /**
     * Builds the intent through ContentAiProviderHelper, replaces its flags with the given value
     * via setFlags, and starts it from the application instance rather than from an activity.
     */
    private static void openPlayStore(AlertPopup alertPopup) {
        Intent intent = ContentAiProviderHelper.createGooglePlayStoreIntent();
        intent.setFlags(268435456);
        CameraApp.sInstance.startActivity(intent);
    }
}
