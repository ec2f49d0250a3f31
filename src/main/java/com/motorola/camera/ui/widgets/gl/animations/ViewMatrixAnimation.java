/*
 * Animates the camera view matrix by translating it from a start point toward an end point,
 * writing the result into the matrix array passed to each animationUpdate call. One constructor
 * times the move by a duration, with optional restart or reverse repeats. The other moves at a
 * fixed speed per millisecond and stops once the end point is reached, with no repeats.
 * animationUpdate dispatches on the type fixed at construction, and startAnimation must run first
 * to set the start time and reset the repeat count and direction. Textures given to startAnimation
 * are not stored; each frame starts from CameraPreview.getViewMatrixOrigin and adds the current
 * translation.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.CameraPreview;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * An animation that translates the view matrix.
 *
 * The animation can be set to translate either using duration or velocity.
 *
 */
public class ViewMatrixAnimation extends Animation<Texture> {

    private static final String TAG = ViewMatrixAnimation.class.getSimpleName();

    /**
     * Distance per millisecond; 0 in duration mode.
     */
    private final float mVelocity;

    /**
     * Length of one pass in milliseconds; 0 in velocity mode, where it is not read.
     */
    private final long mDuration;

    private final Vector3F mStart;

    private final Vector3F mEnd;

    private final float mDistance;
    private final Vector3F mDirection;

    /**
     * DURATION or VELOCITY, set by whichever constructor ran; it picks the update path.
     */
    private Type mType;

    private final RepeatMode mRepeatMode;

    /**
     * Extra passes after the first, with -1 meaning forever; always 0 in velocity mode.
     */
    private final int mRepeatCount;
    private int mCurrentCount;

    private long mStartTime;
    private int mOrientation;
    /**
     * True during REVERSE-mode passes that run from mEnd back to mStart.
     */
    private boolean mReverseUpdate;

    /**
     * Construct a new animation using a start and end vector, duration, and a
     * repeat mode.
     *
     * @param duration The duration in ms.
     */
    public ViewMatrixAnimation(AnimationCallback animationCallback,
            long duration,
            Vector3F start,
            Vector3F end,
            RepeatMode repeatMode,
            int repeatCount) {
        super(animationCallback);

        mDuration = duration;

        mStart = start;
        mEnd = end;
        mDistance = mStart.distance(mEnd);
        mVelocity = 0.0f;

        // Determine direction
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();
        mType = Type.DURATION;

        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        setInterpolator(new LinearInterpolator());
    }

    /**
     * Constructor using velocity.
     *
     * @param velocity The distance per ms.
     */
    public ViewMatrixAnimation(AnimationCallback animationCallback,
            float velocity,
            Vector3F start,
            Vector3F end) {
        super(animationCallback);

        mVelocity = velocity;

        mStart = start;
        mEnd = end;
        mDistance = mStart.distance(mEnd);

        // Determine direction
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();
        mType = Type.VELOCITY;
        // Velocity mode ends on distance traveled rather than on elapsed duration.
        mDuration = 0;

        // Animation does only one cycle when using velocity
        mRepeatMode = RepeatMode.RESTART;
        mRepeatCount = 0;

        if (Util.VERBOSE) {
            Log.v(TAG, "mStart: " + mStart + ", mEnd: " + mEnd
                + ", mDirection: " + mDirection);
            Log.v(TAG, "Distance: " + mDistance + ", mVelocity: " + mVelocity);
        }

        // The velocity path never reads this interpolator; only duration mode does.
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        if (Type.DURATION == mType) {
            return animationUpdateDuration(viewMatrix);
        } else if (Type.VELOCITY == mType) {
            return animationUpdateVelocity(viewMatrix);
        }
        return false;
    }

