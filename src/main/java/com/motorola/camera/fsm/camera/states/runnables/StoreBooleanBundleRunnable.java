/*
 * Writes one fixed boolean under one fixed key into the context bundle of the configured type
 * whenever it runs, overwriting any earlier value under that key. The trigger data is ignored.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreBooleanBundleRunnable extends CameraRunnable {
    private final FsmContext.BundleType mBundleType;
    private final String mConstant;
    private final boolean mValue;

    public StoreBooleanBundleRunnable(FsmContext.BundleType bundleType, String constant, boolean value) {
        mBundleType = bundleType;
        mConstant = constant;
        mValue = value;
    }

    @Override
    public void run(StateKey currentState, FsmContext fsmContext, Object data) {
        fsmContext.getBundle(mBundleType).putBoolean(mConstant, mValue);
    }
}
