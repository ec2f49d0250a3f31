/*
 * Fades the alpha of a list of textures from a start value to an end value over a fixed duration,
 * with optional repeats that replay the same direction or alternate it. startAnimation resets the
 * clock, the pass count and the direction. Each animationUpdate call then derives a fraction from
 * uptime and advances to a new pass once the fraction exceeds 1. It writes the interpolated alpha
 * to every texture and returns false once the fade is finished or canceled. The matrix argument is
 * not read.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class FadeAnimation extends Animation<Texture> {

    private static final String TAG = FadeAnimation.class.getSimpleName();

    private final Animation.RepeatMode mRepeatMode;
    private final int mRepeatCount;
    private int mCurrentCount;
    /**
     * True while a REVERSE pass runs from mEnd back to mStart.
     */
    private boolean mReverseUpdate;

    private long mStartTime;

    private final long mDuration;
    private final float mStart;
    private final float mEnd;
    private final float mDelta;

    public FadeAnimation(AnimationCallback animationCallback, long duration, float start,
                             float end, RepeatMode repeatMode, int repeatCount) {
        super(animationCallback);
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;

        mDuration = duration;

        mStart = start;
        mEnd = end;

        mDelta = mEnd - mStart;

        setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean animationUpdate(float[] matrix) {

        // A cancel snaps every texture to mEnd and reports only onAnimationEnd, with no cancel
        // notification.
        if (mCanceled) {

            for (Texture texture : getTextures()) {

                texture.setAlpha(mEnd);

            }

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        final long currentTime = SystemClock.uptimeMillis();

        // Example: with start 0, end 1 and a 200 ms duration, 50 ms in gives fraction 0.25, so
        // alpha is 0.25 on a forward pass and 0.75 on a reverse pass.
        float fraction = (float)(currentTime - mStartTime) / mDuration;

        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }
        float opacity;

        if (!mReverseUpdate) {

            if (fraction > 1.0f) {
                mCurrentCount++;

                // mCurrentCount counts finished passes, so a repeat count of 0 stops after one
                // pass and 2 stops after three; INFINITE (-1) never stops here.
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    for (Texture texture : getTextures()) {
                        texture.setAlpha(mEnd);
                    }

                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }

                    return false;
                }

                // The new pass starts at this frame's time with fraction 0, so this same call
                // already writes that pass's first alpha below.
                mStartTime = currentTime;
                fraction = 0.0f;

                switch(mRepeatMode) {

                    case RESTART:

                        for (Texture texture : getTextures()) {
                            texture.setAlpha(mEnd);
                        }

                        break;

                    case REVERSE:

                        // Only the next pass runs backwards; the reverse branch flips the flag
                        // back, so REVERSE passes alternate direction.
                        mReverseUpdate = true;

                        break;

                    default:

                        break;
                }

                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationRepeat(this);
                }
            }
        } else {

            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    for (Texture texture : getTextures()) {
                        // A pass that ends while reversing finishes at mStart, the value a reverse
                        // pass runs toward.
                        texture.setAlpha(mStart);
                    }

                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }

                    return false;
                }

                mStartTime = currentTime;
                fraction = 0.0f;

                switch(mRepeatMode) {

                    case REVERSE:

                        mReverseUpdate = false;

                        break;

                    default:

                        break;
                }
            }
        }

        if (mReverseUpdate) {
            opacity =  mEnd - mDelta * mInterpolator.getInterpolation(fraction);
        } else {
            opacity =  mStart + mDelta * mInterpolator.getInterpolation(fraction);
        }

        if (Util.VERBOSE)
            Log.v(TAG, "opacity: " + opacity);

        for (Texture texture : getTextures()) {
            texture.setAlpha(opacity);
        }

        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }

        // Resetting the count, the direction and the cancel flag lets one instance be started
        // again.
        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        mCurrentCount = 0;
        mReverseUpdate = false;
        mCanceled = false;

        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] {texture}, orientation);
    }
}
