/*
 * Guard that passes a RIGHT drag, with all of its parent's orientation mapping and launch-mode
 * filters, only while the app is in the first-mode tutorial.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.camera.FsmContext;

public class FirstModeHorizontalGuardRunnable extends DragOrientationGuardRunnable {

    public FirstModeHorizontalGuardRunnable()
    {
        super(ORI.RIGHT);
    }

    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        boolean isAtFirstMode = CameraApp.getInstance().isInFirstModeTutorial();
        return super.canTransition(context, userObject) && isAtFirstMode;
    }
}
