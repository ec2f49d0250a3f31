/*
 * Guard that passes when the state name recorded in the context's HISTORY bundle equals the name
 * of a StateKey given at construction.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import androidx.annotation.NonNull;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Check for the state that was retained in the state history 
 */
public class HistoryGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    final private String mState;

    public HistoryGuardRunnable(@NonNull StateKey primarySuspendedStateKey ) {
        mState = primarySuspendedStateKey.toString();
    }

    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        // A missing HISTORY_STATE entry throws instead of failing the guard, so the entry must be
        // stored before this guard is evaluated.
        String historyState = context.getBundle(FsmContext.BundleType.HISTORY).getString("HISTORY_STATE");
        if(historyState == null) throw new IllegalStateException("no history state was defined");
        
        return mState.equals(historyState);
    }
}
