/*
 * Submits one capture with the mode's CAPTURE_IMAGE_REPROC_REQUEST builder and turns its outcome
 * into triggers. run fetches the builder, calls ImageCaptureManager.passRawImageToHAL() and then
 * submits the capture. A completed capture sends QCFA_SHOT_COMPLETE; a failed capture or a failed
 * submission sends ERROR with no state attached.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

public class QcfaCaptureImageRunnable extends CameraRunnable implements CameraListener
{
    /**
     * Per-capture callbacks; only completion and failure send triggers.
     */
    private CaptureRequestListener mCaptureRequestListener = new CaptureRequestListener()
    {
        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp)
        {
            // nothing for now
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult)
        {
            // nothing for now
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result)
        {
            // Failed captures send ERROR from onCaptureFailed; lost buffers send nothing from here.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.QCFA_SHOT_COMPLETE));
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber)
        {
            // nothing for now
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId)
        {
            // nothing for now
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure)
        {
            // ERROR here carries no state, unlike the panorama runnables.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
        }

        @Override
        public void onCaptureBufferLost(CaptureRequest request, Surface target, long frameNumber)
        {
            // nothing for now
        }
    };

    @Override
    public void run(StateKey sourceState, FsmContext fsmContext, Object payload)
    {
        super.run(sourceState, fsmContext, payload);

        // The builder is fetched and the raw image handed over before the capture is submitted.
        CaptureRequest.Builder builder = fsmContext.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REPROC_REQUEST);
        ImageCaptureManager.passRawImageToHAL();

        // this receives onComplete/onError for the submission, and the listener receives the
        // capture's callbacks.
        CameraService.capture(SettingsManager.getCurrentCameraId(),
                builder.build(),
                this,
                mCaptureRequestListener,
                fsmContext.getHandler());
    }

    @Override
    public void onError(Exception e)
    {
        // A failed submission moves the state machine to ERROR.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
    }

    @Override
    public void onComplete(Void value)
    {
        // nothing
    }
}
