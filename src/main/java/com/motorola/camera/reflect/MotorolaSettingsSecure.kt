/*
 * Reads integer values from MotorolaSettings.Secure by invoking its static getInt(ContentResolver,
 * String, int), which is looked up by reflection once when the object initialises.
 */
package com.motorola.camera.reflect

import android.content.ContentResolver
import android.content.Context
import android.util.Log
import com.motorola.camera.utility.classForNameOrNull
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object MotorolaSettingsSecure {

    private val TAG: String = MotorolaSettingsSecure::class.java.simpleName

    private val CLASS_MOTOROLA_SETTINGS_SECURE = "com.motorola.android.provider.MotorolaSettings\$Secure"

    private val METHOD_GET_INT = "getInt"

    /**
     * Stays null if classForNameOrNull yields no class or the method is missing; in that case
     * getInt always answers with the caller's default.
     */
    private val methodGetInt: Method? =
        try {
            classForNameOrNull(CLASS_MOTOROLA_SETTINGS_SECURE)?.getMethod(METHOD_GET_INT,
                    ContentResolver::class.java, String::class.java, Int::class.javaPrimitiveType)
        } catch (nsme: NoSuchMethodException) {
            Log.w(TAG, "Failed to get method $METHOD_GET_INT on class $CLASS_MOTOROLA_SETTINGS_SECURE", nsme)
            null
        }

    @JvmStatic
    fun getInt(context: Context, key: String, defaultValue: Int): Int {
        return try {
            (methodGetInt?.invoke(null, context.contentResolver, key, defaultValue) ?: defaultValue) as Int
        } catch (e: Exception) {
            // Only reflective access and invocation failures fall back to defaultValue; other
            // exceptions are rethrown unchanged.
            if (e is IllegalAccessException || e is InvocationTargetException) {
                Log.w(TAG, "Failed to invoke method $METHOD_GET_INT", e)
                return defaultValue
            } else {
                throw e
            }
        }
    }

}
