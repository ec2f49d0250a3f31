package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Copy focus-related information from one context to another.
 */
public class CopyFocusRunnable extends CameraRunnable {

    /** The {@link FsmContext.BundleType} to copy capture-related status from */
    private final FsmContext.BundleType mBundleTypeFrom;

    /** The {@link FsmContext.BundleType} to copy capture-related status to */
    private final FsmContext.BundleType mBundleTypeTo;

    /**
     * Constructor. Configure the runnable to copy focus-related attributes from one bundle
     * to another. Customize behavior by supplying different bundle types.
     *
     * @param from The {@link FsmContext.BundleType} to copy status from
     * @param to The {@link FsmContext.BundleType} to copy status to
     */
    public CopyFocusRunnable(FsmContext.BundleType from, FsmContext.BundleType to) {
        // The bundle types are fixed at construction and used unchanged on every run.
        mBundleTypeFrom = from;
        mBundleTypeTo = to;
    }

    @Override
    public void run(StateKey key, FsmContext context, Object arg) {
        super.run(key, context, arg);

        // A missing trigger is copied as null, missing flags as false and a missing focus time as
        // zero. The target is therefore always overwritten, never left as it was.
        final Bundle fromBundle = context.getBundle(mBundleTypeFrom);
        final Bundle toBundle = context.getBundle(mBundleTypeTo);

        // Copy focus status from one bundle to another
        toBundle.putSerializable("CAPTURE_TRIGGER",
                fromBundle.getSerializable("CAPTURE_TRIGGER"));

        toBundle.putBoolean("FOCUS_SUCCESS",
                fromBundle.getBoolean("FOCUS_SUCCESS", false));

        toBundle.putBoolean("FOCUS_LOCKED",
                fromBundle.getBoolean("FOCUS_LOCKED", false));

        // Copy the time taken to focus
        toBundle.putLong("FOCUS_TIME", fromBundle.getLong("FOCUS_TIME", 0L));
    }
}
