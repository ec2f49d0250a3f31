/*
 * Runs a text-scanning session in which full-size YUV frames are handed to the shared
 * ScanningEngine for OCR on a background thread owned by this mode. onSetup takes HDR values away
 * and resets zoom. onCreateSessionSurfaces starts that thread, builds a one-buffer YUV reader
 * whose listener runs on it, and registers the reader's surface as FULL_YUV;
 * onCloseSessionSurfaces closes the reader and stops the thread. Streaming requests target only
 * PREVIEW, while capture requests also target FULL_YUV, so OCR sees only the frames produced by
 * capture requests.
 */
package com.motorola.camera.fsm.camera.modes;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TextMode extends AbstractMode {
    private static final String TAG = TextMode.class.getSimpleName();

    /**
     * With one buffer, the listener must close each image before the reader can hand over another,
     * so at most one frame is held for scanning at a time.
     */
    private static final int YUV_BUFFER_SIZE = 1;

    private static final String IMAGE_HANDLER_THREAD_NAME = "TextModeBgHandler";

    /**
     * Thread and handler on which image-available callbacks run, which keeps OCR work off the
     * caller's thread; both are created per session in onCreateSessionSurfaces.
     */
    private HandlerThread mYuvImageHandlerThread;
    private Handler mYuvImageHandler;

    /**
     * Stays null if no picture size was set when the session surfaces were created.
     */
    private ImageReader mYuvImageReader;

    @Override
    public void onSetup(FsmContext context) {
        // Sets the supported HDR values to null and puts zoom back at 1x with the default crop
        // region.
        SettingsManager.setSupportedValues(SettingsManager.HDR, null);
        SettingsManager.set(SettingsManager.ZOOM, 1.0f);
        SettingsManager.set(SettingsManager.ZOOM_CROP_REGION, SettingsManager.SCALAR_CROP_DEFAULT);
    }

    @Override
    public void onTeardown(FsmContext context) {

    }

    @Override
    public StreamRequest onCreateSessionSurfaces(FsmContext context) {
        if (Util.DEBUG) {
            Log.d(TAG, "onCreateSessionSurfaces");
        }

        // The thread must be started before its looper is read and before the reader is built,
        // because the reader's listener is bound to this handler.
        mYuvImageHandlerThread = new HandlerThread(IMAGE_HANDLER_THREAD_NAME);
        mYuvImageHandlerThread.start();
        mYuvImageHandler = new Handler(mYuvImageHandlerThread.getLooper());

        setupFullYuvImageReader(context);
        // The second argument is passed as null.
        return new StreamRequest(PreviewSize.AspectRatio.STANDARD
                .getTrueAspectRatio(), null);
    }

    private void setupFullYuvImageReader(FsmContext context) {
        // The picture size fixes the YUV frame size; with no size, no reader is made and no
        // FULL_YUV surface is registered.
        Size size = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        if (size == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "setupFullYuvImageReader -> creating ImageReader of size " + size);
        }

        mYuvImageReader =
                ImageReader.newInstance(size.getWidth(), size.getHeight(),
                        ImageFormat.YUV_420_888, YUV_BUFFER_SIZE);

        mYuvImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // acquireLatestImage jumps to the newest frame and may return null when none is
                // ready, hence the guard.
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                try {
                    // An IllegalStateException from scanning is logged as a warning and that frame
                    // is skipped.
                    ScanningEngine.getInstance().scanOcr(image);
                } catch (IllegalStateException ex) {
                    Log.w (TAG, "Image buffer inaccessible, the session was likely closed");
                } finally {
                    // Closing in finally frees the single buffer on every path, including after an
                    // exception; otherwise the reader could deliver no further frames.
                    image.close();
                }
            }
        }, mYuvImageHandler);

        String currentCameraId = SettingsManager.getCurrentCameraId();
        // Registers the reader's surface under the FULL_YUV key that onSurfaceKeysRequired lists
        // and onSetupCaptureRequest targets.
        context.sendTrigger(
                new Trigger(Trigger.Event.SET_SURFACE,
                        new SurfaceManager.SurfaceHolder(currentCameraId, SurfaceManager.SurfaceType.FULL_YUV,
                                mYuvImageReader.getSurface(), size, ImageFormat.YUV_420_888)));
    }

    /**
     * Fields are nulled after release, so a repeated call does nothing; quitSafely lets callbacks
     * already due finish before the looper stops.
     */
    @Override
    public void onCloseSessionSurfaces(FsmContext context) {
        if(mYuvImageReader != null){
            mYuvImageReader.close();
            mYuvImageReader = null;
        }

        if (mYuvImageHandlerThread != null) {
            mYuvImageHandlerThread.quitSafely();
            mYuvImageHandlerThread = null;
        }
    }

    /**
     * Adds a repeating preview, a one-shot preview and a still-capture request; legacyMode does
     * not change the set.
     */
    @Override
    protected void onCreateCaptureRequests(FsmContext context,
            List<RequestWrapper> requestWrappers, boolean legacyMode) {
        requestWrappers.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST,
                CameraDevice.TEMPLATE_PREVIEW, true));
        requestWrappers.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST,
                CameraDevice.TEMPLATE_PREVIEW, true));
        requestWrappers.add(new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST,
                CameraDevice.TEMPLATE_STILL_CAPTURE, true));
    }

    @Override
    protected Collection<SurfaceManager.SurfaceKey> onSurfaceKeysRequired() {
        // The session needs both surfaces: PREVIEW for the viewfinder and FULL_YUV for OCR frames.
        List<SurfaceManager.SurfaceKey> keys = new ArrayList<SurfaceManager.SurfaceKey>();
        String currentCameraId = SettingsManager.getCurrentCameraId();
        keys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.PREVIEW));
        keys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.FULL_YUV));
        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceKeysRequired: " + keys);
        }
        return keys;
    }

    @Override
    public void onSetupStreamingRequests(FsmContext context, RequestWrapper requestWrapper) {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        // Only PREVIEW is targeted here, so streaming frames never reach the OCR listener.
        addTarget(context, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
        // Flash follows the torch setting; the mode context is passed as null.
        RequestBuilderHelper.setFlashByTorch(
                null,
                context, builder, ShotType.SINGLE);
        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetupCaptureRequest(FsmContext context, RequestWrapper requestWrapper, ShotType type) {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        // Add surfaces
        addTarget(context, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
        // Adding FULL_YUV is what sends this request's frame to the OCR listener.
        addTarget(context, requestWrapper, SurfaceManager.SurfaceType.FULL_YUV);

        // Focus mode
        RequestBuilderHelper.setFocusMode(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, builder, ShotType.SINGLE);

        // Auto exposure stays on, and the flash unit is driven only by the torch setting below.
        builder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);

        int torchMode = SettingsManager.get(SettingsManager.TORCH).getValue();
        // Example: TORCH_ON gives FLASH_MODE_TORCH; any other torch value gives FLASH_MODE_OFF.
        if (SettingsManager.TORCH_ON == torchMode) {
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }

        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }
}
