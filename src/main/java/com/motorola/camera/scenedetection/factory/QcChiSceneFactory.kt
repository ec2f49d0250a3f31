package com.motorola.camera.scenedetection.factory

import com.motorola.camera.scenedetection.scene.AndroidSceneTag
import com.motorola.camera.scenedetection.scene.Scene
import com.motorola.camera2.R

/**
 * Overrides only sunset and food; other scenes come from SceneFactory.
 */
class QcChiSceneFactory : SceneFactory() {
    /**
     * Only sunset passes the trailing true argument.
     */
    override fun getSunsetScene(): Scene {
        return AndroidSceneTag(
            Scene.Type.SUNRISE_SUNSET, Scene.OptType.OPT_OUT,
            R.string.ai_scene_adjustment_sunset_sunrise,
            101,
            true
        )
    }

    /**
     * Food omits the fifth argument.
     */
    override fun getFoodScene(): Scene {
        return AndroidSceneTag(
            Scene.Type.FOOD, Scene.OptType.OPT_OUT,
            R.string.ai_scene_adjustment_food,
            100
        )
    }
}
