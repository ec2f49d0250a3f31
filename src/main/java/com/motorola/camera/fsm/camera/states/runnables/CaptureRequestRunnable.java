/*
 * Submits still capture requests built from the mode setup through CameraService. One builder
 * gives a single capture, several give a burst, and none sends ERROR. The inner listener counts
 * completed results against the builder count and passes each to ImageCaptureManager and the sub
 * state machines. It sends CAPTURE_COMPLETE once the last result is accepted. A capture failure
 * with REASON_ERROR or a lost buffer marks the run complete, sends CAPTURE_COMPLETE and shows a
 * failure toast. Subclasses change the requests through getBuilders and getCameraId and add
 * handling through the empty hook methods.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Captures a request based on the camera mode capture builders.
 */
public class CaptureRequestRunnable extends CameraRunnable implements CameraListener {

    private static final String TAG = "CaptureRequestRunnable";

    /**
     * Captured once per run, so every callback of that capture reports to the same camera even if
     * the current camera setting changes meanwhile.
     */
    private String mCameraId;

    /**
     * Counts accepted and rejected completed results alike; reset to zero on each run.
     */
    private int mRequestsCompleted;
    protected boolean mIsComplete;

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        super.run(state, context, eventData);

        // Reset before submitting, so a reused instance counts the new capture from zero and
        // isComplete reads false until it ends.
        mIsComplete = false;
        mCameraId = getCameraId();
        mRequestsCompleted = 0;

        List<CaptureRequest.Builder> builders = getBuilders();
        if (builders.size() == 1) {
            CameraService.capture(mCameraId, builders.get(0).build(), this,
                mCaptureRequestListener, context.getHandler());

            // Only the single-builder path calls repeating; a burst never re-issues the preview
            // request here.
            if (Util.isHardwareMtk()) {
                repeating(context);
            }

        } else if (builders.size() > 1) {
            // Requests keep the builders' order, so the burst captures them in that order.
            List<CaptureRequest> requests = new ArrayList<>(builders.size());
            for (CaptureRequest.Builder builder : builders) {
                requests.add(builder.build());
            }
            CameraService.captureBurst(mCameraId, requests, this, mCaptureRequestListener,
                    context.getHandler());

        } else {
            // An empty builder list submits nothing and goes straight to ERROR, so no completion
            // callback will follow.
            Log.e(TAG, "No builders available for capture");
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }
    }

    private void repeating(FsmContext context) {
        final Long timeNs = SettingsManager.get(SettingsManager.EXPOSURE_TIME).getValue();
        // Acts only when long exposure is supported and the exposure time is limited. It then
        // takes the REPEATING_PREVIEW_REQUEST builder, removes the FULL_YUV surface from it, and
        // sets it repeating on the current camera. No capture listener is given, so these frames
        // send no callbacks.
        if (SettingsHelper.isLongExposureSupported() && SettingsHelper.isExposureTimeLimited()) {
            CaptureRequest.Builder builder = context.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST);
            String currentCameraId = SettingsManager.getCurrentCameraId();
            RequestBuilderHelper.removeTarget(getFsmContext().getSurfaceManager(),
                    currentCameraId, builder, SurfaceManager.SurfaceType.FULL_YUV);
            CameraService.setRepeatingRequest(currentCameraId,
                    builder.build(),
                    this,
                    null,
                    context.getHandler());
        }
    }

    /**
     * Successful submission needs no action, because completion is signalled by the capture
     * callbacks instead.
     */
    @Override
    public void onComplete(Void result) {
    }

    /**
     * Submission failure, whether for a single, burst or repeating request, becomes an ERROR
     * trigger.
     */
    @Override
    public void onError(Exception e) {
        sendError();
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    /**
     * Called in run and again on every completed result, so an override must return the same
     * number of builders each time. With the default single builder, the first result completes
     * the run.
     */
    protected List<CaptureRequest.Builder> getBuilders() {
        return Collections.singletonList(getFsmContext().getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REQUEST));
    }

    protected void captureBufferLost(CaptureRequest request, Surface surface, long frameNumber) {
        //Empty.
    }

    /**
     * By default, every accepted result goes to each sub state machine together with the camera id
     * taken at run time.
     */
    protected void processForChanges(TotalCaptureResult result) {
        for (SubStateMachine subm : getFsmContext().getSubStateMachines()) {
            subm.onCaptureCompleted(mCameraId, result);
        }
    }

    protected void processForFailures() {
        //Empty.
    }

    protected void processCaptureBufferLost(int jobId) {
        //Empty.
    }

    protected void sendError() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    protected void sendComplete() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
    }

    protected String getCameraId() {
        return SettingsManager.getCurrentCameraId();
    }

    private final CaptureRequestListener mCaptureRequestListener = new CaptureRequestListener() {

        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp) {
            // If ImageCaptureManager rejects the start, an ERROR is sent, but the capture is not
            // cancelled here.
            if (!ImageCaptureManager.onCaptureStarted(mCameraId, request, timestamp)){
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
            }
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
            dumpCapture(request, result);

            // For a burst of three builders, the counter reaches 3 on the third result, and only
            // then is the run marked complete.
            mRequestsCompleted++;
            if (mRequestsCompleted == getBuilders().size()) {
                mIsComplete = true;
            }
            // A rejected result sends ERROR and skips processForChanges. For the final result,
            // mIsComplete has already been set even so.
            if (ImageCaptureManager.onCaptureCompleted(mCameraId, request, result)) {
                if (mIsComplete) {
                    // CAPTURE_COMPLETE goes out once, for the last accepted result;
                    // processForChanges still runs for every accepted result, after that trigger.
                    sendComplete();
                }

                // Give subclasses a chance to process request for changes.
                processForChanges(result);
            } else {
                sendError();
            }
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {
            if (Util.DEBUG) {
                SequenceIdentifier sequenceIdentifier =
                    (SequenceIdentifier) request.getTag();
                if (sequenceIdentifier != null) {
                    Log.d(TAG, "onCaptureFailed " + sequenceIdentifier + " reason " +
                            failure.getReason());
                } else {
                    Log.d(TAG, "onCaptureFailed reason " + failure.getReason());
                }
            }

            // Any failure marks the run complete, even in the middle of a burst. Only REASON_ERROR
            // sends CAPTURE_COMPLETE, shows the toast and calls processForFailures, while other
            // reasons end silently.
            mIsComplete = true;

            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                sendComplete();
                Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                        new ToastUIComponent.ToastFeature(true, true, R.string.capture_failure));
                processForFailures();
            }
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {
        }

        @Override
        public void onCaptureBufferLost(CaptureRequest request, Surface target, long frameNumber) {
            // The tag may be null, and it is checked before its job id is used.
            SequenceIdentifier sequenceId = (SequenceIdentifier) request.getTag();
            if (Util.DEBUG) {
                Log.d(TAG, "onCaptureBufferLost " + sequenceId);
            }
            // A lost buffer always ends the run as complete and shows the failure toast, whatever
            // remains of the burst.
            mIsComplete = true;
            sendComplete();
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                    new ToastUIComponent.ToastFeature(true, true, R.string.capture_failure));
            processForFailures();
            captureBufferLost(request, target, frameNumber);

            // The job-specific hook runs only when the tag carries an MCF instance;
            // captureBufferLost runs either way.
            if (sequenceId != null && sequenceId.mMcfInstanceId != null) {
                processCaptureBufferLost(sequenceId.mMcfInstanceId.mJobId);
            }
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId) {
        }
    };
}
