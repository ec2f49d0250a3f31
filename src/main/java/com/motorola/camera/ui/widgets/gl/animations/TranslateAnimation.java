package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a simple animation in Translation. This class can be used in pair with i.e
 * {@code SequenceAnimation} to build more advanced sequence.
 * {@link com.motorola.camera.ui.widgets.gl.animations.SequenceAnimation SequenceAnimation}
 */
public class TranslateAnimation extends Animation<Texture> {
    /**
     * Class tag.
     */
    private static final String TAG = "TranslateAnimation";

    /**
     * Animation duration, for {@link Type}.DURATION.
     */
    private final long mDuration;

    /**
     * Animation velocity, for {@link Type}.VELOCITY.
     */
    private final float mVelocity;

    /**
     * Animation start origin.
     */
    private final Vector3F mStart;

    /**
     * Animation end origin
     */
    private final Vector3F mEnd;

    /**
     * Distance of the animation.
     */
    private final float mDistance;

    /**
     * Direction of the animation.
     */
    private final Vector3F mDirection;
    /**
     * True if animation on offset. (Vs. absolute translation when false)
     */
    private final boolean mUpdateAsOffset;
    /**
     * Repeat mode. Ignored on restart or with {@link Type}.VELOCITY.
     */
    private final RepeatMode mRepeatMode;

    /**
     * Repeat count. If -1, it will be infinite or till canceled.
     */
    private final int mRepeatCount;

    /**
     * Animation type.
     */
    private Type mType;

    /**
     * Start time of the animation, in {@link SystemClock#uptimeMillis()}.
     */
    private long mStartTime;

    /**
     * Animation going forth and back between start and end origin.
     */
    private boolean mReverseUpdate;

    /**
     * Current number of repeat loop during the animation.
     */
    private int mCurrentCount;

    /**
     * Start origin saving for mUpdateAsOffset true
     */
    private List<Vector3F> mStartOrigins = new ArrayList<Vector3F>();

    /**
     * Constructor of {@link TranslateAnimation}.
     * @param callback The animation callback.
     * @param velocity The animation velocity.
     * @param start Start animation origin.
     * @param end End last frame origin.
     */
    public TranslateAnimation(AnimationCallback callback, float velocity, Vector3F start,
            Vector3F end) {
        super(callback);
        mVelocity = velocity;
        mStart = start;
        mEnd = end;
        // The direction is a unit vector from start to end. For example, start (0,0,0) and end
        // (3,4,0) give distance 5 and direction (0.6,0.8,0).
        mDistance = mStart.distance(mEnd);
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();

        // Velocity mode never repeats. It runs until the distance is covered or it is cancelled.
        mType = Type.VELOCITY;
        mDuration = 0;
        mRepeatMode = RepeatMode.RESTART;
        mRepeatCount = 0;
        mUpdateAsOffset = false;

        if (Util.VERBOSE) {
            Log.v(TAG, "mStart: " + mStart + ", mEnd: " + mEnd + ", mDirection: " + mDirection);
            Log.v(TAG, "Distance: " + mDistance);
        }
        setInterpolator(new LinearInterpolator());
    }

    /**
     * Constructor of {@link TranslateAnimation}.
     * @param callback The animation callback.
     * @param duration The animation duration.
     * @param start Start animation origin.
     * @param end End last frame origin.
     * @param repeatMode The repeat mode.
     * @param repeatCount The repeat count, -1 for infinite.
     */
    public TranslateAnimation(AnimationCallback callback, long duration, Vector3F start,
            Vector3F end, RepeatMode repeatMode, int repeatCount) {
        super(callback);
        mDuration = duration;
        mStart = start;
        mEnd = end;
        mDistance = mStart.distance(mEnd);
        mVelocity = 0;
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();

        mType = Type.DURATION;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mUpdateAsOffset = false;

        setInterpolator(new LinearInterpolator());
    }

