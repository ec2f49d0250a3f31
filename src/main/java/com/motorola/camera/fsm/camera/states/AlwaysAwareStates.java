/*
 * Adds one state to the camera FSM: on entering CONNECT_WIFI it runs ConnectWifiRunnable as entry
 * code, and an AUTO_ADVANCE event then takes it to PhotoStates' photo idle state. It has no parent
 * and declares no ERROR or CLOSE_APP transition of its own.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.runnables.ConnectWifiRunnable;

public class AlwaysAwareStates implements iCameraState {
    /**
     * Static key that other state groups use to name this state as a transition target.
     */
    public static final StateKey CONNECT_WIFI_KEY = new StateKey(StateKey.Key.CONNECT_WIFI);

    /**
     * Used for writing always aware states.
     *
     * @param builder receives all states(state builders) to add to the FSM.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        builder.addState(CameraState.builder()
                .state(CONNECT_WIFI_KEY)
                .entryCode(new ConnectWifiRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(PhotoStates.PHOTO_IDLE_KEY)
                        .build())
                .build());
    }
}
