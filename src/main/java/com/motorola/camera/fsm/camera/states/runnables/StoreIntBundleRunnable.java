/*
 * Writes an int under a key into one FsmContext bundle on each run; the bundle type, key and value
 * are all fixed at construction, and the event object is ignored.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Store an Int in a given Key to the FsmContext with the required BundleType.
 *
 */
public class StoreIntBundleRunnable extends CameraRunnable {
    private FsmContext.BundleType mBundleType;
    private String mKey;
    private int mValue;

    public StoreIntBundleRunnable(FsmContext.BundleType bundleType, String key, int value) {
        mBundleType = bundleType;
        mKey = key;
        mValue = value;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        // Each run overwrites any value already stored at mKey, so the last such transition to run
        // decides the value.
        fsmContext.getBundle(mBundleType).putInt(mKey, mValue);
    }
}
