/*
 * Rotates textures in one of two modes, chosen by the constructor. DURATION mode moves an angle
 * from start to end over a fixed time, with the same repeat and reverse handling as the fade. It
 * clears the textures' rotation when a pass restarts or the animation ends. VELOCITY mode ignores
 * the duration and the interpolator and computes a decelerating angle from elapsed milliseconds.
 * It stops when that motion peaks or the angle passes the end value, where it snaps to the end.
 * startAnimation must run before any update, because it sets the clock and resets the pass and
 * peak state.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class RotateAnimation extends Animation<Texture> {

    private static final String TAG = RotateAnimation.class.getSimpleName();

    protected final Animation.RepeatMode mRepeatMode;
    protected final int mRepeatCount;
    protected int mCurrentCount;
    protected boolean mReverseUpdate;

    protected long mStartTime;

    protected long mDuration;
    protected float mStart;
    protected float mEnd;
    protected float mDelta;

    /**
     * These are velocity-mode inputs: an angle per elapsed millisecond, and a coefficient applied
     * to elapsed squared. Duration mode sets both to 0.
     */
    protected final float mVelocity;
    protected final float mDrag;
    /**
     * Holds the largest magnitude reached so far in velocity mode; startAnimation resets it to 0.
     */
    protected float mPeakValue;

    protected final Type mType;

    public RotateAnimation(AnimationCallback animationCallback,
            long duration, float start, float end,
            RepeatMode repeatMode, int repeatCount) {

        super(animationCallback);

        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;

        mDuration = duration;

        mStart = start;
        mEnd = end;

        mDelta = mEnd - mStart;

        mVelocity = 0;
        mDrag = 0;

        mType = Type.DURATION;

        setInterpolator(new LinearInterpolator());
    }

    public RotateAnimation(AnimationCallback animationCallback,
            float start, float end,
            float velocity, float drag) {

        super(animationCallback);

        // Velocity mode is one pass with no repeats; mDuration and mDelta stay 0 because this mode
        // never reads them.
        mRepeatMode = RepeatMode.RESTART;
        mRepeatCount = 0;

        mStart = start;
        mEnd = end;

        mDuration = 0;
        mDelta = 0;

        mVelocity = velocity;
        mDrag = drag;

        mType = Type.VELOCITY;

        setInterpolator(new LinearInterpolator());

        if (Util.VERBOSE) {
            Log.v(TAG, "start: " + mStart + ", end: " + mEnd + ", velocity: " + mVelocity);
        }
    }

    @Override
    public boolean animationUpdate(float[] matrix) {

        if (Type.DURATION == mType) {
            return animationUpdateDuration(matrix);
        } else if (Type.VELOCITY == mType) {
            return animationUpdateVelocity(matrix);
        }

        // Each constructor sets the final mType to one of the two values above, so this line is
        // not reached.
        return false;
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
        mPeakValue = 0;

        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] {texture}, orientation);
    }

    private boolean animationUpdateDuration(float[] matrix) {

        // Cancelling in duration mode clears the rotation on every texture before reporting the
        // end.
        if (mCanceled) {

            for (Texture texture : getTextures()) {

                texture.clearRotation();

            }

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        final long currentTime = SystemClock.uptimeMillis();

        float fraction = (float)(currentTime - mStartTime) / mDuration;

        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }

        float rotation;

        if (!mReverseUpdate) {

            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    for (Texture texture : getTextures()) {
                        texture.clearRotation();
                    }

                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }

                    return false;
                }

                mStartTime = currentTime;
                fraction = 0.0f;

                switch(mRepeatMode) {
                    case RESTART:

                        for (Texture texture : getTextures()) {
                            texture.clearRotation();
                        }

                        break;

                    case REVERSE:

                        mReverseUpdate = true;

                        break;
                    default:
                        break;
                }

                // Unlike the fade, both directions report onAnimationRepeat when a pass rolls
                // over.
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationRepeat(this);
                }
            }

        } else {
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    for (Texture texture : getTextures()) {
                        texture.clearRotation();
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

                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationRepeat(this);
                }
            }
        }

        // Example: with start 0, end 180 and 25% through a pass, the angle is 45 going forward and
        // 135 in reverse.
        if (mReverseUpdate) {
            rotation =  mEnd - mDelta * mInterpolator.getInterpolation(fraction);
        } else {
            rotation =  mStart + mDelta * mInterpolator.getInterpolation(fraction);
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "rotation: " + rotation);
        }

        for (Texture texture : getTextures()) {

            // Duration mode passes the trailing (0, 0, 1); velocity mode below passes (0, 0, -1).
            texture.setPreRotation(rotation, 0, 0, 1);

        }

        return true;
    }

    private boolean animationUpdateVelocity(float[] matrix) {

        // A cancel in velocity mode leaves the textures at their last angle, because this branch
        // never clears them.
        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        final long elapsed = SystemClock.uptimeMillis() - mStartTime;

        // Example: velocity 0.5 and drag 0.0005 give 50 - 5 = 45 at 100 ms. Growth stops at 500 ms
        // with 250 - 125 = 125, and the value falls after that. With drag 0 the angle grows
        // linearly and never peaks.
        float rotation = Math.abs(mVelocity) * elapsed - (elapsed * elapsed * mDrag);

        // The check runs before the sign is applied, so it compares magnitudes; the animation ends
        // at the peak whichever way the velocity points.
        if (mPeakValue > rotation) {
            if (Util.VERBOSE) {
                Log.v(TAG, "peak reached: " + rotation);
            }
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }
        mPeakValue = rotation;

        /* Apply the velocity sign */
        rotation *= Math.signum(mVelocity);

        if (Util.VERBOSE) {
            Log.v(TAG, "rotation: " + rotation);
        }

        /* Check if it reached the end of the rotation */
        if (((mStart < mEnd) && (mStart + rotation > mEnd))
                 || ((mStart > mEnd) && (mStart + rotation < mEnd))
                 || (mStart == mEnd)) {

            if (Util.VERBOSE) {
                Log.v(TAG, "End reached, setting rotation: " + mEnd);
            }

            // Example: with start 0 and end 90, the first frame whose offset exceeds 90 is drawn
            // at exactly 90. Equal start and end values finish on the first frame. If the
            // velocity's sign points away from mEnd, the angle never crosses it, and only the peak
            // ends the animation.
            for (Texture texture : getTextures()) {

                texture.setPreRotation(mEnd, 0, 0, -1);

            }

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }

            return false;
        }

        for (Texture texture : getTextures()) {

            // The angle is measured from mStart rather than added to the last frame, so a skipped
            // frame does not shift the result.
            texture.setPreRotation(mStart + rotation, 0, 0, -1);

        }

        return true;
    }

}
