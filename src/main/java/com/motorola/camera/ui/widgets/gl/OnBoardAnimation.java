/*
 * Plays a repeating, time-driven demo of a drag gesture on up to three textures: the button (index
 * 0), the trail behind it (index 1) and the button's content (index 2). startAnimation must run
 * first to set the textures and the start time. After that, each animationUpdate call measures the
 * time since mStartTime and picks one of five consecutive phases from mDurations: fade in, drag
 * from start to end point, shrink the trail, shrink the button, then hold. When all five have
 * passed, the textures are reset, the drag path or visibility may switch according to the action
 * mask, and the cycle repeats or the animation ends.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

class OnBoardAnimation extends Animation<Texture> {

    private float mDelta;
    private float mStartAlpha;
    private float mEndAlpha;
    private Vector3F mStartPoint;
    private Vector3F mEndPoint;
    private Vector3F mStartPointCache;
    private Vector3F mEndPointCache;
    private Vector3F mStartPointCache2 = null;
    private Vector3F mEndPointCache2 = null;

    private final float mModeTransDistance;
    private long mStartTime;
    /**
     * Needs at least five entries, one per phase, in milliseconds; a phase whose duration is 0 is
     * skipped, because the earlier phase's "<=" test already claims its boundary instant.
     */
    private final long[] mDurations;

    private Vector3F mDirection;
    private float mDistance;

    private final RepeatMode mRepeatMode;
    private final int mRepeatCount;

    private int mCurrentCount;
    private boolean mReverseUpdate;
    private static final String TAG = OnBoardAnimation.class.getSimpleName();

    private int mActionMask;
    private OnBoardAnimationCallback mOnBoardAnimationCallback;
    private float mDegree;
    private float mDegreeCache;

    private boolean mAlternate;

    public OnBoardAnimation(AnimationCallback animationCallback, long[] durations,
            float startAlpha,
            float endAlpha, Vector3F startPoint, Vector3F endPoint,
            Vector3F startPointCache2,
            Vector3F endPointCache2,
            int degree,
            RepeatMode repeatMode,
            int repeatCount, float modeTransDistance, int actionMask) {
        // A non-null callback must also implement OnBoardAnimationCallback, because it is cast to
        // that interface below.
        super(animationCallback);

        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mDurations = durations;
        mStartAlpha = startAlpha;
        mEndAlpha = endAlpha;
        mStartPoint = startPoint;
        // The caches keep the first drag path and angle so the alternating mode can switch back to
        // them after using the second path.
        mStartPointCache = startPoint;
        mEndPoint = endPoint;
        mEndPointCache = endPoint;
        this.mDegreeCache = this.mDegree = degree;
        mModeTransDistance = modeTransDistance;
        // Example: startAlpha 0.2 and endAlpha 1.0 give a delta of 0.8, used to fade up by it and
        // later fade back down to startAlpha.
        this.mDelta = mEndAlpha - mStartAlpha;
        setInterpolator(new LinearInterpolator());

        mDirection = new Vector3F(mEndPoint);
        mDirection.subtract(mStartPoint);
        mDirection.normalize();
        // mDirection is a unit vector, so multiplying it by a traveled distance gives the offset
        // from the start point.
        mDistance = mStartPoint.distance(mEndPoint);

        mOnBoardAnimationCallback = (OnBoardAnimationCallback) animationCallback;

        mActionMask = actionMask;
        mActionMask = actionMask;
        mStartPointCache2 = startPointCache2;
        mEndPointCache2 = endPointCache2;
        // Bit 2 of the mask enables alternating between the two drag paths; starting with
        // mAlternate true means the first cycle end switches to the second path.
        mAlternate = (mActionMask & 2) == 2;
    }

    @Override
    public boolean animationUpdate(float[] values) {
        float fraction;
        long currentTime;

        // A canceled animation jumps every texture to the end alpha, reports the end and returns
        // false so that no further updates run.
        if (mCanceled) {
            // set all the textures to the target alpha
            for (Texture texture : getTextures()) {
                texture.setAlpha(mEndAlpha);
            }

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        currentTime = SystemClock.uptimeMillis();
        // Each branch compares elapsed time against cumulative duration sums; the first sum it
        // does not exceed selects the phase.
        if (currentTime - mStartTime <= mDurations[0]) {
            // slowly appearing
            fraction = ((float) (currentTime - mStartTime))
                    / mDurations[0];
            if (Util.VERBOSE)
                Log.v(TAG, "fraction update: " + fraction);
            float opacity = mStartAlpha
                    + mDelta
                    * mInterpolator.getInterpolation(fraction);

            if (Util.VERBOSE)
                Log.v(TAG, "opacity: " + opacity);

            // initialization
            for (int i = 0; i < mTextures.size(); i++) {
                if (i == 0) {
                    mTextures.get(i).setPostTranslation(new Vector3F(mStartPoint));
                }
                mTextures.get(i).setAlpha(opacity);
            }
        } else if (currentTime - mStartTime <= mDurations[0] + mDurations[1]) {
            // simulate a drag of the "on" button to the "off" position
            // translate along mDirection by mDistance
            fraction = ((float) (currentTime - mStartTime - mDurations[0]))
                    / mDurations[1];
            if (Util.VERBOSE)
                Log.v(TAG, "fraction update: " + fraction);
            // With the linear interpolator the button has moved mDistance * fraction; for start
            // (0,0), end (300,0) and fraction 0.5 it sits at (150,0).
            float movingDistance = (mDistance * mInterpolator
                    .getInterpolation(fraction));
            Vector3F transVec = new Vector3F(mDirection);
            transVec.multiply(movingDistance);
            Vector3F curPoint = new Vector3F(mStartPoint);
            curPoint.add(transVec);

            float height = 0f;
            for (int i = 0; i < mTextures.size(); i++) {
                if (i == 0) {
                    // on button
                    mTextures.get(i).setPostTranslation(curPoint);
                    mTextures.get(i).setAlpha(1.0f);
                    height = mTextures.get(i).getScaledHeight() / 2f;
                    if (mOnBoardAnimationCallback != null)
                        mOnBoardAnimationCallback.onUpdateDistance(mDistance * fraction);
                } else if (i == 1) {
                    // draginfo
                    mTextures.get(i).setPostScale(
                            transVec.length() / 2f,
                            height,
                            1.0f);
                    float width = mTextures.get(i).getScaledWidth() / 2f;
                    mTextures
                            .get(i)
                            .setPostTranslation(
                                    mStartPoint.x
                                            + (float) Math.cos(Math.toRadians(mDegree))
                                            * width,
                                    mStartPoint.y
                                            + (float) Math.sin(Math.toRadians(mDegree))
                                            * width,
                                    -1.0f);
                    mTextures.get(i).setPostRotation(mDegree, 0, 0, 1);
                } else if (i == 2) {
                    // on button content
                    float currentX = mInterpolator.getInterpolation(fraction)
                            * mModeTransDistance;
                    mTextures.get(i).setPostTranslation(
                            currentX,
                            mStartPoint.y, 0.0f);
                    float alpha = mStartAlpha + mDelta
                            * mInterpolator.getInterpolation(fraction);
                    mTextures.get(i).setAlpha(alpha);
                }
            }
        } else if (currentTime - mStartTime <= mDurations[0] + mDurations[1] + mDurations[2]) {
            // fading out background, shrinking the drag progress
            fraction = ((float) (currentTime - mStartTime - mDurations[0] - mDurations[1]))
                    / mDurations[2];
            if (Util.VERBOSE)
                Log.v(TAG, "fraction update: " + fraction);
            // The trail length shrinks from mDistance to 0 while its alpha goes from the end alpha
            // back to the start alpha.
            float movingDistance = (mDistance * (1 - mInterpolator
                    .getInterpolation(fraction)));
            float alpha = mEndAlpha - mDelta
                    * mInterpolator.getInterpolation(fraction);
            Vector3F transVec = new Vector3F(mDirection);
            transVec.multiply(movingDistance);

            float height = 0f;
            for (int i = 0; i < mTextures.size(); i++) {
                if (i == 0) {
                    // on button
                    height = mTextures.get(i).getScaledHeight() / 2f;
                } else if (i == 1) {
                    // draginfo
                    mTextures.get(i).setAlpha(alpha);
                    mTextures.get(i).setPostScale(
                            transVec.length() / 2f,
                            height,
                            1.0f);
                    // Centering at mDistance minus half the length pulls the trail toward the end
                    // point. Example: mDistance 300 and fraction 0.25 give length 225 and a center
                    // 187.5 along the angle.
                    float width = mDistance - transVec.length() / 2f;
                    mTextures
                            .get(i)
                            .setPostTranslation(
                                    mStartPoint.x + (float) Math.cos(Math.toRadians(mDegree))
                                            * width,
                                    mStartPoint.y + (float) Math.sin(Math.toRadians(mDegree))
                                            * width,
                                    -1.0f);
                }
            }
        } else if (currentTime - mStartTime <= mDurations[0] + mDurations[1] + mDurations[2]
                + mDurations[3]) {
            // shrinking and fading the on button, moving its content back
            if (mOnBoardAnimationCallback != null)
                mOnBoardAnimationCallback.onAnimationDragEnd();

            fraction = ((float) (currentTime - mStartTime - mDurations[0] - mDurations[1] - mDurations[2]))
                    / mDurations[3];
            if (Util.VERBOSE)
                Log.v(TAG, "fraction update: " + fraction);
            // Both the button scale and the fade run from full to zero or back to the start alpha,
            // and the content returns from mModeTransDistance to x = 0.
            float scale = (1 - mInterpolator.getInterpolation(fraction));
            float alpha = mEndAlpha - mDelta
                    * mInterpolator.getInterpolation(fraction);

            for (int i = 0; i < mTextures.size(); i++) {
                if (i == 0) {
                    // on button
                    mTextures.get(i).setPostScale(scale, scale, 1.0f);
                    mTextures.get(i).setAlpha(alpha);
                } else if (i == 2) {
                    // on button content
                    float currentX = mModeTransDistance * (1 - mInterpolator.getInterpolation(fraction));
                    mTextures.get(i).setPostTranslation(currentX, mStartPoint.y, 0.0f);
                    mTextures.get(i).setAlpha(alpha);
                }
            }

        } else if (currentTime - mStartTime <= mDurations[0] + mDurations[1] + mDurations[2]
                + mDurations[3] + mDurations[4]) {
            // The fifth duration is a hold with no visual change before the cycle wraps.
            return true;
        } else {
            // Bit 4 takes priority over bit 2. When it is set, the visibility of all textures
            // follows mAlternate, which flips at every cycle end, so the textures are hidden and
            // shown on alternate cycles.
            if ((mActionMask & 4) == 4) {
                // toggle the visibility on each cycle
                for (Texture texture : mTextures)
                    texture.setVisibility(mAlternate);
            } else if ((mActionMask & 2) == 2) {
                // alternate between the two drag paths on each cycle
                if (mAlternate) {
                    // The second path always uses a 90-degree trail angle instead of the
                    // constructor's degree.
                    mDegree = 90f;
                    mStartPoint = mStartPointCache2;
                    mEndPoint = mEndPointCache2;
                    mDirection = new Vector3F(mEndPoint);
                    mDirection.subtract(mStartPoint);
                    mDirection.normalize();
                } else {
                    mDegree = mDegreeCache;
                    mStartPoint = mStartPointCache;
                    mEndPoint = mEndPointCache;
                    mDirection = new Vector3F(mEndPoint);
                    mDirection.subtract(mStartPoint);
                    mDirection.normalize();
                }
                mDistance = mStartPoint.distance(mEndPoint);
            }
            mAlternate = !mAlternate;

            // The button's scale and position and the trail's scale are restored, because the
            // shrink phases leave them at zero or shortened.
            for (int i = 0; i < mTextures.size(); i++) {
                if (i == 0) {
                    mTextures.get(i).setPostScale(1.0f, 1.0f, 1.0f);
                    mTextures.get(i).setPostTranslation(new Vector3F(mStartPoint));
                }
                if (i == 1) {
                    mTextures.get(i).setPostScale(1.0f, 1.0f, 1.0f);
                }
            }

            if (!mReverseUpdate) {
                mCurrentCount++;
                // Repeat while within the repeat count, or forever when it is -1
                if (mCurrentCount <= mRepeatCount || mRepeatCount == -1) {
                    mStartTime = currentTime;

                    // Only the REVERSE mode flips mReverseUpdate, and here it becomes true so that
                    // the next cycle end takes the other branch.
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
                } else {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }

            } else {
                mCurrentCount++;
                // Repeat while within the repeat count, or forever when it is -1
                if (mCurrentCount <= mRepeatCount || mRepeatCount == -1) {
                    mStartTime = currentTime;

                    switch (mRepeatMode) {
                        case REVERSE:
                            // Flips the flag back, so under REVERSE the two branches alternate on
                            // successive cycle ends; both restart the timer in the same way.
                            mReverseUpdate = false;
                            break;
                        default:
                            break;
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationRepeat(this);
                    }
                } else {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int startValueIndex) {
        if (Util.VERBOSE)
            Log.v(TAG, "startAnimation");
        // Resetting the start time, count, reverse flag and cancel flag lets the same instance be
        // started again after it has ended or been canceled.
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
    public void startAnimation(Texture texture, int startValueIndex) {
        // With a single texture only the button steps run, because the trail and content steps
        // depend on indexes 1 and 2.
        startAnimation(new Texture[] {
                texture
        }, startValueIndex);
    }

    public interface OnBoardAnimationCallback {
        /**
         * Called when switchbar drag animation ends
         */
        public void onAnimationDragEnd();

        /**
         * Receives mDistance * fraction during the drag phase, the distance the button has
         * traveled from the start point.
         */
        public void onUpdateDistance(float distance);
    }
}
