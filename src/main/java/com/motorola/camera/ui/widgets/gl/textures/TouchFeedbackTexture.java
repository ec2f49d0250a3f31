/*
 * Draws press feedback as a pill: two half circles with a frame between them that stretch outward
 * from the centre while pressed, then fade out. onDown starts a grow animation and onUp marks the
 * release; whichever of grow end and release comes later starts the fade, which resets the
 * geometry when it ends. Animations live in an AnimationTracker under the grow and fade ids and
 * advance in onPreDraw, while an optional observer is asked to render continuously during each
 * animation and only when dirty afterwards. setViewSize must precede loadTexture, since resetting
 * the geometry reads the view size.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class TouchFeedbackTexture extends Texture {
    private static final int ANIM_GROW = 0;
    private static final int ANIM_FADE = 1;
    /**
     * CLICK_TIME is a quarter of this, 50 ms, so a synthetic click releases well before the grow
     * ends.
     */
    public static final long ANIM_GROW_TIME = 200;
    private static final long ANIM_FADE_TIME = 500;

    private static final float INITIAL_ALPHA = .5f;
    private static final float MIN_ALPHA = 0.f;
    private static final long CLICK_TIME = ANIM_GROW_TIME/4;

    private CircleTexture mCircleTextureLeft;
    private CircleTexture mCircleTextureRight;
    private FrameTexture mFrameTexture;

    private AnimationTracker mAnimationTracker;
    private final iRenderer mRenderer;
    private ListAdapter.DataSetObserver mObserver;
    private PreviewSize mViewSize;
    /**
     * Alpha that every animation starts from; the fade runs from it down to zero.
     */
    private float mInitialAlpha = INITIAL_ALPHA;
    /**
     * Runs onClick's delayed release on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mPressed = false;

    public TouchFeedbackTexture(iRenderer renderer) {
        super(renderer);
        mRenderer = renderer;
        mCircleTextureLeft = new CircleTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mCircleTextureLeft.setVisibility(false);

        mFrameTexture = new FrameTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mFrameTexture.setVisibility(false);

        mCircleTextureRight = new CircleTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mCircleTextureRight.setVisibility(false);
        // Animation provides the visual feedback
        mAnimationTracker = new AnimationTracker();
    }

    /**
     * Set view size
     * 
     * @param viewSize
     */
    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
        // Half the view height is the radius, so the pill's rounded ends match the view's height.
        float radius = mViewSize.height/2.f;
        mCircleTextureLeft.setPreScale(radius, radius, 1.f);
        mCircleTextureRight.setPreScale(radius, radius, 1.f);
    }

    /**
     * Set the initial alpha value
     * 
     * @param initialAlpha
     */
    public void setInitialAlpha(float initialAlpha) {
        mInitialAlpha = initialAlpha;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadTexture() {
        mCircleTextureLeft.loadTexture();
        mCircleTextureRight.loadTexture();
        mFrameTexture.loadTexture();

        // The left half spans 90 to 270 degrees and the right 270 to 90, so together they form a
        // full circle when both sit at the centre.
        mCircleTextureLeft.setAngles(90, 270);
        mCircleTextureRight.setAngles(270, 90);
        resetTextures();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unloadTexture() {
        mCircleTextureLeft.unloadTexture();
        mCircleTextureRight.unloadTexture();
        mFrameTexture.unloadTexture();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float xExt = getLayoutSize().x / 2;
        float yExt = getLayoutSize().y / 2;

        RectWrapper rectWrapper = new RectWrapper(-xExt, yExt, xExt, -yExt);

        return rectWrapper;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Maps the event back through the texture's transforms first; only down and up are
        // consumed.
        event = undoMotionEventTransforms(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onDown();
            return true;
        case MotionEvent.ACTION_UP:
            onUp();
            return true;
        default:
            return false;
        }
    }

    public synchronized void onDown() {
        mPressed = true;
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void applyValue(Animation anim, float value) {
                float radius = mViewSize.height / 2.f;
                // end animation exactly where the image should be anchored
                float scale = (int) Math.max(MIN_ALPHA, Math.abs(0.f - value) - radius);
                mFrameTexture.setPostScale(scale, radius, 1.f);

                // move left side
                mCircleTextureLeft.setPostTranslation(-scale, 0, 0);
                // move right side
                mCircleTextureRight.setPostTranslation(scale, 0, 0);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                mCircleTextureLeft.setAlpha(mInitialAlpha);
                mCircleTextureRight.setAlpha(mInitialAlpha);
                mFrameTexture.setAlpha(mInitialAlpha);
                mCircleTextureLeft.setVisibility(true);
                mFrameTexture.setVisibility(true);
                mCircleTextureRight.setVisibility(true);

                if (mObserver != null) {
                    mObserver.requestRenderContinuously(mFrameTexture);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mAnimationTracker.cancelAnimation(ANIM_GROW);
                // A release during the grow starts the fade now; otherwise the stretched pill
                // stays until onUp.
                if (!mPressed) {
                    fadeOut();
                } else {
                    if (mObserver != null) {
                        mObserver.requestRenderWhenDirty(mFrameTexture);
                    }
                }
            }
        }, ANIM_GROW_TIME, 0f, -mViewSize.width / 2.f - mViewSize.height / 2.f,
                Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new DecelerateInterpolator(1.5f));
        animation.startAnimation(new Texture[] {
                mFrameTexture, mCircleTextureLeft, mCircleTextureRight
        }, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_GROW);
        if (mObserver != null) {
            mObserver.onDirty();
        }

    }

    public synchronized void onUp() {
        mPressed = false;
        // While the grow is still tracked, its end callback starts the fade instead, so the fade
        // waits for the grow to finish.
        if (!mAnimationTracker.hasAnimation(ANIM_GROW)) {
            fadeOut();
        }

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    private void resetTextures() {
        Vector3F pos = new Vector3F();
        float radius = mViewSize.height / 2.f;
        mCircleTextureLeft.setPostTranslation(pos);
        mCircleTextureRight.setPostTranslation(pos);
        mFrameTexture.setPostTranslation(pos);
        // Collapses the frame to zero width, leaving the two halves as one circle at the centre.
        mFrameTexture.setPostScale(MIN_ALPHA, radius, 0);
        mCircleTextureLeft.setPreScale(radius, radius, 1.f);
        mCircleTextureRight.setPreScale(radius, radius, 1.f);
    }

    private void fadeOut() {
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                mCircleTextureLeft.setAlpha(mInitialAlpha);
                mFrameTexture.setAlpha(mInitialAlpha);
                mCircleTextureRight.setAlpha(mInitialAlpha);
                if (mObserver != null) {
                    mObserver.requestRenderContinuously(mFrameTexture);
                }
            }

            @Override
            public void applyValue(Animation anim, float value) {
                mFrameTexture.setAlpha(value);
                mCircleTextureLeft.setAlpha(value);
                mCircleTextureRight.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Clears both ids so the next press starts from an empty tracker, then returns the
                // shapes to the collapsed layout.
                mAnimationTracker.cancelAnimation(ANIM_GROW);
                mAnimationTracker.cancelAnimation(ANIM_FADE);
                resetTextures();
                if (mObserver != null) {
                    mObserver.requestRenderWhenDirty(mFrameTexture);
                }
            }
        }, ANIM_FADE_TIME, mInitialAlpha, 0, Animation.RepeatMode.RESTART,
                0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.startAnimation(new Texture[] {
                mFrameTexture, mCircleTextureLeft, mCircleTextureRight,
        }, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_FADE);
    }

    public void onClick() {
        onDown();
        // Simulates a tap: the release follows after CLICK_TIME, before the grow ends, so the fade
        // begins when the grow finishes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onUp();
            }
        }, CLICK_TIME);

    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        // Circles are drawn before the frame with the combined model-view matrix.
        mCircleTextureLeft.draw(mMvpMatrix, projectionMatrix);
        mCircleTextureRight.draw(mMvpMatrix, projectionMatrix);
        mFrameTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
        // Advances running animations each frame before drawing.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    /**
     * Reset visual feedback
     */
    public void resetFeedback() {
        // Hides the feedback at once by zeroing alpha and resetting geometry, without cancelling
        // running animations.
        mFrameTexture.setAlpha(MIN_ALPHA);
        mCircleTextureLeft.setAlpha(MIN_ALPHA);
        mCircleTextureRight.setAlpha(MIN_ALPHA);
        resetTextures();
    }

    /**
     * Set Observer
     * 
     * @param observer
     */
    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }
}
