package com.motorola.camera.panorama;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface PanoCaptureListener extends PanoListener {
    /**
     * Progress during preview capture, including tracking points.
     */
    void onProgress(
            Bitmap previewImage,
            int previewImageOrientation,
            int previewProgress,
            double direction,
            double angle,
            int seqId,
            int index,
            Point[] trackPoints);

    /**
     * Progress for the JPEG stage.
     */
    void onProgress(
            Bitmap jpegImage,
            int jpegImageOrientation,
            int jpegProgress);
}
