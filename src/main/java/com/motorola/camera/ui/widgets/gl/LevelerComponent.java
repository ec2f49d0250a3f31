/*
 * Draws a leveling indicator over the camera preview and runs a first-use tutorial that points
 * users toward it. Camera state changes drive it. Entering idle in a supported mode with the
 * leveler setting on shows the texture and starts an orientation listener that feeds the device
 * angle into the texture, while other UI states hide it and stop the listener. While the leveler
 * is not shown, each single-shot or burst capture that is off-level but under 30 degrees is
 * counted in settings, and reaching a threshold flags a tutorial for the next idle entry. A stored
 * step value records tutorial progress, and a setting listener ends the tutorial as soon as the
 * leveler setting changes.
 */
package com.motorola.camera.ui.widgets.gl;

import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.ExposureStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.subfsms.MultiShotStateMachine;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.LevelerTexture;

import java.util.Collection;

public class LevelerComponent extends iGlComponent {
    public static final String TAG = LevelerComponent.class.getSimpleName();

    /**
     * Unlevelled-capture thresholds for the first and second tutorial showings; captures deviating
     * by 30 degrees or more are not counted at all.
     */
    private static final int STEP1_MAX_IMAGE_COUNT = 10;
    private static final int STEP2_MAX_IMAGE_COUNT = 20;
    private static final int NORMAL_CAPTURE_MAX_ANGLE = 30;

    /**
     * Tutorial progress is stored by ordinal in FIRST_TIME_USE_LEVELER_STEP: 0 before any showing,
     * 1 after one showing, 2 once tutorials are over.
     */
    private enum STEP {
        NEVER_SHOW,SHOW_ONE_TIME, DISABLE_SHOW
    }

    private LevelerTexture mTexture;
    /**
     * The texture is only made visible when both flags are true: mShouldShow is set by the idle
     * logic and mPassiveShow comes from checkPassiveCollision.
     */
    private boolean mShouldShow;
    private boolean mPassiveShow;
    /**
     * Set by updateCaptureCount when a threshold is reached, and cleared by hideTutorial when idle
     * is exited.
     */
    private boolean mShowTutorial;

    /**
     * Last orientation in degrees forwarded to the texture, kept so repeated readings are not
     * re-sent.
     */
    private int mLevelOrientation;

