/*
 * Builds the cinemagraph mode's part of the camera state machine: a parent state with idle,
 * wait-for-memory, capturing and mask-drawing children. From idle, a long press or a long key
 * press locks focus and exposure, copies the capture event into the cinemagraph bundle and enters
 * wait-for-memory. Memory events then lead on to capturing, or back to idle with the lock
 * released. In capturing, a long press or key release unlocks and moves to mask drawing, which
 * returns to idle on ERROR_CINEMAGRAPH. Fatal-error and force-close events point the mode bundle
 * at photo mode and route to the mode-change state.
 */
package com.motorola.camera.fsm.camera.states.modes;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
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
import com.motorola.camera.fsm.camera.states.RoiStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.runnables.BatterySaverModeRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.FocusExposureLockRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SingleTapToastRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeSwitchCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreSwitchDirectionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LongPressGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.settings.SettingsManager;

public class CinemagraphModeStates extends AbstractModeStates {

    /**
     * Each child key pairs the CINEMAGRAPH key with a sub-key, while the parent key has none. The
     * mask-drawing constant uses the OPEN sub-key.
     */
    public static final StateKey CINEMAGRAPH_KEY = new StateKey(StateKey.Key.CINEMAGRAPH);
    public static final StateKey CINEMAGRAPH_IDLE_KEY = new StateKey(StateKey.Key.CINEMAGRAPH, StateKey.Key.IDLE);
    public static final StateKey CINEMAGRAPH_WAIT_FOR_MEMORY_KEY = new StateKey(StateKey.Key.CINEMAGRAPH, StateKey.Key.WAIT_FOR_MEMORY);
    public static final StateKey CINEMAGRAPH_CAPTURING_KEY = new StateKey(StateKey.Key.CINEMAGRAPH, StateKey.Key.CAPTURING);
    public static final StateKey CINEMAGRAPH_DRAW_MASK_KEY = new StateKey(StateKey.Key.CINEMAGRAPH, StateKey.Key.OPEN);


    @Override
    protected StateKey getParentStateKey() {
        return CINEMAGRAPH_KEY;
    }

    @Override
    protected StateKey getIdleStateKey() {
        return CINEMAGRAPH_IDLE_KEY;
    }

