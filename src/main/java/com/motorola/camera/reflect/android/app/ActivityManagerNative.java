/*
 * Reaches the hidden android.app.ActivityManagerNative through reflection. The static initializer
 * looks up asInterface(IBinder) and getDefault() once and records in IS_INITIALIZED whether both
 * were found. The two public methods invoke these static targets and wrap the result in
 * IActivityManager, returning null when initialization failed or the call throws.
 */
package com.motorola.camera.reflect.android.app;

import android.annotation.SuppressLint;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("PrivateApi")
public final class ActivityManagerNative {

    private static final String TAG = ActivityManagerNative.class.getSimpleName();

    private static final String CLASS_NAME = "android.app.ActivityManagerNative";
    private static final String METHOD_AS_INTERFACE = "asInterface";
    private static final String METHOD_GET_DEFAULT = "getDefault";

    private static Method sMethodAsInterface;
    private static Method sMethodGetDefault;

    /**
     * False if the class or either method could not be found; a missing getDefault therefore also
     * disables asInterface.
     */
    public static final boolean IS_INITIALIZED;

    static {
        Class<?> mClass;
        boolean initSuccessStatus = true;

        try {
            mClass = Class.forName(CLASS_NAME);

            sMethodAsInterface = mClass.getDeclaredMethod(METHOD_AS_INTERFACE, IBinder.class);
            sMethodGetDefault = mClass.getDeclaredMethod(METHOD_GET_DEFAULT);
        } catch (ClassNotFoundException | LinkageError | NoSuchMethodException e) {
            Log.w(TAG, "unable to initialize class");
            initSuccessStatus = false;
        }
        IS_INITIALIZED = initSuccessStatus;
    }

    private ActivityManagerNative() {
    }

    public static IActivityManager asInterface(IBinder obj) {
        if (IS_INITIALIZED) {
            try {
                // The target is static, so the receiver passed to invoke is null.
                Object object = sMethodAsInterface.invoke(null, obj);
                return new IActivityManager(object);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                Log.w(TAG, "unable to invoke asInterface");
            }
        }

        // Null signals either an uninitialized wrapper or a failed reflective call, so callers
        // must check for it.
        return null;
    }

    public static IActivityManager getDefault() {
        if (IS_INITIALIZED && sMethodGetDefault != null) {
            try {
                Object object = sMethodGetDefault.invoke(null);
                return new IActivityManager(object);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                Log.w(TAG, "unable to invoke getDefault");
                return null;
            }
        }

        return null;
    }
}
