/*
 * Measures battery current drain over an interval, along with battery temperature, battery level
 * and the CPU share of a few named processes, and hands the results to a listener. A start step
 * records a timestamp and a charge counter reading from sysfs. A finish step runs top, works out
 * the drain from the change in that counter over the elapsed time, reads temperature and level,
 * and passes the stats object to the listener. measureCurrent queues either step on one worker
 * thread, so a start queued before a finish also runs before it. The chosen charge counter file is
 * cached in a static field that every instance shares.
 */
package com.motorola.camera.instrumentreport;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class CurrentMeasurementClass {
    private static final String TAG = CurrentMeasurementClass.class.getSimpleName();

    // Temperature
    private final static String THERMAL_PATH = "/sys/class/power_supply/battery/temp";

    private static final String MEDIASERVER = "mediaserver";
    private static final String TOP = "top -d 0 -n 1 ";

    private static final String MOTOROLA_CAMERA = "com.motorola.camera";
    private static final String QCAM_DAEMON = "mm-qcamera-daemon";

    /**
     * The two candidate charge counter paths are tried in the order of mFileNameList below; if
     * both exist, the later entry wins.
     */
    private static final String QCOM_BATT_CHARGE_COUNTER_FILE_DVXLINE =
            "/sys/class/power_supply/bms/charge_counter_shadow";
    private static final String QCOM_BATT_CHARGE_COUNTER_FILE_XLINE =
            "/sys/class/power_supply/battery/charge_counter";

    public static final List<String> mFileNameList = Collections.unmodifiableList(
            Arrays.asList(QCOM_BATT_CHARGE_COUNTER_FILE_XLINE,
                    QCOM_BATT_CHARGE_COUNTER_FILE_DVXLINE));

    /**
     * A regex for one or more spaces, used to split a line of top output into columns.
     */
    private static final String TOKEN_SPLIT = " +";
    /**
     * A column holding this character is taken as the CPU percentage of a process.
     */
    private static final String TOKEN_CHECK = "%";

    /**
     * This is static, so once one instance finds a readable file, every instance reuses it and the
     * lookup is not repeated; while it is null, each read retries the lookup.
     */
    private static String mFileToRead = null;

    CurrentMeasurementListener mCurrMeasurementCallback;

    private String mMeasureTag;
    private long mCurrentDrainStartTime;
    /**
     * The absolute difference between the start and end counter readings, filled in by
     * measureCurrentDrain.
     */
    private long mChargeCounter = 0;
    private long mChargeCounterStart = 0;
    private long mChargeCounterEnd = 0;
    private long mDrainDuration = 0;
    private boolean mCurrentMeasurementStarted = false;
    private double mCurrentDrain;
    private double mCurrentDrainHr;

    /**
     * The one stats object that each measurement writes into and hands to the listener; fields a
     * later run does not overwrite keep their earlier values.
     */
    private CurrentBatteryCpuStats mCurrentBatteryCpuStats;
    /**
     * Created lazily by measureCurrent and recreated if it has been shut down.
     */
    private ExecutorService mExecutor;

    public interface CurrentMeasurementListener {
        public void onFinishMeasurement(CurrentBatteryCpuStats currentBatteryCpuStats);
    }

    private static class CurrentMeasureThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, TAG);
        }
    }

    /**
     * Runs either the start step or the finish step of its measurement object, depending on the
     * flag it was built with.
     */
    private static class CurrentMeasurementRunnable implements Runnable {

        CurrentMeasurementClass mCurrentMeasurementObject;
        boolean mStart;

        public CurrentMeasurementRunnable(CurrentMeasurementClass currentMeasurementObject,
                                          boolean start) {

            mCurrentMeasurementObject = currentMeasurementObject;
            mStart = start;
        }

        @Override
        public void run() {
            if (Util.DEBUG)
                Log.v(TAG, "Thread started running for event:" + mCurrentMeasurementObject
                        .getMeasureTag());
            if (mStart) {
                mCurrentMeasurementObject.startMeasuring();
            } else {
                mCurrentMeasurementObject.finishMeasuring();
            }
            if (Util.DEBUG)
                Log.v(TAG, "Thread finished running for event:" + mCurrentMeasurementObject
                        .getMeasureTag());
        }
    }

    /**
     * Creates a fresh stats object tagged with measureTag, so the listener can tell which
     * measurement a result belongs to.
     */
    public CurrentMeasurementClass(String measureTag, CurrentMeasurementListener
            currMeasurementListener) {
        CurrentBatteryCpuStats currentBatteryCpuStats = new CurrentBatteryCpuStats();
        setmCurrentBatteryCpuStats(currentBatteryCpuStats, measureTag);
        mCurrMeasurementCallback = currMeasurementListener;
        setMeasureTag(measureTag);
    }

    /**
     * Calling this twice without a finish only logs a message; the second call still replaces the
     * start time and baseline counter, so the earlier interval is dropped.
     */
    public void startMeasuring() {
        if (mCurrentMeasurementStarted) {
            if (Util.DEBUG)
                Log.d(TAG, "State error in current mesaure class " + getMeasureTag() +
                        ". New measure started before previous was finished");
        }
        mCurrentMeasurementStarted = true;
        mCurrentDrainStartTime = System.currentTimeMillis();
        mChargeCounterStart = Math.abs(getBatteryValueFromSysfs());
    }

    /**
     * CPU stats are gathered before the drain is computed, so the time top takes to run falls
     * inside the measured interval. The listener is called on whichever thread runs this method,
     * which is the worker thread when the call comes through measureCurrent.
     */
    public void finishMeasuring() {
        getCpuStats();
        measureCurrentDrain();
        getThermalStats();
        getBatteryLevel();
        mCurrMeasurementCallback.onFinishMeasurement(getmCurrentBatteryCpuStats());
    }

    private void measureCurrentDrain() {
        if (!mCurrentMeasurementStarted) {
            if (Util.DEBUG)
                Log.d(TAG, "State error in current mesaure class " + getMeasureTag() +
                        ". Measure stopped without being started");
        }
        mCurrentMeasurementStarted = false;
        // The interval runs from the last startMeasuring call; it is converted to seconds for the
        // rate below.
        mDrainDuration = System.currentTimeMillis() - mCurrentDrainStartTime;
        double drainDurationSecs = ((double)mDrainDuration / 1000);
        mChargeCounterEnd = Math.abs(getBatteryValueFromSysfs());

        // Both readings are already made positive, so this takes their absolute difference; equal
        // readings give zero.
        if (mChargeCounterEnd > mChargeCounterStart) {
            mChargeCounter = mChargeCounterEnd - mChargeCounterStart;
        } else {
            mChargeCounter = mChargeCounterStart - mChargeCounterEnd;
        }

        // Charge per hour, then divided by 1000. For example, a change of 5000 over 60 seconds
        // gives 5000 / (60/3600) = 300000, which becomes 300 after the division.
        mCurrentDrain = (mChargeCounter / (drainDurationSecs / 3600));
        mCurrentDrain /= 1000;
        // With the example above, this gives (300/60) * (60/60) = 5.
        mCurrentDrainHr = ((mCurrentDrain / 60) * (drainDurationSecs / 60));

        // Math.round returns a long, which is narrowed to int before it is boxed into the stats
        // field.
        getmCurrentBatteryCpuStats().mCurrentdrain = (int)Math.round(mCurrentDrain);
        if (Util.VERBOSE) {
            Log.v(TAG, "CD:" + getmCurrentBatteryCpuStats().mCurrentdrain);
        }
        getmCurrentBatteryCpuStats().mDrainDuration = mDrainDuration;
    }

    /**
     * Clears the computed values and the started flag only; the start time, the baseline counter,
     * the stats object and the executor are all left as they are.
     */
    public void stop() {
        mCurrentDrainHr = 0;
        mCurrentDrain = 0;
        mDrainDuration = 0;
        mChargeCounter = 0;
        mCurrentMeasurementStarted = false;
    }

    /**
     * Goes through every candidate without stopping at the first match, so the last existing file
     * is the one kept. If none exists, mFileToRead stays null.
     */
    private static void getFileForPlatform() {
        if (mFileToRead == null) {
            for (String file : mFileNameList) {
                try {
                    if (file != null) {
                        File tempFile = new File(file);
                        if (tempFile.isFile()) {
                            mFileToRead = file;
                        }
                    }
                } catch (NullPointerException | SecurityException e) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Error getting file:", e);
                    }
                }
            }
        }
    }

    /**
     * Registering a null receiver for the battery-changed action returns the last sticky broadcast
     * without subscribing to later ones.
     */
    private void getBatteryLevel() {
        android.content.Intent mBatteryStatusIntent = CameraApp.getInstance().registerReceiver(
                null,
                new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));

        int level = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // A missing extra, which takes the -1 default, or a zero scale gives a level of 0 instead
        // of a division. For example, level 45 and scale 100 give 45.0.
        if (level == -1 || scale == -1 || scale == 0) {
            getmCurrentBatteryCpuStats().mBatteryLevel = 0f;
        } else {
            getmCurrentBatteryCpuStats().mBatteryLevel = ((float) level / (float) scale) * 100f;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "BATTERY LEVEL:" + getmCurrentBatteryCpuStats().mBatteryLevel);
        }
    }

    /**
     * Returns 0 when no file was found, when the file is empty or cannot be read, or when its
     * first line is not a valid int. A null path makes the FileReader constructor throw, and the
     * broad catch below logs that exception.
     */
    private long getBatteryValueFromSysfs() {
        getFileForPlatform();
        BufferedReader reader = null;
        long currentCHG = 0;
        long startTime = System.currentTimeMillis();

        try {
            reader = new BufferedReader(new FileReader(mFileToRead), 128);

            String raw;
            if ((raw = reader.readLine()) != null) {
                try {
                    // Integer.parseInt rejects values outside int range and any surrounding
                    // whitespace; either case is logged, and 0 is returned.
                    currentCHG = Integer.parseInt(raw);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "NFE while reading from " + mFileToRead + " : " + nfe.getMessage(),
                            nfe);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading from file " + mFileToRead + " : " + e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error closing reader for CPCAP battery info file: " + ioe
                            .getMessage(), ioe);
                }
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "sysfs took " + (System.currentTimeMillis() - startTime));
        }
        return currentCHG;
    }

    private String getMeasureTag() {
        return mMeasureTag;
    }

    private void setMeasureTag(String measureTag) {
        mMeasureTag = measureTag;
    }

    private void getThermalStats() {
        BufferedReader bufferedReader = null;
        // If the file is missing, empty or not numeric, the temperature stays 0.0. A reading of
        // 325 is stored as 32.5.
        Float batteryTemp = 0.0f;
        String batteryTempStr;

        try {
            bufferedReader = new BufferedReader(new FileReader(THERMAL_PATH), 128);
            batteryTempStr = bufferedReader.readLine();

            if (batteryTempStr != null) {
                batteryTemp = Float.parseFloat(batteryTempStr);
                batteryTemp /= 10.0f;      // Scale the raw sysfs reading down by ten
            }
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "NFE while reading from " + THERMAL_PATH + " : " + nfe.getMessage(), nfe);
        } catch (IOException e) {
            Log.e("IO exception", e.toString());
        } finally {
            if (bufferedReader != null) {
                Util.closeSilently(bufferedReader);
            }
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "getThermalStats end");
        }
        getmCurrentBatteryCpuStats().mBatteryTemp = batteryTemp;
        if (Util.VERBOSE) {
            Log.v(TAG, "BATTERYTEMP:" + getmCurrentBatteryCpuStats().mBatteryTemp);
        }
    }

    /**
     * Runs top once with no delay and scans each output line. The branches are checked in order,
     * so a line that names more than one process only fills the first matching field. For each
     * match, the first column containing a percent sign is stored as text such as "12%". If a
     * process appears on several lines, the last such line wins.
     */
    private void getCpuStats() {
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        Process process = null;

        try {
            String line = TOP;
            // The command string is split on whitespace by exec, so the trailing space in TOP adds
            // no extra argument.
            process = Runtime.getRuntime().exec(line);
            inputStreamReader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            line = bufferedReader.readLine();

            while (line != null) {
                if (line.contains(MEDIASERVER)) {
                    String[] tokens = line.split(TOKEN_SPLIT);
                    for (String value : tokens) {
                        if (value.contains(TOKEN_CHECK)) {
                            getmCurrentBatteryCpuStats().mMediaserverUsage = value;
                            if (Util.VERBOSE) {
                                Log.v(TAG, "MEDIASERVER:" + getmCurrentBatteryCpuStats()
                                        .mMediaserverUsage);
                            }
                            break;
                        }
                    }
                } else if (line.contains(QCAM_DAEMON)) {
                    String[] tokens = line.split(TOKEN_SPLIT);
                    for (String value : tokens) {
                        if (value.contains(TOKEN_CHECK)) {
                            getmCurrentBatteryCpuStats().mQcomDaemonUsage = value;
                            if (Util.VERBOSE) {
                                Log.v(TAG, "QCAM_DAEMON:" + getmCurrentBatteryCpuStats()
                                        .mQcomDaemonUsage);
                            }
                            break;
                        }
                    }
                } else if (line.contains(MOTOROLA_CAMERA)) {
                    String[] tokens = line.split(TOKEN_SPLIT);
                    for (String value : tokens) {
                        if (value.contains(TOKEN_CHECK)) {
                            getmCurrentBatteryCpuStats().mMotCameraUsage = value;
                            if (Util.VERBOSE) {
                                Log.v(TAG, "MOTOROLA_CAMERA:" + getmCurrentBatteryCpuStats()
                                        .mMotCameraUsage);
                            }
                            break;
                        }
                    }
                }
                line = bufferedReader.readLine();
            }
        } catch (IOException e) {
            Log.e("IO exception", e.toString());
        } finally {
            if (bufferedReader != null) {
                Util.closeSilently(bufferedReader);
            }
            if (inputStreamReader != null) {
                Util.closeSilently(inputStreamReader);
            }
            // The process is destroyed even after a read error, so the top child process does not
            // outlive this call.
            if (process != null) {
                process.destroy();
            }
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "getCpuStats done");
        }
    }

    /**
     * A single-thread executor runs the queued tasks one at a time in submission order, so a start
     * task always finishes before a finish task submitted after it. Submission failures are logged
     * and the task is dropped.
     */
    public void measureCurrent(boolean start) {
        Runnable currentMeasurementRunnable = new CurrentMeasurementRunnable(
                this, start);

        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor(new CurrentMeasureThreadFactory());
        }
        try {
            mExecutor.execute(currentMeasurementRunnable);
        } catch (RejectedExecutionException | NullPointerException e) {
            Log.e(TAG, "Error executing current measure runnable:" + e + " - "
                    + getMeasureTag());
        }
    }

    private CurrentBatteryCpuStats getmCurrentBatteryCpuStats() {
        return mCurrentBatteryCpuStats;
    }

    /**
     * Replaces the object that later measurements write into and overwrites its tag with
     * measureTag.
     */
    public void setmCurrentBatteryCpuStats(
            CurrentBatteryCpuStats mCurrentBatteryCpuStats, String measureTag) {
        this.mCurrentBatteryCpuStats = mCurrentBatteryCpuStats;
        this.mCurrentBatteryCpuStats.mMeasureTag = measureTag;
    }

    public ExecutorService getExecutor() {
        return mExecutor;
    }

    /**
     * The boxed fields stay null until a measurement fills them; mDrainDuration defaults to 0.
     */
    public static class CurrentBatteryCpuStats {
        public String mMeasureTag;
        public Integer mCurrentdrain;
        public String mMediaserverUsage;
        public String mQcomDaemonUsage;
        public String mMotCameraUsage;
        public Float mBatteryTemp;
        public Float mBatteryLevel;
        public long mDrainDuration;

        CurrentBatteryCpuStats() {

        }

        /**
         * Copies each field. The listener can use this to keep a snapshot, because the original
         * object is reused and overwritten by later measurements.
         */
        public CurrentBatteryCpuStats(CurrentBatteryCpuStats currentBatteryCpuStats) {
            mMeasureTag = currentBatteryCpuStats.mMeasureTag;
            mCurrentdrain = currentBatteryCpuStats.mCurrentdrain;
            mMediaserverUsage = currentBatteryCpuStats.mMediaserverUsage;
            mQcomDaemonUsage = currentBatteryCpuStats.mQcomDaemonUsage;
            mMotCameraUsage = currentBatteryCpuStats.mMotCameraUsage;
            mBatteryTemp = currentBatteryCpuStats.mBatteryTemp;
            mBatteryLevel = currentBatteryCpuStats.mBatteryLevel;
            mDrainDuration = currentBatteryCpuStats.mDrainDuration;
        }
    }
}
