/*
 * Persists a VideoFormat setting as its string form in SharedPreferences under the getKey key. On
 * read it rebuilds the format and applies it only when that camera supports it. Unreadable or
 * absent data leaves the persisted value null and the setting untouched.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;

public class PersistVideoFormatBehavior extends PersistBehavior<VideoFormat> {

    private static final String TAG = PersistVideoFormatBehavior.class.getSimpleName();

    PersistVideoFormatBehavior(PersistType type) {
        super(type);
    }

    @Override
    public void performRead(Setting<VideoFormat> setting, String cameraId) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        VideoFormat defValue = setting.getDefaultValue();
        // A null or EMPTY default becomes "". With nothing stored, the read then takes the null
        // branch instead of constructing a format.
        String defValueStr = (defValue == null) || defValue.equals(VideoFormat.EMPTY)
                ? "" : defValue.toString();
        String value = sp.getString(getKey(setting, cameraId), defValueStr);
        if (!TextUtils.isEmpty(value)) {
            try {
                // The string constructor rebuilds the format. An IllegalArgumentException it
                // throws is caught below, so bad stored text does not stop the read.
                mPersistedValue = new VideoFormat(value);
                // An unsupported format is kept in mPersistedValue but not applied to the setting.
                if (setting.getSupportedValues(cameraId).contains(mPersistedValue)) {
                    setting.setValueFromPersist(mPersistedValue);
                }
            } catch (IllegalArgumentException e) {
                // The warning is logged only in debug builds, and the failure is otherwise silent.
                if (Util.DEBUG) {
                    Log.w(TAG, "unable to load: "+value);
                }
                mPersistedValue = null;
            }
        } else {
            mPersistedValue = null;
        }
    }

    @Override
    public void performWrite(Setting<VideoFormat> setting, VideoFormat value, String cameraId) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        // Stored as toString text, which performRead later passes to the VideoFormat constructor.
        // value must be non-null.
        editor.putString(getKey(setting, cameraId), value.toString());
        editor.apply();
    }
}
