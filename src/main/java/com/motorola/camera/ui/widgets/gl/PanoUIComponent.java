/*
 * Draws the panorama overlay in GL: a small live camera preview with an outlined frame, a guide
 * texture, and a spinning indicator shown while saving. State-machine events drive it. Entering
 * pano idle sizes and places the small preview. Entering a shot colors the frame. Each re-entry of
 * the capture state brings a progress Bundle, which handleProgressMessage rotates into screen
 * orientation; it then moves the preview and frame, picks the frame color and passes everything on
 * to the guide texture. mOrientation, mPreTrans and the small-preview width and height carry over
 * between calls, and nothing reacts to states until loadTextures has run.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.PanoStates;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.widgets.gl.animations.ScissorAnimation;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.PanoMiniPreviewGuideTexture;
import com.motorola.camera.ui.widgets.gl.textures.RectangleTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

public class PanoUIComponent extends iGlComponent {

    private static final String TAG = "PanoUIComponent";
    /**
     * Alpha given to both the saving spinner and the small preview when they are loaded.
     */
    private static final float ALPHA = 1.f;
    private static final float PROGRESS_PADDING = 0;
    /**
     * Density-independent padding, multiplied by surface density into mGuideIconPadding in
     * loadTextures.
     */
    private static final float GUIDE_ICON_PADDING = 7;
    private static final int LINE_WIDTH = 1;
    /**
     * Frame color during a shot while neither red condition in needUpdateColor holds.
     */
    private static final int CAPTURE_COLOR = 0xfff7c22d;
    /**
     * Smallest truncated per-update move against the sweep, in translation units, that turns the
     * frame red.
     */
    private static final int PREVIEW_FRAME_RED_BOUNDARY = 1;
    /**
     * Off-axis drift from MOVING_BOUNDARY at or beyond which the frame turns red; for example 0.76
     * drifts 0.26 and turns red, 0.74 drifts 0.24 and does not.
     */
    private static final float OPPOSITE_BOUNDARY = 0.25f;
    /**
     * Midpoint of normalized progress: needMoving compares against it, and updateProgress and
     * stabilizeProgress pull values toward it.
     */
    private static final float MOVING_BOUNDARY = 0.5f;
    /**
     * Tracker id of the frame scale animation, so it can be cancelled on its own; the saving
     * spinner is tracked under id 0.
     */
    private static final int SCALE_ANIM = 2;
    private static final long SCALE_DURATION = 100;
    /**
     * Idle small-preview height in density-independent units; for example, at density 3 it becomes
     * 249 pixels.
     */
    private static final int IDLE_PREVIEW_AREA_HEIGHT = 83;
    /**
     * Pixels taken off the preview rect height when computing the area published to PanoHelper.
     */
    private static final float PREVIEW_AREA_PADDING = 100;
    /**
     * Milliseconds for one full turn of the saving spinner.
     */
    private static final long ROTATION_TIME = 2000;

    private float mGuideIconPadding = 0;
    private float mProgressPadding = 0;
    /**
     * Small-preview size in pixels; set on idle entry and surface change, then replaced by
     * thumbnail-derived sizes on every capture update.
     */
    private float mSmallPreviewHeight = 0;
    private float mSmallPreviewWidth = 0;
    /**
     * True when PANO_UI_CONTROL_MODE reads "mode1"; it is re-read on idle entry, on shot entry and
     * on each progress message, and while true the preview always follows the sweep.
     */
    private boolean IS_UI_OPTION1 = false;

    /**
     * True from entering until exiting PS_CAPTURE; onRotate uses it to cancel rather than rotate.
     */
    private boolean mCapturing = false;
    private boolean mReversing = false;
    /**
     * Latest degree from onRotate, kept even during capture; it is copied into mOrientation once
     * capture ends.
     */
    private int mRotationChange = 0;
    private boolean mUpdateColor = false;

    /**
     * Sweep-axis translation from the previous progress update, reset to 0 on shot entry; an exact
     * 0 counts as unset and is replaced by the current position.
     */
    private float mPreTrans = 0;
    /**
     * One-shot flags so the scissor and scale animations run only on the first capture update of a
     * shot; idle entry clears them.
     */
    private boolean mPlayScissorAnim = false;
    private boolean mPlayScaleAnim = false;
    private boolean mEnter = false;
    /**
     * Scissor rect at idle size, used as the start of the scissor animation.
     */
    private Rect mStartRect;
    private Rect mStopRect;
    private ScissorAnimation mScissorAnimation;

    private PanoMiniPreviewGuideTexture mPanoMiniPreviewGuideTex;
    private ResourceTexture mSavingProgressTex;
    private RectangleTexture mSmallPreviewFrameTex;
    private SmallCameraPreviewTexture mSmallPreviewTex;
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Selects the onDraw path; SMALL_PREVIEW_SCALE clips the small preview to the animated scissor
     * rect until the scale animation ends.
     */
    private enum Scissor {
        SMALL_PREVIEW_SCALE, NONE
    }

    private Scissor mScissor;

    public PanoUIComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    /**
     * Covers app closing, pano idle, the shot and its capture and saving sub-states, and three
     * mode-switch steps; every branch of stateChanged relies on these keys.
     */
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(PanoStates.PANO_IDLE_KEY,
                     PanoShotStates.PANO_SHOT_KEY,
                     PanoShotStates.PS_CAPTURE_KEY,
                     PanoShotStates.PS_SAVING_KEY,
                     CameraModeSwitch.MODE_SETUP_KEY,
                     CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                     CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                .build();
    }

    /**
     * Does nothing until textures exist. With a non-rear camera it hides the preview and frame and
     * returns before any branch below, including app-closing handling.
     */
    @Override
    public synchronized void stateChanged(final ChangeEvent<StateKey, FsmContext> event) {
        if (!isTexInitialized()) {
            return;
        }
        super.stateChanged(event);
        if (!PanoHelper.isRearCamera()) {
            mSmallPreviewTex.setVisibility(false);
            mSmallPreviewFrameTex.setVisibility(false);
            return;
        }
        if (event.isEntering(PanoStates.PANO_IDLE_KEY)) {
            // Vertical offset plus bottom padding; the preview, frame and spinner are all
            // post-translated by it.
            float yOffsetIfWideScreen = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
            PanoHelper.setSurfaceSize(new Size(mViewSize.width, mViewSize.height));
            PanoHelper.setPaddingBottom(getPaddingBottom());
            // Height in pixels from the dp constant; dividing by LINE_WIDTH, which is 1, leaves it
            // unchanged.
            mSmallPreviewHeight = IDLE_PREVIEW_AREA_HEIGHT * mRenderer.getSurfaceDensity() / LINE_WIDTH;
            PreviewSize previewSize = new PreviewSize(SettingsManager
                    .get(SettingsManager.PREVIEW_SIZE).getValue());
            // Width keeps the preview aspect with the axes swapped; for example, a 1920x1080
            // preview and a height of 249 give 249*1080/1920 ≈ 140.
            mSmallPreviewWidth = mSmallPreviewHeight * previewSize.height / previewSize.width;

            PreviewSize size = new PreviewSize((int) mSmallPreviewWidth, (int) mSmallPreviewHeight);
            // Width and height are swapped for the picture size passed alongside the preview size.
            PreviewSize pictureSize = new PreviewSize((int) mSmallPreviewHeight, (int) mSmallPreviewWidth);
            mSmallPreviewTex.setSizes(size, pictureSize);
            // Must be taken after the idle width and height are set, because the scissor animation
            // starts from this rect.
            mStartRect = getScissorRect();
            mSmallPreviewTex.setVerticesData(mSmallPreviewTex.getVerticesDataIdle());
            IS_UI_OPTION1 = "mode1"
                    .equals(SettingsManager.get(SettingsManager.PANO_UI_CONTROL_MODE).getValue());
            mSmallPreviewTex.setPostTranslation(0, yOffsetIfWideScreen, 0);
            mSmallPreviewFrameTex.clearScale();
            mSmallPreviewFrameTex.setRect(getSmallPreviewDisplayRect());
            mSmallPreviewFrameTex.setPostTranslation(0, yOffsetIfWideScreen, -1);
            mSmallPreviewFrameTex.setColor(GlToolBox.Color.WHITE);

            Constants.UseCase useCase = CameraModeSwitch.getUseCase(event.getContext());
            // On a camera switch, the preview and frame appear 150 ms later through the runnable;
            // any earlier pending post is removed first, so only one is queued.
            if (CameraModeSwitch.isUseCaseAny(useCase,
                    Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
                mHandler.removeCallbacks(mVisibleSmallPreviewTexRunnable);
                mHandler.postDelayed(mVisibleSmallPreviewTexRunnable, 150);
            } else {
                mSmallPreviewTex.setEnabled(true);
                mSmallPreviewTex.setVisibility(true);
                mSmallPreviewFrameTex.setVisibility(true);
            }
            // The spinner shares the preview's offset plus mProgressPadding and starts hidden,
            // which also cancels tracked animations.
            mSavingProgressTex.setPostTranslation(0, yOffsetIfWideScreen + mProgressPadding, 0);
            setSavingProgressVisible(false);
            mPanoMiniPreviewGuideTex.hide();
            mPanoMiniPreviewGuideTex.setSmallPreviewHeight(mSmallPreviewHeight);
            mPanoMiniPreviewGuideTex.resetTexturePosition(mViewSize, mSmallPreviewWidth, true,
                    yOffsetIfWideScreen);
            // mEnter is set when MODE_PANORAMA is set up, so the idle guide text stays hidden on the
            // first idle entry after that.
            if (mEnter) {
                mPanoMiniPreviewGuideTex.setGuideIdleTextVisible(false);
                mEnter = false;
            }
            // Cleared so the next shot replays the scissor and scale animations.
            mPlayScaleAnim = false;
            mPlayScissorAnim = false;
        } else if (event.isExiting(PanoStates.PANO_IDLE_KEY)) {
            // The pending reveal is cancelled so it cannot show the preview again after idle is
            // left.
            mHandler.removeCallbacks(mVisibleSmallPreviewTexRunnable);
            mSmallPreviewTex.setEnabled(false);
            mSmallPreviewTex.setVisibility(false);
            mSmallPreviewFrameTex.setVisibility(false);
            mPanoMiniPreviewGuideTex.hide();
            mPanoMiniPreviewGuideTex.setGuideIdleTextVisible(false);
        } else if (event.isEntering(PanoShotStates.PANO_SHOT_KEY)) {
            // The area height is published before capture progress starts arriving.
            PanoHelper.setPreviewAreaHeight(getPreviewAreaHeight());
            mReversing = false;
            // Resets reversal tracking so the first progress update seeds mPreTrans afresh.
            mPreTrans = 0;
            IS_UI_OPTION1 = "mode1"
                    .equals(SettingsManager.get(SettingsManager.PANO_UI_CONTROL_MODE).getValue());
            mSmallPreviewTex.setVisibility(true);
            mSmallPreviewFrameTex.setRect(getSmallPreviewDisplayRect());
            mSmallPreviewFrameTex.setVisibility(true);
            // Frame switches from the idle white to the capture color.
            mSmallPreviewFrameTex.setColor(CAPTURE_COLOR);
        } else if (event.isEntering(PanoShotStates.PS_CAPTURE_KEY)) {
            mCapturing = true;
        } else if (event.isReentering(PanoShotStates.PS_CAPTURE_KEY)) {
            Bundle bundle = event.getContext().getBundle(FsmContext.BundleType.PANO_SHOT);
            handleProgressMessage(bundle);
        } else if (event.isExiting(PanoShotStates.PS_CAPTURE_KEY)) {
            mCapturing = false;
            // Applies the rotation withheld by onRotate during capture.
            mOrientation = mRotationChange;
            mPanoMiniPreviewGuideTex.setDisplayOrientation(mOrientation);
        } else if (event.isEntering(PanoShotStates.PS_SAVING_KEY)) {
            setSavingProgressVisible(true);
            mSmallPreviewTex.setVisibility(false);
            mSmallPreviewFrameTex.setVisibility(false);
            mPanoMiniPreviewGuideTex.hide();
        } else if (event.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)
                && SettingsHelper.isCurrentMode(SettingsManager.MODE_PANORAMA)) {
            // Creates the mini-preview surface for the current camera only when panorama is the
            // active mode.
            mSmallPreviewTex.initSurface(SettingsManager.getCurrentCameraId(), null, false);
        } else if (event.isEntering(CameraModeSwitch.MODE_SETUP_KEY)
                && SettingsHelper.isCurrentMode(SettingsManager.MODE_PANORAMA)) {
            mEnter = true;
        } else if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            // Closing is cleared only on the camera-init use case; app closing below sets it
            // again.
            mSmallPreviewTex.setClosing(false);
        } else if (StateHelper.isEnteringAppClosing(event)) {
            mSmallPreviewTex.setEnabled(false);
            mSmallPreviewTex.setClosing(true);
        }
    }
    /**
     * Starts from the nav-bar background layout height as the chin. It recomputes that height on
     * notch screens and trims it on large screens with a soft bar. The result is the app's preview
     * rect height minus the chin and PREVIEW_AREA_PADDING, truncated to int.
     */
    private int getPreviewAreaHeight() {
        float chinHeightDp = ((NavBarBackground) mTextureManager.getComponent(DrawOrder.NAV_BAR_BACKGROUND)).getLayoutSize().y;
        // Height of a 16:9 preview rect in this view, used to size the empty band around it.
        float topOffsetPreviewHeight = getPreviewRectHeight(new PreviewSize(1920, 1080));
        // Half the space left around that rect, minus the renderer's y offset, truncated to int.
        int ir = (int) ((mViewSize.height - topOffsetPreviewHeight) / 2 - mRenderer.getYOffsetIfNotWideScreen());
        if (CameraApp.getInstance().isNotchScreen()) {
            float height = NavBarBackground.getNavBarBackgroundHeight();
            float emptyAreaHeight = (mViewSize.height - topOffsetPreviewHeight) - ir;
            // When that band is exactly 0, the renderer's unused notch area is added to the chin.
            if (Float.compare((float)ir, 0) == 0) {
                chinHeightDp = height - emptyAreaHeight + mRenderer.getNotchUnuseArea();
            } else {
                chinHeightDp = height - emptyAreaHeight;
            }
        } else if(CameraApp.getInstance().isLargeScreen()
                    && CameraApp.getInstance().hasSoftTSB()) {
            chinHeightDp -= mRenderer.getNavBarSize().y;
        }
        return (int) (CameraApp.getInstance().getPreviewRectHeight() - chinHeightDp - PREVIEW_AREA_PADDING);
    }

    /**
     * Fraction of the view height filled by a rect of the given photo aspect. If the rect's aspect
     * is below the view's by more than 0.06, height scales by their ratio; otherwise the full view
     * height is used. For example, a view aspect of 1.78 and a rect aspect of 1.33 give 0.75 of
     * the view height.
     */
    private float getPreviewRectHeight(PreviewSize photoSize) {
        if (PreviewSize.isAspectRatio(photoSize, PreviewSize.AspectRatio.HD_WIDESCREEN)
                && LayoutManager.isPreviewCrop()) {
            // A copy is enlarged by half the crop size so the caller's PreviewSize is not changed.
            PreviewSize clonedPhotoSize = new PreviewSize();
            clonedPhotoSize.set(photoSize);
            clonedPhotoSize.height = (int) (clonedPhotoSize.height
                    + LayoutManager.getLayout().previewCropSize / 2.0f * mRenderer.getSurfaceDensity());
            photoSize = clonedPhotoSize;
        }
        float viewAspectRatio = mViewSize.getTrueAspectRatio();
        float rectAspectRatio = photoSize.getTrueAspectRatio();
        if (!SettingsHelper.isSensorOrientationSameAsScreen()) {
            // The view aspect is inverted when sensor and screen orientation differ, so both
            // ratios use the same axes.
            viewAspectRatio = 1f / viewAspectRatio;
        }
        float rectHeight = 1.0f;
        float aspectTolerance = 0.06f;
        if (rectAspectRatio < viewAspectRatio - aspectTolerance) {
            rectHeight = rectAspectRatio / viewAspectRatio;
        }
        return mViewSize.height * rectHeight;
    }

    /**
     * Always records the degree. During capture, a change of 90 or 270 degrees from mOrientation
     * shows a failure toast and cancels the capture; 180 does not, since |180-0| % 180 is 0.
     * Either way it returns before super, so mOrientation stays fixed until capture exits.
     */
    @Override
    public void onRotate(int degree) {
        mRotationChange = degree;
        if (mCapturing) {
            int rotateMod180 = Math.abs(degree - mOrientation) % 180;
            if (rotateMod180 != 0) {
                Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                        new ToastUIComponent.ToastFeature(true, true,
                                R.string.dailog_panorama_failed));
                mRenderer.dispatchEvent(
                        new Trigger(Trigger.Event.CAPTURE_CANCEL));
            }
            return;
        }
        super.onRotate(degree);
        // super.onRotate runs even before textures exist; only the guide update needs them.
        if (!isTexInitialized()) {
            return;
        }
        mPanoMiniPreviewGuideTex.setDisplayOrientation(degree);
    }

    @Override
    protected boolean loadTextures() {
        mGuideIconPadding = GUIDE_ICON_PADDING * mRenderer.getSurfaceDensity();
        mProgressPadding = PROGRESS_PADDING * mRenderer.getSurfaceDensity();
        // Spinner texture from a resource id; the density-scaled paddings above must be set first,
        // since stateChanged reads them.
        mSavingProgressTex = new ResourceTexture(mRenderer, 43);
        mPanoMiniPreviewGuideTex = new PanoMiniPreviewGuideTexture(mTextureManager, mRenderer,
                mOrientation, this);
        mSmallPreviewFrameTex = new RectangleTexture(mRenderer, GlToolBox.Color.WHITE);
        mSmallPreviewFrameTex.setLineWidth(LINE_WIDTH * mRenderer.getSurfaceDensity());
        mSmallPreviewTex = new SmallCameraPreviewTexture(mRenderer, mTextureManager);

        mSmallPreviewFrameTex.loadTexture();
        mSmallPreviewFrameTex.setDisplayOrientation(mOrientation);
        mSmallPreviewFrameTex.setPreRotation(0, 0, 0, 1);
        // Frame and small preview sit at z -1 and start hidden; the state branches decide when
        // they show.
        mSmallPreviewFrameTex.setPreTranslation(0, 0, -1);
        mSmallPreviewFrameTex.setVisibility(false);

        mSavingProgressTex.loadTexture();
        mSavingProgressTex.setAlpha(ALPHA);
        mSavingProgressTex.setDisplayOrientation(mOrientation);
        mSavingProgressTex.setVisibility(false);

        mSmallPreviewTex.setAlpha(ALPHA);
        mSmallPreviewTex.setEnabled(true);
        // Pre-rotation is cleared before loading and set to a z-axis rotation afterwards.
        mSmallPreviewTex.setPreRotation(null);
        mSmallPreviewTex.loadTexture();
        mSmallPreviewTex.setDisplayOrientation(mOrientation);
        mSmallPreviewTex.setPreRotation(0, 0, 0, 1);
        mSmallPreviewTex.setPreTranslation(0, 0, -1);
        mSmallPreviewTex.setVisibility(false);

        mPanoMiniPreviewGuideTex.loadTexture();
        mPanoMiniPreviewGuideTex.setDisplayOrientation(mOrientation);
        // Starts on the unclipped draw path.
        mScissor = Scissor.NONE;
        return true;
    }

    /**
     * Showing starts an endlessly restarting spin from 360 to 0 degrees every ROTATION_TIME ms,
     * with continuous rendering while it runs. Hiding cancels every tracked animation, including a
     * running frame scale.
     */
    private void setSavingProgressVisible(boolean visible) {
        if (visible) {
            GeneralAnimation rotationAni = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {
                        @Override
                        public void applyValue(Animation animation, float value) {
                            mSavingProgressTex.setPostRotation(new Rotation(value, 0, 0, 1));
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuously(PanoUIComponent.this);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRenderer.requestRenderWhenDirty(PanoUIComponent.this);
                        }
                    }, ROTATION_TIME, 360, 0, Animation.RepeatMode.RESTART, -1);
            rotationAni.startAnimation(mSavingProgressTex, mOrientation);
            mAnimationTracker.addAnimation(rotationAni, 0);
        } else {
            mAnimationTracker.cancelAnimations();
        }
        mSavingProgressTex.setVisibility(visible);
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        // Drops every pending handler post, including the delayed reveal, so none touches unloaded
        // textures.
        mHandler.removeCallbacksAndMessages(null);
        mSmallPreviewTex.unloadTexture();
        mSavingProgressTex.unloadTexture();
        mPanoMiniPreviewGuideTex.unloadTexture();
        mSmallPreviewFrameTex.unloadTexture();
        mAnimationTracker.clearAnimations();
        // An unfinished scissor animation is cancelled and the draw path goes back to NONE, so
        // onDraw never uses a stale animation.
        if (mScissorAnimation != null && !mScissorAnimation.isFinished()) {
            mScissorAnimation.cancelAnimation();
        }
        mScissor = Scissor.NONE;
        mEnter = false;
    }

    /**
     * Turns one capture-progress Bundle into screen-space placement. It normalizes progress,
     * rotates it and the direction into display orientation, resizes the preview from the
     * thumbnail, then moves preview and frame along the sweep. Reversal and color are judged
     * against mPreTrans before it is replaced, and the results go on to the guide texture.
     */
    private void handleProgressMessage(Bundle bundle) {
        if (mViewSize == null) {
            return;
        }
        int status = bundle.getInt("status");
        // Progress is normalized by the frame limits; for example, progressX 300 with maxWidth
        // 1200 gives 0.25. A zero limit gives an infinite or NaN double.
        double progressX = bundle.getDouble("progressX")
                / bundle.getInt("maxWidth");
        double progressY = bundle.getDouble("progressY")
                / bundle.getInt("maxHeight");
        float progressXL = getProgressX((float) progressX, (float) progressY, mOrientation);
        float progressYL = getProgressY((float) progressX, (float) progressY, mOrientation);

        int camDirection = bundle.getInt("direction");
        // From here on, sweep direction is in screen terms, as is all progress.
        int direction = getDirection(camDirection, mOrientation);
        mSmallPreviewTex.setVerticesData(mSmallPreviewTex.getVerticesDataCapture(direction));
        // For directions 0 and 1 the off-axis progress is Y; otherwise it is X; the off-axis value
        // is the one pulled toward the midpoint.
        if (direction == 0 || direction == 1) {
            progressYL = updateProgress(progressYL);
            progressYL = stabilizeProgress(progressYL);
        } else {
            progressXL = updateProgress(progressXL);
            progressXL = stabilizeProgress(progressXL);
        }

        Bitmap bitmap = bundle.getParcelable("preview");
        // At 0 or 180 degrees the bitmap width is the screen-X extent; at 90 or 270 width and
        // height swap. A null bitmap gives 0 for both.
        float thumbNailX = mOrientation == 0 || mOrientation == 180 ? bitmap != null ? bitmap
                .getWidth() : 0 : bitmap != null ? bitmap.getHeight() : 0;
        float thumbNailY = mOrientation == 0 || mOrientation == 180 ? bitmap != null ? bitmap
                .getHeight() : 0 : bitmap != null ? bitmap.getWidth() : 0;
        updateTextureSize(direction, thumbNailX, thumbNailY);

        // Horizontal position from thumbnail-centered coordinates; for example, width 400 and
        // progress 0.25 give -200 + 100 = -100.
        float left = -thumbNailX / 2 + thumbNailX * progressXL;
        float right = thumbNailX / 2 - (1 - progressXL) * thumbNailX;
        float smallPreViewTopTrans = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
        float progressBottomTrans = (1 - progressYL) * thumbNailY;
        // For example, thumbnail height 200 and progressYL 0.25 give 150 - 100 = 50, plus the
        // preview's top offset.
        float progressTransTop = progressBottomTrans - thumbNailY / 2 + smallPreViewTopTrans;

        float mOffsetBottom = (mViewSize.height - thumbNailY) / 2;

        float progressTransBottom = mViewSize.height / 2.0f - mOffsetBottom - thumbNailY * progressYL;
        float progressFrameTransBottom = -mViewSize.height / 2.0f + mOffsetBottom + progressBottomTrans;
        if (Util.VERBOSE) {
            Log.v(TAG, "viewSize.height " + mViewSize.height + " mViewSize.width " + mViewSize.width + "mThumbNail height " + thumbNailY +
                    " mGideIconPadding " + mGuideIconPadding + "mOffsetBottom here is " + mOffsetBottom);
        }
        boolean needMoving = needMoving(direction, mOrientation, progressXL, progressYL, MOVING_BOUNDARY);
        String curCam = SettingsManager.getCurrentCameraId();
        boolean isFrontCam = curCam.equals(SettingsManager.getFrontCamera());
        IS_UI_OPTION1 = "mode1"
                .equals(SettingsManager.get(SettingsManager.PANO_UI_CONTROL_MODE).getValue());
        // 1 makes the preview follow the sweep at any progress, in mode1 or with the front camera.
        int frontCamera = (IS_UI_OPTION1 || isFrontCam) ? 1 : 0;
        switch (direction) {
            case 1:
                // Each case seeds mPreTrans on the first update, judges reversal and color against
                // it, then stores the new position. When reversing with the rear camera, nothing
                // moves and the preview holds still.
                if (mPreTrans == 0) {
                    mPreTrans = left;
                }
                mReversing = needReversing(mPreTrans, left, mOrientation, direction);
                mUpdateColor = needUpdateColor(mPreTrans, left, mOrientation, direction,
                        progressYL, status);
                mPreTrans = left;
                if (!mReversing || isFrontCam) {
                    if (needMoving || frontCamera != 0) {
                        mSmallPreviewTex.setPostTranslation(left, smallPreViewTopTrans, -1);
                        mSmallPreviewFrameTex.setPostTranslation(left, progressTransTop, -1);
                    } else {
                        mSmallPreviewFrameTex.setPostTranslation(0, progressTransTop, -1);
                    }
                }
                break;
            case 0:
                if (mPreTrans == 0) {
                    mPreTrans = right;
                }
                mReversing = needReversing(mPreTrans, right, mOrientation, direction);
                mUpdateColor = needUpdateColor(mPreTrans, right, mOrientation, direction,
                        progressYL, status);
                mPreTrans = right;
                if (!mReversing || isFrontCam) {
                    if (needMoving || frontCamera != 0 ) {
                        mSmallPreviewTex.setPostTranslation(right, smallPreViewTopTrans, -1);
                        mSmallPreviewFrameTex.setPostTranslation(right, progressTransTop, -1);
                    } else {
                        mSmallPreviewFrameTex.setPostTranslation(0, progressTransTop, -1);
                    }
                }
                break;
            case 3:
                if (mPreTrans == 0) {
                    mPreTrans = progressTransBottom;
                }
                mReversing = needReversing(mPreTrans, progressTransBottom, mOrientation, direction);
                mUpdateColor = needUpdateColor(mPreTrans, progressTransBottom, mOrientation,
                        direction, progressXL, status);
                mPreTrans = progressTransBottom;
                if (!mReversing || isFrontCam) {
                    if (needMoving || frontCamera != 0) {
                        mSmallPreviewTex.setPostTranslation(0, progressTransBottom + smallPreViewTopTrans, -1);
                        mSmallPreviewFrameTex.setPostTranslation(left, progressTransBottom+ smallPreViewTopTrans, -1);
                    } else {
                        mSmallPreviewFrameTex.setPostTranslation(left, smallPreViewTopTrans, -1);
                    }
                }
                break;
            case 2:
                if (mPreTrans == 0) {
                    mPreTrans = progressFrameTransBottom;
                }
                mReversing = needReversing(mPreTrans, progressFrameTransBottom, mOrientation, direction);
                mUpdateColor = needUpdateColor(mPreTrans, progressFrameTransBottom, mOrientation,
                        direction, progressXL, status);
                mPreTrans = progressFrameTransBottom;
                if (!mReversing || isFrontCam) {
                    if (needMoving || frontCamera != 0) {
                        mSmallPreviewTex.setPostTranslation(0, progressFrameTransBottom + smallPreViewTopTrans, -1);
                        mSmallPreviewFrameTex.setPostTranslation(left, progressFrameTransBottom + smallPreViewTopTrans, -1);
                    } else {
                        mSmallPreviewFrameTex.setPostTranslation(left, smallPreViewTopTrans, -1);
                    }
                }
                break;
            default:
                break;
        }
        updateSmallPreviewFrameColor(mUpdateColor);
        mPanoMiniPreviewGuideTex.update(status, direction, bitmap, right, left,
                progressTransTop, left, progressXL, progressYL, needMoving,
                mReversing, thumbNailX, thumbNailY, mUpdateColor);
    }

    /**
     * Moves values off the midpoint toward it by PROGRESS_PADDING; a value exactly at
     * MOVING_BOUNDARY is returned as MOVING_BOUNDARY.
     */
    private float updateProgress(float progress) {
        if (0f < Math.abs(MOVING_BOUNDARY - progress)) {
            if (progress < MOVING_BOUNDARY) {
                progress += PROGRESS_PADDING;
            } else {
                progress -= PROGRESS_PADDING;
            }
        } else {
            progress = MOVING_BOUNDARY;
        }
        return progress;
    }

    /**
     * Snaps progress within the literal threshold of the midpoint to exactly 0.5; for example,
     * 0.53 becomes 0.5 and 0.56 is kept.
     */
    private float stabilizeProgress(float progress) {
        if (0.050000012f > Math.abs(MOVING_BOUNDARY - progress)) {
            progress = MOVING_BOUNDARY;
        }
        return progress;
    }

    /**
     * Resizes the small preview to the thumbnail along its short side, keeping the preview aspect.
     * The scale factor is taken before mSmallPreviewHeight is replaced, so it is relative to the
     * previous height. For example, thumbnail X 300 with a 1920x1080 preview gives a height of
     * 533.3, and a factor of 533.3/249 ≈ 2.14 from the idle height.
     */
    private void updateTextureSize(int direction, float thumbNailX, float thumbNailY) {
        float widthFactor;
        float originalWidth;
        float originalHeight;
        PreviewSize previewSize = new PreviewSize(SettingsManager
                .get(SettingsManager.PREVIEW_SIZE).getValue());
        if (direction == 0 || direction == 1) {
            widthFactor = thumbNailY / mSmallPreviewHeight;
            originalHeight =thumbNailY;
            mSmallPreviewHeight = thumbNailY;
            mSmallPreviewWidth = originalWidth = thumbNailY * previewSize.height / previewSize.width;
            // The locals are swapped so the guide frame height below gets the original Y and its
            // width gets the original X; in the other branch height gets X and width gets Y.
            thumbNailY = thumbNailX;
            thumbNailX = originalHeight;
        } else {
            mSmallPreviewWidth = thumbNailX;
            widthFactor = thumbNailX * previewSize.width / previewSize.height / mSmallPreviewHeight;
            originalWidth = thumbNailX;
            mSmallPreviewHeight = originalHeight = thumbNailX * previewSize.width / previewSize.height;
        }
        mPanoMiniPreviewGuideTex.setFrameHeight(thumbNailX);
        mPanoMiniPreviewGuideTex.setFrameWidth(thumbNailY);
        PreviewSize size = new PreviewSize((int) originalWidth, (int) originalHeight);
        PreviewSize captureSize = new PreviewSize((int) originalHeight, (int) originalWidth);
        mSmallPreviewTex.setSizes(size, captureSize);
        // Only the first update per shot clips from the idle rect to the new size over
        // SCALE_DURATION; the scale animation's end returns the draw path to NONE.
        if (!mPlayScissorAnim) {
            mStopRect = getScissorRect();
            ScissorAnimation animation = new ScissorAnimation(null, SCALE_DURATION, mStartRect,
                    mStopRect);
            mScissor = Scissor.SMALL_PREVIEW_SCALE;
            mScissorAnimation = animation;
            animation.startAnimation((Texture) null, mOrientation);
            mPlayScissorAnim = true;
        }
        mPanoMiniPreviewGuideTex.setSmallPreviewHeight(originalHeight);
        mPanoMiniPreviewGuideTex.setSmallPreviewWidth(originalWidth);
        updateSmallPreviewFrameTex(widthFactor);
    }

    /**
     * Rect of the current small-preview size centered in the view, pushed down by bottom padding
     * and y offset. For example, a 1080x2340 view with a 140x249 preview and no offset gives left
     * 470 and top 1045.
     */
    private Rect getScissorRect() {
        int measuredWidth = (int) mSmallPreviewWidth;
        int measuredHeight = (int) mSmallPreviewHeight;
        float yOffsetIfWideScreen = mRenderer.getYOffsetIfNotWideScreen();
        final int paddingX = (mViewSize.width - measuredWidth) / 2;
        final int paddingY = (mViewSize.height - measuredHeight) / 2
                + (int) (getPaddingBottom() + yOffsetIfWideScreen);
        Rect rect = new Rect( paddingX,
                              paddingY,
                              measuredWidth + paddingX,
                              paddingY + measuredHeight);
        if (Util.DEBUG) {
            Log.d(TAG, "getScissorRect is " + rect);
        }
        return rect;
    }

    private void updateSmallPreviewFrameTex(float widthFactor) {
        mSmallPreviewFrameTex.setVisibility(true);
        // Scale runs once per shot; later calls only keep the frame visible.
        if (!mPlayScaleAnim) {
            scaleAnim(widthFactor);
            mPlayScaleAnim = true;
        }
    }

    /**
     * Any running scale is cancelled first. The frame then scales linearly from 1 to widthFactor
     * over SCALE_DURATION, rendering continuously meanwhile, and the end switches the draw path
     * back to NONE.
     */
    private void scaleAnim(float widthFactor) {
        mAnimationTracker.cancelAnimation(SCALE_ANIM);
        ScaleAnimation animation = new ScaleAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuously(PanoUIComponent.this);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(PanoUIComponent.this);
                        mScissor = Scissor.NONE;
                    }
                }, SCALE_DURATION, 1, widthFactor, Animation.RepeatMode.RESTART,
                0);
        animation.startAnimation(new Texture[]{mSmallPreviewFrameTex}, mOrientation);
        animation.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(animation, SCALE_ANIM);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] modelMatrix, float[] MVPMatrix) {
        // Draw order is spinner, guide, preview, frame. On the scissor path only the small preview
        // is drawn between the pre-cut and post-cut calls.
        switch (mScissor) {
            case NONE:
                mSavingProgressTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                mPanoMiniPreviewGuideTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                mSmallPreviewTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                mSmallPreviewFrameTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                break;
            case SMALL_PREVIEW_SCALE:
                mSavingProgressTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                mPanoMiniPreviewGuideTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                mScissorAnimation.animationUpdate(CameraPreview.getViewMatrixOrigin());
                mScissorAnimation.onPreCut();
                mSmallPreviewTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                mScissorAnimation.onPostCut();
                mSmallPreviewFrameTex.draw(CameraPreview.getViewMatrixOrigin(), MVPMatrix);
                break;
        }

    }

    @Override
	public boolean onPreDraw(float[] viewMatrix, float[] modelMatrix, float[] MVPMatrix) {
        // Advances tracked animations and the guide before drawing; the result reports whether any
        // of the four textures is visible.
        mAnimationTracker.animationUpdate(viewMatrix);
        mPanoMiniPreviewGuideTex.onPreDraw(viewMatrix, MVPMatrix);
        return mSavingProgressTex.isVisible() || mSmallPreviewTex.mVisible ||
               mPanoMiniPreviewGuideTex.isVisible() || mSmallPreviewFrameTex.isVisible();
    }

    /**
     * Mini-preview texture that reuses the main preview's texture transform and swaps vertex
     * layouts between idle and capture.
     */
    private static class SmallCameraPreviewTexture extends CameraPreviewTexture {
        /**
         * Crop fraction read once by the constructor; the capture vertex arrays are built from its
         * value at that time.
         */
        float mCrop = 0;
        private float[] mVerticesDataCaptureVer;
        private float[] mVerticesDataCaptureLand;
        /**
         * Five floats per vertex (x, y, z, u, v) for four corners, covering the full quad with the
         * full texture.
         */
        private float[] mVerticesDataIdle = {-1.f, -1.f, 0.f, 0.f, 0.f, 1.f, -1.f, 0.f, 1.f, 0.f,
                -1.f, 1.f, 0.f, 0.f, 1.f, 1.f, 1.f, 0.f, 1.f, 1.f};

        public SmallCameraPreviewTexture(iRenderer renderer, iTextureManager textureManager) {
            super(renderer, SurfaceManager.SurfaceType.MINI_PREVIEW, textureManager);
            mVerticesDataCaptureLand = new float[]{-1.f + mCrop, -1.f, 0.f, mCrop, 0.f,
                    1.f - mCrop, -1.f, 0.f, 1.f - mCrop, 0.f,
                    -1.f + mCrop, 1.f, 0.f, mCrop, 1.f,
                    1.f - mCrop, 1.f, 0.f, 1.f - mCrop, 1.f};
            // Vertical layout trims y by twice the crop at each end and v by the crop; the
            // landscape layout trims x and u by the crop.
            mVerticesDataCaptureVer = new float[]{-1.f, -1.f + mCrop * 2, 0.f, 0.f, mCrop,
                    1.f, -1.f + mCrop * 2, 0.f, 1.f, mCrop,
                    -1.f, 1.f - mCrop * 2, 0.f, 0.f, 1.f - mCrop,
                    1.f, 1.f - mCrop * 2, 0.f, 1.f, 1.f - mCrop};
        }

        public float[] getVerticesDataCapture(int direction) {
            if (direction == 0 || direction == 1) {
                return mVerticesDataCaptureVer;
            } else {
                return mVerticesDataCaptureLand;
            }
        }

        /**
         * For idle status, show full preview
         */
        public float[] getVerticesDataIdle() {
            return mVerticesDataIdle;
        }

        @Override
        synchronized protected void onDraw(float[] viewMatrix, float[] modelMatrix) {
            // Takes the camera preview's transform matrix every frame so the mini preview matches
            // the main preview's orientation.
            mSTMatrix = mTextureManager.getCameraPreviewSTMatrix();
            super.onDraw(viewMatrix, modelMatrix);
        }
    }

    /**
     * Delayed reveal posted on camera switch; idle exit and unload remove it.
     */
    private Runnable mVisibleSmallPreviewTexRunnable = new Runnable() {
        @Override
        public void run() {
            PanoUIComponent.this.mSmallPreviewTex.setEnabled(true);
            PanoUIComponent.this.mSmallPreviewTex.setVisibility(true);
            PanoUIComponent.this.mSmallPreviewFrameTex.setVisibility(true);
        }
    };
    /**
     * Runs later on the handler and ignores its arguments, re-reading the preview size setting
     * instead. Width is recomputed from the current height, so the height must already be set, and
     * nothing happens before the view size is known.
     */
    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize pictureSize) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewSize == null) {
                    return;
                }
                float yOffsetIfWideScreen = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
                PreviewSize previewSize = new PreviewSize(SettingsManager
                        .get(SettingsManager.PREVIEW_SIZE).getValue());
                mSmallPreviewWidth = mSmallPreviewHeight * previewSize.height / previewSize.width;
                mPanoMiniPreviewGuideTex.setSmallPreviewHeight(mSmallPreviewHeight);
                mPanoMiniPreviewGuideTex.resetTexturePosition(mViewSize, mSmallPreviewWidth, false,
                        yOffsetIfWideScreen);
                mSmallPreviewTex.setPostTranslation(0, yOffsetIfWideScreen, 0);
                mSmallPreviewFrameTex.setRect(mSmallPreviewTex.getRect());
                mSmallPreviewFrameTex.setPostTranslation(0, yOffsetIfWideScreen, 0);
                mSavingProgressTex.setPostTranslation(0, yOffsetIfWideScreen + mProgressPadding, 0);
                // Replaces the rect set just above with the offset display rect.
                mSmallPreviewFrameTex.setRect(getSmallPreviewDisplayRect());
            }
        });
    }

    /**
     * Preview rect with top and bottom reduced by the same offset that callers pass to
     * setPostTranslation for the frame.
     */
    private RectWrapper getSmallPreviewDisplayRect() {
        RectF rectF = mSmallPreviewTex.getRect().mRectF;
        float yOffsetIfWideScreen = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
        return new RectWrapper(rectF.left, rectF.top - yOffsetIfWideScreen, rectF.right, rectF.bottom - yOffsetIfWideScreen);
    }

    /**
     * True once sweep progress has crossed the midpoint in the sweep's direction. At 0 or 270
     * degrees directions 1 and 3 check progress >= boundary and 0 and 2 check <= boundary; other
     * orientations use the strict opposite. For example, direction 1, orientation 0 and progressXL
     * 0.6 give true. Unknown directions give false.
     */
    private boolean needMoving(int direction, int orientation, float progressXL, float progressYL,
                               float boundary) {
        boolean needMoving = false;
        switch (direction) {
            case 1:
                if (orientation == 0 || orientation == 270) {
                    needMoving = progressXL >= boundary;
                } else {
                    needMoving = progressXL < boundary;
                }
                break;
            case 0:
                if (orientation == 0 || orientation == 270) {
                    needMoving = progressXL <= boundary;
                } else {
                    needMoving = progressXL > boundary;
                }
                break;
            case 2: {
                if (orientation == 0 || orientation == 270) {
                    needMoving = progressYL <= boundary;
                } else {
                    needMoving = progressYL > boundary;
                }
                break;
            }
            case 3:
                if (orientation == 0 || orientation == 270) {
                    needMoving = progressYL >= boundary;
                } else {
                    needMoving = progressYL < boundary;
                }
                break;
            default:
                break;
        }
        return needMoving;
    }

    /**
     * Reversal means the position moved against the sweep. For directions 1 and 2 an increase
     * counts only at 90 or 180 degrees, and a decrease only at 0 or 270. Directions 0 and 3 use
     * the mirror rule. An unchanged position never counts.
     */
    private boolean needReversing(float prePosition, float position, int orientation, int direction) {
        boolean reversing = false;
        if (direction != 0 && direction != 3) {
            if (prePosition < position) {
                reversing = orientation != 0 && orientation != 270;
            } else if (prePosition == position) {
                reversing = false;
            } else {
                reversing = orientation == 0 || orientation == 270;
            }
        } else {
            if (prePosition < position) {
                reversing = orientation == 0 || orientation == 270;
            } else if (prePosition == position) {
                reversing = false;
            } else {
                reversing = orientation != 0 && orientation != 270;
            }
        }
        return reversing;
    }

    /**
     * Status 2 always turns the frame red. Otherwise the move is truncated to int, with its sign
     * flipped except at 0 or 270 degrees. A move of at least one unit against the sweep, or
     * off-axis drift of at least OPPOSITE_BOUNDARY, also turns it red. For example, orientation 0,
     * direction 0 and a move from 10 to 11.5 give 1, which is red; moves under one unit are
     * ignored.
     */
    private boolean needUpdateColor(float prePosition, float position, int orientation,
                                    int direction, float progressYL, int status) {
        if (status == 2) {
            return true;
        }
        int result = 0;
        if (orientation == 0 || orientation == 270) {
            result = (int) (position - prePosition);
        } else {
            result = (int) (prePosition - position);
        }
        boolean updateColor = false;
        if (direction != 0 && direction != 3) {
            updateColor = result <= -PREVIEW_FRAME_RED_BOUNDARY ?
                    true : Math.abs(progressYL - MOVING_BOUNDARY) >= OPPOSITE_BOUNDARY;
        } else {
            updateColor = result >= PREVIEW_FRAME_RED_BOUNDARY ? true
                    : Math.abs(progressYL - MOVING_BOUNDARY) >= OPPOSITE_BOUNDARY;
        }
        return updateColor;
    }

    /**
     * Bottom padding starts at half the nav-bar background height. Notch screens use half the
     * leftover back area, minus the scaled top-bar margin when the band around a 16:9 preview is
     * exactly 0. Large screens with a soft bar subtract half the nav bar size.
     */
    private float getPaddingBottom() {
        float paddingHeight = ((NavBarBackground) mTextureManager.getComponent(DrawOrder.NAV_BAR_BACKGROUND)).getLayoutSize().y / 2.0f;
        if (CameraApp.getInstance().isNotchScreen()) {
            float topOffsetPreviewHeight = getPreviewRectHeight(new PreviewSize(1920, 1080));
            int ir = (int) ((mViewSize.height - topOffsetPreviewHeight) / 2 - mRenderer.getYOffsetIfNotWideScreen());
            float emptyAreaHeight = (mViewSize.height - topOffsetPreviewHeight) - ir;
            float backAreaHeight = NavBarBackground.getNavBarBackgroundHeight() - emptyAreaHeight;
            if (Float.compare((float)ir, 0) == 0) {
                paddingHeight = (backAreaHeight - LayoutManager.getTopBarMarginHeight() * mRenderer.getSurfaceDensity()) / 2;
            } else {
                paddingHeight = backAreaHeight / 2;
            }
        } else if(CameraApp.getInstance().isLargeScreen()
                && CameraApp.getInstance().hasSoftTSB()) {
            paddingHeight = paddingHeight - mRenderer.getNavBarSize().y / 2.0f;
        }
        return paddingHeight;
    }

    /**
     * Red when needUpdateColor flagged the update, otherwise the capture color.
     */
    private void updateSmallPreviewFrameColor(boolean updateColor) {
        if (updateColor) {
            mSmallPreviewFrameTex.setColor(GlToolBox.Color.RED);
        } else {
            mSmallPreviewFrameTex.setColor(CAPTURE_COLOR);
        }

    }

    /**
     * Maps the camera's sweep direction into screen terms by display orientation: 90 maps 1,0,2,3
     * to 2,3,0,1; 180 swaps 0 with 1 and 2 with 3; 270 maps 1,0,2,3 to 3,2,1,0. Values outside 0
     * to 3, and orientations other than these, pass through.
     */
    private int getDirection(int direction, int mOrientation) {
        if (mOrientation == 0) {
            return direction;
        } else if (mOrientation == 270) {
            if (direction == 1) {
                return 3;
            } else if (direction == 0) {
                return 2;
            } else if (direction == 2) {
                return 1;
            } else if (direction == 3) {
                return 0;
            } else {
                return direction;
            }
        } else if (mOrientation == 90) {
            if (direction == 1) {
                return 2;
            } else if (direction == 0) {
                return 3;
            } else if (direction == 2) {
                return 0;
            } else if (direction == 3) {
                return 1;
            } else {
                return direction;
            }
        } else if (mOrientation == 180) {
            if (direction == 1) {
                return 0;
            } else if (direction == 0) {
                return 1;
            } else if (direction == 2) {
                return 3;
            } else if (direction == 3) {
                return 2;
            } else {
                return direction;
            }
        } else {
            return direction;
        }
    }

    /**
     * Rotates normalized progress into screen X; for example, at 90 degrees the point (0.2, 0.7)
     * gives 0.7, and at 180 it gives 0.8. Unknown orientations return X unchanged.
     */
    private float getProgressX(float progressX, float progressY, int mOrientation) {
        if (mOrientation == 0) {
            return progressX;
        } else if (mOrientation == 180) {
            return 1 - progressX;
        } else if (mOrientation == 270) {
            return 1 - progressY;
        } else if (mOrientation == 90) {
            return progressY;
        } else {
            return progressX;
        }
    }

    /**
     * Screen-Y counterpart of getProgressX; at 90 degrees the point (0.2, 0.7) gives 1 - 0.2 =
     * 0.8, and at 270 it gives 0.2.
     */
    private float getProgressY(float progressX, float progressY, int mOrientation) {
        if (mOrientation == 0) {
            return progressY;
        } else if (mOrientation == 180) {
            return 1 - progressY;
        } else if (mOrientation == 270) {
            return progressX;
        } else if (mOrientation == 90) {
            return 1 - progressX;
        } else {
            return progressY;
        }
    }
}
