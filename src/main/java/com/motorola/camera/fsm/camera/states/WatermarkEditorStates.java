package com.motorola.camera.fsm.camera.states;

import android.view.KeyEvent;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraState$1;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.CameraTransition$1;
import com.motorola.camera.fsm.camera.Constants$UseCase;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;

public class WatermarkEditorStates implements iCameraState {

    public static final StateKey WATER_MARK_KEY = new StateKey(StateKey.Key.WATER_MARK);
    public static final StateKey WATER_MARK_IDLE_KEY =
            new StateKey(StateKey.Key.WATER_MARK, StateKey.Key.IDLE);

    /**
     * Builds two states: a watermark parent and an idle child under it. The parent must be built
     * first because the child's mParent refers to the built parent instance.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        // Both exits back to settings store this use case before the transition runs.
        final Constants$UseCase storedUseCase = Constants$UseCase.WATER_MARK_CHANGE;

        CameraState.Builder watermarkBuilder = new CameraState$1();
        watermarkBuilder.mStateKey = WATER_MARK_KEY;
        CameraTransition.Builder errorTransition = new CameraTransition$1();
        // On ERROR, the error is stored before moving to the error state.
        errorTransition.mEvent = Trigger.Event.ERROR;
        errorTransition.mEndState = ErrorState.ERROR_KEY;
        errorTransition.mDoBefore = new StoreErrorRunnable();
        watermarkBuilder.mTransitions.add(new CameraTransition(errorTransition));
        watermarkBuilder.mTransitions.add(StateHelper.getCloseAppTransition());
        CameraTransition.Builder inactivityTransition = new CameraTransition$1();
        inactivityTransition.mEvent = Trigger.Event.INACTIVE_TIMEOUT;
        inactivityTransition.mEndState = Main.INACTIVITY_KEY;
        watermarkBuilder.mTransitions.add(new CameraTransition(inactivityTransition));
        CameraState watermarkState = watermarkBuilder.build();
        builder.mStates.add(watermarkState);

        CameraState.Builder watermarkIdleBuilder = new CameraState$1();
        watermarkIdleBuilder.mStateKey = WATER_MARK_IDLE_KEY;
        // Links the idle state under the watermark state, which declares the error, close-app and
        // inactivity transitions.
        watermarkIdleBuilder.mParent = watermarkState;
        CameraTransition.Builder backKeyTransition = new CameraTransition$1();
        backKeyTransition.mEvent = Trigger.Event.BACK_KEY;
        backKeyTransition.mEndState = SettingsStates.SETTINGS_OPENED_KEY;
        // Only a key-up back event leaves the editor, so the key-down of the same press does not
        // also trigger this transition.
        backKeyTransition.mGuard = new KeyEventGuardRunnable(KeyEvent.ACTION_UP);
        backKeyTransition.mDoBefore = new StoreModeUseCaseRunnable(storedUseCase);
        watermarkIdleBuilder.mTransitions.add(new CameraTransition(backKeyTransition));
        CameraTransition.Builder endUiTransition = new CameraTransition$1();
        endUiTransition.mEvent = Trigger.Event.WATER_MARK_END_UI;
        endUiTransition.mEndState = SettingsStates.SETTINGS_OPENED_KEY;
        endUiTransition.mDoBefore = new StoreModeUseCaseRunnable(storedUseCase);
        watermarkIdleBuilder.mTransitions.add(new CameraTransition(endUiTransition));
        CameraState watermarkIdleState = watermarkIdleBuilder.build();
        builder.mStates.add(watermarkIdleState);
    }

    @Override
    public StateKey.Key getDelayKey() {
        return StateKey.Key.WATER_MARK;
    }

    /**
     * Guard that compares a key action with the transition data; the action is fixed in the
     * constructor.
     */
    public static class KeyEventGuardRunnable implements GuardedTransitionRunnable {
        public int mKeyEvent;

        public KeyEventGuardRunnable(int keyEvent) {
            mKeyEvent = keyEvent;
        }

        @Override
        public boolean canTransition(Object context, Object data) {
            FsmContext fsmContext = (FsmContext)context;
            boolean canTransition = true;
            // With no data, the guard allows the transition. Non-null data must be an Integer key
            // action, otherwise the cast throws ClassCastException.
            if(data != null) {
                int keyEvent = (Integer) data;
                canTransition = mKeyEvent == keyEvent;
            }
            return canTransition;
        }
    }
}
