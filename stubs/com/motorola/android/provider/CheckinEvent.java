/*
 * Stand-in for com.motorola.android.provider.CheckinEvent, the device maker's platform check-in
 * service (part of the system image; no registry serves it). It does not send anything: publish
 * writes the event as one line to the Android log, under the tag "CheckinEvent".
 */
package com.motorola.android.provider;

import android.util.Log;

import com.motorola.data.event.api.Event;

public class CheckinEvent extends Event {
    private static final String TAG = "CheckinEvent";

    public CheckinEvent(String name, String category, String version, long time) {
        super(name, category, version, time);
    }

    /** The argument is the caller's ContentResolver, which this stand-in does not need. */
    public void publish(Object contentResolver) {
        Log.i(TAG, toString());
    }
}
