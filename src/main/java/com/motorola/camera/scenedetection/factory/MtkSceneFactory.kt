/*
 * Maps detected scene types to scene objects for this platform. Portrait, night and macro become
 * mode-change suggestions, text becomes a lens-opening suggestion, and the remaining listed types
 * become AndroidSceneTag adjustments. Night, macro and text are returned only when their feature
 * check passes at call time. When a check fails, and for any type without a branch, getScene
 * returns null.
 */
package com.motorola.camera.scenedetection.factory

import android.util.Log
import com.motorola.camera.R
import com.motorola.camera.Util
import com.motorola.camera.scenedetection.scene.AndroidSceneTag
import com.motorola.camera.scenedetection.scene.ModeChangeScene
import com.motorola.camera.scenedetection.scene.OpenLensScene
import com.motorola.camera.scenedetection.scene.Scene
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.utility.LensApiHelper

class MtkSceneFactory : SceneFactory() {

    private val TAG: String = MtkSceneFactory::class.java.simpleName

    override fun getScene(sceneType: Scene.Type): Scene? {
        return when (sceneType) {
            // PORTRAIT is offered without a capability check and always suggests the depth mode.
            Scene.Type.PORTRAIT -> ModeChangeScene(
                sceneType,
                Scene.OptType.OPT_IN,
                317,
                R.string.ai_scene_suggestion_portrait,
                SettingsManager.MODE_PHOTO_DEPTH
            )

            // PET_MOTION and TODDLER_MOTION pass the same string and the same value 2, so the tags
            // they yield differ only in their type.
            Scene.Type.PET_MOTION -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                2,
                false
            )

            Scene.Type.TODDLER_MOTION -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                2,
                false
            )

            // null.also runs the debug log and still yields null, so this branch evaluates to null
            // whether or not logging is on.
            Scene.Type.NIGHT ->
                if (SettingsHelper.isMcfSuperNightSupported()) ModeChangeScene(
                    sceneType,
                    Scene.OptType.OPT_IN,
                    315,
                    R.string.ai_scene_suggestion_night,
                    SettingsManager.MODE_SUPER_NIGHT
                ) else null.also {
                    if (Util.DEBUG) Log.d(TAG, "Super Night mode not supported. Returning null for NIGHT")
                }

            // Only this factory maps MACRO; QcomSceneFactory and SLSISceneFactory send it to their
            // else branch and return null.
            Scene.Type.MACRO ->
                if (SettingsHelper.isBackMacroModeSupported()) ModeChangeScene(
                    sceneType,
                    Scene.OptType.OPT_IN,
                    316,
                    R.string.ai_scene_suggestion_macro,
                    SettingsManager.MODE_PHOTO_MACRO
                ) else null.also {
                    if (Util.DEBUG) Log.d(TAG, "Macro mode not supported. Returning null for MACRO")
                }

            // Every AndroidSceneTag here passes false as the last argument. QcomSceneFactory
            // passes true for these four scenes and leaves the argument out for the motion scenes.
            Scene.Type.SUNRISE_SUNSET -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_sunset_sunrise,
                10,
                false
            )

            Scene.Type.FIREWORKS -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_fireworks,
                12,
                false
            )

            Scene.Type.MOON -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_moon,
                5,
                false
            )

            Scene.Type.HOLIDAY_LIGHTS -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_holiday_lights,
                15,
                false
            )

            Scene.Type.TEXT -> {
                // Lens availability is queried on each call, so the result for TEXT can change
                // between calls.
                if (LensApiHelper.instance.isGoogleLensAvailable()) {
                    OpenLensScene(
                        sceneType,
                        Scene.OptType.OPT_IN,
                        314,
                        R.string.ai_scene_suggestion_text
                    )
                } else {
                    if (Util.DEBUG) Log.d(TAG, "Google lens not available. Returning null for TEXT")
                    null
                }
            }
            else -> null
        }
    }
}
