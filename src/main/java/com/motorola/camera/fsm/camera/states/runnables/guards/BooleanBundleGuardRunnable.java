package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * Allows the transition when the boolean stored under mConstant in the mType bundle equals mGuard.
 */
public class BooleanBundleGuardRunnable implements GuardedTransitionRunnable {

    public final boolean mGuard;

    public final String mConstant;

    public final FsmContext.BundleType mType;

    public final boolean mDefault;

    /**
     * A runnable to preform an action. The action will occur based on the provided conditions
     * that must be met.
     *
     * @param type - the bundle type to read from, ie: HISTORY.
     * @param constant - the constant to get from the bundle.
     * @param guard - the field to compare with the constant.
     * @param defaultValue - default value to use when there's no data.
     */
    public BooleanBundleGuardRunnable(final FsmContext.BundleType type,
                                      final String constant,
                                      final boolean guard,
                                      final boolean defaultValue) {
        mGuard = guard;
        mDefault = defaultValue;
        mConstant = constant;
        mType = type;
    }

    @Override
    public boolean canTransition(Object data, Object event) {

        boolean canTransition = false;
        final FsmContext fsmContext = (FsmContext) data;
        final Bundle bundle = fsmContext.getBundle(mType);
        // Bundle.getBoolean returns mDefault both for a missing key and for a value that is not a
        // boolean. With guard false and default true, an empty bundle blocks the transition.
        final boolean fieldValue = bundle.getBoolean(mConstant, mDefault);

        //The transition is only valid IFF both booleans are the same.
        canTransition = mGuard == fieldValue;

        return canTransition;
    }
}
