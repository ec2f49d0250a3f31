/*
 * Runs one detection pass over a captured frame as a fixed pipeline: scan, merge with earlier
 * results, then parse into a Tidbit, with each stage implemented by a subclass. run() brackets the
 * pipeline with start and complete callbacks and checks cancellation before every stage, so an
 * interrupted thread skips the remaining work and reports completion with a null tidbit. The scan
 * start and end timestamps are shared with updateCheckinData, which copies their difference into
 * the tidbit's check-in data.
 */
package com.motorola.camera.detector.runnables;

import android.os.SystemClock;

import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.FrameData;
import com.motorola.camera.detector.results.tidbit.Tidbit;

/**
 * This abstract class attempts to detect entities from a frame buffer.
 */

public abstract class DetectorRunnable<T> implements Runnable {
    protected final FrameData mFrameData;
    protected final Detector.OnDetectionCallback mCallback;
    protected long mScanStartTime;
    protected long mScanEndTime;

    /**
     * Latched by isCanceled() once an interrupt is seen, so later checks still report cancellation
     * after the thread's interrupt flag has been read.
     */
    private boolean mIsCanceled;

    public DetectorRunnable(FrameData frameData, Detector.OnDetectionCallback callback) {
        mFrameData = frameData;
        mCallback = callback;
        mScanStartTime = 0L;
        mScanEndTime = 0L;
    }

    protected final boolean isCanceled() {
        if (!mIsCanceled) {
            if (Thread.interrupted()) {
                // Thread.interrupted() clears the interrupted state,
                // so restore it for the running thread.
                mIsCanceled = true;
                Thread.currentThread().interrupt();
            }
        }

        return mIsCanceled;
    }

    protected final void setScanStartTime() {
        mScanStartTime = SystemClock.uptimeMillis();
    }

    protected final void setScanEndTime() {
        mScanEndTime = SystemClock.uptimeMillis();
    }

    public abstract String getTag();

    public abstract T onScan();

    public abstract T onMerge(T scanResult);

    public abstract Tidbit onParse(T scanResult);

    /**
     * Called by subclasses from onParse. scanTime is written only when both timestamps were set,
     * e.g. start 1000 and end 1250 uptime ms give 250, while detectionTime is taken from the
     * elapsed-realtime clock instead.
     */
    protected void updateCheckinData(Tidbit tidbit) {
        if (tidbit == null) {
            return;
        }

        if (mScanStartTime != 0 && mScanEndTime != 0) {
            tidbit.mAlwaysAwareData.scanTime = mScanEndTime - mScanStartTime;
        }

        tidbit.mAlwaysAwareData.setCameraUsed(mFrameData);

        tidbit.mAlwaysAwareData.detectionTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void run() {
        // Completion is reported for canceled passes too, with a null tidbit, so a listener that
        // saw onDetectionStarted also gets a matching completion event.
        if (mCallback != null) {
            mCallback.onDetectionStarted(getCurrentDetector(), mFrameData);
        }

        T scanResult = null;
        if (!isCanceled()) {
            setScanStartTime();
            scanResult = onScan();
            setScanEndTime();
        }

        T mergedScanResult = null;
        if (!isCanceled()) {
            mergedScanResult = onMerge(scanResult);
        }

        // pass the scan result up to the callback
        Tidbit tidbit = null;
        if (!isCanceled()) {
            tidbit = onParse(mergedScanResult);
        }

        if (mCallback != null) {
            mCallback.onDetectionComplete(getCurrentDetector(), tidbit);
        }
    }

    protected void detectionStageChange(Detector.DetectionStage stage) {
        if (mCallback != null) {
            mCallback.onDetectionStageChanged(getCurrentTidbitSource(), stage);
        }
    }

    // Detector ids: 2 = Mitavik BCR, 8 = Mitavik OCR, 0 = none
    private int getCurrentDetector() {
        if (this instanceof MitavikBCRDetectorRunnable) {
            return 2;
        } else if (this instanceof MitavikOCRDetectorRunnable) {
            return 8;
        }

        return 0;
    }

    // Only the business card detector maps to a tidbit source (1), all others to 0
    private int getCurrentTidbitSource() {
        if (getCurrentDetector() != 2) {
            return 0;
        }
        return 1;
    }
}
