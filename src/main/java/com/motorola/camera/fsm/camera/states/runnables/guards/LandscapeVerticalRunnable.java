/*
 * Guard accepting a vertical drag while the device is in landscape, with the same three launch
 * modes blocking every drag as in the orientation guard.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;

public class LandscapeVerticalRunnable implements GuardedTransitionRunnable<FsmContext>
{

    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        // filter out drag events in service mode.
        if (SettingsHelper.isServiceMode() || SettingsHelper.isVideoServiceMode()
                || SettingsHelper.isInstaPrintLaunch()) {
            return false;
        }

        // The event must be a non-null Bundle; absent keys read as 0, which the orientation check
        // then rejects.
        Bundle bundle = (Bundle) userObject;
        int direction = bundle.getInt("DIRECTION");
        int orientation = bundle.getInt("ORIENTATION");
        if (!(orientation == 90 || orientation == 270)) {
            return false;
        }
        // Because orientation is already 90 or 270 here, the four clauses together accept any UP
        // or DOWN drag in either landscape orientation.
        return (direction == Trigger.DragDirection.DOWN.ordinal() &&
                orientation == 270) ||
                (direction == Trigger.DragDirection.UP.ordinal() &&
                 orientation == 90) ||
                (direction == Trigger.DragDirection.DOWN.ordinal() &&
                 orientation == 90) ||
                (direction == Trigger.DragDirection.UP.ordinal() &&
                 orientation == 270);
    }
}
