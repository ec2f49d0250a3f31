/*
 * Background job that starts the shared MorphoEngine for capture, using the preview image's width
 * and height.
 */
package com.motorola.camera.panorama;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.panorama.morpho.MorphoEngine;

@SuppressWarnings("Convert2Diamond")
public class PanoCaptureCallable extends PanoCallable<Void> {
    private static final String TAG = PanoCaptureCallable.class.getSimpleName();

    private final PreviewSize mPreviewImageSize;

    public PanoCaptureCallable(PreviewSize previewImageSize, PanoCaptureListener listener) {
        super(listener);

        mPreviewImageSize = previewImageSize;
    }

    @Override
    public PanoCallableReturn<Void> call() {
        MorphoEngine engine = MorphoEngine.getInstance();

        engine.start(mPreviewImageSize.width, mPreviewImageSize.height);

        return new PanoCallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Replaces the base callback: the timing log is skipped, a successful start produces no
     * onComplete, and the listener hears only about errors.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void callback(PanoCallableReturn<Void> result) {
        if (result.exception != null) {
            PanoCallableListener listener = mListener.get();

            if (listener != null) {
                listener.onError(result.exception);
            }
        }
    }
}
