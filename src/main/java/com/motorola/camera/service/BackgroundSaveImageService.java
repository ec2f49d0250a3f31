/*
 * Runs background save jobs for captured images. onHandleWork sends each queued intent, by its
 * action, to one of three handlers: a plain save, a save that rebuilds a background-processed JPEG
 * with the primary shot's metadata, or a cancellation. Before saving, each save path uses
 * isValidData to check that SaveImageService still holds CameraData for the job's TaskId, then
 * rebuilds a CapturedImageMediaData from the record at DB_URI and hands it to SaveImageService.
 * Results go back through the ResultReceiver in the job's extras as SUCCESS or FAIL, with the
 * TaskId under "TASK_ID". saveListener, registered in onCreate, relays SaveImageService's
 * completion and error callbacks, and local failures are reported through notifyJobFailure.
 */
package com.motorola.camera.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.provider.filedatacontract.FileDataContract;
import com.motorola.camera.background.service.jms.coprocessor.saveimageService.SaveImageServiceHandler.BackGroundTaskConstant;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.shared.NotificationHelper;
import com.motorola.camera.utility.FileUtility;
import com.motorola.camera.utility.GsonUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BackgroundSaveImageService extends JobIntentService {
    private static final String TAG = BackgroundSaveImageService.class.getSimpleName();

    /**
     * Static, so one listener is shared by every instance of the service and registered in
     * onCreate. Both callbacks reply through the ResultReceiver and TaskId carried in the
     * CameraData, so a CameraData lacking either gets no reply.
     */
    static final SaveListener saveListener = new SaveListener() {
        @Override
        public void onSaveComplete(CameraData cameraData) {
            if (Util.DEBUG) {
                Log.d(TAG, "onSaveComplete: Media saved Successfully " + cameraData);
            }
            notifyResultReceiver(cameraData.getResultReceiver(), cameraData.getTaskID(),
                    BackGroundTaskConstant.SUCCESS);
        }

        @Override
        public void onSaveError(CameraData cameraData) {
            if (Util.DEBUG) {
                Log.d(TAG, "OnSaveError: Error case: " + getErrorCase(cameraData.getErrorCase()));
            }

            notifyResultReceiver(cameraData.getResultReceiver(), cameraData.getTaskID(),
                    BackGroundTaskConstant.FAIL);
        }

        // Sends status with a Bundle holding the TaskId under "TASK_ID". The Bundle gets TaskId's
        // class loader so the parcelable can be read back when the receiver unparcels it.
        private void notifyResultReceiver(ResultReceiver resultReceiver, TaskId taskID, int status) {
            if (resultReceiver == null || taskID == null) return;

            if (Util.DEBUG) {
                Log.d(TAG, "Notifying JMS for Job:" + taskID);
            }

            Bundle bundle = new Bundle(TaskId.class.getClassLoader());
            bundle.putParcelable("TASK_ID", taskID);
            resultReceiver.send(status, bundle);
        }

        // Used only for the debug log: codes 1 and 2 have names, and any other value, 0 included,
        // reads SAVE_ERROR_UNKNOWN.
        private String getErrorCase(int error) {
            switch (error) {
                case 1:
                    return "SAVE_ERR_WRITE_FAIL";
                case 2:
                    return "SAVE_ERROR_INSERT_MEDIA_STORE_FAIL";
                default:
                    return "SAVE_ERROR_UNKNOWN";
            }
        }
    };

    /**
     * Save the image using SaveImageService
     * @param capturedImageMediaData
     */
    private static void saveImage(CapturedImageMediaData capturedImageMediaData) {
        SaveImageService.saveImage(capturedImageMediaData);
    }

    /**
     * Requests that arrive through startService are handled here directly, not queued for
     * onHandleWork. Only "action_repost_summary" does any work, reposting the summary
     * notification; a null intent or any other action is just logged.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (Util.DEBUG) {
            Log.d(TAG, "onStartCommand: Job Received with intent" + intent);
        }

        try {
            if (intent == null) {
                Log.w(TAG, "onStartCommand: received job with empty intent");
                return START_NOT_STICKY;
            }

            String action = intent.getAction();
            if ("action_repost_summary".equals(action)) {
                postSummaryNotification();
            } else {
                Log.w(TAG, "onStartCommand Unknown Job: " + action + ", Intent " + intent);
            }
        } finally {
            // Runs on every path, including the early return for a null intent, so each start
            // request is stopped by its own startId. START_NOT_STICKY keeps the system from
            // recreating the service after it is killed.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (Util.DEBUG) {
            Log.d(TAG, "onHandleWork: Job received with intent = [ " + intent + "]"
                    + intent.getAction());
        }

        // A null action falls through, and the job is dropped without a reply. An unknown action
        // is caught below and turned into a FAIL reply, as is the IllegalArgumentException that
        // isValidData raises for a missing bundle or TaskId.
        try {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "action.SAVE_IMAGE_MSG":
                        saveNormalProcessImage(intent.getExtras());
                        break;
                    case "action.SAVE_ALT_IMAGE_MSG":
                        saveBgProcessImage(intent.getExtras());
                        break;
                    case "action.ACTION_CANCEL_SAVE_JOB":
                        cancelSaveImage(intent.getExtras());
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown Intent action "
                                + action);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception while handling " + intent.getAction(), e);
            // The CameraData is built from the intent extras, and notifyJobFailure replies only if
            // it yields both a receiver and a TaskId.
            CameraData cameraData = new CameraData(null, null, 0, intent.getExtras(),
                    1);
            notifyJobFailure(cameraData);
        }
    }

    private void saveNormalProcessImage(Bundle bundle) {
        if (Util.DEBUG) {
            Log.d(TAG, "Saving Normal Image. Data received: [ " + bundle + "]");
        }

        // A job whose TaskId SaveImageService no longer maps to CameraData is not saved. It goes
        // through cancelSaveImage instead, so the caller still receives SUCCESS when a receiver is
        // present.
        if(!isValidData(bundle)) {
            Log.w(TAG, "Duplicate job. Job will be ignored. Data received: " + bundle);
            cancelSaveImage(bundle);
            return;
        }

        // Record read and deserialization failures surface as UnknownError or IOException and end
        // in a FAIL reply rather than escaping onHandleWork.
        try {
            CapturedImageMediaData saveImageMessage = retrieveCaptureData(getApplicationContext(), bundle);
            saveImage(saveImageMessage);
        } catch (UnknownError | IOException e) {
            Log.e(TAG, "Failed to save Image ", e);
            //notify Error to listener
            CameraData cameraData = new CameraData(null, null, 0, bundle,
                    1);
            notifyJobFailure(cameraData);
        }
    }

    /**
     * Builds the final JPEG for a background-processed shot. The alternate-shot bytes under
     * ALTERNATE_SHOT_BUFFER supply the image, and metadata is copied in from the primary capture
     * buffer. The makernote, APP6 and thumbnail blobs, each fetched by its own id, are attached
     * when present. The result replaces the capture's byte buffer before the save is handed to
     * SaveImageService.
     */
    private void saveBgProcessImage(Bundle bundle) {
        if (Util.DEBUG) {
            Log.d(TAG, "Saving Bg Processed Image. Data received: [ " + bundle + "]");
        }
        if(!isValidData(bundle)) {
            Log.w(TAG, "Duplicate job. Job will be ignored. Data received: " + bundle);
            cancelSaveImage(bundle);
            return;
        }

        try {
            CapturedImageMediaData capturedImageMediaData =
                    retrieveCaptureData(getApplicationContext(), bundle);

            // get Exif Buffer
            long exifTaskId = bundle.getLong("EXIF");
            // Each blob is looked up by a long id from the bundle; getLong returns 0 when the key
            // is missing.
            byte[] exif = FileDataContract.Companion.retrieveFileInBuffer(
                    CameraApp.getInstance().getApplicationContext(), exifTaskId);

            // get Makernote Buufer
            long makernoteTaskId = bundle.getLong("MAKERNOTE");
            byte[] makernote = FileDataContract.Companion.retrieveFileInBuffer(
                    CameraApp.getInstance().getApplicationContext(), makernoteTaskId);

            // get APP6 Buffer
            long app6TaskId = bundle.getLong("APP6");
            byte[] app6 = FileDataContract.Companion.retrieveFileInBuffer(
                    CameraApp.getInstance().getApplicationContext(), app6TaskId);

            if (Util.DEBUG) {
                Log.d(TAG, "Metadata received for app6, makernote, exif");
            }
            // get bg Jpeg byteBuffer
            ByteBuffer byteBuffer = capturedImageMediaData.getByteBuffer();

            // copy attributes into ByteArrayInputStream from JpegBufferTask
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());

            // Get bg jpeg from savableBufferTask
            long savableBufferTaskId = bundle.getLong("ALTERNATE_SHOT_BUFFER");
            byte[] savableBufferArray = FileDataContract.Companion.retrieveFileInBuffer(
                    CameraApp.getInstance().getApplicationContext(),
                    savableBufferTaskId);

            // Without the alternate shot there is nothing to save, so its absence becomes an
            // IOException and a FAIL reply. The makernote, APP6 and thumbnail blobs, by contrast,
            // are optional.
            if (savableBufferArray == null) {
                Log.e(TAG, "BG Jpeg is null for shot: " + savableBufferTaskId);
                throw new IOException("no file to retrieve");
            }
            // PhotoMetadata is opened on the alternate JPEG, and copyPhotoMetadata then pulls
            // attributes from a second PhotoMetadata parsed from the primary buffer.
            ByteArrayInputStream bgBA = new ByteArrayInputStream(savableBufferArray);
            // Get APP1 from savable Jpeg
            PhotoMetadata photoMetadata = new PhotoMetadata(bgBA);
            // copy attributes from JpegBufferTask into savableBuffer
            photoMetadata.copyPhotoMetadata(new PhotoMetadata(byteArrayInputStream));
            //attached MakerNote and App6 segments
            if(makernote != null) photoMetadata.setMakernoteByteArray(makernote);
            if(app6 != null) photoMetadata.setApp6ByteArray(app6);

            // get bg Jpeg byteBuffer thumbnail
            long savableBufferThumbId = bundle.getLong("ALTERNATE_SHOT_BUFFER_THUMB");
            byte[] thumbBufferArray = FileDataContract.Companion.retrieveFileInBuffer(
                    CameraApp.getInstance().getApplicationContext(),
                    savableBufferThumbId);
            if (thumbBufferArray != null) {
                photoMetadata.setThumbnailBytes(thumbBufferArray);
            }

            // The image and its merged attributes are serialised into a new array. Wrapping it
            // swaps the primary bytes out of the capture data, so SaveImageService receives the
            // rebuilt JPEG.
            byte[] imageBuffer = photoMetadata.saveAttributesToByteArray();
            capturedImageMediaData.setByteBuffer(ByteBuffer.wrap(imageBuffer));
            SaveImageService.saveImage(capturedImageMediaData);
        } catch (UnknownError | IOException e) {
            Log.e(TAG, "Failed to save Image: ", e);
            //notify Error to listener
            CameraData cameraData = new CameraData(null, null, 0, bundle,
                    1);
            notifyJobFailure(cameraData);
        }
    }

    /**
     * Called both for explicit cancel requests and for jobs rejected by isValidData. It asks
     * SaveImageService to remove processing for the TaskId and replies SUCCESS when a receiver is
     * present. Without a TaskId nothing is removed and no reply is sent.
     */
    private void cancelSaveImage(Bundle bundle) {
        TaskId taskId = bundle.getParcelable("TASK_ID");
        ResultReceiver resultReceiver = bundle.getParcelable("SAVE_HANDLER_CALLBACK");

        if (taskId != null) {
            SaveImageService.removeImageProcessing(taskId);
            // Send JobStatus
            if (resultReceiver != null)
                notifyJobStatus(resultReceiver, taskId, BackGroundTaskConstant.SUCCESS);
        } else {
            Log.w(TAG, "Missing taskID/callback information");
        }
    }

    /**
     * Rebuilds the capture from storage. The string under DB_URI points at a JSON record read
     * through FileContentProviderUtility, and Gson turns it into CapturedImageMediaData. The image
     * bytes are then loaded separately from the record's own byte buffer URI. Every key of the job
     * bundle is copied into the capture record's shot bundle, replacing same-named keys, so values
     * such as TASK_ID travel with the saved data. A failed deserialization raises UnknownError,
     * which both save paths catch.
     */
    private CapturedImageMediaData retrieveCaptureData(Context context, @NonNull Bundle bundle)
            throws UnknownError, IOException {
        Uri uri = Uri.parse(bundle.getString("DB_URI"));
        if (uri == null) {
            throw new UnknownError("DB URL can not be empty");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Media and Capture Record DB URL: " + uri);
        }
        //read the media data and deserialize
        String jsonString = FileUtility.FileContentProviderUtility.readRecord(context, uri);
        CapturedImageMediaData captureImageMediaData =
                GsonUtility.convertFromJson(jsonString);
        if (captureImageMediaData == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "Deserialize Media and Capture Record failed ");
            }
            throw new UnknownError("Failed to deserialize json to"
                    + " CapturedImageMediaData.");
        }
        //Set read the media ByteBuffer and set it
        captureImageMediaData.setByteBuffer(
                FileUtility.FileContentProviderUtility.readByteBuffer(context,
                        captureImageMediaData.getByteBufferUri()));

        //Merge the Bundle data with captureRecord data
        captureImageMediaData.getCaptureRecord().mShotBundle.putAll(bundle);
        if (Util.DEBUG) {
            Log.d(TAG, "Deserialize Media and Capture Record from " + jsonString
                    + " to " + captureImageMediaData);
        }
        return captureImageMediaData;
    }

    /**
     * Replies FAIL only when the CameraData yields both a ResultReceiver and a TaskId; otherwise
     * nothing is sent.
     */
    private void notifyJobFailure(@Nullable CameraData cameraData) {
        if (cameraData == null) return;

        ResultReceiver resultReceiver = cameraData.getResultReceiver();
        TaskId taskID = cameraData.getTaskID();
        if (resultReceiver == null || taskID == null) return;

        if (Util.DEBUG) {
            Log.d(TAG, "Notifying failure to handle  Job for :" + taskID);
        }
        notifyJobStatus(resultReceiver, taskID, BackGroundTaskConstant.FAIL);
    }

    /**
     * Notify the caller about job operation status
     * @param callback
     * @param taskID
     * @param status
     */
    private void notifyJobStatus(@NonNull ResultReceiver callback, @NonNull TaskId taskID,
            int status) {
        Bundle b = new Bundle(TaskId.class.getClassLoader());
        b.putParcelable("TASK_ID", taskID);
        callback.send(status, b);
    }

    @Override
    public void onCreate() {
        // Adds the shared listener each time an instance is created, before super.onCreate runs.
        SaveImageService.addSaveListener(saveListener);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Util.DEBUG) {
            Log.d(TAG, "Service instance destroyed ");
        }
        super.onDestroy();
    }

    /**
     * Posts the same summary notification, with the same channel, group key and icon, as
     * CameraForegroundService does.
     */
    private void postSummaryNotification() {
        NotificationHelper.postSummaryNotification(this,
                NotificationHelper.getProcessingNotificationChannelID(this,
                        getString(R.string.notification_channel_name_bg)),
                "com.motorola.camera.notifi", R.drawable.ic_camera_notification);
    }

    /**
     * Check if the received data are valid or not.
     * If there is no associated cameraData in the
     * SaveImageService, the same job is considered a duplicate. Otherwise
     * the data is valid and can be processed for further action.
     *
     * @param data self-explanatory
     * @return true is the data is valid, false otherwise
     * @throws IllegalArgumentException If data and/or taskId is null
     */
    private boolean isValidData(Bundle data) throws IllegalArgumentException {

        if (data == null) {
            throw new IllegalArgumentException("Bundle data can not be null ");
        }

        TaskId taskId = data.getParcelable("TASK_ID");
        if (taskId == null) {
            throw new IllegalArgumentException("TaskID data can not be null ");
        }

        // Only a TaskId that SaveImageService still maps to CameraData passes; both save paths
        // route a false result to cancelSaveImage.
        return SaveImageService.getProcessingCameraData(taskId) != null;
    }
}