    public LevelerComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        // The texture starts hidden, and mPassiveShow starts true, so the first idle entry alone
        // decides whether it appears.
        mTexture = new LevelerTexture(mRenderer, this);
        mTexture.loadTexture();
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.setPostTranslation(getTexturePosition());
        mTexture.setVisibility(false);
        mPassiveShow = true;
        // The setting listener matters only while tutorial steps remain; at step 2 it is never
        // registered.
        if (neverUsedLeveler()) {
            SettingsManager.registerChangeListener(SettingsManager.PRO_LEVELER,
                    mLevelerChangeListener);
        }
        return true;
    }

    @Override
    protected void unloadTextures() {
        // Nothing exists to release before loadTextures has run; the listener is removed under the
        // same step condition used to register it.
        if (!isTexInitialized()) {
            return;
        }
        mTexture.unloadTexture();
        if (neverUsedLeveler()) {
            SettingsManager.unregisterChangeListener(SettingsManager.PRO_LEVELER,
                    mLevelerChangeListener);
        }
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // Besides idle, first-use and app-closing keys, every listed state either hides the
        // leveler, feeds the capture counter, or attaches the burst listener.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(
                    Main.EXIT_KEY,
                    ErrorState.ERROR_KEY,
                    GalleryStates.GALLERY_OPENING_KEY,
                    CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                    CameraModeSwitch.MODE_CHANGE_KEY,
                    CameraModeSwitch.MODE_SHOW_UI_KEY,
                    ExposureStates.EXP_COMP_KEY,
                    PanoShotStates.PS_CAPTURE_KEY,
                    PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                    PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                    ProWheelStates.PRO_WHEEL_IDLE_KEY,
                    SettingsStates.SETTINGS_OPEN_KEY,
                    SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                    SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                    MultiShotStates.MULTI_SHOT_KEY,
                    SingleShotStates.SS_WAIT_FOR_MEMORY_KEY,
                    SingleShotStates.SS_MCF_CAPTURE_KEY,
                    Zoom.ZOOM_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (!isTexInitialized()) {
            return;
        }
        // Entering idle picks the first matching case: leveler on in a supported mode, then a
        // pending tutorial, then a tutorial still possible (listen but stay hidden), otherwise
        // fully off.
        if (StateHelper.isEnteringIdle(event)) {
            if (isLevelerAllowed() && isEnteringSupportedMode(event)) {
                mLevelerOrientation.enable();
                mTexture.setPostTranslation(getTexturePosition());
                mShouldShow = true;
                mTexture.setVisibility(mShouldShow && mPassiveShow);
            } else if (showTutorial()) {
                mLevelerOrientation.enable();
                mTexture.setPostTranslation(getTexturePosition());

                mShouldShow = true;
                mTexture.setVisibility(mShouldShow && mPassiveShow);

                // Advances the step and resets the counter so the next showing needs a fresh run
                // of captures; e.g. step 0 becomes 1, after which 20 new unlevelled captures are
                // required.
                int showStep = (int)SettingsManager.get(
                        SettingsManager.FIRST_TIME_USE_LEVELER_STEP).getValue();
                SettingsManager.set(SettingsManager.FIRST_TIME_USE_LEVELER_STEP,
                        showStep + 1);
                // Reaching DISABLE_SHOW ends the tutorial period, so the PRO_LEVELER listener is
                // no longer needed.
                if (showStep + 1 == STEP.DISABLE_SHOW.ordinal()) {
                    SettingsManager.unregisterChangeListener(SettingsManager.PRO_LEVELER,
                            mLevelerChangeListener);
                }
                SettingsManager.set(
                        SettingsManager.FIRST_NO_LEVELER_CAPTURE_IMAGE_COUNT, 0);
            } else if (neverUsedLeveler()){
                // The texture keeps receiving the device orientation while hidden, because
                // updateCaptureCount reads its level state and deviation at capture time.
                mLevelerOrientation.enable();
            } else {
                mTexture.setVisibility(false);
                mLevelerOrientation.disable();
            }
        } else if (StateHelper.isExitingIdle(event)) {
            // Leaving idle only clears a tutorial that is showing; this branch leaves the
            // setting-driven leveler alone.
            hideTutorial();
        } else if (StateHelper.isEnteringAppClosing(event)
                || event.isEntering(StateHelper.getFirstUseKeys())
                || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                || event.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || event.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(ExposureStates.EXP_COMP_KEY)
                || event.isEntering(Main.EXIT_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || event.isEntering(Zoom.ZOOM_KEY)) {
            // Another UI state takes over: hide the leveler and stop orientation updates
            mTexture.setVisibility(false);
            mLevelerOrientation.disable();
        } else if (event.isEntering(SingleShotStates.SS_WAIT_FOR_MEMORY_KEY)) {
            // Each single-shot capture is counted toward the tutorial threshold.
            updateCaptureCount();
        } else if (event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // Hide the leveler during a super night capture
            if (isLevelerAllowed() && SettingsHelper.isSuperNightMode()) {
                mTexture.setVisibility(false);
            }
        } else if (event.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            // Burst frames are counted one by one through mMultiShotAdapter, which is attached
            // only while the multi-shot state lasts and removed on exit.
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MULTISHOT)
                    .addStateListener(mMultiShotAdapter);
        } else if (event.isExiting(MultiShotStates.MULTI_SHOT_KEY)) {
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MULTISHOT)
                    .removeStateListener(mMultiShotAdapter);
        }
    }

    @Override
    public boolean onPreDraw(float[] projMatrix, float[] viewMatrix, float[] modelMatrix) {
        // Returns the texture's visibility, so a hidden leveler reports nothing to draw.
        mTexture.onPreDraw(projMatrix, modelMatrix);
        return mTexture.isVisible();
    }

    @Override
    public void onDraw(float[] projMatrix, float[] viewMatrix, float[] modelMatrix) {
        mTexture.draw(projMatrix, modelMatrix);
    }

    @Override
    public void onSurfaceChanged(PreviewSize wigglegramSize, PreviewSize overlaySize) {
        // A surface change reapplies the current orientation to the texture.
        onRotate(mOrientation);
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        // Before loadTextures there is no texture to rotate.
        if (!isTexInitialized()) {
            return;
        }
        mTexture.setDisplayOrientation(mOrientation);
    }

    public Vector3F getTexturePosition() {
        // Horizontally centered; the vertical shift comes from the renderer's offset for
        // non-wide-screen layouts.
        return new Vector3F(0, mRenderer.getYOffsetIfNotWideScreen(), 0);
    }

    public boolean showTutorial() {
        // A flagged tutorial still shows only in photo or pro-family modes.
        return (SettingsHelper.isProFamilyMode() || SettingsHelper.isPhotoMode())
                && mShowTutorial;
    }

    public void hideTutorial() {
        if (showTutorial()) {
            mShowTutorial = false;
            mTexture.setVisibility(false);
            mLevelerOrientation.disable();
        }
    }

    /**
     * The flag is always stored for the next idle entry, but visibility is only reapplied right
     * away while the leveler setting is on.
     */
    public void checkPassiveCollision(boolean show) {
        if (mTexture != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "checkPassiveCollision " + show);
            }
            mPassiveShow = show;
            if (isLevelerAllowed()) {
                mTexture.setVisibility(mShouldShow && mPassiveShow);
            }
        }
    }

    private boolean isLevelerAllowed() {
        return SettingsManager.get(SettingsManager.PRO_LEVELER)
                .getValue();
    }

    private boolean isEnteringSupportedMode(ChangeEvent<StateKey, FsmContext> event) {
        // Returns false on these idle keys whenever the current mode is MODE_PHOTO_SEGMENTATION.
        return (event.isEntering(PhotoStates.PHOTO_IDLE_KEY)
                    || event.isEntering(ProPhotoStates.PRO_PHOTO_IDLE_KEY)
                    || event.isEntering(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)
                    || event.isEntering(VideoStates.VIDEO_IDLE_KEY))
                && !SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION);
    }

    private boolean neverUsedLeveler() {
        // True at step 0 or 1, meaning a tutorial showing can still happen.
        return SettingsManager.get(SettingsManager.FIRST_TIME_USE_LEVELER_STEP)
                .getValue() < STEP.DISABLE_SHOW.ordinal();
    }

    /**
     * Any change to the leveler setting during the tutorial period jumps the step straight to 2
     * and removes this listener, so no tutorial is shown afterwards.
     */
    private SettingChangeListener<Boolean> mLevelerChangeListener =
            new SettingChangeListener<Boolean>() {

        @Override
        public void onChange(Setting<Boolean> setting) {
            if (neverUsedLeveler()) {
                SettingsManager.set(SettingsManager.FIRST_TIME_USE_LEVELER_STEP,
                        STEP.DISABLE_SHOW.ordinal());
                SettingsManager.unregisterChangeListener(SettingsManager.PRO_LEVELER, this);
            }
        }
    };

    private void updateCaptureCount() {
        // Once a tutorial is pending, further captures are ignored until it has been shown and
        // reset.
        if (mShowTutorial) {
            return;
        }

        int showStep = SettingsManager.get(SettingsManager.FIRST_TIME_USE_LEVELER_STEP)
                .getValue();
        int deviation = mTexture.getDeviationValue();
        // Counting runs only at step 0 or 1, and only for captures that are not level yet tilted
        // under 30 degrees; larger tilts are skipped.
        if (showStep < STEP.DISABLE_SHOW.ordinal()) {
            if (!mTexture.isLevelled() && deviation < NORMAL_CAPTURE_MAX_ANGLE) {
                int captureCount = (int)SettingsManager.get(
                        SettingsManager.FIRST_NO_LEVELER_CAPTURE_IMAGE_COUNT).getValue() + 1;
                // Example: at step 0 with a stored count of 9, this capture makes 10, so the
                // tutorial is flagged and the count is not stored; at step 1 the same happens at
                // 20.
                if ((showStep == STEP.NEVER_SHOW.ordinal() && captureCount >= STEP1_MAX_IMAGE_COUNT)
                        || (showStep == STEP.SHOW_ONE_TIME.ordinal() && captureCount
                        >= STEP2_MAX_IMAGE_COUNT)) {
                    mShowTutorial = true;
                    if (Util.DEBUG) {
                        Log.d(TAG, "will show tutorial");
                    }
                } else {
                    // Below the threshold, the incremented count is written back to settings for
                    // the next capture.
                    SettingsManager.set(SettingsManager.FIRST_NO_LEVELER_CAPTURE_IMAGE_COUNT,
                            captureCount);
                    if (Util.DEBUG) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("step: ");
                        buf.append(showStep);
                        buf.append(", capture count:");
                        buf.append(captureCount);
                        buf.append(", angle: ");
                        buf.append(deviation);
                        Log.d(TAG, buf.toString());
                    }
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "ignore this capture count, angle is " + deviation);
                }
            }
        }
    }

    /**
     * Samples at the game sensor rate; stateChanged and hideTutorial enable and disable it.
     */
    private final OrientationEventListener mLevelerOrientation =
            new OrientationEventListener(CameraApp.getInstance().getBaseContext(),
                    SensorManager.SENSOR_DELAY_GAME) {
        @Override
        public void onOrientationChanged(int orientation) {
            // OrientationEventListener reports 0–359 degrees, or ORIENTATION_UNKNOWN when the
            // angle cannot be determined; only real changes reach the texture.
            if (orientation != ORIENTATION_UNKNOWN
                    && orientation != mLevelOrientation) {
                mLevelOrientation = orientation;

                mTexture.setLevelOrientation(mLevelOrientation);
            }
        }
    };

    private final MultiShotStateMachine.MultiShotStateAdapter mMultiShotAdapter =
            new MultiShotStateMachine.MultiShotStateAdapter() {
                @Override
                public void onCaptureCompleted(int captureId) {
                    updateCaptureCount();
                }
            };
}
