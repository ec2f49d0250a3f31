package com.motorola.camera.scenedetection.scene

import com.motorola.camera.EventListener

/**
 * Action scene base abstract class. Action scenes represent a given scene that doesn't
 * need to apply any settings but perform some type of action (such as mode switch).
 */
abstract class ActionScene(
    override val sceneType: Scene.Type,
    override val optType: Scene.OptType,
    override val sceneIconResource: Int,
    override val textResource: Int
) : Scene {

    /**
     * Uses the runtime subclass name, so each scene logs under its own tag, such as
     * "ModeChangeScene".
     */
    open val TAG: String = this::class.java.simpleName

    abstract fun doAction(eventListener: EventListener)
}
