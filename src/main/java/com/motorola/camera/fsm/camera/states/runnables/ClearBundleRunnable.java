/*
 * Empties a whole bundle type in the context, either right away or later through the context's
 * handler. The choice is fixed at construction.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Clears the bundle
 */
public class ClearBundleRunnable extends CameraRunnable {
    private final FsmContext.BundleType mBundleType;
    /**
     * When true, clearing waits for the handler to run the posted task instead of happening inside
     * run.
     */
    private final boolean mPost;

    /**
     * Defaults to clearing right away.
     */
    public ClearBundleRunnable(FsmContext.BundleType type) {
        this(type, false);
    }

    public ClearBundleRunnable(FsmContext.BundleType type, boolean post) {
        mBundleType = type;
        mPost = post;
    }

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        super.run(state, context, eventData);

        if (mPost) {
            // Deferred clearing leaves the bundle intact for whatever else runs before the handler
            // reaches this task.
            context.getHandler().post(() -> clearBundle());
        } else {
            clearBundle();
        }
    }

    /**
     * Both paths reach the context through getFsmContext(), not through the context argument of
     * run.
     */
    private void clearBundle() {
        getFsmContext().clearBundle(mBundleType);
    }
}
