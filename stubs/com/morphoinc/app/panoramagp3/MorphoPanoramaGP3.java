/*
 * Stand-in for the Morpho panorama engine (com.morphoinc.app.panoramagp3.MorphoPanoramaGP3 of the
 * vendor's PanoramaGP3 SDK, a native stitcher that no registry serves). It keeps the engine's state
 * (initialization, capture, direction) and a copy of each attached frame, and joins the frames side
 * by side, in the order they came, into one JPEG, with no blending: the sweep runs to the right
 * along the frames' width. Without a frame the output is empty, so a panorama ends as "not taken".
 * Only the members that the app calls are here.
 */
package com.morphoinc.app.panoramagp3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import com.morphoinc.core.MorphoSensorFusion;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MorphoPanoramaGP3 {
    public static final int OK = 0;
    public static final int ERROR_STATE = 0x80000001;
    public static final int ERROR_PARAM = 0x80000002;
    /** The engine's direction code of a sweep to the right. */
    private static final int DIRECTION_HORIZONTAL_RIGHT = 6;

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
    /** The attached frames, each an NV21 frame of the input size. */
    private final List<byte[]> mFrames = new ArrayList<>();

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
        mFrames.clear();
        return OK;
    }

    public int start(int width, int height) {
        if (mInitParam == null) {
            return ERROR_STATE;
        }
        mStarted = true;
        mAttachCount = 0;
        mFrames.clear();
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

    /**
     * Keeps a copy of the frame's planes as one NV21 frame. The app hands each plane's pixel
     * stride in the last three sizes.
     */
    public int attach(ByteBuffer y, ByteBuffer u, ByteBuffer v, int strideY, int strideU,
            int strideV, int pixelStrideY, int pixelStrideU, int pixelStrideV, double[] aov) {
        if (!mStarted || !mAttachEnabled || y == null) {
            return ERROR_STATE;
        }
        final int width = mInitParam.input_width;
        final int height = mInitParam.input_height;
        byte[] frame = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                frame[row * width + column] = y.get(row * strideY + column * pixelStrideY);
            }
        }
        for (int row = 0; row < height / 2; row++) {
            for (int column = 0; column < width / 2; column++) {
                int to = width * height + row * width + column * 2;
                frame[to] = v.get(row * strideV + column * pixelStrideV);
                frame[to + 1] = u.get(row * strideU + column * pixelStrideU);
            }
        }
        mFrames.add(frame);
        long now = System.nanoTime();
        if (mAttachCount == 0) {
            mFirstAttachNs = now;
        }
        mLastAttachNs = now;
        mAttachCount++;
        // The centre of the latest frame in the joined image, in the output's coordinates.
        if (aov != null && aov.length >= 2) {
            aov[isTurned() ? 1 : 0] = (mFrames.size() - 0.5) * width;
            aov[isTurned() ? 0 : 1] = height / 2.0;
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

    /** The sweep has a direction once a second frame is joined to the first: to the right. */
    public int getDirection() {
        if (mFrames.size() > 1) {
            return DIRECTION_HORIZONTAL_RIGHT;
        }
        return mInitParam != null ? mInitParam.direction : 0;
    }

    public int getOutputImageSize(int[] size) {
        if (mInitParam == null) {
            return ERROR_STATE;
        }
        // The most that is joined, frames of aovx degrees side by side up to the goal angle, in
        // the output's coordinates.
        size[isTurned() ? 1 : 0] = mInitParam.input_width
                * (int) Math.max(1, Math.ceil(mInitParam.goal_angle / mInitParam.aovx));
        size[isTurned() ? 0 : 1] = mInitParam.input_height;
        return OK;
    }

    /** The output is the frames turned by a quarter or three: its axes are the frames' swapped. */
    private boolean isTurned() {
        return mInitParam.output_rotation % 180 != 0;
    }

    public int setPreviewImage(int width, int height) {
        return mInitParam != null ? OK : ERROR_STATE;
    }

    public int updatePreviewImage(Bitmap bitmap) {
        return bitmap != null ? OK : ERROR_PARAM;
    }

    /** The frames joined side by side; empty without a frame. */
    public int getClippingRect(Rect rect) {
        if (!mOutputInfo) {
            return ERROR_STATE;
        }
        if (mFrames.isEmpty()) {
            rect.setEmpty();
        } else {
            rect.set(0, 0, mInitParam.input_width * mFrames.size(), mInitParam.input_height);
        }
        return OK;
    }

    public int createOutputImage(Rect rect) {
        return rect.isEmpty() ? ERROR_PARAM : OK;
    }

    public int getOutputImage(byte[] data, Rect rect) {
        return rect.isEmpty() ? ERROR_PARAM : ERROR_STATE;
    }

    public int savePanorama360(int width, int height, String path, String start, String finish,
            boolean b1, GalleryInfoData info, boolean b2, boolean horizontal) {
        return width > 0 && height > 0 ? ERROR_STATE : ERROR_PARAM;
    }

    /**
     * Writes the joined frames, width by height, as a JPEG; encoded through a Bitmap, which every
     * host can compress. The descriptor stays open: it belongs to the caller.
     */
    public int savePanorama360(int width, int height, FileDescriptor fd, String start,
            String finish, boolean b1, GalleryInfoData info, boolean b2, boolean horizontal) {
        final int frameWidth = mInitParam.input_width;
        final int frameHeight = mInitParam.input_height;
        if (width != frameWidth * mFrames.size() || height != frameHeight) {
            return ERROR_PARAM;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] frame = mFrames.get(x / frameWidth);
                int column = x % frameWidth;
                int luma = (frame[y * frameWidth + column] & 0xFF) - 16;
                int uv = frameWidth * frameHeight + (y / 2) * frameWidth + (column / 2) * 2;
                int cr = (frame[uv] & 0xFF) - 128;
                int cb = (frame[uv + 1] & 0xFF) - 128;
                float c = 1.164f * Math.max(luma, 0);
                row[x] = 0xFF000000 | (clamp(c + 1.596f * cr) << 16)
                        | (clamp(c - 0.813f * cr - 0.391f * cb) << 8) | clamp(c + 2.018f * cb);
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(fd))
                ? OK : ERROR_STATE;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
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
