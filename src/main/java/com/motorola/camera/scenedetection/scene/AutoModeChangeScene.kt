package com.motorola.camera.scenedetection.scene

/**
 * A chip scene that only holds a target and previous mode id. It sets no capture request values
 * itself.
 */
class AutoModeChangeScene(
    override val sceneType: Scene.Type,
    override val optType: Scene.OptType,
    override val textResource: Int,
    private val persist: Boolean,
    val targetMode: Int,
    val previousMode: Int,
    sceneIconResource: Int? = null
) : Scene {

    /**
     * Empty, but it lets extension members be declared on AutoModeChangeScene.Companion.
     */
    companion object {}

    /**
     * @return always null, this scene has no icon
     */
    override val sceneIconResource: Int? = null

    /**
     * Return whether the chip will persist or not
     */
    fun getPersist(): Boolean {
        return persist
    }
}
