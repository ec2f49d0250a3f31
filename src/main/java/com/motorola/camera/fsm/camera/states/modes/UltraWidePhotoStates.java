/*
 * Defines the ultra wide photo mode's parent key and its idle state. The idle state has no entry
 * or exit runnables. Its camera-switch events go to the mode-change state with no guard, and the
 * rest of its transitions come from shared helpers given the idle key, plus a MODE bundle store on
 * CAMERA_SWITCH_PREVIEW_END.
 */
package com.motorola.camera.fsm.camera.states.modes;

import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;

/**
 * Camera Ultra Wide Photo Mode State class.
 */
public class UltraWidePhotoStates extends AbstractModeStates {

    /**
     * Camera ultra wide photo key.
     */
    public static final StateKey ULTRA_WIDE_PHOTO_KEY = new StateKey(StateKey.Key.ULTRA_WIDE);

    /**
     * Camera ultra wide photo idle key.
     */
    public static final StateKey ULTRA_WIDE_PHOTO_IDLE_KEY = new StateKey(StateKey.Key.ULTRA_WIDE, StateKey.Key.IDLE);

    /**
     * Supplies the one-part ULTRA_WIDE key as this mode's parent state key.
     */
    @Override
    protected StateKey getParentStateKey() {
        return ULTRA_WIDE_PHOTO_KEY;
    }

    /**
     * Supplies ULTRA_WIDE_PHOTO_IDLE_KEY, the key getIdleState gives the state it builds.
     */
    @Override
    protected StateKey getIdleStateKey() {
        return ULTRA_WIDE_PHOTO_IDLE_KEY;
    }

    /**
     * Builds the idle state as a child of parentState, with transitions only and no runnables of
     * its own.
     */
    @Override
    public CameraState getIdleState(CameraState parentState) {
        // CAMERA_SWITCH and MEDIA_CONTROL_SWITCH_CAMERA each have a single transition with no
        // guard and no MODE_CANNOT_SWITCH_KEY branch. Each stores the CAMERA_SWITCH use case and
        // targets MODE_CHANGE_KEY without recording a history string. Every helper that takes a
        // key receives ULTRA_WIDE_PHOTO_IDLE_KEY.
        return CameraState.builder().state(getIdleStateKey()).parent(parentState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LAUNCH_CAMERA_SELECT_UI)
                        .to(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                        .build())
                .transitions(SingleShotStates.getEntryTransitions(ULTRA_WIDE_PHOTO_IDLE_KEY))
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(CameraModeSwitch.getPortraitEntryTransitions(ULTRA_WIDE_PHOTO_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(ULTRA_WIDE_PHOTO_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(TopBarStates.getEntryTransitions(ULTRA_WIDE_PHOTO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH_PREVIEW_END)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .build())
                .transition(ViewfinderStates.getEntryTransitions(ULTRA_WIDE_PHOTO_IDLE_KEY))
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())
                .transitions(GalleryStates.getEntryTransitions(ULTRA_WIDE_PHOTO_IDLE_KEY))
                .build();
    }

}
