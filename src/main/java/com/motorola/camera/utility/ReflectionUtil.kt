/*
 * Reads static int or String fields by reflection, falling back to a default given by the caller
 * and logging a warning when the class or field is missing or cannot be accessed.
 */
package com.motorola.camera.utility

import android.util.Log
import com.motorola.camera.Util

private const val TAG = "ReflectionUtil"

fun <T : Any> Class<T>.getDeclaredInt(
    field: String,
    defaultValue: Int
): Int = try {
    // Passing null as the receiver reads the field as static.
    getDeclaredField(field).getInt(null).also { if (Util.DEBUG) Log.d(TAG, "Got $field through reflection from $name") }
} catch (e: NoSuchFieldException) {
    Log.w(TAG, "Using default value for $field from $name", e)
    defaultValue
} catch (e: IllegalAccessException) {
    Log.w(TAG, "Using default value for $field from $name", e)
    defaultValue
}

fun <T : Any> Class<T>.getDeclaredString(
    field: String,
    defaultValue: String
): String =
        try {
            (getDeclaredField(field).get(null) as String)
                    .also { if (Util.DEBUG) Log.d(TAG, "Got $field through reflection from $name") }
        } catch (e: NoSuchFieldException) {
            Log.w(TAG, "Using default value for $field from $name", e)
            defaultValue
        } catch (e: IllegalAccessException) {
            Log.w(TAG, "Using default value for $field from $name", e)
            defaultValue
        }

/**
 * Only ClassNotFoundException is caught, so other loading errors propagate.
 */
fun classForNameOrNull(
    name: String
): Class<*>? =
        try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "Failed to find class $name, returning null", e)
            null
        }

/**
 * A missing class and a missing field both give defaultValue; for an absent class, the field is
 * never looked up.
 */
fun getDeclaredIntFromClass(
    clazz: String,
    field: String,
    defaultValue: Int
): Int = classForNameOrNull(clazz)?.getDeclaredInt(field, defaultValue) ?: defaultValue

fun getDeclaredStringFromClass(
    clazz: String,
    field: String,
    defaultValue: String
): String = classForNameOrNull(clazz)?.getDeclaredString(field, defaultValue) ?: defaultValue
