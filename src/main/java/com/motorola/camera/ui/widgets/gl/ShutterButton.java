/*
 * Drives the GL shutter button of the camera preview. It owns a ShutterButtonTexture and changes
 * the button's visibility, clickability, mode, alpha and capture animations as the camera state
 * machine reports state entries and exits through stateChanged. Besides the touch path handled by
 * the texture, it sends SHUTTER_BUTTON_CLICKED triggers to the renderer when the MCF sub-machine
 * reports an auto capture or the ML sub-machine reports a coffee mug, and it shows toasts with
 * model labels and scores. Slide and fade animations run as runnables on the GL thread, share the
 * mAnimateProcessing flag with stateChanged, and are advanced by an AnimationTracker in onPreDraw.
 * loadTextures must run first, since most other members use mButtonTexture.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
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
import com.motorola.camera.fsm.camera.states.WideSelfieShotStates;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.McfCallbackAutoCapture;
import com.motorola.camera.mcf.McfCallbackModelResults;
import com.motorola.camera.mcf.McfModelResult;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.ShutterButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A GL component whose state handlers and MCF adapters act on one texture. stateChanged and
 * unloadTextures are synchronized on the instance, while the animation runnables are posted to the
 * GL thread.
 */
public class ShutterButton extends iGlComponent {

    @SuppressWarnings("unused")
    private static final String TAG = "ShutterButton";

    public static final float PADDING = 6.0f;

    /* Animation of capture button */
    private static final int ANIMATION_ORDER = 1;
    /**
     * Base duration: the enable and disable fades last this long. The drag and fade-in runs last 2
     * * 100 + 60 = 260, and REDUCE_FADE_TIME cuts a drag hide to 160.
     */
    private static final long ANIMATION_DURATION = 100l;
    /**
     * Alpha at the hidden end of the drag and fade animations; the disabled look uses 0.4 instead.
     */
    private static final float ALPHA_FADE = 0.0f;

    /* Drag distance */
    private static final float DRAG_DISTANCE = 100f;

    /* Time taken off the drag animation when hiding */
    private static final long REDUCE_FADE_TIME = 100;

    /**
     * Unit direction of the drag slide, multiplied by DRAG_DISTANCE. stateChanged sets these
     * before it posts mAnimateDragRunnable. mDragY is negated when applied, so a value of 1 gives
     * a y offset of -100.
     */
    private int mDragY = 0;
    private int mDragX = 0;
    private ShutterButtonTexture mButtonTexture;

    /** Views that follow the button's visibility, such as the display cutout circles. */
    private final Set<AbstractComponentVisibilityListener> mVisibilityListeners =
            new CopyOnWriteArraySet<>();
    /**
     * True while a drag or fade runnable is animating. stateChanged checks it so it does not start
     * a second slide or show the button mid-animation, and each onAnimationEnd clears it.
     */
    private boolean mAnimateProcessing;
    /**
     * Chooses the direction of mAnimateDragRunnable. True fades out and slides away, then disables
     * and hides the button; false slides in and fades up, then enables it.
     */
    private boolean mIsHideAnimation;
    /**
     * Mode read from SettingsHelper, refreshed on mode init and on entering idle.
     */
    private int mMode;
    /**
     * Navigation bar height when the app reports a soft TSB, else 0. It is refreshed on each
     * surface change and logged by getPosition.
     */
    private float mTsbOffset;

    /**
     * Holds running animations by order key; onPreDraw advances them with the view matrix on each
     * frame.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * One toast per model, so each model's result replaces only its own earlier toast. The result
     * handler cancels the old toast before it makes a new one.
     */
    private Toast mToastInception = new Toast(CameraApp.getInstance().getApplicationContext());
    private Toast mToastSsd = new Toast(CameraApp.getInstance().getApplicationContext());
    private Toast mToastHandsSsd = new Toast(CameraApp.getInstance().getApplicationContext());
    private Toast mToastGestureMV1 = new Toast(CameraApp.getInstance().getApplicationContext());

    /**
     * Lets the shared collision handling fade the button and stop its clicks, by routing alpha and
     * clickability to the texture.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        protected Texture getTexture() {
            return mButtonTexture;
        }

        @Override
        protected void applyAlpha(float alpha) {
            mButtonTexture.setAlpha(alpha);
        }

        @Override
        protected void setClickEnable(boolean enable) {
            mButtonTexture.setClickable(enable);
        }
    };

    /**
     * Receives MCF sub-machine callbacks. It is attached on entering idle and detached on exiting
     * idle.
     */
    McfStateMachine.McfStateAdapter mMcfStateAdapter = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onRealTimeDepthStatus(@NonNull McfRtDepthStatus status) {
            // Only segmentation or relighting modes gate the button on depth status; in other
            // modes the status is ignored.
            if (SettingsHelper.isSegmentationMode() || SettingsHelper.isRelightingSelected()) {
                if (SettingsHelper.isCaptureAllowed()) {
                    if (Util.DEBUG) Log.d(TAG, "onRealTimeDepthStatus() animateEnable");
                    animateEnable();
                } else {
                    if (Util.DEBUG) Log.d(TAG, "onRealTimeDepthStatus() animateDisable");
                    animateDisable();
                }
            }
        }

