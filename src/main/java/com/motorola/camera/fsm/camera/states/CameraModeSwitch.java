/*
 * Defines the mode-switch part of the camera state machine. A parent MODE state has child states
 * that carry a mode or camera change through teardown, closing the capture session and, when
 * needed, the camera. They then check permissions, open the camera, create surfaces, the session
 * and the streaming requests, and wait for loading before handing off to idle, settings,
 * first-use, gallery or voice-capture states. configure registers the states; most of their
 * alwaysCode runnables end by sending the event that moves the machine on, while device callbacks
 * supply the rest. The states share data through FsmContext bundles. MODE holds USE_CASE,
 * SWITCH_CASE, MODE_DIRECTION, a pending MODE and flags such as SKIP, while SESSION holds
 * CLOSE_AFTER_OPEN, OPEN_AFTER_CLOSE and CLOSE_ON_STOP, which put off an app close until an
 * in-flight camera step finishes.
 */
package com.motorola.camera.fsm.camera.states;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.ai.model.ContentAiProviderHelper;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKey.Key;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.Trigger.TriggerType;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.runnables.BundleHasKeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CheckVideoTempFileRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleKeyRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseCameraRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseCaptureSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CreateCaptureSessionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.EarlyCaptureRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ModeClearFacesRunnable;
import com.motorola.camera.fsm.camera.states.runnables.OpenCameraRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetSurfaceRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBundleToHistory;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeSwitchCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreSerializableBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreSwitchDirectionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.TapAnyWhereFirstUseGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.UpdatePreviewRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitingForSurfacesRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.EarlyCaptureRequestGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.IsHasselbladGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LandscapeHorizontalRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LandscapeVerticalRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.McfProcessingCompleteGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.McfUpdateOrientationRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MonoSwitchGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.PortraitHorizontalGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.PortraitVerticalGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.launch.OnLaunchAction;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Implements iCameraState; its behavior is the state graph built in configure plus the nested
 * runnables and guards, which hold only their constructor arguments, except
 * ModeCreateCaptureRequests, which keeps its latest listeners in fields.
 */
public class CameraModeSwitch implements iCameraState {
    private static final String TAG = CameraModeSwitch.class.getSimpleName();

    /**
     * Parent of every other state registered here; each child is built with .parent(modeState), so
     * events a child does not handle, such as ERROR or CLOSE_APP, can be taken by this parent.
     */
    public static final StateKey MODE_KEY = new StateKey(Key.MODE);
    /**
     * Entry point of a switch: transitions that start a mode or camera change target this key,
     * most of them after storing USE_CASE, and often SWITCH_CASE and MODE_DIRECTION, in the MODE
     * bundle that its AUTO_ADVANCE guards read.
     */
    public static final StateKey MODE_CHANGE_KEY = new StateKey(Key.MODE, Key.CHANGE);
    /**
     * ModeTeardownRunnable tears the old mode down here, and its AUTO_ADVANCE moves straight on to
     * closing the capture session.
     */
    public static final StateKey MODE_TEARDOWN_KEY = new StateKey(Key.MODE, Key.TEARDOWN);
    /**
     * Holding state used instead of MODE_TEARDOWN_KEY when the SESSION flag MCF_PROCESSING is true
     * for a switching use case, so teardown starts only after MCF_PROCESSING_COMPLETE passes
     * McfProcessingCompleteGuardRunnable.
     */
    public static final StateKey MODE_TEARDOWN_WAIT_KEY = new StateKey(Key.MODE, Key.TEARDOWN_WAIT);

    /**
     * In this state CLOSE_APP only sets SESSION CLOSE_ON_STOP, and the following
     * CLOSE_SESSION_COMPLETE then goes to Main.CLOSE_KEY; otherwise the completion chooses between
     * closing the camera and keeping it open by setting SKIP.
     */
    public static final StateKey MODE_CLOSE_CAPTURE_SESSION_KEY = new StateKey(
            Key.MODE, Key.CLOSE_CAPTURE_SESSION);

    public static final StateKey MODE_CLOSE_CAMERA_KEY = new StateKey(Key.MODE, Key.CLOSE);
    public static final StateKey MODE_OPEN_CAMERA_KEY = new StateKey(Key.MODE, Key.OPEN);

    /**
     * MODE_DRAG_KEY follows a drag that may switch modes, while MODE_SCROLL_KEY follows a drag
     * that only scrolls the visible mode picker.
     */
    public static final StateKey MODE_DRAG_KEY = new StateKey(Key.MODE, Key.DRAG);
    public static final StateKey MODE_SCROLL_KEY = new StateKey(Key.MODE, Key.SCROLL);

    public static final StateKey MODE_WAIT_FOR_SURFACES_KEY = new StateKey(Key.MODE,
            Key.WAIT_FOR_SURFACES);

    public static final StateKey MODE_CREATE_CAPTURE_SESSION_KEY = new StateKey(Key.MODE,
            Key.CREATE_CAPTURE_SESSION);

    public static final StateKey MODE_SETUP_KEY = new StateKey(Key.MODE, Key.SETUP);
    public static final StateKey MODE_CREATE_STREAMING_REQ_KEY = new StateKey(Key.MODE,
            Key.CREATE_STREAMING_REQUEST);
    public static final StateKey MODE_CDS_KEY = new StateKey(Key.MODE, Key.CDS);
    public static final StateKey MODE_CLEAR_FACES_KEY = new StateKey(Key.MODE, Key.CLEAR_FACES);
    public static final StateKey MODE_SET_REPEATING_KEY = new StateKey(Key.MODE,
            Key.SET_REPEATING_REQUEST);
    /**
     * Final loading state; its LOADING_COMPLETE transitions decide where the whole switch ends.
     */
    public static final StateKey MODE_WAIT_LOADING_KEY = new StateKey(Key.MODE, Key.WAIT);

    public static final StateKey MODE_SHOW_UI_KEY = new StateKey(Key.MODE, Key.SHOW_MODE_UI);
    public static final StateKey MODE_HIDE_UI_KEY = new StateKey(Key.MODE, Key.HIDE_MODE_UI);
    public static final StateKey MODE_CAMERA_SELECT_UI_KEY = new StateKey(Key.MODE, Key.CAMERA_SELECT_UI);

    /**
     * Unlike its neighbours this key has no MODE_ prefix, but it is a child of the same parent and
     * is cleared of its STATE_LISTENER bundle on exit.
     */
    public static final StateKey WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER =
            new StateKey(Key.MODE, Key.WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER);

    public static final StateKey MODE_REQUEST_PERMISSIONS_KEY = new StateKey(Key.MODE,
            Key.PERMISSIONS);
    public static final StateKey MODE_CHECK_PERMISSIONS_KEY = new StateKey(Key.MODE,
            Key.PERMISSIONS_CHECK);

    /**
     * Pass-through state that returns to HistoryState; the transitions that enter it store
     * HISTORY_STATE first, MODE_SHOW_UI_KEY in both cases here.
     */
    public static final StateKey MODE_CANNOT_SWITCH_KEY = new StateKey(Key.MODE,
            Key.CANNOT_SWITCH);

