package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

import java.io.Serializable;

/**
 * Copy the Key capture data from one bundle to another
 */
public class CopyKeyCaptureTriggerData extends CameraRunnable {

    /** The {@link FsmContext.BundleType} to copy capture-related state from */
    private FsmContext.BundleType mBundleTypeFrom;

    /** The {@link FsmContext.BundleType} to copy capture-related state to */
    private FsmContext.BundleType mBundleTypeTo;

    /**
     * Constructor. Configure the runnable to copy from the supplied type to the
     * supplied type
     *
     * @param from The {@link FsmContext.BundleType} to copy state from
     * @param to The {@link FsmContext.BundleType} to copy state to
     */
    public CopyKeyCaptureTriggerData(FsmContext.BundleType from, FsmContext.BundleType to) {
        // The bundle types are fixed at construction and used unchanged on every run.
        mBundleTypeFrom = from;
        mBundleTypeTo = to;
    }

    @Override
    public void run(StateKey key, FsmContext context, Object arg) {
        super.run(key, context, arg);

        Bundle fromBundle = context.getBundle(mBundleTypeFrom);
        Bundle toBundle = context.getBundle(mBundleTypeTo);

        // Copy capture state from one bundle to another
        Serializable trigger = fromBundle.getSerializable(
                "CAPTURE_TRIGGER");
        // A trigger missing from the source bundle is written as null, replacing any trigger in
        // the target.
        toBundle.putSerializable("CAPTURE_TRIGGER", trigger);
        // Copy pressed key code to another bundle
        int keyCode = fromBundle.getInt("KEY_CODE");
        // A missing key code is read as 0 and written as 0, replacing any key code already in the
        // target.
        toBundle.putInt("KEY_CODE", keyCode);
    }
}
