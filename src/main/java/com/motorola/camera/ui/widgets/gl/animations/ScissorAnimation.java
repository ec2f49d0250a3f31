package com.motorola.camera.ui.widgets.gl.animations;

import android.graphics.Rect;
import android.util.Log;
import android.view.animation.AnimationUtils;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import javax.microedition.khronos.opengles.GL10;

/**
 * Simple animation that do partial rendering based on the given scissor
 * {@code Rect} begin and end.
 */
public class ScissorAnimation extends Animation<Texture> {
    /**
     * Class tag.
     */
    private static final String TAG = "ScissorAnimation";

    /**
     * Animation has not begin.
     */
    public static final int STATE_UNINITIALIZED = 0;

    /**
     * Animation is in progress, not finished.
     */
    public static final int STATE_RUNNING = 1;

    /**
     * Animation state.
     */
    private int mState = STATE_UNINITIALIZED;

    /**
     * {@code Rect} begin.
     */
    private final Rect mBeginRect;

    /**
     * {@code Rect} end.
     */
    private final Rect mEndRect;

    /**
     * Rendering {@code Rect}.
     */
    private Rect mCutRect;

    /**
     * The general animation duration, in milliseconds
     */
    private final float mDuration;

    /**
     * The start time, in {@link AnimationUtils#currentAnimationTimeMillis()}.
     */
    private long mStartTime;

    /**
     * Constructor of {@link ScissorAnimation}.
     * @param duration The expected duration.
     * @param begin The {@code Rect} begin.
     * @param end The {@code Rect} end.
     * @param callback The animation callback.
     */
    public ScissorAnimation(AnimationCallback callback, float duration, Rect begin, Rect end) {
        super(callback);
        mDuration = duration;
        mBeginRect = begin;
        mEndRect = end;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        // Only the rectangles are animated here. The textures and orientation are not stored.
        mState = STATE_RUNNING;

        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation from " + mBeginRect + " to " + mEndRect);
        }
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mState = STATE_RUNNING;

        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation from " + mBeginRect + " to " + mEndRect);
        }
    }

    @Override
    public void cancelAnimation() {
        // Finishing right away means the next onPreCut and onPostCut skip the scissor calls.
        super.cancelAnimation();

        finish();
    }

    @Override
    public boolean animationUpdate(float[] matrix) {
        if (isFinished()) {
            return false;
        }

        final long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // For example, 100 ms into a 400 ms duration gives 0.25.
        float futureProgression = (currentTime - mStartTime) / mDuration;

        // At or past 1, the state returns to uninitialized, so clipping stops without a frame cut
        // to the end rectangle.
        if (futureProgression >= 1) {
            finish();
            return false;
        }

        // Each edge is interpolated on its own, and the offset is truncated toward zero. For
        // example, left going from 0 to 100 at progression 0.255 gives 25.
        mCutRect = new Rect((mBeginRect.left + (int) ((mEndRect.left - mBeginRect.left) * futureProgression)),
                (mBeginRect.top + (int) ((mEndRect.top - mBeginRect.top) * futureProgression)),
                (mBeginRect.right + (int) ((mEndRect.right - mBeginRect.right) * futureProgression)),
                (mBeginRect.bottom + (int) ((mEndRect.bottom - mBeginRect.bottom) * futureProgression)));

        if (Util.VERBOSE) {
            Log.v(TAG, "animationUpdate mCurRect: " + mCutRect);
        }
        return true;
    }

    /**
     * Return whether the animation cycle is finished or not.
     * @return Finished or not.
     */
    public boolean isFinished() {
        // The uninitialized state doubles as finished, so an animation that was never started also
        // reports finished.
        return mState == STATE_UNINITIALIZED;
    }

    /**
     * Force end of the animation.
     */
    public void finish() {
        mState = STATE_UNINITIALIZED;
    }

    /**
     * Helper method used to do modification before cutting, it changes rendering with SCISSOR TEST
     * on. For ex: Save original viewport or change its definition.
     */
    public void onPreCut() {
        if (isFinished()) {
            return;
        }
        // mCutRect is set only by animationUpdate, so at least one update must run after the start
        // before this point.
        GlToolBox.enable(GL10.GL_SCISSOR_TEST);
        GlToolBox.scissor(mCutRect.left, mCutRect.top, mCutRect.width(), mCutRect.height());
    }

    /**
     * Helper method used after cutting, it changes rendering with SCISSOR TEST off. For ex:
     * Restore original viewport or modification done in {@code onPreCut}.
     */
    public void onPostCut() {
        if (isFinished()) {
            return;
        }
        // Runs only while running, the same test as onPreCut, so the two calls stay paired.
        GlToolBox.disable(GL10.GL_SCISSOR_TEST);
    }
}
