/*
 * Acts on a zoom suggestion either by jumping zoom to zoomRatio or by switching to another camera
 * with the same facing, chosen by zoomJump.
 */
package com.motorola.camera.scenedetection.scene

import android.os.Bundle

import com.motorola.camera.EventListener
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.utility.ZoomHelper

class ZoomJumpScene(
    sceneType: Scene.Type,
    optType: Scene.OptType,
    sceneIconResource: Int?,
    textResource: Int,
    val zoomRatio: Float,
    val zoomJump: Boolean,
    val cameraId: String
) : ActionScene(
    sceneType, optType, sceneIconResource, textResource,
    false) {

    override fun doAction(eventListener: EventListener) {
        val bundle = Bundle()


        // Only ZOOM_JUMP_X is sent here, so cameraId is not used.
        if (zoomJump) {
            bundle.putFloat("ZOOM_JUMP_X", zoomRatio)
            eventListener.dispatchEvent(Trigger(Trigger.Event.ZOOM_JUMP, bundle))
        } else {
            // zoomRatio is ignored here; the switch is marked manual and always targets the UW
            // segment.
            bundle.putString("camera_id", cameraId)
            bundle.putBoolean("IS_MANUAL_JUMP", true)
            bundle.putSerializable("TARGET_SEGMENT", ZoomHelper.ZoomSegment.UW)
            eventListener.dispatchEvent(Trigger(Trigger.Event.SAME_FACING_SWITCH, bundle))
        }
    }
}
