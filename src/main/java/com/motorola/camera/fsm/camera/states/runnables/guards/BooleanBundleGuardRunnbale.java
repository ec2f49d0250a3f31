/*
 * Guard that passes a transition only when a boolean in one of the context bundles equals an
 * expected value fixed at construction.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

public class BooleanBundleGuardRunnbale implements GuardedTransitionRunnable<FsmContext>
{
    final private boolean                     mGuard;
    final private boolean                     mDefault;
    final private String                      mConstant;
    final private FsmContext.BundleType mType;

    public BooleanBundleGuardRunnbale(FsmContext.BundleType type, String constant, boolean transition, boolean defaultValue)
    {
        mGuard = transition;
        mDefault = defaultValue;
        mConstant = constant;
        mType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object event)
    {
        // A missing key reads as mDefault, so with mGuard true and mDefault false an absent key
        // blocks the transition.
        return mGuard == context.getBundle(mType).getBoolean(mConstant, mDefault);
    }
}
