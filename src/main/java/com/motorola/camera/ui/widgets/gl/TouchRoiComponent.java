/*
 * Draws a touch-to-focus indicator, an exposure slider on the right edge and multi-focus dots over
 * the camera preview. It turns touches into Trigger events for the camera state machine, and turns
 * state-machine changes back into the indicator's visibility, color, lock lines and position.
 * onUiEvent records where a gesture started and watches for drags and pinches, then hands events
 * to the RoiTexture first and the EdgeSliderTexture second. Their callbacks build Bundles and
 * dispatch triggers, and stateChanged reads the ROI bundle back to move or reset the indicator.
 * LensFadeRoiBehavior runs a main-looper Handler that schedules indicator fades and periodic focus
 * retriggers from autofocus-movement callbacks. loadTextures must run before the other methods,
 * most of which check isTexInitialized; the shared flags are guarded by this object's monitor.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.AFRoi;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.CarouselStates;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.ExposureStates;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.RoiStates;
import com.motorola.camera.fsm.camera.states.SceneDetectionStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.runnables.StoreRoiBundleRunnable;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.MultiFocusStateMachine;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.collision.CollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.MultiRoiTexture;
import com.motorola.camera.ui.widgets.gl.textures.RoiTexture;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Touch Region of Interest
 * Handles single tap, long-press and click-and-drag
 */

