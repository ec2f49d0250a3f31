/*
 * Defines the common shape of every detected scene: its type, whether it is opt-in or opt-out, a
 * text resource and an optional icon. It also holds the platform enum that the factory switches
 * on.
 */
package com.motorola.camera.scenedetection.scene

import android.util.Log
import java.util.Locale

/**
 * Interface that defines a scene type.
 */
interface Scene {

    companion object {

        private val TAG = Scene::class.java.simpleName
    }

    /**
     * The type of scene supported.
     */
    enum class Type {
        NONE,

        FOOD, TEXT, PET_STILL, PET_MOTION, TODDLER_STILL, TODDLER_MOTION,

        PORTRAIT, NIGHT,

        HOLIDAY_LIGHTS, SUNRISE_SUNSET, MOON, FIREWORKS, MACRO, BLUE_SKY,
    }

    /**
     * The platform in which the scene operates.
     */
    enum class Platform {
        NONE, LSI, QCOM, MTK;

        companion object {
            fun fromName(name: String?) : Platform {
                // Uppercasing in the English locale makes matching case-insensitive, so "qcom"
                // becomes QCOM, and a null name returns NONE without a log.
                val upperName = name?.uppercase(Locale.ENGLISH) ?: return NONE
                return try {
                    valueOf(upperName)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "Platform not found: $upperName", e)
                    NONE
                }
            }
        }
    }

    enum class OptType {
        OPT_IN, OPT_OUT
    }

    // Mandatory parameters
    val sceneType: Type
    val optType: OptType
    val textResource: Int

    // Optional parameters
    val sceneIconResource: Int?
}
