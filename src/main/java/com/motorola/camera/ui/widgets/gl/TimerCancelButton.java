/*
 * Draws a cancel button that appears only while the single-shot capture timer runs. It is centred
 * horizontally at the shutter button's height, and each press produces a CAPTURE_CANCEL trigger.
 */
package com.motorola.camera.ui.widgets.gl;

import android.support.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SingleShotStates;

import java.util.Collection;

public class TimerCancelButton extends Button {
    private static final String TAG = TimerCancelButton.class.getSimpleName();

    public TimerCancelButton(
            iTextureManager textureManager, iRenderer renderer) {

        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {

        // The superclass load runs first, so mButtonTexture exists before resources and position
        // are set on it.
        super.loadTextures();
        setButtonResources(10, 11, 13, -1);
        mButtonTexture.setPostTranslation(getPosition());
        return true;
    }

    // State observer [start]
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(
            ChangeEvent<StateKey, FsmContext> event) {
        if (event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            show();
        } else if (event.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            hide();
            // Leaving the timer state also cancels any touch in progress, so a press started
            // during the countdown can't complete once the timer ends.
            mButtonTexture.cancelTouch();
        }
    }
    // State observer [end]

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        // The shutter's y is read on every call, so this button follows the shutter's current
        // position; x of 0 centres it.
        ShutterButton shutter = (ShutterButton) mTextureManager.getComponent(
                DrawOrder.SHUTTER_BUTTON);
        position.set(0, shutter.getPosition().y, 0);
        return position;
    }

    @Override
    protected Trigger getButtonEvent(long id, long time) {
        // id and time are ignored; every press yields the same cancel trigger.
        return new Trigger(Trigger.Event.CAPTURE_CANCEL);
    }

    @Override
    public void onSurfaceChanged(PreviewSize screenSize, PreviewSize previewSize) {
        super.onSurfaceChanged(screenSize, previewSize);

    }
}
