/*
 * Cutout provider that always reports a cutout and returns the coordinate list given at
 * construction.
 */
package com.motorola.camera.provider.concrete

import android.graphics.PointF
import com.motorola.camera.provider.interfaces.DisplayCutoutProvider

class PointDisplayCutoutProvider(
    override val cutoutsCoordinates: ArrayList<PointF>
) : DisplayCutoutProvider {

    override val hasCutout: Boolean
        get() = true
}
