/*
 * Renders the live camera preview with OpenGL and runs the visual transitions between camera
 * sessions: fades, a 3D camera-switch flip, an aspect-ratio scissor wipe and the capture flash.
 * Two processing textures (master and slave) take the display and small background roles, chosen
 * by swapTexturePointers. An offscreen texture holds a frozen copy of the last frame while a
 * session is torn down. stateChanged reacts to state-machine transitions by setting flags, copying
 * frames and starting animations; onSurfaceChanged and the first-frame callback then apply the new
 * preview geometry. Each render pass calls onPreDraw, then onDrawFbo for framebuffer work, then
 * onDraw to composite, and most methods lock on the instance because these callers run on
 * different threads.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.opengl.GLES32;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfPreview;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.CameraSwitchAnimation;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.ScissorAnimation;
import com.motorola.camera.ui.widgets.gl.textures.BlurPreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewProcessingTexture;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.DisplayMetricsHelper;
import com.motorola.camera.utility.Flags;

import java.util.Collection;

/**
 * Registered as a SHUTTER listener once app init exits and removed when app closing starts; each
 * notification runs the capture flash through onUpdate.
 */
public class CameraPreview extends iGlComponent implements Notifier.Listener {
    private static final String TAG = CameraPreview.class.getSimpleName();

    /**
     * Key for the viewfinder-change fade in mAnimationTracker, so teardown and mode change can
     * cancel it by id; the other *_ANIM ints below are keys of the same kind.
     */
    private static final int IMAGE_RATIO_ANIM = 25;
    /**
     * Fade length for a normal viewfinder change; a back switch uses ANGLE_SWITCH_ANIM_DURATION
     * instead.
     */
    private static final long IMAGE_RATIO_ANIM_DURATION = 200L;

    private static final long CAPTURE_ANIM_DURATION = 200L;
    private static final int CAPTURE_BLACK_ANIM = 40;
    /**
     * Start alpha of the capture flash in multi-shot, so the preview dims to 0.75 rather than
     * going fully black as in the other capture types.
     */
    private static final float MULTISHOT_ALPHA = 0.75f;

    private static final long CAMERA_SWITCH_FADE_DURATION = 750L;
    private static final int CAMERA_SWITCH_FADE_ANIM = 30;
    /**
     * End alpha of the frozen frame during a camera-switch fade; cameraSwitchLockTexture also pins
     * the alpha to this value when it cancels the fade early.
     */
    private static final float CAMERA_SWITCH_FADE_ALPHA = 0.33f;

    private static final long MODE_SWITCH_FADE_DURATION = 300L;
    private static final int MODE_SWITCH_FADE_ANIM = 70;
    /**
     * End alpha of the mode-switch fade, and also the start alpha of the frozen frame in
     * animateViewfinderChange, where the offscreen alpha is this value minus the animated value.
     */
    private static final float MODE_SWITCH_FADE_ALPHA = 0.3f;

    /**
     * Largest aspect-ratio difference that still counts as the same shape. For example, ratios
     * 1.33 and 1.78 differ by 0.45, so the change gets the scissor wipe; sizes whose ratios differ
     * by 0.1 or less get a plain cross-fade.
     */
    private static final float PREVIEW_SIZE_ANIM_TOLERANCE = 0.1f;

    private static final float PROJ_ORTHO_NEAR_CLIP = 10;

    private static final long GALLERY_ANIM_DURATION = 300L;
    private static final int GALLERY_FADE_ANIM = 50;
    private static final float GALLERY_FADE_START_ALPHA = 1.0f;
    private static final float GALLERY_FADE_END_ALPHA = 0;

    /**
     * With the eye at VIEW_EYE_Z = 20, this near plane sits at z = 0.01, just in front of the z =
     * 0 plane where the textures lie. Because the frustum bounds equal the half surface size
     * there, one unit maps to about one pixel in both projections.
     */
    public static final float PROJ_PERSP_NEAR_CLIP = 19.99f;
    public static final float PROJ_FAR_CLIP = 36.0f;
    public static final float VIEW_EYE_Z = 20.0f;
    /**
     * Scale of the background (slave) texture, so it shows as a picture-in-picture about a third
     * of full size.
     */
    private static final float SLAVE_PREVIEW_SCALE = 0.33f;

    /**
     * The offscreen copy buffer is this fraction of the largest surface; for example, a 1080 x
     * 2400 maximum gives a 540 x 1200 buffer.
     */
    private static final float OFF_SCREEN_SCALE = 0.5f;
    /**
     * Share of the preview's longer side that is sampled for the blurred background rectangle.
     */
    private static final float BLUR_SCALE_FACTOR = 0.167f;
    private static final float CAMERA_DARKEN_PREVIEW_ALPHA = 0.37f;

    private static final int CAMERA_SWITCH_ANIM = 10;
    private static final long ANGLE_SWITCH_ANIM_DURATION = 500;
    private static final float FULL_ALPHA = 1;
    private static final float NO_ALPHA = 0;
    /**
     * The alpha the preview should rest at: set by darkenPreview and setPreviewAlpha, used as the
     * end value of the viewfinder fade, and restored when that fade is cancelled.
     */
    private float mAlpha;

    /**
     * Decided once on ACTION_DOWN for the whole touch stream and cleared on ACTION_UP, so a
     * gesture that starts outside the accepted area is ignored until the finger lifts.
     */
    private boolean mProcessUiEvent;
    /**
     * Becomes true as soon as a stream has more than one pointer and stays true until the next
     * ACTION_DOWN, so a pinch never reaches the scroll, fling or double-tap detector.
     */
    private boolean mSkipGestureDetector;

    // ratio of display density to render surface density, applied to ui events
    private float mUiEventScale;

    private BlurPreviewTexture mBlurOffscreenTex;

    /**
     * Master and slave are the two preview streams. mCameraPreviewDisplayTex and
     * mCameraPreviewBackgroundTex always point to these two, one each, and swapTexturePointers
     * flips which is which.
     */
    private CameraPreviewProcessingTexture mCameraPreviewMasterTex;
    private CameraPreviewProcessingTexture mCameraPreviewSlaveTex;
    private CameraPreviewProcessingTexture mCameraPreviewDisplayTex;
    private CameraPreviewProcessingTexture mCameraPreviewBackgroundTex;
    /**
     * Holds a frozen frame of the preview, drawn over the live stream while a session is rebuilt,
     * faded out afterwards and cleared through mClearFrame.
     */
    private OffScreenTexture mOffscreenTex;
    /**
     * Created only when back video switch is supported; every use checks for null.
     */
    private BlurPreviewTexture mCameraPreviewBlurTex;

    /**
     * Preview sizes before and after a session change; checkPreviewSizeForAnim compares their
     * ratios to pick a scissor wipe or a cross-fade.
     */
    private PreviewSize mStartPreviewSize;
    private PreviewSize mEndPreviewSize;
    /**
     * Chooses the onDraw branch; it is non-NONE only while mScissorAnimation holds the running
     * wipe, and goes back to NONE when the fade ends or is cancelled.
     */
    private Scissor mScissor;
    private ScissorAnimation mScissorAnimation;
    /**
     * Set by copyPreviewFrame on the state thread and consumed by the next onDrawFbo on the GL
     * thread, so it is volatile.
     */
    private volatile boolean mCopyFrame;
    /**
     * At most one pending external copy; a newer request replaces an older one that onDrawFbo has
     * not yet served.
     */
    private FrameCopyRequest mFrameCopyRequest;
    /**
     * Asks the next onDrawFbo to wipe the offscreen framebuffer to transparent black.
     */
    private volatile boolean mClearFrame;
    private boolean mDrawBlurBackground;
    private boolean mInModeMenu;
    /**
     * When true, the blurred background is drawn last in the NONE branch, on top of everything,
     * instead of under the live preview.
     */
    private boolean mPassiveBlur;

    /**
     * Orthographic projection matching the half-size offscreen buffer, used when the display
     * preview is copied into mOffscreenTex.
     */
    private float[] mOffScreenPrj;

    /**
     * True only in idle and in video capturing or paused; otherwise onUiEvent rejects every touch.
     */
    private boolean mEnableUiEvent;

    /**
     * Shared by every caller: getViewMatrixOrigin rebuilds the look-at matrix (eye on +z at
     * VIEW_EYE_Z, looking at the origin, y up) into this same array each time and returns it.
     */
    private static final float[] VIEW_MATRIX = new float[16];

    public static float[] getViewMatrixOrigin() {
        Matrix.setLookAtM(VIEW_MATRIX, 0,
                0, 0, VIEW_EYE_Z,
                0, 0, 0,
                0, 1, 0);
        return VIEW_MATRIX;
    }

    private Flags<Flag> mFlags;
    private enum Flag {
        /**
         * Set when a camera-switch fade starts. onSurfaceChanged then stores the new sizes in
         * mStoredPreviewHolder instead of applying them and clears the flag.
         * checkPreviewSizeForAnim picks no transition flag while it is set.
         */
        CAMERA_SWITCH_ACTIVE,
        /**
         * Set when the old and new preview ratios differ by more than the tolerance; together with
         * ANIMATE_FOR_CROSS_FADE and VIDEO_STOP it makes onSurfaceChanged wait for the first frame
         * of the new stream.
         */
        ANIMATE_FOR_IMAGE_RATIO,
        SERVICE_MODE,
        CAPTURE_ACTIVE,
        COPY_FRAME_FOR_PREVIEW_CHANGE,
        ANIMATE_FOR_CROSS_FADE,
        PHOTO_ROLL_STATE,
        /**
         * SURFACE_READY and SET_REPEATING_COMPLETE must both be set before the preview is shown
         * again after a session change; close-session and setCameraClosing clear both.
         */
        SURFACE_READY,
        SET_REPEATING_COMPLETE,
        /**
         * Set only for a back switch during teardown; the first-frame callback reads it to choose
         * the longer fade and then clears it.
         */
        ANIMATE_FOR_BACK_SWITCH,
        /**
         * Set when the gallery-opening fade is cut short, so closing the app or leaving the
         * gallery puts the preview alpha back to full.
         */
        RESTORE_ALPHA_FOR_GALLERY_FADE,
        VIDEO_STOP,
    }

