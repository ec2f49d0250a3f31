package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Run this Runnable on a Transition to store the contents of the event Bundle into the
 * FsmContext.
 *
 */
public class StoreFocusRunnable extends CameraRunnable {
    private final FsmContext.BundleType mBundleType;

    public StoreFocusRunnable(FsmContext.BundleType bundleType) {
        mBundleType = bundleType;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        // The cast comes before the null check, so null is skipped but a non-Bundle object throws.
        Bundle event = (Bundle) obj;
        if (event == null) {
            return;
        }
        Bundle bundle = fsmContext.getBundle(mBundleType);
        // This merges rather than replaces, so keys absent from the event keep their earlier
        // values.
        bundle.putAll(event);
    }
}
