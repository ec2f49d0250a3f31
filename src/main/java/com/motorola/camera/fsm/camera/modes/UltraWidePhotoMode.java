/*
 * Sets up a still-photo session where the viewfinder uses the PREVIEW surface and shots go to a
 * JPEG reader sized from the picture size setting. onCreateSessionSurfaces builds that reader,
 * hands its images to the shared save path on the save service's handler, and registers its
 * surface as CAPTURE through a SET_SURFACE trigger; onCloseSessionSurfaces releases it.
 * onSurfaceKeysRequired lists PREVIEW and CAPTURE, and the streaming and capture setup methods
 * give each request its target plus mod, tintless and lid parameters. onSetup and onTeardown do
 * nothing.
 */
package com.motorola.camera.fsm.camera.modes;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.ImageReaderWrapper;
import com.motorola.camera.utility.SizeUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ultra wide photo mode.
 */
public class UltraWidePhotoMode extends AbstractMode {
    private static final String TAG = UltraWidePhotoMode.class.getSimpleName();

    /**
     * Up to three JPEG images can be held at once before the reader runs out of buffers.
     */
    private static final int JPEG_BUFFER_CNT = 3;

    /**
     * Non-null only between onCreateSessionSurfaces and onCloseSessionSurfaces.
     */
    private ImageReaderWrapper mJpegImageReader;

    /** {@inheritDoc} */
    @Override
    public StreamRequest onCreateSessionSurfaces(FsmContext context) {
        if (Util.DEBUG) {
            Log.d(TAG, "onCreateSessionSurfaces");
        }

        // Set up surfaces
        setupJpegImageReader(context);

        // The stream aspect ratio is taken from the same picture size the JPEG reader was just
        // built with.
        return new StreamRequest(SizeUtility.getTrueAspectRatio(
                SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue()), null);
    }

    /** {@inheritDoc} */
    @Override
    public void onCloseSessionSurfaces(FsmContext context) {
        if (Util.DEBUG) {
            Log.d(TAG, "onCloseSessionSurfaces");
        }

        // The null check lets close run when no reader exists or after an earlier close.
        if (mJpegImageReader != null) {
            mJpegImageReader.close();
            mJpegImageReader = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreateCaptureRequests(FsmContext context,
            List<RequestWrapper> requestWrappers, boolean legacyMode) {
        // Three requests: repeating preview, one-shot preview and still capture; legacyMode is
        // ignored.
        requestWrappers.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST,
                CameraDevice.TEMPLATE_PREVIEW, true));
        requestWrappers.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST,
                CameraDevice.TEMPLATE_PREVIEW, true));
        requestWrappers.add(new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST,
                CameraDevice.TEMPLATE_STILL_CAPTURE, true));
    }

    /** {@inheritDoc} */
    @Override
    protected Collection<SurfaceManager.SurfaceKey> onSurfaceKeysRequired() {
        // CAPTURE is the key under which setupJpegImageReader registers the JPEG reader's surface.
        List<SurfaceManager.SurfaceKey> keys = new ArrayList<SurfaceManager.SurfaceKey>();
        String currentCameraId = SettingsManager.getCurrentCameraId();
        keys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.PREVIEW));
        keys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.CAPTURE));
        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceKeysRequired: " + keys);
        }
        return keys;
    }

    /** {@inheritDoc} */
    @Override
    public void onSetup(FsmContext context) {
    }

    @Override
    public void onSetupStreamingRequests(FsmContext context,
            RequestWrapper requestWrapper) {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        // Streaming requests target only the preview surface; JPEG output comes only from capture
        // requests.
        addTarget(context, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);

        // Set up processing params used in normal preview
        RequestBuilderHelper.setModParams(
                RequestBuilderHelper.ModeContext.PREVIEW,
                context, requestWrapper.mCameraId, builder, ShotType.SINGLE);

        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }

    /** {@inheritDoc} */
    @Override
    public void onTeardown(FsmContext context) {

    }

    /** {@inheritDoc} */
    @Override
    public void onSetupCaptureRequest(FsmContext context,
            RequestWrapper requestWrapper, ShotType type) {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        // Capture requests target only CAPTURE, not PREVIEW.
        addTarget(context, requestWrapper, SurfaceManager.SurfaceType.CAPTURE);

        // Quality and mod parameters use the CAPTURE context and the requested shot type, unlike
        // the fixed PREVIEW context and single shot used for streaming.
        RequestBuilderHelper.setJpegQuality(
                RequestBuilderHelper.ModeContext.CAPTURE, context, builder,
                type);
        RequestBuilderHelper.setModParams(
                RequestBuilderHelper.ModeContext.CAPTURE, context,
                requestWrapper.mCameraId, builder, type);

        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }

    /**
     * Set up the JPEG Image Reader and send to preview state machine.
     */
    private void setupJpegImageReader(FsmContext context) {
        // Width and height of the JPEG reader come from this setting.
        Size size = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        if (Util.DEBUG) {
            Log.d(TAG, "setupJpegImageReader -> creating ImageReader of size " + size);
        }

        mJpegImageReader = ImageReaderWrapper.newInstance(
                size.getWidth(), size.getHeight(), ImageFormat.JPEG, JPEG_BUFFER_CNT);

        // Each finished JPEG goes to the capture manager's listener for the current camera, run on
        // the save service's handler rather than a thread owned by this mode.
        mJpegImageReader.setOnImageAvailableListener(
                ImageCaptureManager.getImageAvailableListener(SettingsManager.getCurrentCameraId()),
                SaveImageService.getSaveHandler());

        String currentCameraId = SettingsManager.getCurrentCameraId();
        // Registers the surface with its size and JPEG format under the CAPTURE key that
        // onSurfaceKeysRequired lists and onSetupCaptureRequest targets.
        context.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                new SurfaceManager.SurfaceHolder(currentCameraId, SurfaceManager.SurfaceType.CAPTURE, mJpegImageReader
                        .getSurface(), size, ImageFormat.JPEG)));
    }

}
