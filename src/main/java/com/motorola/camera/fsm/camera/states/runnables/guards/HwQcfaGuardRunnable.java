/*
 * Guard that passes only while QCFA mode is on and the hardware-QCFA flag equals the value given
 * at construction.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

public class HwQcfaGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    public HwQcfaGuardRunnable(boolean hwQcfaEnabled) {
        mHwQcfaEnabled = hwQcfaEnabled;
    }

    private boolean mHwQcfaEnabled;
    
    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        // With QCFA mode off every instance fails, whichever flag it was built with.
        return (SettingsHelper.isQcfaMode() && (SettingsHelper.isHwQcfa() == mHwQcfaEnabled));
    }
}