    /**
     * Builds the idle state, the only state declared in this file that takes camera, mode and UI
     * navigation events. The two CAMERA_SWITCH transitions share the event and differ by guard
     * flag. With true, the camera-switch use case is stored and the machine goes to mode change.
     * With false, this idle key's string is recorded as HISTORY_STATE in the history bundle and
     * the machine goes to the cannot-switch state. BACK_SWITCH goes to mode change with no guard.
     */
    @Override
    public CameraState getIdleState(CameraState parentState) {
        // From idle, capture starts only on LONG_PRESS passing the ROI-outer-anywhere guard or on
        // KEY passing the long-press key guard. Both lock focus and exposure before the move (flag
        // true), store the event into the cinemagraph bundle after it, and go to wait-for-memory.
        // A plain shutter click only shows the single-tap toast and has no target.
        // CAMERA_SWITCH_PREVIEW_END also has no target and only copies the event into the mode
        // bundle. Fatal-error and force-close events build the same list: photo reset, LEFT drag
        // direction, normal switch case and mode-switch use case, then mode change.
        return CameraState.builder().state(CINEMAGRAPH_IDLE_KEY).parent(parentState)
                .alwaysCode(new BatterySaverModeRunnable(ShotType.CINEMAGRAPH))
                .transition(CameraTransition.builder().event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY).build())
                .transition(CameraTransition.builder().event(Trigger.Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new SwitchGuardRunnable(true))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH)).build())
                .transition(CameraTransition.builder().event(Trigger.Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CANNOT_SWITCH_KEY)
                        .guard(new SwitchGuardRunnable(false))
                        .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE", CINEMAGRAPH_IDLE_KEY.toString())).build())
                .transition(CameraTransition.builder().event(Trigger.Event.BACK_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.BACK_SWITCH)).build())
                .transition(CameraTransition.builder().event(
                        Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new SwitchGuardRunnable(true))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH)).build())
                .transition(
                        CameraTransition.builder().event(Trigger.Event.LAUNCH_CAMERA_SELECT_UI)
                                .to(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY).build())
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(
                        CameraModeSwitch.getPortraitEntryTransitions(CINEMAGRAPH_IDLE_KEY,
                                Constants.SwitchCase.NORMAL_CASE))
                .transition(
                        CameraModeSwitch.getLandscapeEntryTransitions(CINEMAGRAPH_IDLE_KEY,
                                Constants.SwitchCase.NORMAL_CASE))
                .transition(TopBarStates.getEntryTransitions(CINEMAGRAPH_IDLE_KEY))
                .transitions(Zoom.getEntryTransitions(CINEMAGRAPH_IDLE_KEY))
                .transitions(RoiStates.getEntryTransitions(CINEMAGRAPH_IDLE_KEY))
                .transitions(ExposureStates.getEntryTransitions(CINEMAGRAPH_IDLE_KEY))
                .transition(
                        CameraTransition.builder().event(Trigger.Event.CAMERA_SWITCH_PREVIEW_END)
                                .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE)).build())
                .transition(
                        CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(
                        CameraModeSwitch.getSwitchEntryTransitions())
                .transitions(GalleryStates.getEntryTransitions(CINEMAGRAPH_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .doAfter(new StoreCaptureEventBundleRunnable())
                        .guard(new LongPressGuardRunnable(LongPressGuardRunnable.Type.ROI_OUTER_ANYWHERE))
                        .doBefore(new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CINEMAGRAPH,
                                true))
                        .to(CINEMAGRAPH_WAIT_FOR_MEMORY_KEY).build())
                .transition(CameraTransition.builder().event(
                        Trigger.Event.KEY)
                        .doAfter(new StoreCaptureEventBundleRunnable())
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.LONG_PRESS))
                        .doBefore(new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CINEMAGRAPH,
                                true))
                        .to(CINEMAGRAPH_WAIT_FOR_MEMORY_KEY).build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .doBefore(new SingleTapToastRunnable()).build())
                .transition(CameraTransition.builder().event(Trigger.Event.FATAL_ERROR_CINEMAGRAPH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(
                                new CameraListRunnable.Builder()
                                        .add(new CinemagraphForceCloseRunnable())
                                        .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.LEFT))
                                        .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
                                        .add(new StoreModeUseCaseRunnable(Constants.UseCase.MODE_SWITCH))
                                        .build()
                        )
                        .build()
                )
                .transition(CameraTransition.builder().event(
                        Trigger.Event.FORCE_CLOSE_CINEMAGRAPH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(
                                new CameraListRunnable.Builder()
                                        .add(new CinemagraphForceCloseRunnable())
                                        .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.LEFT))
                                        .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
                                        .add(new StoreModeUseCaseRunnable(Constants.UseCase.MODE_SWITCH))
                                        .build()
                        )
                        .build()
                )
                .build();
        }

    /**
     * Registers the parent and its four child states, and each child is given the same parentState
     * object built here.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        CameraState parentState = getParentState();
        builder.addState(parentState);
        builder.addState(getIdleState(parentState));
        // Capturing is left on force close, which uses the same list as idle, or on LONG_PRESS
        // (unguarded) or a KEY event passing the key-up guard. The last two release the
        // focus/exposure lock (flag false) after the move and go to mask drawing. This is where
        // the lock set when leaving idle through capturing is undone.
        builder.addState(CameraState.builder()
                .parent(parentState)
                .state(CINEMAGRAPH_CAPTURING_KEY)
                .transition(CameraTransition.builder().event(
                        Trigger.Event.FORCE_CLOSE_CINEMAGRAPH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(
                                new CameraListRunnable.Builder()
                                        .add(new CinemagraphForceCloseRunnable())
                                        .add(new StoreSwitchDirectionRunnable(Trigger.DragDirection.LEFT))
                                        .add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
                                        .add(new StoreModeUseCaseRunnable(Constants.UseCase.MODE_SWITCH))
                                        .build()
                        )
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .doAfter(
                                new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CINEMAGRAPH,
                                        false)
                        )
                        .to(CINEMAGRAPH_DRAW_MASK_KEY).build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                        .doAfter(
                                new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CINEMAGRAPH,
                                        false)
                        )
                        .to(CINEMAGRAPH_DRAW_MASK_KEY).build())
                .build());
        // Mask drawing declares only one transition of its own, back to idle on ERROR_CINEMAGRAPH.
        // It makes no lock change because the lock was already released on the way in from
        // capturing.
        builder.addState(
                CameraState.builder()
                        .parent(parentState)
                        .state(CINEMAGRAPH_DRAW_MASK_KEY)
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.ERROR_CINEMAGRAPH)
                                .to(CINEMAGRAPH_IDLE_KEY)
                                .build())
                        .build());
        // WaitForMemoryRunnable is this state's always-code for the cinemagraph shot type.
        // MEMORY_AVAILABLE and CURRENT_MEMORY_NOT_AVAILABLE both proceed to capturing.
        // MEMORY_NOT_AVAILABLE, a long press or a key release return to idle, and the last two
        // show the single-tap toast first. Each of these three routes back to idle releases the
        // focus/exposure lock taken when leaving idle.
        builder.addState(CameraState.builder().parent(parentState)
                .state(CINEMAGRAPH_WAIT_FOR_MEMORY_KEY)
                .alwaysCode(new WaitForMemoryRunnable(ShotType.CINEMAGRAPH))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MEMORY_AVAILABLE)
                        .to(CINEMAGRAPH_CAPTURING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CURRENT_MEMORY_NOT_AVAILABLE)
                        .to(CINEMAGRAPH_CAPTURING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MEMORY_NOT_AVAILABLE)
                        .doAfter(new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CINEMAGRAPH,
                                false))
                        .to(CINEMAGRAPH_IDLE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .doBefore(new SingleTapToastRunnable())
                        .doAfter(new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CINEMAGRAPH,
                                false))
                        .to(CINEMAGRAPH_IDLE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                        .doBefore(new SingleTapToastRunnable())
                        .doAfter(new FocusExposureLockRunnable(FocusExposureLockRunnable.LockType.CINEMAGRAPH,
                                false))
                        .to(CINEMAGRAPH_IDLE_KEY)
                        .build())
                .build());
    }

    // Copies the capture trigger, sensor-relative orientation and key code into the cinemagraph bundle.
    public class StoreCaptureEventBundleRunnable extends CameraRunnable {
        /**
         * Used as the doAfter step of idle's capture transitions. The event object must be a
         * Bundle, otherwise the cast throws ClassCastException. It writes into the cinemagraph
         * bundle held by the context, overwriting CAPTURE_TRIGGER and ORIENTATION on each capture.
         */
        @Override
        public void run(StateKey stateKey, FsmContext context, Object object) {
            super.run(stateKey, context, object);
            Bundle event = (Bundle) object;
            Bundle bundle = context.getBundle(FsmContext.BundleType.CINEMAGRAPH);
            bundle.putSerializable("CAPTURE_TRIGGER", event.getSerializable("CAPTURE_TRIGGER"));
            // The current device orientation is corrected for the active lens facing and sensor
            // mounting angle, so the stored value is relative to the sensor rather than the
            // screen.
            bundle.putInt("ORIENTATION",
                    Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
                            SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
                            SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION)));

            // Bundle.get returns null for an absent key, whereas getInt would return 0. This check
            // therefore keeps a touch-started capture from storing a key code of 0. A KEY_CODE
            // left by an earlier key capture is not removed here.
            if (event.get("KEY_CODE") != null) {
                bundle.putInt("KEY_CODE",
                        event.getInt("KEY_CODE"));
            }
        }
    }

    /**
     * Runs before every fatal-error and force-close transition to mode change. It sets MODE in the
     * mode bundle to photo and the mode-menu setting to MODE_OTHER, so those transitions leave
     * cinemagraph with photo recorded as the mode.
     */
    private static class CinemagraphForceCloseRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext context, Object object) {
            super.run(stateKey, context, object);
            Bundle bundle = context.getBundle(FsmContext.BundleType.MODE);
            bundle.putInt("MODE", SettingsManager.MODE_PHOTO);
            SettingsManager.set(SettingsManager.MODE_MENU,
                    SettingsManager.MODE_OTHER);
        }
    }
}
