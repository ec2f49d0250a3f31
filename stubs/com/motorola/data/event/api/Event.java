/*
 * Stand-in for com.motorola.data.event.api.Event, the event of the device maker's platform
 * check-in service (part of the system image; no registry serves it). It keeps the event's name,
 * category, version, time and its typed values in the order they were set.
 */
package com.motorola.data.event.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Event {
    private final String mName;
    private final String mCategory;
    private final String mVersion;
    private final long mTime;
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    protected Event(String name, String category, String version, long time) {
        mName = name;
        mCategory = category;
        mVersion = version;
        mTime = time;
    }

    public void setValue(String name, String value) {
        mValues.put(name, value);
    }

    public void setValue(String name, double value) {
        mValues.put(name, value);
    }

    public void setValue(String name, long value) {
        mValues.put(name, value);
    }

    public void setValue(String name, int value) {
        mValues.put(name, value);
    }

    public void setValue(String name, boolean value) {
        mValues.put(name, value);
    }

    /** One line: [name;category;version;time;key=value;...]. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[").append(mName).append(';').append(mCategory)
                .append(';').append(mVersion).append(';').append(mTime);
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            sb.append(';').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.append(']').toString();
    }
}
