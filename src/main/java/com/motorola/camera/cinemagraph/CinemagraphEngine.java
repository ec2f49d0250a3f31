/*
 * Drives a native cinemagraph library through one synchronized singleton that owns a single native
 * handle and the state of one capture. A capture calls initializeEngine for a frame size, can then
 * call setRotation and setWorkingPath, and then calls addImage once per camera frame; addImage
 * strips row padding, rotates the NV21 data and copies it into native memory. buildMaskIntent
 * measures the average frame interval and builds the intent for the mask screen; setMask, getMask
 * and setBaseIndex refine the result. createFinalCinemagraph writes either a native-format file or
 * an MP4 through CinemagraphVideoEncoder and hands the file to SaveImageService, and
 * finalizeEngine frees the native side. Later calls read the frame count, start time, save name,
 * interval and working path that earlier calls set, so this order matters.
 */
package com.motorola.camera.cinemagraph;

import static com.motorola.camera.Util.DEBUG;
import static com.motorola.camera.Util.VERBOSE;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.ShotType;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.CinemagraphComponent;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Singleton wrapper around the native cinemagraph engine (libmcf-jni.so).
 */
public class CinemagraphEngine {
    private static final String TAG = "CinemagraphEngine";

    /**
     * Image type code given to the native addImage for frames passed as byte arrays.
     */
    private static final int MORPHO_IMAGE_TYPE_RAW_MEMORY = 1;
    /**
     * Native status for success; initializeEngine and the non-MP4 path of createFinalCinemagraph
     * throw on any other value.
     */
    public static final int MORPHO_OK = 0;
    public static final int MORPHO_ERROR_STATE = 0x80000002;

    // Current cinemagraph working image count limit
    public static final int CINEMAGRAPH_MAX_IMAGES = 75;

    /**
     * Subtracted from the sensor orientation in setRotation, so a sensor mounted at 90 degrees
     * needs no per-frame rotation.
     */
    public static final float CINEMAGRAPH_PREROTATION_ANGLE = 90f;

    /**
     * Loop types for the native create call: REGULAR_LOOP when bounce is false, BOUNCE_LOOP when
     * true; initializeEngine always passes BOUNCE_LOOP.
     */
    private static final int REGULAR_LOOP = 0;
    private static final int BOUNCE_LOOP = 1;

    private static final boolean SAVE_RAW_IMAGES = true;
    public static final String YUV_EXTENSION = ".yuv";

    private static final int DEGREE_90 = 90;

    /**
     * ALIGN_BEHAVIOR is passed to the native initialize call as its alignMode argument.
     */
    private static final int ALIGN_BEHAVIOR       = 1;
    private static final int COLOR_CORRECTION     = 0;
    private static final int BLUR_FILTER_SIZE     = 0;

    /**
     * Used in createVideo to turn the millisecond frame interval into a frame rate.
     */
    private static final int ONE_SECOND_IN_MILLIS   = 1000;

    /**
     * These four go unchanged to the native initialize call in initializeEngine; MARGIN fills its
     * blurSize argument and MASK_JUDGMENT its judgementDistance argument.
     */
    private static final int MARGIN               = 5;
    private static final int DIV_NUM              = 16;
    private static final int SMALL_BLOCK_EXCLUSION= 1;
    private static final int MASK_JUDGMENT        = 40;

    // Bit-rate quality factor: the video bit rate is width * height * this factor.
    private static final int BITRATE_QUALITY_FACTOR = 3;

    /**
     * Address of the native engine object from createNativeObject; 0 means none exists, and the
     * wrappers that pass it log and return without calling native code when it is 0.
     */
    private long mNativeObject = 0;
    /**
     * Frames added since initializeEngine; addImage stops accepting frames at
     * CINEMAGRAPH_MAX_IMAGES, and the first frame (count 0) also sets the base image, start time
     * and save name.
     */
    private int mFrameCount = 0;
    /**
     * Device orientation stored by setRotation; createFinalCinemagraph maps it to the output
     * rotation.
     */
    private int mOrientation;

