/*
 * Stores a String setting in SharedPreferences under the getKey key for the camera id. A read
 * copies the value into the setting, and a write caches it and saves it with apply.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;

public class PersistStringBehavior extends PersistBehavior<String> {

    PersistStringBehavior(PersistType type) {
        super(type);
    }

    @Override
    public void performRead(Setting<String> setting, String cameraId) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        String defValue = setting.getDefaultValue();
        // A missing key yields the default, which may be null since getString takes an object.
        mPersistedValue = sp.getString(getKey(setting, cameraId), defValue);
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<String> setting, String value, String cameraId) {
        // The cache updates before the asynchronous apply, so getPersistedValue reflects the write
        // immediately.
        mPersistedValue = value;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        editor.putString(getKey(setting, cameraId), value);
        editor.apply();
    }
}
