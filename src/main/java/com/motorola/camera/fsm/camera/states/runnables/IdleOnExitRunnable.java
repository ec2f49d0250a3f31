/*
 * Runs on leaving the idle state and hides the battery limitation toast that IdleOnEntryRunnable
 * shows. It checks battery saver before battery limited, the same order as on entry, so the
 * message hidden matches the one that was shown.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.limitfunctionality.BatteryHandler;
import com.motorola.camera.limitfunctionality.BatterySaverHandler;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;

public class IdleOnExitRunnable
    extends CameraRunnable
{

    public IdleOnExitRunnable()
    {/* empty on purpose */}

    @Override
    public void run(StateKey stateKey, FsmContext attachment, Object arg)
    {
        super.run(stateKey, attachment, arg);

        // If feature is battery saver hide toast
        if(FeatureLimiter.isHandlerLimited(BatterySaverHandler.TAG))
        {
            hideLimitedMessageToast(R.string.toast_battery_saver);
        }
        // If feature is battery limited hide toast
        else if(FeatureLimiter.isHandlerLimited(BatteryHandler.TAG))
        {
            hideLimitedMessageToast(R.string.toast_battery_limited);
        }
    }

    private static void hideLimitedMessageToast(int message)
    {
        boolean limitedShowToast = (boolean) SettingsManager.get(
                SettingsManager.BATTERY_FEATURE_LIMITED_SHOW_TOAST).getValue();
        if(limitedShowToast)
        {
            // Built the same way as the entry toast, but the first flag is false where the entry
            // side passes true.
            ToastUIComponent.ToastFeature toastFeature
                    = new ToastUIComponent.ToastFeature(false, false, message);
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,toastFeature);
            // Hiding happens only while the setting is true. Clearing it afterwards stops
            // IdleOnEntryRunnable from showing the toast on later idle entries.
            SettingsManager.set(SettingsManager.BATTERY_FEATURE_LIMITED_SHOW_TOAST,false);
        }
    }

}
