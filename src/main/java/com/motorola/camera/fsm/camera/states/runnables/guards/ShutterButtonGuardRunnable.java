/*
 * Sorts shutter-button events into an immediate capture or a timed capture. Events from any other
 * trigger fail at once. A non-zero TIMER value in the event selects the timer path. Capture action
 * must be 0 or 1. The two types differ only in the timer test, so for any event at most one of
 * them passes.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

/**
 * A guard that verifies whether the shutter button capture should occur.
 * Either a capture or timer request. It is not possible to have both.
 */
public class ShutterButtonGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private final ShutterButtonCondition mType;

    public enum ShutterButtonCondition {
        SHUTTER_BUTTON_CAPTURE,
        SHUTTER_BUTTON_TIMER,
    }

    public ShutterButtonGuardRunnable(ShutterButtonCondition type) {
        mType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        Bundle bundle = (Bundle) params;

        // Proceed only if the trigger is the shutter button
        Trigger.TriggerType triggerType = (Trigger.TriggerType)
                bundle.getSerializable("CAPTURE_TRIGGER");
        // Calling equals on the constant means a missing trigger, read as null, returns false
        // instead of throwing.
        if (!Trigger.TriggerType.SHUTTER_BTN.equals(triggerType)) {
            return false;
        }
        // A missing TIMER reads as 0 and sends the event to the capture path.
        boolean timer = getTimerDelay(bundle) != 0;

        int captureAction =
                SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
        // Capture action 0 and 1 are both accepted, so any other value blocks both types. For
        // example, capture action 2 with no timer returns false for SHUTTER_BUTTON_CAPTURE.
        boolean captureUp =
                (1 == captureAction)
                        || (0 == captureAction);

        boolean result = true;
        switch (mType) {
            case SHUTTER_BUTTON_CAPTURE:
                result = captureUp && !timer;
                break;
            case SHUTTER_BUTTON_TIMER:
                result = captureUp && timer;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private int getTimerDelay(Bundle bundle) {
        return bundle.getInt("TIMER", 0);
    }
}
