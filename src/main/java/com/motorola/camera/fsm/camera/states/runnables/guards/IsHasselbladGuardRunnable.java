/*
 * Guard that passes when SettingsHelper.isHasselblad() matches the flag given at construction.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

public class IsHasselbladGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
    public IsHasselbladGuardRunnable(boolean isHasselblad) {
        mIsHasselblad = isHasselblad;
    }

    /**
     * Public and non-final, so holders can change the expected value later; the constructor always
     * overwrites the false initializer.
     */
    public boolean mIsHasselblad = false;

    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        return mIsHasselblad == SettingsHelper.isHasselblad();
    }
}
