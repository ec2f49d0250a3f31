/*
 * Shows a pill that holds a scene icon and a title over a rounded background, and forwards taps on
 * the background to a listener. Layout places the three children side by side, using
 * density-scaled padding around the pill's center, and mirrors them in right-to-left locales.
 * setSceneInfo stores the title and icon. They are applied at once, or on the next fade to full
 * opacity. Fades are tracked and advanced each frame in onPreDraw, and any follow-up step is
 * queued on a main-thread handler. The show and hide methods clear that queue. loadTexture must
 * run before layout gives real sizes, because it reads the density.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.scenedetection.scene.Scene;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * <p>Used to display the scene detection opt-in.<br/>
 *
 * This object is made of three components: <br/>
 * <ul>
 * <li>{@link #mBackgroundTexture RoundedRectangleTexture}: the rounded background.</li>
 * <li>{@link #mSuggestionIconTexture ResourceTexture}: the detected scene icon.</li>
 * <li>{@link #mTextTexture TextTexture}: the text displayed.</li>
 * </ul>
 */
public class SceneOptInTexture extends Texture {

    /**
     * Callback used to intercept tap actions.
     */
    public interface OnTapListener {
        void onTap();
    }

    /**
     * Given in dp and multiplied by the density; layout passes half of it to the background's
     * pre-scale, as it does for the width.
     */
    public final static float PILL_HEIGHT = 32f;

    /**
     * All of these sizes are in dp and are multiplied by mDensity in layout.
     */
    private static final float ICON_SIZE = 18f;
    private static final float PADDING_START = 6f;
    private static final float PADDING_END = 16f;
    private static final float PADDING_ICON_TEXT = 8f;
    private static final float TEXT_SIZE = 14f;

