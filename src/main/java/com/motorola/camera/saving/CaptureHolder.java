package com.motorola.camera.saving;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.utility.ImageReaderWrapper.ImageWrapper;

import java.nio.ByteBuffer;

/**
 * One frame of a capture as it arrives: its request and result, the image and, for raw captures,
 * the raw sensor image. ImageCaptureManager fills it and hands it to the capture record once the
 * image and the result are both in.
 */
public class CaptureHolder {
    public SequenceIdentifier mSeqId;
    public CaptureRequest mRequest;
    public TotalCaptureResult mResult;
    public String mCameraId;
    public long mSensorTimestamp;
    public long mCaptureTimestamp;
    public Mcf.ReprocessType mReprocessType;
    public ImageWrapper mImage;
    public ImageWrapper mRawImage;
    public boolean mIsQcfa;
    /** Set once the image data was taken, so the record may release this holder. */
    public boolean mCanRelease;

    public ByteBuffer getImageData() {
        return getImageData(false);
    }

    /**
     * Copies the first plane of the image (a JPEG), or of the raw sensor image when raw is true,
     * into an array-backed buffer. Null when that image is missing.
     */
    public ByteBuffer getImageData(boolean raw) {
        final ImageWrapper image = raw ? mRawImage : mImage;
        if (image == null) {
            return null;
        }
        final ByteBuffer plane = image.getPlanes()[0].getBuffer().duplicate();
        final byte[] bytes = new byte[plane.remaining()];
        plane.get(bytes);
        return ByteBuffer.wrap(bytes);
    }
}
