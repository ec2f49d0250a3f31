/*
 * Prepares the panorama engine on a PanoramaService.PanoHandlerThread. It clears that thread's
 * cancel flag under the thread's lock, then has the shared MorphoEngine create its engine from the
 * camera info, returning an empty result.
 */
package com.motorola.camera.panorama;

import com.motorola.camera.panorama.morpho.MorphoEngine;

/**
 * Callable that takes care of morpho library creating engine work
 */
public class PanoInitCallable extends PanoCallable<Void> {
    private static final String TAG = PanoInitCallable.class.getSimpleName();

    private final PanoCameraInfo mPanoCameraInfo;

    public PanoInitCallable(final PanoCameraInfo cameraInfo, final PanoListener listener) {
        super(listener);

        mPanoCameraInfo = cameraInfo;
    }

    @Override
    public PanoCallableReturn<Void> call() {
        // The cast throws ClassCastException if call() runs on any other kind of thread.
        final PanoramaService.PanoHandlerThread thread = (PanoramaService.PanoHandlerThread) Thread.currentThread();

        synchronized (thread.mLock) {
            thread.mCancelCapture = false;
        }

        MorphoEngine.getInstance().createEngine(mPanoCameraInfo);

        return new PanoCallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