    /**
     * @return true if there is more frames to process
     */
    private boolean animationUpdateDuration(float[] viewMatrix) {
        // Unlike a normal finish, cancellation fires only onAnimationEnd and leaves the matrix
        // untouched this frame.
        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        long time = SystemClock.uptimeMillis();

        // Elapsed share of the pass; 0.5 means half of mDuration has passed since the pass began.
        float fraction = ((float) (time - mStartTime)) / mDuration;

        if (Util.VERBOSE) Log.v(TAG, "fraction update: " + fraction);

        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                // Handle repeat; a repeat count of -1 repeats forever
                mCurrentCount++;
                // Total passes equal mRepeatCount plus one. The ending frame returns before
                // touching viewMatrix, so the last written matrix is the previous frame's.
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                } else {
                    // Overrun time is dropped, and the new pass restarts at fraction 0 from this
                    // frame. No repeat callback is fired here.
                    mStartTime = time;
                    fraction = 0.0f;

                    switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = true;
                        break;
                    default:
                        break;
                    }
                }
            }
        } else {
            if (fraction > 1.0f) {
                // Handle repeat; a repeat count of -1 repeats forever
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                } else {
                    mStartTime = time;
                    fraction = 0.0f;

                    switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = false;
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // Reverse passes feed in 1 - fraction, with the position always measured from mStart. With
        // start 0, end 10 along x and fraction 0.3, the position is 3 going forward and 7 in
        // reverse.
        float translate = mInterpolator.getInterpolation(mReverseUpdate ? 1.0f - fraction : fraction);
        translate *= mDistance;

        Vector3F offset = new Vector3F(mDirection);

        offset.multiply(translate);

        // The position is measured from mStart along mDirection.
        Vector3F currentTranslate = new Vector3F(mStart);
        currentTranslate.add(offset);

        // Each frame rebuilds from the origin matrix, so translations never accumulate across
        // frames.
        float[] newViewMatrix = CameraPreview.getViewMatrixOrigin();
        Texture.translate(newViewMatrix, currentTranslate.x, currentTranslate.y, currentTranslate.z);

        // The caller's array is overwritten in place and must be at least as long as the origin
        // matrix.
        System.arraycopy(newViewMatrix, 0, viewMatrix, 0, newViewMatrix.length);

        return true;
    }

    /**
     * @return true if there is more frames to process
     */
    private boolean animationUpdateVelocity(float[] viewMatrix) {
        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        // Position is recomputed from total elapsed time rather than stepped per frame, so a late
        // frame jumps ahead instead of slowing the move.
        long timeDiff = SystemClock.uptimeMillis() - mStartTime;

        boolean more = true;

        Vector3F currentTranslate = new Vector3F(mStart);

        Vector3F offset = new Vector3F(mDirection);

        offset.multiply(mVelocity);
        offset.multiply(timeDiff);

        currentTranslate.add(offset);

        // Example: start (0,0,0), end (0,5,0), velocity 0.01. After 200 ms traveled is 2 and the
        // animation continues; at 500 ms traveled reaches 5.
        float traveled = mStart.distance(currentTranslate);

        if (traveled >= mDistance) {
            more = false;
            // Overshoot is clamped to mEnd so the final frame lands exactly on the end point.
            currentTranslate.set(mEnd);
        }

        float[] newViewMatrix = CameraPreview.getViewMatrixOrigin();
        Texture.translate(newViewMatrix, currentTranslate.x, currentTranslate.y, currentTranslate.z);

        System.arraycopy(newViewMatrix, 0, viewMatrix, 0, newViewMatrix.length);

        if (Util.VERBOSE) Log.v(TAG, "animationUpdate: " + currentTranslate + ", distance: "
                + traveled + " timeDiff: " + timeDiff);

        // Listeners get the position every frame, then onAnimationEnd after the final, clamped
        // update.
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationUpdate(this, currentTranslate);
            if (!more) {
                mAnimationCallback.onAnimationEnd(this);
            }
        }
        return more;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) Log.v(TAG, "startAnimation");
        // Resetting the time, count and direction lets the same instance be started again.
        mStartTime = SystemClock.uptimeMillis();
        mCurrentCount = 0;
        mReverseUpdate = false;
        mCanceled = false;
        mOrientation = orientation;
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        // Wraps the single texture in an array so both overloads share one start path.
        startAnimation(new Texture[] { texture }, orientation);
    }
}
