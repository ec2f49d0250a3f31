/*
 * Acts on the portrait suggestion by switching from the middle mode to one of two target modes, or
 * by dispatching SCENE_ACTION_EXIT when neither is available. Each support check and the
 * middle-mode lookup use whether the CLI display is active.
 */
package com.motorola.camera.scenedetection.scene

import com.motorola.camera.EventListener
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.mode.ModeChangeHelper
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera2.R

class PortraitModeScene : ActionScene(
    Scene.Type.PORTRAIT, Scene.OptType.OPT_IN,
    350, R.string.ai_scene_suggestion_portrait, false) {



    override fun doAction(eventListener: EventListener) {
        // Depth is checked first, so a device supporting both depth and single-camera bokeh goes
        // to mode 6.
        if (SettingsHelper.isDepthSupported(eventListener.isCliDisplay())) {
            ModeChangeHelper.switchMode(
                eventListener = eventListener,
                currentModeId = SettingsHelper.getMiddleMode(eventListener.isCliDisplay()),
                targetModeId = 6,
                direction = Trigger.DragDirection.RIGHT
            )
        } else if (SettingsHelper.isSingleCameraBokehSupported(eventListener.isCliDisplay())) {
            ModeChangeHelper.switchMode(
                eventListener = eventListener,
                currentModeId = SettingsHelper.getMiddleMode(eventListener.isCliDisplay()),
                targetModeId = 18,
                direction = Trigger.DragDirection.RIGHT
            )
        } else {
            // No mode change happens here; the exit event is sent instead.
            eventListener.dispatchEvent(Trigger(Trigger.Event.SCENE_ACTION_EXIT))
        }
    }
}
