/*
 * Queues analytics events and publishes them one at a time on a dedicated background
 * HandlerThread. logEvent wraps the event type, version and data bundle in an EventRunnable and
 * posts it to the handler built in the constructor, whose callback just runs the message's
 * Runnable. On that thread, run creates a CheckinEvent under the stats tag and converts each
 * supported bundle value into a typed CheckInEntry. Every entry then writes itself into the event,
 * which is published through the app's ContentResolver. Events run in the order they were logged,
 * and callers never block on publishing.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsService {
    private static final String MOT_CAMERA_STATS = "MOT_CAMERA_STATS";

    /**
     * Assigned once in the constructor and read by addRunnable on whichever thread calls logEvent;
     * volatile makes the constructed handler visible to those threads.
     */
    private volatile Handler mServiceHandler;
    private static final String TAG = AnalyticsService.class.getSimpleName();
    /**
     * Every message carries this what value; the callback ignores it and only runs msg.obj.
     */
    private static final int DEFAULT_MSG_TYPE = 1;

    public AnalyticsService() {
        HandlerThread backgroundThread = new HandlerThread(TAG);
        backgroundThread.start();
        Looper serviceLooper = backgroundThread.getLooper();
        mServiceHandler = new Handler(serviceLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only addRunnable posts to this handler, so obj is always an EventRunnable;
                // returning true tells Handler the message is consumed.
                Runnable runnable = (Runnable) msg.obj;
                runnable.run();
                return true;
            }
        });
    }

    public enum EventType {
        CAMERA_READY,
        CAMERA_SWITCHED,
        SHOT_TO_SHOT,
        POST_CAPTURE,
        USER_EXITED_APP,
        OBJECT_DETECTION,
        WIDGET_TAP
    }

    private enum ValueType {
        UNKNOWN,
        STRING,
        INTEGER,
        DOUBLE,
        LONG,
        BOOLEAN
    }

    /**
     * Returns immediately. The bundle is kept by reference and read later on the background
     * thread, so changes made to it before the message runs show up in the event.
     */
    void logEvent(EventType eventType, String version, Bundle bundle) {
        EventRunnable runnable = new EventRunnable(eventType, version, bundle);
        addRunnable(runnable);
    }

    private static class EventRunnable implements Runnable {
        private final EventType mEventType;
        private final String mVersion;
        private final Bundle mBundle;

        private EventRunnable(EventType eventType, String version, Bundle bundle) {
            mEventType = eventType;
            mVersion = version;
            mBundle = bundle;
        }

        @Override
        public void run() {
            try {
                CheckinEvent event = new CheckinEvent(MOT_CAMERA_STATS,
                        mEventType.name(), mVersion, System.currentTimeMillis());
                List<CheckInEntry> entries = mapBundleToEntries(mBundle);
                if (Util.VERBOSE) {
                    Log.v(TAG, "CheckinInEvent:" + mEventType.name()
                            + " Version:" + mVersion);
                    // Sorting happens only in verbose builds, so the logged entries appear in key
                    // order; otherwise entries keep the bundle's key-set order.
                    Collections.sort(entries);
                }
                for (CheckInEntry entry : entries) {
                    if (Util.VERBOSE) {
                        Log.v(TAG, entry + "");
                    }
                    // Each entry calls the CheckinEvent setValue overload for its own value type.
                    entry.setValue(event);
                }

                // Publishing comes only after every entry is set; an UnsupportedException from any
                // step in the try block drops the whole event.
                event.publish(CameraApp.getInstance().getContentResolver());
            } catch (UnsupportedException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Analytics not supported");
                }
            }
        }

    }

    private void addRunnable(EventRunnable runnable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE,
                runnable));
    }

    private static List<CheckInEntry> mapBundleToEntries(Bundle bundle) {
        List<CheckInEntry> entryList = new ArrayList<>();
        for (String key : bundle.keySet()) {
            // A null value fails every instanceof test in getType, so it comes back as UNKNOWN and
            // is skipped, as are floats, arrays and other unsupported types.
            Object value = bundle.get(key);
            ValueType type = getType(value);
            switch (type) {
                case BOOLEAN:
                    entryList.add(new CheckInEntry.CheckInBoolEntry(key, (Boolean) value));
                    break;
                case INTEGER:
                    entryList.add(new CheckInEntry.CheckInIntEntry(key, (Integer) value));
                    break;
                case LONG:
                    entryList.add(new CheckInEntry.CheckInLongEntry(key, (Long) value));
                    break;
                case STRING:
                    entryList.add(new CheckInEntry.CheckInStringEntry(key, (String) value));
                    break;
                case DOUBLE:
                    entryList.add(new CheckInEntry.CheckInDoubleEntry(key, (Double) value));
                    break;
                default:
                    if (Util.DEBUG) {
                        Log.d(TAG, "Unknown entry type for key:" + key);
                    }
            }
        }
        return entryList;
    }

    /**
     * These boxed types are unrelated final classes, so at most one check can match and their
     * order does not change the result.
     */
    private static ValueType getType(Object value) {
        if (value instanceof String) {
            return ValueType.STRING;
        } else if (value instanceof Boolean) {
            return ValueType.BOOLEAN;
        } else if (value instanceof Integer) {
            return ValueType.INTEGER;
        } else if (value instanceof Double) {
            return ValueType.DOUBLE;
        } else if (value instanceof Long) {
            return ValueType.LONG;
        }
        return ValueType.UNKNOWN;
    }
}