    /**
     * Running animations keyed by the *_ANIM ids; animationUpdate is called every onPreDraw.
     */
    private AnimationTracker mAnimationTracker;

    /**
     * A view size and a preview size kept in this holder's own PreviewSize objects, filled through
     * set rather than by keeping the caller's references.
     */
    private static class PreviewHolder {
        private PreviewSize mViewSize;
        private PreviewSize mPreviewSize;

        PreviewHolder() {
            mViewSize = new PreviewSize();
            mPreviewSize = new PreviewSize();
        }

        PreviewHolder(PreviewSize viewSize, PreviewSize previewSize) {
            this();
            mViewSize.set(viewSize);
            mPreviewSize.set(previewSize);
        }
    }

    /**
     * Sizes received during a camera switch; the flip animation applies them at its CLOSING step.
     */
    private PreviewHolder mStoredPreviewHolder = new PreviewHolder();

    private CaptureType mCaptureType;

    /**
     * Last display rotation, kept even before the textures load; it is used for animations, the
     * frame-copy rotation and the landscape test on CLI displays.
     */
    private int mOrientation;

    private final SettingChangeListener mSettingChangeListener;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Installed on the display texture by onSurfaceChanged when a transition is pending, so the
     * new geometry and fade start only once the new stream delivers a frame.
     */
    private CameraPreviewTexture.FirstFrameCallback mFirstFrameCallback;

    /**
     * The UI event scale is display density over render-surface density; for example, densities
     * 3.0 and 2.0 give 1.5.
     */
    public CameraPreview(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mCaptureType = CaptureType.NONE;
        mAnimationTracker = new AnimationTracker();
        mFlags = new Flags<Flag>(Flag.class, true);

        mSettingChangeListener = this::onSettingChanged;

        mUiEventScale = DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance()).density
                / (float) mRenderer.getSurfaceDensity();

        mGestureDetector = new GestureDetector(CameraApp.getInstance(), new MyGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(CameraApp.getInstance(), new MyScaleGestureListener());
    }

    /**
     * Touches reach these detectors in event coordinates multiplied by mUiEventScale (see
     * restoreUiEventScale), so scroll and fling values are divided by it again. With a scale of
     * 1.5, a scroll of 45 reaches the texture as 30.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return mCameraPreviewDisplayTex.onScroll(distanceX / mUiEventScale, distanceY / mUiEventScale);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mCameraPreviewDisplayTex.onFling(velocityX / mUiEventScale, velocityY / mUiEventScale);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mCameraPreviewDisplayTex.onDoubleTap();
        }
    }

    private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // scale the change relative to 1 by the ui event scale
            return mCameraPreviewDisplayTex.onScale(mUiEventScale *
                    (detector.getScaleFactor() - 1) + 1);
        }
    }

    /**
     * Makes master (true) or slave (false) the displayed stream. It does nothing when that texture
     * is already displayed, so repeated calls are harmless. On a real change, visibility, scale
     * and post translation are exchanged, so the on-screen layout stays in place while the streams
     * trade roles.
     */
    private synchronized void swapTexturePointers(boolean displayMaster) {
        if (displayMaster && mCameraPreviewDisplayTex != mCameraPreviewMasterTex) {
            swapTexturePointers(mCameraPreviewMasterTex, mCameraPreviewSlaveTex);
            mCameraPreviewDisplayTex = mCameraPreviewMasterTex;
            mCameraPreviewBackgroundTex = mCameraPreviewSlaveTex;
        } else if (!displayMaster && mCameraPreviewDisplayTex != mCameraPreviewSlaveTex) {
            swapTexturePointers(mCameraPreviewMasterTex, mCameraPreviewSlaveTex);
            mCameraPreviewDisplayTex = mCameraPreviewSlaveTex;
            mCameraPreviewBackgroundTex = mCameraPreviewMasterTex;
        }
    }

