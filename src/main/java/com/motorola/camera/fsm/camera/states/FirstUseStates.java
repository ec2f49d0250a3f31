/*
 * Builds the first-use tutorial branch of the camera state machine. configure registers one parent
 * state, which handles errors, storage changes, app close and inactivity, and thirteen child
 * states that inherit those transitions through parent(firstUse). getTutorialTransitions gives
 * each tutorial child guarded transitions to the other tutorial screens on a completion event, so
 * one screen can chain into the next screen whose guard passes. StateHelper.getIdleTransitions
 * adds further transitions on the same event. The nested guard classes choose a screen from
 * SettingsManager flags, the current mode, the camera facing and the display. The runnables share
 * the FIRST_USE bundle in FsmContext: children write BACK_KEY and ORIENTATION into it, and the
 * parent's exit step clears it unless keep_tutorial_up has been set.
 */
package com.motorola.camera.fsm.camera.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CancelFirstIntroRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreIntBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeSwitchCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreSwitchDirectionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.TapAnyWhereFirstUseGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.TutorialResetZoomRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ZoomSetRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanEventBundleGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.DragOrientationGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.FirstModeHorizontalGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The state keys and getTutorialTransitions are public static, so other classes can use them
 * without an instance of this class.
 */
public class FirstUseStates implements iCameraState {
    /**
     * Root key of the branch. Every other key below pairs FIRST_USE with a second key, and each
     * state built with one of those keys has this key's state as its parent.
     */
    public static final StateKey FIRST_USE_KEY = new StateKey(StateKey.Key.FIRST_USE);
    public static final StateKey FIRST_USE_INTRO_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.INTRO);
    public static final StateKey FIRST_USE_DTFE_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.DTFE);
    public static final StateKey FIRST_USE_TAP_ANYWHERE_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.TAPANYWHERE);
    public static final StateKey FIRST_USE_DEPTH_PHOTO_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.DEPTH_PHOTO);
    public static final StateKey FIRST_USE_SELFIE_PORTRAIT_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.SELFIE_PORTRAIT);
    public static final StateKey FIRST_USE_SEGMENTATION_PHOTO_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.SEGMENTATION_PHOTO);
    public static final StateKey FIRST_USE_MONO_PHOTO_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.MONO_PHOTO);
    public static final StateKey FIRST_USE_PANORAMA_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.PANORAMA);
    public static final StateKey FIRST_USE_TUTORIAL_FEEDBACK_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.TUTORIAL_FEEDBACK);
    public static final StateKey FIRST_USE_CINEMAGRAPH_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.CINEMAGRAPH);
    public static final StateKey FIRST_USE_CLI_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.CLI_CAMERA);
    public static final StateKey FIRST_USE_SINGLE_BOKEH_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.SINGLE_BOKEH);

    /**
     * This key also sits under FIRST_USE. Its state is the only child that gets no tutorial
     * transitions: it gets idle transitions for both DIALOG_COMPLETE and HELP_COMPLETE.
     */
    public static final StateKey HELP_MODE_INFO_KEY = new StateKey(StateKey.Key.FIRST_USE, StateKey.Key.MODE);

    /**
     * Registers fourteen states. The parent is built first because every child builder needs the
     * built firstUse object for parent(firstUse).
     */
    @Override
    public void configure(CameraFsm.Builder builder) {

        // The parent holds the transitions shared by all children. ERROR runs StoreErrorRunnable
        // before moving to the error state. STORAGE_CHANGED goes to the storage-permission
        // settings state behind a guard list made from MediaMountedGuardRunnable(true) and
        // StoragePermissionGuardRunnable. CLOSE_APP and INACTIVE_TIMEOUT go straight to Main's
        // states. The exit step StoreBackKeyRunnable(false) clears the FIRST_USE bundle unless
        // keep_tutorial_up is set.
        CameraState firstUse = CameraState.builder()
                .state(FIRST_USE_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STORAGE_CHANGED)
                        .to(SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new MediaMountedGuardRunnable(true))
                                .add(new StoragePermissionGuardRunnable())
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .exitCode(new StoreBackKeyRunnable(false))
                .build();
        builder.addState(firstUse);
        // Intro state. Its exit step lists, in this order, ClearBundleRunnable(ZOOM),
        // TutorialResetZoomRunnable(false) and SetNotFirstUseRunnable. ZOOM_FIRST_ANIMATION stores
        // the event into the ZOOM bundle ahead of ZoomSetRunnable; this is the same bundle the
        // exit step clears. DRAG_HORIZONTAL, behind FirstModeHorizontalGuardRunnable, records
        // PHOTO_IDLE_KEY as HISTORY_STATE, stores the event in MODE, sets a normal switch case and
        // a RIGHT direction, and cancels the intro before going to the mode-UI state.
        // LAUNCH_MODE_UI stores no history or event and uses the no-argument direction runnable.
        // BACK_KEY and ZOOM_FIRST_RESET declare no target.
        builder.addState(
                CameraState.builder()
                        .state(FIRST_USE_INTRO_KEY)
                        .parent(firstUse)
                        .exitCode(new CameraListRunnable.Builder()
                                .add(new ClearBundleRunnable(FsmContext.BundleType.ZOOM))
                                .add(new TutorialResetZoomRunnable(false))
                                .add(new SetNotFirstUseRunnable())
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.BACK_KEY)
                                .doBefore(new StoreBackKeyRunnable(true))
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.ZOOM_FIRST_ANIMATION)
                                .doBefore(new CameraListRunnable.Builder()
                                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.ZOOM))
                                        .add(new ZoomSetRunnable())
                                        .build())
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.ZOOM_FIRST_RESET)
                                .doBefore(new TutorialResetZoomRunnable(true))
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.DRAG_HORIZONTAL)
                                .to(CameraModeSwitch.MODE_SHOW_UI_KEY)
                                .guard(new FirstModeHorizontalGuardRunnable())
                                .doBefore(new CameraListRunnable.Builder()
                                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", PhotoStates.PHOTO_IDLE_KEY.toString()))
                                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                                        .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
                                        .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.RIGHT))
                                        .add(new CancelFirstIntroRunnable())
                                        .build())
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.LAUNCH_MODE_UI)
                                .to(CameraModeSwitch.MODE_SHOW_UI_KEY)
                                .doBefore(new CameraListRunnable.Builder()
                                        .add(new StoreSwitchDirectionRunnable())
                                        .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
                                        .add(new CancelFirstIntroRunnable())
                                        .build())
                                .build())
                        .transition(CameraTransition.builder()
                            .event(Trigger.Event.HELP_COMPLETE)
                            .to(CameraModeSwitch.MODE_SHOW_UI_KEY)
                            .guard(new BooleanEventBundleGuardRunnable("MODES_HELP_SHOWN", true, false))
                            .doBefore(new CameraListRunnable.Builder()
                                    .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.RIGHT)).build())
                                .build())
                        .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_INTRO_KEY))
                        .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                        .build()
        );

        // DTFE state. It only records BACK_KEY and adds the shared HELP_COMPLETE transitions. DTFE
        // is not a target in getTutorialTransitions, so passing its key removes nothing and all
        // ten guarded tutorial transitions are added.
        builder.addState(
                CameraState.builder()
                        .state(FIRST_USE_DTFE_KEY)
                        .parent(firstUse)
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.BACK_KEY)
                                .doBefore(new StoreBackKeyRunnable(true))
                                .build())
                        .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_DTFE_KEY))
                        .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                        .build()
        );

        // Tap-anywhere state. Its two DRAG_HORIZONTAL transitions have no target. Each is guarded
        // by DragOrientationGuardRunnable for one side and stores that side's ORI ordinal under
        // ORIENTATION in the FIRST_USE bundle. Passing its own key drops the tap-anywhere
        // transition, which leaves nine tutorial transitions.
        builder.addState(
                CameraState.builder()
                        .state(FIRST_USE_TAP_ANYWHERE_KEY)
                        .parent(firstUse)
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.BACK_KEY)
                                .doBefore(new StoreBackKeyRunnable(true))
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.DRAG_HORIZONTAL)
                                .guard(new DragOrientationGuardRunnable(DragOrientationGuardRunnable.ORI.LEFT))
                                .doBefore(new StoreIntBundleRunnable(FsmContext.BundleType.FIRST_USE, "ORIENTATION", DragOrientationGuardRunnable.ORI.LEFT.ordinal()))
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.DRAG_HORIZONTAL)
                                .guard(new DragOrientationGuardRunnable(DragOrientationGuardRunnable.ORI.RIGHT))
                                .doBefore(new StoreIntBundleRunnable(FsmContext.BundleType.FIRST_USE, "ORIENTATION", DragOrientationGuardRunnable.ORI.RIGHT.ordinal()))
                                .build())
                        .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_TAP_ANYWHERE_KEY))
                        .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                        .build()
        );

        // Depth-photo state. It has the same LEFT/RIGHT drag pair as tap-anywhere, writing
        // ORIENTATION into the FIRST_USE bundle. It is entered through
        // DepthPhotoFirstUseGuardRunnable, and its own key is excluded from its tutorial list.
        builder.addState(
                CameraState.builder()
                        .state(FIRST_USE_DEPTH_PHOTO_KEY)
                        .parent(firstUse)
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.BACK_KEY)
                                .doBefore(new StoreBackKeyRunnable(true))
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.DRAG_HORIZONTAL)
                                .guard(new DragOrientationGuardRunnable(DragOrientationGuardRunnable.ORI.LEFT))
                                .doBefore(new StoreIntBundleRunnable(FsmContext.BundleType.FIRST_USE, "ORIENTATION", DragOrientationGuardRunnable.ORI.LEFT.ordinal()))
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.DRAG_HORIZONTAL)
                                .guard(new DragOrientationGuardRunnable(DragOrientationGuardRunnable.ORI.RIGHT))
                                .doBefore(new StoreIntBundleRunnable(FsmContext.BundleType.FIRST_USE, "ORIENTATION", DragOrientationGuardRunnable.ORI.RIGHT.ordinal()))
                                .build())
                        .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_DEPTH_PHOTO_KEY))
                        .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                        .build()
        );

        // Selfie-portrait state, entered through SelfiePortraitFirstUseGuardRunnable when
        // single-bokeh mode runs on the front camera. Besides the BACK_KEY flag, it has only the
        // shared HELP_COMPLETE transitions.
        builder.addState(
                CameraState.builder()
                        .state(FIRST_USE_SELFIE_PORTRAIT_KEY)
                        .parent(firstUse)
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.BACK_KEY)
                                .doBefore(new StoreBackKeyRunnable(true))
                                .build())
                        .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_SELFIE_PORTRAIT_KEY))
                        .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                        .build()
        );

        // Segmentation-photo state, entered when MODE_PHOTO_SEGMENTATION is current and its
        // first-use flag matches. Only the BACK_KEY flag and the shared HELP_COMPLETE transitions
        // are attached.
        builder.addState(
                CameraState.builder()
                        .state(FIRST_USE_SEGMENTATION_PHOTO_KEY)
                        .parent(firstUse)
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.BACK_KEY)
                                .doBefore(new StoreBackKeyRunnable(true))
                                .build())
                        .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_SEGMENTATION_PHOTO_KEY))
                        .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                        .build()
        );

        // Mono-photo state, entered when MODE_PHOTO_MONO is current and its first-use flag
        // matches. Its own key is excluded from its tutorial list, which leaves nine transitions.
        builder.addState(
            CameraState.builder()
                    .state(FIRST_USE_MONO_PHOTO_KEY)
                    .parent(firstUse)
                    .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .doBefore(new StoreBackKeyRunnable(true))
                        .build())
                    .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_MONO_PHOTO_KEY))
                    .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                    .build()
        );

        // Panorama state. getTutorialTransitions never targets this key, so the list built here
        // keeps all ten transitions, and no guard in this class leads into it.
        builder.addState(
            CameraState.builder()
                    .state(FIRST_USE_PANORAMA_KEY)
                    .parent(firstUse)
                    .transition(CameraTransition.builder()
                            .event(Trigger.Event.BACK_KEY)
                            .doBefore(new StoreBackKeyRunnable(true))
                            .build())
                    .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_PANORAMA_KEY))
                    .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                    .build()
        );

        builder.addState(
            CameraState.builder()
                    .state(FIRST_USE_CINEMAGRAPH_KEY)
                    .parent(firstUse)
                    .transition(CameraTransition.builder()
                            .event(Trigger.Event.BACK_KEY)
                            .doBefore(new StoreBackKeyRunnable(true))
                            .build())
                    .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_CINEMAGRAPH_KEY))
                    .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                    .build()
        );

        // CLI state, entered through FirstUseCliRunnable only while the CLI display is current.
        // The intro, single-bokeh and selfie-portrait guards reject that display.
        builder.addState(
            CameraState.builder()
                    .state(FIRST_USE_CLI_KEY)
                    .parent(firstUse)
                    .transition(CameraTransition.builder()
                            .event(Trigger.Event.BACK_KEY)
                            .doBefore(new StoreBackKeyRunnable(true))
                            .build())
                    .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_CLI_KEY))
                    .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                    .build()
        );

        // Tutorial-feedback state. Its tutorial and idle transitions fire on DIALOG_COMPLETE
        // instead of HELP_COMPLETE. On MEDIA_CONTROL_SWITCH_CAMERA, once SwitchGuardRunnable(true)
        // passes, it sets keep_tutorial_up before storing the CAMERA_SWITCH use case and moving to
        // the mode-change state. The parent's exit step then finds that flag and leaves the
        // FIRST_USE bundle in place.
        builder.addState(
                CameraState.builder()
                        .state(FIRST_USE_TUTORIAL_FEEDBACK_KEY)
                        .parent(firstUse)
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA)
                                .to(CameraModeSwitch.MODE_CHANGE_KEY)
                                .guard(new SwitchGuardRunnable(true))
                                .doBefore(new CameraListRunnable.Builder()
                                        .add(new StoreKeepTutorialShowingKeyRunnable())
                                        .add(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                                        .build())
                                .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.BACK_KEY)
                                .doBefore(new StoreBackKeyRunnable(true))
                                .build())
                        .transitions(getTutorialTransitions(Trigger.Event.DIALOG_COMPLETE, FIRST_USE_TUTORIAL_FEEDBACK_KEY))
                        .transitions(StateHelper.getIdleTransitions(Trigger.Event.DIALOG_COMPLETE, SettingsManager.MODE_VALUES))
                        .build()
        );

        // Single-bokeh state, entered when single-bokeh mode runs on the back camera outside the
        // CLI display. Only the BACK_KEY flag and the shared HELP_COMPLETE transitions are
        // attached.
        builder.addState(
            CameraState.builder()
                    .state(FIRST_USE_SINGLE_BOKEH_KEY)
                    .parent(firstUse)
                    .transition(CameraTransition.builder()
                            .event(Trigger.Event.BACK_KEY)
                            .doBefore(new StoreBackKeyRunnable(true))
                            .build())
                    .transitions(getTutorialTransitions(Trigger.Event.HELP_COMPLETE, FIRST_USE_SINGLE_BOKEH_KEY))
                    .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                    .build()
        );

        // Mode-help state. It has the same untargeted LEFT/RIGHT drag pair that writes
        // ORIENTATION, but no tutorial transitions. It has idle transitions for both
        // DIALOG_COMPLETE and HELP_COMPLETE, so either completion event can leave it.
        builder.addState(
            CameraState.builder()
                    .state(HELP_MODE_INFO_KEY)
                    .parent(firstUse)
                    .transition(CameraTransition.builder()
                            .event(Trigger.Event.BACK_KEY)
                            .doBefore(new StoreBackKeyRunnable(true))
                            .build())
                    .transition(CameraTransition.builder()
                        .event(Trigger.Event.DRAG_HORIZONTAL)
                        .guard(new DragOrientationGuardRunnable(DragOrientationGuardRunnable.ORI.LEFT))
                        .doBefore(new StoreIntBundleRunnable(FsmContext.BundleType.FIRST_USE, "ORIENTATION", DragOrientationGuardRunnable.ORI.LEFT.ordinal()))
                        .build())
                    .transition(CameraTransition.builder()
                            .event(Trigger.Event.DRAG_HORIZONTAL)
                            .guard(new DragOrientationGuardRunnable(DragOrientationGuardRunnable.ORI.RIGHT))
                            .doBefore(new StoreIntBundleRunnable(FsmContext.BundleType.FIRST_USE, "ORIENTATION", DragOrientationGuardRunnable.ORI.RIGHT.ordinal()))
                            .build())
                    .transitions(StateHelper.getIdleTransitions(Trigger.Event.DIALOG_COMPLETE, SettingsManager.MODE_VALUES))
                    .transitions(StateHelper.getIdleTransitions(Trigger.Event.HELP_COMPLETE, SettingsManager.MODE_VALUES))
                    .build()
        );
    }

    /**
     * Builds one transition on the given event toward each of ten tutorial states, each with that
     * state's guard, and skips the state whose key is key. The comparison uses !=, so only the
     * identical constant object is skipped; an equal but separate StateKey would not be. Example:
     * null or FIRST_USE_PANORAMA_KEY yields ten transitions, while FIRST_USE_CLI_KEY yields nine
     * without the CLI one. Panorama, DTFE and mode-help are never targets.
     */
    public static List<CameraTransition> getTutorialTransitions(@NonNull Trigger.Event event,
                                                                @Nullable StateKey key) {
        // A new list and new guard objects are built on every call, so the states share no
        // transition instances.
        List<CameraTransition> transitions = new ArrayList<>();

        // The CLI transition is added first. Every guard in this method except tap-anywhere's is
        // built with true.
        if (key != FIRST_USE_CLI_KEY) {
            transitions.add(CameraTransition.builder()
                    .event(event)
                    .to(FIRST_USE_CLI_KEY)
                    .guard(new FirstUseCliRunnable(true))
                    .build());
        }

        // The feedback guard checks only QUICK_DRAW_TUTORIAL, with no mode or display condition.
        if (key != FIRST_USE_TUTORIAL_FEEDBACK_KEY) {
            transitions.add(CameraTransition.builder()
                .event(event)
                .to(FIRST_USE_TUTORIAL_FEEDBACK_KEY)
                .guard(new TutorialFeedbackRunnable(true))
                .build());
        }

        // Leads back into the intro from other screens when FirstUseIntroGuardRunnable(true) finds
        // an intro part still pending.
        if (key != FIRST_USE_INTRO_KEY) {
            transitions.add(CameraTransition.builder()
                .event(event)
                .to(FIRST_USE_INTRO_KEY)
                .guard(new FirstUseIntroGuardRunnable(true))
                .build());
        }

        // The tap-anywhere guard is the only one here built without a first-use argument; its
        // condition lives in TapAnyWhereFirstUseGuardRunnable.
        if (key != FIRST_USE_TAP_ANYWHERE_KEY) {
            transitions.add(CameraTransition.builder()
                    .event(event)
                    .to(FIRST_USE_TAP_ANYWHERE_KEY)
                    .guard(new TapAnyWhereFirstUseGuardRunnable())
                            .build());
        }

        if (key != FIRST_USE_DEPTH_PHOTO_KEY) {
            transitions.add(CameraTransition.builder()
                    .event(event)
                    .to(FIRST_USE_DEPTH_PHOTO_KEY)
                    .guard(new DepthPhotoFirstUseGuardRunnable(true))
                    .build());
        }

        if (key != FIRST_USE_SEGMENTATION_PHOTO_KEY) {
            transitions.add(CameraTransition.builder()
                    .event(event)
                    .to(FIRST_USE_SEGMENTATION_PHOTO_KEY)
                    .guard(new SegmentationFirstUseGuardRunnable(true))
                    .build());
        }

        if (key != FIRST_USE_MONO_PHOTO_KEY) {
            transitions.add(CameraTransition.builder()
                .event(event)
                .to(FIRST_USE_MONO_PHOTO_KEY)
                .guard(new MonoPhotoFirstUseGuardRunnable(true))
                .build());
        }

        // Selfie-portrait and single-bokeh both need MODE_SINGLE_BOKEH; their guards differ in the
        // settings flag read and in front versus back camera.
        if (key != FIRST_USE_SELFIE_PORTRAIT_KEY) {
            transitions.add(CameraTransition.builder()
                    .event(event)
                    .to(FIRST_USE_SELFIE_PORTRAIT_KEY)
                    .guard(new SelfiePortraitFirstUseGuardRunnable(true))
                    .build());
        }

        if (key != FIRST_USE_CINEMAGRAPH_KEY) {
            transitions.add(CameraTransition.builder()
                .event(event)
                .to(FIRST_USE_CINEMAGRAPH_KEY)
                .guard(new CinemagraphFirstUseGuardRunnable(true))
                .build());
        }

        if (key != FIRST_USE_SINGLE_BOKEH_KEY) {
            transitions.add(CameraTransition.builder()
                    .event(event)
                    .to(FIRST_USE_SINGLE_BOKEH_KEY)
                    .guard(new SingleBokehFirstUseGuardRunnable(true))
                    .build());
        }

        // Entries appear in the order of the checks above, minus the one skipped for key.
        return transitions;
    }

    /**
     * Clears the overall FIRST_TIME_USE setting only when no intro part is still pending. Example:
     * with no mod camera and FIRST_TIME_USE_PINCH_ZOOM still true, it returns early and
     * FIRST_TIME_USE keeps its value. With a mod camera attached, the pinch-zoom flag is ignored.
     * The mod 360 check works the same way for the mode-drag flag.
     */
    private static class SetNotFirstUseRunnable extends CameraRunnable {
        @Override
        public void run(StateKey current, FsmContext ctx, Object event){
            // Runs the base CameraRunnable behaviour before the settings check, as every runnable
            // in this class does.
            super.run(current, ctx, event);

            // These conditions match firstUse and firstUse360 in FirstUseIntroGuardRunnable, but
            // without that guard's CAPTURE_ACTION check.
            if((!SettingsHelper.isModCamera() && SettingsManager.get(SettingsManager.FIRST_TIME_USE_PINCH_ZOOM).getValue())
                    || (!SettingsHelper.isMod360() && SettingsManager.get(SettingsManager.FIRST_TIME_USE_MODE_DRAG).getValue())){
                // There's still part of the tutorial that will be shown
                return;
            }

            // Reached only when each intro part is either done or skipped because of the matching
            // mod.
            SettingsManager.set(SettingsManager.FIRST_TIME_USE, false);
        }
    }

    /**
     * Passes when the single-bokeh first-use flag equals mFirstUse, the mode is MODE_SINGLE_BOKEH,
     * the back camera is current, and the CLI display is not current. getTutorialTransitions
     * passes true, so the flag must still be true.
     */
    private static class SingleBokehFirstUseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        /**
         * Required value of the flag; every construction in this class passes true.
         */
        final boolean mFirstUse;

        private SingleBokehFirstUseGuardRunnable(boolean firstUse) {
            mFirstUse = firstUse;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object event){
            return mFirstUse == SettingsManager.get(SettingsManager.FIRST_TIME_USE_SINGLE_BOKEH_PHOTO).getValue()
                && SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH)
                && SettingsManager.isCurrentBackCamera()
                && !SettingsHelper.isCurrentDisplayCli();
        }
    }

    /**
     * Checks only the cinemagraph flag and the mode. Unlike the bokeh guards, it has no
     * camera-facing or CLI-display condition.
     */
    private static class CinemagraphFirstUseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final boolean mFirstUse;

        private CinemagraphFirstUseGuardRunnable(boolean firstUse) {
            mFirstUse = firstUse;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object event) {
            return mFirstUse == SettingsManager.get(SettingsManager.FIRST_TIME_ENTER_CINEMAGRAPH).getValue()
                    && SettingsHelper.isCurrentMode(SettingsManager.MODE_CINEMAGRAPH);

        }
    }


    /**
     * Same mode as the single-bokeh guard but requires the front camera and reads
     * FIRST_TIME_USE_SELFIE_PORTRAIT_PHOTO instead. It also rejects the CLI display.
     */
    private static class SelfiePortraitFirstUseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final boolean mFirstUse;

        private SelfiePortraitFirstUseGuardRunnable(boolean firstUse) {
            mFirstUse = firstUse;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object event){
            return mFirstUse == SettingsManager.get(SettingsManager.FIRST_TIME_USE_SELFIE_PORTRAIT_PHOTO).getValue()
                    && SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH)
                    && SettingsManager.isCurrentFrontCamera()
                    && !SettingsHelper.isCurrentDisplayCli();
        }
    }

    /**
     * Passes when FIRST_TIME_USE_MONO_PHOTO equals mFirstUse and MODE_PHOTO_MONO is the current
     * mode.
     */
    private static class MonoPhotoFirstUseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final boolean mFirstUse;

        private MonoPhotoFirstUseGuardRunnable(boolean firstUse) {
            mFirstUse = firstUse;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object event) {
            return mFirstUse == SettingsManager.get(SettingsManager.FIRST_TIME_USE_MONO_PHOTO).getValue()
                && SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_MONO);
        }
    }

    /**
     * Passes when FIRST_TIME_USE_SEGMENTATION_PHOTO equals mFirstUse and MODE_PHOTO_SEGMENTATION
     * is current.
     */
    private static class SegmentationFirstUseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final boolean mFirstUse;

        private SegmentationFirstUseGuardRunnable(boolean firstUse) {
            mFirstUse = firstUse;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object event){
            return mFirstUse == SettingsManager.get(SettingsManager.FIRST_TIME_USE_SEGMENTATION_PHOTO).getValue()
                && SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION);
        }
    }

    /**
     * Passes when FIRST_TIME_USE_DEPTH_PHOTO equals mFirstUse and MODE_PHOTO_DEPTH is current.
     */
    private static class DepthPhotoFirstUseGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final boolean mFirstUse;

        private DepthPhotoFirstUseGuardRunnable(boolean firstUse) {
            mFirstUse = firstUse;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object event){
            return mFirstUse == SettingsManager.get(SettingsManager.FIRST_TIME_USE_DEPTH_PHOTO).getValue()
                && SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH);
        }
    }


    /**
     * Package-private with a public constructor, unlike the other guards here, so classes in this
     * package can build it too.
     */
    static class FirstUseIntroGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final boolean mFirstUse;

        public FirstUseIntroGuardRunnable(boolean firstUse) {
            mFirstUse = firstUse;
        }

        @Override
        public boolean canTransition(FsmContext ctx, Object event) {
            // Read only for its quick-draw check below.
            CaptureIntent captureIntent = SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue();
            // Any nonzero CAPTURE_ACTION counts. When it is 0, the pinch-zoom part can never
            // request the intro.
            boolean clear = SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue() != 0;
            // The pinch-zoom part is pending when its flag is set, no mod camera is attached, and
            // clear holds.
            boolean firstUse = SettingsManager.get(SettingsManager.FIRST_TIME_USE_PINCH_ZOOM).getValue() && !SettingsHelper.isModCamera() && clear;
            // The mode-drag part has no CAPTURE_ACTION condition; it is skipped only when a mod
            // 360 is attached.
            boolean firstUse360 = SettingsManager.get(SettingsManager.FIRST_TIME_USE_MODE_DRAG).getValue() && !SettingsHelper.isMod360();
            // Example: pinch-zoom flag true, no mod camera, CAPTURE_ACTION 0, so firstUse is
            // false. With FIRST_TIME_USE_MODE_DRAG also false, shouldShowIntro is false and the
            // guard built with true fails.
            boolean shouldShowIntro = firstUse || firstUse360;

            boolean isQuickDrawIntent = captureIntent.isQuickDrawLaunch();
            boolean accessibilityEnabled = CameraApp.getInstance().isAccessibilityEnabled();
            boolean cliDisplayOn = SettingsHelper.isCurrentDisplayCli();
            // The five exclusions apply whatever mFirstUse is. In a secure or service-mode
            // context, a quick-draw launch, with accessibility on, or on the CLI display, the
            // guard fails for both true and false.
            return mFirstUse == shouldShowIntro
                && !CameraApp.getInstance().isSecure()
                && !SettingsHelper.isServiceMode()
                && !isQuickDrawIntent
                && !accessibilityEnabled
                && !cliDisplayOn;
        }
    }

    /**
     * Implements the raw GuardedTransitionRunnable type, so its canTransition takes an Object
     * context it never reads. It passes whenever QUICK_DRAW_TUTORIAL equals mIsQuickDrawTutorial,
     * from any state whose list includes it.
     */
    private static class TutorialFeedbackRunnable implements GuardedTransitionRunnable {
        final boolean mIsQuickDrawTutorial;

        public TutorialFeedbackRunnable(boolean isQuickDrawTutorial) {
            mIsQuickDrawTutorial = isQuickDrawTutorial;
        }

        @Override
        public boolean canTransition(Object ctx, Object event) {
            return mIsQuickDrawTutorial == SettingsManager.get(SettingsManager.QUICK_DRAW_TUTORIAL).getValue();
        }

    }

    /**
     * With true, passes only when the CLI display is current and FIRST_TIME_USE_CLI is set. The
     * whole conjunction is compared, so with false it would pass when either part fails.
     */
    private static class FirstUseCliRunnable implements GuardedTransitionRunnable {
        private boolean mFirstUseCli;

        public FirstUseCliRunnable(boolean firstUseCli) {
            mFirstUseCli = firstUseCli;
        }

        @Override
        public boolean canTransition(Object ctx, Object event){
            return mFirstUseCli == (SettingsHelper.isCurrentDisplayCli()
                    && SettingsManager.get(SettingsManager.FIRST_TIME_USE_CLI).getValue());
        }
    }

    /**
     * One class serves two roles, selected by mStore. Children use true on BACK_KEY to record the
     * press, and the parent uses false as its exit step to reset the shared FIRST_USE bundle.
     */
    private static class StoreBackKeyRunnable extends CameraRunnable {
        private final boolean mStore;

        private StoreBackKeyRunnable(boolean store) {
            mStore = store;
        }

        @Override
        public void run(StateKey state, FsmContext ctx, Object event){
            super.run(state, ctx, event);
            // Only sets the flag; nothing else in this class reads BACK_KEY.
            if (mStore) {
                ctx.getBundle(FsmContext.BundleType.FIRST_USE).putBoolean("BACK_KEY", true);
            } else if (!ctx.getBundle(FsmContext.BundleType.FIRST_USE).getBoolean("keep_tutorial_up")) {
                ctx.clearBundle(FsmContext.BundleType.FIRST_USE);
            }
        }
    }

    /**
     * Run on the feedback state's camera-switch transition, before the move out of the branch, so
     * that the parent's exit step keeps the FIRST_USE bundle.
     */
    private static class StoreKeepTutorialShowingKeyRunnable extends CameraRunnable {

        @Override
        public void run(StateKey state, FsmContext ctx, Object event) {
            super.run(state, ctx, event);
            // Written into the same bundle that StoreBackKeyRunnable(false) checks before clearing
            // it.
            ctx.getBundle(FsmContext.BundleType.FIRST_USE).putBoolean("keep_tutorial_up", true);
        }
    }

}
