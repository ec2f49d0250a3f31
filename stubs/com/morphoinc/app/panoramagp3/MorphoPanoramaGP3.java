/*
 * Stand-in for the Morpho panorama engine (com.morphoinc.app.panoramagp3.MorphoPanoramaGP3 of the
 * vendor's PanoramaGP3 SDK, a native stitcher that no registry serves). It keeps the engine's state
 * (initialization, capture, attached frames, direction) but stitches nothing: its output image is
 * empty, so a panorama ends as "not taken". Only the members that the app calls are here.
 */
package com.morphoinc.app.panoramagp3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import com.morphoinc.core.MorphoSensorFusion;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public class MorphoPanoramaGP3 {
    public static final int OK = 0;
    public static final int ERROR_STATE = 0x80000001;
    public static final int ERROR_PARAM = 0x80000002;

    public static class InitParam {
        public String input_format;
        public String output_format;
        public int input_width;
        public int input_height;
        public double aovx;
        public double aovy;
        public int direction;
        public int output_rotation;
        public double goal_angle;
    }

    public static class GalleryInfoData {
    }

    private InitParam mInitParam;
    private boolean mOutputInfo;
    private boolean mStarted;
    private boolean mAttachEnabled;
    private long mAttachCount;
    private long mFirstAttachNs;
    private long mLastAttachNs;

    /** Mean luma of the first plane, 0 to 255. */
    public static double getGain(Image image) {
        ByteBuffer y = image.getPlanes()[0].getBuffer().duplicate();
        if (!y.hasRemaining()) {
            return 0;
        }
        long sum = 0;
        int count = y.remaining();
        while (y.hasRemaining()) {
            sum += y.get() & 0xFF;
        }
        return (double) sum / count;
    }

    public int createNativeOutputInfo() {
        mOutputInfo = true;
        return OK;
    }

    public int deleteNativeOutputInfo() {
        mOutputInfo = false;
        return OK;
    }

    public int initialize(InitParam initParam) {
        if (initParam == null || initParam.input_width <= 0 || initParam.input_height <= 0) {
            return ERROR_PARAM;
        }
        mInitParam = initParam;
        return OK;
    }

    public int finish(boolean release) {
        mInitParam = null;
        mStarted = false;
        return OK;
    }

    public int start(int width, int height) {
        if (mInitParam == null) {
            return ERROR_STATE;
        }
        mStarted = true;
        mAttachCount = 0;
        return OK;
    }

    public int end(int mode, double degree) {
        if (!mStarted) {
            return ERROR_STATE;
        }
        mStarted = false;
        return OK;
    }

    public void setAttachEnabled(boolean enabled) {
        mAttachEnabled = enabled;
    }

    public int attach(ByteBuffer y, ByteBuffer u, ByteBuffer v, int strideY, int strideU,
            int strideV, int sizeY, int sizeU, int sizeV, double[] aov) {
        if (!mStarted || !mAttachEnabled || y == null) {
            return ERROR_STATE;
        }
        long now = System.nanoTime();
        if (mAttachCount == 0) {
            mFirstAttachNs = now;
        }
        mLastAttachNs = now;
        mAttachCount++;
        if (aov != null && aov.length >= 2) {
            aov[0] = mInitParam.aovx;
            aov[1] = mInitParam.aovy;
        }
        return OK;
    }

    public long getAttachCount() {
        return mAttachCount;
    }

    /** Frames attached per second since the first one. */
    public float getAttachFps() {
        long elapsed = mLastAttachNs - mFirstAttachNs;
        return elapsed > 0 ? (mAttachCount - 1) * 1e9f / elapsed : 0f;
    }

    /** Mean time between attached frames, in milliseconds. */
    public float getAttachAve() {
        return mAttachCount > 1 ? (mLastAttachNs - mFirstAttachNs) / 1e6f / (mAttachCount - 1) : 0f;
    }

    /** Without stitching no sweep direction is ever found. */
    public int getDirection() {
        return mInitParam != null ? mInitParam.direction : 0;
    }

    public int getOutputImageSize(int[] size) {
        if (mInitParam == null) {
            return ERROR_STATE;
        }
        size[0] = mInitParam.input_width;
        size[1] = mInitParam.input_height;
        return OK;
    }

    public int setPreviewImage(int width, int height) {
        return mInitParam != null ? OK : ERROR_STATE;
    }

    public int updatePreviewImage(Bitmap bitmap) {
        return bitmap != null ? OK : ERROR_PARAM;
    }

    /** Nothing is stitched, so the output is empty. */
    public int getClippingRect(Rect rect) {
        if (!mOutputInfo) {
            return ERROR_STATE;
        }
        rect.setEmpty();
        return OK;
    }

    public int createOutputImage(Rect rect) {
        return rect.isEmpty() ? ERROR_PARAM : ERROR_STATE;
    }

    public int getOutputImage(byte[] data, Rect rect) {
        return rect.isEmpty() ? ERROR_PARAM : ERROR_STATE;
    }

    public int savePanorama360(int width, int height, String path, String start, String finish,
            boolean b1, GalleryInfoData info, boolean b2, boolean horizontal) {
        return width > 0 && height > 0 ? ERROR_STATE : ERROR_PARAM;
    }

    public int savePanorama360(int width, int height, FileDescriptor fd, String start,
            String finish, boolean b1, GalleryInfoData info, boolean b2, boolean horizontal) {
        return width > 0 && height > 0 ? ERROR_STATE : ERROR_PARAM;
    }

    public int enableSaveInputImages(String path) {
        return OK;
    }

    public int disableSaveInputImages() {
        return OK;
    }

    public int setShrinkRatio(double ratio) {
        return OK;
    }

    public int setCalcseamPixnum(int pixnum) {
        return OK;
    }

    public int setUseDeform(boolean use) {
        return OK;
    }

    public int setUseLuminanceCorrection(boolean use) {
        return OK;
    }

    public int setSeamsearchRatio(double ratio) {
        return OK;
    }

    public int setZrotationCoeff(double coeff) {
        return OK;
    }

    public int setDrawThreshold(double threshold) {
        return OK;
    }

    public int setUnsharpStrength(int strength) {
        return OK;
    }

    public int setAovGain(double gain) {
        return OK;
    }

    public int setDistortionCorrectionParam(double k1, double k2, double k3, double k4) {
        return OK;
    }

    public int setRotationRatio(double ratio) {
        return OK;
    }

    public int setSensorUseMode(int mode) {
        return OK;
    }

    public int setProjectionMode(int mode) {
        return OK;
    }

    public int setMotionDetectionMode(int mode) {
        return OK;
    }

    public int setInitialRotationByGravity(double x, double y, double z) {
        return OK;
    }

    public int setGyroscopeData(MorphoSensorFusion.SensorData[] data) {
        return data != null ? OK : ERROR_PARAM;
    }

    public int setRotationVector(double[] values) {
        return values != null ? OK : ERROR_PARAM;
    }
}
