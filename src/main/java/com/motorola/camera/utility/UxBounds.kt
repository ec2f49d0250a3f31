/*
 * Holds a UI element's float bounds plus integer copies of them, printed as [x,y][width,height].
 */
package com.motorola.camera.utility

/* A class to describe a UX element's bounds */
class UxBounds(val x: Float, val y: Float, val width: Float, val height: Float) {
    /**
     * toInt truncates toward zero, so 3.9f gives 3; these copies are mutable and don't follow the
     * floats.
     */
    var mX: Int = x.toInt()
    var mY: Int = y.toInt()
    var mWidth: Int = width.toInt()
    var mHeight: Int = height.toInt()

    override fun toString(): String {
        return StringBuffer().
                append("[").append(mX).append(",").append(mY).append("]").
                append("[").append(mWidth).append(",").append(mHeight).append("]").
                toString()
    }
}
