/*
 * Writes one Serializable value under one key, both fixed at construction, into the FsmContext
 * bundle of the given type. The event object is never read, so every run stores the same value and
 * overwrites whatever that key held.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

import java.io.Serializable;

/**
 * CameraRunnable that can store any serializable to a given key into the FsmContext with the
 * provided BundleType.
 *
 */
public class StoreSerializableBundleRunnable extends CameraRunnable {
    private final FsmContext.BundleType mBundleType;
    private final String mConstant;
    private final Serializable mValue;

    public StoreSerializableBundleRunnable(FsmContext.BundleType bundleType, String constant,
            Serializable value) {
        mBundleType = bundleType;
        mConstant = constant;
        mValue = value;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        Bundle bundle = fsmContext.getBundle(mBundleType);
        // A null mValue is stored as null at that key.
        bundle.putSerializable(mConstant, mValue);
    }
}
