/*
 * Builds the pro wheel part of the camera state machine: a PRO_WHEEL parent with idle, update,
 * request and switch children registered on the CameraFsm.Builder. A wheel change loops idle to
 * update to request, which runs UpdatePreviewRunnable, and returns to idle once
 * SET_REPEATING_COMPLETE arrives. Opening the wheel stores the event in the PRO_WHEEL bundle and
 * passes through the switch state, which advances straight back to idle; the parent's exit code
 * clears that bundle. Closing, back or a tap outside the touch keep-out area lead to the pro photo
 * idle state, and idle also takes the shared entry transitions of the shot, top bar, gallery and
 * mode-switch states.
 */
package com.motorola.camera.fsm.camera.states;

import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_CANNOT_SWITCH_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_CHANGE_KEY;
import static com.motorola.camera.fsm.camera.states.ErrorState.ERROR_KEY;
import static com.motorola.camera.fsm.camera.states.modes.ProPhotoStates.PRO_PHOTO_IDLE_KEY;

import android.graphics.PointF;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants.UseCase;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.UpdatePreviewRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.TapGuardTransitionRunnable;

public class ProWheelStates implements iCameraState {

    /**
     * PRO_WHEEL_KEY names the parent; the other keys pair it with a sub-key for each child below.
     */
    public static final StateKey PRO_WHEEL_KEY = new StateKey(StateKey.Key.PRO_WHEEL);
    public static final StateKey PRO_WHEEL_IDLE_KEY = new StateKey(StateKey.Key.PRO_WHEEL,
            StateKey.Key.IDLE);
    public static final StateKey PRO_WHEEL_UPDATE_KEY = new StateKey(StateKey.Key.PRO_WHEEL,
            StateKey.Key.UPDATE);
    public static final StateKey PRO_WHEEL_REQUEST_KEY = new StateKey(StateKey.Key.PRO_WHEEL,
            StateKey.Key.CREATE_CAPTURE_REQUEST);
    public static final StateKey PRO_WHEEL_SWITCH_KEY = new StateKey(StateKey.Key.PRO_WHEEL,
            StateKey.Key.SWITCH);

    @Override
    public void configure(final CameraFsm.Builder builder) {
        // Children set this as parent; ERROR stores the error through StoreErrorRunnable before
        // going to the error state.
        final CameraState parent = CameraState.builder()
                .state(PRO_WHEEL_KEY)
                .exitCode(new ClearBundleRunnable(BundleType.PRO_WHEEL, true))
                .transition(CameraTransition.builder()
                        .event(Event.ERROR)
                        .to(ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .build();
        builder.addState(parent);

        // CAMERA_SWITCH has two transitions with opposite SwitchGuardRunnable flags: true goes to
        // mode change with the CAMERA_SWITCH use case stored, false goes to the cannot-switch
        // state with the wheel idle key recorded as HISTORY_STATE in the history bundle.
        // BACK_SWITCH runs both stores, history first and then the BACK_SWITCH use case, before
        // the mode change.
        final CameraState idle = CameraState.builder()
                .state(PRO_WHEEL_IDLE_KEY)
                .parent(parent)
                .transition(CameraTransition.builder()
                        .event(Event.PRO_WHEEL_OPEN)
                        .to(PRO_WHEEL_SWITCH_KEY)
                        .doBefore(new StoreEventBundleRunnable(BundleType.PRO_WHEEL))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.PRO_WHEEL_UPDATE)
                        .to(PRO_WHEEL_UPDATE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.PRO_WHEEL_CLOSE)
                        .to(PRO_PHOTO_IDLE_KEY)
                        .build())
                .transitions(SingleShotStates.getEntryTransitions(PRO_WHEEL_IDLE_KEY))
                .transitions(MultiShotStates.getEntryTransitions(PRO_WHEEL_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY)
                        .to(PRO_PHOTO_IDLE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAMERA_SWITCH)
                        .guard(new SwitchGuardRunnable(true))
                        .to(MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAMERA_SWITCH)
                        .to(MODE_CANNOT_SWITCH_KEY)
                        .guard(new SwitchGuardRunnable(false))
                        .doBefore(new StoreStringBundleRunnable(BundleType.HISTORY, "HISTORY_STATE", PRO_WHEEL_IDLE_KEY.toString()))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SINGLE_TAP_UP)
                        .to(PRO_PHOTO_IDLE_KEY)
                        .guard(new WheelTapGuardTransitionRunnable())
                        .build())
                .transition(TopBarStates.getEntryTransitions(PRO_WHEEL_IDLE_KEY))
                .transitions(GalleryStates.getEntryTransitions(PRO_WHEEL_IDLE_KEY))
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_SWITCH)
                        .to(MODE_CHANGE_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                            .add(new StoreStringBundleRunnable(BundleType.HISTORY, "HISTORY_STATE", PRO_WHEEL_IDLE_KEY.toString()))
                            .add(new StoreModeUseCaseRunnable(UseCase.BACK_SWITCH))
                            .build())
                        .build())
                .build();
        builder.addState(idle);


       // Update advances automatically to request; a PRO_WHEEL_UPDATE arriving while in request
       // re-enters update, so each further change goes through another request cycle before idle.
       final CameraState update = CameraState.builder()
               .state(PRO_WHEEL_UPDATE_KEY)
               .parent(parent)
               .autoTransition(true)
               .transition(CameraTransition.builder()
                       .event(Event.AUTO_ADVANCE)
                       .to(PRO_WHEEL_REQUEST_KEY)
                       .build())
               .build();
       builder.addState(update);

        // alwaysCode runs UpdatePreviewRunnable; request also accepts PRO_WHEEL_OPEN, storing the
        // event just as idle does.
        final CameraState request = CameraState.builder()
                .state(PRO_WHEEL_REQUEST_KEY)
                .parent(parent)
                .alwaysCode(new UpdatePreviewRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.SET_REPEATING_COMPLETE)
                        .to(PRO_WHEEL_IDLE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.PRO_WHEEL_UPDATE)
                        .to(PRO_WHEEL_UPDATE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.PRO_WHEEL_OPEN)
                        .to(PRO_WHEEL_SWITCH_KEY)
                        .doBefore(new StoreEventBundleRunnable(BundleType.PRO_WHEEL))
                        .build())
                .build();
        builder.addState(request);

        // Its one automatic transition returns to idle, so PRO_WHEEL_OPEN from idle or request
        // ends in idle with the event stored in the PRO_WHEEL bundle.
        final CameraState switchState = CameraState.builder()
                .state(PRO_WHEEL_SWITCH_KEY)
                .parent(parent)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE)
                        .to(PRO_WHEEL_IDLE_KEY)
                        .build())
                .build();
        builder.addState(switchState);
    }

    /**
     * Guard for SINGLE_TAP_UP in idle that replaces the inherited check and passes only when the
     * tap lies outside the app's touch keep-out area. extra must be a Bundle holding a PointF
     * under LOCATION; coordinates are truncated to int, so a tap at (120.7, 40.2) is tested as
     * (120, 40).
     */
    public static class WheelTapGuardTransitionRunnable extends TapGuardTransitionRunnable {
        @Override
        public boolean canTransition(final FsmContext context, final Object extra) {
            final PointF location = (PointF) ((Bundle) extra).getParcelable("LOCATION");
            return !CameraApp.getInstance().getTouchKeepOut().contains((int) location.x, (int) location.y);
        }
    }

}
