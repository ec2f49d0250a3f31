package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.util.Log;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsManager;

/**
 * A guard runnable that passes only if the presence of both a back and a front
 * camera matches the defined setting in the guard.
 */
public class SwitchGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private static final String TAG = SwitchGuardRunnable.class.getSimpleName();

    private final boolean mSwitch;

    public SwitchGuardRunnable(boolean switchSetting) {
        mSwitch = switchSetting;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        // Both a back and a front camera are required; a device with only one counts as missing.
        boolean deviceHasCameraInfo = SettingsManager.hasBackCamera() && SettingsManager.hasFrontCamera();
        // The missing camera is logged as an error on every call, however the guard was built.
        if (!deviceHasCameraInfo) {
            Log.e(TAG, String.format("canTransition: sensor missing, getNumberOfCameras: %d, hasBackCamera: %s, hasFrontCamera: %s",
                    SettingsManager.getNumberOfCameras(),
                    SettingsManager.hasBackCamera(),
                    SettingsManager.hasFrontCamera()));
        }
        // Built with false, this passes only on devices lacking a back or a front camera.
        return (mSwitch == deviceHasCameraInfo);
    }

}
