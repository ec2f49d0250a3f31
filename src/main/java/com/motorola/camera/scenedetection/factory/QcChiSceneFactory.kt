/*
 * Scene factory that returns AndroidSceneTag instances for sunrise/sunset and food and passes
 * every other type to the parent factory, building a new scene object per call.
 */
package com.motorola.camera.scenedetection.factory

import com.motorola.camera.scenedetection.scene.AndroidSceneTag
import com.motorola.camera.scenedetection.scene.Scene
import com.motorola.camera2.R

/**
 * Overrides only sunset and food; other scenes come from QcomSceneFactory.
 */
class QcChiSceneFactory : QcomSceneFactory() {
    /**
     * A null result can come only from the parent's getScene.
     */
    override fun getScene(sceneType: Scene.Type): Scene? = when (sceneType) {
        Scene.Type.SUNRISE_SUNSET -> getSunsetScene()
        Scene.Type.FOOD -> getFoodScene()
        else -> super.getScene(sceneType)
    }

    fun getSunsetScene(): Scene {
        return AndroidSceneTag(
            Scene.Type.SUNRISE_SUNSET, Scene.OptType.OPT_OUT,
            R.string.ai_scene_adjustment_sunset_sunrise,
            101,
            true
        )
    }

    fun getFoodScene(): Scene {
        return AndroidSceneTag(
            Scene.Type.FOOD, Scene.OptType.OPT_OUT,
            R.string.ai_scene_adjustment_food,
            100
        )
    }
}
