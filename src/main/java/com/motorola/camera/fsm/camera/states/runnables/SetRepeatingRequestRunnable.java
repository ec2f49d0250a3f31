/*
 * Starts the streaming requests on the current preview streams and reports back to the state
 * machine. run picks a path from the current mode: a high-speed burst for slow motion, a preview
 * or recording request for video, a master and slave pair for dual camera, or a single master
 * stream otherwise. Every path attaches a SetRepeatingRequestListenerExt created in one-shot mode.
 * The first completed result of each such listener calls sendComplete, which counts down mRefCnt
 * and sends SET_REPEATING_COMPLETE at zero. Later results go to the sub state machines while the
 * session is open, and a one-shot failure schedules a delayed ERROR that a later success can
 * cancel.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.SubStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runnable that is responsible for starting up the repeating requests on the
 * current preview streams. Depending on the current mode, a single or double
 * set of repeating requests will be set.
 */
public class SetRepeatingRequestRunnable extends CameraRunnable implements CameraListener {
    private static final String TAG = SetRepeatingRequestRunnable.class.getSimpleName();
    /**
     * Error callbacks that need to be removed for a one-shot request which
     * completed, keyed by camera id.
     */
    static private final Map<String, Runnable> sOneShotErrorCallbacks = new ArrayMap(2);
    /**
     * Number of one-shot completions still awaited before SET_REPEATING_COMPLETE is sent.
     */
    int mRefCnt;
    /**
     * listener to handle the result of creating the repeating burst for high-speed mode
     */
    private final CallableListener<List<CaptureRequest>> mHighSpeedCreateRequestsListener = new CallableListener<List<CaptureRequest>>() {
        @Override
        public void onError(Exception e) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
        }

