package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Copies the camera-key and focus-key pressed flags from one FSM bundle to another.
 */
public class CopyCameraKeyStatusRunnable extends CameraRunnable {

    /** The {@link FsmContext.BundleType} to copy status from */
    private FsmContext.BundleType mBundleTypeFrom;

    /** The {@link FsmContext.BundleType} to copy status to */
    private FsmContext.BundleType mBundleTypeTo;

    /**
     * Constructor. Configure the runnable to copy the camera and focus key status from one bundle
     * to another. Customize behavior by supplying different bundle types.
     *
     * @param from The {@link FsmContext.BundleType} to copy status from
     * @param to The {@link FsmContext.BundleType} to copy status to
     */
    public CopyCameraKeyStatusRunnable(FsmContext.BundleType from, FsmContext.BundleType to) {
        // The bundle types are fixed at construction and used unchanged on every run.
        mBundleTypeFrom = from;
        mBundleTypeTo = to;
    }

    @Override
    public void run(StateKey key, FsmContext context, Object arg) {
        super.run(key, context, arg);

        // A flag missing from the source bundle is written as false, overwriting any value in the
        // target bundle.
        Bundle fromBundle = context.getBundle(mBundleTypeFrom);
        Bundle toBundle = context.getBundle(mBundleTypeTo);

        // Copy camera and focus key status from one bundle to another
        toBundle.putBoolean("CAMERA_KEY_PRESSED",
                fromBundle.getBoolean("CAMERA_KEY_PRESSED"));
        toBundle.putBoolean("FOCUS_KEY_PRESSED",
                fromBundle.getBoolean("FOCUS_KEY_PRESSED"));
    }
}
