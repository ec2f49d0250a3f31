/*
 * Chooses the scene mode for a camera capture request from a skin-tone mapping. setupCustomScene
 * leaves the builder untouched when neither the device config nor the debug setting enables the
 * feature. On the front camera in mode 0, it looks up a tone by country ISO first and then by
 * hardware SKU, and the debug setting can override both keys. In every other case it resets the
 * request to auto control with the scene mode disabled.
 */
package com.motorola.camera

import android.hardware.camera2.CaptureRequest
import android.util.Log
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.shared.DeviceProperties

internal class SkinToneDetection {
    companion object {
        @JvmStatic
        fun setupCustomScene(cameraId: String, builder: CaptureRequest.Builder) {
            // Enable only if it's enabled from the device config or by the debug setting.
            var skinTone = SkinTone.NONE
            when {
                !JsonConfig.mDeviceConfigHolder.mSkinToneDetectionEnabled &&
                        !(SettingsManager.get(SettingsManager.SKIN_TONE_DETECTOR_DEBUG_ENABLED).mValue as Boolean) -> {
                    return
                }
                SettingsHelper.isFrontCamera(cameraId) && SettingsHelper.isCurrentMode(0)-> {
                    val mappedBySku = JsonConfig.mDeviceConfigHolder.mSkinToneSkuMapping
                    val mappedByCountry = JsonConfig.mDeviceConfigHolder.mSkinToneCountryMapping

                    // With both maps empty no lookup could match, so it logs a warning and returns
                    // without touching the builder.
                    if (mappedBySku.isEmpty() && mappedByCountry.isEmpty()) {
                        Log.w(SkinToneDetection::class.java.simpleName, "Skin Tone Mappings are empty!")
                        return
                    }

                    var countryIso = CountryDetector.getCountryIso(CameraApp.getInstance())
                    var sku = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.HARDWARE_SKU)

                    // A debug value replaces the detected one only when it is non-null and
                    // non-blank; a blank debug country keeps the detected ISO.
                    if (SettingsManager.get(SettingsManager.SKIN_TONE_DETECTOR_DEBUG_ENABLED).mValue as Boolean) {
                        val debugCountryIso = SettingsManager.get(SettingsManager.SKIN_TONE_DETECTOR_DEBUG_COUNTRY).mValue as String?
                        val debugSku = SettingsManager.get(SettingsManager.SKIN_TONE_DETECTOR_DEBUG_SKU).mValue as String?
                        countryIso = when {
                            debugCountryIso.isNullOrBlank() -> countryIso
                            else -> debugCountryIso
                        }
                        sku = when {
                            debugSku.isNullOrBlank() -> sku
                            else -> debugSku
                        }
                    }

                    // The country mapping wins, and the SKU is consulted only when the country
                    // yields NONE. An unmapped country with a mapped SKU gives the SKU's tone.
                    skinTone = mappedByCountry.getOrDefault(countryIso, SkinTone.NONE)
                    if (skinTone == SkinTone.NONE) {
                        skinTone = mappedBySku.getOrDefault(sku, SkinTone.NONE)
                    }

                    // If neither map matches, the builder keeps whatever control and scene modes
                    // it already had.
                    if (skinTone != SkinTone.NONE) {
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
                        builder.set(CaptureRequest.CONTROL_SCENE_MODE, skinTone.value)
                    }

                }
                else -> {
                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED)

                }
            }
        }
    }

    /**
     * value is written into CONTROL_SCENE_MODE. NONE is never written, because setupCustomScene
     * skips it.
     */
    enum class SkinTone(val value: Int) {
        NONE(0),
        SOUTH_ASIA(106),
        AMERICAS(107)
    }
}
