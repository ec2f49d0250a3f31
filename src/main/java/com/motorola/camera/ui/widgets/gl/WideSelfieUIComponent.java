/*
 * Runs the GL overlay for a wide-selfie sweep capture: a small live-preview thumbnail with a
 * frame, a curved strip showing the stitched result, a direction guide icon and a spinning saving
 * ring. stateChanged lays out, shows and hides these textures as the camera state machine moves
 * from idle to shot, capture, stopping and saving, and it registers or unregisters the rotation
 * detector. While mIsCapturing is set, each updateAngle callback sorts the device angles into
 * shoot, wait or stop bands, decides which image id to request, dispatches CAPTURE or CAPTURE_STOP
 * triggers, and moves the thumbnail and guide to follow the sweep. The idle entry fills in shared
 * geometry such as mSmallPreviewWidth/Height, and getRotationStatus sets the band threshold that
 * the progress code reads afterwards. Animations are keyed by id in mAnimationTracker, and a
 * java.util.Timer cycles guide icons on its own thread while the sweep stays near center.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

import com.lenovo.core.WideSelfieRotationDetector;
import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.WideSelfieShotStates;
import com.motorola.camera.fsm.camera.states.modes.WideSelfieStates;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.CurvedBitmapTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.SelfieLivePreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.SelfieRectangleTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Arrays;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives angle updates as a WideSelfieRotationDetector.RotationDetectorListener. The detector is
 * registered when WS_SET_REPEATING is exited and unregistered when WS_CAPTURE is exited, so angles
 * only drive captures in between.
 */
public class WideSelfieUIComponent extends iGlComponent implements WideSelfieRotationDetector.RotationDetectorListener {

    private static final String TAG = WideSelfieUIComponent.class.getSimpleName();
    private static final float THUMBNAIL_HEIGHT = 80;
    //thumbnail position
    private final static float THUMBNAIL_TO_TOPBAR_SPACING = 16;
    /**
     * Value in dp, multiplied by surface density in getThumbnailCenterY; it is subtracted from the
     * settings top bar's bottom Y to place the thumbnail center.
     */
    private final static float THUMBNAIL_TOTAL_OFFSET = 56;
    /**
     * Half the thumbnail height (40 dp). getGuideCenterY adds it to the 38 dp guide gap, so in
     * 0/180 the guide sits 78 dp from the thumbnail center.
     */
    private final static float THUMBNAIL_TOP_TO_CENTER_OFFSET = THUMBNAIL_HEIGHT / 2;
    private final static float GUIDE_SIZE = 60;
    private final static float PADDING = 12;
    private final static float GUIDE_TO_THUMBNAIL_MARGIN = 8;
    private final static float GUIDE_TO_THUMBNAIL_TOTAL_OFFSET = 38;
    private final static float GUIDE_TOP_TO_MIDDLE_OFFSET = GUIDE_SIZE / 2;
    /**
     * Used both as full opacity for textures and as the divisor for the preview area height, where
     * dividing by 1 leaves the height unchanged.
     */
    private final static float ALPHA = 1.0f;
    /**
     * Pixel distance of the thumbnail's horizontal shift beyond which the guide shows a fixed
     * arrow instead of cycling icons.
     */
    private final static int GUIDE_TRANS_ACCURACY = 10;
    /**
     * Image ids for the capture decision. Only LEFT, MIDDLE and RIGHT (0..2) are ever sent in a
     * CAPTURE bundle; the WAIT values mark a side whose image is already requested, and STOP ends
     * the sweep.
     */
    private final static int ALGO_INPUT_IMAGE_NULL = -1;
    private final static int ALGO_INPUT_IMAGE_LEFT = 0;
    private final static int ALGO_INPUT_IMAGE_MIDDLE = 1;
    private final static int ALGO_INPUT_IMAGE_RIGHT = 2;
    private final static int ALGO_WAIT_INPUT_IMAGE_LEFT = 3;
    private final static int ALGO_WAIT_INPUT_IMAGE_RIGHT = 4;
    private final static int ALGO_STOP_SHOOTING = 5;
    /**
     * ARGB color for the preview frame during shooting; the frame is white while idle.
     */
    private final int GUIDE_RECT_COLOR = 0xfff7c22d;
    /**
     * Milliseconds for one full 360-degree turn of the saving ring.
     */
    private final static long ROTATION_TIME = 2000;
    /**
     * Band codes returned by getRotationStatus, encoding orientation and sweep side, plus the
     * not-shooting and stop results.
     */
    private final static int ORIENTATION_0_RIGHT_SHOOTING = 1;
    private final static int ORIENTATION_0_LEFT_SHOOTING = 2;
    private final static int ORIENTATION_NOT_SHOOTING = 3;
    /**
     * Passed as the first argument to the textures' set3dTranslationX/Y calls.
     */
    private final static int ANGLE = 4;
    private final static int ORIENTATION_90_RIGHT_SHOOTING = 4;
    private final static int ORIENTATION_90_LEFT_SHOOTING = 5;
    private final static int ORIENTATION_STOP_SHOOTING = 6;
    private final static int ORIENTATION_180_RIGHT_SHOOTING = 7;
    private final static int ORIENTATION_180_LEFT_SHOOTING = 8;
    private final static int ORIENTATION_270_RIGHT_SHOOTING = 10;
    private final static int ORIENTATION_270_LEFT_SHOOTING = 11;
    /**
     * Y-angle shoot threshold in degrees: 25 in orientation 0, 15 in every other orientation
     * including 180.
     */
    private final float VERTICAL_DEGREE = 25;
    private final float HORIZONTAL_DEGREE = 15;
    /**
     * Keys for mAnimationTracker, so one kind of animation can be cancelled without touching the
     * others.
     */
    private static final int FADE_IN_ANIM = 1;
    private static final int FADE_OUT_ANIM = 2;
    private static final int GUIDE_FLICKER_ANIM = 3;
    private static final int LINE_WIDTH = 1;
    /**
     * Height in dp of the small preview; loadTextures scales it by density and stores it in
     * PanoHelper, and the idle entry reads it back as mSmallPreviewHeight.
     */
    private static final int PANO_PREVIEW_AREA_HEIGHT = 83;
    private SelfieLivePreviewTexture mWideSelfieLivePreviewTexture;
    private ResourceTexture mSavingProgressTex;
    private SelfieRectangleTexture mWideSelfieRectangleTexture;
    private ResourceTexture mGuideTexture;
    /**
     * Set in onSurfaceChanged from the renderer's Y offset plus getPaddingBottom; it moves the
     * saving ring and is passed to PanoHelper on idle entry.
     */
    private float mPreviewOffset;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private int GUIDE_FLICKER_DURATION = 600;
    private int FADE_DURATION = 200;
    private int GUIDE_ANIMATION_DURATION = 500;
    private CurvedBitmapTexture mCurvedBitmapTexture;
    private WideSelfieRotationDetector mAccumulateXDetector;
    /**
     * Latest angles from updateAngle; they go into the CAPTURE bundle, and X and Z become the
     * drift baselines at the first shot.
     */
    private float mAccumulateX = 0;
    /**
     * Allowed drift in degrees of X (and Z below) around the first-shot baseline before
     * getRotationStatus forces a stop.
     */
    private float mAccumulateX_offset = 15f;
    private float mAccumulateX_whenFirstShoot = 0;
    private float mAccumulateZ = 0;
    private float mAccumulateZ_whenFirstShoot = 0;
    private float mAccumulateZ_offset = 15f;
    private float mAccumulateY = 0;
    /**
     * Overwritten by every getRotationStatus call; handleProgressMessage(int, int) also uses it as
     * half the angle span that maps onto the thumbnail's travel.
     */
    private float mAccumulateY_whenOKtoShoot = 25f;
    /**
     * Width in degrees of a shoot band, measured outward from the threshold.
     */
    private float mAccumulateShootOffsetY = 10f;
    /**
     * Degrees past the threshold at which the sweep is stopped; between the shoot band's end and
     * this limit the status is not-shooting.
     */
    private float mAccumulateStopOffsetY = 25f;
    /**
     * Lowers the threshold on one side in 90 and 270: 15 * 0.8 = 12 degrees.
     */
    private float mAccumulateY_ratio = 0.8f;
    /**
     * Decision of the current angle callback; reset to NULL at the end of each check, so it
     * normally enters the next call as NULL, and as MIDDLE only on the first call after idle.
     */
    private int mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_MIDDLE;
    private int mPreImageIdNeedtoShoot = ALGO_INPUT_IMAGE_MIDDLE;
    /**
     * 0 or 1 per sweep side; set when that side's image is requested, and put back to 0 if the
     * device leaves the band while the delayed capture is still pending.
     */
    private int mRightImageAlreadyShotFlag = 0;
    private int mLeftImageAlreadyShotFlag = 0;
    /**
     * The first capture of a sweep is dispatched at once and records the drift baselines; later
     * ones go through a delay on mHandler.
     */
    private boolean mFirstShoot = true;
    /**
     * True from posting a delayed capture until it runs or is removed.
     */
    private boolean mHandlerIsProcessing = false;
    private float mSmallPreviewHeight = 0;
    private float mSmallPreviewWidth = 0;
    private float mDisplayWidth = 0;
    private Timer mSetGuideResourceTimer;
    private Point mStartPoint = null;
    /**
     * Volatile because the guide Timer thread reads and increments it.
     */
    private volatile int mResourceIndex = 0;
    private boolean mTimerIsRunning = false;
    /**
     * Last orientation seen by onRotate; copied into mOrientation when the shot state is entered,
     * and used to place the guide.
     */
    private int mRotationChange = 0;
    private boolean mIsCapturing = false;
    /**
     * Set when onRotate arrives before textures exist; onSurfaceChanged replays the rotation.
     */
    private boolean mDeferredRotation = false;

