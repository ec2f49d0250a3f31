/*
 * Sets up a camera mode for still photos: it picks the preview and capture request templates,
 * fills the streaming and capture builders with output targets and per-shot settings, and makes
 * the JPEG, RAW, YUV and MCF input readers whose surfaces go to the state machine as SET_SURFACE
 * triggers. onSetup resets shared settings and stores the FsmContext. onCreateSessionSurfaces
 * starts a background thread and creates the readers. onSurfaceKeysRequired lists the surface keys
 * expected from those readers, and onCloseSessionSurfaces closes them all again. MCF stream state
 * lives in a static map keyed by camera id, which the MCF control listener updates and
 * getPreviewFullFrameSkipCount reads.
 */
package com.motorola.camera.fsm.camera.modes;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.SurfaceManager.SurfaceType;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfInputStream;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.ImageReaderWrapper;
import com.motorola.camera.utility.SizeUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * In QCFA mode onSetup registers this instance as a listener on the ENV_INFO sub state machine,
 * and onTeardown removes it again.
 */
public class PhotoMode extends AbstractMode implements EnvInfoStateMachine.EnvInfoListener {
    /**
     * Largest number of JPEG images the capture reader holds at once. It is used whenever neither
     * dual depth mode is active.
     */
    public static final int JPEG_BUFFER_CNT = 4;
    // Extra JPEG buffers for the dual depth modes.
    private static final int JPEG_DEPTH_BUFFER_CNT = 6;
    /**
     * With a single buffer, the RAW reader cannot give out a second image until the previous one
     * is closed.
     */
    public static final int RAW_BUFFER_CNT = 1;
    private static final int DEFAULT_MCF_OUTPUT_BUFFER_CNT = 8; // Used for the full frame YUV reader
    private static final int DEFAULT_MCF_INPUT_BUFFER_CNT = 20;
    /**
     * Monitor held by closeMcfStream and closeMcfStreams while they close and remove holders.
     * Because it is public and static, code outside this class can hold the same monitor.
     */
    public final static Object mMcfHoldersLock = new Object();
    /**
     * The three readers are created by the setup methods during onCreateSessionSurfaces and are
     * closed and set to null in onCloseSessionSurfaces. A null value means no reader of that kind
     * exists for the current session.
     */
    private ImageReaderWrapper mYuvImageReader;
    private ImageReaderWrapper mJpegImageReader;
    private ImageReaderWrapper mRawImageReader;
    private static final String TAG = PhotoMode.class.getSimpleName();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this mode. MCF control callbacks are delivered on it.
     */
    private Handler mFgHandler = new Handler();
    /**
     * Background handler that receives the reprocessing YUV reader's callbacks. It exists only
     * between onCreateSessionSurfaces and onCloseSessionSurfaces.
     */
    private Handler mBgHandler;
    /**
     * Read each time a background message arrives, not when the handler is built, so it can be set
     * or replaced at any time through setBgHandlerCallback.
     */
    private Handler.Callback mBgHandlerCallback;
    private HandlerThread mBgHandlerThread;
    private static final String BG_PROC_THREAD_NAME = "ReprocBgHandler";
    /**
     * Set in onSetup and cleared in onTeardown. The MCF control listener and onUpdate send
     * triggers and write bundle values through it.
     */
    private FsmContext mFsmContext;

    /********************************************************************************************
     * BEGIN ABSTRACTMODE
     ********************************************************************************************/

