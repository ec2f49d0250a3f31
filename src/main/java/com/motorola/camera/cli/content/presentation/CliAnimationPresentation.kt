/*
 * Plays a built-in animation clip in a CLI presentation, choosing a portrait or landscape clip
 * from the orientation at start and again whenever the orientation changes, and stops the player
 * when the presentation is destroyed.
 */
package com.motorola.camera.cli.content.presentation

import android.content.Context
import android.os.Bundle
import android.view.Display

import com.motorola.camera.R
import com.motorola.camera.arch.view.custom.AnimationPlayerView

class CliAnimationPresentation(
    context: Context,
    display: Display,
    orientation: Int = 0
) : BaseCliPresentation(
    context = context,
    display = display,
    orientation = orientation
) {

    override fun presentationLayoutRes(): Int {
        return R.layout.cli_animation_presentation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // playAnimation is handed to the player's init as a lambda rather than called here
        // directly.
        findViewById<AnimationPlayerView>(R.id.animationPlayerView).init {
            playAnimation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<AnimationPlayerView>(R.id.animationPlayerView).stop()
    }

    override fun onOrientationChanged() {
        super.onOrientationChanged()
        playAnimation()
    }

    private fun playAnimation() {
        // 90 and 270 select the portrait clip, 0 and 180 the landscape one; for any other
        // orientation no play call is made.
        when (orientation) {
            90 -> {
                findViewById<AnimationPlayerView>(R.id.animationPlayerView).play(R.raw.cli_default_animation_portrait)
            }
            180 -> {
                findViewById<AnimationPlayerView>(R.id.animationPlayerView).play(R.raw.cli_default_animation_landscape)
            }
            270 -> {
                findViewById<AnimationPlayerView>(R.id.animationPlayerView).play(R.raw.cli_default_animation_portrait)
            }
            0 -> {
                findViewById<AnimationPlayerView>(R.id.animationPlayerView).play(R.raw.cli_default_animation_landscape)
            }
        }
    }
}
