/*
 * Cutout provider for displays without a cutout; its coordinate list is rebuilt on each read and
 * holds one point at the origin.
 */
package com.motorola.camera.provider.concrete

import android.graphics.PointF
import com.motorola.camera.provider.interfaces.DisplayCutoutProvider

class NoDisplayCutoutProvider : DisplayCutoutProvider {
    override val hasCutout: Boolean = false
    override val cutoutsCoordinates: ArrayList<PointF>
        get() = ArrayList<PointF>().also { it.add(PointF(0.0f, 0.0f)) }
}
