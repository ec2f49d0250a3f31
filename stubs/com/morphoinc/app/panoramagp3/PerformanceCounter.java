/*
 * Stand-in for com.morphoinc.app.panoramagp3.PerformanceCounter of the vendor's PanoramaGP3 SDK
 * (no registry serves it): times a section between start and stop and logs it when enabled.
 */
package com.morphoinc.app.panoramagp3;

import android.util.Log;

public class PerformanceCounter {
    private final boolean mEnabled;
    private long mStartNs;
    private long mElapsedNs;

    private PerformanceCounter(boolean enabled) {
        mEnabled = enabled;
    }

    public static PerformanceCounter newInstance(boolean enabled) {
        return new PerformanceCounter(enabled);
    }

    public void start() {
        mStartNs = System.nanoTime();
    }

    public void stop() {
        mElapsedNs = System.nanoTime() - mStartNs;
    }

    public void putLog(String tag, String name) {
        if (mEnabled) {
            Log.d(tag, name + ": " + mElapsedNs / 1000000.0 + " ms");
        }
    }
}