    /**
     * Registers the parent MODE state and all its children. Transitions for one event on one state
     * are listed with specific guards first and broad or unguarded ones last, for example the
     * unguarded CREATE_REQUEST_COMPLETE to MODE_SET_REPEATING_KEY and the third CAMERA_INIT
     * AUTO_ADVANCE in MODE_CHANGE_KEY, which only make sense as fallbacks; keep that order when
     * adding transitions.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        // Parent of all mode switch states; its bundle is cleared when the mode switch is left.
        CameraState modeState = CameraState.builder().state(MODE_KEY)
                .exitAfterFireChange(new ClearBundleRunnable(BundleType.MODE))
                .transition(CameraTransition.builder()
                        .event(Event.ERROR).to(ErrorState.ERROR_KEY)
                            .doBefore(new CameraListRunnable.Builder()
                                    .add(new StoreErrorRunnable())
                                    .add(new CheckVideoTempFileRunnable())
                                    .build())
                            .build())
                .transition(CameraTransition.builder()
                        // If mode loading is aborted by close app, this transition is used.
                        .event(Event.CLOSE_APP).to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.LOADING_COMPLETE).fireChangeEvent(false)
                            .doBefore(new StoreBooleanBundleRunnable(
                                    BundleType.MODE, "LOADING_COMPLETE", true))
                            .build())
                .build();
        // The parent's exitAfterFireChange clears the MODE bundle, so USE_CASE, a pending MODE and
        // the other switch data last only until the machine leaves the mode states. Its
        // LOADING_COMPLETE transition only records LOADING_COMPLETE=true; LoadingRunnable reads
        // that flag during CAMERA_INIT and resends the event once MODE_WAIT_LOADING_KEY is
        // reached, so a completion that arrived early is not lost.
        builder.addState(modeState);

        // Drag state entered through getPortraitEntryTransitions or getLandscapeEntryTransitions;
        // every further drag event is copied into the MODE bundle. The drag ends with SWITCH_MODE
        // into MODE_CHANGE_KEY (the mono-switch transition listed before the general one), with
        // LAUNCH_MODE_UI or HIDE_MODE_UI, or with BACK_KEY or SCALE going to the state saved in
        // HISTORY_STATE. MCF scene and skip-pattern updates go to McfStateMachine without a target
        // state.
        builder.addState(CameraState.builder().state(MODE_DRAG_KEY).parent(modeState)
                .alwaysCode(new StoreEventBundleRunnable(BundleType.MODE))
                .transition(CameraTransition.builder()
                        .event(Event.DRAG_HORIZONTAL)
                            .doBefore(new StoreEventBundleRunnable(BundleType.MODE))
                            .build())
                .transition(CameraTransition.builder()
                        .event(Event.DRAG_VERTICAL)
                            .doBefore(new StoreEventBundleRunnable(BundleType.MODE))
                            .build())
                .transition(getMonoSwitchEntryTransitions())
                .transitions(getSwitchEntryTransitions())
                .transition(CameraTransition.builder()
                        .event(Event.LAUNCH_MODE_UI).to(MODE_SHOW_UI_KEY)
                            .doBefore(new CameraListRunnable.Builder()
                                    .add(new StoreModeRunnable())
                                    .add(new StoreSwitchDirectionRunnable())
                                    .build())
                            .build())
                .transition(CameraTransition.builder().event(Event.HIDE_MODE_UI).to(MODE_HIDE_UI_KEY)
                        .doBefore(new StoreSwitchDirectionRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY).to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                            .event(Event.SCALE).to(HistoryState.HISTORY_KEY)
                            .build())
                .transition(CameraTransition.builder()
                        .event(Event.MCF_SCENE_UPDATE).fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SceneUpdateRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.MCF_SKIP_PATTERN_UPDATE).fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                        .build())
                .build());

        // Scroll state entered from MODE_SHOW_UI_KEY by a drag that matches the orientation guard
        // there; it records drag events like MODE_DRAG_KEY but has no SWITCH_MODE transition,
        // BACK_KEY returns directly to MODE_SHOW_UI_KEY and SCALE goes to the saved history state.
        builder.addState(CameraState.builder().state(MODE_SCROLL_KEY).parent(modeState)
                .alwaysCode(new StoreEventBundleRunnable(BundleType.MODE))
                .transition(CameraTransition.builder().event(Event.DRAG_HORIZONTAL)
                        .doBefore(new StoreEventBundleRunnable(BundleType.MODE))
                        .build())
                .transition(CameraTransition.builder().event(Event.DRAG_VERTICAL)
                        .doBefore(new StoreEventBundleRunnable(BundleType.MODE))
                        .build())
                .transition(CameraTransition.builder().event(Event.BACK_KEY)
                            .to(MODE_SHOW_UI_KEY).fireChangeEvent(false)
                            .build())
                .transition(CameraTransition.builder().event(Event.SCALE).to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.MCF_SCENE_UPDATE).fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SceneUpdateRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.MCF_SKIP_PATTERN_UPDATE).fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                        .build())
                .build());

        // A mode transition state that lasts only long enough to set up some common bundle
        // information and determine which transition occurs next.
        builder.addState(CameraState.builder().state(MODE_CHANGE_KEY).parent(modeState)
                .alwaysCode(new CameraListRunnable.Builder()
                    .add(new CheckModelStateRunnable())
                    .add(new AngleSwitchRunnable())
                    .add(new ModeChangeRunnable())
                    .build())
                // While MCF is still processing, wait for it to complete before tearing down.
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE)
                        .to(MODE_CHECK_PERMISSIONS_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_INIT))
                                .add(new RequireMcfGuardRunnable(false)).build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE)
                        .to(MODE_CHECK_PERMISSIONS_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_INIT))
                                .add(new BooleanBundleGuardRunnbale(
                                        BundleType.MODE, "MCF_INIT", true, false))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE)
                        .fireChangeEvent(false)
                        .guard(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_INIT))
                        .doBefore(new StoreBooleanBundleRunnable(
                                BundleType.MODE, "MCF_INIT_PENDING", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE)
                        .to(MODE_TEARDOWN_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(
                                        BundleType.SESSION, "MCF_PROCESSING", false, false))
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_SWITCH,
                                        Constants.UseCase.MODE_SWITCH, Constants.UseCase.SETTINGS_CHANGE,
                                        Constants.UseCase.DEBUG_UI_CHANGE, Constants.UseCase.MONO_SWITCH,
                                        Constants.UseCase.TOP_BAR_CHANGE, Constants.UseCase.VIDEO_RESTART,
                                        Constants.UseCase.BACK_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH,
                                        Constants.UseCase.SETTINGS_CHANGE_REOPEN))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE)
                        .to(MODE_TEARDOWN_WAIT_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(
                                        BundleType.SESSION, "MCF_PROCESSING", true, false))
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_SWITCH,
                                        Constants.UseCase.MODE_SWITCH, Constants.UseCase.SETTINGS_CHANGE,
                                        Constants.UseCase.DEBUG_UI_CHANGE, Constants.UseCase.MONO_SWITCH,
                                        Constants.UseCase.TOP_BAR_CHANGE, Constants.UseCase.VIDEO_RESTART,
                                        Constants.UseCase.BACK_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH,
                                        Constants.UseCase.SETTINGS_CHANGE_REOPEN))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.MCF_INIT_COMPLETE)
                        .to(MODE_CHECK_PERMISSIONS_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_INIT))
                                .add(new BooleanBundleGuardRunnbale(
                                        BundleType.MODE, "MCF_INIT_PENDING", true, false))
                                .build())
                        .doBefore(new StoreBooleanBundleRunnable(
                                BundleType.MODE, "MCF_INIT", true))
                        .build())
                .transitions(getInitListenerTransitions())
                .build());

        // Entered from MODE_CHANGE_KEY when MCF_PROCESSING is true. OPEN_PHOTO may leave for the
        // gallery meanwhile; because the parent clears the MODE bundle when it is left, the bundle
        // is first copied into HISTORY under "MODE" and HISTORY_STATE is set to this state, so the
        // switch data survives the detour.
        builder.addState(CameraState.builder().state(MODE_TEARDOWN_WAIT_KEY).parent(modeState)
                .transition(CameraTransition.builder()
                        .event(Event.MCF_PROCESSING_COMPLETE)
                        .to(MODE_TEARDOWN_KEY)
                        .guard(new McfProcessingCompleteGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_PHOTO).to(GalleryStates.GALLERY_OPENING_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                        "HISTORY_STATE", MODE_TEARDOWN_WAIT_KEY.toString()))
                                .add(new StoreEventBundleRunnable(BundleType.GALLERY))
                                .add(new StoreBundleToHistory(BundleType.MODE, "MODE"))
                                .build())
                        .build())
                .transition(GalleryStates.getSecureOpeningTransition())
                .build());

        // A transitional state in which the mode is torn down.
        builder.addState(CameraState.builder().state(MODE_TEARDOWN_KEY)
                .parent(modeState).alwaysCode(new ModeTeardownRunnable())
                .transition(CameraTransition.builder().event(Event.AUTO_ADVANCE)
                    .to(MODE_CLOSE_CAPTURE_SESSION_KEY)
                    .build())
                .build());

        // Closes the capture session, then decides whether the camera has to be closed too.
        builder.addState(CameraState.builder().state(MODE_CLOSE_CAPTURE_SESSION_KEY)
                .parent(modeState).alwaysCode(new CloseCaptureSessionRunnable())
                    .transition(CameraTransition.builder().event(Event.CLOSE_SESSION_COMPLETE)
                            .to(Main.CLOSE_KEY)
                            .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION,
                                    "CLOSE_ON_STOP", true, false))
                            .build())
                    .transition(CameraTransition.builder().event(Event.CLOSE_SESSION_COMPLETE)
                            .to(MODE_CLOSE_CAMERA_KEY).guard(new IsCloseCameraRequired(true))
                            .build())
                    .transition(CameraTransition.builder().event(Event.CLOSE_SESSION_COMPLETE)
                            .to(MODE_CHECK_PERMISSIONS_KEY)
                            .guard(new GuardedTransitionListRunnable.Builder()
                                    .add(new IsUseCaseGuardRunnable(Constants.UseCase.SETTINGS_CHANGE,
                                            Constants.UseCase.TOP_BAR_CHANGE, Constants.UseCase.VIDEO_RESTART))
                                    .add(new BooleanBundleGuardRunnbale(
                                            BundleType.MODE, "PORTRAIT_RELIGHTING", false, false))
                                    .build())
                            .doBefore(new SetSkipOpenCamera(true))
                            .build())
                    .transition(CameraTransition.builder().event(Event.CLOSE_SESSION_COMPLETE)
                            .to(MODE_CHECK_PERMISSIONS_KEY)
                            .guard(new GuardedTransitionListRunnable.Builder()
                                    .add(new IsUseCaseGuardRunnable(
                                            Constants.UseCase.MODE_SWITCH))
                                    .add(new IsDualCameraGuardRunnable(false))
                                    .add(new IsBackSwitchGuardRunnable(false))
                                    .add(new BooleanBundleGuardRunnbale(
                                            BundleType.MODE, "PORTRAIT_RELIGHTING", false, false))
                                    .build())
                            .doBefore(new SetSkipOpenCamera(true))
                            .build())
                    .transition(CameraTransition.builder().event(Event.CLOSE_SESSION_COMPLETE)
                            .to(MODE_CLOSE_CAMERA_KEY)
                            .guard(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_SWITCH,
                                    Constants.UseCase.DEBUG_UI_CHANGE, Constants.UseCase.MONO_SWITCH,
                                    Constants.UseCase.BACK_SWITCH, Constants.UseCase.MODE_SWITCH,
                                    Constants.UseCase.CAMERA_AND_MODE_SWITCH,
                                    Constants.UseCase.SETTINGS_CHANGE_REOPEN))
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.CLOSE_APP)
                            .doBefore(new StoreBooleanBundleRunnable(
                                    BundleType.SESSION, "CLOSE_ON_STOP", true))
                            .build())
                    .exitCode(new CameraListRunnable.Builder()
                            .add(new McfStopRunnable())
                            .add(new SetModeRunnable())
                            .build())
                    .build());

        // Reached from the close-session state on CLOSE_SESSION_COMPLETE, either when
        // IsCloseCameraRequired(true) holds, whatever the use case, or for the switching use cases
        // whose keep-open transitions did not match. ModeCloseCameraRunnable stores the switch
        // type before closing, and CLOSE_CAMERA_COMPLETE rejoins the permission check.
        // SetModeRunnable runs again on exit, but the close-session exit has already removed the
        // MODE keys it applies, so here it mainly recomputes DUAL_CAMERA_MODE.
        builder.addState(CameraState.builder().state(MODE_CLOSE_CAMERA_KEY)
                .parent(modeState).alwaysCode(new ModeCloseCameraRunnable())
                    .transition(CameraTransition.builder().event(Event.CLOSE_CAMERA_COMPLETE)
                            .to(MODE_CHECK_PERMISSIONS_KEY).build())
                    .exitCode(new SetModeRunnable())
                    .build());

        // ModeCheckPermissionsRunnable sends PERMISSION_REQUIRED or AUTO_ADVANCE. On AUTO_ADVANCE
        // the MODE flag SKIP picks the path: false opens the camera, while true, set by the
        // close-session state when the camera was kept open, goes straight to
        // MODE_WAIT_FOR_SURFACES_KEY and resets SKIP to false for the next switch. The
        // init-listener transitions record a listener registration or MCF init that arrives before
        // MODE_OPEN_CAMERA_KEY decides whether to wait for them.
        builder.addState(CameraState.builder().state(MODE_CHECK_PERMISSIONS_KEY).parent(modeState)
                .alwaysCode(new ModeCheckPermissionsRunnable())
                .transition(CameraTransition.builder().event(Event.PERMISSION_REQUIRED)
                        .to(MODE_REQUEST_PERMISSIONS_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new SkipOpenCameraGuardRunnable(false))
                        .event(Event.AUTO_ADVANCE)
                        .to(MODE_OPEN_CAMERA_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new SkipOpenCameraGuardRunnable(true))
                        .event(Event.AUTO_ADVANCE)
                        .to(MODE_WAIT_FOR_SURFACES_KEY)
                        .doBefore(new SetSkipOpenCamera(false))
                        .build())
                .transitions(getInitListenerTransitions())
                .build());

        // Waits for the permission result. PERMISSION_RESULTS runs the check again, which comes
        // back here if permissions are still needed; PERMISSION_DENIED carries on with the switch
        // along the same SKIP-based paths as an AUTO_ADVANCE from the check state.
        builder.addState(CameraState.builder().state(MODE_REQUEST_PERMISSIONS_KEY).parent(modeState)
                .transition(CameraTransition.builder().event(Event.PERMISSION_RESULTS)
                        .to(MODE_CHECK_PERMISSIONS_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new SkipOpenCameraGuardRunnable(false))
                        .event(Event.PERMISSION_DENIED)
                        .to(MODE_OPEN_CAMERA_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new SkipOpenCameraGuardRunnable(true))
                        .event(Event.PERMISSION_DENIED)
                        .to(MODE_WAIT_FOR_SURFACES_KEY)
                        .doBefore(new SetSkipOpenCamera(false))
                        .build())
                .transitions(getInitListenerTransitions())
                .build());

        // ModeOpenCameraRunnable resolves CAMERA_FACING and opens the camera. CLOSE_APP during the
        // open only sets SESSION CLOSE_AFTER_OPEN; the next OPEN_COMPLETE or ERROR then goes to
        // Main.CLOSE_KEY and clears the flag, while an INIT in between clears it so the open
        // completes normally. On a plain OPEN_COMPLETE, CAMERA_INIT waits in
        // WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER while WaitListenerGuardRunnable sees something
        // missing; otherwise STATE_LISTENER is cleared and surfaces are created.
        builder.addState(CameraState.builder().state(MODE_OPEN_CAMERA_KEY)
                .parent(modeState).alwaysCode(new ModeOpenCameraRunnable())
                    .transition(CameraTransition.builder().event(Event.TORCH_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new UpdatePreviewRunnable()).build())
                    .transition(CameraTransition.builder().event(Event.OPEN_COMPLETE)
                        .to(WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(
                                        BundleType.SESSION, "CLOSE_AFTER_OPEN", false, false))
                                .add(new IsUseCaseGuardRunnable(Constants.UseCase.CAMERA_INIT))
                                .add(new WaitListenerGuardRunnable()).build())
                        .build())
                    .transition(CameraTransition.builder().event(Event.OPEN_COMPLETE)
                            .to(MODE_WAIT_FOR_SURFACES_KEY)
                            .guard(new BooleanBundleGuardRunnbale(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", false, false))
                            .doBefore(new CameraListRunnable.Builder()
                                    .add(new ClearBundleRunnable(BundleType.STATE_LISTENER))
                                    .build())
                            .build())
                    .transition(CameraTransition.builder().event(Event.OPEN_COMPLETE).
                            to(Main.CLOSE_KEY).guard(new BooleanBundleGuardRunnbale(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", true, false))
                            .doBefore(new StoreBooleanBundleRunnable(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                            .build())
                    .transition(CameraTransition.builder().event(Event.INIT).fireChangeEvent(false)
                            .doBefore(new StoreBooleanBundleRunnable(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", false)).build())
                    .transition(CameraTransition.builder().event(Event.CLOSE_APP).fireChangeEvent(false)
                            .doBefore(new StoreBooleanBundleRunnable(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", true)).build())
                    .transition(CameraTransition.builder().event(Event.ERROR)
                            .to(Main.CLOSE_KEY).guard(new BooleanBundleGuardRunnbale(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", true, false))
                            .doBefore(new StoreBooleanBundleRunnable(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                            .build())
                    .transitions(getInitListenerTransitions())
                    .build());

        // Entry starts MCF, has the mode create its session surfaces and pushes the orientation to
        // MCF; WaitingForSurfacesRunnable runs on entry and again after each SET_SURFACE until
        // SURFACES_COMPLETE. INIT or CLOSE_CAMERA_COMPLETE set SESSION OPEN_AFTER_CLOSE; while it
        // is set, SET_SURFACE is not applied and SURFACES_COMPLETE goes to Main.CLOSE_KEY instead
        // of MODE_SETUP_KEY. CLOSE_APP clears the flag and stays if it was set, and otherwise
        // checks the temporary video file and closes.
        builder.addState(CameraState.builder().state(MODE_WAIT_FOR_SURFACES_KEY)
                .parent(modeState)
                    .entryCode(new CameraListRunnable.Builder()
                            .add(new McfStartRunnable())
                            .add(new ModeCreateSurfacesRunnable())
                            .add(new McfUpdateOrientationRunnable())
                            .build())
                    .alwaysCode(new WaitingForSurfacesRunnable())
                    .transition(CameraTransition.builder().event(Event.PERMISSION_REQUIRED)
                        .to(VideoStates.VIDEO_REQ_PERMISSIONS).build())
                    .transition(CameraTransition.builder().event(Event.SET_SURFACE)
                                .fireChangeEvent(false)
                                .guard(new BooleanBundleGuardRunnbale(
                                        BundleType.SESSION, "OPEN_AFTER_CLOSE", false, false))
                                .doBefore(new SetSurfaceRunnable())
                                .doAfter(new WaitingForSurfacesRunnable())
                                .build())
                    .transition(CameraTransition.builder().event(Event.SURFACES_COMPLETE)
                                .to(MODE_SETUP_KEY).guard(new BooleanBundleGuardRunnbale(
                                        BundleType.SESSION, "OPEN_AFTER_CLOSE", false, false))
                                .build())
                    .transition(CameraTransition.builder().event(Event.SURFACES_COMPLETE)
                                .to(Main.CLOSE_KEY).guard(new BooleanBundleGuardRunnbale(
                                        BundleType.SESSION, "OPEN_AFTER_CLOSE", true, false))
                                .build())
                    .transition(CameraTransition.builder().event(Event.INIT)
                                .fireChangeEvent(false)
                                .doBefore(new StoreBooleanBundleRunnable(
                                        BundleType.SESSION, "OPEN_AFTER_CLOSE", true))
                                .doAfter(new WaitingForSurfacesRunnable())
                                .build())
                    .transition(CameraTransition.builder()
                            .event(Event.CLOSE_APP)
                            .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION,
                                    "OPEN_AFTER_CLOSE", true, false))
                            .fireChangeEvent(false)
                            .doBefore(new StoreBooleanBundleRunnable(
                                    BundleType.SESSION, "OPEN_AFTER_CLOSE", false))
                            .build())
                    .transition(CameraTransition.builder()
                                .event(Event.CLOSE_APP)
                                .to(Main.CLOSE_KEY)
                                .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION,
                                        "OPEN_AFTER_CLOSE", false, false))
                                .doBefore(new CheckVideoTempFileRunnable())
                                .build())
                    .transition(CameraTransition.builder().event(Event.CLOSE_CAMERA_COMPLETE)
                                .fireChangeEvent(false)
                                .doBefore(new StoreBooleanBundleRunnable(
                                        BundleType.SESSION, "OPEN_AFTER_CLOSE", true))
                                .build())
                    .build());

        // Entered from MODE_OPEN_CAMERA_KEY during CAMERA_INIT. STATE_CHANGE_LISTENER_REGISTERED
        // and MCF_INIT_COMPLETE each record their flag and then run
        // CheckStateChangeListenerRunnable, which sends WAIT_STATE_LISTENER_COMPLETE once both are
        // recorded; that event leads to surfaces, or to Main.CLOSE_KEY when CLOSE_CAMERA_COMPLETE
        // set OPEN_AFTER_CLOSE. Clearing STATE_LISTENER on exit keeps a registration from being
        // carried into the next init.
        builder.addState(CameraState.builder().state(WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER)
                .parent(modeState)
                .exitCode(new ClearBundleRunnable(BundleType.STATE_LISTENER))
                .transition(CameraTransition.builder()
                        .event(Event.STATE_CHANGE_LISTENER_REGISTERED).fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED", true))
                        .doAfter(new CheckStateChangeListenerRunnable())
                        .build())
                .transition(CameraTransition.builder().event(Event.MCF_INIT_COMPLETE)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(BundleType.MODE, "MCF_INIT", true))
                        .doAfter(new CheckStateChangeListenerRunnable())
                        .build())
                .transition(CameraTransition.builder().event(Event.WAIT_STATE_LISTENER_COMPLETE)
                        .to(MODE_WAIT_FOR_SURFACES_KEY)
                        .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION,
                                "OPEN_AFTER_CLOSE", false, false))
                        .build())
                .transition(CameraTransition.builder().event(Event.WAIT_STATE_LISTENER_COMPLETE)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION,
                                "OPEN_AFTER_CLOSE", true, false))
                        .build())
                .transition(CameraTransition.builder().event(Event.CLOSE_APP)
                        .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION,
                                "OPEN_AFTER_CLOSE", true, false))
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(
                                BundleType.SESSION, "OPEN_AFTER_CLOSE", false))
                        .build())
                .transition(CameraTransition.builder().event(Event.CLOSE_APP).to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION,
                                "OPEN_AFTER_CLOSE", false, false))
                        .build())
                .transition(CameraTransition.builder().event(Event.CLOSE_CAMERA_COMPLETE)
                        .doBefore(new StoreBooleanBundleRunnable(
                            BundleType.SESSION, "OPEN_AFTER_CLOSE", true))
                        .build())
                .build());

        // ModeSetupRunnable sets up the current mode and sends AUTO_ADVANCE. When the first guard
        // in the list (built with false), CdsGuardRunnable(false) and
        // EarlyCaptureRequestGuardRunnable(true) all pass, the streaming requests are built before
        // the capture session; in every other case the session comes first. The session and
        // streaming-request states test the same three guards to carry on in whichever order was
        // chosen here.
        builder.addState(CameraState.builder().state(MODE_SETUP_KEY)
                .parent(modeState).alwaysCode(new ModeSetupRunnable())
                    .transition(CameraTransition.builder().event(Event.AUTO_ADVANCE)
                        .to(MODE_CREATE_STREAMING_REQ_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new IsHasselbladGuardRunnable(false))
                                .add(new CdsGuardRunnable(false))
                                .add(new EarlyCaptureRequestGuardRunnable(true))
                                .build())
                        .build())
                    .transition(CameraTransition.builder().event(Event.AUTO_ADVANCE)
                            .to(MODE_CREATE_CAPTURE_SESSION_KEY)
                            .build())
                    .build());

        // CreateCaptureSessionRunnable builds the session. On CREATE_CAMERA_SESSION_COMPLETE the
        // early-capture guard trio means the requests already exist, so the flow skips to
        // MODE_SET_REPEATING_KEY; otherwise the requests are created next. CLOSE_APP during
        // creation only sets CLOSE_AFTER_OPEN, after which the completion or an ERROR goes to
        // Main.CLOSE_KEY; each of these transitions resets the flag.
        builder.addState(CameraState.builder().state(MODE_CREATE_CAPTURE_SESSION_KEY)
                .parent(modeState).alwaysCode(new CreateCaptureSessionRunnable())
            .transition(CameraTransition.builder().event(Event.CREATE_CAMERA_SESSION_COMPLETE)
                    .to(MODE_SET_REPEATING_KEY)
                    .guard(new GuardedTransitionListRunnable.Builder()
                                    .add(new BooleanBundleGuardRunnbale(
                                            BundleType.SESSION, "CLOSE_AFTER_OPEN", false, false))
                                    .add(new IsHasselbladGuardRunnable(false))
                                    .add(new CdsGuardRunnable(false))
                                    .add(new EarlyCaptureRequestGuardRunnable(true))
                                    .build())
                    .doBefore(new StoreBooleanBundleRunnable(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                    .build())
                .transition(CameraTransition.builder().event(Event.CREATE_CAMERA_SESSION_COMPLETE)
                        .to(MODE_CREATE_STREAMING_REQ_KEY)
                        .guard(new BooleanBundleGuardRunnbale(
                                BundleType.SESSION, "CLOSE_AFTER_OPEN", false, false))
                        .doBefore(new StoreBooleanBundleRunnable(
                                BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                        .build())
                .transition(CameraTransition.builder().event(Event.CREATE_CAMERA_SESSION_COMPLETE)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(
                                BundleType.SESSION, "CLOSE_AFTER_OPEN", true, false))
                        .doBefore(new StoreBooleanBundleRunnable(
                                BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                        .build())
                .transition(CameraTransition.builder().event(Event.CLOSE_APP)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(
                                BundleType.SESSION, "CLOSE_AFTER_OPEN", true))
                        .build())
                .transition(CameraTransition.builder().event(Event.ERROR)
                        .to(Main.CLOSE_KEY).guard(new BooleanBundleGuardRunnbale(
                                BundleType.SESSION, "CLOSE_AFTER_OPEN", true, false))
                        .doBefore(new StoreBooleanBundleRunnable(
                                BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                        .build())
                    .build());

        // A state for creating repeating requests. Each mode can uniquely configure its own
        // set of streaming requests to support its resources.
        builder.addState(CameraState.builder().state(MODE_CREATE_STREAMING_REQ_KEY)
                .parent(modeState).alwaysCode(new ModeCreateCaptureRequests())
            .transition(CameraTransition.builder().event(Event.CREATE_REQUEST_COMPLETE)
                    .to(MODE_CLEAR_FACES_KEY).guard(new IsHasselbladGuardRunnable(true))
                    .build())
            .transition(CameraTransition.builder().event(Event.CREATE_REQUEST_COMPLETE)
                    .to(MODE_CDS_KEY).guard(new CdsGuardRunnable(true))
                    .build())
            .transition(CameraTransition.builder().event(Event.CREATE_REQUEST_COMPLETE)
                    .guard(new EarlyCaptureRequestGuardRunnable(true))
                    .to(MODE_CREATE_CAPTURE_SESSION_KEY)
                    .build())
            .transition(CameraTransition.builder().event(Event.CREATE_REQUEST_COMPLETE)
                    .to(MODE_SET_REPEATING_KEY)
                    .build())
            .build());

        // Reached from MODE_CREATE_STREAMING_REQ_KEY when CdsGuardRunnable(true) holds and the
        // transition listed before it did not fire; ModeCdsRequestRunnable issues the early
        // capture and CAPTURE_COMPLETE moves on to the repeating request.
        builder.addState(CameraState.builder().state(MODE_CDS_KEY)
                .parent(modeState).alwaysCode(new ModeCdsRequestRunnable())
            .transition(CameraTransition.builder().event(Event.CAPTURE_COMPLETE)
                    .to(MODE_SET_REPEATING_KEY)
                    .build())
            .build());

        // Reached from MODE_CREATE_STREAMING_REQ_KEY through its first CREATE_REQUEST_COMPLETE
        // transition, whose guard is built with true; ModeClearFacesRunnable runs and
        // CAPTURE_COMPLETE leads to the repeating request, the same exit as MODE_CDS_KEY.
        builder.addState(CameraState.builder().state(MODE_CLEAR_FACES_KEY)
                .parent(modeState).alwaysCode(new ModeClearFacesRunnable())
            .transition(CameraTransition.builder().event(Event.CAPTURE_COMPLETE)
                    .to(MODE_SET_REPEATING_KEY)
                    .build())
            .build());

        // SetRepeatingRequestRunnable starts the repeating request, and SET_REPEATING_COMPLETE
        // normally leads to MODE_WAIT_LOADING_KEY. CLOSE_APP here sets CLOSE_AFTER_OPEN and checks
        // the temporary video file; afterwards SET_REPEATING_COMPLETE, CAMERA_DISCONNECTED or
        // ERROR go to Main.CLOSE_KEY and reset the flag, while INIT resets it so the start
        // completes normally.
        builder.addState(CameraState.builder().state(MODE_SET_REPEATING_KEY)
                .parent(modeState).alwaysCode(new SetRepeatingRequestRunnable())
            .transition(CameraTransition.builder().event(Event.SET_REPEATING_COMPLETE)
                    .to(MODE_WAIT_LOADING_KEY)
                    .guard(new BooleanBundleGuardRunnbale(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", false, false))
                        .build())
            .transition(CameraTransition.builder().event(Event.SET_REPEATING_COMPLETE)
                    .to(Main.CLOSE_KEY).guard(new BooleanBundleGuardRunnbale(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", true, false))
                    .doBefore(new StoreBooleanBundleRunnable(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                    .build())
            .transition(CameraTransition.builder().event(Event.CAMERA_DISCONNECTED)
                    .to(Main.CLOSE_KEY).guard(new BooleanBundleGuardRunnbale(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", true, false))
                    .doBefore(new StoreBooleanBundleRunnable(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                    .build())
            .transition(CameraTransition.builder().event(Event.CLOSE_APP)
                    .fireChangeEvent(false)
                    .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreBooleanBundleRunnable(
                                    BundleType.SESSION, "CLOSE_AFTER_OPEN", true))
                            .add(new CheckVideoTempFileRunnable())
                            .build())
                    .build())
            .transition(CameraTransition.builder().event(Event.INIT).fireChangeEvent(false)
                    .doBefore(new StoreBooleanBundleRunnable(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", false)).build())
            .transition(CameraTransition.builder().event(Event.ERROR)
                    .to(Main.CLOSE_KEY).guard(new BooleanBundleGuardRunnbale(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", true, false))
                    .doBefore(new StoreBooleanBundleRunnable(
                            BundleType.SESSION, "CLOSE_AFTER_OPEN", false))
                    .build())
            .build());

        // LoadingRunnable sends LOADING_COMPLETE, or LOADING_COMPLETE_SHOW_UI for a menu camera
        // switch. The LOADING_COMPLETE transitions run from most to least specific: mode UI for
        // CAMERA_INIT under the slider guard, voice photo capture for mode number 0 or 4 (each
        // with its own history state), voice video capture, photo idle when tutorials are skipped,
        // settings for the settings use cases, tutorials, a MODE_CHANGE_KEY restart when
        // InvalidModeGuardRunnable fires, and finally the per-mode idle transitions from
        // StateHelper.
        builder.addState(CameraState.builder().state(MODE_WAIT_LOADING_KEY)
                .parent(modeState).alwaysCode(new LoadingRunnable())
                .transition(CameraTransition.builder().event(Event.LOADING_COMPLETE_SHOW_UI)
                            .to(MODE_SHOW_UI_KEY).doBefore(new CameraListRunnable.Builder()
                                .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.MENU_SWITCH))
                                .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.UP))
                                .build()).build())
                .transition(CameraTransition.builder().event(Event.LOADING_COMPLETE)
                        .to(MODE_SHOW_UI_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.MENU_SWITCH))
                                .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.RIGHT))
                                .build())
                        .guard(new ModeActivityFeedbackGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.LOADING_COMPLETE)
                        .to(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                        "HISTORY_STATE", PhotoStates.PHOTO_IDLE_KEY.toString()))
                                .add(new StoreSerializableBundleRunnable(BundleType.SINGLE_SHOT,
                                        "CAPTURE_TRIGGER", TriggerType.VOICE_ASSISTANT))
                                .add(new StoreVoiceAssistantTimerRunnable())
                                .add(new SetIntentTriggeredCaptureRunnable())
                                .build())
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new CaptureImageVoiceAssistantGuardRunnable())
                                .add(new ModeSelectGuardRunnable(0))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.LOADING_COMPLETE)
                        .to(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                        "HISTORY_STATE", ProPhotoStates.PRO_PHOTO_IDLE_KEY.toString()))
                                .add(new StoreSerializableBundleRunnable(BundleType.SINGLE_SHOT,
                                        "CAPTURE_TRIGGER", TriggerType.VOICE_ASSISTANT))
                                .add(new StoreVoiceAssistantTimerRunnable())
                                .add(new SetIntentTriggeredCaptureRunnable())
                                .build())
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new CaptureImageVoiceAssistantGuardRunnable())
                                .add(new ModeSelectGuardRunnable(4))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.LOADING_COMPLETE)
                        .to(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new CaptureVideoVoiceAssistantGuardRunnable())
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                        "HISTORY_STATE",
                                        VideoStates.VIDEO_IDLE_KEY.toString()))
                                .add(new StoreSerializableBundleRunnable(BundleType.VIDEO,
                                        "CAPTURE_TRIGGER", TriggerType.VOICE_ASSISTANT))
                                .add(new SetIntentTriggeredCaptureRunnable())
                                .build())
                        .build())
                    .transition(CameraTransition.builder()
                            .event(Event.LOADING_COMPLETE)
                            .to(PhotoStates.PHOTO_IDLE_KEY)
                            .guard(new SkipTutorialsGuardRunnable())
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.LOADING_COMPLETE)
                            .to(SettingsStates.SETTINGS_OPENED_KEY)
                            .guard(new IsUseCaseGuardRunnable(Constants.UseCase.SETTINGS_CHANGE,
                                    Constants.UseCase.DEBUG_UI_CHANGE,
                                    Constants.UseCase.SETTINGS_CHANGE_REOPEN))
                            .build())
                    .transitions(FirstUseStates.getTutorialTransitions(Event.LOADING_COMPLETE,
                            MODE_WAIT_LOADING_KEY))
                    .transition(CameraTransition.builder()
                            .event(Event.LOADING_COMPLETE)
                            .guard(new InvalidModeGuardRunnable())
                            .to(MODE_CHANGE_KEY)
                            .build())
                    .transitions(StateHelper.getIdleTransitions(
                            Event.LOADING_COMPLETE, SettingsManager.MODE_VALUES))
                    .build());

        // Mode picker shown. CAMERA_SWITCH and MEDIA_CONTROL_SWITCH_CAMERA start a CAMERA_SWITCH
        // through MODE_CHANGE_KEY as a menu switch with direction DOWN when
        // SwitchGuardRunnable(true) passes; a refused CAMERA_SWITCH goes to MODE_CANNOT_SWITCH_KEY
        // and comes back here through HISTORY_STATE. Drags along the scrolling axis go to
        // MODE_SCROLL_KEY, drags along the other axis start a drag switch, and STORAGE_CHANGED
        // under MediaMountedGuardRunnable(false) restarts the mode as a MODE_SWITCH.
        builder.addState(CameraState.builder().state(MODE_SHOW_UI_KEY)
                .parent(modeState).exitAfterFireChange(new ResetModeSliderSettingRunnable())
                .transition(CameraTransition.builder().event(Event.TORCH_UPDATE)
                            .fireChangeEvent(false)
                            .doBefore(new UpdatePreviewRunnable())
                            .build())
                .transition(CameraTransition.builder().event(Event.INACTIVE_TIMEOUT)
                            .to(Main.INACTIVITY_KEY)
                            .build())
                .transition(CameraTransition.builder().event(Event.CAMERA_SWITCH).to(MODE_CHANGE_KEY)
                    .guard(new SwitchGuardRunnable(true))
                    .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.MENU_SWITCH))
                            .add(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                            .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.DOWN))
                            .build())
                    .build())
                .transition(CameraTransition.builder().event(Event.CAMERA_SWITCH).to(MODE_CANNOT_SWITCH_KEY)
                    .guard(new SwitchGuardRunnable(false))
                    .doBefore(new StoreStringBundleRunnable(BundleType.HISTORY, "HISTORY_STATE",
                            MODE_SHOW_UI_KEY.toString()))
                    .build())
                .transition(CameraTransition.builder().event(Event.MEDIA_CONTROL_SWITCH_CAMERA).to(MODE_CHANGE_KEY)
                    .guard(new SwitchGuardRunnable(true))
                    .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.MENU_SWITCH))
                            .add(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                            .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.DOWN))
                            .build())
                    .build())
                    .transition(CameraTransition.builder()
                            .event(Event.SETTINGS_LIST_OPENED).to(SettingsStates.SETTINGS_OPEN_KEY)
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.DRAG_HORIZONTAL).to(MODE_SCROLL_KEY)
                            .guard(new LandscapeHorizontalRunnable())
                            .doBefore(new CameraListRunnable.Builder()
                                    .add(new StoreEventBundleRunnable(BundleType.MODE))
                                    .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                            "HISTORY_STATE", MODE_SHOW_UI_KEY.toString()))
                                    .build())
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.DRAG_VERTICAL).to(MODE_SCROLL_KEY)
                            .guard(new PortraitVerticalGuardRunnable())
                            .doBefore(new CameraListRunnable.Builder()
                                    .add(new StoreEventBundleRunnable(BundleType.MODE))
                                    .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                            "HISTORY_STATE", MODE_SHOW_UI_KEY.toString()))
                                    .build())
                            .build())
                    .transition(getPortraitEntryTransitions(MODE_SHOW_UI_KEY, Constants.SwitchCase.MENU_SWITCH))
                    .transition(getLandscapeEntryTransitions(MODE_SHOW_UI_KEY, Constants.SwitchCase.MENU_SWITCH))
                    .transition(getMonoSwitchEntryTransitions())
                    .transitions(getSwitchEntryTransitions())
                    .transition(CameraTransition.builder()
                            .event(Event.STORAGE_CHANGED).to(MODE_CHANGE_KEY)
                            .guard(new MediaMountedGuardRunnable(false))
                            .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.MODE_SWITCH))
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.HIDE_MODE_UI).to(MODE_HIDE_UI_KEY)
                            .doBefore(new StoreSwitchDirectionRunnable())
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.LAUNCH_CAMERA_SELECT_UI).to(MODE_CAMERA_SELECT_UI_KEY)
                            .doBefore(new StoreStringBundleRunnable(BundleType.HISTORY,
                                    "HISTORY_FROM_MODES", "HISTORY_FROM_MODES"))
                            .build())
                    .transitions(GalleryStates.getEntryTransitions(MODE_SHOW_UI_KEY))
                    .transition(CameraTransition.builder()
                            .event(Event.ONLINE_HELP_OPEN).to(OnlineHelpStates.ONLINE_HELP_OPEN_KEY)
                            .doBefore(new StoreStringBundleRunnable(BundleType.SESSION,
                                    "ONLINE_HELP_FROM_MODE", "ONLINE_HELP_FROM_MODE"))
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.MCF_SCENE_UPDATE).fireChangeEvent(false)
                            .doBefore(new McfStateMachine.SceneUpdateRunnable())
                            .build())
                    .transition(CameraTransition.builder()
                            .event(Event.MCF_SKIP_PATTERN_UPDATE).fireChangeEvent(false)
                            .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                            .build())
                    .build());

        // Waits for HIDE_MODE_UI_FINISHED, then goes to the DTFE first-use screen, the intro or
        // the tap-anywhere tutorial when their first-use guards pass, and otherwise through the
        // per-mode idle transitions.
        builder.addState(CameraState.builder().state(MODE_HIDE_UI_KEY)
                .parent(modeState)
                .transition(CameraTransition.builder().event(Event.TORCH_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new UpdatePreviewRunnable())
                        .build())
                .transition(CameraTransition.builder().event(Event.HIDE_MODE_UI_FINISHED)
                        .to(FirstUseStates.FIRST_USE_DTFE_KEY).guard(new DtfeFirstUseGuardRunnable(true)).build())
                .transition(CameraTransition.builder().event(Event.HIDE_MODE_UI_FINISHED)
                        .to(FirstUseStates.FIRST_USE_INTRO_KEY)
                        .guard(new FirstUseStates.FirstUseIntroGuardRunnable(true))
                        .build())
                .transition(CameraTransition.builder().event(Event.HIDE_MODE_UI_FINISHED)
                        .to(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY)
                        .guard(new TapAnyWhereFirstUseGuardRunnable())
                        .build())
                .transitions(StateHelper.getIdleTransitions(
                        Event.HIDE_MODE_UI_FINISHED, SettingsManager.MODE_VALUES))
                .transition(CameraTransition.builder().event(Event.MCF_SCENE_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SceneUpdateRunnable())
                        .build())
                .transition(CameraTransition.builder().event(Event.MCF_SKIP_PATTERN_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                        .build())
                .build());

        // Camera picker. Entering from MODE_SHOW_UI_KEY stores the HISTORY_FROM_MODES marker; with
        // it, CAMERA_SELECT stores camera_id plus a full menu-switch setup and removes the marker
        // afterwards, and without it only camera_id and CAMERA_SWITCH are stored. A BACK_KEY whose
        // event bundle has FACING reports a refused switch through MODE_CANNOT_SWITCH_KEY;
        // otherwise BACK returns to the mode UI with direction UNKNOWN when the marker is set, or
        // goes to idle.
        builder.addState(CameraState.builder().state(MODE_CAMERA_SELECT_UI_KEY)
                .parent(modeState)
                .transition(CameraTransition.builder().event(Event.CAMERA_SELECT).to(MODE_CHANGE_KEY)
                        .guard(new BundleHasKeyGuardRunnable(BundleType.HISTORY,
                                "HISTORY_FROM_MODES"))
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreCameraIdRunnable())
                                .add(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                                .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.MENU_SWITCH))
                                .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.DOWN))
                                .build())
                        .doAfter( new ClearBundleKeyRunnable(BundleType.HISTORY,
                                "HISTORY_FROM_MODES"))
                        .build())
                .transition(CameraTransition.builder().event(Event.CAMERA_SELECT).to(MODE_CHANGE_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreCameraIdRunnable())
                                .add(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                                .build())
                        .build())
                .transition(CameraTransition.builder().event(Event.BACK_KEY)
                        .to(MODE_CANNOT_SWITCH_KEY).guard(new HasCameraFacingGuardRunnable())
                        .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                    "HISTORY_STATE", MODE_SHOW_UI_KEY.toString()))
                            .add(new StoreSwitchCameraErrorRunnable())
                            .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY).to(MODE_SHOW_UI_KEY)
                        .guard(new BundleHasKeyGuardRunnable(BundleType.HISTORY,
                                "HISTORY_FROM_MODES"))
                        .doBefore(new StoreSerializableBundleRunnable(BundleType.MODE,
                                "MODE_DIRECTION", Trigger.DragDirection.UNKNOWN))
                        .doAfter(new ClearBundleKeyRunnable(BundleType.HISTORY,
                                "HISTORY_FROM_MODES"))
                        .build())
                .transitions(StateHelper.getIdleTransitions(Event.BACK_KEY, SettingsManager.MODE_VALUES))
                .transitions(StateHelper.getIdleTransitions(Event.LAUNCH_CAMERA_SELECT_UI,
                        SettingsManager.MODE_VALUES))
                .transitions(StateHelper.getIdleTransitions(Event.SINGLE_TAP_UP, SettingsManager.MODE_VALUES))
                .transition(CameraTransition.builder().event(Event.MCF_SCENE_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SceneUpdateRunnable())
                        .build())
                .transition(CameraTransition.builder().event(Event.MCF_SKIP_PATTERN_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                        .build())
                .build());

        // Passes straight through with autoTransition; HistoryState then reads the HISTORY_STATE
        // stored by the entering transition, and, when entered from the camera picker, the FACING
        // that StoreSwitchCameraErrorRunnable put into HISTORY.
        builder.addState(CameraState.builder().state(MODE_CANNOT_SWITCH_KEY)
            .parent(modeState).autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE).to(HistoryState.HISTORY_KEY)
                        .build())
            .build());
    }

    /**
     * True when the MODE bundle's USE_CASE is the given constant; an absent USE_CASE reads as null
     * and matches nothing, so this is false before any use case is stored.
     */
    public static boolean isUseCase(@NonNull FsmContext fsmContext, @NonNull Constants.UseCase uc) {
        return uc == fsmContext.getBundle(BundleType.MODE).getSerializable("USE_CASE");
    }

