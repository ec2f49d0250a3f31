/*
 * Shows a timelapse control texture while the camera is idle in timelapse mode, and hides it when
 * idle ends or another screen or capture takes over. When the state machine enters the timelapse
 * post-process state, it builds a stabilize intent with source and destination URIs and, where
 * possible, a JPEG thumbnail of a video frame. It then parks the video data on SaveImageService
 * and launches the activity. After the app next leaves init, checkTimelapseReentry reads the
 * stored request and result codes and tells SaveImageService whether stabilization succeeded.
 * Between app init and app closing it listens for saves, so that a cancel notification can point
 * at the matching saved video.
 */
package com.motorola.camera.ui.widgets.gl;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.provider.photos.PhotosProvider;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.shared.NotificationHelper;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.ui.widgets.gl.textures.TimelapseTexture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

public class TimelapseUIComponent extends iGlComponent implements SaveListener {
    private static final String TAG = TimelapseUIComponent.class.getSimpleName();

    /**
     * Action and extra keys for the external stabilize and trim activities; the extras carry URIs
     * from PhotosProvider.getStabilizationUri.
     */
    private static final String ACTION_EDIT_VIDEO = "com.android.camera.action.TRIM";
    private static final String ACTION_STABILIZE = "com.google.android.apps.photos.editor.STABILIZE";
    private static final String PHOTOS_STABILIZE_INTENT_EXTRA_THUMBNAIL = "thumbnail_uri";
    private static final String PHOTOS_STABILIZE_INTENT_EXTRA_OUTPUT = "output_uri";

    private TimelapseTexture mTexture;
    /**
     * Set by onSaveComplete, cleared by onSaveError and read by notifyStabilizationCanceled; while
     * null, the cancel notification is skipped.
     */
    private CameraData mMostRecentVideo = null;
    // View scale factor
    private float mDensity;