    /**
     * Special constructor of {@link TranslateAnimation}.
     * @param callback The animation callback.
     * @param duration The animation duration.
     * @param offset Offset for animation.
     * @param repeatMode The repeat mode.
     * @param repeatCount The repeat count, -1 for infinite.
     */
    public TranslateAnimation(AnimationCallback callback, long duration, Vector3F offset,
            RepeatMode repeatMode, int repeatCount) {
        super(callback);
        mDuration = duration;
        mStart = new Vector3F();
        // mEnd is the offset itself, measured from the zero mStart. For example, offset (0,-10,0)
        // gives distance 10 and direction (0,-1,0).
        mEnd = new Vector3F(offset);
        mDistance = offset.length();
        mVelocity = 0;
        mDirection = new Vector3F(offset);
        mDirection.normalize();

        mType = Type.DURATION;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mUpdateAsOffset = true;

        setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean animationUpdate(float[] matrix) {
        if (Type.DURATION == mType) {
            return animationUpdateDuration(matrix);
        } else if (Type.VELOCITY == mType) {
            return animationUpdateVelocity(matrix);
        }
        return false;
    }

    private boolean animationUpdateDuration(float[] matrix) {
        // In duration mode, cancel reports both cancel and end and leaves the textures where they
        // are. Velocity mode instead snaps them to mEnd.
        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationCancel(this);
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        long currentTime = SystemClock.uptimeMillis();
        // This is the fraction of the current pass in milliseconds. For example, 200 ms into a 500
        // ms duration gives 0.4.
        float fraction = ((float) (currentTime - mStartTime)) / mDuration;
        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }
        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                mCurrentCount++;
                // Repeat counting matches ScaleAnimation: N allows N extra passes and -1 is
                // endless. Each new pass also fires onAnimationRepeat.
                if (mCurrentCount <= mRepeatCount || mRepeatCount == -1) {
                    mStartTime = currentTime;
                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = true;
                            break;
                        default:
                            break;
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationRepeat(this);
                    }
                    fraction = 0.0f;
                } else {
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
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationRepeat(this);
                }
                fraction = 0.0f;
            } else {
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationEnd(this);
                }
                return false;
            }
        }

        float distanceValue = 0.0f;
        // This is the distance moved along the direction. For example, distance 5 at fraction 0.4
        // moves 2 units.
        distanceValue = mDistance * mInterpolator.getInterpolation(fraction);
        Vector3F offset = new Vector3F(mDirection);
        if (mReverseUpdate) {
            // The sign flips so that a reverse pass travels from the end back toward the start.
            offset.multiply(-1.0f);
        }
        offset.multiply(distanceValue);

        Vector3F origin = new Vector3F((mReverseUpdate) ? mEnd : mStart);
        origin.add(offset);

        for (int i = 0; i < mTextures.size(); i++) {
            // In offset mode, each texture moves relative to its own translation saved at start,
            // rather than to a shared origin.
            if (mUpdateAsOffset) {
                Vector3F newOrigin = new Vector3F(mStartOrigins.get(i));
                newOrigin.add(origin);
                mTextures.get(i).setPostTranslation(newOrigin);
            } else {
                mTextures.get(i).setPostTranslation(origin);
                // In absolute mode, the update callback fires once per texture on every frame.
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationUpdate(this, origin);
                }
            }
        }
        return true;
    }

    private boolean animationUpdateVelocity(float[] matrix) {
        if (mCanceled) {
            for (Texture texture : getTextures()) {
                texture.setPostTranslation(mEnd);
            }

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }

            return false;
        }

        if (mAnimationCallback != null) {
            // The OPENING step is reported on every running frame, not just the first.
            mAnimationCallback.onAnimationStep(this, CameraSwitchAnimation.ANIM_STEP.OPENING.ordinal());
        }

        // Calculate the new translation
        boolean updateState = true;
        // The position comes from the total elapsed time rather than from per-frame steps. For
        // example, velocity 0.5 and 10 ms elapsed give 5 units from start.
        long timeDiff = SystemClock.uptimeMillis() - mStartTime;
        for (Texture texture : mTextures) {
            Vector3F origin = new Vector3F(mStart);
            Vector3F offset = new Vector3F(mDirection);
            offset.multiply(mVelocity);
            offset.multiply(timeDiff);
            origin.add(offset);

            // Stop if the total distance is reach on that axis. And keep last frame output on it.
            float distance = mStart.distance(origin);
            // Any overshoot is clamped to mEnd and ends the animation. This frame still applies
            // the end position.
            if (distance >= mDistance) {
                origin.set(mEnd);
                updateState = false;
            }
            texture.setPostTranslation(origin);

            if (Util.VERBOSE) {
                Log.v(TAG, "animationUpdate: " + origin + ", distance: " + distance + " timeDiff: "
                        + timeDiff);
            }
        }
        // The end is reported once, after every texture has been moved.
        if (!updateState && mAnimationCallback != null) {
            mAnimationCallback.onAnimationEnd(this);
        }
        return updateState;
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
        if (mUpdateAsOffset) {
            mStartOrigins.clear();
            for (Texture texture : mTextures) {
                // Each texture's current translation is captured so that later offsets are added
                // on top of it.
                mStartOrigins.add(texture.getPostTranslation());
            }
        }

        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] { texture }, orientation);
    }
}
