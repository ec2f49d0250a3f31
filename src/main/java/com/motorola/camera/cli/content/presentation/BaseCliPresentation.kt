/*
 * Supplies the shared frame for every CLI presentation: a fixed outer layout holds a container,
 * each subclass's own layout is inflated into it, and the container is rotated and resized to
 * match the orientation. Wake locks are held from onStart to onStop, and the rotation is applied
 * once at creation and again on each orientation change.
 */
package com.motorola.camera.cli.content.presentation

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.widget.FrameLayout

import androidx.annotation.LayoutRes

import com.motorola.camera.R
import com.motorola.camera.arch.view.BasePresentation
import com.motorola.camera.cli.content.CliContentViewModel
import com.motorola.camera.cli.util.WakeLockHelper

abstract class BaseCliPresentation(
    context: Context,
    display: Display,
    orientation: Int = 0,
    viewModel: CliContentViewModel? = null
) : BasePresentation<CliContentViewModel>(
    context = context,
    display = display,
    orientation = orientation,
    viewModel = viewModel
) {

    /**
     * Final, so every subclass uses the same outer layout, which must contain
     * presentationContainer for onCreate and rotateContainer to find.
     */
    final override fun layoutRes(): Int {
        return R.layout.cli_presentation_layout
    }

    @LayoutRes
    abstract fun presentationLayoutRes(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attaches the subclass layout inside presentationContainer, so the rotation below turns
        // the subclass content as a whole.
        layoutInflater.inflate(presentationLayoutRes(), findViewById<FrameLayout>(R.id.presentationContainer), true)
        updateContentRotation()
    }

    override fun onStart() {
        super.onStart()
        WakeLockHelper.getInstance(context).acquireCliWakeLocks()
    }

    override fun onStop() {
        super.onStop()
        WakeLockHelper.getInstance(context).releaseCliWakeLocks()
    }

    override fun onOrientationChanged() {
        super.onOrientationChanged()
        updateContentRotation()
    }

    // Orientation is given in degrees; the container is rotated to keep content upright on the display.
    private fun updateContentRotation() {
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        val deviceWidth = displayMetrics.widthPixels
        val deviceHeight = displayMetrics.heightPixels

        // For a display reporting 400 by 300 pixels, orientation 90 turns the container 270
        // degrees and makes it 300 wide and 400 tall, so after the turn it covers the display; 0
        // and 180 keep it 400 by 300. Any other value leaves the container as it was.
        when (orientation) {
            90 -> {
                rotateContainer(270, deviceHeight, deviceWidth)
            }
            180 -> {
                rotateContainer(0, deviceWidth, deviceHeight)
            }
            270 -> {
                rotateContainer(90, deviceHeight, deviceWidth)
            }
            0 -> {
                rotateContainer(180, deviceWidth, deviceHeight)
            }
        }
    }

    private fun rotateContainer(rotation: Int, width: Int, height: Int) {
        val container = findViewById<FrameLayout>(R.id.presentationContainer)
        container.rotation = rotation.toFloat()

        // If the container has no layout params, only the rotation changes; requestLayout then
        // makes the new size take effect.
        container.layoutParams?.apply {
            this.width = width
            this.height = height
        }

        container.requestLayout()
    }
}
