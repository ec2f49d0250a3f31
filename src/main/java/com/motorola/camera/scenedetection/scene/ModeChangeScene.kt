package com.motorola.camera.scenedetection.scene

import android.util.Log
import com.motorola.camera.EventListener
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.mode.ModeChangeHelper
import com.motorola.camera.settings.SettingsHelper

/**
 * Represents a scene that triggers a mode change.
 * @param sceneType the type of the scene
 * @param optType determines if scene is opt in or out
 * @param sceneIconResource the icon resource for this scene
 * @param textResource int of the string resource for this scene
 */
class ModeChangeScene(
    sceneType: Scene.Type,
    optType: Scene.OptType,
    sceneIconResource: Int,
    textResource: Int,
    val mode: Int
) : ActionScene(sceneType, optType, sceneIconResource, textResource) {

    /**
     * Switches from the middle mode to [mode]; if that mode is unsupported, SCENE_ACTION_EXIT is
     * dispatched instead of switching.
     */
    override fun doAction(eventListener: EventListener) {
        if (SettingsHelper.isModeAllowedSupported(mode)) {
            ModeChangeHelper.switchMode(
                    eventListener, SettingsHelper.getMiddleMode(), mode, Trigger.DragDirection.RIGHT
            )
        } else {
            Log.d(TAG, "Mode $mode not supported for scene ${sceneType.name}")
            eventListener.dispatchEvent(Trigger(Trigger.Event.SCENE_ACTION_EXIT))
        }
    }
}
