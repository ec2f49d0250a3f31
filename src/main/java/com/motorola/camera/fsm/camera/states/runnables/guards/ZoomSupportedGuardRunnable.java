/*
 * Lets a zoom transition through only when SettingsHelper reports zoom support and the event
 * Bundle's "ENABLE" flag is true; a missing flag counts as false.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

public class ZoomSupportedGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
    @Override
    public boolean canTransition(FsmContext fsmContext, Object event) {
        Bundle extras = (Bundle) event;
        return SettingsHelper.isZoomSupported() && extras.getBoolean("ENABLE", false);
    }
}
