package com.motorola.camera.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Custom orientable [FrameLayout]. Purpose of this class is to allow to rotate its contained
 * children by modifying just the [orientation] property.
 *
 * When [orientation] is neither 0 nor 180, the width and height measure specs are swapped
 * before being passed to [FrameLayout.onMeasure].
 */

class OrientedFrameLayout : FrameLayout {

    /**
     * Notice: setting this property will rotate [OrientedFrameLayout] and its children Views,
     * based on the new orientation, but it won't modify the xml size of [OrientedFrameLayout]
     * according to that orientation.
     */
    var orientation = 0
        set(orientation) {
            field = orientation
            val deltaRotation = orientation.toFloat()
            rotation = deltaRotation
            // Measuring depends on orientation, so layout must rerun; rotation alone only redraws.
            requestLayout()
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0, 0) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only exactly 0 and 180 keep the specs as given; every other value swaps them.
        if (orientation == 0 || orientation == 180) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Turned a quarter, the parent's width limit bounds the children's height, so the
            // specs trade places.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        }
    }
}
