/*
 * Runs one QCFA still capture as a chain of child states under a single parent. The chain closes
 * the old capture session, waits for surfaces, and creates the session and streaming requests in
 * an order chosen by guards. It then either hands off to single-shot capture-request
 * configuration, sets a repeating request, or builds a reprocess request and captures the JPEG.
 * The states coordinate through settings that guards read and through FSM triggers, not through
 * return values. A QcfaCaptureListener is registered on entry to the close-session state and
 * removed when the JPEG-capture state exits, so image callbacks reach the FSM only between those
 * two points.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseCaptureSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CreateCaptureSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.QcfaCaptureImageRunnable;
import com.motorola.camera.fsm.camera.states.runnables.QcfaReprocCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.QcfaSessionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetSurfaceRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreQcfaSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitingForSurfacesRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.EarlyCaptureRequestGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.HwQcfaGuardRunnable;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

public class QcfaStates implements iCameraState {
    /**
     * Each key pairs StateKey.Key.SINGLE with a step key. The states below route to one another,
     * and to SingleShotStates keys, through these values.
     */
    public static final StateKey SS_CLOSE_CAPTURE_SESSION_KEY = new StateKey(
            StateKey.Key.SINGLE, StateKey.Key.CLOSE_CAPTURE_SESSION);
    public static final StateKey SS_WAIT_FOR_SURFACES_KEY = new StateKey(
            StateKey.Key.SINGLE, StateKey.Key.WAIT_FOR_SURFACES);
    public static final StateKey SS_CREATE_CAPTURE_SESSION_KEY = new StateKey(
            StateKey.Key.SINGLE, StateKey.Key.CREATE_CAPTURE_SESSION);
    public static final StateKey SS_CREATE_STREAMING_REQ_KEY = new StateKey(StateKey.Key.SINGLE,
            StateKey.Key.CREATE_STREAMING_REQUEST);
    public static final StateKey SS_SET_REPEATING_KEY = new StateKey(StateKey.Key.SINGLE,
            StateKey.Key.SET_REPEATING_REQUEST);
    public static final StateKey SS_WAIT_FOR_PROCESS = new StateKey(StateKey.Key.SINGLE,
            StateKey.Key.WAIT_FOR_PROCESS);
    public static final StateKey SS_QCFA_CREATE_REPROCESS = new StateKey(StateKey.Key.SINGLE,
            StateKey.Key.QCFA_CREATE_REPROCESS);
    public static final StateKey SS_QCFA_CAPTURE_JPEG = new StateKey(StateKey.Key.SINGLE,
            StateKey.Key.QCFA_CAPTURE_JPEG);


    /**
     * Passed as the parent of every state that configure registers.
     */
    private CameraState mParentState;
    /**
     * Written by QcfaSetupRunnable and read by QcfaTeardownRunnable, which share it through the
     * enclosing instance because both are inner classes. It stays null until setup runs, and
     * teardown calls clear() on it, so setup must run before teardown.
     */
    private QcfaCaptureListener mQcfaCaptureListener = null;

    public QcfaStates(CameraState parent) {
        mParentState = parent;
    }

    @Override
    public void configure(CameraFsm.Builder builder) {
        CameraState parent = mParentState;

        // Entry point of the sequence. QcfaSetupRunnable runs as entry code, so the capture
        // listener is registered before the old session is closed. QCFA_SHOT_COMPLETE from the
        // JPEG state comes back here, and a fresh listener is installed for the next shot.
        builder.addState(CameraState.builder()
                .state(SS_CLOSE_CAPTURE_SESSION_KEY)
                .parent(parent)
                .entryCode(new QcfaSetupRunnable())
                .alwaysCode(new CloseCaptureSessionRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_SESSION_COMPLETE)
                        .to(SS_WAIT_FOR_SURFACES_KEY)
                        .build())
                .build());

        // Each SET_SURFACE re-enters this same state, applying the surface before
        // WaitingForSurfacesRunnable checks again. SURFACES_COMPLETE has two transitions. The one
        // guarded by the early-capture and hardware-QCFA guards creates streaming requests first.
        // The unguarded one creates the capture session first.
        builder.addState(CameraState.builder()
                .state(SS_WAIT_FOR_SURFACES_KEY)
                .parent(parent)
                .entryCode(new ShotCreateSurfacesRunnable())
                .alwaysCode(new WaitingForSurfacesRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_SURFACE)
                        .doBefore(new SetSurfaceRunnable())
                        .doAfter(new WaitingForSurfacesRunnable())
                        .to(SS_WAIT_FOR_SURFACES_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new EarlyCaptureRequestGuardRunnable(true))
                                .add(new HwQcfaGuardRunnable(true))
                                .build())
                        .event(Trigger.Event.SURFACES_COMPLETE)
                        .to(SS_CREATE_STREAMING_REQ_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SURFACES_COMPLETE)
                        .to(SS_CREATE_CAPTURE_SESSION_KEY)
                        .build())
                .build());

        // Three transitions share CREATE_CAMERA_SESSION_COMPLETE. With the early-capture and
        // hardware-QCFA guards, QcfaSessionGuardRunnable(1) leads to single-shot capture-request
        // configuration and QcfaSessionGuardRunnable(0) leads to the repeating request. The
        // unguarded transition continues the session-first path into streaming-request creation.
        builder.addState(CameraState.builder()
                .state(SS_CREATE_CAPTURE_SESSION_KEY)
                .parent(parent)
                .alwaysCode(new CreateCaptureSessionRunnable())
                .transition(CameraTransition.builder()
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new EarlyCaptureRequestGuardRunnable(true))
                                .add(new HwQcfaGuardRunnable(true))
                                .add(new QcfaSessionGuardRunnable(1))
                                .build())
                        .event(Trigger.Event.CREATE_CAMERA_SESSION_COMPLETE)
                        .to(SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new EarlyCaptureRequestGuardRunnable(true))
                                .add(new HwQcfaGuardRunnable(true))
                                .add(new QcfaSessionGuardRunnable(0))
                                .build())
                        .event(Trigger.Event.CREATE_CAMERA_SESSION_COMPLETE)
                        .to(SS_SET_REPEATING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_CAMERA_SESSION_COMPLETE)
                        .to(SS_CREATE_STREAMING_REQ_KEY)
                        .build())
                .build());

        // Mirrors the capture-session state: with the early-capture and hardware-QCFA guards, the
        // requests-first path continues to session creation. Otherwise QcfaSessionGuardRunnable(1)
        // goes to capture-request configuration, and the unguarded transition sets the repeating
        // request. QCFA_CREATE_REPROC_REQUEST is sent by ShotCreateCaptureRequests in place of
        // CREATE_REQUEST_COMPLETE, and it leads to reprocess-request creation.
        builder.addState(CameraState.builder()
                .state(SS_CREATE_STREAMING_REQ_KEY)
                .parent(parent)
                .alwaysCode(new ShotCreateCaptureRequests())
                .transition(CameraTransition.builder()
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new EarlyCaptureRequestGuardRunnable(true))
                                .add(new HwQcfaGuardRunnable(true))
                                .build())
                        .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                        .to(SS_CREATE_CAPTURE_SESSION_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new QcfaSessionGuardRunnable(1))
                        .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                        .to(SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                        .to(SS_SET_REPEATING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.QCFA_CREATE_REPROC_REQUEST)
                        .to(SS_QCFA_CREATE_REPROCESS)
                        .build())
                .build());

        // The two QcfaRemosaicGuardRunnable guards compare the same setting with true and with
        // false, so for any one reading of QCFA_REMOSAIC_FINISHED exactly one of them passes. True
        // goes straight to JPEG capture; false waits in SS_WAIT_FOR_PROCESS. A
        // CREATE_REQUEST_COMPLETE here leads to the repeating request instead.
        builder.addState(CameraState.builder()
                .state(SS_QCFA_CREATE_REPROCESS)
                .parent(parent)
                .alwaysCode(new QcfaReprocCaptureRequestRunnable())
                .transition(CameraTransition.builder()
                        .guard(new QcfaRemosaicGuardRunnable(true))
                        .event(Trigger.Event.QCFA_CREATE_REPROC_REQUEST_COMPLETE)
                        .to(SS_QCFA_CAPTURE_JPEG)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new QcfaRemosaicGuardRunnable(false))
                        .event(Trigger.Event.QCFA_CREATE_REPROC_REQUEST_COMPLETE)
                        .to(SS_WAIT_FOR_PROCESS)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                        .to(SS_SET_REPEATING_KEY)
                        .build())
                .build());

        // The only transition listed here is on QCFA_REMOSAIC_PROCESS_COMPLETE.
        // CheckRemosaicProcessResultRunnable sends that trigger itself only when the remosaic flag
        // is already set.
        builder.addState(CameraState.builder()
                .state(SS_WAIT_FOR_PROCESS)
                .parent(parent)
                .alwaysCode(new CheckRemosaicProcessResultRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.QCFA_REMOSAIC_PROCESS_COMPLETE)
                        .to(SS_QCFA_CAPTURE_JPEG)
                        .build())
                .build());

        // The exit code resets state for the next shot, in list order. StoreQcfaSessionRunnable
        // runs with 0. QCFA_REMOSAIC_FINISHED is set to false, so a later reprocess step does not
        // see a leftover true. Then the listener is detached and its context dropped.
        builder.addState(CameraState.builder()
                .state(SS_QCFA_CAPTURE_JPEG)
                .parent(parent)
                .alwaysCode(new QcfaCaptureImageRunnable())
                .exitCode(new CameraListRunnable.Builder()
                        .add(new StoreQcfaSessionRunnable(0))
                        .add(new StoreQcfaRemosaicProcessRunnable(false))
                        .add(new QcfaTeardownRunnable())
                        .add(new QcfaCloseImageWriterRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.QCFA_SHOT_COMPLETE)
                        .to(SS_CLOSE_CAPTURE_SESSION_KEY)
                        .build())
                .build());

        // With QcfaSessionGuardRunnable(1), the repeating request is followed by the wait for the
        // remosaic process. Otherwise the shot ends at single-shot idle, and QCFA_SHOT is stored
        // as false in the SINGLE_SHOT bundle in the transition's after step.
        builder.addState(CameraState.builder()
                .state(SS_SET_REPEATING_KEY)
                .parent(parent)
                .alwaysCode(new SetRepeatingRequestRunnable())
                .transition(CameraTransition.builder()
                        .guard(new QcfaSessionGuardRunnable(1))
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(SS_WAIT_FOR_PROCESS)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(SingleShotStates.SS_GOTO_IDLE_KEY)
                        .doAfter(new CameraListRunnable.Builder()
                                .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.SINGLE_SHOT,
                                        "QCFA_SHOT", false))
                                .build())
                        .build())
                .build());
    }

    /**
     * Installs a {@link QcfaCaptureListener} that forwards capture callbacks
     * to the FSM.
     */
    private final class QcfaSetupRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object o) {
            super.run(stateKey, fsmContext, o);

            // A new listener is made on every entry, so its raw-ready and capture-completed flags
            // start false for each shot.
            mQcfaCaptureListener = new QcfaCaptureListener(fsmContext);
            ImageCaptureManager.setQcfaCaptureListener(mQcfaCaptureListener);
        }
    }

    private final class QcfaTeardownRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object o) {
            super.run(stateKey, fsmContext, o);

            // The listener is detached from ImageCaptureManager before its context is cleared,
            // because onImage and onCaptureComplete send their triggers through that context.
            ImageCaptureManager.setQcfaCaptureListener(null);
            mQcfaCaptureListener.clear();
        }
    }

    /**
     * Implements a {@link com.motorola.camera.saving.ImageCaptureManager.QcfaCaptureListener}
     * to notify the FSM about QCFA capture progress.
     *
     * With hardware QCFA, the image callback sends {@link Trigger.Event#QCFA_SHOT_COMPLETE}.
     * Otherwise, once both the raw image and the capture completed callback are received,
     * sends {@link Trigger.Event#QCFA_CAPTURE_RAW_COMPLETE} trigger
     */
    private static final class QcfaCaptureListener implements
            ImageCaptureManager.QcfaCaptureListener {
        /**
         * Neither this flag nor mCaptureCompleted is ever reset, so one instance covers one shot;
         * QcfaSetupRunnable makes a new instance for the next.
         */
        private boolean mRawImageReady = false;
        private boolean mCaptureCompleted = false;
        /**
         * Target of every trigger this listener sends; it is null after clear().
         */
        private FsmContext mFsmContext;

        QcfaCaptureListener(FsmContext fsmContext) {
            mFsmContext = fsmContext;
        }

        public void clear() {
            mFsmContext = null;
        }

        /**
         * With hardware QCFA the image alone ends the shot. Otherwise the image is only half of
         * the raw-completion condition.
         */
        @Override
        public void onImage() {
            if (SettingsHelper.isHwQcfa()) {
                mFsmContext.sendTrigger(new Trigger(Trigger.Event.QCFA_SHOT_COMPLETE));
            } else {
                mRawImageReady = true;
                checkComplete();
            }
        }

        /**
         * Sets its flag whether or not QCFA is hardware. The raw-image flag is set only in the
         * non-hardware branch of onImage, so under hardware QCFA this call alone sends nothing.
         */
        @Override
        public void onCaptureComplete() {
            mCaptureCompleted = true;
            checkComplete();
        }

        /**
         * Callback order does not matter. If capture-complete arrives first, the check fails; the
         * later image sets the second flag and sends QCFA_CAPTURE_RAW_COMPLETE. In the reverse
         * order, the send happens from onCaptureComplete.
         */
        private void checkComplete() {
            if (mRawImageReady && mCaptureCompleted) {
                mFsmContext.sendTrigger(new Trigger(Trigger.Event.QCFA_CAPTURE_RAW_COMPLETE));
            }
        }
    }

    private static class QcfaCloseImageWriterRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object o) {
            super.run(stateKey, fsmContext, o);
        }
    }

    /**
     * Allows the transition when the remosaic-finished setting matches the expected value.
     */
    private static class QcfaRemosaicGuardRunnable implements
            GuardedTransitionRunnable<FsmContext> {
        private boolean mRemosaicFinished;

        private QcfaRemosaicGuardRunnable(boolean remosaicFinished) {
            mRemosaicFinished = remosaicFinished;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object o) {
            // Reads the setting on each check instead of caching it, so the result follows the
            // latest value.
            return SettingsHelper.isQcfaRemosaicFinished() == mRemosaicFinished;
        }
    }


    /**
     * Writes its constructor value into QCFA_REMOSAIC_FINISHED, the same setting that
     * QcfaRemosaicGuardRunnable and CheckRemosaicProcessResultRunnable read. The JPEG state's exit
     * passes false, so a later QcfaRemosaicGuardRunnable(false) passes until the flag is set true
     * again.
     */
    private static class StoreQcfaRemosaicProcessRunnable extends CameraRunnable {
        private final boolean mRemosaicProcess;

        StoreQcfaRemosaicProcessRunnable(boolean remosaicProcess) {
            mRemosaicProcess = remosaicProcess;
        }

        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object o) {
            super.run(stateKey, fsmContext, o);
            SettingsManager.set(SettingsManager.QCFA_REMOSAIC_FINISHED, mRemosaicProcess);
        }
    }

    /**
     * Creates the capture requests for the session. In a reprocessing QCFA session
     * the reprocess request is triggered instead of submitting the requests.
     */
    private static class ShotCreateCaptureRequests extends CameraRunnable
            implements CameraListener {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object o) {
            super.run(stateKey, fsmContext, o);

            // Requests are built in both branches, but only the non-reprocess branch hands them to
            // CameraService.
            List<RequestWrapper> previewRequests = fsmContext.getModeSetup()
                    .createCaptureRequests(fsmContext, true);

            // With isQcfaSession(2), no request creation is started, so CREATE_REQUEST_COMPLETE is
            // not sent by this run. The state moves on QCFA_CREATE_REPROC_REQUEST instead.
            if (SettingsHelper.isQcfaSession(2)) {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.QCFA_CREATE_REPROC_REQUEST));
            } else {
                // This runnable is passed as the listener, together with the FSM's handler, so the
                // result arrives in onComplete or onError below.
                CameraService.createCaptureRequests(
                        SettingsManager.getCurrentCameraId(),
                        previewRequests,
                        this,
                        fsmContext.getHandler());
            }

            // Runs in both branches, right after the creation call or the trigger, not after
            // onComplete.
            fsmContext.getModeSetup().setStreamingRequests(
                    RequestBuilders.ALL_PREVIEW_REQUESTS);
        }

        @Override
        public void onComplete(Void ignore) {
            // Streaming requests are set up before CREATE_REQUEST_COMPLETE is sent, so whichever
            // state follows (session creation, capture-request configuration or repeating request)
            // finds them in place.
            getFsmContext().getModeSetup().setupStreamingRequests(getFsmContext());
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CREATE_REQUEST_COMPLETE));
        }

        @Override
        public void onError(Exception exception) {
            // Every failure becomes a plain ERROR trigger; the exception is not passed on.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
        }
    }

    /**
     * The purpose of this runnable is to check whether the remosaic process get complete.
     * If it is complete,then this runnable will send QCFA_REMOSAIC_PROCESS_COMPLETE
     * trigger to fsm.
     */
    private static class CheckRemosaicProcessResultRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object o) {
            super.run(stateKey, fsmContext, o);
            // A false flag sends nothing. The flag is checked once per run, with no polling or
            // retry here.
            if (SettingsHelper.isQcfaRemosaicFinished()) {
                getFsmContext().sendTrigger(new Trigger(
                        Trigger.Event.QCFA_REMOSAIC_PROCESS_COMPLETE));
            }
        }
    }

    private static class ShotCreateSurfacesRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object o) {
            super.run(stateKey, fsmContext, o);
            // Surfaces come from the setup of the mode that SettingsHelper.getCurrentMode()
            // returns and are passed to SettingsManager.setupPreviewSize. This runs as the entry
            // code of SS_WAIT_FOR_SURFACES_KEY.
            SettingsManager.setupPreviewSize(fsmContext.getModeSetup(SettingsHelper.getCurrentMode())
                    .createSessionSurfaces(fsmContext));
        }
    }

}
