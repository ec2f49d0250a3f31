package com.motorola.camera.utility

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display

/**
 * Display sizes and densities for the UI. The metrics are those of the context's display, so a
 * context of the external (CLI) display gets that display's metrics.
 */
object DisplayMetricsHelper {

    @JvmStatic
    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    @JvmStatic
    fun getDensity(context: Context): Float = getDisplayMetrics(context).density

    /**
     * Returns the full size of the main (default) display in pixels, system bars included,
     * whichever display the context belongs to.
     */
    @JvmStatic
    fun getMainDisplayRealSize(context: Context): Point {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val size = Point()
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size)
        return size
    }
}
