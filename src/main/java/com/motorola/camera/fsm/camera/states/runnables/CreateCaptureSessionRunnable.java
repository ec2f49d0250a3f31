/*
 * Creates the capture sessions for the current mode and waits until every requested camera has
 * reported. run() sets up the master camera session and, on dual-camera setups, the slave one;
 * each setupSession registers a pending listener, gathers surfaces, session parameters, MCF
 * preview and reprocess input settings, and calls CameraService.createCameraSession. Configuration
 * results and device errors end in checkComplete, which fires CREATE_CAMERA_SESSION_COMPLETE or
 * ERROR once none is pending. The session listener also forwards MCF callbacks to the sub-state
 * machines, and onSessionClosed tears down MCF streams, state and surfaces.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CreateCaptureSessionCallable;
import com.motorola.camera.device.callables.CreateCaptureSessionListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfBestShotVideo;
import com.motorola.camera.mcf.McfCallbackAIScene;
import com.motorola.camera.mcf.McfCallbackAutoCapture;
import com.motorola.camera.mcf.McfCallbackModelLoadComplete;
import com.motorola.camera.mcf.McfCallbackModelResults;
import com.motorola.camera.mcf.McfPreview;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.mcf.McfSceneProp;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CreateCaptureSessionRunnable extends CameraRunnable {
    private static final String TAG = CreateCaptureSessionRunnable.class.getSimpleName();

    /**
     * Passed to ToastFeature as its length for the depth status 1 warning; the other warnings use
     * plain toasts.
     */
    private static final int TOAST_LENGTH_LENS_COVERED = 3500;

    /**
     * Cameras whose session result is still pending, keyed by id; setupSession adds entries,
     * checkComplete removes them, and an empty map means every requested session has reported.
     */
    private final Map<String, CreateCaptureSessionCameraListener> mCameraListeners =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * A single instance serves every camera; each callback carries the camera id so checkComplete
     * can tell the cameras apart.
     */
    private final CreateCaptureSessionListener mCreateCaptureSessionListener =
            new CreateCaptureSessionListener() {
        @Override
        public void onConfigured(String cameraId, boolean reproc, Surface inputSurface) {
            if (Util.DEBUG) {
                Log.d(TAG, "onConfigured cameraId:" + cameraId);
            }
            // Marked OPEN before checkComplete runs, so the final allCameraSessionsOpened check
            // includes this camera.
            CameraService.getCameraStateManager().setCameraSession(cameraId, CameraStateManager.Status.OPEN);

            // The reprocess writer gets the session's input surface only for reprocessing sessions
            // and only while the camera activity is started.
            if (reproc && CameraApp.getInstance().isCameraActivityStarted()) {
                ImageCaptureManager.setupReprocSurfaceWriter(inputSurface, cameraId);
            }

            // A failure to bind is only logged; the session still counts as configured.
            try {
                CameraApp.getInstance().getJmsInterface().startAndBindJMSAsync();
            } catch (Exception e) {
                Log.e(TAG, "Not able to bind to JMS service");
            }
            checkComplete(cameraId);
        }

        @Override
        public void onConfigureFailed(String cameraId) {
            if (Util.DEBUG) {
                Log.d(TAG, "onConfigureFailed cameraId:" + cameraId);
            }
            // Recording CLOSE lets checkComplete see that this camera did not open when the last
            // pending camera reports.
            CameraService.getCameraStateManager().setCameraSession(cameraId, CameraStateManager.Status.CLOSE);

            checkComplete(cameraId);
        }

        @Override
        public void onClosed(String cameraId) {
            onSessionClosed(cameraId, getFsmContext());
        }

        @Override
        public void onMcfSceneMode(@NonNull Mcf.SceneMode sceneMode) {
            ((McfStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF)).onSceneMode(sceneMode, getFsmContext());
        }

        @Override
        public void onSceneProperties(@NonNull McfSceneProp sceneProperties) {
            ((McfStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF)).onSceneProperties(sceneProperties);
        }

        @Override
        public void onAuxiliaryData(@NonNull McfAuxiliaryData data) {
            ((McfStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF)).onAuxiliaryData(data);
        }

        @Override
        public void onBestShotVideoTrigger(@NonNull McfBestShotVideo bestShotVideo) {
            if(Util.DEBUG) Log.d(TAG, "onBestShotVideoTrigger: " + bestShotVideo);

            ((McfStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF)).onBestShotVideoTrigger(bestShotVideo);
        }

        @Override
        public void onRealTimeDepthStatus(@NonNull McfRtDepthStatus RtDepthStatus) {
            if(Util.DEBUG) Log.d(TAG, "onRealTimeDepthStatus: " + RtDepthStatus);

            McfStateMachine mcfSubStateMachine = (McfStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF);

            // store the Realtime Bokeh state in settings
            int rtBokehDepthState = RtDepthStatus.getStatus();
            // Stored before the toast check, so the setting holds the latest status even when no
            // warning is shown.
            SettingsManager.set(SettingsManager.RTBOKEH_STATES, rtBokehDepthState);
            final boolean isFirstTimeUseDepthPhoto = SettingsManager.get(
                    SettingsManager.FIRST_TIME_USE_DEPTH_PHOTO).getValue();
            final boolean isFirstTimeUseBokehPhoto = SettingsManager.get(
                    SettingsManager.FIRST_TIME_USE_SINGLE_BOKEH_PHOTO).getValue();
            // Warnings appear only when depth or single bokeh is selected and that feature's
            // first-time flag is false, the mode slider is not at another mode, and the menu mode
            // is not 1000.
            if (((SettingsHelper.isDepthSelected() && !isFirstTimeUseDepthPhoto) ||
                    (SettingsHelper.isSingleBokehSelected() && !isFirstTimeUseBokehPhoto)) &&
                    !SettingsHelper.isModeSliderAtOtherMode() &&
                    SettingsHelper.getMenuMode() != 1000) {
                // Status 1 shows a ToastFeature built with the lens-cover string and fixed length,
                // 2 to 7 each show a plain toast by string id, and any other value shows nothing.
                switch (rtBokehDepthState) {
                    case 1:
                        ToastUIComponent.ToastFeature feature =
                                new ToastUIComponent.ToastFeature(true, true,
                                        R.string.warning_lenses_cover,
                                        TOAST_LENGTH_LENS_COVERED);
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, feature);
                        break;
                    case 2:
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.warning_too_dark);
                        break;
                    case 3:
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.warning_obj_too_far);
                        break;
                    case 4:
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.warning_obj_too_close);
                        break;
                    case 5:
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                                R.string.warning_bad_scene);
                        break;
                    case 6:
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                                R.string.warning_unknown);
                        break;
                    case 7:
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                                R.string.warning_no_face_detected);
                        break;
                }
            }

            // Forwarded whether or not a toast was shown.
            mcfSubStateMachine.onRealTimeDepthStatus(RtDepthStatus);
        }

        @Override
        public void onModelResults(@NonNull McfCallbackModelResults modelResults) {
            if(Util.VERBOSE) Log.d(TAG, "onModelResults: " + modelResults);

            ((McfMlStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF_ML)).onModelResults(modelResults);
        }

        @Override
        public void onModelLoadComplete(@NonNull McfCallbackModelLoadComplete modelLoadComplete) {
            if (Util.DEBUG) Log.d(TAG, "onModelLoadComplete: " + modelLoadComplete);

            ((McfMlStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF_ML)).onModelLoadComplete(modelLoadComplete);
        }

        @Override
        public void onAutoCapture(@NonNull McfCallbackAutoCapture autoCapture) {
            if (Util.DEBUG) Log.d(TAG, "onAutoCapture: " + autoCapture);

            ((McfStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF)).onAutoCapture(autoCapture);
        }

        @Override
        public void onAIScene(@NonNull McfCallbackAIScene aiScene) {
            if (Util.DEBUG) Log.d(TAG, "onAIScene: " + aiScene);
            ((McfStateMachine) getFsmContext().getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF)).onAIScene(aiScene);
        }
    };

    @Override
    public void run(StateKey from, final FsmContext fsmContext, Object obj) {
        super.run(from, fsmContext, obj);
        // Drops entries left from an earlier run, so checkComplete counts only the cameras
        // requested now.
        mCameraListeners.clear();
        // As written, setupSession always returns true, so the slave setup always follows.
        if (!setupMasterSession(fsmContext)) {
            return;
        }
        setupSlaveSession(fsmContext);
    }

    /* package */ static void onSessionClosed(String cameraId, FsmContext fsmContext) {
        // With error_retry set, the close is ignored entirely: no MCF teardown, state change or
        // trigger.
        if (fsmContext.getBundle(FsmContext.BundleType.ERROR_RETRY).getBoolean("error_retry")) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onClosed cameraId:" + cameraId);
        }

        if (Mcf.isInitialized()) {
            McfPreview.PreviewChanType previewChan;
            // Mono cameras, and the aux Bayer camera on dual setups, use the mono channel; every
            // other camera uses the color channel.
            if (SettingsHelper.isMonoCamera(cameraId) ||
                    (SettingsHelper.isDualCamera() && SettingsHelper.isAuxBayerCamera(cameraId))) {
                previewChan = McfPreview.PreviewChanType.MCF_MONO_0;
            } else {
                previewChan = McfPreview.PreviewChanType.MCF_COLOR_0;
            }
            // Skips closing only the mono channel of a mono camera in dual-fusion mode; e.g. a
            // color camera always closes MCF_COLOR_0, and an aux Bayer camera that is not mono
            // closes MCF_MONO_0.
            if (previewChan == McfPreview.PreviewChanType.MCF_COLOR_0 ||
                    (!SettingsHelper.isDualFusionMode() || !SettingsHelper.isMonoCamera(cameraId))) {
                Mcf.closePreview(previewChan);
            }

            if (SettingsHelper.isDualLogicalCamera()) {
                // close Mono preview in DUAL_LOGICAL_CAM
                Mcf.closePreview(McfPreview.PreviewChanType.MCF_MONO_0);
            }

            PhotoMode.closeMcfStream(cameraId);
            Mcf.closeReprocess(cameraId);

            fsmContext.getSurfaceManager().removeFullYuvSurface(cameraId);
        }

        // A QCFA shot completes the close at once, before the state manager updates and reprocess
        // writer cleanup below.
        if (fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT)
                .getBoolean("QCFA_SHOT")) {
            fsmContext.sendTrigger(new Trigger(Trigger.Event.CLOSE_SESSION_COMPLETE));
            return;
        }

        CameraStateManager stateManager = CameraService.getCameraStateManager();
        // A second close callback for the same camera returns here, so the later steps and the
        // trigger run once per close.
        if (CameraStateManager.Status.CLOSE == stateManager.getCameraSession(cameraId)) {
            // session already closed, ignore it
            return;
        }
        // Stops preview, unlinks the camera and marks its session CLOSE before the all-closed
        // check below can count it.
        stateManager.setPreviewStatus(cameraId, CameraStateManager.StreamStatus.STOPPED);
        stateManager.setLinked(cameraId, false);
        stateManager.setCameraSession(cameraId, CameraStateManager.Status.CLOSE);
        ImageCaptureManager.closeReprocWriter(cameraId);

        // Shared teardown waits for the last session: sub-state machines are reset, the mode
        // closes its session surfaces before the surface manager clears them, then
        // CLOSE_SESSION_COMPLETE is sent.
        if (stateManager.allCameraSessionsClosed()) {
            for (final SubStateMachine subStateMachine : fsmContext.getSubStateMachines()) {
                subStateMachine.resetState();
            }
            fsmContext.getModeSetup().closeSessionSurfaces(fsmContext);

            fsmContext.getSurfaceManager().clearSurfaces();
            fsmContext.sendTrigger(new Trigger(Trigger.Event.CLOSE_SESSION_COMPLETE));
        }
    }

    /**
     * setup master session
     * @param fsmContext the fsm context
     * @return true once the session creation has been requested
     */
    private boolean setupMasterSession(FsmContext fsmContext) {
        // The master session uses the current camera, treats slow-motion video as the special
        // mode, and turns MCF off when the dual setup is mono-only slaved.
        final String cameraId = SettingsManager.getCurrentCameraId();
        final boolean isSpecialMode = SettingsManager.MODE_VIDEO_SLOW_MO == SettingsHelper.getCurrentMode();
        final boolean useMcf = SettingsHelper.isMcfSupportedByCurrentMode()
                && !SettingsHelper.isDualMonoOnlySlaved();
        return setupSession(fsmContext, cameraId, isSpecialMode, useMcf);
    }

    /**
     * setup slave session
     * @param fsmContext the fsm context
     * @return true if success (or camera unused)
     */
    private boolean setupSlaveSession(FsmContext fsmContext) {
        // On dual camera the slave gets its own session with MCF following the mode and no special
        // mode.
        if (SettingsHelper.isDualCamera()) {
            final String cameraId = SettingsManager.getBackSlaveCamera();
            return setupSession(fsmContext, cameraId, false, SettingsHelper.isMcfSupportedByCurrentMode());
        }
        // Otherwise, on a back camera that supports dual, the slave's session is marked UNUSED
        // unless its open status is already UNUSED.
        if (SettingsHelper.isDualCameraSupported() && SettingsHelper.isCurrentBackCamera()) {
            CameraStateManager stateManager = CameraService.getCameraStateManager();
            final String cameraId = SettingsManager.getBackSlaveCamera();
            if (stateManager.getCameraOpen(cameraId) != CameraStateManager.Status.UNUSED) {
                stateManager.setCameraSession(cameraId, CameraStateManager.Status.UNUSED);
            }
        }
        return true;
    }

    private boolean setupSession(FsmContext fsmContext, String cameraId, boolean isSpecialMode, boolean useMcf) {
        // Starts as CLOSE, so it becomes OPEN only when onConfigured reports.
        CameraService.getCameraStateManager().setCameraSession(cameraId, CameraStateManager.Status.CLOSE);
        if (Util.DEBUG) {
            Log.d(TAG, "setupSession cameraId:" + cameraId);
        }

        CreateCaptureSessionCameraListener cameraListener = new CreateCaptureSessionCameraListener(cameraId);
        // Registered before the session is requested, so whichever callback reports finds this
        // entry and removes it.
        mCameraListeners.put(cameraId, cameraListener);

        // Don't pass sessionParameters if they can't be supported.
        CaptureRequest sessionParameters = null;
        // Session parameters stay null when the camera lists no session keys or the mode has no
        // preview builders.
        if ((SettingsHelper.getAvailableSessionKeys(cameraId) == null)
                || fsmContext.getModeSetup().isEmptyPreviewBuilders()) {
            // do nothing
        } else {
            boolean primaryCameraSession = true;
            // the slave camera session of a dual camera uses a different builder
            if (SettingsHelper.isDualCamera()) {
                final String slaveCameraId = SettingsManager.getBackSlaveCamera();
                if (slaveCameraId != null && Objects.equals(slaveCameraId, cameraId)) {
                    primaryCameraSession = false;
                }
            }
            // e.g. on dual camera with cameraId equal to the back slave id the type is 6; in every
            // other case it is 1.
            final int builderType = primaryCameraSession ? 1 : 6;
            if (Util.DEBUG) {
                Log.d(TAG, "setupSession builderType:" + builderType);
            }
            final CaptureRequest.Builder builder = getFsmContext().getModeSetup().getBuilder(builderType);
            // A failed vendor tag write is only logged; the parameters are still built from the
            // builder.
            if (!CustomKeyHelper.ISMOTCAMERA_KEY.setValue(cameraId, builder, (byte) 1)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Could not set IsMotCamera2 vendor tag");
                }
            }
            sessionParameters = builder.build();
        }

        // A one-element array lets getOutputConfigurations report the flag back alongside the
        // list.
        boolean[] hasPhysicalIds = new boolean[1];
        final List<OutputConfiguration> outputConfigurations = getOutputConfigurations(cameraId, hasPhysicalIds);
        // Session parameters also raise the flag, so the last createCameraSession argument is true
        // when there are physical ids or session parameters.
        hasPhysicalIds[0] |= (sessionParameters != null);

        CameraService.createCameraSession(cameraId, sessionParameters, outputConfigurations, cameraListener,
                getMcfPreviewConfig(cameraId, useMcf), getReprocInputConfiguration(cameraId),
                mCreateCaptureSessionListener, fsmContext.getHandler(), isSpecialMode,
                hasPhysicalIds[0]);

        return true;
    }

    /**
     * get the list of OutputConfiguration (surfaces) used when creating a capture session
     * @param cameraId the camera whose surfaces are used
     * @param hasPhysicalIds set true if any surface has a physical id
     * @return the output configurations
     */
    private List<OutputConfiguration> getOutputConfigurations(String cameraId, boolean[] hasPhysicalIds) {
        final List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        // Reset first, so the flag reflects only the surfaces added below.
        hasPhysicalIds[0] = false;

        final Collection<SurfaceManager.SurfaceKey> requiredSurfaceKeys = getFsmContext().getModeSetup()
                .getAllRequiredSurfaceKeys();
        for (final SurfaceManager.SurfaceKey surfaceKey : requiredSurfaceKeys) {
            // Only surfaces of this camera are used; a required surface that is still null is
            // skipped, so the session gets fewer outputs instead of failing.
            if (Objects.equals(surfaceKey.getCameraId(), cameraId)) {
                final Surface surface = getFsmContext().getSurfaceManager().getSurface(surfaceKey);
                if (surface == null) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Required " + surfaceKey + " is null");
                    }
                    continue;
                }
                if (Util.DEBUG) {
                    Log.d(TAG, "cameraId:" + cameraId + " surfaceKey:" + surfaceKey
                            + " surface:" + surface);
                }
                final OutputConfiguration outputConfiguration = new OutputConfiguration(surface);
                String physicalCameraId = surfaceKey.getPhysicalCameraId();
                if (physicalCameraId != null) {
                    // The physical id is set only on Android P and later, but the flag is raised
                    // on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        outputConfiguration.setPhysicalCameraId(physicalCameraId);
                    }
                    hasPhysicalIds[0] = true;
                }
                outputConfigurations.add(outputConfiguration);
            }
        }
        return outputConfigurations;
    }

    private InputConfiguration getReprocInputConfiguration(String cameraId) {
        InputConfiguration reprocInputConfig = null;
        if (SettingsHelper.isReprocessingSupportedByCurrentMode()) {
            String inputCameraId;
            // Dual logical cameras size the reprocess input from the main physical camera, not the
            // logical id.
            if (SettingsHelper.isDualLogicalCamera()) {
                // Use main physical cameraId for Dual_Logical_Cam
                inputCameraId = SettingsHelper.getMainPhysicalCameraId();
            } else {
                inputCameraId = cameraId;
            }
            final Size inputSize = SettingsHelper.getYuvImageSize(inputCameraId, false);
            // With no YUV size, ERROR is sent and null is returned, so createCameraSession
            // receives no input configuration.
            if (inputSize == null) {
                Log.w(TAG, "No input sizes defined!");
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
                return null;
            }
            reprocInputConfig = new InputConfiguration(inputSize.getWidth(), inputSize.getHeight(),
                    ImageFormat.YUV_420_888);
        } else if (SettingsHelper.isQcfaMode() &&
                SettingsHelper.isQcfaSession(2)) {
            final Size size = SettingsHelper.getQcfaSize();
            reprocInputConfig = new InputConfiguration(size.getWidth(), size.getHeight(),
                    ImageFormat.RAW_SENSOR);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "reprocInputConfig=" + reprocInputConfig);
        }
        return reprocInputConfig;
    }

    private CreateCaptureSessionCallable.McfPreviewConfig getMcfPreviewConfig(String cameraId, boolean useMcf) {
        // The size comes from the global preview size setting, whichever camera is being
        // configured.
        Size mcfSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        CreateCaptureSessionCallable.McfPreviewConfig mcfPreviewConfig = new CreateCaptureSessionCallable.McfPreviewConfig();
        // MCF is turned off for a mono camera in dual-fusion mode even when the caller asks for
        // it.
        mcfPreviewConfig.mUseMcf = (useMcf &&
                (!SettingsHelper.isDualFusionMode() || !SettingsHelper.isMonoCamera(cameraId)));
        mcfPreviewConfig.mWidth = mcfSize.getWidth();
        mcfPreviewConfig.mHeight = mcfSize.getHeight();
        mcfPreviewConfig.mFormat = ImageFormat.YUV_420_888;
        return mcfPreviewConfig;
    }

    private void checkComplete(String cameraId) {
        // Called once per camera by whichever callback reports first: configured, configure failed
        // or device error.
        mCameraListeners.remove(cameraId);
        if (mCameraListeners.isEmpty()) {
            // The trigger is sent only when the last pending camera reports, and success needs
            // every session open.
            if (CameraService.getCameraStateManager().allCameraSessionsOpened()) {
                getFsmContext().sendTrigger(
                        new Trigger(Trigger.Event.CREATE_CAMERA_SESSION_COMPLETE));
            } else {
                getFsmContext().sendTrigger(
                        new Trigger(Trigger.Event.ERROR, getState()));
            }
        }
    }

    /**
     * Device listener for one camera; success reaches checkComplete through onConfigured, so
     * onComplete does nothing.
     */
    private class CreateCaptureSessionCameraListener implements CameraListener {
        private final String mCameraId;

        CreateCaptureSessionCameraListener(String cameraId) {
            mCameraId = cameraId;
        }

        @Override
        public void onComplete(Void param) {
        }

        @Override
        public void onError(Exception e) {
            if (Util.DEBUG) {
                Log.d(TAG, "onError mCameraId:" + mCameraId);
            }
            // A device error marks the session CLOSE and counts as this camera's report, so the
            // run can still finish with ERROR.
            CameraService.getCameraStateManager().setCameraSession(mCameraId, CameraStateManager.Status.CLOSE);

            checkComplete(mCameraId);
        }
    }
}
