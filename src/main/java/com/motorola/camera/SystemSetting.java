package com.motorola.camera;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class for system setting access.
 */
public class SystemSetting {
    private static final String TAG = "SystemSetting";

    // android.os.SystemProperties
    private static final String ANDROID_OS_SYSTEM_PROPERTIES = "android.os.SystemProperties";

    private static final String GET = "get";
    private static final String GET_INT = "getInt";

    /**
     * Returns null after logging if the class or method cannot be found. Callers treat null as
     * "use the default".
     */
    public static Method getMethod(String className, String methodName, Class[] paramClass) {
        Method method = null;
        try {
            method = Class.forName(className).getMethod(methodName, paramClass);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.e(TAG, "getMethod", e);
        }
        return method;
    }

    /**
     * Get system property int value.
     * @param key the property key.
     * @param defaultValue default value if no value retrieved.
     * @return the system property int value.
     * @see android.os.SystemProperties#getInt(String, int)
     */
    public static int getInt(String key, int defaultValue) {

        // Starts from the default, so a failed lookup or a failed invoke both return defaultValue
        // unchanged.
        int result = defaultValue;
        try {
            Method method = getMethod(ANDROID_OS_SYSTEM_PROPERTIES, GET_INT, new Class[]{String.class, int.class});
            if (method != null) {
                // The target is static, so the receiver is null. The boxed Integer result is
                // unboxed into result.
                result = (Integer) method.invoke(null, key, defaultValue);
                if (Util.DEBUG) Log.d(TAG, "getInt: " + key + "=" + result);
            }
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ex) {
            Log.e(TAG, "getInt", ex);
        }
        return result;
    }

    /**
     * Get system property string value.
     * @param key the property key
     * @param defaultValue default value if no value retrieved.
     * @return the system property string value.
     * @see android.os.SystemProperties#get(String, String)
     */
    public static String getString(String key, String defaultValue) {

        String result = defaultValue;
        try {
            Method method = getMethod(ANDROID_OS_SYSTEM_PROPERTIES, GET, new Class[]{String.class, String.class});
            if (method != null) {
                // The target is static, so the receiver is null. Its String result replaces the
                // default only when the call succeeds.
                result = (String) method.invoke(null, key, defaultValue);
                if (Util.DEBUG) Log.d(TAG, "getString: " + key + "=" + result);
            }
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ex) {
            Log.e(TAG, "getString", ex);
        }
        return result;
    }
}
