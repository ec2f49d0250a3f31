/*
 * Builds the camera shutter control from child textures: a photo button and a video button, a
 * spinning progress ring, an exposure countdown ring with a cancel icon, and a "hold still"
 * caption. setMode picks which button is shown and which images it uses, and taps on a button
 * become mode-dependent Trigger events: capture, video capture, long press or mode switch.
 * Drawing, pre-draw, orientation changes and touches are passed on to the children, and the shared
 * AnimationTracker is advanced before each frame. Processing animations are posted to the GL
 * thread, and the mProcessingPending flag, guarded by this object's monitor, lets a stop request
 * that arrives before or during the posted work cancel it.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.RenderComponent;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Every child is post-translated to the origin in setPostTranslation, so the buttons, rings, icon
 * and caption are stacked on one centre and overlap. Which of them shows depends on visibility
 * flags set by the mode and processing methods.
 */
@SuppressWarnings("SpellCheckingInspection")
public class ShutterButtonTexture extends Texture {

    /** Tag for LOGs. */
    private static final String TAG = "ShutterButtonTexture";

    /**
     * Sweep range passed with a radii pair to setProgressAttr for both progress rings. Both rings
     * use the full 0 to 360 range.
     */
    public static final float[] PROGRESS_ANGLES = new float[] { 0, 360 };

    /**
     * Both colours are read through the CameraApp singleton when the class is initialised, so that
     * instance must exist before this class is first used.
     */
    private static final int PRIMARY_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    private static final int BG_COLOR = CameraApp.getInstance().getColor(R.color.countdown_bg);

    /**
     * setPostTranslation picks the large or normal radii from mIsLargeScreen for the spinner ring.
     * The cancel ring always uses CANCEL_PROGRESS_RADII.
     */
    private static final float[] PROGRESS_RADII = new float[] { 0.40625f, 0.46875f };
    private static final float[] PROGRESS_LARGE_RADII = new float[] { 0.42105263f, 0.47368422f };
    public static final float[] CANCEL_PROGRESS_RADII = new float[] { 0.40789476f, 0.47368422f };

    /**
     * Sizes are multiplied by mDensity in setPostTranslation. At a density of 3.0 the spinner ring
     * is 76 * 3 = 228 px on a large screen or 64 * 3 = 192 px otherwise, and the cancel ring is 72
     * * 3 = 216 px.
     */
    private static final float PROGRESS_SIZE = 64f;
    private static final float PROGRESS_LARGE_SIZE = 76f;
    private static final float CANCEL_PROGRESS_SIZE = 72f;
    private static final float PROGRESS_BORDER = 2f;
    private static final float PROGRESS_BORDER_GL = 0.0625f;
    private static final float PROGRESS_BORDER_LARGE_GL = (float) (2.0 / 38.0);
    private static final float PROGRESS_THICKNESS_GL = 0.125f;
    private static final float PROGRESS_THICKNESS_LARGE_GL = (float) (4.0 / 38.0);
    private static final float PROGRESS_THICKNESS = 4f;
    private static final float PROGRESS_THICKNESS_LARGE_GL2 = 0.13157895f;

    /**
     * Surface density taken once from the renderer at construction. It scales the ring sizes each
     * time the layout is rebuilt.
     */
    private final float mDensity;
    /**
     * Component given to the button textures and to the renderer's continuous-render requests
     * while the caption rotates.
     */
    private iGlComponent mGlComponent;

    /**
     * The five child textures are created by setupTextures from the constructor, so they are
     * non-null for the whole life of the object.
     */
    private AnimatedButtonTexture mCaptureTexture;
    private AnimatedButtonTexture mVideoTexture;
    private CurvedProgressTexture mProcessBar;
    private CurvedProgressTexture mCancelProcessBar;
    private ResourceTexture mCancelTexture;

    private TextTexture mSteadyText;

    /**
     * The default is overwritten in the constructor from CameraApp. It selects between the large
     * and normal image indices and ring sizes.
     */
    private boolean mIsLargeScreen = true;
    /**
     * While true, the capture button's isPressed override reports pressed, so the button keeps its
     * pressed look for the whole multi-shot sequence.
     */
    private boolean mIsMultiShotCapture = false;
    /**
     * The current visible button state.
     */
    public BUTTON_STATE mCurrButtonState = BUTTON_STATE.NONE;

    /**
     * Created lazily on the GL thread by either processing runnable. It is the key passed to
     * requestRenderContinuously when a progress animation starts and to requestRenderWhenDirty
     * when it ends.
     */
    private RenderComponent mContinuousCmp;

    /**
     * Animations are keyed by int: BG_PROC_ANIM, EXP_PROC_ANIM, or the caption's hashCode for its
     * rotation. hasAnimation and cancelAnimation look them up by the same key.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Length of one spinner cycle, passed as the GeneralAnimation duration. The countdown passes
     * an exposure converted to milliseconds in that same argument, so both durations are in
     * milliseconds.
     */
    private static final long ROTATION_TIME = 2000;
    private static final long ROTATE_ANIM_DURATION = 300;

    /**
     * Written only by setMode. The anonymous button subclasses read it when a tap completes, so
     * the trigger they build reflects the mode at tap time, not at creation.
     */
    private int mMode;

    private static final int TEXT_SIZE = 14;

    /**
     * getButtonState returns the ordinal of these constants, so reordering them changes the
     * integers that callers receive.
     */
    public enum BUTTON_STATE {
        PHOTO, PHOTO_CAPTURE, VIDEO, VIDEO_CAPTURE, CINEMAGRAPH, TEXT, NONE
    }

    /**
     * Tracker keys. BG_PROC_ANIM holds the spinner's fill animation or the exposure countdown, and
     * EXP_PROC_ANIM holds the spinner's rotation.
     */
    private static final int BG_PROC_ANIM = 1;
    private static final int EXP_PROC_ANIM = 2;

