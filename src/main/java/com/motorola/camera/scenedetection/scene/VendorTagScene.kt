package com.motorola.camera.scenedetection.scene

import android.hardware.camera2.CaptureRequest
import com.motorola.camera.fsm.camera.modes.AbstractMode
import com.motorola.camera.settings.SettingsManager

/**
 * Vendor tag scene base abstract class.
 * @param sceneType the type of the scene
 * @param optType determines if scene is opt in or out
 * @param sceneIconResource the icon resource for this scene, can be null if none
 * @param textResource int of the string resource for this scene
 * @param isFlashOffLocked if flash should be turned off
 */
abstract class VendorTagScene(
    override val sceneType: Scene.Type,
    override val optType: Scene.OptType,
    override val sceneIconResource: Int?,
    override val textResource: Int,
    val isFlashOffLocked: Boolean
) : Scene {

    open val TAG: String = this::class.java.simpleName

    /**
     * Apply custom tags to request builders.
     */
    abstract fun applyTags(modeSetup: AbstractMode)

    /**
     * Revert custom tags from request builders.
     */
    abstract fun revertTags(modeSetup: AbstractMode)

    companion object {
        /**
         * To disable flash.
         */
        fun disableFlash(builder: CaptureRequest.Builder) {
            // AE mode is forced to plain ON because the auto-flash and always-flash AE modes
            // control the flash regardless of FLASH_MODE.
            builder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON)
            builder.set(CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_OFF)
        }

        /**
         * To restore user selected flash.
         */
        fun restoreFlash(builder: CaptureRequest.Builder) {
            // Restores from the saved FLASH setting, not from the builder's earlier state. Auto
            // and on change only AE mode, so FLASH_MODE stays OFF from disableFlash. Torch and off
            // change only FLASH_MODE, so AE mode stays ON. A null or unlisted value leaves the
            // builder unchanged.
            val flashValue: Int? =
                    SettingsManager.get(SettingsManager.FLASH).getValue()
            // Flash setting values: 2 = auto, 1 = on, 3 = torch, 0 = off
            when (flashValue) {
                2 -> builder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                )
                1 -> builder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                )
                3 -> builder.set(
                        CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH
                )
                0 -> builder.set(
                        CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF
                )
            }
        }
    }
}
