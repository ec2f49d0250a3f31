/*
 * Picks which of four outcomes a touch tap gets. Non-touch triggers and taps rejected by the base
 * class's tapAllowed fail before anything else. Capture and timer need capture action 0. ROI and
 * unlock need capture action 1, a location inside the preview, ROI allowed and not disabled, and
 * they split on the ROI_LOCK setting. SINGLE_TAP_UNLOCK clears the focus-lock flag in the context
 * ROI bundle whenever ROI is locked, before its own result is known.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.graphics.PointF;
import android.os.Bundle;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * A Guard that will only pass if the needed single tap condition is met
 */
public class SingleTapGuardRunnable extends TapGuardTransitionRunnable {

    public enum SingleTapCondition {
        SINGLE_TAP_CAPTURE,
        SINGLE_TAP_ROI,
        SINGLE_TAP_TIMER,
        SINGLE_TAP_UNLOCK
    }

    private final SingleTapCondition mType;

    public SingleTapGuardRunnable(SingleTapCondition type) {
        mType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        Bundle bundle = (Bundle) params;
        // Proceed only if the trigger is a touch
        Trigger.TriggerType triggerType =
                (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        // equals on the constant turns a missing trigger into false without an exception.
        boolean isTouch = Trigger.TriggerType.TOUCH.equals(triggerType);

        if (!tapAllowed(bundle) || !isTouch) {
            return false;
        }

        // A missing TIMER value reads as 0, meaning no timer.
        boolean timer = getTimerDelay(bundle) != 0;

        int captureAction =
                SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
        // Only 0 and 1 are mapped, so any other capture action makes all four types fail.
        boolean captureUp = 0 == captureAction;
        boolean captureDown = 1 == captureAction;

        Bundle roiBundle =
                context.getBundle(FsmContext.BundleType.ROI);

        boolean isRoiLocked = SettingsManager.get(SettingsManager.ROI_LOCK).getValue();

        boolean result = false;

        // Convenience for regions
        PointF loc = ((PointF) bundle.getParcelable("LOCATION"));
        boolean inCameraPreview = false;
        if (loc != null) {
            inCameraPreview = isTapInPreview(loc, true);
        }

        switch (mType) {
            case SINGLE_TAP_CAPTURE:
                // Only the immediate-capture type also requires SettingsHelper.isCaptureAllowed.
                // The timer type does not.
                result = captureUp && !timer && SettingsHelper.isCaptureAllowed();
                break;
            case SINGLE_TAP_TIMER:
                result = captureUp && timer;
                break;
            case SINGLE_TAP_ROI:
                result = isRoiAllowed(context)
                        && inCameraPreview
                        && !isRoiLocked
                        && !SettingsHelper.isDisableRoiMode();
                // Capture action is checked last. For example, with capture action 0 an in-preview
                // tap while unlocked meets every ROI condition but becomes false here, leaving the
                // tap to SINGLE_TAP_CAPTURE.
                if (result) {
                    result = captureDown;
                }
                break;
            case SINGLE_TAP_UNLOCK:
                // The flag is cleared even when this guard then fails, such as for a tap outside
                // the preview.
                if (isRoiLocked) {
                    // Clear the focus lock state
                    roiBundle.putBoolean("LOCK_FOCUS_STATE", false);
                }
                result = isRoiAllowed(context)
                         && inCameraPreview
                         && isRoiLocked
                         && !SettingsHelper.isDisableRoiMode();
                if (result) {
                    result = captureDown;
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Returns 0, meaning no timer, when the event has no TIMER key.
     */
    private int getTimerDelay(Bundle bundle) {
        return bundle.getInt("TIMER", 0);
    }
}
