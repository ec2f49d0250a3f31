/*
 * Persists a String[] setting as a SharedPreferences string set under the getKey key. Each read
 * feeds the result, or the setting's default, into the setting.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PersistStringArrayBehavior extends PersistBehavior<String[]> {

    PersistStringArrayBehavior(PersistType type) {
        super(type);
    }

    @Override
    public void performRead(Setting<String[]> setting, String cameraId) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        // Storage is a set, so order and duplicates are lost. Writing ["a","b","a"] reads back two
        // elements in set order.
        Set<String> strSet = sp.getStringSet(getKey(setting, cameraId), null);
        if (null != strSet) {
            mPersistedValue = strSet.toArray(new String[0]);
        } else {
            // Nothing is stored under this key, so the setting's default is used and also cached.
            mPersistedValue = setting.getDefaultValue();
        }
        setting.setValueFromPersist(mPersistedValue);
    }

    @Override
    public void performWrite(Setting<String[]> setting, String[] value, String cameraId) {
        mPersistedValue = value;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        // value must be non-null. Duplicates collapse here when the array becomes a HashSet.
        editor.putStringSet(getKey(setting, cameraId), new HashSet<>(Arrays.asList(value)));
        editor.apply();
    }
}
