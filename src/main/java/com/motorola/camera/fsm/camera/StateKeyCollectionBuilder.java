/*
 * Collects StateKeys into a set, where equal keys collapse to one entry, and returns a read-only
 * view of the result.
 */
package com.motorola.camera.fsm.camera;

import android.util.ArraySet;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class StateKeyCollectionBuilder {
    private Set<StateKey> mKeys;

    public StateKeyCollectionBuilder() {
        mKeys = new ArraySet<>();
    }

    public StateKeyCollectionBuilder add(StateKey... keys) {
        mKeys.addAll(Arrays.asList(keys));
        return this;
    }

    public StateKeyCollectionBuilder add(@NonNull Collection<StateKey> keys) {
        mKeys.addAll(keys);
        return this;
    }

    public Collection<StateKey> build() {
        // The view is backed by mKeys, so keys added through this builder after build() also
        // appear in it.
        return Collections.unmodifiableCollection(mKeys);
    }
}
