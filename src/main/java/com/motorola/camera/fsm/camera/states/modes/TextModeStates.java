/*
 * Defines the text mode's parent key and the idle state that hangs under it. The idle state has no
 * entry or exit runnables. It carries a shared set of transitions: inactivity timeout, guarded
 * camera switching, the camera select UI, mode-switch gestures, top bar, single shot, viewfinder
 * and gallery. Each helper that takes a key receives TEXT_IDLE_KEY.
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
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;

/**
 * Camera Text Photo Mode State class.
 */
public class TextModeStates extends AbstractModeStates {

    /**
     * Parent key for text mode; TEXT_IDLE_KEY combines the same TEXT_MODE key with IDLE.
     */
    public static final StateKey TEXT_KEY = new StateKey(StateKey.Key.TEXT_MODE);

    /**
     * Camera text mode idle key.
     */
    public static final StateKey TEXT_IDLE_KEY = new StateKey(StateKey.Key.TEXT_MODE, StateKey.Key.IDLE);

    /**
     * Supplies the one-part TEXT_MODE key as this mode's parent state key.
     */
    @Override
    protected StateKey getParentStateKey() {
        return TEXT_KEY;
    }

    /**
     * Supplies TEXT_IDLE_KEY, the key getIdleState gives the state it builds.
     */
    @Override
    protected StateKey getIdleStateKey() {
        return TEXT_IDLE_KEY;
    }

    /**
     * Builds the idle state as a child of parentState, with transitions only and no runnables of
     * its own.
     */
    @Override
    public CameraState getIdleState(CameraState parentState) {
        // CAMERA_SWITCH appears twice, once with SwitchGuardRunnable(true) and once with
        // SwitchGuardRunnable(false). The first stores the CAMERA_SWITCH use case and goes to
        // MODE_CHANGE_KEY. The second records TEXT_IDLE_KEY.toString() under HISTORY_STATE in the
        // HISTORY bundle and goes to MODE_CANNOT_SWITCH_KEY. MEDIA_CONTROL_SWITCH_CAMERA has only
        // the true-guarded branch. CAMERA_SWITCH_PREVIEW_END has no target and only stores the
        // event in the MODE bundle.
        return CameraState.builder().state(getIdleStateKey()).parent(parentState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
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
                        .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", TEXT_IDLE_KEY.toString()))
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
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(CameraModeSwitch.getPortraitEntryTransitions(TEXT_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(TEXT_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(TopBarStates.getEntryTransitions(TEXT_IDLE_KEY))
                .transitions(SingleShotStates.getEntryTransitions(TEXT_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH_PREVIEW_END)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .build())
                .transition(ViewfinderStates.getEntryTransitions(TEXT_IDLE_KEY))
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())
                .transitions(GalleryStates.getEntryTransitions(TEXT_IDLE_KEY))
                .build();
    }

}
