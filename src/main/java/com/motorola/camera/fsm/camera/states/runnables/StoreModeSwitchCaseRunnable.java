/*
 * Stores a SWITCH_CASE value in the MODE bundle of the FsmContext, either the one fixed at
 * construction or one taken from the event.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Store the switch case for a given mode switch.
 *
 */
public class StoreModeSwitchCaseRunnable extends CameraRunnable {
    private final Constants.SwitchCase mSwitchCase;

    public StoreModeSwitchCaseRunnable(Constants.SwitchCase switchCase) {
        mSwitchCase = switchCase;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        // NONE_SWITCH means copy from the event. The event must then be a non-null Bundle, and if
        // it has no SWITCH_CASE entry, null is stored. Any other value is stored as is, and the
        // event is not read.
        if (mSwitchCase == Constants.SwitchCase.NONE_SWITCH) {
            Bundle bundle = (Bundle) obj;
            fsmContext.getBundle(FsmContext.BundleType.MODE).putSerializable("SWITCH_CASE",
                    bundle.getSerializable("SWITCH_CASE"));
        } else {
            fsmContext.getBundle(FsmContext.BundleType.MODE).putSerializable("SWITCH_CASE",
                    mSwitchCase);
        }
    }
}
