package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

/**
 * A guard runnable that passes only if the current service mode state matches the guard
 */
public class ServiceModeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private final boolean mTransition;

    public ServiceModeGuardRunnable(boolean transition) {
        mTransition = transition;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        // Built with true, this passes only in service mode; built with false, only outside it.
        // Event params are not read.
        return SettingsHelper.isServiceMode() == mTransition;
    }
}
