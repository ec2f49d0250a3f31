/*
 * Guard over a drag event's raw direction: the no-argument form accepts any LEFT or RIGHT drag,
 * while the boolean form accepts RIGHT when built with true and anything but RIGHT when built with
 * false.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;

public class HorizontalDragGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    private final boolean mDragHorizontal;
    private final boolean mDragRight;
    
    public HorizontalDragGuardRunnable(boolean dragRight) {
        mDragRight = dragRight;
        mDragHorizontal = false;
    }
    
    public HorizontalDragGuardRunnable() {
        mDragRight = false;
        mDragHorizontal = true;
    }

    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        // The event must be a non-null Bundle, or the cast or getInt call throws.
        Bundle bundle = (Bundle) userObject;
        int direction = bundle.getInt("DIRECTION");
        if( mDragHorizontal ){
            return (direction == Trigger.DragDirection.RIGHT.ordinal() ||
                    direction == Trigger.DragDirection.LEFT.ordinal());
        }
        else{
            return mDragRight == (direction == Trigger.DragDirection.RIGHT.ordinal());
        }
    }
}
