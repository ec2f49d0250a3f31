/*
 * Starts a camera session by choosing a camera id, recording it as current, and opening one
 * camera, or two on dual-camera devices. Before opening, `run` clears the shared
 * `CameraStateManager` and resets every sub state machine. It then enters each camera there as
 * CLOSE with a master flag before calling `openCamera`. Results come back through
 * `mOpenCameraListener`, which updates the same state manager per camera id. That listener sends
 * OPEN_COMPLETE only when `allCamerasOpen` holds and CLOSE_CAMERA_COMPLETE only when
 * `allCamerasClosed` holds. Each opened camera is registered with the foreground service manager
 * under "camera:" plus its id, and is removed on disconnect, error or close.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.OpenCameraListener;
import com.motorola.camera.device.exception.CameraExceptionWrapper;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.service.CameraForegroundServiceManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * Description: This {@link CameraRunnable} will open the requested camera in
 * the {@link FsmContext}'s bundle.
 */
public class OpenCameraRunnable extends CameraRunnable implements CameraListener {
    private static final String TAG = OpenCameraRunnable.class.getSimpleName();
    /**
     * Prefix for the foreground-service key, so camera id "0" is tracked as "camera:0"; the same
     * key is added in onOpened and removed in onDisconnected, onError and onClosed.
     */
    private static final String CAMERA_NAME = "camera:";

    @Override
    public void run(StateKey state, FsmContext context, Object bundle) {
        super.run(state, context, bundle);
        String cameraId;

        CameraStateManager csm = CameraService.getCameraStateManager();
        // Cleared before any camera is registered, so open or close status left from an earlier
        // session is not mixed into this one.
        csm.clear();

        Bundle modeBundle = context.getBundle(FsmContext.BundleType.MODE);
        // Reference comparison on an enum constant, so only the MODE_SWITCH use case sets this
        // flag.
        boolean isModeSwitch = modeBundle.getSerializable("USE_CASE") == Constants.UseCase.MODE_SWITCH;

        // reset and save back physical type to backup
        if (isModeSwitch) {
            SettingsManager.set(SettingsManager.BACK_PHYSICAL_TYPE,
                        SettingsManager.CameraType.BACK.ordinal());
        }

        boolean switchingCameras = false;
        boolean isBackSwitch = false;
        if (SettingsHelper.isBackSwitchSupported()) {
            // The bundle's target id is used only when back switch is supported and the use case
            // is BACK_SWITCH; every other path reads the id from settings.
            switchingCameras = Constants.UseCase.BACK_SWITCH == modeBundle.getSerializable("USE_CASE");
            if (switchingCameras) {
                // Obtain the target camera id to switch to, rather than from quick setting.
                cameraId = modeBundle.getString("camera_id");
                isBackSwitch = true;
            } else {
                cameraId = SettingsManager.getCameraId();
            }
        } else {
            cameraId = SettingsManager.getCameraId();
        }

        // Overwrite input cameraId with the front camera id if this is a moto alexa launch.
        if (ModHelper.isMotoAlexaMod()) {
            cameraId = SettingsManager.getFrontCamera();
        }

        // The bundle lookup or the front-camera lookup can yield null; the id is then read from
        // settings again, and if that is also null the method returns without opening anything or
        // sending a trigger.
        if (cameraId == null) {
            cameraId = SettingsManager.getCameraId(); // Fail-safe backup
            if (cameraId == null) return; // Should never hit this
        }

        // Recorded before postCameraSettingsSetup and the slave id lookup below run.
        SettingsManager.setCurrentCamera(cameraId, isModeSwitch, isBackSwitch);

        // Perform any necessary post cameraId setup
        postCameraSettingsSetup(cameraId, isBackSwitch);

        // Since this is the begin of a camera session, we need to re-init
        // the states that are holding on UI state.
        for (SubStateMachine subFsm : context.getSubStateMachines()) {
            subFsm.resetState();
        }

        // Read on every device but only used when `isDualCamera` is true.
        String slaveCameraId = SettingsManager.getBackSlaveCamera();

        boolean opticalZoom = false;
        if (SettingsHelper.isDualCamera()) {
            // rotate masters if needed
            opticalZoom = SettingsHelper.isAuxMasterCamera(slaveCameraId);
            // With opticalZoom the two ids are swapped; for example, a current id "0" and slave
            // "2" become cameraId "2" and slaveCameraId "0".
            if (opticalZoom) {
                String previousCameraId = cameraId;
                cameraId = slaveCameraId; // aux camera
                slaveCameraId = previousCameraId;
            }
        }

        // Set the master state before opening the camera
        csm.setCameraOpen(cameraId, CameraStateManager.Status.CLOSE);
        // Master flags follow opticalZoom. When it is false, cameraId is master and the slave is
        // not. When it is true, the swapped-in aux id is opened first but marked non-master, and
        // the original id is marked master.
        csm.setMaster(cameraId, !opticalZoom);
        CameraService.openCamera(cameraId, this, mOpenCameraListener, context.getHandler());

        if (SettingsHelper.isDualCamera()) {
            // The second camera goes through the same register-then-open sequence with the same
            // listener, so OPEN_COMPLETE waits for both.
            csm.setCameraOpen(slaveCameraId, CameraStateManager.Status.CLOSE);
            csm.setMaster(slaveCameraId, opticalZoom);
            CameraService.openCamera(slaveCameraId, this, mOpenCameraListener,
                    context.getHandler());
        }
        if (isModeSwitch) { // Reset the MCF flag to false
            context.getBundle(FsmContext.BundleType.SESSION).putBoolean("MCF_PROCESSING", false);
        }
    }

