/*
 * Copies the MODE int from the event Bundle into the MODE bundle of the FsmContext. The event must
 * be a non-null Bundle, and a missing MODE entry stores 0, the default of Bundle.getInt.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreModeRunnable extends CameraRunnable {

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        Bundle bundle = (Bundle)obj;
        fsmContext.getBundle(FsmContext.BundleType.MODE)
                .putInt("MODE", bundle.getInt("MODE"));
    }
}
