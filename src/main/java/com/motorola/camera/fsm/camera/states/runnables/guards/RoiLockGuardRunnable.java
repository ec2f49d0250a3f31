/*
 * Reads the ROI_LOCK setting on every call and ignores the event parameters. Both types fail while
 * ROI disable mode is on. Otherwise ROI_LOCKED passes when the lock is set, and ROI_UNLOCKED
 * passes when it is clear.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * A Guard runnable that passes only if ROI is enabled and the ROI lock
 * state matches the guard type.
 */
public class RoiLockGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    public enum Type {
        ROI_LOCKED,
        ROI_UNLOCKED
    }

    private Type mType;

    public RoiLockGuardRunnable(Type type) {
        mType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        boolean result = false;
        // The lock state is read fresh each time, so a later setting change is seen on the next
        // evaluation.
        boolean isRoiLocked = SettingsManager.get(SettingsManager.ROI_LOCK).getValue();

        switch (mType) {
            case ROI_LOCKED:
                result = !SettingsHelper.isDisableRoiMode() && isRoiLocked;
                break;
            case ROI_UNLOCKED:
                result = !SettingsHelper.isDisableRoiMode() && (!isRoiLocked);
                break;
            default:
                break;
        }
        return result;
    }

}
