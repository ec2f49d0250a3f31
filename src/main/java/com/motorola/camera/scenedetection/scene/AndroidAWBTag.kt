package com.motorola.camera.scenedetection.scene

import android.hardware.camera2.CaptureRequest

import com.motorola.camera.fsm.RequestWrapper
import com.motorola.camera.fsm.camera.modes.AbstractMode

/**
 * VendorTagScene & Scene implementation that represents an Android tag related scene.
 * In these methods, we add or remove the AWB mode and focus/flash settings required
 * for that tag/mode.
 */
class AndroidAWBTag(
    sceneType: Scene.Type,
    optType: Scene.OptType,
    textResource: Int,
    val awbMode: Int,
    isFlashOffLocked: Boolean = false,
    private val focusMode: FocusMode = FocusMode.AUTO
) : VendorTagScene(
    sceneType,
    optType,
    null,
    textResource,
    isFlashOffLocked
) {

    /**
     * Fallback used by revertTags when no applied request carried an AWB mode.
     */
    var originalAwbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO

    /**
     * Apply the tags to all streaming requests.
     */
    override fun applyTags(modeSetup: AbstractMode) {
        modeSetup.streamingRequests.forEach {
            applyTags(it)
        }
    }

    /**
     * Revert focus/flash and the AWB mode back to their original values
     */
    override fun revertTags(modeSetup: AbstractMode) {
        modeSetup.streamingRequests.forEach {
            // Focus and flash are reverted before the AWB mode.
            revertFocusAndFlash(it.mBuilder)
            it.mBuilder.set(
                CaptureRequest.CONTROL_AWB_MODE,
                originalAwbMode
            )
        }
    }

    /**
     * Apply focus/flash and the AWB mode, remembering the current AWB mode
     */
    fun applyTags(wrapper: RequestWrapper) {
        applyFocusAndFlash(wrapper.mBuilder)
        // Only a non-null AWB mode is remembered. One field serves every streaming request, so
        // revertTags restores all requests to the mode of the last request applied.
        wrapper.mBuilder.get(CaptureRequest.CONTROL_AWB_MODE)?.let {
            originalAwbMode = it
        }
        wrapper.mBuilder.set(
            CaptureRequest.CONTROL_AWB_MODE, awbMode
        )
    }

    /**
     * Apply the focus mode, and turn the flash off if this scene locks it off
     */
    private fun applyFocusAndFlash(builder: CaptureRequest.Builder) {
        focusMode.apply(builder)
        if (isFlashOffLocked) {
            disableFlash(builder)
        }
    }

    /**
     * Revert the focus mode, and restore the user's flash if this scene locked it off
     */
    private fun revertFocusAndFlash(builder: CaptureRequest.Builder) {
        focusMode.revert(builder)
        if (isFlashOffLocked) {
            restoreFlash(builder)
        }
    }
}
