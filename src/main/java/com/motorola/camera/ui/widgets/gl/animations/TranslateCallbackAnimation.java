/*
 * Moves one or more textures in a straight line from a start point to an end point over a fixed
 * duration. It can repeat a set number of times or forever, and in REVERSE mode each repeat runs
 * back from the end. startAnimation resets the clock, pass count and direction, and must be called
 * before the per-frame animationUpdate calls. Each update turns the elapsed time into a linear
 * fraction, converts it to a position and writes it as each texture's post-translation. After each
 * frame, an optional TranslateAnimationCallback receives how far the position has moved from the
 * start along x or y, chosen by the orientation given at start.
 */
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
 * Translate animation.
 *
 * The animation can be set to repeat by giving the repeat count to the
 * constructor.
 *
 * The translate is applied either as an absolute position or as an offset
 * added to the starting origin of each texture.
 *
 */
public class TranslateCallbackAnimation extends Animation<Texture> {
    private static final String TAG = TranslateCallbackAnimation.class.getSimpleName();

    /**
     * Length of one pass in milliseconds, compared against differences of
     * SystemClock.uptimeMillis.
     */
    private final long mDuration;

    private final Vector3F mStart;

    private final Vector3F mEnd;

    /**
     * Straight-line length from mStart to mEnd; the interpolated fraction is scaled by it to get
     * how far to move along mDirection.
     */
    private final float mDistance;

    /**
     * Unit vector from mStart toward mEnd; it is negated during reverse passes.
     */
    private final Vector3F mDirection;

    private final RepeatMode mRepeatMode;

    /**
     * Extra passes after the first; -1 means repeat forever. With 1, the first overrun bumps
     * mCurrentCount to 1 and restarts, and the second bumps it to 2 and ends, so two passes run.
     */
    private final int mRepeatCount;

    private long mStartTime;

    private int mCurrentCount;

    /**
     * True while a REVERSE-mode pass runs from mEnd back toward mStart; it flips at each pass
     * boundary.
     */
    private boolean mReverseUpdate;

    private final boolean mUpdateAsOffset;

    /**
     * Post-translations captured at start, indexed in step with mTextures, and read only when
     * mUpdateAsOffset is true.
     */
    private List<Vector3F> mStartOrigins = new ArrayList<Vector3F>();

    /**
     * Rotation passed to startAnimation; it selects which axis the distance callback reports.
     */
    private int mOrientation;

    private TranslateAnimationCallback mTranslateAnimationCallback;

    public interface TranslateAnimationCallback {
       public void onUpdateDistance(float distance);
    }

    public TranslateCallbackAnimation(AnimationCallback animationCallback,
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

        // Determine direction
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();

        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;

        // Fixed to false here, so every texture receives the same absolute position in
        // animationUpdateDuration.
        mUpdateAsOffset = false;

        // Linear by default, so fraction 0.5 lands exactly halfway along the line unless another
        // interpolator is set.
        setInterpolator(new LinearInterpolator());
    }

    public void setTranslateAnimationCallback(TranslateAnimationCallback translationAnimationCallback) {
        mTranslateAnimationCallback = translationAnimationCallback;
    }

    /**
     * @see Animation#animationUpdate(float[])
     */
    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        return animationUpdateDuration(viewMatrix);
    }

    /**
     * @return true if there is more frames to process
     */
    private boolean animationUpdateDuration(float[] viewMatrix) {
        // A canceled run reports both cancel and end, then stops without moving the textures this
        // frame.
        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationCancel(this);
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        long time = SystemClock.uptimeMillis();

        // Elapsed share of the current pass; a value above 1 means the pass is over. Example:
        // duration 400 with 500 ms elapsed gives 1.25.
        float fraction = ((float) (time - mStartTime)) / mDuration;

        if (Util.VERBOSE) Log.v(TAG, "fraction update: " + fraction);

        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                // Handle repeat; a repeat count of -1 repeats forever
                mCurrentCount++;
                // The ending frame returns before the position write below, so textures keep the
                // last in-range position rather than snapping exactly to the end point.
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                } else {
                    // Restarting the clock with fraction 0 makes the overrun frame draw at the
                    // beginning of the new pass; time beyond the old duration is dropped.
                    mStartTime = time;
                    fraction = 0.0f;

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
                }
            }
        } else {
            // Mirrors the forward branch; in REVERSE mode it switches back to forward travel from
            // mStart.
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

                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationRepeat(this);
                    }
                }
            }
        }

        float translate = mInterpolator.getInterpolation(fraction);
        translate *= mDistance;

        Vector3F offset = new Vector3F(mDirection);

        // Reverse passes walk backward from mEnd. With start (0,0,0), end (10,0,0) and fraction
        // 0.3, the forward position is x 3 and the reverse one is x 7.
        if (mReverseUpdate) {
            offset.multiply(-1.0f);
        }

        offset.multiply(translate);

        Vector3F currentTranslate = new Vector3F(mReverseUpdate ? mEnd : mStart);
        currentTranslate.add(offset);

        for (int i = 0; i < mTextures.size(); i++) {
            // Offset mode adds the same displacement to each texture's own captured origin instead
            // of setting one shared absolute point.
            if (mUpdateAsOffset) {
                Vector3F o = new Vector3F(mStartOrigins.get(i));
                o.add(offset);

                mTextures.get(i).setPostTranslation(o);
            } else {
                mTextures.get(i).setPostTranslation(currentTranslate);
            }
        }

        // Report the distance moved from the start along the axis matching the orientation
        if (mTranslateAnimationCallback != null) {
            // Orientations other than 0 and 180 report the x change, while those two report y. The
            // value is relative to mStart, so in the reverse example above x reports 7, shrinking
            // toward 0.
            if (mOrientation != 0 && mOrientation != 180) {
                mTranslateAnimationCallback.onUpdateDistance(currentTranslate.x - mStart.x);
            } else {
                mTranslateAnimationCallback.onUpdateDistance(currentTranslate.y - mStart.y);
            }
        }
        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) Log.v(TAG, "startAnimation");
        // State is reset before setTextures so a restarted animation begins forward at pass 0 with
        // a fresh clock.
        mStartTime = SystemClock.uptimeMillis();
        mCurrentCount = 0;
        mReverseUpdate = false;
        setTextures(textures);
        mOrientation = orientation;
        mCanceled = false;

        // Origins are read after setTextures so each entry lines up with the texture at the same
        // index.
        if (mUpdateAsOffset) {
            for (Texture t : mTextures) {
                mStartOrigins.add(t.getPostTranslation());
            }
        }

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
