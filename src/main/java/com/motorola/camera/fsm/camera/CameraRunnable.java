/*
 * Base for code that the FSM runs on a state. Its run records the state key and context it was
 * called with and sets the running flag. Subclasses that override run must call it, or getState
 * and getFsmContext return null. Nothing here clears the running flag.
 */
package com.motorola.camera.fsm.camera;

import com.motorola.camera.fsm.FsmRunnable;

public abstract class CameraRunnable implements
        FsmRunnable<StateKey, FsmContext> {
    protected boolean mIsRunning;
    private FsmContext mFsmContext;
    private StateKey mState;

    @Override
    public void run(StateKey state, FsmContext context, Object data) {
        mFsmContext = context;
        mState = state;
        mIsRunning = true;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public final FsmContext getFsmContext() {
        return mFsmContext;
    }

    public final StateKey getState() {
        return mState;
    }
}
