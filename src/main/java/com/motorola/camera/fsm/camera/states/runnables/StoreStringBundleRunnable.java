package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * CameraRunnable that can store any string to a given key into the FsmContext with the provided
 * BundleType.
 *
 */
public class StoreStringBundleRunnable extends CameraRunnable {
    private final FsmContext.BundleType mBundleType;
    private final String mConstant;
    private final String mValue;

    public StoreStringBundleRunnable(FsmContext.BundleType bundleType, String constant, String value) {
        mBundleType = bundleType;
        mConstant = constant;
        mValue = value;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        // The trigger object is ignored, and every run stores the constructor's string, possibly
        // null, replacing any value under mConstant.
        fsmContext.getBundle(mBundleType).putString(mConstant, mValue);
    }
}
