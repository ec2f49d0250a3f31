package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Store the contents of a Bundle received as the obj in the trigger into the FsmContext
 * to the particular BundleType.
 *
 */
public class StoreEventBundleRunnable extends CameraRunnable {
    protected final FsmContext.BundleType mBundleType;

    public StoreEventBundleRunnable(FsmContext.BundleType bundleType) {
        mBundleType = bundleType;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        Bundle bundle = fsmContext.getBundle(mBundleType);
        // A null obj leaves the context bundle untouched. Otherwise obj must be a Bundle, its keys
        // overwrite same-named entries, and other entries stay.
        if (obj != null) {
            bundle.putAll((Bundle) obj);
        }
    }
}
