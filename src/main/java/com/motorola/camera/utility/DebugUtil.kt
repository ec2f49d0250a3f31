/*
 * Reports whether any display other than the default one is attached, as seen by the app's
 * DisplayManager.
 */
package com.motorola.camera.utility

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import com.motorola.camera.CameraApp

object DebugUtil {

    @JvmStatic
    fun hasExternalDisplay(): Boolean {
        // A null manager or a null display list gives false.
        val manager =
                CameraApp.getInstance().getSystemService(Context.DISPLAY_SERVICE)
                        as DisplayManager?

        return manager?.displays?.any { it.displayId != Display.DEFAULT_DISPLAY } ?: false
    }
}
