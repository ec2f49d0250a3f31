/*
 * Stores a drag direction under MODE_DIRECTION in the MODE bundle of the FsmContext, either the
 * one fixed at construction or one copied from the event.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

public class StoreSwitchDirectionRunnable extends CameraRunnable {
    private final Trigger.DragDirection mDirection;

    public StoreSwitchDirectionRunnable() {
        mDirection = Trigger.DragDirection.UNKNOWN;
    }

    public StoreSwitchDirectionRunnable(Trigger.DragDirection direction) {
        mDirection = direction;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        Bundle bundle = (Bundle) obj;
        Bundle modeBundle = fsmContext.getBundle(FsmContext.BundleType.MODE);
        // UNKNOWN, which the no-argument constructor sets, means take the direction from the
        // event. The event must then be a non-null Bundle, and a missing entry stores null.
        if (mDirection == Trigger.DragDirection.UNKNOWN) {
            modeBundle.putSerializable("MODE_DIRECTION",
                    bundle.getSerializable("MODE_DIRECTION"));
        } else {
            modeBundle.putSerializable("MODE_DIRECTION", mDirection);
        }
    }
}
