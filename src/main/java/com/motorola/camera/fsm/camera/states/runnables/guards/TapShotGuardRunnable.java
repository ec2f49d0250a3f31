/*
 * Allows a tap-to-capture transition only when the CAPTURE_ACTION setting holds 0 and the tap's
 * "LOCATION" lies inside the preview rectangle, with the keep-out area not excluded.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.graphics.PointF;
import android.os.Bundle;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsManager;

public class TapShotGuardRunnable extends TapGuardTransitionRunnable {

    @Override
    public boolean canTransition(FsmContext fsmContext, Object event) {
        Bundle extras = (Bundle) event;
        PointF location = extras.getParcelable("LOCATION");

        // Starts as a null check so isTapInPreview is never handed a null point.
        boolean tapInPreview = location != null;

        if (tapInPreview) {
            tapInPreview = isTapInPreview(location, false);
        }

        return SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue() == 0
                && tapInPreview;
    }
}