    @Override
    protected void onCreateCaptureRequests(FsmContext fsmContext,
                                           List<RequestWrapper> requests,
                                           boolean logicalMasterOnly) {

        // Both branches add the same three templates, preview twice and still capture once. The
        // master set uses the plain request ids with the master flag true, and the slave set uses
        // the _SLV ids with the flag false.
        if (logicalMasterOnly) {

            requests.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST,
                    CameraDevice.TEMPLATE_PREVIEW, true));
            requests.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST,
                    CameraDevice.TEMPLATE_PREVIEW, true));
            requests.add(new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST,
                    CameraDevice.TEMPLATE_STILL_CAPTURE, true));

        } else {

            requests.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST_SLV,
                    CameraDevice.TEMPLATE_PREVIEW, false));
            requests.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST_SLV,
                    CameraDevice.TEMPLATE_PREVIEW, false));
            requests.add(new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST_SLV,
                    CameraDevice.TEMPLATE_STILL_CAPTURE, false));
        }
    }

    // Steps:
    // 1- Add the preview and, if streaming is supported, the full frame YUV surface.
    // 2- Update face statistics, focus, WB, exposure, noise reduction, edge, ROI, zoom and FPS.
    // 3- Apply the MCF scene mode and, for dual cameras, link the cameras.
    @Override
    public void onSetupStreamingRequests(FsmContext context,
                                         RequestWrapper request) {

        // Every setter below writes into this one builder, so the target list and the settings end
        // up in the same request.
        final CaptureRequest.Builder builder = request.mBuilder;

        // On a master request the preview target is left out only when QCFA mode is on, it is
        // software QCFA and session 1 is active. Every other combination adds PREVIEW.
        if (request.mIsMaster) {

            // No preview target during a software QCFA session 1.
            if (!SettingsHelper.isQcfaMode() || SettingsHelper.isHwQcfa() ||
                    !SettingsHelper.isQcfaSession(1)) {
                addTarget(context, request, SurfaceManager.SurfaceType.PREVIEW);
            }

            // Full frame YUV stream, unless only the slave camera is used.
            if (SettingsHelper.isStreamingSupportedByCurrentMode() &&
                    !SettingsHelper.isDualMonoOnlySlaved()) {
                addTarget(context, request, SurfaceManager.SurfaceType.FULL_YUV);
            }

        } else {
            // A slave request always gets PREVIEW. It gets FULL_YUV whenever streaming is
            // supported, with no mono-only-slaved check as on the master side.
            addTarget(context, request, SurfaceManager.SurfaceType.PREVIEW);
            if (SettingsHelper.isStreamingSupportedByCurrentMode()) {
                addTarget(context, request, SurfaceManager.SurfaceType.FULL_YUV);
            }
        }

        // Add configuration parameters to builder
        RequestBuilderHelper.setFaceStatisticReporting(RequestBuilderHelper.ModeContext.PREVIEW,
                context, builder, ShotType.SINGLE);
        RequestBuilderHelper.setFocusMode(RequestBuilderHelper.ModeContext.PREVIEW, context,
                builder, ShotType.SINGLE);
        RequestBuilderHelper.setExposureWhiteBalance(RequestBuilderHelper.ModeContext.PREVIEW,
                context, builder, ShotType.SINGLE);

        // The context is chosen from the current camera id, not from request.mCameraId, so master
        // and slave requests share HQ_PREVIEW or PREVIEW. Only noise reduction, edge mode and the
        // MCF scene mode use it; the other setters use PREVIEW.
        RequestBuilderHelper.ModeContext streamingModeContext =
                getModeContextForStreaming(SettingsManager.getCameraId());
        RequestBuilderHelper.setNoiseReduction(streamingModeContext, context, request.mId,
                builder, ShotType.SINGLE);
        RequestBuilderHelper.setEdgeMode(streamingModeContext, context, request.mId,
                builder, ShotType.SINGLE);
        RequestBuilderHelper.setRoi(RequestBuilderHelper.ModeContext.PREVIEW, context, builder,
                ShotType.SINGLE);
        RequestBuilderHelper.setZoom(RequestBuilderHelper.ModeContext.PREVIEW, context,
                request.mCameraId, builder, ShotType.SINGLE);
        RequestBuilderHelper.setExposureCompensation(RequestBuilderHelper.ModeContext.PREVIEW,
                context, builder, ShotType.SINGLE);
        RequestBuilderHelper.setAeFpsRange(RequestBuilderHelper.ModeContext.PREVIEW, context,
                builder, ShotType.SINGLE);
        RequestBuilderHelper.setModParams(RequestBuilderHelper.ModeContext.PREVIEW, context,
                request.mCameraId, builder, ShotType.SINGLE);
        RequestBuilderHelper.setCdsMode(RequestBuilderHelper.ModeContext.PREVIEW, context,
                request.mCameraId, builder, ShotType.SINGLE);
        RequestBuilderHelper.setOIS(RequestBuilderHelper.ModeContext.PREVIEW, context,
                request.mCameraId, builder, ShotType.SINGLE);

        // Portrait bokeh
        if (SettingsHelper.isRTBokehInHal()) {
            RequestBuilderHelper.setRTBokehEnable(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, request.mCameraId, builder, ShotType.SINGLE);
            RequestBuilderHelper.setRTBokehLevel(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, request.mCameraId, builder, ShotType.SINGLE);
            RequestBuilderHelper.setRTBokehRoi(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, request.mCameraId, builder, ShotType.SINGLE);
            RequestBuilderHelper.setRTBokehPrevSize(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, request.mCameraId, builder, ShotType.SINGLE);
        }

        RequestBuilderHelper.processMcfSceneMode(streamingModeContext, context, request.mId,
                request.mCameraId, builder);

        // For dual cameras both ids are marked linked in the shared state manager after the link
        // parameters go into the builder. This runs once for each streaming request, master or
        // slave.
        if (SettingsHelper.isDualCamera()) {
            RequestBuilderHelper.linkCamera(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, SettingsManager.getCurrentCameraId(),
                    SettingsManager.getBackSlaveCamera(), builder, request.mIsMaster);

            // Mark both the current and the back slave camera as linked.
            CameraStateManager cameraStateManager = CameraService.getCameraStateManager();
            cameraStateManager.setLinked(SettingsManager.getCurrentCameraId(), true);
            cameraStateManager.setLinked(SettingsManager.getBackSlaveCamera(), true);
        }

        // Only hardware QCFA in session 1 writes a control session mode here. The constant 2 is
        // passed on as it stands, and in all other cases the builder's session mode is left as it
        // was.
        if (SettingsHelper.isHwQcfa() &&
                SettingsHelper.isQcfaSession(1)) {
            RequestBuilderHelper.setControlSessionMode(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, request.mCameraId, builder, ShotType.SINGLE,
                    2);
        }
        // These three setters run for every streaming request, whatever the branch taken above,
        // and they run last.
        RequestBuilderHelper.setIsMotCamera(request.mCameraId, builder);
        RequestBuilderHelper.setTintless(request.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(request.mCameraId, builder);
    }

    // Steps:
    // 1- Add capture, RAW or full frame YUV surface.
    // 2- Set JPEG Orientation.
    // 3- Add the capture settings to the builder.
    @Override
    public void onSetupCaptureRequest(FsmContext context,
                                      RequestWrapper request,
                                      ShotType type) {

        // Camera-specific setters below use this id, so on a slave request zoom, flip, MOD params,
        // CDS and OIS are computed for the slave camera.
        String controllerCameraId = request.mCameraId;
        CaptureRequest.Builder builder = request.mBuilder;

        if (request.mIsMaster) {

            // This is the normal path: hardware QCFA, or no QCFA capture in progress. Software
            // QCFA during a capture takes the else branch, where one target is chosen by session.
            if (SettingsHelper.isHwQcfa() || !SettingsHelper.isQcfaCaptureOngoing()) {
                // A master in mono-only-slaved mode gets no capture target; the slave request
                // receives CAPTURE instead. For example, JPEG plus RAW on a master adds CAPTURE
                // and then RAW, while RAW-only adds RAW alone.
                if (!SettingsHelper.isDualMonoOnlySlaved()) {
                    if (!SettingsHelper.isFileFormatRawOnly()) {
                        addTarget(context, request, SurfaceManager.SurfaceType.CAPTURE);
                    }
                    if (SettingsHelper.isRaw()) {
                        addTarget(context, request, SurfaceManager.SurfaceType.RAW);
                    }
                }
            } else {
                // Software QCFA.
                if (SettingsHelper.isQcfaSession(1)) {
                    // RAW Capture
                    addTarget(context, request, SurfaceManager.SurfaceType.RAW);
                } else if (SettingsHelper.isQcfaSession(2)) {
                    // FULL Capture
                    addTarget(context, request, SurfaceManager.SurfaceType.CAPTURE);
                }
            }

        } else {
            // The slave outputs the JPEG only when it is the sole capturing camera. Otherwise it
            // feeds its full-frame YUV stream.
            if (SettingsHelper.isDualMonoOnlySlaved()) {
                addTarget(context, request, SurfaceManager.SurfaceType.CAPTURE);
            } else {
                addTarget(context, request, SurfaceManager.SurfaceType.FULL_YUV);
            }
        }

        // An orientation already on the builder is kept unless in service mode or MCF is not allowed.
        Integer orientation = builder.get(CaptureRequest.JPEG_ORIENTATION);
        // The orientation already on the builder is logged before the decision below.
        if (Util.DEBUG) {
            Log.d(TAG, "orientation:"+orientation);
        }
        if (orientation == null || SettingsHelper.isServiceMode()
                || !SettingsManager.get(SettingsManager.MCF_ALLOW).getValue()) {
            RequestBuilderHelper.setJpegOrientation(RequestBuilderHelper.ModeContext.CAPTURE,
                    context, builder, type);
        }
        // The remaining setters take the caller's shot type, so burst and single shots can differ.
        // The bokeh block further down passes SINGLE.
        RequestBuilderHelper.setFaceStatisticReporting(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, type);
        RequestBuilderHelper.setExposureWhiteBalance(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, type);
        // When MCF is supported by the mode, noise reduction and edge mode are not set here, so
        // the builder keeps whatever values it already carried.
        if (!SettingsHelper.isMcfSupportedByCurrentMode()) {
            RequestBuilderHelper.setNoiseReduction(RequestBuilderHelper.ModeContext.CAPTURE,
                    context, request.mId, builder, type);
            RequestBuilderHelper.setEdgeMode(RequestBuilderHelper.ModeContext.CAPTURE,
                    context, request.mId, builder, type);
        }
        // Location and thumbnail size are written on every capture request, including the slave's.
        RequestBuilderHelper.setLocation(RequestBuilderHelper.ModeContext.CAPTURE, context,
                builder, type);
        RequestBuilderHelper.setJpegThumbnailSize(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, type);
        RequestBuilderHelper.setRoi(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, type);
        RequestBuilderHelper.setZoom(RequestBuilderHelper.ModeContext.CAPTURE, context, controllerCameraId,
                builder, type);
        RequestBuilderHelper.setExposureCompensation(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, type);
        RequestBuilderHelper.setFocusMode(RequestBuilderHelper.ModeContext.CAPTURE, context,
                builder, type);
        RequestBuilderHelper.setJpegQuality(RequestBuilderHelper.ModeContext.CAPTURE, context,
                builder, type);
        RequestBuilderHelper.setStillFlip(RequestBuilderHelper.ModeContext.CAPTURE, context,
                controllerCameraId, builder, type);
        RequestBuilderHelper.setAeFpsRange(RequestBuilderHelper.ModeContext.CAPTURE, context,
                builder, type);
        RequestBuilderHelper.setModParams(RequestBuilderHelper.ModeContext.CAPTURE, context,
                controllerCameraId, builder, type);
        RequestBuilderHelper.setCdsMode(RequestBuilderHelper.ModeContext.CAPTURE, context, controllerCameraId,
                builder, type);
        RequestBuilderHelper.setOIS(RequestBuilderHelper.ModeContext.CAPTURE, context,
                controllerCameraId, builder, type);

        // Portrait bokeh
        if (SettingsHelper.isRTBokehInHal()) {
            // Unlike the streaming path, enable, level and ROI use the CAPTURE context here.
            // Preview size stays on PREVIEW in both paths.
            RequestBuilderHelper.setRTBokehEnable(RequestBuilderHelper.ModeContext.CAPTURE,
                    context, request.mCameraId, builder, ShotType.SINGLE);
            RequestBuilderHelper.setRTBokehLevel(RequestBuilderHelper.ModeContext.CAPTURE,
                    context, request.mCameraId, builder, ShotType.SINGLE);
            RequestBuilderHelper.setRTBokehRoi(RequestBuilderHelper.ModeContext.CAPTURE,
                    context, request.mCameraId, builder, ShotType.SINGLE);
            RequestBuilderHelper.setRTBokehPrevSize(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, request.mCameraId, builder, ShotType.SINGLE);
        }

        // The same hardware QCFA session 1 rule as in streaming requests, so both request kinds
        // carry the same session mode value.
        if (SettingsHelper.isHwQcfa() &&
                SettingsHelper.isQcfaSession(1)) {
            RequestBuilderHelper.setControlSessionMode(RequestBuilderHelper.ModeContext.PREVIEW,
                    context, request.mCameraId, builder, ShotType.SINGLE,
                    2);
        }
        // As in the streaming path, these run for every capture request, after all mode-specific
        // settings.
        RequestBuilderHelper.setIsMotCamera(request.mCameraId, builder);
        RequestBuilderHelper.setTintless(request.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(request.mCameraId, builder);
    }

    /**
     * Runs when the mode is entered. It writes global settings back to defaults so the new mode
     * does not inherit the previous mode's DTFE, ROI, ROI lock or exposure compensation.
     */
    @Override
    public void onSetup(FsmContext fsmContext) {

        // Make sure we start with DTFE off.
        SettingsManager.set(SettingsManager.DTFE, false);

        // Make sure we start with a reset ROI and meter.
        SettingsManager.set(SettingsManager.ROI,
                SettingsManager.DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]));
        SettingsManager.set(SettingsManager.ROI_LOCK, false);

        // The default is read from the setting's own descriptor, so a change there moves the reset
        // value too.
        int defaultEv = SettingsManager.
                get(SettingsManager.AE_COMPENSATION).getDefaultValue();
        SettingsManager.set(SettingsManager.AE_COMPENSATION, defaultEv);

        // The environment listener is added only in QCFA mode, where onUpdate needs analog gain
        // data. onTeardown removes it with no mode check.
        if (SettingsHelper.isQcfaMode()) {
            ((EnvInfoStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.
                    ENV_INFO)).addStateListener(this);
        }

        // Stored after the listener is added. A callback that arrives between those two steps
        // would find this field still holding its previous value.
        mFsmContext = fsmContext;

        if (SettingsHelper.isDepthSelected() || SettingsHelper.isSegmentationMode()) {
            // in Depth/segmentation mode, we need reset zoom to 1.0X
            SettingsManager.set(SettingsManager.ZOOM, 1.0f);
            // Both the master and the slave crop regions go back to their defaults, so the two
            // cameras do not disagree after the zoom reset.
            SettingsManager.set(SettingsManager.ZOOM_CROP_REGION,
                    SettingsManager.SCALAR_CROP_DEFAULT);
            SettingsManager.set(SettingsManager.ZOOM_CROP_REGION_SLV,
                    SettingsManager.SCALAR_CROP_DEFAULT_SLV);
        }

        if (SettingsHelper.isSingleBokehSelected() && !SettingsHelper.isZoomSupported()) {
            // Integer.parseInt throws NumberFormatException if the current camera id is not
            // numeric. The zoom factor lookup in JsonConfig needs an int index.
            String cameraId = SettingsManager.getCameraId();
            int id = Integer.parseInt(cameraId);
            float fixedZoomRatio = JsonConfig.getZoomFactor(id);

            // A positive configured zoom factor fixes the zoom ratio for this camera
            if (fixedZoomRatio > 0) {
                if (Util.DEBUG) {
                    Log.d(TAG, "use fixed zoom ratio: " + fixedZoomRatio + "X");
                }
                // The stored zoom is the reciprocal of the configured factor, so a factor of 2.0
                // gives 0.5. The crop rectangle is then built from that 0.5 for the current
                // camera. A factor of zero or less leaves zoom untouched.
                float zoom = 1 / fixedZoomRatio;
                SettingsManager.set(SettingsManager.ZOOM, zoom);
                SettingsManager.set(SettingsManager.ZOOM_CROP_REGION,
                        ZoomStateMachine.getZoomRect(SettingsManager.getCurrentCameraId(), zoom));
            }
        }
    }

    /**
     * Clears the stored context before resetting zoom. Any MCF callback or onUpdate that runs
     * after this point sees a null mFsmContext.
     */
    @Override
    public void onTeardown(FsmContext fsmContext) {
        ((EnvInfoStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.
                ENV_INFO)).removeStateListener(this);
        mFsmContext = null;
        // This undoes the fixed zoom applied in onSetup under the same condition. Only the master
        // crop region is reset here, not the slave one.
        if (SettingsHelper.isSingleBokehSelected() && !SettingsHelper.isZoomSupported()) {
            SettingsManager.set(SettingsManager.ZOOM, 1.0f);
            SettingsManager.set(SettingsManager.ZOOM_CROP_REGION,
                    SettingsManager.SCALAR_CROP_DEFAULT);
        }
    }

    /**
     * Order matters here. The background thread starts first because setupFullYuvImageReader
     * registers its listener on mBgHandler, and the MCF control listener is set before any stream
     * is created.
     */
    @Override
    public StreamRequest onCreateSessionSurfaces(FsmContext context) {
        if (Util.DEBUG) {
            Log.d(TAG, "onCreateSessionSurfaces");
        }
        mBgHandlerThread = new HandlerThread(BG_PROC_THREAD_NAME);
        mBgHandlerThread.start();

        // The lambda reads mBgHandlerCallback when each message arrives, so a callback set after
        // this point still takes effect.
        mBgHandler = new Handler(mBgHandlerThread.getLooper(), message -> {
            Handler.Callback callback = mBgHandlerCallback;
            if (callback != null) {
                return callback.handleMessage(message);
            }
            // Returning true marks the message as handled when no callback is set, so
            // Handler.handleMessage is not called.
            return true;
        });

        // Without QCFA, or with hardware QCFA, a JPEG reader is made unless the file format is RAW
        // only. Software QCFA takes the else branch.
        if (!SettingsHelper.isQcfaMode() || SettingsHelper.isHwQcfa()) {
            if (!SettingsHelper.isFileFormatRawOnly()) {
                setupJpegImageReader(context);
            }
        } else {
            // In software QCFA session 1 a RAW reader is made if none exists yet. If one already
            // exists, the else-if makes a JPEG reader when none is present. In session 2 only a
            // missing JPEG reader is made.
            if ((SettingsHelper.isQcfaSession(1)) && (mRawImageReader == null)) {
                setupQcfaRawImageReader(context);
            } else if (mJpegImageReader == null) {
                setupJpegImageReader(context);
            }
        }

        // The RAW reader is in addition to the JPEG one. The flag selects the RAW_PRIVATE format
        // at maximum resolution instead of RAW_SENSOR.
        if (SettingsHelper.isRaw()) {
            boolean useHighResolutionRaw = SettingsHelper.isHasselblad();
            setupRawImageReader(context, useHighResolutionRaw);
        }

        if (SettingsHelper.isMcfSupportedByCurrentMode()) {
            // The listener runs on mFgHandler, so skip-count changes are applied on the thread
            // that created this mode.
            Mcf.setControlListener(mMcfControlListener, mFgHandler);

            String cameraId = SettingsManager.getCurrentCameraId();
            boolean isDualMonoOnlySlaved = SettingsHelper.isDualMonoOnlySlaved();
            // Surfaces for logical multi camera.
            if (SettingsHelper.isDualLogicalCamera()) {
                // In a logical multi-camera the main physical camera is the primary MCF stream and
                // the aux physical camera is the secondary one. Holders are keyed by physical id.
                setupMcf(context, cameraId, SettingsHelper.getMainPhysicalCameraId(), true);
            } else if (!isDualMonoOnlySlaved) {
                // Surface for the current single camera.
                setupMcf(context, cameraId, true);
            }
            // Surface for the aux physical camera, or for the back slave camera of a dual camera.
            if (SettingsHelper.isDualLogicalCamera()) {
                setupMcf(context, cameraId, SettingsHelper.getAuxPhysicalCameraId(), false);
            } else if (SettingsHelper.isDualCamera()) {
                // The slave stream is primary only in mono-only-slaved mode, because the branch
                // above then made no stream for the current camera.
                setupMcf(context, SettingsManager.getBackSlaveCamera(), isDualMonoOnlySlaved);
            }
            // ML models start only in the MCF branch. Reprocessing-only modes get a single
            // reprocessing YUV reader instead.
            setupMcfMl(context);
        } else if (SettingsHelper.isReprocessingSupportedByCurrentMode()) {
            setupFullYuvImageReader(context);
        }

        // The session is sized by the aspect ratio of the chosen picture size. The second argument
        // is null here.
        return new StreamRequest(SizeUtility.getTrueAspectRatio(SettingsManager.get(
                SettingsManager.PICTURE_SIZE).getValue()), null);
    }

    @Override
    public void onCloseSessionSurfaces(FsmContext fsmContext) {
        if (Util.DEBUG) {
            Log.d(TAG, "onCloseSessionSurfaces");
        }

        // Each listener is cleared before close, so no image callback runs against a closed
        // reader. The field is then nulled so setup code can rebuild the reader next session.
        if (mJpegImageReader != null) {
            mJpegImageReader.setOnImageAvailableListener(null, null);
            mJpegImageReader.close();
            mJpegImageReader = null;
        }

        if (mRawImageReader != null) {
            mRawImageReader.setOnImageAvailableListener(null, null);
            mRawImageReader.close();
            mRawImageReader = null;
        }

        if (mYuvImageReader != null) {
            mYuvImageReader.setOnImageAvailableListener(null, null);
            mYuvImageReader.close();
            mYuvImageReader = null;
        }

        // Closes every MCF holder, since the map is static and would otherwise keep streams from
        // this session.
        closeMcfStreams();

        // quitSafely lets messages already queued run before the looper stops. The handler is
        // dropped as well, so getBgHandler returns null until the next session.
        if (mBgHandlerThread != null) {
            mBgHandlerThread.quitSafely();
            mBgHandlerThread = null;
            mBgHandler = null;
        }
    }

    /**
     * The list must match the surfaces that onCreateSessionSurfaces sends for the same settings.
     * Keys carry a camera id, an optional physical id and a surface type.
     */
    @Override
    protected Collection<SurfaceManager.SurfaceKey> onSurfaceKeysRequired() {
        List<SurfaceManager.SurfaceKey> keys = new ArrayList<>();
        String cameraId = SettingsManager.getCurrentCameraId();
        String slaveCameraId = SettingsManager.getBackSlaveCamera();
        boolean isMcfSupported = SettingsHelper.isMcfSupportedByCurrentMode();
        boolean isReprocessingSupported = SettingsHelper.isReprocessingSupportedByCurrentMode();

        if (SettingsHelper.isQcfaCaptureOngoing()) {
            // A QCFA session value other than 1 or 2 adds no keys, so the list returned is empty.
            int qcfaSession = SettingsManager.get(SettingsManager.QCFA_SESSION).getValue();
            if (qcfaSession == 1) {
                if (SettingsHelper.isHwQcfa()) {
                    // Hardware QCFA keeps preview and JPEG capture in session 1. Software QCFA
                    // needs only the RAW surface, which matches the missing preview target in
                    // streaming requests.
                    keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.PREVIEW));
                    keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.CAPTURE));
                } else {
                    keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.RAW));
                }
            } else if (qcfaSession == 2) {
                keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.PREVIEW));
                keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.CAPTURE));
            }
        } else {
            // Example: a single camera with MCF, JPEG only and no RAW yields PREVIEW, CAPTURE and
            // FULL_YUV, all keyed on the current camera id.
            String mainPhysicalId = SettingsHelper.getMainPhysicalCameraId();
            if (SettingsHelper.isDualLogicalCamera()) {
                keys.add(new SurfaceManager.SurfaceKey(cameraId, mainPhysicalId,
                        SurfaceType.PREVIEW));
            } else {
                keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.PREVIEW));
            }

            boolean isDualMonoOnlySlaved = SettingsHelper.isDualMonoOnlySlaved();
            if (isDualMonoOnlySlaved) {
                // In mono-only-slaved mode the capture surface is keyed on the slave camera,
                // matching the JPEG reader that setupJpegImageReader builds for the slave id.
                keys.add(new SurfaceManager.SurfaceKey(slaveCameraId, SurfaceType.CAPTURE));
            } else if (!SettingsHelper.isFileFormatRawOnly()) {
                keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.CAPTURE));
            }

            if (SettingsHelper.isRaw()) {
                keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.RAW));
            }

            // The master FULL_YUV key is needed for either MCF or reprocessing. In
            // mono-only-slaved mode it is left out, since setupMcf made no stream for the current
            // camera.
            if ((isMcfSupported || isReprocessingSupported) && !isDualMonoOnlySlaved) {
                if (SettingsHelper.isDualLogicalCamera()) {
                    keys.add(new SurfaceManager.SurfaceKey(cameraId, mainPhysicalId,
                            SurfaceType.FULL_YUV));
                } else {
                    keys.add(new SurfaceManager.SurfaceKey(cameraId, SurfaceType.FULL_YUV));
                }
            }

            // The dual slave always gets a preview key, but gets FULL_YUV only with MCF, because
            // reprocessing makes a YUV reader for the master alone.
            if (SettingsHelper.isDualCamera()) {
                keys.add(new SurfaceManager.SurfaceKey(slaveCameraId, SurfaceType.PREVIEW));
                if (isMcfSupported) {
                    keys.add(new SurfaceManager.SurfaceKey(slaveCameraId, SurfaceType.FULL_YUV));
                }
            }

            if (SettingsHelper.isDualLogicalCamera()) {
                // The aux physical keys share the logical camera id and differ from the main ones
                // only in physical id.
                String auxPhysicalId = SettingsHelper.getAuxPhysicalCameraId();
                keys.add(new SurfaceManager.SurfaceKey(cameraId, auxPhysicalId,
                        SurfaceType.PREVIEW));
                if (isMcfSupported) {
                    keys.add(new SurfaceManager.SurfaceKey(cameraId, auxPhysicalId,
                            SurfaceType.FULL_YUV));
                }
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceKeysRequired: " + keys);
        }
        return keys;
    }

    /**
     * Holders for a logical camera are keyed by physical id, so the id is mapped to the main
     * physical camera first. Ids without a holder fall back to the base class.
     */
    @Override
    public int getPreviewFullFrameSkipCount(String cameraId) {
        if (SettingsHelper.isDualLogicalCamera()) {
            cameraId = SettingsHelper.getMainPhysicalCameraId();
        }
        return mMcfHolders.containsKey(cameraId)
                ? mMcfHolders.get(cameraId).mPreviewFullFrameSkipCount
                : super.getPreviewFullFrameSkipCount(cameraId);
    }

    /********************************************************************************************
     * END ABSTRACTMODE
     ********************************************************************************************/

    public static final class McfHolder {
        public Mcf.CameraType mCameraType;
        public McfInputStream.StreamMode mCameraMode;
        public Surface mSurface;
        public ImageReader mFullFrameReader;
        public McfInputStream mFullFrameStream;
        /**
         * Number of preview full frames to skip. It starts at 0 and the MCF control listener sets
         * it to 0 to 3.
         */
        public int mPreviewFullFrameSkipCount = 0;
    }

    /**
     * Keyed by MCF camera id, which is the physical id when one is given and the camera id
     * otherwise. It is static, so every PhotoMode instance shares it.
     */
    private static final Map<String, McfHolder> mMcfHolders = new HashMap<>();

    /**
     * Example: a dual camera not in mono-only-slaved mode with dual depth on gives DUAL_DEPTH, and
     * with it off gives DUAL. A single camera that is not logical stays NORMAL.
     */
    private McfInputStream.StreamMode getMcfCameraMode() {

        McfInputStream.StreamMode mcfCameraMode = McfInputStream.StreamMode.NORMAL;

        if (SettingsHelper.isDualCamera()) {
            if (SettingsHelper.isDualMonoOnlySlaved()) {
                mcfCameraMode = McfInputStream.StreamMode.NORMAL;
            } else {
                if (SettingsHelper.isDualDepthMode()) {
                    mcfCameraMode = McfInputStream.StreamMode.DUAL_DEPTH;
                } else {
                    mcfCameraMode = McfInputStream.StreamMode.DUAL;
                }
            }
        } else {
            if (SettingsHelper.isDualLogicalCamera()) {
                if (SettingsHelper.isDualLogicalDepthMode()) {
                    mcfCameraMode = McfInputStream.StreamMode.DUAL_DEPTH;
                } else {
                    mcfCameraMode = McfInputStream.StreamMode.DUAL;
                }
            }
        }
        return mcfCameraMode;
    }

    private void setupJpegImageReader(FsmContext context) {
        final Size picSize = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        if (Util.DEBUG) {
            Log.d(TAG, "setupJpegImageReader -> creating ImageReader of size " + picSize);
        }

        // Depth modes get 6 JPEG buffers instead of 4.
        int bufferCnt = (SettingsHelper.isDualDepthMode() ||
                SettingsHelper.isDualLogicalDepthMode())
            ? JPEG_DEPTH_BUFFER_CNT : JPEG_BUFFER_CNT;

        if (Util.DEBUG) {
            Log.d(TAG, "JPEG bufferCnt: " + bufferCnt);
        }
        mJpegImageReader = ImageReaderWrapper.newInstance(picSize.getWidth(), picSize.getHeight(),
                ImageFormat.JPEG, bufferCnt);

        // The reader is tied to the slave camera when only the slave captures. Its image listener
        // and the SET_SURFACE key both use that same id, so the saved image and the surface match.
        String cameraId = SettingsHelper.isDualMonoOnlySlaved()
                ? SettingsManager.getBackSlaveCamera()
                : SettingsManager.getCurrentCameraId();
        mJpegImageReader.setOnImageAvailableListener(
                ImageCaptureManager.getImageAvailableListener(cameraId),
                ImageCaptureManager.getHandler());
        // The surface reaches the state machine through a trigger rather than a direct call, and
        // it is sized to the picture size.
        context.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                new SurfaceManager.SurfaceHolder(cameraId, SurfaceType.CAPTURE,
                        mJpegImageReader.getSurface(), picSize, ImageFormat.JPEG)));
    }

    /**
     * The flag decides format and size together: RAW_PRIVATE with the camera's maximum resolution,
     * or RAW_SENSOR with the sensor's maximum RAW resolution.
     */
    private void setupRawImageReader(FsmContext context, boolean isHasselblad) {
        PreviewSize size = null;
        int format;
        if (isHasselblad) {
            format = ImageFormat.RAW_PRIVATE;
            size = SettingsManager.getMaxResolution(SettingsManager.getCurrentCameraId());
        } else {
            // Generic camera.
            format = ImageFormat.RAW_SENSOR;
            size = SettingsManager.
                    getSensorRawMaxResolution(SettingsManager.getCurrentCameraId());
        }

        if (Util.DEBUG) {
            Log.d(TAG, "setupRawImageReader -> creating ImageReader of size " + size);
        }

        // The reader's size comes from the PreviewSize fields, and the same values are wrapped
        // into a Size for the SET_SURFACE holder.
        mRawImageReader = ImageReaderWrapper.newInstance(size.width, size.height, format,
                RAW_BUFFER_CNT);
        mRawImageReader.setOnImageAvailableListener(
                ImageCaptureManager.getImageAvailableListener(
                    SettingsManager.getCurrentCameraId()),
                ImageCaptureManager.getHandler());
        String cameraId = SettingsManager.getCurrentCameraId();
        context.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                new SurfaceManager.SurfaceHolder(cameraId, SurfaceType.RAW,
                        mRawImageReader.getSurface(), new Size(size.width, size.height), format)));
    }

    /**
     * Makes the reprocessing YUV reader, which is used only when MCF is not supported.
     */
    private void setupFullYuvImageReader(FsmContext context) {
        Size yuvFormatSize = SettingsHelper.getYuvImageSize(
                SettingsManager.getCurrentCameraId(), false);

        // With no YUV size for the current camera, no reader is made and no SET_SURFACE is sent.
        if (yuvFormatSize == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "setupFullYuvImageReader -> creating ImageReader of size " + yuvFormatSize);
        }

        mYuvImageReader = ImageReaderWrapper.newInstance(yuvFormatSize.getWidth(),
                yuvFormatSize.getHeight(), ImageFormat.YUV_420_888,
                DEFAULT_MCF_OUTPUT_BUFFER_CNT);
        // Callbacks arrive on mBgHandler, so this must run after the background thread has started
        // in onCreateSessionSurfaces.
        mYuvImageReader.setOnImageAvailableListener(
                ImageCaptureManager.getReprocImageAvailableListener(), mBgHandler);
        String masterCameraId = SettingsManager.getCurrentCameraId();
        context.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                new SurfaceManager.SurfaceHolder(masterCameraId,
                        SurfaceType.FULL_YUV, mYuvImageReader.getSurface(),
                        yuvFormatSize, ImageFormat.YUV_420_888)));
    }

    /**
     * The software QCFA RAW reader is sized to the picture size, not the sensor maximum, and
     * always uses RAW_SENSOR with one buffer.
     */
    private void setupQcfaRawImageReader(FsmContext context) {
        final Size picSize = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();

        if (Util.DEBUG) {
            Log.d(TAG, "setupQcfaRawImageReader -> creating ImageReader of size " + picSize);
        }

        mRawImageReader = ImageReaderWrapper.newInstance(picSize.getWidth(), picSize.getHeight(),
                ImageFormat.RAW_SENSOR, RAW_BUFFER_CNT);
        mRawImageReader.setOnImageAvailableListener(
                ImageCaptureManager.getImageAvailableListener(
                    SettingsManager.getCurrentCameraId()),
                ImageCaptureManager.getHandler());
        String cameraId = SettingsManager.getCurrentCameraId();
        context.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                new SurfaceManager.SurfaceHolder(cameraId, SurfaceType.RAW,
                        mRawImageReader.getSurface(), picSize, ImageFormat.RAW_SENSOR)));
    }

    /**
     * Convenience overload for a camera with no physical id, so the holder is keyed by the camera
     * id itself.
     */
    private void setupMcf(@NonNull FsmContext context, @NonNull String id, boolean isPrimary) {
        setupMcf(context, id, null, isPrimary);
    }

    private void setupMcf(@NonNull FsmContext context, @NonNull String id,
            @Nullable String physicalId, boolean isPrimary) {

        // The holder key and the MCF stream id use the physical id when there is one. The
        // SET_SURFACE trigger still uses the logical id together with the physical id.
        String mcfCameraId = (null != physicalId ? physicalId : id);

        Size yuvFormatSize = SettingsHelper.getYuvImageSize(mcfCameraId, true);

        // A null YUV size returns before any holder is registered, so the map gets no entry for
        // this camera.
        if (yuvFormatSize == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG,"setupMcf surfaces with size:" + yuvFormatSize);
        }

        McfHolder holder = new McfHolder();
        // The holder is registered before the stream exists, so the catch block can find it
        // through closeMcfStream and remove it.
        mMcfHolders.put(mcfCameraId, holder);

        // Mono cameras, the aux Bayer camera of a dual pair and the aux physical camera of a
        // logical camera are all tagged MONO. Every other camera is COLOR.
        holder.mCameraType = (SettingsHelper.isMonoCamera(mcfCameraId)
                || (SettingsHelper.isDualCamera()
                        && SettingsHelper.isAuxBayerCamera(mcfCameraId))
                || (SettingsHelper.isDualLogicalCamera()
                        && Objects.equals(mcfCameraId,
                                SettingsHelper.getAuxPhysicalCameraId())))
                                        ? Mcf.CameraType.MONO
                                        : Mcf.CameraType.COLOR;

        JsonConfig.Mode mode = JsonConfig.Mode.getMode(SettingsHelper.isDualCamera(),
                SettingsHelper.isDualDepthMode(), SettingsHelper.isDualLogicalCamera(),
                SettingsHelper.isDualLogicalDepthMode(),
                SettingsHelper.isDualStreamDepthSupportedByRamSize());

        // The input buffer count comes from JsonConfig for this camera id and mode. The same count
        // sizes both the MCF stream and the reader that feeds it.
        int bufferCnt = JsonConfig.getBufferCnt(JsonConfig.Path.INPUT,
                Integer.parseInt(mcfCameraId), mode);
        if (Util.DEBUG) {
            Log.d(TAG,  "mcfCameraId:" + mcfCameraId
                       + " MCF_INPUT_BUFFER_CNT:" + bufferCnt);
        }

        holder.mCameraMode = getMcfCameraMode();

        try {
            // The primary flag picks FULL_PRIMARY or FULL_AUX. Both are created with the same
            // format and camera mode.
            McfInputStream.StreamType type = (isPrimary ? McfInputStream.StreamType.FULL_PRIMARY :
                    McfInputStream.StreamType.FULL_AUX);

            if (Util.DEBUG) {
                Log.d(TAG,  "create stream, type:" + type.toString()
                        + " dim:" + yuvFormatSize.getWidth() + "/"
                        + yuvFormatSize.getHeight()
                        + " cnt:" + bufferCnt
                        + " mode:" + holder.mCameraMode);
            }

            McfInputStream stream = Mcf.createInputStream(mcfCameraId,
                yuvFormatSize.getWidth(), yuvFormatSize.getHeight(),
                bufferCnt, 0, type,
                McfInputStream.StreamFormat.YUV_420_888, holder.mCameraMode);

            holder.mFullFrameStream = stream;
            // The reader's callbacks go to the stream's own listener and handler, so each full
            // frame is handed straight to the MCF stream.
            holder.mFullFrameReader = ImageReader.newInstance(yuvFormatSize.getWidth(),
                    yuvFormatSize.getHeight(), ImageFormat.YUV_420_888, bufferCnt);
            holder.mFullFrameReader.setOnImageAvailableListener(
                    stream.getStreamImageAvailableListener(),
                    stream.getStreamImageAvailableHandler());

        } catch (IllegalArgumentException
                | IllegalStateException
                | IllegalAccessError iae) {
            // On failure the partly built holder is closed and removed, and no FULL_YUV surface is
            // sent for this camera. IllegalAccessError is caught here even though it is an Error.
            Log.e(TAG, "Exception: create stream: " + iae.toString());
            closeMcfStream(id, physicalId);
            return;
        }

        // The surface is saved in the holder and sent only after stream and reader are both
        // created.
        holder.mSurface = holder.mFullFrameReader.getSurface();
        context.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                new SurfaceManager.SurfaceHolder(id,
                        physicalId,
                        SurfaceType.FULL_YUV,
                        holder.mSurface,
                        yuvFormatSize,
                        ImageFormat.YUV_420_888)));
    }

    /**
     * Starts each ML model whose setting is enabled. closeMcfMl stops the same set, as long as the
     * settings have not changed in between.
     */
    public static void setupMcfMl(final FsmContext fsmContext) {
        McfMlStateMachine machine = getMcfMlStateMachine(fsmContext);

        if (SettingsHelper.isMlModelInceptionEnabled()) {
            machine.startModel(McfParameters.Model.INCEPTION, fsmContext);
        }
        if (SettingsHelper.isMlModelSsdMobilenetEnabled()) {
            machine.startModel(McfParameters.Model.SSDMOBILENET, fsmContext);
        }
        if (SettingsHelper.isMlModelHandsSsdEnabled()) {
            machine.startModel(McfParameters.Model.HANDSSSD, fsmContext);
        }
        if (SettingsHelper.isMlModelGestureMV1Enabled()) {
            machine.startModel(McfParameters.Model.GESTURE_MV1, fsmContext);
        }
    }

    /**
     * A logical camera has one holder for each physical camera, so both are closed. Otherwise the
     * camera id itself is the key.
     */
    public static void closeMcfStream(String id) {
        if (SettingsHelper.isDualLogicalCamera()) {
            closeMcfStream(id, SettingsHelper.getMainPhysicalCameraId());
            closeMcfStream(id, SettingsHelper.getAuxPhysicalCameraId());
        } else {
            closeMcfStream(id, null);
        }
    }

    private static void closeMcfStream(String id, String physicalId) {
        if (Util.DEBUG) {
            Log.d(TAG, "closeMcfStream(): closing holder stream and ImageReader" +
                    " for cameraId=" + id +
                    " physicalCameraId=" + physicalId);
        }
        // The physical id takes the place of the camera id, matching the key used in setupMcf.
        id = (null != physicalId ? physicalId : id);
        synchronized (mMcfHoldersLock) {
            McfHolder holder = mMcfHolders.get(id);
            if (holder != null) {
                if (holder.mFullFrameStream != null) {
                    holder.mFullFrameStream.close();
                }
                if (holder.mFullFrameReader != null) {
                    holder.mFullFrameReader.close();
                }
                // The entry is removed after its stream and reader are closed, so a later lookup
                // finds no holder for this camera.
                mMcfHolders.remove(id);
            }
        }
    }

    /**
     * Each stream and reader is closed and its holder field set to null before the map is cleared.
     * Any other code still holding a holder then sees the nulls.
     */
    public static void closeMcfStreams() {
        if (Util.DEBUG) {
            Log.d(TAG, "closeMcfStreams(): closing holder stream(s) and ImageReader(s)");
        }
        synchronized (mMcfHoldersLock) {
            for (Map.Entry<String, McfHolder> entry : mMcfHolders.entrySet()) {
                if (entry.getValue().mFullFrameStream != null) {
                    entry.getValue().mFullFrameStream.close();
                    entry.getValue().mFullFrameStream = null;
                }
                if (entry.getValue().mFullFrameReader != null) {
                    entry.getValue().mFullFrameReader.close();
                    entry.getValue().mFullFrameReader = null;
                }
            }
            mMcfHolders.clear();
        }
    }

    public static void closeMcfMl(final FsmContext fsmContext) {
        McfMlStateMachine machine = getMcfMlStateMachine(fsmContext);

        if (SettingsHelper.isMlModelInceptionEnabled()) {
            machine.stopModel(McfParameters.Model.INCEPTION);
        }
        if (SettingsHelper.isMlModelSsdMobilenetEnabled()) {
            machine.stopModel(McfParameters.Model.SSDMOBILENET);
        }
        if (SettingsHelper.isMlModelHandsSsdEnabled()) {
            machine.stopModel(McfParameters.Model.HANDSSSD);
        }
        if (SettingsHelper.isMlModelGestureMV1Enabled()) {
            machine.stopModel(McfParameters.Model.GESTURE_MV1);
        }
    }

    /**
     * Returns true if at least one holder has an open stream. An empty map returns false.
     */
    public static boolean isStreamingActive() {
        boolean isActive = false;
        for (Map.Entry<String, McfHolder> entry : mMcfHolders.entrySet()) {
            if (entry.getValue().mFullFrameStream != null
                    && entry.getValue().mFullFrameStream.isOpen()) {
                isActive = true;
            }
        }

        return isActive;
    }


    private static McfMlStateMachine
        getMcfMlStateMachine(final FsmContext fsmContext) {

        return ((McfMlStateMachine)fsmContext.
                getSubStateMachine(FsmContext.SubStateMachineType.MCF_ML));
    }

    /**
     * The cameraId given to the callback must equal the holder key, which is the physical id for
     * logical cameras.
     */
    private final Mcf.OnControlListener mMcfControlListener =
            (cameraId, control, result) -> {
                if (Util.DEBUG) {
                    Log.d(TAG, "MCF.onFullFrameConfig cameraId:" + cameraId
                            + " rateControl:" + control);
                }

                // A callback for a camera with no holder is ignored, and no trigger is sent.
                if (!mMcfHolders.containsKey(cameraId)) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "warning: there is no McfHolder for camera id = " + cameraId);
                    }
                    return;
                }

                PhotoMode.McfHolder item = mMcfHolders.get(cameraId);
                // SKIP_1 to SKIP_3 map to counts 1 to 3. Any other control value sets 0.
                switch (control) {
                    case SKIP_1:
                        item.mPreviewFullFrameSkipCount = 1;
                        break;
                    case SKIP_2:
                        item.mPreviewFullFrameSkipCount = 2;
                        break;
                    case SKIP_3:
                        item.mPreviewFullFrameSkipCount = 3;
                        break;
                    default:
                        item.mPreviewFullFrameSkipCount = 0;
                        break;
                }

                // Forward MCF change to fsm.
                mFsmContext.sendTrigger(new Trigger(
                        Trigger.Event.MCF_SKIP_PATTERN_UPDATE));
            };


    @Override
    public void onUpdate(@NonNull Bundle extension) {
        // Gain is computed only when all three keys are present. Otherwise the session bundle
        // keeps its previous value.
        if ((extension.containsKey(CaptureResult.SENSOR_SENSITIVITY.getName()))
                && (extension.containsKey(CustomKeyHelper.ISO100_GAIN_KEY.getName()))
                && (extension.containsKey(
                        CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.getName()))) {

            // Sensitivity times the ISO100 gain, times the boost, with both last two scaled by
            // 0.01. For example, 400 × 1.0 × 0.01 × 100 × 0.01 gives 4.0.
            float analogGain = extension.getInt(CaptureResult.SENSOR_SENSITIVITY.getName())
                    * extension.getFloat(CustomKeyHelper.ISO100_GAIN_KEY.getName()) * 0.01f
                    * extension.getInt(
                            CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.getName()) * 0.01f;
            mFsmContext.getBundle(FsmContext.BundleType.SESSION).
                    putFloat("QCFA_ANALOG_GAIN", analogGain);
        }
    }

    /**
     * Returns the mode context to be used for streaming requests. Whether the {@code
     * PREVIEW} or {@code HQ_PREVIEW} mode context is returned is determined by the
     * value returned from {@link SettingsHelper#isPreviewHQ(String)}.
     * @return {@code PREVIEW} or {@code HQ_PREVIEW} mode context
     */
    public static RequestBuilderHelper.ModeContext
            getModeContextForStreaming(String cameraId) {

        return SettingsHelper.isPreviewHQ(cameraId)
                ? RequestBuilderHelper.ModeContext.HQ_PREVIEW
                : RequestBuilderHelper.ModeContext.PREVIEW;
    }

    /**
     * Returns null before onCreateSessionSurfaces and after onCloseSessionSurfaces.
     */
    public Handler getBgHandler() {
        return mBgHandler;
    }

    /**
     * Takes effect from the next message handled by the background handler, and passing null makes
     * every message count as handled.
     */
    public void setBgHandlerCallback(Handler.Callback cb) {
        mBgHandlerCallback = cb;
    }
}
