package com.motorola.camera.ui.widgets.textures

import android.graphics.PointF

import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.textures.TextTexture

/**
 * Used to visually represent a button on Ui
 * @param text  The text that is displayed in the button
 * @param size Size of the text in the button
 * @param singleTap Callback triggered by a simple tap event
 */
open class ButtonTextTexture(
        renderer: iRenderer,
        text: String,
        size: Float,
        color: Int,
        backgroundColor: Int,
        singleTap: () -> Unit
) : TextTexture(renderer, text, size, color, backgroundColor) {

    /**
     * Runs on every single tap; tap location and times are not passed on.
     */
    private val onSingleTap: () -> Unit = singleTap

    /**
     * Any single tap on this texture invokes the callback, whatever the location.
     */
    override fun onSingleTap(location: PointF, downTime: Long, eventTime: Long) {
        onSingleTap.invoke()
    }


}
