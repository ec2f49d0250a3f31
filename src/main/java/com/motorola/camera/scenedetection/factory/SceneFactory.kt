/*
 * Picks one concrete scene factory for the device's platform, as named in the JSON config, and
 * shares it so callers can request scenes by type.
 */
package com.motorola.camera.scenedetection.factory

import com.motorola.camera.JsonConfig
import com.motorola.camera.scenedetection.scene.Scene

/**
 * Scene factory base abstract class.
 */
abstract class SceneFactory {

    companion object {

        /**
         * Built on first access and then reused, so later config changes do not alter the returned
         * factory.
         */
        @JvmStatic
        val factory: SceneFactory by lazy { buildForPlatform() }

        private fun buildForPlatform(): SceneFactory =
            when (platform) {
                Scene.Platform.LSI -> SLSISceneFactory()
                Scene.Platform.QCOM -> QcomSceneFactory()
                Scene.Platform.MTK -> MtkSceneFactory()
                Scene.Platform.NONE -> EmptySceneFactory()
            }

        /**
         * Read fresh on each access, and a missing name maps to NONE.
         */
        private val platform: Scene.Platform
            get() = Scene.Platform.fromName(JsonConfig.getSceneDetectionPlatform())
    }

    /**
     * Makes a [Scene] of the given [sceneType].
     */
    abstract fun getScene(sceneType: Scene.Type): Scene?

}
