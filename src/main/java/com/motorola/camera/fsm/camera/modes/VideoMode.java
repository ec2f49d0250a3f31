/*
 * Runs the camera state machine's video recording mode. onSetup resets several capture settings
 * and subscribes to environment info. Each session then creates the output file, reuses or creates
 * a persistent recorder input surface, adds an optional JPEG snapshot reader, and asks the camera
 * service to prepare the recorder asynchronously. mHolder carries the context and recorder data
 * from that prepare call to mRecorderPrepareListener, which answers with a SET_SURFACE or ERROR
 * trigger. Request setup fills video-record, slow-motion or snapshot builders, with targets chosen
 * by isDualMonoOnlySlaved and the request's master flag. Permission checks for audio recording and
 * notification policy report their results back as triggers.
 */
package com.motorola.camera.fsm.camera.modes;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.RecorderPrepareListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.record.VideoCaptureRecord;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.ImageReaderWrapper;
import com.motorola.camera.utility.SizeUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VideoMode extends AbstractMode implements EnvInfoStateMachine.EnvInfoListener {
    private static final String TAG = "VideoMode";

    /**
     * One JPEG buffer for the snapshot reader, so it holds at most one acquired snapshot image at
     * a time.
     */
    private static final int JPEG_BUFFER_CNT = 1;

    /**
     * Set in onSetup and cleared in onTeardown; its non-null value is what tells onTeardown that a
     * listener was registered.
     */
    private FsmContext mFsmContext;

    /**
     * Created by setupSnapshotSurface only when video snapshots are supported, and closed and
     * nulled in onCloseSessionSurfaces.
     */
    private ImageReaderWrapper mJpegImageReader;

    /**
     * Temporary data holder created in {@link #onCreateSessionSurfaces} and cleared
     * once the recorder preparation completes or fails
     */
    private CreateSurfaceHolder mHolder;

    @Override
    public void onTeardown(FsmContext fsmContext) {
        // Without a prior onSetup this does nothing. The listener is removed from the sub state
        // machine of the context passed in, not from the stored one.
        if (mFsmContext != null) {
            EnvInfoStateMachine stateMachine = (EnvInfoStateMachine) fsmContext
                    .getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO);
            stateMachine.removeStateListener(this);
            mFsmContext = null;
        }
    }

    @Override
    public void onSetup(FsmContext fsmContext) {
        // reset supported keys
        SettingsManager.set(SettingsManager.DTFE, false);
        // Region of interest goes back to the default rectangles and is unlocked, so no earlier
        // focus or metering region carries into video.
        SettingsManager.set(SettingsManager.ROI,
                SettingsManager.DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]));
        SettingsManager.set(SettingsManager.ROI_LOCK, false);
        int aeCompensation = (int) SettingsManager.get(SettingsManager.AE_COMPENSATION)
                .getDefaultValue();
        SettingsManager.set(SettingsManager.AE_COMPENSATION, aeCompensation);
        // Any stored zoom below 1/maxZoom is reset to 1.0. For example, with a max zoom of 8 the
        // threshold is 0.125, so a stored 0.1 becomes 1.0 while 0.5 is kept.
        float zoomFactor = 1f / SettingsManager.getMaxSupportedZoom();
        if (((float) SettingsManager.get(SettingsManager.ZOOM).getValue()) < zoomFactor) {
            SettingsManager.set(SettingsManager.ZOOM, 1.0f);
        }

        EnvInfoStateMachine stateMachine = (EnvInfoStateMachine) fsmContext
                .getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO);
        // The listener registered here is what onTeardown removes later.
        stateMachine.addStateListener(this);

        mFsmContext = fsmContext;
    }

    @Override
    public StreamRequest onCreateSessionSurfaces(FsmContext fsmContext) {
        // Low space is only logged; the session still goes ahead and recording limits come from
        // Storage.getMaxVideoFileSize below.
        if (!Storage.hasSufficientSpaceFor(ShotType.VIDEO)) {
            Log.e(TAG, "Storage space is too low, video recording may not work properly");
        }

        // Each session gets a fresh capture sequence id and a VideoCaptureRecord built from the
        // video bundle; populateCaptureRecord fills orientation, location, file name and storage
        // location, which are read further down.
        int captureSequenceId = ConfigureCaptureRequestRunnable.getNewCaptureSequenceId();
        CaptureRecord captureRecord = new VideoCaptureRecord(captureSequenceId,
                fsmContext.getBundle(FsmContext.BundleType.VIDEO));
        captureRecord.populateCaptureRecord(fsmContext);

        MediaRecorderData recorderData = VideoHelper.getMediaRecorderDataForCurrentMode();
        recorderData.mOrientation = captureRecord.mOrientation;
        recorderData.mLocation = captureRecord.mGpsLocation;

        // A duration of 0 means no limit is passed unless a capture intent supplies one.
        long maxFileSize = Storage.getMaxVideoFileSize();
        int maxDuration = 0;

        if (SettingsHelper.isVideoServiceMode()) {
            Bundle extras = SettingsHelper.getCaptureIntent().mExtras;

            // In video service mode the intent's size limit can only lower the storage limit. For
            // example, a storage maximum of 4 GB and an intent limit of 10 MB give 10 MB.
            if (extras.containsKey(MediaStore.EXTRA_SIZE_LIMIT)) {
                long limit = extras.getLong(MediaStore.EXTRA_SIZE_LIMIT, maxFileSize);
                maxFileSize = Math.min(limit, maxFileSize);
            }

            if (extras.containsKey(MediaStore.EXTRA_DURATION_LIMIT)) {
                //seconds
                maxDuration = extras.getInt(MediaStore.EXTRA_DURATION_LIMIT);
            }
        }

        recorderData.mMaxFileSize = maxFileSize;
        recorderData.mVideoDuration = maxDuration;

        // The persistent input surface is kept in the video bundle under "SURFACE" and reused
        // until that bundle is cleared in onCloseSessionSurfaces.
        Surface surface = fsmContext.getBundle(FsmContext.BundleType.VIDEO)
                .getParcelable("SURFACE");
        if (surface == null) {
            surface = MediaCodec.createPersistentInputSurface();
            fsmContext.getBundle(FsmContext.BundleType.VIDEO).putParcelable("SURFACE",
                    surface);
        }
        recorderData.mSurface = surface;
        // Preview requests read this copy from the mode bundle in onSetupStreamingRequests.
        // Capture requests instead read it through the captured video data set below.
        getModeBundle().putParcelable("recorderData", recorderData);

        // An output URI supplied with the capture record is used as is. Otherwise a file is
        // created at the record's storage location.
        Uri uri = captureRecord.mExtraOutput;
        if (uri == null) {
            try {
                uri = Storage.createFile(captureRecord.mStorageLocation,
                        captureRecord.mFileName);
            } catch (IOException ioException) {
                // Only when the STORAGE setting equals 2 is a fallback tried: a toast is shown,
                // the setting becomes 1, the location is re-read, and file creation is retried
                // once. Any other value, or a second failure, sends an error trigger and returns
                // the error stream request.
                if ((int) SettingsManager.get(SettingsManager.STORAGE).getValue() != 2) {
                    return getErrorStreamRequest(fsmContext, ioException);
                }
                if (Util.DEBUG) {
                    Log.d(TAG, "switch to internal storage since external storage write "
                            + "error detected");
                }
                Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                        R.string.dialog_external_sd_only_read);
                SettingsManager.set(SettingsManager.STORAGE, 1);
                captureRecord.mStorageLocation = Storage.getUriForCurrentLocation();
                try {
                    uri = Storage.createFile(captureRecord.mStorageLocation,
                            captureRecord.mFileName);
                } catch (IOException ioException2) {
                    return getErrorStreamRequest(fsmContext, ioException2);
                }
            }
        }
        // FILE_PATH is what removeFile later reads back through mHolder's context.
        fsmContext.getBundle(FsmContext.BundleType.VIDEO)
                .putParcelable("FILE_PATH", uri);

        CapturedVideoData videoData = new CapturedVideoData(captureRecord, recorderData,
                new RecordingTime());
        videoData.setStoredUri(uri);
        captureRecord.mFileDescriptor = Storage.getFileDescriptor(uri);

        // Without a file descriptor the file is removed and an ERROR trigger is sent. The early
        // return comes before the captured video data is stored and before the recorder is
        // prepared, yet it still returns a stream request sized from the recorder data.
        if (captureRecord.mFileDescriptor == null) {
            Storage.removeFile(uri);
            fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
            return new StreamRequest(SizeUtility.getTrueAspectRatio(recorderData.mVideoFrameSize),
                    SettingsHelper.isCurrentMode(SettingsManager.MODE_VIDEO_SLOW_MO) ? recorderData.mVideoFrameSize : null);
        }

        // Must be set before capture requests are configured, since onSetupStreamingRequests and
        // onSetupCaptureRequest dereference getCapturedVideoData for the video request.
        fsmContext.setCapturedVideoData(videoData);

        // A new holder is created only when none is pending; the listener clears it after either
        // callback.
        if (mHolder == null) {
            mHolder = new CreateSurfaceHolder(fsmContext, recorderData);
        }
        // Preparation is asynchronous. The recorder's surface arrives later through
        // mRecorderPrepareListener, with the FSM handler passed along for the callbacks.
        CameraService.prepareRecorder(recorderData, captureRecord.mFileDescriptor,
                mRecorderPrepareListener, fsmContext.getHandler());

        Size videoSize = recorderData.mVideoFrameSize;

        if (SettingsHelper.isVideoSnapshotSupportedForCurrentMode()) {
            setupSnapshotSurface(fsmContext, getSnapshotSize(videoSize));
        }

        // The size argument is set only for slow motion; other modes pass null and give only the
        // aspect ratio.
        return new StreamRequest(SizeUtility.getTrueAspectRatio(videoSize),
            SettingsHelper.isCurrentMode(SettingsManager.MODE_VIDEO_SLOW_MO) ? videoSize : null);
    }

    /**
     * Called when the stream is closed. Releases the snapshot reader and the recording
     * file resources allocated for that stream.
     *
     * @param fsmContext     The context used in this state machine
     */
    @Override
    public void onCloseSessionSurfaces(FsmContext fsmContext) {
        // Reader and file cleanup run on each close, whatever state the session reached.
        if (mJpegImageReader != null) {
            mJpegImageReader.close();
            mJpegImageReader = null;
        }

        CapturedVideoData videoData = fsmContext.getCapturedVideoData();
        if (videoData != null) {
            Uri storedUri = videoData.getStoredUri();
            // In video service mode the recorded file is left in place; otherwise the stored file
            // is deleted.
            if (!SettingsHelper.isVideoServiceMode()) {
                Storage.removeFile(storedUri);
            }
            videoData.setStoredUri(null);
            CaptureRecord captureRecord = videoData.getCaptureRecord();
            // The descriptor is closed and nulled so a later close cannot close it twice.
            Util.closeSilently(captureRecord.mFileDescriptor);
            captureRecord.mFileDescriptor = null;
            fsmContext.setCapturedVideoData(null);
        }

        fsmContext.clearBundle(FsmContext.BundleType.VIDEO);
    }

    @Override
    protected void onCreateCaptureRequests(FsmContext fsmContext,
            List<RequestWrapper> buffer, boolean isFirstStream) {
        // Three request sets are possible. Normally there are repeating preview, one-shot preview
        // and video requests, plus a snapshot request when supported. In isDualMonoOnlySlaved, the
        // first stream gets only the two standard preview requests, and later streams get the _SLV
        // preview variants plus video and optional snapshot requests.
        if (!SettingsHelper.isDualMonoOnlySlaved()) {
            buffer.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST, CameraDevice.TEMPLATE_RECORD, isFirstStream));
            buffer.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST, CameraDevice.TEMPLATE_RECORD, isFirstStream));
            buffer.add(new RequestWrapper(RequestBuilders.CAPTURE_VIDEO_REQUEST, CameraDevice.TEMPLATE_RECORD, isFirstStream));
            if (SettingsHelper.isVideoSnapshotSupportedForCurrentMode()) {
                buffer.add(new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST, CameraDevice.TEMPLATE_VIDEO_SNAPSHOT, isFirstStream));
            }
        } else if (isFirstStream) {
            buffer.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST, CameraDevice.TEMPLATE_RECORD, isFirstStream));
            buffer.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST, CameraDevice.TEMPLATE_RECORD, isFirstStream));
        } else {
            buffer.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST_SLV, CameraDevice.TEMPLATE_RECORD, isFirstStream));
            buffer.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST_SLV, CameraDevice.TEMPLATE_RECORD, isFirstStream));
            buffer.add(new RequestWrapper(RequestBuilders.CAPTURE_VIDEO_REQUEST, CameraDevice.TEMPLATE_RECORD, isFirstStream));
            if (SettingsHelper.isVideoSnapshotSupportedForCurrentMode()) {
                buffer.add(new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST, CameraDevice.TEMPLATE_VIDEO_SNAPSHOT, isFirstStream));
            }
        }
    }

    /**
     * Called to setup requests created in {@link #onCreateCaptureRequests}
     *
     * @param fsmContext The context used in this state machine
     * @param request    the request that needs its settings configured.
     */
    @Override
    public void onSetupStreamingRequests(FsmContext fsmContext, RequestWrapper request) {
        // Only preview and video ids are set up here. CAPTURE_IMAGE_REQUEST is left for
        // onSetupCaptureRequest, and any other id is ignored.
        switch (request.mId) {
            case RequestBuilders.REPEATING_PREVIEW_REQUEST:
            case RequestBuilders.ONESHOT_PREVIEW_REQUEST:
            case RequestBuilders.REPEATING_PREVIEW_REQUEST_SLV:
            case RequestBuilders.ONESHOT_PREVIEW_REQUEST_SLV:
                // Preview requests use the recorder data stored in the mode bundle by
                // onCreateSessionSurfaces.
                setBuilder(RequestBuilderHelper.ModeContext.PREVIEW,
                        fsmContext, request, getModeBundle().getParcelable("recorderData"));
                break;
            case RequestBuilders.CAPTURE_VIDEO_REQUEST:
                setBuilder(RequestBuilderHelper.ModeContext.CAPTURE,
                        fsmContext, request,
                        fsmContext.getCapturedVideoData().getMediaRecorderData());
                break;
        }
    }

    @Override
    public void onSetupCaptureRequest(FsmContext fsmContext, RequestWrapper request,
            ShotType shotType) {

        // Slow-motion mode is checked first, so a video request in that mode always gets the
        // high-speed settings whatever the shot type.
        if (SettingsHelper.isCurrentMode(SettingsManager.MODE_VIDEO_SLOW_MO) && request.mId == RequestBuilders.CAPTURE_VIDEO_REQUEST) {
            setHighSpeedBuilder(RequestBuilderHelper.ModeContext.CAPTURE,
                    fsmContext, request,
                    fsmContext.getCapturedVideoData().getMediaRecorderData());
            return;
        }

        // A request is configured only when both the shot type and the request id match. Any other
        // pairing leaves the builder untouched.
        if (ShotType.VIDEO_SNAPSHOT == shotType && request.mId == RequestBuilders.CAPTURE_IMAGE_REQUEST) {
            setSnapshotBuilder(RequestBuilderHelper.ModeContext.CAPTURE,
                    fsmContext, request);
        } else if (ShotType.VIDEO == shotType && request.mId == RequestBuilders.CAPTURE_VIDEO_REQUEST) {
            setBuilder(RequestBuilderHelper.ModeContext.CAPTURE,
                    fsmContext, request,
                    fsmContext.getCapturedVideoData().getMediaRecorderData());
        }
    }

    @Override
    protected Collection<SurfaceManager.SurfaceKey> onSurfaceKeysRequired() {
        // The preview surface of the current camera is always required. Normally a video surface
        // on the current camera is added. In isDualMonoOnlySlaved, preview and video surfaces on
        // the back slave camera are added instead. For example, with snapshots supported the
        // normal case yields three keys and the slaved case four.
        List<SurfaceManager.SurfaceKey> surfaceKeys = new ArrayList<>();
        String currentCameraId = SettingsManager.getCurrentCameraId();
        String secondaryCameraId = SettingsManager.getBackSlaveCamera();

        surfaceKeys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.PREVIEW));
        if (!SettingsHelper.isDualMonoOnlySlaved()) {
            surfaceKeys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.VIDEO));
        } else {
            surfaceKeys.add(new SurfaceManager.SurfaceKey(secondaryCameraId, SurfaceManager.SurfaceType.PREVIEW));
            surfaceKeys.add(new SurfaceManager.SurfaceKey(secondaryCameraId, SurfaceManager.SurfaceType.VIDEO));
        }
        if (SettingsHelper.isVideoSnapshotSupportedForCurrentMode()) {
            if (!SettingsHelper.isDualMonoOnlySlaved()) {
                surfaceKeys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.CAPTURE));
            } else {
                surfaceKeys.add(new SurfaceManager.SurfaceKey(secondaryCameraId, SurfaceManager.SurfaceType.CAPTURE));
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceKeysRequired: " + surfaceKeys);
        }
        return surfaceKeys;
    }

    @Override
    public void onUpdate(@NonNull Bundle updates) {
    }

    /**
     * Sends an ERROR trigger with the exception message under "error_message", then returns a
     * stream request sized from freshly fetched recorder data so the caller still gets an aspect
     * ratio.
     */
    public StreamRequest getErrorStreamRequest(FsmContext fsmContext, IOException ioException) {
        MediaRecorderData recorderData = VideoHelper.getMediaRecorderDataForCurrentMode();
        Bundle triggerData = new Bundle(1);
        triggerData.putString("error_message", ioException.getMessage());
        fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR, triggerData));
        return new StreamRequest(
                SizeUtility.getTrueAspectRatio(recorderData.mVideoFrameSize),
                SettingsHelper.isCurrentMode(SettingsManager.MODE_VIDEO_SLOW_MO) ? recorderData.mVideoFrameSize : null);
    }

    /**
     * Sends the reader's surface to the state machine as the CAPTURE surface. The camera id is
     * chosen as in the recorder prepare callback, and images are delivered to
     * ImageCaptureManager's listener on the save handler.
     */
    private void setupSnapshotSurface(FsmContext fsmContext, Size snapshotSize) {
        if (Util.DEBUG) {
            Log.d(TAG, "creating ImageReader of size " + snapshotSize);
        }
        Surface surface;

        String currentCameraId = SettingsHelper.isDualMonoOnlySlaved() ?
                SettingsManager.getBackSlaveCamera() :
                SettingsManager.getCurrentCameraId();

        mJpegImageReader = ImageReaderWrapper.newInstance(snapshotSize.getWidth(), snapshotSize.getHeight(),
                ImageFormat.JPEG, JPEG_BUFFER_CNT);
        mJpegImageReader.setOnImageAvailableListener(
                ImageCaptureManager.getImageAvailableListener(currentCameraId),
                SaveImageService.getSaveHandler());
        surface = mJpegImageReader.getSurface();

        fsmContext.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                new SurfaceManager.SurfaceHolder(currentCameraId, SurfaceManager.SurfaceType.CAPTURE,
                        surface, snapshotSize, ImageFormat.JPEG)));
    }

    /**
     * Builds a video-record request. Targets are chosen first, then exposure, focus, zoom,
     * stabilization, flip and the recording frame rate are applied. Torch is applied only on the
     * master request, and dual cameras are also linked.
     */
    private void setBuilder(RequestBuilderHelper.ModeContext modeContext, FsmContext fsmContext,
                            RequestWrapper requestWrapper, MediaRecorderData recorderData) {
        ShotType shotType = ShotType.VIDEO;
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        // Under MTK hardware a preview-context request targets only the preview surface; other
        // requests target preview and video. In isDualMonoOnlySlaved, a master request targets
        // only preview.
        if (!SettingsHelper.isDualMonoOnlySlaved()) {
            if (Util.isHardwareMtk() && RequestBuilderHelper.ModeContext.PREVIEW == modeContext) {
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
            } else {
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.VIDEO);
            }
        } else {
            if (requestWrapper.mIsMaster) {
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
            } else {
                if (Util.isHardwareMtk() && RequestBuilderHelper.ModeContext.PREVIEW == modeContext) {
                    addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
                } else {
                    addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
                    addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.VIDEO);
                }
            }
        }

        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);

        RequestBuilderHelper.setFocusMode(modeContext, fsmContext, builder, shotType);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        RequestBuilderHelper.setExposureCompensation(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setAELock(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setZoom(modeContext, fsmContext, requestWrapper.mCameraId,
                builder, shotType);
        if (requestWrapper.mIsMaster) {
            RequestBuilderHelper.setFlashByTorch(modeContext, fsmContext, builder, shotType);
        }
        RequestBuilderHelper.setVideoStabilization(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setEisMode(modeContext, fsmContext, requestWrapper.mCameraId, builder, shotType);
        // setVideoFlip writes the flip state back into recorderData as well as into the builder.
        setVideoFlip(requestWrapper.mCameraId, builder, recorderData);

        // The AE target FPS range is always the recording range, for preview requests too.
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                recorderData.mVideoFrameRateRecord);
        // ISO/exposure uses the CAPTURE context, and mod params, CDS and 3D HDR use the PREVIEW
        // context, whatever modeContext was passed.
        RequestBuilderHelper.setIsoExpAuto(
                RequestBuilderHelper.ModeContext.CAPTURE,fsmContext,
                requestWrapper.mCameraId, builder, shotType);
        RequestBuilderHelper.setModParams(
                RequestBuilderHelper.ModeContext.PREVIEW, fsmContext,
                requestWrapper.mCameraId, builder, shotType);
        RequestBuilderHelper.setCdsMode(
                RequestBuilderHelper.ModeContext.PREVIEW, fsmContext,
                requestWrapper.mCameraId, builder, shotType);
        RequestBuilderHelper.set3DHdr(RequestBuilderHelper.ModeContext.PREVIEW,fsmContext,
                requestWrapper.mCameraId, builder, shotType);
        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);

        if (SettingsHelper.isDualCamera()) {
            RequestBuilderHelper.linkCamera(
                    RequestBuilderHelper.ModeContext.PREVIEW,
                    fsmContext,
                    SettingsManager.getCurrentCameraId(),
                    SettingsManager.getBackSlaveCamera(),
                    builder,
                    requestWrapper.mIsMaster);

            CameraStateManager stateManager = CameraService.getCameraStateManager();
            // Both camera ids are marked as linked in the camera state manager after the request
            // is linked.
            stateManager.setLinked(SettingsManager.getCurrentCameraId(), true);
            stateManager.setLinked(SettingsManager.getBackSlaveCamera(), true);
        }
    }

    /**
     * Slow-motion variant with the same target selection as setBuilder. It omits focus, AE mode,
     * exposure compensation, AE lock, ISO, 3D HDR and camera linking, applies torch without
     * checking the master flag, and passes the caller's modeContext to every helper.
     */
    private void setHighSpeedBuilder(RequestBuilderHelper.ModeContext modeContext,
            FsmContext fsmContext, RequestWrapper requestWrapper, MediaRecorderData recorderData) {
        ShotType shotType = ShotType.VIDEO_SLOW_MOTION;
        CaptureRequest.Builder builder = requestWrapper.mBuilder;
        if (SettingsHelper.isDualMonoOnlySlaved()) {
            if (requestWrapper.mIsMaster) {
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
            } else {
                if (Util.isHardwareMtk() && RequestBuilderHelper.ModeContext.PREVIEW == modeContext) {
                    addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
                } else {
                    addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
                    addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.VIDEO);
                }
            }
        } else {
            if (Util.isHardwareMtk() && RequestBuilderHelper.ModeContext.PREVIEW == modeContext) {
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
            } else {
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);
                addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.VIDEO);
            }
        }

        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
        RequestBuilderHelper.setZoom(modeContext, fsmContext, requestWrapper.mCameraId,
                builder, shotType);
        RequestBuilderHelper.setFlashByTorch(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setVideoStabilization(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setEisMode(modeContext, fsmContext, requestWrapper.mCameraId, builder, shotType);
        setVideoFlip(requestWrapper.mCameraId, builder, recorderData);

        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                recorderData.mVideoFrameRateRecord);
        RequestBuilderHelper.setModParams(modeContext, fsmContext, requestWrapper.mCameraId,
                builder, shotType);
        RequestBuilderHelper.setCdsMode(modeContext, fsmContext, requestWrapper.mCameraId,
                builder, shotType);
        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }

    private void setSnapshotBuilder(RequestBuilderHelper.ModeContext modeContext, FsmContext fsmContext,
            RequestWrapper requestWrapper) {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;
        // The snapshot's capture record is looked up by the SEQ_ID stored in the video bundle and
        // must exist, since its orientation is read below.
        SequenceIdentifier sequenceId = fsmContext.getBundle(FsmContext.BundleType.VIDEO).getParcelable("SEQ_ID");
        CaptureRecord captureRecord = ImageCaptureManager
                .getCaptureRecord(sequenceId);
        ShotType shotType = ShotType.VIDEO_SNAPSHOT;

        // The CAPTURE target is added unless this is the master request under
        // isDualMonoOnlySlaved, which gets no target here.
        if (!SettingsHelper.isDualMonoOnlySlaved() || !requestWrapper.mIsMaster) {
            addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.CAPTURE);
        }
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT);

        // The snapshot uses the same FPS range as the recording requests, read from the captured
        // video data.
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                fsmContext.getCapturedVideoData()
                        .getMediaRecorderData().mVideoFrameRateRecord);
        // The tag is the same SequenceIdentifier used to look up the capture record above.
        builder.setTag(sequenceId);

        builder.set(CaptureRequest.JPEG_ORIENTATION, captureRecord.mOrientation);

        RequestBuilderHelper.setJpegThumbnailSize(modeContext, fsmContext,
                builder, shotType);
        RequestBuilderHelper.setJpegQuality(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setLocation(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setEdgeMode(modeContext, fsmContext, requestWrapper.mId, builder, shotType);
        RequestBuilderHelper.setNoiseReduction(modeContext, fsmContext, requestWrapper.mId,
                builder, shotType);
        RequestBuilderHelper.setZoom(modeContext, fsmContext, requestWrapper.mCameraId,
                builder, shotType);
        RequestBuilderHelper.setRoi(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setExposureCompensation(modeContext, fsmContext,
                builder, shotType);
        RequestBuilderHelper.setAELock(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setFlashByTorch(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setVideoStabilization(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setEisMode(modeContext, fsmContext, requestWrapper.mCameraId, builder, shotType);
        RequestBuilderHelper.setModParams(modeContext, fsmContext, requestWrapper.mCameraId,
                builder, shotType);
        RequestBuilderHelper.setCdsMode(modeContext, fsmContext, requestWrapper.mCameraId,
                builder, shotType);
        RequestBuilderHelper.set3DHdr(modeContext, fsmContext,requestWrapper.mCameraId,
                builder, shotType);
        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);
    }

    private Size getSnapshotSize(Size videoSize) {
        // The size is always derived for the current camera id, even when the snapshot surface
        // belongs to the back slave camera.
        return VideoHelper.getSnapshotSize(videoSize, SettingsManager.getCurrentCameraId());
    }

    /**
     * Only when the recorder orientation is exactly 180 is the flip key set to 3, with mVideoFlip
     * taken from setValue's result. Any other orientation writes 0 and sets mVideoFlip false. When
     * the custom key is null nothing changes.
     */
    private static void setVideoFlip(String cameraId, CaptureRequest.Builder builder,
                                     MediaRecorderData recorderData) {
        if (recorderData.mOrientation == 180) {
            if(CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY != null) {
                recorderData.mVideoFlip = CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY.setValue(cameraId, builder, 3);
            }
        } else {
            if(CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY != null) {
                CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY.setValue(cameraId, builder, 0);
                recorderData.mVideoFlip = false;
            }
        }
    }

    /**
     * @return true if 'Do Not Disturb' permission is required, false otherwise
     */
    private boolean isDNDPermissionRequired() {
        // All three conditions must hold before the notification manager is asked: Android P or
        // later, the first-time DND request flag still true, and the current display not the CLI.
        boolean isDNDPermissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (boolean) SettingsManager.get(SettingsManager.FIRST_TIME_REQUEST_DND_PERMISSION).getValue() &&
                !SettingsHelper.isCurrentDisplayCli();
        if (!isDNDPermissionNeeded) {
            return false;
        }

        NotificationManager notificationManager =
                (NotificationManager) CameraApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing notification manager is treated as not requiring the permission.
        return notificationManager != null
                && !notificationManager.isNotificationPolicyAccessGranted();
    }

    private boolean isAudioPermissionRequired() {
        return !PermissionsManager.getInstance()
                .getPermission(Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public boolean isPermissionRequired() {
        // Audio is checked first, so the DND check runs only when audio permission is already
        // granted.
        return isAudioPermissionRequired() ||
                isDNDPermissionRequired();
    }

    @Override
    public void setupPermissionsRequest(FsmContext fsmContext) {
        Bundle args = fsmContext.getBundle(FsmContext.BundleType.PERMISSIONS);

        // Audio takes priority: request code 4 for audio, else 5 for DND. If neither is needed no
        // code is written, but the callback is still installed.
        if (isAudioPermissionRequired()) {
            args.putInt("perm_request_code", 4);
        } else if(isDNDPermissionRequired()){
            args.putInt("perm_request_code", 5);
        }
        PermissionsManager.getInstance().setCallback(new PermissionsCallback(fsmContext));
    }

    /**
     * Turns the permission result into bundle entries and a trigger for the state machine it was
     * created with.
     */
    private static class PermissionsCallback implements PermissionsManager.PermissionResultCallback {
        private FsmContext mFsmContext;
        private static int FALLBACK_MODE;

        PermissionsCallback(FsmContext fsmContext) {
            mFsmContext = fsmContext;
        }

        @Override
        public void onPermissionRequestResult(Map<String, Boolean> permissionsResults) {
            Bundle permissionBundle = mFsmContext.getBundle(FsmContext.BundleType.PERMISSIONS);
            // Only the RECORD_AUDIO entry decides success; other entries in the result map are
            // ignored.
            boolean success = permissionsResults.get(Manifest.permission.RECORD_AUDIO);
            permissionBundle.putBoolean("PERMISSIONS_GRANTED", success);
            if (!success) {
                int currentMode = SettingsHelper.getCurrentMode();
                Bundle modeBundle = mFsmContext.getBundle(FsmContext.BundleType.MODE);
                // The mode switch direction depends on whether the current mode is on the right
                // page: RIGHT if so, otherwise LEFT.
                modeBundle.putSerializable("MODE_DIRECTION",
                        SettingsHelper.isRightPageMode(currentMode) ? Trigger.DragDirection.RIGHT
                                : Trigger.DragDirection.LEFT);
                // Only MODE_VIDEO_MONO also marks the use case as a mode switch and updates the
                // dual camera mode for FALLBACK_MODE.
                if (currentMode == SettingsManager.MODE_VIDEO_MONO) {
                    modeBundle.putSerializable("USE_CASE", Constants.UseCase.MODE_SWITCH);
                    SettingsManager.set(SettingsManager.DUAL_CAMERA_MODE,
                            SettingsHelper.getDualCameraModeByMode(FALLBACK_MODE));
                }
                modeBundle.putInt("MODE", FALLBACK_MODE);
                SettingsManager.set(SettingsManager.MODE, FALLBACK_MODE );
                mFsmContext.sendTrigger(new Trigger(Trigger.Event.PERMISSION_DENIED));
            } else{
                mFsmContext.sendTrigger(new Trigger(Trigger.Event.PERMISSION_RESULTS));
            }
        }
    }

    /**
     * Keeps the context and recorder data from onCreateSessionSurfaces until the recorder prepare
     * callback reads them.
     */
    private static class CreateSurfaceHolder {
        final FsmContext mFsmContext;
        final MediaRecorderData mData;

        private CreateSurfaceHolder(FsmContext fsmContext, MediaRecorderData data) {
            mFsmContext = fsmContext;
            mData = data;
        }
    }

    /**
     * Requires mHolder to be non-null. It deletes the file at the video bundle's FILE_PATH unless
     * in video service mode or the path is null.
     */
    private void removeFile() {
        CreateSurfaceHolder dataHolder = mHolder;
        Uri uri = dataHolder.mFsmContext.getBundle(FsmContext.BundleType.VIDEO).getParcelable("FILE_PATH");
        if (!SettingsHelper.isVideoServiceMode() && Objects.nonNull(uri)) {
            Storage.removeFile(uri);
        }
    }

    private final RecorderPrepareListener mRecorderPrepareListener = new RecorderPrepareListener() {
        @Override
        public void onComplete(Surface surface) {
            CreateSurfaceHolder dataHolder = mHolder;
            // A null holder means no prepare is pending, so a callback arriving after the holder
            // was cleared does nothing.
            if (dataHolder == null) {
                return;
            } else {
                removeFile();
            }
            // The video surface is registered for the back slave camera under
            // isDualMonoOnlySlaved, otherwise for the current camera, matching the key chosen in
            // onSurfaceKeysRequired.
            String cameraId = SettingsHelper.isDualMonoOnlySlaved() ?
                    SettingsManager.getBackSlaveCamera() : SettingsManager.getCurrentCameraId();
            dataHolder.mFsmContext.sendTrigger(
                    new Trigger(Trigger.Event.SET_SURFACE,
                            new SurfaceManager.SurfaceHolder(cameraId, SurfaceManager.SurfaceType.VIDEO,
                                    surface, dataHolder.mData.mVideoFrameSize, ImageFormat.UNKNOWN)));
            // Clearing the holder lets the next onCreateSessionSurfaces create a new one and makes
            // repeated callbacks no-ops.
            mHolder = null;
        }

        @Override
        public void onError(Exception e) {
            CreateSurfaceHolder dataHolder = mHolder;
            if (dataHolder == null) {
                return;
            } else {
                removeFile();
            }
            // A prepare failure is reported as a plain ERROR trigger without a message bundle,
            // unlike getErrorStreamRequest.
            dataHolder.mFsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
            mHolder = null;
        }
    };
}
