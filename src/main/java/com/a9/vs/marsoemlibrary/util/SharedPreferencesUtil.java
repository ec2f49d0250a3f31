/*
 * Keeps small library settings in one private shared-preferences file through a lazily created
 * singleton: a persistent random device id, the server base URL, and an expiry time for a config
 * file. The device id is read or created once and then cached in memory, so later calls skip
 * storage.
 */
package com.a9.vs.marsoemlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SharedPreferencesUtil {
    private static final String CONFIG_FILE_TIMEOUT = "CONFIG_FILE_TIMEOUT";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String SERVER_URL = "SERVER_URL";
    /**
     * The product search server when the setting is not set: a server on this machine.
     */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8765/";
    private static final String SHARED_PREFERENCES_FILE = "com.a9.vs.marsoemlibrary.PREF_KEY";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long CONFIG_EXPIRY_INTERVAL = 86400000;

    private static SharedPreferencesUtil instance;
    /**
     * Null until the first lookup, then cached for the life of the singleton.
     */
    private String deviceId;

    private SharedPreferencesUtil() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized SharedPreferencesUtil getInstance() {
        if (null == instance) {
            instance = new SharedPreferencesUtil();
        }
        return instance;
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context
                .MODE_PRIVATE);
    }

    public long getConfigFileExpiry(Context applicationContext) {
        final SharedPreferences sharedPreferences = getSharedPreferences(applicationContext);
        // Returns 0 when setConfigFileTimeout has never run, otherwise an epoch-millisecond time.
        return sharedPreferences.getLong(CONFIG_FILE_TIMEOUT, 0);
    }

    /**
     * Synchronized so two threads cannot each generate and store a different UUID. A missing
     * stored id gets a new random UUID, written with commit so it is on disk before returning, and
     * later instances read that stored value.
     */
    public synchronized String getDeviceIdFromApplicationContext(final Context appContext) {
        if (deviceId == null) {
            final SharedPreferences sharedPreferences = getSharedPreferences(appContext);
            deviceId = sharedPreferences.getString(DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                sharedPreferences.edit().putString(DEVICE_ID, deviceId).commit();
            }
        }

        return deviceId;
    }

    /**
     * The product search server's base URL, the setting that points the library at its server.
     */
    public String getServerUrl(Context applicationContext) {
        return getSharedPreferences(applicationContext).getString(SERVER_URL, DEFAULT_SERVER_URL);
    }

    public synchronized void setConfigFileTimeout(final Context applicationContext) {
        final SharedPreferences sharedPreferences = getSharedPreferences(applicationContext);
        // Stores the current time plus one day, e.g. 1,000 ms becomes 86,401,000; commit writes
        // synchronously.
        sharedPreferences.edit().putLong(CONFIG_FILE_TIMEOUT, System.currentTimeMillis() + CONFIG_EXPIRY_INTERVAL).commit();
    }
}