    public WideSelfieUIComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    /**
     * Stores every update, but only evaluates a capture while the capture state is active.
     */
    @Override
    public void updateAngle(float x, float y, float z) {
        mAccumulateX = x;
        mAccumulateY = y;
        mAccumulateZ = z;
        if (mIsCapturing) {
            checkIfShouldCapture(x, y, z);
        }
    }

    /**
     * Called per angle update during capture. It turns the band status into an image decision,
     * moves the UI, then dispatches or cancels. Trace in orientation 0: the first call still holds
     * MIDDLE from idle, so ifAllowtoTakePicture is false and MIDDLE is sent at once. Later, y = 30
     * falls in the right band [25, 35] with the right flag at 0, so the flag becomes 1 and image
     * id LEFT is posted with a 200 ms delay. Next y = 32 gives WAIT_INPUT_IMAGE_RIGHT and nothing
     * is sent.
     */
    private void checkIfShouldCapture(float x, float y, float z) {
        int status = getRotationStatus(mOrientation, x, y, z);
        if (Util.DEBUG) {
            Log.d(TAG, "rotationX = " + x + ", rotationY = " + y + ", rotationZ = " + z +
                    ", status = " + status);
        }

        // Orientations 0 and 270 map the right band to image LEFT and the left band to image
        // RIGHT; 90 and 180 keep the same side. In each band, the first hit requests an image and
        // repeated hits record the side's wait state.
        switch (status) {
            case ORIENTATION_NOT_SHOOTING:
                // Before the first shot, a neutral angle keeps the MIDDLE request from idle so it
                // is still dispatched.
                if (!mFirstShoot) {
                    mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_NULL;
                }
                break;
            case ORIENTATION_STOP_SHOOTING:
                mImageIdNeedtoShoot = ALGO_STOP_SHOOTING;
                break;
            case ORIENTATION_0_RIGHT_SHOOTING:
            case ORIENTATION_270_RIGHT_SHOOTING:
                if (ifAllowtoTakePicture() && mRightImageAlreadyShotFlag == 0) {
                    mRightImageAlreadyShotFlag = 1;
                    mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_LEFT;
                } else if (ifAllowtoTakePicture() && mRightImageAlreadyShotFlag == 1) {
                    mImageIdNeedtoShoot = ALGO_WAIT_INPUT_IMAGE_RIGHT;
                }
                break;
            case ORIENTATION_90_LEFT_SHOOTING:
            case ORIENTATION_180_LEFT_SHOOTING:
                if (ifAllowtoTakePicture() && mLeftImageAlreadyShotFlag == 0) {
                    mLeftImageAlreadyShotFlag = 1;
                    mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_LEFT;
                } else if (ifAllowtoTakePicture() && mLeftImageAlreadyShotFlag == 1) {
                    mImageIdNeedtoShoot = ALGO_WAIT_INPUT_IMAGE_LEFT;
                }
                break;
            case ORIENTATION_90_RIGHT_SHOOTING:
            case ORIENTATION_180_RIGHT_SHOOTING:
                if (ifAllowtoTakePicture() && mRightImageAlreadyShotFlag == 0) {
                    mRightImageAlreadyShotFlag = 1;
                    mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_RIGHT;
                } else if (ifAllowtoTakePicture() && mRightImageAlreadyShotFlag == 1) {
                    mImageIdNeedtoShoot = ALGO_WAIT_INPUT_IMAGE_RIGHT;
                }
                break;
            case ORIENTATION_0_LEFT_SHOOTING:
            case ORIENTATION_270_LEFT_SHOOTING:
                if (ifAllowtoTakePicture() && mLeftImageAlreadyShotFlag == 0) {
                    mLeftImageAlreadyShotFlag = 1;
                    mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_RIGHT;
                } else if (ifAllowtoTakePicture() && mLeftImageAlreadyShotFlag == 1) {
                    mImageIdNeedtoShoot = ALGO_WAIT_INPUT_IMAGE_LEFT;
                }
                break;
            default:
                break;
        }

        // The Y angle is passed as the first argument. handleProgressMessage(int, int) therefore
        // treats its x as the sweep angle, and it reads the band threshold that getRotationStatus
        // has just set.
        handleProgressMessage((int) y, (int) x);

        // The bundle is built now, so the delayed runnable sends the angles read at decision time,
        // not those current when it runs.
        if (mImageIdNeedtoShoot == ALGO_INPUT_IMAGE_LEFT ||
                mImageIdNeedtoShoot == ALGO_INPUT_IMAGE_RIGHT ||
                mImageIdNeedtoShoot == ALGO_INPUT_IMAGE_MIDDLE) {
            final Bundle bundle = new Bundle();
            bundle.putFloat("WIDE_SELFIE_ROTATION_X", mAccumulateX);
            bundle.putFloat("WIDE_SELFIE_ROTATION_Y", mAccumulateY);
            bundle.putInt("PANO_SELFIE_IMAGE_ID", mImageIdNeedtoShoot);
            if (mFirstShoot) {
                mAccumulateX_whenFirstShoot = mAccumulateX;
                mAccumulateZ_whenFirstShoot = mAccumulateZ;
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAPTURE, bundle));
                mFirstShoot = false;
            } else {
                mHandlerIsProcessing = true;
                // Delay is 200 ms in 0/180 and 100 ms in 90/270.
                int postDelayTime = (mOrientation == 0) || (mOrientation == 180) ? 200 : 100;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHandlerIsProcessing = false;
                        mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAPTURE, bundle));
                    }
                }, postDelayTime);
            }
        } else if (mImageIdNeedtoShoot == ALGO_INPUT_IMAGE_NULL ) {
            // The device left the band before a delayed capture ran.
            // removeCallbacksAndMessages(null) drops every pending callback on mHandler, and the
            // side flag is reset only when the previous call was that side's wait state, so a
            // return to the band can request again.
            if ((mRightImageAlreadyShotFlag != 0 || mLeftImageAlreadyShotFlag != 0) && mHandlerIsProcessing) {
                mHandler.removeCallbacksAndMessages(null);
                mHandlerIsProcessing = false;
                if (mPreImageIdNeedtoShoot == ALGO_WAIT_INPUT_IMAGE_RIGHT) {
                    mRightImageAlreadyShotFlag = 0;
                } else if (mPreImageIdNeedtoShoot == ALGO_WAIT_INPUT_IMAGE_LEFT) {
                    mLeftImageAlreadyShotFlag = 0;
                }
            }
        } else if (mImageIdNeedtoShoot == ALGO_STOP_SHOOTING) {
            // Stops the guide flicker before asking the state machine to end capture.
            mAnimationTracker.cancelAnimation(GUIDE_FLICKER_ANIM);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAPTURE_STOP));
        }
        // Keeps this call's decision for the band-exit check, then clears it so the next call's
        // ifAllowtoTakePicture sees NULL.
        mPreImageIdNeedtoShoot = mImageIdNeedtoShoot;
        mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_NULL;
        if (Util.DEBUG) {
            Log.d(TAG, "mRightImageAlreadyShotFlag = " + mRightImageAlreadyShotFlag
                            + ",  mLeftImageAlreadyShotFlag = " + mLeftImageAlreadyShotFlag
                            + ", mPreImageIdNeedtoShoot = " + mPreImageIdNeedtoShoot
            );
        }
    }

    /**
     * Reads the decision carried over from the previous call, since it runs before anything in the
     * switch changes it: NULL after any normal call, or MIDDLE on the first call after idle.
     */
    private boolean ifAllowtoTakePicture() {
        return ((mImageIdNeedtoShoot == ALGO_INPUT_IMAGE_NULL)
            || (mImageIdNeedtoShoot == ALGO_WAIT_INPUT_IMAGE_LEFT)
            || (mImageIdNeedtoShoot == ALGO_WAIT_INPUT_IMAGE_RIGHT));
    }

    /**
     * Wide-selfie and pano-shot states plus app closing. stateChanged itself reacts only to the
     * wide-selfie keys, the mode's idle key and app closing.
     */
    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(Arrays.asList(
                        WideSelfieStates.LENOVO_SELFIE_IDLE_KEY,
                        PanoShotStates.PANO_SHOT_KEY,
                        PanoShotStates.PS_CAPTURE_KEY,
                        PanoShotStates.PS_SAVING_KEY,
                        CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                        WideSelfieShotStates.WS_CAPTURE_KEY,
                        WideSelfieShotStates.SELFIEWIDE_SHOT_KEY,
                        WideSelfieShotStates.WS_SAVING_KEY,
                        WideSelfieShotStates.WS_STOPPING_CAPTURE_KEY,
                        WideSelfieShotStates.WS_SET_REPEATING_KEY)).build();
    }

    /**
     * Synchronized, so only one state change is handled at a time on this component.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        super.stateChanged(change);
        // Idle entry resets the sweep and rebuilds geometry. The height comes from PanoHelper and
        // the width keeps the preview aspect: a 249 px height with a 1920x1080 preview gives 249 *
        // 1080 / 1920 ≈ 140 px.
        if (change.isEntering(WideSelfieStates.LENOVO_SELFIE_IDLE_KEY)) {
            mAccumulateX_whenFirstShoot = 0;
            mAccumulateZ_whenFirstShoot = 0;
            mAccumulateX = 0;
            mAccumulateY = 0;
            mAccumulateZ = 0;
            mFirstShoot = true;
            mImageIdNeedtoShoot = ALGO_INPUT_IMAGE_MIDDLE;
            mRightImageAlreadyShotFlag = 0;
            mLeftImageAlreadyShotFlag = 0;
            // PanoHelper gets the current offset so the preview area it reports matches this
            // layout.
            PanoHelper.setPaddingBottom(mPreviewOffset);
            mSmallPreviewHeight = PanoHelper.getSelfiePreviewAreaHeight() / ALPHA;
            PreviewSize previewSize = new PreviewSize(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
            mSmallPreviewWidth = mSmallPreviewHeight * previewSize.height / previewSize.width;
            mWideSelfieRectangleTexture.set3dTranslationX(ANGLE, 0, ALPHA, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieRectangleTexture.setColor(android.graphics.Color.WHITE);
            mWideSelfieRectangleTexture.setVisibility(true);

            mWideSelfieLivePreviewTexture.set3dTranslationX(ANGLE, 0, ALPHA, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieLivePreviewTexture.setEnabled(true);
            mWideSelfieLivePreviewTexture.setVisibility(true);

            // Positions depend on mViewSize and the just-computed mSmallPreviewWidth, so this runs
            // after the width is set.
            setupUIPosition();
            mCurvedBitmapTexture.setVisibility(false);
            mCurvedBitmapTexture.clearBitmap();
            mSavingProgressTex.setPostTranslation(0, mPreviewOffset, 0);
            setSavingProgressVisible(false);
            animateShowLivePreview();
        }else if (change.isExiting(WideSelfieStates.LENOVO_SELFIE_IDLE_KEY)) {
            mWideSelfieRectangleTexture.setVisibility(false);
            mWideSelfieLivePreviewTexture.setVisibility(false);
        }else if (change.isEntering(WideSelfieShotStates.SELFIEWIDE_SHOT_KEY)) {
            mOrientation = mRotationChange;
            mWideSelfieRectangleTexture.setColor(GUIDE_RECT_COLOR);
            mWideSelfieRectangleTexture.setVisibility(true);
            mWideSelfieLivePreviewTexture.setVisibility(true);
        }else if (change.isExiting(WideSelfieShotStates.WS_SET_REPEATING_KEY)) {
            mAccumulateXDetector.setOrientaion(mOrientation);
            mAccumulateXDetector.setAccumlateListener(this);
            mAccumulateXDetector.registerListener();
        }else if (change.isEntering(WideSelfieShotStates.WS_CAPTURE_KEY)
                || change.isReentering(WideSelfieShotStates.WS_CAPTURE_KEY)) {
            handleProgressMessage(change.getContext().getBundle(FsmContext.BundleType.PANO_SHOT));
            mIsCapturing = true;
        } else if (change.isExiting(WideSelfieShotStates.WS_CAPTURE_KEY)) {
            mIsCapturing = false;
            mAccumulateXDetector.unRegisterListener();
        } else if (change.isEntering(WideSelfieShotStates.WS_STOPPING_CAPTURE_KEY)) {
            mGuideTexture.setVisibility(false);
            mWideSelfieRectangleTexture.setVisibility(false);
            mWideSelfieRectangleTexture.setPostScreenTranslation(0, 0, 0);
            mCurvedBitmapTexture.setVisibility(false);
            mWideSelfieLivePreviewTexture.setVisibility(false);
            mWideSelfieLivePreviewTexture.setPostScreenTranslation(0, 0, 0);
            setSavingProgressVisible(true);
            mStartPoint = null;
            cancelGuideTimer();
        }else if (StateHelper.isEnteringAppClosing(change)) {
            // Cancels and then clears the tracked animations when the app closes.
            mAnimationTracker.cancelAnimations();
            mAnimationTracker.clearAnimations();
        }
    }

    /**
     * Textures not yet loaded: the rotation is deferred to onSurfaceChanged. During capture a
     * rotation ends the sweep; while the saving ring shows it changes only the curved strip's
     * rotation. Otherwise a visible preview fades out, moves and fades back in.
     */
    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            mDeferredRotation = true;
            return;
        }
        mRotationChange = orientation;
        // Updates the detector and strip with mOrientation, while mRotationChange keeps the new
        // value for the next shot.
        mAccumulateXDetector.setOrientaion(mOrientation);

        mCurvedBitmapTexture.clearRotation();
        mCurvedBitmapTexture.setRotation(mOrientation, 0, 0, 1);

        if (mViewSize == null) {
            return;
        }

        if (mIsCapturing) {
            mAnimationTracker.cancelAnimation(GUIDE_FLICKER_ANIM);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAPTURE_STOP));
            return;
        } else if (mSavingProgressTex.isVisible()) {
            return;
        }

        if (mWideSelfieLivePreviewTexture.isVisible()) {
            animateHideLivePreview();
        }
    }

    /**
     * All thumbnail textures share one Y center below the top bar; the guide's offset from it
     * depends on mRotationChange.
     */
    private void setupUIPosition() {
        float thumbnailCenterY = getThumbnailCenterY();
        mCurvedBitmapTexture.setScreenTranslation(mViewSize, 0, thumbnailCenterY, 0);
        mWideSelfieLivePreviewTexture.setPreScreenTranslation(mViewSize, 0, thumbnailCenterY, 0);
        mWideSelfieRectangleTexture.setPreScreenTranslation(mViewSize, 0, thumbnailCenterY, 0);
        mGuideTexture.setPostTranslation(getGuideCenterX(), getGuideCenterY(thumbnailCenterY), 0);
    }

    /**
     * Stores the preview area height in PanoHelper first, because the idle entry reads it back.
     * Every texture is created, loaded and left hidden; the live preview stays disabled until idle
     * entry enables it.
     */
    @Override
    protected boolean loadTextures() {
        PanoHelper.setSelfiePreviewAreaHeight((int)(PANO_PREVIEW_AREA_HEIGHT * mRenderer.getSurfaceDensity()));
        mWideSelfieLivePreviewTexture = new SelfieLivePreviewTexture(mRenderer, SurfaceManager.SurfaceType.MINI_PREVIEW,
                mTextureManager);
        mSavingProgressTex = new ResourceTexture(mRenderer, R.drawable.saving_progress_ring);
        mWideSelfieRectangleTexture = new SelfieRectangleTexture(mRenderer, GlToolBox.Color.WHITE);
        mGuideTexture = new ResourceTexture(mRenderer);
        mWideSelfieRectangleTexture.setLineWidth(LINE_WIDTH * mRenderer.getSurfaceDensity());
        mCurvedBitmapTexture = new CurvedBitmapTexture(mRenderer);
        mAccumulateXDetector = new WideSelfieRotationDetector();

        mWideSelfieRectangleTexture.loadTexture();
        mWideSelfieRectangleTexture.setDisplayOrientation(mOrientation);
        mWideSelfieRectangleTexture.setPreRotation(0, 0, 0, 1);
        mWideSelfieRectangleTexture.setPreTranslation(0, 0, 0);
        mWideSelfieRectangleTexture.setVisibility(false);

        mGuideTexture.loadTexture();
        mGuideTexture.setAlpha(ALPHA);
        mGuideTexture.setDisplayOrientation(mOrientation);
        mGuideTexture.setResource(getGuideResource(GuideDerictions.GUIDE_CENTER, mOrientation));
        mGuideTexture.setVisibility(false);

        mSavingProgressTex.loadTexture();
        mSavingProgressTex.setAlpha(ALPHA);
        mSavingProgressTex.setDisplayOrientation(mOrientation);
        mSavingProgressTex.setVisibility(false);

        mWideSelfieLivePreviewTexture.setAlpha(ALPHA);
        mWideSelfieLivePreviewTexture.setEnabled(false);
        mWideSelfieLivePreviewTexture.setPreRotation(null);
        mWideSelfieLivePreviewTexture.loadTexture();
        mWideSelfieLivePreviewTexture.setDisplayOrientation(mOrientation);
        mWideSelfieLivePreviewTexture.setPreRotation(0, 0, 0, 1);
        mWideSelfieLivePreviewTexture.setPreTranslation(0, 0, 0);
        mWideSelfieLivePreviewTexture.setVisibility(false);

        mCurvedBitmapTexture.loadTexture();
        mCurvedBitmapTexture.setAlpha(ALPHA);
        mCurvedBitmapTexture.setDisplayOrientation(mOrientation);
        mCurvedBitmapTexture.setPreRotation(0, 0, 0, 1);
        mCurvedBitmapTexture.setVisibility(false);
        return true;
    }

    /**
     * Sorts y into bands and also sets mAccumulateY_whenOKtoShoot. Orientation 0 (threshold 25):
     * right [25, 35], left [-35, -25], stop beyond ±50, else not shooting. 180 uses threshold 15:
     * right [15, 25], left [-25, -15], stop beyond ±40. 90: left [-22, -12], right [15, 25], stop
     * beyond ±37. 270: right [12, 22], left [-25, -15], stop beyond ±40. Any other orientation
     * gives not shooting unless drift applies.
     */
    private int getRotationStatus(int orientation, float x, float y, float z) {
        int status = ORIENTATION_NOT_SHOOTING;
        mAccumulateY_whenOKtoShoot = (0 == orientation) ? VERTICAL_DEGREE : HORIZONTAL_DEGREE;
        switch (orientation) {
            case 180:
                if (y >= mAccumulateY_whenOKtoShoot
                        && y <= mAccumulateY_whenOKtoShoot + mAccumulateShootOffsetY) {
                    status = ORIENTATION_180_RIGHT_SHOOTING;
                } else if (y <= -mAccumulateY_whenOKtoShoot
                            && y >= -mAccumulateY_whenOKtoShoot - mAccumulateShootOffsetY) {
                    status = ORIENTATION_180_LEFT_SHOOTING;
                } else if (y < -mAccumulateY_whenOKtoShoot - mAccumulateStopOffsetY
                            || y > mAccumulateY_whenOKtoShoot + mAccumulateStopOffsetY) {
                    status = ORIENTATION_STOP_SHOOTING;
                } else {
                    status = ORIENTATION_NOT_SHOOTING;
                }
                break;
            case 0:
                if (y >= mAccumulateY_whenOKtoShoot
                        && y <= mAccumulateY_whenOKtoShoot + mAccumulateShootOffsetY) {
                    status = ORIENTATION_0_RIGHT_SHOOTING;
                } else if (y <= -mAccumulateY_whenOKtoShoot
                        && y >= -mAccumulateY_whenOKtoShoot - mAccumulateShootOffsetY) {
                    status = ORIENTATION_0_LEFT_SHOOTING;
                } else if (y < -mAccumulateY_whenOKtoShoot - mAccumulateStopOffsetY
                        || y > mAccumulateY_whenOKtoShoot + mAccumulateStopOffsetY) {
                    status = ORIENTATION_STOP_SHOOTING;
                } else {
                    status = ORIENTATION_NOT_SHOOTING;
                }
                break;
            case 270:
                if (y >= mAccumulateY_whenOKtoShoot * mAccumulateY_ratio
                        && y <= mAccumulateY_whenOKtoShoot * mAccumulateY_ratio + mAccumulateShootOffsetY) {
                    status = ORIENTATION_270_RIGHT_SHOOTING;
                } else if (y <= -mAccumulateY_whenOKtoShoot
                        && y >= -mAccumulateY_whenOKtoShoot - mAccumulateShootOffsetY) {
                    status = ORIENTATION_270_LEFT_SHOOTING;
                } else if (y < -mAccumulateY_whenOKtoShoot - mAccumulateStopOffsetY
                        || y > mAccumulateY_whenOKtoShoot + mAccumulateStopOffsetY) {
                    status = ORIENTATION_STOP_SHOOTING;
                } else {
                    status = ORIENTATION_NOT_SHOOTING;
                }
                break;
            case 90:
                if (y <= -mAccumulateY_whenOKtoShoot * mAccumulateY_ratio
                        && y >= -mAccumulateY_whenOKtoShoot * mAccumulateY_ratio - mAccumulateShootOffsetY) {
                    status = ORIENTATION_90_LEFT_SHOOTING;
                } else if (y >= mAccumulateY_whenOKtoShoot
                        && y <= mAccumulateY_whenOKtoShoot + mAccumulateShootOffsetY) {
                    status = ORIENTATION_90_RIGHT_SHOOTING;
                } else if (y < -mAccumulateY_whenOKtoShoot * mAccumulateY_ratio - mAccumulateStopOffsetY
                        || y > mAccumulateY_whenOKtoShoot * mAccumulateY_ratio + mAccumulateStopOffsetY) {
                    status = ORIENTATION_STOP_SHOOTING;
                } else {
                    status = ORIENTATION_NOT_SHOOTING;
                }
                break;
            default:
                break;
        }

        // X or Z drift past baseline ± 15 overrides the band with a stop and dispatches
        // CAPTURE_STOP from here. With an X baseline of 2 the limits are x > 17 or x < -17; before
        // the first shot baselines are 0, so ±15.
        if (x > (mAccumulateX_whenFirstShoot + mAccumulateX_offset)
            || x < (-mAccumulateX_whenFirstShoot - mAccumulateX_offset)
            || z > (mAccumulateZ_whenFirstShoot + mAccumulateZ_offset)
            || z < (-mAccumulateZ_whenFirstShoot - mAccumulateZ_offset)) {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAPTURE_STOP));
            mAnimationTracker.cancelAnimation(GUIDE_FLICKER_ANIM);
            status = ORIENTATION_STOP_SHOOTING;
        }
        return status;
    }

    /**
     * Example at density 3: top bar bottom Y minus 56 * 3 = 168 px.
     */
    private float getThumbnailCenterY() {
        float density = mRenderer.getSurfaceDensity();
        return SettingTopBar.getBottomYPosition(mRenderer, mViewSize) - THUMBNAIL_TOTAL_OFFSET * density;
    }

    /**
     * In 0/180 the guide is moved (40 + 38) * density from the thumbnail center, 234 px at density
     * 3; in 90/270 it shares the thumbnail's Y.
     */
    private float getGuideCenterY(float thumbnailCenterY) {
        if (mRotationChange == 0 || mRotationChange == 180) {
            float density = mRenderer.getSurfaceDensity();
            thumbnailCenterY -= (THUMBNAIL_TOP_TO_CENTER_OFFSET * density
                    + GUIDE_TO_THUMBNAIL_TOTAL_OFFSET * density);
        }
        return thumbnailCenterY;
    }

    /**
     * In 90/270 the guide sits beside the thumbnail: 38 dp plus half the preview width, e.g. 114 +
     * 70 = 184 px at density 3 with a 140 px width, and negated for 270. It is centered in 0/180.
     */
    private float getGuideCenterX() {
        if (mRotationChange == 90 || mRotationChange == 270) {
            float guideTranslateX = GUIDE_TO_THUMBNAIL_TOTAL_OFFSET * mRenderer.getSurfaceDensity()
                    + mSmallPreviewWidth / 2;
            return mRotationChange == 270 ? -guideTranslateX : guideTranslateX;
        } else {
            return 0;
        }
    }

    /**
     * Showing starts a rotation from 360 to 0 degrees every ROTATION_TIME, keeping continuous
     * rendering while it runs. Hiding cancels every tracked animation, not just the ring.
     */
    private void setSavingProgressVisible(boolean visible) {
        if (visible) {
            GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void applyValue(Animation anim, float value) {
                    mSavingProgressTex.setPostRotation(new Rotation(value, 0, 0, 1));
                }

                @Override
                public void onAnimationStart(Animation anim) {
                    mRenderer.requestRenderContinuously(WideSelfieUIComponent.this);
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mRenderer.requestRenderWhenDirty(WideSelfieUIComponent.this);
                }
            }, ROTATION_TIME, 360, 0, Animation.RepeatMode.RESTART, -1);
            animation.startAnimation(mSavingProgressTex, mOrientation);
            mAnimationTracker.addAnimation(animation, 0);
        } else {
            mAnimationTracker.cancelAnimations();
        }
        mSavingProgressTex.setVisibility(visible);
    }

    /**
     * Fades preview and frame from 1 to 0 in 200 ms. On end it repositions for the new rotation
     * and fades them back in, so the move happens while they are invisible.
     */
    private void animateHideLivePreview() {
        mAnimationTracker.cancelAnimation(FADE_OUT_ANIM);
        FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation anim) {
                mRenderer.requestRenderContinuously(WideSelfieUIComponent.this);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mRenderer.requestRenderWhenDirty(WideSelfieUIComponent.this);
                setupUIPosition();
                animateShowLivePreview();
            }
        }, FADE_DURATION, 1, 0, Animation.RepeatMode.RESTART, 0);
        anim.startAnimation(new Texture[] {mWideSelfieLivePreviewTexture, mWideSelfieRectangleTexture}, mOrientation);
        anim.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(anim, FADE_OUT_ANIM);
    }

    /**
     * Pulses the guide alpha between 0.6 and 1 with reverse repeats; any running flicker is
     * replaced.
     */
    private void animateFlickerGuide() {
        mAnimationTracker.cancelAnimation(GUIDE_FLICKER_ANIM);
        FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation anim) {
                mRenderer.requestRenderContinuously(WideSelfieUIComponent.this);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mRenderer.requestRenderWhenDirty(WideSelfieUIComponent.this);
            }
        }, GUIDE_FLICKER_DURATION, 0.6f, 1, Animation.RepeatMode.REVERSE, 1000);
        anim.startAnimation(new Texture[] {mGuideTexture}, mOrientation);
        anim.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(anim, GUIDE_FLICKER_ANIM);
    }

    /**
     * Fades preview and frame from 0 to 1 in 200 ms, replacing any running fade-in.
     */
    private void animateShowLivePreview() {
        mAnimationTracker.cancelAnimation(FADE_IN_ANIM);
        FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation anim) {
                mRenderer.requestRenderContinuously(WideSelfieUIComponent.this);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mRenderer.requestRenderWhenDirty(WideSelfieUIComponent.this);
            }
        }, FADE_DURATION, 0, 1, Animation.RepeatMode.RESTART, 0);
        anim.startAnimation(new Texture[] {mWideSelfieLivePreviewTexture, mWideSelfieRectangleTexture}, mOrientation);
        anim.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(anim, FADE_IN_ANIM);
    }

    /**
     * Removes pending delayed captures and stops the guide timer, whose task sets resources on
     * mGuideTexture, before textures are unloaded.
     */
    @Override
    protected void unloadTextures() {
        mHandler.removeCallbacksAndMessages(null);
        cancelGuideTimer();
        mGuideTexture.unloadTexture();
        mWideSelfieLivePreviewTexture.unloadTexture();
        mSavingProgressTex.unloadTexture();
        mWideSelfieRectangleTexture.unloadTexture();
        mCurvedBitmapTexture.unloadTexture();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, which is why a new Timer is created each
     * time the cycling starts.
     */
    private void cancelGuideTimer() {
        if (mTimerIsRunning) {
            mSetGuideResourceTimer.cancel();
            mTimerIsRunning = false;
        }
    }

    /**
     * Fits the stitched preview bitmap to the thumbnail height. Example: maxWidth 2000, maxHeight
     * 400, height 249 give mDisplayWidth 1245 and scale 0.6225. Because mDisplayWidth / scale
     * equals maxWidth, the source rect spans the full width and the image is scaled evenly. It
     * expects positive maxWidth and maxHeight.
     */
    private void handleProgressMessage(Bundle bundle) {
        Bitmap bitmap = bundle.getParcelable("preview");
        if (bitmap == null) {
            return;
        }

        float height;
        float width;
        if (mOrientation == 90 || mOrientation == 270) {
            height = mSmallPreviewWidth;
            width = mSmallPreviewHeight;
        } else {
            height = mSmallPreviewHeight;
            width = mSmallPreviewWidth;

        }

        // Clears the bundle's reference before the bitmap is recycled, so later reads of the
        // bundle get null rather than a recycled bitmap.
        bundle.putParcelable("preview", null);
        int w = bundle.getInt("maxWidth");
        int h = bundle.getInt("maxHeight");

        mDisplayWidth = w * height / h;
        float scale = 1.0f * height / h;

        Bitmap croppedTextureBitmap = Bitmap.createBitmap((int)mDisplayWidth, (int)height, Bitmap.Config.ARGB_8888);
        Canvas cropCanvas = new Canvas(croppedTextureBitmap);
        cropCanvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC);
        cropCanvas.save();
        cropCanvas.drawBitmap(bitmap, new Rect((int)(w - mDisplayWidth / scale) / 2, 0,
                (int)(w + mDisplayWidth / scale) / 2, h),
                new Rect(0, 0, (int)mDisplayWidth, (int)height), null);
        bitmap.recycle();
        mCurvedBitmapTexture.setBitmap(croppedTextureBitmap, true);
        mCurvedBitmapTexture.clearPreScale();
        mCurvedBitmapTexture.initVertexData(4, mDisplayWidth, height);
        mCurvedBitmapTexture.setVisibility(true);
    }

    /**
     * Here x is the sweep angle and y the cross angle. The first call of a sweep anchors
     * mStartPoint. Orientation 0 example: mDisplayWidth = 432 * 249 / 320 ≈ 336, minus a 140 px
     * width leaves ≈ 196 px of travel over 50 degrees, ≈ 3.92 px per degree. A 10-degree sweep
     * gives (int)39.2 = 39, times 0.9 = 35.1 px.
     */
    private void handleProgressMessage(int x, int y) {
        if (mViewSize == null) {
            return;
        }

        if (!mIsCapturing) {
            return;
        }

        if (mStartPoint == null) {
            mStartPoint = new Point(x, y);
        }

        float thumbnailHeight = 320;
        float thumbnailWidth = 432;
        float height;
        float width;
        // In 90/270 the preview's sides swap and the reference thumbnail height becomes 240.
        if (mOrientation == 90 || mOrientation == 270) {
            height = mSmallPreviewWidth;
            width = mSmallPreviewHeight;
            thumbnailHeight = 240;
        } else {
            height = mSmallPreviewHeight;
            width = mSmallPreviewWidth;

        }

        mDisplayWidth = thumbnailWidth * height / thumbnailHeight;

        float scale = 0.9f;
        float livePreviewDisplayWidth = mDisplayWidth - width;

        float proportion = 1.0f * livePreviewDisplayWidth / (mAccumulateY_whenOKtoShoot * 2);

        // Each term is truncated before subtracting, so transX moves in steps of 0.9 px. transY
        // uses the raw angle difference in degrees times 0.9, with no proportion.
        float transX = ((int)(x * proportion) - (int)(mStartPoint.x * proportion)) * scale;
        float transY = (mStartPoint.y - y) * scale;
        if (Util.DEBUG) {
            Log.d(TAG, "mOrientation = " + mOrientation + ", scale = " + scale
                    + ", livePreviewDisplayWidth = " + width
                    + ", transX = " + transX+ ", transY = " + transY);
        }
        double zTranslate = 0;
        // In 90 and 270 the guide is turned to match, the 3D shift runs along Y and the cross
        // shift goes to screen X; in 0/180 the shift is along X and the cross shift along Y.
        if (mOrientation == 90) {
            mGuideTexture.clearRotation();
            mGuideTexture.setRotation(90, 0, 0, 1);
            zTranslate = mWideSelfieLivePreviewTexture.set3dTranslationY(ANGLE, transX, mDisplayWidth, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieRectangleTexture.set3dTranslationY(ANGLE, transX, mDisplayWidth, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieLivePreviewTexture.setPostScreenTranslation(transY, 0, 0);
            mWideSelfieRectangleTexture.setPostScreenTranslation(transY, 0, 0);
        } else if (mOrientation == 270) {
            mGuideTexture.clearRotation();
            mGuideTexture.setRotation(270, 0, 0, 1);
            zTranslate = mWideSelfieLivePreviewTexture.set3dTranslationY(ANGLE, transX, mDisplayWidth, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieRectangleTexture.set3dTranslationY(ANGLE, transX, mDisplayWidth, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieLivePreviewTexture.setPostScreenTranslation(transY, 0, 0);
            mWideSelfieRectangleTexture.setPostScreenTranslation(transY, 0, 0);
        } else {
            mGuideTexture.clearRotation();
            zTranslate = mWideSelfieLivePreviewTexture.set3dTranslationX(ANGLE, transX, mDisplayWidth, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieRectangleTexture.set3dTranslationX(ANGLE, transX, mDisplayWidth, mSmallPreviewWidth, mSmallPreviewHeight);
            mWideSelfieLivePreviewTexture.setPostScreenTranslation(0, transY, 0);
            mWideSelfieRectangleTexture.setPostScreenTranslation(0, transY, 0);
        }

        // A positive depth is rounded up, e.g. 3.4 becomes 4. The three textures move back by 4
        // and scale by (4 + 20) / 20 = 1.2 to keep their size on screen. The scale is reapplied
        // only when the strip's current scale differs.
        if (zTranslate > 0) {
            zTranslate = (int) zTranslate + 1;
            mWideSelfieLivePreviewTexture.setPostTranslation(0, 0, (float)(-zTranslate));
            mWideSelfieRectangleTexture.setPostTranslation(0, 0, (float)(-zTranslate));
            mCurvedBitmapTexture.setPostTranslation(0, 0, (float)(-zTranslate));
            float postScale = (float) ((zTranslate + 20) / 20.0);
            if (mCurvedBitmapTexture.getPostScale().x != postScale) {
                mWideSelfieLivePreviewTexture.setPostScale(postScale, postScale, 1);
                mWideSelfieRectangleTexture.setPostScale(postScale, postScale, 1);
                mCurvedBitmapTexture.setPostScale(postScale, postScale, 1);
            }
        } else {
            mCurvedBitmapTexture.clearTranslation();
            mWideSelfieLivePreviewTexture.clearTranslation();
            mWideSelfieRectangleTexture.clearTranslation();
            mCurvedBitmapTexture.clearScale();
            mWideSelfieLivePreviewTexture.clearScale();
            mWideSelfieRectangleTexture.clearScale();
        }

        // Once either side is shot the cycling timer stops. With no side shot, a shift past ±10 px
        // shows a fixed arrow (mirrored in 90) and begins a flicker if the timer was running.
        // Within ±10 px the flicker stops and a timer cycles icons every 500 ms, starting at once.
        if (mRightImageAlreadyShotFlag != 0 || mLeftImageAlreadyShotFlag != 0) {
            cancelGuideTimer();
        }
        if (mRightImageAlreadyShotFlag == 0 && mLeftImageAlreadyShotFlag == 0) {
            if (transX > GUIDE_TRANS_ACCURACY) {
                if (mTimerIsRunning) {
                    mSetGuideResourceTimer.cancel();
                    animateFlickerGuide();
                }
                mTimerIsRunning = false;
                mGuideTexture.setResource(getGuideResource(
                        mOrientation == 90 ? GuideDerictions.GUIDE_LEFT : GuideDerictions.GUIDE_RIGHT, mOrientation));
            } else if (transX < -GUIDE_TRANS_ACCURACY) {
                if (mTimerIsRunning) {
                    mSetGuideResourceTimer.cancel();
                    animateFlickerGuide();
                }
                mTimerIsRunning = false;
                mGuideTexture.setResource(getGuideResource(
                        mOrientation == 90 ? GuideDerictions.GUIDE_RIGHT : GuideDerictions.GUIDE_LEFT, mOrientation));
            } else {
                mAnimationTracker.cancelAnimation(GUIDE_FLICKER_ANIM);
                if (!mTimerIsRunning) {
                    mSetGuideResourceTimer = new Timer();
                    mSetGuideResourceTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mGuideTexture.setResource(getCurrentGuideResource());
                            ++mResourceIndex;
                        }
                    }, 0, GUIDE_ANIMATION_DURATION);
                    mTimerIsRunning = true;
                }
            }
        } else if (mRightImageAlreadyShotFlag == 0 && mLeftImageAlreadyShotFlag == 1) {
            mGuideTexture.setResource(getGuideResource(
                    mOrientation == 90 ? GuideDerictions.GUIDE_LEFT : GuideDerictions.GUIDE_RIGHT, mOrientation));
        } else if (mRightImageAlreadyShotFlag == 1 && mLeftImageAlreadyShotFlag == 0 ) {
            mGuideTexture.setResource(getGuideResource(
                    mOrientation == 90 ? GuideDerictions.GUIDE_RIGHT : GuideDerictions.GUIDE_LEFT, mOrientation));
        }

        // The guide is repositioned on every call and drawn at z = -1.
        float thumbnailCenterY = getThumbnailCenterY();
        mGuideTexture.setPostTranslation(getGuideCenterX(), getGuideCenterY(thumbnailCenterY),
                    -1);
        mGuideTexture.setVisibility(true);
        if (Util.DEBUG) {
            Log.d(TAG, "mSmallPreviewHeight = " + mSmallPreviewHeight + ", mSmallPreviewWidth = " + mSmallPreviewWidth
                    + ", thumbnailHeight = " + thumbnailHeight
                    + ", thumbnailWidth = " + thumbnailWidth
                    + ", mDisplayWidth = " + mDisplayWidth
                    + ", zTranslate = " + zTranslate);
        }
    }

    /**
     * Kind of guide icon; getGuideResource maps each to a drawable per orientation.
     */
    private enum GuideDerictions {
        GUIDE_CENTER, GUIDE_LEFT, GUIDE_RIGHT, GUIDE_DOWN, GUIDE_UP
    }

    /**
     * 90 and 270 each have their own vertical drawables; every other orientation uses the
     * horizontal set.
     */
    private int getGuideResource(GuideDerictions derictions, int orientation) {
        switch (derictions) {
            case GUIDE_CENTER:
                return orientation == 90 ? R.drawable.scope_vertical_center
                        : orientation == 270 ? R.drawable.scope_vertical_center2
                        : R.drawable.scope_center;
            case GUIDE_LEFT:
                return orientation == 90 ? R.drawable.scope_vertical_left
                        : orientation == 270 ? R.drawable.scope_vertical_left2
                        : R.drawable.scope_left;
            case GUIDE_RIGHT:
                return orientation == 90 ? R.drawable.scope_vertical_right
                        : orientation == 270 ? R.drawable.scope_vertical_right2
                        : R.drawable.scope_right;
            case GUIDE_DOWN:
                return orientation == 90 ? R.drawable.scope_vertical_c1
                        : orientation == 270 ? R.drawable.scope_vertical_c2
                        : R.drawable.scope_center2;
            case GUIDE_UP:
                return orientation == 90 ? R.drawable.scope_vertical_a1
                        : orientation == 270 ? R.drawable.scope_vertical_a2
                        : R.drawable.scope_center3;
            default:
                return -1;
        }
    }

    /**
     * Runs on the Timer thread and cycles center, left, right as the index climbs. If the index
     * ever wrapped to a negative value, the negative remainder would fall to the default, center.
     */
    private int getCurrentGuideResource() {
        switch (mResourceIndex % 3) {
            case 0:
                return getGuideResource(GuideDerictions.GUIDE_CENTER, mOrientation);
            case 1:
                return getGuideResource(GuideDerictions.GUIDE_LEFT, mOrientation);
            case 2:
                return getGuideResource(GuideDerictions.GUIDE_RIGHT, mOrientation);
            default:
                return getGuideResource(GuideDerictions.GUIDE_CENTER, mOrientation);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * The call order sets draw order. The strip and guide use the projection passed in, while the
     * ring, preview and frame use the origin view matrix.
     */
    @Override
    public void onDraw(float[] proj, float[] cameraView, float[] modelTransform) {
        mSavingProgressTex.draw(CameraPreview.getViewMatrixOrigin(), modelTransform);
        mCurvedBitmapTexture.draw(proj, cameraView);
        mWideSelfieLivePreviewTexture.draw(CameraPreview.getViewMatrixOrigin(), modelTransform);
        mWideSelfieRectangleTexture.draw(CameraPreview.getViewMatrixOrigin(), modelTransform);
        mGuideTexture.draw(proj, modelTransform);
    }

    /**
     * Advances tracked animations and asks for a draw only while the ring, frame or guide is
     * visible; the live preview is shown and hidden together with the frame in the state paths.
     */
    @Override
    public boolean onPreDraw(float[] proj, float[] cameraView, float[] modelTransform) {
        mAnimationTracker.animationUpdate(proj);
        return mSavingProgressTex.isVisible()
                || mWideSelfieRectangleTexture.isVisible()
                || mGuideTexture.isVisible();
    }

    /**
     * Replays a deferred rotation first, then recomputes the offset and the width from the last
     * idle height, which is 0 before the first idle entry. The ring move is posted and skipped if
     * mViewSize is still null when it runs.
     */
    @Override
    public void onSurfaceChanged(PreviewSize previewSizeOld, PreviewSize previewSize) {
        if (mDeferredRotation) {
            mDeferredRotation = false;
            onRotate(mOrientation);
        }

        mPreviewOffset = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
        mSmallPreviewWidth = mSmallPreviewHeight * previewSize.height / previewSize.width;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewSize == null) {
                    return;
                }
                mSavingProgressTex.setPostTranslation(0, mPreviewOffset, 0);
            }
        });
    }

    /**
     * Only applies when the renderer reports a zero Y offset. It returns half of nav bar + 12 dp +
     * full shutter height (the two halves add to one), e.g. (144 + 36 + 240) / 2 = 210 px at
     * density 3; otherwise 0. The shutter component must be a ShutterButton.
     */
    private float getPaddingBottom() {
        ShutterButton shutterButton = (ShutterButton) mTextureManager.getComponent(DrawOrder.SHUTTER_BUTTON);
        float shutterPaddingSpace = mRenderer.getSurfaceDensity() * PADDING;
        float navBarHeight = CameraApp.getInstance().hasSoftTSB() ?
                mRenderer.getNavBarSize().y : 0;
        return mRenderer.getYOffsetIfNotWideScreen() == 0.0f
                ? (navBarHeight + shutterPaddingSpace
                + shutterButton.getLayoutSize().y / 2.0f + shutterButton.getLayoutSize().y / 2.0f) / 2.0f
                : 0.0f;
    }

}
