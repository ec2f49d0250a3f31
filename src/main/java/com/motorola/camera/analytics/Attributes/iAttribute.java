/*
 * Contract for a named analytics field that decides whether to write a value into a Bundle.
 */
package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

import com.motorola.camera.analytics.SynchronizedBundle;

public interface iAttribute<T> {

    public boolean isDefault(T val);

    public void record(Bundle b, T val);

    public void record(Bundle b, SynchronizedBundle values);

    public String name();
}
