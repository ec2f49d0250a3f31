/*
 * Passes when SettingsHelper's report of an ongoing QCFA capture equals the flag given at
 * construction, and ignores the event parameters.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

public class QcfaCaptureOngoingGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private static final String TAG = QcfaCaptureOngoingGuardRunnable.class.getSimpleName();

    private boolean mIsQcfaOngoing;

    public QcfaCaptureOngoingGuardRunnable(boolean isQcfaOngoing) {
        mIsQcfaOngoing = isQcfaOngoing;
    }

    @Override
    public boolean canTransition(FsmContext context, Object data) {
        // A guard built with true passes only while a QCFA capture is running. A guard built with
        // false passes only when none is running.
        return SettingsHelper.isQcfaCaptureOngoing() == mIsQcfaOngoing;
    }
}
