/*
 * Writes a QCFA session value fixed at construction into the global SettingsManager instead of the
 * FsmContext, so any code reading that setting sees it; the event object is not read.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.settings.SettingsManager;

/**
 * Store the QCFA session value into the settings manager.
 *
 */
public class StoreQcfaSessionRunnable extends CameraRunnable {
    private final int mQcfaSession;

    public StoreQcfaSessionRunnable(int qcfaSession) {
        mQcfaSession = qcfaSession;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        SettingsManager.set(SettingsManager.QCFA_SESSION, mQcfaSession);
    }
}