    /**
     * Reads all three properties of both textures before writing any of them, so neither value is
     * lost while the pair is exchanged.
     */
    private static void swapTexturePointers(
            CameraPreviewProcessingTexture texA, CameraPreviewProcessingTexture texB) {
        boolean visibilityA = texA.isVisible();
        boolean visibilityB = texB.isVisible();
        Vector3F scaleA = texA.getScale();
        Vector3F scaleB = texB.getScale();
        Vector3F postTranslationA = texA.getPostTranslation();
        Vector3F postTranslationB = texB.getPostTranslation();
        texA.setVisibility(visibilityB);
        texB.setVisibility(visibilityA);
        texA.setScale(scaleB);
        texB.setScale(scaleA);
        texA.setPostTranslation(postTranslationB);
        texB.setPostTranslation(postTranslationA);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        mCameraPreviewMasterTex = new CameraPreviewProcessingTexture(
                mRenderer, true, SurfaceManager.SurfaceType.PREVIEW, mTextureManager, this) {
            @Override
            protected boolean processPreview(Image image, boolean mono, long[] yuvStats) {
                // When only the slave is shown, the master frame skips both scanning and Mcf
                // processing.
                if (SettingsHelper.isDualMonoOnlySlaved())
                    return true;

                // send frame to the scanning engine
                ScanningEngine.getInstance().processFrame(image);

                if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                    Rect cropRegion = SettingsManager.get(SettingsManager.ZOOM_CROP_REGION).getValue();
                    float zoom = SettingsManager.get(SettingsManager.ZOOM).getValue();

                    return Mcf.processPreviewImage(image,
                            mono? McfPreview.PreviewChanType.MCF_MONO_0 : McfPreview.PreviewChanType.MCF_COLOR_0,
                            zoom, cropRegion, yuvStats);
                }
                return true;
            }
        };
        mCameraPreviewSlaveTex =  new CameraPreviewProcessingTexture(
                mRenderer, false,SurfaceManager.SurfaceType.PREVIEW, mTextureManager,this){
            @Override
            protected boolean processPreview(Image image, boolean mono, long[] yuvStats) {
                // The slave reads ZOOM_CROP_REGION_SLV, its own crop region, while it shares the
                // zoom value with the master.
                if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                    Rect cropRegion = SettingsManager.get(SettingsManager.ZOOM_CROP_REGION_SLV).getValue();
                    float zoom = SettingsManager.get(SettingsManager.ZOOM).getValue();

                    return Mcf.processPreviewImage(image,
                            mono? McfPreview.PreviewChanType.MCF_MONO_0 : McfPreview.PreviewChanType.MCF_COLOR_0,
                            zoom, cropRegion, yuvStats);
                }
                return true;
            }
        };

        boolean isMasterDisplay = !SettingsHelper.isDualMonoOnlySlaved();
        swapTexturePointers(isMasterDisplay);

        // Runs when the new stream delivers its first frame. It applies the current sizes, ends
        // the camera-switch preview, restores the orthographic projection, shows the preview and
        // starts the viewfinder fade. The back-switch flag is read before it is cleared, so only
        // this transition uses the longer duration.
        mFirstFrameCallback = () -> {
            synchronized (CameraPreview.this) {
                // If the GL thread has not finished loading textures, the frame is ignored and the
                // transition waits.
                if (!isTexInitialized()) {
                    // GL thread has not completed loading textures -- this is the very first frame
                    return;
                }

                applyPreviewChange(new PreviewHolder(mViewSize, mPreviewSize));

                mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SWITCH_PREVIEW_END, null));
                mTextureManager.setProjection(iTextureManager.Projection.ORTHO);
                setCameraView(true, true);
                animateViewfinderChange(mFlags.contains(Flag.ANIMATE_FOR_BACK_SWITCH));
                mFlags.remove(Flag.ANIMATE_FOR_BACK_SWITCH);
                if (Util.KPI) CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.VIDEO_COMPLETION);
                SettingsManager.turnOnSmileCaptureDelay();
                SettingsManager.turnOnGestureCaptureDelay();
            }
        };

        mOffscreenTex = new OffScreenTexture(mRenderer);
        if (SettingsHelper.isBackVideoSwitchSupported()) {
            mCameraPreviewBlurTex = new BlurPreviewTexture(
                    mRenderer, mTextureManager, this);
        }
        mBlurOffscreenTex = new BlurPreviewTexture(
                mRenderer, mTextureManager, this);
        mBlurOffscreenTex.setVisibility(false);
        mBlurOffscreenTex.setDarkness(1f);

        setViewMatrixOrigin();

        mCameraPreviewDisplayTex.setAlpha(FULL_ALPHA);
        mCameraPreviewDisplayTex.setPreRotation(null);

        mCameraPreviewBackgroundTex.setAlpha(FULL_ALPHA);
        mCameraPreviewBackgroundTex.setPreRotation(null);

        // Example: a 1080 x 2400 maximum surface gives a 540 x 1200 buffer and half-extents of 270
        // x 600. The quad scale is 270 / 0.5 by 600 / 0.5, which is 540 x 1200, half the full
        // surface.
        Point surfaceMaxSize = mRenderer.getMaxSurfaceSize();
        int offscreenW = (int) (surfaceMaxSize.x * OFF_SCREEN_SCALE);
        int offscreenH = (int) (surfaceMaxSize.y * OFF_SCREEN_SCALE);
        float offscreenTranslationW = offscreenW / 2.0f;
        float offscreenTranslationH = offscreenH / 2.0f;
        mOffscreenTex.setSize(offscreenW, offscreenH);
        mOffscreenTex.setScale(offscreenTranslationW / OFF_SCREEN_SCALE, offscreenTranslationH / OFF_SCREEN_SCALE, 1);
        mOffscreenTex.setVisibility(false);
        mOffscreenTex.setAlpha(FULL_ALPHA);

        // Spans plus or minus the buffer half-extents, so a preview drawn with its view matrix
        // scaled by OFF_SCREEN_SCALE fills the half-size buffer. Unlike the other projections
        // here, the far plane is VIEW_EYE_Z.
        mOffScreenPrj = new float[16];
        Matrix.setIdentityM(mOffScreenPrj, 0);
        Matrix.orthoM(mOffScreenPrj, 0,
                -offscreenTranslationW, offscreenTranslationW, -offscreenTranslationH, offscreenTranslationH, PROJ_ORTHO_NEAR_CLIP, VIEW_EYE_Z);

        // Makes the first FBO pass wipe the new offscreen framebuffer before anything reads it.
        mClearFrame = true;
        mCameraPreviewDisplayTex.loadTexture();
        mCameraPreviewBackgroundTex.loadTexture();
        mOffscreenTex.loadTexture();
        if (mCameraPreviewBlurTex != null) {
            mCameraPreviewBlurTex.loadTexture();
        }
        mBlurOffscreenTex.loadTexture();

        // The state is reset after the textures load, and the preview stays hidden and disabled
        // until state events show it.
        mCaptureType = CaptureType.NONE;
        mFlags.clear();
        mScissor = Scissor.NONE;
        mStartPreviewSize = new PreviewSize();
        mEndPreviewSize = new PreviewSize();
        registerSettingsChangeListener(true);
        setCameraView(false, false);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        registerSettingsChangeListener(false);
        mCameraPreviewDisplayTex.unloadTexture();
        mCameraPreviewBackgroundTex.unloadTexture();
        mOffscreenTex.unloadTexture();
        if (mCameraPreviewBlurTex != null) {
            mCameraPreviewBlurTex.unloadTexture();
        }
        mBlurOffscreenTex.unloadTexture();
        mAnimationTracker.clearAnimations();

        if (mScissorAnimation != null && !mScissorAnimation.isFinished()) {
            mScissorAnimation.cancelAnimation();
        }
        mScissor = Scissor.NONE;
        mFlags.clear();
    }

    @Override
    public synchronized boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] hudMatrix) {
        mCameraPreviewDisplayTex.onPreDraw(viewMatrix, projectionMatrix);

        if (mCameraPreviewBlurTex != null && mDrawBlurBackground) {
            mCameraPreviewBlurTex.onPreDraw(viewMatrix,projectionMatrix);
        }
        if (mInModeMenu)
            mBlurOffscreenTex.onPreDraw(viewMatrix, projectionMatrix);
        mAnimationTracker.animationUpdate(viewMatrix);

        return mCameraPreviewDisplayTex.mVisible
                || mOffscreenTex.isVisible()
                || mCopyFrame || mClearFrame
                || mCameraPreviewBackgroundTex.isVisible();
    }

    @Override
    public synchronized void onDrawFbo(float[] viewMatrix, float[] projectionMatrix, float[] hudMatrix) {
        // Both copyFrame and clearFrame target mOffscreenTex's framebuffer. When both are pending
        // in the same pass, the clear runs first, so the copied frame stays in that buffer.
        if (mClearFrame) {
            clearFrame();
        }
        if (mCopyFrame) {
            copyFrame(viewMatrix);
        }
        if (mFrameCopyRequest != null) {
            Point offscreen = mFrameCopyRequest.mOffscreenTexture.getSize();
            Rect rect = mFrameCopyRequest.mRect;

            // The view is magnified so the requested rectangle fills the full surface width; for
            // example, a 1080 maximum width and a 270-wide rect give a ratio of 4.
            float ratio = mRenderer.getMaxSurfaceSize().x / (float) rect.width();

            float[] projectionMatrix1 = new float[16];
            Matrix.orthoM(projectionMatrix1,
                          0,
                          -offscreen.x / 2.f, offscreen.x / 2.f,
                          -offscreen.y / 2.f, offscreen.y / 2.f,
                          PROJ_ORTHO_NEAR_CLIP, PROJ_FAR_CLIP);

            float[] viewMatrix1 = new float[16];
            System.arraycopy(viewMatrix, 0, viewMatrix1, 0, 16);

            // Moves the rect centre to the origin. On a 1080 x 2400 surface, a rect centred at
            // (540, 1200) needs no shift. The view is then rotated by the display orientation
            // about -z and scaled by the ratio.
            Texture.translate(
                    viewMatrix1,
                    (float) rect.exactCenterX() - (float) mRenderer.getSurfaceSize().x / 2.f,
                    (float) rect.exactCenterY() - (float) mRenderer.getSurfaceSize().y / 2.f,
                    0);
            Texture.rotate(viewMatrix1, mOrientation, 0, 0, -1);
            Texture.scale(viewMatrix1, ratio, ratio, 1);

            copyFrameToOffscreen(mFrameCopyRequest.mOffscreenTexture, mFrameCopyRequest.mScale, viewMatrix1, projectionMatrix1);
            mFrameCopyRequest.mFrameCopyCallback.onCopyDone();
            mFrameCopyRequest = null;
        }

        // The live streams' own framebuffer passes run after the copies, so each copy holds the
        // frame as it was before this pass updated it.
        mCameraPreviewDisplayTex.drawFbo(viewMatrix, projectionMatrix);
        if (mCameraPreviewBlurTex != null && mDrawBlurBackground) {
            mCameraPreviewBlurTex.drawFbo(viewMatrix,projectionMatrix);
        }
        if (mInModeMenu)
            mBlurOffscreenTex.drawFbo(viewMatrix, projectionMatrix);
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] hudMatrix) {
        switch (mScissor) {
            case CAMERA_PREVIEW: {
                if (mCameraPreviewBlurTex != null && mDrawBlurBackground) {
                    mCameraPreviewBlurTex.draw(viewMatrix,hudMatrix);
                }

                // The scissor rectangle is advanced here in the draw pass, separately from the
                // tracker's animations.
                mScissorAnimation.animationUpdate(viewMatrix);
                mScissorAnimation.onPreCut();

                mCameraPreviewDisplayTex.draw(viewMatrix, projectionMatrix);

                mScissorAnimation.onPostCut();

                mOffscreenTex.draw(viewMatrix, projectionMatrix);
                break;
            }
            case OFFSCREEN: {
                if (mCameraPreviewBlurTex != null && mDrawBlurBackground) {
                    mCameraPreviewBlurTex.draw(viewMatrix,hudMatrix);
                }
                mCameraPreviewDisplayTex.draw(viewMatrix, projectionMatrix);

                mScissorAnimation.animationUpdate(viewMatrix);
                mScissorAnimation.onPreCut();

                mOffscreenTex.draw(viewMatrix, projectionMatrix);

                mScissorAnimation.onPostCut();
                break;
            }
            // Normal order, back to front: blur background (unless passive), live preview,
            // picture-in-picture background stream, mode-menu blur, frozen frame, then the passive
            // blur on top of everything.
            case NONE:
            default:
                if (!mPassiveBlur && mCameraPreviewBlurTex != null && mDrawBlurBackground) {
                    mCameraPreviewBlurTex.draw(viewMatrix, hudMatrix);
                }
                mCameraPreviewDisplayTex.draw(viewMatrix, projectionMatrix);
                mCameraPreviewBackgroundTex.draw(viewMatrix, projectionMatrix);

                if (mInModeMenu)
                    mBlurOffscreenTex.draw(viewMatrix, projectionMatrix);

                mOffscreenTex.draw(viewMatrix, projectionMatrix);
                if (mPassiveBlur && mCameraPreviewBlurTex != null && mDrawBlurBackground) {
                    mCameraPreviewBlurTex.draw(viewMatrix, hudMatrix);
                }
                break;
        }
    }

    /**
     * Freezes the current preview into mOffscreenTex at half resolution. For a session change the
     * live preview is also hidden, so only the frozen frame shows until the new stream arrives;
     * the flag is removed so later copies do not hide it again.
     */
    private void copyFrame(float[] viewMatrix) {
        if (Util.DEBUG) Log.d(TAG, "copyFrame");

        copyFrameToOffscreen(mOffscreenTex, OFF_SCREEN_SCALE, viewMatrix, mOffScreenPrj);

        if (mFlags.contains(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE)) {
            mFlags.remove(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE);
            setCameraView(false, false);
        }
        mCopyFrame = false;
        // Any mode-menu blur visible during the copy has been captured into the frozen frame, so
        // the live one is turned off.
        mBlurOffscreenTex.setVisibility(false);
    }

    /**
     * Unless this is an insta-print launch, the mode-menu blur's framebuffer is refreshed first so
     * it can be drawn into the copy. The target is cleared to opaque black and its viewport set,
     * then the preview is drawn with a scaled copy of the view matrix, leaving the caller's matrix
     * unchanged.
     */
    private void copyFrameToOffscreen(OffScreenTexture offscreenTexture, float scale, float[] viewMatrix, float[] projectionMatrix) {
        if (!SettingsHelper.isInstaPrintLaunch() ) {
            mBlurOffscreenTex.setVisibility(true);
            mBlurOffscreenTex.drawFbo(viewMatrix, projectionMatrix);
        }
        GlToolBox.clearColor(0, 0, 0, 1);
        GlToolBox.bindFramebuffer(GLES32.GL_FRAMEBUFFER, offscreenTexture.getFb());
        GlToolBox.clear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);
        offscreenTexture.setViewPort();

        float[] scaledViewMatrix = new float[16];
        System.arraycopy(viewMatrix, 0, scaledViewMatrix, 0, 16);
        Texture.scale(scaledViewMatrix, scale, scale, 1);

        drawPreviewToOffscreen(scaledViewMatrix, projectionMatrix);
    }

    /**
     * The preview is forced visible at full alpha for the copy, so a hidden or faded preview still
     * copies fully; its state is restored at once afterwards. The blurred background goes under it
     * and the mode-menu blur over it.
     */
    private void drawPreviewToOffscreen(float[] viewMatrix, float[] projectionMatrix) {
        boolean previewVisibilityState = mCameraPreviewDisplayTex.isVisible();
        float previewAlphaState = mCameraPreviewDisplayTex.getAlpha();

        if (mCameraPreviewBlurTex != null && mDrawBlurBackground) {
            mCameraPreviewBlurTex.setVisibility(true);
            mCameraPreviewBlurTex.draw(viewMatrix,projectionMatrix);
        }
        mCameraPreviewDisplayTex.setVisibility(true);
        mCameraPreviewDisplayTex.setAlpha(FULL_ALPHA);
        mCameraPreviewDisplayTex.draw(viewMatrix, projectionMatrix);

        mCameraPreviewDisplayTex.setVisibility(previewVisibilityState);
        mCameraPreviewDisplayTex.setAlpha(previewAlphaState);

        mBlurOffscreenTex.draw(viewMatrix,projectionMatrix);
    }

    /**
     * Clears with alpha 0, unlike the opaque black of a copy, so an emptied offscreen texture
     * shows nothing if it is drawn.
     */
    private void clearFrame() {
        if (Util.DEBUG) Log.d(TAG, "clearFrame");
        GlToolBox.clearColor(0, 0, 0, 0);
        GlToolBox.bindFramebuffer(GLES32.GL_FRAMEBUFFER, mOffscreenTex.getFb());
        GlToolBox.clear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);
        mClearFrame = false;
    }

    @Override
    public synchronized void onRotate(int orientation) {
        mOrientation = orientation;
        if (!isTexInitialized()) {
            // gl thread texture load not initialized yet
            return;
        }

        mCameraPreviewDisplayTex.setDisplayOrientation(orientation);
        mCameraPreviewBackgroundTex.setDisplayOrientation(orientation);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_SET_REPEATING_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_HIDE_UI_KEY,
                        CameraModeSwitch.MODE_TEARDOWN_KEY,
                        CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                        ViewfinderStates.VIEWFINDER_KEY,
                        DebugUiState.DEBUG_UI_KEY,
                        FirstUseStates.FIRST_USE_INTRO_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        GalleryStates.GALLERY_OPEN_KEY,
                        MultiShotStates.MS_CAPTURE_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        PhotoRollStates.PHOTO_ROLL_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY,
                        SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_KEY,
                        SingleShotStates.SS_REVIEW_KEY,
                        TopBarStates.TOP_BAR_UPDATE_KEY,
                        VideoStates.VIDEO_KEY,
                        VideoStates.VIDEO_CAPTURING_KEY,
                        VideoStates.VIDEO_PAUSED_KEY,
                        VideoStates.VIDEO_SET_REPEATING_KEY,
                        VideoStates.VIDEO_SNAP_CAPTURE_KEY,
                        VideoStates.VIDEO_STOP_CAPTURE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Leaving a capture state resets the capture type, so onSurfaceChanged stops ignoring size
        // changes. In service mode a frame is requested because no other render may follow.
        if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)
                || event.isExiting(MultiShotStates.MULTI_SHOT_KEY)
                || event.isExiting(VideoStates.VIDEO_KEY)) {
            setCaptureType(iGlComponent.CaptureType.NONE);
            mFlags.remove(Flag.CAPTURE_ACTIVE);
            setCameraView(true, true);

            if (mFlags.contains(Flag.SERVICE_MODE)) {
                mRenderer.requestRenderSurface();
            }
        } else
            if (event.isExiting(SingleShotStates.SS_CAPTURE_KEY)
                || event.isExiting(MultiShotStates.MS_CAPTURE_KEY)
                || event.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
                mFlags.remove(Flag.CAPTURE_ACTIVE);
            } else
                if (StateHelper.isExitingAppInit(event)) {
                    mCameraPreviewDisplayTex.onInitStartPreviewExit();
                    Notifier.getInstance().addListener(Notifier.TYPE.SHUTTER, this);
                } else
                    if (StateHelper.isExitingAppClosing(event)) {
                        mOffscreenTex.setVisibility(false);
                        setCameraView(false, false);
                        SettingsManager.removeSmileCaptureCallback();
                        SettingsManager.removeGestureCaptureCallback();
                        if (mFlags.contains(Flag.RESTORE_ALPHA_FOR_GALLERY_FADE)) {
                            mCameraPreviewDisplayTex.setAlpha(1f);
                        }
                    } else if (StateHelper.isExitingIdle(event)
                            || event.isExiting(VideoStates.VIDEO_CAPTURING_KEY)
                            || event.isExiting(VideoStates.VIDEO_PAUSED_KEY)) {
                        mEnableUiEvent = false;
                    } else if (event.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                            || event.isExiting(FirstUseStates.FIRST_USE_INTRO_KEY)) {
                        darkenPreview(false);
                    } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
                        enableFpsReporting();
                        darkenPreview(false);
                    } else if (event.isExiting(CameraModeSwitch.MODE_SET_REPEATING_KEY)
                            || event.isExiting(VideoStates.VIDEO_SET_REPEATING_KEY)) {
                        Constants.UseCase useCase = CameraModeSwitch.getUseCase(event.getContext());
                        mFlags.add(Flag.SET_REPEATING_COMPLETE);
                        if (CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.MODE_SWITCH, Constants.UseCase.MONO_SWITCH)) {
                            if (mInModeMenu) {
                                mInModeMenu = false;
                                mBlurOffscreenTex.setVisibility(false);
                            }
                        }
                        if (CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
                            cameraSwitchFlip();
                            enableFpsReporting();
                        } else if (CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.MODE_SWITCH, Constants.UseCase.SETTINGS_CHANGE,
                                Constants.UseCase.CAMERA_INIT, Constants.UseCase.SETTINGS_CHANGE_REOPEN)) {
                            if (mFlags.contains(Flag.SURFACE_READY) && mFlags.contains(Flag.SET_REPEATING_COMPLETE)) {
                                setCameraView(true, true);
                            }
                            mRenderer.requestRenderSurface();
                        }
                    } else if (event.isExiting(ViewfinderStates.VIEWFINDER_KEY)) {
                        updateViewfinder();
                    } else if (event.isExiting(SingleShotStates.SS_REVIEW_KEY)) {
                        darkenPreview(false);
                    } else if (event.isExiting(TopBarStates.TOP_BAR_UPDATE_KEY)) {
                        setCameraView(true, true);
                    } else
                        if (event.isExiting(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)
                                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
                            if (mViewSize != null) {
                                applyPreviewChange(new PreviewHolder(mViewSize, new PreviewSize(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue())));
                            }
                        } else if(event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY )){
                            if (!mInModeMenu) {
                                mInModeMenu = true;
                                mBlurOffscreenTex.setVisibility(true);
                            }
                        } else if (event.isEntering(CameraModeSwitch.MODE_HIDE_UI_KEY )){
                            mInModeMenu = false;
                            mBlurOffscreenTex.setVisibility(false);
                            mBlurOffscreenTex.requireResetFbo(true);
                        }


        // Freezes the last frame before the session is torn down, so it covers the gap until the
        // new stream starts.
        if (event.isExiting(CameraModeSwitch.MODE_TEARDOWN_KEY)) {
            copyPreviewFrame(event);
        } else if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            mFlags.addOrRemoveIf(isServiceMode(), Flag.SERVICE_MODE);

            enableFpsReporting();
            setCameraClosing(false);

            if (mFlags.contains(Flag.SERVICE_MODE)) {
                mRenderer.requestRenderSurface();
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY)) {
            Constants.UseCase teardownUseCase = CameraModeSwitch.getUseCase(event.getContext());
            if (CameraModeSwitch.isUseCaseAny(teardownUseCase, Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
                cameraSwitchDarken();
            } else if (CameraModeSwitch.isUseCaseAny(teardownUseCase, Constants.UseCase.MONO_SWITCH, Constants.UseCase.MODE_SWITCH, Constants.UseCase.BACK_SWITCH)) {
                modeSwitchDarken();
            } else {
                setCameraView(true, false);
            }
            mFlags.remove(Flag.SET_REPEATING_COMPLETE);
            mFlags.remove(Flag.SURFACE_READY);
            storePreviewSize();
        } else if (event.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)) {
            Constants.UseCase useCase = CameraModeSwitch.getUseCase(event.getContext());
            if (!CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
                swapTexturePointers(!SettingsHelper.isDualMonoOnlySlaved());
            }
            setCameraClosing(false);
            checkPreviewSizeForAnim();
            initSurface();
            if (CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
                mCameraPreviewDisplayTex.setViewfinderSetting(SettingsManager.get(SettingsManager.VIEWFINDER).getValue());
                mCameraPreviewDisplayTex.resetPosition();
                mCameraPreviewDisplayTex.onInitStartPreviewEnter();
            }
            mDrawBlurBackground = shouldShowBlurTexture();
        } else if ((event.isEntering(CameraModeSwitch.MODE_SET_REPEATING_KEY)
                || event.isEntering(VideoStates.VIDEO_SET_REPEATING_KEY))
                && CameraModeSwitch.isUseCaseAny(event.getContext(), Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
            cameraSwitchLockTexture();
        } else if ((event.isEntering(CameraModeSwitch.MODE_SET_REPEATING_KEY)
                || event.isEntering(VideoStates.VIDEO_SET_REPEATING_KEY))
                && CameraModeSwitch.isUseCaseAny(event.getContext(), Constants.UseCase.CAMERA_INIT, Constants.UseCase.MODE_SWITCH, Constants.UseCase.MONO_SWITCH, Constants.UseCase.BACK_SWITCH)) {
            if (CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
                mCameraPreviewDisplayTex.setFirstFrameCallback(() -> {
                    CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
                    SettingsManager.turnOnSmileCaptureDelay();
                    SettingsManager.turnOnGestureCaptureDelay();
                });
            }
            updateViewfinder();
            mFlags.add(Flag.SET_REPEATING_COMPLETE);
            mFlags.add(Flag.SURFACE_READY);
            setCameraView(true, true);
            mCameraPreviewDisplayTex.setAlpha(NO_ALPHA);
        } else if (StateHelper.isEnteringIdle(event)
                || event.isEntering(VideoStates.VIDEO_CAPTURING_KEY)
                || event.isEntering(VideoStates.VIDEO_PAUSED_KEY)) {
            mEnableUiEvent = true;
            mInModeMenu = false;
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            Bundle bundle = event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
            long timestamp = bundle.getLong("ON_UP");
            long imageTimeStamp = mCameraPreviewDisplayTex.getVisibleTimestampAt(timestamp);
            bundle.putLong("CAPTURE_TIMESTAMP", imageTimeStamp);
            setCaptureType(iGlComponent.CaptureType.SINGLE);

            if (SettingsHelper.isMod360()) {
                bundle.putInt(SettingsManager.VIEWFINDER.mName,
                        SettingsManager.get(SettingsManager.VIEWFINDER).getValue());
                bundle.putAll(mCameraPreviewDisplayTex.get360ViewPointBundle());
            }
        } else if (event.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            setCaptureType(iGlComponent.CaptureType.MULTI);
        } else if (event.isEntering(VideoStates.VIDEO_KEY)) {
            setCaptureType(iGlComponent.CaptureType.VIDEO);
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY)
                || event.isEntering(MultiShotStates.MS_CAPTURE_KEY)
                || event.isEntering(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)) {
            mFlags.add(Flag.CAPTURE_ACTIVE);
        } else if (event.isEntering(SingleShotStates.SS_REVIEW_KEY)) {
            mAnimationTracker.clearAnimations();
            darkenPreview(true);
        } else if (event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                || event.isEntering(DebugUiState.DEBUG_UI_KEY)
                || event.isEntering(FirstUseStates.FIRST_USE_INTRO_KEY)) {
            darkenPreview(true);
        } else if (event.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            animateFadeForGallery();
        } else if (event.isExiting(GalleryStates.GALLERY_OPENING_KEY)) {
            mAnimationTracker.cancelAnimation(GALLERY_FADE_ANIM);
            mFlags.add(Flag.RESTORE_ALPHA_FOR_GALLERY_FADE);
        } else if (event.isExiting(GalleryStates.GALLERY_OPEN_KEY)) {
            mCameraPreviewDisplayTex.setAlpha(FULL_ALPHA);
            mFlags.remove(Flag.RESTORE_ALPHA_FOR_GALLERY_FADE);
            if(SettingsHelper.isDualShowSlave()){
                mCameraPreviewBackgroundTex.setVisibility(true);
                mCameraPreviewBackgroundTex.setEnabled(true);
            }
        } else if (event.isEntering(VideoStates.VIDEO_SNAP_CAPTURE_KEY)) {
            animateCapture();
        } else if (event.isEntering(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            mFlags.add(Flag.VIDEO_STOP);
        } else if (event.isExiting(Main.CLOSE_KEY)) {
            if (mCameraPreviewDisplayTex != null) {
                mCameraPreviewDisplayTex.clearRotation();
            }
        } else
            if (StateHelper.isEnteringAppClosing(event)) {
                Notifier.getInstance().removeListener(Notifier.TYPE.SHUTTER, this);
                setCameraClosing(true);
            } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_KEY)) {
                mFlags.add(Flag.PHOTO_ROLL_STATE);
            } else if (event.isExiting(PhotoRollStates.PHOTO_ROLL_KEY)) {
                mFlags.remove(Flag.PHOTO_ROLL_STATE);
            } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY)) {
                setCameraView(false, false);
            } else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                    && CameraModeSwitch.isUseCaseAny(event.getContext(), Constants.UseCase.MODE_SWITCH, Constants.UseCase.MONO_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
                if (Util.KPI) CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOGGLE_MODE_O);
                mAnimationTracker.cancelAnimation(IMAGE_RATIO_ANIM);
                if (mScissorAnimation != null && !mScissorAnimation.isFinished()) {
                    mScissorAnimation.cancelAnimation();
                }
            }
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        if (mViewSize == null || previewSize.height == 0) {
            return;
        }

        if (mCaptureType == CaptureType.SINGLE || mCaptureType == CaptureType.MULTI) {
            return;
        }

        mFlags.add(Flag.SURFACE_READY);
        if (Util.DEBUG) {
            float viewRatio = viewSize.getAspectRatio();
            float previewRatio = previewSize.getAspectRatio();
            Log.d(TAG, "onSurfaceChanged viewRatio: " + viewRatio + ", previewRatio: " + previewRatio);
        }

        if (mFlags.contains(Flag.ANIMATE_FOR_IMAGE_RATIO)
                || mFlags.contains(Flag.ANIMATE_FOR_CROSS_FADE)
                || mFlags.contains(Flag.VIDEO_STOP)) {
            mCameraPreviewDisplayTex.setFirstFrameCallback(mFirstFrameCallback);
            setCameraView(true, true);
            return;
        }

        if (mFlags.contains(Flag.CAMERA_SWITCH_ACTIVE)) {
            if (Util.DEBUG) Log.d(TAG, "surface changes deferred until camera switch");
            mStoredPreviewHolder.mViewSize.set(viewSize);
            mStoredPreviewHolder.mPreviewSize.set(previewSize);
            mFlags.remove(Flag.CAMERA_SWITCH_ACTIVE);
            return;
        }

        applyPreviewChange(new PreviewHolder(viewSize, previewSize));

        mTextureManager.setProjection(iTextureManager.Projection.ORTHO);

        if (mFlags.contains(Flag.SURFACE_READY) && mFlags.contains(Flag.SET_REPEATING_COMPLETE)) {
            setCameraView(true, true);
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE messageType, Object e) {
        animateCapture();
    }

    /**
     * Builds a new texture from the current display texture whose processing hook does nothing and
     * returns true, so the copy never feeds scanning or Mcf.
     */
    public synchronized CameraPreviewTexture getCameraPreviewTexCopy(iGlComponent parentComponent) {
        return new CameraPreviewProcessingTexture(mCameraPreviewDisplayTex, parentComponent) {
            @Override
            protected boolean processPreview(Image image, boolean mono, long[] yuvStats) {
                return true;
            }
        };
    }

    private synchronized void registerSettingsChangeListener(boolean shouldRegister) {
        if (shouldRegister) {
            SettingsManager.registerChangeListener(SettingsManager.PHOTOS_FILTER, mSettingChangeListener);
        } else {
            SettingsManager.unregisterChangeListener(SettingsManager.PHOTOS_FILTER, mSettingChangeListener);
        }
    }

    /**
     * A photo filter change goes to both streams, so the picture-in-picture matches the main
     * preview.
     */
    private synchronized void onSettingChanged(Setting setting) {
        if (SettingsManager.PHOTOS_FILTER.mName.equals(setting.getKey())) {
            PhotosFiltersManager.Filter filter = (PhotosFiltersManager.Filter) setting.getValue();

            mCameraPreviewDisplayTex.setFilter(filter);
            mCameraPreviewBackgroundTex.setFilter(filter);
        }
    }

    /**
     * Only switch and settings use cases freeze a frame; camera init and the rest return without
     * one. The frozen frame takes the preview's current alpha (for example 0.37 while darkened),
     * so swapping to it shows no jump, and a render is requested so onDrawFbo makes the copy.
     */
    private synchronized void copyPreviewFrame(ChangeEvent<StateKey, FsmContext> event) {
        Constants.UseCase useCase = CameraModeSwitch.getUseCase(event.getContext());
        if (Util.DEBUG) Log.d(TAG, "copyPreviewFrame useCase:" + useCase);
        if (!CameraModeSwitch.isUseCaseAny(useCase,
                Constants.UseCase.MODE_SWITCH,
                Constants.UseCase.BACK_SWITCH,
                Constants.UseCase.MONO_SWITCH,
                Constants.UseCase.SETTINGS_CHANGE,
                Constants.UseCase.CAMERA_SWITCH,
                Constants.UseCase.CAMERA_AND_MODE_SWITCH,
                Constants.UseCase.SETTINGS_CHANGE_REOPEN)) {
            return ;
        }

        if (CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.BACK_SWITCH)) {
            mFlags.add(Flag.ANIMATE_FOR_BACK_SWITCH);
        }

        mAnimationTracker.cancelAnimation(IMAGE_RATIO_ANIM);
        mFlags.add(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE);
        mCopyFrame = true;
        mOffscreenTex.setVisibility(true);
        mOffscreenTex.setPostTranslation(0, 0, 0);
        mOffscreenTex.setAlpha(mCameraPreviewDisplayTex.getAlpha());
        mRenderer.requestRenderSurface();
    }

    /**
     * Builds four projections from the view half-size; a 1080 x 2400 view gives bounds of plus or
     * minus 540 and 1200. HUD_PERSPECTIVE is orthographic as well, differing from HUD_ORTHO only
     * in its near plane. A view with a zero dimension leaves everything unchanged.
     */
    private void applyPreviewChange(PreviewHolder pair) {
        float surfaceHalfW = pair.mViewSize.width / 2.0F;
        float surfaceHalfH = pair.mViewSize.height / 2.0F;

        if (surfaceHalfW == 0 || surfaceHalfH == 0) {
            return;
        }

        Matrices matrices = new Matrices();
        float[] tempMatrix1 = matrices.get(Matrices.Type.CAMERA_PERSPECTIVE);
        Matrix.frustumM(tempMatrix1, 0, -surfaceHalfW, surfaceHalfW, -surfaceHalfH, surfaceHalfH,
                PROJ_PERSP_NEAR_CLIP, PROJ_FAR_CLIP);

        tempMatrix1 = matrices.get(Matrices.Type.CAMERA_ORTHO);
        Matrix.orthoM(tempMatrix1, 0, -surfaceHalfW, surfaceHalfW, -surfaceHalfH, surfaceHalfH,
                PROJ_ORTHO_NEAR_CLIP, PROJ_FAR_CLIP);

        tempMatrix1 = matrices.get(Matrices.Type.HUD_PERSPECTIVE);
        Matrix.orthoM(tempMatrix1, 0, -surfaceHalfW, surfaceHalfW, -surfaceHalfH, surfaceHalfH,
                PROJ_PERSP_NEAR_CLIP, PROJ_FAR_CLIP);

        tempMatrix1 = matrices.get(Matrices.Type.HUD_ORTHO);
        Matrix.orthoM(tempMatrix1, 0, -surfaceHalfW, surfaceHalfW, -surfaceHalfH, surfaceHalfH,
                PROJ_ORTHO_NEAR_CLIP, PROJ_FAR_CLIP);

        mTextureManager.setProjectionMatrices(matrices);


        float density = (float)mRenderer.getSurfaceDensity();


        PreviewSize previewSize = new PreviewSize();
        previewSize.set(pair.mPreviewSize);


        // With preview crop on, a 16:9 preview is made taller by half the crop size in pixels; for
        // example, a crop of 100 at density 3 adds 150.
        if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)
                && LayoutManager.isPreviewCrop()) {
            // extend the height by half of the crop size
            previewSize.height += LayoutManager.getLayout().previewCropSize / 2.0F * density;
        }

        mCameraPreviewDisplayTex.setSizes(pair.mViewSize, previewSize);
        mCameraPreviewDisplayTex.setScale(1, 1, 1);
        mCameraPreviewDisplayTex.setPreScale(null);
        // The post scale is read after setSizes and before the translation, and later gives the
        // preview rectangle's size.
        Vector3F scale = mCameraPreviewDisplayTex.getPostScale();
        float previewOffset = mCameraPreviewDisplayTex.getPreviewOffset();
        mCameraPreviewDisplayTex.setPostTranslation(0, previewOffset, 0);

        if (mCameraPreviewBlurTex != null) {
            mCameraPreviewBlurTex.setSizes(pair.mViewSize, previewSize);
            // We need to Adjust blur rect and apply post scale to render texture properly.
            float blurTextureWidth = pair.mPreviewSize.getMax() * BLUR_SCALE_FACTOR;
            float blurTextureHeight = pair.mPreviewSize.getAspectRatio() * blurTextureWidth;
            float left = (pair.mPreviewSize.width - blurTextureWidth) / 2;
            float top = (pair.mPreviewSize.height - blurTextureHeight) / 2;

            left /= pair.mPreviewSize.width;
            top /= pair.mPreviewSize.height;

            mCameraPreviewBlurTex.setBlurRect(new RectF(left, 1.0F - top, 1.0F - left, top));
            // The preview's height once stretched to the view width; for 16:9 it depends on the
            // preview alignment, and other ratios are pushed down by the view's spare height.
            float postScale = pair.mViewSize.width * pair.mPreviewSize.getAspectRatio();
            float translationY = (pair.mViewSize.height - postScale) / 2.0F
                    - (LayoutManager.getTopBarMarginHeight()+48)*density;
            if (PreviewSize.isAspectRatio(pair.mPreviewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)) {
                // apply TSB offset for the preview inside status bar case (render preview on the
                // whole screen)
                if (LayoutManager.getLayout().preview169Align == LayoutManager.PreviewAlign.TOP_MARGIN)
                    translationY += 48*density;
                else if (LayoutManager.getLayout().preview169Align == LayoutManager.PreviewAlign.TOP)
                    translationY = (pair.mViewSize.height - postScale) / 2.0F;
            } else translationY = - (pair.mViewSize.height - postScale);

            mCameraPreviewBlurTex.setPostTranslation(0, translationY, 0);
            mCameraPreviewBlurTex.setPostScale(pair.mViewSize.width / 2.0F, postScale / 2.0F, 1);

            mCameraPreviewBlurTex.onPreviewChanged();
        }

        // The mode-menu blur copies the display texture's placement, so it lies exactly over the
        // live preview.
        mBlurOffscreenTex.setSizes(pair.mViewSize, previewSize);
        mBlurOffscreenTex.setPostTranslation(mCameraPreviewDisplayTex.getPostTranslation());
        mBlurOffscreenTex.setPostScale(mCameraPreviewDisplayTex.getPostScale());
        mBlurOffscreenTex.onPreviewChanged();

        // The picture-in-picture uses the unmodified preview size at a third of full scale. Its
        // centre is offset by half its scaled size from the right and top edges, which puts it in
        // the top-right corner, 48 dp below the top.
        mCameraPreviewBackgroundTex.setSizes(pair.mViewSize, pair.mPreviewSize);
        mCameraPreviewBackgroundTex.setScale(SLAVE_PREVIEW_SCALE, SLAVE_PREVIEW_SCALE, 1);
        mCameraPreviewBackgroundTex.setPreScale(null);
        mCameraPreviewBackgroundTex.setPostTranslation(surfaceHalfW -  mCameraPreviewBackgroundTex.getScaledWidth() / 2f,
                surfaceHalfH - 48F*density - mCameraPreviewBackgroundTex.getScaledHeight() / 2f, 0.0F);

        // The post scale holds half-extents, so the rect is twice it; a scale of (540, 720) gives
        // 1080 x 1440. It is centred vertically and raised by the preview offset: (2400 - 1440) /
        // 2 - offset on a 2400-high view.
        Rect previewRect = new Rect(0, 0, (int) (scale.x * 2), (int) (scale.y * 2));
        previewRect.offsetTo(0, (int) ((pair.mViewSize.height - previewRect.height()) / 2f - previewOffset));

        CameraApp.getInstance().setPreviewRect(previewRect);
        CameraApp.getInstance().setPreviewRectHeight(scale.y * 2);
        Notifier.getInstance().postNotify(Notifier.TYPE.APPLY_PREVIEW_DONE, null);
        if (Util.DEBUG)
            Log.d(TAG, "applyPreviewChange "
            + " previewSize:" + pair.mPreviewSize
            + " preScale:" + mCameraPreviewDisplayTex.getPreScale()
            + " scale:" + mCameraPreviewDisplayTex.getScale()
            + " postScale:" + mCameraPreviewDisplayTex.getPostScale()
            + " translation:" + mCameraPreviewDisplayTex.getPostTranslation()
            + " previewRect:" + previewRect);
    }

    /**
     * The background stream is shown only when the dual slave is meant to be visible, whatever is
     * passed for visible.
     */
    public synchronized void setCameraView(boolean visible, boolean enabled) {
        if (Util.DEBUG) Log.d(TAG, "setCameraView visible:" + visible + " enable:" + enabled);
        mCameraPreviewDisplayTex.setVisibility(visible);
        mCameraPreviewDisplayTex.setEnabled(enabled);
        mCameraPreviewBackgroundTex.setEnabled(enabled);
        mCameraPreviewBackgroundTex.setVisibility(visible && SettingsHelper.isDualShowSlave());
        if (mCameraPreviewBlurTex != null) {
            mCameraPreviewBlurTex.setVisibility(visible);
        }
    }

    public synchronized void setEnableForPhotoRoll(boolean enabled) {
        if (mFlags.contains(Flag.PHOTO_ROLL_STATE)) {
            setCameraView(enabled, enabled);
        }
    }

    /**
     * Slides the preview between its normal offset and the offset for a sideways photo. For
     * example, with a 1080 x 2400 view and a ratio of 1.333, the target is (2400 - 1440) / 2 =
     * 480, or -480 for 270. Factor 0.5 from offset 0 gives 240; the factor is clamped to 0..1.
     */
    public synchronized void setOffsetForPhotoRoll(int angle, float factor) {
        if (!mFlags.contains(Flag.PHOTO_ROLL_STATE)) {
            return;
        }

        float offset = mCameraPreviewDisplayTex.getPreviewOffset();
        float diff = 0;
        if (angle == 90 || angle == 270) {
            diff = (mViewSize.height - mViewSize.width * mPreviewSize.getAspectRatio()) / 2.0F;
            if (angle == 270) {
                diff *= -1;
            }
        }
        offset += (diff - offset) * Math.max(0.0f, Math.min(1.0f, factor));

        mCameraPreviewDisplayTex.setPostTranslation(0, offset, 0);
    }

    /**
     * Both readiness flags are cleared whether closing or reopening, so the preview is not shown
     * again until a new surface and repeating request complete.
     */
    public synchronized void setCameraClosing(boolean closing) {
        mFlags.remove(Flag.SET_REPEATING_COMPLETE);
        mFlags.remove(Flag.SURFACE_READY);
        if (mCameraPreviewDisplayTex != null) {
            mCameraPreviewDisplayTex.setClosing(closing);
        }
        if (mCameraPreviewBackgroundTex != null) {
            mCameraPreviewBackgroundTex.setClosing(closing);
        }
    }

    /**
     * Runs later on the GL thread, under the same lock. Reprocessing is on for Mcf modes,
     * cinemagraph and pro modes without a mod camera. A logical dual camera feeds the master from
     * the main physical id and the slave from the aux id. A plain dual camera feeds the slave from
     * the back slave camera. On a single camera the slave is not initialised.
     */
    private void initSurface() {
        mRenderer.runOnGlThread(() -> {
            synchronized (CameraPreview.this) {
                String cameraId = SettingsManager.getCurrentCameraId();
                // Apply processing to all modes that support MCF, cinemagraph and Pro
                boolean reproc = SettingsHelper.isMcfSupportedByCurrentMode()
                        || SettingsHelper.isCinemagraphMode()
                        || (SettingsHelper.isProFamilyMode() && !SettingsHelper.isModCamera());

                boolean monoMasterSlave = SettingsHelper.isDualCamera()
                        && !SettingsHelper.isDualMonoOnlySlaved() && SettingsHelper.isMonoCamera(cameraId);

                if (Util.DEBUG) Log.d(TAG, "initSurface reproc:" + reproc);

                mCameraPreviewMasterTex.setProcessingEnable(reproc);

                if (SettingsHelper.isDualLogicalCamera()) {
                    mCameraPreviewMasterTex.initSurface(cameraId,
                            SettingsHelper.getMainPhysicalCameraId(), false);
                } else {
                    mCameraPreviewMasterTex.initSurface(cameraId, null, monoMasterSlave);
                }

                if (SettingsHelper.isDualLogicalCamera()) {
                    mCameraPreviewSlaveTex.setProcessingEnable(reproc);
                    mCameraPreviewSlaveTex.initSurface(cameraId,
                            SettingsHelper.getAuxPhysicalCameraId(), true);
                } else if (SettingsHelper.isDualCamera()) {
                    mCameraPreviewSlaveTex.setProcessingEnable(reproc);
                    mCameraPreviewSlaveTex.initSurface(SettingsManager.getBackSlaveCamera(), null, !SettingsHelper.isDualMonoOnlySlaved());
                }

                enableFpsReporting();
            }
        } );
    }

    /**
     * Rendering runs continuously while the fade plays. At the end the exact target alpha is set,
     * one more frame is drawn, and rendering goes back to on-demand.
     */
    private synchronized void animateFade(Texture texture, long duration, float from, float to, int questId) {
        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(CameraPreview.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                texture.setAlpha(to);
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
            }
        }, duration, from, to, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(texture, mOrientation);
        mAnimationTracker.addAnimation(animation, questId);
    }

    /**
     * The picture-in-picture is hidden at once, while the main preview fades out.
     */
    private synchronized void animateFadeForGallery() {
        if (SettingsHelper.isDualShowSlave()) {
            mCameraPreviewBackgroundTex.setVisibility(false);
            mCameraPreviewBackgroundTex.setEnabled(false);
        }
        animateFade(mCameraPreviewDisplayTex, GALLERY_ANIM_DURATION, GALLERY_FADE_START_ALPHA, GALLERY_FADE_END_ALPHA, GALLERY_FADE_ANIM);
    }

    private synchronized void modeSwitchDarken() {
        animateFade(mOffscreenTex, MODE_SWITCH_FADE_DURATION, FULL_ALPHA, MODE_SWITCH_FADE_ALPHA, MODE_SWITCH_FADE_ANIM);
    }

    /**
     * The flag is set before the fade, so any surface change arriving during the switch is stored
     * instead of applied.
     */
    private synchronized void cameraSwitchDarken() {
        mFlags.add(Flag.CAMERA_SWITCH_ACTIVE);
        animateFade(mOffscreenTex, CAMERA_SWITCH_FADE_DURATION, FULL_ALPHA, CAMERA_SWITCH_FADE_ALPHA, CAMERA_SWITCH_FADE_ANIM);
    }

    /**
     * Continuous rendering starts here, before the flip animation is created.
     */
    private synchronized void cameraSwitchLockTexture() {
        mAnimationTracker.cancelAnimation(CAMERA_SWITCH_FADE_ANIM);
        mOffscreenTex.setAlpha(CAMERA_SWITCH_FADE_ALPHA);
        mTextureManager.setProjection(iTextureManager.Projection.PERSPECTIVE);
        mRenderer.requestRenderContinuously(this);
    }

    /**
     * At the CLOSING step, posted to the handler: roles are reset, the stored sizes applied, the
     * preview shown at full alpha and the frozen frame hidden and cleared. At the end,
     * orthographic projection and the origin view return, rendering goes on-demand and the
     * picture-in-picture is shown again.
     */
    private synchronized void cameraSwitchFlip() {
        if (Util.DEBUG) Log.d(TAG, "cameraSwitchFlip begin");
        mCameraPreviewDisplayTex.setRefreshForCameraPreview(true);
        mCameraPreviewBackgroundTex.setRefreshForCameraPreview(true);
        CameraSwitchAnimation animation = new CameraSwitchAnimation(new AnimationCallbackAdapter() {

            @Override
            public void onAnimationStep(Animation animation, int step) {
                if (Util.DEBUG) Log.d(TAG, "cameraSwitchFlip step " + step);
                if (CameraSwitchAnimation.ANIM_STEP.CLOSING.ordinal() == step) {
                    mHandler.post(() -> {
                        mCameraPreviewDisplayTex.setRefreshForCameraPreview(false);
                        mCameraPreviewBackgroundTex.setRefreshForCameraPreview(false);
                        // display master unless only the slave must be shown
                        swapTexturePointers(!SettingsHelper.isDualMonoOnlySlaved());
                        updateViewfinder();
                        applyPreviewChange(mStoredPreviewHolder);
                        if(mInModeMenu)
                            mBlurOffscreenTex.setVisibility(true);
                        setCameraView(true, true);
                        mCameraPreviewDisplayTex.setAlpha(FULL_ALPHA);
                        mCameraPreviewBackgroundTex.setAlpha(FULL_ALPHA);
                        mOffscreenTex.setVisibility(false);

                        mClearFrame = true;
                    });
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (Util.DEBUG) Log.d(TAG, "cameraSwitchFlip end");
                mTextureManager.setProjection(iTextureManager.Projection.ORTHO);
                setViewMatrixOrigin();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SWITCH_PREVIEW_END, null));
                if (SettingsHelper.isDualShowSlave()) {
                    mCameraPreviewBackgroundTex.setVisibility(true);
                }
            }
        });
        animation.startAnimation(new Texture[]{mOffscreenTex, mCameraPreviewDisplayTex, mCameraPreviewBackgroundTex, mBlurOffscreenTex}, mOrientation);
        mAnimationTracker.addAnimation(animation, CAMERA_SWITCH_ANIM);
        mRenderer.requestRenderContinuously(this);
        if (Util.KPI) CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.TOGGLE_CAMERA_O);
    }

    void setPreviewAlpha(float alpha){
        mAlpha  = alpha;
        mCameraPreviewDisplayTex.setAlpha(alpha);
    }

    /**
     * Showing forces the blur on and draws it passively on top; hiding falls back to the sensor
     * and back-video-switch test rather than turning the blur off.
     */
    void showPreviewBlur(boolean show) {
        if(mCameraPreviewBlurTex != null) {
            mPassiveBlur = show;
            mDrawBlurBackground = show?true:shouldShowBlurTexture();
            mCameraPreviewBlurTex.setVisibility(mDrawBlurBackground);
            if (Util.DEBUG)
                Log.d(TAG, "mPassiveBlur " + mPassiveBlur + ", mDrawBlurBackground " + mDrawBlurBackground);
        }
    }

    private boolean shouldShowBlurTexture() {
        return SettingsHelper.isSensorOrientationSameAsScreen()
                && SettingsHelper.isBackVideoSwitchAllowed();
    }

    /**
     * Both streams take the stored alpha: 0.37 while darkened, full otherwise.
     */
    private void darkenPreview(boolean darken){
        mAlpha = darken?CAMERA_DARKEN_PREVIEW_ALPHA:FULL_ALPHA;
        mCameraPreviewDisplayTex.setAlpha(mAlpha);
        mCameraPreviewBackgroundTex.setAlpha(mAlpha);
    }

    private void setViewMatrixOrigin() {
        float[] origin = getViewMatrixOrigin();
        mTextureManager.setViewMatrix(origin);
    }

    private synchronized void setCaptureType(CaptureType type) {
        mCaptureType = type;
    }

    /**
     * Called when the capture session closes; checkPreviewSizeForAnim compares against this value
     * after the new size is chosen.
     */
    private synchronized void storePreviewSize() {
        if (Util.DEBUG) Log.d(TAG, "storePreviewSize");
        mStartPreviewSize = new PreviewSize(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
    }

    /**
     * If either size is invalid, or a camera switch is active, no transition flag is set and
     * onSurfaceChanged applies the new geometry at once.
     */
    private synchronized void checkPreviewSizeForAnim() {
        mEndPreviewSize = new PreviewSize(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());

        if (Util.DEBUG) Log.d(TAG, "checkPreviewSizeForAnim startPreview:" + mStartPreviewSize + " endPreview:" + mEndPreviewSize);
        if (!PreviewSize.isValid(mStartPreviewSize) || !PreviewSize.isValid(mEndPreviewSize)) {
            return;
        }

        if (mFlags.contains(Flag.CAMERA_SWITCH_ACTIVE)) {
            return;
        }
        float startRatio = mStartPreviewSize.getAspectRatio();
        float endRatio = mEndPreviewSize.getAspectRatio();

        if (Math.abs(endRatio - startRatio) > PREVIEW_SIZE_ANIM_TOLERANCE) {
            if (Util.DEBUG) Log.d(TAG, "Need to animate preview for image ratio change");
            mFlags.remove(Flag.ANIMATE_FOR_CROSS_FADE);
            mFlags.add(Flag.ANIMATE_FOR_IMAGE_RATIO);
        } else {
            if (Util.DEBUG) Log.d(TAG, "Need to animate preview for preview change");
            mFlags.remove(Flag.ANIMATE_FOR_IMAGE_RATIO);
            mFlags.add(Flag.ANIMATE_FOR_CROSS_FADE);
        }
    }

    /**
     * The value runs from 0 to mAlpha. The frozen frame's alpha is 0.3 minus the value and the
     * preview's is the value: at 0.1 the frame is 0.2 and the preview 0.1. The mode-toggle KPI
     * ends once the value reaches 0.2. For a ratio change a scissor wipe runs over the same
     * duration.
     */
    private void animateViewfinderChange(boolean isBackCameraSwitch) {
        Rect startRect, endRect;

        if (Util.DEBUG) Log.d(TAG, "animateViewfinderChange flags " + mFlags);

        long duration;
        if (isBackCameraSwitch) {
            duration = ANGLE_SWITCH_ANIM_DURATION;
        } else {
            duration = IMAGE_RATIO_ANIM_DURATION;
        }

        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            private static final float KPI_END_VALUE_THRESHOLD = 0.2f;
            private boolean mKpiEndCalled = false;

            @Override
            public void applyValue(Animation animation, float value) {
                mOffscreenTex.setAlpha(MODE_SWITCH_FADE_ALPHA - value);
                mCameraPreviewDisplayTex.setAlpha(value);
                if (!mKpiEndCalled && value >= KPI_END_VALUE_THRESHOLD) {
                    CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.TOGGLE_MODE_O);
                    mKpiEndCalled = true;
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mOffscreenTex.setVisibility(true);
                mOffscreenTex.setAlpha(MODE_SWITCH_FADE_ALPHA);
                mCameraPreviewDisplayTex.setAlpha(NO_ALPHA);
                setCameraView(true,true);
                mRenderer.requestRenderContinuously(CameraPreview.this);
            }

            // A cancelled fade restores the stored alpha, not full alpha, so a darkened preview
            // stays dark.
            @Override
            public void onAnimationCancel(Animation animation) {
                mOffscreenTex.setAlpha(1.0f);
                // alpha has been changed during fade in/out, so need to get
                // most recent stored alpha value instead of 1.0f
                mCameraPreviewDisplayTex.setAlpha(mAlpha);
                mScissor = Scissor.NONE;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end callback also follows a cancel, so the cleanup is skipped there; the
                // cancel callback has already restored the state.
                if (animation.isCanceled()) {
                    return;
                }

                mOffscreenTex.setVisibility(false);
                mOffscreenTex.setAlpha(FULL_ALPHA);
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
                mClearFrame = true;
                mScissor = Scissor.NONE;
            }
        }, duration, 0, mAlpha, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(new Texture[]{mOffscreenTex, mCameraPreviewDisplayTex}, mOrientation);
        mAnimationTracker.addAnimation(animation, IMAGE_RATIO_ANIM);

        if (mFlags.contains(Flag.ANIMATE_FOR_IMAGE_RATIO)) {
            startRect = getScissorRect(mStartPreviewSize);
            endRect = getScissorRect(mEndPreviewSize);

            ScissorAnimation scissorAnimation = new ScissorAnimation(null, duration, startRect, endRect);
            // If the old rectangle was taller, the frozen frame is the one clipped; otherwise the
            // live preview is clipped.
            if (startRect.height() > endRect.height()) {
                mScissor = Scissor.OFFSCREEN;
            } else {
                mScissor = Scissor.CAMERA_PREVIEW;
            }
            mScissorAnimation = scissorAnimation;
            scissorAnimation.startAnimation((Texture) null, mOrientation);
        }

        // All three transition flags are cleared, so the next surface change applies directly
        // unless a new transition is flagged.
        mFlags.remove(Flag.ANIMATE_FOR_IMAGE_RATIO);
        mFlags.remove(Flag.ANIMATE_FOR_CROSS_FADE);
        mFlags.remove(Flag.VIDEO_STOP);
    }

    /**
     * The preview alpha rises linearly from 0 (or 0.75 in multi-shot) to full, then rendering goes
     * back to on-demand.
     */
    private synchronized void animateCapture() {
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(CameraPreview.this);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                mCameraPreviewDisplayTex.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
            }
        }, CAPTURE_ANIM_DURATION,
                iGlComponent.CaptureType.MULTI == mCaptureType
                        ? MULTISHOT_ALPHA
                        : NO_ALPHA,
                FULL_ALPHA, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mCameraPreviewDisplayTex, mOrientation);
        mAnimationTracker.addAnimation(animation, CAPTURE_BLACK_ANIM);
    }

    /**
     * Called from onDrawFbo right after the requested frame has been drawn into the caller's
     * offscreen texture.
     */
    public interface FrameCopyCallback {
        void onCopyDone();
    }

    private static final class FrameCopyRequest {
        private final OffScreenTexture mOffscreenTexture;
        private final float mScale;
        private final FrameCopyCallback mFrameCopyCallback;
        private final Rect mRect;

        FrameCopyRequest(OffScreenTexture offscreenTexture, float scale,
                FrameCopyCallback frameCopyCallback, Rect rect) {
            mOffscreenTexture = offscreenTexture;
            mScale = scale;
            mFrameCopyCallback = frameCopyCallback;
            mRect = rect;
        }
    }

    /**
     * Keeps the dimension that matches and shrinks the other by the ratio of ratios. For example,
     * in portrait with ratios 1.333 and 2.222, the height factor is 0.6: 2400 becomes 1440, and
     * the rect is (0, 480, 1080, 1920) before the TSB offset. On CLI displays, orientations 0 and
     * 180 count as landscape.
     */
    private Rect getScissorRect(PreviewSize previewSize) {
        Rect scissorRect;
        float widthRatio = 1F;
        float heightRatio = 1F;

        boolean landscape;
        if (mRenderer.isCliDisplay()) {
            landscape = mOrientation == 0 || mOrientation == 180;
        } else {
            landscape = CameraApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        if (mViewSize.isSameAspectRatio(previewSize)) {
            heightRatio = 1;
            widthRatio = 1;
        } else if (landscape) {
            heightRatio = 1;
            widthRatio = previewSize.getAspectRatio() / mViewSize.getAspectRatio();
        } else {
            heightRatio = previewSize.getAspectRatio() / mViewSize.getAspectRatio();
            widthRatio = 1;
        }

        int widthAfterResizing = (int) (mViewSize.width * widthRatio);
        int heightAfterResizing = (int) (mViewSize.height * heightRatio);

        int left = (mViewSize.width - widthAfterResizing) / 2;
        int top = (mViewSize.height - heightAfterResizing) / 2;
        int right = left + widthAfterResizing;
        int bottom = top + heightAfterResizing;

        scissorRect = new Rect(left, top, right, bottom);
        scissorRect.offset(0, (int) mRenderer.getTsbOffsetIfNotWideScreen(previewSize));
        if (Util.DEBUG) {
            Log.d(TAG, "getScissorRect for " + previewSize + " is " + scissorRect);
        }
        return scissorRect;
    }

    private enum Scissor {
        CAMERA_PREVIEW, OFFSCREEN, NONE
    }

    /**
     * Returns while textures are not loaded. Rate reporting is on when app info or preview-rate
     * plotting is enabled, or for the front camera with SW_FLASH equal to 2.
     */
    private synchronized void enableFpsReporting() {
        if (mCameraPreviewDisplayTex == null) {
            return;
        }

        boolean plotOnScreen =
                SettingsManager.get(SettingsManager.APP_INFO).getValue()
                        || SettingsManager.get(SettingsManager.PLOT_PREVIEW_RATE).getValue();
        boolean frontCamera =
                SettingsManager.getCurrentCameraId().equals(SettingsManager.getFrontCamera());
        boolean useSwFlash =
                2 == SettingsManager.get(SettingsManager.SW_FLASH).getValue();

        mCameraPreviewDisplayTex.reportFps(plotOnScreen || (frontCamera && useSwFlash));
    }

    private boolean isServiceMode() {
        return SettingsHelper.isServiceMode();
    }

    public void onViewfinderTooltipShow() {
        mCameraPreviewDisplayTex.onViewfinderTooltipShow();
    }

    public void onViewfinderTooltipHide() {
        mCameraPreviewDisplayTex.onViewfinderTooltipHide();
    }

    /**
     * The ultra-wide photo mode always uses viewfinder setting 0. Insta-print launches get their
     * own vertex data, and the position is reset after either choice.
     */
    private void updateViewfinder() {
        if (!SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_ULTRA_WIDE)) {
            mCameraPreviewDisplayTex.setViewfinderSetting(SettingsManager.get(SettingsManager.VIEWFINDER).getValue());
        } else {
            mCameraPreviewDisplayTex.setViewfinderSetting(0);
        }

        if (SettingsHelper.isInstaPrintLaunch()) {
            mCameraPreviewDisplayTex.setInstaPrintVerticesData(false);
        } else {
            mCameraPreviewDisplayTex.setDefaultVerticesData();
        }
        mCameraPreviewDisplayTex.resetPosition();
    }

    /**
     * Returns a new event with coordinates multiplied by mUiEventScale; the caller must recycle
     * it.
     */
    private MotionEvent restoreUiEventScale (MotionEvent originEvent) {
        MotionEvent processedEvent = MotionEvent.obtain(originEvent);

        android.graphics.Matrix scale = new android.graphics.Matrix();
        scale.setScale(mUiEventScale, mUiEventScale);
        processedEvent.transform(scale);

        return processedEvent;
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent event) {
        if (mEnableUiEvent && mCameraPreviewDisplayTex.canTakeUiEvent()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mProcessUiEvent = mCameraPreviewDisplayTex.shouldProcessUiEventStream(event.getX(), event.getY());
                mSkipGestureDetector = false;
            }
            if (!mProcessUiEvent) {
                return false;
            }
            MotionEvent processedEvent = restoreUiEventScale(event);
            // skip gesture detector if multi touch
            if (event.getPointerCount() > 1) {
                mSkipGestureDetector = true;
            }
            if (!mSkipGestureDetector) {
                mGestureDetector.onTouchEvent(processedEvent);
            }
            mScaleGestureDetector.onTouchEvent(processedEvent);
            processedEvent.recycle();
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mProcessUiEvent = false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the request for the next onDrawFbo without asking for a render, so the copy happens
     * only when some other render runs.
     */
    public synchronized void requestFrameCopy(OffScreenTexture offscreenTexture,
            float scale,
            FrameCopyCallback frameCopyCallback,
            Rect rect) {
        mFrameCopyRequest = new FrameCopyRequest(offscreenTexture, scale, frameCopyCallback, rect);
    }
}
