package com.motorola.camera.panorama;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface PanoCaptureListener extends PanoListener {
    /**
     * Progress during capture: the attach status, the preview of the stitched area, the sweep
     * direction, the position of the last frame and the largest output size, with guide points.
     */
    void onProgress(
            int status,
            Bitmap previewImage,
            int direction,
            double progressX,
            double progressY,
            int maxWidth,
            int maxHeight,
            Point[] guidePosition);

    /**
     * Progress of the wide selfie preview: the stitched preview and the largest output size.
     */
    void onProgress(
            Bitmap previewImage,
            int maxWidth,
            int maxHeight);
}
