package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.modes.AbstractMode;

import java.util.List;

/**
 * Runnable that sets the active request
 *
 */
public class SetActiveRequestRunnable extends CameraRunnable {
    /**
     * The ids of the requests to stream
     */
    private final List<Integer> mIds;

    /**
     * Constructor for SetActiveRequestRunnable
     * @param ids The ids of the requests to stream
     */
    public SetActiveRequestRunnable(List<Integer> ids) {
        // The list is kept by reference, so a caller's later changes to it affect later runs.
        mIds = ids;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
        super.run(stateKey, fsmContext, extra);
        // The mode is read from the context at run time, so the same ids go to whichever mode is
        // current.
        AbstractMode modeSetup = fsmContext.getModeSetup();
        modeSetup.setStreamingRequests(mIds);
    }
}