    /**
     * Varargs form over the stored USE_CASE; false when ucs is empty or no USE_CASE is stored.
     */
    public static boolean isUseCaseAny(@NonNull FsmContext fsmContext, @NonNull Constants.UseCase... ucs) {
        Constants.UseCase useCase =
                (Constants.UseCase) fsmContext.getBundle(BundleType.MODE).getSerializable("USE_CASE");

        return isUseCaseAny(useCase, ucs);
    }

    /**
     * Identity scan over the candidates. Example: useCase CAMERA_SWITCH with ucs {MODE_SWITCH,
     * CAMERA_SWITCH} returns true on the second element, and a null useCase returns false for any
     * list of non-null constants.
     */
    public static boolean isUseCaseAny(Constants.UseCase useCase, Constants.UseCase... ucs) {
        for (Constants.UseCase uc : ucs) {
            if (uc == useCase) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null until a switch has stored a use case, and again after the parent state clears the MODE
     * bundle on leaving the mode states.
     */
    public static Constants.UseCase getUseCase(@NonNull FsmContext fsmContext) {
        return (Constants.UseCase)fsmContext.getBundle(BundleType.MODE).getSerializable("USE_CASE");

    }

    /**
     * Both this method and isMenuSwitchCase compare against SWITCH_CASE from the MODE bundle, so
     * both are false when no switch case was stored.
     */
    public static boolean isSwitchCase(@NonNull FsmContext fsmContext, @NonNull Constants.SwitchCase uc) {
        return uc == getSwitchCase(fsmContext);
    }

    public static boolean isMenuSwitchCase(@NonNull FsmContext fsmContext) {
        return Constants.SwitchCase.MENU_SWITCH == getSwitchCase(fsmContext);
    }

    public static Constants.SwitchCase getSwitchCase(@NonNull FsmContext fsmContext) {
        return (Constants.SwitchCase)fsmContext.getBundle(BundleType.MODE).getSerializable("SWITCH_CASE");
    }

    /**
     * MODE_DIRECTION is written by StoreSwitchDirectionRunnable, by the BACK_KEY transition in the
     * camera picker and by the relighting fallback in CheckModelStateRunnable; null when none of
     * them ran.
     */
    public static Trigger.DragDirection getSwitchDirection(@NonNull FsmContext fsmContext) {
        return (Trigger.DragDirection)fsmContext.getBundle(BundleType.MODE).getSerializable("MODE_DIRECTION");
    }

    /**
    * This tells us what direction the transition occurred based on the previous mode and the new
    * mode. Modes on the same page use down, switches between pages use left and right.
    *
    * @param previousMode Old mode
    * @param newMode New mode
    * @return Direction of the transition
    */
    public static Trigger.DragDirection getModeSwitchDirection(int previousMode, int newMode) {
        // Page checks run right first, then middle, and anything else counts as the left page.
        // Examples: right to middle gives RIGHT, middle to right gives LEFT, middle to left gives
        // RIGHT, left to right gives LEFT.
        if (SettingsHelper.isRightPageMode(previousMode)) {
            if (SettingsHelper.isRightPageMode(newMode)) {
                // Both modes are on the right most page.
                return Trigger.DragDirection.DOWN;
            } else {
                return Trigger.DragDirection.RIGHT;
            }
        } else if (SettingsHelper.isMiddlePageMode(previousMode)) {
            if (SettingsHelper.isMiddlePageMode(newMode)) {
                return Trigger.DragDirection.DOWN;
            } else if (SettingsHelper.isRightPageMode(newMode)) {
                return Trigger.DragDirection.LEFT;
            } else {
                return Trigger.DragDirection.RIGHT;
            }
        } else {
            // Previous mode is on the left most page.
            if (SettingsHelper.isLeftPageMode(newMode)) {
                return Trigger.DragDirection.DOWN;
            } else {
                // Reached for any newMode off the left page, whether middle or right; a
                // previousMode that none of the page checks accepts also ends in this branch.
                return Trigger.DragDirection.LEFT;
            }
        }

    }

    /**
     * SWITCH_MODE entry shared by the drag and mode-UI states, listed before
     * getSwitchEntryTransitions there so MonoSwitchGuardRunnable(true) gets the event first. It
     * stores the requested mode, the direction, NONE_SWITCH and MONO_SWITCH; MONO_SWITCH is one of
     * the use cases the close-session state sends to MODE_CLOSE_CAMERA_KEY.
     */
    public static CameraTransition getMonoSwitchEntryTransitions() {
        return CameraTransition.builder()
                .event(Event.SWITCH_MODE).to(MODE_CHANGE_KEY)
                    .guard(new MonoSwitchGuardRunnable(true))
                    .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreModeRunnable())
                            .add(new StoreSwitchDirectionRunnable())
                            .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NONE_SWITCH))
                            .add(new StoreModeUseCaseRunnable(Constants.UseCase.MONO_SWITCH))
                            .build())
                    .build();
    }

    /**
     * The unguarded SWITCH_MODE copies the whole event bundle into MODE and then marks NONE_SWITCH
     * and MODE_SWITCH; VOICE_ASSISTANT_SWITCH only copies the event bundle and stores no use case,
     * switch case or direction of its own. Each call builds new transition objects, so each state
     * gets its own instances.
     */
    public static Collection<CameraTransition> getSwitchEntryTransitions() {
        ArrayList<CameraTransition> transitions = new ArrayList<>();
        transitions.add(CameraTransition.builder()
                .event(Event.SWITCH_MODE).to(MODE_CHANGE_KEY)
                    .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreEventBundleRunnable(BundleType.MODE))
                            .add(new StoreSwitchDirectionRunnable())
                            .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NONE_SWITCH))
                            .add(new StoreModeUseCaseRunnable(Constants.UseCase.MODE_SWITCH))
                            .build())
                    .build());
        transitions.add(CameraTransition.builder()
                .event(Event.VOICE_ASSISTANT_SWITCH).to(MODE_CHANGE_KEY)
                    .doBefore(new StoreEventBundleRunnable(BundleType.MODE))
                    .build());

        return transitions;
    }

    /**
     * Builds the portrait entry into MODE_DRAG_KEY on DRAG_HORIZONTAL under
     * PortraitHorizontalGuardRunnable, storing key as HISTORY_STATE, the drag event in MODE and
     * the caller's switch case.
     */
    public static CameraTransition getPortraitEntryTransitions(StateKey key,
            Constants.SwitchCase switchCase) {
        return CameraTransition.builder()
                .event(Event.DRAG_HORIZONTAL).to(MODE_DRAG_KEY)
                    .guard(new PortraitHorizontalGuardRunnable())
                    .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                    "HISTORY_STATE", key.toString()))
                            .add(new StoreEventBundleRunnable(BundleType.MODE))
                            .add(new StoreModeSwitchCaseRunnable(switchCase))
                            .build())
                    .build();
    }

    /**
     * Landscape twin of the portrait entry, on DRAG_VERTICAL under LandscapeVerticalRunnable; in
     * MODE_SHOW_UI_KEY the opposite axis of each orientation scrolls the picker instead.
     */
    public static CameraTransition getLandscapeEntryTransitions(StateKey key,
            Constants.SwitchCase switchCase) {
        return CameraTransition.builder().event(Event.DRAG_VERTICAL).to(MODE_DRAG_KEY)
                    .guard(new LandscapeVerticalRunnable())
                    .doBefore(new CameraListRunnable.Builder()
                            // key is the state to return to if the transition is interrupted.
                            .add(new StoreStringBundleRunnable(BundleType.HISTORY,
                                    "HISTORY_STATE", key.toString()))
                            .add(new StoreEventBundleRunnable(BundleType.MODE))
                            .add(new StoreModeSwitchCaseRunnable(switchCase))
                            .build())
        .build();
    }

    /**
     * LAUNCH_MODE_UI transition that marks NORMAL_CASE and takes the direction from the event;
     * MODE_DRAG_KEY's own LAUNCH_MODE_UI stores the mode instead of a switch case.
     */
    public static CameraTransition getLeftPageShowModeUi() {
        return CameraTransition.builder().event(Event.LAUNCH_MODE_UI).to(MODE_SHOW_UI_KEY)
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreSwitchDirectionRunnable())
                        .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
                        .build())
                .build();
    }


    /**
     * Records the listener registration without a target state, so WaitListenerGuardRunnable and
     * CheckStateChangeListenerRunnable can see it later.
     */
    private static CameraTransition getStateChangeListenerTransition() {
        return CameraTransition.builder()
                .event(Event.STATE_CHANGE_LISTENER_REGISTERED).fireChangeEvent(false)
                .doBefore(new StoreBooleanBundleRunnable(BundleType.STATE_LISTENER,
                        "STATE_LISTENER_REGISTERED", true))
                .build();
    }

    /**
     * Records MCF init completion as MODE MCF_INIT; MODE_CHANGE_KEY's CAMERA_INIT guard and the
     * listener wait both read this flag.
     */
    private static CameraTransition getMcfInitCompleteTransition() {
        return CameraTransition.builder()
                .event(Event.MCF_INIT_COMPLETE).fireChangeEvent(false)
                .doBefore(new StoreBooleanBundleRunnable(BundleType.MODE, "MCF_INIT", true))
                .build();
    }

    /**
     * Added to MODE_CHANGE_KEY, both permission states and MODE_OPEN_CAMERA_KEY, so these events
     * are recorded whenever they arrive before WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER; each call
     * returns fresh transitions.
     */
    private static Collection<CameraTransition> getInitListenerTransitions() {
        ArrayList<CameraTransition> transitions = new ArrayList<>();
        transitions.add(getStateChangeListenerTransition());
        transitions.add(getMcfInitCompleteTransition());

        return transitions;
    }

    /**
     * Passes when the MODE setting equals the number given at construction; the two voice
     * photo-capture transitions use it to choose their history state.
     */
    public static class ModeSelectGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private int mMode;

        ModeSelectGuardRunnable(int mode) {
            mMode = mode;
        }

        @Override
        public boolean canTransition(FsmContext context, Object obj) {
            return mMode == SettingsHelper.getCurrentMode();
        }
    }

    /**
     * Marks the capture intent as having triggered its capture; both voice-assistant guards
     * require hasTriggeredCapture() to be false, so later LOADING_COMPLETE events do not start a
     * second capture.
     */
    public static class SetIntentTriggeredCaptureRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            CaptureIntent intent = SettingsHelper.getCaptureIntent();
            intent.setTriggeredCapture(true);
        }
    }

    /**
     * Compares the MODE flag SKIP with the constructor value; Bundle.getBoolean returns false when
     * SKIP is absent, so a fresh MODE bundle takes the open-camera path.
     */
    public static class SkipOpenCameraGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mSkip;

        SkipOpenCameraGuardRunnable(boolean skip) {
            this.mSkip = skip;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            return mSkip == fsmContext.getBundle(BundleType.MODE).getBoolean("SKIP");
        }
    }

    /**
     * Sets SKIP. The close-session state sets it to true for settings, top-bar and video-restart
     * changes and for a MODE_SWITCH that needs no dual or back-camera change, in each case only
     * without PORTRAIT_RELIGHTING, so the camera stays open; the permission states set it back to
     * false when they act on it.
     */
    public static class SetSkipOpenCamera extends CameraRunnable {
        private boolean mSkip;

        SetSkipOpenCamera(boolean skip) {
            mSkip = skip;
        }

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            fsmContext.getBundle(BundleType.MODE).putBoolean("SKIP", mSkip);
        }
    }

    /**
     * Uses the pending MODE from the bundle, or the MODE setting when no target is stored, and
     * asks that mode's AbstractMode whether permissions are needed.
     */
    public static class ModeCheckPermissionsRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);

            int mode = fsmContext.getBundle(BundleType.MODE)
                    .getInt("MODE", SettingsHelper.getCurrentMode());

            AbstractMode modeSetup = fsmContext.getModeSetup(mode);

            // The permission request is set up before PERMISSION_REQUIRED is sent, so it exists by
            // the time MODE_REQUEST_PERMISSIONS_KEY is entered.
            if (modeSetup.isPermissionRequired()) {
                modeSetup.setupPermissionsRequest(fsmContext);
                fsmContext.sendTrigger(new Trigger(Trigger.Event.PERMISSION_REQUIRED));
            } else {
                // A mode that needs no permission counts as granted; PERMISSIONS_GRANTED is
                // written before advancing.
                Bundle permBundle = fsmContext.getBundle(BundleType.PERMISSIONS);
                permBundle.putBoolean("PERMISSIONS_GRANTED", true);
                fsmContext.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
            }
        }
    }


    /**
     * First step of MODE_CHANGE_KEY. For the relighting-capable modes only, it fetches the
     * relighting model state, stores it as MODEL_STATE whether compatible or not and, when the
     * model is not compatible, redirects the switch to the middle-page mode.
     */
    private static class CheckModelStateRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object object) {
            super.run(from, fsmContext, object);

            Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
            int mode = modeBundle.getInt("MODE", SettingsHelper.getCurrentMode());
            if (isRelighting(mode)) {
                ContentAiProviderHelper.State modelState = getRelightingModelState();
                if (!modelState.isCompatible()) {
                    setFallbackToPhotoMode(modeBundle);
                }
                modeBundle.putSerializable("MODEL_STATE", modelState);
            }
        }

        /**
         * For CAMERA_INIT the MODE setting itself is changed, because setup and surface creation
         * read the mode from the setting; for other use cases the pending MODE is replaced and
         * SetModeRunnable applies it later. A menu switch then gets direction LEFT, and a
         * normal-case switch while the current mode is on the middle page drops MODE_DIRECTION.
         */
        private static void setFallbackToPhotoMode(Bundle modeBundle) {
            Constants.UseCase useCase = (Constants.UseCase) modeBundle.getSerializable("USE_CASE");
            int photoMode = SettingsHelper.getMiddleMode();
            if (CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.CAMERA_INIT)) {
                SettingsManager.set(SettingsManager.MODE, photoMode);
            } else {
                modeBundle.putInt("MODE", photoMode);
                Constants.SwitchCase switchCase = (Constants.SwitchCase) modeBundle.getSerializable("SWITCH_CASE");
                if (switchCase == Constants.SwitchCase.MENU_SWITCH) {
                    modeBundle.putSerializable("MODE_DIRECTION", Trigger.DragDirection.LEFT);
                } else if (switchCase == Constants.SwitchCase.NORMAL_CASE &&
                        SettingsHelper.isMiddlePageMode(SettingsHelper.getCurrentMode())) {
                    modeBundle.remove("MODE_DIRECTION");
                }
            }
        }

        /**
         * True only for the photo-depth and single-bokeh modes, and only when AppFeatures supports
         * RELIGHTING.
         */
        private static boolean isRelighting(int mode) {
            return (mode == SettingsManager.MODE_PHOTO_DEPTH || mode == SettingsManager.MODE_SINGLE_BOKEH)
                    && CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.RELIGHTING);
        }

        private static ContentAiProviderHelper.State getRelightingModelState() {
            return ContentAiProviderHelper.getModelState(ContentAiProviderHelper.Feature.RELIGHTING);
        }
    }


    /**
     * On LOADING_COMPLETE this sends the machine back to MODE_CHANGE_KEY when a pending MODE still
     * differs from the MODE setting, or when the current mode has no preview builders; false lets
     * the idle transitions listed after it run.
     */
    private static class InvalidModeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
            // Restart the mode when the requested mode differs from the current one.
            if (modeBundle.containsKey("MODE") && modeBundle.getInt("MODE") != SettingsHelper.getCurrentMode()) {
                if (Util.DEBUG) {
                    Log.d(CameraModeSwitch.TAG, "Inconsistent mode, restart it.");
                }
                return true;
            }
            // Empty builders restart the mode even when the mode numbers agree.
            if (fsmContext.getModeSetup().isEmptyPreviewBuilders()) {
                if (Util.DEBUG) {
                    Log.d(CameraModeSwitch.TAG, "Builders are empty, restart current mode.");
                }
                return true;
            }
            return false;
        }
    }


    /**
     * Decides whether a mode switch also changes which back camera is in use; the close-session
     * state uses it with false, so a true result sends the MODE_SWITCH on to close and reopen the
     * camera. It is true for an implied wide, video or macro back-camera change, when zoom
     * blending is supported on a back-facing camera, or when a debug camera id is enabled.
     */
    private static class IsBackSwitchGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mRequireBackSwitch;

        private IsBackSwitchGuardRunnable(boolean backSwitch) {
            mRequireBackSwitch = backSwitch;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
            // -1 and true are the values used when no MODE is pending, so the checks below then
            // judge only the current camera.
            int targetMode = -1;
            boolean isTargetModeSupported = true;
            if (modeBundle.containsKey("MODE")) {
                targetMode = modeBundle.getInt("MODE");
                isTargetModeSupported = SettingsManager.get(SettingsManager.MODE).getAllowedSupportedValues(SettingsManager.getCurrentCameraId())
                          .contains(targetMode);
            }
            boolean backSwitch = false;

            int backType = (int)SettingsManager.get(SettingsManager.BACK_TYPE).getValue();
            int cameraFacing = (int)SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();

            // Compares BACK_TYPE with CameraType.BACK; the wide and video checks read the current
            // physical camera against this.
            boolean currentTypeIsBackWide = (backType == SettingsManager.CameraType.BACK.ordinal());

            boolean backWideCameraSwitch = SettingsHelper.isBackWideSwitchSupported() && (cameraFacing == SettingsManager.BACK_FACING) &&
                                           (((currentTypeIsBackWide && SettingsManager.isCurrentBackWideCamera()) ||
                                             (!currentTypeIsBackWide && SettingsManager.isCurrentBackCamera()) ||
                                             (!currentTypeIsBackWide && SettingsManager.isCurrentBackWideCamera() && (targetMode == 3) &&
                                               !SettingsHelper.isSlowMotionSupportedByBackWide())));

            boolean backVideoCameraSwitch = SettingsHelper.isBackVideoSwitchSupported() && (cameraFacing == SettingsManager.BACK_FACING) &&
                                            (((currentTypeIsBackWide && SettingsManager.isCurrentBackVideoCamera()) ||
                                              (!currentTypeIsBackWide && SettingsManager.isCurrentBackCamera()) ||
                                              (!currentTypeIsBackWide && SettingsManager.isCurrentBackVideoCamera() && !isTargetModeSupported)));

            // A macro change is needed when entering a macro mode from a non-macro camera, or when
            // leaving for a non-macro mode from the macro camera.
            boolean macroCameraSwitch = SettingsHelper.isBackMacroModeSupported() && (cameraFacing == SettingsManager.BACK_FACING) &&
                                        (((SettingsHelper.isMacroMode(targetMode) && !SettingsManager.isCurrentBackMacroCamera()) ||
                                                (!SettingsHelper.isMacroMode(targetMode) && SettingsManager.isCurrentBackMacroCamera())));

            backSwitch = (backWideCameraSwitch || backVideoCameraSwitch || macroCameraSwitch);

            // Zoom blending on a back-facing camera makes the result true whatever the target mode
            // is.
            backSwitch = backSwitch ||
                         (SettingsHelper.isZoomBlendingSupported() && SettingsManager.isCurrentBackFacing());

            // An enabled debug camera id also makes the result true whatever the target mode is.
            backSwitch = backSwitch || (SettingsHelper.isDebugCameraIdEnabled());

            return (mRequireBackSwitch ==
                    backSwitch);
        }
    }


    /**
     * Compares whether the current mode is depth or single bokeh with the constructor flag. In
     * MODE_CHANGE_KEY, used with false, a CAMERA_INIT goes to the permission check at once when it
     * passes or when MCF_INIT is already set; otherwise AUTO_ADVANCE only records MCF_INIT_PENDING
     * and the later MCF_INIT_COMPLETE moves on.
     */
    private static class RequireMcfGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mRequireMcf;

        private RequireMcfGuardRunnable(boolean requiremcf) {
            mRequireMcf = requiremcf;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            return (SettingsHelper.isDepthMode() || SettingsHelper.isSingleBokehMode()) == mRequireMcf;
        }
    }

    /**
     * Exit code of the close-session state: when MCF is running, PhotoMode closes its ML part
     * before Mcf.stop(); McfStartRunnable starts MCF again when surfaces are created.
     */
    private static class McfStopRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            if (Mcf.isStarted()) {
                PhotoMode.closeMcfMl(fsmContext);
                Mcf.stop();
            }
        }
    }

    /**
     * True only when both the DTFE setting and FIRST_TIME_DTFE_USE are true, compared with the
     * constructor flag.
     */
    private static class DtfeFirstUseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mIsFirstUse;

        private DtfeFirstUseGuardRunnable(boolean isFirstUse) {
            mIsFirstUse = isFirstUse;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            boolean dtfeFirstUse = (boolean) SettingsManager.get(SettingsManager.DTFE).getValue()
                    && (boolean) SettingsManager.get(SettingsManager.FIRST_TIME_DTFE_USE).getValue();
            return mIsFirstUse == dtfeFirstUse;
        }
    }

    /**
     * Entry code of MODE_WAIT_FOR_SURFACES_KEY. It always refreshes the MCF-related settings
     * first, then starts MCF only when the current mode supports it and MCF is not already
     * running, so a later entry reuses a running instance.
     */
    private static class McfStartRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);

            SettingsManager.setupOnMcfInitCompleted();
            SettingsManager.processMcfCapabilities();

            if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                if (!Mcf.isStarted()) {
                    String cameraId;
                    CameraCharacteristics characteristics;

                    // Camera choice: a dual logical camera passes its main physical id with the
                    // logical camera's characteristics, a slaved dual-mono setup passes the back
                    // mono camera, and otherwise the current camera is used; the last two use
                    // their own characteristics.
                    if (SettingsHelper.isDualLogicalCamera()) {
                        cameraId = SettingsHelper.getMainPhysicalCameraId();
                        if (Util.DEBUG) {
                            Log.d(CameraModeSwitch.TAG, "main physical camera id is " + cameraId);
                        }
                        if (cameraId == null) {
                            // A missing main physical id only dumps the physical camera map to the
                            // log; the start still goes ahead.
                            SettingsManager.dumpPhysicalCameraMap();
                        }
                        // get logical camera characteristics
                        characteristics = SettingsManager.getCharacteristics(
                                SettingsManager.getCurrentCameraId());
                    } else {
                        if (SettingsHelper.isDualMonoOnlySlaved()) {
                            cameraId = SettingsManager.getBackMonoCamera();
                            if (Util.DEBUG) {
                                Log.d(CameraModeSwitch.TAG, "Back Mono camera id is " + cameraId);
                            }
                        } else {
                            cameraId = SettingsManager.getCurrentCameraId();
                            if (Util.DEBUG) {
                                Log.d(CameraModeSwitch.TAG, "Current camera id is " + cameraId);
                            }
                        }
                        characteristics = SettingsManager.getCharacteristics(cameraId);
                    }

                    Mcf.start(
                            cameraId,
                            characteristics,
                            SettingsHelper.isCurrentDisplayCli(),
                            SettingsHelper.isReprocessingSupportedByCurrentMode(),
                            SettingsManager.getCameraIdAndSensorName());

                    // Location is set from GEO_LOCATION when geo is available and reset otherwise,
                    // and the parameters are sent to the camera service in both branches.
                    McfParameters params = new McfParameters();

                    if (SettingsHelper.isGeoAvailable()) {
                        params.setLocation(SettingsManager.get(SettingsManager.GEO_LOCATION).getValue());
                        CameraService.mcfSetEvents(params);
                    } else {
                        params.resetLocation();
                        CameraService.mcfSetEvents(params);
                    }

                    // ML setup runs last, after MCF has started and received its events.
                    PhotoMode.setupMcfMl(fsmContext);
                } else {
                    if (Util.DEBUG) {
                        Log.d(CameraModeSwitch.TAG, "Mcf already started");
                    }
                }
            }
        }
    }

    /**
     * Sends WAIT_STATE_LISTENER_COMPLETE only when the listener is registered, MCF_INIT is set and
     * CLOSE_AFTER_OPEN is not; otherwise nothing happens until the next recorded event runs it
     * again.
     */
    private static class CheckStateChangeListenerRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);

            boolean listenerRegistered =
                    fsmContext.getBundle(BundleType.STATE_LISTENER)
                            .getBoolean("STATE_LISTENER_REGISTERED", false);
            boolean mcfInit = fsmContext.getBundle(BundleType.MODE).getBoolean("MCF_INIT", false);
            boolean completeAfterOpen =
                    fsmContext.getBundle(BundleType.SESSION).getBoolean("CLOSE_AFTER_OPEN", false);
            if (listenerRegistered && mcfInit && !completeAfterOpen) {
                fsmContext.sendTrigger(new Trigger(Trigger.Event.WAIT_STATE_LISTENER_COMPLETE));
            }
        }

    }

    /**
     * A voice launch for a picture (the actions CameraVoiceActivity sets) takes it once, unless
     * the assistant asked only to open the camera.
     */
    private static class CaptureImageVoiceAssistantGuardRunnable implements
            GuardedTransitionRunnable<FsmContext> {
        /**
         * All three conditions must hold: one of the two image-capture actions, not open-only, and
         * no capture triggered yet; SetIntentTriggeredCaptureRunnable then makes the guard false
         * for later loads.
         */
        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            CaptureIntent intent = SettingsHelper.getCaptureIntent();
            String action = intent.mIntent.getAction();
            return ("motorola.camera.intent.action.IMAGE_CAPTURE".equals(action)
                    || "motorola.camera.intent.action.IMAGE_CAPTURE_SECURE".equals(action))
                    && !intent.isOpenCameraOnly() && !intent.hasTriggeredCapture();
        }
    }

    /** The same for a video: a voice launch for one starts recording once. */
    private static class CaptureVideoVoiceAssistantGuardRunnable implements
            GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            CaptureIntent intent = SettingsHelper.getCaptureIntent();
            // Unlike the image guard, only a single action string is accepted here.
            return "motorola.camera.intent.action.VIDEO_CAPTURE".equals(intent.mIntent.getAction())
                    && !intent.isOpenCameraOnly() && !intent.hasTriggeredCapture();
        }
    }

    /**
     * True while either the listener registration or MCF_INIT is missing, which sends a
     * CAMERA_INIT open into the wait state; when both were already recorded, the open goes
     * straight on to surfaces.
     */
    private static class WaitListenerGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            boolean listenerRegistered =
                    fsmContext.getBundle(BundleType.STATE_LISTENER)
                            .getBoolean("STATE_LISTENER_REGISTERED", false);
            boolean mcfInit = fsmContext.getBundle(BundleType.MODE).getBoolean("MCF_INIT", false);
            return !listenerRegistered || !mcfInit;
        }
    }

    /**
     * Copies FACING from the BACK_KEY event bundle into HISTORY for the state returned to after
     * MODE_CANNOT_SWITCH_KEY; on that transition HasCameraFacingGuardRunnable has already checked
     * that the event bundle has FACING.
     */
    private static class StoreSwitchCameraErrorRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object otherBundle) {
            super.run(from, fsmContext, otherBundle);
            Bundle errorBundle = (Bundle) otherBundle;
            getFsmContext().getBundle(BundleType.HISTORY).putInt("FACING", errorBundle.getInt("FACING"));
        }
    }

    /**
     * Null event data fails the guard, so a plain BACK_KEY falls through to the later BACK_KEY
     * transitions.
     */
    private static class HasCameraFacingGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object otherBundle) {
            if (otherBundle == null) {
                return false;
            }
            return ((Bundle) otherBundle).containsKey("FACING");
        }
    }

    /**
     * Copies camera_id from the CAMERA_SELECT event bundle into MODE; ModeOpenCameraRunnable turns
     * it into a CAMERA_FACING value and removes it.
     */
    private static class StoreCameraIdRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object otherBundle) {
            super.run(from, fsmContext, otherBundle);
            Bundle cameraIdBundle = (Bundle) otherBundle;
            getFsmContext().getBundle(BundleType.MODE).putString("camera_id", cameraIdBundle.getString("camera_id"));
        }
    }

    /**
     * Applies pending switch values: the MODE and RELIGHTING_PORTRAIT_SELECTED bundle entries
     * become settings and are removed, and DUAL_CAMERA_MODE is recomputed. It runs as exit code of
     * the close-session and close-camera states, so the new mode is in the settings before
     * permissions are checked and the camera is opened.
     */
    private static class SetModeRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            Bundle modeBundle = getFsmContext().getBundle(BundleType.MODE);
            updateSetting(SettingsManager.MODE, modeBundle, "MODE");
            updateSetting(SettingsManager.RELIGHTING_PORTRAIT_SELECTED, modeBundle,
                    "RELIGHTING_PORTRAIT_SELECTED");
            // Must follow the MODE update so getDualCameraModeByMode sees the new current mode.
            SettingsManager.set(SettingsManager.DUAL_CAMERA_MODE,
                    SettingsHelper.getDualCameraModeByMode(SettingsHelper.getCurrentMode()));
        }

        /**
         * Acts only when the key is present; the getInt default, the current setting value,
         * applies if the stored value is not an int. Removing the key keeps a second run, and
         * InvalidModeGuardRunnable, from treating it as still pending.
         */
        private static void updateSetting(@NonNull SettingsManager.Key<Integer> key,
                @NonNull Bundle bundle, @NonNull String keyName) {
            if (bundle.containsKey(keyName)) {
                SettingsManager.set(key, bundle.getInt(keyName, SettingsManager.get(key).getValue()));
                bundle.remove(keyName);
            }
        }
    }


    /**
     * Goes straight to photo idle in CTS mode, for a CAMERA_INIT with accessibility enabled, or
     * when ON_LAUNCH_ACTION is anything other than NONE.
     */
    private static class SkipTutorialsGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            // for camera init
            boolean a11yFlag = CameraModeSwitch.getUseCase(fsmContext) == Constants.UseCase.CAMERA_INIT
                               && CameraApp.getInstance().isAccessibilityEnabled();

            boolean launchedByIntent =
                    SettingsManager.get(SettingsManager.ON_LAUNCH_ACTION).getValue() != OnLaunchAction.NONE;

            return SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue().isCTSMode() ||
                    a11yFlag ||
                    launchedByIntent;
        }
    }

    /**
     * Exit code of MODE_SHOW_UI_KEY, run after the change event fires: puts MODE_SLIDER back to
     * its default value.
     */
    private static class ResetModeSliderSettingRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            Setting<Integer> setting = SettingsManager.get(SettingsManager.MODE_SLIDER);
            SettingsManager.set(SettingsManager.MODE_SLIDER, setting.getDefaultValue());
        }
    }

    /**
     * Passes only during CAMERA_INIT with MODE_SLIDER at 1000; its LOADING_COMPLETE transition
     * then opens the mode UI with direction RIGHT.
     */
    private static class ModeActivityFeedbackGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            boolean isInit = CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.CAMERA_INIT);
            if (!isInit) {
                return false;
            }
            return SettingsManager.get(SettingsManager.MODE_SLIDER).getValue() == 1000;
        }
    }

    /**
     * With false, it lets a MODE_SWITCH keep the camera open only when neither condition holds: a
     * logical dual camera in use, or a dual-capable back camera, in a photo-type current or target
     * mode and with auto night supported, that is not a mono camera.
     */
    private static class IsDualCameraGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private final boolean mDualCamera;

        private IsDualCameraGuardRunnable(boolean isDualCamera) {
            mDualCamera = isDualCamera;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            boolean isTargetModeDual = SettingsHelper.isDualCameraSupported() &&
                                       SettingsHelper.isCurrentBackCamera() &&
                                       (SettingsHelper.isCurrentPhotoTypeMode() ||
                                        SettingsHelper.isPhotoTypeMode(fsmContext.getBundle(BundleType.MODE).getInt("MODE"))) &&
                                       SettingsHelper.isAutoNightSupported();

            boolean isTargetModeLogicalDual = SettingsHelper.isDualLogicalCameraSupported() &&
                                              SettingsHelper.isDualLogicalCamera();

            boolean isTargetMonoCamera = SettingsHelper.isMonoCamera(SettingsManager.getCurrentCameraId());

            return (mDualCamera == ((isTargetModeLogicalDual) ||
                                    (isTargetModeDual &&
                                     !isTargetMonoCamera)));
        }
    }

    /**
     * True when the stored USE_CASE is among the constructor values; a missing USE_CASE reads as
     * null and matches none, so every transition guarded by this is skipped until a use case is
     * stored.
     */
    private static class IsUseCaseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final Constants.UseCase[] mUseCase;

        private IsUseCaseGuardRunnable(Constants.UseCase... uc) {
            mUseCase = uc;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            Constants.UseCase uc = CameraModeSwitch.getUseCase(fsmContext);
            return Arrays.asList(mUseCase).contains(uc);
        }
    }

    /**
     * Compares SettingsHelper.isRTBokehInHal() with the flag; with true, the close-session state
     * sends every use case to MODE_CLOSE_CAMERA_KEY unless CLOSE_ON_STOP is set.
     */
    private static class IsCloseCameraRequired implements GuardedTransitionRunnable<FsmContext> {
        private final boolean mIsCloseCameraRequired;
        private IsCloseCameraRequired(boolean isCloseCameraRequired) {
            mIsCloseCameraRequired = isCloseCameraRequired;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object o) {
            return SettingsHelper.isRTBokehInHal() == mIsCloseCameraRequired;
        }
    }

    /**
     * Raw GuardedTransitionRunnable, so canTransition takes Object; it ignores both arguments and
     * compares SettingsHelper.isCdsEarlyCapture() with the flag.
     */
    private static class CdsGuardRunnable implements GuardedTransitionRunnable{
        final boolean mIsCds;

        public CdsGuardRunnable(boolean isCds) {
            this.mIsCds = isCds;
        }

        @Override
        public boolean canTransition(Object fsmContext, Object object) {
            return SettingsHelper.isCdsEarlyCapture() == mIsCds;
        }
    }

    /**
     * When CDS early capture is on, an EarlyCaptureRunnable issues it and calls sendComplete when
     * done; otherwise CAPTURE_COMPLETE is sent at once so MODE_CDS_KEY moves on.
     */
    private static class ModeCdsRequestRunnable extends CameraRunnable {
        /**
         * Delay in milliseconds between the end of the early capture and CAPTURE_COMPLETE, as used
         * by Handler.postDelayed.
         */
        private static final int CDS_APPLY_DELAY = 50;

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            if (SettingsHelper.isCdsEarlyCapture()) {
                EarlyCaptureRunnable e = new EarlyCaptureRunnable(() -> sendComplete(from, fsmContext, value));
                e.run(from, fsmContext, value);
            } else {
                fsmContext.sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
            }
        }

        private void sendComplete(StateKey from, FsmContext fsmContext, Object value) {
            if (SettingsHelper.isCdsEarlyCapture()) {
                // The completion is posted on the FSM handler after CDS_APPLY_DELAY and sent only
                // if some camera session is still open; when all sessions have closed, no
                // CAPTURE_COMPLETE is sent from here.
                fsmContext.getHandler().postDelayed(() -> {
                    if (!CameraService.getCameraStateManager().allCameraSessionsClosed()) {
                        fsmContext.sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
                    }
                }, CDS_APPLY_DELAY);
            } else {
                fsmContext.sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
            }
        }
    }

    /**
     * Sets CAMERA_FACING before OpenCameraRunnable opens the camera. For CAMERA_SWITCH a camera_id
     * from the picker comes first, then a FACING value in MODE, then the facing cycle below;
     * CAMERA_AND_MODE_SWITCH uses FACING when present, and other use cases keep the current
     * facing.
     */
    private static class ModeOpenCameraRunnable extends OpenCameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            if (CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.CAMERA_SWITCH)) {
                Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
                if (modeBundle != null) {
                    String camera = modeBundle.getString("camera_id");

                    if (camera != null) {
                        modeBundle.remove("camera_id");
                        // camera_id is removed before use so a later switch does not reuse it; an
                        // id that matches none of the three cameras leaves CAMERA_FACING
                        // unchanged.
                        if (camera.equals(SettingsManager.getBackCamera())) {
                            SettingsManager.set(SettingsManager.CAMERA_FACING, 1);
                        } else if (camera.equals(SettingsManager.getFrontCamera())) {
                            SettingsManager.set(SettingsManager.CAMERA_FACING, 0);
                        } else if (camera.equals(SettingsManager.getExternalCamera())) {
                            SettingsManager.set(SettingsManager.CAMERA_FACING, 2);
                        }

                        super.run(from, fsmContext, value);
                        return;
                    } else if (modeBundle.containsKey("FACING")) {
                        SettingsManager.set(SettingsManager.CAMERA_FACING, modeBundle.getInt("FACING"));
                        super.run(from, fsmContext, value);
                        return;
                    }
                }

                // Have to check switch type.
                Bundle bundle = fsmContext.getBundle(BundleType.MODE);
                // SWITCH_TYPE is stored by ModeCloseCameraRunnable from the close trigger; TOUCH
                // is assumed when it is missing.
                int switchType = Trigger.SwitchType.TOUCH.ordinal();
                if (bundle != null) {
                    switchType = bundle.getInt("SWITCH_TYPE", Trigger.SwitchType.TOUCH.ordinal());
                }
                // Cycle when no explicit target exists: facing 2 becomes 1, 1 becomes 0, and 0
                // becomes 2 when AutoOpenBackCamera holds and 1 otherwise.
                int facing = (int)SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();

                boolean AutoOpenBackCamera = SettingsManager.getExternalCamera() != null &&  // external camera connected
                        (ModHelper.getModPid() == 1552)  &&                                  // and matching mod attached
                         switchType != Trigger.SwitchType.TOUCH.ordinal();                   // and not switched by touch

                if (2 == facing) {                                             // current camera is external
                    SettingsManager.set(SettingsManager.CAMERA_FACING , 1);    // switch to back camera
                } else if (1 == facing) {                                      // current camera is back
                    SettingsManager.set(SettingsManager.CAMERA_FACING , 0);    // switch to front camera
                } else if  (AutoOpenBackCamera) {
                    SettingsManager.set(SettingsManager.CAMERA_FACING , 2);    // open external camera
                } else {
                    SettingsManager.set(SettingsManager.CAMERA_FACING , 1);    // open back camera
                }

            } else if (CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
                Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
                if (modeBundle.containsKey("FACING")) {
                    SettingsManager.set(SettingsManager.CAMERA_FACING, modeBundle.getInt("FACING"));
                }
            }

            // Every path except the two early returns reaches this single open call.
            super.run(from, fsmContext, value);
        }

        @Override
        protected void postCameraSettingsSetup(String cameraId, boolean skipPortraitCheck) {
            // Falls back to a supported mode when the current one is not supported by the camera.
            super.postCameraSettingsSetup(cameraId, skipPortraitCheck);
            Setting mode = SettingsManager.get(SettingsManager.MODE);
            int modeValue = (Integer)mode.getValue();
            List allowedModes = mode.getAllowedSupportedValues(cameraId);
            boolean cameraTypeChanged =
                    ((int)SettingsManager.get(SettingsManager.BACK_TYPE).getValue() ==
                     SettingsManager.CameraType.ZOOM_BLENDING.ordinal()) &&
                    skipPortraitCheck;
            boolean isTargetTestMode = SettingsHelper.isDebugCameraIdEnabled() &&
                                       Objects.equals(cameraId, SettingsManager.get(SettingsManager.DEBUG_CAMERA_ID).getValue());
            // The fallback runs when the mode is not allowed on this camera, unless the type
            // became zoom blending with skipPortraitCheck or this is the debug test camera; it
            // also runs for panorama during a CAMERA_SWITCH even when panorama is allowed, since
            // && binds before ||. Candidates in order: the other of depth and single bokeh, plain
            // video for the video variants, photo for low light, photo if allowed, then the first
            // allowed mode. Example: PHOTO_DEPTH not allowed with SINGLE_BOKEH allowed becomes
            // SINGLE_BOKEH.
            if (!allowedModes.contains(modeValue) && !cameraTypeChanged && !isTargetTestMode ||
                ((modeValue == SettingsManager.MODE_PANORAMA) && CameraModeSwitch.isUseCase(
                        getFsmContext(), Constants.UseCase.CAMERA_SWITCH))) {
                if ((modeValue == SettingsManager.MODE_PHOTO_DEPTH) && allowedModes.contains(SettingsManager.MODE_SINGLE_BOKEH)) {
                    modeValue = SettingsManager.MODE_SINGLE_BOKEH;
                } else if ((modeValue == SettingsManager.MODE_SINGLE_BOKEH) && allowedModes.contains(SettingsManager.MODE_PHOTO_DEPTH)) {
                    modeValue = SettingsManager.MODE_PHOTO_DEPTH;
                } else if (((modeValue == SettingsManager.MODE_VIDEO_SLOW_MO)
                         || (modeValue == SettingsManager.MODE_VIDEO_MONO)
                         || (modeValue == SettingsManager.MODE_VIDEO_TIMELAPSE))
                           && allowedModes.contains(SettingsManager.MODE_VIDEO)) {
                     modeValue = SettingsManager.MODE_VIDEO;
                } else if (modeValue == SettingsManager.MODE_PHOTO_LOWLIGHT) {
                    SettingsManager.set(SettingsManager.DUAL_CAMERA_MODE, SettingsManager.DUAL_FUSION);
                    modeValue = SettingsManager.MODE_PHOTO;
                } else if (modeValue == SettingsManager.MODE_SUPER_NIGHT && allowedModes.contains(SettingsManager.MODE_SUPER_NIGHT)) {
                    modeValue = SettingsManager.MODE_SUPER_NIGHT;
                } else if (allowedModes.contains(SettingsManager.MODE_PHOTO)) {
                    modeValue = SettingsManager.MODE_PHOTO;
                } else if (allowedModes.size() > 0) {
                    modeValue = (int)allowedModes.get(0);
                } else {
                    if (Util.DEBUG) {
                        Log.e(CameraModeSwitch.TAG, "Launching with an unsupported mode: " + modeValue);
                    }
                }
                SettingsManager.set(SettingsManager.MODE, modeValue);
                // setCurrentCamera is called again with the replacement MODE in place.
                SettingsManager.setCurrentCamera(cameraId, true, false);
            }

            // Recomputed on every call, fallback or not, from the final modeValue.
            SettingsManager.set(SettingsManager.DUAL_CAMERA_MODE, SettingsHelper.getDualCameraModeByMode(modeValue));

            if (modeValue == 0) {
                SettingsManager.set(SettingsManager.TOP_BAR_PRO, 0);
            }
        }
    }

    /**
     * Before closing, a CAMERA_SWITCH stores the Trigger.SwitchType carried as the trigger value
     * in SWITCH_TYPE for ModeOpenCameraRunnable; the value must be a SwitchType or null.
     */
    private static class ModeCloseCameraRunnable extends CloseCameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            if (CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.CAMERA_SWITCH)) {
                if (value != null) {
                    Trigger.SwitchType switchType = (Trigger.SwitchType)value;
                    Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
                    modeBundle.putInt("SWITCH_TYPE", switchType.ordinal());
                }
            }
            super.run(from, fsmContext, value);
        }
    }

    /**
     * alwaysCode of MODE_WAIT_LOADING_KEY; ERROR_RETRY is emptied on every run. During CAMERA_INIT
     * LOADING_COMPLETE is resent only if the parent already recorded it; otherwise the real event
     * arrives later and is handled here directly. A menu CAMERA_SWITCH sends
     * LOADING_COMPLETE_SHOW_UI, which reopens the mode UI with direction UP, and other cases send
     * LOADING_COMPLETE at once.
     */
    private static class LoadingRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            Bundle errorBundle = fsmContext.getBundle(BundleType.ERROR_RETRY);
            errorBundle.clear();
            if (CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.CAMERA_INIT)) {
                Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
                if (modeBundle.getBoolean("LOADING_COMPLETE")) {
                    fsmContext.sendTrigger(new Trigger(Trigger.Event.LOADING_COMPLETE));
                }
            } else if (CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.CAMERA_SWITCH)) {
                if (CameraModeSwitch.isSwitchCase(fsmContext, Constants.SwitchCase.MENU_SWITCH)) {
                    fsmContext.sendTrigger(new Trigger(Trigger.Event.LOADING_COMPLETE_SHOW_UI));
                } else {
                    fsmContext.sendTrigger(new Trigger(Trigger.Event.LOADING_COMPLETE));
                }
            } else {
                fsmContext.sendTrigger(new Trigger(Trigger.Event.LOADING_COMPLETE));
            }
        }
    }

    /**
     * Entry step of MODE_WAIT_FOR_SURFACES_KEY, run after McfStartRunnable: prepares settings for
     * the current mode, passing whether this is a MODE_SWITCH, then has the mode's AbstractMode
     * create its session surfaces.
     */
    private static class ModeCreateSurfacesRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            int currentMode = SettingsHelper.getCurrentMode();

            boolean isModeSwitchUseCase = CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.MODE_SWITCH);
            SettingsManager.setupForMode(currentMode, isModeSwitchUseCase);

            AbstractMode modeSetup = fsmContext.getModeSetup(currentMode);

            // The preview size is set up from the session surfaces created by the mode.
            SettingsManager.setupPreviewSize(modeSetup.createSessionSurfaces(fsmContext));
        }
    }

    /**
     * alwaysCode of MODE_CREATE_STREAMING_REQ_KEY. On a dual camera the slave camera's requests
     * are built with master=false and sent first, then the current camera's follow. Only the
     * master listener's onComplete sends CREATE_REQUEST_COMPLETE, while an error from either sends
     * ERROR. The streaming set is marked ALL_PREVIEW_REQUESTS right after the requests are issued,
     * before they complete.
     */
    public static class ModeCreateCaptureRequests extends CameraRunnable {
        /**
         * Each run replaces both listeners; mSlaveListener is only set on a dual camera.
         */
        private CreateCaptureRequestsListenerExt mMasterListener;
        private CreateCaptureRequestsListenerExt mSlaveListener;

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);

            if (SettingsHelper.isDualCamera()) {
                mSlaveListener = new CreateCaptureRequestsListenerExt(false, fsmContext);
                List reqs =
                        fsmContext.getModeSetup().createCaptureRequests(fsmContext, false);
                if (Util.DEBUG) {
                    Log.d(CameraModeSwitch.TAG, "requests: " + Arrays.toString(reqs.toArray()));
                }
                CameraService.createCaptureRequests(SettingsManager.getBackSlaveCamera(),
                        reqs, mSlaveListener, fsmContext.getHandler());
            }

            mMasterListener = new CreateCaptureRequestsListenerExt(true, fsmContext);
            List reqs =
                    fsmContext.getModeSetup().createCaptureRequests(fsmContext, true);
            if (Util.DEBUG) {
                Log.d(CameraModeSwitch.TAG, "requests: " + Arrays.toString(reqs.toArray()));
            }
            CameraService.createCaptureRequests(SettingsManager.getCurrentCameraId(),
                    reqs, mMasterListener, fsmContext.getHandler());
            fsmContext.getModeSetup().setStreamingRequests(
                    RequestBuilders.ALL_PREVIEW_REQUESTS);
        }
    }

    /**
     * CameraListener for one createCaptureRequests call; mIsMaster tells whether it belongs to the
     * current camera rather than the slave.
     */
    private static class CreateCaptureRequestsListenerExt implements CameraListener {

        private final boolean mIsMaster;
        private final FsmContext mFsmContext;

        private CreateCaptureRequestsListenerExt(boolean isMaster, FsmContext fsmContext) {
            mIsMaster = isMaster;
            mFsmContext = fsmContext;
        }

        @Override
        public void onComplete(Void value) {
            // setupStreamingRequests runs before CREATE_REQUEST_COMPLETE is sent, so the mode has
            // its streaming requests when the next state is chosen.
            if (mIsMaster) {
                mFsmContext.getModeSetup().setupStreamingRequests(mFsmContext);
                mFsmContext.sendTrigger(new Trigger(Trigger.Event.CREATE_REQUEST_COMPLETE));
            }
        }

        @Override
        public void onError(Exception e) {
            mFsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
        }
    }

    /**
     * Copies the voice assistant's timer from the capture intent into SINGLE_SHOT TIMER before the
     * voice photo transitions enter SingleShotStates.SS_CAPTURE_TIMER_KEY.
     */
    private static class StoreVoiceAssistantTimerRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            CaptureIntent intent = SettingsHelper.getCaptureIntent();
            // Store the timer info.
            Bundle singleShotBundle = fsmContext.getBundle(BundleType.SINGLE_SHOT);
            singleShotBundle.putInt("TIMER", intent.getTimerVoiceAssistant());
        }
    }

    /**
     * Sets up the mode named by the MODE setting, which SetModeRunnable has already updated on
     * switches that passed the close-session state, and then advances.
     */
    private static class ModeSetupRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);

            AbstractMode modeSetup = fsmContext.getModeSetup(SettingsHelper.getCurrentMode());
            modeSetup.setup(fsmContext);
            fsmContext.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
        }
    }

    /**
     * Tears down the mode held by fsmContext.getModeSetup() before the session is closed;
     * SetModeRunnable has not yet applied the pending MODE at this point.
     */
    private static class ModeTeardownRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);
            fsmContext.getModeSetup().teardown(fsmContext);
            fsmContext.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
        }
    }

    /**
     * Second step of MODE_CHANGE_KEY, only when back-wide switching is supported and a back wide
     * camera exists. It passes the MODE bundle value first and the MODE setting second; the
     * setting has not yet been updated by SetModeRunnable here.
     */
    private static class AngleSwitchRunnable extends CameraRunnable {

        @Override
        public void run(StateKey from, FsmContext fsmContext, Object value) {
            super.run(from, fsmContext, value);

            // Only attempt to check camera angle switch in cameras that support it.
            if (SettingsHelper.isBackWideSwitchSupported() && SettingsManager.getBackWideCamera() != null) {

                // getInt returns 0 when MODE is absent, as when initializing without a pending
                // mode.
                Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
                int previousMode = modeBundle.getInt("MODE");
                int newMode = SettingsHelper.getCurrentMode();
                Serializable useCase = modeBundle.getSerializable("USE_CASE");

                SettingsManager.checkAngleSwitch(previousMode, newMode, useCase);
            }
        }
    }

    /**
     * Last step of MODE_CHANGE_KEY: logs the target, starts the camera-toggle KPI for camera
     * switches, and sends the AUTO_ADVANCE whose guards pick teardown, teardown wait or the
     * permission check. During CAMERA_INIT with cameras still open, the advance is put off and
     * left to a CameraStateManager listener.
     */
    private static class ModeChangeRunnable extends CameraRunnable {
        @Override
        public void run(StateKey from, FsmContext fsmContext, Object object) {
            super.run(from, fsmContext, object);

            if (Util.DEBUG) {
                Bundle modeBundle = fsmContext.getBundle(BundleType.MODE);
                if (modeBundle.containsKey("MODE")) {
                    Log.d(CameraModeSwitch.TAG, "Switch mode to " + modeBundle.getInt("MODE")
                            + ", useCase:" + modeBundle.getSerializable("USE_CASE"));
                } else {
                    Log.d(CameraModeSwitch.TAG, "Initializing with mode " + SettingsHelper.getCurrentMode()
                            + ", useCase:" + modeBundle.getSerializable("USE_CASE"));
                }
            }

            if (Util.KPI && CameraModeSwitch.isUseCaseAny(fsmContext, Constants.UseCase.CAMERA_SWITCH,
                    Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
                CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOGGLE_CAMERA_O);
            }
            CameraStateManager manager = CameraService.getCameraStateManager();
            // The listener checks on each status callback and, once all cameras are closed,
            // removes itself before sending AUTO_ADVANCE, so a later callback does not advance
            // again.
            if (CameraModeSwitch.isUseCase(fsmContext, Constants.UseCase.CAMERA_INIT) && !manager.allCamerasClosed()) {
                if (Util.DEBUG) {
                    Log.d(CameraModeSwitch.TAG, "Wait for all cameras to be closed");
                }
                manager.addStateListener(new CameraStateManager.CameraStatusSmListener() {
                    @Override
                    public void onStatus(String cameraId, CameraStateManager.CameraStatusHolder cameraStatus) {
                        if (manager.allCamerasClosed()) {
                            manager.removeStateListener(this);
                            // Advance out of the original state.
                            fsmContext.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
                        }
                    }
                });
                // When shouldMcfCancelOnInit is set, pending slow jobs of the MCF sub-state
                // machine are cancelled while the camera close is awaited.
                if (SettingsHelper.shouldMcfCancelOnInit()) {
                    if (Util.DEBUG) {
                        Log.d(CameraModeSwitch.TAG, "Request cancel of pending slow MCF jobs");
                    }
                    McfStateMachine mcfSm = (McfStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF);
                    mcfSm.cancelPendingSlowJobs();
                }
            } else {
                // Advance out of the original state.
                fsmContext.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
            }
        }
    }
}
