/*
 * Writes one named boolean into an analytics Bundle, either from a given value or from a shared
 * SynchronizedBundle. A mandatory attribute is always written, and an optional one only when its
 * value differs from its default.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

public class BooleanAttribute implements iAttribute<Boolean> {

    private final String mName;
    private final boolean mDefault;
    private final boolean mMandatory;

    /**
     * Mandatory form: the key is always written, and a null value is recorded as false.
     */
    public BooleanAttribute(String name) {
        this(name, false, true);
    }

    public BooleanAttribute(String name, boolean defaultValue) {
        this(name, defaultValue, false);
    }

    private BooleanAttribute(String name, boolean defaultValue, boolean mandatory) {
        mName = name;
        mDefault = defaultValue;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Boolean value) {
        return value != null && mDefault == value;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Boolean value) {
        if (value == null) {
            value = false;
        }

        // Optional with default false: null becomes false, matches the default and is skipped,
        // while true is written.
        if (mMandatory || !isDefault(value)) {
            b.putBoolean(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle values) {
        // A missing key reads as false.
        Boolean value = values.getBoolean(mName);
        record(b, value);
    }
}
