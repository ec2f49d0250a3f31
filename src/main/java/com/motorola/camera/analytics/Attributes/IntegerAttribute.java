/*
 * Writes one named int into an analytics Bundle, from a given value or from a SynchronizedBundle.
 * A mandatory attribute is always written, and an optional one only when its value differs from
 * its default.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

public class IntegerAttribute implements iAttribute<Integer> {

    private final String mName;
    private final int mDefault;
    private final boolean mMandatory;

    /**
     * Mandatory form: the default of 0 plays no part in the write decision.
     */
    public IntegerAttribute(String name) {
        this(name, 0, true);
    }

    public IntegerAttribute(String name, int defaultValue) {
        this(name, defaultValue, false);
    }

    private IntegerAttribute(String name, int defaultValue, boolean mandatory) {
        mName = name;
        mDefault = defaultValue;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Integer value) {
        return value != null && mDefault == value;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Integer value) {
        if (value == null) {
            value = 0;
        }

        // Optional with default 0: a value of 3 is written, while 0 or null (treated as 0) is
        // skipped.
        if (mMandatory || !isDefault(value)) {
            b.putInt(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle values) {
        // A missing key reads as 0.
        Integer value = values.getInt(mName);
        record(b, value);
    }
}
