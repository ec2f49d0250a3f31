/*
 * Guard that passes when SettingsHelper.isCurrentDisplayCli() returns the same value as the flag
 * given at construction, so one instance built with true and one with false split the two display
 * cases.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

public class IsCurrentDisplayCliGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    private boolean mIsCurrentDisplayCli = false;

    public IsCurrentDisplayCliGuardRunnable(boolean isCli)
    {
        mIsCurrentDisplayCli = isCli;
    }

    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        return mIsCurrentDisplayCli == SettingsHelper.isCurrentDisplayCli();
    }
}