    /**
     * Created on the first addImage from the start time; createFinalCinemagraph, createVideo and
     * getDebugPrefix read it, so at least one frame must be added before they run.
     */
    private FileName mSaveName;
    /**
     * Average milliseconds per captured frame, set only by buildMaskIntent; createFinalCinemagraph
     * uses it for playback timing, so until buildMaskIntent runs it is 0 or still holds the
     * previous capture's value.
     */
    private int mInterval;
    private long mStartTime;
    /**
     * Output directory prefix; it is joined to the file name by plain string concatenation, so no
     * separator is added between them.
     */
    private String mWorkingPath;

    private Size mSize;
    /**
     * Degrees by which addImage rotates each incoming frame; a value of 0 or less skips rotation.
     */
    private int mRotateAngle;
    private CinemagraphComponent mHook;

    /**
     * Created lazily by getInstance; all engine state lives on this one instance.
     */
    private static CinemagraphEngine sCinemaEngine;

    // Extra passed via the intent for width of the cinemagraph input images
    public static final String WIDTH_EXTRA = "com.motorola.cinemagraph.intent.width";

    // Extra passed via the intent for height of the cinemagraph input images
    public static final String HEIGHT_EXTRA = "com.motorola.cinemagraph.intent.height";

    // Extra passed via the intent for the value of the cinemagraph input count.
    public static final String FRAME_COUNT_EXTRA = "com.motorola.cinemagraph.intent.frameCount";

    // Extra passed via the intent for the frame interval
    public static final String INTERVAL_EXTRA = "com.motorola.cinemagraph.intent.interval";

    /**
     * Returned by getImageCount when no native object exists; createVideo falls back to
     * mFrameCount for any count of 0 or less.
     */
    public static final int INVALID_IMAGE_COUNT = -1;

    /**
     * Callback for cinemagraph completion
     */
    public interface ProcessingCallback {
        /**
         * Called when the cinemagraph completes processing.
         */
        void onProcessingComplete(CameraData cameraData, Bundle imageReceiverBundle);
    }

