/*
 * Closes every open camera, either as a standalone FSM runnable or through the static helper that
 * CloseAppRunnable also calls. The listener callbacks cancel background capture records, and
 * errors additionally send an ERROR trigger with the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.mcf.Mcf;

import java.util.Collections;
import java.util.List;

public class CloseCameraRunnable extends CameraRunnable implements CameraListener {
    private static final String TAG = CloseCameraRunnable.class.getSimpleName();

    @Override
    public void run(StateKey previousState, FsmContext fsmContext, Object args) {
        super.run(previousState, fsmContext, args);
        closeAllCameras(fsmContext, this);
    }

    @Override
    public void onComplete(Void result) {
        CaptureRecord.cancelCapturesInBgQueue();
    }

    @Override
    public void onError(Exception e) {
        CaptureRecord.cancelCapturesInBgQueue();
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    /**
     * Surfaces and mode builders are cleared first. If MCF is running, its ML part and streams are
     * closed and MCF is stopped before any camera. Cameras are closed in the reverse of the order
     * getOpenCameraIds returns, each close reporting to the given listener on the FSM handler.
     */
    static void closeAllCameras(FsmContext fsmContext, CameraListener listener) {
        fsmContext.getSurfaceManager().clearSurfaces();
        fsmContext.clearModesBuilders();

        if (Mcf.isStarted()) {
            PhotoMode.closeMcfMl(fsmContext);
            PhotoMode.closeMcfStreams();
            Mcf.stop();
        }

        // close the open cameras in reverse order
        CameraStateManager stateManager = CameraService.getCameraStateManager();
        List<String> cameraIds = stateManager.getOpenCameraIds();
        Collections.reverse(cameraIds);
        for (String cameraId : cameraIds) {
            CameraService.closeCamera(cameraId, listener, fsmContext.getHandler());
        }
    }
}
