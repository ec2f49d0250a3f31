/*
 * Shuts down camera work when the app exits. The work is stopping the enabled ML models and then
 * either closing capture sessions directly or, while MCF jobs are still queued, stopping previews
 * and deferring the camera close. A deferred close waits until the MCF queue drains or a camera
 * reports its session or device closed. CLOSE_APP_COMPLETE is sent right away. Unless the close is
 * deferred, all cameras are then closed through CloseCameraRunnable.closeAllCameras with this
 * object as listener, and its callbacks cancel queued background capture records. The deferred
 * path runs close() on the FSM handler, and the flags mMcfClose and mCancelled let each of the two
 * listeners post it at most once per run. JMS is unbound once the background job queue is empty,
 * and app-wide state such as audio focus, permissions, shader cache and filters is reset.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestAdapter;
import com.motorola.camera.device.callables.StopRepeatingListener;
import com.motorola.camera.device.exception.CameraNotOpenException;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.jms.BgJobManager;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.ShaderCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CloseAppRunnable extends CameraRunnable implements CameraListener {
    private static final String TAG = CloseAppRunnable.class.getSimpleName();
    /**
     * Milliseconds stopPreviews waits for every streaming preview to stop; if this expires, run()
     * closes cameras immediately instead of deferring to the MCF queue.
     */
    private static final long TIMEOUT_PREVIEW_STOP = 5000L;
    /**
     * Milliseconds closeCaptureSessions waits for all sessions to close; on expiry each session is
     * marked closed through CreateCaptureSessionRunnable.onSessionClosed.
     */
    private static final long TIMEOUT_SESSION_CLOSE = 2000L;
    /**
     * Set once mCameraStatusListener has posted close(true); reset at the start of run so a later
     * run can post again.
     */
    private boolean mCancelled;
    /**
     * Set under mMcfCloseLock once the MCF queue listener has posted close(false); reset in run
     * just before that listener is registered.
     */
    private boolean mMcfClose;
    /**
     * Makes the reset, register and recheck sequence in run atomic with onQueueEmpty, so a queue
     * that empties during registration still yields a single posted close.
     */
    private final Object mMcfCloseLock = new Object();
    /**
     * Passed to stopRepeatingRequest for each streaming camera; success needs no action, and a
     * failure sends an ERROR trigger carrying the current state.
     */
    private CameraListener mStopCameraListener = new CameraListener() {
        @Override
        public void onComplete(Void result) {

        }

        @Override
        public void onError(Exception e) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }
    };
    /**
     * When the MCF queue drains, posts close(false) to the FSM handler; false means the finished
     * jobs are not cancelled again.
     */
    private McfStateMachine.McfStateAdapter mMcfQueueListener = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onQueueEmpty() {
            synchronized (mMcfCloseLock) {
                if (Util.DEBUG) {
                    Log.d(TAG, "onQueueEmpty mcfClose:" + mMcfClose);
                }
                if (!mMcfClose) {
                    getFsmContext().getHandler().post(() -> close(false));
                    mMcfClose = true;
                }
            }
        }
    };

    /**
     * If a camera's session or device reaches CLOSE before the MCF queue drains, posts
     * close(true), which cancels the remaining MCF jobs.
     */
    private CameraStateManager.CameraStatusSmListener mCameraStatusListener = (cameraId, status) -> {
        if (Util.DEBUG) {
            Log.d(TAG, "on camera status cid:" + cameraId + " " + status);
        }
        CameraStateManager csm = getCameraStateManager(getFsmContext());
        // Reads the session and open status for the reported camera from the state manager rather
        // than relying on the status argument.
        if (!mCancelled
                && (CameraStateManager.Status.CLOSE == csm.getCameraSession(cameraId)
                || CameraStateManager.Status.CLOSE == csm.getCameraOpen(cameraId))) {
            getFsmContext().getHandler().post(() -> close(true));
            mCancelled = true;
        }
    };

    private BgJobManager.BgJobManagerListener mBgJobListener = new BgJobManager.BgJobManagerListener() {
        @Override
        public void onQueueEmpty() {
            // Deferred through CameraApp.postRunnable; the listener removes itself so each
            // registration unbinds JMS once.
            CameraApp.getInstance().postRunnable(() -> {
                BgJobManager.removeListener(this);
                CameraApp.getInstance().getJmsInterface().unbindJms();
            });
        }
    };

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object args) {
        // Records the outstanding capture queue size in the SESSION bundle before the base run.
        ImageCaptureManager.markExitBeforeDone();
        fsmContext.getBundle(FsmContext.BundleType.SESSION).
                putInt("OUTSTANDING_QUEUE_SIZE", ImageCaptureManager.captureRecordSize());
        super.run(fromState, fsmContext, args);
        CameraStateManager cameraStateManager = getCameraStateManager(fsmContext);
        McfStateMachine mcfSm = getMcfStateMachine(fsmContext);
        // Cleared here so the camera status listener can post close for this run.
        mCancelled = false;
        boolean closeCameras = true;
        McfMlStateMachine mcfMlSm = getMcfMlStateMachine(fsmContext);
        // Stops each ML model whose setting is enabled; close() repeats the same set.
        if (SettingsHelper.isMlModelInceptionEnabled()) {
            mcfMlSm.stopModel(McfParameters.Model.INCEPTION);
        }
        if (SettingsHelper.isMlModelSsdMobilenetEnabled()) {
            mcfMlSm.stopModel(McfParameters.Model.SSDMOBILENET);
        }
        if (SettingsHelper.isMlModelHandsSsdEnabled()) {
            mcfMlSm.stopModel(McfParameters.Model.HANDSSSD);
        }
        if (SettingsHelper.isMlModelGestureMV1Enabled()) {
            mcfMlSm.stopModel(McfParameters.Model.GESTURE_MV1);
        }

        // With every session already closed, no graceful shutdown is needed and control goes
        // straight to the trigger and the camera close.
        if (!cameraStateManager.allCameraSessionsClosed()) {
            // MCF jobs are pending: the queue size goes to analytics, and the jobs are cancelled
            // only while frame collection is unfinished; otherwise they are left to complete.
            if (!mcfSm.isQueueEmpty()) {
                CameraApp.getInstance().getAnalytics().setMcfQueueSizeOnExit(mcfSm.getQueueSize());
                if (!mcfSm.isFrameCollectionDone()) {
                    mcfSm.cancelAllJobs(true);
                }
                getCameraStateManager(fsmContext).addStateListener(mCameraStatusListener);
                // The recheck after registering covers a queue that emptied before the listener
                // was added; calling onQueueEmpty directly posts close(false) at once.
                synchronized (mMcfCloseLock) {
                    mMcfClose = false;
                    mcfSm.addStateListener(mMcfQueueListener);
                    if (mcfSm.isQueueEmpty()) {
                        mMcfQueueListener.onQueueEmpty();
                    }
                }
                // True only when all streaming previews stopped within the timeout; camera close
                // is then left to close(). On timeout or interrupt, cameras are closed below right
                // away.
                if (stopPreviews(fsmContext)) {
                    closeCameras = false;
                }
            } else {
                // No MCF work: sessions are closed synchronously (blocking up to
                // TIMEOUT_SESSION_CLOSE) and 0 is reported as the exit queue size.
                closeCaptureSessions(fsmContext);
                CameraApp.getInstance().getAnalytics().setMcfQueueSizeOnExit(0);
            }
        }

        // Sent on every path, before any camera is actually closed.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CLOSE_APP_COMPLETE));
        if (closeCameras) {
            CloseCameraRunnable.closeAllCameras(fsmContext, this);
            fsmContext.getSurfaceManager().clearSurfaces();
        } else if (Util.DEBUG) {
            Log.d(TAG, "Waiting for MCF to close!");
        }

        // If the queue is non-empty, the listener is added and the queue is checked again, so a
        // queue that emptied in between still unbinds JMS; the listener is removed in that case.
        if (BgJobManager.isQueueEmpty()) {
            CameraApp.getInstance().getJmsInterface().unbindJms();
        } else {
            BgJobManager.addListener(mBgJobListener);
            if (BgJobManager.isQueueEmpty()) {
                BgJobManager.removeListener(mBgJobListener);
                CameraApp.getInstance().getJmsInterface().unbindJms();
            }
        }
        VideoHelper.requestAudioFocus(false);
        VideoHelper.muteNotifications(false);
        PermissionsManager.getInstance().resetDeniedPermissions();
        ShaderCache.save();
        PhotosFiltersManager.unloadFilters();
        PermissionsManager.getInstance().setCallback(null);
        ImageCaptureManager.setImageReviewListener(null);
        ImageCaptureManager.dumpCaptureQueue();
    }

    /**
     * Called back for camera closes and other CameraService calls that take this object as
     * listener; cancels captures still waiting in the background queue.
     */
    @Override
    public void onComplete(Void result) {
        CaptureRecord.cancelCapturesInBgQueue();
    }

    /**
     * A CameraNotOpenException sends CLOSE_APP_COMPLETE again; background captures are cancelled
     * for any error.
     */
    @Override
    public void onError(Exception e) {
        if (e instanceof CameraNotOpenException) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CLOSE_APP_COMPLETE));
        }
        CaptureRecord.cancelCapturesInBgQueue();
    }

    /**
     * Blocks the caller for up to TIMEOUT_SESSION_CLOSE. The latch count equals the number of open
     * sessions, and closeAllSessions counts it down once per closed session. Example: two open
     * sessions give a latch of 2; if only one closes within 2 s, both ids are passed to
     * onSessionClosed. With no open sessions, the latch starts at 0 and await returns at once.
     */
    private void closeCaptureSessions(FsmContext fsmContext) {
        CameraStateManager stateManager = getCameraStateManager(fsmContext);
        List<String> cameraIds = stateManager.getOpenSessionCameraIds();
        CountDownLatch onClosedLatch = new CountDownLatch(cameraIds.size());
        CloseCaptureSessionRunnable.closeAllSessions(fsmContext, onClosedLatch::countDown, this);
        // Wait max 2 seconds for the camera sessions to close
        try {
            if (Util.DEBUG) {
                Log.d(TAG, "Waiting to close session");
            }
            if(!onClosedLatch.await(TIMEOUT_SESSION_CLOSE, TimeUnit.MILLISECONDS)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Timeout waiting for camera close");
                }
                for (String cameraId : cameraIds) {
                    CreateCaptureSessionRunnable.onSessionClosed(cameraId, fsmContext);
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "Camera session closed");
                }
            }
        } catch (InterruptedException e) {
            // do nothing
        }
    }


    /**
     * Deferred close, run on the FSM handler. It removes both listeners so neither posts again,
     * and cancels MCF jobs only when cancelMcf is true, which comes from the camera status path.
     * It then closes any remaining sessions and all cameras.
     */
    private void close(boolean cancelMcf) {
        if (Util.DEBUG) {
            Log.d(TAG, "close cancelMcf:" + cancelMcf);
        }
        FsmContext fsmContext = getFsmContext();
        McfStateMachine mcfSm = getMcfStateMachine(fsmContext);
        McfMlStateMachine mcfMlSm = getMcfMlStateMachine(fsmContext);

        if (SettingsHelper.isMlModelInceptionEnabled()) {
            mcfMlSm.stopModel(McfParameters.Model.INCEPTION);
        }
        if (SettingsHelper.isMlModelSsdMobilenetEnabled()) {
            mcfMlSm.stopModel(McfParameters.Model.SSDMOBILENET);
        }
        if (SettingsHelper.isMlModelHandsSsdEnabled()) {
            mcfMlSm.stopModel(McfParameters.Model.HANDSSSD);
        }
        if (SettingsHelper.isMlModelGestureMV1Enabled()) {
            mcfMlSm.stopModel(McfParameters.Model.GESTURE_MV1);
        }
        mcfSm.removeStateListener(mMcfQueueListener);
        getCameraStateManager(fsmContext).removeStateListener(mCameraStatusListener);
        if (cancelMcf) {
            mcfSm.cancelAllJobs(true);
        }
        if (!getCameraStateManager(fsmContext).allCameraSessionsClosed()) {
            closeCaptureSessions(fsmContext);
        }
        CloseCameraRunnable.closeAllCameras(fsmContext, this);
        fsmContext.getSurfaceManager().clearSurfaces();
    }

    /**
     * Collects cameras with open sessions whose preview status is STARTED, stops each repeating
     * request and marks it STOPPED before confirmation arrives, then waits on one latch for all of
     * them. With no streaming camera the latch starts at 0, so the method returns true
     * immediately.
     */
    private boolean stopPreviews(FsmContext fsmContext) {
        CameraStateManager cameraStateManager = getCameraStateManager(fsmContext);
        List<String> cameraIds = cameraStateManager.getOpenSessionCameraIds();
        List<String> streamingCameraIds = new ArrayList<>();
        for (String cameraId : cameraIds) {
            if (CameraStateManager.StreamStatus.STARTED == cameraStateManager.getPreviewStatus(cameraId)) {
                streamingCameraIds.add(cameraId);
            }
        }
        CountDownLatch streamingStopLatch = new CountDownLatch(streamingCameraIds.size());
        boolean streamingStopped = false;
        try {
            for (String cameraId : streamingCameraIds) {
                stopRepeatingRequest(cameraId, streamingStopLatch::countDown, mStopCameraListener,
                        fsmContext.getHandler());
                CameraService.getCameraStateManager().setPreviewStatus(cameraId,
                        CameraStateManager.StreamStatus.STOPPED);
            }
            if (Util.DEBUG) {
                Log.d(TAG, "Waiting to stop preview streaming");
            }
            if (!streamingStopLatch.await(TIMEOUT_PREVIEW_STOP, TimeUnit.MILLISECONDS)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Timeout waiting to stop preview streaming");
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "Stop preview streaming completed");
                }
                streamingStopped = true;
            }
        } catch (InterruptedException e) {
            // Ignored
        }
        return streamingStopped;
    }


    /**
     * When real-time bokeh runs in the HAL, one capture with bokeh disabled is sent after the
     * repeating request stops. The stop listener fires only once that capture completes, and bokeh
     * is then re-enabled on the builder. Otherwise this delegates directly to CameraService.
     */
    private void stopRepeatingRequest(final String cameraId, final StopRepeatingListener stopRepeatingListener,
                                      final CameraListener cameraListener, final Handler handler) {
        if (SettingsHelper.isRTBokehInHal()) {
            final boolean isRearPreview = Objects.equals(cameraId, SettingsManager.getCurrentCameraId());
            // Template 2 when cameraId equals the current camera id, template 8 otherwise.
            int templateId = (isRearPreview ? 2 : 8);
            final CaptureRequest.Builder builder = getFsmContext().getModeSetup().getBuilder(templateId);
            RequestBuilderHelper.setRTBokehDisable(
                    RequestBuilderHelper.ModeContext.PREVIEW,
                    getFsmContext(),
                    cameraId,
                    builder,
                    ShotType.SINGLE);
            CameraService.stopRepeatingRequest(cameraId, () -> {
                CameraService.capture(cameraId, builder.build(), cameraListener,
                        new CaptureRequestAdapter() {
                            @Override
                            public void onCaptureCompleted(CaptureRequest request,
                                                           TotalCaptureResult result) {
                                stopRepeatingListener.onStopRepeating();
                                RequestBuilderHelper.setRTBokehEnable(
                                        RequestBuilderHelper.ModeContext.PREVIEW,
                                        getFsmContext(),
                                        cameraId,
                                        builder,
                                        ShotType.SINGLE);
                            }

                            @Override
                            public void onCaptureFailed(CaptureRequest request,
                                                        CaptureFailure failure) {
                                // stopRepeatingListener is not called on this path, so
                                // stopPreviews waits out its timeout for this camera.
                                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR,
                                        getState()));
                            }
                        }, handler);
            }, cameraListener, handler);
        } else {
            CameraService.stopRepeatingRequest(cameraId, stopRepeatingListener, cameraListener, handler);
        }
    }

    /**
     * Ignores its argument and returns the state manager shared through CameraService.
     */
    private CameraStateManager getCameraStateManager(FsmContext fsmContext) {
        return CameraService.getCameraStateManager();
    }

    private McfStateMachine getMcfStateMachine(FsmContext fsmContext) {
        return (McfStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF);
    }

    private McfMlStateMachine getMcfMlStateMachine(FsmContext fsmContext) {
        return (McfMlStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF_ML);
    }
}
