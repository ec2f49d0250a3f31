/*
 * Reads the current screen brightness as a 0 to 1 fraction and can raise a window's brightness
 * while auto-brightness is on. getCurrentBrightness uses isAutoMode to pick its source: in auto
 * mode it calls a PowerManager method looked up by name through reflection, otherwise it reads the
 * system brightness setting. setupBrightnessBump first tries a window-attributes field found by
 * reflection, and falls back to a screenBrightness override computed from getCurrentBrightness.
 */
package com.motorola.camera.utility

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.Window
import android.view.WindowManager
import com.motorola.camera.CameraApp
import com.motorola.camera.Util
import kotlin.math.min

object ScreenBrightnessHelper {

    @JvmStatic
    fun getCurrentBrightness(): Float {
        // NaN means unknown, and every path that cannot read a valid level returns it unchanged.
        var brightness = Float.NaN
        if (isAutoMode()) {
            val pMgr =
                CameraApp.sInstance.getSystemService(Context.POWER_SERVICE) as PowerManager
            try {
                val m = pMgr::class.java.getDeclaredMethod("getAutomaticScreenBrightness")
                val value = m.invoke(pMgr)
                var autoBrightness: Int
                if (value is Int) {
                    autoBrightness = value
                } else {
                    // A Float result is returned without the 0 to 255 check, and any other non-Int
                    // type returns NaN.
                    brightness = value as? Float ?: return brightness
                    return brightness
                }
                if (0 <= autoBrightness && autoBrightness <= 255) {
                    // Scales 0 to 255 down to 0 to 1, so 128 gives about 0.502; an out-of-range
                    // value leaves NaN.
                    brightness = autoBrightness / 255f
                }
            } catch (e: Exception) {
                /* ignore */
            }
        } else {
            try {
                val nBrightness = Settings.System.getInt(
                        CameraApp.sInstance.contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                )
                if (0 <= nBrightness && nBrightness <= 255) {
                    brightness = nBrightness / 255.0f
                }
            } catch (e: Settings.SettingNotFoundException) {
                /* ignore */
            }
        }
        return brightness
    }

    @JvmStatic
    fun isAutoMode(): Boolean {
        return try {
            Settings.System.getInt(
                    CameraApp.sInstance.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE
            ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        } catch (e: Settings.SettingNotFoundException) {
            // A missing mode setting counts as manual mode.
            false
        }
    }

    @JvmStatic
    fun setupBrightnessBump(window: Window, shouldBump: Boolean) {
        val attributes: WindowManager.LayoutParams = window.attributes
        // Added to the current auto level and capped at 1, so 0.5 becomes 0.7 and 0.9 becomes 1.0.
        val brightnessBump = 0.2f
        var updateWindow = false
        try {
            // If the field exists, 0.5 or 0.0 is written to it and the override path below is
            // skipped; if it is missing, updateWindow stays false.
            val autoAdjustmentField =
                    attributes::class.java.getDeclaredField("autoBrightnessAdjustment")
            if (shouldBump) {
                autoAdjustmentField.setFloat(attributes, 0.5f)
            } else {
                autoAdjustmentField.setFloat(attributes, 0.0f)
            }
            updateWindow = true
        } catch (e: ReflectiveOperationException) {
            /* Ignore */
        }

        if (!updateWindow) {
            Util.isAtLeastQ()
            if (shouldBump) {
                // The bump is applied only when no override is already set and auto mode is on, so
                // it never stacks on an existing override.
                if (attributes.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        && isAutoMode()) {
                    val brightness = getCurrentBrightness()
                    updateWindow = if (!brightness.isNaN()) {
                        attributes.screenBrightness = min(1f, brightness + brightnessBump)
                        true
                    } else {
                        false
                    }
                }
            } else {
                // Without the field, turning the bump off clears any override and hands brightness
                // back to the system.
                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                updateWindow = true
            }
        }

        if (updateWindow) {
            // The attributes are written back only when something changed.
            window.attributes = attributes
        }
    }
}
