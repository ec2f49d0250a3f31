/*
 * Carries one captured frame with its two rotation readings, id, orientation and face rectangles.
 * The constructor keeps the passed array references as given, and the getters hand back those same
 * references.
 */
package com.motorola.camera.panorama.lenovo;

import android.graphics.Rect;

public class WideSelfieImageData {

    private float mRotationX;
    private float mRotationY;
    private byte[] ImageData;
    private int mImageId;
    private int mOrientation;
    private Rect[] mFaceRects;

    public WideSelfieImageData(byte[] data, float rx, float ry,int ImageId, int orientation, Rect[] faceRects) {
        ImageData = data;
        mRotationX = rx;
        mRotationY = ry;
        mImageId = ImageId;
        mOrientation = orientation;
        mFaceRects = faceRects;
    }

    public float getRotationX() {
        return mRotationX;
    }

    public float getRotationY() {
        return mRotationY;
    }

    public int getImageId() {
        return mImageId;
    }

    public byte[] getImageData() {
        return ImageData;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public Rect[] getFaceRects() {
        return mFaceRects;
    }

    /**
     * Prints the image data's length rather than its bytes, and null when no data was given.
     */
    @Override
    public String toString() {
        return "mRotationX. = " + mRotationX + ", mRotationY = " + mRotationY + ", " +
                "mImageId = " + mImageId + ", mOrientation = " + mOrientation +
                ", ImageData =" + (ImageData == null ? null : ImageData.length);
    }
}
