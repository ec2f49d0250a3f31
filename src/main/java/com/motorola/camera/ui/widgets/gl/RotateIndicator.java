/*
 * Draws a centered prompt, a spinning phone icon with arrows above a line of text, while the
 * camera state machine is idle, SettingsHelper.isMod360() is true and the orientation is non-zero.
 * Entering idle or rotating calls setVisible, which builds a GeneralAnimation whose applyValue
 * rotates the icon and toggles the arrows. When a cycle ends without being canceled, the end
 * callback posts the next cycle after PAUSE_TIME. Leaving idle cancels the animation and drops the
 * pending post. loadTextures must run first, because the draw and layout methods use the textures
 * it creates.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.text.Layout;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

/**
 * Center rotate indicator
 */
class RotateIndicator extends iGlComponent {

    /** Physical time in ms for a rotation */
    private final static long ROTATION_TIME = 1 * 1000;

    /** Duration of time for which animation will pause (at the end of a rotation cycle) */
    private final static long PAUSE_TIME = 1 * 1000;

    /** The space in dp between the text and the icon */
    private final static float TEXT_TO_ICON_PADDING = 30f;

    /** The max width of a line of text as a percentage of the global viewport width */
    private final static float TEXT_WIDTH_PERCENT = 0.6f;

    /** The text for the indicator */
    private TextTexture mTextTexture;
    private final static float TEXT_SIZE = 16;

    /** This class holding the device and arrow cycle GLTexts */
    private Rotate360Texture mRotate360Texture;

    /** The screen's density as density-indipendant pixels */
    private float mDensity;

    /** If true, the indicator can be shown while idle. */
    private boolean mCanShow = false;

    /**
     * Holds the running rotation animation: onPreDraw feeds it each frame's view matrix, and
     * hiding cancels everything registered with it.
     */
    private AnimationTracker mAnimationTracker;

    /** This runnable will trigger the next animation cycle. */
    private Runnable mReAnimateRunnable = new Runnable() {
        public void run() {
            // Each cycle is a fresh animation built by setVisible(true); this is posted only from
            // a non-canceled onAnimationEnd and removed on hide.
            setVisible(true);
        };
    };
    /**
     * 22.5 degrees; applyValue divides the current angle by it, so the arrows switch on and off
     * every 22.5 degrees of spin.
     */
    private final static float QUARTER = 90f/4;

    RotateIndicator(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
        mAnimationTracker = new AnimationTracker();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // Only idle keys are registered, so stateChanged reacts to entering and leaving idle.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys()).build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        if (StateHelper.isEnteringIdle(change)) {
            // Remembered so a later onRotate may show the indicator, but only while idle.
            mCanShow = true;
            setVisible(SettingsHelper.isMod360() && mOrientation != 0);
        }

