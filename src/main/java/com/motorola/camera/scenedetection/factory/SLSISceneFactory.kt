/*
 * Maps detected scene types to scene objects for this platform, using SLSIVendorTagScene with Long
 * indices for the adjustment scenes instead of AndroidSceneTag. Portrait and night become
 * mode-change suggestions and text becomes a lens-opening suggestion; night and text depend on
 * feature checks made at call time. Types without a branch give null, and so do gated types whose
 * check fails. This factory also covers the still pet and toddler types, which the other factories
 * send to null.
 */
package com.motorola.camera.scenedetection.factory

import android.util.Log
import com.motorola.camera.R
import com.motorola.camera.Util
import com.motorola.camera.scenedetection.scene.ModeChangeScene
import com.motorola.camera.scenedetection.scene.OpenLensScene
import com.motorola.camera.scenedetection.scene.SLSIVendorTagScene
import com.motorola.camera.scenedetection.scene.Scene
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.utility.LensApiHelper

class SLSISceneFactory : SceneFactory() {

    private val TAG: String = SLSISceneFactory::class.java.simpleName

    override fun getScene(sceneType: Scene.Type): Scene? {
        return when (sceneType) {
            // The first five entries leave out the final Boolean argument, which the four scenes
            // from SUNRISE_SUNSET onward pass as true.
            Scene.Type.FOOD -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_food,
                SCENE_INDEX_FOOD
            )

            Scene.Type.PET_MOTION -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                SCENE_INDEX_PETS_MOTION
            )

            Scene.Type.TODDLER_MOTION -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                SCENE_INDEX_TODDLER_MOTION
            )

            // PET_STILL and TODDLER_STILL reuse the motion adjustment string but carry their own
            // indices, 0x05 and 0x06, separate from the motion indices 0x03 and 0x04.
            Scene.Type.PET_STILL -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                SCENE_INDEX_PETS
            )

            Scene.Type.TODDLER_STILL -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                SCENE_INDEX_TODDLER
            )

            // PORTRAIT is unconditional here and always suggests the depth mode with no support
            // check.
            Scene.Type.PORTRAIT -> ModeChangeScene(
                sceneType,
                Scene.OptType.OPT_IN,
                317,
                R.string.ai_scene_suggestion_portrait,
                SettingsManager.MODE_PHOTO_DEPTH
            )

            // When the super night check fails, null.also logs only in debug builds and the branch
            // still returns null.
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

            Scene.Type.SUNRISE_SUNSET -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_sunset_sunrise,
                SCENE_INDEX_SUNSET_SUNRISE,
                true
            )

            Scene.Type.FIREWORKS -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_fireworks,
                SCENE_INDEX_FIREWORKS,
                true
            )

            Scene.Type.MOON -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_moon,
                SCENE_INDEX_MOON,
                true
            )

            Scene.Type.HOLIDAY_LIGHTS -> SLSIVendorTagScene(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_holiday_lights,
                SCENE_INDEX_HOLIDAY_LIGHTS,
                true
            )

            Scene.Type.TEXT -> {
                // Lens availability is read on every call, so the same type may yield a scene on
                // one call and null on the next.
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

    /**
     * Each type used in getScene maps to a distinct Long. The list is not in numeric order:
     * HOLIDAY_LIGHTS (0x08) and PERSON (0x07) come after 0x0B, so check the existing values rather
     * than their position before adding one.
     */
    companion object {
        private const val SCENE_INDEX_INVALID: Long = 0x00
        private const val SCENE_INDEX_FOOD: Long = 0x01
        private const val SCENE_INDEX_TEXT: Long = 0x02
        private const val SCENE_INDEX_PETS_MOTION: Long = 0x03
        private const val SCENE_INDEX_TODDLER_MOTION: Long = 0x04
        private const val SCENE_INDEX_PETS: Long = 0x05
        private const val SCENE_INDEX_TODDLER: Long = 0x06
        private const val SCENE_INDEX_SUNSET_SUNRISE: Long = 0x09
        private const val SCENE_INDEX_MOON: Long = 0x0A
        private const val SCENE_INDEX_FIREWORKS: Long = 0x0B
        private const val SCENE_INDEX_HOLIDAY_LIGHTS: Long = 0x08
        private const val SCENE_INDEX_PERSON: Long = 0x07
    }
}
