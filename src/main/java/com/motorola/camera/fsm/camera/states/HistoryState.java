/*
 * Defines the history state, a pass-through state that sends the FSM back to a state recorded
 * earlier. Other states move here on exit events after storing a HISTORY_STATE entry. With
 * autoTransition set, the state advances on AUTO_ADVANCE through a list of transitions. Each one
 * targets a mode idle, video, pro wheel, settings, smart camera, text, cinemagraph or mode show-UI
 * state, and is guarded by a HistoryGuardRunnable built from that same key. Leaving the state
 * clears the HISTORY bundle.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.PanoStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.states.modes.TextModeStates;
import com.motorola.camera.fsm.camera.states.modes.UltraWidePhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.modes.WideSelfieStates;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.HistoryGuardRunnable;

/**
 * Entry point for history based transitions
 *
 */
public class HistoryState
    implements iCameraState
{
    /**
     * Target for "return to where we were" transitions, such as EXP_COMP_EXIT from the exposure
     * wait state and the fallback GALLERY_CLOSED from the gallery.
     */
    public static final StateKey HISTORY_KEY = new StateKey(StateKey.Key.HISTORY);

    /**
     * Constructor
     */
    public HistoryState()
    {
    }

    /**
     * Configure the state machine.
     *
     * @param builder The builder instance.
     */
    @Override
    public void configure(CameraFsm.Builder builder)
    {
        StateKey defaultState = HISTORY_KEY;

        // Clearing HISTORY on exit discards the recorded state once it has been used, so a later
        // visit cannot act on it again. A state can be restored only if it appears in this list.
        builder.addState(CameraState.builder()
                             .state(defaultState)
                             .exitCode(new ClearBundleRunnable(FsmContext.BundleType.HISTORY))

                             .autoTransition(true)

                             .transition(getHistoryStateTransition(PhotoStates.PHOTO_IDLE_KEY))
                             .transition(
                                 getHistoryStateTransition(ProPhotoStates.PRO_PHOTO_IDLE_KEY))
                             .transition(
                                 getHistoryStateTransition(PanoStates.PANO_IDLE_KEY))
                             .transition(getHistoryStateTransition(WideSelfieStates.LENOVO_SELFIE_IDLE_KEY))
                             .transition(getHistoryStateTransition(
                                             UltraWidePhotoStates.ULTRA_WIDE_PHOTO_IDLE_KEY))
                             .transition(getHistoryStateTransition(VideoStates.VIDEO_IDLE_KEY))
                             .transition(getHistoryStateTransition(VideoStates.VIDEO_CAPTURING_KEY))
                             .transition(getHistoryStateTransition(VideoStates.VIDEO_PAUSED_KEY))

                             // Pro Wheel
                             .transition(getHistoryStateTransition(ProWheelStates.PRO_WHEEL_IDLE_KEY))

                             // SETTINGS
                             .transition(getHistoryStateTransition(SettingsStates.SETTINGS_OPEN_KEY))

                             //SmartCamera
                             .transition(getHistoryStateTransition(
                                 SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY))
                             .transition(getHistoryStateTransition(
                                 SmartCameraStates.SMART_CAMERA_PROCESSING_KEY))

                             // TEXT MODE
                             .transition(getHistoryStateTransition(TextModeStates.TEXT_IDLE_KEY))

                             //CINEMAGRAPH MODE
                             .transition(getHistoryStateTransition(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY))
                             .transition(getHistorySilentStateTransition(CameraModeSwitch.MODE_SHOW_UI_KEY))

                             .build());
    }

    /**
     * Transition for the same key in history state
     */
    private CameraTransition getHistoryStateTransition(StateKey to)
    {
        // The guard and the target come from the same key, so each listed state is reached only
        // when its own history guard accepts it.
        return CameraTransition.builder()
                   .event(Trigger.Event.AUTO_ADVANCE)
                   .to(to)

                   .guard(new HistoryGuardRunnable(to))

                   .build();
    }
    
    /**
     * Same as getHistoryStateTransition, but for a return to the mode show-UI state.
     */
    private CameraTransition getHistorySilentStateTransition(StateKey to)
    {
        // Built with fireChangeEvent(false), so this transition does not fire a state change
        // event.
        return CameraTransition.builder()
                   .event(Trigger.Event.AUTO_ADVANCE)
                   .to(to)
                   .guard(new HistoryGuardRunnable(to))
                   .fireChangeEvent(false) // Do not fire a state change event
                   .build();
    }
}
