/*
 * Posts one fixed toast request to the Notifier each time it runs. The ToastFeature is built once
 * in the constructor, so a given instance always posts the same feature, and the trigger data is
 * ignored. The three constructors differ only in which ToastFeature constructor they call, passing
 * the drawable and mustShow only when they are given.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;

/**
 * Runnable that posts a request to show a toast.
 */
public class ShowToastRunnable extends CameraRunnable {
    private final ToastUIComponent.ToastFeature mToastFeature;

    public ShowToastRunnable(boolean fullWidth, boolean singleLine, int textResId, int drawableResId, boolean mustShow) {
        mToastFeature = new ToastUIComponent.ToastFeature(fullWidth, singleLine, textResId, drawableResId, mustShow);
    }

    public ShowToastRunnable(boolean fullWidth, boolean singleLine, int textResId, int drawableResId) {
        mToastFeature = new ToastUIComponent.ToastFeature(fullWidth, singleLine, textResId, drawableResId);
    }

    public ShowToastRunnable(boolean fullWidth, boolean singleLine, int textResId) {
        mToastFeature = new ToastUIComponent.ToastFeature(fullWidth, singleLine, textResId);
    }

    @Override
    public void run(StateKey currentState, FsmContext fsmContext, Object data) {
        Notifier.getInstance().postNotify(Notifier.TYPE.SHOW_TOAST, mToastFeature);
    }
}
