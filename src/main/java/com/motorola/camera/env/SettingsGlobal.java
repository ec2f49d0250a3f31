/*
 * Reads and changes the system do-not-disturb mode through hidden platform APIs reached by
 * reflection. At class load it reads the no-interruptions constant from Settings.Global, and it
 * clears the availability flag if that lookup fails. The getters and setters all route through one
 * helper. The helper takes the NotificationManager from the context, calls its getService method
 * to reach the underlying service object, and then looks up and invokes the named method on that
 * object's class. Any failure along that path is logged and becomes a null result, which
 * getZenMode turns into -1.
 */
package com.motorola.camera.env;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection wrapper for hidden zen mode APIs
 */
public class SettingsGlobal {

    private static final String TAG = SettingsGlobal.class.getSimpleName();

    private static final String CLASS_SETTINGS_GLOBAL =
            "android.provider.Settings$Global";

    private static final String GET_ZEN_MODE = "getZenMode";
    private static final String SET_ZEN_MODE = "setZenMode";

    private static final String GET_SERVICE = "getService";

    private static final String FIELD_ZEN_MODE_NO_INTERRUPTIONS = "ZEN_MODE_NO_INTERRUPTIONS";

    private static int ZEN_MODE_NO_INTERRUPTIONS;

    /**
     * Starts true and is set false only when the constant lookup fails; it says nothing about
     * whether the service calls will succeed later.
     */
    private static boolean zenModeAvailable = true;

    static {
        try {
            Class<?> clazz = Class.forName(CLASS_SETTINGS_GLOBAL);

            Field field = clazz.getDeclaredField(FIELD_ZEN_MODE_NO_INTERRUPTIONS);
            ZEN_MODE_NO_INTERRUPTIONS = field.getInt(null);

        } catch (Throwable t) {
            Log.w(TAG, "unable to initialize class " + t);
            zenModeAvailable = false;
        }
    }

    public static void setZenMode(Context context, int mode, String reason) {
        // The Uri argument for the target method's second parameter is always passed as null.
        Uri uri = null;
        // The int mode is autoboxed into the Object array and unboxed by reflection to match the
        // Integer.TYPE parameter; the call's result and any failure are discarded.
        getAndInvokeNotificationServiceMethod(context, SET_ZEN_MODE,
                new Class[]{Integer.TYPE, Uri.class, String.class},
                new Object[]{mode, uri, reason});
    }

    public static int getZenMode(Context context) {
        Object object = getAndInvokeNotificationServiceMethod(context, GET_ZEN_MODE, null, null);
        if (object != null) {
            return (Integer) object;
        }
        // -1 signals that the mode could not be read, for example when the service lookup threw or
        // the method returned null.
        return -1;
    }

    public static boolean isZenModeNoInterruptions(Context context) {
        // Compares against the constant read at class load; if that lookup failed, the constant is
        // still 0.
        return ZEN_MODE_NO_INTERRUPTIONS == getZenMode(context);
    }

    public static void setZenModeNoInterruptions(Context context, String reason) {
        setZenMode(context, ZEN_MODE_NO_INTERRUPTIONS, reason);
    }

    /**
     * A null paramTypes selects the no-argument overload, and a null params invokes it with no
     * arguments, so getZenMode passes null for both.
     */
    private static Object getAndInvokeNotificationServiceMethod(Context context,
            String methodName, Class[] paramTypes, Object[] params) {
        Object object = null;
        try {
            object = context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (object == null) {
                Log.w(TAG, "Notification service object is null");
                return null;
            }
            // getDeclaredMethod finds only methods declared on the manager's exact runtime class,
            // not inherited ones.
            Method getNotificationServiceMethod = object.getClass().getDeclaredMethod(GET_SERVICE);

            if (Util.DEBUG) {
                Log.d(TAG, "Notification service invoked");
            }

            Object zenModeObj = getNotificationServiceMethod.invoke(object);
            // If getService returned null, this line throws NullPointerException, which the catch
            // below turns into a null result.
            Class<?> cls = zenModeObj.getClass();

            Method method = null;
            if (paramTypes == null) {
                method = cls.getDeclaredMethod(methodName);
            } else {
                method = cls.getDeclaredMethod(methodName, paramTypes);
            }
            if (Util.DEBUG) {
                Log.d(TAG, methodName + " method: " + method);
            }
            if (method != null) {
                if (params == null) {
                    object = method.invoke(zenModeObj);
                } else {
                    object = method.invoke(zenModeObj, params);
                }
            } else {
                object = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "could not get notification service.");
            t.printStackTrace();
            return null;
        }
        return object;
    }

    public static boolean isZenModeAvailable() {
        return zenModeAvailable;
    }
}
