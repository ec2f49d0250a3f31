/*
 * Writes false to both FIRST_TIME_USE and FIRST_TIME_USE_MODE_DRAG in one run, whatever their
 * current values. Running it again has no further effect.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.settings.SettingsManager;

/**
 * A runnable that ends the first-time-use intro.
 */
public class CancelFirstIntroRunnable extends CameraRunnable {

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        super.run(state, context, eventData);

        // Both flags are cleared together, so the two intro settings cannot be left disagreeing.
        SettingsManager.set(SettingsManager.FIRST_TIME_USE, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_MODE_DRAG, false);
    }
}
