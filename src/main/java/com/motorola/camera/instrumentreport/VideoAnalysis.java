/*
 * Samples current drain, battery and CPU figures at intervals while a video is recorded, and
 * stores them in the instrument-report database under a label built from the recorded file. The
 * feature is switched by a debug preference stored under TAG, read at construction and again
 * whenever the debug UI is exited. App closing stops measuring and drops unsaved samples. Finished
 * samples arrive through onFinishMeasurement and are copied into mVideoStats while that list is
 * non-null. saveVideoData then hands the list to a writer thread, which rotates older rows every
 * ten recordings and bulk-inserts one row per sample.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ProfileSelector;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Listens to state changes from the camera state machine and to results from its own
 * CurrentMeasurementClass, which is created with TAG and with this instance as its listener.
 */
public class VideoAnalysis extends StateChangeListener implements
        CurrentMeasurementClass.CurrentMeasurementListener {
    /**
     * Preference key holding the number of recordings saved since the last rotation; it is updated
     * in UpdateDBRunnable.run.
     */
    public final static String VIDEO_REC_COUNT = "Video Rec Count";
    /**
     * Bundle keys read by saveVideoData; the duration value is in milliseconds, since it is
     * divided by 1000 to get seconds.
     */
    public final static String RECENT_VIDEO_FILE_NAME = "Recent Video File";
    public final static String RECENT_VIDEO_FILE_DURATION = "Recent Video File Duration";
    /**
     * Step between the keyvalue offsets of consecutive samples: the sample at index n is stored
     * with keyvalue 10 * n.
     */
    private final static int TIME_INTERVAL = 10;
    /**
     * Once the saved-recording count reaches this value, all stored rows of this type are deleted
     * before the next insert.
     */
    private final static int DELETE_COUNT = 10;
    /**
     * Selection used for that deletion; its single argument is TAG, which matches the keytype
     * column written by writeToDB.
     */
    private static final String CLEAR_RAWQUERY = "keytype = ?";
    /**
     * Milliseconds between successive posts of mRunnable.
     */
    private static final int DELAY = 5000;
    private final static String FRONT = "FR ";
    private final static String TOKEN_SPACE = " ";
    /**
     * Wraps the h:mm:ss duration that is appended after the file name in the stored label.
     */
    private final static String file_duration = " ( %1$s )";
    /**
     * Also used as the enable-preference key, the keytype column value and the delete selection
     * argument, so renaming the class changes all three.
     */
    private static final String TAG = com.motorola.camera.instrumentreport.VideoAnalysis.class.
            getSimpleName();
    /**
     * Reposts itself before measuring, so each run schedules the next one DELAY ms later; bVal is
     * true only for the first run and false for every run after it.
     */
    private Runnable mRunnable = new Runnable() {
        boolean bVal = true;

        @Override
        public void run() {
            mHandler.postDelayed(mRunnable, DELAY);
            mVidRecAnalysisClass.measureCurrent(bVal);
            if (bVal) {
                bVal = false;
            }
        }
    };
    /**
     * Samples for the current recording; null means no list is collecting and incoming samples are
     * dropped. saveVideoData passes the list to a writer thread and then nulls this field.
     */
    private List<CurrentMeasurementClass.CurrentBatteryCpuStats> mVideoStats;
    private Handler mHandler;
    private CurrentMeasurementClass mVidRecAnalysisClass = new CurrentMeasurementClass(TAG, this);
    /**
     * Mirrors the debug preference; it is read in the constructor and again each time the debug UI
     * is exited.
     */
    private boolean mEnabled;

    public VideoAnalysis() {
        mEnabled = getPreference();
        if (Util.VERBOSE) {
            Log.v(TAG, "enabled: " + mEnabled);
        }
    }

    private void clearVideoData() {
        mVideoStats = null;
    }

    /**
     * Stops measuring, shuts down the measurer's executor if there is one, and drops unsaved
     * samples. shutdown lets tasks already submitted finish but accepts no new ones; a
     * SecurityException is only logged, so the samples are still cleared.
     */
    private void reset() {
        mVidRecAnalysisClass.stop();
        ExecutorService executor = mVidRecAnalysisClass.getExecutor();
        if (executor != null) {
            try {
                executor.shutdown();
            } catch (SecurityException exception) {
                Log.e(TAG, "security exeception:" + exception);
            }
        }
        clearVideoData();
    }

    /**
     * Reads the boolean stored under TAG in the debug report preferences, which is false when it
     * was never set.
     */
    private boolean getPreference() {
        SharedPreferences preferences = CameraApp.getInstance().getDebugReportPreferences();
        return preferences.getBoolean(TAG, false);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(DebugUiState.DEBUG_UI_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // While disabled, only a change that exits the debug UI gets through the two checks.
        if (mEnabled || change.isEntering(Main.CLOSE_KEY) || change.isEntering(ErrorState.ERROR_KEY)
                || change.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            // When enabled, app closing triggers reset; in either mode, leaving the debug UI
            // re-reads the preference, which is how the feature is turned on or off.
            if (mEnabled || change.isExiting(DebugUiState.DEBUG_UI_KEY)) {
                if (StateHelper.isEnteringAppClosing(change)) {
                    reset();
                } else if (change.isExiting(DebugUiState.DEBUG_UI_KEY)) {
                    mEnabled = getPreference();
                }
            }
        }
    }

    @Override
    public void onFinishMeasurement(CurrentMeasurementClass.CurrentBatteryCpuStats currentBatteryCpuStats) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onFinishMeasurement in VIDEOANALYSIS :" + currentBatteryCpuStats.mMeasureTag);
        }
        // Reads the field once, so the null check and the add use the same list even if
        // clearVideoData nulls the field in between.
        List<CurrentMeasurementClass.CurrentBatteryCpuStats> videoStats = mVideoStats;
        if (videoStats != null) {
            videoStats.add(new CurrentMeasurementClass.CurrentBatteryCpuStats(currentBatteryCpuStats));
        }
    }

    /**
     * Does nothing unless a readBack bundle is given and a list is collecting. The label is the
     * optional FR prefix, an optional slow-motion or UHD tag, the file name, then the duration,
     * such as FR followed by the file name and ( 1:02:05 ).
     */
    private void saveVideoData(Bundle readBack) {
        if ((readBack != null) && (mVideoStats != null)) {
            // Bundle.getLong returns 0 for a missing key, which gives a duration of 0:00:00.
            Long videoDuration = readBack.getLong(RECENT_VIDEO_FILE_DURATION);
            StringBuilder SB = new StringBuilder();
            CamcorderProfile profile = SettingsManager.get(SettingsManager.CAMCORDER_PROFILE).getValue();
            int facing = SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                SB.append(FRONT);
            }
            // Slow motion is checked first, so a profile that matches both tests gets only the
            // slow-motion tag.
            if (ProfileSelector.isHighSpeedCapture(profile)) {
                SB.append(CameraApp.getInstance().getResources().getString(R.string.slow_motion));
                SB.append(TOKEN_SPACE);
            } else if (ProfileSelector.isUltraHighDefCapture(profile)) {
                SB.append(CameraApp.getInstance().getResources().getString(R.string.uhd));
                SB.append(TOKEN_SPACE);
            }
            SB.append(readBack.getString(RECENT_VIDEO_FILE_NAME));
            // Worked example: 3725000 ms gives 3725 s, so hours = 1, minutes = 62 - 60 = 2 and
            // seconds = 3725 - 3600 - 120 = 5, formatted as 1:02:05; fractional seconds are
            // truncated and hours are not capped at 24.
            Long durSeconds = videoDuration / 1000;
            final int hours = (int) (durSeconds / 3600);
            final int minutes = (int) ((durSeconds / 60) - (hours * 60));
            final int seconds = (int) (durSeconds - hours * 3600 - minutes * 60);
            // Locale.ENGLISH keeps ASCII digits whatever the device locale is.
            String TimeString =
                    String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
            String format = String.format(file_duration, TimeString);
            SB.append(format);
            if (Util.VERBOSE) {
                Log.v(TAG, "Saving Video Analysis fileName as:" + SB.toString());
            }
            // The writer thread keeps its own reference to the list, so nulling the field right
            // after this does not empty the rows being written; samples that arrive afterwards are
            // dropped.
            Thread thread = new Thread(new UpdateDBRunnable(SB.toString(), mVideoStats));
            thread.setName("saveVAToDB");
            thread.start();
            clearVideoData();
        }
    }

    /**
     * Does the preference bookkeeping and the database work on the thread started by
     * saveVideoData.
     */
    private static class UpdateDBRunnable implements java.lang.Runnable {
        private final List<CurrentMeasurementClass.CurrentBatteryCpuStats> mStats;
        private final String mFileName;
        /**
         * Battery temperature is stored with one decimal and battery level with two; these
         * String.format calls use the default locale.
         */
        private String BATT_TEMP = "%.1f";
        private String BATT_LEVEL = "%.2f";

        private UpdateDBRunnable(String fileName, List<CurrentMeasurementClass.CurrentBatteryCpuStats> stats) {
            mStats = stats;
            mFileName = fileName;
        }

        @Override
        public void run() {
            SharedPreferences preferences = CameraApp.getInstance().getDebugReportPreferences();
            if (preferences != null) {
                // Rotation: when the stored count is 10, all earlier rows of this type are deleted
                // and counting restarts, so this recording becomes 1. If preferences are null,
                // counting is skipped and the rows are still inserted.
                int recCount = preferences.getInt(VIDEO_REC_COUNT, 0);
                if (recCount == DELETE_COUNT) {
                    deleteVideoAnalysisData();
                    recCount = 0;
                }
                recCount = recCount + 1;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(VIDEO_REC_COUNT, recCount);
                editor.apply();
            }
            writeToDB(mFileName);
        }

        private void deleteVideoAnalysisData() {
            // Passes the selection and its arguments to the accessor in a bundle, under the
            // WHERE_CLAUSE and WHERE_ARGS keys.
            Bundle bundle = new Bundle();
            String[] WHERE_ARGS = new String[]{TAG};
            bundle.putString("WHERE_CLAUSE",
                    CLEAR_RAWQUERY);
            bundle.putStringArray("WHERE_ARGS",
                    WHERE_ARGS);
            InstrumentReportDBAccessor.getInstance().deleteData(bundle);
            if (Util.VERBOSE) {
                Log.v(TAG, "DeleteVideoAnalysisData");
            }
        }

        private void writeToDB(String fileName) {
            CurrentMeasurementClass.CurrentBatteryCpuStats currentBatteryCpuStats;
            ContentValues contentValues;
            ArrayList<ContentValues> instrumentReportData = new ArrayList<>();
            int counter = 0;
            if (Util.VERBOSE) {
                Log.v(TAG, "Saving as File:" + fileName + " , mCurrentBatteryCpuStats.size():" + mStats.size());
            }
            // One row per sample in list order. All rows share keytype TAG and keytag fileName, so
            // a recording's rows can be selected together; an empty list passes an empty batch to
            // bulkInsert.
            while (counter < mStats.size()) {
                currentBatteryCpuStats = mStats.get(counter);
                contentValues = new ContentValues();
                contentValues.put("currentdrain", (currentBatteryCpuStats.mCurrentdrain));
                contentValues.put("keytype", (TAG));
                contentValues.put("keytag", (fileName));
                // Offset of the sample: index 0 gives 0 and index 3 gives 30.
                contentValues.put("keyvalue", String.valueOf(TIME_INTERVAL * counter));
                contentValues.put("batterytemp", String.format(BATT_TEMP, currentBatteryCpuStats.mBatteryTemp));
                contentValues.put("mediaserver", (currentBatteryCpuStats.mMediaserverUsage));
                contentValues.put("qcdaemon", (currentBatteryCpuStats.mQcomDaemonUsage));
                contentValues.put("motcam", (currentBatteryCpuStats.mMotCameraUsage));
                contentValues.put("batterylevel", String.format(BATT_LEVEL, currentBatteryCpuStats.mBatteryLevel));
                instrumentReportData.add(contentValues);
                counter++;
            }
            // All rows go in one bulk call; its result is only logged.
            long result = InstrumentReportDBAccessor.getInstance().bulkInsert(instrumentReportData);
            if (Util.VERBOSE) {
                Log.v(TAG, "VAwriteToDB END: Bulk insert result: " + result);
            }
        }
    }
}
