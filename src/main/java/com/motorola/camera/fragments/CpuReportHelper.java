package com.motorola.camera.fragments;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CPU Report Helper class. Gather CPU Stats and send it back to the requesting class on a handler
 * thread.
 */
public class CpuReportHelper {

    private static final String CPU_BASE = "/sys/devices/system/cpu/cpu";
    private static final String CPUFREQ = "/cpufreq/";
    private static final String CUR_FREQ = "scaling_cur_freq";
    private static final String MAX_FREQ = "cpuinfo_max_freq";
    private static final String CPU_PRESENT = "/sys/devices/system/cpu/present";
    private static final String CPU_ONLINE = "/sys/devices/system/cpu/online";
    private static final String EMPTY = "";

    private static final String COMMA = ",";
    private static final String HYPHEN = "-";


    private static final String TAG = CpuReportHelper.class.getSimpleName();

    // The Handler Thread that will process the CPU stats
    private HandlerThread mHandlerThread;

    // Used to post the request onto the handler thread
    private Handler mHandler;

    // Used to manage runnables that use handler thread for posting stats information to listeners.
    private ConcurrentHashMap<CpuStatsListener, CpuStatsRunnable> mListenerMap;

    /**
     * Runs once, through the lazy holder. Posted runnables bypass this callback, so it only
     * handles plain messages whose obj is a CpuStatsRunnable.
     */
    private CpuReportHelper() {
        mListenerMap = new ConcurrentHashMap<>();
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), message -> {
            ((CpuStatsRunnable)message.obj).run();
            return true;
        });
    }

    /**
     * The holder class is initialised on first access, so the handler thread is only started the
     * first time stats are requested.
     */
    private static CpuReportHelper getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * Request for CPU stats to be returned to a listener. Stats are returned on a handler thread
     * and will keep refreshing until {@link CpuReportHelper#stopCpuStats} is called on the listener
     * passed in.
     * @param listener The listener which will receive stats on a updated basis
     * @param uiHandler The handler that should receive the stats on the callback listener
     * @param intervalMs Determines how often the CPU stats should be captured and sent to listener.
     */
    public static void startCpuStats(@NonNull CpuStatsListener listener, @NonNull Handler uiHandler,
            long intervalMs) {
        CpuReportHelper instance = getInstance();
        // Cancels any earlier request for this listener first, so each listener has at most one
        // runnable in the map and in the queue.
        stopCpuStats(listener);
        if (Util.DEBUG) Log.d(TAG, "startCpuStats");
        CpuStatsRunnable r = new CpuStatsRunnable(getInstance().mHandler, uiHandler, listener,
                intervalMs);
        instance.mListenerMap.put(listener, r);
        // The first sample is taken immediately. Later samples follow every intervalMs from the
        // end of the previous run.
        instance.mHandler.post(r);
    }

    /**
     * Request for a single CPU stats to be returned to a listener. Stats are returned on
     * a handler thread. No more CPU stats will be returned for this listener.
     * @param listener The listener which will receive the stats
     * @param uiHandler The handler that should receive the stats on the callback listener
     */
    public static void getCpuStats(@NonNull CpuStatsListener listener, @NonNull Handler uiHandler) {
        if (Util.DEBUG) Log.d(TAG, "getCpuStats");
        CpuReportHelper instance = getInstance();
        stopCpuStats(listener);
        // This constructor leaves the interval at 0, so the runnable runs once and does not
        // reschedule.
        CpuStatsRunnable r = new CpuStatsRunnable(getInstance().mHandler, uiHandler, listener);
        instance.mListenerMap.put(listener, r);
        instance.mHandler.post(r);
    }

    /**
     * Stop remaining stats from being returned from a previously requested stats request.
     * @param listener The listener which stop receiving stats.
     */
    public static void stopCpuStats(@NonNull CpuStatsListener listener) {
        if (Util.DEBUG) Log.d(TAG, "stopCpuStats");
        // Ensure listener is removed
        CpuReportHelper instance = getInstance();
        // Removing from the map and from the queue together means a later start sees no stale
        // runnable. Pending delayed runs are dropped by removeCallbacks.
        synchronized (instance.mListenerMap) {
            CpuStatsRunnable runnable = instance.mListenerMap.remove(listener);
            if (runnable != null) {
                instance.mHandler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Reads the sysfs CPU files on the handler thread and posts one array to the listener's
     * handler. It reposts itself while the interval is non-zero.
     */
    private static class CpuStatsRunnable implements Runnable {

        private final long mInterval;
        private final Handler mRunHandler;
        private final Handler mListenerHandler;
        private final CpuStatsListener mListener;

        private CpuStatsRunnable(@NonNull Handler runHandler,
                @NonNull Handler resultHandler,
                @NonNull CpuStatsListener listener) {
            mRunHandler = runHandler;
            mListenerHandler = resultHandler;
            mListener = listener;
            // An interval of 0 means a single report.
            mInterval = 0;
        }

        private CpuStatsRunnable(@NonNull Handler runHandler,
                @NonNull Handler resultHandler,
                @NonNull CpuStatsListener listener,
                long intervalMs) {
            mRunHandler = runHandler;
            mListenerHandler = resultHandler;
            mListener = listener;
            mInterval = intervalMs;
        }

        @Override
        public void run() {
            if (Util.DEBUG) Log.d(TAG, "Refresh CPU Status");

            // Parse all available cpu ranges
            ArrayList<Integer> availableCpus =
                    parseNumberList(readFirstLineFromFile(CPU_PRESENT));

            // Parse ranges of online cores
            ArrayList<Integer> onlineCores =
                    parseNumberList(readFirstLineFromFile(CPU_ONLINE));

            int maxCpu = 0;
            if (availableCpus.size() > 0){
                // The array is sized to the highest present index plus one. For example, "0-7"
                // gives 8 entries. If nothing parses, the listener receives an empty array.
                maxCpu = Collections.max(availableCpus) + 1;
            }
            final CpuStatus[] cpuStatuses = new CpuStatus[maxCpu];

            for (int i = 0; i < cpuStatuses.length; i++){
                // Gaps in the present list still get an entry. For example, "0-3,6" gives 7
                // entries, with 4 and 5 marked not present.
                if (!availableCpus.contains(i)) {
                    // Core not available/not present
                    cpuStatuses[i] = new CpuStatus(false, false, 0,  0);
                } else if (!onlineCores.contains(i)){
                    // Offline core
                    cpuStatuses[i] = new CpuStatus(true, false, 0,  0);
                } else {
                    String cpuDir = CPU_BASE + i + CPUFREQ;
                    // Failed or unparsable reads give 0. The cpufreq files report kHz, so dividing
                    // by 1000 gives MHz, e.g. 1804800 becomes 1804.
                    int curFreq = readIntFromFile(cpuDir + CUR_FREQ);
                    int maxFreq = readIntFromFile(cpuDir + MAX_FREQ);

                    cpuStatuses[i] = new CpuStatus(true, true, curFreq / 1000, maxFreq / 1000);
                }
            }
            // The array is built fresh on every run, so the listener can keep it without it
            // changing later.
            mListenerHandler.post(() -> mListener.onStats(cpuStatuses));

            if (mInterval != 0) {
                // Reposts this same instance so that stopCpuStats' removeCallbacks(runnable)
                // matches the pending run. Only reposts while this instance is still registered.
                ConcurrentHashMap<CpuStatsListener, CpuStatsRunnable> map =
                        getInstance().mListenerMap;
                synchronized (map) {
                    if (map.get(mListener) == this) {
                        mRunHandler.postDelayed(this, mInterval);
                    }
                }
            }
        }
    }

    /**
     * Simple value object for cpu stats information
     */
    public static class CpuStatus {
        public boolean mPresent; // Whether the cpu is connected/hotplugged/present
        public boolean mOnline; // Whether the cpu is online
        /**
         * mCurrent and mMaximum hold MHz, and 0 for cores that are absent, offline or unreadable.
         */
        public int mCurrent; // current frequency
        public int mMaximum; // maximum freq

        CpuStatus(boolean present, boolean online, int current, int maximum){
            mPresent = present;
            mOnline = online;
            mCurrent = current;
            mMaximum = maximum;
        }

        @Override
        public String toString() {
            return "CpuStatus{" +
                    "mPresent=" + mPresent +
                    " mOnline=" + mOnline +
                    " mCurrent=" + mCurrent +
                    " mMaximum=" + mMaximum +
                    "}";
        }
    }

    /***
     * Defines the callback to be provided to receive requested CPU Stats.
     */
    public interface CpuStatsListener {
        /**
         * Called on the handler passed to startCpuStats or getCpuStats. The array index is the CPU
         * number.
         */
        void onStats(CpuStatus[] stats);
    }

    /**
     * Reads an integer from a file.
     * @param filePath Path to the file to be read
     *
     * @return An int parsed from the path.
     *         0 if any problems occur.
     */
    private static int readIntFromFile(String filePath) {

        int result = 0;

        try {
            String line = readFirstLineFromFile(filePath);
            // An empty line from a failed read makes parseInt throw, so the result stays 0.
            result = Integer.parseInt(line);
        } catch (NumberFormatException e) {
            if (Util.DEBUG) Log.e(TAG, "Error reading int from file: " + filePath, e);
        }

        return result;
    }

    /**
     * Reads 'value' from first line of a file.
     * @param filePath Path to the file to be read
     *
     * @return String value contained in first line of file
     *         Empty string if any problems occur.
     */
    private static String readFirstLineFromFile(String filePath) {

        String line = EMPTY;

        File file = new File(filePath);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            line = reader.readLine();
        } catch (IOException e) {
            if (Util.DEBUG) Log.e(TAG, "Error reading first line of file: " + filePath, e);
        } finally {
            if (reader != null) {
                // Closes the reader on both the success and the exception path.
                Util.closeSilently(reader);
            }
        }

        return line;

    }

    /**
     * Parses a string of ranges.
     * Ranges can be comma separated.
     * List should be ordered smallest to largest
     *
     * Ex:
     * 0 -> [0]
     * 0,3 -> [0, 3]
     * 0-2 -> [0, 1, 2]
     * 1,2-4,6 -> [1, 2, 3, 4, 6]
     *
     * @param input The string of ranges to be parsed.
     *
     * @return An ArrayList<Integer> of all the parsed numbers in the input.
     */
    private static ArrayList<Integer> parseNumberList(String input) {
        ArrayList<Integer> availableCores = new ArrayList<>();

        // Empty input splits to [""]. Parsing "" throws and is logged, so the result is an empty
        // list.
        String[] ranges = input.split(COMMA);

        for (String range: ranges) {
            String[] oneRange = range.split(HYPHEN);
            try {
                // A leading hyphen, such as "-1", splits into ["", "1"]. The empty start fails to
                // parse and that token is skipped.
                if (oneRange.length == 2) {
                    // Range defined start and end core
                    int start = Integer.parseInt(oneRange[0]);
                    int end = Integer.parseInt(oneRange[1]);
                    // A reversed range such as "5-3" adds nothing. Only that token is skipped and
                    // parsing continues.
                    if (start <= end) {
                        for (int core = start; core <= end; core++)
                            availableCores.add(core);
                    } else {
                        // File formatting wrong.
                        // Add entry in report but continue on.
                        if (Util.DEBUG) Log.e(TAG, "Range is malformed: " + start + " to " + end);
                    }
                } else if (oneRange.length == 1) {
                    // Range defined only one core
                    int core = Integer.parseInt(oneRange[0]);
                    availableCores.add(core);
                } else {
                    // Range malformed.
                    // Add entry in report but continue on.
                    if (Util.DEBUG) Log.e(TAG, "Error parsing range: " + range);
                }
            } catch (NumberFormatException e) {
                // Range malformed.
                // Add entry in report but continue on.
                if (Util.DEBUG) Log.e(TAG, "Error parsing range: " + range, e);
            }
        }

        return availableCores;
    }

    private static final class LazyLoader {
        /**
         * Class initialisation makes creation happen once, even with concurrent first calls.
         */
        private static final CpuReportHelper INSTANCE = new CpuReportHelper();

        private LazyLoader() { }
    }

}
