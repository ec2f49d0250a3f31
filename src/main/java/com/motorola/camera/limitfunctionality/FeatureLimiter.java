/*
 * Combines several limiter handlers into one answer on whether a camera feature should be limited.
 * The singleton holds battery-saver, battery and thermal handlers, keyed by their names. start and
 * stop are reference-counted: handlers start on the first start and stop on the matching last
 * stop. Handlers report their state through limitFeatures, which stores it and notifies weakly
 * held listeners, who can then call isFeatureLimited.
 */
package com.motorola.camera.limitfunctionality;

import android.util.Log;

import com.motorola.camera.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FeatureLimiter {

    private static final String TAG = FeatureLimiter.class.getSimpleName();

    private final Map<String, LimiterHandler> mLimitHandlerMap = new HashMap<>();
    /**
     * Listeners are held weakly and the set is synchronized, so an unreferenced listener drops out
     * without unregisterListener.
     */
    private final Set<FeatureLimiterListener> mListenerSet = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public enum FeatureType {
        ALWAYS_AWARE,
        BRIGHTNESS,
        CINEMAGRAPH,
        FACE_DETECTION,
        MOTION_PHOTOS,
        MULTI_SHOT_RATE,
        PREVIEW_RATE_LVL_1,
        PREVIEW_RATE_LVL_2,
        PREVIEW_RATE_DEPTH,
        SURFACE_SIZE,
        VIDEO_RECORD,
        VIDEO_STABILIZATION
    }

    public interface FeatureLimiterListener {
        public void onChange();
    }

    private FeatureLimiter() {
        LimiterHandler batterySaverHandler = new BatterySaverHandler();
        mLimitHandlerMap.put(batterySaverHandler.getName(), batterySaverHandler);

        LimiterHandler batteryHandler = new BatteryHandler();
        mLimitHandlerMap.put(batteryHandler.getName(), batteryHandler);

        LimiterHandler thermalHandler = new ThermalHandler();
        mLimitHandlerMap.put(thermalHandler.getName(), thermalHandler);
    }

    private static final class LazyLoader {
        private static final FeatureLimiter INSTANCE = new FeatureLimiter();
    }
    private static FeatureLimiter getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * Example: start, start, stop leaves the handlers running with a count of 1; a second stop
     * stops them.
     */
    private static int mRefCnt = 0;
    public static synchronized void start() {
        if (++mRefCnt == 1) {
            if (Util.DEBUG) Log.d(TAG, "start limiters");
            for (LimiterHandler handler : getInstance().mLimitHandlerMap.values()) {
                handler.start();
            }
        }
    }

    public static synchronized void stop() {
        if (--mRefCnt == 0) {
            if (Util.DEBUG) Log.d(TAG, "stop limiters");
            for (LimiterHandler handler : getInstance().mLimitHandlerMap.values()) {
                handler.stop();
            }
        }
        // An unmatched stop takes the count to -1, which skips stopping the handlers, and this
        // line puts it back to 0.
        mRefCnt = Math.max(mRefCnt, 0); // don't go below zero
    }

    public static synchronized boolean isFeatureLimited(FeatureType featureType) {
        boolean limit = false;

        // A feature is limited if any handler that lists it is limited. Example: VIDEO_RECORD
        // appears only in the battery handler's lower-charge set, so it is limited only while that
        // handler is limited and returns that set.
        for (LimiterHandler handler : getInstance().mLimitHandlerMap.values()) {
            if (handler.getLimitedFeatures().contains(featureType)) {
                limit |= handler.isLimited();
            }
        }
        return limit;
    }

    public static synchronized void limitFeatures(String name, boolean state) {
        if (Util.DEBUG) Log.d(TAG, "limit features for " + name + " to "+ state);

        FeatureLimiter limiter = getInstance();
        // Unknown names are ignored. For a known name, listeners are notified on every call, even
        // when the state did not change.
        if (limiter.mLimitHandlerMap.containsKey(name)) {
            limiter.mLimitHandlerMap.get(name).setLimited(state);
            for (FeatureLimiterListener listener : limiter.mListenerSet) {
                listener.onChange();
            }
        }
    }

    public static synchronized boolean isHandlerLimited(String name) {
        return getInstance().mLimitHandlerMap.containsKey(name)
                && getInstance().mLimitHandlerMap.get(name).isLimited();
    }

    public static synchronized void registerListener(FeatureLimiterListener listener) {
        getInstance().mListenerSet.add(listener);
    }

    public static synchronized void unregisterListener(FeatureLimiterListener listener) {
        getInstance().mListenerSet.remove(listener);
    }
}
