/*
 * Sets and restores fixed lens focus on a capture request for a scene. AUTO leaves the request
 * untouched, while INFINITY and MACRO turn autofocus off and pin the lens distance, MACRO at the
 * device's minimum focus distance, doing nothing if that characteristic is null. The AF mode found
 * on the builder is saved first, and revert writes it back.
 */
package com.motorola.camera.scenedetection.scene

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest

import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager

enum class FocusMode {
    AUTO {
        override fun apply(builder: CaptureRequest.Builder) {
            // Do nothing
        }

        override fun revert(builder: CaptureRequest.Builder) {
            // Do nothing
        }
    },
    INFINITY {
        override fun apply(builder: CaptureRequest.Builder) {
            applyFixedFocus(builder, 0f)
        }

    },
    MACRO {
        override fun apply(builder: CaptureRequest.Builder) {
            SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)?.let {
                applyFixedFocus(builder, it)
            }
        }
    };

    /**
     * Enum constants are singletons, so this value is shared by every user of a constant; it keeps
     * continuous-picture until a builder supplies an AF mode.
     */
    var originalAFMode: Int = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE

    fun applyFixedFocus(builder: CaptureRequest.Builder, distance: Float) {
        builder.get(CaptureRequest.CONTROL_AF_MODE)?.let {
            originalAFMode = it
        }
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_OFF
        )
        // Distance is in diopters, so INFINITY's 0 means infinity focus; it only holds because AF
        // is OFF.
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance)
    }

    abstract fun apply(builder: CaptureRequest.Builder)

    open fun revert(builder: CaptureRequest.Builder) {
        // Without CAF support the AF mode stays OFF after revert.
        if (SettingsHelper.isCAFSupported()) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, originalAFMode)
        }
    }
}
