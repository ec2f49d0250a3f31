/*
 * Animates a single float between a start and an end value, using the same timing, pass counting
 * and reverse handling as the fade. Each value goes to GeneralAnimationCallback.applyValue instead
 * of to textures, so the caller decides what the number drives. Textures passed to startAnimation
 * are stored, but the update never reads them. All notifications go through the call helpers, and
 * each helper skips a null callback.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class GeneralAnimation extends Animation<Texture> {

    private static final String TAG = GeneralAnimation.class.getSimpleName();

    private final Animation.RepeatMode mRepeatMode;
    private final int mRepeatCount;
    private int mCurrentCount;
    private boolean mReverseUpdate;

    private long mStartTime;

    private final long mDuration;
    private final float mStart;
    private final float mEnd;
    private final float mDelta;

    /**
     * callApplyValue casts mAnimationCallback to GeneralAnimationCallback, so the constructor
     * requires a callback of that type.
     */
    public GeneralAnimation(GeneralAnimationCallback animationCallback,
            long duration, float start, float end,
            RepeatMode repeatMode, int repeatCount) {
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

        // A cancel applies mEnd first, then fires onAnimationCancel and onAnimationEnd, in that
        // order.
        if (mCanceled) {

            callApplyValue(mEnd);

            callAnimationCancel();

            callAnimationEnd();

            return false;
        }

        final long currentTime = SystemClock.uptimeMillis();

        float fraction = (float)(currentTime - mStartTime) / mDuration;

        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }
        float value;

        if (!mReverseUpdate) {

            if (fraction > 1.0f) {
                mCurrentCount++;

                // Trace: start 10, end 20, 100 ms, REVERSE, repeat count 1. After 100 ms the count
                // is 1, which is not above 1, so a reverse pass begins at value 20. After another
                // 100 ms the count is 2, so applyValue(10) runs and the animation ends.
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    callApplyValue(mEnd);

                    callAnimationEnd();

                    return false;
                }

                mStartTime = currentTime;
                fraction = 0.0f;

                switch(mRepeatMode) {

                    case RESTART:

                        callApplyValue(mEnd);

                        break;

                    case REVERSE:

                        mReverseUpdate = true;

                        break;

                    default:

                        break;
                }

                // Fires only when a forward pass finishes; a reverse pass that rolls over does not
                // call it.
                callAnimationRepeat();
            }
        } else {

            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    callApplyValue(mStart);

                    callAnimationEnd();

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

        // Example: with start 10 and end 20, 40% through a pass gives 14 going forward and 16 in
        // reverse.
        if (mReverseUpdate) {
            value =  mEnd - mDelta * mInterpolator.getInterpolation(fraction);
        } else {
            value =  mStart + mDelta * mInterpolator.getInterpolation(fraction);
        }

        if (Util.VERBOSE)
            Log.v(TAG, "mStart:" + mStart + " mEnd:" + mEnd + "value: " + value);

        // Every frame that continues delivers exactly one value through this call.
        callApplyValue(value);

        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }

        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        mCurrentCount = 0;
        mReverseUpdate = false;
        mCanceled = false;

        callAnimationStart();
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] {texture}, orientation);
    }

    protected void callAnimationStart() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    protected void callAnimationEnd() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationEnd(this);
        }
    }

    protected void callAnimationCancel() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationCancel(this);
        }
    }

    protected void callAnimationRepeat() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationRepeat(this);
        }
    }

    protected void callApplyValue(float value) {
        if (mAnimationCallback != null) {
            ((GeneralAnimationCallback)mAnimationCallback).applyValue(this, value);
        }
    }

    public static class GeneralAnimationCallback extends AnimationCallbackAdapter {

        /**
         * Does nothing by default; a subclass overrides it to receive each frame's value.
         */
        public void applyValue(Animation animation, float value) {
            //override this
        }
    }
}
