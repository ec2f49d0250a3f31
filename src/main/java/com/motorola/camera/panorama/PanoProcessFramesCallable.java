/*
 * Feeds one preview frame to the shared MorphoEngine and, once the sweep direction is known,
 * reports progress. call() records the image's three plane buffers and strides, attaches them, and
 * closes the image. It then reads status, direction, preview bitmap and maximum output size and
 * passes them to the PanoCaptureListener. A cancelled callable only closes the image.
 */
package com.motorola.camera.panorama;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import com.motorola.camera.panorama.morpho.MorphoEngine;

import java.nio.ByteBuffer;

/**
 * Callable that attaches preview frames to the panorama engine in worker handler thread
 */
public class PanoProcessFramesCallable extends PanoCallable<Void> {
    private static final String TAG = PanoProcessFramesCallable.class.getSimpleName();

    private final PanoAttachImage mImage;

    /**
     * Indexed by plane 0, 1 and 2, as filled by setPlane.
     */
    private final ByteBuffer[] mByteBuffers = new ByteBuffer[3];
    private final int[] mRowStride = new int[3];
    private final int[] mPixelStride = new int[3];
    /**
     * Passed to attach and checkAttachStatus only after the direction is decided; its two entries
     * are then reported as progress x and y.
     */
    private double[] mCenter = new double[2];

    public PanoProcessFramesCallable(PanoAttachImage attachImage, PanoCallableListener listener) {
        super(listener);

        mImage = attachImage;
    }

    @Override
    public PanoCallableReturn<Void> call() {
        //if attach thread is canceled, just close the preview image, return
        if (isCancelled()) {
            if (mImage.getImage() != null) {
                mImage.close();
            }
            return new PanoCallableReturn<>((Void) null);
        } else {
            if (mImage.getImage() != null) {
                if (mImage.getImage().getPlanes() != null) {
                    setPlane(mImage.getImage().getPlanes()[0], 0);
                    setPlane(mImage.getImage().getPlanes()[1], 1);
                    setPlane(mImage.getImage().getPlanes()[2], 2);
                } else {
                    Log.e(TAG, "get abnormal image");
                    mImage.close();
                    return new PanoCallableReturn<>((Void) null);
                }
            }

            // Read once, so the attach call and the later progress report agree on whether the
            // direction is decided.
            final boolean directionDecided = MorphoEngine.getInstance().isDirectionDecided();

            // Attaching comes before close because closing an Image invalidates the ByteBuffers
            // its planes returned.
            MorphoEngine.getInstance().attach(mByteBuffers, mRowStride, mPixelStride, directionDecided ? mCenter : null);

            if (mImage.getImage() != null) {
                mImage.close();
            }

            if (directionDecided) {
                // Check to detect to see if some abnormally happens in attaching frames
                int status = MorphoEngine.getInstance().checkAttachStatus(mCenter);

                int direction = MorphoEngine.getInstance().getDirection();
                Bitmap previewImage = MorphoEngine.getInstance().getPreviewImage();

                int[] maxCapturedSpace = new int[2];
                MorphoEngine.getInstance().getMaxOutputSize(maxCapturedSpace);

                // The reference may yield null, in which case no progress is sent; a non-null
                // listener must be a PanoCaptureListener or the cast throws.
                final PanoCaptureListener listener = (PanoCaptureListener) mListener.get();

                if (listener != null) {
                    listener.onProgress(status, previewImage, direction, mCenter[0], mCenter[1],
                            maxCapturedSpace[0], maxCapturedSpace[1], null);
                }
            }
        }

        return new PanoCallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Stores references to the plane's buffer and its strides, not copies, so they are valid only
     * until the image is closed.
     */
    private void setPlane(Image.Plane plane, int index) {
        mByteBuffers[index] = plane.getBuffer();
        mRowStride[index] = plane.getRowStride();
        mPixelStride[index] = plane.getPixelStride();
    }

}
