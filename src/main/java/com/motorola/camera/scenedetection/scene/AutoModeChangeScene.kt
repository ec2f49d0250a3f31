package com.motorola.camera.scenedetection.scene

/**
 * A chip scene that only holds a target and previous mode id. It sets no capture request values
 * itself.
 */
class AutoModeChangeScene(
    private val sceneType: Scene.Type,
    private val optType: Scene.OptType,
    private val textResource: Int,
    private val persist: Boolean,
    val targetMode: Int,
    val previousMode: Int,
    sceneIconResource: Int? = null
) : Scene {

    /**
     * Empty, but it lets extension members be declared on AutoModeChangeScene.Companion.
     */
    companion object

    /**
     * @return always null, this scene has no icon
     */
    override fun getSceneIconResource() = null

    /**
     * Return the scene type
     */
    override fun getSceneType(): Scene.Type {
        return sceneType
    }

    /**
     * Return the opt type
     */
    override fun getOptType(): Scene.OptType {
        return optType
    }

    /**
     * Return the suggestion text resource Id
     */
    override fun getTextResource(): Int {
        return textResource
    }

    /**
     * Return whether the chip will persist or not
     */
    override fun getPersist(): Boolean {
        return persist
    }
}
