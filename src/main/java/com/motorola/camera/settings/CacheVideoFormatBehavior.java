/*
 * Stores a list of VideoFormat values in SharedPreferences as a string set under the key from
 * getKey. It rebuilds each value from its string when reading.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.util.ArraySet;

import com.motorola.camera.CameraApp;
import com.motorola.camera.VideoFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CacheVideoFormatBehavior extends CacheBehavior<VideoFormat> {

    public CacheVideoFormatBehavior(CacheType type) {
        super(type);
    }

    @Override
    public List<VideoFormat> performRead(Setting<VideoFormat> setting, String cameraId) {
        SharedPreferences prefs = CameraApp.sInstance.getPreferences();
        String key = getKey(setting, cameraId);
        List<VideoFormat> cache = null;
        // With a null default, a missing key gives null, while a stored empty set gives an empty
        // list.
        Set<String> cacheStringSet = prefs.getStringSet(key, null);
        if (cacheStringSet != null) {
            cache = new ArrayList<>(cacheStringSet.size());
            for (String formatString : cacheStringSet) {
                // The round trip depends on the String constructor accepting exactly what toString
                // produces in performWrite.
                cache.add(new VideoFormat(formatString));
            }
        }

        return cache;
    }

    @Override
    public void performWrite(Setting<VideoFormat> setting, List<VideoFormat> values, String cameraId) {
        SharedPreferences.Editor editor = CameraApp.sInstance.getPreferences().edit();
        // Because this is a set, equal format strings collapse into one entry and list order is
        // lost.
        Set<String> cache = new ArraySet<>(values.size());
        for (VideoFormat format : values) {
            cache.add(format.toString());
        }
        editor.putStringSet(getKey(setting, cameraId), cache);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
