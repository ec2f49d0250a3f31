/*
 * Callback raised when the set or state of storage locations changes.
 */
package com.motorola.camera.saving.location;

public interface OnStorageChangeListener {
    void onStorageChanged();
}
