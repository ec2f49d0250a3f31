/*
 * Builds the single-shot photo branch of the camera state machine and the transitions that enter
 * it from other states. configure registers a parent state plus one child per capture step. A shot
 * runs from an optional timer through a memory check and auto-exposure wait, then an optional
 * software-flash delay. It continues through focus lock or request setup, the capture itself, an
 * optional review, and a final unlock that hands control to the history state. The nested guard
 * and runnable classes share per-shot values through the SINGLE_SHOT bundle of FsmContext, using
 * keys such as CAPTURE_TYPE, SCENE_MODE, REVIEW_ACCEPT and SEQ_ID. The SESSION, HISTORY and
 * ACTIVITY bundles hold values that outlive a single shot.
 */
package com.motorola.camera.fsm.camera.states;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.AbortCapturesListener;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.modes.TextModeStates;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureImageCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureReprocCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CopyCameraKeyStatusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CopyFocusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CopyKeyCaptureTriggerData;
import com.motorola.camera.fsm.camera.states.runnables.FocusExposureLockRunnable;
import com.motorola.camera.fsm.camera.states.runnables.McfCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.QcfaSessionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.QcfaShotGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RemosaicProcessRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RemoveBundleKeyRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SingleShotClearFacesRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreCameraKeyStatusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreFocusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreIntBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreQcfaSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForAeRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.CTSModeGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.CameraKeyStatusGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.HistoryGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.HwQcfaGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.IsHasselbladGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LongPressStopGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.McfProcessingCompleteGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.QcfaCaptureOngoingGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.ServiceModeGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.ShutterButtonGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SingleTapGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stateless holder of state keys and nested helpers. All of its work happens when configure is
 * called on a CameraFsm.Builder, and getEntryTransitions can be called separately by other state
 * sets.
 */
public class SingleShotStates implements iCameraState
{
    /**
     * Key of the parent state. Every child key below pairs StateKey.Key.SINGLE with a step key, so
     * each child sits under this parent in the key space as well as through parent(singleParent).
     */
    public static final StateKey SINGLE_SHOT_KEY = new StateKey(StateKey.Key.SINGLE);

