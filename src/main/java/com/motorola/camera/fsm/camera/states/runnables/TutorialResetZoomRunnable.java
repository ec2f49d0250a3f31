package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * ZoomSetRunnable subclass that resets the zoom and updates whether the app is in the first
 * mode tutorial.
 *
 */
public class TutorialResetZoomRunnable extends ZoomSetRunnable {
    private boolean mGotoMode;

    public TutorialResetZoomRunnable(boolean gotoMode) {
        mGotoMode = gotoMode;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        // Zoom and crop are reset on every run, including the path that returns before super.run.
        SettingsManager.set(SettingsManager.ZOOM, 1f);
        SettingsManager.set(SettingsManager.ZOOM_CROP_REGION, SettingsManager.SCALAR_CROP_DEFAULT);
        // Only update the first mode tutorial flag when not going to a mode, or when the event
        // reports that we are in the mode tutorial
        if (mGotoMode && (obj == null || !((Bundle) obj).getBoolean("IN_MODE_TUTORIAL"))) {
            // Do nothing
        } else {
            // When not going to a mode, this always clears the flag, whatever the event says.
            CameraApp.getInstance().setInFirstModeTutorial(mGotoMode);
        }
        // Going to a mode, or staying in photo mode, falls through to super.run, which runs after
        // the zoom reset above.
        if (!mGotoMode && !SettingsHelper.isPhotoMode()) {
            // Skip setting the repeating request and report completion directly.
            fsmContext.sendTrigger(new Trigger(Trigger.Event.SET_REPEATING_COMPLETE, getState()));
            return;
        }
        super.run(fromState, fsmContext, obj);
    }
}
