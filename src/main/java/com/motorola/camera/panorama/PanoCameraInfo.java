/*
 * Mutable holder of camera and sensor parameters for panorama capture: orientations, image format,
 * preview size, field of view, active pixel array, physical sensor size and picture size. Each
 * value is set through its own setter and read back on its own. The image format starts as
 * PanoHelper's YVU 4:2:0 semiplanar constant, and the other fields start at zero or null.
 */
package com.motorola.camera.panorama;

import android.graphics.Rect;
import android.util.Size;
import android.util.SizeF;

public class PanoCameraInfo {
    private int mCameraOrientation;
    private int mDeviceOrientation;
    private int mDisplayRotation;
    private String mImageFormat;

    private Size mPreviewSize;
    private float mViewAngleH;
    private float mViewAngleV;
    private Rect mActiveArray;
    private SizeF mPhysicalSize;

    private Size mPictureSize;

    public PanoCameraInfo() {
        this.mImageFormat = PanoHelper.IMAGE_FORMAT_YVU420_SEMIPLANAR;
    }

    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    public void setCameraOrientation(int cameraOrientation) {
        mCameraOrientation = cameraOrientation;
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public int getDisplayRotation() {
        return mDisplayRotation;
    }

    public void setDisplayRotation(int displayRotation) {
        mDisplayRotation = displayRotation;
    }

    public String getImageFormat() {
        return mImageFormat;
    }

    public void setImageFormat(String imageFormat) {
        mImageFormat = imageFormat;
    }

    /**
     * Throws NullPointerException until setPreviewSize has been called. The physical size and
     * active array getters below have the same precondition for their setters.
     */
    public int getPreviewWidth() {
        return mPreviewSize.getWidth();
    }

    public int getPreviewHeight(){
        return mPreviewSize.getHeight();
    }

    /**
     * A new Size replaces the old one on each call, so a later call fully overrides an earlier
     * one.
     */
    public void setPreviewSize(int width, int height) {
        mPreviewSize = new Size(width, height);
    }

    public float getViewAngleH() {
        return mViewAngleH;
    }

    public float getViewAngleV() {
        return mViewAngleV;
    }

    public void setViewAngle(float viewAngleH, float viewAngleV) {
        mViewAngleH = viewAngleH;
        mViewAngleV = viewAngleV;
    }

    public float getPhysicalWidth() {
        return mPhysicalSize.getWidth();
    }

    public float getPhysicalHeight() {
        return mPhysicalSize.getHeight();
    }

    public void setPhysicalSize(float width, float height) {
        mPhysicalSize = new SizeF(width, height);
    }

    /**
     * Width is right minus left, so setActiveArraySize(0, 0, 4000, 3000) gives a width of 4000 and
     * a height of 3000.
     */
    public int getActiveArrayWidth() {
        return mActiveArray.width();
    }

    public int getActiveArrayHeight() {
        return mActiveArray.height();
    }

    public void setActiveArraySize(int left, int top, int right, int bottom) {
        mActiveArray = new Rect(left, top, right, bottom);
    }

    public void setPictureSize(Size size) {
        mPictureSize = size;
    }

    /**
     * Returns null until setPictureSize has been called.
     */
    public Size getPictureSize() {
        return mPictureSize;
    }
}
