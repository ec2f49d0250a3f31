/*
 * Base for buttons that fade in, fade out and rotate with the display, using animations registered
 * in a shared tracker. Callers only record a requested action in mAction, through animateShow,
 * animateHide, or show and hide for an immediate change. onPreDraw consumes that action once per
 * frame and runs the matching runnable. mFadeAnimation records which fade is running, so a
 * repeated request does not restart it. Orientation changes are posted to the GL thread and
 * animated the shorter way round.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iAnimationTracker;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public abstract class ParentAnimatedButtonTexture extends ButtonTexture {

    /**
     * Tolerance for treating the current alpha as already equal to mMaxAlpha.
     */
    public static final float EPSILON_1 = Math.ulp(1f);

    /**
     * Pending request for the next onPreDraw: 0 none, 1 cancel the fade, 2 fade in, 3 fade out.
     * Only the last request set before a frame is acted on.
     */
    public int mAction = 0;

    /**
     * 0 when no fade is running, 1 while fading in, 2 while fading out; the animation callbacks
     * set it.
     */
    public int mFadeAnimation;

    public final int mAnimFade;

    public final int mAnimRotate;

    public final iAnimationTracker mAnimationTracker;

    /**
     * Fades from the current alpha up to mMaxAlpha over 300 ms when the button is hidden, below
     * full alpha, or still fading. A fade-in already in progress is left alone, and a button
     * already fully shown is only made clickable. Loaded state, max alpha and orientation are read
     * together under the instance lock.
     */
    public Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            boolean loaded;
            float maxAlpha;
            int orientation;

            synchronized (ParentAnimatedButtonTexture.this) {
                loaded = mLoaded;
                maxAlpha = mMaxAlpha;
                orientation = mDisplayOrientation;
            }

            if (loaded && (!isVisible() ||
                    !(Math.abs(getAlpha() - maxAlpha) < EPSILON_1) ||
                    mAnimationTracker.hasAnimation(mAnimFade))) {
                if (mFadeAnimation == 1) {
                    return;
                }

                final GeneralAnimation pendingFadeIn = new GeneralAnimation(
                        new GeneralAnimation.GeneralAnimationCallback() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Visibility and clickability are turned on at the start, so the
                                // button can be hit during the fade.
                                mFadeAnimation = 1;
                                setVisibility(true);
                                setClickable(true);
                            }

                            @Override
                            public void applyValue(Animation animation, float currentValue) {
                                if (!animation.mCanceled) {
                                    setAlpha(currentValue);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mFadeAnimation = 0;
                            }
                        },
                        300, getAlpha(), maxAlpha, Animation.RepeatMode.RESTART, 0);

                pendingFadeIn.startAnimation(ParentAnimatedButtonTexture.this, orientation);
                mAnimationTracker.addAnimation(pendingFadeIn, mAnimFade);
            } else {
                setClickable(true);
            }
        }
    };

    /**
     * Returns early when the button is unloaded, or already hidden with no fade running. Otherwise
     * it starts a 300 ms fade from the current alpha to 0, unless a fade-out is already running.
     * Clicks are disabled at the start, and the button is hidden at the end only if the fade was
     * not canceled.
     */
    public Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            boolean loaded;
            int orientation;

            synchronized (ParentAnimatedButtonTexture.this) {
                loaded = mLoaded;
                orientation = mDisplayOrientation;
            }

            if (!loaded || (!isVisible() && !mAnimationTracker.hasAnimation(mAnimFade))) {
                return;
            }

            if (mFadeAnimation != 2) {
                final GeneralAnimation pendingFadeOut = new GeneralAnimation(
                        new GeneralAnimation.GeneralAnimationCallback() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                mFadeAnimation = 2;
                                setClickable(false);
                            }

                            @Override
                            public void applyValue(Animation animation, float currentValue) {
                                if (!animation.mCanceled) {
                                    setAlpha(currentValue);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!animation.mCanceled) {
                                    setVisibility(false);
                                }
                                mFadeAnimation = 0;
                            }
                        },
                        300, getAlpha(), 0f, Animation.RepeatMode.RESTART, 0);

                pendingFadeOut.startAnimation(ParentAnimatedButtonTexture.this, orientation);
                mAnimationTracker.addAnimation(pendingFadeOut, mAnimFade);
            }
        }
    };

    /**
     * Rotates from the current pre-rotation to the display orientation the shorter way, by moving
     * the difference into (-180, 180]. For example, orientation 270 and rotation 0 give 270, then
     * -90, so the button turns back 90 degrees. Orientation 0 and rotation 270 give -270, then 90,
     * so it animates from 270 to 360.
     */
    public Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            final int orientation;
            final float rot;
            synchronized (ParentAnimatedButtonTexture.this) {
                orientation = mDisplayOrientation;
                rot = getPreRotation().mRot;
            }

            float delta = orientation - rot;

            if (!(delta >= 0)) {
                delta += 360;
            }

            if (delta > 180) {
                delta -= 360;
            }

            RotateAnimation animation = new RotateAnimation(
                    new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Snapping to the exact orientation at the end keeps the stored angle
                            // in range, e.g. 0 rather than 360.
                            setPreRotation(orientation, 0, 0, 1);
                        }
                    },
                    300, rot, rot + delta, Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(ParentAnimatedButtonTexture.this, orientation);
            mAnimationTracker.addAnimation(animation, mAnimRotate);
        }
    };

    public ParentAnimatedButtonTexture(iRenderer renderer, iAnimationTracker animationTracker,
            boolean hitTestable) {
        super(renderer, hitTestable);
        mAnimationTracker = animationTracker;
        // Two ids from the tracker keep this button's fade and rotate animations apart, so each
        // can be checked or canceled on its own.
        mAnimFade = animationTracker.nextUniqueId();
        mAnimRotate = animationTracker.nextUniqueId();
    }

    public final synchronized void animateShow() {
        mAction = 2;
    }

    public final synchronized void animateHide() {
        mAction = 3;
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        // The orientation is always stored, but the rotation is queued only once the texture is
        // loaded.
        mDisplayOrientation = orientation;
        if (!mLoaded) {
            return;
        }
        ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).runOnGlThread(mRotateRunnable);
    }

    @Override
    public synchronized void onPreDraw(float[] vpMatrix, float[] projectionMatrix) {
        int action;
        synchronized (ParentAnimatedButtonTexture.this) {
            // Create local copies of volatile data
            action = mAction;
        }

        // Each request runs once, from the frame loop, and is then cleared; a request set again
        // during this call is overwritten by the reset.
        if (action != 0) {
            if (action == 1) {
                // Cancel is def called from gl thread
                mAnimationTracker.cancelAnimation(mAnimFade);
            } else if (action == 2) {
                mShowRunnable.run();
            } else if (action == 3) {
                mHideRunnable.run();
            }
            // Finally, resetting the action
            mAction = 0;
        }
    }

    /**
     * Applies the shown state at once when loaded, then asks the next frame to cancel any running
     * fade so it cannot override this state.
     */
    public synchronized void show() {
        if (mLoaded) {
            setClickable(true);
            setAlpha(mMaxAlpha);
            setVisibility(true);
        }

        // Set our action so it can go off on the next onPreDraw
        mAction = 1;
    }

    /**
     * Works like show but for the hidden state: it applies the state at once when loaded, and the
     * next frame cancels any running fade.
     */
    public synchronized void hide() {
        if (mLoaded) {
            setClickable(false);
            setVisibility(false);
            setAlpha(0f);
        }

        // Set our action so it can go off on the next onPreDraw
        mAction = 1;
    }
}
