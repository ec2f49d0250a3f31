/*
 * Asks the scene mode manager to unlock the current scene, without recording state, context or a
 * running flag as the lock runnable does.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.mcfmanagers.SceneModeManager;

public class SceneUnlockRunnable extends CameraRunnable {
    @Override
    public void run(final StateKey state, final FsmContext fsmContext, final Object data) {
        SceneModeManager.unlockCurrentScene(fsmContext);
    }
}
