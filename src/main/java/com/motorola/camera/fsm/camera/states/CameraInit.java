/*
 * Defines the startup part of the camera FSM: a parent INIT state and three children, one for
 * loading camera characteristics and two for waiting on required or optional permissions. The
 * characteristics child runs its four init runnables as one list. On GET_CHARACTERISTICS_COMPLETE
 * it records the CAMERA_INIT use case and registers the availability callback before entering
 * CameraModeSwitch. Each permission child registers a PermissionsManager callback that turns
 * results into a PERMISSION_RESULTS event; that event moves to Main's reset state and then sends
 * INIT. Some events are only kept as flags in FSM bundles instead of changing state.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.PermissionsManager;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.AddOrRemoveAvailabilityCallbackRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.FiltersInitRunnable;
import com.motorola.camera.fsm.camera.states.runnables.GetCharacteristicsRunnable;
import com.motorola.camera.fsm.camera.states.runnables.McfInitRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;

/**
 * This file documents the camera initialization states.
 */
public class CameraInit implements iCameraState {

    /**
     * Parent of all three init children; its ERROR and CLOSE_APP transitions cover them.
     */
    public static final StateKey INIT_KEY = new StateKey(StateKey.Key.INIT);
    public static final StateKey INIT_PERMISSIONS_KEY = new StateKey(StateKey.Key.INIT, StateKey.Key.PERMISSIONS);
    /**
     * Optional-permission variant of the permission state.
     */
    public static final StateKey INIT_PERMISSIONS_OPT_KEY = new StateKey(StateKey.Key.INIT, StateKey.Key.PERMISSIONS_OPTIONAL);
    public static final StateKey INIT_GET_CHARACTERISTICS_KEY = new StateKey(StateKey.Key.INIT, StateKey.Key.GET_CHARACTERISTICS);

    /**
     * @see iCameraState#configure(CameraFsm.Builder)
     */
    @Override
    public void configure(CameraFsm.Builder builder) {

        final CameraState init = CameraState.builder()
                .state(INIT_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .build();

        builder.addState(init);

        // The four runnables run in the listed order inside one CameraListRunnable, as this
        // state's always code. STATE_CHANGE_LISTENER_REGISTERED and MCF_INIT_COMPLETE have no
        // target and fire no change event: they only set STATE_LISTENER_REGISTERED in the
        // STATE_LISTENER bundle and MCF_INIT in the MODE bundle, and this state clears neither
        // bundle. Because doBefore runs ahead of the move, the use case and availability callback
        // are in place before CameraModeSwitch is entered.
        builder.addState(CameraState.builder()
                .state(INIT_GET_CHARACTERISTICS_KEY)
                .parent(init)
                .alwaysCode(
                        new CameraListRunnable.Builder()
                                .add(new CacheOnResumeRunnable())
                                .add(new GetCharacteristicsRunnable())
                                .add(new McfInitRunnable())
                                .add(new FiltersInitRunnable())
                                .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER, "STATE_LISTENER_REGISTERED", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.GET_CHARACTERISTICS_COMPLETE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(
                                new CameraListRunnable.Builder()
                                        .add(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_INIT))
                                        .add(new AddOrRemoveAvailabilityCallbackRunnable(true))
                                        .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_INIT_COMPLETE)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.MODE, "MCF_INIT", true))
                        .build())
                .build());

        // Required-permission state; the PERMISSIONS bundle is cleared on exit. An INIT received
        // here is accepted only while PermissionsManager still reports missing critical
        // permissions. PERMISSION_RESULTS goes to Main's reset state, and only afterwards is INIT
        // sent, so initialization restarts from reset once the new grants are known.
        builder.addState(CameraState.builder()
                .state(INIT_PERMISSIONS_KEY)
                .parent(init)
                .alwaysCode(new RegisterPermissionListener())
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.PERMISSIONS))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .guard(new ReenterPermissionGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER, "STATE_LISTENER_REGISTERED", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.PERMISSION_RESULTS)
                        .to(Main.RESET_KEY)
                        .doAfter(new SendInitTrigger())
                        .build())
                .build());

        // Same flow as the required state but with no INIT transition. Its exit list first clears
        // the PERMISSIONS bundle and then sets FIRST_TIME_CHECK_LOCATION_PERMISSION to false.
        builder.addState(CameraState.builder()
                .state(INIT_PERMISSIONS_OPT_KEY)
                .parent(init)
                .alwaysCode(new RegisterPermissionListener())
                .exitCode(new CameraListRunnable.Builder()
                        .add(new ClearBundleRunnable(FsmContext.BundleType.PERMISSIONS))
                        .add(new ExitOpticalPermissionRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER, "STATE_LISTENER_REGISTERED", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.PERMISSION_RESULTS)
                        .to(Main.RESET_KEY)
                        .doAfter(new SendInitTrigger())
                        .build())
                .build());

    }

    /**
     * Guard for INIT in the required-permission state: true exactly when PermissionsManager
     * reports that a critical permission is still missing.
     */
    private static class ReenterPermissionGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object transitionData) {
            return PermissionsManager.getInstance().isMissingCriticalPermissions();
        }
    }

    /**
     * Used as the doAfter of PERMISSION_RESULTS, so INIT is sent only after the machine has moved
     * to Main's reset state.
     */
    private static class SendInitTrigger extends CameraRunnable {
        @Override
        public void run(StateKey currentState,
                        FsmContext fsmContext,
                        Object transitionData) {
            super.run(currentState, fsmContext, transitionData);
            fsmContext.sendTrigger(new Trigger(Trigger.Event.INIT));
        }
    }

    /**
     * Always code of both permission states; sets PermissionsManager's callback so that any
     * permission result becomes a PERMISSION_RESULTS trigger.
     */
    private static class RegisterPermissionListener extends CameraRunnable {
        @Override
        public void run(StateKey currentState,
                        FsmContext fsmContext,
                        Object transitionData) {
            super.run(currentState, fsmContext, transitionData);

            // The callback ignores the map it receives and reads the context through
            // getFsmContext() when it fires, which happens after super.run has run.
            PermissionsManager.getInstance().setCallback
                    (map ->
                            getFsmContext().sendTrigger(new Trigger(Trigger.Event.PERMISSION_RESULTS))
                            );
        }
    }

    /**
     * First runnable of the characteristics list; caches the gallery photos version through
     * LaunchGalleryTask before characteristics are loaded.
     */
    private static class CacheOnResumeRunnable extends CameraRunnable {
        @Override
        public void run(StateKey currentState,
                        FsmContext fsmContext,
                        Object transitionData) {

            super.run(currentState, fsmContext, transitionData);
            LaunchGalleryTask.cachePhotosVersion();
        }
    }

    /**
     * Exit step of the optional-permission state only; it writes false whichever transition leaves
     * the state.
     */
    private static class ExitOpticalPermissionRunnable extends CameraRunnable {
        @Override
        public void run(StateKey currentState, FsmContext fsmContext, Object o) {
            super.run(currentState, fsmContext, o);
            SettingsManager.set(SettingsManager.FIRST_TIME_CHECK_LOCATION_PERMISSION, false);
        }
    }
}
