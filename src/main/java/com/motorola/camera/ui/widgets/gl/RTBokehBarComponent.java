/*
 * Draws and drives a bar of portrait options over the camera preview: one item per real-time bokeh
 * level that Mcf reports for the back camera sensor (or else the front one), plus a final
 * relighting item. Picking a level stores it in SettingsManager, while picking the relighting item
 * dispatches a SWITCH_MODE trigger and posts a light-show notification. Camera FSM state changes
 * show, hide, dim and enable the bar, and Notifier relighting events run its slide animations on
 * mHandler. When bokeh runs in the HAL, face detection results feed the largest face's centre, or
 * the sensor centre, to McfRoiManager as the bokeh region of interest.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcfmanagers.McfRoiManager;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.BokehTexture;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.PortraitItemTexture;
import com.motorola.camera.ui.widgets.gl.textures.PortraitTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Notifier listeners are added in loadTextures and removed in unloadTextures; the face-detection
 * listener is added when the camera-open state exits and removed at teardown, and only when bokeh
 * runs in the HAL.
 */
public class RTBokehBarComponent extends iGlComponent implements
        Notifier.Listener, FaceDetectStateMachine.FaceDetectionListener {
    private static final String TAG = RTBokehBarComponent.class.getSimpleName();

    /**
     * Multiplied by the surface density in updateRTBokehTextureLayout to get pixels, then used on
     * both sides of the bar and as the gap above the modes slider.
     */
    private static final float PADDING = 20; // in dp

    // Minimum level required to enable real time bokeh
    private static final int REALTIME_BOKEH_MIN_LEVEL = 1;

    /**
     * Compared against a squared pixel distance, so 7200 means the new point must move more than
     * about 84.9 px (the square root of 7200) before the ROI changes.
     */
    private static final int BOKEH_ROI_THRESHOLD = 60 * 60 * 2;

    private BokehTexture mRTBokehTexture;
    /**
     * Set by loadTextures and by camera init or switch mode changes, and cleared on the next
     * depth-mode idle or on app closing; while it or mCameraChange is set, the collision policy
     * only records mClickEnable.
     */
    private boolean mInitOrSwitch = false;
    /**
     * Set for MODE_SWITCH and MONO_SWITCH use cases, with the same effect on clickability as
     * mInitOrSwitch.
     */
    private boolean mCameraChange = false;
    /**
     * Last clickability the collision policy asked for, applied to the texture when idle is
     * entered.
     */
    private boolean mClickEnable = false;
    /**
     * Set when relighting is picked or the show animation starts; the next depth-mode idle clears
     * it instead of running the fade-in.
     */
    private boolean mAnimationStarted;
    /**
     * Value string of the relighting item, one above the highest bokeh level: a maximum of 5 gives
     * 6.
     */
    private int mRelightingIndex;

    /**
     * Every item value comes from String.valueOf of an int in initRTBokeh, so parseInt yields a
     * level from 1 to the maximum, or mRelightingIndex.
     */
    private PortraitTexture.OnSelectedCallback mSelectedCallback = (index, value) -> {
        if (Util.DEBUG) Log.d(TAG, "onSelect " + index + " value:" + value);
        int level = Integer.parseInt(value);
        // The relighting item switches to depth photo mode with relighting extras instead of
        // storing a level.
        if (level == mRelightingIndex) {
            Bundle extras = new Bundle();
            extras.putSerializable("SWITCH_CASE", Constants.SwitchCase.NORMAL_CASE);
            extras.putSerializable("USE_CASE", Constants.UseCase.MODE_SWITCH);
            extras.putInt("MODE", SettingsManager.MODE_PHOTO_DEPTH);
            extras.putBoolean("PORTRAIT_RELIGHTING", true);
            extras.putInt("RELIGHTING_PORTRAIT_SELECTED", 2);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.SWITCH_MODE, extras));
            Notifier.getInstance().postNotify(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, 6);
            // Tells the next depth-mode idle to skip its fade-in.
            mAnimationStarted = true;
        } else {
            // Any other item becomes the stored bokeh level.
            SettingsManager.set(SettingsManager.RTBOKEH_LEVEL, level);
        }
    };

    public RTBokehBarComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // Collisions fade the whole bar through setAlpha and toggle whether it accepts clicks.
        FadeCollisionPolicy policy = new FadeCollisionPolicy() {
            @Override
            protected void applyAlpha(float alpha) {
                RTBokehBarComponent.this.setAlpha(alpha);
            }

            @Override
            protected Texture getTexture() {
                return mRTBokehTexture;
            }

            @Override
            protected void setClickEnable(boolean enable) {
                mClickEnable = enable;
                // During init, switch or mode change the request is only stored; stateChanged
                // applies it on idle.
                if (mInitOrSwitch || mCameraChange) {
                    return;
                }
                mRTBokehTexture.setClickable(mClickEnable);
            }
        };
        // The texture is created once per component; loadTextures supplies its items each time.
        mRTBokehTexture = new BokehTexture(mRenderer, this, mSelectedCallback);
        setCollisionPolicy(policy);
    }

    /**
     * Gets the current RT Bokeh ratio based on the settings.
     */
    public static float getRatio() {
        // States 2 and 3 force a ratio of 0; otherwise the stored level is returned as a float, so
        // level 4 with state 0 gives 4.0.
        int level = SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue();
        int value = SettingsManager.get(SettingsManager.RTBOKEH_STATES).getValue();

        if (value == 3
                || value == 2) {
            level = 0;
        }
        return level;
    }

    @Override
    protected boolean loadTextures() {
        // Resets the flags so clickability waits for idle. The data passed on may be null when
        // initRTBokeh finds the feature unsupported.
        mInitOrSwitch = true;
        mClickEnable = true;
        mAnimationStarted = false;
        mRTBokehTexture.setData(initRTBokeh());
        mRTBokehTexture.loadTexture();
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW, this);
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW, this);
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, this);
        return true;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void unloadTextures() {
        // Skips the unload and the listener removal when textures were never initialized.
        if (!isTexInitialized()) {
            return;
        }
        mRTBokehTexture.unloadTexture();
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, this);
    }

    @Override
    public boolean onPreDraw(float[] projection, float[] offset,float[] transform) {
        // Returns false while the bar is hidden, and pre-draw work runs only when it is visible.
        if (mRTBokehTexture.mVisible) {
            mRTBokehTexture.onPreDraw(projection, transform);
        }
        return mRTBokehTexture.mVisible;
    }

    @Override
    public void onDraw(float[] projection, float[] offset, float[] transform) {
        mRTBokehTexture.draw(projection, transform);
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        // After the orientation changes, the touch-to-expose component rechecks its collision; the
        // cast relies on the component at TOUCH_TO_EXPOSE being a TouchRoiComponent.
        mRTBokehTexture.setDisplayOrientation(orientation);
        ((TouchRoiComponent)mTextureManager.getComponent(DrawOrder.TOUCH_TO_EXPOSE))
                .checkCollision();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isTexInitialized()) {
            return false;
        }
        return mRTBokehTexture.onUiEvent(event);
    }

    @Override
    public void onSurfaceChanged(PreviewSize size, PreviewSize streamSize) {
        // The layout depends only on the view size and density, so it is recomputed on every
        // surface change.
        updateLayout();
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object object) {
        if (Util.DEBUG)
            Log.d(TAG, "onUpdate type:" + type + " bundle:" + object
                    + " mAnimationStarted:" + mAnimationStarted);
        // Light-show and single-portrait events slide the bar out and RT-portrait events slide it
        // in, both posted to mHandler so the animations start on its thread.
        if (type == Notifier.TYPE.RELIGHTING_LIGHT_SHOW
                || type == Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW) {
            mHandler.post(() -> {
                doTranslateHideAnimation();
            });
        } else if (type == Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW) {
            mHandler.post(() -> {
                doTranslateShowAnimation();
            });
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
            .add(StateHelper.getIdleKeys())
            .add(StateHelper.getAppClosingKeys())
            .add(ErrorState.ERROR_KEY,
                GalleryStates.GALLERY_OPENING_KEY,
                CameraModeSwitch.MODE_SHOW_UI_KEY,
                CameraModeSwitch.MODE_CHANGE_KEY,
                CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                CameraModeSwitch.MODE_TEARDOWN_KEY,
                DebugUiState.DEBUG_UI_KEY,
                PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                SettingsStates.SETTINGS_OPEN_KEY,
                MultiShotStates.MULTI_SHOT_KEY,
                SingleShotStates.SINGLE_SHOT_KEY,
                SingleShotStates.SS_CAPTURE_TIMER_KEY)
            .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // Entering idle in depth mode fades the bar in unless a relighting animation set
        // mAnimationStarted, then applies the deferred clickability and clears both switch flags.
        if (StateHelper.isEnteringIdle(change) && SettingsHelper.isDepthSelected()) {
            if (mAnimationStarted) {
                mAnimationStarted = false;
            } else {
                doFadeAnimation(true);
            }
            mRTBokehTexture.setClickable(mClickEnable);
            mInitOrSwitch = false;
            mCameraChange = false;
        } else if (change.isEntering(ErrorState.ERROR_KEY)
                || change.isEntering(DebugUiState.DEBUG_UI_KEY)
                || change.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || change.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || change.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || change.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || change.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || change.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || change.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // hide until we're idle again
            hideRTBokeh();
        } else if (change.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (SettingsHelper.isDepthSelected()) {
                // During a single shot the bar is dimmed to 0.4 with clicks disabled, and the
                // current level is saved in the SINGLE_SHOT bundle under LEVEL_SETTINGS.
                applyAlpha(true);
                change.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).putInt(
                    "LEVEL_SETTINGS",
                    SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue());
            }
        } else if (change.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (SettingsHelper.isDepthSelected()) {
                // Restores full alpha only; clicks come back when idle is entered.
                applyAlpha(false);
            }
        } else if (change.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            // The MODE bundle's USE_CASE decides which switch flag is set.
            Constants.UseCase useCase = (Constants.UseCase)change.getContext().getBundle(
                FsmContext.BundleType.MODE).getSerializable("USE_CASE");
            mInitOrSwitch = CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.CAMERA_INIT,
                    Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH);
            mCameraChange = CameraModeSwitch.isUseCaseAny(useCase,
                    Constants.UseCase.MODE_SWITCH,
                    Constants.UseCase.MONO_SWITCH);
            // A camera switch drops any pending animation flag, so the next idle fades the bar in.
            if (useCase == Constants.UseCase.CAMERA_SWITCH) {
                mAnimationStarted = false;
            }
            // The bar stays visible only for switches that carry PORTRAIT_RELIGHTING, as the
            // relighting pick in mSelectedCallback does.
            if (!change.getContext().getBundle(FsmContext.BundleType.MODE)
                    .getBoolean("PORTRAIT_RELIGHTING")) {
                hideRTBokeh();
            }
            if (mRTBokehTexture != null) {
                mRTBokehTexture.setClickable(false);
            }
        } else if (change.isExiting(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)) {
            // After each camera open the bokeh states go to 0 and the ROI is cleared; with HAL
            // bokeh, updateMcfRoi then sends the sensor centre.
            SettingsManager.set(SettingsManager.RTBOKEH_STATES, 0);
            SettingsManager.set(SettingsManager.RTBOKEH_ROI, null);
            if (SettingsHelper.isRTBokehInHal()) {
                updateMcfRoi();
            }
            registerSubFsmListeners(change.getContext(), true);
        } else if (change.isEntering(CameraModeSwitch.MODE_TEARDOWN_KEY)) {
            registerSubFsmListeners(change.getContext(), false);
        } else if (StateHelper.isEnteringAppClosing(change)) {
            // App closing hides and clears the texture and resets every flag, so the next load
            // starts fresh.
            hideRTBokeh();
            mAnimationStarted = false;
            mRTBokehTexture.clear();
            mInitOrSwitch = false;
            mCameraChange = false;
        }
    }

    /**
     * Init RTBokeh.
     */
    private List<PortraitItemTexture> initRTBokeh() {
        // Returns null when either feature is unsupported or neither the back nor the front sensor
        // reports a maximum of at least 1.
        if (Util.DEBUG) Log.d(TAG, "initRTBokeh srart");
        List<PortraitItemTexture> portraitItemTextures = null;
        if (!SettingsHelper.isRTCameraBokehSupportedOnDevice() ||
                !SettingsHelper.isRelightingSupportedOnDevice()) {
            Log.e(TAG, "Relighting feature/RT Bokeh feature not supported on device");
            return portraitItemTextures;
        }
        portraitItemTextures = new ArrayList<>();
        int[] bokehLevels = null;
        String logicalCameraSensor = SettingsManager
                .getCameraSensorName(SettingsManager.getBackCamera());
        bokehLevels = Mcf.getCapabilities(logicalCameraSensor, Mcf.REALTIME_BOKEH_MAX_LEVELS);
        if ((bokehLevels == null) || (bokehLevels[0] < REALTIME_BOKEH_MIN_LEVEL)) {
            Log.e(TAG, "Error getting Bokeh max level for " + logicalCameraSensor);
            logicalCameraSensor = SettingsManager
                    .getCameraSensorName(SettingsManager.getFrontCamera());
            bokehLevels = Mcf.getCapabilities(
                    logicalCameraSensor, Mcf.REALTIME_BOKEH_MAX_LEVELS);
            if ((bokehLevels == null) || (bokehLevels[0] < REALTIME_BOKEH_MIN_LEVEL)) {
                Log.e(TAG, "failed to get REALTIME_BOKEH_MAX_LEVELS");
                return null;
            }
        }

        try {
            if (Util.DEBUG) Log.d(TAG, "max level:" + bokehLevels[0]);

            int bokehLevel = SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue();
            PortraitItemTexture itemTexture;
            // One item per level from 1 up to the maximum, with the stored level preselected; a
            // maximum of 3 and level 2 give items 1, 2, 3 with 2 selected, then a relighting item
            // valued 4.
            for (int i = REALTIME_BOKEH_MIN_LEVEL; i <= bokehLevels[0]; i++) {
                itemTexture = new PortraitItemTexture(mRenderer,
                        RelightingUtil.getBokehSprite(i),
                        RelightingUtil.getBokehSelectedSprite(i),
                        -1, 34,
                        String.valueOf(i), i == bokehLevel, false);
                portraitItemTextures.add(itemTexture);
            }
            mRelightingIndex = bokehLevels[0] + 1;
            String relightingStyle = (String) SettingsManager.get(
                    SettingsManager.RELIGHTING_LIGHT_TYPE).getValue();
            itemTexture = new PortraitItemTexture(mRenderer,
                    RelightingUtil.getRelightingSprite(relightingStyle),
                    RelightingUtil.getRelightingSelectedSprite(relightingStyle),
                    33, 34,
                    String.valueOf(mRelightingIndex), false, true);
            portraitItemTextures.add(itemTexture);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error getting Bokeh levels", e);
        }
        if (Util.DEBUG) Log.d(TAG, "initRTBokeh end");

        return portraitItemTextures;
    }

    private void updateLayout() {
        if (!isTexInitialized()) {
            return;
        }
        // Places the bar just above the top of the modes slider.
        updateRTBokehTextureLayout(ModesSliderTexture.getTopYPosition(mRenderer.getSurfaceDensity(),
                                    mViewSize.height));
    }

    /**
     * With density 3 and a 1080 px view, padding is 60 px and the width is 960 px; the bar's
     * centre sits at bottomY + height/2 + 60.
     */
    private void updateRTBokehTextureLayout(float bottomY) {
        float padding = mRenderer.getSurfaceDensity() * PADDING;
        float width = mViewSize.width - (padding * 2);
        float height = mRTBokehTexture.getHeight();
        mRTBokehTexture.setLayoutBounds(new LayoutBounds((int)width, (int)(height)));
        mRTBokehTexture.setDisplayOrientation(mOrientation);
        mRTBokehTexture.setPostTranslation(0, bottomY + height/2 + padding, 0);
    }

    /**
     * Hide RTBokeh.
     */
    private void hideRTBokeh() {
        // Just hide the RTBokeh texture
        mRTBokehTexture.setVisibility(false);
    }

    private void setAlpha(float alpha) {
        mRTBokehTexture.setAlpha(alpha);
    }

    /**
     * Apply the current alpha to the textures all at once.
     *
     * @param attenuated
     *            whether or not the alpha should be attenuated
     */
    public synchronized void applyAlpha(boolean attenuated) {
        // Dimming to 0.4 also disables clicks, but restoring 1.0 does not re-enable them.
        setAlpha(attenuated ? 0.4F : 1.0F);
        if (attenuated) {
            mRTBokehTexture.setClickable(false);
        }
    }

    private void doTranslateShowAnimation() {
           // Marks the animation so the next idle does not also fade the bar in.
           mAnimationStarted = true;
           long duration = (long)SettingsManager.get(
                    SettingsManager.RELIGHTING_ANIMATION_DURATION).getValue();
           mRTBokehTexture.doTranslateShowAnimation(duration, 6);
    }

    private void doTranslateHideAnimation() {
        // Only a visible bar slides out.
        if (!mRTBokehTexture.mVisible) return;
        long duration = (long)SettingsManager.get(
                SettingsManager.RELIGHTING_ANIMATION_DURATION).getValue();
        mRTBokehTexture.doTranslateHideAnimation(duration);
    }

    private void doFadeAnimation(boolean show) {
        // The fade needs both runtime features, and it does nothing when the bar already has the
        // requested visibility.
        if (!SettingsHelper.isRelightingSupported() || !SettingsHelper.isRTBokehSupported()) {
            Log.e(TAG, "RTBokeh/Relighting feature not supported on this device");
            return;
        }
        if (mRTBokehTexture.mVisible == show) {
            return;
        }
        mRTBokehTexture.doFadeAnimation(show,
                6);
    }

    private void registerSubFsmListeners(FsmContext context, boolean register) {
        // Face detection drives the ROI only when bokeh runs in the HAL, so the listener is not
        // touched otherwise.
        if (!SettingsHelper.isRTBokehInHal()) {
            return;
        }
        FaceDetectStateMachine fsm =
                (FaceDetectStateMachine)context.getSubStateMachine(
                FsmContext.SubStateMachineType.FACE_DETECT);
        if (register) {
            fsm.addStateListener(this);
        } else {
            fsm.removeStateListener(this);
        }
    }

    /**
     * Dispatches the event only when bokeh runs in the HAL.
     */
    private synchronized void dispatchIfRTBokehInHal(Trigger.Event evt) {
        if (!SettingsHelper.isRTBokehInHal()) {
            return;
        }
        mRenderer.dispatchEvent(new Trigger(evt));
    }

    /**
     * Stores the new point and pushes it to Mcf only when shouldSetBokehRoi allows it, and returns
     * whether that happened. A null point always passes, which clears the ROI so updateMcfRoi
     * falls back to the sensor centre.
     */
    private synchronized boolean updateBokehRoi(Point pt) {
        Point prevPt = SettingsManager.get(SettingsManager.RTBOKEH_ROI).getValue();
        if (!shouldSetBokehRoi(prevPt, pt)) {
            return false;
        }
        SettingsManager.set(SettingsManager.RTBOKEH_ROI, pt);
        updateMcfRoi();
        return true;
    }

    /**
     * With no stored ROI the centre of the active array is used, so a 4000x3000 array gives (2000,
     * 1500); the current thread time serves as the ROI timestamp.
     */
    private synchronized void updateMcfRoi() {
        Point pt = SettingsManager.get(SettingsManager.RTBOKEH_ROI).getValue();
        if (pt == null) {
            Rect r = SettingsManager
                    .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            McfRoiManager.addRoi(
                    SystemClock.currentThreadTimeMillis(), r.width() / 2, r.height() / 2);
            return;
        }
        McfRoiManager.addRoi(SystemClock.currentThreadTimeMillis(), pt.x, pt.y);
    }

    /**
     * Check whether the new pt is far enough from the previous pt for us to change the ROI.
     */
    private static boolean shouldSetBokehRoi(Point prev, Point curr) {
        // A null on either side always counts as a change. Otherwise, for example, prev (100,100)
        // and curr (160,150) give 3600 + 2500 = 6100, which is not above 7200, so the ROI stays.
        if (prev == null || curr == null) {
            return true;
        }
        Point diff = new Point(curr.x - prev.x, curr.y - prev.y);
        int distance2 = diff.x * diff.x + diff.y * diff.y;
        return distance2 > BOKEH_ROI_THRESHOLD;
    }

    @Override
    public synchronized void onFaceDetected(Face[] faces) {
        // When DTFE is on, face results are ignored.
        if (SettingsManager.get(SettingsManager.DTFE).getValue()) {
            return;
        }

        Rect faceRect = null;
        Point point = null;
        if (faces != null) {
            int maxArea = 0;
            // The face with the largest bounds area wins, and a tie keeps the earlier face; no
            // faces leaves the point null.
            for (Face face : faces) {
                Rect bounds = face.getBounds();
                int area = bounds.width() * bounds.height();
                if (area > maxArea) {
                    faceRect = bounds;
                    maxArea = area;
                }
            }
        }
        if (faceRect != null) {
            point = new Point(faceRect.centerX(), faceRect.centerY());
        }
        // BOKEH_UPDATE is dispatched only when the ROI actually changed.
        if (updateBokehRoi(point)) {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.BOKEH_UPDATE));
        }
    }

}
