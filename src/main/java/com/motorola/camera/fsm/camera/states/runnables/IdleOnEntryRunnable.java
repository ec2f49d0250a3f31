/*
 * Runs on entry to the idle state and shows one-time notices to the user. It first shows a battery
 * limitation toast when the show-toast setting allows, with battery saver taking precedence over
 * battery limited. Then, on builds that are not user-signed and whose current mode supports MCF,
 * and only while the session flag DEPTH_PROMPT_CHECK is unset, it may warn about depth support on
 * the back camera. In that same case it may schedule a dialog that offers to switch storage after
 * the first SD card insertion; the positive button sends STORAGE_CHANGED back to the state
 * machine.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.limitfunctionality.BatteryHandler;
import com.motorola.camera.limitfunctionality.BatterySaverHandler;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;
import com.motorola.camera.ui.widgets.AlertPopup;

import java.util.List;
import java.util.Objects;

public class IdleOnEntryRunnable
    extends CameraRunnable
{

    public IdleOnEntryRunnable()
    {
    }

    @Override
    public void run(StateKey stateKey, FsmContext attachment, Object arg)
    {
        super.run(stateKey, attachment, arg);

        // If feature is battery saver add toast message if property is on
        if (FeatureLimiter.isHandlerLimited(BatterySaverHandler.TAG))
        {
            showLimitedMessageToast(R.string.toast_battery_saver);
        }
        // If feature is battery limited add toast message if property is on
        else if (FeatureLimiter.isHandlerLimited(BatteryHandler.TAG))
        {
            showLimitedMessageToast(R.string.toast_battery_limited);
        }

        if (!Util.USER_SIGNED_BUILD && SettingsHelper.isMcfSupportedByCurrentMode())
        {
            Bundle sessionBundle = attachment.getBundle(FsmContext.BundleType.SESSION);
            // The flag lives in the session bundle. Once it is set, both the depth check and the
            // SD card check are skipped on later idle entries that read the same bundle.
            if (!sessionBundle.getBoolean("DEPTH_PROMPT_CHECK"))
            {
                String cameraId = SettingsManager.getCurrentCameraId();
                // The depth warnings apply only to the back camera; the SD card check below runs
                // for any camera.
                if (Objects.equals(cameraId, SettingsManager.getBackCamera()))
                {
                    // A hardware revision without depth support always warns and marks the check
                    // done, whatever mode is selected.
                    if (!SettingsHelper.isDepthSupportedByHwRevision(cameraId))
                    {
                        ToastUIComponent.ToastFeature toastFeature = new ToastUIComponent.ToastFeature(
                                true, true, R.string.depth_not_available_hw_rev);
                        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, toastFeature);
                        sessionBundle.putBoolean("DEPTH_PROMPT_CHECK", true);
                    }
                    else if (SettingsHelper.isDepthSelected() || SettingsHelper.isSegmentationMode())
                    {
                        // An unsupported calibration version gets the not-available toast. A
                        // supported version that fails the working-well check gets the warning
                        // toast instead; a version never gets both.
                        if (!SettingsHelper.isDepthSupportedByCalibrationVersion(cameraId))
                        {
                            ToastUIComponent.ToastFeature toastFeature = new ToastUIComponent.ToastFeature(
                                    true, true, R.string.depth_not_available_cali_ver);
                            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, toastFeature);
                        }
                        else if (!SettingsHelper.isDepthWorkingWellByCalibrationVersion(cameraId))
                        {
                            ToastUIComponent.ToastFeature toastFeature = new ToastUIComponent.ToastFeature(
                                    true, true, R.string.depth_warning_cali_ver);
                            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, toastFeature);
                        }

                        sessionBundle.putBoolean("DEPTH_PROMPT_CHECK", true);
                    }
                }

                if ((boolean) SettingsManager.get(SettingsManager.FIRST_TIME_SDCARD_INSERTED).getValue())
                {
                    // The dialog is offered only when storage value 2 is allowed for the current
                    // camera and the current storage value is 1.
                    boolean sdCardAllowed = SettingsManager.get(SettingsManager.STORAGE).getAllowedSupportedValues(
                            SettingsManager.getCurrentCameraId()).contains(2);
                    if (sdCardAllowed &&
                            (int) SettingsManager.get(SettingsManager.STORAGE).getValue() == 1)
                    {

                        // Delay showing the dialog
                        CameraApp.getInstance().postRunnable(() ->
                        {
                            showSdCardInsertedDialog();
                        });
                    }
                }
            }
        }
    }

    private static void showLimitedMessageToast(int message)
    {
        // The toast shows only while BATTERY_FEATURE_LIMITED_SHOW_TOAST is true.
        // IdleOnExitRunnable clears that setting after hiding the toast, so it is not shown again
        // until the setting becomes true again.
        boolean limitedShowToast = (boolean) SettingsManager.get(
                SettingsManager.BATTERY_FEATURE_LIMITED_SHOW_TOAST).getValue();
        if (limitedShowToast)
        {
            ToastUIComponent.ToastFeature toastFeature = new ToastUIComponent.ToastFeature(true, false, message);
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, toastFeature);
        }
    }

    private void showSdCardInsertedDialog()
    {
        final AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.title = R.string.dialog_sdcard_available_title;
        data.message = R.string.dialog_sdcard_available;
        data.negativeOnCancel = false;

        data.setPositiveButton(R.string.dialog_im_in,
                (AlertPopup popup) ->
                {
                    // Both buttons clear FIRST_TIME_SDCARD_INSERTED, which run checks, so the
                    // dialog is not offered again after either choice.
                    SettingsManager.set(SettingsManager.FIRST_TIME_SDCARD_INSERTED, false);
                    // The allowed values are read again when the button is pressed, and storage is
                    // set to 2 only if 2 is still allowed. STORAGE_CHANGED is sent either way.
                    List allowedValues = (List) SettingsManager.get(SettingsManager.STORAGE)
                            .getAllowedSupportedValues(SettingsManager.getCurrentCameraId());
                    Integer sdCardStorage = 2;
                    if (allowedValues.contains(sdCardStorage))
                    {
                        SettingsManager.set(SettingsManager.STORAGE, sdCardStorage);
                    }
                    Bundle b = new Bundle();
                    b.putBoolean("SDCARD_MOUNTED", true);
                    b.putSerializable("USE_CASE", Constants.UseCase.MODE_SWITCH);
                    getFsmContext().sendTrigger(new Trigger(Trigger.Event.STORAGE_CHANGED, b));
                });

        data.setNegativeButton(R.string.dialog_no_thanks,
                (AlertPopup popup) ->
                {
                    SettingsManager.set(SettingsManager.FIRST_TIME_SDCARD_INSERTED, false);
                    popup.dismiss();
                });

        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, data);
    }
}