        @Override
        public void onAutoCapture(@NonNull McfCallbackAutoCapture autoCapture) {
            if (Util.DEBUG) Log.d(TAG, "onAutoCapture: " + autoCapture);
            // Both handled action codes build a bundle like that of a shutter click. Down and up
            // get the same uptime, so the click has zero duration, and the bundle goes to the
            // renderer as a SHUTTER_BUTTON_CLICKED trigger. Any other action code is ignored.
            if (autoCapture.mAction == 1) {
                Bundle bundle = new Bundle(5);
                bundle.putLong("ON_DOWN", SystemClock.uptimeMillis());
                bundle.putLong("ON_UP", SystemClock.uptimeMillis());
                bundle.putInt("CAPTURE_AUTO_CAPTURE_TYPE", autoCapture.mType);
                bundle.putLong("CAPTURE_AUTO_CAPTURE_REF_TIME", autoCapture.mRefTimestampNs);
                bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                // Type 1 forces no timer. Otherwise the timer setting is multiplied by 1000, so 3
                // becomes 3000. A value of 0 leaves TIMER out of the bundle.
                int timer = (autoCapture.mType == 1) ? 0 :
                        SettingsManager.get(SettingsManager.TIMER).getValue();
                if (timer != 0) {
                    bundle.putInt("TIMER", timer * 1000);
                }
                mRenderer.dispatchEvent(new com.motorola.camera.fsm.camera.Trigger(
                        com.motorola.camera.fsm.camera.Trigger.Event.SHUTTER_BUTTON_CLICKED,
                        bundle));
            } else if (autoCapture.mAction == 2) {
                Bundle bundle = new Bundle(7);
                bundle.putLong("ON_DOWN", SystemClock.uptimeMillis());
                bundle.putLong("ON_UP", SystemClock.uptimeMillis());
                // This path always uses a fixed 1500 timer, flagged as a dots timer, whatever the
                // timer setting holds.
                bundle.putInt("TIMER", 1500);
                bundle.putBoolean("IS_DOTS_TIMER", true);
                bundle.putInt("CAPTURE_AUTO_CAPTURE_TYPE", autoCapture.mType);
                bundle.putLong("CAPTURE_AUTO_CAPTURE_REF_TIME", autoCapture.mRefTimestampNs);
                bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                mRenderer.dispatchEvent(new com.motorola.camera.fsm.camera.Trigger(
                        com.motorola.camera.fsm.camera.Trigger.Event.SHUTTER_BUTTON_CLICKED,
                        bundle));
            }
        }
    };

    /**
     * Timestamp of the last ML-triggered capture. It is static, so every instance shares it, and 0
     * means no capture yet.
     */
    private static long mLastMlTimestampNs;
    private final CinemagraphComponent.CinemagraphAdapter mCinemagraphAdapter = new CinemagraphComponent.CinemagraphAdapter() {
        @Override
        public void onPreviewFrameCapture(int current) {
            // Maps the frame count to a progress fraction where 75 frames give 1.0; for example,
            // 30 gives 0.4.
            mButtonTexture.setProgress(1f * current / 75f);
        }
    };

    /**
     * Receives ML sub-machine results. It is attached when the mode UI hides or when mode, photo
     * roll or first-use states are exited. It is detached on showing the mode UI and on entering
     * photo roll drag or opening, first use, teardown or app closing.
     */
    McfMlStateMachine.McfMlStateAdapter mMcfMlStateAdapter = new McfMlStateMachine.McfMlStateAdapter() {
        @Override
        public void onModelStarted(@NonNull McfParameters.Model model, int status) {
            if (Util.DEBUG) Log.d(TAG, "onModelStarted: model=" + model + ", status=" + status);
        }

        @Override
        public synchronized void onModelResults(@NonNull McfCallbackModelResults modelResults) {
            if (modelResults.mModel == McfParameters.Model.INCEPTION &&
                    modelResults.mStatus == 0) {
                ArrayList<McfModelResult> results = modelResults.mResults;
                StringBuilder sb = new StringBuilder();
                boolean added = false;
                int count = 0;
                // Keeps, in list order, at most the first two results scoring 0.20 or more, one
                // per line. For example, scores 0.5, 0.1, 0.3, 0.9 keep the first and third. The
                // #.00 pattern drops a leading zero, so 0.5 prints as .50.
                for (McfModelResult result : results) {
                    if (result.mScore >= 0.20 && count < 2) {
                        if (added && count != 0) {
                            sb.append("\n");
                        }
                        DecimalFormat df = new DecimalFormat("#.00");
                        sb.append(result.mLabel + ":" + df.format(result.mScore));
                        added = true;
                        count++;
                    }
                }
                // The old toast is cancelled even when no result qualifies, so a stale label does
                // not linger.
                mToastInception.cancel();
                if (added) {
                    mToastInception = Toast.makeText(
                        CameraApp.getInstance().getApplicationContext(),
                        sb.toString(), Toast.LENGTH_SHORT);
                    mToastInception.setGravity(Gravity.BOTTOM, 0, 0);
                    // Tints the toast's view white with a background alpha of 85 out of 255.
                    View view = mToastInception.getView();
                    view.setBackgroundColor(Color.WHITE);
                    view.getBackground().setAlpha(85);
                    mToastInception.show();
                }

                // A separate pass over all results, not only the two shown: any coffee mug label
                // scoring 0.60 or more counts.
                boolean coffeeDetected = false;
                for (McfModelResult result : results) {
                    if (result.mLabel.equals("coffee mug") && result.mScore >= 0.60) {
                        coffeeDetected = true;
                        break;
                    }
                }
                // Fires at most once per 1000000000 timestamp units, which is one second if the
                // stamps are nanoseconds. With a last capture at 5.0e9, a result at 5.5e9 is
                // skipped and one at 6.1e9 fires. A last stamp of 0 always fires.
                if (coffeeDetected && (mLastMlTimestampNs == 0 ||
                        modelResults.mTimestampNs - mLastMlTimestampNs > 1000000000)) {
                    if (Util.DEBUG) Log.d(TAG, "onModelResults: \"coffee mug\" shutter");
                    Bundle bundle = new Bundle(4);
                    bundle.putLong("ON_DOWN", SystemClock.uptimeMillis());
                    bundle.putLong("ON_UP", SystemClock.uptimeMillis());
                    bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                    mRenderer.dispatchEvent(new com.motorola.camera.fsm.camera.Trigger(
                            com.motorola.camera.fsm.camera.Trigger.Event.SHUTTER_BUTTON_CLICKED,
                            bundle));
                    // Stored only when a capture fires, so skipped detections do not move the
                    // window forward.
                    mLastMlTimestampNs = modelResults.mTimestampNs;
                }
            }
            if (modelResults.mModel == McfParameters.Model.SSDMOBILENET &&
                    modelResults.mStatus == 0) {
                ArrayList<McfModelResult> results = modelResults.mResults;
                StringBuilder sb = new StringBuilder();
                boolean added = false;
                int count = 0;
                // Same selection as the first model's, with a 0.45 threshold, and the bounding box
                // is appended when the result marks it valid.
                for (McfModelResult result : results) {
                    if (result.mScore >= 0.45f && count < 2) {
                        if (added && count != 0) {
                            sb.append("\n");
                        }
                        DecimalFormat df = new DecimalFormat("#.00");
                        sb.append(result.mLabel + ":" + df.format(result.mScore));
                        if (result.mBoundingBoxValid) {
                            sb.append(":" + result.mBoundingBox.toString());
                        }
                        added = true;
                        count++;
                    }
                }
                mToastSsd.cancel();
                if (added) {
                    mToastSsd = Toast.makeText(
                            CameraApp.getInstance().getApplicationContext(),
                            sb.toString(), Toast.LENGTH_SHORT);
                    // Shown at the top; the hands toast uses the same gravity with a y offset of
                    // 200 so it sits lower.
                    mToastSsd.setGravity(Gravity.TOP, 0, 0);
                    View view = mToastSsd.getView();
                    view.setBackgroundColor(Color.YELLOW);
                    view.getBackground().setAlpha(85);
                    mToastSsd.show();
                }
            }
            if (modelResults.mModel == McfParameters.Model.HANDSSSD &&
                    modelResults.mStatus == 0) {
                ArrayList<McfModelResult> results = modelResults.mResults;
                StringBuilder sb = new StringBuilder();
                boolean added = false;
                int count = 0;
                for (McfModelResult result : results) {
                    if (result.mScore >= 0.45f && count < 2) {
                        if (added && count != 0) {
                            sb.append("\n");
                        }
                        DecimalFormat df = new DecimalFormat("#.00");
                        sb.append(result.mLabel + ":" + df.format(result.mScore));
                        if (result.mBoundingBoxValid) {
                            sb.append(":" + result.mBoundingBox.toString());
                        }
                        added = true;
                        count++;
                    }
                }
                mToastHandsSsd.cancel();
                if (added) {
                    mToastHandsSsd = Toast.makeText(
                            CameraApp.getInstance().getApplicationContext(),
                            sb.toString(), Toast.LENGTH_SHORT);
                    mToastHandsSsd.setGravity(Gravity.TOP, 0, 200);
                    View view = mToastHandsSsd.getView();
                    view.setBackgroundColor(Color.MAGENTA);
                    view.getBackground().setAlpha(85);
                    mToastHandsSsd.show();
                }
            }
            if (modelResults.mModel == McfParameters.Model.GESTURE_MV1) {
                int status = modelResults.mStatus;
            }
        }
    };

    /**
     * Installs the fade policy at construction; the texture it routes to is created later, in
     * loadTextures.
     */
    public ShutterButton(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        setCollisionPolicy(mFadeCollisionPolicy);
    }

    @Override
    public void registerVisibilityListener(AbstractComponentVisibilityListener listener) {
        // Set semantics ignore a listener added twice. The copy-on-write set lets the texture's
        // visibility callback iterate while listeners are added or removed.
        mVisibilityListeners.add(listener);
    }

    @Override
    public void unregisterVisibilityListener(AbstractComponentVisibilityListener listener) {
        mVisibilityListeners.remove(listener);
    }

    @Override
    protected boolean loadTextures() {
        super.loadTextures();
        // The texture is created anew on each load. The visibility listener is attached before any
        // hide or show, so listeners see the first change.
        mButtonTexture = new ShutterButtonTexture(mRenderer, this);
        mButtonTexture.setVisibilityChangeListener(visible -> {
            for (AbstractComponentVisibilityListener listener : mVisibilityListeners) {
                listener.updateVisibility(visible);
            }
        });
        mTsbOffset = getTsbOffset();
        mButtonTexture.loadTexture();
        // Hidden first, then shown only when the slider is not at another mode and
        // shouldShowShutter allows it.
        mButtonTexture.hide();
        mMode = SettingsHelper.getCurrentMode();
        mButtonTexture.setMode(mMode, true);
        // Keeps the texture's current x but recomputes y from the capture bar position.
        mButtonTexture.setPostTranslation(getPosition());
        if (SettingsHelper.isModeSliderAtOtherMode()) {
            mButtonTexture.hide();
        } else if (shouldShowShutter()) {
            mButtonTexture.show();
        }
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing to release if loadTextures never ran.
        if (!isTexInitialized()) {
            return;
        }
        mButtonTexture.unloadTexture();
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // stateChanged receives only these keys, so a new branch there needs its key added here as
        // well.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getModeInitKeys())
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .add(CameraModeSwitch.MODE_HIDE_UI_KEY)
                .add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                .add(CameraModeSwitch.MODE_CHANGE_KEY)
                .add(CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY)
                .add(CameraModeSwitch.MODE_KEY)
                .add(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                .add(CameraModeSwitch.MODE_TEARDOWN_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .add(GalleryStates.GALLERY_OPEN_KEY)
                .add(MultiShotStates.MULTI_SHOT_KEY)
                .add(MultiShotStates.MS_CAPTURE_KEY)
                .add(MultiShotStates.MS_UNLOCK_FOCUS_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_KEY)
                .add(SettingsStates.SETTINGS_OPEN_KEY)
                .add(SingleShotStates.SINGLE_SHOT_KEY)
                .add(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                .add(SingleShotStates.SS_CAPTURE_KEY)
                .add(SingleShotStates.SS_MCF_CAPTURE_KEY)
                .add(SingleShotStates.SS_WAIT_FOR_MCF_PROCESS_KEY)
                .add(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                .add(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                .add(PanoShotStates.PS_CAPTURE_KEY)
                .add(PanoShotStates.PS_SAVING_KEY)
                .add(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                .add(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                .add(VideoStates.VIDEO_STOP_CAPTURE_KEY)
                .add(WideSelfieShotStates.WS_CAPTURE_KEY)
                .add(Main.CLOSE_KEY)
                .add(ErrorState.ERROR_KEY)
                .add(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(final ChangeEvent<StateKey, FsmContext> changeEvent) {
        // Events that arrive before the textures load are dropped; loadTextures reads the current
        // settings itself.
        if (!isTexInitialized()) {
            return;
        }

        if (StateHelper.isEnteringModeInit(changeEvent)) {
            mMode = SettingsHelper.getCurrentMode();
        }

        // At camera init, once loading is done, the button appears unless the slider points at
        // another mode or a slide animation owns visibility.
        if (changeEvent.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY) &&
                CameraModeSwitch.isUseCase(changeEvent.getContext(), Constants.UseCase.CAMERA_INIT) &&
                shouldShowShutter()) {
            if (SettingsHelper.isModeSliderAtOtherMode()) {
                mButtonTexture.hide();
            } else if (!mAnimateProcessing) {
                mButtonTexture.show();
            }
        }

        // During a single shot the button ignores touches and clicks. On exit, applyAlpha is
        // reverted and the processing animation is stopped.
        if (changeEvent.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            mButtonTexture.cancelTouch();
            mButtonTexture.enableClick(false);
            mButtonTexture.enableLongClick(false);
            mButtonTexture.applyAlpha(true);
        } else if (changeEvent.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            mButtonTexture.animateProcessing(false);
            mButtonTexture.applyAlpha(false);
        } else if (changeEvent.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            mButtonTexture.animateHide();
        } else if (changeEvent.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            mButtonTexture.show();
        } else if (changeEvent.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // Here only super night capture shows processing, while entering the wait for MCF
            // processing always does.
            if (SettingsHelper.isSuperNightCapture()) {
                mButtonTexture.animateProcessing(true);
            }
        } else if (changeEvent.isEntering(SingleShotStates.SS_WAIT_FOR_MCF_PROCESS_KEY)) {
            mButtonTexture.animateProcessing(true);
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY)) {
            mButtonTexture.cancelTouch();
            mButtonTexture.enableClick(false);
            mButtonTexture.enableLongClick(false);
        } else if (changeEvent.isEntering(ErrorState.ERROR_KEY) ||
                changeEvent.isEntering(GalleryStates.GALLERY_OPENING_KEY) ||
                changeEvent.isEntering(SettingsStates.SETTINGS_OPEN_KEY) ||
                changeEvent.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY) ||
                changeEvent.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY) ||
                changeEvent.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
            // Overlays and errors disable the button. Gallery opening hides it at once, and the
            // other states animate it out.
            mButtonTexture.enableClick(false);
            mButtonTexture.enableLongClick(false);
            if (changeEvent.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
                mButtonTexture.hide();
            } else {
                mButtonTexture.animateHide();
            }
        } else if (changeEvent.isExiting(GalleryStates.GALLERY_OPEN_KEY)) {
            mButtonTexture.show();
        } else if (changeEvent.isEntering(PanoShotStates.PS_SAVING_KEY)) {
            mButtonTexture.enableClick(false);
            mButtonTexture.enableLongClick(false);
            mButtonTexture.hide();
        } else if (changeEvent.isEntering(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)) {
            // The progress adapter is attached to the cinemagraph component only while capturing,
            // and it is removed on exit.
            CinemagraphComponent cinemagraph = ((CinemagraphComponent) mTextureManager
                    .getComponent(DrawOrder.CINEMAGRAPH));
            cinemagraph.addAdapter(mCinemagraphAdapter);
            mButtonTexture.onCinemaFrameCaptureStart();
        } else if (changeEvent.isExiting(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)) {
            mButtonTexture.onCinemaFrameCaptureEnd();
            CinemagraphComponent cinemagraph = ((CinemagraphComponent) mTextureManager
                    .getComponent(DrawOrder.CINEMAGRAPH));
            cinemagraph.removeAdapter(mCinemagraphAdapter);
        } else if (StateHelper.isEnteringIdle(changeEvent)) {
            // Entering idle resets the button from the current settings: mode, no processing
            // animation, visibility, and either enabled or the 0.4 disabled look. It then attaches
            // the MCF adapter.
            mMode = SettingsHelper.getCurrentMode();
            mButtonTexture.setMode(mMode, false);
            mButtonTexture.animateProcessing(false);
            if (shouldShowShutter()) {
                mButtonTexture.show();
            } else {
                mButtonTexture.hide();
            }
            if (SettingsHelper.isCaptureAllowed()) {
                enable();
            } else {
                disable();
            }
            registerMcfStateListener(true, changeEvent.getContext());
        } else if (StateHelper.isExitingIdle(changeEvent)) {
            registerMcfStateListener(false, changeEvent.getContext());
        } else if (changeEvent.isEntering(MultiShotStates.MS_CAPTURE_KEY)) {
            mButtonTexture.setMultiShotCapture(true);
        } else if (changeEvent.isExiting(MultiShotStates.MS_CAPTURE_KEY)) {
            mButtonTexture.setMultiShotCapture(false);
        } else if (changeEvent.isExiting(MultiShotStates.MS_UNLOCK_FOCUS_KEY) ||
                changeEvent.isEntering(Main.CLOSE_KEY)) {
            if (mButtonTexture != null) {
                mButtonTexture.cancelTouch();
            }
        } else if (changeEvent.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            mButtonTexture.animateHideVideoBtn();
        } else if (changeEvent.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)) {
                mButtonTexture.changeVideoCapturingState();
        } else if (changeEvent.isEntering(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            mButtonTexture.setupVideoState();
        } else if (changeEvent.isEntering(PanoShotStates.PS_CAPTURE_KEY) ||
                changeEvent.isEntering(WideSelfieShotStates.WS_CAPTURE_KEY)) {
            mButtonTexture.changePhotoCapturingState();
        } else if (changeEvent.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY)) {
            // Pro wheel idle restores full alpha and animates the button in if it should be shown.
            mButtonTexture.applyAlpha(false);
            mButtonTexture.wheelOpened();
            if (shouldShowShutter()) {
                mButtonTexture.animateShow();
            }
        } else if (changeEvent.isEntering(StateHelper.getFirstUseKeys()) ||
                changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) ||
                changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            mButtonTexture.hide();
            registerMcfMlStateListeners(false, changeEvent.getContext());
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) {
            // Showing the mode UI slides the button out. Left-page modes use a y offset, while
            // middle or right pages or an upward switch use an x offset. If neither case matches,
            // the previous direction values are reused.
            if (SettingsHelper.isLeftPageMode(SettingsHelper.getCurrentMode())) {
                mDragX = 0;
                mDragY = 1;
            } else if (SettingsHelper.isMiddlePageMode(SettingsHelper.getCurrentMode()) ||
                    SettingsHelper.isRightPageMode(SettingsHelper.getCurrentMode()) ||
                    CameraModeSwitch.getSwitchDirection(changeEvent.getContext()) ==
                            Trigger.DragDirection.UP) {
                mDragX = 1;
                mDragY = 0;
            }
            // Skipped while another slide or fade runs, so the button is not animated twice at
            // once.
            mIsHideAnimation = true;
            if (!mAnimateProcessing) {
                mRenderer.runOnGlThread(mAnimateDragRunnable);
            }
            registerMcfMlStateListeners(false, changeEvent.getContext());
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_HIDE_UI_KEY)) {
            if (SettingsHelper.isLeftPageMode(SettingsHelper.getCurrentMode()) ||
                    CameraModeSwitch.getSwitchDirection(changeEvent.getContext()) ==
                            Trigger.DragDirection.DOWN) {
                mDragX = 0;
                mDragY = 1;
            } else if (SettingsHelper.isMiddlePageMode(SettingsHelper.getCurrentMode()) ||
                    SettingsHelper.isRightPageMode(SettingsHelper.getCurrentMode())) {
                mDragX = 1;
                mDragY = 0;
            }
            mIsHideAnimation = false;
            mButtonTexture.setVisibility(true);
            mButtonTexture.setAlpha(0f);
            if (!mAnimateProcessing) {
                mRenderer.runOnGlThread(mAnimateDragRunnable);
            }
            registerMcfMlStateListeners(true, changeEvent.getContext());
        } else if (changeEvent.isExiting(CameraModeSwitch.MODE_KEY) ||
                changeEvent.isExiting(PhotoRollStates.PHOTO_ROLL_KEY) ||
                changeEvent.isExiting(StateHelper.getFirstUseKeys())) {
            registerMcfMlStateListeners(true, changeEvent.getContext());
        } else if (StateHelper.isEnteringAppClosing(changeEvent) ||
                changeEvent.isEntering(CameraModeSwitch.MODE_TEARDOWN_KEY)) {
            registerMcfMlStateListeners(false, changeEvent.getContext());
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_CHANGE_KEY) &&
                CameraModeSwitch.isUseCaseAny(changeEvent.getContext(), Constants.UseCase.MODE_SWITCH,
                        Constants.UseCase.MONO_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH) ||
                changeEvent.isEntering(CameraModeSwitch.MODE_OPEN_CAMERA_KEY) &&
                        !isPermissionGranted(changeEvent.getContext())) {
            Bundle bundle = changeEvent.getContext().getBundle(FsmContext.BundleType.MODE);
            mButtonTexture.cancelTouch();
            // A switch with no drag direction updates the mode without animating.
            boolean directUpdate =
                    CameraModeSwitch.getSwitchDirection(changeEvent.getContext()) == null;
            mDragY = 0;
            // A left drag offsets x by +100, a right drag by -100, and a down drag offsets y by
            // -100. Other directions keep the previous mDragX with no y offset.
            if (CameraModeSwitch.getSwitchDirection(changeEvent.getContext()) ==
                    Trigger.DragDirection.LEFT) {
                mDragX = 1;
            } else if (CameraModeSwitch.getSwitchDirection(changeEvent.getContext()) ==
                    Trigger.DragDirection.RIGHT) {
                mDragX = -1;
            } else if (CameraModeSwitch.getSwitchDirection(changeEvent.getContext()) ==
                    Trigger.DragDirection.DOWN) {
                mDragX = 0;
                mDragY = 1;
            }
            boolean isModeMenuVisible = ((ModeMenuComponent)
                    (mTextureManager.getComponent(DrawOrder.MODES_MENU))).isModeMenuVisibility();
            // Nothing changes when the target mode maps to the current button state and the mode
            // menu is hidden. For example, switching between two modes that share a button state
            // leaves the button as it is.
            if (mButtonTexture.mCurrButtonState.ordinal() == mButtonTexture.getButtonState(
                    bundle.getInt("MODE")) && !isModeMenuVisible) {
                if (Util.DEBUG) Log.d(TAG, "ButtonState : " + mButtonTexture.mCurrButtonState);
                return;
            }
            // Alpha drops to 0 before the new mode is applied, so the runnable below fades the
            // button in. With the mode menu visible, it slides in instead.
            mButtonTexture.setAlpha(0f);
            mButtonTexture.setMode(bundle.getInt("MODE"), true);
            if (!mAnimateProcessing && !directUpdate) {
                mIsHideAnimation = false;
                mButtonTexture.setVisibility(true);
                if (isModeMenuVisible) {
                    mRenderer.runOnGlThread(mAnimateDragRunnable);
                } else {
                    mRenderer.runOnGlThread(mAnimateFadeRunnable);
                }
            }
        } else if (changeEvent.isEntering(SingleShotStates.SS_CAPTURE_KEY) &&
                SettingsHelper.shouldShowLongExposureProcess()) {
            // Starts the capture processing animation when the long exposure process is shown.
            mButtonTexture.animateCaptureProcessing(1L);
        }
    }

    /**
     * Reads the grant flag from the permissions bundle; a missing key reads as false.
     */
    private static boolean isPermissionGranted(FsmContext context) {
        Bundle bundle = context.getBundle(FsmContext.BundleType.PERMISSIONS);
        return bundle.getBoolean("PERMISSIONS_GRANTED");
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        float x = mButtonTexture.getPostTranslation().x;
        // Scales the capture bar position by surface density and measures it from the bottom edge
        // of a view centered at 0. For example, height 2000 with a bar at 100 and density 3 gives
        // -1000 + 300 = -700.
        float y = (-mViewSize.height / 2f + LayoutManager.getCaptureBarY() * mRenderer.getSurfaceDensity());
        position.set(x, y, 0f);
        if (Util.VERBOSE) Log.v(TAG, "getPosition:" + position + " tsbOffset:" + mTsbOffset);
        return position;
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize surfaceSize) {
        // The navigation bar size may change with the surface, so the offset is refreshed and the
        // current orientation is applied again.
        mTsbOffset = getTsbOffset();
        onRotate(mOrientation);
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        // Skipped until the textures load.
        if (isTexInitialized()) {
            mButtonTexture.setDisplayOrientation(orientation);
        }
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projMatrix, float[] env) {
        // Advances the texture and the running animations before drawing, then returns the
        // texture's visibility flag.
        mButtonTexture.onPreDraw(viewMatrix, env);
        mAnimationTracker.animationUpdate(viewMatrix);
        return mButtonTexture.mVisible;
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projMatrix, float[] modelMatrix) {
        // Not drawn on the CLI display; shouldShowShutter and the animation runnables make the
        // same check.
        if (!mRenderer.isCliDisplay()) {
            mButtonTexture.draw(viewMatrix, modelMatrix);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touch handling, including clicks, is done by the texture.
        return mButtonTexture.onUiEvent(event);
    }

    @Override
    public PointF getLayoutSize() {
        return mButtonTexture.getLayoutSize();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private boolean shouldShowShutter() {
        // Hidden when the capture action setting holds 2, or on the CLI display.
        return !(2 ==
                ((Integer) SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue())) &&
                !mRenderer.isCliDisplay();
    }

    private float getTsbOffset() {
        // Non-zero only when the app reports a soft TSB.
        return CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
    }

    /**
     * Adds or removes the ML adapter on the context's MCF_ML sub-machine. The calls in
     * stateChanged pair these so the adapter is attached only between the matching enter and exit
     * events.
     */
    private void registerMcfMlStateListeners(boolean register, FsmContext context) {
        McfMlStateMachine stateMachine = (McfMlStateMachine) (context
                .getSubStateMachine(FsmContext.SubStateMachineType.MCF_ML));
        if (register) {
            stateMachine.addStateListener(mMcfMlStateAdapter);
        } else {
            stateMachine.removeStateListener(mMcfMlStateAdapter);
        }
    }

    /**
     * Adds or removes the MCF adapter on the context's MCF sub-machine, paired with entering and
     * exiting idle.
     */
    private void registerMcfStateListener(boolean register, FsmContext context) {
        McfStateMachine stateMachine = (McfStateMachine) (context
                .getSubStateMachine(FsmContext.SubStateMachineType.MCF));
        if (register) {
            stateMachine.addStateListener(mMcfStateAdapter);
        } else {
            stateMachine.removeStateListener(mMcfStateAdapter);
        }
    }

    private Runnable mAnimateDragRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns before setting mAnimateProcessing, so the CLI display never blocks later
            // animations.
            if (mRenderer.isCliDisplay()) {
                return;
            }
            mAnimateProcessing = true;
            // Offset from rest: mDragX 1 with mDragY 0 gives (100, 0), and mDragY 1 gives (0,
            // -100).
            float ofx = mDragX * DRAG_DISTANCE;
            float ofy = -mDragY * DRAG_DISTANCE;
            final Vector3F position = mButtonTexture.getPostTranslation();
            final Vector3F newPosition = new Vector3F(position);
            newPosition.add(ofx, ofy, 0.0f);
            // dx and dy point from the offset back to rest, so applyValue at v 1 puts the button
            // at rest and at v 0 at the offset. A hide runs v from 1 to 0 and a show from 0 to 1,
            // and v also serves as alpha.
            final float dx = position.x - newPosition.x;
            final float dy = position.y - newPosition.y;
            // 260 for a show, and 260 - 100 = 160 for a hide.
            long duration = ANIMATION_DURATION * 2 + 60l - (mIsHideAnimation ? REDUCE_FADE_TIME
                    : 0);
            float fromAlpha = (mIsHideAnimation) ? 1.0f : ALPHA_FADE;
            float toAlpha = (mIsHideAnimation) ? ALPHA_FADE : 1.0f;
            GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    // At the end the button snaps back to its rest position. A hide then disables
                    // it and makes it invisible there, and a show enables it.
                    mRenderer.requestRenderWhenDirty(ShutterButton.this);
                    mAnimateProcessing = false;
                    mButtonTexture.setPostTranslation(position);
                    if (mIsHideAnimation) {
                        disable();
                        mButtonTexture.setVisibility(false);
                    } else {
                        enable();
                    }
                }

                @Override
                public void onAnimationStart(Animation anim) {
                    mRenderer.requestRenderContinuously(ShutterButton.this);
                }

                @Override
                public void applyValue(Animation anim, float v) {
                    mButtonTexture.setAlpha(v);
                    mButtonTexture.setPostTranslation(newPosition.x + (dx * v), newPosition.y
                            + (dy * v), newPosition.z);
                }
            }, duration, fromAlpha, toAlpha, Animation.RepeatMode.REVERSE, 0);
            animation.startAnimation(mButtonTexture, mOrientation);
            animation.setInterpolator(new AccelerateInterpolator());
            // Registered under ANIM_DRAG, so onPreDraw advances it.
            mAnimationTracker.addAnimation(animation, ANIM_DRAG);
        }
    };

    /**
     * Tracker key for the drag slide; the fades use ANIMATION_ORDER and ANIM_FADE.
     */
    private static final int ANIM_DRAG = 2;

    public void animateDisable() {
        // Compares exactly with 0.4, the alpha that disable sets, so a button already disabled is
        // not faded again.
        if (mButtonTexture.getAlpha() == 0.4f) return;
        mRenderer.runOnGlThread(mAnimateDisableRunnable);
    }

    public void animateEnable() {
        // Compares exactly with 1.0, the alpha that enable sets, so a button already enabled is
        // not faded again.
        if (mButtonTexture.getAlpha() == 1.0f) return;
        mRenderer.runOnGlThread(mAnimateEnableRunnable);
    }

    /**
     * The enabled state is full alpha with click and long click on; isEnabled reads only the
     * alpha.
     */
    public void enable() {
        mButtonTexture.enableClick(true);
        mButtonTexture.enableLongClick(true);
        mButtonTexture.setAlpha(1.0f);
    }

    public void disable() {
        // Cancels any touch in progress before turning clicks off, so a press already under way is
        // dropped.
        mButtonTexture.cancelTouch();
        mButtonTexture.enableClick(false);
        mButtonTexture.enableLongClick(false);
        mButtonTexture.setAlpha(0.4f);
    }

    public boolean isEnabled() {
        // Any alpha other than exactly 1.0, including values mid-animation, reads as disabled.
        return mButtonTexture.getAlpha() == 1.0f;
    }

    /**
     * Tracker key for the mode-change fade-in.
     */
    private static final int ANIM_FADE = 3;

    private Runnable mAnimateFadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRenderer.isCliDisplay()) {
                return;
            }
            // Fades from 0 to 1 over 260 and enables the button at the end; stateChanged uses it
            // for mode changes while the mode menu is hidden.
            mAnimateProcessing = true;
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {

                @Override
                public void onAnimationEnd(final Animation anim) {
                    mRenderer.requestRenderWhenDirty(ShutterButton.this);
                    mAnimateProcessing = false;
                    enable();
                }

                @Override
                public void onAnimationStart(final Animation anim) {
                    mRenderer.requestRenderContinuously(ShutterButton.this);
                }
            }, ANIMATION_DURATION * 2 + 60l, ALPHA_FADE, 1.0f, Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mButtonTexture, mOrientation);
            animation.setInterpolator(new AccelerateInterpolator());
            mAnimationTracker.addAnimation(animation, ANIM_FADE);
        }
    };

    private Runnable mAnimateEnableRunnable = new Runnable() {
        @Override
        public void run() {
            // Fades from 0.4 to 1 over 100, then calls enable, which sets alpha to 1 and turns
            // clicks back on.
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation anim) {
                    mRenderer.requestRenderContinuously(ShutterButton.this);
                }

                @Override
                public void onAnimationEnd(final Animation anim) {
                    enable();
                    mRenderer.requestRenderWhenDirty(ShutterButton.this);
                }
            }, ANIMATION_DURATION, 0.4f, 1.0f, Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mButtonTexture, mOrientation);
            // Shares the ANIMATION_ORDER key with the disable fade.
            mAnimationTracker.addAnimation(animation, ANIMATION_ORDER);
        }
    };

    private Runnable mAnimateDisableRunnable = new Runnable() {
        @Override
        public void run() {
            // Fades from 1 to 0.4 over 100 and calls disable only at the end, so clicks are turned
            // off once the fade finishes.
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation anim) {
                    mRenderer.requestRenderContinuously(ShutterButton.this);
                }

                @Override
                public void onAnimationEnd(final Animation anim) {
                    disable();
                    mRenderer.requestRenderWhenDirty(ShutterButton.this);
                }
            }, ANIMATION_DURATION, 1.0f, 0.4f, Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mButtonTexture, mOrientation);
            mAnimationTracker.addAnimation(animation, ANIMATION_ORDER);
        }
    };
}
