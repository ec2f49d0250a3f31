/*
 * Writes one named double into an analytics Bundle, from a given value or from a
 * SynchronizedBundle. A mandatory attribute is always written, and an optional one only when its
 * value differs from its default.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

public class DoubleAttribute implements iAttribute<Double> {

    private final String mName;
    private final double mDefault;
    private final boolean mMandatory;

    /**
     * Mandatory form: the default of 0 plays no part in the write decision.
     */
    public DoubleAttribute(String name) {
        this(name, 0, true);
    }

    public DoubleAttribute(String name, double defaultValue) {
        this(name, defaultValue, false);
    }

    private DoubleAttribute(String name, double defaultValue, boolean mandatory) {
        mName = name;
        mDefault = defaultValue;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Double value) {
        // Compares by unboxed numeric equality, so a NaN value never matches the default and an
        // optional attribute always writes it.
        return value != null && mDefault == value;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, Double value) {
        if (value == null) {
            value = 0.0;
        }

        if (mMandatory || !isDefault(value)) {
            b.putDouble(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle values) {
        // A missing key reads as 0.0, which an optional attribute with default 0 skips.
        Double value = values.getDouble(mName);
        record(b, value);
    }
}
