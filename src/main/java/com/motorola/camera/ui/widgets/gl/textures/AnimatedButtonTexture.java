/*
 * Provides a button texture that fades itself in and out and rotates to follow the display
 * orientation, using animations registered in one AnimationTracker. animateShow, animateHide, show
 * and hide only record a pending action under the object lock. onPreDraw consumes that action once
 * per pass, runs the matching fade runnable or cancels the fade, then advances every tracked
 * animation. Orientation changes post a rotate runnable to the GL thread. While a fade or rotation
 * runs, the renderer renders continuously, and it goes back to render-when-dirty when the
 * animation ends.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public abstract class AnimatedButtonTexture extends ButtonTexture {
    /**
     * Pending-action codes held in mAction; each request overwrites the previous one, so only the
     * last request made before a pre-draw takes effect.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_CANCEL = 1;
    private static final int ACTION_ANIMATE_SHOW = 2;
    private static final int ACTION_ANIMATE_HIDE = 3;

    private @interface Action {}

    protected static final long ROTATE_ANIM_DURATION = 300;
    protected static final long FADE_DURATION        = 300;

    /* Unique identifiers for animation tracker  */
    protected static final int ANIM_FADE = 1;

    /* Fade animation states; ANIM_NONE also tags the rotate animation in the tracker */
    private static final int ANIM_NONE = 0;
    /**
     * Fade states are ANIM_NONE 0, ANIM_SHOW 1 (equal to the ANIM_FADE tracker id) and ANIM_HIDE
     * 2.
     */
    private static final int ANIM_SHOW = ANIM_FADE;
    private static final int ANIM_HIDE = ANIM_FADE + 1;

    /**
     * This is the float spacing at 1.0 (2^-23), used as the tolerance when checking whether alpha
     * has already reached the maximum alpha.
     */
    protected static final float EPSILON_1 = Math.ulp(1.0f);

    protected iGlComponent mComponent;

    protected AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Set in a fade's onAnimationStart and reset to ANIM_NONE in its onAnimationEnd, so a repeated
     * request in the same direction is ignored while that fade runs.
     */
    private int mFadeAnimation;

    @Action
    private int mAction = ACTION_NONE;

    private Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            boolean loaded;
            float maxAlpha;
            iGlComponent component;
            int displayOrientation;
            // Snapshots the shared fields under the lock so the rest of the run uses consistent
            // values; when called from onPreDraw the lock is already held, which Java's reentrant
            // monitors allow.
            synchronized(AnimatedButtonTexture.this) {
                loaded = mLoaded;
                maxAlpha = mMaxAlpha;
                component = mComponent;
                displayOrientation = mDisplayOrientation;
            }

            // An unloaded texture is only made clickable, and a visible one already at maxAlpha
            // with no fade tracked needs no animation. For example, alpha 0.99999994 against 1.0
            // differs by about 6e-8, which is below EPSILON_1.
            if (!loaded) {
                setClickable(true);
                return;
            } else if (isVisible()) {
                if (Math.abs(getAlpha() - maxAlpha) < EPSILON_1) {
                    if (!mAnimationTracker.hasAnimation(ANIM_FADE)) {
                        setClickable(true);
                        return;
                    }
                }
            }

            // Only a running show stops here; a running hide falls through, so the new show
            // reverses it.
            if (mFadeAnimation == ANIM_SHOW) {
                return;
            }

            GeneralAnimation.GeneralAnimationCallback callback =
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mFadeAnimation = ANIM_SHOW;
                        setVisibility(true);
                        setClickable(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(component);
                        mFadeAnimation = ANIM_NONE;
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        // Once canceled, the animation stops writing alpha, so a cancel leaves
                        // alpha where it was.
                        if (!animation.isCanceled()) {
                            setAlpha(value);
                        }
                    }
                };

            // The fade starts from the current alpha rather than 0, so reversing is seamless: a
            // hide interrupted at 0.4 becomes a show from 0.4 to maxAlpha over 300 ms.
            GeneralAnimation anim = new GeneralAnimation(callback,
                                                  FADE_DURATION,
                                                  getAlpha(),
                                                  maxAlpha,
                                                  Animation.RepeatMode.RESTART,
                                                  0);
            anim.startAnimation(AnimatedButtonTexture.this, displayOrientation);

            // Checked before addAnimation, because afterwards a fade is always tracked; continuous
            // rendering is requested only when no fade was already running.
            if (!mAnimationTracker.hasAnimation(ANIM_FADE)) {
                mRenderer.requestRenderContinuously(component);
            }

            mAnimationTracker.addAnimation(anim, ANIM_FADE);
        }
    };

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            boolean loaded;
            iGlComponent component;
            int displayOrientation;
            synchronized(AnimatedButtonTexture.this) {
                loaded = mLoaded;
                component = mComponent;
                displayOrientation = mDisplayOrientation;
            }

            if (!loaded) {
                return;
            } else if (!isVisible() && !mAnimationTracker.hasAnimation(ANIM_FADE)) {
                return;
            }

            if (mFadeAnimation == ANIM_HIDE) {
                return;
            }

            GeneralAnimation.GeneralAnimationCallback callback =
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mFadeAnimation = ANIM_HIDE;
                        setClickable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is cleared only when the fade completes, so a canceled hide
                        // leaves the button visible at its partial alpha.
                        if (!animation.isCanceled()) {
                            setVisibility(false);
                        }
                        mRenderer.requestRenderWhenDirty(component);
                        mFadeAnimation = ANIM_NONE;
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        if (!animation.isCanceled()) {
                            setAlpha(value);
                        }
                    }
                };

            GeneralAnimation anim = new GeneralAnimation(callback,
                                                  FADE_DURATION,
                                                  getAlpha(),
                                                  0.0f,
                                                  Animation.RepeatMode.RESTART,
                                                  0);

            anim.startAnimation(AnimatedButtonTexture.this, displayOrientation);

            if (!mAnimationTracker.hasAnimation(ANIM_FADE)) {
                mRenderer.requestRenderContinuously(component);
            }

            mAnimationTracker.addAnimation(anim, ANIM_FADE);
        }
    };

    private Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            /* Maximum we'll rotate is 180 degrees. */
            final float MAX_ROT = 180.0f;
            float start;
            float end;
            iGlComponent component;
            int displayOrientation;


            synchronized(AnimatedButtonTexture.this) {
                component = mComponent;
                displayOrientation = mDisplayOrientation;

                // The difference is normalized into the range (-180, 180] and then added back to
                // start, giving the shortest turn. For start 270 and orientation 0: -270 becomes
                // 90, so end is 360. For start 0 and orientation 270: 270 becomes -90, so end is
                // -90.
                start = getPreRotation().mRot;
                end = (float)displayOrientation - start;

                /* Fix the angles here to make sure we hit them properly according to bounds. */
                end = (end >= 0.0f ? end : end + 360.0f);
                end = (end > MAX_ROT ? end - 360.0f : end);
                end += start;
            }

            AnimationCallbackAdapter mCallback = new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuously(component);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(component);
                    // Snaps the pre-rotation to the exact orientation, so an end angle such as 360
                    // or -90 is replaced by the plain orientation value.
                    setPreRotation(displayOrientation, 0, 0, 1);
                }
            };

            RotateAnimation anim = new RotateAnimation(mCallback,
                                                       ROTATE_ANIM_DURATION,
                                                       start,
                                                       end,
                                                       Animation.RepeatMode.RESTART,
                                                       0);

            anim.startAnimation(AnimatedButtonTexture.this, displayOrientation);
            // The rotation is tagged ANIM_NONE (0), so cancelAnimation(ANIM_FADE) and the
            // hasAnimation(ANIM_FADE) checks never see it.
            mAnimationTracker.addAnimation(anim, ANIM_NONE);
        }
    };

    public AnimatedButtonTexture(iRenderer renderer, iGlComponent comp) {
        super(renderer, false);
        mComponent = comp;
    }

    public AnimatedButtonTexture(iRenderer renderer, iGlComponent comp, boolean staticTexture) {
        super(renderer, staticTexture);
        mComponent = comp;
    }

    @Override
    public synchronized void onPreDraw(float[] vpMatrix, float[] viewMatrix) {
        super.onPreDraw(vpMatrix, viewMatrix);

        // A pending action runs at most once: it is cleared whatever its kind, before the
        // animations are advanced.
        if (mAction != ACTION_NONE) {
            if (mAction == ACTION_CANCEL) {
                mAnimationTracker.cancelAnimation(ANIM_FADE);
            } else if (mAction == ACTION_ANIMATE_SHOW) {
                mShowRunnable.run();
            } else if (mAction == ACTION_ANIMATE_HIDE) {
                mHideRunnable.run();
            }
            mAction = ACTION_NONE;
        }

        // Every tracked animation, fade or rotate, is stepped here once per pre-draw.
        mAnimationTracker.animationUpdate(vpMatrix);
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        // Before loading, no rotate animation is started. The rotate runnable reads
        // mDisplayOrientation and the pre-rotation only when it runs on the GL thread.
        if (!mLoaded) { return; }
        mRenderer.runOnGlThread(mRotateRunnable);
    }

    @Override
    public synchronized void show() {
        super.show();
        // show is immediate, so any running fade is canceled on the next pre-draw to stop it
        // overwriting alpha; this also discards a pending animate request.
        mAction = ACTION_CANCEL;
    }

    @Override
    public synchronized void hide() {
        // Same as show: the immediate hide cancels any running fade on the next pre-draw, so it
        // cannot restore alpha or visibility.
        super.hide();
        mAction = ACTION_CANCEL;
    }

    /**
     * Only records the request; nothing animates until the next onPreDraw.
     */
    public final synchronized void animateShow() {
        mAction = ACTION_ANIMATE_SHOW;
    }

    /**
     * Like animateShow, this only records the request, and a later show, hide or animateShow
     * before the next pre-draw replaces it.
     */
    public final synchronized void animateHide() {
        mAction = ACTION_ANIMATE_HIDE;
    }
}
