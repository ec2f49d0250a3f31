/*
 * Defines pano mode's parent and idle states. The idle state runs PanoPreviewRequestRunnable as
 * its always-code. On exit it takes the gain-detect surface back out of the repeating preview
 * request and clears PANO_GAIN_DETECT in the mode bundle. A guarded single tap, a key release or a
 * shutter click copies the event into the pano-shot bundle and hands control to the pano-shot
 * wait-for-memory state. The remaining transitions cover camera, back and mode switching,
 * camera-select UI, inactivity, gallery and top bar.
 */
package com.motorola.camera.fsm.camera.states.modes;

import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.runnables.PanoPreviewRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.TapShotGuardRunnable;
import com.motorola.camera.settings.SettingsManager;

public class PanoStates extends AbstractModeStates {

    /**
     * The parent key has no sub-key. The idle key pairs PANO with IDLE, and its string is stored
     * as history when a camera switch is refused.
     */
    public static final StateKey PANO_KEY = new StateKey(StateKey.Key.PANO);
    public static final StateKey PANO_IDLE_KEY = new StateKey(StateKey.Key.PANO, StateKey.Key.IDLE);

    // Removes the gain-detect surface from the preview request when leaving pano idle.
    private static class PanoStopPreviewRequestRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext context, Object object) {
            super.run(stateKey, context, object);
            // The target is removed from the current camera's repeating preview builder kept in
            // the mode setup, so later preview requests built from it stop feeding the gain-detect
            // surface.
            RequestBuilderHelper.removeTarget(context.getSurfaceManager(),
                    SettingsManager.getCurrentCameraId(), context.getModeSetup()
                            .getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST), SurfaceManager.SurfaceType
                    .GAIN_DETECT);

            // The flag is cleared together with the target, so the mode bundle does not report
            // gain detection once the request no longer carries that surface.
            context.getModeSetup().getModeBundle()
                    .putBoolean("PANO_GAIN_DETECT", false);
        }
    }

    @Override
    protected StateKey getParentStateKey() {
        return PANO_KEY;
    }

    @Override
    protected StateKey getIdleStateKey() {
        return PANO_IDLE_KEY;
    }

    @Override
    public CameraState getIdleState(CameraState parentState) {
        // Unlike cinemagraph, a shutter click here starts a shot directly with no guard.
        // SINGLE_TAP_UP needs TapShotGuardRunnable and KEY needs the key-up guard. All three store
        // the event in the pano-shot bundle before moving to the pano-shot wait-for-memory state.
        // The exit code removes the gain-detect target whichever transition leaves this state. The
        // two CAMERA_SWITCH transitions split on the guard flag: true goes to mode change, while
        // false records this idle key as HISTORY_STATE and goes to the cannot-switch state.
        return CameraState.builder()
                .state(getIdleStateKey())
                .parent(parentState)
                .alwaysCode(new PanoPreviewRequestRunnable())
                .exitCode(new PanoStopPreviewRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH)
                        .guard(new SwitchGuardRunnable(true))
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH)).build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CANNOT_SWITCH_KEY)
                        .guard(new SwitchGuardRunnable(false))
                        .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE", PANO_IDLE_KEY.toString())).build())
                .transition(CameraTransition.builder().event(Trigger.Event
                        .MEDIA_CONTROL_SWITCH_CAMERA)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new SwitchGuardRunnable(true))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH)).build())
                .transition(
                        CameraTransition.builder().event(Trigger.Event.LAUNCH_CAMERA_SELECT_UI)
                                .to(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY).build())

                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .to(PanoShotStates.PS_WAIT_FOR_MEMORY_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PANO_SHOT))
                        .guard(new TapShotGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .to(PanoShotStates.PS_WAIT_FOR_MEMORY_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PANO_SHOT))
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .to(PanoShotStates.PS_WAIT_FOR_MEMORY_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PANO_SHOT))
                        .build())
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(CameraModeSwitch.getPortraitEntryTransitions(PANO_IDLE_KEY,
                        Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(PANO_IDLE_KEY,
                        Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())

                .transition(CameraTransition.builder().event(Trigger.Event.BACK_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.BACK_SWITCH)).build())

                .transition(CameraTransition.builder().event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY).build())
                .transitions(GalleryStates.getEntryTransitions(PANO_IDLE_KEY))
                .transition(TopBarStates.getEntryTransitions(PANO_IDLE_KEY)).build();
    }
}
