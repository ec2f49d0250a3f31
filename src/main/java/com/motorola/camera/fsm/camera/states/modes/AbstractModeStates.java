/*
 * Base for a camera mode submachine. configure adds a parent state built from the subclass's
 * parent key, then the idle state the subclass builds under it. The parent carries the transitions
 * shared by the mode: errors go to the error state, app close and camera loss go to main, and
 * storage changes go to the storage-permission settings when the storage guards pass.
 */
package com.motorola.camera.fsm.camera.states.modes;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.iCameraState;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;

/**
 * This abstract class represents a submachine that corresponds to a particular camera mode.
 * It creates the state that other iCameraStates can transition to to indicate that a specific
 * mode is requested and it creates the parent state that all other states within this
 * mode submachine use as their parent.
 */
public abstract class AbstractModeStates implements iCameraState {

    @Override
    public void configure(CameraFsm.Builder builder) {
        // The parent is built first and handed to getIdleState so the idle state can name it.
        // States beyond the parent and idle are not added here.
        final CameraState parentState = getParentState();
        builder.addState(parentState);
        builder.addState(getIdleState(parentState));
    }

    /**
     * Key for the idle state. This class itself never calls it; configure takes the idle state
     * straight from getIdleState.
     */
    protected abstract StateKey getIdleStateKey();
    protected abstract StateKey getParentStateKey();
    protected abstract CameraState getIdleState(CameraState parentState);

    /**
     * Overridable. The default gives the parent no entry or exit code, only four shared
     * transitions. Storage changes are taken only when the guard list of media-mounted and
     * storage-permission checks allows it.
     */
    protected CameraState getParentState() {
        return CameraState.builder()
                .state(getParentStateKey())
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
                        .event(Trigger.Event.CAMERA_UNAVAILABLE)
                        .to(Main.EXIT_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STORAGE_CHANGED)
                        .to(SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new MediaMountedGuardRunnable(true))
                                .add(new StoragePermissionGuardRunnable())
                                .build())
                        .build())
                .build();
    }
}
