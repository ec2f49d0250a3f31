package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;

/**
 * Guard to block vertical drag that is not the correct orientation for the
 * Portrait Filters Swiper changing filters and keeps allowed drag events
 * on the preview area.
 */
public class PortraitVerticalGuardRunnable implements GuardedTransitionRunnable <FsmContext> {

    /**
     * Shared by all instances and filled on the first call that finds it empty. After that it is
     * not recomputed, even if the density or the touch keep-out changes.
     */
    private static final RectF ALLOW_REGION = new RectF();

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        if(SettingsHelper.isServiceMode()
                || SettingsHelper.isVideoServiceMode() || SettingsHelper.isInstaPrintLaunch()){
            return false;
        }
        Bundle bundle = (Bundle) params;
        int direction = bundle.getInt("DIRECTION");
        int orientation = bundle.getInt("ORIENTATION");
        PointF origin = (PointF) bundle.getParcelable("ORIGIN");

        // Example: at density 3.0 the app bar is 144 px, so drags may start from y 144 down to the
        // keep-out top. If that top is at or above 144 px, the region stays empty and is rebuilt
        // on every call.
        if (ALLOW_REGION.isEmpty()) {
            // AppBar height in pixels (48dp)
            float appBarHeight = 48 * CameraApp.getInstance()
                    .getResources().getDisplayMetrics().density;
            // Width of allowed area in pixels
            float width = CameraApp.getInstance().getTouchKeepOut().right;
            // Height of allowed area in pixels
            float height = CameraApp.getInstance().getTouchKeepOut().top;
            // Must relate to the same origin coordinates as the "ORIGIN" point of the event
            ALLOW_REGION.set(0, appBarHeight, width, height);
        }
        // ORIGIN is only read once orientation and direction pass, and then it must be present.
        // RectF.contains includes the left and top edges but excludes the right and bottom ones.
        return ((orientation == 0 || orientation == 180)
                && (direction == Trigger.DragDirection.DOWN.ordinal()
                || direction == Trigger.DragDirection.UP.ordinal())
                && ALLOW_REGION.contains(origin.x, origin.y));
    }
}
