/*
 * Draws a pill-shaped scene-detection control: a round scene-detect button, a background that
 * grows from a circle into a full pill, a wrapped scene title and an on/off toggle. One float,
 * mPillState, drives the geometry. layout() recomputes every child's scale and translation from it
 * and from the surface density, and the pill animation rewrites it on every frame. Show, hide,
 * expand and auto-hide steps are chained through one main-looper Handler, so each public entry
 * point first clears that Handler's pending callbacks. Taps are routed to the child textures in
 * model space, and the toggle reports its new state through OnToggleListener.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.scenedetection.scene.Scene;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SceneOptOutTexture extends Texture {
    private static final int BACKGROUND_COLOR = CameraApp.getInstance().getColor(R.color.scene_detection_pill_background);
    /**
     * Sizes and paddings in this block are in dp and are multiplied by mDensity in layout() and
     * setTextBounded().
     */
    public static final float PILL_HEIGHT = 48.0f;
    public static final float PILL_WIDTH = 344.0f;
    private static final float TITLE_TEXT_DOWNSIZE = 14.0f;
    private static final float TITLE_TEXT_LINE_HEIGHT = 20.0f;
    private static final float TITLE_TEXT_LINE_WIDTH = 216.0f;
    private static final int TITLE_TEXT_MAX_LINES = 2;
    private static final float TITLE_TEXT_SIZE = 16.0f;
    private static final int TEXT_TITLE_COLOR = CameraApp.getInstance().getColor(R.color.scene_detection_pill_text);
    private static final float TOGGLE_WIDTH = 56.0f;
    private static final float ALPHA_STEP_START_TOGGLE = 0.8f;
    private static final float ALPHA_STEP_START_TEXT = 0.5f;
    private static final float ALPHA_STEP_END = 1.0f;
    private static final float PADDING_END = 4.0f;
    private static final float PADDING_TEXT_START = 8.0f;
    private static final float RTL_TOGGLE_ROTATE = 180.0f;
    private static final float SCENE_DETECT_BUTTON_SIZE = 48.0f;
    private static final long AUTO_SHOW_DELAY = 250;
    private static final long AUTO_HIDE_DELAY = 3000;
    private static final long PILL_ANIM_DURATION = 300;
    private static final long SHOW_ANIM_DURATION = 200;
    /**
     * Slot keys in mAnimationTracker: one pill animation is tracked in slot 1, and the button show
     * or hide scale animation in slot 2.
     */
    private static final int PILL_ANIM_IDX = 1;
    private static final int SHOW_ANIM_IDX = 2;
    private static final String TAG = "SceneOptOutTexture";
    private final AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Runs every delayed step on the main looper: the delayed auto-expand, the 3000 ms auto-hide
     * and animatePill follow-ups. removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private final Handler mAnimationHandler = new Handler(Looper.getMainLooper());
    private RoundedRectangleTexture mBackgroundTexture;
    /**
     * Stays null until setSceneInfo runs; the toggle tap passes it to SettingsHelper as it is.
     */
    private Scene mCurrentScene = null;
    private float mDensity;
    /**
     * Holds the target of the most recently started pill animation, not the current width; it is
     * set in onAnimationStart and cleared directly by hide().
     */
    private boolean mExpanded = false;
    private iGlComponent mComponent;
    @NonNull
    private OnToggleListener mOnToggleListener;
    /**
     * Ranges from 0 (collapsed to a circle behind the button) to 1 (full 344 dp pill); animations
     * may leave it anywhere between.
     */
    private float mPillState = 0.0f;
    private String mSceneTitle = null;
    private TextTexture mTitleTexture;
    private ResourceTexture mSceneDetectTexture;

    public interface OnToggleListener {
        void onToggle(boolean checked);
    }

    private ResourceTexture mToggleBitmap;

    public SceneOptOutTexture(iRenderer glRenderer, iGlComponent component, @NonNull OnToggleListener listener) {
        super(glRenderer);
        this.mComponent = component;
        String title = Scene.Type.NONE.name();
        this.mBackgroundTexture = new RoundedRectangleTexture(this.mRenderer, BACKGROUND_COLOR, false, 1.0f);
        this.mTitleTexture = new TextTexture(this.mRenderer, title, TITLE_TEXT_SIZE, TEXT_TITLE_COLOR, 0);
        this.mTitleTexture.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        // A tap on the button cancels any pending auto-expand or auto-hide, then expands or
        // collapses the pill with no auto-hide, so a pill opened by tapping stays open.
        this.mSceneDetectTexture = new ResourceTexture(this.mRenderer) {
            protected void onSingleTap(PointF pointInCurrentOrientation, long downTime, long timeStamp) {
                if (Util.DEBUG) {
                    Log.d(SceneOptOutTexture.TAG, "onSingleTap: Scene detect button");
                }
                SceneOptOutTexture.this.mAnimationHandler.removeCallbacksAndMessages(null);
                SceneOptOutTexture.this.animatePill(!SceneOptOutTexture.this.mExpanded, false);
            }
        };
        this.mSceneDetectTexture.setResource(36);
        this.mToggleBitmap = new ResourceTexture(this.mRenderer) {
            protected void onSingleTap(PointF pointInCurrentOrientation, long downTime, long timeStamp) {
                if (Util.DEBUG) {
                    Log.d(SceneOptOutTexture.TAG, "onSingleTap: Toggle");
                }
                SceneOptOutTexture.this.mAnimationHandler.removeCallbacksAndMessages(null);
                // The setting is only read here and inverted. The icons are updated locally, and
                // the new value is passed to the listener.
                boolean toggle = !SettingsHelper.isSceneAdjustmentStatusEnabled(SceneOptOutTexture.this.mCurrentScene);
                SceneOptOutTexture.this.setChecked(toggle);
                SceneOptOutTexture.this.mOnToggleListener.onToggle(toggle);
            }
        };
        // Assigned after the anonymous children are built; their tap handlers can only run after
        // the constructor returns, so they always see it set.
        this.mOnToggleListener = listener;
        // mDensity is still 0 at this point, so this layout() collapses every position to 0.
        // loadTexture() recomputes the layout once the real density is known.
        setChecked(true);
    }

    public void loadTexture() {
        this.mDensity = this.mRenderer.getSurfaceDensity();
        this.mBackgroundTexture.loadTexture();
        this.mTitleTexture.loadTexture();
        this.mSceneDetectTexture.loadTexture();
        this.mToggleBitmap.loadTexture();
        layout();
    }

    public void unloadTexture() {
        this.mBackgroundTexture.unloadTexture();
        this.mTitleTexture.unloadTexture();
        this.mSceneDetectTexture.unloadTexture();
        this.mToggleBitmap.unloadTexture();
    }

    public void onPreDraw(float[] viewMatrix, float[] projMatrix) {
        // Animations are advanced before the children's pre-draw, so values applied in this frame
        // are used by the same frame's draw.
        this.mAnimationTracker.animationUpdate(viewMatrix);
        this.mBackgroundTexture.onPreDraw(viewMatrix, projMatrix);
        this.mTitleTexture.onPreDraw(viewMatrix, projMatrix);
        this.mSceneDetectTexture.onPreDraw(viewMatrix, projMatrix);
        this.mToggleBitmap.onPreDraw(viewMatrix, projMatrix);
    }

    protected void onDraw(float[] viewMatrix, float[] projMatrix) {
        // Children receive this texture's model times view matrix as their view matrix, so their
        // translations from layout() are relative to this texture's origin.
        Texture.multiplyMatrix(this.mMvpMatrix, this.mMMatrix, viewMatrix);
        // The background is drawn first and the title, button and toggle after it, so they appear
        // on top of it.
        this.mBackgroundTexture.draw(this.mMvpMatrix, projMatrix);
        this.mTitleTexture.draw(this.mMvpMatrix, projMatrix);
        this.mSceneDetectTexture.draw(this.mMvpMatrix, projMatrix);
        this.mToggleBitmap.draw(this.mMvpMatrix, projMatrix);
    }

    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        // Children are hit-tested against a copy with this texture's transforms undone. The copy
        // is recycled here, while the untransformed original goes to super.
        MotionEvent undoed = undoMotionEventTransforms(event);
        // Short-circuit order: the scene-detect button gets the first chance, then the toggle,
        // then the background. The first child that returns true ends the check.
        boolean childHandled = this.mSceneDetectTexture.onUiEvent(undoed) || this.mToggleBitmap.onUiEvent(undoed) || this.mBackgroundTexture.onUiEvent(undoed);
        undoed.recycle();
        return childHandled || super.onUiEvent(event);
    }

    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        this.mToggleBitmap.setClickable(clickable);
        this.mSceneDetectTexture.setClickable(clickable);
        this.mBackgroundTexture.setClickable(clickable);
    }

    /**
     * Example at density 2 and mPillState 0.5 in LTR: the full width is 688 and the height 96, so
     * the current width is 96 + 592 × 0.5 = 392 and translate is (688 − 392) / 2 = 148. The
     * background centre sits at −148, so its left edge is −148 − 196 = −344, the same as the full
     * pill's. The button centre is at −196 + 48 − 148 = −296, the middle of the leftmost 96-px
     * square.
     */
    private void layout() {
        float paddingTitle = PADDING_TEXT_START * this.mDensity;
        float padding = PADDING_END * this.mDensity;
        float backgroundHeight = PILL_HEIGHT * this.mDensity;
        float backgroundWidth = PILL_WIDTH * this.mDensity;
        // Interpolates linearly from a square of side PILL_HEIGHT (pill state 0) to the full
        // PILL_WIDTH (pill state 1).
        float currentBackgroundWidth = backgroundHeight + ((backgroundWidth - backgroundHeight) * this.mPillState);
        float toggleWidth = TOGGLE_WIDTH * this.mDensity;
        float titleWidth = TITLE_TEXT_LINE_WIDTH * this.mDensity;
        // Shifting every child by this amount keeps the button-side edge fixed while the pill
        // grows toward the far side.
        float translate = (backgroundWidth - currentBackgroundWidth) / 2.0f;
        // Scale is given as half-extents: half the current width and half the fixed height.
        this.mBackgroundTexture.setScale(currentBackgroundWidth / 2.0f, (PILL_HEIGHT * this.mDensity) / 2.0f, 1.0f);
        // RTL mirrors every x offset, so the button sits at the right edge and the pill grows
        // leftward. The toggle image is also rotated 180 degrees about z.
        if (CameraApp.getInstance().isRtlLayout()) {
            this.mBackgroundTexture.setTranslation(translate, 0.0f, 0.0f);
            this.mSceneDetectTexture.setTranslation((currentBackgroundWidth / 2.0f) - (backgroundHeight / 2.0f) + translate, 0.0f, 0.0f);
            this.mTitleTexture.setTranslation((((currentBackgroundWidth / 2.0f) - backgroundHeight) - paddingTitle) - (titleWidth / 2.0f) + translate, 0.0f, 0.0f);
            this.mToggleBitmap.setPreRotation(RTL_TOGGLE_ROTATE, 0.0f, 0.0f, 1.0f);
            this.mToggleBitmap.setTranslation(((-currentBackgroundWidth) / 2.0f) + padding + (toggleWidth / 2.0f) + translate, 0.0f, 0.0f);
        } else {
            this.mBackgroundTexture.setTranslation(-translate, 0.0f, 0.0f);
            this.mSceneDetectTexture.setTranslation((((-currentBackgroundWidth) / 2.0f) + (backgroundHeight / 2.0f)) - translate, 0.0f, 0.0f);
            this.mTitleTexture.setTranslation((((-currentBackgroundWidth) / 2.0f) + backgroundHeight + paddingTitle) + (titleWidth / 2.0f) - translate, 0.0f, 0.0f);
            this.mToggleBitmap.setTranslation(((currentBackgroundWidth / 2.0f) - padding) - (toggleWidth / 2.0f) - translate, 0.0f, 0.0f);
        }
        // At pill state 0 only the scene-detect button stays visible; the background, title and
        // toggle appear as soon as the state rises above 0.
        this.mBackgroundTexture.setVisibility(this.mPillState > 0.0f);
        setContentVisibility(this.mPillState > 0.0f);
    }

    private void setChecked(boolean checked) {
        // The toggle and button resources are swapped together, so both children always reflect
        // the same checked state.
        this.mToggleBitmap.setResource(checked ? 381 : 379);
        this.mSceneDetectTexture.setResource(checked ? 36 : 35);
        layout();
    }

    /**
     * The title string is always stored, but the title texture is rebuilt only when
     * forceTextUpdate is set or when the pill next starts expanding.
     */
    public void setSceneInfo(Scene scene, boolean forceTextUpdate) {
        this.mCurrentScene = scene;
        setChecked(SettingsHelper.isSceneAdjustmentStatusEnabled(scene));
        this.mSceneTitle = CameraApp.getInstance().getResources().getString(scene.getTextResource());
        if (forceTextUpdate) {
            setTextBounded(this.mSceneTitle);
            layout();
        }
    }

    private void setTextAlpha(float alpha) {
        this.mTitleTexture.setAlpha(alpha);
    }

    /**
     * Bounds at density 2: the line width is 432 px and the maximum height is 2 × 20 × 2 = 80 px.
     * The size is reset to 16 first, so earlier downsizing does not carry over. Downsizing, with
     * 14 passed as the smaller size, is applied before ellipsizing against the same bounds.
     */
    private void setTextBounded(String sceneName) {
        float lineWidth = TITLE_TEXT_LINE_WIDTH * this.mDensity;
        float maxHeight = (float) TITLE_TEXT_MAX_LINES * TITLE_TEXT_LINE_HEIGHT * this.mDensity;
        this.mTitleTexture.setTextSize(TITLE_TEXT_SIZE);
        this.mTitleTexture.setText(this.mSceneTitle);
        this.mTitleTexture.setWordWrapWidth((int) lineWidth);
        this.mTitleTexture.setTextDownsized(this.mSceneTitle, lineWidth, maxHeight, TITLE_TEXT_DOWNSIZE);
        this.mTitleTexture.setTextEllipsized(this.mSceneTitle, lineWidth, maxHeight);
    }

    private void setContentVisibility(boolean visible) {
        this.mTitleTexture.setVisibility(visible);
        this.mToggleBitmap.setVisibility(visible);
    }

    /**
     * Each change immediately re-runs layout(), so geometry and child visibility follow the state
     * on every animation frame.
     */
    private void setPillState(float state) {
        this.mPillState = state;
        layout();
    }

    /**
     * Snaps to the collapsed state with the button at full size. With showPill set, the pill
     * expands with auto-hide after 250 ms unless another entry point clears the Handler first.
     */
    public void show(boolean showPill) {
        this.mAnimationHandler.removeCallbacksAndMessages(null);
        this.mSceneDetectTexture.setScale(1.0f, 1.0f, 1.0f);
        setPillState(0.0f);
        setVisibility(true);
        if (showPill) {
            this.mAnimationHandler.postDelayed(new Runnable() {
                public void run() {
                    SceneOptOutTexture.this.animatePill(true, true);
                }
            }, 250);
        }
    }

    public void hide() {
        this.mAnimationHandler.removeCallbacksAndMessages(null);
        setVisibility(false);
        // setPillState does not touch mExpanded, so it is cleared here explicitly; the next button
        // tap then asks for an expand.
        setPillState(0.0f);
        this.mExpanded = false;
    }

    public void animateShow(final boolean expandPill) {
        this.mAnimationHandler.removeCallbacksAndMessages(null);
        // A hidden control grows its button from 0; a visible one continues from its current
        // scale.
        if (!isVisible()) {
            this.mSceneDetectTexture.setScale(0.0f, 0.0f, 1.0f);
        }
        // An expanded pill is collapsed first, and the show animation starts only from that
        // collapse's end callback. The non-null Runnable also makes animatePill replace any pill
        // animation already running.
        if (this.mExpanded) {
            animatePill(false, true, new Runnable() {
                public void run() {
                    SceneOptOutTexture.this.playShowAnimation(expandPill);
                }
            });
        } else {
            playShowAnimation(expandPill);
        }
    }

    private void playShowAnimation(final boolean expandPill) {
        // Starting from the current x scale lets a show interrupt a half-finished hide without a
        // jump; the scale animates to 1 over 200 ms.
        float startButtonSize = this.mSceneDetectTexture.getScale().x;
        GeneralAnimation showAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            public void applyValue(Animation source, float value) {
                SceneOptOutTexture.this.mSceneDetectTexture.setScale(value, value, 1.0f);
            }

            public void onAnimationStart(Animation source) {
                // Continuous rendering is requested only while the animation runs and is switched
                // back to on-demand rendering at its end.
                SceneOptOutTexture.this.mRenderer.requestRenderContinuously(SceneOptOutTexture.this.mComponent);
                SceneOptOutTexture.this.setVisibility(true);
            }

            public void onAnimationEnd(Animation source) {
                SceneOptOutTexture.this.mRenderer.requestRenderWhenDirty(SceneOptOutTexture.this.mComponent);
                // With expandPill set, the pill expands with auto-hide 250 ms after the button
                // reaches full size.
                if (expandPill) {
                    SceneOptOutTexture.this.mAnimationHandler.postDelayed(new Runnable() {
                        public void run() {
                            SceneOptOutTexture.this.animatePill(true, true);
                        }
                    }, 250);
                }
            }
        }, 200, startButtonSize, 1.0f, Animation.RepeatMode.RESTART, 0);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        showAnimation.startAnimation(this, this.mDisplayOrientation);
        this.mAnimationTracker.addAnimation(showAnimation, 2);
    }

    public void animateHide() {
        // A hidden control is left alone, but pending delayed steps are still cancelled.
        this.mAnimationHandler.removeCallbacksAndMessages(null);
        if (isVisible()) {
            if (this.mExpanded) {
                animatePill(false, true, new Runnable() {
                    public void run() {
                        SceneOptOutTexture.this.playHideAnimation();
                    }
                });
            } else {
                playHideAnimation();
            }
        }
    }

    private void playHideAnimation() {
        // Shrinks the button from its current scale to 0 over 200 ms. Visibility is turned off
        // only at the end, so the shrink stays drawn.
        float startButtonSize = this.mSceneDetectTexture.getScale().x;
        GeneralAnimation hideAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            public void applyValue(Animation source, float value) {
                SceneOptOutTexture.this.mSceneDetectTexture.setScale(value, value, 1.0f);
            }

            public void onAnimationStart(Animation source) {
                SceneOptOutTexture.this.mRenderer.requestRenderContinuously(SceneOptOutTexture.this.mComponent);
            }

            public void onAnimationEnd(Animation source) {
                SceneOptOutTexture.this.mRenderer.requestRenderWhenDirty(SceneOptOutTexture.this.mComponent);
                SceneOptOutTexture.this.setVisibility(false);
            }
        }, 200, startButtonSize, 0.0f, Animation.RepeatMode.RESTART, 0);
        hideAnimation.setInterpolator(new DecelerateInterpolator());
        hideAnimation.startAnimation(this, this.mDisplayOrientation);
        this.mAnimationTracker.addAnimation(hideAnimation, 2);
    }

    private void animatePill(boolean expand, boolean autoHide) {
        animatePill(expand, autoHide, null);
    }

    /**
     * Animates mPillState from its current value to 1 or 0 over 300 ms whatever the distance; for
     * example, a collapse from 0.4 still takes the full 300 ms.
     */
    private void animatePill(final boolean expand, final boolean autoHide, final Runnable animationEndRunnable) {
        if (!this.mAnimationTracker.hasAnimation(1) || animationEndRunnable != null) {
            // Only one pill animation runs at a time: while slot 1 (PILL_ANIM_IDX) is occupied,
            // plain expand or collapse requests are dropped, and a request with a follow-up
            // replaces the running one. The new animation starts from the current mPillState, not
            // from 0 or 1.
            if (expand && this.mSceneTitle != null) {
                setTextBounded(this.mSceneTitle);
            }
            GeneralAnimation pillAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                public void applyValue(Animation source, float value) {
                    // The toggle and title alphas are derived from the same animated pill value
                    // through Util.linearStep, with start points 0.8 and 0.5, so they change
                    // together with the width.
                    SceneOptOutTexture.this.mToggleBitmap.setAlpha(Util.linearStep(SceneOptOutTexture.ALPHA_STEP_START_TOGGLE, 1.0f, value));
                    SceneOptOutTexture.this.setTextAlpha(Util.linearStep(SceneOptOutTexture.ALPHA_STEP_START_TEXT, 1.0f, value));
                    SceneOptOutTexture.this.setPillState(value);
                }

                public void onAnimationStart(Animation source) {
                    SceneOptOutTexture.this.mRenderer.requestRenderContinuously(SceneOptOutTexture.this.mComponent);
                    // Setting this at the start means a button tap during an expand already sees
                    // true and requests a collapse, which is dropped while slot 1 is still busy.
                    SceneOptOutTexture.this.mExpanded = expand;
                }

                public void onAnimationEnd(Animation source) {
                    SceneOptOutTexture.this.mRenderer.requestRenderWhenDirty(SceneOptOutTexture.this.mComponent);
                    // Only a finished expand with autoHide schedules the collapse after 3000 ms.
                    // That collapse ends with mExpanded false, so it does not schedule another
                    // one.
                    if (SceneOptOutTexture.this.mExpanded && autoHide) {
                        SceneOptOutTexture.this.mAnimationHandler.postDelayed(new Runnable() {
                            public void run() {
                                SceneOptOutTexture.this.animatePill(false, true);
                            }
                        }, 3000);
                    }
                    if (animationEndRunnable != null) {
                        // The follow-up is posted rather than run inline, so it runs after this
                        // end callback returns. A later removeCallbacksAndMessages(null) cancels
                        // it as well.
                        SceneOptOutTexture.this.mAnimationHandler.post(animationEndRunnable);
                    }
                }
            }, 300, this.mPillState, expand ? 1.0f : 0.0f, Animation.RepeatMode.RESTART, 0);
            pillAnimation.setInterpolator(new DecelerateInterpolator());
            pillAnimation.startAnimation(this, this.mDisplayOrientation);
            this.mAnimationTracker.addAnimation(pillAnimation, 1);
        }
    }
}
