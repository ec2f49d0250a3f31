/*
 * Holds one NV21 camera frame in a direct ByteBuffer, together with device orientation, lens
 * facing and sensor orientation. The buffer size is fixed by width and height at construction.
 * scaleDown and rotate each build a new frame of the target size and fill it through native
 * MotUtil helpers, and toBitmap converts the frame to ARGB pixels. getOrientation combines the
 * three orientation fields through Util.
 */
package com.motorola.camera.detector;

import android.graphics.Bitmap;

import com.motorola.camera.Util;
import com.motorola.camera.mcf.MotUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Wraps one frame of data and all associated metadata.
 */
public class FrameData implements Serializable {

    private static final int DEGREE_90 = 90;
    private static final int DEGREE_180 = 180;
    private static final int DEGREE_270 = 270;

    /**
     * Marker annotation for the LENS_FACING_* values; it declares no members and no retention.
     */
    public @interface CAMERA_FACING {
    }

    public static final int LENS_FACING_REAR = 1;
    public static final int LENS_FACING_FRONT = 2;
    public static final int LENS_FACING_EXT = 3;
    public int mDeviceOrientation;
    public @CAMERA_FACING int mLensFacing;
    public int mSensorOrientation;

    private ByteBuffer mFrame;
    public final int mWidth;
    public final int mHeight;

    public FrameData(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Buffer is sized for NV21 with the stride equal to the width; this constructor leaves the
        // three orientation and facing fields at 0.
        mFrame = ByteBuffer.allocateDirect(getNV21BufferSize(mWidth, mHeight));
    }

    public FrameData(int width, int height, int deviceOrientation, @CAMERA_FACING int lensFacing,
                     int sensorOrientation) {
        mWidth = width;
        mHeight = height;
        mDeviceOrientation = deviceOrientation;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mFrame = ByteBuffer.allocateDirect(getNV21BufferSize(mWidth, mHeight));
    }

    /**
     * Retrieve a {@link ByteBuffer} representation of this frame in NV21 format.
     *
     * @return ByteBuffer of frame data
     */
    public ByteBuffer getFrame() {
        return mFrame;
    }

    public int getOrientation() {
        return com.motorola.camera.Util.correctOrientationRelativeToSensor(mDeviceOrientation,
                mLensFacing, mSensorOrientation);
    }

    /**
     * The result is built with the two-argument constructor, so it carries no orientation or lens
     * metadata; mWidth is passed as the source stride.
     */
    public FrameData scaleDown(int nWidth, int nHeight) {
        FrameData nFrameData = new FrameData(nWidth, nHeight);

        byte[] inBuff = getFrame().array();
        byte[] outBuff = nFrameData.getFrame().array();
        MotUtil.nv21scale(inBuff, mWidth, mHeight, mWidth, outBuff, nWidth, nHeight, nWidth);

        return nFrameData;
    }

    public FrameData rotate(int deg) {
        int nWidth = mWidth;
        int nHeight = mHeight;
        // 90 and 270 swap the dimensions and fall through to the shared break, 180 keeps them, and
        // any other angle, including 0, returns this frame itself rather than a copy.
        switch (deg) {
            case DEGREE_90:
            case DEGREE_270:
                nWidth = mHeight;
                nHeight = mWidth;
            case DEGREE_180:
                break;
            default:
                return this;
        }


        FrameData nFrameData = new FrameData(nWidth, nHeight);
        byte[] inBuff = getFrame().array();
        byte[] outBuff = nFrameData.getFrame().array();
        // deg / 90 gives the quarter-turn count: 90 gives 1, 180 gives 2 and 270 gives 3.
        MotUtil.nv21rotate(inBuff, mWidth, mHeight, mWidth, outBuff, nWidth, nHeight, nWidth,
                deg / DEGREE_90);

        return nFrameData;
    }

    // Converts this frame data to an ARGB Bitmap
    public Bitmap toBitmap() {
        int[] rgbdata = MotUtil.yuvToRgb(getFrame().array(), mWidth, mHeight);

        return Bitmap.createBitmap(rgbdata, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * NV21 is a full-size Y plane followed by interleaved VU rows at half height, rounded up. For
     * example, 640x480 gives 640 * (480 + 240) = 460800 bytes, and an odd height of 5 adds (5 + 1)
     * / 2 = 3 chroma rows.
     */
    private static int getNV21BufferSize(int width, int height) {
        int stride = width;
        int bytes = stride * (height + (height + 1) / 2);
        return bytes;
    }
}
