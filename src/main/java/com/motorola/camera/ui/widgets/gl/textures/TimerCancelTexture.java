/*
 * Shows a cancel button inside a circular progress ring that fills while a capture countdown runs,
 * and cancels the capture when tapped. startCountdown stores the duration and a request flag, then
 * posts a runnable to the GL thread. That runnable builds the progress animation and registers it
 * with the animation tracker, which onPreDraw advances every frame. stopCountdown clears the flag
 * and cancels the tracked animation; both methods and the runnable lock on this object, so the
 * flag and duration are read together. The ring is sized in loadTexture from the shutter button's
 * width, and the reported size and rect follow that scale.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.DrawOrder;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.ShutterButton;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

public class TimerCancelTexture extends Texture {
    /**
     * Key under which the countdown animation is stored in the tracker, so it can be cancelled by
     * id.
     */
    private static final int ANIMATION_COUNT_DOWN = 1;
    private static final int PRIMARY_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    private static final int BG_COLOR = CameraApp.getInstance().getColor(R.color.countdown_bg);
    private static final String TAG = "TimerCancelTexture";

    // Variables ----------------------------------------------------------------------------------
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private ButtonTexture mCancelTexture;
    private CurvedProgressTexture mProgressTexture;

    private long mDuration;
    /**
     * Set by startCountdown and cleared by stopCountdown; the GL-thread runnable checks it, so a
     * countdown stopped before the runnable runs never starts.
     */
    private boolean mCountdownRequested;

    private iTextureManager mTextureManager;
    private iGlComponent mGlComponent;

    // Constructors -------------------------------------------------------------------------------
    public TimerCancelTexture(iTextureManager textureManager, iRenderer renderer,
            iGlComponent glComponent) {
        super(renderer);
        mTextureManager = textureManager;
        mGlComponent = glComponent;
        mCancelTexture = new ButtonTexture(mRenderer, false) {
            @Override
            protected Trigger getButtonEvent(long downtime, long eventtime) {
                // Taps on the inner button and taps on this texture itself both dispatch
                // CAPTURE_CANCEL.
                return new Trigger(Trigger.Event.CAPTURE_CANCEL);
            }

            @Override
            protected String getTag() {
                return TimerCancelTexture.TAG;
            }
        };
        mCancelTexture.setButtonResources(-1, -1, 256, 257);
        mProgressTexture = new CurvedProgressTexture(mRenderer, PRIMARY_COLOR, BG_COLOR);
    }

    @Override
    public void loadTexture() {
        mCancelTexture.loadTexture();
        mCancelTexture.setPostTranslation(0, 0, 0);
        mProgressTexture.loadTexture();
        // The component registered under DrawOrder.SHUTTER_BUTTON must already exist and be a
        // ShutterButton, or the cast fails; its width becomes the ring's scale on both axes.
        float shutterButtonScale =
                ((ShutterButton)mTextureManager.getComponent(DrawOrder.SHUTTER_BUTTON))
                        .getLayoutSize().x;
        mProgressTexture.setPostScale(shutterButtonScale, shutterButtonScale, 1f);
        // The ring is turned 90 degrees about z; the countdown later adds a -180 degree flip about
        // x and the display rotation.
        mProgressTexture.setPostRotation(90f, 0, 0, 1f);
        mProgressTexture.setProgressAttr(ShutterButtonTexture.PROGRESS_ANGLES,
                ShutterButtonTexture.CANCEL_PROGRESS_RADII);
        mProgressTexture.setPostTranslation(0, 0, 0);
        // updateRect runs after the scale is set, since getLayoutSize and getRect read it.
        updateRect();
        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mCancelTexture.unloadTexture();
        mProgressTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] view, float[] proj) {
        mAnimationTracker.animationUpdate(view);
        mCancelTexture.onPreDraw(view, proj);
        mProgressTexture.onPreDraw(view, proj);
    }

    @Override
    protected void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view);

        // Only visible children are drawn; the ring is made visible when the countdown animation
        // starts and hidden when it ends.
        if (mCancelTexture.isVisible()) {
            mCancelTexture.draw(mMvpMatrix, proj);
        }
        if (mProgressTexture.isVisible()) {
            mProgressTexture.draw(mMvpMatrix, proj);
        }
    }

    @Override
    public PointF getLayoutSize() {
        // Size follows the ring's post-scale set in loadTexture, so the hit rect matches the ring.
        return new PointF(mProgressTexture.getPostScale().x, mProgressTexture.getPostScale().y);
    }

    @Override
    public synchronized RectWrapper getRect() {
        Vector3F translation = this.getPostTranslation();
        PointF dimensions = this.getLayoutSize();
        float halfWidth = dimensions.x / 2f;
        float halfHeight = dimensions.y / 2f;
        return new RectWrapper(translation.x - halfWidth,
                translation.y + halfHeight,
                translation.x + halfWidth,
                translation.y - halfHeight);
    }

    @Override
    public synchronized void setVisibility(boolean visible) {
        // Visibility passes to the cancel button only; the ring's visibility is driven by the
        // countdown animation callbacks.
        super.setVisibility(visible);
        mCancelTexture.setVisibility(visible);
    }

    // protected ----------------------------------------------------------------------------------
    @Override
    protected void onSingleTap(PointF p, long downTime, long eventTime) {
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAPTURE_CANCEL));
    }

    @Override
    public void setDisplayOrientation(int rotation) {
        super.setDisplayOrientation(rotation);
        mCancelTexture.setDisplayOrientation(rotation);
        mProgressTexture.setDisplayOrientation(rotation);
    }

    // Public methods -----------------------------------------------------------------------------
    /**
     * Start the countdown progress animation
     *
     * @param duration The duration of the countdown
     */
    public synchronized void startCountdown(long duration) {
        // Any earlier countdown is cancelled first so a restart does not leave two animations
        // driving the ring.
        mAnimationTracker.cancelAnimation(ANIMATION_COUNT_DOWN);

        mDuration = duration;
        mCountdownRequested = true;

        // The animation is built later on the GL thread rather than on the calling thread.
        mRenderer.runOnGlThread(mProcessingRunnable);
    }

    /**
     * Stop the running countdown animation
     */
    public synchronized void stopCountdown() {
        mCountdownRequested = false;
        mAnimationTracker.cancelAnimation(ANIMATION_COUNT_DOWN);
    }

    // Private methods ----------------------------------------------------------------------------
    private Runnable mProcessingRunnable = new Runnable() {
        @Override
        public void run() {
          synchronized (TimerCancelTexture.this) {
            // stopCountdown may have run between posting and running; in that case nothing is
            // started.
            if (!mCountdownRequested) {
                return;
            }
            GeneralAnimation anim = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {

                        @Override
                        public void applyValue(Animation animation, float value) {
                            mProgressTexture.setProgress(value);
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mProgressTexture.setPreRotation(-180, 1, 0, 0);
                            // The ring and button take the display orientation current at start,
                            // and rendering switches to continuous for the length of the
                            // animation.
                            mProgressTexture.setRotation(mDisplayOrientation, 0, 0, 1f);
                            mCancelTexture.setRotation(mDisplayOrientation, 0, 0, 1f);
                            mProgressTexture.setVisibility(true);
                            mRenderer.requestRenderContinuously(mGlComponent);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Reset the ring, hide it and return to render-when-dirty once the
                            // countdown ends.
                            mProgressTexture.setProgress(0);
                            mProgressTexture.setVisibility(false);
                            mRenderer.requestRenderWhenDirty(mGlComponent);
                        }
                    }, mDuration, 0, 1, Animation.RepeatMode.RESTART, 0);

            // The animation is created with the duration stored by startCountdown. The linear
            // interpolator makes progress grow evenly with elapsed time, and adding it under
            // ANIMATION_COUNT_DOWN lets stopCountdown cancel it.
            anim.startAnimation(mProgressTexture, mDisplayOrientation);
            anim.setInterpolator(new LinearInterpolator());
            mAnimationTracker.addAnimation(anim, ANIMATION_COUNT_DOWN);
          }
        }
    };
}
