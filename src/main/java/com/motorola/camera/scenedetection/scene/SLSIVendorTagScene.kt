package com.motorola.camera.scenedetection.scene

import android.util.Log
import com.motorola.camera.Util
import com.motorola.camera.fsm.camera.modes.AbstractMode
import com.motorola.camera.settings.CustomKeyHelper

/**
 * Represents a SLSI scene.
 * @param sceneType the type of the scene
 * @param optType determines if scene is opt in or out
 * @param textResource int of the string resource for this scene
 * @param sceneIndex the index for the scene
 * @param isFlashOffLocked if flash should be turned off
 */
class SLSIVendorTagScene(
    sceneType: Scene.Type,
    optType: Scene.OptType,
    textResource: Int,
    sceneIndex: Long,
    isFlashOffLocked: Boolean = false
) : VendorTagScene(sceneType, optType, null, textResource, isFlashOffLocked) {

    /**
     * Seven-entry payload for the SLSI scene mode key, in the order given by the inline notes.
     * Only entry 1, the scene index, varies per scene. The others stay fixed: status 0, score 999
     * (N/A), and 0 for the rest.
     */
    private val value =
        arrayOf(
            /* status 0 = off 1 = on*/	          0.toLong(),
            /* scene type "scene table index" */  sceneIndex,
            /* score 0 - 100 or 999 for N/A */	  999.toLong(),
            /* backlight 0 - 3 */	              0.toLong(),
            /* delta ev value */	              0.toLong(),
            /* locked ae lock 0 - 1 */	          0.toLong(),
            /* ae step index */	                  0.toLong()
        )

    override fun applyTags(modeSetup: AbstractMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "Applying SLSI tags with scene index = ${value[1]}")
        }
        for (requestWrapper in modeSetup.streamingRequests) {
            val builder = requestWrapper.mBuilder
            val key = CustomKeyHelper.CONTROL_SLSI_SCENE_MODE_INFO_KEY
            // The key may be null; then no vendor value is written, but flash handling below still
            // runs.
            key?.setValue(requestWrapper.mCameraId, builder, value)
            if (isFlashOffLocked) {
                disableFlash(builder)
            }
        }
    }

    override fun revertTags(modeSetup: AbstractMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "Reverting SLSI tags for scene index = ${value[1]}")
        }
        for (requestWrapper in modeSetup.streamingRequests) {
            val builder = requestWrapper.mBuilder
            val key = CustomKeyHelper.CONTROL_SLSI_SCENE_MODE_INFO_KEY
            // Writes null where applyTags wrote the payload array.
            key?.setValue(requestWrapper.mCameraId, builder, null)
            if (isFlashOffLocked) {
                restoreFlash(builder)
            }
        }
    }
}
