/*
 * Guards a transition by comparing the configured flag with whether the current mode needs
 * full-frame skipping. Skipping is needed when the preview skip count is nonzero on the current
 * camera or, in dual camera mode, on the back slave camera.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class FullFrameSkipGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    private final boolean mFullFrameSkip;

    public FullFrameSkipGuardRunnable(boolean fullFrameSkip)
    {
        mFullFrameSkip = fullFrameSkip;
    }

    @Override
    public boolean canTransition(FsmContext context, Object arg)
    {
        AbstractMode currentMode = context.getModeSetup();
        boolean mcfNeeded = currentMode.getPreviewFullFrameSkipCount(SettingsManager.getCurrentCameraId()) != 0;

        if(SettingsHelper.isDualCamera())
        {
            mcfNeeded |= currentMode.getPreviewFullFrameSkipCount(SettingsManager.getBackSlaveCamera()) != 0;
        }

        // Example: with the flag false, a main count of 0 and a dual-camera slave count of 3,
        // mcfNeeded is true, so the transition is refused.
        return (mFullFrameSkip == mcfNeeded);
    }
}