        @Override
        public void onComplete(List<CaptureRequest> requests) {
            // Runs on the handler once the high-speed requests are built. It is the only point
            // where the slow-motion path starts streaming and marks preview STARTED, so an error
            // while building sends ERROR and no completion.
            String cameraId = SettingsManager.getCurrentCameraId();
            CameraService.setRepeatingBurstForHighSpeed(cameraId, requests, SetRepeatingRequestRunnable.this, new SetRepeatingRequestListenerExt(true, false, cameraId, true), getFsmContext().getHandler());
            CameraService.getCameraStateManager().setPreviewStatus(cameraId, CameraStateManager.StreamStatus.STARTED);
        }
    };
    /**
     * Added only during camera init while the startup KPI record is active. Only success and
     * failure do anything: each closes the record and then detaches the listener, so later AF
     * cycles don't end it again.
     */
    private AutoFocusStateMachine.AutoFocusStateListener mAutoFocusStateListener = new AutoFocusStateMachine.AutoFocusStateListener() {
        CameraKpi cameraKpi = CameraApp.getInstance().getCameraKpi();
        @Override
        public void onAutoFocusSuccess(CaptureResult result, boolean lockAutoExposure) {
            if (Util.KPI) {
                cameraKpi.endKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);
                removeStateListener();
            }

        }

        @Override
        public void onAutoFocusFail(CaptureResult result, boolean lockAutoExposure) {
            if (Util.KPI) {
                cameraKpi.endKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);
                removeStateListener();
            }
        }

        @Override
        public void onAutoFocusScan(CaptureResult result) {

        }

        @Override
        public void onAutoFocusInactive(CaptureResult result) {

        }

        @Override
        public void onManualFocusStarted(CaptureResult result) {
        }

        @Override
        public void onManualFocusCompleted(CaptureResult result) {
        }
    };

    /**
     * Upgraded listener so that we can make a list of the id's we've had result for.
     */
    private class SetRepeatingRequestListenerExt extends SetRepeatingRequestListener {
        /**
         * Milliseconds between a one-shot failure and the ERROR trigger, which gives a later
         * successful result for the same camera time to cancel it.
         */
        private static final long SEND_ERROR_DELAY = 1000;
        private final Runnable mSendErrorRunnable = () -> getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));

        /**
         * Cleared after the first successful completion, so each listener calls sendComplete only
         * once. A failure leaves it set, so a later success still counts.
         */
        private boolean mOneShot;
        private final boolean mCaptureZsl;
        private final String mCameraId;
        private final boolean mIsMaster;
        /**
         * Set after the first handled failure, so further failures from the same listener don't
         * reschedule the error.
         */
        private boolean mStopCalled;

        private SetRepeatingRequestListenerExt(boolean oneShot, boolean captureZsl, String cameraId, boolean isMaster) {

            mOneShot = oneShot;
            mCaptureZsl = captureZsl;
            mCameraId = cameraId;
            mIsMaster = isMaster;
        }

        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp) {
            if (mCaptureZsl) {
                ImageCaptureManager.onZslCaptureStarted(request, timestamp);
            }
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult) {
            // Partial results that arrive after the session is closed are dropped.
            if (CameraService.getCameraStateManager().getCameraSession(mCameraId) == CameraStateManager.Status.CLOSE) {
                if (Util.DEBUG) Log.d(SetRepeatingRequestRunnable.TAG, "onCaptureProgressed: capture session is already closed");
                return;
            }
            processForPartialChanges(mCameraId, partialResult);
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
            if (CameraService.getCameraStateManager().getCameraSession(mCameraId) == CameraStateManager.Status.CLOSE) {
                if (Util.DEBUG) Log.d(SetRepeatingRequestRunnable.TAG, "onCaptureCompleted: capture session is already closed");
                return;
            }

            if (mCaptureZsl) {
                ImageCaptureManager.onZslCaptureCompleted(mCameraId, request, result);
            }

            if (mOneShot) {
                if (Util.DEBUG) Log.d(getTag(), "One-shot succeeded" + " mCameraId:" + mCameraId);
                // Cancels any delayed error that an earlier failure on this camera posted, before
                // completion is reported.
                Runnable removeRunnable = sOneShotErrorCallbacks.remove(mCameraId);
                if (removeRunnable != null) getFsmContext().getHandler().removeCallbacks(removeRunnable);
                sendComplete(getFsmContext(), null);
                mOneShot = false;
            }

            processForChanges(mCameraId, result);
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {

            // Flushed captures are ignored: they neither schedule an error nor mark the failure as
            // handled.
            if (CaptureFailure.REASON_FLUSHED == failure.getReason()) {
                return;
            }

            if (Util.DEBUG) Log.d(getTag(), "onCaptureFailed cid:"+mCameraId + " failure:" + failure.getReason());
            if (mOneShot && !mStopCalled) {
                if (Util.DEBUG) Log.d(getTag(), "One-shot failed mCameraId:" + mCameraId);
                // Long exposure captures don't send the delayed error trigger.
                if (SettingsHelper.isLongExposureCapture()) {
                    mStopCalled = true;
                    return;
                }
                Runnable removeRunnable = sOneShotErrorCallbacks.remove(mCameraId);
                if (removeRunnable != null) getFsmContext().getHandler().removeCallbacks(removeRunnable);

                // Posts this listener's own error runnable and records it under the camera id, so
                // the matching success or the next failure can find it and remove it.
                getFsmContext().getHandler().postDelayed(mSendErrorRunnable, SEND_ERROR_DELAY);
                sOneShotErrorCallbacks.put(mCameraId, mSendErrorRunnable);
                mStopCalled = true;
            }
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId) {
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {
        }
    }

    @Override
    public void run(StateKey key, FsmContext context, Object data) {
        super.run(key, context, data);

        AbstractMode modeSetup = context.getModeSetup();
        String cameraId = getCameraId(true);
        int currentMode = SettingsHelper.getCurrentMode();
        // One completion is expected by default; setupDual overrides this with 2.
        mRefCnt = 1;
        if (CameraModeSwitch.isUseCase(context, Constants.UseCase.CAMERA_INIT)) {
            if (Util.KPI) {
                // Track startup until the first AF result
                CameraKpi cameraKpi = CameraApp.getInstance().getCameraKpi();
                if (cameraKpi.contains(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O)) {
                    enableAutoFocusStateListener(true);
                }
            }
        }
        // Slow motion builds its high-speed list asynchronously. It uses the recording builder if
        // recording is among the streaming requests, and the repeating preview builder otherwise.
        // Streaming starts in mHighSpeedCreateRequestsListener.
        if (currentMode == SettingsManager.MODE_VIDEO_SLOW_MO) {
            CaptureRequest.Builder baseRequest = containsRecordingRequest(modeSetup.getStreamingRequests()) ?
                    modeSetup.getBuilder(RequestBuilders.CAPTURE_VIDEO_REQUEST)
                    :
                    modeSetup.getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST);

            CameraService.createHighSpeedCaptureRequests(cameraId, baseRequest.build(), mHighSpeedCreateRequestsListener, context.getHandler());
        } else if (currentMode == SettingsManager.MODE_VIDEO_MONO  && SettingsHelper.isDualMonoOnlySlaved()) {
            if (!containsRecordingRequest(modeSetup.getStreamingRequests())) {
                setupDual(context, false);
            } else {
                setupDual(context, true);
            }
        } else if (SettingsHelper.isVideoTypeMode(currentMode)) {
            if (!containsRecordingRequest(modeSetup.getStreamingRequests())) {
                CaptureRequest streamingRequest = context.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST).build();
                CameraService.setRepeatingRequest(cameraId, streamingRequest, this, new SetRepeatingRequestListenerExt(true, false, cameraId, true), context.getHandler());
            } else {
                CaptureRequest recordingRequest = modeSetup.getBuilder(RequestBuilders.CAPTURE_VIDEO_REQUEST).build();
                CameraService.setRepeatingBurst(cameraId, Collections.singletonList(recordingRequest), this, new SetRepeatingRequestListenerExt(true, false, cameraId, true), context.getHandler());
            }
            CameraService.getCameraStateManager().setPreviewStatus(cameraId,  CameraStateManager.StreamStatus.STARTED);
        } else if (SettingsHelper.isDualCamera()) {
            setupDual(context, false);
        } else {
            setRepeating(context, true, false);
        }
    }

    /**
     * Starts both cameras for dual modes and expects two completions. The slave either streams
     * repeatedly, or has its repeating request stopped and receives a single capture so that it
     * still reports once. The master's request goes out before the slave's, unless the slave
     * camera is the aux master, in which case the master's goes last.
     */
    private void setupDual(FsmContext context, boolean stopSlave) {
        mRefCnt = 2;

        boolean isAux = SettingsHelper.isAuxMasterCamera(SettingsManager.getBackSlaveCamera());

        if (!isAux) setRepeating(context, true, false);

        // The slave keeps streaming when shouldStreamSlaveInLpm holds, or when dual depth mode has
        // DUAL_RT_DEPTH set.
        if (shouldStreamSlaveInLpm() || (SettingsHelper.isDualDepthMode() && (boolean) SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue())) {
            setRepeating(context, false, stopSlave);
        } else {
            // Otherwise the slave's stream is stopped (nothing happens if it is already stopped)
            // and one capture is sent, so that its listener still counts down mRefCnt. ZSL
            // handling is on when the mode supports reprocessing or MCF.
            stopRepeating(context, false);
            SetRepeatingRequestListenerExt listener = new SetRepeatingRequestListenerExt(
                    true,
                    SettingsHelper.isReprocessingSupportedByCurrentMode()
                            || SettingsHelper.isMcfSupportedByCurrentMode(),
                    getCameraId(false),
                    false);
            setCapture(context, false, listener);
        }

        if (isAux) setRepeating(context, true, false);
    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    protected String getTag() {
        return TAG;
    }

    protected void processForChanges(String cameraId, TotalCaptureResult result) {
        // Forwards each completed result to every sub state machine, unless the session for this
        // camera is closed.
        if (CameraStateManager.Status.CLOSE == CameraService.getCameraStateManager().getCameraSession(cameraId)) return;

        for (SubStateMachine machine: getFsmContext().getSubStateMachines()) {
            machine.onCaptureCompleted(cameraId, result);
        }
    }

    /**
     * Does nothing here. It is a protected hook through which subclasses see partial results, and
     * it is called only while the session is open.
     */
    protected void processForPartialChanges(String cameraId, CaptureResult result)
    {
    }

    protected boolean shouldStreamSlaveInLpm() {
        return (boolean) SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE_SHOW_SLAVE).getValue()
                || SettingsHelper.isDualCameraMode(SettingsManager.DUAL_MONO_ONLY_AS_SLAVE);
    }

    /**
     * Builds the master or slave repeating request and submits it, as a single repeating request
     * or as a burst when full-frame skipping splits it. It then marks that camera's preview
     * STARTED.
     */
    protected void setRepeating(FsmContext context, final boolean setMaster, boolean stopChipset) {
        // stopChipset selects builder 5 whatever setMaster is; otherwise the master uses 1 and the
        // slave 6.
        int requestId = (stopChipset) ? 5:
                        setMaster ? 1: 6;
        CaptureRequest.Builder setRepeatingRequestBuilder = context.getModeSetup().getBuilder(requestId);

        String cameraId = getCameraId(setMaster);
        int fullSkipCount  = context.getModeSetup().getPreviewFullFrameSkipCount(cameraId);
        boolean containsFullFrame =
            RequestBuilderHelper.containsTarget(context.getSurfaceManager(),
                                                cameraId,
                                                setRepeatingRequestBuilder,
                                                SurfaceManager.SurfaceType.FULL_YUV);
        SetRepeatingRequestListenerExt listener = new SetRepeatingRequestListenerExt(
            true,
            SettingsHelper.isReprocessingSupportedByCurrentMode()
                            || SettingsHelper.isMcfSupportedByCurrentMode(),
            cameraId,
            setMaster);

        if(Util.DEBUG) Log.d(TAG, "containsFullFrame=" + containsFullFrame);
        List<CaptureRequest> requestList =
            buildRequests(cameraId,
                          setRepeatingRequestBuilder,
                          fullSkipCount,
                          containsFullFrame);

        // A single request means no skipping applies, so a plain repeating request is used.
        if(requestList.size() == 1) {
            CameraService.setRepeatingRequest(cameraId, requestList.get(0), this, listener, context.getHandler());
        } else {
            CameraService.setRepeatingBurst(cameraId, requestList, this, listener, context.getHandler());
        }

        CameraService.getCameraStateManager().setPreviewStatus(cameraId,  CameraStateManager.StreamStatus.STARTED);
    }

    /**
     * Returns the repeating sequence for one camera. With a non-zero skip count and a FULL_YUV
     * target, it emits that many requests without the target, followed by one with it. For
     * example, a count of 2 yields [no YUV, no YUV, YUV], so the full-frame surface gets every
     * third frame. Otherwise it returns one request built from the builder as it stands.
     */
    protected List<CaptureRequest> buildRequests(String cameraId,
                                  CaptureRequest.Builder builder,
                                  int previewFullFrameSkipCount,
                                  boolean containsFullFrame) {
        if (previewFullFrameSkipCount != 0 && containsFullFrame) {
            List<CaptureRequest> requestList = new ArrayList<>(previewFullFrameSkipCount + 1);
            removeTarget(cameraId, builder, SurfaceManager.SurfaceType.FULL_YUV);
            for (int i = 0; i < previewFullFrameSkipCount; i++) {
                requestList.add(builder.build());
            }
            // Re-adding the target puts the builder back in the state it came in, so later builds
            // from it still include FULL_YUV.
            addTarget(cameraId, builder, SurfaceManager.SurfaceType.FULL_YUV);
            requestList.add(builder.build());
            return requestList;
        } else {
            return Collections.singletonList(builder.build());
        }
    }

    /**
     * Add the target surface back to the capturerequest builder.
     *
     * @param cameraId id of the camera to add target surface from
     * @param builder target request builder that will have the surface added to its list of targets
     * @param type type of surface to be added into the builder
     */
    void addTarget(@NonNull String cameraId, @NonNull CaptureRequest.Builder builder,
                   @NonNull SurfaceManager.SurfaceType type) {
        RequestBuilderHelper.addTarget(getFsmContext().getSurfaceManager(), cameraId, builder, type);
    }

    /**
     * Removes the target surface from the capture request builder.
     *
     * @param cameraId id of the camera to remove target surface from
     * @param builder target request builder that will have the surface removed from its list of targets
     * @param type type of surface to be removed from the builder
     */
    void removeTarget(@NonNull String cameraId, @NonNull CaptureRequest.Builder builder,
                      @NonNull SurfaceManager.SurfaceType type) {
        RequestBuilderHelper.removeTarget(getFsmContext().getSurfaceManager(), cameraId, builder, type);
    }

    /**
     * Sends one capture rather than a repeating request, using builder 1 for the master and 6 for
     * the slave.
     */
    private void setCapture(FsmContext context, final boolean setMaster, SetRepeatingRequestListenerExt listener) {
        int requestId = (setMaster)? 1: 6;
        CaptureRequest.Builder request = context.getModeSetup().getBuilder(requestId);
        CameraService.capture(getCameraId(setMaster), request.build(), this, listener, context.getHandler());
    }

    /**
     * Skips a camera whose preview is already STOPPED, so a second stop issues no further stop
     * request.
     */
    protected void stopRepeating(FsmContext context, final boolean stopMaster) {
        String cameraId = getCameraId(stopMaster);
        if (CameraStateManager.StreamStatus.STOPPED == CameraService.getCameraStateManager().getPreviewStatus(cameraId)) {
            return;
        }
        CameraService.stopRepeatingRequest(cameraId, this, context.getHandler());
        CameraService.getCameraStateManager().setPreviewStatus(cameraId, CameraStateManager.StreamStatus.STOPPED);
    }

    /**
     * true selects the current camera; false selects the back slave camera.
     */
    protected String getCameraId(boolean master) {
        return  (master) ? SettingsManager.getCurrentCameraId() :SettingsManager.getBackSlaveCamera();
    }

    /**
     * Each one-shot listener calls this on its first completed result. The trigger fires once the
     * count reaches zero or below.
     */
    protected void sendComplete(FsmContext context, Object data) {
        --mRefCnt;
        if (mRefCnt <= 0) {
            context.sendTrigger(new Trigger(Trigger.Event.SET_REPEATING_COMPLETE, data));
        }
    }

    @Override
    public void onComplete(Void blob) {
        // Intentionally left blank.
    }

    /**
     * True if any streaming request carries the recording request id.
     */
    private boolean containsRecordingRequest(List<RequestWrapper> list) {
        for (RequestWrapper w: list) {
            if (w.mId == RequestBuilders.CAPTURE_VIDEO_REQUEST) return true;
        }
        return false;
    }

    private void enableAutoFocusStateListener(boolean enable) {
        AutoFocusStateMachine autoFocusStateMachine = (AutoFocusStateMachine) getFsmContext().getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
        if (enable) {
            autoFocusStateMachine.addStateListener(mAutoFocusStateListener);
        } else {
            autoFocusStateMachine.removeStateListener(mAutoFocusStateListener);
        }
    }

    /**
     * Removal is posted to the handler instead of being done inline, so it runs after the current
     * AF callback returns.
     */
    private void removeStateListener() {
        getFsmContext().getHandler().post(() -> enableAutoFocusStateListener(false));
    }
}
