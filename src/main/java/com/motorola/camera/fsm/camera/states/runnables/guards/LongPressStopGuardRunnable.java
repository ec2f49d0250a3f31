package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * A Guard runnable that blocks the state transition if a long press
 * action is detected.
 */
public class LongPressStopGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        // params must be a non-null Bundle. A missing LONG_PRESS key counts as no long press, so
        // the transition passes.
        Bundle bundle = (Bundle) params;
        return !bundle.getBoolean("LONG_PRESS", false);
    }
}
