/*
 * Builds the idle state for the WIDE_SELFIE mode of the camera state machine. The state sits under
 * the given parent and runs PanoPreviewRequestRunnable as its always code. It maps camera
 * switching, shutter input, camera select UI, inactivity timeout and shared mode, gallery and top
 * bar entries to their targets. The shared entry transitions come from CameraModeSwitch,
 * GalleryStates and TopBarStates. Those that take a return key get this mode's idle key, so their
 * targets can come back to this same idle state.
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
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.WideSelfieShotStates;
import com.motorola.camera.fsm.camera.states.runnables.PanoPreviewRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.TapShotGuardRunnable;

/**
 * Mode state provider that supplies its own parent and idle keys to AbstractModeStates and builds
 * the idle CameraState with the transitions particular to this mode.
 */
public class WideSelfieStates extends AbstractModeStates {

    /**
     * Single-segment key for the mode as a whole; getParentStateKey returns it.
     */
    public static final StateKey LENOVO_SELFIE_KEY = new StateKey(
            StateKey.Key.WIDE_SELFIE);
    /**
     * Two-segment key, WIDE_SELFIE then IDLE, that names the idle state. The idle state is built
     * with this key. It is also stored as HISTORY_STATE and passed to the shared entry transitions
     * as the state to return to.
     */
    public static final StateKey LENOVO_SELFIE_IDLE_KEY = new StateKey(
            StateKey.Key.WIDE_SELFIE, StateKey.Key.IDLE);

    /**
     * Gives the base class the parent key constant, so the parent and idle keys share the
     * WIDE_SELFIE segment.
     */
    @Override
    protected StateKey getParentStateKey() {
        return LENOVO_SELFIE_KEY;
    }

    /**
     * Gives the base class the idle key constant, which getIdleState also uses as the state's own
     * key.
     */
    @Override
    protected StateKey getIdleStateKey() {
        return LENOVO_SELFIE_IDLE_KEY;
    }

    /**
     * Three shutter inputs start a shot, and each copies the event into the PANO_SHOT bundle and
     * goes to WS_WAIT_FOR_MEMORY_KEY. A single tap is guarded by TapShotGuardRunnable and a key
     * event by KeyGuardRunnable with ON_UP. A shutter button click has no guard.
     * LAUNCH_CAMERA_SELECT_UI and INACTIVE_TIMEOUT are also unguarded, and they lead to the camera
     * select UI and Main.INACTIVITY_KEY. The portrait and landscape entries use NORMAL_CASE.
     */
    @Override
    public CameraState getIdleState(CameraState parent) {
        // CAMERA_SWITCH has two transitions that differ only in the SwitchGuardRunnable flag. With
        // true it goes to MODE_CHANGE_KEY and stores the CAMERA_SWITCH use case. With false it
        // goes to MODE_CANNOT_SWITCH_KEY and records this idle key as HISTORY_STATE in the HISTORY
        // bundle. MEDIA_CONTROL_SWITCH_CAMERA has only the true branch. The top bar entry is built
        // from this mode's idle key.
        return CameraState
                .builder()
                .state(getIdleStateKey())
                .parent(parent)
                .alwaysCode(new PanoPreviewRequestRunnable())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.CAMERA_SWITCH)
                                .to(CameraModeSwitch.MODE_CHANGE_KEY)
                                .guard(new SwitchGuardRunnable(true))
                                .doBefore(
                                        new StoreModeUseCaseRunnable(
                                                Constants.UseCase.CAMERA_SWITCH))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.CAMERA_SWITCH)
                                .to(CameraModeSwitch.MODE_CANNOT_SWITCH_KEY)
                                .guard(new SwitchGuardRunnable(false))
                                .doBefore(
                                        new StoreStringBundleRunnable(
                                                FsmContext.BundleType.HISTORY,
                                                "HISTORY_STATE", LENOVO_SELFIE_IDLE_KEY.toString()))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA)
                                .to(CameraModeSwitch.MODE_CHANGE_KEY)
                                .guard(new SwitchGuardRunnable(true))
                                .doBefore(
                                        new StoreModeUseCaseRunnable(
                                                Constants.UseCase.CAMERA_SWITCH))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.LAUNCH_CAMERA_SELECT_UI)
                                .to(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.SINGLE_TAP_UP)
                                .to(WideSelfieShotStates.WS_WAIT_FOR_MEMORY_KEY)
                                .doBefore(
                                        new StoreEventBundleRunnable(
                                                FsmContext.BundleType.PANO_SHOT))
                                .guard(new TapShotGuardRunnable())
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.KEY)
                                .to(WideSelfieShotStates.WS_WAIT_FOR_MEMORY_KEY)
                                .doBefore(
                                        new StoreEventBundleRunnable(
                                                FsmContext.BundleType.PANO_SHOT))
                                .guard(new KeyGuardRunnable(
                                        KeyGuardRunnable.KeyCondition.ON_UP))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                                .to(WideSelfieShotStates.WS_WAIT_FOR_MEMORY_KEY)
                                .doBefore(
                                        new StoreEventBundleRunnable(
                                                FsmContext.BundleType.PANO_SHOT))
                                .build())
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(
                        CameraModeSwitch
                                .getPortraitEntryTransitions(
                                        LENOVO_SELFIE_IDLE_KEY,
                                        Constants.SwitchCase.NORMAL_CASE))
                .transition(
                        CameraModeSwitch
                                .getLandscapeEntryTransitions(
                                        LENOVO_SELFIE_IDLE_KEY,
                                        Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())
                .transitions(
                        GalleryStates.getEntryTransitions(LENOVO_SELFIE_IDLE_KEY))
                .transition(
                        TopBarStates.getEntryTransitions(
                                LENOVO_SELFIE_IDLE_KEY))
                .transition(
                        CameraTransition
                                .builder()
                                .event(Trigger.Event.INACTIVE_TIMEOUT)
                                .to(Main.INACTIVITY_KEY).build()).build();
    }

}
