/*
 * Sets an Android system property when run. call passes the key's system property name and the
 * value to android.os.SystemProperties.set, which is looked up through reflection. Access,
 * invocation and argument errors are only logged, so call still returns a CallableReturn holding
 * null, just as on success.
 */
package com.motorola.camera.device.callables;

import android.util.Log;

import com.motorola.camera.SystemSetting;
import com.motorola.camera.shared.DeviceProperties.DEV_PROP_STR;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SetSystemPropertyCallable extends CameraCallable<Void> {
    public final DEV_PROP_STR mKey;
    public final String mValue;

    public SetSystemPropertyCallable(DEV_PROP_STR key, String value) {
        super(null, null, null);
        mKey = key;
        mValue = value;
    }

    @Override
    public String getTag() {
        return "SetSystemPropertyCallable";
    }

    @Override
    public CallableReturn<Void> call() {
        setSystemProperty(mKey, mValue);
        return new CallableReturn<>(null);
    }


    /** Sets the system property through reflection on android.os.SystemProperties. */
    private void setSystemProperty(DEV_PROP_STR key, String value) {
        String name = key.mSystemProperty;
        final String android_os_SystemProperties = "android.os.SystemProperties";
        try {
            Method put = SystemSetting.getMethod(
                    android_os_SystemProperties, "set",
                    new Class[]{String.class, String.class});
            // A null Method from the lookup means the property is skipped without any log.
            if (put != null) {
                // The receiver is null because set is invoked as a static method.
                put.invoke(null, name, value);
            }
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            Log.e("SystemSetting", "setString error ", e);
        }
    }
}