    /**
     * Empty hook for subclasses, called after the current camera is set and before the sub state
     * machines are reset.
     */
    protected void postCameraSettingsSetup(String cameraId, boolean isBackSwitch) {
    }

    @Override
    public void onComplete(Void aVoid) {
        // No-op
    }

    @Override
    public void onError(Exception e) {
        // Failures raised by the open call itself are wrapped with the current state and sent as
        // an ERROR trigger.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR,
                new CameraExceptionWrapper(getState(), e, null, -1)));
    }

    private final OpenCameraListener mOpenCameraListener = new OpenCameraListener() {
        @Override
        public void onOpened(String cameraId) {
            CameraStateManager csm = CameraService.getCameraStateManager();
            // On dual-camera devices the first onOpened only marks its camera OPEN; the trigger is
            // sent on whichever call finds every camera open.
            csm.setCameraOpen(cameraId, CameraStateManager.Status.OPEN);
            CameraForegroundServiceManager.add(CAMERA_NAME + cameraId);
            if (csm.allCamerasOpen()) {
                getFsmContext().sendTrigger(
                    new Trigger(Trigger.Event.OPEN_COMPLETE, null));
            }

            // Runs on every onOpened, so with two cameras endKpiRecord is called twice.
            if (Util.KPI) {
                CameraKpi kpi = CameraApp.getInstance().getCameraKpi();
                kpi.endKpiRecord(CameraKpi.KPI.START_TO_HAL_OPEN);
            }
        }

        @Override
        public void onDisconnected(String cameraId) {
            CameraStateManager csm = CameraService.getCameraStateManager();
            // A disconnect of any one camera marks the session closed and preview stopped for
            // every open camera; the open status itself is left as is.
            for (String id : csm.getOpenCameraIds()){
                csm.setCameraSession(id, CameraStateManager.Status.CLOSE);
                csm.setPreviewStatus(id, CameraStateManager.StreamStatus.STOPPED);
            }

            getFsmContext().sendTrigger(
                new Trigger(Trigger.Event.CAMERA_DISCONNECTED, cameraId));
            CameraForegroundServiceManager.remove(CAMERA_NAME + cameraId);
        }

        @Override
        public void onError(String cameraId, int error) {
            CameraStateManager csm = CameraService.getCameraStateManager();
            // Session and preview are reset only if this camera had reached OPEN; the foreground
            // key is removed and the ERROR trigger is sent in every case.
            if (csm.getCameraOpen(cameraId) == CameraStateManager.Status.OPEN) {
                csm.setCameraSession(cameraId, CameraStateManager.Status.CLOSE);
                csm.setPreviewStatus(cameraId, CameraStateManager.StreamStatus.STOPPED);
            }
            CameraForegroundServiceManager.remove(CAMERA_NAME + cameraId);

            Bundle bundle = new Bundle();
            // Unlike onError(Exception), this path sends a plain bundle flagged as an open error
            // instead of an exception wrapper.
            bundle.putBoolean("OPEN_CAMERA_ERROR", true);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, bundle));
        }

        @Override
        public void onClosed(String cameraId) {
            CameraStateManager csm = CameraService.getCameraStateManager();
            csm.setCameraOpen(cameraId, CameraStateManager.Status.CLOSE);
            CameraForegroundServiceManager.remove(CAMERA_NAME + cameraId);
            // Only after the last camera closes is the state manager cleared and the sub state
            // machines reset; CLOSE_CAMERA_COMPLETE is sent after that.
            if (csm.allCamerasClosed()) {
                csm.clear();

                // Reset the sub state machines state while closing camera
                getFsmContext().getSubStateMachines().forEach((subFsm) -> subFsm.resetState());
                getFsmContext().sendTrigger(new Trigger(
                        Trigger.Event.CLOSE_CAMERA_COMPLETE, null));
            }
        }
    };
}
