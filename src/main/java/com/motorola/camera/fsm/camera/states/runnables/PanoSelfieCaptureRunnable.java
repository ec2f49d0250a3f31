/*
 * Gives haptic feedback and submits one still capture for the selfie panorama. run vibrates for
 * VIBRATE_LENGTH and then captures with the mode's CAPTURE_IMAGE_REQUEST builder. Only errors act:
 * a failed capture or a failed submission sends ERROR with the current state, and a completed
 * capture sends nothing from here.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.content.Context;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

public class PanoSelfieCaptureRunnable extends CameraRunnable implements CameraListener
{
    private static final String TAG = PanoCaptureRequestRunnable.class.getSimpleName();

    /**
     * Vibration length in milliseconds, as Vibrator.vibrate(long) takes it.
     */
    private static final int VIBRATE_LENGTH = 200;

    /**
     * Per-capture callbacks; only failure sends a trigger.
     */
    private final CaptureRequestListener mCaptureRequestListener = new CaptureRequestListener()
    {
        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp)
        {
            // nothing
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult)
        {
            // nothing
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result)
        {
            // nothing
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber)
        {
            // nothing
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId)
        {
            // nothing
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure)
        {
            if (Util.DEBUG)
            {
                Log.d(TAG, "onCaptureFailed");
            }
            // ERROR carries the current state, like onError below.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }

        // A lost buffer is ignored and sends no trigger.
        @Override
        public void onCaptureBufferLost(CaptureRequest request, Surface target, long frameNumber)
        {
        }
    };

    @Override
    public void run(StateKey sourceState, FsmContext fsmContext, Object payload)
    {
        super.run(sourceState, fsmContext, payload);

        // trigger vibration immediately
        Vibrator vibrator = (Vibrator) CameraApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration starts before the capture is submitted, without waiting for its result.
        vibrator.vibrate(VIBRATE_LENGTH);

        // this receives onComplete/onError for the submission, and the listener receives the
        // capture's callbacks.
        CameraService.capture(SettingsManager.getCurrentCameraId(),
                fsmContext.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REQUEST).build(),
                this,
                mCaptureRequestListener,
                fsmContext.getHandler());
    }

    @Override
    public void onComplete(Void value)
    {
        // nothing
    }

    @Override
    public void onError(Exception e)
    {
        // A failed submission moves the state machine to ERROR with the current state.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }
}