    /** Set while a posted spinner should still run; cleared when processing ends. */
    private boolean mProcessingPending = false;

    /**
     * mGlComponent must be assigned before setupTextures, because the two button textures are
     * built with it. mRenderer comes from the superclass constructor.
     */
    public ShutterButtonTexture(iRenderer renderer, iGlComponent glComponent) {
        super(renderer);
        mGlComponent = glComponent;
        mDensity = renderer.getSurfaceDensity();
        mIsLargeScreen = CameraApp.getInstance().isLargeScreen();
        setupTextures();
    }

    /**
     * The children are loaded first, then all click handling is switched off. The buttons stay
     * unclickable until enableClick, wheelOpened or animateProcessing(false) turns it back on.
     */
    @Override
    public void loadTexture() {
        mCaptureTexture.loadTexture();
        mVideoTexture.loadTexture();
        mCaptureTexture.setLargeDisplay(false);
        mVideoTexture.setLargeDisplay(false);
        mProcessBar.loadTexture();
        mCancelProcessBar.loadTexture();
        mCancelTexture.loadTexture();
        mSteadyText.loadTexture();
        mSteadyText.setTypeface(TextTexture.SANS_SERIF);
        mSteadyText.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        // Disable click events
        enableClick(false);
        enableLongClick(false);
    }

    @Override
    public void unloadTexture() {
        mCaptureTexture.unloadTexture();
        mVideoTexture.unloadTexture();
        mProcessBar.unloadTexture();
        mCancelProcessBar.unloadTexture();
        mCancelTexture.unloadTexture();
        mSteadyText.unloadTexture();
        mAnimationTracker.clearAnimations();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public PointF getLayoutSize() {
        final PointF photoSize = mCaptureTexture.getLayoutSize();
        final PointF videoSize = mVideoTexture.getLayoutSize();
        float width = Math.max(photoSize.x, videoSize.x);
        float height = Math.max(photoSize.y, videoSize.y);
        return new PointF(width, height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        Vector3F translation = getPostTranslation();
        PointF size = getLayoutSize();
        float halfWidth = size.x / 2;
        float halfHeight = size.y / 2;
        return new RectWrapper(translation.x - halfWidth, translation.y + halfHeight, translation.x + halfWidth,
                translation.y - halfHeight);
    }

    @Override
    protected void onDraw(float[] projectionMatrix, float[] anchor) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, projectionMatrix);

        if (mVideoTexture.isVisible()) {
            mVideoTexture.draw(mMvpMatrix, anchor);
        }
        if (mCaptureTexture.isVisible()) {
            mCaptureTexture.draw(mMvpMatrix, anchor);
        }
        if (mProcessBar.isVisible()) {
            mProcessBar.draw(mMvpMatrix, anchor);
        }
        if (mCancelProcessBar.isVisible()) {
            mCancelProcessBar.draw(mMvpMatrix, anchor);
            mCancelTexture.draw(mMvpMatrix, anchor);
            mSteadyText.draw(projectionMatrix, anchor);
        }
    }

    @Override
    public void onPreDraw(float[] projectionMatrix, float[] anchor) {
        mAnimationTracker.animationUpdate(projectionMatrix);
        mCaptureTexture.onPreDraw(projectionMatrix, anchor);
        mVideoTexture.onPreDraw(projectionMatrix, anchor);
        mCancelProcessBar.onPreDraw(projectionMatrix, anchor);
        mCancelTexture.onPreDraw(mMvpMatrix, anchor);
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        mCaptureTexture.setDisplayOrientation(displayOrientation);
        mVideoTexture.setDisplayOrientation(displayOrientation);
        mCancelProcessBar.setDisplayOrientation(displayOrientation);
        mCancelTexture.setDisplayOrientation(displayOrientation);

        applyRotationAnimation(displayOrientation);
    }

    /**
     * A hidden caption is snapped straight to the new angle. A visible one turns along the shorter
     * way. Example: from 270 to 0, the difference is -270, which becomes 90 after adding 360. That
     * is at most 180, so the target is 270 + 90 = 360, and the end callback stores the equal angle
     * 0. From 0 to 270, the difference 270 is over 180 and becomes -90, so the caption turns
     * backwards to -90.
     */
    private void applyRotationAnimation(final int rotation) {
        if (!mSteadyText.isVisible()) {
            mSteadyText.setPreRotation(rotation, 0, 0, 1);
            return;
        }

        final float previousOrientation = mSteadyText.getPreRotation().mRot;

        float newTarget = rotation - previousOrientation;
        if (newTarget < 0)
            newTarget += 360;
        newTarget = (newTarget <= 180) ? newTarget : (newTarget - 360);
        newTarget += previousOrientation;

        // Continuous rendering is kept on while the rotation runs. At the end the exact requested
        // angle is stored, and rendering goes back to on-demand.
        final RotateAnimation rotateAnimation = new RotateAnimation(
                new AnimationCallbackAdapter() {

                    @Override
                    public void onAnimationStart(Animation animationObj) {
                        mRenderer.requestRenderContinuously(mGlComponent);
                    }

                    @Override
                    public void onAnimationEnd(Animation animationObj) {
                        mSteadyText.setPreRotation(rotation, 0, 0, 1);
                        mRenderer.requestRenderWhenDirty(mGlComponent);
                    }
                }, ROTATE_ANIM_DURATION, previousOrientation, newTarget,
                Animation.RepeatMode.RESTART, 0);

        rotateAnimation.startAnimation(new Texture[] {mSteadyText}, rotation);
        // The rotation is keyed by the caption's hashCode, so the tracker advances it in onPreDraw
        // along with the processing animations.
        mAnimationTracker.addAnimation(rotateAnimation, mSteadyText.hashCode());
    }

    @Override
    public void cancelTouch() {
        mCaptureTexture.cancelTouch();
        mVideoTexture.cancelTouch();
    }

