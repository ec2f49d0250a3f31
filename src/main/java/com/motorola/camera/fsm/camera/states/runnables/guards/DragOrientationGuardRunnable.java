/*
 * Guard that recognises a drag in one screen-relative direction by mapping the raw drag direction
 * through the device orientation. The event Bundle carries a direction ordinal and an orientation
 * in degrees; the launch modes checked first block every drag.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;

public class DragOrientationGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    public static enum ORI {
        LEFT, RIGHT, UP, DOWN
    };

    private ORI mOrientation;

    public DragOrientationGuardRunnable(ORI orientation) {
        mOrientation = orientation;
    }

    @Override
    public boolean canTransition(FsmContext context, Object userObject) {

        // don't enter drag transitions in service mode.
        if (SettingsHelper.isServiceMode() || SettingsHelper.isVideoServiceMode()
                || SettingsHelper.isInstaPrintLaunch()) {
            return false;
        }

        // Drag data must come as a Bundle; any other or null event fails the guard.
        if( !(userObject instanceof Bundle) ) {
            return false;
        }

        Bundle bundle = (Bundle) userObject;
        // Absent keys read as 0, so a missing ORIENTATION counts as 0 degrees. Direction is
        // matched against DragDirection ordinals, so senders must store ordinals.
        int direction = bundle.getInt("DIRECTION");
        int orientation = bundle.getInt("ORIENTATION");
        // At 0 degrees the raw direction is accepted as is, at 180 it is reversed, and at 90 and
        // 270 it is rotated a quarter turn in opposite senses. Example: at orientation 90 a raw
        // DOWN drag matches LEFT, and at 270 a raw UP drag does. Any orientation other than 0, 90,
        // 180 or 270 matches no case.
        switch(mOrientation) {
            case LEFT:
                return ((orientation == 0 && direction == Trigger.DragDirection.LEFT.ordinal()) ||
                        (orientation == 180 && direction == Trigger.DragDirection.RIGHT.ordinal()) ||
                        (orientation == 90 && direction == Trigger.DragDirection.DOWN.ordinal()) ||
                        (orientation == 270 && direction == Trigger.DragDirection.UP.ordinal()));
            case RIGHT:
                return ((orientation == 0 && direction == Trigger.DragDirection.RIGHT.ordinal()) ||
                        (orientation == 180 && direction == Trigger.DragDirection.LEFT.ordinal()) ||
                        (orientation == 90 && direction == Trigger.DragDirection.UP.ordinal()) ||
                        (orientation == 270 && direction == Trigger.DragDirection.DOWN.ordinal()));
            case UP:
                return ((orientation == 0 && direction == Trigger.DragDirection.UP.ordinal()) ||
                        (orientation == 180 && direction == Trigger.DragDirection.DOWN.ordinal()) ||
                        (orientation == 90 && direction == Trigger.DragDirection.LEFT.ordinal()) ||
                        (orientation == 270 && direction == Trigger.DragDirection.RIGHT.ordinal()));
            case DOWN:
                return ((orientation == 0 && direction == Trigger.DragDirection.DOWN.ordinal()) ||
                        (orientation == 180 && direction == Trigger.DragDirection.UP.ordinal()) ||
                        (orientation == 90 && direction == Trigger.DragDirection.RIGHT.ordinal()) ||
                        (orientation == 270 && direction == Trigger.DragDirection.LEFT.ordinal()));
            default:
                return false;
        }
    }
}
