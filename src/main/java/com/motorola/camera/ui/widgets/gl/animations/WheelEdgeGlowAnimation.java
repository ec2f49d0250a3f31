/*
 * Drives a glow's alpha through a small state machine. Pulls raise and hold the alpha, a release
 * or the end of a pull fades it to zero, and an absorbed fling flashes it before it recedes.
 * onPull, onRelease and onAbsorb set the state, a start time, a duration and the start and finish
 * alphas. Each animationUpdate call interpolates between those alphas, advances the state when the
 * current phase ends, and applies the alpha to every texture. startAnimation only supplies the
 * textures, so frames keep going only after one of the on* methods has left the state non-idle.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.util.Log;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class WheelEdgeGlowAnimation extends Animation<Texture> {
    private static final String TAG = WheelEdgeGlowAnimation.class.getSimpleName();

    private static final float MAX_ALPHA = 1.f;

    private static final float PULL_DISTANCE_ALPHA_GLOW_FACTOR = 1.1f;

    private final static int MIN_VELOCITY = 100;

    private static final int VELOCITY_GLOW_FACTOR = 16;

    private static final int PULL_TIME = 167;

    private static final int PULL_DECAY_TIME = 1000;

    private static final int RECEDE_TIME = 1000;

    private final static int STATE_IDLE = 0;
    private final static int STATE_PULL = 1;
    private final static int STATE_ABSORB = 2;
    private final static int STATE_RECEDE = 3;
    private final static int STATE_PULL_DECAY = 4;

    private static final float EPSILON = 0.001f;

    /**
     * Stays IDLE until onPull or onAbsorb; animationUpdate returns true until the state comes back
     * here.
     */
    private int mState = STATE_IDLE;

    private final Interpolator mInterpolator;

    private float mGlowAlpha;
    private float mGlowAlphaStart;
    private float mGlowAlphaFinish;

    /**
     * Phase length in milliseconds, stored as a float so the fractional durations from onAbsorb
     * are kept.
     */
    private float mDuration;

    private long mStartTime;

    public WheelEdgeGlowAnimation(AnimationCallback animationCallback) {
        super(animationCallback);

        mInterpolator = new DecelerateInterpolator();
    }

    public boolean isFinished() {
        return mState == STATE_IDLE;
    }

    public void finish() {
        mState = STATE_IDLE;
    }

    public void onPull(float deltaDistance) {
        final long now = AnimationUtils.currentAnimationTimeMillis();
        mState = STATE_PULL;
        mStartTime = now;
        mDuration = PULL_TIME;

        // Example: alpha 0.2 and a pull of -0.3 give 0.2 + 0.33 = 0.53, capped at MAX_ALPHA.
        final float newGlowAlpha = mGlowAlpha
                + (Math.abs(deltaDistance) * PULL_DISTANCE_ALPHA_GLOW_FACTOR);
        mGlowAlphaStart = mGlowAlpha = Math.min(MAX_ALPHA, newGlowAlpha);
        // Start and finish are equal, so the alpha holds steady for PULL_TIME and then decays.
        mGlowAlphaFinish = mGlowAlpha;
    }

    public void onRelease() {
        // Releases in other states, such as during an absorb, are ignored and let that phase run
        // out.
        if (mState == STATE_PULL || mState == STATE_PULL_DECAY) {
            mState = STATE_RECEDE;
            mGlowAlphaStart = mGlowAlpha;
            mGlowAlphaFinish = 0.f;

            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mDuration = RECEDE_TIME;
        }
    }

    public void onAbsorb(int velocity) {
        mState = STATE_ABSORB;
        // The sign is dropped and slow flings are raised to MIN_VELOCITY, so velocity is at least
        // 100.
        velocity = Math.max(MIN_VELOCITY, Math.abs(velocity));

        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        // Example: velocity 1000 gives 0.1 + 30 = 30.1 ms.
        mDuration = 0.1f + (velocity * 0.03f);

        // The glow depends more on the velocity, and therefore starts out
        // nearly invisible.
        mGlowAlphaStart = 0.5f;
        // Finish is never below 0.5. Velocity 1000 gives 0.16, raised to 0.5; 5000 gives 0.8; 6250
        // and above reach 1.
        mGlowAlphaFinish = Math.max(mGlowAlphaStart, Math
                .min(velocity * VELOCITY_GLOW_FACTOR * .00001f, MAX_ALPHA));
    }

    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        update();
        if (Util.VERBOSE) Log.v(TAG, "Setting glow state: " + mState + ", alpha: " + mGlowAlpha);

        for (Texture t : getTextures()) {
            t.setAlpha(mGlowAlpha);
        }

        // Returns true while any phase is active, so the caller keeps requesting frames.
        return mState != STATE_IDLE;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        // Does not change the state; the glow only becomes visible through the on* methods.
        setTextures(textures);
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        setTextures(new Texture[] {texture});
    }

    @Override
    public void cancelAnimation() {
        super.cancelAnimation();
        // Forcing IDLE makes the next animationUpdate return false.
        finish();
    }

    private void update() {
        final long time = AnimationUtils.currentAnimationTimeMillis();

        // Clamped at 1 so the alpha never passes the finish value when a frame arrives late.
        final float t = Math.min((time - mStartTime) / mDuration, 1.f);

        final float interp = mInterpolator.getInterpolation(t);

        mGlowAlpha = mGlowAlphaStart + ((mGlowAlphaFinish - mGlowAlphaStart) * interp);

        // The small epsilon tolerates float rounding near the end of a phase.
        if (t >= 1.f - EPSILON) {
            switch (mState) {
                case STATE_ABSORB:
                    mState = STATE_RECEDE;
                    mStartTime = AnimationUtils.currentAnimationTimeMillis();
                    mDuration = RECEDE_TIME;

                    mGlowAlphaStart = mGlowAlpha;
                    mGlowAlphaFinish = 0.f;
                    break;
                case STATE_PULL:
                    mState = STATE_PULL_DECAY;
                    mStartTime = AnimationUtils.currentAnimationTimeMillis();
                    mDuration = PULL_DECAY_TIME;

                    mGlowAlphaStart = mGlowAlpha;
                    mGlowAlphaFinish = 0.f;
                    break;
                case STATE_PULL_DECAY:
                    // Only the state changes here, so the next frame still sees t at 1 and moves
                    // on to IDLE, with the alpha staying at 0.
                    mState = STATE_RECEDE;
                    break;
                case STATE_RECEDE:
                    mState = STATE_IDLE;
                    break;
            }
        }
    }
}