    public TimelapseUIComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // Read once at construction; getTexturePosition uses it to scale the layout offset into
        // surface pixels.
        mDensity = mRenderer.getSurfaceDensity();
    }

    public boolean onUiEvent(MotionEvent e) {
        // The short-circuit keeps touch events away from mTexture until loadTextures has created
        // it.
        return isTexInitialized() && mTexture.onUiEvent(e);
    }

    @Override
    protected boolean loadTextures() {
        // A new texture is built on each load, so orientation and position are applied here at
        // once rather than waiting for the next rotate.
        mTexture = new TimelapseTexture(mRenderer, this);
        mTexture.loadTexture();
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.setPostTranslation(getTexturePosition());
        return true;
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized())
            return;
        mTexture.unloadTexture();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // stateChanged only sees transitions for the keys collected here, so each key it tests
        // must also be added.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        VideoStates.VIDEO_START_CAPTURE_KEY,
                        VideoStates.VIDEO_TIMELAPSE_POSTPROCESS_VIDEO)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Listener registration and the reentry check come before the texture guard, so they run
        // even when no texture is loaded.
        if (StateHelper.isExitingAppInit(event)) {
            SaveImageService.addSaveListener(this);
            checkTimelapseReentry();
        }

        if (StateHelper.isEnteringAppClosing(event))
            SaveImageService.removeSaveListener(this);

        // Every branch below touches mTexture.
        if (!isTexInitialized())
            return;

        // Branch order matters: entering idle shows the texture only in timelapse mode, leaving
        // idle always hides it, and the listed states hide it only in timelapse mode.
        if (StateHelper.isEnteringIdle(event) && SettingsHelper.isTimelapseMode()) {
            mTexture.animateShow();
            mTexture.enableClick(true);
        } else if (StateHelper.isExitingIdle(event)) {
            mTexture.hide();
        } else if (StateHelper.isEnteringAppClosing(event) ||
                event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) ||
                event.isEntering(GalleryStates.GALLERY_OPENING_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY) ||
                event.isEntering(ErrorState.ERROR_KEY) ||
                event.isEntering(Main.EXIT_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPEN_KEY) ||
                event.isEntering(VideoStates.VIDEO_START_CAPTURE_KEY)) {
            if (SettingsHelper.isTimelapseMode())
                mTexture.hide();
        } else if (event.isEntering(CameraModeSwitch.MODE_WAIT_LOADING_KEY) &&
                CameraModeSwitch.isUseCaseAny(event.getContext(), Constants.UseCase.CAMERA_SWITCH,
                        Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
            mTexture.updateButtonState();
        } else if (event.isEntering(VideoStates.VIDEO_TIMELAPSE_POSTPROCESS_VIDEO)) {
            stabilizeTimelapse(event.getContext());
        }
    }

    @Override
    public boolean onPreDraw(float[] view, float[] model, float[] projection) {
        // Returns the texture's visibility, so a hidden control reports false from the pre-draw
        // pass.
        mTexture.onPreDraw(view, projection);
        return mTexture.isVisible();
    }

    @Override
    public void onDraw(float[] view, float[] model, float[] projection) {
        mTexture.draw(view, projection);
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // A surface change re-applies the current orientation through onRotate.
        onRotate(mOrientation);
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized())
            return;

        mTexture.setDisplayOrientation(orientation);
    }

    private void stabilizeTimelapse(FsmContext context) {
        // success becomes true only when video data exists, stabilization is supported, and
        // temporary storage has room for a VIDEO shot; otherwise CAPTURE_CANCEL goes back to the
        // state machine.
        boolean success = false;
        Intent i = new Intent(ACTION_STABILIZE);

        CapturedVideoData videoData = context.getCapturedVideoData();

        if (videoData != null && LaunchGalleryTask.isPhotosStabilizationSupported()) {
            long remaining = Storage.getRemainingSpaceForTempStorage();
            if (!Storage.hasSufficientSpace(remaining, ShotType.VIDEO)) {
                Log.w(TAG, "Not enough internal space for hyperlapse: " + remaining);
            } else {
                success = true;
            }
        }

        if (success) {
            if (Util.DEBUG)
                Log.d(TAG, "Stabilize timelapse video");

            CaptureRecord rec = videoData.getCaptureRecord();
            // The source and destination URIs come from the same file name and differ only in the
            // "source" or "destination" argument.
            String path = rec.mFileName.getName();
            i.setDataAndType(PhotosProvider.getStabilizationUri(path, "source"),
                        "video/mp4");
            i.putExtra(PHOTOS_STABILIZE_INTENT_EXTRA_OUTPUT,
                        PhotosProvider.getStabilizationUri(path,
                                "destination"));

            // getFrameAtTime() with no time returns a representative frame; the retriever is
            // released in the finally block even if setDataSource throws.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bm;
            try {
                retriever.setDataSource(Storage.getPath(videoData.getStoredUri()));
                bm = retriever.getFrameAtTime();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Log.w(TAG, "Unable to release retriever: " + e.toString());
                }
            }

            // The thumbnail file reuses the record's name with its type switched to SINGLE and is
            // written as JPEG at quality 95. The thumb URI is set on videoData before writing, and
            // the thumbnail extra is added only if the write does not throw.
            if (bm != null) {
                BufferedOutputStream os = null;
                try {
                    FileName fileName = new FileName(rec.mFileName);
                    fileName.setType(ShotType.SINGLE);
                    Uri uri = Storage.createTemporaryFile(fileName);
                    videoData.setVideoThumbUri(uri);
                    os = new BufferedOutputStream(new FileOutputStream(new File(Storage.getPath(uri))));
                    bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
                    i.putExtra(PHOTOS_STABILIZE_INTENT_EXTRA_THUMBNAIL,
                            PhotosProvider.getStabilizationUri(path, "thumbnail"));
                } catch (IOException | NullPointerException e) {
                    Log.e(TAG , "Unable to create thumbnail: " + e.toString());
                } finally {
                    Util.closeSilently(os);
                }
            }

            // Kept on SaveImageService so checkTimelapseReentry can find this video after the app
            // comes back from the launched activity.
            SaveImageService.setTimelapseVideoData(videoData);
            Util.ActivityLaunchRequestInfo requestInfo = new Util.ActivityLaunchRequestInfo(
                    i, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PHOTOS_STABILIZE,
                    mOrientation);

            mRenderer.startActivity(requestInfo);
            // The ACTIVITY_LAUNCHED trigger is dispatched only after startActivity has been
            // requested.
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.ACTIVITY_LAUNCHED));
        } else {
            context.sendTrigger(new Trigger(Trigger.Event.CAPTURE_CANCEL));
        }
    }

    private void checkTimelapseReentry() {
        CapturedVideoData videoData = SaveImageService.getTimelapseVideoData();
        // With no stored timelapse video there is nothing pending and nothing is saved.
        if (videoData != null) {
            Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE activityRequestCode =
                    CameraApp.getInstance().getActivityRequestCode();
            // success needs both the PHOTOS_STABILIZE request code and RESULT_OK. For example,
            // that request with RESULT_CANCELED gives reentry true, success false and
            // saveTimelapseVideo(false).
            boolean reentry = (activityRequestCode ==
                    Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PHOTOS_STABILIZE);
            boolean success = (reentry && (CameraApp.getInstance().getActivityResultCode() ==
                    Activity.RESULT_OK));
            if (Util.DEBUG)
                Log.d(TAG, "reentry: " + reentry + " success: " + success);

            // This test of the result code does not depend on reentry; the value 1 equals
            // Activity.RESULT_FIRST_USER.
            if (CameraApp.getInstance().getActivityResultCode() == 1) {
                notifyStabilizationCanceled();
            }

            SaveImageService.saveTimelapseVideo(success);
        }
    }

    private void notifyStabilizationCanceled() {
        CameraApp app = CameraApp.getInstance();

        String title = app.getString(R.string.photos_stabilization_title);
        String message = app.getString(R.string.photos_stabilization_desc);
        Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(message);
        CapturedVideoData timeLapseVideoData = SaveImageService.getTimelapseVideoData();
        // The notification is posted only when the remembered saved video has the same sequence id
        // as the stored timelapse capture record.
        if (mMostRecentVideo == null ||
            timeLapseVideoData.getCaptureRecord().mSeqId != mMostRecentVideo.getSequenceId()) {
            Log.w(TAG, "No recent video found or matches, skipping notification");
            return;
        }

        // The notification opens the trim action in the package from LaunchGalleryTask, pointed at
        // the remembered video's URI and data type.
        Intent i = new Intent(ACTION_EDIT_VIDEO);
        i.setPackage(LaunchGalleryTask.getPackageGooglePhotos());
        i.setDataAndType(mMostRecentVideo.getUri(),
                LaunchGalleryTask.getDataType(mMostRecentVideo));
        String photosChannelId = NotificationHelper.getPhotosNotificationChannelID(app,
                app.getString(R.string.notification_channel_name_photos));
        NotificationHelper.notify(app, 2,
                NotificationHelper.createBuilder(app, photosChannelId, title, message,
                                            false, true,
                                            style, R.drawable.btn_camera), i);
    }

    private Vector3F getTexturePosition() {
        // x is centred, and y is the bottom edge plus the scaled mode-control offset. For example,
        // a height of 2000, an offset of 100 and a density of 3 give -1000 + 300 = -700.
        return new Vector3F(0, -mViewSize.height / 2f +
                LayoutManager.getModeControlY() * mDensity, 0);
    }

    @Override
    public void onSaveComplete(CameraData cameraData) {
        // Only videos are remembered
        if (cameraData != null && cameraData.getDataType() == 1) {
            mMostRecentVideo = cameraData;
        }
    }

    @Override
    public void onSaveError(CameraData cameraData) {
        // Any save error forgets the remembered video, so a later cancel notification is skipped
        // until another video saves.
        mMostRecentVideo = null;
    }
}
