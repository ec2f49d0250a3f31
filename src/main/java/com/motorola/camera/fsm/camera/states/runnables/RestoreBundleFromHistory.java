package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Restores a bundle from the history bundle.
 */
public class RestoreBundleFromHistory extends CameraRunnable {
    /**
     * Log cat tag
     */
    private final String TAG = RestoreBundleFromHistory.class.getSimpleName();
    
    /**
     * Name of the key to get bundle from history
     */
    private final String mConstant;

    /**
     * Bundle to add correct data from history
     */
    private final FsmContext.BundleType mBundleType;

    /**
     * Constructor.
     * @param bundleType BundleType to add history data
     * @param constant String key to get the bundle from history
     */
    public RestoreBundleFromHistory(FsmContext.BundleType bundleType, String constant) {
        mBundleType = bundleType;
        mConstant = constant;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
        super.run(stateKey, fsmContext, extra);

        // If the target bundle is null and history has data, the merge below throws.
        Bundle bundle = fsmContext.getBundle(mBundleType);

        // The HISTORY bundle must exist. A missing key under it gives null and is handled below.
        Bundle historyBundle = fsmContext.getBundle(FsmContext.BundleType.HISTORY)
                .getBundle(mConstant);

        if (historyBundle != null) {
            // Keys from history overwrite keys of the same name; other keys in the target are
            // kept.
            bundle.putAll(historyBundle);
        } else {
            // With no history entry, the target bundle is left unchanged.
            if (Util.DEBUG) Log.d(TAG, "Can't restore bundle type: " + mBundleType
                    + ", from key: " + mConstant);
        }
    }
}
