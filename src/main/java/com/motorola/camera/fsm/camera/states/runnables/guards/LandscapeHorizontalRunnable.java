/*
 * Guard accepting a horizontal drag in landscape, 90 or 270 degrees, only when it starts inside a
 * lazily built static region.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;

public class LandscapeHorizontalRunnable implements GuardedTransitionRunnable<FsmContext> {
    private static final RectF ALLOW_REGION = new RectF();

    @Override
    public boolean canTransition(FsmContext context, Object userObject) {
        Bundle bundle = (Bundle) userObject;
        int direction = bundle.getInt("DIRECTION");
        int orientation = bundle.getInt("ORIENTATION");
        PointF origin = bundle.getParcelable("ORIGIN");

        // Built on first use: left 0, top 48 dp (96 px at density 2.0), right and bottom from the
        // touch keep-out rect; an empty result is rebuilt on each call.
        if (ALLOW_REGION.isEmpty()) {
            float densityValue = 48.0F * CameraApp.getInstance().getResources().getDisplayMetrics().density;

            ALLOW_REGION.set(0.0F,
                    densityValue,
                    CameraApp.getInstance().getTouchKeepOut().right,
                    CameraApp.getInstance().getTouchKeepOut().top);
        }

        // ORIGIN is dereferenced only after orientation and direction match, so a missing origin
        // matters only then.
        return ((orientation == 90 || orientation == 270) && (direction == Trigger.DragDirection.RIGHT.ordinal() ||
                direction == Trigger.DragDirection.LEFT.ordinal()) && ALLOW_REGION.contains(origin.x, origin.y));

    }
}
