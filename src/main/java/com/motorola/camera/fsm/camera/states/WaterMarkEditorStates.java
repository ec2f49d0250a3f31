/*
 * Builds the watermark editor states and adds them to the FSM builder. The parent WATER_MARK state
 * sends errors to the error state, app close to the close state and inactivity timeouts to the
 * inactivity state. Its child, the idle state, returns to the opened settings state on a back-key
 * release or on the editor's end-UI event. Both ways back first store the watermark-change use
 * case.
 */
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

public class WaterMarkEditorStates implements iCameraState {

    public static final StateKey WATER_MARK_KEY = new StateKey(StateKey.Key.WATER_MARK);
    public static final StateKey WATER_MARK_IDLE_KEY =
            new StateKey(StateKey.Key.WATER_MARK, StateKey.Key.IDLE);

    @Override
    public void configure(CameraFsm.Builder builder) {
        // Both exits to the settings state store this use case before the transition runs.
        final Constants.UseCase storedUseCase = Constants.UseCase.WATER_MARK_CHANGE;

        CameraState.Builder watermarkBuilder = CameraState.builder();
        watermarkBuilder.state(WATER_MARK_KEY);
        CameraTransition.Builder errorTransition = CameraTransition.builder();
        errorTransition.event(Trigger.Event.ERROR);
        errorTransition.to(ErrorState.ERROR_KEY);
        errorTransition.doBefore(new StoreErrorRunnable());
        watermarkBuilder.transition(errorTransition.build());
        watermarkBuilder.transition(CameraTransition.builder()
                .event(Trigger.Event.CLOSE_APP).to(Main.CLOSE_KEY).build());
        CameraTransition.Builder inactivityTransition = CameraTransition.builder();
        inactivityTransition.event(Trigger.Event.INACTIVE_TIMEOUT);
        inactivityTransition.to(Main.INACTIVITY_KEY);
        watermarkBuilder.transition(inactivityTransition.build());
        CameraState watermarkState = watermarkBuilder.build();
        // The parent is built and added first, because the idle state is given that built state as
        // its parent below.
        builder.addState(watermarkState);

        CameraState.Builder watermarkIdleBuilder = CameraState.builder();
        watermarkIdleBuilder.state(WATER_MARK_IDLE_KEY);
        watermarkIdleBuilder.parent(watermarkState);
        CameraTransition.Builder backKeyTransition = CameraTransition.builder();
        backKeyTransition.event(Trigger.Event.BACK_KEY);
        backKeyTransition.to(SettingsStates.SETTINGS_OPENED_KEY);
        // The back key leaves only on release: the guard compares the trigger's key action with
        // ACTION_UP.
        backKeyTransition.guard(new KeyEventGuardRunnable(KeyEvent.ACTION_UP));
        backKeyTransition.doBefore(new StoreModeUseCaseRunnable(storedUseCase));
        watermarkIdleBuilder.transition(backKeyTransition.build());
        CameraTransition.Builder endUiTransition = CameraTransition.builder();
        endUiTransition.event(Trigger.Event.WATER_MARK_END_UI);
        endUiTransition.to(SettingsStates.SETTINGS_OPENED_KEY);
        endUiTransition.doBefore(new StoreModeUseCaseRunnable(storedUseCase));
        watermarkIdleBuilder.transition(endUiTransition.build());
        CameraState watermarkIdleState = watermarkIdleBuilder.build();
        builder.addState(watermarkIdleState);
    }

    /**
     * Returns WATER_MARK, the first key part of both states built here.
     */
    public StateKey.Key getDelayKey() {
        return StateKey.Key.WATER_MARK;
    }

    /**
     * The key action to match is fixed at construction.
     */
    public static class KeyEventGuardRunnable implements GuardedTransitionRunnable {
        public int mKeyEvent;

        public KeyEventGuardRunnable(int keyEvent) {
            mKeyEvent = keyEvent;
        }

        /**
         * A trigger with null data always passes. Otherwise the data must be an Integer key
         * action, or the cast throws ClassCastException. Any action other than mKeyEvent blocks
         * the transition, so with ACTION_UP stored, an ACTION_DOWN back key stays in the idle
         * state.
         */
        @Override
        public boolean canTransition(Object context, Object data) {
            FsmContext fsmContext = (FsmContext)context;
            boolean canTransition = true;
            if(data != null) {
                int keyEvent = (Integer) data;
                canTransition = mKeyEvent == keyEvent;
            }
            return canTransition;
        }
    }
}
