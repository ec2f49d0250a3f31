/*
 * Draws the capture shutter animation and, during a burst, a fading bubble that shows how many
 * captures have finished, driven by camera state machine events. stateChanged sends each event to
 * the single shot or multi shot handlers, which record the shot type and start or hide the shutter
 * texture. When mAnimationType is 1, a shutter notification from Notifier hides the shutter that
 * was left visible. mBurstCount, mShotType and the three textures are shared by the state
 * callbacks, the handler post and the animation callbacks, and most methods that touch them are
 * synchronized on the component. loadTextures has to run first, because several methods do nothing
 * until the textures are initialized.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.icu.text.NumberFormat;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.MultiShotStateMachine;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedBitmapTexture;
import com.motorola.camera.ui.widgets.gl.textures.DrawableSprites;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

/**
 * Renders the shutter animation and, for multi shot, the burst count bubble.
 *
 * Summary of the states used to trigger the visual cues:
 *
 *  Entering {@link SingleShotStates#SINGLE_SHOT_KEY}
 *      The touch location is taken from the state data for later actions.
 *
 *  Entering {@link SingleShotStates#SS_CAPTURE_KEY}
 *      The single shot shutter animation is started.
 *
 *  Entering {@link MultiShotStates#MULTI_SHOT_KEY}
 *      The touch location is taken from the state data and a listener counting the completed
 *      captures is registered.
 *
 *  Entering {@link MultiShotStates#MS_CONFIGURE_CAPTURE_REQUEST_KEY}
 *      The multi shot animation is started; the burst count is shown as captures complete.
 *      Exiting {@link MultiShotStates#MULTI_SHOT_KEY} hides it again and resets the count.
 *
 *  {@link StateHelper#isEnteringAppClosing(ChangeEvent)}
 *      Running animations are cancelled and the shutter is hidden.
 */
public class ShutterComponent extends CaptureComponent {
    private static final String TAG = ShutterComponent.class.getSimpleName();

    private static final float TEXT_SIZE = 72;
    private static final float TEXT_HEIGHT_CLI_DP = 60;

    private static final int DEFAULT_COUNT_VALUE = 0;
    private static final int BUBBLE_ANIM_DUR = 200; //ms

    private int mBurstCount = DEFAULT_COUNT_VALUE;
    private TextTexture mText;
    private ResourceTexture mBurstTexture;

    private iGlComponent.CaptureType mShotType;

    private int mAnimationType;
    private AnimatedBitmapTexture mShutterTexture;
    private static DrawableSprites[] SHUTTER_DRAWABLES = new DrawableSprites[] {
            DrawableSprites.INVALID_RES, DrawableSprites.INVALID_RES,
            DrawableSprites.INVALID_RES, DrawableSprites.INVALID_RES,
            DrawableSprites.INVALID_RES
    };
    /**
     * The total of 230 is split evenly over the frames. With five entries, 230 / 5 gives 46 per
     * frame, and integer division drops any remainder.
     */
    private static final long SHUTTER_DURATION = 230 / SHUTTER_DRAWABLES.length;

