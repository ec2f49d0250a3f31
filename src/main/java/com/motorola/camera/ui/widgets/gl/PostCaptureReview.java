/*
 * Shows a framed review of the last photo or video and lets the user accept, delete, print or play
 * it. A review is shown once two things have happened: a frame has arrived and the camera state
 * machine has entered a review state. The frame comes from the PostCapture component texture or
 * from a thumbnail decoded from JPEG data. checkState waits for both, loads the button textures on
 * the GL thread, lays out and shows the widgets, and sets mDirty. onDrawFbo then draws the white
 * frame, black backing and image into an off-screen texture. When mDirty is set it also reveals
 * that texture, which onDraw puts on screen under the buttons. Result states end the review:
 * accept slides the texture away and delete shrinks and fades it, while touches, zoom and
 * print-attach changes can raise an accept event.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.opengl.GLES31;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ProfileSelector;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchPrinterTask;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.BitmapTexture;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Listens to zoom changes, to PostCapture frame availability and to JPEG review data, and each can
 * start or end the review shown here.
 */
public class PostCaptureReview extends iGlComponent implements ZoomStateMachine.ZoomListener, PostCapture.PostCaptureListener, ImageCaptureManager.ImageReviewListener {
    private static final int FRAME_COLOR = -1;
    /**
     * No frame is pending, so onDrawFbo skips the off-screen pass.
     */
    private static final int FRAME_NONE = 0;
    /**
     * The next off-screen pass draws the texture owned by the PostCapture component.
     */
    private static final int FRAME_POST_CAPTURE = 1;
    /**
     * The next off-screen pass draws mBitmapTexture, which holds the thumbnail decoded in
     * onImageReview.
     */
    private static final int FRAME_BITMAP = 2;

    private static final long POST_CAPTURE_DURATION_FIRST = 300;
    /**
     * Duration of both the accept and the delete dismiss animations.
     */
    private static final long POST_CAPTURE_DURATION = 200;

    private static final String TAG = "PostCaptureReview";

    /**
     * White border around the media, sized by setFrameSizes. Its visibility also serves as the
     * "review is on screen" test in onUiEvent, onZoomStateChange, mPrintModListener and onPreDraw.
     */
    private FrameTexture mFrameTexture;
    /**
     * Black rectangle the size of the media area. setButtonPositions reads its translation and
     * scale to place the button row.
     */
    private FrameTexture mBlackTexture;
    /**
     * Holds the composed review picture. onDrawFbo renders into it and onDraw draws it; the
     * dismiss animations move, scale and fade it.
     */
    private OffScreenTexture mOffScreenTexture;
    private AnimatedButtonTexture mAcceptBtn;
    private AnimatedButtonTexture mPlayBtn;
    private AnimatedButtonTexture mDeleteBtn;
    private AnimatedButtonTexture mPrintBtn;
    private BitmapTexture mBitmapTexture;
    /**
     * Orthographic projection used only for the off-screen pass, built in loadTextures.
     */
    private float[] mOffScreenProj;
    /**
     * Content URI and MIME type of the reviewed video, set when video review starts and used by
     * the play button to build a view intent.
     */
    private Uri mUri;
    private String mMimeType;

    /**
     * Set by checkState once the buttons are shown, and cleared by onDrawFbo when it reveals the
     * off-screen texture. It is volatile because onPreDraw reads it without taking the lock.
     */
    private volatile boolean mDirty = false;

    @Frame
    private int mFrameReceived = FRAME_NONE;
    /**
     * True from entering a review state until onDrawFbo reveals the review; checkState shows
     * nothing while it is false.
     */
    private boolean mReviewState = false;
    /**
     * Button textures are loaded lazily by checkState, not by loadTextures, and unloaded only when
     * this flag is set.
     */
    private boolean mButtonsLoaded = false;
    /**
     * True only for video review. It shows the play button and also forces the front-camera flip
     * in onDrawFbo.
     */
    private boolean mShowPlay = false;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * These layout sizes are density-independent and are always multiplied by mDensity before use.
     */
    private static float BORDER = 5;
    private static float BUTTON_INSET = 20;
    private static float MARGIN_X = 15;
    private static float PADDING_BUTTON = 16;

    /**
     * Thumbnails are decoded at a quarter of the view height, for example 600 for a view 2400
     * high.
     */
    private static final float IMAGE_SCALE_FACTOR = 0.25f;
    /**
     * Image aspect used when the review is started for printing, as width over height 2:3.
     */
    private static final float PRINT_ASPECT_RATIO = 0.6666667f;

    private float mDensity;

