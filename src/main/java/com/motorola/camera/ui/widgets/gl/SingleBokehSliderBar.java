/*
 * Shows a bottom-edge slider for choosing the single-bokeh blur level and keeps that level and the
 * on/off bokeh setting in SettingsManager. stateChanged drives everything: entering idle in the
 * single-bokeh mode fades the slider in, and most other states hide it instantly or fade it out.
 * Once a single-bokeh capture session is built, the face-detect sub-machine calls onFaceDetected,
 * which turns the bokeh setting on or off. After loading finishes in that mode, updateSlider sets
 * the range and value. Each slider drag goes through dragUpdate back into the stored level. The
 * fade methods share one AnimationTracker, so starting a new fade cancels the one already running.
 */
package com.motorola.camera.ui.widgets.gl;

import android.hardware.camera2.params.Face;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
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
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;

import java.util.Collection;

/**
 * Bokeh Slider
 */
public class SingleBokehSliderBar extends iGlComponent implements EdgeSliderTexture.SliderCallback,
        FaceDetectStateMachine.FaceDetectionListener {
    private static final String TAG = SingleBokehSliderBar.class.getSimpleName();

    /**
     * Id under which every show and hide fade is added to mAnimationTracker.
     */
    private static final int ANIM_FADE = 1;

    /**
     * Length of each show or hide fade, passed to FadeAnimation as its duration.
     */
    private static final long DURATION = 200;

    private static final float ALPHA_MAX = 1.0f;

    /**
     * Fade animations are stepped here from onPreDraw, so they only advance while the renderer
     * keeps drawing this component.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private float mBlurRatio = -1;
    /**
     * Built in loadTextures. Every method that reads it without an isTexInitialized check assumes
     * loading has already run.
     */
    private EdgeSliderTexture mSliderTexture;
    private float mDensity;
    //region Slider Const
    private static final int SLIDER_INNER_BG_COLOR = CameraApp.getInstance()
            .getColor(R.color.yellow_slider_inner_bg);
    private static final int SLIDER_FILL_COLOR = CameraApp.getInstance()
            .getColor(R.color.yellow_slider_fill);
    /**
     * Layout sizes handed as they are to EdgeSliderTexture.Builder in buildBokehSlider.
     */
    private static final float SLIDER_WIDTH = 216;
    private static final float SLIDER_SPACING = 32;
    private static final float ICON_SPACING = 12;
    private static final float TOUCH_THICKNESS = 64;
    //endregion

    /**
     * Constructor.
     *
     * @param textures   The window's texture manager.
     * @param renderable The renderable wrapper for this surface.
     */
    public SingleBokehSliderBar(iTextureManager textures, iRenderer renderable) {
        super(textures, renderable);
    }

    @Override
    public boolean onUiEvent(MotionEvent uiEvent) {
        // Touches are ignored until textures are loaded, because mSliderTexture is still null
        // before that.
        return isTexInitialized() && mSliderTexture.onUiEvent(uiEvent);
    }


    @Override
    protected boolean loadTextures() {
        // mViewSize and mOrientation must already be set here, because buildBokehSlider and
        // setDisplayOrientation read them.
        mDensity = mRenderer.getSurfaceDensity();

        mSliderTexture = buildBokehSlider();
        mSliderTexture.loadTexture();
        mSliderTexture.setDisplayOrientation(mOrientation);
        // The slider starts hidden and only appears when stateChanged sees idle being entered in
        // the single-bokeh mode.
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

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Every key added here must also be handled in stateChanged, or events for it reach the
        // component without any effect.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_TEARDOWN_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The branches are checked in order, so an event that matches an earlier test never
        // reaches a later one. Idle entry and exit are handled before any specific state key.
        if (StateHelper.isEnteringIdle(event)) {
            // Entering idle fades the slider in only in the single-bokeh mode and only when
            // SettingsHelper.isCurrentDisplayCli is false. Otherwise it hides the slider at once,
            // with alpha 0.
            if (!SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH) || SettingsHelper.isCurrentDisplayCli()) {
                hide();
            } else {
                animateShow();
            }
        } else if (StateHelper.isExitingIdle(event)) {
            hide();
        } else if (event.isExiting(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)) {
            // The face listener is attached only when the capture session is built in MODE_SINGLE_BOKEH and
            // detached in every other mode. This way SINGLE_BOKEH follows faces only while this
            // slider applies.
            if (SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH)) {
                registerSubFsmListeners(event.getContext(), true);
            } else {
                registerSubFsmListeners(event.getContext(), false);
            }
        } else if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            // The range and value are refreshed only after mode loading finishes, so the
            // capability lookup reads the camera that is now active.
            if (SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH)) {
                updateSlider();
            }
        } else if (StateHelper.isEnteringAppClosing(event)
                || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(Main.EXIT_KEY)) {
            hide();
            // Among the states that hide the slider at once, only app closing also detaches the
            // face listener, so it cannot outlive the camera session.
            if (StateHelper.isEnteringAppClosing(event)) {
                registerSubFsmListeners(event.getContext(), false);
            }
        } else if (event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            animateHide();
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            animateHide();
            // The level in use at the moment of capture is copied into the single-shot bundle
            // under the key used here, so the capture side reads it there instead of from the
            // slider.
            if (SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH)) {
                event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT)
                        .putInt("LEVEL_SETTINGS", SettingsManager.get(SettingsManager.SINGLE_BOKEH_LEVEL).getValue());
            }
        }
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] modelMatrix) {
        // Animations are stepped before the texture's own pre-draw, so the alpha set by this
        // frame's fade is what gets drawn.
        mAnimationTracker.animationUpdate(viewMatrix);
        mSliderTexture.onPreDraw(viewMatrix, modelMatrix);
        // The return value is the slider's visibility after this frame's animation step.
        return mSliderTexture.isVisible();
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] modelMatrix) {
        mSliderTexture.draw(viewMatrix, modelMatrix);
    }

    @Override
    public void onSurfaceChanged(PreviewSize prevSize, PreviewSize newSize) {
        // no-op
    }

    @Override
    public void onRotate(int displayOrientation) {
        // The base class is updated even when textures are not loaded, so a later loadTextures
        // picks up the current mOrientation.
        super.onRotate(displayOrientation);

        if (!isTexInitialized()) {
            return;
        }

        mSliderTexture.setDisplayOrientation(displayOrientation);
    }

    private EdgeSliderTexture buildBokehSlider() {
        // The slider is anchored to the bottom edge and sized against the current view size. It
        // calls back into this object through dragUpdate.
        EdgeSliderTexture.Builder builder = new EdgeSliderTexture.Builder(EdgeSliderTexture.Alignment.BOTTOM, mViewSize);

        builder.setSliderWidth(SLIDER_WIDTH);
        builder.setSliderSpacing(SLIDER_SPACING);
        builder.setIconSpacing(ICON_SPACING);
        builder.setTouchThickness(TOUCH_THICKNESS);
        builder.setSliderFillColor(SLIDER_FILL_COLOR);
        builder.setSliderInnerBgColor(SLIDER_INNER_BG_COLOR);
        builder.setIconPositiveRes(71);
        builder.setIconOffRes(71);
        builder.setShowCaretOnly(true, false);
        builder.setSliderCallback(this);

        return builder.build(mTextureManager, mRenderer);
    }


    /**
     * Range and value both come from runtime lookups, and a value of -1 for the level is treated
     * as a missing level.
     */
    private void updateSlider() {
        final String cameraId = SettingsManager.getCurrentCameraSensorName();
        // Only the first element of each capability array is used.
        int bokehMaxMcf = Mcf.getCapabilities(cameraId, Mcf.MCF_SF_BOKEH_MAX_LEVELS)[0];
        int bokehMinMcf = Mcf.getCapabilities(cameraId, Mcf.MCF_SF_BOKEH_MIN_LEVELS)[0];
        // The lower end of the slider is fixed at 1. bokehMinMcf is used only for the default
        // level below.
        mSliderTexture.setValueRange(1, bokehMaxMcf);
        int levelSettings = SettingsManager.get(SettingsManager.SINGLE_BOKEH_LEVEL).getValue();
        // -1 means no level has been stored yet; start in the middle of the supported range
        if (levelSettings == -1) {
            // Uses integer division. For example, max 10 and min 2 give (10-2)/2+2 = 6, and max 9
            // and min 2 give 7/2+2 = 5.
            int defaultBokehLevel = (bokehMaxMcf - bokehMinMcf) / 2 + bokehMinMcf;
            // The default is saved before it is shown, so later reads of the level no longer see
            // -1.
            SettingsManager.set(SettingsManager.SINGLE_BOKEH_LEVEL, defaultBokehLevel);
            mSliderTexture.setValue(defaultBokehLevel);
        } else {
            mSliderTexture.setValue(levelSettings);
        }
    }


    private synchronized void animateShow() {
        if (!isTexInitialized()) {
            return;
        }

        // Stops any running fade first, so a show started midway through a hide does not fight it.
        mAnimationTracker.cancelAnimations();
        FadeAnimation fade = new FadeAnimation(
                new AnimationCallbackAdapter() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Input, visibility and continuous rendering all switch on when the fade
                        // starts, so the slider can be dragged as soon as it begins to appear.
                        mSliderTexture.setInputDisabled(false);
                        mSliderTexture.setVisibility(true);
                        mRenderer.requestRenderContinuously(SingleBokehSliderBar.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Once the fade ends, drawing goes back to on-demand rendering.
                        mRenderer.requestRenderWhenDirty(SingleBokehSliderBar.this);
                    }

                },
                DURATION,
                mSliderTexture.getAlpha(),
                ALPHA_MAX,
                Animation.RepeatMode.RESTART,
                0
        );

        fade.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(fade, ANIM_FADE);
    }

    private synchronized void animateHide() {
        // Skips the fade when the slider is already invisible, which avoids switching on
        // continuous rendering for nothing.
        if (!isTexInitialized() || !mSliderTexture.isVisible()) {
            return;
        }

        mAnimationTracker.cancelAnimations();
        // Any touch in progress is cancelled and input is disabled before the fade starts, so the
        // user cannot drag the slider while it fades out.
        mSliderTexture.cancelTouch();
        mSliderTexture.setInputDisabled(true);

        FadeAnimation fade = new FadeAnimation(
                new AnimationCallbackAdapter() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(SingleBokehSliderBar.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is switched off only at the end, so the slider keeps drawing
                        // throughout the fade to 0.
                        mSliderTexture.setVisibility(false);
                        mRenderer.requestRenderWhenDirty(SingleBokehSliderBar.this);
                    }

                },
                DURATION,
                mSliderTexture.getAlpha(),
                0f,
                Animation.RepeatMode.RESTART,
                0
        );

        fade.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(fade, ANIM_FADE);
    }

    /**
     * Hide the component immediately. Does not animate.
     */
    public synchronized void hide() {
        if (!isTexInitialized()) {
            return;
        }
        // hide everything
        mSliderTexture.setVisibility(false);
        // Alpha is zeroed as well as visibility, so the next animateShow fades in from fully
        // transparent.
        mSliderTexture.setAlpha(0.0f);
        mSliderTexture.cancelTouch();
    }

    /**
     * Set the component visible immediately. Does not animate.
     */
    public synchronized void show() {
        if (!isTexInitialized()) {
            return;
        }
        mSliderTexture.setInputDisabled(false);
        mSliderTexture.setAlpha(ALPHA_MAX);
        mSliderTexture.setVisibility(true);
    }

    private void resetAlpha() {
        // Puts the slider back to full opacity after a drag.
        mSliderTexture.setAlpha(ALPHA_MAX);
    }

    @Override
    public void dragUpdate(int value) {
        // Each drag step is written to the stored level at once. The same level is later read by
        // updateSlider and copied into the single-shot bundle.
        SettingsManager.set(SettingsManager.SINGLE_BOKEH_LEVEL, value);
        resetAlpha();
    }

    private void registerSubFsmListeners(FsmContext context, boolean isEnable) {
        // Assumes the FACE_DETECT sub-machine is a FaceDetectStateMachine. This cast throws if it
        // is not.
        FaceDetectStateMachine fdStateMachine = (FaceDetectStateMachine) context.getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT);
        if (isEnable) {
            fdStateMachine.addStateListener(this);
        } else {
            fdStateMachine.removeStateListener(this);
        }
    }

    @Override
    public void onFaceDetected(Face[] faces) {
        // A null array turns single bokeh off. Any non-null array turns it on, even an empty one.
        if (faces == null) {
            // The setting is written only when it differs from the stored value, so repeated
            // callbacks with the same result do not write it again.
            if (SettingsManager.get(SettingsManager.SINGLE_BOKEH).getValue() != 0) {
                SettingsManager.set(SettingsManager.SINGLE_BOKEH, 0);
                if (Util.DEBUG) Log.d(TAG, "SINGLE_BOKEH set SettingsManager." + "OFF");
            }
        } else {
            if (SettingsManager.get(SettingsManager.SINGLE_BOKEH).getValue() != 1) {
                SettingsManager.set(SettingsManager.SINGLE_BOKEH, 1);
                if (Util.DEBUG) Log.d(TAG, "SINGLE_BOKEH set SettingsManager." + "ON");
            }
        }
    }
}
