/*
 * Estimates a fling velocity from recent movement samples. Each sample stores its own velocity and
 * the cumulative time at which it ended, and at most the last ten are kept. getVelocity fits a
 * straight line to velocity over time and evaluates it at the newest sample. If that prediction
 * points against the average velocity, it latches a scroll-back direction and reports 0 until
 * clearVelocityQueue resets both.
 */
package com.motorola.camera.ui.widgets.gl;

import java.util.LinkedList;

public class VelocityTracker {

    // Set when the predicted velocity turns against the average velocity.
    // 0 means no scroll-back, otherwise -1 or 1 depending on the sign of the average velocity.
    private int mScrollBackDirection = 0;
    private LinkedList<Movement> mMovementQueue = new LinkedList<>();

    private static final class Movement {
        float mDuration;
        float mVelocity;
    }

    public void addVelocity(float distance, long duration) {
        addMovement(distance, duration);
    }

    private void addMovement(float x, float duration) {
        Movement m = new Movement();
        // Durations accumulate from the first sample after a clear; dropping old samples does not
        // matter, because getVelocity measures times relative to the oldest one kept.
        m.mDuration = (float) ((mMovementQueue.size() == 0) ? duration : mMovementQueue
                .getLast().mDuration + duration);
        m.mVelocity = (float) (x / duration);
        mMovementQueue.add(m);
        // This caps the window at ten samples, so older motion stops influencing the fit.
        if (mMovementQueue.size() > 10) {
            mMovementQueue.poll();
        }
    }

    public void clearVelocityQueue() {
        mMovementQueue.clear();
        mScrollBackDirection = 0;
    }

    public int getScrollBackDirection(){
        return mScrollBackDirection;
    }

    public float getVelocity() {
        int l = mMovementQueue.size();
        if (l == 0) {
            return 0;
        } else if (l == 1) {
            return mMovementQueue.get(0).mVelocity;
        }
        float dur0 = mMovementQueue.getFirst().mDuration;
        float dur1 = mMovementQueue.getLast().mDuration;

        float[] dur = new float[l];
        float[] veloc = new float[l];
        for (int i = 0; i < l; i++) {
            // Times are shifted so that the oldest sample is at 0. For velocities 2, 4 and 6 at
            // times 10, 20 and 30, the fit sees x = 0, 10, 20, giving a slope of 0.2, an intercept
            // of 2 and a prediction of 6 at x = 20.
            dur[i] = mMovementQueue.get(i).mDuration - dur0;
            veloc[i] = mMovementQueue.get(i).mVelocity;
        }

        float sum = 0;
        for (float aVeloc : veloc) {
            sum += aVeloc;
        }

        float averageVelocity = sum/veloc.length;
        float velocityPredicted  = predict(dur, veloc, dur1 - dur0);

        if (Float.isNaN(averageVelocity) || Float.isNaN(velocityPredicted)) {
            return 0;
        }

        // The latch sign is opposite to the average: a positive average with a negative prediction
        // gives -1. Once set, the latch stays set, so later calls return 0 until cleared.
        if (velocityPredicted * averageVelocity < 0) {
            mScrollBackDirection = averageVelocity > 0 ? -1 : 1;
        }

        return mScrollBackDirection != 0 ? 0 : velocityPredicted;
    }

    /**
     * Predicts the value for time t based on linear regression.
     */
    public float predict(float[] x, float[] y, float t)
    {
        float sumx = 0.0f, sumy = 0.0f, sumxy = 0.0f, sumx2 = 0.0f;
        for (int i = 0; i < x.length; i++) {
            sumx += x[i];
            sumy += y[i];
            sumx2 += x[i] * x[i];
            sumxy += x[i] * y[i];
        }
        // The divisor is zero when every time is equal, and the result is then NaN or infinite;
        // getVelocity turns a NaN into 0.
        final float divisor = (x.length * sumx2) - (sumx * sumx);
        final float slope   = ((x.length * sumxy) - (sumx * sumy)) / divisor;
        final float yInt    = ((sumx2 * sumy) - (sumx * sumxy)) / divisor;
        return (slope * t) + yInt;
    }
}
