package com.motorola.camera.settings;

import java.util.List;

public class CacheBehavior<T> {
    public final CacheType mCacheType;

    public enum CacheType {
        // This setting requires no caching facility
        CACHE_NONE,
        // This setting caches for all cameras for a specific key
        CACHE,
        // This setting caches per camera for a specific key
        CACHE_PER_CAMERA
    }

    /**
     * A shared CACHE_NONE instance. Its reads return null and its writes do nothing.
     */
    public static final CacheBehavior VOID_CACHE_BEHAVIOR = new CacheBehavior();

    public CacheBehavior() {
        this(CacheType.CACHE_NONE);
    }

    public CacheBehavior(CacheType type) {
        mCacheType = type;
    }

    /**
     * @param setting  The {@link Setting} object associated with these preferences
     * @param cameraId The id of the camera
     * @return The cache key for the setting, including the camera id when caching per camera
     */
    public String getKey(Setting<T> setting, String cameraId) {
        StringBuilder key = new StringBuilder();
        // For key "k" and camera "0": CACHE gives "k.cache" and CACHE_PER_CAMERA gives
        // "k.0.cache", or "k.0.<mod name>.cache" on a mod camera. CACHE_NONE gives "k..cache".
        if (mCacheType == CacheType.CACHE) {
            key.append(setting.mKey);
        } else {
            key.append(setting.mKey);
            StringBuilder keySuffix = new StringBuilder();
            keySuffix.append('.');
            if (mCacheType == CacheType.CACHE_PER_CAMERA) {
                keySuffix.append(cameraId);
                if (SettingsHelper.isModCamera()) {
                    keySuffix.append('.');
                    keySuffix.append(SettingsManager.get(SettingsManager.MOT_MOD_NAME).mValue);
                }
            }
            key.append(keySuffix);
        }
        key.append(".cache");
        return key.toString();
    }

    /**
     * The base class caches nothing, so null means no cached values. Subclasses override this.
     */
    public List<T> performRead(Setting<T> setting, String cameraId) {
        return null;
    }

    public void performWrite(Setting<T> setting, List<T> values, String cameraId) {

    }
}
