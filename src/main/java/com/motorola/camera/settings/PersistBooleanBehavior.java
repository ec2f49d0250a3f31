/*
 * Stores a Boolean setting in the app's SharedPreferences under the key from getKey for the given
 * camera id. Reads push the stored value into the setting, and writes save it with apply.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;

public class PersistBooleanBehavior extends PersistBehavior<Boolean> {

    PersistBooleanBehavior(PersistType type) {
        super(type);
    }

    @Override
    public void performRead(Setting<Boolean> setting, String cameraId) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        Boolean defValue = setting.getDefaultValue();
        // An absent key yields the setting's default. getBoolean takes a primitive, so a null
        // default would throw NullPointerException on unboxing.
        mPersistedValue = sp.getBoolean(getKey(setting, cameraId), defValue);
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<Boolean> setting, Boolean value, String cameraId) {
        // Caching before apply lets getPersistedValue reflect the write at once, while the disk
        // write runs asynchronously.
        mPersistedValue = value;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        editor.putBoolean(getKey(setting, cameraId), value);
        editor.apply();
    }
}
