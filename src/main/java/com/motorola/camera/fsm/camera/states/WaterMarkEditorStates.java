package com.motorola.camera.fsm.camera.states;

import android.view.KeyEvent;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;

/**
 * The watermark editor, opened from the settings list.
 */
public class WaterMarkEditorStates implements iCameraState {

    public static final StateKey WATER_MARK_KEY = new StateKey(StateKey.Key.WATER_MARK);
    public static final StateKey WATER_MARK_IDLE_KEY =
            new StateKey(StateKey.Key.WATER_MARK, StateKey.Key.IDLE);

    /**
     * A watermark parent, which handles ERROR, CLOSE_APP and inactivity, and an idle child under
     * it. Both ways back to settings store the WATER_MARK_CHANGE use case first.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        CameraState waterMarkState = CameraState.builder()
                .state(WATER_MARK_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .build();
        builder.addState(waterMarkState);

        // Only a key-up back event leaves the editor, so the key-down of the same press does not
        // also trigger this transition.
        builder.addState(CameraState.builder()
                .state(WATER_MARK_IDLE_KEY)
                .parent(waterMarkState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(SettingsStates.SETTINGS_OPENED_KEY)
                        .guard(new KeyEventGuardRunnable(KeyEvent.ACTION_UP))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.WATER_MARK_CHANGE))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.WATER_MARK_END_UI)
                        .to(SettingsStates.SETTINGS_OPENED_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.WATER_MARK_CHANGE))
                        .build())
                .build());
    }

    /**
     * Guard that compares a key action with the transition data; the action is fixed in the
     * constructor.
     */
    public static class KeyEventGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        public int mKeyEvent;

        public KeyEventGuardRunnable(int keyEvent) {
            mKeyEvent = keyEvent;
        }

        @Override
        public boolean canTransition(FsmContext context, Object data) {
            boolean canTransition = true;
            // With no data, the guard allows the transition. Non-null data must be an Integer key
            // action, otherwise the cast throws ClassCastException.
            if (data != null) {
                int keyEvent = (Integer) data;
                canTransition = mKeyEvent == keyEvent;
            }
            return canTransition;
        }
    }
}
