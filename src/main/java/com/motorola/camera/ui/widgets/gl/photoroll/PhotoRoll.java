/*
 * Shows a GL strip of capture thumbnails beside the camera preview, fed by state-machine events,
 * save-service callbacks and post-capture frames. stateChanged reacts to capture, review and
 * photo-roll states: it adds placeholder thumbnails when a capture starts, forwards drag deltas to
 * the two drag behaviors and opens the gallery. onSaveProcessing and onSaveComplete then swap
 * placeholders for real captures through the four-argument addPhoto. Thumbnails live in mPhotos
 * with the newest at index 0 and are placed along one axis by reLayoutPhotos. mCurrentPos, the
 * negated view offset, drives culling in updateDrawList and the view animations. Shared state is
 * guarded by the object's monitor, and texture unloading and post-capture rendering wait for the
 * next onPreDraw.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.SynchronizedBundle;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.MultiShotStateMachine;
import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.CameraPreview;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.DrawOrder;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.McfJpegRequestHolder;
import com.motorola.camera.ui.widgets.gl.PostCapture;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.animations.ViewMatrixAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.BatchDrawTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.ThumbnailTexture;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class PhotoRoll extends iGlComponent implements SaveListener, PhotoRollInterface, PostCapture.PostCaptureListener {
    /**
     * The button setup below uses the same value as a literal, multiplied by the surface density,
     * so the slop scales with screen density.
     */
    public static final float TOUCH_SLOP = 7.0F;
    private static final String TAG = PhotoRoll.class.getSimpleName();
    /**
     * The literal -5.0F used below matches this value. It is the view's z depth while a thumbnail
     * is in focus, and dividing z by -5 turns depth into a preview offset fraction from 0 at the
     * preview to 1 at a thumbnail.
     */
    private static final float EMPTY_GALLERY_Z_POSITION = -5.0F;
    /**
     * getPadding uses the same literal 0.05F, so padding between thumbnails is five percent of the
     * view extent along the roll axis.
     */
    private static final float PADDING = 0.05F;
    /**
     * The layout uses the literal 24 for both button values, multiplied by the surface density, as
     * the inset of the back and exit buttons from the view edges.
     */
    private static final int VERTICAL_BUTTON_POSITION = 24;
    private static final int HORIZONTAL_BUTTON_POSITION = 24;
    /**
     * updateDrawList uses the same literal 3.0F: thumbnails within three view extents of the
     * current scroll distance stay loaded and drawn.
     */
    private static final float VISIBLE_WINDOW_OFFSET = 3.0F;
    /**
     * initCaptureData uses the literal 50 as the queue capacity when the roll is allowed, and 1
     * otherwise.
     */
    private static final int MAX_SECURE_PHOTO_COUNT = 50;
    /**
     * Shared zero vector used only as a read-only reference point for distances and clamp bounds.
     * Mutating it would shift every clamp and closest-photo lookup.
     */
    private static final Vector3F ORIGIN = new Vector3F();
    /**
     * Same value as the 200L duration passed to both slide animations of the delete and snap-back
     * paths.
     */
    private static final long DELETE_ANIMATION_DURATION = 200L;
    /**
     * animateToPhoto clamps the absolute fling velocity into the range 1 to 6 using these bounds
     * as literals.
     */
    private static final float ANIMATE_GALLERY_MIN_VELOCITY = 1.0F;
    private static final float ANIMATE_GALLERY_MAX_VELOCITY = 6.0F;
    /**
     * deletePhoto deletes only when the absolute fling velocity is above this value. Lower values
     * make the thumbnail animate back into place.
     */
    private static final float DRAG_DELETE_THRESHOLD = 3.0F;
    /**
     * Gates onDraw entirely. It changes only through setPhotosVisibility, which also re-lays out
     * the photos when the strip turns visible.
     */
    private boolean mVisible;
    /**
     * Set when the app starts closing and cleared again by initCaptureData. While set,
     * onSaveComplete and handleLastCapture ignore incoming data.
     */
    private boolean mClosing;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private ResourceTexture mBackButton;
    private Vector3F mBackButtonPosition;
    /**
     * Created in initCaptureData. Index 0 holds the newest thumbnail, and each higher index sits
     * farther from the origin once reLayoutPhotos has run.
     */
    private ThumbnailQueue<ThumbnailTexture> mPhotos;
    /**
     * Thumbnails taken out of mPhotos wait here until the next onPreDraw unloads their textures
     * during the draw pass, instead of the callback that removed them doing it.
     */
    private List<ThumbnailTexture> mRemoveList = new ArrayList();
    /**
     * Set at drag start and when the roll opens, and cleared when a view animation ends or a
     * tap-style drag finishes. While set, onRotate only records the rotation for later.
     */
    private boolean mDragging;
    private BatchDraw mBatchDrawer = new BatchDraw();
    /**
     * False while a view animation runs. stateChanged ignores drag events until the animation's
     * end callback sets it back.
     */
    private boolean mAnimationCompleted = true;
    private boolean mFlipReceiverRegistered = false;
    /**
     * Thumbnails drawn one by one before the batch: post-view, secure-lock and placeholder types.
     * updateDrawList takes them out of the batched list.
     */
    private final List<BatchDrawTexture> mNormalDrawList = new ArrayList();
    /**
     * Sequence id of the running multi-shot burst. mMultiShotAdapter raises its shot count for
     * each captured frame, so each frame's placeholder gets its own id.
     */
    @Nullable
    private SequenceIdentifier mMsSeqId;
    private QueryLastCaptureTask mQueryLastCaptureTask = null;
    /**
     * In multi-shot without the roll, only the most recently saved frame is kept here, and it is
     * added when the multi-shot state exits.
     */
    private CameraData mLastMsCameraData;
    private boolean mMsCapturing;
    /**
     * Rotation requested during a drag. applyDeferredRotate replays it once the roll is cleaned up
     * or the secure state is entered.
     */
    private boolean mDeferredRotate;
    private int mDeferredOrientation;
    private ResourceTexture mExitButton;
    private Vector3F mExitButtonPosition;
    /**
     * Set when the user opens a thumbnail that has no camera data yet. The next onSaveComplete for
     * the newest thumbnail starts the gallery task and clears it.
     */
    private boolean mLaunchGalleryOnSave;
    /**
     * Set on entering the print-review state. The next onSaveComplete starts the printer task
     * instead of adding a thumbnail.
     */
    private boolean mLaunchPrinterOnSave;
    /**
     * Written by onPostCaptureAvailable and consumed then cleared by the next onPreDraw. A second
     * post before that draw replaces the first.
     */
    private @Nullable
    PostCaptureData mPostCaptureData;
    /**
     * View offset of the strip: the negated translation of the focused thumbnail, with z at -5
     * when a thumbnail is in focus and at 0 at the live preview.
     */
    private Vector3F mCurrentPos = new Vector3F();
    /**
     * Snapshot of mCurrentPos at drag start. animateToClosestTarget compares it with the end
     * position to get the fling direction.
     */
    private Vector3F mLastPos = new Vector3F();
    /**
     * Scrolls the whole strip along its axis, clamping the offset between the origin and the
     * oldest thumbnail.
     */
    private DragBehavior mDragBehavior = new DragBehavior() {
        // Negated translation of the oldest thumbnail, which is the scroll limit at the far end of
        // the strip.
        private Vector3F mPosN = null;

        public void onDragStart(PointF origin) {
            PhotoRoll.this.mLastPos = new Vector3F(PhotoRoll.this.mCurrentPos);
            synchronized (PhotoRoll.this) {
                // stateChanged forwards drags only when mPhotos is non-empty, so size() - 1 is a
                // valid index. The lock is needed because save callbacks can change mPhotos at the
                // same time.
                this.mPosN = ((ThumbnailTexture) PhotoRoll.this.mPhotos.get(PhotoRoll.this.mPhotos.size() - 1)).getPostTranslation();
            }
            this.mPosN.multiply(-1.0F);
            PhotoRoll.this.mDragging = true;
        }

        public void onDragError() {
            PhotoRoll.this.animateToClosestTarget(0.0F);
        }

        public void onDragEnd(float averageVelocity) {
            PhotoRoll.this.animateToClosestTarget(averageVelocity);
        }

        // The delta's sign per orientation matches how reLayoutPhotos places thumbnails. At 0 they
        // sit at +x, so mPosN.x is negative and x is clamped to [mPosN.x, 0]. For example, mPosN.x
        // -3000, x -500 and delta 100 give -600. At 180 the thumbnails sit at -x, so the bounds
        // swap. At 90 and 270 the same is done on y. Any other orientation leaves the offset
        // unchanged.
        public void onDragApplyValue(float delta) {
            Vector3F limitValue = new Vector3F(PhotoRoll.this.mCurrentPos);
            switch (PhotoRoll.this.mOrientation) {
                case 0:
                    limitValue.add(new Vector3F(-delta, 0.0F, 0.0F));
                    limitValue.set(Math.min(PhotoRoll.ORIGIN.x, Math.max(this.mPosN.x, limitValue.x)), limitValue.y, limitValue.z);
                    break;
                case 90:
                    limitValue.add(new Vector3F(0.0F, delta, 0.0F));
                    limitValue.set(limitValue.x, Math.min(PhotoRoll.ORIGIN.y, Math.max(this.mPosN.y, limitValue.y)), limitValue.z);
                    break;
                case 180:
                    limitValue.add(new Vector3F(-delta, 0.0F, 0.0F));
                    limitValue.set(Math.min(this.mPosN.x, Math.max(PhotoRoll.ORIGIN.x, limitValue.x)), limitValue.y, limitValue.z);
                    break;
                case 270:
                    limitValue.add(new Vector3F(0.0F, delta, 0.0F));
                    limitValue.set(limitValue.x, Math.min(this.mPosN.y, Math.max(PhotoRoll.ORIGIN.y, limitValue.y)), limitValue.z);
            }
            if (Util.VERBOSE) {
                Log.v(TAG, "posN - " + this.mPosN + ", pos0 - " + PhotoRoll.ORIGIN + ", limitValue - " + limitValue);
            }
            PhotoRoll.this.mCurrentPos.set(limitValue);
            // Recomputes which thumbnails are loaded and drawn for the new offset, and moves the
            // view matrix and the buttons with it.
            PhotoRoll.this.updateDrawList();
        }
    };
    /**
     * Drags one thumbnail across the strip axis. It fades as it moves away, and on release
     * deletePhoto either deletes it or slides it back.
     */
    private DragBehavior mDragDelete = new DragBehavior() {
        private ThumbnailTexture mPhoto = null;
        private int mIdx;

        public void onDragStart(PointF origin) {
            // The touch point is mapped to world space and turned into the index of the thumbnail
            // at that scroll distance.
            this.mIdx = PhotoRoll.this.getThumbnailIndexForTouchLocation(origin);
            synchronized (PhotoRoll.this) {
                this.mPhoto = (ThumbnailTexture) PhotoRoll.this.mPhotos.get(this.mIdx);
                if (Util.VERBOSE) {
                    Log.v(TAG, "dragDelete origin: " + origin + " mCurrentPos: " + PhotoRoll.this.mCurrentPos + " idx: " + this.mIdx);
                }
            }
        }

        public void onDragError() {
            // A failed drag is passed on with zero velocity. That is always under the delete
            // threshold, so the thumbnail returns to its place.
            PhotoRoll.this.deletePhoto(this.mIdx, 0.0F);
        }

        public void onDragEnd(float averageVelocity) {
            PhotoRoll.this.deletePhoto(this.mIdx, averageVelocity);
        }

        public void onDragApplyValue(float delta) {
            Vector3F limitValue = this.mPhoto.getPostTranslation();
            // The drag range is half the view extent across the strip axis. For example, at
            // orientation 0 with a height of 1080 the thumbnail can move 540 up or down.
            float maxTranslate = (PhotoRoll.this.mOrientation == 0 || PhotoRoll.this.mOrientation == 180 ? PhotoRoll.this.mViewSize.height : PhotoRoll.this.mViewSize.width) / 2.0F;
            switch (PhotoRoll.this.mOrientation) {
                case 0:
                    limitValue.add(new Vector3F(0.0F, delta, 0.0F));
                    limitValue.set(limitValue.x, Math.min(maxTranslate, Math.max(limitValue.y, -maxTranslate)), limitValue.z);
                    break;
                case 90:
                    limitValue.add(new Vector3F(-delta, 0.0F, 0.0F));
                    limitValue.set(Math.min(maxTranslate, Math.max(limitValue.x, -maxTranslate)), limitValue.y, limitValue.z);
                    break;
                case 180:
                    limitValue.add(new Vector3F(0.0F, delta, 0.0F));
                    limitValue.set(limitValue.x, Math.min(maxTranslate, Math.max(limitValue.y, -maxTranslate)), limitValue.z);
                    break;
                case 270:
                    limitValue.add(new Vector3F(-delta, 0.0F, 0.0F));
                    limitValue.set(Math.min(maxTranslate, Math.max(limitValue.x, -maxTranslate)), limitValue.y, limitValue.z);
            }
            float translation = PhotoRoll.this.mOrientation != 0 && PhotoRoll.this.mOrientation != 180 ? limitValue.x : limitValue.y;
            // Opacity falls linearly with the distance moved. With maxTranslate 540, a translation
            // of 270 gives alpha 0.5, and the clamp at ±540 gives 0.
            float alpha = 1.0F - Math.abs(translation) / Math.abs(maxTranslate);
            this.mPhoto.setPostTranslation(limitValue);
            this.mPhoto.setAlpha(alpha);
        }
    };
    /**
     * Called per captured burst frame. It makes a new id from the current one with the shot count
     * plus one and adds a placeholder for that frame, doing nothing before MS_CAPTURE has set
     * mMsSeqId.
     */
    private final MultiShotStateMachine.MultiShotStateAdapter mMultiShotAdapter = new MultiShotStateMachine.MultiShotStateAdapter() {
        public synchronized void onCaptureCompleted(int captured) {
            if (PhotoRoll.this.mMsSeqId != null) {
                PhotoRoll.this.mMsSeqId = SequenceIdentifier.getNewInstance(PhotoRoll.this.mMsSeqId, PhotoRoll.this.mMsSeqId.mShotCount + 1);
            }
            if (Util.DEBUG) {
                Log.d(PhotoRoll.TAG, "onCaptureCompleted count:" + captured + " " + PhotoRoll.this.mMsSeqId);
            }
            if (PhotoRoll.this.mMsSeqId != null) {
                PhotoRoll.this.addPhoto(ThumbnailType.PLACE_HOLDER, PhotoRoll.this.mMsSeqId);
            }
        }
    };
    /**
     * Registered only while the roll is open. Any ACTION_LID_STATE_CHANGE broadcast opens the
     * gallery for the thumbnail that the point (0,0) maps to.
     */
    protected final BroadcastReceiver mFlipReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PhotoRoll.this.launchGallery(new PointF(0.0F, 0.0F));
        }
    };

    public PhotoRoll(iTextureManager glTextureManager, iRenderer renderer) {
        super(glTextureManager, renderer);
    }

    protected String getTag() {
        return TAG;
    }

    /**
     * The state machine delivers stateChanged only for these keys, so a state must be listed here
     * before stateChanged can react to it.
     */
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return (new StateKeyCollectionBuilder()).add(StateHelper.getAppClosingKeys()).add(StateHelper.getAppInitStateKeys()).add(new StateKey[]{SingleShotStates.SS_MCF_CAPTURE_KEY, SingleShotStates.SS_CAPTURE_KEY, SingleShotStates.SS_REVIEW_RESULT_KEY, SingleShotStates.SS_REVIEW_RESULT_PRINT_KEY, MultiShotStates.MS_CAPTURE_KEY, MultiShotStates.MULTI_SHOT_KEY, PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY, PhotoRollStates.PHOTO_ROLL_CLEANUP_KEY, PhotoRollStates.PHOTO_ROLL_DRAG_KEY, PhotoRollStates.PHOTO_ROLL_EMPTY_KEY, PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_KEY, PhotoRollStates.PHOTO_ROLL_OPENING_KEY, PhotoRollStates.PHOTO_ROLL_SECURE_KEY}).build();
    }

    /**
     * Two independent chains run per event. The first handles init exit, closing exit, bounce-tab
     * exit, the capture-start variant keyed SS_MCF_CAPTURE_KEY and multi-shot exit. The second
     * handles closing entry, drag entry and the remaining state entries. A single event can match
     * one branch in each.
     */
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (Util.DEBUG) {
            Log.d(TAG, "stateChanged " + event);
        }
        if (StateHelper.isExitingAppInit(event)) {
            // Listener registration is posted to mHandler, so it runs after this synchronized call
            // returns rather than inside it. PostCapture is looked up by draw order and cast.
            this.mHandler.post(() -> {
                SaveImageService.addSaveListener(PhotoRoll.this);
                event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MULTISHOT).addStateListener(PhotoRoll.this.mMultiShotAdapter);
                ((PostCapture) PhotoRoll.this.mTextureManager.getComponent(DrawOrder.POST_CAPTURE)).addPostCaptureListener(PhotoRoll.this);
            });
        } else if (StateHelper.isExitingAppClosing(event)) {
            // Once closing finishes, the strip is hidden and both positions reset, so the next
            // open starts at the live preview.
            this.unregisterFlipReceiver();
            this.mClosing = true;
            this.setPhotosVisibility(false);
            this.mCurrentPos = new Vector3F();
            this.mLastPos = new Vector3F();
        } else if (event.isExiting(PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY)) {
            this.setPhotosVisibility(false);
        } else if (event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // The single-shot bundle carries the capture's sequence id under "SEQ_ID". A
            // placeholder is added right away so the post-capture frame has a thumbnail to render
            // into.
            SequenceIdentifier seqId = (SequenceIdentifier) event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).getParcelable("SEQ_ID");
            if (Util.DEBUG) {
                Log.d(TAG, "MCF_CAPTURE " + seqId);
            }
            if (seqId != null) {
                this.addPhoto(ThumbnailType.PLACE_HOLDER, seqId);
            }
        } else if (event.isExiting(MultiShotStates.MULTI_SHOT_KEY)) {
            // The held frame is added only now, so a non-roll multi-shot shows just the last saved
            // frame instead of one thumbnail per frame.
            this.mMsCapturing = false;
            if (this.mLastMsCameraData != null) {
                this.addPhoto(this.mLastMsCameraData);
                this.mLastMsCameraData = null;
            }
        }
        // Entering app closing cancels every tracked animation slot, the pending last-capture
        // query and all thumbnail tasks, then removes the listeners added at init through the
        // handler.
        if (StateHelper.isEnteringAppClosing(event)) {
            this.mClosing = true;
            for (ANIMATION animation : PhotoRoll.ANIMATION.values()) {
                this.mAnimationTracker.cancelAnimation(animation.ordinal());
            }

            if (this.mQueryLastCaptureTask != null) {
                this.mQueryLastCaptureTask.cancel(false);
            }

            ThumbnailManager.getInstance().cancelThumbnailTasks();
            this.mHandler.post(() -> {
                SaveImageService.removeSaveListener(PhotoRoll.this);
                event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MULTISHOT).removeStateListener(PhotoRoll.this.mMultiShotAdapter);
                ((PostCapture) PhotoRoll.this.mTextureManager.getComponent(DrawOrder.POST_CAPTURE)).removePostCaptureListener(PhotoRoll.this);
            });
        } else if (!event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) && !event.isReentering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)) {
            // Reached for every event except drag entry and re-entry. Drag events go to the branch
            // at the end of the method.
            if (event.isEntering(PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_KEY)) {
                Bundle bundle = event.getContext().getBundle(FsmContext.BundleType.PHOTO_ROLL);
                // launchGallery returns false only when the chosen thumbnail is of EMPTY type. In
                // that case OPEN_EMPTY is sent so the state machine can move to the empty state.
                if (!this.launchGallery(bundle != null ? (PointF) bundle.get("LOCATION") : null)) {
                    this.mHandler.post(() -> this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.OPEN_EMPTY)));
                }
            } else if (!event.isEntering(PhotoRollStates.PHOTO_ROLL_EMPTY_KEY)) {
                // Cleanup gives the full view back to the preview. It zeroes the offset and
                // preview shift, restores orthographic projection, hides the buttons and replays
                // any rotation deferred during the drag.
                if (event.isEntering(PhotoRollStates.PHOTO_ROLL_CLEANUP_KEY)) {
                    this.unregisterFlipReceiver();
                    CameraPreview cameraPreview = (CameraPreview) this.mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW);
                    cameraPreview.setCameraView(true, true);
                    cameraPreview.setOffsetForPhotoRoll(this.mOrientation, 0.0F);
                    this.setPhotosVisibility(false);
                    this.mCurrentPos = new Vector3F();
                    this.mTextureManager.setViewMatrixOffsetFromOrigin(this.mCurrentPos);
                    this.mTextureManager.setProjection(iTextureManager.Projection.ORTHO);
                    if (this.mBackButton != null && this.mExitButton != null) {
                        this.mExitButton.setVisibility(false);
                        this.mBackButton.setVisibility(false);
                    }

                    this.applyDeferredRotate();
                } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY)) {
                    // The bounce tab shows the strip, and exiting the same state above hides it
                    // again.
                    this.setPhotosVisibility(true);
                } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_SECURE_KEY)) {
                    // Entering the secure state applies any deferred rotation before showing the
                    // back and exit buttons, so they appear already rotated.
                    this.applyDeferredRotate();
                    if (this.mBackButton != null && this.mExitButton != null) {
                        this.mExitButton.setVisibility(true);
                        this.mBackButton.setVisibility(true);
                    }
                } else {
                    SequenceIdentifier seqId;
                    if (event.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
                        this.mMsCapturing = true;
                    } else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY)) {
                        // A placeholder added at capture start is later replaced by addPhoto when
                        // the saved data with the same sequence id arrives.
                        seqId = (SequenceIdentifier) event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).getParcelable("SEQ_ID");
                        if (Util.DEBUG) {
                            Log.d(TAG, "SS_CAPTURE" + seqId);
                        }
                        if (seqId != null) {
                            this.addPhoto(ThumbnailType.PLACE_HOLDER, seqId);
                        }
                    } else if (event.isEntering(MultiShotStates.MS_CAPTURE_KEY)) {
                        // Only the burst's starting id is stored here. Placeholders are added per
                        // frame by mMultiShotAdapter.
                        this.mMsSeqId = (SequenceIdentifier) event.getContext().getBundle(FsmContext.BundleType.MULTI_SHOT).getParcelable("SEQ_ID");
                        if (Util.DEBUG) {
                            Log.d(TAG, "MS_CAPTURE " + this.mMsSeqId);
                        }
                    } else if (event.isEntering(SingleShotStates.SS_REVIEW_RESULT_PRINT_KEY)) {
                        this.mLaunchPrinterOnSave = true;
                    } else if (event.isEntering(SingleShotStates.SS_REVIEW_RESULT_KEY)) {
                        // A rejected review removes the newest thumbnail, which is the capture
                        // being reviewed.
                        boolean selected = event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).getBoolean("REVIEW_ACCEPT");
                        if (!selected) {
                            this.removeLastCapture();
                        }
                    } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
                        // Opening marks the strip as dragging so rotations wait until cleanup. It
                        // then slides to the newest thumbnail at the maximum velocity of 6.
                        this.registerFlipReceiver();
                        this.mDragging = true;
                        this.setPhotosVisibility(true);
                        this.animateToPhoto(0, 6.0F);
                    }
                }
            }
        } else if (this.mAnimationCompleted) {
            if (this.mPhotos == null || this.mPhotos.isEmpty()) {
                return;
            }

            this.setPhotosVisibility(true);
            Bundle bundle = event.getContext().getBundle(FsmContext.BundleType.PHOTO_ROLL);
            // The bundle supplies the touch origin, the delta along the drag axis and an enable
            // flag, which the DragBehavior base uses to drive the callbacks above.
            this.mDragBehavior.drag((PointF) bundle.getParcelable("ORIGIN"), bundle.getFloat("DELTA_VALUE"), bundle.getBoolean("ENABLE"), this);
        }
    }

    /**
     * Resets the offset and builds a new queue. In roll mode a SECURE_LOCK thumbnail is posted to
     * run after this method returns, followed by a rotation pass. Otherwise the newest stored
     * capture is queried in the background.
     */
    protected synchronized boolean loadTextures() {
        this.mCurrentPos = new Vector3F();
        this.initCaptureData();
        if (this.isPhotoRollAllowed()) {
            this.mHandler.post(() -> {
                this.addPhoto(ThumbnailType.SECURE_LOCK);
                this.onRotate(this.mOrientation);
            });
        } else {
            this.getLastCapture();
        }

        // The back and exit buttons exist only when isCliDisplay is true. Every other method
        // checks both for null before using them.
        if (this.mRenderer.isCliDisplay()) {
            this.mBackButton = new ResourceTexture(this.mRenderer, 54) {
                protected void onSingleTap(PointF origin, long downTime, long eventTime) {
                    // The back button turns a tap into a BACK_KEY trigger, and the exit button
                    // posts MOVE_CAMERA_TO_BACK through Notifier.
                    PhotoRoll.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
                }
            };
            this.mBackButton.loadTexture();
            this.mBackButton.setVisibility(false);
            this.mBackButton.setClickable(true);
            this.mBackButton.setTouchSlop(this.mRenderer.getSurfaceDensity() * 7.0F);
            this.mBackButton.setDisplayOrientation(this.mOrientation);
            this.mExitButton = new ResourceTexture(this.mRenderer, 14) {
                protected void onSingleTap(PointF origin, long downTime, long eventTime) {
                    Notifier.getInstance().postNotify(Notifier.TYPE.MOVE_CAMERA_TO_BACK, null);
                }
            };
            this.mExitButton.loadTexture();
            this.mExitButton.setVisibility(false);
            this.mExitButton.setClickable(true);
            this.mExitButton.setTouchSlop(this.mRenderer.getSurfaceDensity() * 7.0F);
            this.mExitButton.setDisplayOrientation(this.mOrientation);
        }

        return true;
    }

    /**
     * Removing all handler callbacks first drops queued addPhoto, relayout and dispatch posts so
     * they cannot run after the thumbnails are unloaded.
     */
    protected synchronized void unloadTextures() {
        if (this.isTexInitialized()) {
            this.mHandler.removeCallbacksAndMessages((Object) null);
            for (ThumbnailTexture t : this.mPhotos.getList()) {
                t.unloadTexture();
            }

            this.mPhotos.clear();
            this.mRemoveList.clear();
            this.mNormalDrawList.clear();
            this.mBatchDrawer.clearDrawList();
            if (this.mBackButton != null && this.mExitButton != null) {
                this.mExitButton.unloadTexture();
                this.mBackButton.unloadTexture();
            }
        }
    }

    /**
     * Runs each frame before drawing. It renders any pending post-capture frame into the matching
     * thumbnail's FBO, unloads removed thumbnails, prepares the buttons and advances the tracked
     * animations.
     */
    public synchronized boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] hudMatrix) {
        if (this.mPostCaptureData != null) {
            ThumbnailTexture thumb = null;
            McfJpegRequestHolder mcfJpegReq = this.mPostCaptureData.mMcfJpegReq;
            // A request with a sequence id targets the thumbnail with that id. Otherwise the first
            // placeholder counting from the newest is used.
            if (mcfJpegReq != null && mcfJpegReq.mSeqId != null) {
                thumb = this.getThumbnailFor(mcfJpegReq.mSeqId);
            } else {
                thumb = this.getPlaceHolderThumbnail();
            }

            if (thumb != null) {
                PostCapture pCapture = (PostCapture) this.mTextureManager.getComponent(DrawOrder.POST_CAPTURE);
                Texture postCaptureTexture = pCapture.getPostCaptureTexture(this);
                PostCapture.renderToFbo(this.mTextureManager, thumb.getFbo(), mcfJpegReq, postCaptureTexture);
                thumb.setCapturedFbo(this.mPostCaptureData.mIsVideo);
            } else {
                Log.e(TAG, "Thumbnail not found for post capture; mcfJpegReq:" + mcfJpegReq);
            }

            // Cleared even when no thumbnail matched, so a post-capture frame is used at most
            // once.
            this.mPostCaptureData = null;
        }

        if (!this.mRemoveList.isEmpty()) {
            for (ThumbnailTexture tt : this.mRemoveList) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "Deleting thumbnail: " + tt);
                }

                tt.unloadTexture();
            }

            this.mRemoveList.clear();
        }

        if (this.mBackButton != null && this.mExitButton != null) {
            this.mExitButton.onPreDraw(viewMatrix, hudMatrix);
            this.mBackButton.onPreDraw(viewMatrix, hudMatrix);
        }

        this.mAnimationTracker.animationUpdate(viewMatrix);
        return true;
    }

    /**
     * The buttons follow the view offset, so a copy of the event is shifted by mCurrentPos before
     * hit-testing. Exit is tested first, and back only when exit did not handle it. The copy is
     * recycled before the base class sees the original event.
     */
    public boolean onUiEvent(MotionEvent event) {
        boolean handled = false;
        if (this.mBackButton != null && this.mExitButton != null) {
            MotionEvent worldEvent = MotionEvent.obtain(event);
            worldEvent.setLocation(event.getX() - this.mCurrentPos.x, event.getY() - this.mCurrentPos.y);
            handled = this.mExitButton.onUiEvent(worldEvent) || this.mBackButton.onUiEvent(worldEvent);
            worldEvent.recycle();
        }

        return handled || super.onUiEvent(event);
    }

    /**
     * Individually drawn thumbnails go first, then the batch, then the buttons with the HUD
     * matrix, so the buttons end up on top.
     */
    public synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] hudMatrix) {
        if (this.mVisible) {
            for (BatchDrawTexture t : this.mNormalDrawList) {
                t.draw(viewMatrix, projectionMatrix);
            }

            this.mBatchDrawer.batchDraw(viewMatrix, projectionMatrix);
            if (this.mBackButton != null && this.mExitButton != null) {
                this.mExitButton.draw(viewMatrix, hudMatrix);
                this.mBackButton.draw(viewMatrix, hudMatrix);
            }

        }
    }

    /**
     * Each thumbnail gets its own PreviewSize copy of the new size before the positions are
     * recomputed from it.
     */
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize oldViewSize) {
        PreviewSize vSize = new PreviewSize(viewSize.width, viewSize.height);
        for (ThumbnailTexture t : this.mPhotos.getList()) {
            t.setViewSize(vSize);
        }

        this.reLayoutPhotos();
    }

    /**
     * Not synchronized. It only swaps the reference that onPreDraw reads, and the render happens
     * there.
     */
    public void onPostCaptureAvailable(boolean isVideo, McfJpegRequestHolder mcfJpegReq) {
        if (Util.DEBUG) {
            Log.d(TAG, "onPostCaptureAvailable " + mcfJpegReq);
        }

        this.mPostCaptureData = new PostCaptureData(isVideo, mcfJpegReq);
    }

    public void onSaveError(CameraData cameraData) {
    }

    /**
     * Ignored while closing, before textures load, or before the queue has its first entry. The
     * branch order matters: a held multi-shot frame comes first, then a pending gallery launch,
     * then a pending print. Only otherwise is the thumbnail added.
     */
    public synchronized void onSaveComplete(CameraData cameraData) {
        if (!this.mClosing && this.isTexInitialized() && !this.mPhotos.isEmpty()) {
            if (cameraData != null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "onSaveComplete begin " + cameraData);
                }

                if (this.mMsCapturing && !this.isPhotoRollAllowed()) {
                    this.mLastMsCameraData = cameraData;
                } else if (this.mLaunchGalleryOnSave) {
                    // The gallery opens only when the saved data matches the newest thumbnail's
                    // sequence id. For other saves this returns and the flag stays set for a later
                    // save.
                    SequenceIdentifier seqId = cameraData.getSequenceId();
                    ThumbnailTexture first = null;
                    if (this.mPhotos.size() > 0) {
                        first = (ThumbnailTexture) this.mPhotos.get(0);
                    }

                    if (first != null && !Objects.equals(first.getSeqId(), seqId)) {
                        return;
                    }
                    (new LaunchGalleryTask(cameraData, this.mRenderer)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                    this.mLaunchGalleryOnSave = false;
                } else if (this.mLaunchPrinterOnSave) {
                    (new LaunchPrinterTask(cameraData, this.mRenderer)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                    // The print flag is single-use, so a later save goes back to adding
                    // thumbnails.
                    this.mLaunchPrinterOnSave = false;
                } else {
                    this.addPhoto(cameraData);
                }

                if (Util.DEBUG) {
                    Log.d(TAG, "onSaveComplete:" + cameraData.getId() + " image list size: " + this.mPhotos.size());
                }

            }
        }
    }

    /**
     * Adds the thumbnail as soon as processing starts. A later onSaveComplete with the same
     * sequence id replaces it through addPhoto.
     */
    public void onSaveProcessing(CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSaveProcessing " + cameraData);
        }

        this.addPhoto(cameraData);
    }

    /**
     * While a drag is running, the rotation is only recorded. Otherwise every thumbnail and button
     * is re-rotated and re-laid out, and the offset is moved to the same thumbnail's new position.
     * For example, if index 2 was focused and now sits at (0, 3000, 0), mCurrentPos becomes (0,
     * -3000, -5).
     */
    public synchronized void onRotate(int displayOrientation) {
        if (this.isTexInitialized() && this.mDragging) {
            if (Util.DEBUG) {
                Log.d(TAG, "Defer onRotate:" + displayOrientation);
            }

            this.mDeferredRotate = true;
            this.mDeferredOrientation = displayOrientation;
        } else {
            this.mDeferredRotate = false;
            super.onRotate(displayOrientation);
            if (this.isTexInitialized() && this.mViewSize != null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "onRotate:" + displayOrientation);
                }

                // The focused index is taken before relayout because relayout moves every
                // thumbnail and the old offset would no longer match any of them.
                int idx = this.getClosestPhotoTo(this.mCurrentPos);
                for (ThumbnailTexture t : this.mPhotos.getList()) {
                    t.setDisplayOrientation(displayOrientation);
                    t.setPreRotation((float) displayOrientation, 0.0F, 0.0F, 1.0F);
                    t.setPhotoScale(false);
                }

                if (this.mBackButton != null && this.mExitButton != null) {
                    this.mBackButton.setDisplayOrientation(displayOrientation);
                    // In right-to-left layouts the back button is turned a further 180 degrees to
                    // match its mirrored edge position.
                    if (CameraApp.getInstance().isRtlLayout()) {
                        this.mBackButton.setPreRotation((float) (displayOrientation - 180), 0.0F, 0.0F, 1.0F);
                    } else {
                        this.mBackButton.setPreRotation((float) displayOrientation, 0.0F, 0.0F, 1.0F);
                    }

                    this.mExitButton.setDisplayOrientation(displayOrientation);
                    this.mExitButton.setPreRotation((float) displayOrientation, 0.0F, 0.0F, 1.0F);
                }

                this.reLayoutPhotos();
                this.mCurrentPos = idx == -1 ? new Vector3F() : ((ThumbnailTexture) this.mPhotos.get(idx)).getPostTranslation();
                this.mCurrentPos.multiply(-1.0F);
                if (idx > -1) {
                    this.mCurrentPos.set(this.mCurrentPos.x, this.mCurrentPos.y, -5.0F);
                }

                if (this.mVisible) {
                    this.updateDrawList();
                }

                this.mRenderer.requestRenderSurface();
            }
        }
    }

    /**
     * Posts the relayout so it runs later on the handler's thread rather than in the caller's
     * stack.
     */
    public void requestRelayout() {
        PhotoRoll roll = this;
        this.mHandler.post(() -> {
            roll.reLayoutPhotos();
        });
    }

    /**
     * With a touch origin the thumbnail under the touch is used. Otherwise the closest thumbnail
     * to the offset is used, falling back to the newest when the offset is at the origin. Returns
     * false only for an EMPTY thumbnail without data. A placeholder without data defers the launch
     * until its save completes.
     */
    private boolean launchGallery(PointF origin) {
        synchronized (this) {
            ThumbnailTexture currentPhoto;
            synchronized (this) {
                if (origin != null) {
                    int idx = this.getThumbnailIndexForTouchLocation(origin);
                    currentPhoto = (ThumbnailTexture) this.mPhotos.get(idx);
                } else {
                    int closestPhotoTo = this.getClosestPhotoTo(this.mCurrentPos);
                    // -1 means the view sits at the live preview, so index 0, the newest
                    // thumbnail, is used as long as the queue has one.
                    int currentPhotoAt = -1 == closestPhotoTo && !this.mPhotos.isEmpty() ? 0 : closestPhotoTo;
                    currentPhoto = (ThumbnailTexture) this.mPhotos.get(currentPhotoAt);
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "launchGallery on current photo: " + currentPhoto);
            }

            // SECURE_LOCK thumbnails go straight to the launch task even without camera data.
            // Other data-less thumbnails either report empty or wait for the save.
            if (currentPhoto.getCameraData() == null && currentPhoto.getThumbnailType() != ThumbnailType.SECURE_LOCK) {
                if (currentPhoto.getThumbnailType() == ThumbnailType.EMPTY) {
                    return false;
                }

                if (Util.DEBUG) {
                    Log.d(TAG, "Unable to launch gallery yet without camera data!");
                }

                this.mLaunchGalleryOnSave = true;
            } else {
                (new LaunchGalleryTask(currentPhoto.getCameraData(), this.mRenderer)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }

            return true;
        }
    }

    /**
     * The task is created on the handler's thread and runs on the serial executor. Its result
     * comes back through handleLastCapture, and closing can cancel it through
     * mQueryLastCaptureTask.
     */
    private void getLastCapture() {
        this.mHandler.post(() -> {
            this.mQueryLastCaptureTask = new QueryLastCaptureTaskExt(this);
            this.mQueryLastCaptureTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{null});
        });
    }

    /**
     * A null result means no stored capture, so an EMPTY thumbnail is shown instead. Results
     * arriving after closing or unloading are dropped.
     */
    private synchronized void handleLastCapture(CameraData cameraData) {
        if (!this.mClosing && this.isTexInitialized()) {
            if (cameraData != null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "handleLastCapture: " + cameraData.getFileName());
                }

                this.addPhoto(cameraData);
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "handleLastCapture: Empty");
                }

                this.addPhoto(ThumbnailType.EMPTY);
            }

            this.reLayoutPhotos();
        }
    }

    /**
     * Places thumbnails along the roll axis starting half a view plus padding from the origin.
     * Each is centred half its length further on, with padding between. For example, at
     * orientation 0 with width 1080 the padding is 54. Outside roll mode each slot is a full 1080,
     * so the first centre is at 1134 and the second at 2268. 180 and 270 mirror this onto the
     * negative axis.
     */
    private synchronized void reLayoutPhotos() {
        if (this.isTexInitialized()) {
            if (Util.DEBUG) {
                Log.d(TAG, "reLayoutPhotos->orientation:" + this.mOrientation);
            }

            float padding = this.getPadding();
            float offset = (this.mOrientation == 0 || this.mOrientation == 180 ? this.mViewSize.width : this.mViewSize.height) / 2.0F + padding;
            float maxWidth = 0.0F;
            float maxHeight = 0.0F;
            float minWidth = 0.0F;

            for (ThumbnailTexture t : this.mPhotos.getList()) {
                if (minWidth == 0.0F) {
                    minWidth = t.getScaledWidth();
                }

                if (maxWidth < t.getImageSize().x) {
                    maxWidth = t.getImageSize().x;
                }

                if (maxHeight < t.getImageSize().y) {
                    maxHeight = t.getImageSize().y;
                }

                float dragLength;
                // In roll mode thumbnails are packed by their scaled width. Otherwise each one
                // takes a full view extent, so only one shows at a time.
                if (this.isPhotoRollAllowed()) {
                    dragLength = t.getScaledWidth();
                } else {
                    dragLength = (float) (this.mOrientation == 0 || this.mOrientation == 180 ? this.mViewSize.width : this.mViewSize.height);
                }

                if (Util.VERBOSE) {
                    Log.v(TAG, "reLayoutPhotos->width:" + dragLength);
                }

                float halfLength = dragLength / 2.0F;
                offset = offset + halfLength;
                switch (this.mOrientation) {
                    case 0:
                        t.setPostTranslation(offset, 0.0F, 0.0F);
                        break;
                    case 90:
                        t.setPostTranslation(0.0F, offset, 0.0F);
                        break;
                    case 180:
                        t.setPostTranslation(-offset, 0.0F, 0.0F);
                        break;
                    case 270:
                        t.setPostTranslation(0.0F, -offset, 0.0F);
                }
                offset = offset + (halfLength + padding);
            }

            if (this.mBackButton != null && this.mExitButton != null) {
                // edgeOffset is the distance from the centre to the inset along the roll axis, and
                // transformed is the same across it. For example, a width of 1080 at density 3
                // gives 540 - 72 = 468. The per-orientation swaps keep exit and back in the same
                // screen corners.
                float edgeOffset = this.mOrientation != 0 && this.mOrientation != 180 ? (float) this.mViewSize.height / 2.0F - 24.0F * this.mRenderer.getSurfaceDensity() : (float) this.mViewSize.width / 2.0F - 24.0F * this.mRenderer.getSurfaceDensity();
                float transformed = this.mOrientation != 0 && this.mOrientation != 180 ? (float) this.mViewSize.width / 2.0F - 24.0F * this.mRenderer.getSurfaceDensity() : (float) this.mViewSize.height / 2.0F - 24.0F * this.mRenderer.getSurfaceDensity();
                // Right-to-left layouts flip the edge offset, which swaps the two buttons' sides.
                if (CameraApp.getInstance().isRtlLayout()) {
                    edgeOffset = -edgeOffset;
                }

                switch (this.mOrientation) {
                    case 0:
                        this.mExitButtonPosition = new Vector3F(-edgeOffset, transformed, 0.0F);
                        this.mBackButtonPosition = new Vector3F(edgeOffset, transformed, 0.0F);
                        break;
                    case 90:
                        this.mExitButtonPosition = new Vector3F(-transformed, edgeOffset, 0.0F);
                        this.mBackButtonPosition = new Vector3F(-transformed, -edgeOffset, 0.0F);
                        break;
                    case 180:
                        this.mExitButtonPosition = new Vector3F(edgeOffset, -transformed, 0.0F);
                        this.mBackButtonPosition = new Vector3F(-edgeOffset, -transformed, 0.0F);
                        break;
                    case 270:
                        this.mExitButtonPosition = new Vector3F(transformed, -edgeOffset, 0.0F);
                        this.mBackButtonPosition = new Vector3F(transformed, edgeOffset, 0.0F);
                }
            }

        }
    }

    /**
     * Clears the closing flag so callbacks are accepted again. In roll mode the queue holds 50
     * thumbnails, otherwise only one, and the same flag is passed as the queue's second argument.
     */
    private synchronized void initCaptureData() {
        if (Util.DEBUG) {
            Log.d(TAG, "isPhotoRollAllowed: " + this.isPhotoRollAllowed());
        }

        this.mClosing = false;
        this.mPhotos = new ThumbnailQueue(this.isPhotoRollAllowed() ? 50 : 1, this.isPhotoRollAllowed());
    }

    /**
     * A fresh single-shot id with sequence 0 and no data. This is used for SECURE_LOCK and EMPTY
     * entries.
     */
    private void addPhoto(ThumbnailType type) {
        this.addPhoto(type, SequenceIdentifier.getNewInstance(0, ShotType.SINGLE), (CameraData) null);
    }

    /**
     * Real captures start loading their thumbnail image at once, except during a multi-shot
     * capture. A null return means a newer capture is already shown.
     */
    private void addPhoto(CameraData cameraData) {
        ThumbnailTexture t = this.addPhoto(ThumbnailType.PLACE_HOLDER, SequenceIdentifier.getNewInstance(0, ShotType.SINGLE), cameraData);
        if (t != null && !this.mMsCapturing) {
            t.loadThumbnail();
        }

    }

    /**
     * Placeholders requested before textures are initialized are dropped, since mPhotos may not
     * exist yet.
     */
    private ThumbnailTexture addPhoto(ThumbnailType type, @NonNull SequenceIdentifier seqId) {
        return this.isTexInitialized() ? this.addPhoto(type, seqId, (CameraData) null) : null;
    }

    /**
     * The capture's own sequence id overrides the one passed in. A thumbnail with the same id is
     * replaced. For parts flagged "MCF" or with a processing URI, the single-shot entry with the
     * same sequence number is replaced too. The new thumbnail goes to index 0, and anything the
     * queue pushes out is scheduled for unloading.
     */
    private synchronized ThumbnailTexture addPhoto(ThumbnailType type, @NonNull SequenceIdentifier seqId, CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "addPhoto type:" + type + " data:" + cameraData);
        }

        boolean bestShot = false;
        boolean multiShotPart = false;
        if (cameraData != null) {
            SequenceIdentifier tempSeqId = cameraData.getSequenceId();
            if (tempSeqId != null) {
                seqId = tempSeqId;
            }

            SynchronizedBundle sBundle = cameraData.getBundle();
            bestShot = sBundle.getBoolean("BEST_SHOT");
            multiShotPart = sBundle.getBoolean("MCF") || cameraData.isProcessingUri();
        }

        ThumbnailTexture first = this.mPhotos.isEmpty() ? null : (ThumbnailTexture) this.mPhotos.get(0);
        // Only stored data with data type 0 that is older than the newest thumbnail is rejected.
        // For example, a newest sequence of 12 and incoming data with sequence 10 and type 0 give
        // null. Placeholders, other data types and an empty queue are always added.
        if (first == null || first.getSeqId().mSeqId <= seqId.mSeqId || cameraData == null || cameraData.getDataType() != 0) {
            ThumbnailTexture removedPhoto = this.mPhotos.removeSeqId(seqId);
            if (removedPhoto != null) {
                this.mRemoveList.add(removedPhoto);
            }

            if (multiShotPart) {
                SequenceIdentifier singleSeqId = SequenceIdentifier.getNewInstance(seqId.mSeqId, ShotType.SINGLE);
                removedPhoto = this.mPhotos.removeSeqId(singleSeqId);
                if (removedPhoto != null) {
                    this.mRemoveList.add(removedPhoto);
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "addPhoto create " + seqId + " bestShot:" + bestShot);
            }

            ThumbnailTexture t = new ThumbnailTexture(this.mRenderer, seqId, type, this);
            // Before the first surface change mViewSize can be null, so a default-constructed size
            // is used.
            if (this.mViewSize == null) {
                this.mViewSize = new PreviewSize();
            }

            t.setViewSize(new PreviewSize(this.mViewSize.width, this.mViewSize.height));
            if (cameraData != null) {
                t.setCameraData(cameraData);
            }

            t.setDisplayOrientation(this.mOrientation);
            t.setPreRotation((float) this.mOrientation, 0.0F, 0.0F, 1.0F);
            t.setPhotoScale(false);
            // A non-null return from add is treated as a thumbnail pushed out by the capacity
            // limit. With capacity 1, each add evicts the previous thumbnail.
            removedPhoto = (ThumbnailTexture) this.mPhotos.add(0, t);
            if (removedPhoto != null) {
                this.mRemoveList.add(removedPhoto);
            }

            this.reLayoutPhotos();
            this.updateDrawList();
            return t;
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Newer capture available, skipping..." + first.getSeqId().mSeqId + " : " + seqId.mSeqId);
            }

            return null;
        }
    }

    /**
     * Relayout runs only on a hidden-to-visible change, so positions are current before the first
     * draw. Setting the same value twice does nothing.
     */
    private synchronized void setPhotosVisibility(boolean visible) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setPhotosVisibility: " + visible);
        }

        if (this.mVisible != visible) {
            if (visible) {
                this.reLayoutPhotos();
            }

            this.mVisible = visible;
        }

    }

    /**
     * True on a secure lock screen or when isCliDisplay is true. This switches the layout, queue
     * size, projections and finish events between roll mode and single-page mode.
     */
    private boolean isPhotoRollAllowed() {
        return CameraApp.getInstance().isSecure() || this.mRenderer.isCliDisplay();
    }

    /**
     * Five percent of the view extent along the roll axis. At 90 and 270 it is divided by
     * mViewSize.getAspectRatio(). For example, at orientation 0 with width 1080 the padding is 54.
     */
    private float getPadding() {
        float aspectRatio = this.mViewSize.getAspectRatio();
        float viewSize = (float) (this.mOrientation == 0 || this.mOrientation == 180 ? this.mViewSize.width : this.mViewSize.height);
        return 0.05F * viewSize * (this.mOrientation == 0 || this.mOrientation == 180 ? 1.0F : 1.0F / aspectRatio);
    }

    /**
     * Works out the drag direction since drag start. Because onDragApplyValue changes only the
     * roll axis, the normalized vector is a unit vector along it, so the target becomes the
     * neighbour one thumbnail ahead or back. The target is clamped to -1 (the preview) through
     * size-1, then animated to. A zero squared length is treated as no movement since drag start,
     * and is handled below.
     */
    private void animateToClosestTarget(float averageVelocity) {
        synchronized (this) {
            Vector3F vector = new Vector3F(this.mCurrentPos);
            vector.subtract(this.mLastPos);
            vector.normalize();
            vector.multiply(-1.0F);
            if (vector.length2() != 0.0F) {
                int posStart = this.getClosestPhotoTo(this.mLastPos);
                float gestureSpeed = 0.0F;
                switch (this.mOrientation) {
                    case 0:
                        gestureSpeed = vector.x;
                        break;
                    case 90:
                        gestureSpeed = vector.y;
                        break;
                    case 180:
                        gestureSpeed = vector.x;
                        break;
                    case 270:
                        gestureSpeed = vector.y;
                }

                // At 180 and 270 the thumbnails lie on the negative axis, so the sign is flipped
                // to keep higher indexes meaning older thumbnails.
                gestureSpeed *= this.mOrientation == 180 || this.mOrientation == 270 ? -1.0F : 1.0F;
                int posEnd = (int) gestureSpeed + posStart;
                posEnd = Math.min(this.mPhotos.size() - 1, Math.max(-1, posEnd));
                Vector3F posStartVector = posStart == -1 ? new Vector3F() : ((ThumbnailTexture) this.mPhotos.get(posStart)).getPostTranslation();
                Vector3F posEndVector = posEnd == -1 ? new Vector3F() : ((ThumbnailTexture) this.mPhotos.get(posEnd)).getPostTranslation();
                Vector3F mCurrentPos2D = new Vector3F(this.mCurrentPos);
                mCurrentPos2D.multiply(-1.0F);
                mCurrentPos2D.set(mCurrentPos2D.x, mCurrentPos2D.y, 0.0F);
                float distanceTraveled = posStartVector.distance(mCurrentPos2D);
                float distanceTarget = posStartVector.distance(posEndVector);
                // A drag shorter than a quarter of the gap snaps back. For example, with
                // neighbours 1134 apart, moving 200 (under 283.5) keeps the start thumbnail.
                if (distanceTarget != 0.0F && distanceTraveled < distanceTarget / 4.0F) {
                    posEndVector = posStartVector;
                    posEnd = posStart;
                }

                if (Util.VERBOSE) {
                    Log.v(TAG, "animateToClosestTarget\n    mLastPos: " + this.mLastPos + " mCurrentPos: " + this.mCurrentPos + " vector normalized: " + vector + "\n    posStart: " + posStart + " posEnd: " + posEnd + " photos.size: " + this.mPhotos.size() + "\n    start pos: " + posStartVector + " target: " + posEndVector + "\n    distanceTraveled: " + distanceTraveled + " distanceTarget: " + distanceTarget + "\n    chosen target: " + posEndVector + " posEnd: " + posEnd + "\n    averageVelocity: " + averageVelocity);
                }

                this.animateToPhoto(posEndVector, posEnd, averageVelocity);
            } else {
                Trigger.Event event = this.mLastPos.distance(new Vector3F()) == 0.0F ? Trigger.Event.DRAG_FAILED : (this.mRenderer.isCliDisplay() ? Trigger.Event.OPEN_PHOTO_ROLL : Trigger.Event.OPEN_PHOTO);
                Bundle bundle = new Bundle(1);
                ThumbnailTexture t = null;
                synchronized (this) {
                    int idx = this.getClosestPhotoTo(this.mCurrentPos);
                    if (idx >= 0) {
                        t = (ThumbnailTexture) this.mPhotos.get(idx);
                    }
                }

                if (t != null && t.getCameraData() != null) {
                    bundle.putBoolean("PROCESSING_URI", t.getCameraData().isProcessingUri());
                }

                Trigger.Event finalEvent = event;
                this.mHandler.post(() -> {
                    this.mRenderer.dispatchEvent(new Trigger(finalEvent, bundle));
                });
                this.mDragging = false;
            }

        }
    }

    /**
     * Looks up the thumbnail's laid-out translation and animates the view there. idx must be a
     * valid index in mPhotos.
     */
    private synchronized void animateToPhoto(int idx, float averageVelocity) {
        Vector3F pos = ((ThumbnailTexture) this.mPhotos.get(idx)).getPostTranslation();
        this.animateToPhoto(pos, idx, averageVelocity);
    }

    /**
     * Turns a thumbnail translation into a view offset and sets the finish event. In roll mode or
     * an empty gallery it switches to perspective and goes to depth -5 for a photo. The velocity
     * is rescaled by the 3D to 2D distance ratio. When only depth changes, vRatio stays 6, so
     * moving z from 0 to -5 gives a velocity of 30.
     */
    private synchronized void animateToPhoto(Vector3F pos, int idx, float averageVelocity) {
        pos.multiply(-1.0F);
        Trigger.Event finishEvent = this.isPhotoRollAllowed() ? (idx == -1 ? Trigger.Event.DRAG_FAILED : Trigger.Event.OPEN_PHOTO_ROLL) : (idx == -1 ? Trigger.Event.DRAG_FAILED : Trigger.Event.OPEN_PHOTO);
        averageVelocity = Math.abs(averageVelocity);
        // Clamps the magnitude to [1, 6]. A tap with velocity 0 therefore still animates at 1.
        averageVelocity = Math.max(1.0F, Math.min(averageVelocity, 6.0F));
        iTextureManager.Projection startProjection = iTextureManager.Projection.ORTHO;
        iTextureManager.Projection endProjection = iTextureManager.Projection.ORTHO;
        float vRatio = 6.0F;
        if (((ThumbnailTexture) this.mPhotos.get(0)).getThumbnailType() == ThumbnailType.EMPTY || this.isPhotoRollAllowed()) {
            startProjection = iTextureManager.Projection.PERSPECTIVE;
            endProjection = idx > -1 ? iTextureManager.Projection.PERSPECTIVE : iTextureManager.Projection.ORTHO;
            Vector3F mCurrentPos2D = new Vector3F(this.mCurrentPos);
            mCurrentPos2D.set(mCurrentPos2D.x, mCurrentPos2D.y, 0.0F);
            if (mCurrentPos2D.distance(pos) != 0.0F) {
                vRatio = averageVelocity / mCurrentPos2D.distance(pos);
            }
            pos.set(pos.x, pos.y, idx > -1 ? -5.0F : 0.0F);
            averageVelocity = this.mCurrentPos.distance(pos) * vRatio;
            if (Util.VERBOSE) {
                Log.v(TAG, "new averageVelocity: " + averageVelocity + " vRatio: " + vRatio);
            }
        }

        this.animateView(averageVelocity, pos, finishEvent, startProjection, endProjection);
    }

    /**
     * A fling faster than 3 on a PHOTO or VIDEO thumbnail deletes its file on the thread pool and
     * closes the gap. Slower flings, and other thumbnail types at any speed, slide back into
     * place.
     */
    private void deletePhoto(int idx, float averageVelocity) {
        ThumbnailTexture photo;
        synchronized (this) {
            photo = (ThumbnailTexture) this.mPhotos.get(idx);
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "deletePhoto averageVelocity: " + averageVelocity + " threshold: " + 3.0F);
        }

        ThumbnailType thumbType = photo.getThumbnailType();
        if (Math.abs(averageVelocity) > 3.0F && (thumbType == ThumbnailType.PHOTO || thumbType == ThumbnailType.VIDEO)) {
            (new DeletePhotoTask(photo.getCameraData())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
            this.animateDelete(idx);
        } else {
            this.animatePhotoBackIntoPlace(idx);
        }

    }

    /**
     * Maps the touch into world coordinates through the view and HUD projection at a fixed depth.
     * The sign is flipped to the view-offset convention before the closest-thumbnail lookup.
     */
    private int getThumbnailIndexForTouchLocation(PointF origin) {
        float[] mapped = GlToolBox.mapTouchToWorldCoords(origin.x, origin.y, 0.31292942F, this.mTextureManager.getViewMatrix(), this.mTextureManager.getHudProjectionMatrix(), this.mTextureManager.getViewPort());
        Vector3F originWorld = new Vector3F(mapped[0], mapped[1], 0.0F);
        originWorld.multiply(-1.0F);
        return this.getClosestPhotoTo(originWorld);
    }

    /**
     * Scans from the newest and returns the first PLACE_HOLDER, or null if there is none.
     */
    @Nullable
    private synchronized ThumbnailTexture getPlaceHolderThumbnail() {
        for (int i = 0; i < this.mPhotos.size(); ++i) {
            ThumbnailTexture t = (ThumbnailTexture) this.mPhotos.get(i);
            if (t.getThumbnailType() == ThumbnailType.PLACE_HOLDER) {
                return t;
            }
        }

        return null;
    }

    /**
     * Matches only on the sequence number, so any shot of the same sequence, single or multi-shot,
     * counts as a match.
     */
    @Nullable
    private synchronized ThumbnailTexture getThumbnailFor(SequenceIdentifier seqId) {
        if (!this.isTexInitialized()) {
            return null;
        } else {
            for (int i = 0; i < this.mPhotos.size(); ++i) {
                ThumbnailTexture t = (ThumbnailTexture) this.mPhotos.get(i);
                if (t.getSeqId().mSeqId == seqId.mSeqId) {
                    return t;
                }
            }

            return null;
        }
    }

    /**
     * Compares the distance of pos from the origin with each thumbnail's distance to the origin,
     * walking from index 0 until the difference stops shrinking. This relies on distances growing
     * with the index. Thumbnails at 1134, 2268 and 3402 with pos at 2000 give diffs 866, 268 and
     * 1402, so the result is 1. It returns -1 at the origin or when empty, and the last index if
     * no difference rises.
     */
    private synchronized int getClosestPhotoTo(Vector3F pos) {
        Vector3F t = new Vector3F(pos);
        t.multiply(-1.0F);
        // The distance includes z, so a focused offset like (0, 0, -5) is 5 from the origin and
        // returns index 0 rather than -1.
        float positionDistance = ORIGIN.distance(pos);
        if (positionDistance != 0.0F && this.mPhotos.size() != 0) {
            int choice = 0;
            float last_diff = 3.4028235E38F;

            boolean found;
            float photo_diff;
            for (found = false; choice < this.mPhotos.size() && !found; ++choice) {
                photo_diff = Math.abs(((ThumbnailTexture) this.mPhotos.get(choice)).getDistanceToOrigin() - positionDistance);
                if (Util.VERBOSE) {
                    Log.v(TAG, "getClosestPhotoTo idx:" + choice + " diff:" + photo_diff);
                }

                if (last_diff > photo_diff) {
                    last_diff = photo_diff;
                } else {
                    found = true;
                }
            }

            if (found) {
                // the loop has stepped one past the first worse photo
                choice -= 2;
            } else {
                choice = this.mPhotos.size() - 1;
            }

            if (Util.VERBOSE) {
                Log.v(TAG, "getClosestPhotoTo " + pos + " is " + choice);
            }

            return choice;
        } else {
            if (Util.VERBOSE) {
                Log.v(TAG, "getClosestPhotoTo " + pos + " is -1");
            }

            return -1;
        }
    }

    /**
     * Animates the view offset to toPos. Start sets the start projection and continuous rendering.
     * Each update moves the buttons and shifts the preview by the z fraction. End commits the
     * offset, clears the drag flags, sets the end projection and dispatches finishEvent with the
     * focused capture's processing-URI flag.
     */
    private void animateView(float averageVelocity, final Vector3F toPos, final Trigger.Event finishEvent, final iTextureManager.Projection startProjection, final iTextureManager.Projection endProjection) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateView velocity:" + averageVelocity + "mCurrentPos:" + this.mCurrentPos + " target:" + toPos + " finishEvent:" + finishEvent + " startProjection:" + startProjection + " endProjection:" + endProjection);
        }

        final CameraPreview cameraPreview = (CameraPreview) this.mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW);
        AnimationCallbackAdapter animationCallback = new AnimationCallbackAdapter() {
            public void onAnimationStart(Animation animation) {
                PhotoRoll.this.mTextureManager.setProjection(startProjection);
                PhotoRoll.this.mRenderer.requestRenderContinuously(PhotoRoll.this);
                PhotoRoll.this.mAnimationCompleted = false;
            }

            public void onAnimationUpdate(Animation animation, Vector3F animationUpdate) {
                PhotoRoll.this.updateTexturePositions(animationUpdate);
                float offset = animationUpdate.z / -5.0F;
                cameraPreview.setOffsetForPhotoRoll(PhotoRoll.this.mOrientation, offset);
            }

            public void onAnimationEnd(Animation animation) {
                PhotoRoll.this.mCurrentPos = toPos;
                PhotoRoll.this.mDragging = false;
                PhotoRoll.this.mAnimationCompleted = true;
                PhotoRoll.this.mTextureManager.setProjection(endProjection);
                // At the origin the draw list is not rebuilt, so the thumbnails from before the
                // animation stay as they are.
                if (PhotoRoll.this.mCurrentPos.distance(new Vector3F()) != 0.0F) {
                    PhotoRoll.this.updateDrawList();
                }

                PhotoRoll.this.mRenderer.requestRenderWhenDirty(PhotoRoll.this);
                if (finishEvent != null) {
                    Bundle bundle = new Bundle(1);
                    ThumbnailTexture t = null;
                    synchronized (PhotoRoll.this) {
                        int idx = PhotoRoll.this.getClosestPhotoTo(PhotoRoll.this.mCurrentPos);
                        if (idx >= 0) {
                            t = (ThumbnailTexture) PhotoRoll.this.mPhotos.get(idx);
                        }
                    }

                    if (t != null && t.getCameraData() != null) {
                        bundle.putBoolean("PROCESSING_URI", t.getCameraData().isProcessingUri());
                    }

                    PhotoRoll.this.mHandler.post(() -> PhotoRoll.this.mRenderer.dispatchEvent(new Trigger(finishEvent, bundle)));
                }

            }
        };
        // The animation is stored in the VIEW slot, which closing cancels along with the other
        // slots.
        ViewMatrixAnimation viewMatrixAnimation = new ViewMatrixAnimation(animationCallback, averageVelocity, this.mCurrentPos, toPos);
        viewMatrixAnimation.startAnimation((Texture) null, this.mOrientation);
        this.mAnimationTracker.addAnimation(viewMatrixAnimation, PhotoRoll.ANIMATION.VIEW.ordinal());
    }

    /**
     * Culls thumbnails to those within three view extents of the current scroll distance. For
     * example, width 1080 gives a window of 3240, so at 2268 a thumbnail at 6000 is left out. Ones
     * leaving the window get one more draw while their images unload. The preview is enabled only
     * within that window of the origin.
     */
    private synchronized void updateDrawList() {
        Vector3F mCurrentPos2D = new Vector3F(this.mCurrentPos);
        mCurrentPos2D.multiply(-1.0F);
        mCurrentPos2D.set(mCurrentPos2D.x, mCurrentPos2D.y, 0.0F);
        if (Util.VERBOSE) {
            Log.v(TAG, "updateDrawList position: " + mCurrentPos2D);
        }

        float viewSize = (float) (this.mOrientation == 0 || this.mOrientation == 180 ? this.mViewSize.width : this.mViewSize.height);
        float visibleWindow = viewSize * 3.0F;
        float positionDistance = ORIGIN.distance(mCurrentPos2D);
        CameraPreview cameraPreview = (CameraPreview) this.mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW);
        cameraPreview.setEnableForPhotoRoll(positionDistance < visibleWindow);
        // z of -5 gives a preview offset of 1, and z of 0 gives 0, matching the update step in
        // animateView.
        float offset = this.mCurrentPos.z / -5.0F;
        cameraPreview.setOffsetForPhotoRoll(this.mOrientation, offset);
        List<BatchDrawTexture> drawList = new ArrayList();
        for (ThumbnailTexture t : this.mPhotos.getList()) {
            if (Math.abs(t.getDistanceToOrigin() - positionDistance) < visibleWindow) {
                if (t.getThumbnailLoadState() == ThumbnailTexture.ThumbnailLoadState.UNLOADED) {
                    t.loadThumbnail();
                }

                drawList.add(t);
            } else if (t.getThumbnailLoadState() != ThumbnailTexture.ThumbnailLoadState.UNLOADED) {
                t.unloadThumbnail();
                drawList.add(t);
            }
        }

        // Post-view, secure-lock and placeholder thumbnails are split off to be drawn one by one,
        // and the rest go to the batch drawer.
        this.mNormalDrawList.clear();
        for (BatchDrawTexture b : drawList) {
            ThumbnailTexture th = (ThumbnailTexture) b;
            if (b != null && (th.isPostView() || th.getThumbnailType() == ThumbnailType.SECURE_LOCK || th.getThumbnailType() == ThumbnailType.PLACE_HOLDER)) {
                this.mNormalDrawList.add(th);
            }
        }

        drawList.removeAll(this.mNormalDrawList);
        this.mBatchDrawer.setDrawList(drawList);
        this.mTextureManager.setViewMatrixOffsetFromOrigin(this.mCurrentPos);
        this.updateTexturePositions(this.mCurrentPos);
    }

    /**
     * Keeps the buttons fixed on screen while the view moves, by cancelling the view offset along
     * the roll axis. This applies only in roll mode with both buttons present.
     */
    private void updateTexturePositions(Vector3F animationUpdate) {
        if (this.isPhotoRollAllowed() && this.mBackButton != null && this.mExitButton != null) {
            Vector3F backButtonPos = this.mBackButton.getPostTranslation();
            Vector3F exitButtonPos = this.mExitButton.getPostTranslation();
            if (this.mOrientation != 90 && this.mOrientation != 270) {
                backButtonPos.x = -animationUpdate.x - this.mBackButtonPosition.x;
                backButtonPos.y = this.mBackButtonPosition.y;
                exitButtonPos.x = -animationUpdate.x - this.mExitButtonPosition.x;
                exitButtonPos.y = this.mExitButtonPosition.y;
            } else {
                backButtonPos.y = -animationUpdate.y + this.mBackButtonPosition.y;
                backButtonPos.x = this.mBackButtonPosition.x;
                exitButtonPos.y = -animationUpdate.y + this.mExitButtonPosition.y;
                exitButtonPos.x = this.mExitButtonPosition.x;
            }

            this.mExitButton.setPostTranslation(exitButtonPos);
            this.mBackButton.setPostTranslation(backButtonPos);
        }
    }

    /**
     * Removes the thumbnail at once. The older ones that followed it slide one slot length plus
     * padding toward the gap over 200 ms, then the view animates to the closest thumbnail at depth
     * -5. For example, a scaled width of 600 with padding 54 slides them 654 toward the origin.
     */
    private synchronized void animateDelete(int idx) {
        ThumbnailTexture removed = (ThumbnailTexture) this.mPhotos.remove(idx);
        if (removed != null) {
            this.mRemoveList.add(removed);
            this.updateDrawList();
            float dragLength = (float) (this.mOrientation == 0 || this.mOrientation == 180 ? removed.getScaledWidth() : removed.getScaledHeight()) + this.getPadding();
            Vector3F offset = new Vector3F();
            switch (this.mOrientation) {
                case 0:
                    offset.set(-dragLength, 0.0F, 0.0F);
                    break;
                case 90:
                    offset.set(0.0F, -dragLength, 0.0F);
                    break;
                case 180:
                    offset.set(dragLength, 0.0F, 0.0F);
                    break;
                case 270:
                    offset.set(0.0F, dragLength, 0.0F);
            }

            // After the removal, the thumbnails from idx to the end are exactly the ones that sat
            // behind the deleted thumbnail.
            List<ThumbnailTexture> thumbsToClear = this.mPhotos.sublist(idx, this.mPhotos.size());
            if (Util.DEBUG) {
                Log.d(TAG, "animateDelete: " + removed);
                Log.d(TAG, "    offset: " + offset);
                Log.d(TAG, "    thumbnail count: " + thumbsToClear.size());
            }

            TranslateAnimation animation = new TranslateAnimation(new AnimationCallbackAdapter() {
                public void onAnimationStart(Animation animation) {
                    PhotoRoll.this.mRenderer.requestRenderContinuously(PhotoRoll.this);
                }

                // Relayout replaces the slide offsets with real positions, then refocusing is
                // posted so it runs after this callback returns.
                public void onAnimationEnd(Animation animation) {
                    PhotoRoll.this.reLayoutPhotos();
                    PhotoRoll.this.updateDrawList();
                    PhotoRoll.this.mHandler.post(() -> {
                        ThumbnailTexture next;
                        synchronized (PhotoRoll.this) {
                            next = (ThumbnailTexture) PhotoRoll.this.mPhotos.get(PhotoRoll.this.getClosestPhotoTo(PhotoRoll.this.mCurrentPos));
                        }

                        Vector3F nextPosition = next.getPostTranslation();
                        nextPosition.multiply(-1.0F);
                        nextPosition.set(nextPosition.x, nextPosition.y, -5.0F);
                        PhotoRoll.this.animateView(6.0F, nextPosition, Trigger.Event.OPEN_PHOTO_ROLL, iTextureManager.Projection.PERSPECTIVE, iTextureManager.Projection.PERSPECTIVE);
                    });
                    PhotoRoll.this.mRenderer.requestRenderWhenDirty(PhotoRoll.this);
                }
            }, 200L, offset, Animation.RepeatMode.RESTART, 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.startAnimation((Texture[]) thumbsToClear.toArray(new ThumbnailTexture[thumbsToClear.size()]), this.mOrientation);
            this.mAnimationTracker.addAnimation(animation, PhotoRoll.ANIMATION.DELETE.ordinal());
        }
    }

    /**
     * Restores full opacity and slides the thumbnail back to the strip axis over 200 ms, keeping
     * its position along the roll. It then re-lays out the strip and sends OPEN_PHOTO with the
     * processing-URI flag.
     */
    private synchronized void animatePhotoBackIntoPlace(int idx) {
        final ThumbnailTexture photo = (ThumbnailTexture) this.mPhotos.get(idx);
        if (Util.DEBUG) {
            Log.d(TAG, "animatePhotoBackIntoPlace: " + photo);
        }

        photo.setAlpha(1.0F);
        Vector3F postTranslation = photo.getPostTranslation();
        // Only the cross-axis component is zeroed: y at 0 and 180, x at 90 and 270.
        postTranslation.set(this.mOrientation == 0 || this.mOrientation == 180 ? postTranslation.x : 0.0F, this.mOrientation == 0 || this.mOrientation == 180 ? 0.0F : postTranslation.y, postTranslation.z);
        TranslateAnimation animation = new TranslateAnimation(new AnimationCallbackAdapter() {
            public void onAnimationStart(Animation animation) {
                PhotoRoll.this.mRenderer.requestRenderContinuously(PhotoRoll.this);
            }

            public void onAnimationEnd(Animation animation) {
                PhotoRoll.this.mRenderer.requestRenderWhenDirty(PhotoRoll.this);
                PhotoRoll.this.reLayoutPhotos();
                Bundle bundle = new Bundle(1);
                CameraData cameraData = photo.getCameraData();
                if (cameraData != null) {
                    bundle.putBoolean("PROCESSING_URI", cameraData.isProcessingUri());
                }

                PhotoRoll.this.mHandler.post(() -> {
                    PhotoRoll.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.OPEN_PHOTO, bundle));
                });
            }
        }, 200L, photo.getPostTranslation(), postTranslation, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(photo, this.mOrientation);
        this.mAnimationTracker.addAnimation(animation, PhotoRoll.ANIMATION.FAILED_DELETE.ordinal());
    }

    /**
     * Reached from the synchronized stateChanged, so the monitor is already held. Once the queue
     * is empty it is reseeded with a SECURE_LOCK thumbnail in roll mode, or with the
     * stored-capture query otherwise.
     */
    private void removeLastCapture() {
        ThumbnailTexture removed = (ThumbnailTexture) this.mPhotos.remove(0);
        if (removed != null) {
            this.mRemoveList.add(removed);
            this.updateDrawList();
        }

        this.reLayoutPhotos();
        if (this.mPhotos.isEmpty()) {
            if (this.isPhotoRollAllowed()) {
                this.mHandler.post(() -> {
                    this.addPhoto(ThumbnailType.SECURE_LOCK);
                    this.onRotate(this.mOrientation);
                });
            } else {
                this.getLastCapture();
            }
        }

    }

    /**
     * onRotate clears the flag when it applies the rotation. If dragging is still set, it defers
     * the rotation again instead.
     */
    private synchronized void applyDeferredRotate() {
        if (this.mDeferredRotate) {
            this.onRotate(this.mDeferredOrientation);
        }

    }

    /**
     * The flag keeps the receiver from being unregistered twice, which Android rejects with an
     * exception.
     */
    private void unregisterFlipReceiver() {
        if (this.mFlipReceiverRegistered) {
            CameraApp.getInstance().unregisterReceiver(this.mFlipReceiver);
            this.mFlipReceiverRegistered = false;
        }

    }

    /**
     * Registers at most once per open. The flag pairs each registration with exactly one
     * unregisterFlipReceiver.
     */
    private void registerFlipReceiver() {
        if (!this.mFlipReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(CLIManagerFW.ACTION_LID_STATE_CHANGE);
            CameraApp.getInstance().registerReceiver(this.mFlipReceiver, filter);
            this.mFlipReceiverRegistered = true;
        }

    }

    /**
     * Holds the roll through a weak reference so a slow query does not keep it alive. Results
     * arriving after cancellation, or after the roll is collected, are dropped.
     */
    private static class QueryLastCaptureTaskExt extends QueryLastCaptureTask {
        WeakReference<PhotoRoll> mPhotoRoll;

        private QueryLastCaptureTaskExt(PhotoRoll photoRoll) {
            this.mPhotoRoll = new WeakReference(photoRoll);
        }

        protected void onPostExecute(CameraData cameraData) {
            PhotoRoll photoRoll = this.mPhotoRoll.get();
            if (null != photoRoll && !this.isCancelled()) {
                photoRoll.mQueryLastCaptureTask = null;
                photoRoll.handleLastCapture(cameraData);
            }

        }
    }

    /**
     * Pairs the video flag with the request so onPreDraw can render and mark the thumbnail in one
     * step.
     */
    private static class PostCaptureData {
        boolean mIsVideo;
        McfJpegRequestHolder mMcfJpegReq;

        PostCaptureData(boolean isVideo, McfJpegRequestHolder mcfJpegReq) {
            this.mIsVideo = isVideo;
            this.mMcfJpegReq = mcfJpegReq;
        }
    }

    /**
     * Ordinals are the slot ids in mAnimationTracker. Closing cancels every value, so any new slot
     * added here is covered automatically.
     */
    private enum ANIMATION {
        VIEW, DELETE, FAILED_DELETE
    }
}