    /**
     * Any change to the print-attached setting while a review is on screen, outside service mode,
     * accepts the review.
     */
    SettingChangeListener mPrintModListener = new SettingChangeListener() {
        @Override
        public void onChange(Setting setting) {
            if (mFrameTexture.isVisible() && !SettingsHelper.isServiceMode()) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.REVIEW_ACCEPT));
            }
        }
    };

    /**
     * Auto-dismiss that accepts the review. doDelayedDismiss posts it; a touch or leaving the
     * review state removes it.
     */
    private Runnable mDismissRunnable = () ->
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.REVIEW_ACCEPT));

    /**
     * Allowed values for mFrameReceived; FRAME_COLOR is not among them.
     */
    @IntDef(value = {
            FRAME_NONE,
            FRAME_POST_CAPTURE,
            FRAME_BITMAP
    })
    private @interface Frame { }

    PostCaptureReview(@NonNull iTextureManager textureManager,
                      @NonNull iRenderer renderer) {
        super(textureManager, renderer);
        // Density is read once here and refreshed in onSurfaceChanged.
        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    public void onZoomStateChange(ZoomStateMachine.ZoomState state, float zoomRatio, float currentZoom) {
        // Only a change into the ZOOMING state counts, and only while the review is visible. The
        // listener is registered in stateChanged only when isHasselblad is true.
        if(ZoomStateMachine.ZoomState.ZOOMING == state && mFrameTexture.isVisible() && !SettingsHelper.isServiceMode()) {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.REVIEW_ACCEPT));
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Builds every texture and the off-screen projection. The buttons are only created and
     * configured here; their textures are loaded later by checkState.
     */
    @Override
    public synchronized boolean loadTextures() {

        // Reset so that checkState reloads the button textures for the newly created button
        // objects.
        mButtonsLoaded = false;

        mFrameTexture = new FrameTexture(mRenderer,
            new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE},
            false) {
            @Override
            protected void onSingleTap(PointF upPoint, long elapsedTime, long duration) {
                // Tapping the framed image opens the photo, except in service mode.
                if (!SettingsHelper.isServiceMode()) {
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.OPEN_PHOTO));
                }
            }
        };

        mBlackTexture = new FrameTexture(mRenderer,
                new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK},
                false);

        mBitmapTexture = new BitmapTexture(mRenderer);

        mAcceptBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Trigger getButtonEvent(long elapsedRealTime, long durationUp) {
                return new Trigger(Trigger.Event.REVIEW_ACCEPT);
            }

            @Override
            protected String getTag() {
                return null;
            }
        };
        
        mDeleteBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Trigger getButtonEvent(long elapsedRealTime, long durationUp) {
                return new Trigger(Trigger.Event.REVIEW_CANCEL);
            }
            @Override
            protected String getTag() {
                return null;
            }
        };

        // The play button raises no state-machine event, because getButtonEvent returns null.
        // Instead its tap handler cancels the pending touch behaviour and launches a viewer for
        // mUri with read permission granted.
        mPlayBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected void onSingleTap(PointF upPoint, long elapsedTime, long duration) {
                mTouchBehavior.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Util.getUri(intent, mUri), mMimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Util.ActivityLaunchRequestInfo activityLaunchRequestInfo = new Util.ActivityLaunchRequestInfo(
                    intent, null,
                    Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.VIDEO_PLAYER, 0);
                mRenderer.startActivity(activityLaunchRequestInfo);
            }

            @Override
            protected Trigger getButtonEvent(long elapsedRealTime, long durationUp) {
                return null;
            }

            @Override
            protected String getTag() {
                return null;
            }
        };

        mPrintBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Trigger getButtonEvent(long elapsedRealTime, long durationUp) {
                return new Trigger(Trigger.Event.REVIEW_PRINT);
            }
            @Override
            protected String getTag() {
                return null;
            }
        };

        mOffScreenTexture = new OffScreenTexture(mRenderer);

        mAcceptBtn.setButtonResources(12, 13, 86, 86);
        mPlayBtn.setButtonResources(12, 13, 254, 254);
        mDeleteBtn.setButtonResources(12, 13, 85, 85);
        mPrintBtn.setButtonResources(12, 13, 255, 255);

        mFrameTexture.loadTexture();
        mBlackTexture.loadTexture();
        mBitmapTexture.loadTexture();

        mOffScreenTexture.setViewScale();
        mOffScreenTexture.loadTexture();
        // Kept hidden until onDrawFbo sees mDirty, so a half-built review never reaches the
        // screen.
        mOffScreenTexture.setVisibility(false);

        mOffScreenProj = new float[16];
        Matrix.setIdentityM(mOffScreenProj, 0);
        // The box spans the view centred on the origin, so all post-translations are pixel offsets
        // from the view centre. Depth is clipped to the range 10 to 20.
        Matrix.orthoM(mOffScreenProj,0 , - mViewSize.width/2f, mViewSize.width/2f, - mViewSize.height/2f, mViewSize.height/2f, 10, 20);

        // Everything starts hidden; setVisibility also resets leftover animation scale and alpha.
        setVisibility(false, false);

        // Registration is paired with the unregister call in unloadTextures.
        SettingsManager.registerChangeListener(SettingsManager.MOD_PRINT_ATTACHED, mPrintModListener);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing to release if loadTextures has not run.
        if (!isTexInitialized()) {
            return;
        }
        SettingsManager.unregisterChangeListener(SettingsManager.MOD_PRINT_ATTACHED, mPrintModListener);
        mFrameTexture.unloadTexture();
        mBlackTexture.unloadTexture();
        mBitmapTexture.unloadTexture();
        // Buttons are unloaded only if checkState actually loaded them.
        if (mButtonsLoaded) {
            mAcceptBtn.unloadTexture();
            mPlayBtn.unloadTexture();
            mDeleteBtn.unloadTexture();
            mPrintBtn.unloadTexture();
            mButtonsLoaded = false;
        }
        mOffScreenTexture.unloadTexture();
    }

    private void setFrameSizes() {
        setFrameSizes(null);
    }

    /**
     * Fits the capture aspect into the space left after the tsb offset, any notch and the side
     * margins. The frame and black textures are scaled to that size, and the optional image
     * texture to the media size. If the capture size is missing or zero, the method returns and
     * leaves the previous scales in place.
     */
    private void setFrameSizes(Texture imageTexture) {
        CameraApp app = CameraApp.getInstance();
        Size captureSize;
        // Video service mode sizes the review from the video size setting, and every other mode
        // uses the picture size.
        if (SettingsHelper.isVideoServiceMode()) {
            VideoFormat videoFormat = SettingsManager.get(SettingsManager.VIDEO_SIZE).getValue();
            captureSize = videoFormat.mVideoSize;
        } else {
            captureSize = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        }
        if (captureSize == null || captureSize.getWidth() == 0 || captureSize.getHeight() == 0) {
            return;
        }

        float captureAspect = new PreviewSize(captureSize).getTrueAspectRatio();

        PointF tsbOffset = mRenderer.getTsbOffsetBasedOnOrientation();

        float notchAdjustX = 0;
        if (app.isNotchScreen()) {
            notchAdjustX = app.getNotchUnuseArea();
        }

        // Available height excludes the tsb offset and the unused notch area. Available width
        // excludes MARGIN_X on both sides.
        float viewHeight = mViewSize.height -  tsbOffset.y - notchAdjustX;
        float viewWidth = mViewSize.width - 2 * MARGIN_X * mDensity;
        float frameWidth;
        float frameHeight;
        float mediaWidth;
        float mediaHeight;

        // Height and width are passed in this order so that its aspect can be compared with
        // captureAspect.
        PreviewSize bestFitPreviewSize = new PreviewSize((int)viewHeight, (int)viewWidth);

        // When the capture aspect is at least the area's aspect, height is the limit. For example,
        // with viewHeight 2000, density 2 and captureAspect 1.5: media is 1980 by 1320, and the
        // frame is 1340 wide and 2000 high. Otherwise width is the limit and height is derived
        // from it.
        if (captureAspect >= bestFitPreviewSize.getTrueAspectRatio()) {
            mediaHeight = viewHeight - BORDER * 2 * mDensity;
            mediaWidth = mediaHeight / captureAspect;
            frameWidth = mediaWidth + (BORDER * 2 * mDensity);
            frameHeight = viewHeight;
        } else{
            mediaWidth = viewWidth - BORDER * 2 * mDensity;
            mediaHeight = mediaWidth * captureAspect;
            frameHeight = mediaHeight + (BORDER * 2 * mDensity);
            frameWidth = viewWidth;
        }

        // Both scales are given as half of each size.
        mFrameTexture.setPostScale(frameWidth/2, frameHeight/2, 0);
        mBlackTexture.setPostScale(mediaWidth/2, mediaHeight/2, 0);
        // adjust for tsb
        Vector3F offset = new Vector3F(0, tsbOffset.y / 2, 0);
        mFrameTexture.setPostTranslation(offset);
        mBlackTexture.setPostTranslation(offset);
        mBitmapTexture.setPostTranslation(offset);

        if (imageTexture != null) {
            imageTexture.setPostTranslation(offset);
        }

        float aspectRatio;
        // The image aspect comes from the preview size, except for printing, which uses the fixed
        // 2:3 ratio.
        if (SettingsHelper.isMod360()) {
            aspectRatio = (float) mPreviewSize.width / mPreviewSize.height;
        } else if (SettingsHelper.isInstaPrintLaunch()) {
            aspectRatio = PRINT_ASPECT_RATIO;
            // For printing, the image height is mediaWidth divided by 2/3. For example, mediaWidth
            // 1000 gives 1500, and with mediaHeight 1800 the image moves up by (1800 - 1500) / 2 =
            // 150.
            float scaledHeight = mediaWidth / PRINT_ASPECT_RATIO;
            float offsetY = (mediaHeight - scaledHeight)/2;
            // editing the offset
            offset.add(0, offsetY, 0);
            if (imageTexture != null) {
                imageTexture.setPostTranslation(offset);
            }
        } else {
            aspectRatio = (float) mPreviewSize.height / mPreviewSize.width;
        }
        // The frame's half-width minus one border equals half the media width in both branches
        // above, because frameWidth is always mediaWidth plus two borders.
        float imageWidth = mFrameTexture.getPostScale().x - BORDER * mDensity;
        float imageHeight = imageWidth / aspectRatio;

        if (imageTexture != null) {
            imageTexture.setPostScale(imageWidth, imageHeight, 1f);
        }
    }

    /**
     * Lays out one row of buttons just above the bottom edge of the media area. Delete is always
     * on the left. The middle slot holds print (with accept on the right) when printing is
     * possible, and play otherwise (with accept on the right).
     */
    private void setButtonPositions(boolean isVideo) {
        PointF layoutSize = mAcceptBtn.getLayoutSize();
        Vector3F videoTranslation = mBlackTexture.getPostTranslation();
        boolean print = false;
        // Printing needs a photo, no service mode, an attached print module and a handler for the
        // print option; setVisibility repeats the same test.
        if (!isVideo && !SettingsHelper.isServiceMode() && ModHelper.isInstaPrintAttached() &&
                LaunchPrinterTask.canHandlePrintOpt(CameraApp.getInstance().getApplicationContext())) {
            print = true;
        }

        // Bottom edge of the black rectangle, plus the inset, plus half a button height, so that
        // each button's lower edge sits BUTTON_INSET above the media's bottom edge.
        float yOffset = (videoTranslation.y - mBlackTexture.getPostScale().y +
                 BUTTON_INSET * mDensity) + layoutSize.y/2;
        // Side buttons move out by an extra half button width when the middle slot is used. For
        // example, with density 2 and a button 100 wide: 82 without a middle button and 132 with
        // one.
        float xOffset = PADDING_BUTTON * mDensity + layoutSize.x/2 +
                (isVideo || print ? layoutSize.x/2 : 0);
        if (print) {
            mPrintBtn.setPostTranslation(xOffset, yOffset, 0);
            mAcceptBtn.setPostTranslation(0, yOffset, 0);
            mDeleteBtn.setPostTranslation(-xOffset, yOffset, 0);
        } else {
            mAcceptBtn.setPostTranslation(xOffset, yOffset, 0);
            mPlayBtn.setPostTranslation(0, yOffset, 0);
            mDeleteBtn.setPostTranslation(-xOffset, yOffset, 0);
        }
        // Each icon turns with the device orientation while the row itself stays fixed.
        mAcceptBtn.setPreRotation(mOrientation, 0, 0, 1);
        mPlayBtn.setPreRotation(mOrientation, 0, 0, 1);
        mDeleteBtn.setPreRotation(mOrientation, 0, 0, 1);
        mPrintBtn.setPreRotation(mOrientation, 0, 0, 1);

        // For accessibility, the button centres are published in view coordinates with the origin
        // at the corner. Adding half the view size undoes the centre origin, and the array holds
        // x,y pairs for delete, accept, play and print in that order.
        if (CameraApp.getInstance().isAccessibilityEnabled()) {
            Bundle data = new Bundle();
            data.putIntArray("LAYOUT_X", new int[]{(int) (mDeleteBtn.getPostTranslation().x + mViewSize.width / 2f),
                    (int) (mDeleteBtn.getPostTranslation().y + mViewSize.height / 2f),
                    (int) (mAcceptBtn.getPostTranslation().x + mViewSize.width / 2f),
                    (int) (mAcceptBtn.getPostTranslation().y + mViewSize.height / 2f),
                    (int) (mPlayBtn.getPostTranslation().x + mViewSize.width / 2f),
                    (int) (mPlayBtn.getPostTranslation().y + mViewSize.height / 2f),
                    (int) (mPrintBtn.getPostTranslation().x + mViewSize.width / 2f),
                    (int) (mPrintBtn.getPostTranslation().y + mViewSize.height / 2f),
            });
            Notifier.getInstance().notify(Notifier.TYPE.REVIEW_LAYOUT, data);
        }
    }

    @Override
    public synchronized void onPostCaptureAvailable(boolean available, McfJpegRequestHolder jpegRequest) {
        // Frames are ignored unless post-capture review is enabled; the arguments are not used.
        if(!SettingsHelper.isPostCaptureReview()){
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onPostCaptureAvailable " + jpegRequest);
        }
        mFrameReceived = FRAME_POST_CAPTURE;
        checkState();
    }

    /**
     * Runs the off-screen pass once for each received frame, then reveals the result if checkState
     * has marked it dirty. Later frames that arrive after the reveal still redraw the contents,
     * but do not show the buttons again.
     */
    @Override
    public synchronized void onDrawFbo(float[] transformMatrix, float[] backgroundMatrix, float[] projMatrix) {

        if (mFrameReceived != FRAME_NONE) {

            if(Util.DEBUG) {
                Log.d(TAG, "onDrawFbo mFrameReceived:" + mFrameReceived);
            }

            Point size = mOffScreenTexture.getSize();
            // The framebuffer follows the current view size, so it is resized only when the size
            // has changed.
            if (size.x != mViewSize.width || size.y != mViewSize.height) {
                mOffScreenTexture.setSize(mViewSize.width, mViewSize.height);
                mOffScreenTexture.resizeTexture();
                mOffScreenTexture.setViewScale();
            }

            // Cleared to fully transparent, so only the frame area shows when the texture is drawn
            // on screen.
            GlToolBox.clearColor(0, 0, 0, 0);
            GlToolBox.bindFramebuffer(GLES31.GL_FRAMEBUFFER, mOffScreenTexture.getFb());
            GlToolBox.clear(GLES31.GL_COLOR_BUFFER_BIT | GLES31.GL_DEPTH_BUFFER_BIT);

            mOffScreenTexture.setViewPort();

            // Drawn back to front: white frame, black backing, then the image on top.
            mFrameTexture.draw(transformMatrix, mOffScreenProj);
            mBlackTexture.draw(transformMatrix, mOffScreenProj);
            Texture imageTexture;
            if (mFrameReceived == FRAME_BITMAP) {
                imageTexture = mBitmapTexture;
            } else {
                imageTexture = ((PostCapture) mTextureManager.getComponent(DrawOrder.POST_CAPTURE)).getPostCaptureTexture(this);
            }

            // Runs on every pass, because the image texture may change between passes and needs
            // its own scale and offset.
            setFrameSizes(imageTexture);

            // Flip front camera frames unless mirroring is enabled; video frames are always flipped.
            if(mFrameReceived == FRAME_POST_CAPTURE && SettingsManager.isCurrentFrontCamera() &&
                    (!SettingsManager.get(SettingsManager.FRONT_MIRROR).getValue() || mShowPlay)){
                // The flip axis follows the device orientation: a turn about the y axis at 0 or
                // 180 degrees, and about the x axis at 90 or 270.
                if (mOrientation == 0 || mOrientation == 180) {
                    imageTexture.setRotation(180f, 0, 1, 0);
                } else {
                    imageTexture.setRotation(180f, 1, 0, 0);
                }
            }

            imageTexture.draw(transformMatrix, mOffScreenProj);
            // Cleared here so the same frame is not drawn again on the next pass.
            mFrameReceived = FRAME_NONE;
        }
        if (mDirty) {
            if(Util.DEBUG) {
                Log.d(TAG, "onDrawFbo mDirty");
            }
            mDirty = false;
            // Clearing mReviewState means a further checkState cannot show the review again until
            // a review state is entered anew.
            mReviewState = false;
            mOffScreenTexture.setVisibility(true);
        }
    }

    @Override
    public boolean onPreDraw(float[] transformMatrix, float[] transformInverseMatrix, float[] projMatrix) {
        // Advances the dismiss animations that were registered with the tracker.
        mAnimationTracker.animationUpdate(transformMatrix);
        mAcceptBtn.onPreDraw(transformMatrix, projMatrix);
        mPlayBtn.onPreDraw(transformMatrix, projMatrix);
        mDeleteBtn.onPreDraw(transformMatrix, projMatrix);
        mPrintBtn.onPreDraw(transformMatrix, projMatrix);

        // Returns true while the review is shown, about to be revealed, or still animating out.
        return mFrameTexture.isVisible() || mDirty || mOffScreenTexture.isVisible() ;
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // Skipped while the view size is unknown or the new height is zero.
        if (mViewSize != null && newSize.height != 0) {
            mDensity = mRenderer.getSurfaceDensity();
            setFrameSizes();
        }
    }

    @Override
    public synchronized void onDraw(float[] transformMatrix, float[] transformInverseMatrix, float[] projMatrix) {

        // The composed review is drawn first so the buttons appear above it.
        mOffScreenTexture.draw(transformMatrix, projMatrix);
        mAcceptBtn.draw(transformMatrix, projMatrix);
        mDeleteBtn.draw(transformMatrix, projMatrix);
        mPlayBtn.draw(transformMatrix, projMatrix);
        mPrintBtn.draw(transformMatrix, projMatrix);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(SingleShotStates.SS_REVIEW_KEY, 
                     SingleShotStates.SS_REVIEW_RESULT_KEY,
                     SingleShotStates.SS_REVIEW_RESULT_PRINT_KEY,
                     VideoStates.VIDEO_REVIEW_KEY, 
                     VideoStates.VIDEO_REVIEW_RESULT_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Photo review sets no frame here; the frame arrives through onPostCaptureAvailable or
        // onImageReview, and whichever comes second triggers the display in checkState.
        if (event.isEntering(SingleShotStates.SS_REVIEW_KEY)) {
            if(SettingsHelper.isHasselblad()) {
                ((ZoomStateMachine) event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ZOOM)).addStateListener(this);
            }
            mShowPlay = false;
            mReviewState = true;
            checkState();
            FsmContext context = event.getContext();
            Bundle bundle = context.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            // A key code saved in the single-shot bundle, or 0 if none was saved, is passed on for
            // CTS handling.
            int keyCode = bundle.getInt("KEY_CODE", 0);
            processKeyEvent(keyCode);
        } else if (event.isEntering(VideoStates.VIDEO_REVIEW_KEY)) {
            if(SettingsHelper.isHasselblad()) {
                ((ZoomStateMachine) event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ZOOM)).addStateListener(this);
            }
            CapturedVideoData videoData = event.getContext().getCapturedVideoData();
            MediaRecorderData mediaRecorderData = videoData.getMediaRecorderData();
            mUri = videoData.getStoredUri();
            int fileFormat = mediaRecorderData.mFileFormat;
            mMimeType = ProfileSelector.getMimeType(fileFormat);
            // Video review marks the PostCapture frame itself, so checkState can show the review
            // right away.
            mFrameReceived = FRAME_POST_CAPTURE;
            mReviewState = true;
            mShowPlay = true;
            checkState();
        } else if (event.isExiting(SingleShotStates.SS_REVIEW_KEY) || 
                   event.isExiting(VideoStates.VIDEO_REVIEW_KEY)) {
            if (SettingsHelper.isHasselblad()) {
                ((ZoomStateMachine) event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ZOOM))
                        .removeStateListener(this);
            }
            // Leaving review cancels the auto-dismiss and hides the composed image. The frame and
            // buttons are hidden by the result state's dismiss handling.
            mHandler.removeCallbacks(mDismissRunnable);
            mOffScreenTexture.setVisibility(false);
        } else if (event.isEntering(SingleShotStates.SS_REVIEW_RESULT_KEY)) {
            FsmContext context = event.getContext();
            Bundle bundle = context.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            // Both photo result states read the same accept flag from the single-shot bundle.
            boolean accepted = bundle.getBoolean("REVIEW_ACCEPT");
            dismissReview(accepted);
        } else if (event.isEntering(SingleShotStates.SS_REVIEW_RESULT_PRINT_KEY)) {
            FsmContext context = event.getContext();
            Bundle bundle = context.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            boolean accepted = bundle.getBoolean("REVIEW_ACCEPT");
            dismissReview(accepted);
        } else if (event.isEntering(VideoStates.VIDEO_REVIEW_RESULT_KEY)) {
            FsmContext context = event.getContext();
            // The video result reads its flag from the video bundle.
            Bundle bundle = context.getBundle(FsmContext.BundleType.VIDEO);
            boolean accepted = bundle.getBoolean("REVIEW_ACCEPT");
            dismissReview(accepted);
        } else if(event.isEntering(StateHelper.getAppClosingKeys())) {
            setVisibility(false, false);
            ((PostCapture) mTextureManager.getComponent(DrawOrder.POST_CAPTURE)).removePostCaptureListener(this);
            // The image-review listener is changed through mHandler rather than directly on this
            // thread.
            mHandler.post(() -> ImageCaptureManager.setImageReviewListener(null));
        } else if (StateHelper.isExitingAppInit(event)) {
            ((PostCapture) mTextureManager.getComponent(DrawOrder.POST_CAPTURE)).addPostCaptureListener(this);
            mHandler.post(() -> ImageCaptureManager.setImageReviewListener(this));
        }
    }

    /**
     * Only in CTS capture mode: a centre or camera key that began the review is sent again as a
     * KEY trigger; other keys are dropped.
     */
    private void processKeyEvent(int keyCode) {
        CaptureIntent captureIntent = SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue();
        if (captureIntent != null && captureIntent.isCTSMode()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA) {
                Bundle extras = new Bundle(1);
                extras.putInt("KEY_CODE", keyCode);
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.KEY, extras));
            }
        }
    }

    /**
     * Accepting slides the review away, except in service mode where it is hidden at once.
     * Rejecting shrinks and fades it.
     */
    private void dismissReview(boolean accepted) {
        if (accepted) {
            if (!SettingsHelper.isServiceMode()) {
                animateAcceptReview();
            } else {
                setVisibility(false, false);
            }
        } else {
            animateDeleteReview();
        }
    }

    @Override
    public void onRotate(int degrees) {
        super.onRotate(degrees);
        // The orientation is stored by the base class even before the textures exist; the buttons
        // are updated only once loaded.
        if (!isTexInitialized()) {
            return;
        }
        mAcceptBtn.setDisplayOrientation(mOrientation);
        mPlayBtn.setDisplayOrientation(mOrientation);
        mDeleteBtn.setDisplayOrientation(mOrientation);
        mPrintBtn.setDisplayOrientation(mOrientation);
    }

    /**
     * Schedules the auto-accept. The setting is in seconds, so 3 posts the runnable after 3000 ms.
     * The print-specific setting replaces it when a print module is attached, and a value of zero
     * or less disables it.
     */
    private void doDelayedDismiss() {
        // Dont handle post-capture auto-dismiss for photo/video service mode
        if (!SettingsHelper.isPhotoServiceMode() && !SettingsHelper.isVideoServiceMode()) {
            int reviewDismiss = SettingsManager.get(SettingsManager.POST_CAPTURE_REVIEW).getValue();
            if (ModHelper.isInstaPrintAttached()) {
                reviewDismiss = SettingsManager.get(SettingsManager.POST_CAPTURE_REVIEW_PRINT).getValue();
            }
            if(reviewDismiss > 0) {
                mHandler.postDelayed(mDismissRunnable, reviewDismiss * 1000);
            }
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {

        if(mFrameTexture.isVisible()) {

            // Any touch during review, handled or not, cancels the pending auto-dismiss.
            mHandler.removeCallbacks(mDismissRunnable);

            // The first widget that handles the event stops the chain; the frame texture is asked
            // last.
            boolean handled = mAcceptBtn.onUiEvent(event)
                    || mPlayBtn.onUiEvent(event)
                    || mDeleteBtn.onUiEvent(event)
                    || mPrintBtn.onUiEvent(event)
                    || mFrameTexture.onUiEvent(event);
            return handled;
        } else {
            return false;
        }
    }

    @Override
    public void onImageReview(int rotation, ByteBuffer jpegData) {

        if(Util.DEBUG) {
            Log.d(TAG, "onImageReview orientation: " + rotation + " data:" + jpegData);
        }

        int lensFace = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        // Works back from the saved rotation and the sensor's facing and orientation to the device
        // orientation at capture.
        int captureOrientation = Util.undoCorrectOrientationRelativeToSensor(rotation, lensFace, sensorOrientation);

        byte[] jpegBytes = new byte[jpegData.remaining()];
        // Copying through a duplicate leaves the caller's buffer position unchanged.
        jpegData.duplicate().get(jpegBytes);
        Bitmap bitmap = Util.loadThumbnail(jpegBytes, (int) (mViewSize.height * IMAGE_SCALE_FACTOR));

        if(bitmap == null) {
            Log.e(TAG, "Unable to obtain post capture frame from JPEG data");
            return;
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, " captureOrientation:" + captureOrientation );
            }
        }

        // Rotates by the negative angle to undo the capture rotation.
        bitmap = Util.rotateImage(bitmap, -captureOrientation);

        // Maps any bitmap pixel size onto a span of 2 units, so the post-scale set in
        // setFrameSizes alone decides its final size. For example, a bitmap 600 wide gets an x
        // scale of 1/300.
        mBitmapTexture.setScale(2.0f/bitmap.getWidth(), 2.0f / bitmap.getHeight(), 1);
        mBitmapTexture.setBitmap(bitmap, true);
        mFrameReceived = FRAME_BITMAP;
        checkState();
    }

    /**
     * Shows or hides all review parts and resets the off-screen texture's scale and alpha left
     * over from a dismiss animation. Buttons are positioned only when showing.
     */
    private synchronized void setVisibility(boolean visible, boolean isVideo) {
        if (visible) {
            setButtonPositions(isVideo);
        }

        // reset animations variables
        mOffScreenTexture.setPostScale(1, 1, 1);
        mOffScreenTexture.setAlpha(1);

        mOffScreenTexture.setVisibility(visible);
        mFrameTexture.setClickable(visible);
        mFrameTexture.setVisibility(visible);
        mBlackTexture.setVisibility(visible);
        mBitmapTexture.setVisibility(visible);
        // The play button follows isVideo rather than visible, so hiding always passes false for
        // both.
        mPlayBtn.setVisibility(isVideo);
        mAcceptBtn.setVisibility(visible);
        mDeleteBtn.setVisibility(visible);

        boolean print = false;
        if (!isVideo && !SettingsHelper.isServiceMode() && ModHelper.isInstaPrintAttached() &&
                LaunchPrinterTask.canHandlePrintOpt(CameraApp.getInstance().getApplicationContext())) {
            print = true;
        }
        mPrintBtn.setVisibility(visible && print);
    }

    /**
     * Slides the composed review out along the screen axis that matches the orientation. At 0
     * degrees x moves to +width, at 180 to -width, at 90 y moves to +height, and at 270 to
     * -height.
     */
    private void animateAcceptReview() {
        boolean isX = mOrientation == 0 || mOrientation == 180;
        boolean isReverse = mOrientation == 270 || mOrientation == 180;
        // The slide starts from the current translation, so an interrupted position is continued
        // rather than restarted.
        final float start = isX ? mOffScreenTexture.getPostTranslation().x : mOffScreenTexture.getPostTranslation().y;
        float end = isX ? mViewSize.width : mViewSize.height;
        end = isReverse ? -1*end : end;

        mAcceptBtn.setVisibility(false);
        mPlayBtn.setVisibility(false);
        mDeleteBtn.setVisibility(false);
        mPrintBtn.setVisibility(false);
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Continuous rendering is requested for the length of the animation, and
                // onAnimationEnd returns to render-when-dirty.
                mRenderer.requestRenderContinuously(PostCaptureReview.this);
            }

            @Override
            public synchronized void applyValue(Animation animation, float nextValue) {
                Vector3F translate = mOffScreenTexture.getPostTranslation();
                if (isX) {
                    translate.x = nextValue;
                } else {
                    translate.y = nextValue;
                }
                mOffScreenTexture.setPostTranslation(translate);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(false, false);
                // The translation is reset so the next review appears centred.
                mOffScreenTexture.setPostTranslation(new Vector3F());
                mRenderer.requestRenderWhenDirty(PostCaptureReview.this);
            }
        }, POST_CAPTURE_DURATION, start, end, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mOffScreenTexture, mOrientation);
        animation.setInterpolator(new AccelerateInterpolator());
        // The tracker advances the animation from onPreDraw.
        mAnimationTracker.addAnimation(animation, 0);
    }

    /**
     * Shrinks and fades the composed review together, starting from its current alpha and going to
     * zero. For example, a value of 0.5 means half size and half opacity, though the accelerate
     * interpolator makes that value come later than half the time.
     */
    private void animateDeleteReview() {
        mAcceptBtn.setVisibility(false);
        mPlayBtn.setVisibility(false);
        mDeleteBtn.setVisibility(false);
        mPrintBtn.setVisibility(false);
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(PostCaptureReview.this);
            }

            @Override
            public synchronized void applyValue(Animation animation, float nextValue) {
                mOffScreenTexture.setAlpha(nextValue);
                mOffScreenTexture.setPostScale(nextValue, nextValue, 1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(false, false);
                mOffScreenTexture.setPostScale(1, 1, 1);
                mOffScreenTexture.setAlpha(1);
                // Scale, alpha and translation are all restored so the next review starts
                // unaltered.
                mOffScreenTexture.setPostTranslation(new Vector3F());
                mRenderer.requestRenderWhenDirty(PostCaptureReview.this);
            }
        }, POST_CAPTURE_DURATION, mOffScreenTexture.getAlpha(), 0, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mOffScreenTexture, mOrientation);
        animation.setInterpolator(new AccelerateInterpolator());
        mAnimationTracker.addAnimation(animation, 0);
    }

    /**
     * Shows the review only once both a frame is pending and a review state has been entered. The
     * first time, the button textures are loaded on the GL thread, and showing waits for that
     * load. Setting mDirty makes the next onDrawFbo reveal the composed image, and the
     * auto-dismiss is scheduled last.
     */
    private void checkState() {
        if(Util.DEBUG) {
            Log.d(TAG, "checkState mFrameReceived:" + mFrameReceived + " mReviewState:" + mReviewState + " mButtonsLoaded:" + mButtonsLoaded);
        }
        if (mFrameReceived != FRAME_NONE && mReviewState) {
            if (!mButtonsLoaded) {
                mRenderer.runOnGlThread(() -> {
                    mAcceptBtn.loadTexture();
                    mPlayBtn.loadTexture();
                    mDeleteBtn.loadTexture();
                    mPrintBtn.loadTexture();
                    mButtonsLoaded = true;
                    setVisibility(true, mShowPlay);
                    mDirty = true;
                    doDelayedDismiss();
                });
            } else {
                setVisibility(true, mShowPlay);
                mDirty = true;
                doDelayedDismiss();
            }
        }
    }
}
