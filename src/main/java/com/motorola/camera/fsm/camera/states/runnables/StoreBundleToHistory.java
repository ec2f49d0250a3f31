/*
 * Saves a snapshot of one context bundle into the HISTORY bundle under a fixed key. The snapshot
 * is made with putAll into a fresh Bundle, so later top-level changes to the source bundle don't
 * reach the stored one. Each run replaces the previous snapshot under that key.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreBundleToHistory extends CameraRunnable {
    private final FsmContext.BundleType mBundleType;
    private final String mConstant;

    public StoreBundleToHistory(FsmContext.BundleType bundleType, String constant) {
        mBundleType = bundleType;
        mConstant = constant;
    }

    @Override
    public void run(StateKey currentState, FsmContext fsmContext, Object data) {
        super.run(currentState, fsmContext, data);

        Bundle lastBundle = fsmContext.getBundle(mBundleType);

        Bundle bundle2Store = new Bundle();
        Bundle history = fsmContext.getBundle(FsmContext.BundleType.HISTORY);

        bundle2Store.putAll(lastBundle);
        history.putBundle(mConstant, bundle2Store);
    }
}
