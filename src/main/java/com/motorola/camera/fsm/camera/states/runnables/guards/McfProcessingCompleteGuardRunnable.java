package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * A guard that passes only when the event reports that MCF processing is no longer running
 */
public class McfProcessingCompleteGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
    @Override
    public boolean canTransition(FsmContext context, Object params) {
        Bundle bundle = (Bundle) params;

        // An event without data never passes.
        if (bundle == null) {
            return false;
        }

        // A missing MCF_PROCESSING key reads as false, which lets the transition through.
        return !bundle.getBoolean("MCF_PROCESSING");
    }
}
