/*
 * Sets up a panorama camera mode in one of three configurations: rear camera, the wide-selfie
 * mode, or another front-camera panorama selfie. Each configuration creates its own set of YUV
 * ImageReaders and registers their surfaces with the state machine through SET_SURFACE triggers.
 * onSurfaceKeysRequired lists the same surface types, and the request setup methods target them.
 * Frames arrive on one shared background thread, are handed to PanoramaService, and its listener
 * callbacks report progress and completion back as fsmContext triggers. The mode bundle is the
 * shared state: flags such as CAPTURING and WIDE_SELFIE_CAPTURE decide which frames are used, and
 * image ids, rotations and the max output size pass through it.
 */
package com.motorola.camera.fsm.camera.modes;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager.SurfaceHolder;
import com.motorola.camera.fsm.camera.SurfaceManager.SurfaceKey;
import com.motorola.camera.fsm.camera.SurfaceManager.SurfaceType;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.panorama.PanoAttachImage;
import com.motorola.camera.panorama.PanoCaptureListener;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.panorama.PanoSelfieBaseCaptureListener;
import com.motorola.camera.panorama.PanoramaService;
import com.motorola.camera.panorama.lenovo.WideSelfieEngine;
import com.motorola.camera.panorama.lenovo.WideSelfieImageData;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.SizeUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PanoramaMode extends AbstractMode {
    private static final String TAG = "PanoramaMode";
    /**
     * Preview-size YUV reader whose frames go to getImageAvailableListener. It is created in the
     * rear and plain front branches, and is null in the wide-selfie branch and after
     * onCloseSessionSurfaces.
     */
    private ImageReader mYuvImageReader = null;
    /**
     * Reader for the small gain-detect stream, 320 pixels wide. Only in wide-selfie mode does it
     * get a listener (getSmallCaptureImageAvailableListener); otherwise it is only exposed through
     * getGainDetectImageReader.
     */
    private ImageReader mGainDetectImageReader;
    /**
     * Still-size YUV reader registered as the CAPTURE surface in both front-camera branches; its
     * frames go to getCaptureImageAvailableListener.
     */
    private ImageReader mStillImageReader = null;
    /**
     * Loaded in onSetup and released in onTeardown, so getCaptureTone returns null outside that
     * window.
     */
    private MediaActionSound mCaptureTone;
    /**
     * Fixed width of the gain-detect stream; its height is derived from an aspect ratio in
     * setupGainDetectImageReader.
     */
    private static final int GAIN_DETECT_IMAGE_WIDTH = 320;

    /**
     * Created lazily by the first reader setup in a session and shared by every reader listener,
     * so all frame callbacks run one at a time on one looper, off the caller's thread; it is quit
     * and cleared in onCloseSessionSurfaces.
     */
    @Nullable
    private ImageListenerThread mImageListenerThread;

    /**
     * Reads the field once into a local and creates and starts a new thread only when it is null.
     * Every reader set up in the same session therefore gets the same Handler, and the first setup
     * after a close starts a fresh thread.
     */
    @NonNull
    private Handler getImageListenerHandlerSafely() {
        ImageListenerThread handlerThread = mImageListenerThread;
        if (handlerThread == null) {
            mImageListenerThread = handlerThread = new ImageListenerThread();
        }
        return handlerThread.getHandler();
    }

    /**
     * HandlerThread that starts itself in the constructor, so the Handler is ready as soon as the
     * object exists.
     */
    private static class ImageListenerThread extends HandlerThread {

        private static final String TAG = "ImageListenerThread";

        @NonNull
        private final Handler mHandler;

        ImageListenerThread() {
            super(PanoramaMode.TAG + "-" + TAG);
            // start() has to come before getLooper(). getLooper waits until the looper of a
            // running thread is prepared, but on a thread that was never started it returns null
            // and the Handler would have no looper.
            start();
            mHandler = new Handler(getLooper());
        }

        @NonNull
        public Handler getHandler() {
            return mHandler;
        }
    }

    @Override
    public void onTeardown(final FsmContext fsmContext) {
        if (mCaptureTone != null) {
            mCaptureTone.release();
            mCaptureTone = null;
        }
    }

    @Override
    public void onSetup(final FsmContext fsmContext) {
        mCaptureTone = new MediaActionSound();
        mCaptureTone.load(MediaActionSound.START_VIDEO_RECORDING);
        mCaptureTone.load(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    @Override
    public StreamRequest onCreateSessionSurfaces(final FsmContext fsmContext) {
        Size aspectRatioSize;
        if(PanoHelper.isRearCamera()) {
            setupYuvImageReader(fsmContext);
            setupGainDetectImageReader(fsmContext);
            aspectRatioSize = PanoHelper.getPreviewSize();
        } else if (SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
            setupStillImageReader(fsmContext);
            setupGainDetectImageReader(fsmContext);
            aspectRatioSize = PanoHelper.getSelfiePreviewSize();
        } else {
            setupYuvImageReader(fsmContext);
            setupStillImageReader(fsmContext);
            aspectRatioSize = PanoHelper.getSelfiePreviewSize();
        }

        StreamRequest streamRequest = new StreamRequest(SizeUtility.getTrueAspectRatio(aspectRatioSize), null);
        return streamRequest;
    }

    @Override
    protected void onCreateCaptureRequests(final FsmContext fsmContext, final List<RequestWrapper> requests,
            final boolean zslRequested) {
        requests.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST, CameraDevice.TEMPLATE_PREVIEW, zslRequested));
        requests.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST, CameraDevice.TEMPLATE_PREVIEW, zslRequested));
        requests.add(new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST, CameraDevice.TEMPLATE_STILL_CAPTURE, zslRequested));
    }

    @Override
    public void onCloseSessionSurfaces(final FsmContext fsmContext) {
        if (Util.DEBUG) {
            Log.d(TAG, "closeSessionSurfaces");
        }
        if (mYuvImageReader != null) {
            mYuvImageReader.close();
            mYuvImageReader = null;
        }
        if (mGainDetectImageReader != null)
        {
            mGainDetectImageReader.close();
            mGainDetectImageReader = null;
        }
        if (mStillImageReader != null) {
            mStillImageReader.close();
            mStillImageReader = null;
        }

        ImageListenerThread imageListenerThread = mImageListenerThread;
        if (imageListenerThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            // Clearing the field makes the next getImageListenerHandlerSafely start a new thread.
            imageListenerThread.quitSafely();
            mImageListenerThread = null;
        }
    }

    @Override
    public void onSetupStreamingRequests(final FsmContext fsmContext, final RequestWrapper requestWrapper) {
        final CaptureRequest.Builder builder = requestWrapper.mBuilder;

        if(PanoHelper.isRearCamera()) {
            addTarget(fsmContext, requestWrapper, SurfaceType.PREVIEW);
            setupPreviewAE(builder);
            setupImageQuality(builder);
            setupPreviewFocusMode(builder, fsmContext);
        } else {
            addTarget(fsmContext, requestWrapper, SurfaceType.PREVIEW);
            if (!SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
                addTarget(fsmContext, requestWrapper, PanoHelper.getPreviewSurfaceType());
            }
        }
        // setModParams always gets PANORAMA, and the flash is forced off for streaming in every
        // branch.
        RequestBuilderHelper.setModParams(null, fsmContext, requestWrapper.mCameraId, builder,
                ShotType.PANORAMA);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }

    @Override
    public void onSetupCaptureRequest(final FsmContext fsmContext, final RequestWrapper requestWrapper,
                                      final ShotType shotType) {
        final CaptureRequest.Builder builder = requestWrapper.mBuilder;

        if(PanoHelper.isRearCamera()) {
            addTarget(fsmContext, requestWrapper, SurfaceType.PREVIEW);
            addTarget(fsmContext, requestWrapper, PanoHelper.getPreviewSurfaceType());
            setupImageQuality(builder);
            setupCaptureFocusMode(builder);
            // Order matters: AE lock is set first, then setupISO may switch AE off entirely and
            // apply a manual exposure when the bundle holds positive values.
            lockAE(builder);
            lockAWB(builder);
            setupISO(builder);
            // Sets a vendor capture key to 1; the result is only logged.
            setupPanoShotKey(builder);
        } else {
            addTarget(fsmContext, requestWrapper, SurfaceType.PREVIEW);
            addTarget(fsmContext, requestWrapper, SurfaceType.CAPTURE);
        }

        if(SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
            addTarget(fsmContext, requestWrapper, SurfaceType.GAIN_DETECT);
            lockAE(builder);
            lockAWB(builder);
            setupImageQuality(builder);
        }
        RequestBuilderHelper.setModParams(null, fsmContext, requestWrapper.mCameraId, builder,
                ShotType.PANORAMA);
        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }

    /**
     * Returns null outside a session, and also in the plain front branch, which never creates this
     * reader.
     */
    public ImageReader getGainDetectImageReader()
    {
        return mGainDetectImageReader;
    }

    public MediaActionSound getCaptureTone()
    {
        return mCaptureTone;
    }

    /**
     * In auto mode focus is delegated to RequestBuilderHelper with the PREVIEW context. Otherwise
     * autofocus is turned off and the lens distance is set to 0.0, which in Camera2 diopters means
     * infinity.
     */
    private void setupPreviewFocusMode(CaptureRequest.Builder builder,
                                       final FsmContext fsmContext)  {
        if (PanoHelper.isFocusModeAuto()) {
            RequestBuilderHelper.ModeContext modeContext = RequestBuilderHelper
                    .ModeContext.PREVIEW;
            RequestBuilderHelper.setFocusMode(modeContext, fsmContext,
                    builder, ShotType.PANORAMA);
        } else {
            builder.set(CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
        }
    }

    /**
     * Unlike the preview version, auto mode here only sets AF_MODE_AUTO on the builder and does
     * not go through RequestBuilderHelper; the fixed-focus case is the same infinity setting.
     */
    private void setupCaptureFocusMode(final CaptureRequest.Builder builder) {
        if (PanoHelper.isFocusModeAuto()) {
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
        } else {
            builder.set(CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
        }
    }

    private void setupPreviewAE(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }

    /**
     * Requests high-quality noise reduction, edge enhancement, shading and tonemapping. The rear
     * branch uses this for both preview and capture, and wide-selfie uses it for capture.
     */
    private void setupImageQuality(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
        builder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_HIGH_QUALITY);
        builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY);
    }

    /**
     * AWB mode is set to AUTO together with the lock because Camera2 only honours the AWB lock in
     * AUTO mode; the white balance stays at its current value.
     */
    private void lockAWB(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
    }

    private void lockAE(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
    }

    @Override
    protected Collection<SurfaceKey> onSurfaceKeysRequired() {
        List<SurfaceKey> surfaceKeys = new ArrayList<>();

        String cameraId = SettingsManager.getCurrentCameraId();
        surfaceKeys.add(new SurfaceKey(cameraId, SurfaceType.PREVIEW));

        if (PanoHelper.isRearCamera()) {
            surfaceKeys.add(new SurfaceKey(cameraId, PanoHelper.getPreviewSurfaceType()));
            surfaceKeys.add(new SurfaceKey(cameraId, SurfaceType.GAIN_DETECT));
        } else if (SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
            surfaceKeys.add(new SurfaceKey(cameraId, SurfaceType.GAIN_DETECT));
            surfaceKeys.add(new SurfaceKey(cameraId, SurfaceType.CAPTURE));
        } else {
            surfaceKeys.add(new SurfaceKey(cameraId, PanoHelper.getPreviewSurfaceType()));
            surfaceKeys.add(new SurfaceKey(cameraId, SurfaceType.CAPTURE));
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceKeysRequired: " + surfaceKeys);
        }

        return surfaceKeys;
    }

    /**
     * Uses the selfie picture size, replaced by the wide-selfie picture size in that mode.
     * Whichever size is used is also the size declared in the CAPTURE SurfaceHolder.
     */
    private void setupStillImageReader(FsmContext fsmContext) {
        Size aspectRatioSize = PanoHelper.getSelfiePictureSize();
        if (SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)){
            aspectRatioSize = PanoHelper.getWideSelfiePictureSize();
        }
        // At most three images can be held at once. Every path of the still listener closes the
        // image it acquires, so this reader does not fill up.
        mStillImageReader = ImageReader.newInstance(aspectRatioSize.getWidth(),
                aspectRatioSize.getHeight(), ImageFormat.YUV_420_888, 3);
        mStillImageReader.setOnImageAvailableListener(getCaptureImageAvailableListener(fsmContext),
                getImageListenerHandlerSafely());

        final String cameraId = SettingsManager.getCurrentCameraId();
        fsmContext.sendTrigger(new Trigger(Event.SET_SURFACE,
                new SurfaceHolder(cameraId, SurfaceType.CAPTURE, mStillImageReader.getSurface(),
                        aspectRatioSize, ImageFormat.YUV_420_888)));
    }

    /**
     * Sized to the rear or selfie preview size and registered under
     * PanoHelper.getPreviewSurfaceType(), the same type the request setup and surface keys use.
     */
    private void setupYuvImageReader(final FsmContext fsmContext) {
        Size aspectRatioSize = PanoHelper.isRearCamera() ? PanoHelper.getPreviewSize() : PanoHelper.getSelfiePreviewSize();
        mYuvImageReader = ImageReader.newInstance(aspectRatioSize.getWidth(),
                aspectRatioSize.getHeight(), ImageFormat.YUV_420_888, 3);
        mYuvImageReader.setOnImageAvailableListener(getImageAvailableListener(fsmContext),
                getImageListenerHandlerSafely());

        final String cameraId = SettingsManager.getCurrentCameraId();
        fsmContext.sendTrigger(new Trigger(Event.SET_SURFACE,
                new SurfaceHolder(cameraId, PanoHelper.getPreviewSurfaceType(),
                        mYuvImageReader.getSurface(), aspectRatioSize,
                        ImageFormat.YUV_420_888)));
    }

    /**
     * Height keeps the source aspect ratio at 320 wide. For example, a 1920x1080 preview gives
     * 320*1080/1920 = 180. Wide-selfie mode uses the wide-selfie picture size ratio instead, so
     * 1440x1080 gives 240.
     */
    private void setupGainDetectImageReader(final FsmContext fsmContext) {
        Size previewSize = PanoHelper.getPreviewSize();
        int height = (int)(GAIN_DETECT_IMAGE_WIDTH *
                (float) previewSize.getHeight() / previewSize.getWidth());
        if (SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
            height = (int) (GAIN_DETECT_IMAGE_WIDTH * (float) PanoHelper.getWideSelfiePictureSize().getHeight()
                    / PanoHelper.getWideSelfiePictureSize().getWidth());
        }
        // keep the height even
        height = height & (~1);

        Size gainDetectSize = new Size(GAIN_DETECT_IMAGE_WIDTH, height);
        // If the device does not list the computed size for YUV_420_888, the first listed size
        // that is 320 wide is used. If none is 320 wide, the computed size is kept.
        List<Size> mGainDetectSizeList = Arrays.asList(
                SettingsManager.getStreamConfigurationMap().getOutputSizes(ImageFormat.YUV_420_888));
        // fall back to the first supported size with the same width
        if(!mGainDetectSizeList.contains(gainDetectSize)) {
            for(Size size : mGainDetectSizeList) {
                if(size.getWidth() == GAIN_DETECT_IMAGE_WIDTH) {
                    gainDetectSize = size;
                    break;
                }
            }
        }

        mGainDetectImageReader = ImageReader.newInstance(gainDetectSize.getWidth(),
                gainDetectSize.getHeight(), ImageFormat.YUV_420_888, 3);
        // Only wide-selfie mode consumes gain-detect frames in this class; in the rear branch the
        // reader is left without a listener here.
        if (SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
            mGainDetectImageReader.setOnImageAvailableListener(getSmallCaptureImageAvailableListener(fsmContext),
                    getImageListenerHandlerSafely());
        }

        final String cameraId = SettingsManager.getCurrentCameraId();
        fsmContext.sendTrigger(new Trigger(Event.SET_SURFACE,
                new SurfaceHolder(cameraId, SurfaceType.GAIN_DETECT,
                        mGainDetectImageReader.getSurface(), previewSize,
                        ImageFormat.YUV_420_888)));
    }

    /**
     * Bundle getters return 0 for missing keys, so manual exposure is applied only when both
     * values were stored and are positive. It turns AE off and uses the bundle's exposure time
     * (nanoseconds in Camera2) and ISO with a fixed frame duration.
     */
    private void setupISO(CaptureRequest.Builder builder) {
        long exposureTime = getModeBundle().getLong("PANO_SENSOR_EXPOSURE_TIME");
        int iso = getModeBundle().getInt("PANO_SENSOR_SENSITIVITY");

        if (Util.DEBUG) {
            Log.d(TAG, "setupISO exposureTime = " + exposureTime + ", iso = " + iso);
        }

        if (exposureTime > 0 && iso > 0) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            builder.set(CaptureRequest.SENSOR_FRAME_DURATION, PanoHelper.PANO_SENSOR_FRAME_DURATION);
        }
    }

    private void setupPanoShotKey(CaptureRequest.Builder builder) {
        String cameraId = SettingsManager.getCurrentCameraId();
        boolean setResult = CustomKeyHelper.CONTROL_PANO_SHOT_KEY.setValue(cameraId, builder, 1);
        if (Util.DEBUG) {
            Log.d(TAG, "set control PanoShot feature result: " + setResult);
        }
    }

    /**
     * Still frames are used only in wide-selfie mode; in the other front branch each one is closed
     * at once.
     */
    private ImageReader.OnImageAvailableListener getCaptureImageAvailableListener(final FsmContext fsmContext) {
        return imageReader -> {
            Image imageData  = imageReader.acquireNextImage();
            if(imageData == null){
                if (Util.DEBUG) {
                    Log.d(TAG, "Capture Image is null");
                }
                return;
            }
            if (SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)) {
                // The image is copied to an NV21 byte buffer and closed before processing, so the
                // reader slot is freed while the engine works on the copy.
                byte[] nv21Data = PanoHelper.convertNv21Image2Buffer(imageData);
                imageData.close();

                int jpegRotation = OrientationEvent.getOrientation();
                float rotationX = fsmContext.getModeSetup().getModeBundle().getFloat("WIDE_SELFIE_ROTATION_X");
                float rotationY = fsmContext.getModeSetup().getModeBundle().getFloat("WIDE_SELFIE_ROTATION_Y");

                ArrayList<Integer> imageIdList = fsmContext.getModeSetup().getModeBundle().getIntegerArrayList("PANO_SELFIE_IMAGE_ID");
                // Frames are used only when the engine expects at least one request, the id
                // list holds at least that many ids and is longer than the processed count.
                if (imageIdList != null &&
                        imageIdList.size() >= WideSelfieEngine.getInstance().getRequestNum() &&
                        WideSelfieEngine.getInstance().getRequestNum() > 0 &&
                        imageIdList.size() > WideSelfieEngine.getInstance().getProcessedNum()) {
                    // The next id is taken at the engine's processed count. For example, ids [a,
                    // b, c] with request count 3 and processed count 1 gives b; the check above
                    // keeps the index inside the list.
                    int imageId = imageIdList.get(WideSelfieEngine.getInstance().getProcessedNum());
                    // Face rectangles come from this mode's own bundle and may be null; the
                    // small-capture path passes null instead.
                    Rect[] faceRect = (Rect[])getModeBundle().getParcelableArray("WIDE_SELFIE_FACE_RECT");
                    WideSelfieImageData data = new WideSelfieImageData(nv21Data, rotationX, rotationY, imageId, jpegRotation, faceRect);

                    // Progress goes to PanoStatusListener. WideSelfieCaptureListener sends
                    // REVIEW_COMPLETE after three attached pictures and CAPTURE_STOP on stitching
                    // state 3.
                    PanoramaService.processStillFrame(data,new PanoStatusListener(fsmContext),new WideSelfieCaptureListener(fsmContext));
                } else {
                    if (Util.DEBUG) {
                        Log.d(TAG, "CaptureImage: imageId is not valid");
                    }
                }
            } else {
                imageData.close();
            }
        };
    }

    /**
     * Preview YUV frames are processed only while the bundle's CAPTURING flag is true. Otherwise
     * they are closed and dropped.
     */
    private ImageReader.OnImageAvailableListener getImageAvailableListener(final FsmContext fsmContext) {
        return imageReader -> {
            Image imageData = null;
            try {
                imageData = imageReader.acquireNextImage();
                if (imageData == null) {
                    Log.w(TAG,
                            "getImageAvailableListener "
                                    + "ImageReader#acquireNextImage() is null.");
                    return;
                }
            } catch (IllegalStateException e) {
                if(imageData != null) {
                    imageData.close();
                }
                return;
            }
            final boolean isCapture = fsmContext.getModeSetup().getModeBundle().getBoolean("CAPTURING");
            if (isCapture) {
                // mPanoAttachImage starts out wrapping null, so the first frame is accepted. While
                // getImage() on the held wrapper returns non-null, new frames are closed and
                // dropped, keeping one frame in flight.
                if(mPanoAttachImage.getImage() != null) {
                    imageData.close();
                    return;
                }
                // The accepted image is wrapped and passed on without being closed here.
                mPanoAttachImage = new PanoAttachImage(imageData);
                PanoramaService.processFrame(mPanoAttachImage,new PanoStatusListener(fsmContext),new PanoSelfieCaptureListener(fsmContext));
            } else {
                imageData.close();
            }

        };
    }

    /**
     * Gain-detect frames in wide-selfie mode are one-shot: a frame is used only while
     * WIDE_SELFIE_CAPTURE is true.
     */
    private ImageReader.OnImageAvailableListener getSmallCaptureImageAvailableListener(final FsmContext fsmContext) {
        return imageReader -> {
            Image imageData = null;
            try {
                imageData = imageReader.acquireNextImage();
                if (imageData == null) {
                    Log.w(TAG,
                            "getSmallCaptureImageAvailableListener "
                                    + "ImageReader#acquireNextImage() is null.");
                    return;
                }
            } catch (IllegalStateException e) {
                if(imageData != null) {
                    imageData.close();
                }
                return;
            }
            final boolean isCapture = getModeBundle().getBoolean("WIDE_SELFIE_CAPTURE");
            if (!isCapture) {
                imageData.close();
                return;
            }
            byte[] nv21Data = PanoHelper.convertNv21Image2Buffer(imageData);
            imageData.close();

            int jpegRotation = OrientationEvent.getOrientation();
            float rotationX = fsmContext.getModeSetup().getModeBundle().getFloat("WIDE_SELFIE_ROTATION_X");
            float rotationY = fsmContext.getModeSetup().getModeBundle().getFloat("WIDE_SELFIE_ROTATION_Y");

            ArrayList<Integer> imageIdList = fsmContext.getModeSetup().getModeBundle().getIntegerArrayList("PANO_SELFIE_IMAGE_ID");
            if (imageIdList != null &&
                    imageIdList.size() >= WideSelfieEngine.getInstance().getRequestNum() &&
                    WideSelfieEngine.getInstance().getRequestNum() > 0 &&
                    imageIdList.size() > WideSelfieEngine.getInstance().getProcessedNum()) {
                int imageId = imageIdList.get(WideSelfieEngine.getInstance().getProcessedNum());
                WideSelfieImageData data = new WideSelfieImageData(nv21Data, rotationX, rotationY, imageId, jpegRotation, null);
                // The flag is cleared only after a frame is accepted, so later frames are dropped
                // until it is set again. If the id check fails, the flag stays set and the next
                // frame tries again.
                getModeBundle().putBoolean("WIDE_SELFIE_CAPTURE", false);
                // Only a status listener is passed here, so this path sends progress but no
                // picture-count or stitching triggers.
                PanoramaService.processFrame(data,new PanoStatusListener(fsmContext));
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "SmallCaptureImage: imageId is not valid");
                }
            }
        };
    }

    /**
     * Starts wrapping null so the first check in getImageAvailableListener passes; replaced by
     * each accepted preview frame.
     */
    private PanoAttachImage mPanoAttachImage = new PanoAttachImage(null);

    /**
     * Forwards engine progress to the state machine as PANO_PROGRESS triggers built from a Bundle.
     * onComplete and onError do nothing.
     */
    private class PanoStatusListener implements PanoCaptureListener {
        private FsmContext mFsmContext;

        PanoStatusListener(final FsmContext fsmContext) {
            mFsmContext = fsmContext;
        }

        @Override
        public void onComplete(Void result) {

        }

        @Override
        public void onProgress(final int status, final Bitmap previewBitmap, final int direction,
                               final double progressX ,final double progressY, final int maxWidth, final int maxHeight,
                               Point[] guidePosition) {
            Bundle bundle = new Bundle();
            bundle.putInt("status",status);
            bundle.putParcelable("preview",previewBitmap);
            bundle.putParcelableArray("guidePosition", guidePosition);
            bundle.putInt("direction",direction);
            bundle.putDouble("progressX",progressX);
            bundle.putDouble("progressY",progressY);
            bundle.putInt("maxWidth",maxWidth);
            bundle.putInt("maxHeight",maxHeight);
            mFsmContext.sendTrigger(new Trigger(Event.PANO_PROGRESS,bundle));
            // The cached size is rewritten only when it is absent or differs. For example, a
            // stored 4000x1000 and a callback with 4000x1200 replaces it; an equal size leaves it
            // alone.
            Size maxOutputSize = getModeBundle().getSize("PANO_MAX_OUTPUT_SIZE");
            if (maxOutputSize == null ||
                    maxOutputSize.getWidth() != maxWidth ||
                    maxOutputSize.getHeight() != maxHeight) {
                getModeBundle().putSize("PANO_MAX_OUTPUT_SIZE", new Size(maxWidth, maxHeight));
            }

            if (Util.VERBOSE) {
                Log.v(TAG, "onProgress. status:" + status
                        + ", previewBitmap:" + previewBitmap
                        + ", direction:" + direction
                        + ", progressX:" + progressX
                        + ", progressY:" + progressY
                        + ", maxOutputWidth:" + maxWidth
                        + ", maxOutputHeight:" + maxHeight);
            }
        }

        @Override
        public void onError(Exception error) {
        }

        @Override
        public void onProgress(Bitmap previewBitmap, final int maxWidth, final int maxHeight) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("preview",previewBitmap);
            bundle.putInt("maxWidth",maxWidth);
            bundle.putInt("maxHeight",maxHeight);
            mFsmContext.sendTrigger(new Trigger(Event.PANO_PROGRESS,bundle));
        }
    }

    /**
     * takePicture stores the engine's image ids and motion data in the mode bundle, then asks the
     * state machine for a PANO_SELFIE_CAPTURE.
     */
    public class PanoSelfieCaptureListener extends PanoSelfieBaseCaptureListener {
        private FsmContext mFsmContext;

        PanoSelfieCaptureListener(final FsmContext fsmContext) {
            mFsmContext = fsmContext;
        }

        @Override
        public void takePicture(int[] imageId, byte[] motionData) {
            getModeBundle().putIntArray("PANO_SELFIE_IMAGE_ID", imageId);
            getModeBundle().putByteArray("PANO_SELFIE_MOTION_DATA",motionData);
            mFsmContext.sendTrigger(new Trigger(Event.PANO_SELFIE_CAPTURE));
        }

        @Override
        public void onPictureProcessed(int total) {
            // Fires CAPTURE_COMPLETE on every call with a total of three or more, so totals 3 and
            // 4 each send one trigger.
            if (total >= 3) {
                mFsmContext.sendTrigger(new Trigger(Event.CAPTURE_COMPLETE));
            }
        }

        @Override
        public void onStitchingStates(int state) {

        }
    }

    /**
     * Static, so it uses only the FsmContext it is given. takePicture is a no-op and only counts
     * and stitching states produce triggers.
     */
    public static class WideSelfieCaptureListener extends PanoSelfieBaseCaptureListener {
        private FsmContext mFsmContext;

        WideSelfieCaptureListener(final FsmContext fsmContext) {
            mFsmContext = fsmContext;
        }

        @Override
        public void takePicture(int[] imageId, byte[] motionData) {
        }

        @Override
        public void onPictureProcessed(int total) {
            if (Util.DEBUG) {
                Log.d(TAG, "WideSelfie attached num = " + total);
            }
            // Like PanoSelfieCaptureListener, the trigger fires again on each call once the total
            // reaches three.
            if (total >= 3)
            {
                mFsmContext.sendTrigger(new Trigger(Event.REVIEW_COMPLETE));
            }
        }

        @Override
        public void onStitchingStates(int state) {
            // Only stitching state 3 produces a trigger; every other state is ignored.
            if (3 == state)
            {
                mFsmContext.sendTrigger(new Trigger(Event.CAPTURE_STOP));
            }
        }
    }
}
