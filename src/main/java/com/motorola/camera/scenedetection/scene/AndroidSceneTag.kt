/*
 * Applies a scene through the standard camera2 scene-mode controls on every streaming request and
 * reverts it to auto mode with scene mode disabled. When the scene locks flash off, apply forces
 * flash off and revert restores the user's flash setting, so the two calls are meant to be paired
 * on one mode setup.
 */
package com.motorola.camera.scenedetection.scene

import android.hardware.camera2.CaptureRequest
import android.util.Log
import com.motorola.camera.Util
import com.motorola.camera.fsm.camera.modes.AbstractMode

/**
 * sceneIndex goes straight into CONTROL_SCENE_MODE, so it must be a camera2 scene-mode constant.
 */
class AndroidSceneTag(
        sceneType: Scene.Type,
        optType: Scene.OptType,
        textResource: Int,
        private val sceneIndex: Int,
        isFlashOffLocked: Boolean = false
) : VendorTagScene(sceneType, optType, null, textResource, isFlashOffLocked) {

    override fun applyTags(modeSetup: AbstractMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "Applying android scene index = $sceneIndex")
        }
        for (requestWrapper in modeSetup.streamingRequests) {
            requestWrapper.mBuilder.apply {
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
                set(CaptureRequest.CONTROL_SCENE_MODE, sceneIndex)
                if (isFlashOffLocked) {
                    disableFlash(this)
                }
            }
        }
    }

    override fun revertTags(modeSetup: AbstractMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "Reverting android scene index = $sceneIndex")
        }
        for (requestWrapper in modeSetup.streamingRequests) {
            requestWrapper.mBuilder.apply {
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
                if (isFlashOffLocked) {
                    restoreFlash(this)
                }
            }
        }
    }
}
