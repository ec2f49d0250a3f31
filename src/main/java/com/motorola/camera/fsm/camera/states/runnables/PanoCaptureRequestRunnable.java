/*
 * Starts the repeating request that drives panorama capture, then sends a CAPTURE trigger straight
 * away without waiting for a frame. On the rear camera it submits the CAPTURE_IMAGE_REQUEST build.
 * That build goes out as a one-element repeating burst when the PANO_CAPTURE_MODE setting is
 * "REPEATING_BURST", and as a repeating request otherwise. On any other camera it submits the
 * repeating preview request with simple face detection enabled. Each completed result's faces are
 * then stored in the mode bundle as "PANO_FACE_RECT" while panorama mode is current. A capture
 * failure other than a flush sends an ERROR trigger and stops the repeating request.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class PanoCaptureRequestRunnable extends CameraRunnable implements CameraListener {
    private static final String TAG = PanoCaptureRequestRunnable.class.getSimpleName();

    @Override
    public void run(StateKey state, FsmContext ctx, Object bundle) {
        super.run(state, ctx, bundle);

        // Only the branch taken here changes which builder is used and whether faces are collected
        // in onCaptureCompleted, which checks the same `isRearCamera` condition.
        if (PanoHelper.isRearCamera()) {
            if ("REPEATING_BURST".equals(
                    SettingsManager.get(SettingsManager.PANO_CAPTURE_MODE).getValue())) {
                // A burst holding a single request repeats the same capture; the list form is what
                // setRepeatingBurst takes.
                List<CaptureRequest> reqs = new ArrayList<>();
                reqs.add(ctx.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REQUEST).build());
                CameraService.setRepeatingBurst(SettingsManager.getCurrentCameraId(), reqs,
                        this, mSetRepeatingRequestListener, ctx.getHandler());
            } else {
                CameraService.setRepeatingRequest(SettingsManager.getCurrentCameraId(),
                        ctx.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REQUEST).build(),
                        this, mSetRepeatingRequestListener,
                        ctx.getHandler());
            }
        } else {
            CaptureRequest.Builder previewRequestBuilder = ctx.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST);
            previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
            CameraService.setRepeatingRequest(SettingsManager.getCurrentCameraId(),
                    previewRequestBuilder.build(),
                    this, mSetRepeatingRequestListener, ctx.getHandler());
            // The request was already built above, so switching face detection back off only
            // affects later builds from this builder.
            previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        }
        // Sent immediately after submitting, not from a capture callback.
        ctx.sendTrigger(new Trigger(Trigger.Event.CAPTURE, getState()));
    }

    @Override
    public void onComplete(Void result) {
    }

    @Override
    public void onError(Exception e) {
        // Carries only the current state as payload.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    private final SetRepeatingRequestListener mSetRepeatingRequestListener =
            new SetRepeatingRequestListener() {
                @Override
                public void onCaptureStarted(CaptureRequest request, long timestamp) {
                }

                @Override
                public void onCaptureProgressed(CaptureRequest request,
                        CaptureResult partialResult) {
                }

                @Override
                public void onCaptureCompleted(CaptureRequest request,
                        TotalCaptureResult result) {
                    // Faces are collected only for the non-rear camera in panorama mode, matching
                    // the request built with simple face detection in run.
                    if (!PanoHelper.isRearCamera() && SettingsHelper.isCurrentMode(SettingsManager.MODE_PANORAMA)) {
                        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                        getFsmContext().getModeSetup().getModeBundle()
                                .putParcelableArray("PANO_FACE_RECT",
                                        PanoHelper.getPanoFaceRects(faces));
                    }
                }

                @Override
                public void onCaptureFailed(CaptureRequest request,
                        CaptureFailure failure) {
                    // Per camera2, REASON_FLUSHED marks captures dropped by an abort or flush, so
                    // those failures are ignored; any other reason ends the repeating request.
                    if (CaptureFailure.REASON_FLUSHED != failure.getReason()) {
                        getFsmContext().sendTrigger(new Trigger(
                                Trigger.Event.ERROR, getState()));
                        // Passes a null listener, so no callback reports when the stop finishes.
                        CameraService.stopRepeatingRequest(
                                SettingsManager.getCurrentCameraId(), null,
                                getFsmContext().getHandler());
                    }
                }

                @Override
                public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {
                }

                @Override
                public void onCaptureSequenceAborted(int sequenceId) {
                }
            };

}
