/*
 * Reads integer values from MotorolaSettings.Global through a getInt method looked up by
 * reflection once, when the object initialises. It also exposes the LID_STATE key name, resolved
 * by field lookup with a default. Callers pass a key such as LID_STATE to getInt together with a
 * fallback.
 */
package com.motorola.camera.reflect

import android.content.ContentResolver
import android.content.Context
import android.util.Log
import com.motorola.camera.utility.classForNameOrNull
import com.motorola.camera.utility.getDeclaredStringFromClass
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object MotorolaSettingsGlobal {

    private val TAG: String = MotorolaSettingsGlobal::class.java.simpleName

    private val CLASS_MOTOROLA_SETTINGS_GLOBAL = "com.motorola.android.provider.MotorolaSettings\$Global"

    private val FIELD_LID_STATE = "LID_STATE"
    private val METHOD_GET_INT = "getInt"

    private val LID_STATE_DEFAULT = "lid_state"

    @JvmField
    val LID_STATE: String = getDeclaredStringFromClass(CLASS_MOTOROLA_SETTINGS_GLOBAL,
            FIELD_LID_STATE, LID_STATE_DEFAULT)

    /**
     * Null when classForNameOrNull yields no class or the class lacks a static
     * getInt(ContentResolver, String, int). The NoSuchMethodException is logged rather than
     * thrown.
     */
    private val methodGetInt: Method? =
        try {
            classForNameOrNull(CLASS_MOTOROLA_SETTINGS_GLOBAL)?.getMethod(METHOD_GET_INT,
                    ContentResolver::class.java, String::class.java, Int::class.javaPrimitiveType)
        } catch (nsme: NoSuchMethodException) {
            Log.w(TAG, "Failed to get method $METHOD_GET_INT on class $CLASS_MOTOROLA_SETTINGS_GLOBAL", nsme)
            null
        }

    @JvmStatic
    fun getInt(context: Context, key: String, defaultValue: Int): Int {
        // Without the method, the caller's default is returned directly. Access and invocation
        // failures also return it, while any other exception, such as a failed cast, propagates.
        return try {
            (methodGetInt?.invoke(null, context.contentResolver, key, defaultValue) ?: defaultValue) as Int
        } catch (e: Exception) {
            if (e is IllegalAccessException || e is InvocationTargetException) {
                Log.w(TAG, "Failed to invoke method $METHOD_GET_INT", e)
                return defaultValue
            } else {
                throw e
            }
        }
    }

}
