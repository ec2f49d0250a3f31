/*
 * Answers whether each of two camera launch gestures, WIGGLE and DOUBLE_TAP_PWR, exists on the
 * device and is switched on, and lets the caller switch it. Availability comes from framework
 * resources in the "android" package, looked up by name at run time. The on/off state lives in
 * secure settings that store a "disabled" flag, where 0 or an absent setting means enabled. enable
 * writes only for an available gesture and reports whether the write took effect.
 */
package com.motorola.camera;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

public class QuickLaunch {

    public static final int DOUBLE_TAP_PWR = 2;
    public static final int WIGGLE = 1;
    private static final String ANDROID_PKG = "android";
    private static final int DOUBLE_TAP_POWER_HIDE = 3;
    private static final String FW_WIGGLE_SENSOR = "config_cameraLaunchGestureSensorType";
    private static final String RES_DOUBLE_TAP_POWER_BEHAVIOR = "config_doublePressOnPowerBehavior";
    private static final String RES_DOUBLE_TAP_POWER_ENABLED = "config_cameraDoubleTapPowerGestureEnabled";
    private static final String SETTING_CAMERA_DOUBLE_TAP_PWR = "camera_double_tap_power_gesture_disabled";
    private static final String SETTING_CAMERA_GESTURE = "camera_gesture_disabled";
    private static final String TAG = "QuickLaunch";
    private static final String TYPE_BOOLEAN = "bool";
    private static final String TYPE_INTEGER = "integer";

    private QuickLaunch() {}

    /**
     * Any method value other than the two constants reports unsupported.
     */
    public static boolean supports(Context context, @Method int method) {
        switch (method) {
            case WIGGLE:
                return isGestureAvailable(context);
            case DOUBLE_TAP_PWR:
                return isDoubleTapPwrAvailable(context);
            default:
                return false;
        }
    }

    public static boolean isEnabled(Context context, @Method int method) {
        switch (method) {
            case WIGGLE:
                // A default of 0 makes an unset setting count as enabled.
                return getSecureSettingInt(context, SETTING_CAMERA_GESTURE, 0) == 0;
            case DOUBLE_TAP_PWR:
                return getSecureSettingInt(context, SETTING_CAMERA_DOUBLE_TAP_PWR, 0) == 0;
            default:
                return false;
        }
    }

    /**
     * Returns true only when the gesture is available and the secure-settings write succeeds.
     * Unknown methods and unavailable gestures return false without writing.
     */
    public static boolean enable(Context context, @Method int method, boolean enable) {
        // the secure settings store a "disabled" flag
        int enableSetting = enable ? 0 : 1;
        switch (method) {
            case WIGGLE:
                if (isGestureAvailable(context)) {
                    return setSecureSettingInt(context, SETTING_CAMERA_GESTURE, enableSetting);
                }
                break;
            case DOUBLE_TAP_PWR:
                if (isDoubleTapPwrAvailable(context)) {
                    return setSecureSettingInt(context, SETTING_CAMERA_DOUBLE_TAP_PWR, enableSetting);
                }
                break;
        }
        return false;
    }

    /**
     * Available only when the framework integer resource exists and is not -1; a missing resource
     * leaves sensor at -1.
     */
    private static boolean isGestureAvailable(Context context) {
        Resources resources = context.getResources();
        int sensor = -1;
        int res = resources.getIdentifier(FW_WIGGLE_SENSOR, TYPE_INTEGER, ANDROID_PKG);
        if (res != 0) {
            sensor = resources.getInteger(res);
            if (Util.DEBUG) {
                Log.d(TAG, FW_WIGGLE_SENSOR +": " + sensor);
            }
        }
        return sensor != -1;
    }

    /**
     * If the behavior resource is missing, the boolean resource decides, and an absent boolean
     * means unsupported. Behavior value 3 without a gyro means unsupported. Value 3 with a gyro
     * defers to the boolean resource. Any other behavior value means supported.
     */
    private static boolean isDoubleTapPwrAvailable(Context context) {
        Resources resources = context.getResources();
        boolean supported = true;
        int id = resources.getIdentifier(RES_DOUBLE_TAP_POWER_BEHAVIOR, TYPE_INTEGER, ANDROID_PKG);
        int booleanId = resources.getIdentifier(RES_DOUBLE_TAP_POWER_ENABLED, TYPE_BOOLEAN, ANDROID_PKG);
        if (id != 0) {
            // do not support double tap power gesture if we are without a gyro
            if ((resources.getInteger(id) == DOUBLE_TAP_POWER_HIDE) && (!Util.hasGyroSensor())) {
                supported = false;
            } else if (resources.getInteger(id) == DOUBLE_TAP_POWER_HIDE) {
                supported = booleanId != 0 && resources.getBoolean(booleanId);
            }
        } else {
            supported = booleanId != 0 && resources.getBoolean(booleanId);
        }
        return supported;
    }

    private static int getSecureSettingInt(Context context, String name, int def) {
        return Settings.Secure.getInt(context.getContentResolver(), name, def);
    }

    /**
     * Writing secure settings needs a privileged permission, so a SecurityException as well as a
     * false result from putInt both return false after logging.
     */
    private static boolean setSecureSettingInt(Context context, String name, int value) {
        try {
            if (!Settings.Secure.putInt(context.getContentResolver(), name, value)) {
                Log.e(TAG , "Cannot set "+ name +" to "+ value);
                return false;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot set "+ name +" to "+ value, e );
            return false;
        }
        return true;
    }

    /**
     * Marks int arguments that are expected to hold WIGGLE or DOUBLE_TAP_PWR.
     */
    public @interface Method {}

}