    @Override
    public boolean onUiEvent(MotionEvent motion) {
        // Children are offered the event in coordinates with this texture's transforms undone:
        // capture button, then video button, then cancel ring. The short-circuit stops at the
        // first child that handles it. The transformed event is recycled once they return, so no
        // child may keep a reference to it.
        MotionEvent transformedTouch = undoMotionEventTransforms(motion);
        boolean handled = false;
        handled = handled || mCaptureTexture.onUiEvent(transformedTouch);
        handled = handled || mVideoTexture.onUiEvent(transformedTouch);
        handled = handled || mCancelProcessBar.onUiEvent(transformedTouch);
        transformedTouch.recycle();
        return handled;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mCaptureTexture.setMaxAlpha(alpha);
        mVideoTexture.setMaxAlpha(alpha);
        mCaptureTexture.setAlpha(alpha);
        mVideoTexture.setAlpha(alpha);
    }

    /**
     * Dims the buttons to 0.4 while processing and restores 1.0 afterwards. It replaces any value
     * set through setAlpha.
     */
    public synchronized void applyAlpha(final boolean animating) {
        if (Util.VERBOSE) {
            Log.v(TAG, "applyAlpha " + animating);
        }
        float relativeAlpha = animating ? 0.4f : 1.0f;
        mCaptureTexture.setMaxAlpha(relativeAlpha);
        mVideoTexture.setMaxAlpha(relativeAlpha);
        mCaptureTexture.setAlpha(relativeAlpha);
        mVideoTexture.setAlpha(relativeAlpha);
    }

