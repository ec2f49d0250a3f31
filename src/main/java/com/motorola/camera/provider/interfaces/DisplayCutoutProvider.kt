/*
 * Contract telling whether the display has a cutout, and its points.
 */
package com.motorola.camera.provider.interfaces

import android.graphics.PointF

interface DisplayCutoutProvider {
    val hasCutout: Boolean
    val cutoutsCoordinates: ArrayList<PointF>
}
