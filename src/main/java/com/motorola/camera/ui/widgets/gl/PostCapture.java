/*
 * Keeps the most recent captured frame as a filterable YUV texture and tells registered listeners,
 * on the GL thread, when a post-capture image is ready. stateChanged follows camera state
 * transitions to record the kind of capture and to start and end the shot-to-shot KPI. An MCF
 * sub-state-machine adapter fills a shared request queue; its post-view callback loads the frame
 * into the texture and schedules notifyPostCaptureListeners, which notifies only for the
 * highest-priority, non-ignored request matching the frame timestamp. renderToFbo draws a texture
 * into an offscreen buffer, sized to fit the screen at reduced scale and cropped, rotated and
 * mirrored for the capture.
 */
package com.motorola.camera.ui.widgets.gl;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.WideSelfieShotStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxFrameData;
import com.motorola.camera.mcf.McfMetadata;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.shared.NotificationHelper;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewProcessingTexture;
import com.motorola.camera.ui.widgets.gl.textures.FilterYuvTexture;
import com.motorola.camera.ui.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Post Capture Component
 */
public class PostCapture extends iGlComponent {
    private final static String TAG = PostCapture.class.getSimpleName();
    /**
     * Post-view texture. It is created in loadTextures, filled with YUV data by setFrameData,
     * refreshed on the GL thread before listeners are notified, and used to build the texture
     * returned for photo captures.
     */
    private FilterYuvTexture mPostViewTex;
    /**
     * Set from the MCF instance id in setFrameData and reset to 0 for video and panorama results,
     * so that getMcfJpegReq can match queued requests against the shown frame.
     */
    private long mTimestamp; //timestamp of captured frame
    /**
     * Written by the MCF adapter callbacks and read during notification. Each loop over it locks
     * the list itself, because iterating a synchronizedList is not guarded by its own per-call
     * locking.
     */
    private final List<McfJpegRequestHolder> mMcfJpegReqQueue =
            Collections.synchronizedList(new ArrayList<McfJpegRequestHolder>());
    /**
     * Kind of the capture in progress, set when capture states are entered. It decides which
     * texture getPostCaptureTexture returns, whether the post-view texture is refreshed, and when
     * the shot-to-shot KPI ends.
     */
    private CaptureType mCaptureType = CaptureType.NONE;
    /**
     * The set is backed by a WeakHashMap, so a listener that is referenced only here can be
     * collected without removePostCaptureListener being called.
     */
    private Set<PostCaptureListener> mPostCaptureListeners = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Held in a field so that the same listener instance is passed to both register and
     * unregister.
     */
    private final SettingChangeListener mSettingChangeListener = (setting) -> onSettingChanged(setting);

