/*
 * A scene factory whose getScene returns null for every type, so no scene is ever produced.
 */
package com.motorola.camera.scenedetection.factory

import com.motorola.camera.scenedetection.scene.Scene

class EmptySceneFactory : SceneFactory() {

    override fun getScene(sceneType: Scene.Type): Scene? {
        return null
    }
}
