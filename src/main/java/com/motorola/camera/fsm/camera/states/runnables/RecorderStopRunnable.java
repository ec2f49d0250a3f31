/*
 * Stops video recording and finalizes the result. run records the save start time, starts the
 * video completion KPI when enabled, and calls stopRecorder. stopRecorder issues the asynchronous
 * stop, unmutes notifications, optionally plays the stop tone, and clears the pause flag and mode
 * builders. The recorder then calls onComplete with the end timestamp, or onError if it fails.
 * onComplete either publishes the video, attaches metadata, logs analytics and sends
 * RECORDING_STOPPED, or reports a failure. onError deletes the stored file and closes the
 * descriptor. Both paths depend on the CapturedVideoData installed during preparation.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class RecorderStopRunnable extends CameraRunnable implements CallableListener<Long> {
    /**
     * Start of the save interval. onComplete stores the elapsed milliseconds as "SAVE_TIME"; for
     * example, a start at 120000 and a finish at 120450 give 450.
     */
    private long mSaveStartTime;

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        // Taken before super.run and the stop call, so the interval covers the whole stop.
        mSaveStartTime = SystemClock.elapsedRealtime();

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.VIDEO_COMPLETION);
        }
        super.run(fromState, fsmContext, obj);
        stopRecorder();
    }

    @Override
    public void onComplete(Long data) {
        VideoHelper.requestAudioFocus(false);

        CapturedVideoData videoData = getFsmContext().getCapturedVideoData();
        CaptureRecord captureRecord = videoData.getCaptureRecord();
        videoData.getRecordingTime().setEndTime(data);

        // A status of 3 is routed to onError, which deletes the stored file.
        if (videoData.mStatus == 3) {
            onError(new IllegalStateException());
        } else {
            Bundle videoBundle = getFsmContext().getBundle(FsmContext.BundleType.VIDEO);
            // A missing key counts as mounted. Otherwise the flag is reset to true for the next
            // recording, the descriptor is closed and RECORDING_ERROR is sent, but the file is not
            // removed on this path.
            if (videoBundle.getBoolean("SDCARD_MOUNTED", true)) {
                if (!SettingsHelper.isVideoServiceMode()) {
                    //update media store
                    boolean isPano = false;
                    SaveImageService.updateMediaStoreAsync(captureRecord, VideoHelper.createContentValues(videoData, isPano));
                } else {
                    // In video service mode the media store is not updated here; only the
                    // descriptor is closed.
                    Util.closeSilently(captureRecord.mFileDescriptor);
                    captureRecord.mFileDescriptor = null;
                }

                // Put other info to captureRecord
                captureRecord.mMetaData.putAll(videoBundle);
                // The whole video bundle is copied first, so the keys written here override any
                // entries with the same names.
                captureRecord.mMetaData.putLong("SAVE_TIME", SystemClock.elapsedRealtime() - mSaveStartTime);
                captureRecord.mMetaData.putBoolean("FOCUS_SUCCESS", getAutoFocusStateMachine().isPassiveFocusEnabledAndSuccessful());
                captureRecord.mMetaData.putBoolean("ANALYTICS_IS_CAF", true);

                CameraApp.getInstance().getAnalytics().logPostCapture(videoData);

                getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_STOPPED));
            } else {
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_access_sd_fail);
                videoBundle.putBoolean("SDCARD_MOUNTED", true);
                Util.closeSilently(captureRecord.mFileDescriptor);
                captureRecord.mFileDescriptor = null;
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_ERROR));
            }
        }
    }

    @Override
    public void onError(Exception error) {
        CapturedVideoData videoData = getFsmContext().getCapturedVideoData();
        CaptureRecord captureRecord = videoData.getCaptureRecord();

        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_cant_capture_generic);

        Storage.removeFile(videoData.getStoredUri());
        Util.closeSilently(captureRecord.mFileDescriptor);
        captureRecord.mFileDescriptor = null;

        // Runtime exceptions, including the IllegalStateException raised for status 3, map to
        // RECORDING_ERROR. Other exceptions map to ERROR carrying the current state.
        if (error instanceof RuntimeException) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_ERROR));
        } else {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
        }
    }

    private void stopRecorder() {
        // The stop is asynchronous. The tone and cleanup below run without waiting for onComplete.
        CameraService.stopRecorder(this, getFsmContext().getHandler());
        VideoHelper.muteNotifications(false);
        boolean playTone = (boolean) SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();
        if (playTone) {
            // Null listeners mean the outcome of the stop tone is not tracked.
            CameraService.playTone(null, null, getFsmContext().getHandler(), R.raw.video_record);
        }
        cleanupBundle();
    }

    private void cleanupBundle() {
        getFsmContext().getBundle(FsmContext.BundleType.VIDEO).putBoolean("VIDEO_PAUSED", false);
        getFsmContext().getModeSetup().clearBuilders();
    }

    private AutoFocusStateMachine getAutoFocusStateMachine() {
        return (AutoFocusStateMachine) getFsmContext().getSubStateMachine(
                FsmContext.SubStateMachineType.AUTO_FOCUS);
    }
}
