/*
 * Shows the most recent capture as a small thumbnail beside the shutter button in the GL preview,
 * and opens the gallery or photo roll when it is tapped. Two textures take part: mThumbnailTexture
 * is the one drawn and touched, and mThumbnailTextureAlt is a hidden staged texture built by
 * createThumbnailTexture from FSM capture states, save-service callbacks, post-capture frames or
 * the startup query of the last capture. onPreDraw swaps the staged texture in, with a slide or a
 * fade, once it holds real content and no review or gallery launch is pending. Work from other
 * threads is posted to the GL thread with runOnGlThread, and every state-touching method
 * synchronizes on the instance. Closing sets mClosing so that queued work and late callbacks
 * return early.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.SecureMediaIdsManager;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.widgets.gl.photoroll.QueryLastCaptureTask;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailManager;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType;
import com.motorola.camera.ui.widgets.gl.textures.GalleryThumbnailTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.util.Collection;

/**
 * Registered as a save listener and post-capture listener on CAMERA_INIT setup and unregistered on
 * app closing, so the save and post-capture callbacks below only arrive between those two states.
 */
public class GalleryThumbnail
        extends iGlComponent
        implements PhotoRollInterface, SaveListener, PostCapture.PostCaptureListener {
    private static final String TAG = GalleryThumbnail.class.getSimpleName();

    /**
     * Duration of both the slide and the fade swap animation; SWAP_ANIM is the id the tracker
     * stores the swap under, so earlyFinishSwap can cancel exactly that animation.
     */
    private static final long SWAP_DURATION = 200;
    private static final int SWAP_ANIM = 1;

    /**
     * Multiplied by the surface density to get pixels: at density 3 the texture square is 120 px
     * and a slide swap starts 120 px above the resting position.
     */
    private static final float SQUARE_SIZE = 40f; // dp
    private static final float FIRST_THUMB_ALPHA = 1f; // 0 - 1 : transparent to opaque
    /**
     * Applied while in single shot (applyAlpha(true)) and by swap in segmentation mode; the
     * thumbnail is also made unclickable whenever applyAlpha selects this value.
     */
    private static final float SEGMENTATION_MODE_FIRST_THUMB_ALPHA = 0.4f;

    /**
     * Used only on the CLI display: getPosition puts the thumbnail this many dp (times density)
     * left of the right edge, e.g. width 1080 at density 2.75 gives x = 540 - 79.75 = 460.25.
     */
    private static final float RIGHT_MARGIN_CLI = 29f;

    /**
     * Separator that isSameTimelapseFile cuts at, using its last occurrence, to drop the file
     * extension.
     */
    private static final String SPLITTER_DOT = ".";

    /**
     * Texture that is drawn, touched and read for launching; replaced only by completeSwap or
     * unloaded on error, close or unload.
     */
    private GalleryThumbnailTexture mThumbnailTexture;
    /**
     * Staged texture, created hidden by createThumbnailTexture and promoted to mThumbnailTexture
     * by completeSwap, after which this field is null again.
     */
    private GalleryThumbnailTexture mThumbnailTextureAlt;

    /**
     * Written from FSM, GL and save-callback threads: mLaunchingGallery is set on GALLERY_KEY and
     * cleared on idle, mClosing is set on app closing and cleared on CAMERA_INIT setup.
     */
    private volatile boolean mLaunchingGallery = false;
    private volatile boolean mClosing = false;
    /**
     * Set when launchGallery finds no CameraData yet; the next onSaveComplete or onSaveProcessing
     * consumes it and launches.
     */
    private volatile boolean mLaunchGalleryOnSave;

    /**
     * Held so cancelLastCapture can cancel it; the task clears it itself when its result is
     * delivered.
     */
    private QueryLastCaptureTask mQueryLastCaptureTask;

    /**
     * Intended visibility and clickability, kept apart from the textures so completeSwap and the
     * swap animations can apply them to whichever texture becomes current.
     */
    private boolean mVisible = true;
    private boolean mClickable = true;

    // camera rotated when launching gallery, perform it deferred
    private boolean mDeferredRotate = false;
    /**
     * Latest orientation received while the gallery was launching; applyDeferredRotate replays
     * only this last value.
     */
    private int mDeferredOrientation;

    // true while a swap from mThumbnailTextureAlt to mThumbnailTexture is in progress
    private boolean mSwapping;
    /**
     * Target alpha for the current texture and for new staged ones; the fade swap animates up to
     * it and completeSwap also sets it as the texture's max alpha.
     */
    private float mThumbMaxAlpha = FIRST_THUMB_ALPHA;

    // post capture review pending, holds back the swap
    private boolean mReviewRequired = false;

    /**
     * Handed over from onPostCaptureAvailable and consumed by the next onPreDraw on the GL thread;
     * if two arrive before a frame, only the later one is used.
     */
    private PostCaptureData mPostCaptureData;

    /**
     * Set when the thumbnail animates to full screen for the gallery; on the next CAMERA_INIT load
     * the texture is put back at the thumbnail position and scale.
     */
    private boolean mResetRequired = false;

    /**
     * Advanced every onPreDraw with the frame's matrix; holds at most the swap animation under
     * SWAP_ANIM.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Background thread and handler for JPEG-encoding post-view pixels, created in loadTextures
     * and torn down in unloadTextures.
     */
    @Nullable
    private HandlerThread mPostViewThumbnailThread = null;
    @Nullable
    private Handler mPostViewThumbnailHandler = null;

    GalleryThumbnail(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Every key tested in stateChanged must appear here, since events for unlisted keys are never
     * delivered to this component.
     */
    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                .add(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)
                .add(CameraModeSwitch.MODE_SETUP_KEY)
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                .add(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)
                .add(ErrorState.ERROR_KEY)
                .add(GalleryStates.GALLERY_KEY)
                .add(GalleryStates.GALLERY_OPEN_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .add(MultiShotStates.MS_CAPTURE_KEY)
                .add(MultiShotStates.MULTI_SHOT_KEY)
                .add(PanoShotStates.PS_CAPTURE_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                .add(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                .add(SettingsStates.SETTINGS_OPEN_KEY)
                .add(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                .add(SingleShotStates.SINGLE_SHOT_KEY)
                .add(SingleShotStates.SS_CAPTURE_KEY)
                .add(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                .add(SingleShotStates.SS_MCF_CAPTURE_KEY)
                .add(SingleShotStates.SS_REVIEW_RESULT_KEY)
                .add(SingleShotStates.SS_REVIEW_RESULT_PRINT_KEY)
                .add(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                .add(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                .add(TopBarStates.TOP_BAR_KEY)
                .add(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                .build();
    }

    /**
     * Two independent if/else chains run for each event, so one event can act twice: entering
     * SS_CAPTURE_KEY may hide the UI in the first chain and still post placeholder creation in the
     * second. Texture work is pushed to the GL thread; show/hide calls run directly.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (SettingsHelper.isServiceMode()) {
            return;
        }

        // Registration happens on each CAMERA_INIT setup, and clearing mClosing here re-enables
        // the save callbacks and staging methods that the previous close disabled.
        if (event.isEntering(CameraModeSwitch.MODE_SETUP_KEY) &&
                CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            SaveImageService.addSaveListener(this);
            PostCapture postCapture =
                    (PostCapture) mTextureManager.getComponent(DrawOrder.POST_CAPTURE);
            postCapture.addPostCaptureListener(this);
            mClosing = false;
        } else if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY) &&
                CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            // After the gallery opened via the full-screen animation, the texture is still full
            // size; this restores the thumbnail position and photo scale before showing it.
            if (mResetRequired) {
                if (mThumbnailTexture != null) {
                    mThumbnailTexture.setPostTranslation(getPosition());
                    mThumbnailTexture.setPhotoScale(true);
                }
                mResetRequired = false;
            }
            show();
        } else if (event.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // Brings back the thumbnail hidden when the capture timer started.
            animateShow();
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            applyAlpha(true);
        } else if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            // Leaving single shot restores full alpha and, on the GL thread, drops a staged
            // texture whose review never finished, so it is not swapped in later.
            applyAlpha(false);
            mRenderer.runOnGlThread(() -> {
                if (mReviewRequired) {
                    // discard mThumbnailTextureAlt and recreate
                    ensureThumbnailTextureAltAvailable();
                    mReviewRequired = false;
                }
            });
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY) ||
                event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            if (SettingsHelper.shouldHideAllUi()) {
                animateHide();
            }
        }

        // On error the thumbnail is hidden and both textures are released on the GL thread.
        if (event.isEntering(ErrorState.ERROR_KEY)) {
            hide();
            mRenderer.runOnGlThread(() -> {
                // unload textures to prevent resource leak
                unloadThumbnailTexture();
                unloadThumbnailTextureAlt();
            });
        } else if (StateHelper.isEnteringAppClosing(event)) {
            // mClosing is set first so runnables already queued for the GL thread and late save
            // callbacks return without staging textures; listener removal is posted to mHandler.
            mClosing = true;
            cancelLastCapture();
            ThumbnailManager.getInstance().cancelThumbnailTasks();
            mHandler.post(() -> {
                SaveImageService.removeSaveListener(this);
                PostCapture postCapture =
                        (PostCapture) mTextureManager.getComponent(DrawOrder.POST_CAPTURE);
                postCapture.removePostCaptureListener(this);
            });
        } else if (StateHelper.isEnteringIdle(event)) {
            // mLaunchingGallery is cleared before applyDeferredRotate, otherwise onRotate would
            // defer the replayed orientation again.
            mLaunchingGallery = false;
            applyDeferredRotate();
            if (mVisible) {
                setClickable(true);
            } else {
                animateShow();
            }
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY) ||
                event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {

            // save sequenceId to avoid async issue in Runnable with event
            final SequenceIdentifier seqId = (SequenceIdentifier) event.getContext()
                    .getBundle(FsmContext.BundleType.SINGLE_SHOT)
                    .getParcelable("SEQ_ID");
            // The sequence id is read on the calling thread; the GL runnable records whether a
            // post-capture review will hold back the swap and stages a placeholder for this shot.
            mRenderer.runOnGlThread(() -> {
                mReviewRequired = SettingsHelper.isPostCaptureReview();
                if (Util.DEBUG) {
                    Log.d(TAG, "mReviewRequired:" + mReviewRequired);
                }
                updateStateForPlaceHolder(seqId);
            });
        } else if (event.isEntering(MultiShotStates.MS_CAPTURE_KEY)) {
            // The placeholder is staged for the next shot of the burst: a SEQ_ID with mShotCount 2
            // yields a placeholder with count 3; a missing SEQ_ID stages a placeholder with a null
            // id.
            final SequenceIdentifier seqId = event.getContext().getBundle(FsmContext.BundleType.MULTI_SHOT).
                    getParcelable("SEQ_ID");

            final SequenceIdentifier newSeqId;
            if (seqId == null) {
                newSeqId = null;
            } else {
                int shotCount = seqId.mShotCount;
                newSeqId = SequenceIdentifier.getNewInstance(seqId, shotCount + 1);
            }

            mRenderer.runOnGlThread(() -> updateStateForPlaceHolder(newSeqId));
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY) ||
                event.isEntering(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)) {
            animateHide();
        } else if (SettingsHelper.isCurrentDisplayCli() &&
                event.isEntering(TopBarStates.TOP_BAR_KEY)) {
            animateHide();
        } else if (event.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)) {
            setClickable(false);
        } else if (event.isEntering(PanoShotStates.PS_CAPTURE_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPEN_KEY) ||
                event.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY) ||
                event.isEntering(MultiShotStates.MULTI_SHOT_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)) {
            animateHide();
        } else if (event.isEntering(StateHelper.getFirstUseKeys()) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            hide();
        } else if (event.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            // Video capture stages a placeholder for the recording's sequence id and hides the
            // thumbnail during recording.
            final SequenceIdentifier seqId = event.getContext()
                    .getCapturedVideoData()
                    .getCaptureRecord().mSeqId;

            mRenderer.runOnGlThread(() -> updateStateForPlaceHolder(seqId));

            hide();
        } else if (event.isEntering(GalleryStates.GALLERY_KEY)) {
            // While this flag is set, rotations are deferred and onPreDraw neither swaps nor
            // applies post-view frames.
            mLaunchingGallery = true;
        } else if (event.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            // The thumbnail grows to full screen and onFullScreen dispatches OPEN_PHOTO when done;
            // mResetRequired makes the next CAMERA_INIT load shrink it back.
            animateToFullScreen();
            mResetRequired = true;
        } else if (event.isEntering(GalleryStates.GALLERY_OPEN_KEY)) {
            launchGallery();
        } else if (event.isExiting(GalleryStates.GALLERY_OPEN_KEY)) {
            // Returning from the open gallery puts the thumbnail back at its normal scale and
            // position.
            mThumbnailTexture.setPhotoScale(true);
            mThumbnailTexture.setPostTranslation(getPosition());
        } else if (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) ||
                event.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            animateShow();
        } else if (event.isEntering(SingleShotStates.SS_REVIEW_RESULT_KEY) ||
                event.isEntering(SingleShotStates.SS_REVIEW_RESULT_PRINT_KEY)) {
            // REVIEW_ACCEPT false means the shot was rejected, so the staged texture is discarded;
            // either way mReviewRequired is cleared, which lets onPreDraw swap in an accepted
            // shot.
            boolean useAlt = event.getContext()
                    .getBundle(FsmContext.BundleType.SINGLE_SHOT)
                    .getBoolean("REVIEW_ACCEPT");
            mRenderer.runOnGlThread(() -> {
                if (Util.DEBUG) {
                    Log.d(TAG, "reviewAccept:" + useAlt);
                }
                if (!useAlt) {
                    // discard mThumbnailTextureAlt and recreate
                    ensureThumbnailTextureAltAvailable();
                }
                mReviewRequired = false;
            });
        } else if (event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
            animateHide();
        }
    }

    @Override
    protected synchronized boolean loadTextures() {
        // The encoder thread is started before the last-capture query so a handler exists for
        // post-view work; the query is skipped in service mode and on the CLI display. Returns
        // true in every case.
        mPostViewThumbnailThread = new HandlerThread("ProcessingThmbHdlr");
        mPostViewThumbnailThread.start();
        mPostViewThumbnailHandler = new Handler(mPostViewThumbnailThread.getLooper());

        if (Util.DEBUG) {
            Log.d(TAG, "isSecure:" + isSecure() +
                    " isServiceMode:" + SettingsHelper.isServiceMode());
        }
        if (!SettingsHelper.isServiceMode() && !mRenderer.isCliDisplay()) {
            queryLastCapture();
        }

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // The handler reference is cleared before quitting so updateStateForPostView stops posting
        // to a dead looper.
        if (mPostViewThumbnailThread != null) {
            // stop the post view thumbnail thread
            mPostViewThumbnailHandler = null;
            mPostViewThumbnailThread.quit();
            mPostViewThumbnailThread = null;
        }
        if (!isTexInitialized()) {
            return;
        }

        unloadThumbnailTexture();
        unloadThumbnailTextureAlt();
    }

    @Override
    public synchronized void onRotate(int orientation) {
        // While the gallery launches, the thumbnail must not rotate under the full-screen
        // animation, so only the orientation is stored; applyDeferredRotate replays it on idle.
        if (mLaunchingGallery) {
            mDeferredRotate = true;
            mDeferredOrientation = orientation;
        } else {
            super.onRotate(orientation);

            if (mThumbnailTexture != null) {
                // The current texture gets photo scale true and the staged one false, matching how
                // createThumbnailTexture configures a new staged texture.
                mThumbnailTexture.setDisplayOrientation(mOrientation);

                // restore scale to fit and allow rotate
                mThumbnailTexture.setPhotoScale(true);
            }

            if (mThumbnailTextureAlt != null) {
                mThumbnailTextureAlt.setDisplayOrientation(mOrientation);
                mThumbnailTextureAlt.setPhotoScale(false);
            }
        }
    }

    /**
     * Clears the flag before calling onRotate so the replay runs once.
     */
    private synchronized void applyDeferredRotate() {
        if (mDeferredRotate) {
            mDeferredRotate = false;
            onRotate(mDeferredOrientation);
        }
    }

    @Override
    public synchronized void onDraw(float[] mvpMatrix, float[] uvMatrix, float[] uvOffsetMatrix) {
        if (mThumbnailTexture != null) {
            mThumbnailTexture.draw(mvpMatrix, uvOffsetMatrix);
        }

        if (isSwapping()) {
            // scissor
            int x = Math.round(getPosition().x - getLayoutSize().x / 2f + mViewSize.width / 2f);
            int y = Math.round(getPosition().y - getLayoutSize().y / 2f + mViewSize.height / 2f);
            int w = Math.round(getLayoutSize().x);
            int h = Math.round(getLayoutSize().y);

            GlToolBox.enable(3089);
            GlToolBox.scissor(x, y, w, h);

            if (mThumbnailTextureAlt != null) {
                mThumbnailTextureAlt.draw(mvpMatrix, uvOffsetMatrix);
            }

            // disable scissor
            GlToolBox.disable(3089);
        }
    }

    @Override
    public synchronized boolean onPreDraw(float[] mvpMatrix, float[] uMatrix, float[] uvMatrix) {
        if (SettingsHelper.isServiceMode()) {
            return false;
        }

        // The pending data is cleared even if updateStateForPostView returned early for closing or
        // a gallery launch, so such a frame is dropped rather than retried.
        if (mPostCaptureData != null) {
            updateStateForPostView();
            mPostCaptureData = null;
        }

        mAnimationTracker.animationUpdate(mvpMatrix);

        // A swap starts only when the staged texture has left PLACE_HOLDER, no swap is already
        // running, the gallery is not launching and no review is pending.
        if (!isSwapping() && !mLaunchingGallery && !mReviewRequired && mThumbnailTextureAlt != null &&
                mThumbnailTextureAlt.getThumbnailType() != ThumbnailType.PLACE_HOLDER) {
            // actual content available
            if (Util.DEBUG) {
                Log.d(TAG, "Replace mThumbnailTexture with mThumbnailTextureAlt");
            }
            // Both textures are moved to the current getPosition first, so the swap animates to,
            // and completeSwap settles at, the same place.
            reLayout();
            swap();
        }

        if (mThumbnailTexture != null) {
            mThumbnailTexture.onPreDraw(mvpMatrix, uvMatrix);
        }

        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.onPreDraw(mvpMatrix, uvMatrix);
        }

        // A running swap keeps drawing even when the current texture is hidden or null, so the
        // staged texture stays visible until completeSwap.
        return (mThumbnailTexture != null && mThumbnailTexture.isVisible()) || isSwapping();
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // Both textures get the new view size, which the scissor math in onDraw and the
        // full-screen move also read.
        if (!isTexInitialized()) {
            return;
        }

        if (mThumbnailTexture != null) {
            mThumbnailTexture.setViewSize(mViewSize);
        }

        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.setViewSize(mViewSize);
        }
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent event) {
        if (mThumbnailTexture == null) {
            return false;
        }

        return mThumbnailTexture.onUiEvent(event);

    }

    @Override
    public synchronized PointF getLayoutSize() {
        if (mThumbnailTexture == null) {
            return new PointF();
        }

        return new PointF(mThumbnailTexture.getScaledWidth(), mThumbnailTexture.getScaledHeight());
    }

    @Override
    public synchronized Vector3F getPosition() {
        Vector3F shutterPosition = ((ShutterButton)
                mTextureManager.getComponent(DrawOrder.SHUTTER_BUTTON)).getPosition();

        if (mRenderer.isCliDisplay()) {
            shutterPosition.x = mViewSize.width / 2f -
                    mRenderer.getSurfaceDensity() * RIGHT_MARGIN_CLI;
            shutterPosition.y = 0f;
        } else {
            shutterPosition.x = mViewSize.width / 2f -
                    LayoutManager.getThumbnailSwitchX() * mRenderer.getSurfaceDensity();
        }

        return shutterPosition;
    }

    @Override
    public void requestRelayout() {
        if (Util.DEBUG) {
            Log.d(TAG, "requestRelayout");
        }
    }

    @Override
    public synchronized void onSaveComplete(CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSaveComplete " + cameraData);
        }

        if (mClosing) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is closing, break...");
            }
            return;
        }

        /*
         * filter out video snapshots and multi shots (except first one)
         */
        SequenceIdentifier seqId = cameraData.getSequenceId();
        if (seqId != null && (seqId.mShotType == ShotType.VIDEO_SNAPSHOT
                || (seqId.mShotType == ShotType.MULTI && seqId.mShotCount > 1))) {
            if (Util.DEBUG) {
                Log.d(TAG, "Skip VIDEO_SNAPSHOT or MULTI (except first)");
            }
            return;
        }

        mRenderer.runOnGlThread(() -> {
            // Checked again because closing may have started after the runnable was queued.
            if (mClosing) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Camera is closing, Don't need launch gallery");
                }
                return;
            }

            updateStateForCameraData(cameraData);

            // Finishes a gallery launch that was waiting because the thumbnail had no CameraData.
            if (mLaunchGalleryOnSave) {
                mLaunchGalleryOnSave = false;
                launchGallery();
            }

            // Non-single shots send their CLI preview here; the post-view path in
            // updateCachedPostView also calls displayCliPreview after encoding.
            if (seqId != null && seqId.mShotType != ShotType.SINGLE) {
                displayCliPreview(cameraData);
            }
        });
    }

    @Override
    public void onSaveError(CameraData cameraData) {
        // no op
    }

    @Override
    public void onSaveProcessing(CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSaveProcessing " + cameraData);
        }

        mRenderer.runOnGlThread(() -> {
            if (mClosing) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Camera is closing, Don't need launch gallery");
                }
                return;
            }

            updateStateForCameraData(cameraData);

            if (mLaunchGalleryOnSave) {
                mLaunchGalleryOnSave = false;
                launchGallery();
            }
        });
    }

    @Override
    public synchronized void onPostCaptureAvailable(boolean isVideo,
                                                    McfJpegRequestHolder mcfJpegRequestHolder) {
        if (Util.DEBUG) {
            Log.d(TAG, "onPostCaptureAvailable " + mcfJpegRequestHolder);
        }

        if (mClosing) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is closing, ignore post capture");
            }
            return;
        }

        if (mcfJpegRequestHolder != null && mcfJpegRequestHolder.mSeqId != null &&
                mcfJpegRequestHolder.mSeqId.mMcfInstanceId != null &&
                mcfJpegRequestHolder.mSeqId.mMcfInstanceId.getInstanceTypeClass() ==
                        Mcf.InstanceType.FLASH_REC) {
            if (Util.DEBUG) {
                Log.d(TAG, "Ignore post capture data for FLASH_REC instance type");
            }
            return;
        }

        mPostCaptureData = new PostCaptureData(isVideo, mcfJpegRequestHolder);
    }

    /**
     * earlyFinishSwap runs first in show and hide and their animated forms, so a staged texture
     * mid-swap becomes current and receives the visibility change instead of being left behind.
     */
    private synchronized void show() {
        if (Util.DEBUG) {
            Log.d(TAG, "show");
        }
        earlyFinishSwap();
        if (mThumbnailTexture != null) {
            mThumbnailTexture.show();
        }
        mVisible = true;
        mClickable = true;
    }

    private synchronized void hide() {
        if (Util.DEBUG) {
            Log.d(TAG, "hide");
        }
        earlyFinishSwap();
        if (mThumbnailTexture != null) {
            mThumbnailTexture.hide();
        }
        mVisible = false;
        mClickable = false;
    }

    private synchronized void animateShow() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateShow");
        }
        earlyFinishSwap();
        if (mThumbnailTexture != null) {
            mThumbnailTexture.animateShow();
        }
        mVisible = true;
        mClickable = true;
    }

    private synchronized void animateHide() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateHide");
        }
        earlyFinishSwap();
        if (mThumbnailTexture != null) {
            mThumbnailTexture.animateHide();
        }
        mVisible = false;
        mClickable = false;
    }

    private synchronized boolean isSwapping() {
        return mSwapping;
    }

    /**
     * With nothing visible or no current texture the swap completes at once without animating. A
     * different sequence id (a new shot) slides in; the same id (a placeholder replaced by its
     * loaded image) fades in.
     */
    private synchronized void swap() {
        if (Util.DEBUG) {
            Log.d(TAG, "mSwapping=true");
        }
        mSwapping = true;
        if (!mVisible || mThumbnailTexture == null) {
            completeSwap();
        } else {
            if (mThumbnailTexture.getSeqId() == null ||
                    mThumbnailTextureAlt.getSeqId() == null ||
                    mThumbnailTexture.getSeqId().mSeqId !=
                            mThumbnailTextureAlt.getSeqId().mSeqId) {
                // Segmentation mode lowers the target alpha before the animation so both the slide
                // result and completeSwap use 0.4.
                if (SettingsHelper.isSegmentationMode()) {
                    mThumbMaxAlpha = SEGMENTATION_MODE_FIRST_THUMB_ALPHA;
                }
                animateSwapSlide();
            } else {
                animateSwapFade();
            }
        }
    }

    private synchronized void animateSwapSlide() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateSwapSlide");
        }
        // The staged texture is captured in a final local so the callbacks keep working on it even
        // after completeSwap clears the field.
        final GalleryThumbnailTexture thumbnailTexture = mThumbnailTextureAlt;

        final Vector3F start = getSlideSwapStartPosition();
        final Vector3F end = getPosition();
        // The slide runs from SQUARE_SIZE dp above to the resting position: at density 3, delta y
        // is -120, so progress 0.5 places the texture 60 px above rest.
        final Vector3F delta = new Vector3F(end.x - start.x, end.y - start.y, 0);

        GeneralAnimation swapAnim = new GeneralAnimation(new GeneralAnimation
                .GeneralAnimationCallback() {
            private Vector3F mTranslation = new Vector3F();

            @Override
            public void onAnimationStart(Animation animation) {
                // Continuous rendering is requested for the animation and set back to
                // render-when-dirty once completeSwap has run.
                mRenderer.requestRenderContinuously(GalleryThumbnail.this);
                thumbnailTexture.setVisibility(mVisible);
                thumbnailTexture.setClickable(mClickable);
                thumbnailTexture.setPostTranslation(start);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                completeSwap();
                mRenderer.requestRenderWhenDirty(GalleryThumbnail.this);
            }

            @Override
            public void applyValue(Animation animation, float progress) {
                mTranslation.set(
                        start.x + delta.x * progress,
                        start.y + delta.y * progress,
                        0);
                thumbnailTexture.setPostTranslation(mTranslation);
            }
        },
                SWAP_DURATION,
                0f,
                1f,
                Animation.RepeatMode.RESTART,
                0);
        swapAnim.setInterpolator(new DecelerateInterpolator());
        swapAnim.startAnimation(thumbnailTexture, mOrientation);
        mAnimationTracker.addAnimation(swapAnim, SWAP_ANIM);
    }

    /**
     * Fades the staged texture from 0 to mThumbMaxAlpha; since the animation's value range ends at
     * that alpha, progress is used as the alpha directly, e.g. ending at 0.4 in segmentation mode.
     */
    private synchronized void animateSwapFade() {
        // same thumbnail
        if (Util.DEBUG) {
            Log.d(TAG, "animateSwapFade");
        }
        final GalleryThumbnailTexture thumbnailTexture = mThumbnailTextureAlt;

        GeneralAnimation swapAnim = new GeneralAnimation(new GeneralAnimation
                .GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(GalleryThumbnail.this);
                thumbnailTexture.setVisibility(mVisible);
                thumbnailTexture.setClickable(mClickable);
                thumbnailTexture.setAlpha(0f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                completeSwap();
                mRenderer.requestRenderWhenDirty(GalleryThumbnail.this);
            }

            @Override
            public void applyValue(Animation animation, float progress) {
                thumbnailTexture.setAlpha(progress);
            }
        },
                SWAP_DURATION,
                0f,
                mThumbMaxAlpha,
                Animation.RepeatMode.RESTART,
                0);
        swapAnim.setInterpolator(new DecelerateInterpolator());
        swapAnim.startAnimation(thumbnailTexture, mOrientation);
        mAnimationTracker.addAnimation(swapAnim, SWAP_ANIM);
    }

    /**
     * Returns the resting position shifted up by SQUARE_SIZE dp times density.
     */
    private synchronized Vector3F getSlideSwapStartPosition() {
        Vector3F pos = getPosition();
        float surfaceDensity = mRenderer.getSurfaceDensity();
        pos.y += SQUARE_SIZE * surfaceDensity;
        return pos;
    }

    /**
     * Cancels a running swap animation and completes the swap at once; completeSwap returns early
     * when no swap is in progress, so this is harmless outside a swap.
     */
    private synchronized void earlyFinishSwap() {
        mAnimationTracker.cancelAnimation(SWAP_ANIM);
        completeSwap();
    }

    /**
     * Unloads the old current texture and promotes the staged one with the intended visibility,
     * clickability, alpha and position. If no staged texture exists, mThumbnailTexture ends up
     * null.
     */
    private synchronized void completeSwap() {
        if (!isSwapping()) {
            return;
        }

        unloadThumbnailTexture();

        if (mThumbnailTextureAlt != null) {
            mThumbnailTexture = mThumbnailTextureAlt;
            mThumbnailTexture.setVisibility(mVisible);
            mThumbnailTexture.setClickable(mClickable);
            mThumbnailTexture.setAlpha(mThumbMaxAlpha);
            mThumbnailTexture.setMaxAlpha(mThumbMaxAlpha);
            mThumbnailTexture.setPostTranslation(getPosition());
            mThumbnailTextureAlt = null;
        }
        mSwapping = false;
        if (Util.DEBUG) {
            Log.d(TAG, "mSwapping=false");
        }
    }

    /**
     * Keeps mClickable in step so a texture promoted later gets the same clickability.
     */
    private synchronized void setClickable(boolean value) {
        if (mThumbnailTexture != null) {
            mThumbnailTexture.setClickable(value);
        }
        mClickable = value;
    }

    /**
     * Finishes any swap so the texture that moves is the final one, then moves it to full view
     * size centred at the origin; onFullScreen runs when the move ends.
     */
    private synchronized void animateToFullScreen() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateToFullScreen");
        }

        earlyFinishSwap();
        PreviewSize viewSize = new PreviewSize(mViewSize.width, mViewSize.height);
        // center
        Vector3F position = new Vector3F();
        mThumbnailTexture.animateMove(viewSize, position, () -> onFullScreen());
    }

    private synchronized void onFullScreen() {
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.OPEN_PHOTO));
    }

    /**
     * Shows a toast when no gallery app can handle the data. An EMPTY thumbnail, meaning no
     * earlier capture was found, launches the gallery with null data directly; otherwise a trigger
     * goes to the FSM, which opens the photo roll on the CLI display and the photo view elsewhere.
     */
    private synchronized void onClick() {
        if (mThumbnailTexture == null) {
            return;
        }

        CameraData cameraData = mThumbnailTexture.getCameraData();
        if (!LaunchGalleryTask.isGalleryAvailable(cameraData)) {
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                    R.string.dialog_activity_not_found);
            if (Util.DEBUG) {
                Log.d(TAG, "Google Photos / Gallery not found for data: " + cameraData);
            }
            return;
        }

        if (mThumbnailTexture.getThumbnailType() == ThumbnailType.EMPTY) {
            new LaunchGalleryTask(null, mRenderer)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            Trigger.Event event;
            if (mRenderer.isCliDisplay()) {
                event = Trigger.Event.OPEN_PHOTO_ROLL;
            } else {
                event = Trigger.Event.OPEN_PHOTO;
            }
            // PROCESSING_URI tells the FSM whether the shot is still being processed in the
            // background.
            Bundle bundle = new Bundle(1);
            if (cameraData != null) {
                bundle.putBoolean("PROCESSING_URI",
                        cameraData.isProcessingUri());
            }
            mRenderer.dispatchEvent(new Trigger(event, bundle));
        }
    }

    /**
     * Fields are copied to locals so the null check and the call use the same texture.
     */
    private void reLayout() {
        GalleryThumbnailTexture thumbnailTexture = mThumbnailTexture;
        if (thumbnailTexture != null) {
            thumbnailTexture.setPostTranslation(getPosition());
        }
        GalleryThumbnailTexture thumbnailTextureAlt = mThumbnailTextureAlt;
        if (thumbnailTextureAlt != null) {
            thumbnailTextureAlt.setPostTranslation(getPosition());
        }
    }

    /**
     * Finishes any running swap first, so a texture already sliding in is kept as current, then
     * unloads the staged texture, leaving mThumbnailTextureAlt null for the next
     * createThumbnailTexture.
     */
    private synchronized void ensureThumbnailTextureAltAvailable() {
        if (Util.DEBUG) {
            Log.d(TAG, "ensureThumbnailTextureAltAvailable");
        }
        earlyFinishSwap();
        if (Util.DEBUG) {
            if (mThumbnailTextureAlt != null) {
                Log.d(TAG, "Discard mThumbnailTextureAlt:" +
                        mThumbnailTextureAlt);
            }
        }
        unloadThumbnailTextureAlt();
    }

    private synchronized void unloadThumbnailTexture() {
        if (mThumbnailTexture != null) {
            mThumbnailTexture.unloadTexture();
            mThumbnailTexture = null;
        }
    }

    private synchronized void unloadThumbnailTextureAlt() {
        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.unloadTexture();
            mThumbnailTextureAlt = null;
        }
    }

    /**
     * Stages an EMPTY texture with sequence 0; because its type is not PLACE_HOLDER, onPreDraw
     * swaps it in on the next frame.
     */
    private synchronized void updateStateForEmpty() {
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForEmpty");
        }
        if (mClosing) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is closing, ignore updateStateForEmpty");
            }
            return;
        }

        SequenceIdentifier seqId = SequenceIdentifier
                .getNewInstance(0, ShotType.SINGLE);
        // clear after swap before create to avoid replace use place holder
        ensureThumbnailTextureAltAvailable();
        createThumbnailTexture(seqId, ThumbnailType.EMPTY);
    }

    /**
     * The staged placeholder blocks the swap in onPreDraw until its type changes, so the old
     * thumbnail stays visible until content arrives.
     */
    private synchronized void updateStateForPlaceHolder(SequenceIdentifier seqId) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForPlaceHolder seqId:" + seqId);
        }
        if (mClosing) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is closing, ignore updateStateForPlaceHolder");
            }
            return;
        }

        // clear after swap before create to avoid replace use place holder
        ensureThumbnailTextureAltAvailable();
        createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
    }

    /**
     * Finds the texture matching the post-capture sequence id, renders the post-capture frame into
     * its FBO and, if the save is still processing without a cached thumbnail, reads the pixels on
     * the GL thread for JPEG encoding on the background thread.
     */
    private synchronized void updateStateForPostView() {
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForPostView mPostCaptureData:"
                    + mPostCaptureData);
        }
        if (mClosing) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is closing, ignore updateStateForPostView");
            }
            return;
        }

        if (mLaunchingGallery) {
            if (Util.DEBUG) {
                Log.d(TAG, "mLaunchingGallery:true");
            }
            return;
        }

        GalleryThumbnailTexture thumbnailTexture = null;
        SequenceIdentifier seqId = mPostCaptureData.mMcfJpegReq != null ?
                mPostCaptureData.mMcfJpegReq.mSeqId : null;
        // A staged texture with the same id is reused if still a placeholder, otherwise rebuilt as
        // a placeholder while keeping its CameraData. A staged texture for another id blocks the
        // update. With nothing staged, a current texture with the same id gets a staged copy,
        // which later swaps in with a fade.
        if (seqId != null) {
            if (mThumbnailTextureAlt != null) {
                if (mThumbnailTextureAlt.getSeqId() != null &&
                        mThumbnailTextureAlt.getSeqId().mSeqId == seqId.mSeqId) {
                    if (mThumbnailTextureAlt.getThumbnailType() == ThumbnailType.PLACE_HOLDER) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "mThumbnailTextureAlt PLACE_HOLDER");
                        }
                    } else {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Create mThumbnailTextureAlt seqId:" + seqId);
                        }
                        // save for CameraData if exists
                        CameraData cameraData = mThumbnailTextureAlt.getCameraData();
                        // clear after swap before create to avoid replace use place holder
                        ensureThumbnailTextureAltAvailable();
                        createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                        // recover for CameraData
                        if (cameraData != null) {
                            mThumbnailTextureAlt.setCameraData(cameraData);
                        }
                    }
                    thumbnailTexture = mThumbnailTextureAlt;
                }
            } else if (mThumbnailTexture != null) {
                if (mThumbnailTexture.getSeqId() != null &&
                        mThumbnailTexture.getSeqId().mSeqId == seqId.mSeqId) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Create mThumbnailTextureAlt seqId:" + seqId);
                    }
                    createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                    if (mThumbnailTexture.getCameraData() != null) {
                        mThumbnailTextureAlt.setCameraData(mThumbnailTexture.getCameraData());
                    }
                    thumbnailTexture = mThumbnailTextureAlt;
                }
            }
        } else if (mThumbnailTextureAlt != null) {
            // Without a sequence id the frame can only go into a staged placeholder.
            if (mThumbnailTextureAlt.getThumbnailType() == ThumbnailType.PLACE_HOLDER) {
                // reusing existing mThumbnailTextureAlt to show post view thumbnail
                if (Util.DEBUG) {
                    Log.d(TAG, "mThumbnailTextureAlt PLACE_HOLDER");
                }
                thumbnailTexture = mThumbnailTextureAlt;
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Copy to " + thumbnailTexture);
        }
        if (thumbnailTexture != null) {
            PostCapture pc = (PostCapture) mTextureManager.getComponent(DrawOrder.POST_CAPTURE);
            Texture postCaptureTex = pc.getPostCaptureTexture(this);
            PostCapture.renderToFbo(mTextureManager, thumbnailTexture.getFbo(),
                    mPostCaptureData.mMcfJpegReq, postCaptureTex);

            // create thumbnail
            thumbnailTexture.setCapturedFbo(mPostCaptureData.mIsVideo);

            // Falls back to the target texture's own id when the post-capture request carried
            // none.
            CameraData cameraData = SaveImageService.getProcessingCameraData(
                    seqId == null ? thumbnailTexture.getSeqId() : seqId);
            /*
             * The cameraData might already be saved and hence removed from SaveImageService
             */
            if (cameraData != null &&
                    cameraData.isProcessingUri() &&
                    !cameraData.getBundle().containsKey("THUMB_DATA") &&
                    mPostViewThumbnailHandler != null) {
                PointF imageSize = thumbnailTexture.getImageSize();
                Buffer pixels = thumbnailTexture.readPixels();

                mPostViewThumbnailHandler.post(
                        () -> updateCachedPostView(cameraData, imageSize, pixels));
            }
        }

    }

    /**
     * First pass updates textures already showing this shot; second pass stages a new texture for
     * it. Example: current sequence 5, nothing staged, incoming 7 stages a placeholder for 7 with
     * this CameraData; onPreDraw swaps it in once it is no longer a placeholder.
     */
    private synchronized void updateStateForCameraData(CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateStateForCameraData cameraData:" + cameraData);
        }

        if (mClosing) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is closing, ignore updateStateForCameraData");
            }
            return;
        }

        SequenceIdentifier seqId = cameraData.getSequenceId();
        boolean noUpdate = false;

        if (seqId != null) {
            // the CameraData might be older
            if (mThumbnailTexture != null && mThumbnailTexture.getCameraData() != null &&
                    mThumbnailTexture.getCameraData().getDateTaken() > cameraData.getDateTaken()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "incoming shot (" + cameraData.getDateTaken() +
                            ") is older than current (" +
                            mThumbnailTexture.getCameraData().getDateTaken() + "), skip update");
                }
                // A shot older than the one shown, by date taken, is ignored entirely, including
                // the staging pass below.
                noUpdate = true;
            } else if (mThumbnailTexture != null && mThumbnailTexture.getSeqId() != null &&
                    (mThumbnailTexture.getSeqId().mSeqId == seqId.mSeqId ||
                            (SettingsHelper.isTimelapseMode() &&
                                    mThumbnailTexture.getCameraData() != null &&
                                    cameraData != null &&
                                    isSameTimelapseFile(cameraData.getFileName(),
                                            mThumbnailTexture.getCameraData().getFileName())))) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Update CameraData of mThumbnailTexture");
                }
                mThumbnailTexture.setCameraData(cameraData);
                mThumbnailTexture.loadThumbnail();
            }

            // When the staged texture matched, it is updated in place and nothing new is staged;
            // when only the current texture matched, noUpdate stays false and the second pass
            // still runs.
            if (mThumbnailTextureAlt != null && mThumbnailTextureAlt.getSeqId() != null &&
                    mThumbnailTextureAlt.getSeqId().mSeqId == seqId.mSeqId) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Update CameraData of mThumbnailTextureAlt");
                }
                mThumbnailTextureAlt.setCameraData(cameraData);
                mThumbnailTextureAlt.loadThumbnail();
                noUpdate = true;
            }
        }
        if (noUpdate) {
            return;
        }

        GalleryThumbnailTexture thumbnailTexture = null;

        // A staged texture with an id not above the incoming one is replaced; one with a higher id
        // wins and the incoming data is dropped. With no textures at all, a null id stages a
        // sequence-0 placeholder.
        if (seqId != null) {
            if (mThumbnailTextureAlt != null) {
                if (mThumbnailTextureAlt.getSeqId() != null &&
                        mThumbnailTextureAlt.getSeqId().mSeqId <= seqId.mSeqId) {
                    // clear after swap before create to avoid replace use place holder
                    ensureThumbnailTextureAltAvailable();
                    createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                    thumbnailTexture = mThumbnailTextureAlt;
                }
            } else if (mThumbnailTexture != null) {
                if (mThumbnailTexture.getSeqId() != null &&
                        mThumbnailTexture.getSeqId().mSeqId <= seqId.mSeqId) {
                    createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                    thumbnailTexture = mThumbnailTextureAlt;
                }
            } else {
                createThumbnailTexture(seqId, ThumbnailType.PLACE_HOLDER);
                thumbnailTexture = mThumbnailTextureAlt;
            }
        } else if (mThumbnailTexture == null && mThumbnailTextureAlt == null) {
            SequenceIdentifier newSeqId = SequenceIdentifier
                    .getNewInstance(0, ShotType.SINGLE);
            createThumbnailTexture(newSeqId, ThumbnailType.PLACE_HOLDER);
            thumbnailTexture = mThumbnailTextureAlt;
        }

        if (thumbnailTexture != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "Create mThumbnailTextureAlt");
            }
            // create thumbnail
            thumbnailTexture.setCameraData(cameraData);
            thumbnailTexture.loadThumbnail();
        }
    }

    /**
     * Without CameraData the launch waits for the next save callback through mLaunchGalleryOnSave.
     */
    private synchronized void launchGallery() {
        CameraData cameraData = mThumbnailTexture.getCameraData();
        if (Util.DEBUG) {
            Log.d(TAG, "launchGallery cameraData:" + cameraData);
        }
        if (cameraData != null) {
            new LaunchGalleryTask(cameraData, mRenderer)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            mLaunchGalleryOnSave = true;
        }
    }

    /**
     * Subclass only to route a single tap on the texture to onClick.
     */
    private class GalleryThumbnailTextureExt extends GalleryThumbnailTexture {

        GalleryThumbnailTextureExt(iRenderer renderer, iGlComponent component,
                                          SequenceIdentifier seqId,
                                          ThumbnailType thumbnailType,
                                          PhotoRollInterface photoRollInterface) {
            super(renderer, component, seqId, thumbnailType, photoRollInterface);
        }

        @Override
        protected void onSingleTap(PointF position, long timeReceivedMillis,
                                   long timeReceivedUptime) {
            GalleryThumbnail.this.onClick();
        }
    }

    /**
     * Every caller reaches this with mThumbnailTextureAlt already null, either after
     * ensureThumbnailTextureAltAvailable or in a branch where it is null. The new texture starts
     * hidden with photo scale false; the swap code makes it visible.
     */
    private void createThumbnailTexture(SequenceIdentifier seqId, ThumbnailType thumbnailType) {
        if (Util.DEBUG) {
            Log.d(TAG, "createThumbnailTexture seqId:" + seqId + " thumbnailType:" + thumbnailType);
        }
        mThumbnailTextureAlt = new GalleryThumbnailTextureExt(mRenderer, this, seqId,
                thumbnailType, this);
        mThumbnailTextureAlt.setViewSize(mViewSize);
        mThumbnailTextureAlt.setSquareSize(mRenderer.getSurfaceDensity() * SQUARE_SIZE);
        mThumbnailTextureAlt.setPreRotation(mOrientation, 0, 0, 1);
        mThumbnailTextureAlt.setDisplayOrientation(mOrientation);
        mThumbnailTextureAlt.setPhotoScale(false);
        mThumbnailTextureAlt.setVisibility(false);
        mThumbnailTextureAlt.setAlpha(mThumbMaxAlpha);
    }

    /**
     * Runs the query on the serial AsyncTask executor; the result comes back through
     * handleLastCapture.
     */
    private synchronized void queryLastCapture() {
        if (Util.DEBUG) {
            Log.d(TAG, "queryLastCapture");
        }

        mQueryLastCaptureTask = new QueryLastCaptureTaskExt(this);
        mQueryLastCaptureTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Holds the component weakly so a pending query does not keep it alive; a cancelled or
     * collected component ignores the result.
     */
    private static class QueryLastCaptureTaskExt
            extends QueryLastCaptureTask {
        WeakReference<GalleryThumbnail> mGalleryThumbnail;

        private QueryLastCaptureTaskExt(GalleryThumbnail galleryThumbnail) {
            mGalleryThumbnail = new WeakReference<>(galleryThumbnail);
        }

        @Override
        protected void onPostExecute(CameraData result) {
            GalleryThumbnail mGalleryThumbnail = this.mGalleryThumbnail.get();
            if (mGalleryThumbnail != null && !isCancelled()) {
                mGalleryThumbnail.mQueryLastCaptureTask = null;
                mGalleryThumbnail.handleLastCapture(result);
            }
        }
    }

    private synchronized void cancelLastCapture() {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelLastCapture");
        }

        if (mQueryLastCaptureTask != null) {
            // cancel(false) lets a running query finish but makes onPostExecute skip its result
            // via isCancelled.
            mQueryLastCaptureTask.cancel(false);
            mQueryLastCaptureTask = null;
        }
    }

    /**
     * Runs on the main thread from onPostExecute. In secure mode only media listed by
     * SecureMediaIdsManager is shown; otherwise the EMPTY state is staged. A still-processing
     * capture with a later date replaces the queried one.
     */
    private void handleLastCapture(CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "handleLastCapture " + cameraData);
        }

        if (mRenderer.isCliDisplay()) {
            /*
             * For CLI display, the preview is sent
             * to CLI as soon as the save is completed.
             */
            return;
        }

        if (cameraData != null && (!isSecure() ||
                SecureMediaIdsManager.getInstance().containsMediaId(cameraData.getId()))) {

            /*
             * Some background processing capture data could be even more recent
             * we need to update the thumbstack with that too.
             */
            for (CameraData processingCameraData : SaveImageService.getProcessingMedia()) {
                if (cameraData.getDateTaken() < processingCameraData.getDateTaken()) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "bg capture record update: " + processingCameraData);
                    }
                    cameraData = processingCameraData;
                }
            }

            final CameraData finalCameraData = cameraData;
            mRenderer.runOnGlThread(() -> updateStateForCameraData(finalCameraData));
        } else {
            mRenderer.runOnGlThread(() -> updateStateForEmpty());
        }
    }

    private boolean isSecure() {
        return CameraApp.getInstance().isSecure();
    }

    /**
     * Drops each name's extension and checks whether the first name's stem contains the second's:
     * "IMG_100_TL.mp4" against "IMG_100.jpg" compares "IMG_100_TL" with "IMG_100" and returns
     * true. Empty names or names without a dot return false.
     */
    private boolean isSameTimelapseFile(String srcFileName, String dstFileName) {
        if (Util.DEBUG) {
            Log.d(TAG, "normalFile:" + dstFileName + " timelapseFile:" + srcFileName);
        }
        if (TextUtils.isEmpty(dstFileName) || TextUtils.isEmpty(srcFileName) ||
                !dstFileName.contains(SPLITTER_DOT) || !srcFileName.contains(SPLITTER_DOT)) {
            return false;
        }

        String srcFilePrefix = srcFileName.substring(0, srcFileName.lastIndexOf(SPLITTER_DOT));
        String dstFilePrefix = dstFileName.substring(0, dstFileName.lastIndexOf(SPLITTER_DOT));

        return srcFilePrefix.contains(dstFilePrefix);
    }

    /**
     * Runs on the post-view thread: builds an ARGB_8888 bitmap from the read-back pixels, mirrors
     * it top to bottom, encodes JPEG at quality 95 and stores the bytes under THUMB_DATA, which
     * stops updateStateForPostView from encoding the same shot again.
     */
    private void updateCachedPostView(CameraData cameraData, PointF imageSize, Buffer pixels) {
        TimingLogger timings = new TimingLogger(TAG, "encodeThumbnail");

        Bitmap thumbnail = Bitmap.createBitmap((int) imageSize.x, (int) imageSize.y,
                Bitmap.Config.ARGB_8888);
        thumbnail.copyPixelsFromBuffer(pixels);
        timings.addSplit("create bitmap from buffer");
        Matrix matrix = new Matrix();
        // Scaling y by -1 around the bitmap's vertical centre reverses the row order; width/2 and
        // height/2 use integer division.
        matrix.postScale(1, -1, thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
        Bitmap flippedThumbnail = Bitmap.createBitmap(thumbnail,
                0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
        timings.addSplit("flip around x axis");

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        flippedThumbnail.compress(Bitmap.CompressFormat.JPEG, 95, boas);
        timings.addSplit("encode jpeg");
        byte[] data = boas.toByteArray();
        cameraData.getBundle().putByteArray("THUMB_DATA", data);

        /*
         * as soon as the post-view thumbnail is ready,
         * update the background record map.
         */
        if (cameraData.isBackgroundServiceJob()) {
            // Background-service jobs also get the bytes in their background record as soon as
            // they exist.
            SaveImageService.storeThumbnailToBgRecord(cameraData.getId(), data);
        }

        timings.addSplit("put inside bundle");

        thumbnail.recycle();
        // The check avoids recycling the same bitmap twice if createBitmap returned its source.
        if (flippedThumbnail != thumbnail) {
            flippedThumbnail.recycle();
        }
        timings.dumpToLog();

        displayCliPreview(cameraData);
    }

    /**
     * Pairs a post-capture request with its video flag for the next onPreDraw.
     */
    private static class PostCaptureData {
        McfJpegRequestHolder mMcfJpegReq;
        boolean mIsVideo;

        PostCaptureData(boolean isVideo, McfJpegRequestHolder mcfJpegReq) {
            mIsVideo = isVideo;
            mMcfJpegReq = mcfJpegReq;
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("%s(mIsVideo:%s, mMcfJpegReq:%s)", TAG, mIsVideo, mMcfJpegReq);
        }
    }

    /**
     * Sends a preview to the CLI display only for the back camera, skipping data type 1 and
     * non-first burst frames, and only when dual-screen review is enabled. Encoded thumbnail bytes
     * are preferred over the URI; with neither, nothing is sent.
     */
    private synchronized void displayCliPreview(CameraData cameraData) {
        SequenceIdentifier seqId = cameraData.getSequenceId();
        if (SettingsHelper.hasCliDisplay() &&
                SettingsHelper.isCurrentBackCamera() &&
                cameraData.getDataType() != 1 &&
                (seqId.mShotType != ShotType.MULTI || seqId.mShotCount <= 1)) {
            byte[] thumbData = cameraData.getBundle().getByteArray("THUMB_DATA");
            Uri uri = cameraData.getUri();

            if (thumbData == null && uri == null) {
                return;
            }

            if (SettingsHelper.isDualScreenReviewEnabled()) {
                Intent intent = new Intent(
                        "com.motorola.camera2.CLI_CONTENT_ACTION_RECEIVER");
                intent.putExtra("com.motorola.camera2.EXTRA_ACTION", 2);
                intent.putExtra("com.motorola.camera2.EXTRA_CONTENT", 3);
                if (thumbData != null) {
                    intent.putExtra("THUMB_DATA", thumbData);
                } else {
                    intent.putExtra("URI", uri);
                }
                LocalBroadcastManager
                        .getInstance(CameraApp.getInstance())
                        .sendBroadcast(intent);
            }
        }
    }

    /**
     * Switches the target alpha for both textures; the dimmed value also makes the thumbnail
     * unclickable, full alpha makes it clickable again.
     */
    public synchronized void applyAlpha(boolean isAlpha) {
        mThumbMaxAlpha = isAlpha ? SEGMENTATION_MODE_FIRST_THUMB_ALPHA : FIRST_THUMB_ALPHA;

        if (mThumbnailTexture != null) {
            mThumbnailTexture.setAlpha(mThumbMaxAlpha);
        }
        if (mThumbnailTextureAlt != null) {
            mThumbnailTextureAlt.setAlpha(mThumbMaxAlpha);
        }

        setClickable(!isAlpha);
    }
}
