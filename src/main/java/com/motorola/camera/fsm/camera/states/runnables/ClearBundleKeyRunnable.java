/*
 * Removes one key from the chosen bundle and leaves the other entries in place. If the key is
 * absent, the bundle is unchanged.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class ClearBundleKeyRunnable extends CameraRunnable {

    private final String mKey;
    private final FsmContext.BundleType mBundleType;

    /**
     * Arguments are bundle type first, then key.
     */
    public ClearBundleKeyRunnable(FsmContext.BundleType type, String key) {
        mBundleType = type;
        mKey = key;
    }

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        context.getBundle(mBundleType).remove(mKey);
    }

}
