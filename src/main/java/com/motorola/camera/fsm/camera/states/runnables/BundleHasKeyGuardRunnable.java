/*
 * Guard that checks only whether the key is present in the chosen bundle. The stored value is
 * never read, so a key mapped to null or false still lets the transition through.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * Only allows the transition if the bundle contains the string key.
 */
public class BundleHasKeyGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private final String mKey;
    private final FsmContext.BundleType mType;

    /**
     * Arguments are bundle type first, then key.
     */
    public BundleHasKeyGuardRunnable(FsmContext.BundleType type, String key) {
        mKey = key;
        mType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object eventData) {
        return context.getBundle(mType).containsKey(mKey);
    }

}