        if (StateHelper.isExitingIdle(change)) {
            // Cleared so onRotate cannot show the indicator again until idle is re-entered.
            mCanShow = false;
            setVisible(false);
        }
    }

    @Override
    public synchronized boolean loadTextures() {
        // Read before updateTranslations, which multiplies the dp padding by it; for example, 30
        // dp at density 3 gives 90 px.
        mDensity = mRenderer.getSurfaceDensity();

        mRotate360Texture = new Rotate360Texture(mRenderer);

        mTextTexture = new TextTexture(mRenderer,
                CameraApp.getInstance().getString(R.string.dialog_hold_portrait),
                TEXT_SIZE, Color.WHITE, 0);
        mTextTexture.setShadowLayer(1, 1, 1, Color.BLACK);
        mTextTexture.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        // The text wraps at 60% of the view width; for example, a width of 1080 gives 648.
        mTextTexture.setWordWrapWidth((int) (mViewSize.width * TEXT_WIDTH_PERCENT));

        mRotate360Texture.loadTexture();
        mTextTexture.loadTexture();
        // Starts hidden; this also cancels any animation and removes a queued re-animate post.
        setVisible(false);

        return true;
    }

    @Override
    synchronized protected void unloadTextures() {
        // Nothing is loaded yet, so the textures may be null here.
        if (!isTexInitialized()) {
            return;
        }

        mRotate360Texture.unloadTexture();
        mTextTexture.unloadTexture();
    }

    @Override
    public boolean onPreDraw(final float[] viewMatrix, final float[] ignored, final float[] ignored2) {

        // Advancing the tracker runs applyValue, which updates the icon rotation before drawing;
        // the return value lets drawing happen only while the icon is visible.
        mAnimationTracker.animationUpdate(viewMatrix);

        return mRotate360Texture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize newSize, PreviewSize oldSize) {
        if (!isTexInitialized()) {
            return;
        }

        updateTranslations();
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }

        updateTranslations();
        // Rotation re-evaluates visibility; mCanShow keeps the indicator hidden outside idle.
        setVisible(mCanShow && SettingsHelper.isMod360() && mOrientation != 0);
    }

    @Override
    synchronized public void onDraw(float[] viewMatrix, float[] ignored, float[] ignored2) {
        // Both textures are drawn with the origin matrix rather than the passed one, so their
        // placement comes only from the pre-rotations and pre-translations set in
        // updateTranslations.
        mRotate360Texture.draw(CameraPreview.getViewMatrixOrigin(), ignored2);
        mTextTexture.draw(CameraPreview.getViewMatrixOrigin(), ignored2);
    }

    private void updateTranslations() {
        boolean isUpright  = mOrientation == 0 || mOrientation == 180;
        // Text is pushed in the negative direction at 180 and 270 and in the positive direction at
        // 0 and 90.
        float translationDirection = (mOrientation == 180 || mOrientation == 270) ? -1.0f : 1.0f;

        mRotate360Texture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mTextTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        // The arrows are mirrored vertically only at 90.
        mRotate360Texture.flipArrows(mOrientation == 90);
        float deviceHeight = mRotate360Texture.getLayoutSize().y;
        if (isUpright) {
            mRotate360Texture.setPreTranslation(0, 0, 0);
            // Upright: the icon stays centered and the text sits half the icon height plus padding
            // away; for example, height 200 at density 3 gives 100 + 90 = 190, so y is -190 at 0
            // and +190 at 180.
            mTextTexture.setPreTranslation(0, translationDirection * (-deviceHeight / 2 - mDensity * TEXT_TO_ICON_PADDING), 0);
        } else {
            RectF pad = new RectF(CameraApp.getInstance().getPreviewRect());
            // The offset along y from the view center to the preview rect center; for example,
            // view height 2000, top 200 and rect height 1200 give 1000 - 200 - 600 = 200.
            float humanBottomCenter = (mViewSize.height / 2.0f) - pad.top - (pad.height() / 2.0f);
            mRotate360Texture.setPreTranslation(0, humanBottomCenter, 0);
            // Sideways: the icon moves to the preview center, and the text is offset along x by
            // the same icon-plus-padding distance.
            mTextTexture.setPreTranslation(translationDirection * (deviceHeight / 2 + mDensity * TEXT_TO_ICON_PADDING), humanBottomCenter, 0);
        }
    }

    /**
     * Set this view visible or gone.
     */
    private void setVisible(boolean isVisible) {
        if (isVisible) {
            // At 180 this doubles both the duration (2 × 1000 ms) and the 90-degree value passed
            // to the animation.
            long timeQuadros = (mOrientation == 180 ? 2 : 1);
            GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuously(RotateIndicator.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(RotateIndicator.this);
                    if (!animation.isCanceled()) {
                        //schedule next animation cycle
                        mHandler.postDelayed(mReAnimateRunnable, PAUSE_TIME);
                    }
                }

                @Override
                public void applyValue(Animation animation, float value) {
                    float nextValue;
                    // Orientations up to 90 spin with positive angles; 180 and 270 spin with
                    // negative angles.
                    if (mOrientation < 90 + 0.5) {
                        nextValue = 0 + value;
                    } else {
                        nextValue = 0 - value;
                    }
                    // This replaces the orientation pre-rotation set in updateTranslations while
                    // the animation runs.
                    mRotate360Texture.setPreRotation(new Rotation(nextValue, 0, 0, 1));
                    // For example, an angle of 30 gives floor(30 / 22.5) = 1, which is odd, so the
                    // arrows show; 50 gives 2, so they hide.
                    mRotate360Texture.setArrowVisibility((int) Math.abs(nextValue / QUARTER) % 2 == 1);
                }
            }, timeQuadros*ROTATION_TIME, 0, 90 * timeQuadros, Animation.RepeatMode.RESTART, 0);
            anim.startAnimation(mRotate360Texture, mOrientation);
            // Registering the animation lets onPreDraw advance it and cancelAnimations stop it.
            mAnimationTracker.addAnimation(anim, 0);
        } else {
            mAnimationTracker.cancelAnimations();
            // Without this, a queued post would restart the spin after the indicator was hidden.
            mHandler.removeCallbacks(mReAnimateRunnable);
        }
        mRotate360Texture.setVisibility(isVisible);
        mTextTexture.setVisibility(isVisible);
    }

    /**
     * Class responsible for the 360 icon
     */
    private class Rotate360Texture extends Texture {

        private ResourceTexture mPhoneTexture;
        private ResourceTexture mArrowTexture;
        private final iRenderer mRenderer;

        /**
         * Create a new {@code Rotate360Texture}.
         *
         * @param renderer The renderer used to draw the textures.
         */
        Rotate360Texture(iRenderer renderer) {
            super(renderer);
            mRenderer = renderer;

            mPhoneTexture = new ResourceTexture(renderer, R.drawable.zoe_360_phone);
            mArrowTexture = new ResourceTexture(renderer, R.drawable.zoe_360_arrows);
        }

        @Override
        public synchronized void loadTexture() {
            // The outer density is refreshed as well, because updateTranslations reads it for
            // padding.
            RotateIndicator.this.mDensity = mRenderer.getSurfaceDensity();

            // recursively load our children
            mPhoneTexture.loadTexture();
            mArrowTexture.loadTexture();
            mPhoneTexture.setResource(R.drawable.zoe_360_phone, true);
            mArrowTexture.setResource(R.drawable.zoe_360_arrows, true);
        }

        public synchronized void setVisibility(boolean isVisible) {
            // Both children follow the overall visibility; setArrowVisibility later toggles only
            // the arrows during the spin.
            super.setVisibility(isVisible);
            mArrowTexture.setVisibility(isVisible);
            mPhoneTexture.setVisibility(isVisible);
        };

        @Override
        protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
            // Clear transformations on us
            Matrix.setIdentityM(mMvpMatrix, 0);

            multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
            mPhoneTexture.draw(mMvpMatrix, projectionMatrix);
            mArrowTexture.draw(mMvpMatrix, projectionMatrix);
        }

        @Override
        public void unloadTexture() {
            mPhoneTexture.unloadTexture();
            mArrowTexture.unloadTexture();
        }
        /**
         * Get the size of the full view. This may be inherited from our children.
         */
        @Override
        public PointF getLayoutSize() {
            // Per-axis maximum of the two children; for example, arrows 300x280 and phone 200x320
            // give 300x320.
            return new PointF(Math.max(mArrowTexture.getLayoutSize().x, mPhoneTexture.getLayoutSize().x),
                    Math.max(mArrowTexture.getLayoutSize().y, mPhoneTexture.getLayoutSize().y));
        }

        @Override
        public synchronized RectWrapper getRect() {
            float layoutX = getLayoutSize().x / 2.0f;
            float layoutY = getLayoutSize().y / 2.0f;
            // The rect is centered on the origin, spanning half the layout size in each direction.
            return new RectWrapper(-layoutX, layoutY, layoutX,-layoutY);
        }

        void setArrowVisibility(boolean isVisible) {
            mArrowTexture.setVisibility(isVisible);
        }

        void flipArrows(boolean flip) {
            // A y scale of -1 mirrors the arrows vertically.
            mArrowTexture.setScale(1.0f, flip ? -1.0f: 1.0f, 1.0f);
        }
    }

    private static final String TAG = RotateIndicator.class.getSimpleName();

}
