package com.motorola.camera.cli.onboard.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A data class represents a Gif/Image and its displaying content.
 */
data class Onboard(
        @DrawableRes val image: Int,
        @StringRes val text: Int,
        val isAnimation: Boolean = false
)
