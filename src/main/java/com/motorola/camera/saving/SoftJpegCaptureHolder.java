/*
 * Wraps already-encoded JPEG bytes in a JPEG-typed ImageDataHolder; the zero sizes and null stride
 * go unused because getData skips conversion.
 */
package com.motorola.camera.saving;

import java.nio.ByteBuffer;

public class SoftJpegCaptureHolder extends CaptureHolder {
    public ByteBuffer mJpegData;

    @Override
    public ImageDataHolder getImageData() {
        return new ImageDataHolder(ImageDataHolder.ImageType.JPEG, mJpegData, 0, 0, null,
                mCameraId, mResult);
    }
}
