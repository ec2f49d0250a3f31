/*
 * Reads the CLI_DISPLAY field declared on android.view.Display once at initialization, passing -1
 * as its default.
 */
package com.motorola.camera.reflect

import android.view.Display
import com.motorola.camera.utility.getDeclaredInt

object DisplayFW {

    private const val FIELD_CLI_DISPLAY = "CLI_DISPLAY"

    private const val CLI_DISPLAY_DEFAULT = -1

    @JvmField
    val CLI_DISPLAY: Int = Display::class.java.getDeclaredInt(
            FIELD_CLI_DISPLAY, CLI_DISPLAY_DEFAULT)
}
