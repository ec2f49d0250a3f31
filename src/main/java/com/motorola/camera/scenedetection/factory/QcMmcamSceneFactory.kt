/*
 * Scene factory that makes sunrise/sunset an AndroidAWBTag and passes every other type to the
 * parent, building a new object per call.
 */
package com.motorola.camera.scenedetection.factory

import com.motorola.camera.scenedetection.scene.AndroidAWBTag
import com.motorola.camera.scenedetection.scene.Scene
import com.motorola.camera2.R

/**
 * Builds the sunset scene as an AndroidAWBTag; other scenes come from QcomSceneFactory.
 */
class QcMmcamSceneFactory : QcomSceneFactory() {
    override fun getScene(sceneType: Scene.Type): Scene? =
        if (sceneType == Scene.Type.SUNRISE_SUNSET) getSunsetScene() else super.getScene(sceneType)

    /**
     * Public, so callers can get this scene without going through getScene.
     */
    fun getSunsetScene(): Scene {
        return AndroidAWBTag(
            Scene.Type.SUNRISE_SUNSET, Scene.OptType.OPT_OUT,
            R.string.ai_scene_adjustment_sunset_sunrise,
            7,
            true
        )
    }
}
