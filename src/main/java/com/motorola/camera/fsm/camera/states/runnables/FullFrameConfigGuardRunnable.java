/*
 * Guard that allows a transition only when the active mode needs full-frame configuration. That
 * means a nonzero preview full-frame skip count or exposure compensation for the current camera,
 * or, on dual-camera devices, for the slave camera too.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class FullFrameConfigGuardRunnable implements GuardedTransitionRunnable {

    @Override
    public boolean canTransition(Object data, Object event) {
        FsmContext fsmContext = (FsmContext) data;
        AbstractMode mode = fsmContext.getModeSetup();
        final String cameraID = SettingsManager.LazyLoader.INSTANCE.mCurrentCameraId;

        boolean shouldTransition = false;

        // The checks are OR-ed, so any single nonzero value on either camera makes the guard true;
        // for example, skip count 0 and compensation 2 gives true.
        shouldTransition |= mode.getPreviewFullFrameSkipCount(cameraID) != 0;
        shouldTransition |= mode.getFullFrameExposureCompensation(cameraID) != 0;

        if (SettingsHelper.isDualCamera()) {
            final String cameraIdSlave = SettingsManager.getCurrentSlaveCameraId();
            shouldTransition |= mode.getPreviewFullFrameSkipCount(cameraIdSlave) != 0;
            shouldTransition |= mode.getFullFrameExposureCompensation(cameraIdSlave) != 0;
        }
        return shouldTransition;
    }
}
