/*
 * Sends a single one-shot preview capture with face detection disabled, then re-enables detection
 * on the same builder and fires CAPTURE_COMPLETE with the original event data. A capture failure
 * reported through the CameraListener fires ERROR for the current state instead.
 */
package com.motorola.camera.fsm.camera.states.runnables;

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

public class ModeClearFacesRunnable extends CameraRunnable implements CameraListener{

    /**
     * Does nothing; progress is signalled only from onCaptureCompleted below.
     */
    @Override
    public void onComplete(Void Void) {

    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object eventData) {
        super.run(stateKey, fsmContext, eventData);

        // The builder comes from the mode setup and is changed in place; build() snapshots the
        // disabled state before detection is re-enabled.
        final CaptureRequest.Builder builder = fsmContext.getModeSetup().getBuilder(RequestBuilders.ONESHOT_PREVIEW_REQUEST);
        final FaceDetectStateMachine fdSm = (FaceDetectStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT);

        fdSm.disableFaceDetection(builder);

        CameraService.capture(SettingsManager.getCurrentCameraId(),
                builder.build(),
                this,
                new CaptureRequestAdapter() {
                    @Override
                    public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
                        // Re-enabling on the same builder object restores it for later requests;
                        // the eventData given to run is forwarded unchanged.
                        fdSm.enableFaceDetection(builder);
                        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE, eventData));
                    }
                },
                fsmContext.getHandler());
    }
}
