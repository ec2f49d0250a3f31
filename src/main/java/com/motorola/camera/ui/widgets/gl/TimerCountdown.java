/*
 * Draws the large on-screen seconds countdown for the single-shot capture timer and turns the end
 * of that countdown into a TIMER_COMPLETE trigger. Entering the timer capture state registers this
 * object with TimerCountdownManager and starts it, or sends a local broadcast instead when the
 * dual-screen timer is enabled. The first onCountdown tick then schedules a handler message that
 * starts one fade pulse per whole second; the pulse callbacks change the digit and beep, and the
 * pulse end posts the completion message. That message fires the trigger only while
 * mIsTimerRunning is still set, so leaving the timer state or stopping the countdown suppresses
 * it. GL drawing and the callbacks share the text texture under the object's lock.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.countdown.TimerCountdownCallback;
import com.motorola.camera.countdown.TimerCountdownManager;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;
import java.util.Locale;

/**
 * This class renders the timer and helps coordinate the timer animations.
 */
public class TimerCountdown extends iGlComponent implements TimerCountdownCallback {

    private static final String TAG = "TimerCountdown";

    /**
     * MSG_START_ANIMATION carries the whole-second remainder in milliseconds as its obj;
     * MSG_TIMER_COMPLETE ends the countdown. MSG_START_ANIMATION is also the key under which the
     * running pulse is stored in the animation tracker.
     */
    private static final int MSG_START_ANIMATION = 1;
    private static final int MSG_TIMER_COMPLETE = 2;

    private static final float TEXT_SIZE = 72.0f;
    private static final float PULSE_FRACTION = 0.4f;
    private static final int PULSE_DURATION = 1000;

    private static final int TEXT_SHADOW_COLOR = 0x7F000000;

    /**
     * Double beeps are used only in the last two seconds, and only for timers of at least five
     * whole seconds.
     */
    private static final int DOUBLE_BEEP_REMAINING = 2000;
    private static final int DOUBLE_BEEP_TOTAL = 5000;

