/*
 * Wraps the object returned by ActivityManagerNative and calls four optional methods on it by
 * reflection. The constructor resolves each method independently, so one absent method leaves only
 * its own field null. Each public method invokes its target if present, swallows reflective
 * failures and logs only when Util.DEBUG is set. The wrapped object is fixed at construction.
 */
package com.motorola.camera.reflect.android.app;

import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class IActivityManager {

    private static final String TAG = IActivityManager.class.getSimpleName();

    private static final String METHOD_KILL_ALL_BACKGROUND_PROCESSES = "killAllBackgroundProcesses";
    private static final String METHOD_SET_RESERVE_FREE_KBYTES = "setReserveFreeKBytes";
    private static final String METHOD_SET_EXTRA_FREE_KBYTES = "setExtraFreeKBytes";
    private static final String METHOD_SET_SWAPPINESS = "setSwappiness";

    private final Object mIActivityManager;
    /**
     * Each Method field stays null when its lookup fails, and that null is what the call methods
     * test.
     */
    private Method mKillAllBackgroundProcesses;
    private Method mSetReserveFreeKbytes;
    private Method mSetExtraFreeKbytes;
    private Method mSetSwappiness;

    /**
     * getDeclaredMethod searches only the runtime class of the object, not its superclasses, and
     * matches exact parameter types, so each method must be declared directly on that class with
     * that signature.
     */
    public IActivityManager(@NonNull Object object) {
        mIActivityManager = object;

        Class<?> clazz = mIActivityManager.getClass();

        try {
            mKillAllBackgroundProcesses = clazz.getDeclaredMethod(METHOD_KILL_ALL_BACKGROUND_PROCESSES);
        } catch (LinkageError | NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, "unable to initialize class");
        }

        try {
            mSetReserveFreeKbytes = clazz.getDeclaredMethod(METHOD_SET_RESERVE_FREE_KBYTES, int.class);
        } catch (LinkageError | NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, "unable to initialize class");
        }

        try {
            mSetExtraFreeKbytes = clazz.getDeclaredMethod(METHOD_SET_EXTRA_FREE_KBYTES, int.class, int.class);
        } catch (LinkageError | NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, "unable to initialize class");
        }

        try {
            mSetSwappiness = clazz.getDeclaredMethod(METHOD_SET_SWAPPINESS, int.class, int.class);
        } catch (LinkageError | NoSuchMethodException e) {
            if (Util.DEBUG) Log.d(TAG, "unable to initialize class");
        }
    }

    public void killAllBackgroundProcesses() {
        if (mKillAllBackgroundProcesses != null) {
            try {
                // Exceptions thrown by the target arrive wrapped in InvocationTargetException and
                // are dropped here.
                mKillAllBackgroundProcesses.invoke(mIActivityManager);
            } catch (SecurityException | IllegalAccessException | InvocationTargetException e) {
                if (Util.DEBUG) Log.d(TAG, "unable to invoke killAllBackgroundProcesses");
            }
        } else {
            if (Util.DEBUG) Log.d(TAG, "unable to invoke killAllBackgroundProcesses, class not initialized");
        }
    }

    /**
     * Returns 0 once the invocation completes and -1 if the method is absent or the call throws;
     * whatever the target itself returns is ignored.
     */
    public int setReserveFreeKBytes(int reserveKbytes) {
        if (mSetReserveFreeKbytes != null) {
            try {
                mSetReserveFreeKbytes.invoke(mIActivityManager, reserveKbytes);
                return 0;
            } catch (SecurityException | IllegalAccessException | InvocationTargetException e) {
                if (Util.DEBUG) Log.d(TAG, "unable to invoke setReserveFreeKBytes");
            }
        } else {
            if (Util.DEBUG) Log.d(TAG, "unable to invoke setReserveFreeKBytes, class not initialized");
        }

        return -1;
    }

    public void setExtraFreeKBytes(int cameraIndex, int recordKbytes) {
        if (mSetExtraFreeKbytes != null) {
            try {
                // Both arguments are passed through unchanged, in declared order, to the (int,
                // int) target.
                mSetExtraFreeKbytes.invoke(mIActivityManager, cameraIndex, recordKbytes);
            } catch (SecurityException | IllegalAccessException | InvocationTargetException e) {
                if (Util.DEBUG) Log.d(TAG, "unable to invoke setExtraFreeKBytes");
            }
        } else {
            if (Util.DEBUG) Log.d(TAG, "unable to invoke setExtraFreeKBytes, class not initialized");
        }
    }

    public void setSwappiness(int beCameraResultPage, int fallback) {
        if (mSetSwappiness != null) {
            try {
                // Same pattern as setExtraFreeKBytes: arguments are forwarded to the (int, int)
                // target and failures are only logged.
                mSetSwappiness.invoke(mIActivityManager, beCameraResultPage, fallback);
            } catch (SecurityException | IllegalAccessException | InvocationTargetException e) {
                if (Util.DEBUG) Log.d(TAG, "unable to invoke setSwappiness");
            }
        } else {
            if (Util.DEBUG) Log.d(TAG, "unable to invoke setSwappiness, class not initialized");
        }
    }
}
