/*
 * Lets a drag through only outside service mode, video service mode and insta-print launch. The
 * event's ORIENTATION must also be 0 or 180, and its DIRECTION must match the ordinal of LEFT or
 * RIGHT.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;

/**
 * Guard to block horizontal drag that is not the correct orientation for the
 * Portrait Filters Swiper changing filters.
 */
public class PortraitHorizontalGuardRunnable implements GuardedTransitionRunnable <FsmContext> {

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        // These mode checks run before the bundle is read, so in these modes params is never
        // touched.
        if(SettingsHelper.isServiceMode()
                || SettingsHelper.isVideoServiceMode() || SettingsHelper.isInstaPrintLaunch()){
            return false;
        }
        Bundle bundle = (Bundle) params;
        // DIRECTION holds a DragDirection ordinal. Missing keys read as 0, which passes the
        // orientation test and matches whichever direction has ordinal 0.
        int direction = bundle.getInt("DIRECTION");
        int orientation = bundle.getInt("ORIENTATION");
        return ((orientation == 0 || orientation == 180)
                && (direction == Trigger.DragDirection.RIGHT.ordinal()
                || direction == Trigger.DragDirection.LEFT.ordinal()));
    }
}
