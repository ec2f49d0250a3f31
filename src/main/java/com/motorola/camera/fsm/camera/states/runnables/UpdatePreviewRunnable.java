package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class UpdatePreviewRunnable extends SetRepeatingRequestRunnable {

    /**
     * The mode sets up its streaming requests before super.run, so the default behaviour sees that
     * setup.
     */
    @Override
    public void run(final StateKey state, final FsmContext fsmContext, final Object data) {
        //Ask mode to update streaming data
        fsmContext.getModeSetup().setupStreamingRequests(fsmContext);
        //Continue with default behavior
        super.run(state, fsmContext, data);
    }
}
