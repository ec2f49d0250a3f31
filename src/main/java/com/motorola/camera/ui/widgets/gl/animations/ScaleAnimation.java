package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Simple animation that changes the texture(s) scale over time.
 */
public class ScaleAnimation extends Animation<Texture> {
    /**
     * Class tag.
     */
    private static final String TAG = "ScaleAnimation";

    /**
     * The duration(in millis) of the animation.
     */
    private final long mDuration;

    /**
     * The start scale factor.
     */
    private final float mStart;

    /**
     * The end scale factor.
     */
    private final float mEnd;

    /**
     * Delta between start and end factors.
     */
    private final float mDelta;

    /**
     * Repeat mode. Ignored on restart.
     */
    private final RepeatMode mRepeatMode;

    /**
     * Repeat count. If -1, it will be infinite or till canceled.
     */
    private final int mRepeatCount;

    /**
     * Start time of the animation, in {@link SystemClock#uptimeMillis()}.
     */
    private long mStartTime;

    /**
     * Animation going forth and back between start and end scale.
     */
    private boolean mReverseUpdate;

    /**
     * Current number of repeat loop during the animation.
     */
    private int mCurrentCount;

    /**
     * Constructor of {@link ScaleAnimation}.
     * @param duration The expected duration.
     * @param start The starting scale factor.
     * @param end The ending scale factor.
     * @param callback The animation callback.
     * @param repeatMode The repeat mode.
     * @param repeatCount The repeat count, -1 for infinite.
     */
    public ScaleAnimation(AnimationCallback callback, long duration, float start, float end,
            RepeatMode repeatMode, int repeatCount) {
        super(callback);
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mDuration = duration;
        mStart = start;
        mEnd = end;
        // Negative when the scale shrinks. For example, start 1.0 and end 0.5 give -0.5, so a
        // forward pass lowers the scale.
        mDelta = mEnd - mStart;
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean animationUpdate(float[] matrix) {
        // A cancel always snaps to the end scale, even in the middle of a reverse pass, and
        // reports the end on this same frame.
        if (mCanceled) {
            float finalFactor = mEnd;
            for (Texture texture : getTextures()) {
                texture.setPostScale(finalFactor, finalFactor, 1);
            }

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }

            return false;
        }

        long currentTime = SystemClock.uptimeMillis();
        // This is the fraction of time elapsed in the current pass. For example, 150 ms into a 300
        // ms duration gives 0.5.
        float fraction = ((float) (currentTime - mStartTime)) / mDuration;
        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }
        if (!mReverseUpdate) {
            // A pass counts as finished only on the first frame strictly past 1. The next pass
            // restarts at 0, so any overshoot is dropped.
            if (fraction > 1.0f) {
                mCurrentCount++;
                // A repeat count of N allows N passes after the first, N+1 in all. A count of 0
                // ends at the first overshoot, and -1 runs until cancelled.
                if (mCurrentCount <= mRepeatCount || mRepeatCount == -1) {
                    mStartTime = currentTime;
                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = true;
                            break;
                        case RESTART:
                            for (Texture texture : getTextures()) {
                                texture.setPostScale(mEnd, mEnd, 1);
                            }
                            break;
                        default:
                            break;
                    }
                    fraction = 0.0f;
                } else {
                    // When the last pass runs forward, it finishes exactly on the end scale.
                    for (Texture texture : getTextures()) {
                        texture.setPostScale(mEnd, mEnd, 1);
                    }

                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }

                    return false;
                }
            }
        } else if (fraction > 1.0f) {
            mCurrentCount++;
            if (mCurrentCount <= mRepeatCount || mRepeatCount == -1) {
                mStartTime = currentTime;
                switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = false;
                        break;
                    default:
                        break;
                }
                fraction = 0.0f;
            } else {
                // When the last pass is a reverse one, it finishes on the start scale, not the
                // end.
                for (Texture texture : getTextures()) {
                    texture.setPostScale(mStart, mStart, 1);
                }

                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationEnd(this);
                }

                return false;
            }
        }

        float factor = 0.0f;
        if (mReverseUpdate) {
            // A reverse pass runs from end back to start. For example, start 1, end 2 and fraction
            // 0.25 give 2 - 1 * 0.25 = 1.75.
            factor = mEnd - mDelta * mInterpolator.getInterpolation(fraction);
        } else {
            factor = mStart + mDelta * mInterpolator.getInterpolation(fraction);
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "opacity: " + factor);
        }
        for (Texture texture : getTextures()) {
            texture.setPostScale(factor, factor, 1);
        }
        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }

        // The count and direction are reset, so a reused instance begins a fresh forward pass.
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
        startAnimation(new Texture[] { texture }, orientation);
    }
}
