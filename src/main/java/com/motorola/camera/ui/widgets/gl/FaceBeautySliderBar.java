/*
 * Shows a right-edge slider for the face beauty level (0 to 7) on the front camera in photo-type
 * modes, and keeps it in step with the camera state machine. stateChanged shows the slider on
 * entering idle when isBarSupported allows it, and hides it on mode switches, settings, gallery,
 * photo roll, errors, exit and zoom. Leaving zoom schedules a delayed fade-in through mHandler,
 * tracked by mIsShowDelayed. Dragging writes the level setting directly. Entering a capture state
 * copies the level into the single-shot bundle. Every hide path goes through cancelAnimations,
 * which also drops any pending delayed show.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;
import android.util.Range;
import android.util.SizeF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;

import java.util.Collection;

public class FaceBeautySliderBar extends iGlComponent implements EdgeSliderTexture.SliderCallback {
    private static final String TAG = FaceBeautySliderBar.class.getSimpleName();

    private static final long DURATION = 200L;
    private static final float ALPHA_MAX = 1f;
    private static final SizeF VALUE_POPUP_SIZE = new SizeF(24, 16);
    /**
     * Id under which fade animations are registered with the tracker, so a new fade replaces or
     * cancels the previous one.
     */
    private static final int ANIM_FADE = 1;
    /**
     * Wait in milliseconds after leaving zoom before the slider fades back in.
     */
    private static final long SHOW_AFTER_ZOOM_DELAY = 750L;

    private EdgeSliderTexture mSliderTexture;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * True while mAnimateShowRunnable is posted. It stops the idle handler from showing the bar
     * early and lets cancelAnimations remove the pending callback.
     */
    private boolean mIsShowDelayed;
    /**
     * Support is rechecked when the delay expires, because the camera or mode may have changed
     * during the 750 ms.
     */
    private final Runnable mAnimateShowRunnable = () -> {
        if (isBarSupported()) {
            animateShow();
        }
        mIsShowDelayed = false;
    };

    public FaceBeautySliderBar(iTextureManager textureManager,
                                         iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Events go to the slider only once its textures are initialised.
        return isTexInitialized() && mSliderTexture.onUiEvent(event);
    }

    @Override
    protected boolean loadTextures() {
        // The slider is built with the current view size and starts hidden until the state machine
        // reaches idle.
        mSliderTexture = buildBeautySlider();
        mSliderTexture.setDisplayOrientation(mOrientation);
        mSliderTexture.loadTexture();
        mSliderTexture.setVisibility(false);
        return true;
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mSliderTexture.unloadTexture();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onSurfaceChanged(PreviewSize prevSurfaceSize, PreviewSize currSurfaceSize) {

    }

    /**
     * These keys must cover every state that stateChanged tests, or those branches never fire.
     * Idle keys show the bar, most others hide it, the capture keys also fill the capture bundle,
     * and zoom exit triggers the delayed show.
     */
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {

        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())

                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY)
                .add(ErrorState.ERROR_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)

                // Some things that hide the slider bar
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                .add(CameraModeSwitch.MODE_CHANGE_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                .add(SettingsStates.SETTINGS_OPEN_KEY)
                .add(MultiShotStates.MULTI_SHOT_KEY)
                .add(SingleShotStates.SINGLE_SHOT_KEY)


                // Keep state for when top bar is visible
                .add(TopBarStates.TOP_BAR_IDLE_KEY)

                // Need to delay before showing after zoom
                .add(Zoom.ZOOM_KEY)
                .build();
    }

    @Override
    synchronized public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        if (StateHelper.isEnteringIdle(change)) {
            if (isBarSupported()) {
                int level = SettingsManager.get(SettingsManager.FACE_BEAUTY_LEVEL)
                        .getValue();
                // Clamps the stored level into the slider's 0 to 7 range, the same range used in
                // buildBeautySlider. A stored 9 becomes 7 and -2 becomes 0.
                level = Math.max(0, level);
                level = Math.min(7, level);  // update value edge

                mSliderTexture.setValue(level);
                // While a post-zoom show is pending, idle only updates the value, so the delay is
                // kept.
                if (!mIsShowDelayed) {
                    animateShow();
                }
            } else {
                hide();
            }
        } else if (StateHelper.isEnteringAppClosing(change)
                || change.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || change.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || change.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || change.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || change.isEntering(ErrorState.ERROR_KEY)
                || change.isEntering(Main.EXIT_KEY)) {
            // Immediate hide with no fade, for states that replace the whole UI.
            hide();
        } else if (change.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || change.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || change.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                || change.isEntering(TopBarStates.TOP_BAR_IDLE_KEY)) {
            animateHide();
        } else if (change.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || change.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            animateHide();
            // FACE_BEAUTY value 2 sends -1 as the level in the single-shot bundle; any other value
            // with beauty on sends the stored level.
            if (SettingsHelper.isFaceBeautyOn()) {
                Bundle args = change.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
                if (SettingsManager
                        .get(SettingsManager.FACE_BEAUTY).getValue() == 2) {
                    args.putInt("LEVEL_SETTINGS",
                            -1);
                } else {
                    args.putInt(
                            "LEVEL_SETTINGS",
                            SettingsManager
                                    .get(SettingsManager.FACE_BEAUTY_LEVEL)
                                    .getValue());
                }
            }
        } else if (change.isEntering(Zoom.ZOOM_KEY)) {
            // Hidden at once during zoom, so the slider does not overlap the zoom control.
            hide();
        } else if (change.isExiting(Zoom.ZOOM_KEY) && isBarSupported()) {
            // The flag is set before posting, so an idle change arriving within the delay does not
            // show the bar early.
            mIsShowDelayed = true;
            mHandler.postDelayed(mAnimateShowRunnable, SHOW_AFTER_ZOOM_DELAY);
        }
    }

    @Override
    public boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix, float[] modelMatrix) {
        // Handle all animations
        mAnimationTracker.animationUpdate(projectionMatrix);

        mSliderTexture.onPreDraw(projectionMatrix, modelMatrix);

        // Reports whether this component has anything to draw this frame.
        return mSliderTexture.isVisible();
    }

    @Override
    public void onDraw(float[] projectionMatrix, float[] viewMatrix, float[] modelMatrix) {
        mSliderTexture.draw(projectionMatrix, modelMatrix);
    }

    @Override
    public void onRotate(int newRotation) {
        super.onRotate(newRotation);
        if (!isTexInitialized()) {
            return;
        }
        mSliderTexture.setDisplayOrientation(newRotation);
    }

    /**
     * Called by the slider while dragging. It only stores the level; the capture path reads it
     * later from the setting.
     */
    @Override
    public void dragUpdate(int value) {
        SettingsManager.set(SettingsManager.FACE_BEAUTY_LEVEL, value);
    }

    private EdgeSliderTexture buildBeautySlider() {
        // Must match the clamp in stateChanged.
        final Range<Integer> valueRange = new Range<>(0, 7);
        final EdgeSliderTexture.Builder builder =
                new EdgeSliderTexture.Builder(EdgeSliderTexture.Alignment.RIGHT, mViewSize);

        builder.setValueRange(valueRange);
        builder.setIconPositiveRes(61);
        builder.setIconOffRes(62);
        builder.setShowCaretOnly(true, false);
        builder.setValuePopupSize(VALUE_POPUP_SIZE);
        builder.setSliderCallback(this);

        return builder.build(mTextureManager, mRenderer);
    }

    /**
     * Fades from the current alpha, not from 0, so interrupting a running fade-out continues
     * smoothly. The texture becomes visible when the fade starts. Continuous rendering runs only
     * for the fade's duration, then falls back to rendering when dirty.
     */
    synchronized private void animateShow() {
        if (!isTexInitialized()) {
            return;
        }

        cancelAnimations();
        Animation fadeAnim = new FadeAnimation(new AnimationCallbackAdapter() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mSliderTexture.setVisibility(true);
                        mRenderer.requestRenderContinuously(FaceBeautySliderBar.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(FaceBeautySliderBar.this);
                    }
                },
                DURATION,
                mSliderTexture.getAlpha(),
                ALPHA_MAX,
                Animation.RepeatMode.RESTART,
                0);

        fadeAnim.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeAnim, ANIM_FADE);
    }

    synchronized private void animateHide() {
        // When the bar is already invisible, only a pending show is cancelled.
        if (!isTexInitialized() || !mSliderTexture.isVisible()) {
            cancelAnimations();
            return;
        }

        cancelAnimations();
        // An in-progress drag is abandoned so it cannot keep updating the level while fading out.
        mSliderTexture.cancelTouch();
        Animation fadeAnim = new FadeAnimation(new AnimationCallbackAdapter() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(FaceBeautySliderBar.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is cleared only at the end, so the texture stays drawable
                        // while its alpha falls to 0.
                        mSliderTexture.setVisibility(false);
                        mRenderer.requestRenderWhenDirty(FaceBeautySliderBar.this);
                    }
                },
                DURATION,
                mSliderTexture.getAlpha(),
                0f,
                Animation.RepeatMode.RESTART,
                0);

        fadeAnim.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeAnim, ANIM_FADE);
    }

    synchronized private void hide() {
        if (!isTexInitialized()) {
            return;
        }

        cancelAnimations();
        // Alpha is reset to 0 so that a later animateShow fades in from transparent.
        mSliderTexture.setAlpha(0f);
        mSliderTexture.setVisibility(false);
        mSliderTexture.cancelTouch();
    }

    synchronized private void show() {
        if (!isTexInitialized()) {
            return;
        }

        cancelAnimations();
        mSliderTexture.setAlpha(ALPHA_MAX);
        mSliderTexture.setVisibility(!SettingsHelper.isProFamilyMode());
    }

    private void cancelAnimations() {
        // Removing the posted runnable and clearing the flag together keeps them consistent.
        // Otherwise a later idle state would wrongly treat a show as still pending.
        if (mIsShowDelayed) {
            mIsShowDelayed = false;
            mHandler.removeCallbacks(mAnimateShowRunnable);
        }
        mAnimationTracker.cancelAnimations();
    }

    /**
     * Returns false until Mcf is initialised. After that, every condition must hold: not service
     * mode, not pro family mode, the front camera is current, a photo, single bokeh or photo
     * filter mode is active, value 1 is allowed for FACE_BEAUTY on this camera, and FACE_BEAUTY
     * currently equals 1.
     */
    private boolean isBarSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        boolean serviceMode = SettingsHelper.isServiceMode();
        boolean proFamily = SettingsHelper.isProFamilyMode();
        boolean front = SettingsManager
                .getCurrentCameraId().equals(SettingsManager.getFrontCamera());
        boolean photoModes =
                SettingsHelper.isPhotoMode() || SettingsHelper.isSingleBokehSelected() ||
                        SettingsHelper.isPhotoFilterMode();
        boolean beautyAvailable =
                SettingsManager.get(SettingsManager.FACE_BEAUTY).getAllowedSupportedValues(
                        SettingsManager.getCurrentCameraId())
                        .contains(1);
        boolean beautyOn = (1 == SettingsManager
                .get(SettingsManager.FACE_BEAUTY).getValue());

        return !serviceMode && !proFamily && front && photoModes && beautyAvailable && beautyOn;
    }
}
