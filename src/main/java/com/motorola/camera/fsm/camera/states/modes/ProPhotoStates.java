/*
 * Registers the pro photo mode's four states with a CameraFsm builder: the parent, the idle state,
 * and an update state and a request state that serve pro wheel changes. From idle,
 * PRO_WHEEL_UPDATE leads to the update state. The update state's only transition is AUTO_ADVANCE
 * to the request state. The request state runs UpdatePreviewRunnable as its always code and
 * returns to idle on SET_REPEATING_COMPLETE. The idle state also handles camera switching, opening
 * the pro wheel, shots, zoom, gallery and other shared transitions, most of them supplied by
 * helper methods that receive the idle key.
 */
package com.motorola.camera.fsm.camera.states.modes;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ExposureStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.RoiStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.UpdatePreviewRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;

/**
 * Pro photo mode, whose configure adds the update and request states on top of the usual parent
 * and idle states.
 */
public class ProPhotoStates extends AbstractModeStates {

    /**
     * Camera pro photo key.
     */
    public static final StateKey PRO_PHOTO_KEY = new StateKey(StateKey.Key.PRO);

    /**
     * Camera pro photo idle key.
     */
    public static final StateKey PRO_PHOTO_IDLE_KEY = new StateKey(StateKey.Key.PRO, StateKey.Key.IDLE);

    /**
     * Camera pro update key.
     */
    public static final StateKey PRO_UPDATE_KEY = new StateKey(StateKey.Key.PRO, StateKey.Key.UPDATE);

    /**
     * Camera pro request key.
     */
    public static final StateKey PRO_REQUEST_KEY = new StateKey(StateKey.Key.PRO, StateKey.Key.REQUEST);

    /**
     * Supplies the one-part PRO key; the idle, update and request keys each pair PRO with a second
     * key.
     */
    @Override
    protected StateKey getParentStateKey() {
        return PRO_PHOTO_KEY;
    }

    /**
     * Supplies PRO_PHOTO_IDLE_KEY, which getIdleState assigns to the idle state and passes to the
     * Roi and Exposure helpers.
     */
    @Override
    protected StateKey getIdleStateKey() {
        return PRO_PHOTO_IDLE_KEY;
    }

    /**
     * Adds the states in the order parent, idle, update, request. The single parent instance is
     * passed to every child state, so all three hang under the same parent state object.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        // Built once here and reused by the three child states below.
        CameraState parent = getParentState();
        builder.addState(parent);

        // getIdleState builds the idle state with the same parent instance that was just added.
        builder.addState(getIdleState(parent));

        // The update state sets autoTransition(true) and declares one transition, AUTO_ADVANCE to
        // PRO_REQUEST_KEY; it has no runnables of its own, so it only links idle's
        // PRO_WHEEL_UPDATE to the request state.
        builder.addState(CameraState.builder()
                .state(PRO_UPDATE_KEY)
                .parent(parent)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(PRO_REQUEST_KEY)
                        .build())
                .build());

        // The request state runs UpdatePreviewRunnable as its always code and declares one way
        // out: SET_REPEATING_COMPLETE back to PRO_PHOTO_IDLE_KEY, which closes the idle → update →
        // request → idle cycle.
        builder.addState(CameraState.builder()
                .state(PRO_REQUEST_KEY)
                .parent(parent)
                .alwaysCode(new UpdatePreviewRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(PRO_PHOTO_IDLE_KEY)
                        .build())
                .build());
    }

    /**
     * Builds the idle state with no entry or exit runnables. PRO_WHEEL_OPEN stores the triggering
     * event in the PRO_WHEEL bundle before moving to the pro wheel idle state. PRO_WHEEL_UPDATE
     * moves to PRO_UPDATE_KEY and starts the cycle that configure sets up.
     */
    @Override
    public CameraState getIdleState(CameraState parentState) {
        // CAMERA_SWITCH splits on SwitchGuardRunnable(true) and SwitchGuardRunnable(false). One
        // branch stores the CAMERA_SWITCH use case and goes to MODE_CHANGE_KEY; the other stores
        // PRO_PHOTO_IDLE_KEY.toString() under HISTORY_STATE in the HISTORY bundle and goes to
        // MODE_CANNOT_SWITCH_KEY. MEDIA_CONTROL_SWITCH_CAMERA has only the true-guarded branch.
        // The Roi and Exposure helpers receive getIdleStateKey(), which is the same
        // PRO_PHOTO_IDLE_KEY the other helpers receive. CAMERA_SWITCH_PREVIEW_END has no target
        // and only stores the event in the MODE bundle.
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
                        .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", PRO_PHOTO_IDLE_KEY.toString()))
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
                .transitions(SingleShotStates.getEntryTransitions(PRO_PHOTO_IDLE_KEY))
                .transitions(Zoom.getEntryTransitions(PRO_PHOTO_IDLE_KEY))
                .transition(CameraModeSwitch.getPortraitEntryTransitions(PRO_PHOTO_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(PRO_PHOTO_IDLE_KEY, Constants.SwitchCase.NORMAL_CASE))
                .transition(TopBarStates.getEntryTransitions(PRO_PHOTO_IDLE_KEY))
                .transition(ViewfinderStates.getEntryTransitions(PRO_PHOTO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.PRO_WHEEL_OPEN)
                        .to(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PRO_WHEEL))
                        .build())
                .transitions(MultiShotStates.getEntryTransitions(PRO_PHOTO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH_PREVIEW_END)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.PRO_WHEEL_UPDATE)
                        .to(PRO_UPDATE_KEY)
                        .build())
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())
                .transitions(RoiStates.getEntryTransitions(getIdleStateKey()))
                .transitions(ExposureStates.getEntryTransitions(getIdleStateKey()))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.BACK_SWITCH))
                        .build())
                .transitions(GalleryStates.getEntryTransitions(PRO_PHOTO_IDLE_KEY))
                .build();
    }

}