    /**
     * Step that asks WaitForMemoryRunnable whether there is room for another single shot before
     * any capture work starts.
     */
    public static final StateKey SS_WAIT_FOR_MEMORY_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.WAIT_FOR_MEMORY);

    public static final StateKey SS_LIGHT_SOFTWARE_FLASH_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.LIGHT_SOFTWARE_FLASH);

    /**
     * Step that waits for auto-exposure and records the scene mode that the capture-type guards
     * later read from the bundle.
     */
    public static final StateKey SS_WAIT_FOR_AE_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.WAIT_FOR_AE);

    /**
     * Countdown step entered when a timer is configured. It moves on to the memory wait when the
     * timer completes.
     */
    public static final StateKey SS_CAPTURE_TIMER_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE_TIMER);

    public static final StateKey SS_LOCK_FOCUS_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.LOCK_FOCUS);

    /**
     * Fast-path step entered straight from the memory wait when FastCaptureReadyGuardRunnable
     * finds focus and exposure already settled.
     */
    public static final StateKey SS_CAPTURE_READY_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE_READY);

    public static final StateKey SS_CONFIGURE_CAPTURE_REQUEST_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CONFIGURE_CAPTURE_REQUEST);

    /**
     * The step that issues the capture request. Most completion branching, including the QCFA,
     * burst and review paths, happens here.
     */
    public static final StateKey SS_CAPTURE_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE);

    /**
     * Entered from the capture step on CAPTURE_CANCEL. It aborts in-flight captures before
     * unlocking focus.
     */
    public static final StateKey SS_CAPTURE_CANCEL_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE_CANCEL);

    /**
     * Extra step used only by the hardware-specific long exposure path, which aborts repeating
     * captures before the capture is sent.
     */
    public static final StateKey SS_CAPTURE_STOP_REPEATING_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE_STOP_REPEATING);

    /**
     * Step that builds a reprocess capture request when CaptureTypeGuardRunnable selects REPROC.
     */
    public static final StateKey SS_CREATE_REPROC_REQUEST_KEY = new StateKey
        (
            StateKey.Key.SINGLE,
            StateKey.Key.CREATE_REPROC_REQUEST
        );

    /**
     * Step used when the capture type is MCF, meaning the current mode supports MCF and no special
     * scene or flash condition applies.
     */
    public static final StateKey SS_MCF_CAPTURE_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE_MCF);

    public static final StateKey SS_UNLOCK_FOCUS_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.UNLOCK_FOCUS);

    /**
     * Holding step used while the MCF job queue is at or above its limit. It leaves once a
     * processing-complete event finds room in the queue.
     */
    public static final StateKey SS_WAIT_FOR_MCF_PROCESS_KEY = new StateKey
        (
            StateKey.Key.SINGLE,
            StateKey.Key.WAIT_FOR_MCF_PROCESS
        );

    /**
     * Step that waits for the user to accept or reject the shot before the result is delivered.
     */
    public static final StateKey SS_REVIEW_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.REVIEW);

    public static final StateKey SS_REVIEW_RESULT_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.REVIEW_RESULT);

    public static final StateKey SS_REVIEW_RESULT_PRINT_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.REVIEW_RESULT_PRINT);

    public static final StateKey SS_REVIEW_SAVING_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.SAVING);

    /**
     * Pass-through step that auto-advances to the history state.
     */
    public static final StateKey SS_GOTO_IDLE_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.GOTO_IDLE);

    public static final StateKey SS_CLEAR_FACES_KEY = new StateKey(StateKey.Key.SINGLE, StateKey.Key.CLEAR_FACES);

    /**
     * Mode values handed to StateHelper.getIdleTransitions whenever a shot is abandoned, such as
     * on back, cancel or low memory. The list is wrapped unmodifiable so callers sharing this
     * public list cannot change it.
     */
    public static final List<Integer> PHOTO_MODES = Collections.unmodifiableList(Arrays.asList
    (
        0, 4, 5, 6, 16, 17, 7, 12, 18, 23, 24, 25, 27
    ));

    /**
     * Registers every single-shot state on the builder, then delegates to QcfaStates with the same
     * parent. Each child names singleParent, so the parent's error, close and key transitions and
     * its bundle clearing apply to all of them.
     */
    @Override
    public void configure(CameraFsm.Builder stateMachine)
    {
        // Clearing the SINGLE_SHOT bundle on exit drops CAPTURE_TYPE, SCENE_MODE, REVIEW_ACCEPT
        // and the other per-shot keys, so the next shot starts empty. The KEY transition has no
        // destination; it only records key status, which child guards such as
        // CameraKeyStatusGuardRunnable later read.
        CameraState singleParent = CameraState.builder()
            .state(SINGLE_SHOT_KEY)
            .exitCode(new ClearBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.ERROR)
                    .to(ErrorState.ERROR_KEY)
                    .doBefore(new StoreErrorRunnable())
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CLOSE_APP)
                    .to(Main.CLOSE_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.KEY)
                    .doBefore(new StoreCameraKeyStatusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            )
            .build();
        // The parent is added before its children so that each child's parent reference points at
        // a registered state.
        stateMachine.addState(singleParent);

        // TIMER
        CameraState captureTimer = CameraState.builder()
            .state(SS_CAPTURE_TIMER_KEY)
            .parent(singleParent)
            .alwaysCode(new WaitForMemoryRunnable(ShotType.SINGLE))
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.TIMER_COMPLETE)
                    .to(SS_WAIT_FOR_MEMORY_KEY)
                    .doBefore(new StoreTimerCancelRunnable(false))
                    .build()
            )
            .transitions
            (
                StateHelper.getIdleTransitions
                (
                    Trigger.Event.BACK_KEY,
                    PHOTO_MODES,
                    new StoreTimerCancelRunnable(true),
                    null
                )
            )
            .transitions
            (
                StateHelper.getIdleTransitions
                (
                    Trigger.Event.CAPTURE_CANCEL,
                    PHOTO_MODES,
                    new StoreTimerCancelRunnable(true),
                    null
                )
            )
            .build();
        // Timer state built above: TIMER_COMPLETE records TIMER_CANCEL=false in the SESSION bundle
        // and moves to the memory wait. Back key and CAPTURE_CANCEL both record TIMER_CANCEL=true
        // and return to idle through StateHelper. WaitForMemoryRunnable also runs here as always
        // code while the countdown is in progress.
        stateMachine.addState(captureTimer);

        // WAIT FOR MEMORY
        CameraState waitForMemory = CameraState.builder()
            .state(SS_WAIT_FOR_MEMORY_KEY)
            .parent(singleParent)
            .alwaysCode(new WaitForMemoryRunnable(ShotType.SINGLE))
            .transition
            (
                CameraTransition.builder()
                    .guard(new QcfaShotGuardRunnable(true))
                    .event(Trigger.Event.MEMORY_AVAILABLE)
                    .to(QcfaStates.SS_CLOSE_CAPTURE_SESSION_KEY)
                    .doAfter(new CameraListRunnable.Builder()
                            .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.SINGLE_SHOT, "QCFA_SHOT", true))
                            .add(new StoreQcfaSessionRunnable(1))
                            .build())
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.MEMORY_AVAILABLE)
                    .to(SS_CAPTURE_READY_KEY)
                    .guard(new FastCaptureReadyGuardRunnable())
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.MEMORY_AVAILABLE)
                    .to(SS_WAIT_FOR_AE_KEY)
                    .build()
            )
            .transitions
            (
                StateHelper.getIdleTransitions
                (
                    Trigger.Event.MEMORY_NOT_AVAILABLE,
                    PHOTO_MODES
                )
            )
            .build();
        // Memory-wait state built above, which has three MEMORY_AVAILABLE routes. A QCFA shot sets
        // QCFA_SHOT and QCFA session 1 after moving to the QCFA session-close state. When the
        // fast-ready guard passes, the state skips the AE wait and goes to capture ready.
        // Otherwise it goes to the AE wait, and that last route has no guard. MEMORY_NOT_AVAILABLE
        // abandons the shot back to idle.
        stateMachine.addState(waitForMemory);

        // WAIT FOR AE
        CameraState waitForAe = CameraState.builder()
            .state(SS_WAIT_FOR_AE_KEY)
            .parent(singleParent)
            .alwaysCode
            (
                new CameraListRunnable.Builder()
                    .add(new WaitForAeRunnable())
                    .add(new StoreSceneModeRunnable())
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .guard(new SoftWareFlashLightGuardRunnable())
                    .event(Trigger.Event.AE_READY)
                    .to(SS_LIGHT_SOFTWARE_FLASH_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .guard
                        (
                            new GuardedTransitionListRunnable.Builder()
                                .add(new CaptureTypeGuardRunnable(CaptureType.NORMAL))
                                .add(new LongExposureCaptureRunnable())
                                .build()
                        )
                    .doBefore(new StoreCaptureTypeRunnable(CaptureType.NORMAL))
                    .event(Trigger.Event.AE_READY)
                    .to(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .guard(new CaptureTypeGuardRunnable(CaptureType.NORMAL))
                    .doBefore(new StoreCaptureTypeRunnable(CaptureType.NORMAL))
                    .event(Trigger.Event.AE_READY)
                    .to(SS_LOCK_FOCUS_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .guard(new CaptureTypeGuardRunnable(CaptureType.REPROC))
                    .doBefore(new StoreCaptureTypeRunnable(CaptureType.REPROC))
                    .event(Trigger.Event.AE_READY)
                    .to(SS_CREATE_REPROC_REQUEST_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .guard(new CaptureTypeGuardRunnable(CaptureType.MCF))
                    .doBefore(new StoreCaptureTypeRunnable(CaptureType.MCF))
                    .event(Trigger.Event.AE_READY)
                    .to(SS_MCF_CAPTURE_KEY)
                    .build()
            )
            .transitions
            (
                StateHelper.getIdleTransitions
                (
                    Trigger.Event.MEMORY_NOT_AVAILABLE,
                    PHOTO_MODES
                )
            )
            .build();
        // AE-wait state built above. Its always code stores SCENE_MODE, which every
        // CaptureTypeGuardRunnable on AE_READY reads. A FRONT_FLASH session detours to the
        // software-flash delay. A NORMAL long exposure skips focus lock and goes straight to
        // request setup. Other NORMAL shots lock focus, REPROC builds a reprocess request and MCF
        // goes to the MCF capture step. Each route stores its CAPTURE_TYPE before moving, so later
        // guards can branch on it.
        stateMachine.addState(waitForAe);

        // LIGHT SOFTWARE FLASH
        CameraState lightSoftwareFlash = CameraState
            .builder()
            .state(SS_LIGHT_SOFTWARE_FLASH_KEY)
            .parent(singleParent)
            .alwaysCode(new WaitForSoftFlashRunnable())
            .transition
            (
                CameraTransition.builder()
                    .guard(new CaptureTypeGuardRunnable(CaptureType.NORMAL))
                    .doBefore(new StoreCaptureTypeRunnable(CaptureType.NORMAL))
                    .event(Trigger.Event.WAIT_COMPLETE)
                    .to(SS_LOCK_FOCUS_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .guard(new CaptureTypeGuardRunnable(CaptureType.REPROC))
                    .doBefore(new StoreCaptureTypeRunnable(CaptureType.REPROC))
                    .event(Trigger.Event.WAIT_COMPLETE)
                    .to(SS_CREATE_REPROC_REQUEST_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .guard(new CaptureTypeGuardRunnable(CaptureType.MCF))
                    .doBefore(new StoreCaptureTypeRunnable(CaptureType.MCF))
                    .event(Trigger.Event.WAIT_COMPLETE)
                    .to(SS_MCF_CAPTURE_KEY)
                    .build()
            )
            .build();
        // Software-flash state built above: WaitForSoftFlashRunnable posts WAIT_COMPLETE after the
        // configured delay. The capture type is then chosen as in the AE wait, but without the
        // long-exposure shortcut. SCENE_MODE was already stored on entry to the AE wait, so the
        // guards read that value.
        stateMachine.addState(lightSoftwareFlash);

        // CAPTURE READY
        CameraState captureReady = CameraState.builder()
            .state(SS_CAPTURE_READY_KEY)
            .parent(singleParent)
            .autoTransition(true)
            .alwaysCode
            (
                new CameraListRunnable.Builder()
                    .add(new StoreSceneModeRunnable())
                    .build()
            )
            .transition // auto focus capture
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.AUTO_ADVANCE)
                    .to(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new LockExitGuardRunnable(CaptureType.NORMAL))
                            .add(new CameraKeyStatusGuardRunnable(false, false, FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .doBefore(new StoreFocusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            )
            .transition // long press
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.AUTO_ADVANCE)
                    .to(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new LockExitGuardRunnable(CaptureType.NORMAL))
                            .add(new CameraKeyStatusGuardRunnable(true, true, FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .doBefore
                    (
                        new CameraListRunnable.Builder()
                            .add(new StoreIntBundleRunnable(FsmContext.BundleType.SINGLE_SHOT, "KEY_CODE", 27))
                            .add(new StoreFocusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .build()
            )
            .transition // mcf capture
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.AUTO_ADVANCE)
                    .to(SS_MCF_CAPTURE_KEY)
                    .guard(new LockExitGuardRunnable(CaptureType.MCF))
                    .doBefore(new StoreFocusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            )
            .build();
        // Capture-ready state built above, which auto-advances with no user event. When the mode
        // supports MCF, it goes to MCF capture. Otherwise it configures a normal request, and the
        // branch is picked by key status. The long-press branch also writes KEY_CODE 27 into the
        // bundle. None of these routes writes CAPTURE_TYPE.
        stateMachine.addState(captureReady);

        // LOCK FOCUS
        CameraState lockFocus = CameraState.builder()
            .state(SS_LOCK_FOCUS_KEY)
            .parent(singleParent)
            .alwaysCode(new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CAPTURE, true))
            .transition // volume down key
            (
                CameraTransition.builder()
                    .event(Trigger.Event.KEY)
                    .to(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new LockExitGuardRunnable(CaptureType.NORMAL))
                            .add(new KeyGuardRunnable(new Integer[] {27}, KeyGuardRunnable.KeyCondition.ON_DOWN))
                            .build()
                    )
                    .doBefore
                    (
                        new CameraListRunnable.Builder()
                            .add(new StoreCameraKeyStatusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                            .add(new StoreFocusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .build()
            )
            .transition // auto focus capture
            (
                CameraTransition.builder()
                    .event(Trigger.Event.LOCK_COMPLETE)
                    .to(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                    .guard(
                        new GuardedTransitionListRunnable.Builder()
                            .add(new LockExitGuardRunnable(CaptureType.NORMAL))
                            .add(new CameraKeyStatusGuardRunnable(false, false, FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .doBefore(new StoreFocusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            ).transition // long press
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.LOCK_COMPLETE)
                    .to(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new LockExitGuardRunnable(CaptureType.NORMAL))
                            .add(new CameraKeyStatusGuardRunnable(true, true, FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .doBefore
                    (
                        new CameraListRunnable.Builder()
                            .add(new StoreIntBundleRunnable(FsmContext.BundleType.SINGLE_SHOT, "KEY_CODE", 27))
                            .add(new StoreFocusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .build()
            ).transition // mcf capture
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.LOCK_COMPLETE)
                    .to(SS_MCF_CAPTURE_KEY)
                    .guard(new LockExitGuardRunnable(CaptureType.MCF))
                    .doBefore(new StoreFocusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            )
            .transition // volume up key
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.KEY)
                    .to(SS_UNLOCK_FOCUS_KEY)
                    .guard(new KeyGuardRunnable(new Integer[] {80}, KeyGuardRunnable.KeyCondition.ON_UP))
                    .doBefore(new StoreCameraKeyStatusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            )
            .build();
        // Lock-focus state built above, whose always code locks focus and exposure for capture. A
        // key 27 press-down skips waiting for LOCK_COMPLETE and configures the request at once,
        // after recording key status and focus. LOCK_COMPLETE branches like capture ready. A key
        // 80 release abandons the shot by going to unlock focus.
        stateMachine.addState(lockFocus);

        // CONFIGURE CAPTURE REQUEST
        CameraState createCaptureRequest = CameraState.builder()
            .state(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
            .parent(singleParent)
            .alwaysCode(new ConfigureImageCaptureRequestRunnable(ShotType.SINGLE))
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                    .guard(new MtkLongExposureCaptureRunnable())
                    .to(SS_CAPTURE_STOP_REPEATING_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                    .to(SS_CAPTURE_KEY)
                    .build()
            )
            .build();
        // Request-setup state built above. When the hardware check, long-exposure capture and
        // limited exposure time all hold, repeating captures are stopped before the capture step.
        // Otherwise CREATE_REQUEST_COMPLETE goes straight to capture.
        stateMachine.addState(createCaptureRequest);

        // Builds the reprocess request for REPROC shots. SingleCaptureRequestRunnable later picks
        // the reprocess builder by reading CAPTURE_TYPE from the bundle.
        CameraState createReprocRequest = CameraState.builder()
            .state(SS_CREATE_REPROC_REQUEST_KEY)
            .parent(singleParent)
            .alwaysCode(new ConfigureReprocCaptureRequestRunnable(ShotType.SINGLE))
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                    .to(SS_CAPTURE_KEY)
                    .build()
            )
            .build();
        stateMachine.addState(createReprocRequest);

        // CAPTURE MCF
        CameraState singleMcfCapture = CameraState.builder()
            .state(SS_MCF_CAPTURE_KEY)
            .parent(singleParent)
            .alwaysCode(new McfCaptureRequestRunnable())
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_REVIEW_KEY)
                    .guard(new CaptureGuardRunnable(CaptureTransition.REVIEW))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_UNLOCK_FOCUS_KEY)
                    .guard(new CaptureGuardRunnable(CaptureTransition.UNLOCK_FOCUS))
                    .build()
            )
            .transition
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_GOTO_IDLE_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CaptureGuardRunnable(CaptureTransition.IDLE))
                            .add(new ProcessingCompleteGuardRunnable(true))
                            .build()

                    )
                    .build()
            )
            .transition
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_WAIT_FOR_MCF_PROCESS_KEY)
                    .guard(new ProcessingCompleteGuardRunnable(false))
                    .build()
            )
            .build();
        // MCF capture state built above, with CaptureGuardRunnable choosing review, unlock focus
        // or idle. Idle also needs room in the MCF queue. If that limit is 4 and the queue holds 4
        // jobs, ProcessingCompleteGuardRunnable(true) fails and (false) passes, so a
        // CAPTURE_COMPLETE that would go idle goes to the MCF-process wait instead.
        stateMachine.addState(singleMcfCapture);

        // CAPTURE STOP REPEATING
        CameraState stopRepeating = CameraState.builder()
            .state(SS_CAPTURE_STOP_REPEATING_KEY)
            .parent(singleParent)
            .alwaysCode(new CaptureStopRepeatingRunnable())
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.STOP_REPEATING_COMPLETE)
                    .to(SS_CAPTURE_KEY)
                    .build()
            )
            .build();
        // Stop-repeating state built above: CaptureStopRepeatingRunnable aborts captures and
        // reports STOP_REPEATING_COMPLETE, which continues to the capture step.
        stateMachine.addState(stopRepeating);

        // CAPTURE
        CameraState singleCapture = CameraState.builder()
            .state(SS_CAPTURE_KEY)
            .parent(singleParent)
            .alwaysCode(new SingleCaptureRequestRunnable())
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.QCFA_SHOT_COMPLETE)
                    .to(QcfaStates.SS_CLOSE_CAPTURE_SESSION_KEY)
                    .guard(new HwQcfaGuardRunnable(true))
                    .doAfter(new StoreQcfaSessionRunnable(0))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.QCFA_CAPTURE_RAW_COMPLETE)
                    .to(QcfaStates.SS_CLOSE_CAPTURE_SESSION_KEY)
                    .guard(new QcfaSessionGuardRunnable(1))
                    .doBefore(new RemosaicProcessRunnable())
                    .doAfter(new StoreQcfaSessionRunnable(2))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(QcfaStates.SS_CLOSE_CAPTURE_SESSION_KEY)
                    .guard(new QcfaSessionGuardRunnable(2))
                    .doAfter(new StoreQcfaSessionRunnable(0))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_REVIEW_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CaptureGuardRunnable(CaptureTransition.REVIEW))
                            .add(new CameraKeyStatusGuardRunnable(false, false, FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_GOTO_IDLE_KEY)
                    .guard(new LongExposureCaptureRunnable())
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_UNLOCK_FOCUS_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CaptureGuardRunnable(CaptureTransition.UNLOCK_FOCUS))
                            .add(new CameraKeyStatusGuardRunnable(false, false, FsmContext.BundleType.SINGLE_SHOT))
                            .add(new QcfaCaptureOngoingGuardRunnable(false))
                            .build()
                    )
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_GOTO_IDLE_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CaptureGuardRunnable(CaptureTransition.IDLE))
                            .add(new CameraKeyStatusGuardRunnable(false, false, FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .build()
            )
             .transition //  auto burst when shutter button long press: volume_down on and mid_button on
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(MultiShotStates.MS_CONFIGURE_CAPTURE_REQUEST_KEY)
                    .guard(new CameraKeyStatusGuardRunnable(true, true, FsmContext.BundleType.SINGLE_SHOT))
                    .doBefore(new CameraListRunnable.Builder()
                            .add(new CopyCameraKeyStatusRunnable(FsmContext.BundleType.SINGLE_SHOT, FsmContext.BundleType.MULTI_SHOT))
                            .add(new CopyFocusRunnable(FsmContext.BundleType.SINGLE_SHOT, FsmContext.BundleType.MULTI_SHOT))
                            .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.MULTI_SHOT, "LONG_PRESS", true))
                            .add(new CopyKeyCaptureTriggerData(FsmContext.BundleType.SINGLE_SHOT, FsmContext.BundleType.MULTI_SHOT))
                            .add(new AcceptReviewBeforeBurst())
                            .build())
                    .build()
            )
            .transition // volume down key
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_REVIEW_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CaptureGuardRunnable(CaptureTransition.REVIEW))
                            .add(new CameraKeyStatusGuardRunnable(false, true, FsmContext.BundleType.SINGLE_SHOT))
                            .add(new ServiceModeGuardRunnable(true))
                            .build()
                    )
                    .build()
            )
            .transition
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_REVIEW_RESULT_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CaptureGuardRunnable(CaptureTransition.REVIEW))
                            .add(new CameraKeyStatusGuardRunnable(false, true, FsmContext.BundleType.SINGLE_SHOT))
                            .build()
                    )
                    .doBefore
                    (
                        new CameraListRunnable.Builder()
                            .add(new ReviewResultRunnable(true))
                            .add(new RemoveBundleKeyRunnable(FsmContext.BundleType.SINGLE_SHOT, "REVIEW_ACCEPT"))
                            .build()
                    )
                    .build()
            )
            .transition // volume up key
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_WAIT_FOR_MEMORY_KEY)
                    .guard(new CameraKeyStatusGuardRunnable(false, true, FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            )
            .transition // cancel capture
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_CANCEL)
                    .to(SS_CAPTURE_CANCEL_KEY)
                    .build()
            )
            .build();
        // Capture state built above. QCFA sessions move from 1 (set in the memory wait) to 2 on
        // QCFA_CAPTURE_RAW_COMPLETE, after remosaic runs, and back to 0 on CAPTURE_COMPLETE. A
        // hardware QCFA shot resets the session to 0 on QCFA_SHOT_COMPLETE. Other CAPTURE_COMPLETE
        // routes depend on key status and on CaptureGuardRunnable: review, long-exposure idle,
        // unlock focus, idle, or a handoff to burst. Before the burst handoff, key status, focus
        // and trigger data are copied to MULTI_SHOT and any pending review is accepted. A
        // repeat-capture route goes back to the memory wait.
        stateMachine.addState(singleCapture);

        // CAPTURE CANCEL
        CameraState captureCancel = CameraState.builder()
            .state(SS_CAPTURE_CANCEL_KEY)
            .parent(singleParent)
            .alwaysCode(new CaptureCancelRunnable())
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SS_UNLOCK_FOCUS_KEY)
                    .build()
            )
            .build();
        // Cancel state built above: CaptureCancelRunnable aborts captures, and its abort callback
        // sends the CAPTURE_COMPLETE that moves this state to unlock focus.
        stateMachine.addState(captureCancel);

        // UNLOCK FOCUS
        CameraState unlockFocus = CameraState.builder()
            .state(SS_UNLOCK_FOCUS_KEY)
            .parent(singleParent)
            .alwaysCode(new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CAPTURE, false))
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.LOCK_COMPLETE)
                    .to(SS_CLEAR_FACES_KEY)
                    .guard(new IsHasselbladGuardRunnable(true))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.LOCK_COMPLETE)
                    .to(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                    .guard(new HistoryGuardRunnable(TextModeStates.TEXT_IDLE_KEY))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.LOCK_COMPLETE)
                    .to(HistoryState.HISTORY_KEY)
                    .guard(new ProcessingCompleteGuardRunnable(true))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.LOCK_COMPLETE)
                    .to(SS_WAIT_FOR_MCF_PROCESS_KEY)
                    .guard(new ProcessingCompleteGuardRunnable(false))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.MCF_PROCESSING_COMPLETE)
                    .guard(new McfProcessingCompleteGuardRunnable())
                    .doAfter(new StoreBooleanBundleRunnable(FsmContext.BundleType.SINGLE_SHOT, "PROCESSING_COMPLETE", true))
                    .build()
            )
            .build();
        // Unlock-focus state built above, whose always code releases the capture lock.
        // LOCK_COMPLETE goes to face clearing when the guard passes, or to smart-camera processing
        // when the stored history is the text idle state. It goes to history when the MCF queue
        // has room and to the MCF-process wait when it does not. MCF_PROCESSING_COMPLETE has no
        // destination; it only marks PROCESSING_COMPLETE in the bundle.
        stateMachine.addState(unlockFocus);

        // CLEAR FACES
        CameraState clearFaces = CameraState.builder()
            .state(SS_CLEAR_FACES_KEY)
            .parent(singleParent)
            .alwaysCode(new SingleShotClearFacesRunnable())
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                    .guard(new HistoryGuardRunnable(TextModeStates.TEXT_IDLE_KEY))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.CAPTURE_COMPLETE)
                    .to(HistoryState.HISTORY_KEY)
                    .build()
            )
            .build();
        // Face-clearing state built above: it waits for the CAPTURE_COMPLETE sent after clearing,
        // then returns to smart-camera processing if the history is the text idle state, or to
        // history otherwise.
        stateMachine.addState(clearFaces);

        // Waits for the MCF queue to drain. Each MCF_PROCESSING_COMPLETE rechecks the queue and
        // moves to history only once it is below the limit. The gallery entry transitions let the
        // user open the gallery while waiting.
        CameraState waitMcfProcess = CameraState.builder()
            .state(SS_WAIT_FOR_MCF_PROCESS_KEY)
            .parent(singleParent)
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.MCF_PROCESSING_COMPLETE)
                    .to(HistoryState.HISTORY_KEY)
                    .guard(new ProcessingCompleteGuardRunnable(true))
                    .build()
            )
            .transitions
            (
                GalleryStates.getEntryTransitions
                (
                    SS_WAIT_FOR_MCF_PROCESS_KEY,
                    true
                )
            )
            .build();
        stateMachine.addState(waitMcfProcess);

        // GOTO IDLE
        CameraState gotoIdle = CameraState.builder()
            .state(SS_GOTO_IDLE_KEY)
            .parent(singleParent)
            .autoTransition(true)
            .transition
            (
                CameraTransition.builder().event(Trigger.Event.AUTO_ADVANCE).to(HistoryState.HISTORY_KEY).build()
            )
            .build();
        // Goto-idle state built above, which auto-advances to history without waiting for any
        // event.
        stateMachine.addState(gotoIdle);

        // REVIEW
        CameraState review = CameraState.builder()
            .state(SS_REVIEW_KEY)
            .parent(singleParent)
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_ACCEPT)
                    .to(SS_REVIEW_RESULT_KEY)
                    .guard(new InstaprintProcessingGuardCheckRunnable())
                    .doBefore(new ReviewResultRunnable(true))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_CANCEL)
                    .to(SS_REVIEW_RESULT_KEY)
                    .guard(new InstaprintProcessingGuardCheckRunnable())
                    .doBefore(new ReviewResultRunnable(false))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.BACK_KEY)
                    .to(SS_REVIEW_RESULT_KEY)
                    .guard(new InstaprintProcessingGuardCheckRunnable())
                    .doBefore(new ReviewResultRunnable(false))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.BACK_KEY)
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.INACTIVE_TIMEOUT)
                    .to(SS_REVIEW_RESULT_KEY)
                    .doBefore(new ReviewResultRunnable(true))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.KEY)
                    .to(SS_REVIEW_RESULT_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CTSModeGuardRunnable(false))
                            .add(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                            .add(new InstaprintProcessingGuardCheckRunnable())
                            .build()
                    )
                    .doBefore(new ReviewResultRunnable(true))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.KEY)
                    .to(SS_REVIEW_RESULT_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new CTSModeGuardRunnable(true))
                            .add(new InstaprintProcessingGuardCheckRunnable())
                            .build()
                    )
                    .doBefore(new ReviewResultRunnable(true))
                    .build()
            )
            .transition
            (
                CameraTransition
                    .builder()
                    .event(Trigger.Event.REVIEW_PRINT)
                    .to(SS_REVIEW_RESULT_PRINT_KEY)
                    .guard(new InstaprintProcessingGuardCheckRunnable())
                    .doBefore(new ReviewResultRunnable(true))
                    .build()
            )
            .build();
        // Review state built above. Accept, cancel, back, key and print wait for
        // InstaprintProcessingGuardCheckRunnable. The second BACK_KEY transition has no
        // destination, so a back press that fails the guard is absorbed. INACTIVE_TIMEOUT has no
        // guard and accepts. In CTS mode any key accepts; otherwise only a key release does.
        stateMachine.addState(review);

        // REVIEW RESULT
        CameraState reviewResult = CameraState.builder()
            .state(SS_REVIEW_RESULT_KEY)
            .parent(singleParent)
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(SS_WAIT_FOR_MEMORY_KEY)
                    .guard(new CameraKeyStatusGuardRunnable(false, true, FsmContext.BundleType.SINGLE_SHOT))
                    .doBefore(new RemoveBundleKeyRunnable(FsmContext.BundleType.SINGLE_SHOT, "REVIEW_ACCEPT"))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(Main.EXIT_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new ReviewSaveGuardRunnable(false))
                            .add(new ReviewResultGuardRunnable(ReviewTransition.EXIT))
                            .build()
                    )
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(Main.EXIT_KEY)
                    .guard
                    (
                        new GuardedTransitionListRunnable.Builder()
                            .add(new ReviewSaveGuardRunnable(true))
                            .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SINGLE_SHOT, "REVIEW_SAVED",  true, false))
                            .add(new ReviewResultGuardRunnable(ReviewTransition.EXIT))
                            .build()
                    )
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(SS_REVIEW_SAVING_KEY)
                    .guard
                        (
                            new GuardedTransitionListRunnable.Builder()
                                .add(new ReviewSaveGuardRunnable(true))
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SINGLE_SHOT, "REVIEW_SAVED", false, false))
                                .add(new ReviewResultGuardRunnable(ReviewTransition.EXIT))
                                .build()
                        )
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                        .event(Trigger.Event.SAVING_COMPLETE)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SINGLE_SHOT, "REVIEW_SAVED", true))
                        .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(SS_UNLOCK_FOCUS_KEY)
                    .guard(new ReviewResultGuardRunnable(ReviewTransition.UNLOCK_FOCUS))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(SS_GOTO_IDLE_KEY)
                    .guard(new ReviewResultGuardRunnable(ReviewTransition.IDLE))
                    .build()
            )
            .build();
        // Review-result state built above. A repeat-capture key status goes back to the memory
        // wait after removing REVIEW_ACCEPT. When ReviewResultGuardRunnable picks EXIT, the state
        // exits at once if no extra output is requested or the shot is already saved, and waits in
        // the saving state otherwise. SAVING_COMPLETE sets REVIEW_SAVED without firing a change
        // event. UNLOCK_FOCUS and IDLE route as named.
        stateMachine.addState(reviewResult);

        // REVIEW RESULT PRINT
        CameraState reviewResultPrint = CameraState.builder()
            .state(SS_REVIEW_RESULT_PRINT_KEY)
            .parent(singleParent)
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(SS_WAIT_FOR_MEMORY_KEY)
                    .guard(new CameraKeyStatusGuardRunnable(false, true, FsmContext.BundleType.SINGLE_SHOT))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(Main.EXIT_KEY)
                    .guard(new ReviewResultGuardRunnable(ReviewTransition.EXIT))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(SS_UNLOCK_FOCUS_KEY)
                    .guard(new ReviewResultGuardRunnable(ReviewTransition.UNLOCK_FOCUS))
                    .build()
            )
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.REVIEW_COMPLETE)
                    .to(SS_GOTO_IDLE_KEY)
                    .guard(new ReviewResultGuardRunnable(ReviewTransition.IDLE))
                    .build()
            )
            .build();
        // Print-result state built above, with the same routing as review result but without the
        // save checks.
        stateMachine.addState(reviewResultPrint);

        // REVIEW SAVING
        CameraState reviewSaving = CameraState.builder()
            .state(SS_REVIEW_SAVING_KEY)
            .parent(singleParent)
            .transition
            (
                CameraTransition.builder()
                    .event(Trigger.Event.SAVING_COMPLETE)
                    .to(Main.EXIT_KEY)
                    .guard(new ReviewResultGuardRunnable(ReviewTransition.EXIT))
                    .build()
            )
            .build();
        // Saving state built above, which exits once SAVING_COMPLETE arrives and SHOULD_EXIT is
        // still set.
        stateMachine.addState(reviewSaving);

        // QcfaStates is built on the same parent, so its states share the single-shot error, close
        // and key handling and the bundle clearing on exit.
        QcfaStates qcfaStates = new QcfaStates(singleParent);
        qcfaStates.configure(stateMachine);
    }

    /**
     * Returns a new list of transitions that start a single shot from oldState. Each records
     * oldState.toString() as HISTORY_STATE in the HISTORY bundle. Each also stores the triggering
     * event through StoreEventBundleRunnable, so the SINGLE_SHOT bundle holds that event's data
     * for the shot. Capture routes target the memory wait and timer routes target the countdown.
     */
    public static List<CameraTransition> getEntryTransitions(StateKey oldState)
    {
        List<CameraTransition> transitions = new ArrayList<>();

        // Shutter click when the button's condition is plain capture.
        transitions.add
        (
            CameraTransition.builder()
                .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new ShutterButtonGuardRunnable(ShutterButtonGuardRunnable.ShutterButtonCondition.SHUTTER_BUTTON_CAPTURE))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        // Shutter click when the button's condition is timed capture.
        transitions.add
        (
            CameraTransition.builder()
                .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                .to(SS_CAPTURE_TIMER_KEY)
                .guard(new ShutterButtonGuardRunnable(ShutterButtonGuardRunnable.ShutterButtonCondition.SHUTTER_BUTTON_TIMER))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        // Key code 80 on press-down starts an immediate shot and records key status, which the
        // capture-state key guards use to pick a repeat or review route.
        transitions.add
        (
            CameraTransition.builder() // Volume Up Key
                .event(Trigger.Event.KEY)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new KeyGuardRunnable(new Integer[] {80}, KeyGuardRunnable.KeyCondition.ON_DOWN))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreCameraKeyStatusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        // Key release when no timer applies; key status is recorded as well.
        transitions.add
        (
            CameraTransition.builder() // Mid key
                .event(Trigger.Event.KEY)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP_NOT_TIMER))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreCameraKeyStatusRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        // Key release when a timer applies goes to the countdown, and unlike the two key routes
        // above it does not record key status.
        transitions.add
        (
            CameraTransition.builder() // Volume Down key
                .event(Trigger.Event.KEY)
                .to(SS_CAPTURE_TIMER_KEY)
                .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP_TIMER))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        // Has no guard, so a media-control take-picture event always enters the countdown state.
        transitions.add
                (
                        CameraTransition.builder() // Media control take picture
                                .event(Trigger.Event.MEDIA_CONTROL_TAKE_PICTURE)
                                .to(SS_CAPTURE_TIMER_KEY)
                                .doBefore
                                (
                                        new CameraListRunnable.Builder()
                                                .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                                                                   "HISTORY_STATE",
                                                                                   oldState.toString()))
                                                .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                                                .build()
                                )
                                .build()
                );
        // Single-tap-up when the tap condition is capture; the timed variant follows.
        transitions.add
        (
            CameraTransition.builder() // Single Tap Capture
                .event(Trigger.Event.SINGLE_TAP_UP)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new SingleTapGuardRunnable(SingleTapGuardRunnable.SingleTapCondition.SINGLE_TAP_CAPTURE))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        transitions.add
        (
            CameraTransition.builder() // Single Tap Timer
                .event(Trigger.Event.SINGLE_TAP_UP)
                .to(SS_CAPTURE_TIMER_KEY)
                .guard(new SingleTapGuardRunnable(SingleTapGuardRunnable.SingleTapCondition.SINGLE_TAP_TIMER))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        // A long press starts a single shot only when long-press stop allows it, the current mode
        // is a photo type and the shutter condition is capture. The next transition is the same
        // with a timer.
        transitions.add // LONG_PRESS CAPTURE
        (
                CameraTransition.builder()
                    .event(Trigger.Event.LONG_PRESS)
                    .to(SS_WAIT_FOR_MEMORY_KEY)
                    .guard
                        (
                            new GuardedTransitionListRunnable.Builder()
                                .add(new LongPressStopGuardRunnable())
                                .add(new SingleShotOnLongPressGuardRunnable(true))
                                .add(new ShutterButtonGuardRunnable(ShutterButtonGuardRunnable.ShutterButtonCondition.SHUTTER_BUTTON_CAPTURE))
                                .build()
                        )
                    .doBefore
                        (
                            new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                                .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                                .build()
                        )
                    .build()
        );
        transitions.add // LONG_PRESS TIMER
        (
                CameraTransition.builder()
                    .event(Trigger.Event.LONG_PRESS)
                    .to(SS_CAPTURE_TIMER_KEY)
                    .guard
                        (
                            new GuardedTransitionListRunnable.Builder()
                                .add(new LongPressStopGuardRunnable())
                                .add(new SingleShotOnLongPressGuardRunnable(true))
                                .add(new ShutterButtonGuardRunnable(ShutterButtonGuardRunnable.ShutterButtonCondition.SHUTTER_BUTTON_TIMER))
                                .build()
                        )
                    .doBefore
                        (
                            new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                                .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                                .build()
                        )
                    .build()
        );
        // Voice capture branches on the TIMER value carried in the event bundle: zero or absent
        // goes here, and non-zero goes to the timer route below.
        transitions.add //  No Timer
        (
            CameraTransition.builder()
                .event(Trigger.Event.VOICE_ASSISTANT_CAPTURE)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new HasTimerGuardRunnable(false))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        transitions.add //  With Timer
        (
            CameraTransition.builder()
                .event(Trigger.Event.VOICE_ASSISTANT_CAPTURE)
                .to(SS_CAPTURE_TIMER_KEY)
                .guard(new HasTimerGuardRunnable(true))
                .doBefore
                (
                    new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", oldState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.SINGLE_SHOT))
                        .build()
                )
                .build()
        );
        // The caller owns this list; it is built fresh from oldState on every call.
        return transitions;
    }

    /**
     * Decides whether the memory wait can skip the AE wait. It only passes when the HDR setting is
     * 2, the MCF scene mode is HDR, and autofocus and auto-exposure have settled on the camera in
     * use. On dual-camera devices they must also have settled on the back slave camera.
     */
    public static class FastCaptureReadyGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private FastCaptureReadyGuardRunnable()
        {
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            boolean canTransition = false;
            McfStateMachine mcfStatemachine = (McfStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF);
            Mcf.SceneMode sceneMode = mcfStatemachine.getSceneMode();

            // Any other HDR setting or scene mode leaves canTransition false, so the shot takes
            // the normal AE-wait route.
            if((2 == SettingsManager.get(SettingsManager.HDR).getValue() && sceneMode == Mcf.SceneMode.HDR))
            {
                if(SettingsHelper.isDualCamera())
                {
                    // The main camera is checked first; only when it is ready is the slave
                    // camera's result used. For example, if the main camera is focused but its AE
                    // is still searching, the result stays false.
                    if(isAfFocused(fsmContext, true) && isAeConverged(fsmContext, true))
                    {
                        canTransition = isAfFocused(fsmContext, false) && isAeConverged(fsmContext, false);
                    }
                }
                else
                {
                    canTransition = isAfFocused(fsmContext, true) && isAeConverged(fsmContext, true);
                }
            }

            return canTransition;
        }

        /**
         * Main selects the current camera id, and otherwise the back slave camera id from
         * settings.
         */
        private String getCameraId(boolean isMain)
        {
            return isMain ? SettingsManager.getCurrentCameraId() : SettingsManager.getBackSlaveCamera();
        }

        private int getAfState(FsmContext fsmContext, boolean isMain)
        {
            AutoFocusStateMachine autoFocusStateMachine = (AutoFocusStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
            return autoFocusStateMachine.getAfState(getCameraId(isMain));
        }

        /**
         * Accepts every camera2 AF state except the scanning ones (PASSIVE_SCAN and ACTIVE_SCAN),
         * so an unfocused but locked lens still counts as ready.
         */
        private boolean isAfFocused(FsmContext fsmContext, boolean isMain)
        {
            int afState = getAfState(fsmContext, isMain);
            return (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED ||
                afState == CaptureResult.CONTROL_AF_STATE_INACTIVE);
        }

        /**
         * Returns null when the exposure sub-machine has no info for that camera id, which
         * isAeConverged treats as not converged.
         */
        private Integer getAeState(FsmContext fsmContext, boolean isMain)
        {
            ExposureStateMachine exposureStateMachine = (ExposureStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE);

            ExposureStateMachine.ExposureInfo exposureInfo = exposureStateMachine.getExposureInfo(getCameraId(isMain));

            return null != exposureInfo ? exposureInfo.mState : null;
        }

        /**
         * Converged means LOCKED, CONVERGED or FLASH_REQUIRED. SEARCHING, PRECAPTURE, INACTIVE or
         * no data keeps the fast path closed.
         */
        private boolean isAeConverged(FsmContext fsmContext, boolean isMain)
        {
            Integer aeState = getAeState(fsmContext, isMain);
            return (aeState != null) && (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED ||
                    aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                    aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
        }
    }

    /**
     * Compares whether the event bundle carries a non-zero TIMER int with the wanted flag. The
     * event data must be a Bundle.
     */
    public static class HasTimerGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private boolean mHasTimer;
        HasTimerGuardRunnable(boolean hasTimer)
        {
            mHasTimer = hasTimer;
        }
        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            Bundle extras = (Bundle) event;
            // An absent TIMER key reads as 0, which counts as no timer.
            boolean hasTimerNow = extras.getInt("TIMER", 0) != 0;
            return hasTimerNow == mHasTimer;
        }
    }

    /**
     * Picks MCF when the current mode supports MCF and NORMAL otherwise. Unlike
     * CaptureTypeGuardRunnable, it ignores flash and scene mode and never yields REPROC.
     */
    private static class LockExitGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private CaptureType mCaptureType;

        private LockExitGuardRunnable(CaptureType captureType)
        {
            mCaptureType = captureType;
        }

        @Override
        public boolean canTransition(FsmContext context, Object event)
        {
            CaptureType currentCaptureType = CaptureType.NORMAL;

            // set to MCF if we can process this
            if (SettingsHelper.isMcfSupportedByCurrentMode())
            {
                currentCaptureType = CaptureType.MCF;
            }

            return mCaptureType == currentCaptureType;
        }
    }

    /**
     * Decides where a finished capture goes. REVIEW_REQUIRED wins. If no review is needed, REPROC
     * or MCF captures go IDLE and anything else, including a missing CAPTURE_TYPE, goes to
     * UNLOCK_FOCUS. For example, an MCF shot with review required still goes to REVIEW.
     */
    private static class CaptureGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private CaptureTransition mCaptureTransition;

        private CaptureGuardRunnable(CaptureTransition captureTransition)
        {
            mCaptureTransition = captureTransition;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            Bundle bundle = fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            CaptureType captureType = (CaptureType) bundle.getSerializable("CAPTURE_TYPE");
            boolean reviewRequired = bundle.getBoolean("REVIEW_REQUIRED", false);

            CaptureTransition captureTransition = CaptureTransition.UNLOCK_FOCUS;

            if (reviewRequired)
            {
                captureTransition = CaptureTransition.REVIEW;
            } else if ((CaptureType.REPROC == captureType) || (CaptureType.MCF == captureType))
            {
                captureTransition = CaptureTransition.IDLE;
            }

            return mCaptureTransition == captureTransition;
        }
    }

    /**
     * Decides where review completion goes. A SESSION SHOULD_EXIT flag wins and gives EXIT. If it
     * is not set, REPROC or MCF captures give IDLE and others give UNLOCK_FOCUS.
     */
    private static class ReviewResultGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private ReviewTransition mReviewTransition;

        private ReviewResultGuardRunnable(ReviewTransition reviewTransition)
        {
            mReviewTransition = reviewTransition;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            CaptureType captureType = (CaptureType) fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT).getSerializable("CAPTURE_TYPE");
            boolean shouldExit = fsmContext.getBundle(FsmContext.BundleType.SESSION).getBoolean("SHOULD_EXIT", false);

            ReviewTransition reviewTransition = ReviewTransition.UNLOCK_FOCUS;

            if (shouldExit)
            {
                reviewTransition = ReviewTransition.EXIT;
            } else if ((CaptureType.REPROC == captureType) || (CaptureType.MCF == captureType))
            {
                reviewTransition = ReviewTransition.IDLE;
            }

            return mReviewTransition == reviewTransition;
        }
    }

    /**
     * Passes when the need for a save matches whether the capture intent setting has a non-null
     * extra output.
     */
    private static class ReviewSaveGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private final boolean mNeedSave;

        public ReviewSaveGuardRunnable(boolean needSave)
        {
            mNeedSave = needSave;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            return (SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue().getExtraOutput() != null) == mNeedSave;
        }
    }

    /**
     * Compares the MCF queue size with a limit from JsonConfig. When slipping is allowed for the
     * current scene mode, the SINGLE_SLIP count is added to the limit. For example, a limit of 3
     * plus a slip of 2 gives 5: a queue of 4 makes true pass, and a queue of 5 makes false pass.
     * Exactly one of the two instances passes for any queue size.
     */
    public static class ProcessingCompleteGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private final boolean mProcessingComplete;

        public ProcessingCompleteGuardRunnable(boolean processingComplete)
        {
            mProcessingComplete = processingComplete;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            int maxJobs = getMaxAllowedJobs(fsmContext);
            if (isSlippingAllowed(fsmContext))
            {
                maxJobs += JsonConfig.getMaxJobsCnt(JsonConfig.MaxType.SINGLE_SLIP);
            }
            int numJobs = ((McfStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF)).getQueueSize();
            return (mProcessingComplete && numJobs < maxJobs) || (!mProcessingComplete && numJobs >= maxJobs);
        }
    }

    /**
     * Passes when the current mode's photo-type status matches the flag; the entry transitions
     * only use true.
     */
    private static class SingleShotOnLongPressGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private boolean mAllowed;
        private SingleShotOnLongPressGuardRunnable(boolean allowed)
        {
            mAllowed = allowed;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            return SettingsHelper.isCurrentPhotoTypeMode() == mAllowed;
        }
    }

    /**
     * Runs as doBefore on the capture-type routes so that CaptureGuardRunnable,
     * ReviewResultGuardRunnable and SingleCaptureRequestRunnable can later branch on CAPTURE_TYPE.
     */
    private static class StoreCaptureTypeRunnable extends CameraRunnable
    {
        private CaptureType mCaptureType;

        private StoreCaptureTypeRunnable(CaptureType captureType)
        {
            mCaptureType = captureType;
        }

        @Override
        public void run(StateKey fromState, FsmContext fsmContext, Object data)
        {
            super.run(fromState, fsmContext, data);

            Bundle singleShotBundle = fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            singleShotBundle.putSerializable("CAPTURE_TYPE", mCaptureType);
        }
    }

    /**
     * Stores the MCF scene mode for this shot under SCENE_MODE, where CaptureTypeGuardRunnable
     * reads it.
     */
    private static class StoreSceneModeRunnable extends CameraRunnable
    {
        @Override
        public void run(StateKey fromState, FsmContext fsmContext, Object data)
        {
            super.run(fromState, fsmContext, data);

            Bundle singleShotBundle = fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            singleShotBundle.putSerializable("SCENE_MODE", getMcfRequestSceneMode(fsmContext));
        }

        /**
         * Forces FAST_NORMAL once the queue reaches the limit. The slip allowance is not added
         * here, so with a limit of 3 and a queue of 3 the scene mode becomes FAST_NORMAL even
         * though ProcessingCompleteGuardRunnable may still count room.
         */
        private Mcf.SceneMode getMcfRequestSceneMode(FsmContext fsmContext)
        {
            McfStateMachine mcfStatemachine = (McfStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF);
            Mcf.SceneMode sceneMode = mcfStatemachine.getSceneMode();
            int maxJobs = getMaxAllowedJobs(fsmContext);
            int numJobs = ((McfStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF)).getQueueSize();

            if (numJobs >= maxJobs)
            {
                sceneMode = Mcf.SceneMode.FAST_NORMAL;
            }

            return sceneMode;
        }
    }

    /**
     * Records in the SESSION bundle whether the countdown was cancelled or ran to completion.
     */
    private static class StoreTimerCancelRunnable extends CameraRunnable
    {
        private boolean mTimerCancel;

        private StoreTimerCancelRunnable(boolean timerCancel)
        {
            mTimerCancel = timerCancel;
        }

        @Override
        public void run(StateKey fromState, FsmContext fsmContext, Object data)
        {
            super.run(fromState, fsmContext, data);

            Bundle sessionBundle = fsmContext.getBundle(FsmContext.BundleType.SESSION);
            sessionBundle.putBoolean("TIMER_CANCEL", mTimerCancel);
        }
    }

    /**
     * Used only on the burst handoff: it accepts a pending review only when REVIEW_REQUIRED is
     * set. Otherwise it does nothing at all, not even the base run.
     */
    private static class AcceptReviewBeforeBurst extends ReviewResultRunnable
    {
        private AcceptReviewBeforeBurst()
        {
            super(true);
        }

        @Override
        public void run(StateKey fromState, FsmContext fsmContext, Object data)
        {
            Bundle singleShotBundle = fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            boolean reviewRequired = singleShotBundle.getBoolean("REVIEW_REQUIRED", false);

            if (reviewRequired)
            {
                super.run(fromState, fsmContext, data);
            }
        }
    }

    /**
     * Records the accept or reject decision under REVIEW_ACCEPT. It then passes the decision to
     * every capture sequence under the shot's root SEQ_ID and sends REVIEW_COMPLETE so the
     * review-result state can route. Printing is requested only when print review is required and
     * more than one sequence exists.
     */
    private static class ReviewResultRunnable extends CameraRunnable
    {
        private final boolean mAccept;

        private ReviewResultRunnable(boolean accept)
        {
            mAccept = accept;
        }

        @Override
        public void run(StateKey fromState, FsmContext fsmContext, Object data)
        {
            super.run(fromState, fsmContext, data);

            Bundle bundle = fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT);

            bundle.putBoolean("REVIEW_ACCEPT", mAccept);

            // notify any burst that we are done reviewing...
            SequenceIdentifier sequenceIdentifier = bundle.getParcelable("SEQ_ID");

            // The capture manager expands the root id into the sequences that belong to it. A null
            // or empty result throws the RuntimeException below instead of sending a trigger.
            ArrayList<SequenceIdentifier> sequenceList = ImageCaptureManager.getSequenceListForRoot(sequenceIdentifier);

            if ((null != sequenceList) && (sequenceList.size() > 0))
            {
                boolean showPrint = SettingsHelper.isPrintReviewRequired();

                for (SequenceIdentifier id : sequenceList)
                {
                    ImageCaptureManager.setReviewResult(id, (showPrint && (sequenceList.size() > 1)), mAccept, mResultListener);
                }

                // In service mode, SHOULD_EXIT mirrors the decision and only a rejection sends
                // REVIEW_COMPLETE here. An acceptance relies on mResultListener to send it once
                // the result is ready.
                if (SettingsHelper.isServiceMode())
                {
                    Bundle sessionBundle = fsmContext.getBundle(FsmContext.BundleType.SESSION);
                    sessionBundle.putBoolean("SHOULD_EXIT", mAccept);

                    if(mAccept == false)
                    {
                        getFsmContext().sendTrigger(new Trigger(Trigger.Event.REVIEW_COMPLETE));
                    }
                }
                else
                {
                    getFsmContext().sendTrigger(new Trigger(Trigger.Event.REVIEW_COMPLETE));
                }
            }
            else
            {
                throw new RuntimeException("save failed for invalid capture!");
            }
        }

        /**
         * Called by the capture manager once a result is ready. It stores the result as
         * ACTIVITY_RESULT for the activity and sends REVIEW_COMPLETE.
         */
        private ImageCaptureManager.SetResultListener mResultListener = new ImageCaptureManager.SetResultListener()
        {
            @Override
            public void onResultComplete(CaptureIntent.ReturnResult result)
            {
                getFsmContext().getBundle(FsmContext.BundleType.ACTIVITY).putParcelable("ACTIVITY_RESULT", result);

                getFsmContext().sendTrigger(new Trigger(Trigger.Event.REVIEW_COMPLETE));
            }
        };
    }

    /**
     * Acts as both the camera listener and the abort listener for one abortCaptures call on the
     * current camera, with callbacks on the FSM's handler.
     */
    private static class CaptureCancelRunnable extends CameraRunnable implements CameraListener, AbortCapturesListener
    {
        @Override
        public void run(StateKey fromState, FsmContext fsmContext, Object data)
        {
            super.run(fromState, fsmContext, data);

            CameraService.abortCaptures(SettingsManager.getCurrentCameraId(), this, this, fsmContext.getHandler());
        }

        /**
         * Marks the shot's sequence as cancelled before sending CAPTURE_COMPLETE, so the capture
         * manager knows the sequence is cancelled by the time the cancel state moves to unlock
         * focus. The toast is shown last.
         */
        @Override
        public void onAbortCaptures()
        {
            Bundle singleShotBundle = getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
            SequenceIdentifier sequenceIdentifier = singleShotBundle.getParcelable("SEQ_ID");

            ImageCaptureManager.onCaptureCanceled(sequenceIdentifier);

            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));

            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, new ToastUIComponent.ToastFeature(true, true, R.string.capture_cancel));
        }

        @Override
        public void onComplete(Void aVoid)
        {
        }

        @Override
        public void onError(Exception e)
        {
        }
    }

    /**
     * Aborts captures on the current camera without a camera listener and reports
     * STOP_REPEATING_COMPLETE from the abort callback.
     */
    private static class CaptureStopRepeatingRunnable extends CameraRunnable implements AbortCapturesListener
    {
        @Override
        public void run(StateKey fromState, FsmContext fsmContext, Object data)
        {
            super.run(fromState, fsmContext, data);

            CameraService.abortCaptures(SettingsManager.getCurrentCameraId(), this, null, fsmContext.getHandler());
        }

        @Override
        public void onAbortCaptures()
        {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.STOP_REPEATING_COMPLETE));
        }
    }

    /**
     * Supplies request builders for the capture step. A REPROC shot uses the single reprocess
     * builder from the mode setup, and every other case, including a missing CAPTURE_TYPE, uses
     * the base class's builders.
     */
    private static class SingleCaptureRequestRunnable extends CaptureRequestRunnable
    {
        @Override
        protected List<CaptureRequest.Builder> getBuilders()
        {
            Bundle singleShotBundle = getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
            List<CaptureRequest.Builder> requests;

            if (singleShotBundle.containsKey("CAPTURE_TYPE") &&
                (singleShotBundle.getSerializable("CAPTURE_TYPE") == CaptureType.REPROC))
            {
                requests = Collections.singletonList(getFsmContext().getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REPROC_REQUEST));
            } else {
                requests = super.getBuilders();
            }
            return requests;
        }
    }

    /**
     * Computes the capture type for the shot and passes when it matches the wanted one. MCF is
     * chosen when the mode supports it, otherwise REPROC when reprocessing is supported, otherwise
     * NORMAL. Flash use and the special scene modes rule out both MCF and REPROC.
     */
    private static class CaptureTypeGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        private CaptureType mCaptureType;

        private CaptureTypeGuardRunnable(CaptureType captureType)
        {
            mCaptureType = captureType;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            boolean mcfSupportedByCurrentMode = SettingsHelper.isMcfSupportedByCurrentMode();
            boolean reprocSupportedByCurrentMode = SettingsHelper.isReprocessingSupportedByCurrentMode();

            ExposureStateMachine exposureStateMachine = (ExposureStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE);
            ExposureStateMachine.ExposureInfo exposureInfo = exposureStateMachine.getExposureInfo(SettingsManager.getCurrentCameraId());

            Integer aeState = null;

            if (null != exposureInfo)
            {
                aeState = exposureInfo.mState;
            }

            // Flash counts when AE reports FLASH_REQUIRED on the current camera or the flash
            // setting equals FLASH_ON. With no exposure info, only the setting decides.
            boolean flashFlag = ((null != aeState) && (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState)) ||
                                ((int)SettingsManager.get(SettingsManager.FLASH).getValue() == SettingsManager.FLASH_ON);

            Mcf.SceneMode mcfSceneMode = getMcfSceneMode(fsmContext);

            // DEPTH_RENDER forces NORMAL only when dual-stream depth is not supported for the RAM
            // size. For example, on a low-RAM device a depth shot with MCF support still captures
            // as NORMAL.
            boolean specialSceneModes =
                                flashFlag ||
                                (mcfSceneMode == Mcf.SceneMode.HDR) ||
                                (mcfSceneMode == Mcf.SceneMode.LOW_LIGHT) ||
                                (mcfSceneMode == Mcf.SceneMode.FUSION) ||
                                (mcfSceneMode == Mcf.SceneMode.FUSION_LOW_LIGHT) ||
                                (mcfSceneMode == Mcf.SceneMode.SUPER_RESOLUTION) ||
                                ((mcfSceneMode == Mcf.SceneMode.DEPTH_RENDER) && !SettingsHelper.isDualStreamDepthSupportedByRamSize());

            // A non-zero exposure time on a device with long-exposure support disables
            // reprocessing. MCF is still allowed if the mode supports it.
            if ((0L != ((long)SettingsManager.get(SettingsManager.EXPOSURE_TIME).getValue())) && SettingsHelper.isLongExposureSupported())
            {
                reprocSupportedByCurrentMode = false;
            }

            // Starts at NORMAL so that a shot with flash or a special scene mode, or one whose
            // mode supports neither path, stays normal.
            CaptureType captureType = CaptureType.NORMAL;

            // set to MCF if we can process this
            if (mcfSupportedByCurrentMode && !specialSceneModes)
            {
                captureType = CaptureType.MCF;
            }
            else if (reprocSupportedByCurrentMode && !specialSceneModes)
            {
                captureType = CaptureType.REPROC;
            }

            return mCaptureType == captureType;
        }

        /**
         * Reads the value stored by StoreSceneModeRunnable. If it is absent the result is null,
         * and then none of the scene-mode checks above match.
         */
        private Mcf.SceneMode getMcfSceneMode(FsmContext fsmContext)
        {
            return (Mcf.SceneMode)fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT).getSerializable("SCENE_MODE");
        }
    }

    /**
     * Posts WAIT_COMPLETE on the application after the flash delay from JsonConfig, giving the
     * front flash time to light before capture continues.
     */
    private static class WaitForSoftFlashRunnable extends CameraRunnable
    {
        @Override
        public void run(StateKey fromState, final FsmContext fsmContext, Object data)
        {
            CameraApp.getInstance().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    fsmContext.sendTrigger(new Trigger(Trigger.Event.WAIT_COMPLETE));
                }
            }, JsonConfig.getFlashDelay());
        }
    }

    /**
     * Uses the SESSION FRONT_FLASH flag, which reads false when it is absent, so without it the AE
     * wait never detours to the software-flash state.
     */
    private static class SoftWareFlashLightGuardRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            return fsmContext.getBundle(FsmContext.BundleType.SESSION).getBoolean("FRONT_FLASH");
        }
    }

    /**
     * Passes at once when ModHelper reports no accessory attached. Otherwise it waits until MCF
     * processing is no longer flagged in the session and the capture manager says the shot's
     * SEQ_ID can be reviewed.
     */
    private static class InstaprintProcessingGuardCheckRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            Bundle singleShotBundle = fsmContext.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            Bundle sessionBundle = fsmContext.getBundle(FsmContext.BundleType.SESSION);

            // with InstaPrint attached, wait until processing is done and the capture can be reviewed
            return !ModHelper.isInstaPrintAttached() ||
                (!sessionBundle.getBoolean("MCF_PROCESSING", false) &&
                 ImageCaptureManager.canReview((SequenceIdentifier) singleShotBundle.getParcelable("SEQ_ID")));
        }
    }

    /**
     * Requires all three: the hardware check, a long-exposure capture and a limited exposure time.
     * Only then does request setup route through the stop-repeating step.
     */
    private static class MtkLongExposureCaptureRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            return Util.isHardwareMtk() && SettingsHelper.isLongExposureCapture() && SettingsHelper.isExposureTimeLimited();
        }
    }

    /**
     * Passes for long-exposure captures. It picks the shortcut from the AE wait to request setup
     * and, after capture, the route straight to idle.
     */
    private static class LongExposureCaptureRunnable implements GuardedTransitionRunnable<FsmContext>
    {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object event)
        {
            return SettingsHelper.isLongExposureCapture();
        }
    }

    /**
     * Route chosen by ReviewResultGuardRunnable after review.
     */
    private enum ReviewTransition
    {
        EXIT,
        UNLOCK_FOCUS,
        IDLE
    }

    /**
     * Route chosen by CaptureGuardRunnable after capture.
     */
    private enum CaptureTransition
    {
        REVIEW,
        UNLOCK_FOCUS,
        IDLE
    }

    /**
     * Stored under CAPTURE_TYPE with putSerializable, which works because every Java enum is
     * Serializable. It is compared by identity after reading it back from the bundle.
     */
    public static enum CaptureType
    {
        NORMAL,
        REPROC,
        MCF
    }

    /**
     * Picks the JsonConfig job limit for the MCF queue. Dual or dual-logical cameras use DUAL, or
     * DEPTH in the depth, segmentation and low-light photo modes. Other devices use SINGLE, which
     * the scene mode can then override.
     */
    private static int getMaxAllowedJobs(FsmContext fsmContext)
    {
        JsonConfig.MaxType maxType;

        //Select the type of Max
        if (SettingsHelper.isDualCamera() || SettingsHelper.isDualLogicalCamera())
        {
            maxType = JsonConfig.MaxType.DUAL;

            if (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH) ||
                SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION) ||
                SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_LOWLIGHT))
            {
                maxType = JsonConfig.MaxType.DEPTH;
            }
        }
        else
        {
            maxType = JsonConfig.MaxType.SINGLE;
        }

        // The scene mode must be non-null here, because switching on a null enum in
        // getOverrideMaxType throws NullPointerException.
        Mcf.SceneMode sceneMode = ((McfStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF)).getSceneMode();

        maxType = getOverrideMaxType(sceneMode, maxType);

        return JsonConfig.getMaxJobsCnt(maxType);
    }

    /**
     * Overrides only the SINGLE limit: NORMAL scenes use NORMAL_OVERRIDE, RELIGHTING uses
     * SPECIAL_OVERRIDE, and other scenes keep SINGLE. DUAL and DEPTH are returned unchanged.
     */
    private static JsonConfig.MaxType getOverrideMaxType(Mcf.SceneMode sceneMode, JsonConfig.MaxType maxType)
    {
        if (maxType == JsonConfig.MaxType.SINGLE)
        {
            switch (sceneMode)
            {
                case NORMAL:
                    maxType = JsonConfig.MaxType.NORMAL_OVERRIDE;
                    break;

                case RELIGHTING:
                    maxType = JsonConfig.MaxType.SPECIAL_OVERRIDE;
                    break;

                default:
                    // do nothing
                    break;
            }
        }

        return maxType;
    }

    /**
     * Decides whether the queue limit may be raised by the slip count. This is allowed for low
     * light outside dual-fusion mode, for super resolution, normal and super night scenes, and for
     * HDR when the HDR setting is 2.
     */
    private static boolean isSlippingAllowed(FsmContext fsmContext)
    {
        McfStateMachine mcfStatemachine = (McfStateMachine)fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF);
        Mcf.SceneMode sceneMode = mcfStatemachine.getSceneMode();

        return ((sceneMode == Mcf.SceneMode.LOW_LIGHT) && !SettingsHelper.isDualCameraMode(SettingsManager.DUAL_FUSION)) ||
            sceneMode == Mcf.SceneMode.SUPER_RESOLUTION ||
            sceneMode == Mcf.SceneMode.NORMAL ||
            sceneMode == Mcf.SceneMode.SUPER_NIGHT ||
            (sceneMode == Mcf.SceneMode.HDR && 2 == SettingsManager.get(SettingsManager.HDR).getValue());
    }

}
