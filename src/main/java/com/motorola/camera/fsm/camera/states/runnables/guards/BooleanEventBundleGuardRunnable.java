/*
 * Guard that compares a boolean carried in the triggering event's own Bundle with an expected
 * value, instead of reading any context bundle.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

public class BooleanEventBundleGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    private String  mKey;
    private boolean mGuard;
    private boolean mDefault;

    public BooleanEventBundleGuardRunnable(String key, boolean guard, boolean defaultValue)
    {
        mKey = key;
        mGuard = guard;
        mDefault = defaultValue;
    }

    @Override
    public boolean canTransition(FsmContext context, Object event)
    {
        // A null or non-Bundle event acts as if the key were absent, so the fallback alone decides
        // the result.
        if( !(event instanceof Bundle) ){
            return mGuard == mDefault;
        }

        Bundle b = (Bundle) event;
        return mGuard == b.getBoolean(mKey, mDefault);
    }
}
