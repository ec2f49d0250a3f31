package com.motorola.camera.detector;

import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.runnables.DetectorRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base for detectors that run frames on a background executor. It also receives merged results
 * from its runnables.
 */
public abstract class Detector implements OnMergeCallback {

    public static final int TYPE_BARCODE_QR_ZXING = 1;
    public static final int TYPE_BCR_MITAVIK = 2;
    public static final int TYPE_OCR_MITAVIK = 8;

    /**
     * Java thread priority 2, below the default of 5.
     */
    private static final int AVOID_BIGCORE_PRIORITY = 2;

    protected long mStartTime;
    protected long mLastScanTime;

    protected Future mCurrentJob;

    /**
     * Replaced from worker threads through the synchronized onMergedResult.
     */
    protected MergedResult mLastResult;
    @Override
    public synchronized void onMergedResult(MergedResult mergedResult) {
        mLastResult = mergedResult;
    }

    // Each entry: {seconds since start, minimum ms between scans}
    protected final int[][] mScanRateMap = {
            {0,800},
            {20,5000}
    };

    public enum DetectionStage {
        UPLOAD,
        SCAN
    }

    public interface OnDetectionCallback {
        void onDetectionStarted(int type, FrameData frameData);
        void onDetectionStageChanged(int type, DetectionStage stage);
        void onDetectionComplete(int type, Tidbit result);
    }

    /**
     * Built while Detector is being constructed, so overrides of getPoolSize and getThreadName run
     * before subclass fields are set and must not depend on them.
     */
    protected ExecutorService mExecutor =
            Executors.newFixedThreadPool(getPoolSize(), r -> {
                Thread t = new Thread(r,getThreadName());
                t.setPriority(AVOID_BIGCORE_PRIORITY);
                return t;
            });

    /**
     * Perform any initialization.
     *
     * @return True if initialized successfully, false otherwise.
     */
    public final boolean initialize() {
        // mLastScanTime starts equal to mStartTime. With the default map, the first rate-limited
        // scan therefore happens no earlier than 800 ms after initialize.
        mStartTime = SystemClock.uptimeMillis();
        mLastScanTime = mStartTime;
        return doInitialization();
    }

    /**
     * Cleanup any resources used by this detector.
     */
    public final void cleanup() {
        final long startTime;
        if (Util.VERBOSE) {
            startTime =  SystemClock.uptimeMillis();
        } else {
            startTime = 0;
        }

        // The running job is cancelled before doCleanup releases engine resources. The executor is
        // shut down last and accepts no further frames.
        cancelProcessing();
        doCleanup();
        mExecutor.shutdown();

        if (Util.VERBOSE) {
            Log.v(getTag(), "cleanup complete: " + (SystemClock.uptimeMillis() - startTime)
                    + "ms");
        }
    }

    /**
     * Process one frame of data
     *
     * @param frameData Frame to process.
     * @param on_detection_complete callback for detection events.
     */
    public final void processFrame(FrameData frameData, OnDetectionCallback on_detection_complete) {
        if (shouldProcessFrame()) {
            try {
                // Stamped before submit, so a rejected submission still counts as a scan for rate
                // limiting.
                mLastScanTime = SystemClock.uptimeMillis();
                mCurrentJob =
                        mExecutor.submit(getDetectorRunnable(frameData, on_detection_complete));
            } catch (RejectedExecutionException e) {
                if (Util.DEBUG) {
                    Log.d(getTag(),"Executor not allowing any more.", e);
                }
            }
        }
    }

    protected int getPoolSize() {
        return 1;
    }

    /**
     * Create a new {@link DetectorRunnable} object
     *
     * @return the {@link DetectorRunnable} object
     */
    protected abstract DetectorRunnable getDetectorRunnable(FrameData frameData,
            OnDetectionCallback on_detection_complete);

    /**
     * Get the name of the detector, be it streaming or on demand.  Used for logging.
     *
     * @return detector's tag or identifier
     */
    protected abstract String getTag();

    /**
     * Predicate method to determine whether or not a given frame of data should be processed.
     *
     * @return True if data should be processed, false otherwise.
     */
    protected abstract boolean shouldProcessFrame();

    /**
     * Perform any necessary initialization. Called from {@link #initialize()}.
     *
     * @return True if setup was successful.
     * @see #cleanup
     */
    protected abstract boolean doInitialization();

    /**
     * Perform any necessary cleanup. Called from {@link #cleanup()}.
     *
     * @see #initialize
     */
    protected abstract void doCleanup();

    /**
     * Get the name which will be used for the threads of this detector's executor.
     *
     * @return thread name for this detector
     */
    protected abstract String getThreadName();

    /**
     * Uses the last entry whose start second is strictly below the elapsed time, so entries must
     * be sorted by start. Example: 30 s after start, {20,5000} applies and a scan needs 5000 ms
     * since the last one. At 10 s, {0,800} needs 800 ms. Returns false at elapsed time 0, when no
     * entry matches.
     */
    protected boolean scanRateOk(int[][] scanRateMap) {
        boolean isOk = true;
        long lastScanTime = SystemClock.uptimeMillis();
        long currentTime = lastScanTime - mStartTime;
        long currentDelta = lastScanTime - mLastScanTime;
        for (int i = scanRateMap.length -1; i >= 0; i--){
            if (currentTime > (scanRateMap[i][0]*1000 )){
                if(currentDelta < scanRateMap[i][1]){
                    isOk = false;
                }
                return isOk;
            }
        }
        return false;
    }

    public boolean isScanRateOk() {
        return scanRateOk(mScanRateMap);
    }

    public boolean isProcessing() {
        // False once the job is cancelled or finished. Future.isDone is also true after
        // cancellation.
        return (mCurrentJob != null) && (!mCurrentJob.isCancelled()) && (!mCurrentJob.isDone());
    }

    public void cancelProcessing() {
        // Interrupts the worker if the job is running. A finished or already cancelled job is
        // unaffected.
        if (mCurrentJob != null) {
            mCurrentJob.cancel(true);
        }
    }
}
