package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;

/**
 * Applies the requested exposure compensation step, then lets the parent set the repeating
 * request.
 */
public class ExpCompSetRunnable extends SetRepeatingRequestRunnable
{
    /**
     * The step this run applied. onComplete compares it with the bundle to spot a newer value.
     */
    private int mStep;

    public ExpCompSetRunnable()
    {
        super();
    }

    @Override
    public void run(StateKey stateKey, FsmContext attachment, Object arg)
    {
        // The step is recorded and applied before super.run, so onComplete can compare against it.
        mStep = attachment.getBundle(FsmContext.BundleType.EXP_COMP).getInt("VALUE");
        ExposureStateMachine.setExposureCompensation(attachment, mStep);
        super.run(stateKey, attachment, arg);
    }

    @Override
    public void onComplete(Void unused)
    {
        // Completes the parent first, then decides between finishing and applying the latest value
        // again.
        super.onComplete(unused);

        int currentValue = getFsmContext().getBundle(FsmContext.BundleType.EXP_COMP).getInt("VALUE");
        if (mStep == currentValue)
        {
            // Current state and Fsm context values match, so trigger completion.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.EXP_COMP_COMPLETE));
        }
        else
        {
            // A new value arrived, while we were setting another.
            // Trigger the FSM again to set the latest value.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.EXP_COMP_SET));
        }
    }
}
