/*
 * Starts a repeating still-image capture request on the current camera and turns the camera's
 * callbacks into state-machine triggers. run stores the camera id and builds the capture-image
 * request from the mode setup. It then passes the request to CameraService, with this object as
 * the listener for the call and an inner listener for per-capture events. Started and completed
 * captures go to ImageCaptureManager, and a false return raises ERROR. Every completed capture
 * also sends CAPTURE_COMPLETE. A failed capture raises ERROR and stops the repeating request, at
 * most once per instance.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

/**
 * Sets up a Repeating Capture Request Runnable
 */
public class RepeatingCaptureRequestRunnable extends CameraRunnable implements CameraListener {
    /**
     * Log cat tag
     */
    private static final String TAG = RepeatingCaptureRequestRunnable.class.getSimpleName();

    /**
     * The Camera Id
     */
    private String mCameraId;

    /**
     * The listener
     */
    private final SetRepeatingRequestListener mSetRepeatingRequestListener =
            new SetRepeatingRequestListener() {
                /**
                 * Whether the repeating request has already been stopped
                 */
                private boolean mStopCalled;

                @Override
                public void onCaptureCompleted(CaptureRequest request,
                        TotalCaptureResult result) {
                    dumpCapture(request, result);
                    // A false return is reported as ERROR, but CAPTURE_COMPLETE below is still
                    // sent, so for that frame the machine receives ERROR first and then
                    // CAPTURE_COMPLETE.
                    if (!ImageCaptureManager.onCaptureCompleted(mCameraId, request, result)) {
                        getFsmContext()
                                .sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
                    }

                    getFsmContext().sendTrigger(
                            new Trigger(Trigger.Event.CAPTURE_COMPLETE));
                }

                @Override
                public void onCaptureStarted(CaptureRequest request, long timestamp) {
                    // A capture start sends no trigger when the capture manager accepts it; only a
                    // false return produces ERROR.
                    if (!ImageCaptureManager.onCaptureStarted(mCameraId, request, timestamp)) {
                        getFsmContext()
                                .sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
                    }
                }

                // Partial results, sequence completion and sequence aborts are ignored; only
                // start, completion and failure drive the state machine.
                @Override
                public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult) {

                }

                @Override
                public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {

                }

                @Override
                public void onCaptureSequenceAborted(int sequenceId) {

                }

                @Override
                public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {
                    if (Util.DEBUG) Log.d(TAG, "onCaptureFailed");
                    // The flag stops a run of failures from sending repeated ERROR triggers and
                    // stop calls. It is never cleared, so after the first failure any later
                    // failure on this instance only reaches the debug log.
                    if (!mStopCalled) {
                        getFsmContext()
                                .sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
                        // The camera id stored in run is used, so the stop targets the camera the
                        // request was sent on.
                        CameraService.stopRepeatingRequest(mCameraId,
                                null, getFsmContext().getHandler());
                        mStopCalled = true;
                    }
                }
            };

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
        super.run(stateKey, fsmContext, extra);

        // Get the camera Id.
        mCameraId = SettingsManager.getCurrentCameraId();

        // Sends the set repeating request
        CameraService.setRepeatingRequest(mCameraId,
                fsmContext.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REQUEST).build(),
                this, mSetRepeatingRequestListener, fsmContext.getHandler());
    }

    /**
     * Nothing happens when the setRepeatingRequest call completes; the machine advances only
     * through the capture callbacks.
     */
    @Override
    public void onComplete(Void result) {

    }

    @Override
    public void onError(Exception e) {
        // A failure of the setRepeatingRequest call itself becomes an ERROR trigger tagged with
        // the current state, as a failed capture does, but unlike that path no stop request is
        // sent.
        getFsmContext().sendTrigger(
                new Trigger(Trigger.Event.ERROR, getState()));
    }
}
