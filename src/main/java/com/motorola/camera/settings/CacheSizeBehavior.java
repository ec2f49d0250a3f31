/*
 * Stores a list of Size values in SharedPreferences as a string set under the key from getKey. It
 * reads them back by parsing each string.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.util.ArraySet;
import android.util.Size;

import com.motorola.camera.CameraApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CacheSizeBehavior extends CacheBehavior<Size> {

    public CacheSizeBehavior(CacheType type) {
        super(type);
    }

    @Override
    public List<Size> performRead(Setting<Size> setting, String cameraId) {
        SharedPreferences prefs = CameraApp.sInstance.getPreferences();
        String key = getKey(setting, cameraId);
        List<Size> cache = null;
        // With a null default, a missing key gives null, while a stored empty set gives an empty
        // list.
        Set<String> cacheStringSet = prefs.getStringSet(key, null);
        if (cacheStringSet != null) {
            cache = new ArrayList<>(cacheStringSet.size());
            for (String sizeString : cacheStringSet) {
                // parseSize reads the "WxH" form that Size.toString writes in performWrite.
                cache.add(Size.parseSize(sizeString));
            }
        }

        return cache;
    }

    @Override
    public void performWrite(Setting<Size> setting, List<Size> values, String cameraId) {
        SharedPreferences.Editor editor = CameraApp.sInstance.getPreferences().edit();
        // Because this is a set, duplicate sizes collapse and list order is lost across a write
        // and read.
        Set<String> cache = new ArraySet<>(values.size());
        for (Size size : values) {
            cache.add(size.toString());
        }
        editor.putStringSet(getKey(setting, cameraId), cache);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
