/*
 * Flips a set of textures in two timed steps. In CLOSING they turn from 0 to 90 while the view
 * moves back along z, and in OPENING they turn from 270 to 360 while it moves forward again.
 * startAnimation must run first, because it sets the step, clock and linear interpolator that
 * animationUpdate reads. Each update rewrites the caller's view matrix and returns true while
 * frames remain. The callback gets onAnimationStep with each finished step's ordinal, and
 * onAnimationEnd after OPENING or a cancel.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class CameraSwitchAnimation extends Animation<Texture> {

    public static final long SWITCH_DURATION = 150; // ms

    private static final String TAG = CameraSwitchAnimation.class.getSimpleName();

    private int mOrientation;
    private long mStartTime;

    /**
     * Each step maps a fraction from 0 to 1 onto mStart + mDelta * fraction, and both steps last
     * SWITCH_DURATION.
     */
    public enum ANIM_STEP {
        CLOSING(0, 90, SWITCH_DURATION), OPENING(270, 360, SWITCH_DURATION);

        private float mStart;
        private float mEnd;
        private float mDelta;
        long mDuration;

        private ANIM_STEP(float start, float end, long duration) {
            mStart = start;
            mEnd = end;
            mDelta = mEnd - mStart;
            mDuration = duration;
        }
    }
    private ANIM_STEP mCurrentStep;

    public CameraSwitchAnimation(AnimationCallback animationCallback) {
        super(animationCallback);
    }

    @Override
    public boolean animationUpdate(float[] matrix) {

        if (mCanceled) {
            for (final Texture texture : getTextures()) {
                texture.setPreRotation(null);
            }
            mAnimationCallback.onAnimationEnd(this);
            return false;
        }

        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        // The test is strictly greater, so a frame whose elapsed time equals the duration still
        // draws at fraction 1.0.
        if (elapsed > mCurrentStep.mDuration) {
            if (ANIM_STEP.OPENING == mCurrentStep) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "OPENING completed");
                }
                for (final Texture texture : getTextures()) {
                    texture.setPreRotation(null);
                }
                mAnimationCallback.onAnimationStep(this, ANIM_STEP.OPENING.ordinal());
                mAnimationCallback.onAnimationEnd(this);
                return false;
            } else if (ANIM_STEP.CLOSING == mCurrentStep) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "CLOSING completed");
                }
                mAnimationCallback.onAnimationStep(this, ANIM_STEP.CLOSING.ordinal());
                // The clock restarts, and this frame returns without touching the matrix; the next
                // call draws OPENING from fraction 0, which is angle 270.
                mStartTime = SystemClock.uptimeMillis();
                mCurrentStep = ANIM_STEP.OPENING;
                return true;
            }
        }

        // Example: 75 ms into CLOSING gives fraction 0.5, angle 45 and z offset -1; 75 ms into
        // OPENING gives angle 315 and z offset -2 + 1 = -1.
        final float fraction = (float)elapsed / mCurrentStep.mDuration;
        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }

        final float rotation = mCurrentStep.mStart +  mCurrentStep.mDelta *
                mInterpolator.getInterpolation(fraction);

        // For orientation 0 or 180 the trailing triple is (0, 1, 0); for any other orientation it
        // is (1, 0, 0).
        for (final Texture texture : getTextures()) {
            texture.setPreRotation(rotation,
                    mOrientation == 0 || mOrientation == 180 ? 0 : 1,
                    mOrientation == 0 || mOrientation == 180 ? 1 : 0, 0);
        }

        // The matrix is reset to a fixed eye at z = 20, looking at the origin, before each
        // translation, so offsets never build up across frames.
        setViewMatrixOrigin(matrix);
        /**
         * Translate the camera on the Z axis according to the current step.
         */
        if (ANIM_STEP.CLOSING == mCurrentStep) {
            Texture.translate(matrix, 0.0f, 0.0f, fraction * -2.0f);
        } else {
            Texture.translate(matrix, 0.0f, 0.0f, -2.0f + fraction * 2.0f);
        }

        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }
        mStartTime = SystemClock.uptimeMillis();
        mCanceled = false;

        // setTextures appends, so starting again adds to the textures already held.
        setTextures(textures);
        mOrientation = orientation;

        setInterpolator(new LinearInterpolator());

        mCurrentStep = ANIM_STEP.CLOSING;
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] {texture}, orientation);
    }

    private void setViewMatrixOrigin(float[] viewMatrix) {

        // Set the camera position (View matrix)
        Matrix.setLookAtM(viewMatrix, 0,
                0.0f, 0.0f, 20f,
                0f, 0f, 0f,
                0f, 1f, 0.0f);

    }

}
