/*
 * Ends the Morpho engine's panorama session on the panorama worker thread, then reports an empty
 * successful result to the listener.
 */
package com.motorola.camera.panorama;

import com.motorola.camera.panorama.morpho.MorphoEngine;

public class PanoStopCaptureCallable extends PanoCallable<Void> {
    private static final String TAG = "PanoStopCaptureCallable";

    public PanoStopCaptureCallable(PanoListener listener) {
        super(listener);
    }

    @Override
    public PanoCallableReturn<Void> call() {
        MorphoEngine.getInstance().end();
        return new PanoCallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
