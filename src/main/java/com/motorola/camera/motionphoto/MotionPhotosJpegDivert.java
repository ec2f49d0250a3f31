/*
 * Contract for handing a captured JPEG over for motion-photo storage, returning a boolean.
 */
package com.motorola.camera.motionphoto;

import com.motorola.camera.capturedmediadata.CapturedImageMediaData;

public interface MotionPhotosJpegDivert {
    boolean storeJpegForMotionPhotos(CapturedImageMediaData imageMediaData);
}
