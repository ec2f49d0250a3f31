/*
 * Writes one named long into an analytics Bundle, from a given value or from a SynchronizedBundle.
 * A mandatory attribute is always written, and an optional one only when its value differs from
 * its default.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

public class LongAttribute implements iAttribute<Long> {

    private final String mName;
    private final long mDefault;
    private final boolean mMandatory;

    /**
     * Mandatory form: the default of 0 plays no part in the write decision.
     */
    public LongAttribute(String name) {
        this(name, 0, true);
    }

    public LongAttribute(String name, long defaultValue) {
        this(name, defaultValue, false);
    }

    private LongAttribute(String name, long defaultValue, boolean mandatory) {
        mName = name;
        mDefault = defaultValue;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Long value) {
        return value != null && mDefault == value;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Long value) {
        if (value == null) {
            value = 0L;
        }

        if (mMandatory || !isDefault(value)) {
            // Optional with default 0: a value of 5000 is written, while 0 or null (treated as 0)
            // is skipped.
            b.putLong(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle values) {
        // A missing key reads as 0L.
        Long value = values.getLong(mName);
        record(b, value);
    }
}
