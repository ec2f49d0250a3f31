/*
 * Takes the SurfaceHolder passed as trigger data and installs it in the context's SurfaceManager.
 * Data of any other type fails the cast with a ClassCastException.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;

/**
 * Delegate request to set the FsmContext surface.
 */
public class SetSurfaceRunnable extends CameraRunnable {

    @Override
    public void run(StateKey currentState, FsmContext fsmContext, Object data) {
        super.run(currentState, fsmContext, data);

        SurfaceManager.SurfaceHolder surfaceHolder = (SurfaceManager.SurfaceHolder) data;
        fsmContext.getSurfaceManager().setSurface(surfaceHolder);
    }
}
