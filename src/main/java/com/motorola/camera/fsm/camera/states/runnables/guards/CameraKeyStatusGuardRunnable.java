/*
 * Guard matching the pressed state of both keys, read from a context bundle chosen at
 * construction, against two expected flags.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * Guard to check if the camera and focus keys are pressed or not when the trigger occurs.
 */
public class CameraKeyStatusGuardRunnable implements GuardedTransitionRunnable <FsmContext>
{
    private boolean mCameraShouldBePressed;
    private boolean mFocusShouldBePressed;
    private FsmContext.BundleType mBundleType;
    
    public CameraKeyStatusGuardRunnable(boolean cameraShouldBePressed, boolean focusShouldBePressed, FsmContext.BundleType type) {
        mFocusShouldBePressed = focusShouldBePressed;
        mCameraShouldBePressed = cameraShouldBePressed;
        mBundleType = type;
    }
    
    @Override
    public boolean canTransition(FsmContext context, Object userObject)
    {
        Bundle bundle = context.getBundle(mBundleType);
        // getBoolean defaults to false, so a key absent from the bundle counts as not pressed.
        boolean focusKeyPressed = bundle.getBoolean("FOCUS_KEY_PRESSED");
        boolean cameraKeyPressed = bundle.getBoolean("CAMERA_KEY_PRESSED");
        
        // Example: built with (true, false), it passes with camera down and focus up, and fails if
        // focus is also down.
        if (mCameraShouldBePressed == cameraKeyPressed && mFocusShouldBePressed == focusKeyPressed) {
            return true;
        }
        
        return false;
    }

}
