/*
 * Shows a cancel button during the single-shot capture timer, except for the DOTS timer. Entering
 * the timer state records the delay, registers for countdown ticks and shows the texture; leaving
 * hides it and zeroes the delay. Countdown callbacks start the button's countdown on the tick
 * equal to the delay and stop it on a countdown stop.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.countdown.TimerCountdownCallback;
import com.motorola.camera.countdown.TimerCountdownManager;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.textures.TimerCancelTexture;

import java.util.Collection;

public class TimerCancelComponent extends iGlComponent implements TimerCountdownCallback {
    private static final String TAG = TimerCancelComponent.class.getSimpleName();

    /**
     * In density-independent units; getPosition multiplies it by the surface density.
     */
    private static final float CANCEL_TIMER_PADDING = 8.0f;

    private TimerCancelTexture mTimerCancelTexture;
    /**
     * Zero outside the timer state; onCountdown compares incoming ticks against it.
     */
    private int mDelay;

    public TimerCancelComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // The texture is created in the constructor rather than in loadTextures, so onRotate and
        // getPosition can use it before loading.
        mTimerCancelTexture = new TimerCancelTexture(textureManager, renderer, this);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {
        mTimerCancelTexture.loadTexture();
        // It starts hidden; only entering the timer state makes it visible.
        mTimerCancelTexture.setVisibility(false);
        mTimerCancelTexture.setPostTranslation(getPosition());
        return true;
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized())
            return;

        mTimerCancelTexture.unloadTexture();
    }

    @Override
    public synchronized void onDraw(float[] view, float[] model, float[] projection) {
        mTimerCancelTexture.draw(view, projection);
    }

    @Override
    public synchronized boolean onPreDraw(float[] view, float[] model, float[] projection) {
        mTimerCancelTexture.onPreDraw(view, projection);
        return mTimerCancelTexture.mVisible;
    }

    @Override
    public void onRotate(int rotation) {
        super.onRotate(rotation);
        mTimerCancelTexture.setDisplayOrientation(rotation);
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // nop
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        // On a CLI display the button sits above the bottom edge. For example, a height of 800, a
        // layout height of 100 and a density of 2 give -400 + 50 + 16 = -334.
        if(SettingsHelper.isCurrentDisplayCli()){
            position.set(
                    0,
                    -mViewSize.height/2.0f + mTimerCancelTexture.getLayoutSize().y/2.0f +
                            CANCEL_TIMER_PADDING * mRenderer.getSurfaceDensity(),
                    0
            );
        } else {
            // Otherwise the button is placed at the shutter button's vertical position, taken from
            // the texture manager's SHUTTER_BUTTON component.
            ShutterButton shutterButton =
                    (ShutterButton) mTextureManager.getComponent(DrawOrder.SHUTTER_BUTTON);
            position.set(0, shutterButton.getPosition().y, 0);
        }
        return position;
    }

    @Override
    public boolean onUiEvent(MotionEvent e) {
        if(!isTexInitialized())
            return false;

        return mTimerCancelTexture.onUiEvent(e);
    }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)){
            Bundle b = event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
            // Returning here skips the delay, the callback registration and the visibility change,
            // so the button stays hidden.
            if (b.getBoolean("IS_DOTS_TIMER", false)){
                // No cancel button for the DOTS timer
                return;
            }
            mDelay = b.getInt("TIMER", 0);
            TimerCountdownManager.INSTANCE.registerCallback(this);
            mTimerCancelTexture.setVisibility(true);
        } else if(event.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)){
            mTimerCancelTexture.setVisibility(false);
            mDelay = 0;
        }
    }

    @Override
    public void onCountdown(int ticks, int lastTick) {
        // Only the tick equal to the full delay starts the countdown. With a delay of 3 it starts
        // when ticks is 3, and ticks of 2 and 1 are ignored.
        if (ticks == mDelay) {
            mTimerCancelTexture.startCountdown(ticks);
        }
    }

    @Override
    public void onCountDownFinish() {
        // nop
    }

    @Override
    public void onCountDownStop() {
        // Stops the countdown on the texture but leaves visibility to stateChanged.
        mTimerCancelTexture.stopCountdown();
    }
}