    PostCapture(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    /**
     * Posts a notification whose tap launches the Google Photos app. It is reached only from the
     * first-capture branch of notifyPostCaptureListeners.
     */
    private void notifyGooglePhotosStorage() {
        String title = null;
        String message = null;
        Notification.BigTextStyle bigTextStyle = null;

        CameraApp context = CameraApp.getInstance();

        title = context.getString(R.string.photos_notification_title);
        message = context.getString(R.string.photos_notification_desc);
        bigTextStyle = new Notification.BigTextStyle().bigText(message);

        PackageManager packageManager = context.getPackageManager();
        Intent galleryIntent = null;

        if (packageManager != null) {
            galleryIntent = packageManager.getLaunchIntentForPackage
                    (LaunchGalleryTask.getPackageGooglePhotos());
        }

        // No launch intent means the package manager was missing or the Photos package has no
        // launch entry, so nothing is posted.
        if (galleryIntent == null) {
            return;
        }

        // The fixed id 1 means a later call replaces this notification instead of adding another.
        NotificationHelper.notify(
                context,
                1,
                NotificationHelper.createBuilder(
                        context,
                        NotificationHelper.getPhotosNotificationChannelID(
                                context, context.getString(R.string.notification_channel_name_photos)),
                        title,
                        message,
                        false,
                        true,
                        bigTextStyle,
                        R.drawable.btn_camera),
                galleryIntent);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected synchronized boolean loadTextures() {
        // A fresh texture is built on every load; the filter listener registered below is removed
        // again in unloadTextures.
        mPostViewTex = new FilterYuvTexture(mRenderer);
        mPostViewTex.setAlpha(1.0f);
        mPostViewTex.setRotation(0.0f, 0.0f, 0.0f, 1.0f);
        mPostViewTex.loadTexture();
        // Resetting to NONE keeps a capture type left over from before a reload from steering the
        // next notification.
        mCaptureType = CaptureType.NONE;
        registerChangeListener(true);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Without an initialized texture there is nothing to release, so the settings listener is
        // also left as it is.
        if (!isTexInitialized()) {
            return;
        }
        registerChangeListener(false);
        mPostViewTex.unloadTexture();
    }

    @Override
    public synchronized void onDrawFbo(float[] mtxProjection, float[] mtxView, float[] mtxModel) {
        //currently nothing done here
    }

    @Override
    public synchronized void onDraw(float[] mtxProjection, float[] mtxView, float[] mtxModel) {
        //currently nothing done here
    }

    @Override
    public boolean onPreDraw(float[] mtxProjection, float[] mtxView, float[] mtxModel) {
        return false;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Only these states reach stateChanged; a key must be added here before it can be handled
        // there.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_SET_REPEATING_KEY,
                        CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_KEY,
                        SingleShotStates.SS_MCF_CAPTURE_KEY,
                        VideoStates.VIDEO_KEY,
                        VideoStates.VIDEO_STOP_CAPTURE_KEY,
                        ViewfinderStates.VIEWFINDER_KEY,
                        PanoShotStates.PANO_SHOT_KEY,
                        WideSelfieShotStates.SELFIEWIDE_SHOT_KEY
                )
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> evt) {
        // For a software QCFA capture, the exit of the single-shot state does not end the
        // shot-to-shot KPI (that branch covers only SINGLE and MCF), so it is ended here once the
        // camera is idle again.
        if (StateHelper.isEnteringIdle(evt)) {
            if (!SettingsHelper.isHwQcfa() && SettingsHelper.isQcfaMode() && CaptureType.QCFA == mCaptureType) {
                mCaptureType = CaptureType.NONE;
                CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.SHOT_TO_SHOT_O);
            }
        }

        // The branches below form one else-if chain, so each event triggers at most one of them in
        // addition to the idle check above.
        if (evt.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.SHOT_TO_SHOT_O);
        } else if(evt.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (mCaptureType == CaptureType.SINGLE || mCaptureType == CaptureType.MCF) {
                CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.SHOT_TO_SHOT_O);
            }
        } else if(evt.isEntering(SingleShotStates.SS_CAPTURE_KEY)) {
            // Marking a software QCFA capture as QCFA moves the end of its KPI record to the idle
            // check above.
            if (!SettingsHelper.isHwQcfa() && SettingsHelper.isQcfaCaptureOngoing()) {
                setCaptureType(CaptureType.QCFA);
            } else {
                setCaptureType(CaptureType.SINGLE);
            }
        } else if(evt.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            setCaptureType(CaptureType.MCF);
        } else if(evt.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            setCaptureType(CaptureType.MULTI);
        } else if (evt.isEntering(VideoStates.VIDEO_KEY)) {
            setCaptureType(CaptureType.VIDEO);
        } else if (evt.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            // Listeners hear about a finished video only when the recording did not fail. The
            // timestamp is cleared because video results are never matched to MCF requests.
            boolean didFail = VideoStates.isRecordingError(evt.getContext());
            if (!didFail) {
                mTimestamp = 0;
                mRenderer.runOnGlThread(() -> notifyPostCaptureListeners());
            }
        } else if (evt.isEntering(PanoShotStates.PANO_SHOT_KEY) || evt.isEntering(WideSelfieShotStates.SELFIEWIDE_SHOT_KEY)) {
            setCaptureType(CaptureType.PANORAMA);
        } else if ((evt.isExiting(PanoShotStates.PANO_SHOT_KEY) || evt.isExiting(WideSelfieShotStates.SELFIEWIDE_SHOT_KEY)) &&
                evt.getContext().getModeSetup().getModeBundle().getBoolean("PANO_CAPTURE_SUCCESS")) {
            mTimestamp = 0;
            mRenderer.runOnGlThread(() -> notifyPostCaptureListeners());
        } else if (evt.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                && CameraModeSwitch.isUseCase(evt.getContext(), Constants.UseCase.CAMERA_INIT)) {
            // The MCF adapter is attached only when the session is created for camera
            // initialization, and it is detached when the app closes.
            evt.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF).addStateListener(mMcfAdapter);
        } else if (StateHelper.isEnteringAppClosing(evt)) {
            evt.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF).removeStateListener(mMcfAdapter);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        // Nothing is applied until a view size is known and the preview has a nonzero height.
        if (null == mViewSize || previewSize.height == 0) {
            return;
        }

        if (Util.DEBUG) {
            float viewRatio = viewSize.getAspectRatio();
            float previewRatio = previewSize.getAspectRatio();
            Log.d(TAG, "onPreviewStarted viewRatio: " + viewRatio + ", previewRatio: " + previewRatio);
        }
        applyPreviewChange(viewSize, previewSize);
    }

    @Override
    public synchronized void onRotate(int rotation) {
        // The rotation is stored even before the texture exists, because getCaptureOrientation
        // falls back to it when rendering to an offscreen buffer.
        mOrientation = rotation;
        if (!isTexInitialized()) {
            return;
        }
        mPostViewTex.setDisplayOrientation(rotation);
    }

    private void applyPreviewChange(PreviewSize viewSize, PreviewSize previewSize) {
        //updating preview size for post capture texture
        CameraPreviewProcessingTexture.setPreviewTexturePostScale(mPostViewTex, viewSize, previewSize);
        mPostViewTex.setSizes(viewSize, previewSize);
    }

    /**
     * based on the current capture type, this returns the Texture associated with the image
     * @param component Requesting component
     * @return copy of Texture to be saved
     */
    public synchronized Texture getPostCaptureTexture(iGlComponent component) {
        // Video and panorama results come from the live preview, so a copy of the camera preview
        // texture is returned; every other type gets a new FilterYuvTexture built from the
        // post-view texture.
        Texture postCaptureTex;
        if (mCaptureType == CaptureType.VIDEO || mCaptureType == CaptureType.PANORAMA) {
            CameraPreview cameraPreview = (CameraPreview) mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW);
            postCaptureTex = cameraPreview.getCameraPreviewTexCopy(component);
        } else {
            postCaptureTex = new FilterYuvTexture(mPostViewTex);
        }
        return postCaptureTex;
    }

    public synchronized void addPostCaptureListener(PostCaptureListener listener) {
        mPostCaptureListeners.add(listener);
    }

    public synchronized void removePostCaptureListener(PostCaptureListener listener) {
        mPostCaptureListeners.remove(listener);
    }

    private synchronized void registerChangeListener(boolean isAdd) {
        if (isAdd) {
            SettingsManager.registerChangeListener(SettingsManager.PHOTOS_FILTER,
                    mSettingChangeListener);
        } else {
            SettingsManager.unregisterChangeListener(SettingsManager.PHOTOS_FILTER,
                    mSettingChangeListener);
        }
    }

    private synchronized void onSettingChanged(Setting setting) {
        // Only the photos filter setting is handled; its value is applied so that the post-view
        // texture shows the filter currently selected.
        if (SettingsManager.PHOTOS_FILTER.mName.equals(setting.getKey())) {
            PhotosFiltersManager.Filter filter = (PhotosFiltersManager.Filter) setting.getValue();
            mPostViewTex.setFilter(filter);
        }
    }

    /**
     * Runs on the GL thread through runOnGlThread. For photo captures it first refreshes the
     * texture image, so listeners see the newly loaded frame.
     */
    private synchronized void notifyPostCaptureListeners() {
        boolean isVideo = mCaptureType == CaptureType.VIDEO;
        if (!isVideo && mCaptureType != CaptureType.PANORAMA) {
            mPostViewTex.updateTexImage();
        }
        McfJpegRequestHolder mcfJpegReq = null;
        // Only MCF captures look up a queued request, keyed by the timestamp that setFrameData
        // stored.
        if (CaptureType.MCF == mCaptureType) {
            mcfJpegReq = getMcfJpegReq(mTimestamp);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "notifyPostCaptureListeners mCaptureType:" + mCaptureType +
                    " mTimestamp:" + mTimestamp + " mcfJpegReq:" + mcfJpegReq);
        }
        // Listeners are notified when there is no MCF request (a non-MCF capture or no match), or
        // when the matched request is not ignored and no other request of its sequence outranks
        // it.
        if (null == mcfJpegReq || (!mcfJpegReq.mIgnore && isHighestPriority(mcfJpegReq))) {
            for (PostCaptureListener listener : mPostCaptureListeners) {
                listener.onPostCaptureAvailable(isVideo, mcfJpegReq);
            }
            // The first-capture flag is cleared before the notification is posted, so the Photos
            // notice and the tooltip check happen only once.
            boolean isFirstTime = SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE).getValue();
            if (isFirstTime) {
                SettingsManager.set(SettingsManager.FIRST_TIME_CAPTURE, false);
                notifyGooglePhotosStorage();

                boolean isFirstTimeZoom = SettingsManager.get(SettingsManager.FIRST_TIME_USE_ZOOM_BUTTON).getValue();
                if (isFirstTimeZoom && SettingsHelper.isZoomButtonAllowed()) {
                    // The tooltip component is looked up by draw order and may be missing, hence
                    // the null check.
                    HelpTooltips helpTooltips = (HelpTooltips) mTextureManager.getComponent(DrawOrder.HELP_TOOLTIPS);
                    if (helpTooltips != null) {
                        helpTooltips.checkTooltips();
                    }
                }
            }
        }
    }

    /* FBO = OffScreenTexture */
    private static final float FBO_SCALING = 0.4f;
    /**
     * Fits the preview into the screen while keeping its aspect ratio. Example: preview 1920x1080
     * with corrected orientation 90 gives 1080x1920; on a 1080x2340 screen, not swapped, it fits,
     * so width 1080, height 1920, scaleRatio min(1.0, 1.22) = 1.0, buffer 432x768, and projection
     * x from -540 to 540, y from -960 to 960.
     */
    private float[] setupFbo(OffScreenTexture outFbo, int orientation) {
        int corOri = Util.correctOrientationRelativeToSensor(orientation,
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION));
        // At a corrected orientation of 90 or 270 the preview axes are swapped to match the
        // rotated image.
        PreviewSize postCaptureViewSize = new PreviewSize(
                (corOri == 90 || corOri == 270) ? mPreviewSize.height : mPreviewSize.width,
                (corOri == 90 || corOri == 270) ? mPreviewSize.width : mPreviewSize.height);
        PreviewSize screenSize = new PreviewSize(mViewSize.width, mViewSize.height);
        // Whether the screen axes are swapped depends on both the orientation and whether the
        // mod360 setting is active.
        if ((SettingsHelper.isMod360() && (corOri == 90 || corOri == 270)) ||
                (!SettingsHelper.isMod360() && (corOri == 0 || corOri == 180))) {
            screenSize = new PreviewSize(mViewSize.height, mViewSize.width);
        }
        int width;
        int height;
        if (screenSize.width >= postCaptureViewSize.width &&
                screenSize.height >= postCaptureViewSize.height) {
            width = postCaptureViewSize.width;
            height = postCaptureViewSize.height;
        } else if (screenSize.width < postCaptureViewSize.width) {
            width = screenSize.width;
            height = (int) (postCaptureViewSize.height * ((float)screenSize.width/postCaptureViewSize.width));
        } else {
            //screenSize.height < postCaptureViewSize.height
            width = (int) (postCaptureViewSize.width * ((float) screenSize.height/postCaptureViewSize.height));
            height = screenSize.height;
        }
        // The ratio by which the fitted size can still grow to touch a screen edge; it widens the
        // projection below and is 1.0 when a side already matches the screen.
        float scaleRatio = Math.min((float) screenSize.width / (float) width,
                (float) screenSize.height / (float) height);
        if (Util.DEBUG) {
            Log.d(TAG, "viewSize:" + screenSize + " previewSize:" + postCaptureViewSize +
                    " " + width + " x " + height + " scaleRatio:" + scaleRatio);
        }
        // The buffer size is truncated to whole pixels, and the pre-scale is half of the scaled
        // size in each direction.
        outFbo.setSize((int) (width * FBO_SCALING),
                (int) (height * FBO_SCALING));
        outFbo.setPreScale(width * 0.5f * FBO_SCALING,
                height * 0.5f * FBO_SCALING, 1.0f);
        outFbo.resizeTexture();
        float r = width * scaleRatio * 0.5f;
        float l = - r;
        float t = height * scaleRatio * 0.5f;
        float b = - t;
        float[] fboProj = new float[16];
        Matrix.setIdentityM(fboProj, 0);
        // Depth range 10 to 20; the drawn geometry must lie between these planes to appear in the
        // buffer.
        Matrix.orthoM(fboProj, 0, l, r, b, t, 10.0f, 20.0f);
        if (Util.DEBUG) {
            Log.d(TAG, "setupFbo mViewSize:" + mViewSize + " mPreviewSize:" + mPreviewSize +
                    " fboSize:" + outFbo.getSize() + " fboPreScale:" + outFbo.getPreScale());
        }
        return fboProj;
    }

    /**
     * Static entry point: finds the PostCapture component by draw order and delegates to the
     * instance method.
     */
    public static void renderToFbo(iTextureManager textureManager, OffScreenTexture outFbo,
                                   McfJpegRequestHolder mcfReq, Texture fboTex){
        PostCapture postCapture = (PostCapture) textureManager.getComponent(DrawOrder.POST_CAPTURE);
        postCapture.renderToFbo(outFbo, mcfReq, fboTex);
    }
    private void renderToFbo(OffScreenTexture outFbo,
                                    McfJpegRequestHolder mcfReq, Texture fboTex){
        // Order matters: setupFbo sizes the buffer and builds a projection, the crop step may then
        // replace that projection, and only after that is the buffer bound and drawn into.
        int orientation = getCaptureOrientation(mcfReq);
        //Set the offscreen texture size and get the fbo projection.
        float[] fboProj = setupFbo(outFbo, orientation);
        // remove portions of image according to QCAMERA3_JPEG_ENCODE_CROP_RECT metadata
        if (null != mcfReq && null != mcfReq.mMcfMetadata) {
            updateProjectionForCrop(outFbo, fboProj, orientation, mcfReq.mMcfMetadata);
        }
        //bind the FBO
        GlToolBox.bindFramebuffer(GLES20.GL_FRAMEBUFFER, outFbo.getFb());
        outFbo.setViewPort();
        // draw the texture into the FBO
        fboTex.setPostTranslation(0.0f, 0.0f, 0.0f);
        fboTex.draw(getViewMatrix(CameraPreview.getViewMatrixOrigin(), orientation), fboProj);

    }

    /**
     * Prefers the orientation recorded with the request's capture sequence, converted back from
     * sensor-relative form. It falls back to the current display rotation when there is no
     * sequence or the record lookup throws NoSuchElementException.
     */
    private int getCaptureOrientation(@Nullable McfJpegRequestHolder mcfReq) {
        int orientation = mOrientation;
        try {
            if (null != mcfReq && null != mcfReq.mSeqId) {
                orientation = ImageCaptureManager.getCaptureRecord(mcfReq.mSeqId).mOrientation;
                orientation = Util.undoCorrectOrientationRelativeToSensor(
                        orientation,
                        SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
                        SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION));
            }
        } catch (NoSuchElementException e) {
            orientation = mOrientation;
        }
        return orientation;
    }

    /**
     * Replaces the projection with one covering only the crop rectangle. Indexes 0 and 1 of the
     * crop are the corner and 2 and 3 its width and height, in unrotated YUV pixels. Nothing
     * changes when the crop metadata or the YUV size is missing.
     */
    private void updateProjectionForCrop (OffScreenTexture outFbo,
                                                 @NonNull float[] fboProj,
                                                 int orientation,
                                                 @NonNull McfMetadata metadata) {
        int[] crop = metadata.get(McfMetadata.QCAMERA3_JPEG_ENCODE_CROP_RECT);
        //Size is unrotated
        Size yuvSize = SettingsHelper.getYuvImageSize(SettingsManager.getCurrentCameraId(), true);
        Point fboSize = outFbo.getSize();
        if (null != crop && null != yuvSize) {
            //set rect ( shifting due to inverse coordinate system)
            float[] updateFboProj = new float[4];
            // The Y values are flipped against the YUV height because image rows run downward
            // while the projection's Y axis runs upward.
            updateFboProj[0] = crop[0];
            updateFboProj[1] = yuvSize.getHeight() - crop[1];
            updateFboProj[2] = updateFboProj[0] + crop[2];
            updateFboProj[3] = yuvSize.getHeight() - (crop[1] + crop[3]);
            android.graphics.Matrix preShift = new android.graphics.Matrix();
            android.graphics.Matrix postScale = new android.graphics.Matrix();
            android.graphics.Matrix rotate = new android.graphics.Matrix();
            // Moves the YUV centre to the origin, matching the centred projection built by
            // setupFbo.
            preShift.setTranslate(yuvSize.getWidth() * -0.5f, yuvSize.getHeight() * -0.5f);
            // At orientation 0 or 180 the buffer axes are swapped so that the YUV width scales
            // against the matching buffer dimension.
            if (orientation == 0 || orientation == 180) {
                fboSize.set(fboSize.y, fboSize.x);
            }
            // Dividing by FBO_SCALING turns the buffer size back into the unscaled units of the
            // setupFbo projection; for example a 432-pixel side becomes 1080.
            postScale.setScale(fboSize.x / FBO_SCALING / yuvSize.getWidth(),
                    fboSize.y / FBO_SCALING / yuvSize.getHeight());
            rotate.setRotate(-Util.correctOrientationRelativeToSensor(orientation,
                    SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
                    SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION)));

            // postConcat applies each step after the previous one: shift to the centre, then
            // scale, then rotate by the negative sensor-corrected orientation.
            android.graphics.Matrix preprocAroundCrop = new android.graphics.Matrix(preShift);
            preprocAroundCrop.postConcat(postScale);
            preprocAroundCrop.postConcat(rotate);
            preprocAroundCrop.mapPoints(updateFboProj);
            if (Util.DEBUG) {
                Log.d(TAG, "updateProjectionForCrop yuvSize:" + yuvSize + " mPreviewSize:" + mPreviewSize +
                        " updateFboProj:" + Arrays.toString(updateFboProj));
            }
            // Rotation can reorder or flip the corners, so the edges are taken as min and max; the
            // depth range matches setupFbo.
            Matrix.orthoM(fboProj,0, Math.min(updateFboProj[0], updateFboProj[2]),
                    Math.max(updateFboProj[0], updateFboProj[2]),
                    Math.min(updateFboProj[1], updateFboProj[3]),
                    Math.max(updateFboProj[1], updateFboProj[3]),
                    10.0f, 20.0f);
        }
    }

    /**
     * Works on a copy so the shared origin matrix is not changed. It rotates by the orientation
     * about -Z, then mirrors front-camera or CLI-display captures when front mirroring is off.
     */
    private float[] getViewMatrix(float[] viewMatrixOrigin, int orientation) {
        float[] viewMatrix = new float[16];
        System.arraycopy(viewMatrixOrigin, 0, viewMatrix, 0, viewMatrixOrigin.length);
        Texture.rotate(viewMatrix, orientation, 0.0f, 0.0f, -1.0f);
        boolean isCliDisplay = SettingsHelper.isCurrentDisplayCli();
        boolean isFront = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT;
        if ((isCliDisplay || isFront) && !(Boolean)SettingsManager.get(SettingsManager.FRONT_MIRROR ).getValue()) {
            // mirrored around vertical
            if (orientation == 0 || orientation == 180) {
                Matrix.scaleM(viewMatrix, 0,-1.0f, 1.0f, 1.0f);
            } else{
                //mirrored around horizontal
                Matrix.scaleM(viewMatrix, 0, 1.0f, -1.0f, 1.0f);
            }
        }
        return viewMatrix;
    }

    /**
     * Returns the last request in queue order that is not yet received and whose MCF instance
     * timestamp equals the given one, or null when none matches.
     */
    private McfJpegRequestHolder getMcfJpegReq(long timestamp) {
        synchronized (mMcfJpegReqQueue) {
            McfJpegRequestHolder mcling = null;
            for (McfJpegRequestHolder mcfReq : mMcfJpegReqQueue) {
                if (!mcfReq.mReceived &&
                        (mcfReq.mSeqId.mMcfInstanceId.mTimeStamp == timestamp)) {
                    mcling = mcfReq;
                }
            }
            return mcling;
        }
    }

    /**
     * True when any queued request of the same sequence id has been animated.
     */
    private boolean hasAnimated(@NonNull SequenceIdentifier seqId) {
        synchronized (mMcfJpegReqQueue) {
            boolean hasAnimated = false;
            for (McfJpegRequestHolder mcfReq : mMcfJpegReqQueue) {
                hasAnimated |= ((mcfReq.mSeqId.mSeqId == seqId.mSeqId) && mcfReq.mAnimated);
            }
            return hasAnimated;
        }
    }

    /**
     * Scans the same sequence for a request whose reprocess type ordinal is at least the current
     * one and whose priority is higher. Example: current with ordinal 0 and priority 1, and
     * another with ordinal 1 and priority 2, so the result is false. Each candidate is compared
     * with the current request, not with the best one found so far.
     */
    private boolean isHighestPriority(@NonNull McfJpegRequestHolder current) {
        synchronized (mMcfJpegReqQueue) {
            McfJpegRequestHolder mcfReqHighestPrio = current;
            for (McfJpegRequestHolder mcfReq : mMcfJpegReqQueue) {
                if ( mcfReq.mSeqId.mSeqId == current.mSeqId.mSeqId &&
                        //same as current ReprocessType enum is order by priority
                        (mcfReq.mReprocessType.ordinal() >= current.mReprocessType.ordinal()) &&
                        (mcfReq.mPriority > current.mPriority)) {
                    mcfReqHighestPrio = mcfReq;
                }
            }
            return Objects.equals(current, mcfReqHighestPrio);
        }
    }

    private synchronized void setCaptureType(CaptureType captureType) {
        this.mCaptureType = captureType;
    }

    /**
     * The texture gets the frame with orientation 0 corrected for the sensor and lens facing. The
     * timestamp becomes 0 when the sequence or its MCF instance id is missing, so getMcfJpegReq
     * matches a zero timestamp in that case.
     */
    private synchronized void setFrameData(@Nullable SequenceIdentifier seqId, McfAuxFrameData mcfAuxFrameData){
        if (Util.DEBUG) {
            Log.d(TAG, "setFrameData " + seqId + " " + mcfAuxFrameData);
        }
        int lensFacing = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        int orientation = Util.correctOrientationRelativeToSensor(
                0,
                lensFacing,
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION));
        mPostViewTex.setYuvData(mcfAuxFrameData, orientation, lensFacing);
        mTimestamp = (null != seqId && null != seqId.mMcfInstanceId) ? seqId.mMcfInstanceId.mTimeStamp : 0L;
    }

    /**
     * Only used internal in Post Capture
     */
    private McfStateMachine.McfStateAdapter mMcfAdapter = new  McfStateMachine.McfStateAdapter() {
        @Override
        public void onJpegReprocRequest(SequenceIdentifier seqId, int priority, Mcf.ReprocessType reprocessType, McfMetadata metadata) {
            if (Util.DEBUG) {
                Log.d(TAG, "add to Jpeg Queue " + seqId);
            }
            mMcfJpegReqQueue.add(new McfJpegRequestHolder(seqId, priority, reprocessType, metadata));
        }

        @Override
        public void onQueueEmpty() {
            if (Util.DEBUG) {
                Log.d(TAG, "MCF.onQueueEmpty");
            }
            mMcfJpegReqQueue.clear();
        }

        @Override
        public void onPostView(SequenceIdentifier seqId, McfAuxFrameData mcfAuxFrameData) {
            if (Util.DEBUG) {
                Log.d(TAG, "add postview to Jpeg Queue " + seqId);
            }
            mMcfJpegReqQueue.add(new McfJpegRequestHolder(seqId));
            setFrameData(seqId, mcfAuxFrameData);
            mRenderer.runOnGlThread(() -> notifyPostCaptureListeners());
        }
    };

    /**
     * isVideo is true only for video captures; mcfReq is null unless an MCF request matched the
     * frame.
     */
    public interface PostCaptureListener {
        void onPostCaptureAvailable(boolean isVideo, McfJpegRequestHolder mcfReq);
    }
}
