/*
 * Works on the mode's one-shot preview builder and changes it only around a single build. The
 * capture is built with face detection off and the AF trigger set to cancel. Afterwards the
 * builder's face detection is re-enabled and its AF trigger is cleared. Results arrive on the
 * context handler through the adapter. onError of the CameraListener also sends ERROR with the
 * current state, and onComplete does nothing.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestAdapter;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.settings.SettingsManager;

/**
 * Sends a single capture with face detection disabled and the AF trigger cancelled,
 * then restores face detection on the builder. CAPTURE_COMPLETE is sent once the
 * capture completes, ERROR if it fails.
 */
public class SingleShotClearFacesRunnable extends CameraRunnable {
    @Override
    public void run(StateKey currentState, FsmContext fsmContext, Object data) {
        super.run(currentState, fsmContext, data);

        CaptureRequest.Builder request = fsmContext.getModeSetup().getBuilder(RequestBuilders.ONESHOT_PREVIEW_REQUEST);
        FaceDetectStateMachine sub = (FaceDetectStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT);

        CameraListener callableListener = new CameraListener() {
            @Override
            public void onError(Exception e) {
                fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
            }

            @Override
            public void onComplete(Void v) {
                // Intentionally left blank
            }
        };

        CaptureRequestAdapter adapter = new CaptureRequestAdapter() {
            @Override
            public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
                // Only one request is issued with this adapter, so its single result is taken as
                // the capture being complete.
                fsmContext.sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
            }

            @Override
            public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {
                fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
            }
        };

        sub.disableFaceDetection(request);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

        // build() takes a snapshot of the builder, so the restoring changes below don't alter the
        // request already submitted.
        CameraService.capture(SettingsManager.getCurrentCameraId(), request.build(), callableListener, adapter, fsmContext.getHandler());
        sub.enableFaceDetection(request);

        // Clears the AF trigger so requests built later from this builder don't repeat the cancel.
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
    }
}
