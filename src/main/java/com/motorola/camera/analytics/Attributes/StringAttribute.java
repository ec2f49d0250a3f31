/*
 * Writes one named string into an analytics Bundle, from a given value or from a
 * SynchronizedBundle. A mandatory attribute writes whatever it gets, and an optional one writes
 * only non-empty text that differs from its default.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.camera.analytics.SynchronizedBundle;

public class StringAttribute implements iAttribute<String> {

    private final String mName;
    private final String mDefault;
    private final boolean mMandatory;

    public StringAttribute(String name) {
        this(name, null, true);
    }

    public StringAttribute(String name, String defaultValue) {
        this(name, defaultValue, false);
    }

    private StringAttribute(String name, String defaultValue, boolean mandatory) {
        mName = name;
        mDefault = defaultValue;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(String value) {
        // A null default matches nothing, so an optional attribute with a null default writes
        // every non-empty value.
        return mDefault != null && mDefault.equals(value);
    }

    public boolean isValid(String test) {
        return !TextUtils.isEmpty(test);
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public void record(Bundle b, String value) {

        // Mandatory attributes write even null or empty strings. Optional ones need a non-empty
        // value different from the default.
        if (mMandatory || (isValid(value) && !isDefault(value))) {
            b.putString(mName, value);
        }
    }

    @Override
    public void record(Bundle b, SynchronizedBundle values) {
        // A missing key reads as null, which a mandatory attribute still writes under its name.
        Object value = values.getString(mName);
        record(b, (String) value);
    }
}
