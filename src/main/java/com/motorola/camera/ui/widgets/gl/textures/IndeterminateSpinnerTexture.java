/*
 * Shows a curved progress arc as an endless busy spinner. loadTexture builds the arc from the size
 * given to setLayoutSize and the supplied angle and radius arrays, so setLayoutSize must come
 * first, and setVisible must follow loadTexture. setVisible(true) starts a repeating animation
 * that both resizes and rotates the arc, with continuous rendering while it runs;
 * setVisible(false) cancels it. onPreDraw advances the animation before the arc's own pre-draw.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class IndeterminateSpinnerTexture extends Texture {
    private final static String TAG = IndeterminateSpinnerTexture.class.getSimpleName();

    // Degrees of rotation per animation cycle
    private static final float SPINNER_SPEED = 360f;
    private static final long ROTATION_TIME = 1300;
    /**
     * Progress is clamped between 5% and 85% so the arc never vanishes and never closes into a
     * ring.
     */
    private static final float PROGRESS_MIN = 0.05f;
    private static final float PROGRESS_MAX = 0.85f;
    private static final float ANIMATE_MIN = 0;
    private static final float ANIMATE_MAX = 1;

    // Indeterminate animation and spinner
    private CurvedProgressTexture mSpinner;
    private PointF mLayoutSize;
    private float[] mProgressAngles;
    private float[] mProgressRadii;
    iGlComponent mComponent;

    // Animation and logic
    private AnimationTracker mAnimationTracker = new AnimationTracker();


    public IndeterminateSpinnerTexture(iRenderer renderer, iGlComponent component, float[] progressAngles,
            float[] progressRadii) {
        super(renderer);
        mComponent = component;
        mProgressAngles = progressAngles;
        mProgressRadii = progressRadii;
    }

    @Override
    public synchronized void loadTexture() {
        mSpinner = new CurvedProgressTexture(mRenderer, CameraApp.getInstance()
                .getColor(R.color.app_theme), 0);

        // Preserve aspect ratio and also flip direction
        mSpinner.setPostScale(-mLayoutSize.x, mLayoutSize.y, 1);
        mSpinner.setProgressAttr(mProgressAngles, mProgressRadii);
        mSpinner.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        mSpinner.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] parentMatrix, float[] fboProjectionMatrix) {
        mAnimationTracker.animationUpdate(parentMatrix);
        mSpinner.onPreDraw(parentMatrix, fboProjectionMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] parentMatrix, float[] fboProjectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);

        // Apply MVP based on entire view
        multiplyMatrix(mMvpMatrix, mMMatrix, parentMatrix);

        mSpinner.draw(parentMatrix, fboProjectionMatrix);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return mLayoutSize;
    }

    public synchronized void setLayoutSize(PointF size) {
        mLayoutSize = size;
    }

    public void setVisible(boolean visible) {
        // Progress is reset to 0 on both show and hide.
        mSpinner.setProgress(0);

        if (visible) {
            Animation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                boolean reverse = false;

                @Override
                public void applyValue(Animation animation, float value) {
                    // Cycles alternate. A forward cycle grows the arc while turning 360°, and a
                    // reverse cycle shrinks it while turning 720°. At value 0.5, forward gives
                    // progress 0.5 at 180°, and reverse gives progress 0.5 at 360°.
                    if (reverse) {
                        mSpinner.setRotation(2 * value * SPINNER_SPEED, 0, 0, 1);
                        mSpinner.setProgress(clip(1 - value));
                    } else {
                        mSpinner.setProgress(clip(value));
                        mSpinner.setRotation(value * SPINNER_SPEED, 0, 0, 1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Each repeat flips the direction for the next cycle.
                    reverse = !reverse;
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // Continuous rendering is requested only while the animation runs, falling
                    // back to dirty-only rendering when it ends.
                    mRenderer.requestRenderContinuously(mComponent);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(mComponent);
                }

                private float clip(float x) {
                    if (x > PROGRESS_MAX) {
                        return PROGRESS_MAX;
                    }

                    if (x < PROGRESS_MIN) {
                        return PROGRESS_MIN;
                    }

                    return x;
                }
            }, ROTATION_TIME, ANIMATE_MIN, ANIMATE_MAX, Animation.RepeatMode.RESTART, -1);
            animation.startAnimation(mSpinner, mDisplayOrientation);
            // The animation is tracked so that cancelAnimations in the hide branch stops it.
            mAnimationTracker.addAnimation(animation, 0);
        } else {
            mAnimationTracker.cancelAnimations();
        }

        mSpinner.setVisibility(visible);
    }

}
