/*
 * Prepares a video recording. It builds a capture record for a new capture sequence and assembles
 * MediaRecorderData from the current mode, the record's orientation and location, size and
 * duration limits, and the record surface stored in the video bundle. It then obtains an output
 * Uri and file descriptor and passes everything to CameraService.prepareRecorder. The recorder
 * data is also placed in the mode bundle under "recorderData". A CapturedVideoData holding the
 * record, the recorder data and a fresh RecordingTime is set on the context before the prepare
 * call, so later pause and stop runnables can reach it. Each failing step sends a trigger and
 * returns early, and success arrives asynchronously as RECORDING_PREPARED.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.RecorderPrepareListener;
import com.motorola.camera.device.exception.DriveStateUnknownException;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.VideoCaptureRecord;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.io.IOException;
import java.util.Objects;

public class RecorderPrepareRunnable extends CameraRunnable {
    private static final String TAG = RecorderPrepareRunnable.class.getSimpleName();

    @Override
    public void run(final StateKey fromState, final FsmContext fsmContext, final Object data) {
        super.run(fromState, fsmContext, data);

        if (Util.DEBUG) {
            Log.d(TAG, "prepare");
        }

        // Low space is only logged, and preparation continues.
        if (!Storage.hasSufficientSpaceFor(ShotType.VIDEO)) {
            Log.e(TAG, "Storage space is too low, video recording may not work properly");
        }

        CaptureRecord captureRecord = new VideoCaptureRecord(ConfigureCaptureRequestRunnable.
                getNewCaptureSequenceId(), fsmContext.getBundle(FsmContext.BundleType.VIDEO));

        // Must run before the record's orientation, location, extra output, storage location and
        // file name are read below.
        captureRecord.populateCaptureRecord(fsmContext);

        MediaRecorderData recorderData = VideoHelper.getMediaRecorderDataForCurrentMode();
        recorderData.mOrientation = captureRecord.mOrientation;
        recorderData.mLocation = captureRecord.mGpsLocation;

        long maxVideoFilesize = Storage.getMaxVideoFileSize();
        int videoDuration = 0;
        // In video service mode the capture intent's extras can tighten the limits. The size limit
        // applies only when it is smaller: a limit of 10,000,000 bytes against a maximum of
        // 50,000,000 gives 10,000,000, while a larger limit leaves the maximum. Duration stays 0
        // unless the extra is present.
        if (SettingsHelper.isVideoServiceMode()) {
            Bundle extras = SettingsHelper.getCaptureIntent().mExtras;
            if (extras.containsKey(MediaStore.EXTRA_SIZE_LIMIT)) {
                long sizelimit = extras.getLong(MediaStore.EXTRA_SIZE_LIMIT, maxVideoFilesize);
                maxVideoFilesize = Math.min(sizelimit, maxVideoFilesize);
            }
            if (extras.containsKey(MediaStore.EXTRA_DURATION_LIMIT)) {
                videoDuration = extras.getInt(MediaStore.EXTRA_DURATION_LIMIT);
            }
        }
        recorderData.mMaxFileSize = maxVideoFilesize;
        recorderData.mVideoDuration = videoDuration;

        Surface surface = (Surface) fsmContext.getBundle(FsmContext.BundleType.VIDEO).getParcelable("SURFACE");
        // Without a record surface the recorder cannot be prepared. RECORDER_ERROR is sent before
        // any file is created, so nothing needs removing.
        if (Objects.isNull(surface)) {
            Log.w(TAG, "configured recordSurface is null, reconfigure session.");
            fsmContext.sendTrigger(new Trigger(Trigger.Event.RECORDER_ERROR));
            return;
        }
        recorderData.mSurface = surface;
        fsmContext.getModeSetup().getModeBundle().putParcelable("recorderData", recorderData);

        Uri uri = captureRecord.mExtraOutput;
        // A caller-supplied output Uri is used as is. Otherwise a file is created at the record's
        // storage location.
        if (uri == null) {
            try {
                uri = Storage.createFile(captureRecord.mStorageLocation, captureRecord.mFileName);
            } catch (IOException e) {
                // check if external store is selected for video, if not we can't recover
                if ((int) SettingsManager.get(SettingsManager.STORAGE).getValue()
                        != 2) {
                    // Only a storage setting of 2 gets a retry. Any other value ends preparation
                    // here.
                    fsmContext.sendTrigger(new Trigger(Trigger.Event.RECORDING_ERROR));
                    return;
                }
                // fall back to internal store for video storage
                if (Util.DEBUG) {
                    Log.d(TAG, "switch to internal storage since external storage write error detected");
                }
                Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                        Integer.valueOf(R.string.dialog_external_sd_only_read));
                // The global storage setting is changed, not only this record's location, and the
                // location is recomputed before a single retry.
                SettingsManager.set(SettingsManager.STORAGE, 1);
                captureRecord.mStorageLocation = Storage.getUriForCurrentLocation();
                // try to generate uri with internal store pick
                try {
                    uri = Storage.createFile(captureRecord.mStorageLocation, captureRecord.mFileName);
                } catch (IOException e1) {
                    // failed again with internal store, we can't recover
                    fsmContext.sendTrigger(new Trigger(Trigger.Event.RECORDING_ERROR));
                    return;
                }
            }
        }

        // Store the configuration data for later use during capture
        CapturedVideoData videoData = new CapturedVideoData(captureRecord, recorderData, new RecordingTime());
        videoData.setStoredUri(uri);
        captureRecord.mFileDescriptor = Storage.getFileDescriptor(uri);
        // Without a descriptor the created file is deleted, and the CapturedVideoData is never
        // installed on the context.
        if (captureRecord.mFileDescriptor == null) {
            Storage.removeFile(uri);
            fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
            return;
        }
        // Must happen before prepareRecorder so the listener and later runnables find this
        // recording's data.
        fsmContext.setCapturedVideoData(videoData);

        CameraService.prepareRecorder(recorderData, captureRecord.mFileDescriptor, mRecorderPrepareListener, fsmContext.getHandler());
    }

    private final RecorderPrepareListener mRecorderPrepareListener =
            new RecorderPrepareListener() {

        @Override
        public void onComplete(Surface nothing) {
            // The surface argument is not used. Success is reported only as a trigger.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_PREPARED));
        }

        @Override
        public void onError(Exception error) {
            // Storage-access failures get their own toast, and every failure then ends with
            // RECORDING_ERROR.
            if (error instanceof DriveStateUnknownException) {
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_access_sd_fail);
            } else {
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_prepare_failure);
            }
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_ERROR));
        }
    };
}
