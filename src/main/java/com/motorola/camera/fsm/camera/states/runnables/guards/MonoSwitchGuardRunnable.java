package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsManager;

import java.util.Objects;

/**
 * A guard runnable that blocks the state transition if the setting in the event
 * does not match the defined setting in the guard.
 */
public class MonoSwitchGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private final boolean mDualCameraMode;

    public MonoSwitchGuardRunnable(boolean dualCameraSetting) {
        mDualCameraMode = dualCameraSetting;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        Bundle bundle = (Bundle) params;
        // The SETTING name carried by the event is looked up as a settings key.
        SettingsManager.Key setting = SettingsManager.getKey(bundle.getString("SETTING"));
        // Built with true, this passes only for DUAL_CAMERA_MODE. Built with false, it passes for
        // every other key and blocks DUAL_CAMERA_MODE.
        return (mDualCameraMode == Objects.equals(setting, SettingsManager.DUAL_CAMERA_MODE));
    }
}
