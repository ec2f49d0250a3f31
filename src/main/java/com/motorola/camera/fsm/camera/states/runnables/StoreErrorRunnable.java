package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Store error information from the event that triggered this transition into the fsm context.
 *
 */
public class StoreErrorRunnable extends CameraRunnable {

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        // The trigger object is passed on as-is, null included, with no type check.
        fsmContext.setLastError(obj);
    }

}