    static {
        // A failed load is only logged; any later native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("mcf-jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "can't loadLibrary", e);
        }
    }

    private CinemagraphEngine(){
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot build two engines.
     */
    public static synchronized CinemagraphEngine getInstance(){
        if (sCinemaEngine == null) {
            sCinemaEngine = new CinemagraphEngine();
        }

        return sCinemaEngine;
    }

    /**
     * Number of frames added so far, from 0 up to CINEMAGRAPH_MAX_IMAGES.
     */
    public synchronized int getCount() {
        return mFrameCount;
    }

    /**
     * Sets up a fresh engine for frames of the given size and first tears down any engine left by
     * an earlier capture. Native raw buffers are reserved for CINEMAGRAPH_MAX_IMAGES frames. Only
     * the status of initialize decides success; a non-OK status throws CinemagraphException and
     * leaves the new handle in place, so finalizeEngine can still release it.
     */
    public synchronized void initializeEngine(Size size) throws CinemagraphException {

        int result = MORPHO_ERROR_STATE;
        mFrameCount = 0;

        // if nativeObject is already initialized, free and finish it
        if (mNativeObject != 0) {
            // The previous buffers and native object are released before the handle is
            // overwritten, because after that nothing refers to them.
            freeRawImageBuffer(mNativeObject);
            finalize(mNativeObject);
            deleteNativeObject(mNativeObject);
        }

        mNativeObject = createNativeObject();
        mSize = size;

        // This status is only logged.
        result = prepareRawImageBuffer(mNativeObject, mSize.getWidth(), mSize.getHeight(), CINEMAGRAPH_MAX_IMAGES);
        if (DEBUG) Log.d(TAG, "initialize: raw buffer returns " + result);

        result = initialize(mNativeObject,
                ALIGN_BEHAVIOR,
                mSize.getWidth(),
                mSize.getHeight(),
                CINEMAGRAPH_MAX_IMAGES,
                MARGIN,
                BOUNCE_LOOP,
                DIV_NUM,
                SMALL_BLOCK_EXCLUSION,
                MASK_JUDGMENT);
        if (DEBUG) Log.d(TAG, "initialize: initialize returns " + result);

        if (result != MORPHO_OK) {
            throw new CinemagraphException("Initialization failed with error " + result);
        }
    }

    /**
     * Releases the native engine in this order: finalize, then free the raw buffers, then delete
     * the object. Zeroing the handle turns every handle-checking wrapper into a no-op until
     * initializeEngine runs again, and a second call returns early.
     */
    public synchronized void finalizeEngine() {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "finalizeEngine: native object was not initialized: " + mNativeObject);
            return;
        }

        result = finalize(mNativeObject);

        // free raw buffer
        freeRawImageBuffer(mNativeObject);

        // release nativeobject and reset
        deleteNativeObject(mNativeObject);

        mNativeObject = 0;

        if (DEBUG) Log.d(TAG, "finalizeEngine: finish returned " + result);
    }

    public synchronized void restartEngine() {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "restartEngine: native object must be initialized");
            return;
        }

        result = restart(mNativeObject);

        if (DEBUG) Log.d(TAG, String.format("Cinemagraph restart returned %x", result));
    }

    /**
     * Chooses which captured frame the native side uses as base. An index at or past the current
     * frame count is ignored: with 40 frames, 40 is dropped and 39 is passed on.
     */
    public synchronized void setBaseIndex(int baseIndex) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "setBaseIndex: native object must be initialized");
            return;
        }

        if (baseIndex >= mFrameCount) {
            return;
        }

        result = setBaseIndex(mNativeObject, baseIndex);
        if (DEBUG) Log.d(TAG, "setBaseIndex: setBaseIndex returned with " + result);
    }

    /**
     * Forwards the index range to the native addImages; an empty or reversed range such as (5, 5)
     * or (7, 3) is ignored.
     */
    public synchronized void addImages(int startIndex, int endIndex) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "addImages: native object must be initialized");
            return;
        }

        if (startIndex >= endIndex) {
            return;
        }

        result = addImages(mNativeObject, startIndex, endIndex);
        if (DEBUG) Log.d(TAG, String.format("addImages: #%d to #%d: %x", startIndex, endIndex, result));
    }

    /**
     * Copies one camera frame into the engine. Plane 0 is read as Y and plane 1 as interleaved
     * chroma, both with the row stride of plane 0. The packed bytes are rotated when mRotateAngle
     * is positive and then stored at index mFrameCount. Frames past CINEMAGRAPH_MAX_IMAGES are
     * dropped without error.
     */
    public synchronized void addImage(Image image) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "addImage: native object must be initialized");
            return;
        }

        if (mFrameCount >= CINEMAGRAPH_MAX_IMAGES) {
            return;
        }

        // Get the separate Y and UV buffers from the image
        ByteBuffer planeY = image.getPlanes()[0].getBuffer();
        ByteBuffer planeUV = image.getPlanes()[1].getBuffer();

        int rowStride = image.getPlanes()[0].getRowStride();
        int frameHeight = image.getHeight();
        int frameWidth = image.getWidth();

        /**
         * Copy the Y and UV bytes into a new buffer without the row padding.
         *
         * The stride (rowStride above) is the number of bytes per row, so the byte (x, y) is
         * located at y*rowStride+x in the buffer. The stride may be larger than the width, in
         * which case each row is padded.
         *
         * The Y plane is width * height bytes.
         * The UV plane is (width * height / 2) bytes (note: UV are interleaved).
         */
        byte[] yuvBytes = trimYuvBuffer(planeY, planeUV, rowStride, frameHeight, frameWidth);

        // Rotate the frame if needed
        byte[] rotated = yuvBytes;

        // rotateNV21 reads source bytes from positions spread across the frame, so writing in
        // place would overwrite bytes not yet read; a second array of the same size avoids that.
        if (mRotateAngle > 0) {
            rotated = new byte[yuvBytes.length];
            rotateNV21(yuvBytes, rotated, frameWidth, frameHeight, mRotateAngle);
        }

        // Only the first frame after initializeEngine sets the base image and starts the timer
        // that buildMaskIntent later uses to compute the interval.
        if (mFrameCount == 0) {
            // set baseframe
            result = setBaseData(mNativeObject, rotated);
            if (DEBUG) Log.d(TAG, "addImage: set base returns " + result);

            // record the start time and the output file name
            mStartTime = System.currentTimeMillis();
            mSaveName = new FileName(ShotType.CINEMAGRAPH, mStartTime);
        }

        // The post-increment stores this frame at the old count, so the log reports the 1-based
        // number: the first frame goes to index 0 and logs "#1".
        result = addImage(mNativeObject, mFrameCount++, rotated, MORPHO_IMAGE_TYPE_RAW_MEMORY);
        if (DEBUG) Log.d(TAG, "addImage: adding image #" + mFrameCount + ": " + result);
    }

    /**
     * Stores the output path both here and in the native engine; with no engine, neither is
     * changed.
     */
    public synchronized void setWorkingPath(String workingPath) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "setWorkingPath: native object must be initialized");
            return;
        }

        mWorkingPath = workingPath;
        result = setWorkingPath(mNativeObject, workingPath);
        if (DEBUG) Log.d(TAG, "setWorkingPath: setWorkingPath returned with: " + result);
    }

    /**
     * Not synchronized itself; its one caller, createVideo, runs inside the synchronized
     * createFinalCinemagraph.
     */
    private int getImageCount() {
        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "getImageCount: native object must be initialized");
            return INVALID_IMAGE_COUNT;
        }

        return getImageCount(mNativeObject);
    }

    /**
     * Packs the Y plane and the interleaved UV plane into one linear buffer, dropping the row
     * padding. The last UV row is copied one byte short of the frame width.
     */
    private byte[] trimYuvBuffer(ByteBuffer planeY, ByteBuffer planeUV, int rowStride, int frameHeight, int frameWidth) {

        int planeU;
        // The output holds the full Y plane plus half as many chroma rows of width bytes; for
        // 1920x1080 that is 2,073,600 + 540 × 1920 = 3,110,400 bytes.
        byte[] bytes = new byte[(frameWidth * frameHeight) + ((frameHeight / 2) * frameWidth)];

        int offset = 0;
        // Positioning at row × rowStride before each read skips the padding at the end of the
        // previous row, which exists only when the stride is larger than the width.
        for (int row = 0; row < frameHeight; row++) {
            planeY.position(row * rowStride);
            planeY.get(bytes, offset, frameWidth);
            offset += frameWidth;
        }

        // Copy all UV rows but the last one, skipping the row padding.
        for (planeU = 0; planeU < (frameHeight/2)-1; planeU++) {
            planeUV.position(planeU * rowStride);
            planeUV.get(bytes, offset, frameWidth);
            offset += frameWidth;
        }

        // Read the last UV row, one byte short of the width
        planeUV.position(((frameHeight/2)-1) * rowStride);
        // The final output byte is never written and keeps the zero that Java gives new arrays.
        planeUV.get(bytes, offset, frameWidth-1);

        return bytes;
    }

    /**
     * Rotates and/or flips an NV21 frame by the given angle, copying the Y byte and the
     * interleaved UV pair for every pixel.
     */
    private void rotateNV21(byte[] srcBytes, byte[] destBytes, int frameWidth, int frameHeight, int rotateAngle) {
        int srcX, srcY;
        boolean swapXY = false, flipX = false, flipY = false;

        // Flags per angle: 90 swaps the axes and flips Y for a non-front lens; 180 flips both axes
        // for a non-front lens and only X for the front lens; 270 swaps the axes and flips X. Any
        // other angle leaves every flag false and copies the frame unchanged.
        if (rotateAngle == 90 || rotateAngle == 270) {
            swapXY = true;
        }
        if (rotateAngle == 90 || rotateAngle == 180) {
            if (SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING).intValue()
                    != CameraCharacteristics.LENS_FACING_FRONT) {
                flipY = true;
            }
        }
        if (rotateAngle == 180 || rotateAngle == 270) {
            flipX = true;
        }

        // Walks the destination pixels and pulls each one from its computed source, so each
        // destination Y byte is written exactly once.
        for (int x = 0; x < frameWidth; x++) {
            for (int y = 0; y < frameHeight; y++) {
                srcX = x;
                srcY = y;
                if (swapXY) {
                    // With the axes swapped, coordinates are rescaled rather than exchanged, so
                    // the result keeps the frame's own width and height; for 1920x1080,
                    // destination (100, 540) reads source x = 1920 × 540 / 1080 = 960 and y = 1080
                    // × 100 / 1920 = 56.
                    srcX = frameWidth * y / frameHeight;
                    srcY = frameHeight * x / frameWidth;
                }
                if (flipY) {
                    srcY = frameHeight - srcY - 1;
                }
                if (flipX) {
                    srcX = frameWidth - srcX - 1;
                }

                destBytes[y * frameWidth + x] = srcBytes[srcY * frameWidth + srcX];

                // Chroma follows the Y plane as rows of width bytes holding byte pairs, one pair
                // per 2x2 block; for a 4x4 frame, pixel (3, 1) maps to 16 + 0 + 2 = 18 and 19.
                // Each destination pair is rewritten once for each of the four pixels in its
                // block.
                int i_u = frameWidth * frameHeight + (srcY / 2) * (frameWidth / 2) * 2 + (srcX / 2) * 2;
                int i_v = frameWidth * frameHeight + (srcY / 2) * (frameWidth / 2) * 2 + (srcX / 2) * 2 + 1;
                int i_u_new = frameWidth * frameHeight + (y / 2) * (frameWidth / 2) * 2 + (x / 2) * 2;
                int i_v_new = frameWidth * frameHeight + (y / 2) * (frameWidth / 2) * 2 + (x / 2) * 2 + 1;

                destBytes[i_u_new] = srcBytes[i_u];
                destBytes[i_v_new] = srcBytes[i_v];
            }
        }
    }

    /**
     * Needs at least one added frame, otherwise the integer division by mFrameCount throws
     * ArithmeticException. The interval is the time elapsed since the first frame divided by the
     * frame count (3000 ms over 75 frames gives 40 ms). The size, count and interval are put on an
     * intent for CinemagraphMaskActivity, which is returned, not started.
     */
    public synchronized Intent buildMaskIntent() {

        mInterval = (int) ((System.currentTimeMillis() - mStartTime) / mFrameCount);
        Intent intent = new Intent();
        intent.setClass(CameraApp.getInstance().getBaseContext(), CinemagraphMaskActivity.class);
        intent.putExtra(WIDTH_EXTRA, mSize.getWidth());
        intent.putExtra(HEIGHT_EXTRA, mSize.getHeight());
        intent.putExtra(FRAME_COUNT_EXTRA, mFrameCount);
        intent.putExtra(INTERVAL_EXTRA, mInterval);

        return intent;
    }

    /**
     * Passes the mask bitmap to the native engine; the status is only logged.
     */
    public synchronized void setMask(Bitmap maskBitmap) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "setMask: native object must be initialized");
            return;
        }

        result = setMaskBitmap(mNativeObject, maskBitmap);
        if (DEBUG) Log.d(TAG, "setMask: setMask returned with " + result);
    }

    /**
     * Fills the caller's array with the native mask. The array must be exactly width × height
     * bytes of the initialized size (2,073,600 for 1920x1080), otherwise the method returns
     * without touching it. The length check reads mSize, so initializeEngine must have run at
     * least once.
     */
    public synchronized void getMask(byte[] mask) {

        int result = MORPHO_OK;

        if (mask.length != mSize.getHeight() * mSize.getWidth()) {
            if (DEBUG) Log.d(TAG, "getMask: buffer must be (width * height) bytes long");
            return;
        }

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "getMask: native object must be initialized");
            return;
        }

        result = getMask(mNativeObject, mask);
        if (DEBUG) Log.d(TAG, "getMask: getMask returned with " + result);

    }

    /**
     * Stores the device orientation for the output rotation and derives the per-frame rotation
     * from the sensor orientation: sensor 270 gives 270 − 90 = 180, and sensor 90 gives 0, which
     * skips rotation in addImage.
     */
    public synchronized void setRotation(int orientation) {
        mOrientation = orientation;

        int angle = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION).intValue();

        mRotateAngle = angle - (int) CINEMAGRAPH_PREROTATION_ANGLE;

        if (DEBUG) {
            Log.d(TAG, "Cinemagraph Rotate Angle is " + mRotateAngle);
        }
    }

    /**
     * Encodes the finished cinemagraph and registers it with SaveImageService, passing the mp4
     * flag along. The output rotation is 270 minus the stored orientation for 0, 90, 180 and 270;
     * any other orientation leaves the rotation unset. The output size is read only after the
     * rotation is set. In the non-MP4 mode a failing create throws, and SaveImageService is called
     * before the method returns.
     */
    public synchronized void createFinalCinemagraph(
            CinemagraphEngine.ProcessingCallback callback,
            boolean bounce, boolean mp4)
            throws CinemagraphException {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "createFinalCinemagraph: native object must be initialized");
            return;
        }

        switch (mOrientation){
            case 0:
                result = setOutputRotation(mNativeObject, 270);
                break;
            case 90:
                result = setOutputRotation(mNativeObject, 180);
                break;
            case 180:
                result = setOutputRotation(mNativeObject, 90);
                break;
            case 270:
                result = setOutputRotation(mNativeObject, 0);
                break;
        }

        // Below, size[0] is used as the output width and size[1] as the height.
        final int[] size = new int[2];
        result = getOutputImageSize(mNativeObject, size);

        // In MP4 mode SaveImageService is called from the encoder's finish callback, only once the
        // encoder reports that it has finished.
        if (mp4) {
            // Write the cinemagraph output image frame(s) to MP4 video first
            createVideo(size[0], size[1], bounce, () -> {
                // Add the new cinemagraph media file to the SaveImage service
                SaveImageService.addCinemagraph(size[0], size[1], mStartTime, 0,
                        mWorkingPath + mSaveName.getName(), true, callback);
            });
        } else {
            // Write the cinemagraph output image frame(s) to MGI file
            result = create(mNativeObject, mInterval, 0, 0, mSaveName.getName(), bounce ? BOUNCE_LOOP : REGULAR_LOOP);
            if (DEBUG) Log.d(TAG, "createFinalCinemagraph: create returned " + result);

            if (result != MORPHO_OK) {
                throw new CinemagraphException("Create cinemagraph failed with error " + result);
            }

            // Add the new cinemagraph media file to the SaveImage service
            SaveImageService.addCinemagraph(size[0], size[1], mStartTime, 0,
                    mWorkingPath + mSaveName.getName(), false, callback);
        }
    }

    /**
     * Renders output frame frameIndex into the bitmap through the native createOneShot; the status
     * is logged only when VERBOSE is set.
     */
    public synchronized void createSingleFrame(Bitmap b, int frameIndex) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "createOneShot: native object must be initialized");
            return;
        }

        result = createOneShot(mNativeObject, b, frameIndex, 0);

        if (VERBOSE) Log.v(TAG, "createOneShot: createOneShot returned " + result);
    }

    /**
     * Like createSingleFrame, but writes YUV output into the given buffer; createVideo calls it
     * once for each frame the encoder requests.
     */
    public synchronized void createSingleFrameYUV(ByteBuffer buffer, int frameIndex) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "createSingleFrameYUV: native object must be initialized");
            return;
        }

        result = createOneShotYUV(mNativeObject, buffer, frameIndex, 0);

        if (VERBOSE) Log.v(TAG, "createOneShotYUV: createOneShotYUV returned " + result);
    }

    /**
     * The native saveRawImages writes the stored frames using the path prefix and the .yuv
     * extension.
     */
    public synchronized void saveRawImages(String prefix) {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "saveRawImages: native object must be initialized");
            return;
        }

        result = saveRawImages(mNativeObject, prefix, YUV_EXTENSION);
        if (DEBUG) Log.d(TAG, "saveRawImages: saveRawImages returned " + result);
    }

    private synchronized int getRawImageSize() {

        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "getRawImageSize: native object must be initialized");
            return CinemagraphEngine.MORPHO_ERROR_STATE;
        }

        result = getRawImageSize(mNativeObject);
        if (DEBUG) Log.d(TAG, "getRawImageSize: getRawImageSize returned " + result);

        return result;
    }

    /**
     * Builds baseDir/cinemagraph_debug/name/name from the save name without its extension,
     * creating the directories through CinemagraphDebug; needs mSaveName from a first addImage.
     */
    private synchronized String getDebugPrefix(File baseDir) {
        String baseName = mSaveName.getNameNoExtension();

        return CinemagraphDebug.getCinemagraphDebugPath(baseDir, baseName).toString()
                + File.separator
                + baseName;
    }

    /**
     * Saves raw frames only when free temporary space exceeds one raw frame size times the frame
     * count, e.g. 3,110,400 × 75 = 233,280,000 bytes; otherwise it only logs.
     */
    public synchronized void saveDebugFrames(File baseDir) {

        long availableSize = 0;
        int imageSize = 0;
        int requiredSize = 0;

        availableSize = Storage.getRemainingSpaceForTempStorage();
        imageSize = getRawImageSize();
        requiredSize = imageSize * mFrameCount;

        if (availableSize > requiredSize) {
            String debugPrefix = getDebugPrefix(baseDir);
            if (DEBUG) Log.d(TAG, "Saving debug frames at " + debugPrefix);
            saveRawImages(debugPrefix);
        } else {
            if (DEBUG) Log.d(TAG, "Storage is not enough to save debug frames");
        }
    }

    /**
     * Copies input frame index into the bitmap through native code, with saveFile passed as 1 or
     * 0.
     */
    public synchronized void getInputImage(int index, Bitmap b, boolean saveFile) {
        int result = MORPHO_OK;

        if (mNativeObject == 0) {
            if (DEBUG) Log.d(TAG, "getInputImage: native object must be initialized");
            return;
        }

        result = getInputImage(mNativeObject, index, b, saveFile ? 1 : 0);
        if (DEBUG) Log.d(TAG, "getInputImage: getInputImage returned " + result);
    }

    /**
     * Native entry points keyed by the handle from createNativeObject; the ones used here are
     * called while the engine's lock is held.
     */
    private native long     createNativeObject();
    private native void     deleteNativeObject(long nativePointer);
    private native int      getMask(long nativeObject, byte[] mask);
    private native int      getOutputImageSize(long nativeObject, final int[] size);
    private native int      setMaskBitmap(long nativeObject, Bitmap maskimg);
    private native int      setOutputRotation(long nativeObject, int degree);
    private native int      restart(long nativeObject);
    private native int      initialize(
            long nativeObject,
            int alignMode, int frameWidth, int frameHeight, int imageCount,
            int blurSize, int bounceLoop, int divisionNumber, int smallBlockExclusion, int judgementDistance);
    private native int      freeRawImageBuffer(long nativeObject);
    private native int      prepareRawImageBuffer(long nativeObject, int frameWidth, int frameHeight, int imageCount);
    private native int      saveRawImages(long nativeObject, String prefixPath, String extension);
    private native int      addImages(long nativeObject, int startIndex, int endCount);
    private native int      addImage(long nativeObject, int coutntIndex, byte[] index, int imageType);
    private native int      createOneShot(long nativeObject, Bitmap b, int coutntIndex, int imageType);
    private native int      createOneShotYUV(long nativeObject, ByteBuffer buffer, int coutntIndex, int imageType);
    private native int      getRawImageSize(long nativeObject);
    private native int      create(long nativeObject, int intervalMsec, int unused, int unused2, String filePath, int loopType);
    private native int      blurMask(long nativeObject, int size);
    private native int      setBaseData(long nativeObject, byte[] baseImage);
    private native int      setBaseIndex(long nativeObject, int index);
    private native int      setWorkingPath(long nativeObject, String memoryPath);
    private native int      getImageCount(long nativeObject);
    private native int      getInputImage(long nativeObject, int index, Bitmap b, int saveFile);
    private native int      setRawImage(long nativeObject, int index, byte[] image);
    private static native String   getVersion(long nativeObject);
    private native int      finalize(long nativeObject);

    /**
     * Composes cinemagraph frame(s) and outputs them in MP4 video format.
     *
     * @param width  the output frame width
     * @param height the output frame height
     */
    private void createVideo(int width, int height, boolean bounce, @NonNull Runnable onFinish)
            throws CinemagraphException {
        // Mark the file name as a video
        mSaveName.setAttribute(2048);

        // Use the engine's image count, falling back to the number of captured frames
        int videoFrames = getImageCount();
        // A count of 0 or less, including INVALID_IMAGE_COUNT, falls back to mFrameCount. For the
        // frame rate, 75 frames at 40 ms span 3000 ms, so fps = 1000 / 40 = 25; 20 frames at 40 ms
        // span only 800 ms, so fps = 20 and the clip lasts one second. An interval of 0 takes the
        // first branch and never divides.
        if (videoFrames <= 0) {
            videoFrames = mFrameCount;
        }

        // Calculate the playback frame rate given the frame interval
        int fps = videoFrames * mInterval < ONE_SECOND_IN_MILLIS
                ? videoFrames
                : ONE_SECOND_IN_MILLIS / mInterval;

        // Create the video encoder, which converts images to MP4
        CinemagraphVideoEncoder encoder = new CinemagraphVideoEncoder(
                width,
                height,
                width * height * BITRATE_QUALITY_FACTOR,
                fps,
                mWorkingPath + mSaveName.getName());

        // Copied into a final local so the listener can read it; the encoder above received a bit
        // rate of width × height × 3, e.g. 2,764,800 for 1280x720.
        final int frames = videoFrames;

        if (DEBUG) Log.d(TAG, "createVideo: Number of frames = " + videoFrames);

        // A false return from initialize throws; otherwise the listener supplies frames on request
        // and signals completion.
        if (!encoder.initialize(new CinemagraphVideoEncoderListener() {

            // Next output frame to render; after bouncing starts it counts down.
            private int mFrameIndex = 0;

            // True once the index has reached the end with bounce set, after which it only
            // decreases.
            private boolean mLooping = false;

            // Size of one YUV420 frame in bytes, used to set the buffer position after each
            // rendered frame.
            private final int mBufferSize = getYUV420BufferSize(width, height);

            /**
             * Request for the next YUV image. Frames 0 to <frameCount-1> are produced in order;
             * when bouncing, they are then produced again from <frameCount-1> down to 0.
             */
            @Override
            public void onFrameRequested(ByteBuffer buffer) {
                // Trace for 3 frames with bounce: the requests render 0, 1 and 2, the index then
                // reaches 3, steps back to 2, and the requests render 2, 1 and 0, so the last
                // frame appears twice at the turn. Without bounce the index passes 3 and nothing
                // more is rendered.
                if (mFrameIndex == frames && bounce) {
                    if (DEBUG) Log.d(TAG, "createVideo: Starting loop back at frame: " + mFrameIndex);
                    mLooping = true;

                    // Step back onto the last frame before counting down
                    mFrameIndex--;
                }

                if (DEBUG) Log.d(TAG, "Frame index: " + mFrameIndex);

                // An index outside 0 to frames − 1 (past the end without bounce, or below 0 after
                // bouncing) leaves the buffer untouched.
                if (mFrameIndex < frames && mFrameIndex >= 0) {
                    createSingleFrameYUV(buffer, mFrameIndex);
                    // After the native call fills the buffer, its position is set to the end of
                    // one frame, e.g. 1,382,400 bytes for 1280x720.
                    buffer.position(mBufferSize);
                }

                if (mLooping) {
                    mFrameIndex--;
                } else {
                    mFrameIndex++;
                }
            }

            @Override
            public void onFinished(boolean isVideoSavedSuccessfully) {
                // Runs the save step that createFinalCinemagraph passed in.
                onFinish.run();
            }
        })) {
            throw new CinemagraphException("Create cinemagraph MP4 video failed");
        }
    }

    /**
     * Width × height luma bytes plus half as many again for chroma; 1280x720 gives 921,600 +
     * 460,800 = 1,382,400.
     */
    private static int getYUV420BufferSize(int width, int height) {
        return width * height * 3 / 2; // 12 bits per pixel
    }

}
