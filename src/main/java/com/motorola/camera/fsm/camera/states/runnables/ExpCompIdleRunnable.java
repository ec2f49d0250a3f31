/*
 * On entering the exposure-compensation idle state, reads the EXP_COMP bundle and sends
 * EXP_COMP_EXIT when its ENABLE flag is false.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

public class ExpCompIdleRunnable extends CameraRunnable
{
    public ExpCompIdleRunnable()
    {
        super();
    }

    @Override
    public void run(StateKey stateKey, FsmContext attachment, Object arg)
    {
        super.run(stateKey, attachment, arg);

        final Bundle b = attachment.getBundle(FsmContext.BundleType.EXP_COMP);
        if(null != b)
        {
            // Bundle.getBoolean yields false for a missing key, so a bundle without ENABLE also
            // triggers the exit; a null bundle triggers nothing.
            final boolean enabled = b.getBoolean("ENABLE");
            if (!enabled)
            {
                // Trigger the FSM to stop exp comp operations
                attachment.sendTrigger(new Trigger(Trigger.Event.EXP_COMP_EXIT));
            }
        }
    }
}
