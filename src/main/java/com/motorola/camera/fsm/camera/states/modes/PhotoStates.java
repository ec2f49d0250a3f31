/*
 * Defines the photo mode's states for the camera state machine: a parent key PHOTO and an idle
 * state whose key pairs PHOTO with IDLE. getIdleState builds the idle state under a given parent,
 * attaches IdleOnEntryRunnable and IdleOnExitRunnable, and adds a long table of event-driven
 * transitions. Many of those transitions come from other state classes' entry-transition helpers,
 * and each helper that takes a key receives PHOTO_IDLE_KEY. Camera-switch events pass through a
 * pair of SwitchGuardRunnable guards: one branch goes to the mode-change state, and the other
 * first records the idle key in the HISTORY bundle and then goes to the cannot-switch state.
 */
package com.motorola.camera.fsm.camera.states.modes;

import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.BokehStates;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.CarouselStates;
import com.motorola.camera.fsm.camera.states.ExposureStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.RoiStates;
import com.motorola.camera.fsm.camera.states.SceneDetectionStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.runnables.IdleOnEntryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.IdleOnExitRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;

/**
 * Camera Photo Mode State class.
 */
public class PhotoStates extends AbstractModeStates {

    /**
     * Single-part parent key shared by the photo states; PHOTO_IDLE_KEY below combines the same
     * PHOTO key with IDLE.
     */
    public static final StateKey PHOTO_KEY = new StateKey(StateKey.Key.PHOTO);

    /**
     * Camera photo idle key.
     */
    public static final StateKey PHOTO_IDLE_KEY = new StateKey(StateKey.Key.PHOTO, StateKey.Key.IDLE);

    /**
     * Supplies the one-part PHOTO key as this mode's parent state key.
     */
    @Override
    protected StateKey getParentStateKey() {
        return PHOTO_KEY;
    }

    /**
     * Supplies the two-part key that getIdleState assigns to the state it builds, so the built
     * state and PHOTO_IDLE_KEY always match.
     */
    @Override
    protected StateKey getIdleStateKey() {
        return PHOTO_IDLE_KEY;
    }

    /**
     * Builds the idle state as a child of parentState. IdleOnEntryRunnable is registered through
     * alwaysCode and IdleOnExitRunnable through exitCode; the photo-mode idle state is the only
     * idle state in these mode classes that registers runnables of its own. Where two transitions
     * share an event, their guards decide which target applies.
     */
    @Override
    public CameraState getIdleState(CameraState parentState) {
        // CAMERA_SWITCH is declared twice. With SwitchGuardRunnable(true) it stores the
        // CAMERA_SWITCH use case and goes to MODE_CHANGE_KEY; with SwitchGuardRunnable(false) it
        // stores PHOTO_IDLE_KEY.toString() under HISTORY_STATE in the HISTORY bundle and goes to
        // MODE_CANNOT_SWITCH_KEY. BACK_SWITCH reaches MODE_CHANGE_KEY with no guard.
        // EXIT_SMART_CAMERA has no target and no runnable. BOKEH_UPDATE and the two MCF events
        // have no target, set fireChangeEvent(false) and only run their doBefore. STORAGE_CHANGED
        // uses one guard built from a media-mounted check and a storage-permission check, then
        // records the same history string.
        return CameraState.builder().state(getIdleStateKey()).parent(parentState)
                .alwaysCode(new IdleOnEntryRunnable())
                .exitCode(new IdleOnExitRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new SwitchGuardRunnable(true))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CANNOT_SWITCH_KEY)
                        .guard(new SwitchGuardRunnable(false))
                        .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", PHOTO_IDLE_KEY.toString()))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.EXIT_SMART_CAMERA)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new SwitchGuardRunnable(true))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LAUNCH_CAMERA_SELECT_UI)
                        .to(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LAUNCH_SMART_ACTIONS_UI)
                        .to(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LAUNCH_SMART_PROCESSING)
                        .to(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                        .build())
                .transitions(SingleShotStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transitions(MultiShotStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transitions(Zoom.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(CameraModeSwitch.getPortraitEntryTransitions(PHOTO_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(PHOTO_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOUNCE_GALLERY_TAB)
                        .to(PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY)
                        .build())
                .transitions(RoiStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transitions(ExposureStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(TopBarStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(ViewfinderStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH_PREVIEW_END)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .build())
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.BACK_SWITCH))
                        .build())
                .transitions(GalleryStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transitions(BokehStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOKEH_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new BokehStates.BokehSetRunnable())
                        .build())
                .transitions(CarouselStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_SCENE_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SceneUpdateRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_SKIP_PATTERN_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                        .build())
                .transitions(SceneDetectionStates.getEntryTransitions(PHOTO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STORAGE_CHANGED)
                        .to(SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new MediaMountedGuardRunnable(true))
                                .add(new StoragePermissionGuardRunnable())
                                .build())
                        .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", PHOTO_IDLE_KEY.toString()))
                        .build())
                .build();
    }

}
