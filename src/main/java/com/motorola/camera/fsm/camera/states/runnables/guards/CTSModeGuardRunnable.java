/*
 * Guard that passes when the CTS-mode flag of the current capture intent equals the value given at
 * construction.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsManager;

public class CTSModeGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    private boolean mTransition;
    
    public CTSModeGuardRunnable(boolean transition) {
        mTransition = transition;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        CaptureIntent ci = SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue();
        // With no capture intent set, CTS mode counts as off, so only a guard built with false
        // passes in that case.
        boolean isCTS = ci != null ? ci.isCTSMode() : false; 

        return (isCTS == mTransition) ? true : false;
        
    }
}
