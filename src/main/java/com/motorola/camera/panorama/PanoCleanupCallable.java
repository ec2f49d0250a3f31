/*
 * Background job that tells the shared MorphoEngine to finish. Through the inherited callback, the
 * listener receives onComplete(null) once it returns.
 */
package com.motorola.camera.panorama;

import com.motorola.camera.panorama.morpho.MorphoEngine;

public class PanoCleanupCallable extends PanoCallable<Void> {
    private static final String TAG = PanoCleanupCallable.class.getSimpleName();

    @SuppressWarnings("Convert2Diamond")
    public PanoCleanupCallable(PanoListener listener) {
        super(listener);
    }

    @Override
    public PanoCallableReturn<Void> call() {
        MorphoEngine engine = MorphoEngine.getInstance();

        engine.finishEngine();

        return new PanoCallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
