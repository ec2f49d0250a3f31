/*
 * Maps detected scene types to scene objects for this platform. Portrait and night become
 * mode-change suggestions, text becomes a lens-opening suggestion, and the remaining listed types
 * become AndroidSceneTag adjustments, some indexed by constants in the companion object. Types
 * without a branch give null, and so do feature-gated types whose check fails. The class is open,
 * so a subclass may override getScene.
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

open class QcomSceneFactory : SceneFactory() {

    private val TAG: String = QcomSceneFactory::class.java.simpleName

    override fun getScene(sceneType: Scene.Type): Scene? {
        return when (sceneType) {
            // Depth mode wins when both are supported and single-camera bokeh is the fallback;
            // with neither, the branch returns null without logging.
            Scene.Type.PORTRAIT ->
                if (SettingsHelper.isDepthSupported()) ModeChangeScene(
                    sceneType,
                    Scene.OptType.OPT_IN,
                    317,
                    R.string.ai_scene_suggestion_portrait,
                    SettingsManager.MODE_PHOTO_DEPTH
                ) else if (SettingsHelper.isSingleCameraBokehSupported()) {
                    ModeChangeScene(
                        sceneType,
                        Scene.OptType.OPT_IN,
                        317,
                        R.string.ai_scene_suggestion_portrait,
                        SettingsManager.MODE_SINGLE_BOKEH
                    )

                } else null

            // The motion tags use the four-argument form, leaving out the Boolean that the later
            // scenes pass as true.
            Scene.Type.PET_MOTION -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                2
            )

            Scene.Type.TODDLER_MOTION -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_motion,
                2
            )

            // FOOD is indexed by MOT_SCENE_INDEX_FOOD (100) rather than a literal, and
            // SUNRISE_SUNSET likewise uses MOT_SCENE_INDEX_MOTO_SUNSET (101).
            Scene.Type.FOOD -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_food,
                MOT_SCENE_INDEX_FOOD
            )

            Scene.Type.NIGHT ->
                if (SettingsHelper.isMcfSuperNightSupported()) ModeChangeScene(
                    sceneType,
                    Scene.OptType.OPT_IN,
                    315,
                    R.string.ai_scene_suggestion_night,
                    SettingsManager.MODE_SUPER_NIGHT
                ) else null.also {
                    // also keeps the result null; the log runs only when Util.DEBUG is set.
                    if (Util.DEBUG) Log.d(TAG, "Super Night mode not supported. Returning null for NIGHT")
                }

            Scene.Type.SUNRISE_SUNSET -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_sunset_sunrise,
                MOT_SCENE_INDEX_MOTO_SUNSET,
                true
            )

            Scene.Type.FIREWORKS -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_fireworks,
                12,
                true
            )

            Scene.Type.MOON -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_moon,
                5,
                true
            )

            Scene.Type.HOLIDAY_LIGHTS -> AndroidSceneTag(
                sceneType,
                Scene.OptType.OPT_OUT,
                R.string.ai_scene_adjustment_holiday_lights,
                14,
                true
            )

            Scene.Type.TEXT -> {
                // Availability is checked on each call, so TEXT returns null whenever lens is
                // unavailable at that moment, with a debug-only log.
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
     * These indices start at 100. MOT_SCENE_INDEX_START has the same value as
     * MOT_SCENE_INDEX_FOOD, so FOOD sits at the start and the sunset index follows at 101.
     */
    companion object {
        private const val MOT_SCENE_INDEX_START = 100
        private const val MOT_SCENE_INDEX_FOOD = 100
        private const val MOT_SCENE_INDEX_MOTO_SUNSET = 101
    }
}
