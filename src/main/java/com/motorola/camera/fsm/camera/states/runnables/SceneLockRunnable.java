/*
 * Records its state and context, marks itself running, then asks the scene mode manager to lock
 * the current scene for this context.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.mcfmanagers.SceneModeManager;

public class SceneLockRunnable extends CameraRunnable {
    @Override
    public void run(final StateKey state, final FsmContext fsmContext, final Object data) {

        mFsmContext = fsmContext;
        mState = state;
        mIsRunning = true;

        SceneModeManager.lockCurrentScene(fsmContext);
    }
}
