/*
 * Defines a single top-level debug UI state. BACK_KEY leaves it through CameraModeSwitch, with the
 * DEBUG_UI_CHANGE use case stored first. Inactivity, errors and app close go to Main's and
 * ErrorState's states, and a storage change goes to the settings storage-permission state only
 * when its guard list passes. Two private runnables are defined: the exit code, and one that marks
 * a settings update as PARAM_AND_RESTART.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.settings.Setting;

/**
 * This file contains the camera states for entering and exiting debug mode
 */
public class DebugUiState implements iCameraState {

    /**
     * Key that other state groups use to enter the debug UI.
     */
    public static final StateKey DEBUG_UI_KEY = new StateKey(StateKey.Key.DEBUG_UI);

    /**
     * @see com.motorola.camera.fsm.camera.states.iCameraState#configure(com.motorola.camera.fsm.camera.CameraFsm.Builder)
     */
    @Override
    public void configure(CameraFsm.Builder builder) {

        // Having no parent, this state lists ERROR and CLOSE_APP itself. The STORAGE_CHANGED guard
        // is a GuardedTransitionListRunnable holding a media-mounted check built with true and a
        // storage-permission check; if the guard fails, the event does not take this transition.
        // The use case is stored in doBefore, so CameraModeSwitch sees DEBUG_UI_CHANGE on entry.
        builder.addState(CameraState.builder()
                .state(DEBUG_UI_KEY)
                .exitCode(new DebugUiOnExitRunnable())
                .transition(CameraTransition.builder().event(Trigger.Event.BACK_KEY)
                                .to(CameraModeSwitch.MODE_CHANGE_KEY)
                                .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.DEBUG_UI_CHANGE))
                                .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .transition(CameraTransition.builder().event(Trigger.Event.ERROR)
                                .to(ErrorState.ERROR_KEY)
                                .doBefore(new StoreErrorRunnable())
                                .build())
                .transition(CameraTransition.builder().event(Trigger.Event.STORAGE_CHANGED)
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
                .build());
    }


    /**
     * Stores Setting.UpdateType.PARAM_AND_RESTART under SETTING_UPDATE_TYPE in the SETTINGS bundle
     * as a Serializable, so a reader must fetch it with getSerializable and cast it.
     */
    private static class SetParamAndRestartRunnable extends CameraRunnable {
        @Override
        public void run(StateKey currentState,
                        FsmContext fsmContext,
                        Object transitionData) {

            super.run(currentState, fsmContext, transitionData);
            // Runs after super.run, and replaces any SETTING_UPDATE_TYPE value already in the
            // bundle.
            fsmContext.getBundle(FsmContext.BundleType.SETTINGS)
                    .putSerializable("SETTING_UPDATE_TYPE",
                            Setting.UpdateType.PARAM_AND_RESTART);
        }
    }

    /**
     * Exit code of the debug UI state; it only runs the base CameraRunnable behavior and adds
     * nothing of its own.
     */
    private static class DebugUiOnExitRunnable extends CameraRunnable {
        @Override
        public void run(StateKey currentState,
                        FsmContext fsmContext,
                        Object transitionData) {

            super.run(currentState, fsmContext, transitionData);
        }
    }
}
