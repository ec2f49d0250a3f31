/*
 * Draws a bottom-edge slider for the real-time bokeh level and keeps that level and a
 * region-of-interest point in shared settings. Camera state-machine events decide visibility:
 * entering idle fades the slider in, and other states either hide it at once or fade it out.
 * Leaving camera loading reloads the slider range from the current sensor's capabilities. Slider
 * callbacks write the dragged level to settings and, when bokeh runs in the HAL, send triggers
 * through the renderer. While registered, from open-camera exit to teardown entry, face results
 * pick the largest face's centre as the ROI. A fade collision policy shares the slider texture and
 * mCollision with stateChanged.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.os.SystemClock;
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
import com.motorola.camera.fsm.camera.Trigger;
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
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcfmanagers.McfRoiManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

public class RTBokehSliderBar extends iGlComponent implements EdgeSliderTexture.SliderCallback, FaceDetectStateMachine.FaceDetectionListener {
    private static final String TAG = RTBokehSliderBar.class.getSimpleName();

    /**
     * Layout sizes passed to the slider builder in buildBokehSlider.
     */
    private static final float ICON_SPACING = 12.0f;
    private static final float SLIDER_SPACING = 32.0f;
    private static final float SLIDER_WIDTH = 216.0f;
    private static final float TOUCH_THICKNESS = 64.0f;
    /**
     * Target alpha of the fade-in in animateShow.
     */
    private static final float ALPHA_MAX = 1.0f;


    private static final int SLIDER_INNER_BG_COLOR = CameraApp.getInstance().getColor(R.color.yellow_slider_inner_bg);
    private static final int SLIDER_FILL_COLOR = CameraApp.getInstance().getColor(R.color.yellow_slider_fill);

    /**
     * Fade-in and fade-out are both tracked under this one key.
     */
    private static final int ANIM_FADE = 1;

    /**
     * Length of both the fade-in and the fade-out.
     */
    private static final long DURATION = 200; // ms

    // Squared distance an ROI must move before it is updated
    private static final int BOKEH_ROI_THRESHOLD = 7200;

    /**
     * Lower end of the slider range. A capability maximum below this is handled as a level error.
     */
    private static final int REALTIME_BOKEH_MIN_LEVEL = 1;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    private EdgeSliderTexture mSliderTexture;
    /**
     * Set by onBokehLevelError and cleared by a successful updateSlider. While true, animateShow
     * and show do nothing.
     */
    private boolean mBokehLevelError;
    /**
     * True while the collision policy holds alpha at 0. stateChanged then makes the slider visible
     * without a fade, so the policy's alpha is kept.
     */
    private boolean mCollision;
    /**
     * Last level written by dragUpdate. touchDown resets it to 0, so the first real level of a new
     * drag is always written.
     */
    private int mLastDragValue;

    /**
     * The policy reads the slider through getTexture, so it is only attached in loadTextures,
     * after the texture exists.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        protected Texture getTexture() {
            return mSliderTexture;
        }

        @Override
        protected void applyAlpha(float alpha) {
            // Zero alpha is what marks a collision. Any other alpha clears the flag.
            mCollision = (alpha == 0.0f);

            // On collision the alpha is set even when the control is not visible.
            if (mCollision || mSliderTexture.isVisible()) {
                mSliderTexture.setAlpha(alpha);
            }
        };

        @Override
        protected void setClickEnable(boolean enable) {
            // The policy's enable flag is inverted into the slider's input-disabled flag.
            mSliderTexture.setInputDisabled(!enable);
        };
    };

    public RTBokehSliderBar(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touches are consumed only once textures are loaded and the slider itself handles the
        // event.
        return isTexInitialized() && mSliderTexture.onUiEvent(event);
    }

    /**
     * Returns the stored level shifted to start at 0, e.g. a stored level of 5 gives 4.0. When the
     * bokeh state is 2 or 3 it returns 0.
     */
    public static float getRatio() {
        float level = SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue();
        int bokehState = SettingsManager.get(SettingsManager.RTBOKEH_STATES).getValue();
        if (bokehState == 3 ||
            bokehState == 2)
        {
            // When not active report 0
            level = 0.0f;
        }
        else
        {
            // Otherwise convert to 0 to (max-1) for use in calculations.
            level -= 1.0f;
        }

        return level;
    }

    @Override
    protected boolean loadTextures() {
        mSliderTexture = buildBokehSlider();
        mSliderTexture.loadTexture();
        // Created hidden. The first idle entry in stateChanged shows it.
        mSliderTexture.setVisibility(false);
        mSliderTexture.setDisplayOrientation(mOrientation);
        setCollisionPolicy(mFadeCollisionPolicy);
        return true;
    }

    @Override
    protected void unloadTextures() {
        // The slider exists only after loadTextures, so unloading is skipped before then.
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
    public @NonNull Collection<StateKey> getStatesToListenFor() {
        // Every key that stateChanged branches on must be in this set, or that branch never runs.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                        CameraModeSwitch.MODE_TEARDOWN_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        TopBarStates.TOP_BAR_IDLE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The branches are checked in order and only the first match runs.
        if (StateHelper.isEnteringIdle(event)) {
            if (SettingsHelper.isRTBokehBarSupported()) {
                // don't animate in if we are colliding, just go straight to visible
                if (!mCollision) {
                    animateShow();
                } else {
                    // The slider becomes visible but keeps the alpha the collision policy set.
                    mSliderTexture.setVisibility(true);
                }
            } else {
                hide();
            }
        } else if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            if (isTexInitialized() && SettingsHelper.isRTBokehBarSupported()) {
                // The range depends on the selected sensor, so it is reloaded each time camera
                // loading finishes.
                updateSlider();
            }
        } else if (event.isExiting(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)) {
            // Opening a camera resets the bokeh state to 0 and clears the ROI. With HAL bokeh,
            // updateMcfRoi then sends the sensor centre.
            SettingsManager.set(SettingsManager.RTBOKEH_STATES, 0);
            SettingsManager.set(SettingsManager.RTBOKEH_ROI, null);
            if (SettingsHelper.isRTBokehInHal()) {
                updateMcfRoi();
            }
            // The face listener is added here and removed when teardown is entered, so face
            // results arrive only for an open camera.
            registerSubFsmListeners(event.getContext(), true);
        } else if (event.isEntering(CameraModeSwitch.MODE_TEARDOWN_KEY)) {
            registerSubFsmListeners(event.getContext(), false);
        } else if (StateHelper.isEnteringAppClosing(event) ||
                event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY) ||
                event.isEntering(TopBarStates.TOP_BAR_IDLE_KEY) ||
                event.isEntering(ErrorState.ERROR_KEY) ||
                event.isEntering(Main.EXIT_KEY)) {
            hide();
        } else if (event.isEntering(GalleryStates.GALLERY_OPENING_KEY) ||
                   event.isEntering(SettingsStates.SETTINGS_OPEN_KEY) ||
                   event.isEntering(MultiShotStates.MULTI_SHOT_KEY) ||
                   event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            animateHide();
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // The current level is copied into the single-shot bundle only when depth is selected.
            animateHide();
            if (SettingsHelper.isDepthSelected()) {
                event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT)
                        .putInt("LEVEL_SETTINGS",
                        SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue());
            }

        }
    }

    @Override
    public boolean onPreDraw(float[] model, float[] local, float[] projection) {
        // Animations update the slider before its own pre-draw. The visibility result decides
        // whether onDraw runs.
        mAnimationTracker.animationUpdate(model);

        mSliderTexture.onPreDraw(model, projection);
        return mSliderTexture.isVisible();
    }

    @Override
    public void onDraw(float[] model, float[] local, float[] projection) {
        mSliderTexture.draw(model, projection);
    }

    @Override
    public void onSurfaceChanged(PreviewSize newViewSize, PreviewSize oldViewSize) {
    }

    @Override
    public void onRotate(int direction) {
        super.onRotate(direction);
        if (!isTexInitialized()) {
            return;
        }

        mSliderTexture.setDisplayOrientation(direction);

        // After rotation the touch component rechecks collision, which may drive this slider's
        // alpha through the policy. The cast requires that component to be a TouchRoiComponent.
        TouchRoiComponent touchComponent =
            (TouchRoiComponent)mTextureManager.getComponent(DrawOrder.TOUCH_TO_EXPOSE);
        touchComponent.checkCollision();
    }

    private EdgeSliderTexture buildBokehSlider() {
        EdgeSliderTexture.Builder builder =
            new EdgeSliderTexture.Builder(EdgeSliderTexture.Alignment.BOTTOM, mViewSize);
        builder.setSliderWidth(SLIDER_WIDTH);
        builder.setSliderSpacing(SLIDER_SPACING);
        builder.setIconSpacing(ICON_SPACING);
        builder.setTouchThickness(TOUCH_THICKNESS);
        builder.setSliderFillColor(SLIDER_FILL_COLOR);
        builder.setSliderInnerBgColor(SLIDER_INNER_BG_COLOR);
        builder.setIconPositiveRes(71);
        builder.setIconOffRes(71);
        builder.setShowCaretOnly(true, false);
        // This routes touchDown, touchUp and dragUpdate back to this class.
        builder.setSliderCallback(this);

        return builder.build(mTextureManager, mRenderer);
    }

    /**
     * Sets the slider range to [1, max] from the sensor's capabilities. It restores the saved
     * level, or on the first run picks and saves a default.
     */
    private void updateSlider() {
        String currentId = SettingsManager.getCurrentCameraSensorName();
        try {
            int[] maxBokehLevels = Mcf.getCapabilities(currentId, Mcf.REALTIME_BOKEH_MAX_LEVELS);
            int[] defBokehlevel = Mcf.getCapabilities(currentId, Mcf.REALTIME_BOKEH_DEF_LEVEL);
            // A null array or a maximum below the minimum disables the slider through the error
            // path.
            if (maxBokehLevels == null || maxBokehLevels[0] < REALTIME_BOKEH_MIN_LEVEL) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Error getting Bokeh max level for " + currentId);
                }

                onBokehLevelError();
                return;
            }

            mSliderTexture.setValueRange(REALTIME_BOKEH_MIN_LEVEL, maxBokehLevels[0]);

            int currValue = SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue();
            // -1 means no level has been set yet
            if (currValue == -1) {
                // A missing default capability falls back to half the maximum, rounded up. For
                // example, max 5 gives ceil(2.5) = 3 and max 4 gives 2.
                int defLevel = defBokehlevel != null ? defBokehlevel[0] : (int) Math.ceil(((float) maxBokehLevels[0] / 2));
                SettingsManager.set(SettingsManager.RTBOKEH_LEVEL, defLevel);
                mSliderTexture.setValue(defLevel);
            } else {
                mSliderTexture.setValue(currValue);
            }
            mBokehLevelError = false;
        } catch (IllegalStateException ex) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error getting Bokeh levels", ex);
            }

            onBokehLevelError();
        }
    }

    /**
     * Collapses the range to 0..0 and sets the error flag, so the slider stays hidden until a
     * later updateSlider succeeds.
     */
    private void onBokehLevelError() {
        mSliderTexture.setValueRange(0, 0);
        mSliderTexture.setValue(0);
        mBokehLevelError = true;
    }

    /**
     * Any running fade is cancelled first. The fade starts from the current alpha, so an
     * interrupted fade-out turns smoothly into a fade-in. Rendering runs continuously only while
     * the fade runs, then goes back to on-demand redraws.
     */
    private synchronized void animateShow() {

        if (!isTexInitialized() || mBokehLevelError) {
            return;
        }

        mAnimationTracker.cancelAnimations();

        Animation fadeAnim;
        fadeAnim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation anim) {
                // Input and visibility are turned on when the fade starts, not when it ends, so
                // the slider can be dragged while it appears.
                mSliderTexture.setInputDisabled(false);
                mSliderTexture.setVisibility(true);
                mRenderer.requestRenderContinuously(RTBokehSliderBar.this);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mRenderer.requestRenderWhenDirty(RTBokehSliderBar.this);
            }
        },
        DURATION,
        mSliderTexture.getAlpha(), ALPHA_MAX,
        Animation.RepeatMode.RESTART, 0);

        fadeAnim.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeAnim, ANIM_FADE);
    }

    private synchronized void animateHide() {

        // Nothing happens if the slider is already invisible.
        if (!isTexInitialized() || !mSliderTexture.isVisible()) {
            return;
        }

        mAnimationTracker.cancelAnimations();

        // Touch is cancelled and input blocked at once, before the fade, so a drag cannot continue
        // while the slider fades out.
        mSliderTexture.cancelTouch();
        mSliderTexture.setInputDisabled(true);

        Animation fadeAnim;
        fadeAnim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation anim) {
                mRenderer.requestRenderContinuously(RTBokehSliderBar.this);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // Visibility is turned off only at the end, so the fade stays visible while it
                // runs.
                mSliderTexture.setVisibility(false);
                mRenderer.requestRenderWhenDirty(RTBokehSliderBar.this);
            }
        },
        DURATION,
        mSliderTexture.getAlpha(), 0.0f,
        Animation.RepeatMode.RESTART, 0);

        fadeAnim.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeAnim, ANIM_FADE);
    }

    /**
     * Hides at once with no animation. Alpha is set to 0 so a later animateShow fades up from
     * zero.
     */
    private synchronized void hide() {
        if (!isTexInitialized()) {
            return;
        }

        mSliderTexture.setVisibility(false);
        mSliderTexture.setAlpha(0);
        mSliderTexture.cancelTouch();
    }

    /**
     * Immediate counterpart of hide. It also respects the level error flag.
     */
    private synchronized void show() {
        if (!isTexInitialized() || mBokehLevelError) {
            return;
        }

        mSliderTexture.setInputDisabled(false);
        mSliderTexture.setAlpha(1);
        mSliderTexture.setVisibility(true);
    }

    /**
     * Each accepted drag step forces full opacity.
     */
    private void resetAlpha() {
        mSliderTexture.setAlpha(1);
    }

    /**
     * Does nothing unless bokeh runs in the HAL. Register and unregister both use this same check.
     */
    private void registerSubFsmListeners(FsmContext context, boolean register) {
        if (SettingsHelper.isRTBokehInHal()) {
            FaceDetectStateMachine fsm =
                (FaceDetectStateMachine)context
                    .getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT);
            if (register) {
                fsm.addStateListener(this);
            } else {
                fsm.removeStateListener(this);
            }
        }
    }

    /**
     * A null point on either side always passes. Otherwise the squared distance must exceed the
     * threshold. For example, a move of (60, 60) gives 7200 and is rejected, while (61, 60) gives
     * 7321 and is accepted.
     */
    private static boolean shouldSetBokehRoi(Point priorRoiPoint, Point newRoiPoint) {
        boolean validates = true;
        if (priorRoiPoint != null && newRoiPoint != null) {
            Point distance = new Point(newRoiPoint.x - priorRoiPoint.x, newRoiPoint.y - priorRoiPoint.y);
            validates = ((distance.x * distance.x) + (distance.y * distance.y)) > BOKEH_ROI_THRESHOLD;
         }
        return validates;
    }

    /**
     * Returns true only when the new point is stored and forwarded. The caller uses this to decide
     * whether to send BOKEH_UPDATE.
     */
    private synchronized boolean updateBokehRoi(Point point) {
        Point priorRoiPoint = SettingsManager.get(SettingsManager.RTBOKEH_ROI).getValue();
        if (shouldSetBokehRoi(priorRoiPoint, point)) {
            SettingsManager.set(SettingsManager.RTBOKEH_ROI, point);
            updateMcfRoi();
            return true;
        }
        return false;
    }

    private synchronized void updateMcfRoi() {
        Point roiPoint = SettingsManager.get(SettingsManager.RTBOKEH_ROI).getValue();
        // With no ROI, the centre of the sensor's active array is used. For example, a 4000x3000
        // array gives (2000, 1500).
        if (roiPoint == null ) {
            Rect sensorRect = SettingsManager.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The timestamp is the calling thread's CPU time in milliseconds, not wall-clock time.
            McfRoiManager.addRoi(SystemClock.currentThreadTimeMillis(), sensorRect.width() / 2, sensorRect.height() / 2);
         } else {
            McfRoiManager.addRoi(SystemClock.currentThreadTimeMillis(), roiPoint.x, roiPoint.y);
         }
    }

    private synchronized void dispatchIfRTBokehInHal(Trigger.Event event) {
        if (SettingsHelper.isRTBokehInHal()) {
            mRenderer.dispatchEvent(new Trigger(event));
        }
    }

    @Override
    public synchronized void touchDown(int value) {
        // no trigger on down, only reset the last drag value
        mLastDragValue = 0;
    }

    @Override
    public synchronized void touchUp(int value) {
        // Ending a touch sends BOKEH_COMPLETE, but only when bokeh runs in the HAL.
        dispatchIfRTBokehInHal(Trigger.Event.BOKEH_COMPLETE);
    }

    @Override
    public synchronized void dragUpdate(int value) {
        // Repeated values are dropped, so the setting and BOKEH_DRAG change only when the level
        // changes.
        if (value == mLastDragValue) {
            return;
        }

        SettingsManager.set(SettingsManager.RTBOKEH_LEVEL, value);
        resetAlpha();
        dispatchIfRTBokehInHal(Trigger.Event.BOKEH_DRAG);
        mLastDragValue = value;
    }

    @Override
    public synchronized void onFaceDetected(Face[] faces) {

       // Face results are ignored while the DTFE setting is true.
       if (SettingsManager.get(SettingsManager.DTFE).getValue()) {
           return;
       }

       // Use the center of the largest face as the ROI
       Rect roiRect = null;
       // The largest bounding-box area wins, and a tie keeps the earlier face. A null or empty
       // array leaves the ROI null.
       if (faces != null) {
           int faceArea = 0;
           for (Face face : faces) {
               Rect rect = face.getBounds();
               int rectArea = rect.width() * rect.height();
               if (rectArea > faceArea) {
                   faceArea = rectArea;
                   roiRect = rect;
               }
           }
       }
       // A null ROI always passes shouldSetBokehRoi, so losing all faces clears the setting and
       // sends the sensor centre.
       Point roi = roiRect != null ? new Point(roiRect.centerX(), roiRect.centerY()) : null;
       if (updateBokehRoi(roi)) {
           mRenderer.dispatchEvent(new Trigger(Trigger.Event.BOKEH_UPDATE));
       }
    }
 }