    /**
     * Builds every child texture. The cancel ring's touch-up hook posts CAPTURE_CANCEL through
     * CameraApp.postRunnable rather than dispatching it directly from the touch path.
     */
    private void setupTextures() {
        mProcessBar = new CurvedProgressTexture(mRenderer, PRIMARY_COLOR, Color.TRANSPARENT);
        mCancelProcessBar = new CurvedProgressTexture(mRenderer, PRIMARY_COLOR, BG_COLOR) {

            @Override
            protected void onTouchUp(PointF point, long downTime, long upTime) {
                CameraApp.getInstance().postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAPTURE_CANCEL));
                    }
                });
            }
        };

        // The caption text is the hold-still string resource, drawn in white at TEXT_SIZE.
        mSteadyText = new TextTexture(mRenderer, CameraApp.getInstance().getResources()
                .getString(R.string.dialog_hold_still), TEXT_SIZE, Color.WHITE, 0,
                TextTexture.SANS_SERIF, 1, 1, 1, Color.BLACK);

        // Initial progress bar
        mProcessBar.setVisibility(true);

        // Touch progress bar used to cancel the multi shot capture frame.
        mCancelProcessBar.setClickable(false);
        mCancelProcessBar.setVisibility(false);
        // Progress texture foreground
        mCancelTexture = new ResourceTexture(mRenderer);

        // The photo button. Its tap event depends on mMode, and its touch callbacks also report to
        // the renderer's touch manager.
        mCaptureTexture = new AnimatedButtonTexture(mRenderer, mGlComponent) {
            @Override
            protected String getTag() {
                return TAG;
            }

            @Override
            protected Trigger getButtonEvent(long downTime, long upTime) {
                // Photo-type modes, including text and cinemagraph here, produce
                // SHUTTER_BUTTON_CLICKED carrying press times and the trigger type. Video-type
                // modes produce a mode switch instead. Any other mode returns null.
                final Trigger captureTrigger;
                final Bundle b= new Bundle();
                switch (mMode) {
                    case SettingsManager.MODE_PHOTO:
                    case SettingsManager.MODE_PANORAMA:
                    case SettingsManager.MODE_PHOTO_PRO:
                    case SettingsManager.MODE_PHOTO_ULTRA_WIDE:
                    case SettingsManager.MODE_PHOTO_DEPTH:
                    case SettingsManager.MODE_PHOTO_MONO:
                    case SettingsManager.MODE_LENOVO_SELFIE:
                    case SettingsManager.MODE_SELECT_COLOR:
                    case SettingsManager.MODE_TEXT:
                    case SettingsManager.MODE_PHOTO_SEGMENTATION:
                    case SettingsManager.MODE_PHOTO_LOWLIGHT:
                    case SettingsManager.MODE_SINGLE_BOKEH:
                    case SettingsManager.MODE_CINEMAGRAPH:
                    case SettingsManager.MODE_PHOTO_FILTER:
                    case SettingsManager.MODE_SUPER_NIGHT:
                    case SettingsManager.MODE_PHOTO_MACRO:
                    case SettingsManager.MODE_PHOTO_MACRO_PRO:
                        b.putLong("ON_DOWN", downTime);
                        b.putLong("ON_UP", upTime);
                        b.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);

                        // The timer setting is stored in milliseconds, and only when it is
                        // non-zero. A setting of 3 becomes TIMER = 3000; a setting of 0 leaves the
                        // key out.
                        int timerSetting = SettingsManager.get(SettingsManager.TIMER).getValue();
                        if (timerSetting != 0) {
                            b.putInt("TIMER", timerSetting * 1000);
                        }
                        captureTrigger= new Trigger(Trigger.Event.SHUTTER_BUTTON_CLICKED, b);
                        break;
                    case SettingsManager.MODE_VIDEO:
                    case SettingsManager.MODE_VIDEO_SLOW_MO:
                    case SettingsManager.MODE_VIDEO_MONO:
                    case SettingsManager.MODE_VIDEO_TIMELAPSE:
                    case SettingsManager.MODE_VIDEO_MACRO:
                        // From a video-type mode the photo button switches mode instead of
                        // capturing: MODE_VIDEO_MONO goes to MODE_PHOTO_MONO, every other mode in this
                        // group to MODE_PHOTO.
                        b.putInt("MODE", mMode == SettingsManager.MODE_VIDEO_MONO ? SettingsManager.MODE_PHOTO_MONO : SettingsManager.MODE_PHOTO);
                        captureTrigger = new Trigger(Trigger.Event.SWITCH_MODE, b);
                        break;
                    default:
                        captureTrigger = null;
                }
                return captureTrigger;
            }

            @Override
            protected void onSingleTap(PointF point, long downTime, long upTime) {
                // Each touch hook reports to the renderer's touch manager first, then runs the
                // default button handling.
                mRenderer.getMcfTouchManager().onSingleTap(downTime, upTime);
                super.onSingleTap(point, downTime, upTime);
            }

            @Override
            protected void onTouchDown(PointF point, long downTime) {
                mRenderer.getMcfTouchManager().onDown(downTime);
                super.onTouchDown(point, downTime);
            }

            @Override
            protected void onLongPress(boolean longPress, PointF point, long downTime,
                    long upTime) {
                // A long press is reported to the touch manager as a cancel of the ongoing touch.
                mRenderer.getMcfTouchManager().onCancel(downTime, upTime);
                super.onLongPress(longPress, point, downTime, upTime);
            }

            @Override
            protected void onTouchUp(PointF point, long downTime, long upTime) {
                mRenderer.getMcfTouchManager().onUp(downTime, upTime);
                super.onTouchUp(point, downTime, upTime);
            }

            @Override
            protected Trigger getButtonLongPressEvent(boolean longPress,
                    long downTime, long upTime) {
                // Unlike a tap, the long-press bundle has a LONG_PRESS flag and no ON_UP time. The
                // touch duration appears only in the debug log.
                final Bundle b= new Bundle();
                b.putBoolean("LONG_PRESS", longPress);
                b.putLong("ON_DOWN", downTime);
                b.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                int timerSetting = SettingsManager.get(SettingsManager.TIMER).getValue();
                if (timerSetting != 0) {
                    b.putInt("TIMER", timerSetting * 1000);
                }
                if (Util.DEBUG) {
                    Log.v(TAG, String.format("isLongPress = %s, DownTime = %s and touchDuration = %s", longPress, downTime, (upTime - downTime)));
                }
                Trigger captureTrigger = new Trigger(Trigger.Event.LONG_PRESS, b);
                return captureTrigger;
            }

            @Override
            public boolean isPressed() {
                // Also reports pressed during a multi-shot capture, so the drawable state
                // refreshed by setMultiShotCapture stays pressed.
                return mIsMultiShotCapture || super.isPressed();
            }

        };
        // The video button. It records in video-type modes and switches to video from photo-type
        // modes.
        mVideoTexture = new AnimatedButtonTexture(mRenderer, mGlComponent) {
            @Override
            protected String getTag() {
                return TAG;
            }

            @Override
            protected Trigger getButtonEvent(long downTime, long upTime) {
                final Trigger captureTrigger;
                final Bundle b = new Bundle();
                switch (mMode) {
                    case SettingsManager.MODE_PHOTO:
                    case SettingsManager.MODE_PANORAMA:
                    case SettingsManager.MODE_PHOTO_PRO:
                    case SettingsManager.MODE_PHOTO_ULTRA_WIDE:
                    case SettingsManager.MODE_PHOTO_DEPTH:
                    case SettingsManager.MODE_PHOTO_MONO:
                    case SettingsManager.MODE_LENOVO_SELFIE:
                    case SettingsManager.MODE_SELECT_COLOR:
                    case SettingsManager.MODE_TEXT:
                    case SettingsManager.MODE_PHOTO_SEGMENTATION:
                    case SettingsManager.MODE_PHOTO_LOWLIGHT:
                    case SettingsManager.MODE_SINGLE_BOKEH:
                    case SettingsManager.MODE_PHOTO_FILTER:
                    case SettingsManager.MODE_PHOTO_MACRO:
                    case SettingsManager.MODE_PHOTO_MACRO_PRO:
                        // From a photo-type mode the video button switches mode: MODE_PHOTO_MONO
                        // goes to MODE_VIDEO_MONO, the rest to MODE_VIDEO. MODE_CINEMAGRAPH and
                        // MODE_SUPER_NIGHT are absent from both groups and produce no trigger.
                        b.putInt("MODE", mMode == SettingsManager.MODE_PHOTO_MONO ? SettingsManager.MODE_VIDEO_MONO : SettingsManager.MODE_VIDEO);
                        captureTrigger = new Trigger(Trigger.Event.SWITCH_MODE, b);
                        break;
                    case SettingsManager.MODE_VIDEO:
                    case SettingsManager.MODE_VIDEO_SLOW_MO:
                    case SettingsManager.MODE_VIDEO_MONO:
                    case SettingsManager.MODE_VIDEO_TIMELAPSE:
                    case SettingsManager.MODE_VIDEO_MACRO:
                        // Video capture carries the press times and trigger type but never a
                        // timer, unlike the photo path.
                        b.putLong("ON_DOWN", downTime);
                        b.putLong("ON_UP", upTime);
                        b.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                        captureTrigger = new Trigger(Trigger.Event.VIDEO_CAPTURE, b);
                        break;
                    default:
                        captureTrigger = null;
                }
                return captureTrigger;
            }
        };
    }

    /**
     * mMode is stored before the button is rebuilt, so the tap handlers and the long-click check
     * in setupButtonState already see the new mode.
     */
    public void setMode(int mode, boolean transition) {
        if (Util.DEBUG) {
            Log.d(TAG,
                    "setMode currentMode:" + mMode + " toMode:" + mode);
        }
        mMode = mode;
        setupButtonState(mMode, transition);
    }

    /**
     * Chooses the button and images from the mode. An unlisted mode leaves the images and
     * mCurrButtonState unchanged, but the layout is still rebuilt and long-click is still
     * re-evaluated. Long-click is set after the state change and follows isMsSupported for the
     * mode.
     */
    private void setupButtonState(int mode, boolean transition) {
        if (Util.DEBUG) {
            Log.d(TAG, "setupButtonState mode=" + mode);
        }
        switch (mode) {
            case SettingsManager.MODE_PHOTO:
            case SettingsManager.MODE_PANORAMA:
            case SettingsManager.MODE_PHOTO_PRO:
            case SettingsManager.MODE_PHOTO_ULTRA_WIDE:
            case SettingsManager.MODE_PHOTO_DEPTH:
            case SettingsManager.MODE_PHOTO_MONO:
            case SettingsManager.MODE_LENOVO_SELFIE:
            case SettingsManager.MODE_SELECT_COLOR:
            case SettingsManager.MODE_PHOTO_SEGMENTATION:
            case SettingsManager.MODE_PHOTO_LOWLIGHT:
            case SettingsManager.MODE_SINGLE_BOKEH:
            case SettingsManager.MODE_PHOTO_FILTER:
            case SettingsManager.MODE_SUPER_NIGHT:
            case SettingsManager.MODE_PHOTO_MACRO:
            case SettingsManager.MODE_PHOTO_MACRO_PRO:
                setupPhotoState();
                break;
            case SettingsManager.MODE_VIDEO:
            case SettingsManager.MODE_VIDEO_SLOW_MO:
            case SettingsManager.MODE_VIDEO_MONO:
            case SettingsManager.MODE_VIDEO_TIMELAPSE:
            case SettingsManager.MODE_VIDEO_MACRO:
                setupVideoState();
                break;
            case SettingsManager.MODE_TEXT:
                setupTextState();
                break;
            case SettingsManager.MODE_CINEMAGRAPH:
                setupCinemagraphState();
                break;
        }

        setPostTranslation();
        mCaptureTexture.setLongClickable(SettingsHelper.isMsSupported(mMode));
    }

    public void setupVideoState() {
        // The video button keeps 12 and 13 as its first resource pair. The two pairs passed here
        // are picked by screen size in changeVideoState.
        this.mCurrButtonState = BUTTON_STATE.VIDEO;
        changeVideoState(19, 19, 24, 24);
    }

    public void changeVideoCapturingState() {
        // Large and normal screens share one image pair in the capturing state.
        this.mCurrButtonState = BUTTON_STATE.VIDEO_CAPTURE;
        changeVideoState(25, 25, 26, 26);
    }

    private void setupCinemagraphState() {
        // Cinemagraph uses the capture button with its own image indices. onCinemaFrameCaptureEnd
        // calls this to restore the idle look.
        mCurrButtonState = BUTTON_STATE.CINEMAGRAPH;
        changeCaptureState(20, 22, 21, 23);
    }

    private void setupPhotoState() {
        mCurrButtonState = BUTTON_STATE.PHOTO;
        changeCaptureState(15, 17, 16, 18);
    }

    public void changePhotoCapturingState() {
        // Capturing state uses the same indices as video capturing, 25 to 26, but on the capture
        // button.
        this.mCurrButtonState = BUTTON_STATE.PHOTO_CAPTURE;
        changeCaptureState(25, 25, 26, 26);
    }

    private void setupTextState() {
        // Text mode uses the same pair on large and normal screens.
        mCurrButtonState = BUTTON_STATE.TEXT;
        changeCaptureState(38, 39, 38, 39);
    }

    /**
     * Gives the capture button -1 for its first two resources and the screen-size pair for the
     * other two. It then hides the video button so that only one button shows.
     */
    private void changeCaptureState(int largeIdleImg, int largeIdlePressed,
            int normalIdleImg, int normalIdlePressed) {
        if (mIsLargeScreen) {
            setButtonResource(mCaptureTexture, -1, -1, largeIdleImg, largeIdlePressed);
        } else {
            setButtonResource(mCaptureTexture, -1, -1, normalIdleImg, normalIdlePressed);
        }

        mVideoTexture.hide();
        mCaptureTexture.show();
    }

    /**
     * Mirror of changeCaptureState for the video button. The capture button is hidden afterwards.
     */
    private void changeVideoState(int largeIdleImg, int largeIdlePressed, int normalIdleImg,
            int normalIdlePressed) {
        if (mIsLargeScreen) {
            setButtonResource(mVideoTexture, 12, 13, largeIdleImg,
                    largeIdlePressed);
        } else {
            setButtonResource(mVideoTexture, 12, 13, normalIdleImg,
                    normalIdlePressed);
        }

        mCaptureTexture.hide();
        mVideoTexture.show();
    }

    /**
     * Sizes and places every child for the current screen size. The spinner ring is post-scaled
     * with a negative x, which mirrors it horizontally, and is turned -90 degrees. The cancel ring
     * is pre-scaled and turned +90 degrees. The caption alone is offset on y, by the renderer's
     * non-widescreen offset.
     */
    private void setPostTranslation() {
        final float progressSize;
        if (mIsLargeScreen) {
            progressSize = mDensity * PROGRESS_LARGE_SIZE;
            mProcessBar.setProgressAttr(PROGRESS_ANGLES, PROGRESS_LARGE_RADII);
        } else {
            progressSize = mDensity * PROGRESS_SIZE;
            mProcessBar.setProgressAttr(PROGRESS_ANGLES, PROGRESS_RADII);
        }
        mProcessBar.setPostScale(-progressSize, progressSize, 1);
        mProcessBar.setPostRotation(-90, 0, 0, 1);
        mProcessBar.setPostTranslation(0, 0, 0);

        final float cancelProcessSize;
        cancelProcessSize = mDensity * CANCEL_PROGRESS_SIZE;
        mCancelProcessBar.setProgressAttr(PROGRESS_ANGLES, CANCEL_PROGRESS_RADII);
        mCancelProcessBar.setPreScale(cancelProcessSize, cancelProcessSize, 1);
        mCancelProcessBar.setPostRotation(90, 0, 0, 1);
        mCancelProcessBar.setPostTranslation(0, 0, 0);

        // Update center cancel icon
        mCancelTexture.setResource(256);
        mCancelTexture.setPostTranslation(0, 0, 0);

        mCaptureTexture.setPostTranslation(0, 0, 0);
        mVideoTexture.setPostTranslation(0, 0, 0);

        // steadytext
        float yTrans = mRenderer.getYOffsetIfNotWideScreen();
        mSteadyText.setPostTranslation(0, yTrans, 0);
    }

    /**
     * Turns capture-button clicks back on. Long-click is set only when multi-shot is supported for
     * mMode. The video button's clickability is not touched.
     */
    public void wheelOpened() {
        mCaptureTexture.setClickable(true);
        mCaptureTexture.setLongClickable(SettingsHelper.isMsSupported(mMode));
    }

    /**
     * Starting dims the buttons, blocks clicks and, when no spinner is tracked, marks it pending
     * and posts mProcessingRunnable. Stopping always re-enables clicks. Alpha is restored and the
     * spinner cancelled only if it was tracked or still pending. Clearing the pending flag under
     * this monitor lets a stop that comes before the runnable runs turn it into a no-op. If the
     * stop comes while the runnable is building animations, the runnable's final check cancels
     * them.
     */
    public synchronized void animateProcessing(boolean isProcessing) {
        if (isProcessing) {
            applyAlpha(true);
            enableClick(false);
            enableLongClick(false);
            // Start the shutter button animation
            if(!mAnimationTracker.hasAnimation(BG_PROC_ANIM)) {
                mProcessingPending = true;
                mRenderer.runOnGlThread(mProcessingRunnable);
            }
        } else {
            // Alpha is restored only if the spinner was running or posted; clicks are re-enabled
            // either way.
            if (mAnimationTracker.hasAnimation(BG_PROC_ANIM) || mProcessingPending) {
                mProcessingPending = false;
                applyAlpha(false);
                mAnimationTracker.cancelAnimation(BG_PROC_ANIM);
            }
            enableClick(true);
            enableLongClick(true);
        }
    }

    /**
     * Clears both processing keys before posting, so the countdown never shares the tracker with a
     * running spinner. The countdown length comes from the EXPOSURE_TIME setting read on the GL
     * thread.
     */
    public void animateCaptureProcessing(final long exposureTime) {
        if (mAnimationTracker.hasAnimation(BG_PROC_ANIM)) {
            mAnimationTracker.cancelAnimation(BG_PROC_ANIM);
        }

        if (mAnimationTracker.hasAnimation(EXP_PROC_ANIM)) {
            mAnimationTracker.cancelAnimation(EXP_PROC_ANIM);
        }

        mRenderer.runOnGlThread(mCaptureProcessingRunnable);
    }

    /**
     * Gives the capability to disable or enable click events on the shutter button textures
     */
    public synchronized void enableClick(boolean enable) {
        mCaptureTexture.setClickable(enable);
        mVideoTexture.setClickable(enable);
    }

    /**
     * Gives the capability to disable or enable long click events on the shutter button
     * textures
     */
    public synchronized void enableLongClick(boolean enable) {
        mCaptureTexture.setLongClickable(enable);
        mVideoTexture.setLongClickable(enable);
    }

    // Public interface to change transparency and apply animations
    public synchronized void show() {
        if (Util.VERBOSE) {
            Log.v(TAG, "show " + shouldShowCaptureButton());
        }
        if (shouldShowCaptureButton()) {
            mCaptureTexture.show();
        }

        if(mCancelProcessBar.isVisible()) {
            mCancelTexture.setVisibility(false);
            mCancelProcessBar.setVisibility(false);
            mCancelProcessBar.setClickable(false);
        }

        if (shouldShowVideoButton()) {
            mVideoTexture.show();
        }
        setVisibility(true);
    }

    /**
     * Hides only the two buttons. This texture's own visibility and the cancel ring are left as
     * they are.
     */
    public synchronized void hide() {
        if (Util.VERBOSE) {
            Log.v(TAG, "hide");
        }
        mCaptureTexture.hide();
        mVideoTexture.hide();
    }

    /**
     * The countdown ring is dismissed only in pro-family modes. An unlisted mode neither shows a
     * button nor sets this texture visible.
     */
    public synchronized void animateShow() {
        if (Util.VERBOSE) {
            Log.v(TAG, "animateShow mMode=" + mMode);
        }
        if (SettingsHelper.isProFamilyMode(mMode)) {
            if(mCancelProcessBar.isVisible()) {
                mCancelTexture.setVisibility(false);
                mCancelProcessBar.setVisibility(false);
                mCancelProcessBar.setClickable(false);
            }
        }
        switch (mMode){
            case SettingsManager.MODE_PHOTO:
            case SettingsManager.MODE_PANORAMA:
            case SettingsManager.MODE_PHOTO_PRO:
            case SettingsManager.MODE_PHOTO_ULTRA_WIDE:
            case SettingsManager.MODE_PHOTO_DEPTH:
            case SettingsManager.MODE_PHOTO_MONO:
            case SettingsManager.MODE_LENOVO_SELFIE:
            case SettingsManager.MODE_SELECT_COLOR:
            case SettingsManager.MODE_TEXT:
            case SettingsManager.MODE_PHOTO_SEGMENTATION:
            case SettingsManager.MODE_PHOTO_LOWLIGHT:
            case SettingsManager.MODE_SINGLE_BOKEH:
            case SettingsManager.MODE_CINEMAGRAPH:
            case SettingsManager.MODE_PHOTO_FILTER:
            case SettingsManager.MODE_SUPER_NIGHT:
            case SettingsManager.MODE_PHOTO_MACRO:
            case SettingsManager.MODE_PHOTO_MACRO_PRO:
                setVisibility(true);
                mCaptureTexture.animateShow();
                break;
            case SettingsManager.MODE_VIDEO:
            case SettingsManager.MODE_VIDEO_SLOW_MO:
            case SettingsManager.MODE_VIDEO_MONO:
            case SettingsManager.MODE_VIDEO_TIMELAPSE:
            case SettingsManager.MODE_VIDEO_MACRO:
                setVisibility(true);
                mVideoTexture.animateShow();
                break;
        }

    }

    public synchronized void animateHide() {
        if (Util.VERBOSE) {
            Log.v(TAG, "animateHide mMode=" + mMode);
        }
        mCaptureTexture.animateHide();
        mVideoTexture.animateHide();
    }

    public synchronized void animateHideVideoBtn() {
        mVideoTexture.animateHide();
    }

    /**
     * Reads the current mode through SettingsHelper rather than mMode.
     */
    private boolean shouldShowCaptureButton() {
        return SettingsHelper.isCurrentPhotoTypeMode();
    }

    private boolean shouldShowVideoButton() {
        return SettingsHelper.isCurrentVideoTypeMode();
    }

    /**
     * Forwards the four indices in the order idle, idle-pressed, press-idle, press-pressed.
     */
    private void setButtonResource(ButtonTexture buttonTexture, int idle, int idlePressed,
            int pressIdle, int pressPressed) {
        buttonTexture.setButtonResources(idle, idlePressed, pressIdle, pressPressed);
    }

    /**
     * Sets the spinner ring's fill directly, outside any animation. Cinemagraph frame capture
     * relies on this.
     */
    public void setProgress(float progress) {
        mProcessBar.setProgress(progress);
    }

    private Runnable mProcessingRunnable = new Runnable() {
        // Runs on the GL thread. It stops at once if a stop request cleared mProcessingPending
        // before it ran. Otherwise it builds the fill animation under BG_PROC_ANIM and the
        // rotation under EXP_PROC_ANIM, both with the same duration and a repeat count of -1.
        @Override
        public void run() {
            synchronized (ShutterButtonTexture.this) {
                if (!mProcessingPending) {
                    return;
                }
            }
            if (mContinuousCmp == null) {
                mContinuousCmp = new RenderComponent();
            }

            GeneralAnimation.GeneralAnimationCallback progressCallback =
                    new GeneralAnimation.GeneralAnimationCallback() {

                // Flips on every repeat. Even cycles fill 0 to 1; odd cycles map value v to 1 - v,
                // so the ring empties. For example, 0.25 in an odd cycle shows 0.75.
                private boolean reverse = false;

                @Override
                public void applyValue(Animation animationObj, float value) {
                    if(!reverse) { //Inverting for constant rotation
                        mProcessBar.setProgress(value);
                    }
                    else {
                        mProcessBar.setProgress(1.0f-value);
                    }

                }

                @Override
                public void onAnimationStart(Animation animationObj) {
                    // Restores the theme colour in case onCinemaFrameCaptureStart left the ring
                    // red.
                    mProcessBar.setColors(PRIMARY_COLOR, Color.TRANSPARENT);
                    mProcessBar.setVisibility(true);

                    mRenderer.requestRenderContinuously(mContinuousCmp);
                }

                @Override
                public void onAnimationEnd(Animation animationObj) {
                    mProcessBar.setVisibility(false);

                    mRenderer.requestRenderWhenDirty(mContinuousCmp);
                }

                @Override
                public void onAnimationRepeat(Animation animationObj) {
                    reverse = !reverse;
                }
            };

            GeneralAnimation progressValueAnim = new GeneralAnimation(progressCallback,
                                                                      ROTATION_TIME,
                                                                      0,
                                                                      1,
                                                                      Animation.RepeatMode.RESTART,
                                                                      -1);

            progressValueAnim.startAnimation(mProcessBar, mDisplayOrientation);
            // The decelerate curve is set after starting, so it shapes the fill's pace within each
            // cycle.
            progressValueAnim.setInterpolator(new DecelerateInterpolator());
            mAnimationTracker.addAnimation(progressValueAnim, BG_PROC_ANIM);

            GeneralAnimation.GeneralAnimationCallback rotationCallback =
                    new GeneralAnimation.GeneralAnimationCallback() {
                        // Has its own flag, but it flips on the same repeats as the fill animation
                        // because both start together with equal durations.
                        private boolean reverse = false;

                        @Override
                        public void applyValue(Animation animationObj, float value) {
                            // On odd cycles the ring is also flipped 180 degrees about the x axis
                            // while the z rotation keeps going from 0 to 360. This makes the
                            // emptying pass keep moving the same way as the fill.
                            if(reverse) {
                                mProcessBar.setPreRotation(-180f,
                  			                               1.0f,
                  			                               0.0f,
                  			                               0.0f
                        	                               );
                            }
                            else {
                                mProcessBar.setPreRotation(0f,
				            							   1.0f,
				            							   0.0f,
				            							   0.0f
							   						       );
                            }
                            mProcessBar.setRotation(value, 0.0f, 0.0f, 1.0f);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animationObj) {
                            reverse = !reverse;
                        }
                    };

            GeneralAnimation rotationValueAnim = new GeneralAnimation(rotationCallback,
                                                                      ROTATION_TIME,
                                                                      0,
                                                                      360,
                                                                      Animation.RepeatMode.RESTART,
                                                                      -1);
            rotationValueAnim.startAnimation(mProcessBar, mDisplayOrientation);

            mAnimationTracker.addAnimation(rotationValueAnim, EXP_PROC_ANIM);

            // Second check under the monitor. If a stop arrived while the animations were being
            // built, both keys are cancelled here. Otherwise pending is cleared because the
            // spinner is now tracked.
            synchronized (ShutterButtonTexture.this) {
                if (mProcessingPending) {
                    mProcessingPending = false;
                } else {
                    mAnimationTracker.cancelAnimation(BG_PROC_ANIM);
                    mAnimationTracker.cancelAnimation(EXP_PROC_ANIM);
                }
            }
        }
    };

    private Runnable mCaptureProcessingRunnable = new Runnable() {

        @Override
        public void run() {
            if (mContinuousCmp == null) {
                mContinuousCmp = new RenderComponent();
            }

            // Getting the exposure time
            Long exposure = SettingsManager.get(SettingsManager.EXPOSURE_TIME).getValue();
            // Exposure time converted from nanoseconds to milliseconds
            final int exposureTime = (int) (exposure / (1000 * 1000));

            GeneralAnimation.GeneralAnimationCallback progressCallback =
                    new GeneralAnimation.GeneralAnimationCallback() {

                        @Override
                        public void applyValue(Animation animationObj, float value) {
                            mCancelProcessBar.setProgress(value);
                        }

                        @Override
                        public void onAnimationStart(Animation animationObj) {
                            // On start the ring is flipped about x, turned to the display
                            // orientation, and made visible and clickable so a tap can cancel. The
                            // capture button is hidden behind the cancel icon.
                            mCancelProcessBar.setPreRotation(-180f, 1.0f, 0.0f, 0.0f);
                            mCancelProcessBar.setRotation(getDisplayOrientation() , 0, 0, 1);
                            mCancelProcessBar.setVisibility(true);
                            mCancelProcessBar.setClickable(true);
                            mCancelProcessBar.setProgress(0f);

                            mCancelTexture.setVisibility(true);
                            mCaptureTexture.setVisibility(false);

                            mRenderer.requestRenderContinuously(mContinuousCmp);
                        }

                        @Override
                        public void onAnimationEnd(Animation animationObj) {
                            // Only continuous rendering stops at the end. The ring and icon stay
                            // visible and clickable until show or animateShow dismisses them.
                            mRenderer.requestRenderWhenDirty(mContinuousCmp);
                        }
                    };

            GeneralAnimation progressValueAnim = new GeneralAnimation(progressCallback,
                                                                      exposureTime,
                                                                      1,
                                                                      0,
                                                                      Animation.RepeatMode.RESTART,
                                                                      0);

            progressValueAnim.startAnimation(mCancelProcessBar, mDisplayOrientation);
            progressValueAnim.setInterpolator(new LinearInterpolator());

            // The countdown is stored under BG_PROC_ANIM, so animateProcessing(false) or a later
            // animateCaptureProcessing cancels it through that key.
            mAnimationTracker.addAnimation(progressValueAnim, BG_PROC_ANIM);
        }
    };

    public void onCinemaFrameCaptureStart() {
        // Resets the fill and turns the ring red for the frame sequence. The next spinner start
        // sets the theme colour back.
        mProcessBar.setProgress(0.0f);
        mProcessBar.setColors(Color.RED, Color.TRANSPARENT);
        // Keep the shutter button drawn as pressed
        setMultiShotCapture(true);
    }

    public void onCinemaFrameCaptureEnd() {
        mProcessBar.setProgress(0.0f);
        // Resets the capture button's scale, releases the forced pressed look, and puts back the
        // cinemagraph idle images.
        mCaptureTexture.setPostScale(1.0f, 1.0f, 1.0f);
        // Release the pressed state of the shutter button
        setMultiShotCapture(false);
        setupCinemagraphState();
    }

    public void setMultiShotCapture(boolean isMultiShotCapture){
        // The flag must be stored before updateDrawableState, because the capture button's
        // isPressed override reads it during the refresh.
        mIsMultiShotCapture = isMultiShotCapture;

        // Refresh the capture button so its pressed state is re-evaluated
        mCaptureTexture.updateDrawableState();
    }

    /**
     * Maps a mode to a button state without changing any state. It returns the ordinal: PHOTO
     * gives 0, VIDEO 2, CINEMAGRAPH 4, TEXT 5, and any unlisted mode gives NONE, which is 6.
     */
    public int getButtonState(int mode) {
        if (Util.DEBUG) {
            Log.d(TAG, "getButtonState: mode : " + mode);
        }
        BUTTON_STATE buttonState = BUTTON_STATE.PHOTO;
        switch (mode) {
            case SettingsManager.MODE_PHOTO:
            case SettingsManager.MODE_PANORAMA:
            case SettingsManager.MODE_PHOTO_PRO:
            case SettingsManager.MODE_PHOTO_ULTRA_WIDE:
            case SettingsManager.MODE_PHOTO_DEPTH:
            case SettingsManager.MODE_PHOTO_MONO:
            case SettingsManager.MODE_LENOVO_SELFIE:
            case SettingsManager.MODE_SELECT_COLOR:
            case SettingsManager.MODE_PHOTO_SEGMENTATION:
            case SettingsManager.MODE_PHOTO_LOWLIGHT:
            case SettingsManager.MODE_SINGLE_BOKEH:
            case SettingsManager.MODE_PHOTO_FILTER:
            case SettingsManager.MODE_SUPER_NIGHT:
            case SettingsManager.MODE_PHOTO_MACRO:
            case SettingsManager.MODE_PHOTO_MACRO_PRO:
                buttonState = BUTTON_STATE.PHOTO;
                break;
            case SettingsManager.MODE_VIDEO:
            case SettingsManager.MODE_VIDEO_SLOW_MO:
            case SettingsManager.MODE_VIDEO_MONO:
            case SettingsManager.MODE_VIDEO_TIMELAPSE:
            case SettingsManager.MODE_VIDEO_MACRO:
                buttonState = BUTTON_STATE.VIDEO;
                break;
            case SettingsManager.MODE_TEXT:
                buttonState = BUTTON_STATE.TEXT;
                break;
            case SettingsManager.MODE_CINEMAGRAPH:
                buttonState = BUTTON_STATE.CINEMAGRAPH;
                break;
            default:
                buttonState = BUTTON_STATE.NONE;
                if (Util.DEBUG) {
                    Log.d(TAG, "getButtonState: Can not find the mode: " + mode);
                }
                break;
        }
        return buttonState.ordinal();
    }

    /**
     * Does nothing. Sizes are recomputed from mDensity in setPostTranslation whenever the mode is
     * set.
     */
    public void onSurfaceChanged(PreviewSize previewSize) {
    }
}