    /**
     * Both colors are resolved once, when the class loads, from the application instance.
     */
    private static final int BACKGROUND_COLOR = CameraApp.getInstance()
            .getColor(R.color.scene_detection_pill_background);
    private static final int TEXT_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);

    /** Fade animation duration. */
    private static final long FADE_ANIM_DURATION = 200;

    /** Fading animation index when tracking animations. */
    private static final int FADE_ANIM_IDX = 1;

    /**
     * Holds the running fade under FADE_ANIM_IDX and is advanced in onPreDraw.
     */
    private final AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Runs the end-of-fade runnables. Every show and hide method first clears its queue, so a
     * queued fade-in cannot override a newer request.
     */
    private final Handler mAnimationHandler = new Handler(Looper.getMainLooper());

    private iGlComponent mComponent;
    /** Rounded background */
    private RoundedRectangleTexture mBackgroundTexture;
    /** Scene title and icon resource, applied on the next update */
    private String mSceneTitle;
    /**
     * Set to -1 when the scene has no icon resource.
     */
    private int mSceneIcon;
    /** Scene title text */
    private TextTexture mTextTexture;
    private ResourceTexture mSuggestionIconTexture;

    /**
     * Zero until loadTexture runs, so an earlier layout gives zero padding.
     */
    private float mDensity;

    private OnTapListener mOnTapListener;

    /**
     * Constructor.
     *
     * @param renderer        Renderer.
     * @param component       Parent component.
     * @param onTapListener   Listener to receive taps.
     */
    public SceneOptInTexture(iRenderer renderer, iGlComponent component, @NonNull OnTapListener onTapListener) {
        super(renderer);

        mComponent = component;

        // Initialize the textures
        mBackgroundTexture = new RoundedRectangleTexture(mRenderer, BACKGROUND_COLOR, false, 1f) {
            @Override
            protected void onSingleTap(PointF p, long downTime, long tapTime) {
                super.onSingleTap(p, downTime, tapTime);
                SceneOptInTexture.this.mOnTapListener.onTap();
            }
        };
        // Uses placeholder text until setSceneInfo supplies a title.
        mTextTexture = new TextTexture(mRenderer, Scene.Type.NONE.name(), TEXT_SIZE, TEXT_COLOR, Gravity.NO_GRAVITY);
        mSuggestionIconTexture = new ResourceTexture(mRenderer);
        mOnTapListener = onTapListener;
    }

    @Override
    public void loadTexture() {
        // Read before layout, because every padding and icon size is scaled by it.
        mDensity = mRenderer.getSurfaceDensity();

        mBackgroundTexture.loadTexture();
        mTextTexture.loadTexture();
        mSuggestionIconTexture.loadTexture();
        layout();
    }

    @Override
    public void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mSuggestionIconTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] vMatrix, float[] projMatrix) {
        // Advances the fade before the children pre-draw, so an alpha change shows in this frame.
        mAnimationTracker.animationUpdate(vMatrix);

        mBackgroundTexture.onPreDraw(vMatrix, projMatrix);
        mTextTexture.onPreDraw(vMatrix, projMatrix);
        mSuggestionIconTexture.onPreDraw(vMatrix, projMatrix);
    }

    @Override
    protected void onDraw(float vMatrix[], float projMatrix[]) {
        // The children get this texture's model matrix folded into the view matrix, so their
        // translations are relative to the pill's center.
        multiplyMatrix(mMvpMatrix, mMMatrix, vMatrix);
        mBackgroundTexture.draw(mMvpMatrix, projMatrix);
        mTextTexture.draw(mMvpMatrix, projMatrix);
        mSuggestionIconTexture.draw(mMvpMatrix, projMatrix);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        if (!isVisible()) {
            return false;
        }

        boolean uiEventHandled = false;
        // The event is mapped into this texture's local space for the background's hit test, and
        // the copy is recycled right after. super gets the original event and is skipped if the
        // background already handled it.
        MotionEvent transformedEv = undoMotionEventTransforms(ev);
        uiEventHandled |= mBackgroundTexture.onUiEvent(transformedEv);
        transformedEv.recycle();

        uiEventHandled = uiEventHandled || super.onUiEvent(ev);

        return uiEventHandled;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        // The background is the child that receives taps, so it must follow this flag.
        mBackgroundTexture.setClickable(clickable);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Alpha goes to all three children so they fade together.
        super.setAlpha(alpha);

        mBackgroundTexture.setAlpha(alpha);
        mSuggestionIconTexture.setAlpha(alpha);
        mTextTexture.setAlpha(alpha);
    }

    private void layout() {
        // The pill width adds the padding, the text width and the icon width; with density 2 and
        // text 100 px wide this is 12 + 100 + 16 + 36 + 32 = 196, so the half-extent is 98.
        float contentW = PADDING_START * mDensity
                + mTextTexture.getLayoutSize().x
                + PADDING_ICON_TEXT * mDensity + ICON_SIZE * mDensity
                + PADDING_END * mDensity;
        mBackgroundTexture.setPreScale(contentW / 2, PILL_HEIGHT * mDensity / 2, 0);

        // With the numbers above, right-to-left puts the icon center at 98 - 12 - 18 = 68 and the
        // text center at 98 - 12 - 36 - 16 - 50 = -16. Left-to-right gives -68 and 16.
        if (CameraApp.getInstance().isRtlLayout()) {
            mSuggestionIconTexture.setPostTranslation(contentW / 2 - PADDING_START * mDensity - ICON_SIZE * mDensity / 2,
                                                      0, 0);
            mTextTexture.setPostTranslation(contentW / 2 - PADDING_START * mDensity - ICON_SIZE * mDensity
                                                    - PADDING_ICON_TEXT * mDensity - mTextTexture.getLayoutSize().x / 2,
                                            0, 0);
        } else {
            mSuggestionIconTexture.setPostTranslation(-contentW / 2 + PADDING_START * mDensity + ICON_SIZE * mDensity/2,
                                                      0, 0);
            mTextTexture.setPostTranslation(-contentW / 2 + PADDING_START * mDensity + ICON_SIZE * mDensity
                                                    + PADDING_ICON_TEXT * mDensity + mTextTexture.getLayoutSize().x / 2,
                                            0, 0);
        }
    }

    /**
     * Set the texts that have to be displayed by this texture.
     *
     * @param scene The detected scene.
     * @param update Update views now or save it for later use
     */
    public void setSceneInfo(Scene scene, boolean update) {
        // Both are stored; when update is false, they are shown at the next fade-in.
        mSceneTitle = CameraApp.getInstance().getResources().getString(scene.getTextResource());
        mSceneIcon = scene.getSceneIconResource() != null ? scene.getSceneIconResource():-1;

        if (update) {
            mTextTexture.setText(mSceneTitle);
            mSuggestionIconTexture.setResource(mSceneIcon);
            layout();
        }
    }

    /**
     * Show the texture.
     */
    public void show() {
        // Cancels any queued fade-in before forcing full opacity.
        mAnimationHandler.removeCallbacksAndMessages(null);

        setAlpha(1f);

        setVisibility(true);
    }

    /**
     * Hide the texture.
     */
    public void hide() {
        mAnimationHandler.removeCallbacksAndMessages(null);

        setAlpha(0f);

        setVisibility(false);
    }

    /**
     * Show the texture with animation.
     */
    public void animateShow() {
        mAnimationHandler.removeCallbacksAndMessages(null);

        // When hidden, the fade starts from alpha 0. When visible, it fades out first, and the
        // queued fade-in swaps the text and icon while they cannot be seen.
        if (!isVisible()) {
            setAlpha(0f);
            playFadeAnimation(1f, null);
        }
        // Hide first, change icon and text and then show.
        else {
            playFadeAnimation(0f, () -> {
                playFadeAnimation(1f, null);
            });
        }
    }

    /**
     * Hide the texture with animation.
     */
    public void animateHide() {
        mAnimationHandler.removeCallbacksAndMessages(null);

        // Does nothing when already invisible.
        if (isVisible()) {
            playFadeAnimation(0f, null);
        }
    }

    private void playFadeAnimation(float targetAlpha, @Nullable Runnable animationEndRunnable) {
        // Content changes only on a fade to full opacity, so a fade-out keeps the old text and
        // icon.
        if (Util.compareFloat(targetAlpha, 1.0f)) {
            mTextTexture.setText(mSceneTitle);
            mSuggestionIconTexture.setResource(mSceneIcon);
            layout();
        }

        // Starting from the current alpha lets an interrupted fade go on without a jump.
        float startAlpha = getAlpha();
        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Renders each frame during the fade and makes the texture visible, so a fade-in
                // can be drawn.
                mRenderer.requestRenderContinuously(mComponent);
                setVisibility(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Goes back to rendering only when dirty, and hides the texture once alpha reaches
                // 0. The follow-up is posted rather than run here, so a later show or hide can
                // cancel it.
                mRenderer.requestRenderWhenDirty(mComponent);

                if (Util.compareFloat(mAlpha, 0f)) {
                    setVisibility(false);
                }

                if (animationEndRunnable != null) {
                    mAnimationHandler.post(animationEndRunnable);
                }
            }
        }, FADE_ANIM_DURATION, startAlpha, targetAlpha, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, FADE_ANIM_IDX);
    }
}
