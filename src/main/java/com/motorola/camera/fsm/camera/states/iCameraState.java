package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;

/**
 * A group of camera states: adds its states, with their transitions, to the FSM being built.
 */
public interface iCameraState {
    void configure(CameraFsm.Builder builder);
}