    /**
     * Set by the first countdown tick and cleared on stop or on leaving the timer state; it gates
     * both restarting the counter and dispatching completion.
     */
    private boolean mIsTimerRunning;
    private TextTexture mCounterText;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Both message kinds are handled here so that pulses start and completion is dispatched on
     * this handler's thread rather than on the countdown manager's callback thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (MSG_START_ANIMATION == message.what) {
                animateCountdown((Integer) message.obj);
            } else if (MSG_TIMER_COMPLETE == message.what && mIsTimerRunning) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.TIMER_COMPLETE));
            }
            return true;
        }
    });


    protected TimerCountdown(iTextureManager textureManager, iRenderer renderer){
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // The placeholder text "0" only sizes the texture; the real digit is set when a pulse
        // starts, and the text stays hidden until then.
        mCounterText = new TextTexture(mRenderer, "0", TEXT_SIZE, Color.WHITE, 0);
        mCounterText.loadTexture();
        mCounterText.setVisibility(false);
        mCounterText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mCounterText.setShadowLayer(2f, 2f, 2f, TEXT_SHADOW_COLOR);

        mCounterText.setDisplayOrientation(mOrientation);
        // Routing through onRotate also applies the pre-rotation, so textures loaded after a
        // rotation still match the current orientation.
        onRotate(mOrientation);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // If the textures were never loaded, mCounterText may be null, so there is nothing to
        // release.
        if (!isTexInitialized()) {
            return;
        }
        mCounterText.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] viewMatrix, float[] texDrawMatrix, float[] layoutMatrix) {
        // Advancing the animation here, before the visibility check, lets the fade callbacks turn
        // the text on or off for this frame; the return value reports whether the counter is
        // visible.
        mAnimationTracker.animationUpdate(viewMatrix);
        return mCounterText.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] ortho, float[] mvp) {
        mCounterText.draw(viewMatrix, mvp);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor(){
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent){
        // A cancel is recorded in the session bundle, and only then is the shared countdown
        // manager stopped; the running flag is cleared in every exit case.
        if(changeEvent.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)){
            Bundle sessionSettings = changeEvent.getContext().getBundle(FsmContext.BundleType.SESSION);
            if(sessionSettings.getBoolean("TIMER_CANCEL")){
                TimerCountdownManager.INSTANCE.stop();
            }
            mIsTimerRunning = false;
        }

        // When the app is closing, the manager is stopped and the text is hidden; a render is
        // requested so that the hidden state actually reaches the screen.
        if(StateHelper.isEnteringAppClosing(changeEvent)){
            TimerCountdownManager.INSTANCE.stop();
            if (mCounterText != null) {
                mCounterText.setVisibility(false);
            }
            mRenderer.requestRenderSurface();
        } else if (changeEvent.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)){
            Bundle singleShotBundle = changeEvent.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
            // A dots-style timer is drawn elsewhere, so this component neither positions text nor
            // registers for ticks.
            if (singleShotBundle.getBoolean("IS_DOTS_TIMER", false)) {
                return;
            }
            final int timerMs =singleShotBundle.getInt("TIMER", 0);

            // The position is computed on every entry because the preview rectangle and top inset
            // can change between shots.
            setLocation();
            TimerCountdownManager.INSTANCE.registerCallback(this);

            // With the dual-screen timer, the count is handed off through a local broadcast
            // instead of the manager, so this component's onCountdown is driven only if something
            // else starts the manager.
            if (!SettingsHelper.isDualScreenTimerEnabled()) {
                TimerCountdownManager.INSTANCE.start(timerMs);
            } else {
                final Intent intent = new Intent("com.motorola.camera2.CLI_CONTENT_ACTION_RECEIVER");
                intent.putExtra("com.motorola.camera2.EXTRA_ACTION", 2);
                intent.putExtra("com.motorola.camera2.EXTRA_CONTENT", 2);
                intent.putExtra("com.motorola.camera2.EXTRA_COUNTDOWN_TIMER", timerMs);
                LocalBroadcastManager.getInstance(CameraApp.getInstance()).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onCountDownFinish() {
        // nothing to do in this function
    }

    @Override
    public void onCountdown(int millisFuture, int initialTime) {
        // Only the first tick is used: it seeds the handler-driven pulses, and later ticks are
        // ignored because each pulse paces itself at PULSE_DURATION.
        if (!mIsTimerRunning) {
            startCounter(millisFuture);
            mIsTimerRunning = true;
        }
    }

    @Override
    public void onCountDownStop() {
        stopCounter();
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        if (mCounterText != null) {
            mCounterText.setDisplayOrientation(orientation);
            mCounterText.setPreRotation(orientation, 0, 0, 1);
        }
    }

    /**
     * Sets the location of the text given the current preview size.
     */
    private synchronized void setLocation(){
        if(!isTexInitialized()){
            return;
        }

        // The text centre is placed half a view height up, minus half the text height, then pushed
        // down below whichever is lower: the preview top or the renderer's top inset. For example,
        // a view height of 2000, a text height of 100, a preview top of 150 and an inset of 80
        // give 1000 - 50 - 150 = 800.
        final float yPos = ((mViewSize.height / 2.0f) - (mCounterText.getLayoutSize().y / 2.0f)) -
                Math.max(CameraApp.getInstance().getPreviewRect().top, mRenderer.getInsetTop());

        mCounterText.setPostTranslation(0.0f, yPos, 0.0f);
    }

    /**
     * Starts the timer, and processes when the first animation should occur.
     * @param delay length of the timer.
     */
    private void startCounter(int delay){
        if (Util.VERBOSE) {
            Log.v(TAG, "timer started (ms): " + delay);
        }
        // The sub-second remainder is waited out first, so each later pulse lands on a whole
        // second. For example, 3500 ms waits 500 ms and then animates 3000. With 700 ms, delay
        // becomes 0, so completion is posted after 700 ms with no pulse.
        int firstDelay = delay % 1000;
        delay -= firstDelay;

        Message msg;
        if (delay >= 1000) {
            msg = mHandler.obtainMessage(MSG_START_ANIMATION, delay);
        } else {
            msg = mHandler.obtainMessage(MSG_TIMER_COMPLETE, delay);
        }

        mHandler.sendMessageDelayed(msg, firstDelay);
    }

    /**
     * Stops the timer, including cancelling any pending animations.
     */
    private synchronized void stopCounter(){
        mIsTimerRunning = false;
        mHandler.removeMessages(MSG_START_ANIMATION);
        // Pending start messages are removed, and the running pulse is cancelled; a completion
        // message that is already queued is neutralised by the cleared flag.
        mAnimationTracker.cancelAnimation(MSG_START_ANIMATION);
    }

    /**
     * Processes a timer update which should have an animation.
     * @param timer The remmaining time for the timer.
     */
    private synchronized void animateCountdown(final int timer){
        // Any previous pulse is cancelled before the new one is registered under the same key, so
        // at most one pulse is tracked.
        mAnimationTracker.cancelAnimation(MSG_START_ANIMATION);
        
        final FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            private int mRemaining = timer;
            private int mTotal = timer;
            
            // The shutter-tone setting is read once, when the pulse is created, and is not re-read
            // between beeps.
            private final boolean playTone = SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();

            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(TimerCountdown.this);
                synchronized (TimerCountdown.this) {
                    // The digit is the remaining whole seconds, and playBeep lowers mRemaining by
                    // 1000 after each display. For 3000, the text shows 3, then 2, then 1.
                    int seconds = mRemaining / 1000;
                    mCounterText.setText(String.format(Locale.getDefault(), "%d", seconds));
                    mCounterText.setVisibility(true);
                }
                playBeep();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (TimerCountdown.this) {
                    mCounterText.setVisibility(false);
                    // Completion is posted as soon as the last pulse ends; the handler still
                    // checks the running flag before dispatching.
                    mHandler.sendEmptyMessage(MSG_TIMER_COMPLETE);
                }
                mRenderer.requestRenderWhenDirty(TimerCountdown.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                synchronized (TimerCountdown.this) {
                    int seconds = mRemaining / 1000;
                    mCounterText.setText(String.format(Locale.getDefault(), "%d", seconds));
                }
                playBeep();
            }

            private void playBeep() {
                if (Util.DEBUG) {
                    Log.d(TAG, String.format("mRemaining:%s, mTotal:%s", mRemaining, mTotal));
                }
                if (playTone) {
                    // For a 5000 ms timer, the digits 5, 4 and 3 beep once and 2 and 1 beep twice.
                    // A 4000 ms timer never double-beeps, because mTotal stays below
                    // DOUBLE_BEEP_TOTAL.
                    SettingSoundPlayer.play(mRemaining <= DOUBLE_BEEP_REMAINING && mTotal >= DOUBLE_BEEP_TOTAL ? SettingSoundPlayer.Sound.BEEP_TWICE : SettingSoundPlayer.Sound.BEEP_ONCE);
                }
                // Update counter for the next call.
                mRemaining -= android.text.format.DateUtils.SECOND_IN_MILLIS;
            }
        }, PULSE_DURATION, 1, 0.3f, Animation.RepeatMode.RESTART, (timer/1000)-1);
        // The last constructor argument is whole seconds minus one (3000 gives 2), which lines up
        // with the start callback plus one repeat for each later digit.
        animation.setInterpolator(new DecelerateInterpolator(PULSE_FRACTION));
        animation.startAnimation(mCounterText, mOrientation);
        mAnimationTracker.addAnimation(animation, MSG_START_ANIMATION);
    }

}
