/*
 * Logs frame-rate statistics. Each call to measure() counts a frame and records the gap since the
 * previous call. That gap goes into a 60-sample moving average and into a running maximum. Once
 * more than 1000 ms have passed since the last report, it logs fps, the average and the maximum,
 * then resets the frame counter and the maximum.
 */
package com.motorola.camera;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class MeasureFrames {

    public static final boolean MEASURE_FPS = true;

    private static final int MEASURE_REPORTING_INTERVAL = 1000;
    private static final int ROLLING_AVERAGE_SAMPLE_CNT = 60;

    private long mLastFpsTime = 0;
    private long mLastMeasuredFpsTime = 0;
    private int mFrameCounter = 0;
    private long mMaxTime = 0;

    private MovingAverage mRollingAverage = new MovingAverage(ROLLING_AVERAGE_SAMPLE_CNT);

    public MeasureFrames() {
        // The first measure() call measures its frame time from construction.
        mLastFpsTime = System.currentTimeMillis();
        mLastMeasuredFpsTime = mLastFpsTime;
    }

    public void measure(String logTag) {
        mFrameCounter++;
        long now = System.currentTimeMillis();
        long sinceLast = now - mLastMeasuredFpsTime;
        long frameTime = now - mLastFpsTime;
        mLastFpsTime = now;
        mRollingAverage.add(frameTime);
        mMaxTime = (frameTime > mMaxTime) ? frameTime : mMaxTime;

        if (sinceLast > MEASURE_REPORTING_INTERVAL) {
            // Example: 45 frames over 1500 ms gives 45 / 1500 * 1000 = 30 fps.
            double fps = (mFrameCounter / (double) sinceLast) * MEASURE_REPORTING_INTERVAL;
            mFrameCounter = 0;
            mLastMeasuredFpsTime = System.currentTimeMillis();
            Log.i(logTag, "FPS: " + fps + ", frame time(ms) avg:" + mRollingAverage.getAverage() +
                    ", max:" + mMaxTime);
            // The maximum resets at each report, but the average window always spans the last 60
            // frames, whatever the reporting boundaries.
            mMaxTime = 0;
        }
    }

    /**
     * Keeps a running sum, so add and getAverage take constant time. Once more than mPeriod values
     * are queued, the oldest is removed and subtracted.
     */
    private static class MovingAverage {
        private final Queue<Double> mWindow = new LinkedList<>();
        private final int mPeriod;
        private double mSum;

        public MovingAverage(int period) {
            mPeriod = period;
        }

        public void add(double num) {
            mSum += num;
            mWindow.add(num);
            if (mWindow.size() > mPeriod) {
                mSum -= mWindow.remove();
            }
        }

        public double getAverage() {
            // An empty window returns 0 instead of dividing by zero.
            if (mWindow.isEmpty()) {
                return 0;
            }
            double avg = mSum / mWindow.size();
            return avg;
        }
    }
}