public class TouchRoiComponent extends iGlComponent
        implements RoiTexture.RoiCallback, Notifier.Listener,
        FaceUiComponent.TouchRoiFaceCallback, EdgeSliderTexture.SliderCallback {

    private static final String TAG = "TouchRoiComponent";

    // Threshold for drag
    private static final float DRAG_THRESHOLD = 20.0f;
    /**
     * Alpha restored on the ROI texture after drags, updates and resets, so a faded indicator
     * becomes fully opaque again.
     */
    private static final float FULL_ALPHA = 1.0f;

    /**
     * UI modes handled by updateUIState; each one decides the lock lines, whether the ROI counts
     * as active and whether the exposure slider shows.
     */
    protected enum LockState {
        TAP_AND_DRAG,
        LONG_PRESS_LOCK_OR_UNLOCK,
        TAP_UNLOCK,
        TAP_UNLOCK_RESET,
        FOCUS_KEY_LOCK,
        FOCUS_KEY_UNLOCK
    }

    //Boolean flag to indicate when the lens has stopped autofocusing.
    //mActiveAreas to indicate that the metering/focus areas have changed
    private boolean mActiveFocus;
    /**
     * Set to false while a drag or exposure change is in progress and after a reset; updateColor
     * treats false as "lens moving", so the indicator keeps the moving color until this is set
     * back to true.
     */
    private boolean mActiveAreas;

    //Common flag to indicate whether TTFE is supported and enabled
    private boolean mTtfeEnabled;

    //Common variables to determine whether to draw the touch focus graphics
    private boolean mEnableDraw;

    /**
     * Set through facesDetected. While true, isDrawEnabled returns false, and face beauty at level
     * 2 blocks ROI touches.
     */
    private boolean mFacesDetected;

    /**
     * Cached from SettingsHelper in loadTextures and again on every resetRoiIndicator; updateColor
     * combines it with mActiveFocus.
     */
    private boolean mCafSupported;
    /**
     * Set to true when the first-time show timeout fires and cleared by every cancel of the lens
     * behavior; toString reports it.
     */
    private boolean mCafTimeout;

    /**
     * Becomes true at the end of loadTextures; the close-camera and wait-loading branch of
     * stateChanged checks it before touching the slider and dots, because those events can arrive
     * before the textures exist.
     */
    private boolean mLoaded = false;
    /**
     * Created in loadTextures. The autofocus-moving callback and most branches of stateChanged go
     * through it to schedule indicator fades and retriggers.
     */
    private LensMovementBehavior mLensMovementBehavior;
    /**
     * Advanced once per frame in onPreDraw with the current preview matrix.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * This component's own record of whether a tap-set ROI is active, kept apart from
     * mRoiTex.isRoiActive(). Only the TAP_AND_DRAG case sets it to true, and resetRoiIndicator
     * sets it to false; it decides slider visibility and whether ACTION_MOVE goes only to the
     * slider.
     */
    private boolean mRoiActive;

    /**
     * Right-edge slider built by buildExposureSlider. This component is its SliderCallback, so
     * dragUpdate and touchUp receive its values.
     */
    private EdgeSliderTexture mExposureSliderTexture;
    //Flag to indicate whether exposure compensation is supported
    private boolean mSupportsExposureComp;

    /**
     * Indicator texture. It is built with this component as both of its callback arguments, so
     * taps, drags and position updates come back to this class.
     */
    private RoiTexture mRoiTex;
    /**
     * Multi-focus dots. onDraw draws them instead of the ROI and slider when multi focus is
     * allowed and no ROI is active.
     */
    private MultiRoiTexture mMultiRoiTex;
    /**
     * Recomputed in every onDraw and cleared in onPreDraw when drawing is disabled; while true,
     * isRoiTexUiEvent keeps touches away from the ROI texture.
     */
    private boolean mShowMultiFocusDots;
    /**
     * Set through checkPassiveCollision and ANDed with mEnableDraw when the idle indicator's
     * visibility is set; loadTextures starts it at true.
     */
    private boolean mPassiveDraw;

    /**
     * Result cached by getTouchBoundaryRect, together with the adjusted preview rect below; it is
     * recomputed only when that rect changes.
     */
    private RectWrapper mCachedBoundaryRect;
    private Rect mCachedPreviewRect;

    /**
     * Last ROI location in touch coordinates; the retrigger timer resends it. It is null after a
     * reset or when the ROI target is missing, and null stops the retrigger sends.
     */
    private PointF mTouchArea;
    /**
     * Raw view coordinates of the last ACTION_DOWN. The slider's custom tap and long-press
     * handlers use it to decide whether the gesture began inside the ROI rect.
     */
    private PointF mOnDownOrigin;
    /**
     * Set to true once a move strays more than DRAG_THRESHOLD from the down point on either axis;
     * it suppresses taps, long presses and retrigger sends until the next down or handled up.
     */
    private boolean mDragging;
    /**
     * True between the down and the up of a single-pointer gesture. A second pointer clears it, so
     * the rest of that gesture skips the drag detection and long-press handling.
     */
    private boolean mOnDownHandled;

    /**
     * Set while focus is locked by the focus key
     */
    private boolean mFocusKeyLock;
    /**
     * Set as soon as more than one pointer is seen; cleared on the next down or on a handled up.
     */
    private boolean mPinch;

    /**
     * Recomputed at the start of each onUiEvent; while true, the ROI texture receives no touches.
     */
    private boolean mFaceBeautyEnabled;

    /**
     * Interface for updating state when the location of the
     * ROI texture is manipulated.
     */
    public interface RoiLocationCallback {
        /**
         * @param loc the location of the focus indicator in preview space
         *            (Pixels relative to center of preview)
         *            The center of the screen is (0.0f, 0.0f).
         */
        void updateLocation(PointF loc);
    }

    /**
     * Implementation of multi-focus callback
     */
    private MultiFocusStateMachine.MultiFocusListener mMultiFocusListener =
            new MultiFocusStateMachine.MultiFocusListener() {
                @Override
                public void onAfRoiInfoUpdate(AFRoi afRoi) {
                    // Callbacks from the sub-state machine can arrive before loadTextures has
                    // created the textures, so they are dropped until then.
                    if (!isTexInitialized()) {
                        return;
                    }
                    //Only pass callbacks if afRoi is of type 0 and has data
                    if (afRoi.getType() == 0 && !afRoi.isEmptyData()) {
                        // The dots are updated first and then faded in, so they show the new
                        // positions as they appear.
                        mMultiRoiTex.updateDots(afRoi);
                        mMultiRoiTex.animateShowDots(true);
                    }
                }
            };

    /**
     * Implementation of CAF moving callback
     */
    private AutoFocusStateMachine.AutoFocusStateListener mAutoFocusStateListener =
            new AutoFocusStateMachine.AutoFocusMovingCallback() {
                @Override
                public void onAutoFocusMoving(boolean moving) {
                    // Forwards to the lens behavior, which posts a message to the main-looper
                    // handler, so mActiveFocus changes on the main thread and not on the caller's
                    // thread.
                    mLensMovementBehavior.onLensMovement(moving);
                }
            };

    private SettingChangeListener mBeautyChangeListener = new SettingChangeListener() {
        @Override
        public void onChange(Setting mode) {
            // Any face-beauty change drops an active ROI; dispatchReset does nothing when no ROI
            // is active.
            dispatchReset();
        }
    };

    /**
     * Installed only when back switch is supported. It reports a collision when another
     * component's rect intersects the ROI indicator's rect.
     */
    private CollisionPolicy mCollisionPolicy = new CollisionPolicy() {
        @Override
        public boolean onCollisionCheck(iGlComponent component, RectWrapper rect) {
            return RectWrapper.intersects(mRoiTex.getRect(), rect);
        }

        @Override
        public void clearCollision() {
            //nothing to do for now.
        }

        @Override
        public boolean isClickEnabled() {
            //colliding with shutter is ok. TouchRoiComponent must be able to
            //handle back-to-back triggers to support touch to capture
            return true;
        }
    };

    /**
     * Only passes the managers up; no texture exists until loadTextures runs.
     */
    public TouchRoiComponent(iTextureManager pTextureManager, iRenderer pRenderer) {
        super(pTextureManager, pRenderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // The slider is built first because setExposureSliderVisibility, which is called here and
        // inside updateTteEnabledStatus, dereferences it.
        mExposureSliderTexture = buildExposureSlider();
        mExposureSliderTexture.setDisplayOrientation(mOrientation);
        mExposureSliderTexture.loadTexture();
        // Hidden until an ROI becomes active.
        setExposureSliderVisibility(false);

        // The RoiTexture must exist before setDefaultTouchRect and before the listener
        // registrations below can reach it.
        mRoiTex = new RoiTexture(mRenderer, this, this);
        mMultiRoiTex = new MultiRoiTexture(mRenderer, this, MultiRoiTexture.Style.RECT_AREA);
        // The lens behavior's handler is bound to the main looper when it is created.
        mLensMovementBehavior = new LensFadeRoiBehavior();
        if (SettingsHelper.isBackSwitchSupported()) {
            setCollisionPolicy(mCollisionPolicy);
        }

        mRoiTex.loadTexture();
        mRoiTex.setDisplayOrientation(mOrientation);
        mRoiTex.setPreRotation(mOrientation, 0, 0, 1.0f);
        mRoiTex.setRoiActive(false);
        // Places the ROI rect at the default touch position, using the renderer's vertical offset
        // for previews that are not widescreen.
        setDefaultTouchRect();
        mRoiActive = false;

        mMultiRoiTex.loadTexture();
        mMultiRoiTex.setDisplayOrientation(mOrientation);
        mMultiRoiTex.setPreRotation(mOrientation, 0, 0, 1.0f);

        mCafSupported = isCafSupported();

        // Computes mTtfeEnabled and mSupportsExposureComp and re-applies slider visibility, which
        // stays off here because mRoiActive is false.
        updateTteEnabledStatus();

        mActiveAreas = false;
        mCafTimeout = false;
        // Starts true so the idle indicator can show as soon as drawing is enabled.
        mPassiveDraw = true;

        // FACE_MOVE moves the indicator onto a face and FOCUS reports whether the lens is in
        // focus; both arrive in onUpdate.
        Notifier.getInstance().addListener(Notifier.TYPE.FACE_MOVE, this);
        Notifier.getInstance().addListener(Notifier.TYPE.FOCUS, this);

        SettingsManager.registerChangeListener(SettingsManager.FACE_BEAUTY, mBeautyChangeListener);

        // Set last, so every texture and listener exists before the state-machine handlers rely on
        // it.
        mLoaded = true;
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Listeners are removed before the initialization check, so they are dropped even when the
        // textures never loaded.
        Notifier.getInstance().removeListener(Notifier.TYPE.FACE_MOVE, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.FOCUS, this);

        SettingsManager.unregisterChangeListener(SettingsManager.FACE_BEAUTY, mBeautyChangeListener);

        // Without loaded textures there is nothing to free.
        if (!isTexInitialized()) {
            return;
        }
        mRoiTex.unloadTexture();
        mMultiRoiTex.unloadTexture();
        mExposureSliderTexture.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] previewMatrix, float[] cropMatrix, float[] clearMatrix) {
        // All three textures advance every frame, even the ones onDraw will skip, so their
        // animations stay in step.
        mAnimationTracker.animationUpdate(previewMatrix);
        mExposureSliderTexture.onPreDraw(previewMatrix, clearMatrix);
        mRoiTex.onPreDraw(previewMatrix, clearMatrix);
        mMultiRoiTex.onPreDraw(previewMatrix, clearMatrix);

        // The result tells the renderer whether to call onDraw this frame.
        boolean enable = isDrawEnabled();

        if (enable != true) {
            // Clearing the dots flag when drawing is off keeps isRoiTexUiEvent from treating dots
            // that were drawn earlier as still visible.
            mShowMultiFocusDots = false;
        }

        return enable;
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize videoSize) {
        if (!isTexInitialized()){
            return;
        }
        // Only the ROI texture follows preview size changes here.
        mRoiTex.updateScreenSize(previewSize);
    }

    @Override
    public synchronized void onDraw(float[] previewMatrix, float[] cropMatrix, float[] clearMatrix) {
        // Recomputed every frame from the multi-focus check and the texture's live ROI state.
        mShowMultiFocusDots = MultiFocusStateMachine.isMultiFocusAllowed() && !mRoiTex.isRoiActive();

        // Multi focus should never be enabled when ROI is active
        if (mShowMultiFocusDots) {
            mMultiRoiTex.draw(previewMatrix, clearMatrix);
        } else {
            // The slider is drawn before the ROI, so the ROI indicator ends up on top.
            mExposureSliderTexture.draw(previewMatrix, clearMatrix);
            mRoiTex.draw(previewMatrix, clearMatrix);
        }
    }

    @Override
    public synchronized void onRotate(int orientation) {
        // The base class is notified even when the textures are not yet loaded.
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }

        mRoiTex.setDisplayOrientation(orientation);
        // The ROI animates into its new orientation; the slider is only reoriented.
        mRoiTex.applyRotationAnimation();
        mExposureSliderTexture.setDisplayOrientation(orientation);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // State keys whose changes stateChanged reacts to; the stateChanged branches test these
        // keys, or the idle keys and mode-init checks from StateHelper.
        return new StateKeyCollectionBuilder()
                .add(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                .add(CameraModeSwitch.MODE_SET_REPEATING_KEY)
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                .add(CarouselStates.CAROUSEL_KEY)
                .add(StateHelper.getIdleKeys())
                .add(Zoom.ZOOM_EXIT_KEY)
                .add(Zoom.ZOOM_JUMP_KEY)
                .add(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY)
                .add(RoiStates.ROI_KEY)
                .add(RoiStates.ROI_SINGLE_TAP_SET_KEY)
                .add(RoiStates.ROI_SINGLE_TRIGGER_BY_REGIONS_KEY)
                .add(RoiStates.ROI_LOCK_KEY)
                .add(RoiStates.ROI_LOCK_SET_KEY)
                .add(RoiStates.ROI_DRAG_RESET_IN_PROCESSING_KEY)
                .add(RoiStates.ROI_SINGLE_RESET_IN_PROCESSING_KEY)
                .add(SettingsStates.SETTINGS_CLOSED_KEY)
                .add(VideoStates.VIDEO_PAUSED_KEY)
                .add(VideoStates.VIDEO_CAPTURING_KEY)
                .add(ExposureStates.EXP_COMP_KEY)
                .add(RoiStates.ROI_DRAG_KEY)
                .add(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                .add(SingleShotStates.SS_LOCK_FOCUS_KEY)
                .add(Main.CLOSE_KEY)
                .add(ErrorState.ERROR_KEY)
                .add(SceneDetectionStates.SCENE_UPDATE_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        synchronized (this) {
            // Used only in the first condition below. Because && binds tighter than ||, that
            // clause is (camera init AND exiting MODE_SET_REPEATING), and each of the other tests
            // stands on its own.
            boolean isCameraInit = CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT);

            // The branches form one else-if chain, so each event is handled by the first branch
            // that matches and by no other.
            if (isCameraInit && event.isExiting(CameraModeSwitch.MODE_SET_REPEATING_KEY)
                    || StateHelper.isEnteringIdle(event)
                    || event.isEntering(VideoStates.VIDEO_PAUSED_KEY)
                    || event.isEntering(VideoStates.VIDEO_CAPTURING_KEY)
                    || event.isEntering(RoiStates.ROI_KEY)) {
                synchronized (this) {
                    // Returning here leaves stateChanged entirely, and no later branch runs.
                    if (!isTexInitialized()) {
                        return;
                    }

                    // In pro-family manual focus, a lens still marked as moving is cleared by
                    // feeding a "stopped" movement through the behavior.
                    if (SettingsHelper.isProFamilyMode() && SettingsHelper.isManualFocusEnabled()
                            && mActiveFocus) {
                        mLensMovementBehavior.onLensMovement(false);
                    }

                    // The multi-focus listener is attached only when multi focus is allowed; the
                    // exit branch removes it under the same check.
                    if (MultiFocusStateMachine.isMultiFocusAllowed()) {
                        event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MULTI_FOCUS).
                                addStateListener(mMultiFocusListener);
                    }

                    // The autofocus listener is attached on every entry into these states and
                    // removed in the exit branch below.
                    event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS).
                            addStateListener(mAutoFocusStateListener);
                    updateTteEnabledStatus();

                    // Drawing follows the TTFE flag that was just re-read; the indicator also
                    // needs mPassiveDraw to become visible.
                    mEnableDraw = mTtfeEnabled;
                    mRoiTex.setVisibility(mEnableDraw && mPassiveDraw);
                    mRoiTex.setLensInFocus(true);
                    // The slider needs exposure compensation support, TTFE, and an ROI that is
                    // active or locked.
                    setExposureSliderVisibility(mSupportsExposureComp && mTtfeEnabled && (mRoiTex.isRoiActive() || mRoiTex.isLocked()));
                    // Marking the areas as active lets updateColor drop the moving color unless
                    // CAF reports the lens moving.
                    mActiveAreas = true;
                    updateColor();


                    //When returning to idle, restart any outstanding retrigger
                    // timers if we're in focus phase
                    if (SettingsHelper.isTtf5sRetriggerSupported()) {
                        // An unlocked active ROI gets a fresh 5000 ms retrigger window; an
                        // inactive or locked ROI has its timer canceled.
                        if (!mRoiTex.isRoiActive() || mRoiTex.isLocked()) {
                            mLensMovementBehavior.cancelRetrigger();
                        } else {
                            mLensMovementBehavior.retriggerWhenActive();
                        }
                    }
                }
            } else if (StateHelper.isExitingIdle(event)
                    || event.isExiting(VideoStates.VIDEO_PAUSED_KEY)
                    || event.isExiting(VideoStates.VIDEO_CAPTURING_KEY)
                    || event.isExiting(RoiStates.ROI_KEY)) {

                // Mirrors the listener setup done on entry, so callbacks stop while outside idle,
                // video and ROI states.
                synchronized (this) {
                    //Clean up
                    event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS).
                            removeStateListener(mAutoFocusStateListener);
                    if (MultiFocusStateMachine.isMultiFocusAllowed()) {
                        event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MULTI_FOCUS).
                                removeStateListener(mMultiFocusListener);
                    }
                    // An empty ROI bundle means no ROI is set, so the indicator and slider hide;
                    // otherwise they stay as they were while the other state runs.
                    Bundle roiBundle = event.getContext().getBundle(FsmContext.BundleType.ROI);
                    if (roiBundle.isEmpty()) {
                        mEnableDraw = false;
                        setExposureSliderVisibility(false);
                        mRoiTex.setVisibility(false);
                    }

                    // Retrigger timers must not fire after leaving idle
                    if (SettingsHelper.isTtf5sRetriggerSupported()) {
                        mLensMovementBehavior.cancelRetrigger();
                    }
                }
            } else if (event.isEntering(Main.CLOSE_KEY) || event.isEntering(ErrorState.ERROR_KEY)) {
                synchronized (this) {
                    // A close or error can arrive before loadTextures, when mRoiTex is still null.
                    if (mRoiTex != null) {
                        mRoiTex.cancelTouch();
                    }
                    //Reset settings
                    SettingsManager.set(SettingsManager.ROI,
                            SettingsManager.DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]));
                    SettingsManager.set(SettingsManager.DTFE, false);
                    SettingsManager.set(SettingsManager.ROI_LOCK, false);
                }
            } else if (event.isEntering(Zoom.ZOOM_EXIT_KEY)) {
                synchronized (this) {
                    // Leaving zoom restores the active-areas color.
                    mActiveAreas = true;
                    updateColor();
                }
            } else if (event.isExiting(Zoom.ZOOM_EXIT_KEY) || event.isExiting(Zoom.ZOOM_JUMP_KEY) || event.isExiting(CarouselStates.CAROUSEL_KEY)) {
                // Exiting carousel/zoom/jump mode while ROI is active resets the state
                synchronized (this) {
                    if (mRoiTex.isRoiActive()) {
                        dispatchReset();
                    }
                }
            } else if (StateHelper.isExitingModeInit(event)) {
                // Re-reads capabilities and mode settings once a mode has finished initializing.
                updateTteEnabledStatus();
            } else if (event.isEntering(RoiStates.ROI_SINGLE_TAP_SET_KEY)
                    || event.isReentering(RoiStates.ROI_SINGLE_TAP_SET_KEY)
                    || event.isEntering(RoiStates.ROI_SINGLE_TRIGGER_BY_REGIONS_KEY)
                    || event.isReentering(RoiStates.ROI_SINGLE_TRIGGER_BY_REGIONS_KEY)
                    || event.isEntering(RoiStates.ROI_DRAG_RESET_IN_PROCESSING_KEY)
                    || event.isEntering(RoiStates.ROI_SINGLE_RESET_IN_PROCESSING_KEY)) {
                synchronized (this) {
                    // Carries the values sent in the trigger bundle; for example, onSingleTap sets
                    // ROI_INNER, LOCK_FOCUS_STATE and ENABLE.
                    Bundle roiBundle = event.getContext().getBundle(FsmContext.BundleType.ROI);
                    boolean implicitAf = roiBundle.getBoolean("ROI_INNER");
                    boolean lockFocus = roiBundle.getBoolean("LOCK_FOCUS_STATE");
                    // A missing ENABLE counts as false, which means disable.
                    boolean disableRoi = !roiBundle.getBoolean("ENABLE", false);

                    // This reduces to implicitAf && (disableRoi || lockFocus). Tapping an active
                    // ROI sends ENABLE=false with ROI_INNER=true and lands here; tapping with no
                    // ROI active sends ENABLE=true and, when not locked, goes to the else branch.
                    if (implicitAf && (disableRoi || (!disableRoi && lockFocus))) {
                        //Return early if there are no changes needed
                        if (mRoiTex.isRoiActive() || mRoiTex.isLocked()) {
                            // An active or locked indicator stays visible according to TTFE and
                            // goes back to its default state; the slider test reads mRoiActive
                            // before resetRoiIndicator clears it.
                            mEnableDraw = mTtfeEnabled;
                            setExposureSliderVisibility(mTtfeEnabled && mRoiActive && mSupportsExposureComp);
                            mRoiTex.setVisibility(mTtfeEnabled);
                            resetRoiIndicator();
                        } else {
                            // With nothing active, the fade sequence restarts and processing of
                            // this event ends.
                            mLensMovementBehavior.reset();
                            return;
                        }
                    } else {
                        // Pending fades are dropped before the indicator moves to the new target.
                        mLensMovementBehavior.cancel();
                        handleRoiUpdate(event);
                    }
                }
            } else if (event.isEntering(RoiStates.ROI_LOCK_KEY)) {
                Bundle roiBundle = event.getContext().getBundle(FsmContext.BundleType.ROI);
                boolean lockFocus = roiBundle.getBoolean("LOCK_FOCUS_STATE");
                // Locking shows the indicator and slider and stops every pending fade.
                if (lockFocus) {
                    mEnableDraw = mTtfeEnabled;
                    mLensMovementBehavior.cancel();
                    setExposureSliderVisibility(mTtfeEnabled);
                    mRoiTex.setVisibility(mTtfeEnabled);
                } else if (!mRoiTex.isRoiActive()) {
                    // An unlock with no active ROI restarts the first-time fade sequence.
                    mLensMovementBehavior.reset();
                }
            } else if (event.isExiting(RoiStates.ROI_LOCK_KEY)) {
                synchronized (this) {
                    // After the lock state, the lens counts as settled and the lock lines follow
                    // the ROI_LOCK setting.
                    mActiveFocus = false;
                    updateUIState(LockState.LONG_PRESS_LOCK_OR_UNLOCK);
                }
            } else if (event.isExiting(RoiStates.ROI_LOCK_SET_KEY)) {
                synchronized (this) {
                    mActiveFocus = false;
                    updateUIState(LockState.LONG_PRESS_LOCK_OR_UNLOCK);
                    mLensMovementBehavior.cancel();
                    // Leaving ROI_LOCK_SET also moves the indicator to the target in the ROI
                    // bundle.
                    handleRoiUpdate(event);
                }
            } else if (event.isEntering(SettingsStates.SETTINGS_CLOSED_KEY)) {
                // Asks for the slider without other checks; setExposureSliderVisibility still
                // hides it in pro-family mode.
                setExposureSliderVisibility(true);
                mRoiTex.setAlpha(FULL_ALPHA);
                if (!mRoiTex.isLocked()) {
                    mLensMovementBehavior.reset();
                }
            } else if (event.isExiting(SettingsStates.SETTINGS_CLOSED_KEY)) {
                // On leaving this state, an active ROI whose bottom lies below the current touch
                // boundary is reset.
                checkRoiPosition();
            } else if (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
                // Mode UI and camera-select UI hide the indicator and slider and turn drawing off.
                mEnableDraw = false;
                setExposureSliderVisibility(false);
                mRoiTex.setVisibility(false);
            } else if (event.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY) || event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
                //reset the ROI indicator and exposure slider
                resetRoiIndicator();

                // The stored AE compensation is read after resetRoiIndicator has zeroed the
                // slider, and it puts the slider back on the real value once the textures are
                // loaded.
                int expValue = SettingsManager.get(SettingsManager.AE_COMPENSATION).getValue();
                //Make sure the Exposure value is correct, even when ROI isn't present
                if (mLoaded) {
                    mExposureSliderTexture.setValue(expValue);
                }

                // The dots fade out while the camera closes or finishes loading.
                if (mLoaded && MultiFocusStateMachine.isMultiFocusAllowed()) {
                    mMultiRoiTex.animateShowDots(false);
                }
            } else if (event.isEntering(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY)) {
                // The first-use "tap anywhere" prompt turns the indicator off.
                mEnableDraw = false;
            } else if (event.isEntering(RoiStates.ROI_DRAG_KEY)){
                synchronized (this) {
                    // A drag renders continuously for smooth movement. mActiveAreas=false shows
                    // the moving color during the drag, and pending fades are dropped.
                    mRenderer.requestRenderContinuously(this);
                    mEnableDraw = mTtfeEnabled;
                    mActiveAreas = false;
                    mLensMovementBehavior.cancel();
                    updateColor();
                    setExposureSliderVisibility(mTtfeEnabled);
                    mRoiTex.setVisibility(mTtfeEnabled);
                }
            } else if (event.isEntering(ExposureStates.EXP_COMP_KEY)) {
                synchronized (this) {
                    // Exposure adjustment puts the indicator in the same state as a drag:
                    // continuous rendering, moving color and no fades.
                    mRenderer.requestRenderContinuously(this);
                    mEnableDraw = mTtfeEnabled;
                    mActiveAreas = false;
                    mLensMovementBehavior.cancel();
                    updateColor();
                    setExposureSliderVisibility(mTtfeEnabled);
                    mRoiTex.setVisibility(mTtfeEnabled);
                }
            } else if (event.isExiting(RoiStates.ROI_DRAG_KEY) || event.isExiting(ExposureStates.EXP_COMP_KEY)) {
                synchronized (this) {
                    // Rendering returns to on-demand, and the color goes back to the settled
                    // state.
                    mRenderer.requestRenderWhenDirty(this);
                    mActiveAreas = true;
                    updateColor();
                }
            } else if (event.isExiting(ProWheelStates.PRO_WHEEL_IDLE_KEY)) {
                synchronized (this) {
                    // Leaving the pro wheel syncs the slider with the stored compensation, which
                    // the wheel may have changed.
                    Setting setting = SettingsManager.get(SettingsManager.AE_COMPENSATION);
                    int defValue = (Integer) setting.getValue();
                    mExposureSliderTexture.setValue(defValue);
                }
            } else if (event.isReentering(SingleShotStates.SS_LOCK_FOCUS_KEY) && SettingsHelper.isHasselblad()) {
                // The focus-key lock is handled only when the SettingsHelper device check passes;
                // re-entering the lock state applies it.
                updateUIState(LockState.FOCUS_KEY_LOCK);
            } else if (event.isExiting(SingleShotStates.SS_LOCK_FOCUS_KEY) && SettingsHelper.isHasselblad()) {
                updateUIState(LockState.FOCUS_KEY_UNLOCK);
            } else if (event.isEntering(SceneDetectionStates.SCENE_UPDATE_KEY)) {
                // A scene update drops any active ROI.
                dispatchReset();
            }
        }
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent event) {
        // CLI displays take no touch input for this component.
        if (mRenderer.isCliDisplay()) {
            return false;
        }

        // Recomputed on each event because it depends on the current camera, the mode, the beauty
        // level and the face state.
        updateFaceBeautyEnabled();

        final int shutterButtonMode = SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
        // This local flag is true when CAPTURE_ACTION is 0.
        final boolean isShutterButtonMode = shutterButtonMode == 0;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPinch = false;
            mDragging = false;
            // Raw view coordinates; the drag threshold and the slider's start-point checks compare
            // against them.
            mOnDownOrigin = new PointF(event.getX(), event.getY());
            mOnDownHandled = true;
        } else {
            // A second pointer marks a pinch, ends handling of this gesture and returns false
            // without passing the event to either texture.
            if (event.getPointerCount() > 1) {
                mPinch = true;
                mOnDownHandled = false;
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE
                        && mOnDownHandled) {
                // Example: a down at (100,100) and a move to (115,125) gives dy=25, which is over
                // 20, so the gesture becomes a drag.
                if (Math.abs(mOnDownOrigin.x - event.getX()) > DRAG_THRESHOLD
                    || Math.abs(mOnDownOrigin.y - event.getY()) > DRAG_THRESHOLD) {
                  mDragging = true;
                }

                // When CAPTURE_ACTION is non-zero and no ROI is active, moves go only to the
                // slider and the ROI texture never sees them.
                if (!isShutterButtonMode && !mRoiActive) {
                    return mExposureSliderTexture.onUiEvent(event);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && mOnDownHandled) {
                // A handled up clears the gesture flags before the event is passed to the textures
                // below.
                mPinch = false;
                mDragging = false;
                mOnDownHandled = false;
            }
        }

        // The ROI texture gets the first chance; the slider sees the event only when the ROI path
        // returns false.
        return isRoiTexUiEvent(event) || mExposureSliderTexture.onUiEvent(event);
    }

    /**
     * mRoiTex.onUiEvent is called only when the four flag checks pass. Its result is then ANDed
     * with draw-enabled or long-press, so the texture can process a touch while this method still
     * returns false.
     */
    private boolean isRoiTexUiEvent(MotionEvent event){
        boolean isCurrentSceneAdjustmentStatusEnabled =
                SettingsHelper.isCurrentSceneAdjustmentStatusEnabled();

        // Conditions under which TouchRoiTexture need to handle touch events:
        // 1. Roi is enabled
        // 2. Face beauty is not enabled
        // 3. Scene adjustment status is not enabled
        // 4. Multi Focus dots are not shown
        // 5. Draw is enabled or long press gesture
        return mTtfeEnabled
                && !mFaceBeautyEnabled
                && !isCurrentSceneAdjustmentStatusEnabled
                && !mShowMultiFocusDots
                && mRoiTex.onUiEvent(event) && (isDrawEnabled() || mRoiTex.isLongPress());
    }

    /**
     * Converts the ROI center from centered GL coordinates (y up) to touch coordinates: x +
     * width/2, -(y - height/2). Example: with a 1080x2400 view, center (100,300) becomes
     * (640,900).
     */
    @Override
    public void onDrag(boolean setVal, final Vector3F position) {
        if (!isTexInitialized() && !mDragging) {
            return;
        }

        RectWrapper rect = mRoiTex.getRect();

        final Bundle roiBundle = new Bundle();
        float touchAreaX = rect.centerX() + mViewSize.width / 2.0f;
        float touchAreaY = -(rect.centerY() - mViewSize.height / 2.0f);
        roiBundle.putParcelable("LOCATION", new PointF(touchAreaX, touchAreaY));
        // setVal is passed through unchanged as ENABLE.
        roiBundle.putBoolean("ENABLE", setVal);

        if (Util.VERBOSE) {
            Log.v(TAG, "onDrag bundle: " + roiBundle);
        }

        mRenderer.dispatchEvent(new Trigger(Trigger.Event.ROI_DRAG, roiBundle));

        // Only a drag update with setVal false stores the location for the retrigger timer.
        if (!setVal) {
            mTouchArea = new PointF(touchAreaX, touchAreaY);
        }

        // Moving the ROI removes the lock lines.
        mRoiTex.setFocusExposeLocked(false);

        checkCollision();
        mRoiTex.setAlpha(FULL_ALPHA);

        // The slider hides while the indicator is being dragged.
        setExposureSliderVisibility(false);

    }

    @Override
    public void onRoiUpdate(final Vector3F position) {
        if (Util.DEBUG) {
            Log.d(TAG, "onRoiUpdate pos:" + position);
        }
        // Overlay collision is re-checked wherever the indicator now sits.
        checkCollision();

        mRoiTex.setAlpha(FULL_ALPHA);

        // The FOCUS_INDICATOR component is cast straight to RoiLocationCallback, so whatever is
        // registered there must implement it; a missing component is skipped.
        RoiLocationCallback comp = (RoiLocationCallback) mTextureManager.getComponent(DrawOrder.FOCUS_INDICATOR);
        if (comp != null) {
            comp.updateLocation(new PointF(position.x, position.y));
        }
    }

    @Override
    public void onDown() {
        // A new touch stops the focus-hint animation and any pending fades before a tap or drag is
        // decided.
        mRoiTex.cancelShowFocus();
        mLensMovementBehavior.cancel();
    }

    @Override
    public void onSingleTap(final PointF p) {
        if(!isTexInitialized())
            return;
        // Taps that are part of a pinch or drag are ignored.
        if (mPinch || mDragging) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onSingleTap location:" + p);
        }
        //If ROI lock is OFF and the user taps anywhere, then the program
        //should disregard and discard any lock settings
        //aecSetting being true is equivalent to ROI locked
        Setting aecSetting = SettingsManager.get(SettingsManager.ROI_LOCK);
        final boolean aecSettingValue = (boolean) aecSetting.getValue();

        // setRoi is the opposite of the texture's active state, so a tap on an active ROI disables
        // it. When setting, LOCATION is the texture's current post-translation; when disabling, it
        // is the tap point itself.
        final boolean setRoi = !mRoiTex.isRoiActive();
        //When the roi is de-activated, then we need to reset to the
        //previous location of the ROI and send the command triggerRoi();
        Vector3F pLocation = setRoi ? mRoiTex.getPostTranslation() : new Vector3F(p.x, p.y, 0);
        // A tap drops an existing lock, so the lock lines come off at once.
        if (aecSettingValue) {
            mRoiTex.setFocusExposeLocked(false);
        }

        final Bundle roiBundle = new Bundle();
        roiBundle.putParcelable("LOCATION",
                GlToolBox.convertToTouchCoords(pLocation, mViewSize));
        // The lock state sent is the current ROI_LOCK value, which stateChanged uses to pick its
        // branch.
        roiBundle.putBoolean("LOCK_FOCUS_STATE", aecSettingValue);

        roiBundle.putBoolean("ENABLE", setRoi);
        // ROI_INNER marks this trigger as a tap; stateChanged combines it with ENABLE and
        // LOCK_FOCUS_STATE.
        roiBundle.putBoolean("ROI_INNER", true);
        roiBundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.TOUCH);
        roiBundle.putString("CHECKIN_CAPTURE_TRIGGER", "TOUCH");

        // The timer setting is in seconds and the bundle takes milliseconds: 3 becomes 3000.
        // Nothing is added when the timer is 0.
        int timerDelaySec = SettingsManager.get(SettingsManager.TIMER).getValue();
        if (timerDelaySec != 0) {
            roiBundle.putInt("TIMER", timerDelaySec * 1000);
        }
        // Tapping an active ROI re-checks collisions and plays the scale animation before the
        // trigger goes out.
        if (mRoiTex.isRoiActive()) {
            checkCollision();
            mRoiTex.applyScaleAnimation();
        }
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.ROI_SINGLE_TAP, roiBundle));
    }

    @Override
    public void onLongPress(boolean down, final PointF p) {
        // Only the down phase of a single-pointer, non-drag gesture that started with a handled
        // down counts.
        if (mDragging || !down || mPinch || !mOnDownHandled) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onLongPress location:" + p);
        }

        //If ROI lock is OFF and the user taps anywhere, then the program
        //should disregard and discard any lock settings
        //aecSetting being true is equivalent to ROI locked
        Setting aecSetting = SettingsManager.get(SettingsManager.ROI_LOCK);
        final boolean aecSettingValue = (boolean) aecSetting.getValue();

        // Unlike onSingleTap, this uses the press point when the ROI is active and the texture's
        // post-translation when it is not.
        final boolean setRoi = mRoiTex.isRoiActive();

        //When the roi is de-activated, then we need to reset to the
        //previous location of the ROI and send the command triggerRoi();
        Vector3F pLocation = setRoi ? new Vector3F(p.x, p.y, 0) : mRoiTex.getPostTranslation();
        final Bundle roiBundle = new Bundle();
        roiBundle.putBoolean("LONG_PRESS", true);
        roiBundle.putParcelable("LOCATION",
                GlToolBox.convertToTouchCoords(pLocation, mViewSize));
        // The requested lock is the inverse of ROI_LOCK, so a long press locks an unlocked ROI and
        // unlocks a locked one; the lock lines update right away to match.
        roiBundle.putBoolean("LOCK_FOCUS_STATE", !aecSettingValue);
        roiBundle.putBoolean("ROI_INNER", true);
        mRoiTex.setFocusExposeLocked(!aecSettingValue);

        // Provide user visible indication (haptic)
        mRenderer.playHaptic(HapticFeedbackConstants.LONG_PRESS);
        // A haptic pulse plays before the LONG_PRESS trigger is dispatched.
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.LONG_PRESS, roiBundle));
    }

    /**
     * Get the rect used to bound the user's touch action.
     * The returned rectangle is the rectangle of the crop in a centered coordinate system.
     * The center of the screen is (0.0f, 0.0f).
     *
     * @return The rect.
     */
    @Override
    public RectWrapper getTouchBoundaryRect() {
        // A copy is made so changing bottom below leaves the app's preview rect untouched.
        Rect previewRect = new Rect(CameraApp.getInstance().getPreviewRect());
        Rect unTouchableRect = CameraApp.getInstance().getTouchKeepOut();
        // If we have a touch keep out rectangle and it touches the bottom
        // use its top value for the bottom of preview touch rectangle
        previewRect.bottom =
                (unTouchableRect.height() > 0 && unTouchableRect.top < previewRect.bottom)
                        ? unTouchableRect.top
                        : previewRect.bottom;
        // A cache hit requires an earlier result and an adjusted preview rect equal to the cached
        // one.
        if (!(mCachedPreviewRect == null || !mCachedPreviewRect.equals(previewRect))) {
            return mCachedBoundaryRect;
        }
        // Example: view 1080x2400 and preview (0,300,1080,1740) give left -540, top 900, right
        // 540, bottom -540. A keep-out with top 1600 would raise bottom to -400.
        PointF screenSize = new PointF(mViewSize.width, mViewSize.height);


        RectWrapper cropRectF = new RectWrapper(
                previewRect.left - (screenSize.x / 2),
                (screenSize.y / 2) - previewRect.top,
                previewRect.right - (screenSize.x / 2),
                (screenSize.y / 2) - previewRect.bottom);

        //if UI is not overlapping Preview, adjust RectWrapper for TSB offset
        if (unTouchableRect.height() == 0 &&
                PreviewSize.isAspectRatio(
                        new PreviewSize(previewRect.width(), previewRect.height()),
                        PreviewSize.AspectRatio.HD_WIDESCREEN)) {
            // The bottom edge moves by the renderer's TSB y offset only when there is no keep-out
            // and the preview is HD widescreen.
            cropRectF.mRectF.bottom += mRenderer.getTsbOffsetBasedOnOrientation().y;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "preview rect: " + previewRect + " boundary rect:" + cropRectF);
        }
        // The adjusted preview rect is the cache key for later calls.
        mCachedPreviewRect = previewRect;
        mCachedBoundaryRect = cropRectF;
        return cropRectF;
    }

    @Override
    public void touchUp(int val) {
        // The final slider value is stored, sent with ENABLE=false, and then followed by
        // EXP_COMP_EXIT, in that order.
        final Bundle expCompBundle = new Bundle();
        expCompBundle.putInt("VALUE", val);
        expCompBundle.putBoolean("ENABLE", false);
        SettingsManager.set(SettingsManager.AE_COMPENSATION, val);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXP_COMP, expCompBundle));
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXP_COMP_EXIT, new Bundle()));
    }

    @Override
    public void dragUpdate(int val) {
        // Each drag step is stored and sent with ENABLE=true, which marks the adjustment as still
        // in progress.
        final Bundle expCompBundle = new Bundle();
        expCompBundle.putInt("VALUE", val);
        expCompBundle.putBoolean("ENABLE", true);
        SettingsManager.set(SettingsManager.AE_COMPENSATION, val);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXP_COMP, expCompBundle));
    }

    private EdgeSliderTexture buildExposureSlider() {
        // The slider's value range is the camera's AE compensation range.
        final Range<Integer> range = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

        EdgeSliderTexture.Builder builder = new EdgeSliderTexture.Builder(
                EdgeSliderTexture.Alignment.RIGHT, mViewSize);

        builder.setValueRange(range);
        builder.setIconPositiveRes(87);
        builder.setIconNegativeRes(88);
        builder.setIconOffRes(89);
        // Devices with zoom blending show a caret and a label; the rest show a value popup.
        if (SettingsHelper.isZoomBlendingSupported()) {
            builder.setShowCaretOnly(true, true);
            builder.setShowLabel(true);
        } else {
            builder.setShowValuePopup(true, false);
        }
        builder.setSliderCallback(this);
        // Taps and long presses that land on the slider are routed by where the gesture started,
        // not by where it ended.
        builder.setCustomTouchCallback(new EdgeSliderTexture.CustomTouchCallback() {
            @Override
            public void onSingleTap(PointF p, long downTime, long upTime) {
                final int shutterButtonMode =
                        SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
                final boolean isShutterButtonMode = shutterButtonMode == 0;
                // The tap is ignored when the textures are not loaded or no down was recorded.
                if (!isTexInitialized() || mOnDownOrigin == null) {
                    return;
                }
                // Do tap gesture if this is where you started
                if (mRoiTex.getRect().contains(mOnDownOrigin)) {
                    // A gesture that began inside the ROI rect is handled as an ordinary ROI tap.
                    TouchRoiComponent.this.onSingleTap(p);
                } else {
                    //If ROI lock is OFF and the user taps anywhere, then the program
                    //should disregard and discard any lock settings
                    //aecSetting being true is equivalent to ROI locked
                    Setting aecSetting = SettingsManager.get(SettingsManager.ROI_LOCK);
                    final boolean aecSettingValue = (boolean) aecSetting.getValue();

                    // Use the location where the touch started
                    Vector3F pLocation = new Vector3F(mOnDownOrigin.x, mOnDownOrigin.y, 0);
                    // The lock lines come off here only when CAPTURE_ACTION is non-zero and the
                    // ROI is locked.
                    if (!isShutterButtonMode && aecSettingValue) {
                        mRoiTex.setFocusExposeLocked(false);
                    }

                    final Bundle roiBundle = new Bundle();
                    roiBundle.putParcelable("LOCATION",
                            GlToolBox.convertToTouchCoords(pLocation, mViewSize));
                    // Sends the start location with ENABLE=true and the down and up times as
                    // SINGLE_TAP_UP.
                    roiBundle.putBoolean("ENABLE", true);
                    roiBundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.TOUCH);
                    roiBundle.putLong("ON_UP", upTime);
                    roiBundle.putLong("ON_DOWN", downTime);
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.SINGLE_TAP_UP, roiBundle));
                }
            }

            @Override
            public void onLongPress(boolean down, PointF p, long downTime, long upTime) {
                // Do long press if you started there
                if (mRoiTex.getRect().contains(mOnDownOrigin)) {
                    // Long presses count only when the gesture began inside the ROI rect.
                    TouchRoiComponent.this.onLongPress(down, p);
                }
            }
        });

        builder.setValueFormatter(new EdgeSliderTexture.ValueStringFormatter() {
            private static final String FLOAT_PRECISION = "%.2f";

            @Override
            public String formatValue(int value) {
                // The step is read on each call. For example, value 2 with step 1/3 gives "+0.67",
                // 0 gives "0.00", and -3 gives "-1.00"; the default locale may use a comma as the
                // decimal separator.
                float evStep = SettingsManager.getCameraCharacteristic(
                        CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();

                String label = (value > 0) ? "+" : "";
                label += String.format(Locale.getDefault(), FLOAT_PRECISION, value * evStep);
                return label;
            }
        });

        // The slider is built against this component's texture manager and renderer.
        return builder.build(mTextureManager, mRenderer);
    }

    /**
     * Reset the ROI if it is too far down.
     * Only apply when ROI indicator is displayed
     */
    private void checkRoiPosition() {
        // An inactive ROI is never moved.
        if (!mRoiTex.isRoiActive()) {
            return;
        }
        // y grows upward, so a smaller bottom lies lower; for example, an ROI bottom of -600
        // against a boundary bottom of -400 triggers a reset.
        RectWrapper roiRect = mRoiTex.getRoiRect();
        RectWrapper cropRect = getTouchBoundaryRect();
        if (Util.DEBUG) {
            Log.d(TAG, "checkRoiPosition roiRect:" + roiRect + " bounardyRect:" + cropRect);
        }
        // If the roi bottom is below the crop then we need to reset it.
        if (roiRect.mRectF.bottom < cropRect.mRectF.bottom) {
            dispatchReset();
        }
    }

    private void setDefaultTouchRect() {
        // Reset the ROI rect to the default touch rect
        mRoiTex.setRoiRect(StoreRoiBundleRunnable.getDefaultTouchRect(
                mRenderer.getYOffsetIfNotWideScreen()));
    }

    /**
     * TTFE is enabled when AE or AF regions are supported and ROI is not disabled
     */
    private void updateTteEnabledStatus() {
        // True when the camera supports at least one AE region or at least one AF region; AE=1
        // with AF=0 is enough.
        boolean isAfSupported =
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ||
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
        Range<Integer> range = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        boolean isCurrentSceneAdjustmentStatusEnabled =
                SettingsHelper.isCurrentSceneAdjustmentStatusEnabled();

        mTtfeEnabled = isAfSupported && !SettingsHelper.isDisableRoiMode() && !isCurrentSceneAdjustmentStatusEnabled;
        // Exposure compensation counts as supported when the camera reports any compensation
        // range.
        mSupportsExposureComp = (range != null);
        // The slider can show only when a tap-set ROI is active.
        setExposureSliderVisibility(mRoiActive && mSupportsExposureComp);
        if (Util.DEBUG) {
            Log.d(TAG, "updateTteEnabledStatus: " + this);
        }
    }

    private void updateFaceBeautyEnabled() {
        // equals is called on currentId, so a current camera id must exist.
        String currentId = SettingsManager.getCurrentCameraId();
        boolean frontCamera = currentId.equals(SettingsManager.getFrontCamera());
        boolean photoMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO);
        int beautyFilterLevel = SettingsManager.get(SettingsManager.FACE_BEAUTY).getValue();
        // Applies only to the front camera in MODE_PHOTO. Level 1 always blocks ROI touches; level 2
        // blocks them only while faces are detected.
        mFaceBeautyEnabled = frontCamera && photoMode && (
                (mFacesDetected && 2 == beautyFilterLevel)
                        || (1 == beautyFilterLevel));
    }

    /**
     * Updates the ROI indicator to reflect lens movement and active areas
     */
    private synchronized void updateColor() {
        // Without TTFE or loaded textures there is no indicator to recolor.
        if (!mTtfeEnabled || !isTexInitialized()) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "updateColor:" + this);
        }

        // This reads as !mActiveAreas || (mCafSupported && mActiveFocus). Areas not yet active
        // always show moving; with active areas, only a CAF lens in motion does.
        mRoiTex.setLensMoving(!mActiveAreas || mCafSupported && mActiveFocus);
    }

    /**
     * Sets up focus and exposure related listeners for continuous auto focus
     *
     * @param event state change event
     */
    private synchronized void setupCafListener(ChangeEvent<StateKey, FsmContext> event) {
        // The CAF listener is attached only when TTFE and CAF are both available; otherwise it is
        // removed.
        if (mTtfeEnabled && mCafSupported) {
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS).
                    addStateListener(mAutoFocusStateListener);
        } else {
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS).
                    removeStateListener(mAutoFocusStateListener);
        }
    }

    /**
     * Restores ROI Indicator back to default states.
     * Exposure slider hidden and reset
     */
    private synchronized void resetRoiIndicator() {
        // Called from several state branches that can run before loadTextures, hence the check.
        if (!isTexInitialized()) {
            return;
        }
        // Clearing mTouchArea stops the retrigger timer from resending an old location.
        mActiveAreas = false;
        mCafSupported = isCafSupported();
        mRoiActive = false;
        mTouchArea = null;

        mRoiTex.setRoiActive(false);
        mRoiTex.setFocusExposeLocked(false);
        mRoiTex.setDraggable(true);
        mRoiTex.setAlpha(FULL_ALPHA);
        //resetting exposure value and hiding slider
        setExposureSliderVisibility(false);
        mExposureSliderTexture.setDraggable(true);

        // The color is refreshed before the capabilities are re-read.
        updateColor();
        updateTteEnabledStatus();

        // The slider returns to 0 without changing the stored AE compensation setting.
        resetExposure();
        // The lens behavior re-enters first-time mode and drops its retrigger timer.
        mLensMovementBehavior.reset();
        setDefaultTouchRect();
    }

    /**
     * Resets exposure to default values.
     */
    private synchronized void resetExposure() {
        // Only the slider's position changes; the stored AE compensation setting is left as it is.
        mExposureSliderTexture.setValue(0); //reset to 0 position
    }

    /**
     * Controls visibility of the exposure slider.
     *
     * @param visible true/false
     */
    private synchronized void setExposureSliderVisibility(boolean visible) {
        // In pro-family mode the slider stays hidden whatever is requested.
        mExposureSliderTexture.setVisibility(visible && !SettingsHelper.isProFamilyMode());
    }

    /**
     * Resets an active ROI and notifies the state machine
     */
    private void dispatchReset() {
        // Only an active ROI needs a reset, which lets callers invoke this freely.
        if (!mRoiTex.isRoiActive()) {
            return;
        }

        Setting aecSetting = SettingsManager.get(SettingsManager.ROI_LOCK);
        final boolean aecSettingValue = (boolean) aecSetting.getValue();

        if (aecSettingValue) {
            mRoiTex.setFocusExposeLocked(false);
        }
        //send ROI (center) to system
        final Bundle roiBundle = new Bundle();
        // An empty PointF sends the origin, with ENABLE=false asking the state machine to drop the
        // ROI.
        roiBundle.putParcelable("LOCATION", new PointF());
        roiBundle.putBoolean("LOCK_FOCUS_STATE", aecSettingValue);
        roiBundle.putBoolean("ENABLE", false);
        roiBundle.putBoolean("ROI_INNER", true);
        checkCollision();
        mRoiTex.applyScaleAnimation();
        // The indicator is reset locally before the trigger goes out. The trigger is posted to
        // mHandler, so it is dispatched later on that handler's looper rather than within this
        // call.
        resetRoiIndicator();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.ROI_SINGLE_TAP, roiBundle));
            }
        });
    }

    /**
     * Collects the overlays that the ROI indicator must not overlap and checks the indicator's
     * rect against them.
     */
    public void checkCollision() {
        EnumSet<DrawOrder> collisionOrders = EnumSet.noneOf(DrawOrder.class);
        if (SettingsHelper.isProModeSupported() && SettingsHelper.isProFamilyMode()) {
            collisionOrders.add(DrawOrder.PRO_SIDE_BAR);
        }
        if (SettingsHelper.isRelightingSupported() && SettingsHelper.isRelightingSelected()) {
            collisionOrders.add(DrawOrder.RELIGHTING);
        }
        if (SettingsHelper.isRTBokehBarSupported()) {
            collisionOrders.add(DrawOrder.RTBOKEH_SLIDERBAR);
        }
        Rect previewRect = new Rect(CameraApp.getInstance().getPreviewRect());
        // Setting controls join the set when the distance from screen center to the preview top is
        // greater than the top bar's bottom y. Example: a 2400-high view with preview top 0 gives
        // 1200.
        if (mViewSize.height / 2.0f - previewRect.top > SettingTopBar.getBottomYPosition(mRenderer, mViewSize)) {
            collisionOrders.add(DrawOrder.SETTING_CONTROLS);
        }
        if (SettingsHelper.isNewProModeSupported() && SettingsHelper.isProFamilyMode()) {
            collisionOrders.add(DrawOrder.HISTOGRAM);
        }

        // With no overlays to test, the collision check is skipped.
        if (!collisionOrders.isEmpty()) {
            checkCollision(collisionOrders,mRoiTex.getRect());
        }
    }

    private boolean isCafSupported() {
        return SettingsHelper.isCAFSupported();
    }

    /**
     * Returns true when CAPTURE_ACTION is non-zero; the lens behavior's reset checks it before
     * arming the first-time timeout.
     */
    private boolean isShutterButtonMode() {
        final int shutterButtonMode = SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
        return shutterButtonMode != 0;
    }

    @Override
    public String toString() {
        return "TouchRoiComponent{" +
                "mActiveFocus=" + mActiveFocus +
                ", mActiveAreas=" + mActiveAreas +
                ", mTtfeEnabled=" + mTtfeEnabled +
                ", mEnableDraw=" + mEnableDraw +
                ", mFacesDetected=" + mFacesDetected +
                ", mCafSupported=" + mCafSupported +
                ", mCafTimeout=" + mCafTimeout +
                ", mFaceBeautyEnabled=" + mFaceBeautyEnabled +
                '}';
    }

    /**
     * Called when we receive an up event to see if we need to remove the lock lines
     */
    private void checkStateForTapFocus() {
        // TAP_UNLOCK applies only when ROI_LOCK is set and an ROI is active. Every other case uses
        // TAP_AND_DRAG, which activates the ROI and can show the slider.
        Setting aecSetting = SettingsManager.get(SettingsManager.ROI_LOCK);
        final boolean aecSettingValue = (boolean) aecSetting.getValue();
        LockState state = aecSettingValue ?
                (mRoiTex.isRoiActive() ? LockState.TAP_UNLOCK : LockState.TAP_AND_DRAG)
                : LockState.TAP_AND_DRAG;
        updateUIState(state);
    }

    /**
     * Handles state changes for UI updates.
     */
    private void updateUIState(TouchRoiComponent.LockState lockState) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateUIState:" + lockState);
        }
        // Lock-state updates need the textures; before loadTextures they are dropped.
        if (!isTexInitialized()) {
            return;
        }

        switch (lockState) {
            case TAP_UNLOCK_RESET:
                // Brings the whole indicator back to its defaults.
                resetRoiIndicator();
                break;
            case TAP_UNLOCK:
                mRoiTex.setFocusExposeLocked(false);
                updateColor();
                break;
            // The lock lines follow the stored ROI_LOCK value.
            case LONG_PRESS_LOCK_OR_UNLOCK:
                Setting aecSetting = SettingsManager.get(SettingsManager.ROI_LOCK);
                boolean aecSettingValue = (boolean) aecSetting.getValue();
                mRoiTex.setFocusExposeLocked(aecSettingValue);
                break;
            // The only place that sets mRoiActive to true; the slider shows whenever compensation
            // is supported.
            case TAP_AND_DRAG:
                mRoiTex.setFocusExposeLocked(false);
                mRoiTex.setRoiActive(true);
                mRoiActive = true;
                setExposureSliderVisibility(mSupportsExposureComp);
                break;
            // Focus-key lock pins the indicator in view with lock lines. Because
            // mSupportsExposureComp is forced to false, the visibility call below always hides the
            // slider.
            case FOCUS_KEY_LOCK:
                mFocusKeyLock = true;
                mEnableDraw = mTtfeEnabled;
                mLensMovementBehavior.cancel();
                mRoiTex.setFocusExposeLocked(true);
                mRoiTex.setVisibility(true);
                mSupportsExposureComp = false;
                mRoiTex.animateShowFocus(true);
                setExposureSliderVisibility(mRoiActive && mSupportsExposureComp);
                break;
            // Unlocking turns drawing off, restarts the fade sequence, restores the lock lines
            // from ROI_LOCK and re-reads exposure support.
            case FOCUS_KEY_UNLOCK:
                mFocusKeyLock = false;
                mEnableDraw = false;
                mLensMovementBehavior.reset();
                Setting lockSetting = SettingsManager.get(SettingsManager.ROI_LOCK);
                boolean roiLock = (boolean) lockSetting.getValue();
                mRoiTex.setFocusExposeLocked(roiLock);
                mSupportsExposureComp = SettingsManager.getCameraCharacteristic(
                        CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) != null;
                setExposureSliderVisibility(mSupportsExposureComp && mRoiActive);
                break;
        }
        // Every lock-state change ends any focus-hint animation.
        mRoiTex.cancelShowFocus();
    }

    /**
     * Updates the roi texture with information about location and size of the
     * triggered point in the state machine
     *
     * @param event state change event
     */
    private void handleRoiUpdate(ChangeEvent<StateKey, FsmContext> event) {
        // Reads the state machine's ROI bundle; without one, nothing moves.
        Bundle roiBundle = event.getContext().getBundle(FsmContext.BundleType.ROI);
        if (roiBundle == null) {
            //return early when the ROI bundle is absent.
            return;
        }

        PointF pPoint = roiBundle.getParcelable("ROI_TARGET_LOCATION");
        // Assigned before the null check, so a missing target also clears mTouchArea and stops
        // retrigger sends.
        mTouchArea = pPoint;
        if (pPoint == null) {
            return;
        }
        // The target is in touch coordinates, and the texture expects centered world coordinates.
        pPoint = GlToolBox.convertToWorldCoords(new Vector3F(pPoint.x, pPoint.y, 0), mViewSize);
        mRoiTex.tapFocusInPreviewArea(pPoint);

        // The lock state is refreshed after each repositioning.
        checkStateForTapFocus();
    }

    private boolean isDrawEnabled() {
        // Detected faces hide the indicator, and CLI displays never draw it.
        return mEnableDraw && !mFacesDetected && !mRenderer.isCliDisplay();
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        // FACE_MOVE carries the face position in touch coordinates under the keys "x" and "y".
        if (Notifier.TYPE.FACE_MOVE == type) {
            final Bundle bundle = (Bundle) data;
            float x = bundle.getFloat("x");
            float y = bundle.getFloat("y");

            // convert touch coordinates to world coordinates
            PointF p = GlToolBox.convertToWorldCoords(new Vector3F(x, y, 0), mViewSize);

            // After moving the indicator, a synthetic DOWN followed by a MOVE at the same
            // converted point is fed to the texture, and both events are recycled afterwards.
            mRoiTex.tapFocusInPreviewArea(p);

            long now = SystemClock.uptimeMillis();
            //send down event
            MotionEvent moveDown = MotionEvent.obtain(now,
                    now,
                    MotionEvent.ACTION_DOWN,
                    p.x,
                    p.y,
                    0);
            //send move event
            MotionEvent move = MotionEvent.obtain(now,
                    now,
                    MotionEvent.ACTION_MOVE,
                    p.x,
                    p.y,
                    0);
            mRoiTex.onUiEvent(moveDown);
            mRoiTex.onUiEvent(move);

            moveDown.recycle();
            move.recycle();
        } else if (Notifier.TYPE.FOCUS == type) {
            // FOCUS data is a Boolean telling whether the lens is in focus.
            final Boolean lensInFocus = (Boolean) data;
            mRoiTex.setLensInFocus(lensInFocus);
        }
    }


    @Override
    public synchronized void facesDetected(boolean detected) {
        // Read by isDrawEnabled and by updateFaceBeautyEnabled on the next touch.
        mFacesDetected = detected;
    }

    public void checkPassiveCollision(boolean draw) {
        // Ignored while ROI is disabled or active, so an active indicator is never hidden this
        // way.
        if (SettingsHelper.isDisableRoiMode() || mRoiTex.isRoiActive()) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "checkPassiveCollision " + draw);
        }
        mPassiveDraw = draw;
        // Visibility needs both the draw flag and the passive flag.
        mRoiTex.setVisibility(mEnableDraw && mPassiveDraw);
    }

    private void sendRetriggerEvent() {
        // Resends the last touch area in the same shape as onDrag's final ROI_DRAG trigger, with
        // ENABLE=false.
        final Bundle roiBundle = new Bundle();
        roiBundle.putParcelable("LOCATION", mTouchArea);
        roiBundle.putBoolean("ENABLE", false);
        mRenderer.dispatchEvent(new Trigger (Trigger.Event.ROI_DRAG, roiBundle));
    }

    /**
     * Keys for message handler
     */
    protected enum HandlerMessage {
        /**
         * Message.what carries the ordinal, and handleMessage maps it back through values().
         */
        LENS_MOVEMENT,
        FIRST_TIME_SHOW_TIMEOUT,
        SHOW_TIMEOUT,
        DESENSE_TIMEOUT,
        ACTIVE_RETRIGGER_TIMEOUT
    }

    /**
     * Operations the component uses to fade the indicator with lens movement and to run the
     * periodic retrigger.
     */
    private interface LensMovementBehavior {
        void onLensMovement(boolean active);
        void cancel();
        void reset();
        void retriggerWhenActive();
        void cancelRetrigger();
    }

    /**
     * Timings, in milliseconds: the first-time indicator hides after 2000, a moving lens shows the
     * rect after 250, a stopped lens shows it for 200, and retrigger repeats every 5000.
     */
    private class LensFadeRoiBehavior implements LensMovementBehavior {
        private static final long FIRST_TIME_SHOW_TIMEOUT_DUR = 2000;
        private static final long DESENSE_TIMEOUT_DUR = 250;
        private static final long SHOW_TIMEOUT_DUR = 200;
        private static final long RETRIGGER_TIMEOUT_DUR = 5000;
        /**
         * Time from elapsedRealtime when the last movement began; it is used only for the logged
         * duration.
         */
        long mLensMoveStartTime = 0;
        /**
         * True after reset until the first-time timeout fires, or until a multi-focus stop ends
         * the first-time period.
         */
        boolean mFirstTime = true;

        /**
         * Every movement update and timer is handled on the main looper, one at a time.
         */
        Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                HandlerMessage msg = HandlerMessage.values()[message.what];
                if (Util.VERBOSE) {
                    Log.v(TAG, "LensMovementBehaviorA.handleMessage " + msg);
                }
                long timeSpent = 0;
                switch (msg) {
                    case LENS_MOVEMENT:
                        synchronized (TouchRoiComponent.this) {
                            // message.obj is the Boolean boxed by onLensMovement.
                            mActiveFocus = (Boolean) message.obj;
                            long realTime = SystemClock.elapsedRealtime();

                            if (mActiveFocus)  {
                                mLensMoveStartTime = realTime;
                            } else {
                                timeSpent = realTime - mLensMoveStartTime;
                            }

                            final boolean multiFocusAllowed = MultiFocusStateMachine.isMultiFocusAllowed();

                            if (Util.VERBOSE) {
                                Log.v(TAG, "CAF movement: " + mActiveFocus +
                                        (mActiveFocus ? "" : " time:" + timeSpent));
                            }

                            // Only update the color if we are in touch focus
                            if (!multiFocusAllowed || mRoiTex.isRoiActive()) {
                                updateColor();
                            }

                            // Pending show, desense and first-time messages are dropped, so only
                            // the latest movement schedules new ones.
                            cancel();

                            // If ROI is active, then we want to draw the ROI texture,
                            // otherwise defer to fail-safe sequence
                            if (mRoiTex.isRoiActive() || mFocusKeyLock) {
                                // An active ROI or a focus-key lock keeps the indicator as it is,
                                // and no fade is scheduled.
                                return true;
                            }

                            // Do not de-sensitize UI, but instead hide the focus rectangle
                            // when lens is moving and show it again when it stops.
                            if (mActiveFocus) {
                                // A first movement shows the rect at once, and multi focus hides
                                // it along with the slider. Otherwise showing waits 250 ms: a stop
                                // at 100 ms cancels that wait, and SHOW_TIMEOUT then hides the
                                // rect at 300 ms.
                                if (mFirstTime) {
                                    mRoiTex.animateShowFocus(true);
                                } else if (multiFocusAllowed) {
                                    mRoiTex.animateShowFocus(false);
                                    setExposureSliderVisibility(false);
                                } else {
                                    // Wait a split second to see if this is a quick lens
                                    // movement, if so don't show the rect
                                    mHandler.sendEmptyMessageDelayed(
                                        HandlerMessage.DESENSE_TIMEOUT.ordinal(),
                                        DESENSE_TIMEOUT_DUR);
                                }
                            } else {
                                // A first stop under multi focus ends the first-time period;
                                // without multi focus, reset re-arms the 2000 ms first-time
                                // timeout instead.
                                if (mFirstTime) {
                                    // We don't want to show the white rect the first time
                                    if (multiFocusAllowed) {
                                        mFirstTime = false;
                                    } else {
                                        reset();
                                    }
                                } else if (!multiFocusAllowed){
                                    // Don't set timeout for Multi Focus
                                    // Otherwise make sure we show it briefly once when stopped moving
                                    mHandler.sendEmptyMessageDelayed(
                                            HandlerMessage.SHOW_TIMEOUT.ordinal(),
                                            SHOW_TIMEOUT_DUR);
                                }
                            }
                        }
                        break;
                    case DESENSE_TIMEOUT:
                        // The lens was still moving after 250 ms, so the rect appears.
                        mRoiTex.animateShowFocus(true);
                        break;
                    case FIRST_TIME_SHOW_TIMEOUT:
                        // The first-time period ends and the rect and slider hide.
                        mCafTimeout = true;
                        mFirstTime = false;
                        mRoiTex.animateShowFocus(false);
                        setExposureSliderVisibility(false);
                        break;
                    case SHOW_TIMEOUT:
                        // Timing out touch hint shown at the end of lens movement
                        mRoiTex.animateShowFocus(false);
                        setExposureSliderVisibility(false);
                        break;
                    case ACTIVE_RETRIGGER_TIMEOUT:
                        // Retrigger the last active ROI if it's non-NULL
                        if (mTouchArea != null) {
                            if (!mDragging) {
                                sendRetriggerEvent();
                            }

                            retriggerWhenActive();
                            if (Util.DEBUG) {
                                Log.d(TAG, "retrigger " + mTouchArea.toString());
                            }
                        } else if (Util.DEBUG) {
                            Log.d(TAG, "mTouchArea is null, ignore retrigger focus");
                        }
                        break;
                }
                return true;
            }
        });

        @Override
        public void onLensMovement(boolean active) {
            // Posts instead of acting directly, so mActiveFocus changes only on the main thread.
            mHandler.sendMessage(mHandler.obtainMessage(HandlerMessage.LENS_MOVEMENT.ordinal(),
                                 active));
        }

        @Override
        public void cancel() {
            if (Util.VERBOSE) {
                Log.v(TAG, "LensMovementBehaviorA.cancel");
            }
            // Leaves the retrigger timer and queued movement messages in place.
            mHandler.removeMessages(HandlerMessage.FIRST_TIME_SHOW_TIMEOUT.ordinal());
            mHandler.removeMessages(HandlerMessage.DESENSE_TIMEOUT.ordinal());
            mHandler.removeMessages(HandlerMessage.SHOW_TIMEOUT.ordinal());
            mCafTimeout = false;
        }

        @Override
        public void reset() {
            if (Util.VERBOSE) {
                Log.v(TAG, "LensMovementBehaviorA.reset");
            }
            // Returns to first-time mode and clears every timer, including the retrigger.
            mFirstTime = true;

            cancel();
            cancelRetrigger();

            // The first-time timeout is armed only when the ROI is neither active nor locked and
            // CAPTURE_ACTION is non-zero.
            if (!mRoiTex.isRoiActive() && !mRoiTex.isLocked() &&
                isShutterButtonMode()) {
                mHandler.sendEmptyMessageDelayed(HandlerMessage.FIRST_TIME_SHOW_TIMEOUT.ordinal(),
                                                 FIRST_TIME_SHOW_TIMEOUT_DUR);
            }
        }

        @Override
        public void retriggerWhenActive() {
            if (Util.VERBOSE) {
                Log.v(TAG, "LensMovementBehaviorA.retriggerWhenActive");
            }
            // Removing before sending keeps at most one retrigger pending, so each call restarts
            // the full 5000 ms window.
            mHandler.removeMessages(HandlerMessage.ACTIVE_RETRIGGER_TIMEOUT.ordinal());
            mHandler.sendEmptyMessageDelayed(HandlerMessage.ACTIVE_RETRIGGER_TIMEOUT.ordinal(),
                    RETRIGGER_TIMEOUT_DUR);
        }

        @Override
        public void cancelRetrigger() {
            if (Util.VERBOSE) {
                Log.v(TAG, "LensMovementBehaviorA.cancelRetrigger");
            }
            // Only the retrigger message is removed; fade timers keep running.
            mHandler.removeMessages(HandlerMessage.ACTIVE_RETRIGGER_TIMEOUT.ordinal());
        }
    }
}
