/*
 * Removes one configured key from one of the context's bundles when a transition runs. Type and
 * key are fixed at construction, so one instance can be reused for every run of that transition.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class RemoveBundleKeyRunnable extends CameraRunnable {
    private final FsmContext.BundleType mBundleType;
    private final String mKey;

    public RemoveBundleKeyRunnable(FsmContext.BundleType type, String key) {
        mBundleType = type;
        mKey = key;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        // Removing a key that is not present leaves the bundle unchanged.
        fsmContext.getBundle(mBundleType).remove(mKey);
    }
}
