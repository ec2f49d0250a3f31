/*
 * Saves a Size setting as its "WxH" string in SharedPreferences and parses it back on read. A read
 * value reaches the setting only if that camera supports it.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Size;

import com.motorola.camera.CameraApp;

public class PersistSizeBehavior extends PersistBehavior<Size> {

    PersistSizeBehavior(PersistType type) {
        super(type);
    }

    @Override
    public void performRead(Setting<Size> setting, String cameraId) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        Size defValue = setting.getDefaultValue();
        // A null default, or one with zero width or height, becomes "". Then a missing key leads
        // to a null persisted value instead of a parse.
        String defValueStr = (defValue == null)
                || (defValue.getWidth() == 0)
                || (defValue.getHeight() == 0)
                ? "" : defValue.toString();
        String value = sp.getString(getKey(setting, cameraId), defValueStr);
        if (!TextUtils.isEmpty(value)) {
            // Size.parseSize reads the "WxH" form that toString writes, for example "1920x1080".
            mPersistedValue = Size.parseSize(value);
            // An unsupported size leaves the setting unchanged, but mPersistedValue still holds
            // the parsed size.
            if (setting.getSupportedValues(cameraId).contains(mPersistedValue)) {
                setting.setValueFromPersist(mPersistedValue);
            }
        } else {
            mPersistedValue = null;
        }
    }

    @Override
    public void performWrite(Setting<Size> setting, Size value, String cameraId) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        // Stored as "WxH" text, so value must be non-null.
        editor.putString(getKey(setting, cameraId), value.toString());
        editor.apply();
    }
}