    Notifier.Listener mNotifierListener = new Notifier.Listener() {
        @Override
        public void onUpdate(Notifier.TYPE type, Object params) {
            // Only a non-burst shot with mAnimationType 1 reacts here, because only that path
            // leaves the shutter visible after its animation ends (end visibility true). The hide
            // is posted to mHandler rather than run on the notifier's thread.
            if (Notifier.TYPE.SHUTTER == type &&
                    iGlComponent.CaptureType.MULTI != mShotType &&
                    isTexInitialized() &&
                    1 == mAnimationType) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        animateSingleShot(false);
                    }
                });
            }
        }
    };

    /**
     * The count goes up by one for each completed capture, and imagesRemaining is ignored. The
     * first completion also makes the bubble appear, through updateCaptureCount.
     */
    private final MultiShotStateMachine.MultiShotStateAdapter mMultiShotAdapter =
            new MultiShotStateMachine.MultiShotStateAdapter() {
        @Override
        public void onCaptureCompleted(int imagesRemaining) {
            mBurstCount++;
            updateCaptureCount(mBurstCount);
        }
    };


    /**
     * Field initializers run after the superclass constructor, so mRenderer is read only once that
     * constructor has finished.
     */
    private float mDensity = mRenderer.getSurfaceDensity();

    public ShutterComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // The shutter texture is always created, even when it is never loaded (mAnimationType 2).
        // Null checks elsewhere still guard it.
        mShutterTexture = new AnimatedBitmapTexture(mRenderer, SHUTTER_DRAWABLES,
                SHUTTER_DURATION, AnimatedBitmapTexture.RepeatMode.RESTART, 0);
        mText = new TextTexture(mRenderer,
                NumberFormat.getNumberInstance().format(DEFAULT_COUNT_VALUE), TEXT_SIZE,
                Color.WHITE, 0);
        mBurstTexture = new ResourceTexture(mRenderer, 72);

        // The animation type is read once per load and then chooses the branches in every animate
        // method. A change takes effect only after the textures are reloaded.
        mAnimationType = getAnimationType();

        if (2 != mAnimationType) {
            mShutterTexture.loadTexture();
        }
        mShutterTexture.setVisibility(false);

        mText.loadTexture();
        mText.setVisibility(false);
        mText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mText.setOutline(1 * mDensity, LayoutManager.OUTLINE_COLOR);
        mText.setDisplayOrientation(mOrientation);
        mText.setPreRotation(mOrientation, 0, 0, 1);

        // This is set after the text texture is loaded and styled, because the translation depends
        // on the text's layout size.
        mText.setPostTranslation(0, getTextTranslationY(), 0);

        mBurstCount = DEFAULT_COUNT_VALUE;
        mBurstTexture.loadTexture();
        mBurstTexture.setVisibility(false);
        // The bubble sits at the mode slider height, scaled by density and measured up from the
        // bottom edge of the view.
        mBurstTexture.setPostTranslation(0, -mViewSize.height/2.0F +
                LayoutManager.getModeSliderY()*mDensity, 0);

        // The listener is registered only after all textures exist, so the isTexInitialized check
        // inside it guards the callbacks. unloadTextures removes it again.
        Notifier.getInstance().addListener(Notifier.TYPE.SHUTTER, mNotifierListener);

        return true;
    }

    /**
     * Calculates the vertical translation of the count text.
     *
     * CLI display: placed TEXT_HEIGHT_CLI_DP above the bottom of the view.
     * Otherwise: placed relative to the top offset (the larger of the preview rect top and the
     * top inset) and the preview height.
     */
    private float getTextTranslationY() {
        // Example for a non-CLI display: a view height of 2000, a text height of 100, a top offset
        // of 150 and a preview height of 1200 give 1000 - 50 - 150 - 600 = 200. Example for CLI:
        // density 3 gives heightCli 180, so the result is -1000 + 50 + 180 = -770.
        if (mRenderer.isCliDisplay()) {
            // Above bottom
            final float heightCli = TEXT_HEIGHT_CLI_DP*mDensity;
            return -mViewSize.height/2.0F + mText.getLayoutSize().y/2.0F + heightCli;
        } else {
            // Below top
            final float topOffset = Math.max(CameraApp.getInstance().getPreviewRect().top,
                    mRenderer.getInsetTop());
            return mViewSize.height/2.0F - mText.getLayoutSize().y/2.0F - topOffset -
                    mPreviewSize.height/2.0F;
        }
    }

    @Override
    protected synchronized void unloadTextures() {
        // Without this guard, an unload before any load would hit null textures.
        if (!isTexInitialized()) {
            return;
        }

        if (null != mShutterTexture) {
            mShutterTexture.unloadTexture();
        }
        mText.unloadTexture();
        mBurstTexture.unloadTexture();
        Notifier.getInstance().removeListener(Notifier.TYPE.SHUTTER, mNotifierListener);
    }

    @Override
    protected synchronized void setTouchLocation(PointF origin,
            Texture[] animatedTextures) {
        if (!isTexInitialized()) {
            return;
        }

        // The positions depend only on the view, the preview and the mode slider, so the text and
        // bubble end up in the same place wherever the touch was.
        mText.setPostTranslation(0, getTextTranslationY(), 0);
        mBurstTexture.setPostTranslation(0, -mViewSize.height/2.0F +
                LayoutManager.getModeSliderY()*mDensity, 0);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(MultiShotStates.MS_CONFIGURE_CAPTURE_REQUEST_KEY,
                    MultiShotStates.MULTI_SHOT_KEY,
                    SingleShotStates.SINGLE_SHOT_KEY,
                    SingleShotStates.SS_CAPTURE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The exit check runs separately from the entering chain, so a burst is torn down even
        // when the same event also enters another listened state.
        if(event.isExiting(MultiShotStates.MULTI_SHOT_KEY)) {
            animateMultiShot(false);
        }

        // The entering checks form an else-if chain, so only the first matching state is handled
        // for one event.
        if(event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            setSingleTouchFromStateData(event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT));
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY)) {
            animateSingleShot(true);
        } else if (StateHelper.isEnteringAppClosing(event)) {
            stopAnimations();
        } else if (event.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            // The capture listener is added before the burst starts configuring requests, so
            // onCaptureCompleted counts every capture of this burst.
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MULTISHOT)
                    .addStateListener(mMultiShotAdapter);
            setMultiTouchFromStateData(event.getContext().getBundle(FsmContext.BundleType.MULTI_SHOT));
        } else if (event.isEntering(MultiShotStates.MS_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            animateMultiShot(true);
        }
    }

    @Override
    public synchronized void onRotate(int viewOrientation) {
        super.onRotate(viewOrientation);

        if (!isTexInitialized()) {
            return;
        }

        // Only the text and bubble follow the view orientation here. The shutter texture is left
        // to the superclass.
        mText.setDisplayOrientation(viewOrientation);
        mText.setPreRotation(viewOrientation, 0,0,1);
        mBurstTexture.setDisplayOrientation(viewOrientation);
        mBurstTexture.setPreRotation(viewOrientation, 0,0,1);
    }

    private synchronized void setSingleTouchFromStateData(Bundle data) {
        // With mAnimationType 2 the shutter texture was never loaded, so the touch setup and shot
        // type are skipped for single shots.
        if(data == null || 2 == mAnimationType) {
            return;
        }

        setTouchLocation((PointF) data.getParcelable("LOCATION"),
                new Texture[] {
                        mShutterTexture
                });

        mShotType = iGlComponent.CaptureType.SINGLE;
    }

    private synchronized void setMultiTouchFromStateData(Bundle data) {
        if(data == null) {
            return;
        }

        setTouchLocation((PointF) data.getParcelable("LOCATION"),
                new Texture[] {
                        mShutterTexture,
                        mText,
                        mBurstTexture
                });

        mShotType = iGlComponent.CaptureType.MULTI;
    }

    /**
     * Sets up the shutter for a video capture at the origin and starts the single shot
     * animation. Currently not called.
     */
    @SuppressWarnings("unused")
    private synchronized void setVideoTouch() {
        Texture[] textures;
        if(mShutterTexture != null) {
            textures = new Texture[] { mShutterTexture };
        } else {
            textures = null;
        }

        setTouchLocation(new PointF(0, 0), textures);
        mShotType = iGlComponent.CaptureType.VIDEO;

        // Render the animation
        animateSingleShot(true);
    }

    /**
     * Starts or hides the single shot shutter animation.
     */
    private synchronized void animateSingleShot(boolean enable) {
        // With mAnimationType 2 nothing is drawn for single shots, so the method returns before
        // touching the unloaded shutter texture.
        if(2 == mAnimationType) {
            return;
        }

        if (enable) {
            if (iGlComponent.CaptureType.VIDEO == mShotType) {
                // Video mode Single shot animation
                mShutterTexture.setAnimationCallback(new ShutterAnimationCallback(mShutterTexture,
                        false));
                // A repeat count of 1 in REVERSE mode plays the frames forward and then back. The
                // callback with false hides the texture at the end.
                mShutterTexture.setRepeatCount(1);
                mShutterTexture.setRepeatMode(AnimatedBitmapTexture.RepeatMode.REVERSE);
                mShutterTexture.setVisibility(true);
                mShutterTexture.startAnimation();
            } else if (1 == mAnimationType) {
                // Shutter stays visible until the shutter notification hides it
                mShutterTexture.setRepeatCount(0);
                mShutterTexture.setAnimationCallback(new ShutterAnimationCallback(mShutterTexture,
                        true));
                mShutterTexture.setVisibility(true);
                mShutterTexture.startAnimation();
            } else {
                // Default still capture animation, played forward and then reversed
                mShutterTexture.setAnimationCallback(new ShutterAnimationCallback(mShutterTexture,
                        false));
                mShutterTexture.setRepeatCount(1);
                mShutterTexture.setRepeatMode(AnimatedBitmapTexture.RepeatMode.REVERSE);
                mShutterTexture.setVisibility(true);
                mShutterTexture.startAnimation();
            }

            // Continuous rendering is needed while the frames advance. The callback and the
            // disable branch switch back to render-when-dirty.
            mRenderer.requestRenderContinuously(this);
        } else {
            mShutterTexture.setVisibility(false);
            mRenderer.requestRenderSurface();
            mRenderer.requestRenderWhenDirty(this);
        }
    }

    /**
     * The callback applies the chosen visibility when the animation finishes, then returns the
     * renderer to on-demand drawing and requests one more frame so the final state appears.
     */
    private class ShutterAnimationCallback implements AnimatedBitmapTexture.AnimationCallback {

        private final boolean mEndVisibility;
        private final Texture mTexture;

        public ShutterAnimationCallback(Texture texture, boolean visibility) {
            mEndVisibility = visibility;
            mTexture = texture;
        }

        @Override
        public void onAnimationEnd() {
            mTexture.setVisibility(mEndVisibility);
            mRenderer.requestRenderWhenDirty(ShutterComponent.this);
            mRenderer.requestRenderSurface();
        }

        @Override
        public void onAnimationRepeat() {
            //Nothing
        }
    }

    private synchronized void animateMultiShot(boolean enable) {
        // With mAnimationType 2 the burst is shown only by the bubble fade. Enable and disable
        // both go through animateBubble, which resets the count when a fade-out ends.
        if (2 == mAnimationType) {
            // info bubble drawn without a shutter animation
            animateBubble(enable);
        } else if(enable) {
            // The shutter stays visible for the whole burst. It is hidden only by the disable
            // branch when the multi shot state is exited.
            mShutterTexture.setRepeatCount(0);
            mShutterTexture.setAnimationCallback(new ShutterAnimationCallback(mShutterTexture, true));
            mShutterTexture.setVisibility(true);
            mShutterTexture.startAnimation();
            mRenderer.requestRenderContinuously(this);
        } else {
            mShutterTexture.setVisibility(false);
            mText.setVisibility(false);
            // Resetting the text and mBurstCount here means the next burst starts again at zero
            // and fades the bubble in on its first capture.
            mText.setText(NumberFormat.getNumberInstance().format(DEFAULT_COUNT_VALUE));
            mBurstCount = DEFAULT_COUNT_VALUE;
            mBurstTexture.setVisibility(false);
            mRenderer.requestRenderSurface();
            mRenderer.requestRenderWhenDirty(this);
        }
    }

    private synchronized void stopAnimations() {
        // The value 2 is the id under which animateBubble registers its fade, so this cancels a
        // running bubble fade.
        mAnimationTracker.cancelAnimation(2);

        if(mShutterTexture != null) {
            mShutterTexture.setVisibility(false);
        }

        mRenderer.requestRenderSurface();
        mRenderer.requestRenderWhenDirty(this);
    }


    /**
     * Animates the info bubble appearance - no shutter.
     */
    private void animateBubble(final boolean enable) {
        // The fade runs for BUBBLE_ANIM_DUR, from 0 to 1 when showing and from 1 to 0 when hiding.
        // Both callbacks lock the component because they change shared textures and the count.
        Animation bubbleAnim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                synchronized(ShutterComponent.this) {
                    mRenderer.requestRenderContinuously(ShutterComponent.this);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized(ShutterComponent.this) {
                    mRenderer.requestRenderWhenDirty(ShutterComponent.this);
                    // When hiding, the textures stay visible until the fade-out ends so it can be
                    // seen. They are reset only at that point.
                    if(!enable) {
                        mText.setVisibility(false);
                        mText.setText(NumberFormat.getNumberInstance().
                                format(DEFAULT_COUNT_VALUE));
                        mBurstCount = DEFAULT_COUNT_VALUE;
                        mBurstTexture.setVisibility(false);
                    }
                }
            }
        }, BUBBLE_ANIM_DUR, enable ? 0F : 1F, enable ? 1F : 0F, Animation.RepeatMode.RESTART, 0);

        bubbleAnim.startAnimation(new Texture[]{mText, mBurstTexture}, mOrientation);
        mAnimationTracker.addAnimation(bubbleAnim, 2);
    }

    private synchronized void updateCaptureCount(int count) {
        mText.setText(NumberFormat.getNumberInstance().format(count));

        // Text visibility marks the first capture of a burst. Later captures only change the
        // number and request a single frame.
        if (!mText.mVisible) {
            mText.setVisibility(true);
            mBurstTexture.setVisibility(true);
            animateBubble(true);
        }

        mRenderer.requestRenderSurface();
    }

    @Override
    public synchronized boolean onPreDraw(float[] viewM, float[] projM, float[] sceneTranslateM) {
        super.onPreDraw(viewM, projM, sceneTranslateM);
        if( null != mShutterTexture && mShutterTexture.mVisible) {
            mShutterTexture.onPreDraw(viewM, sceneTranslateM);
        }

        // Returns true while the shutter, the bubble or the count text is visible.
        return (null != mShutterTexture && mShutterTexture.mVisible) || mBurstTexture.mVisible ||
                mText.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] viewM, float[] projM, float[] sceneTranslateM) {
        // The shutter texture is still drawn when mAnimationType is 2, since it exists even though
        // it was never loaded. Only the null case is skipped.
        if (null != mShutterTexture) {
            mShutterTexture.draw(viewM, sceneTranslateM);
        }
        mText.draw(viewM, sceneTranslateM);
        mBurstTexture.draw(viewM, sceneTranslateM);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize toSize, PreviewSize fromSize) {
        //Nothing
    }
}
