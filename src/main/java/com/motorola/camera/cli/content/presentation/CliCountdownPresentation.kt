/*
 * Shows a timer countdown on the CLI display and closes it when done. onCreate registers the
 * presentation with TimerCountdownManager and starts it with the interval from the arguments. Each
 * onCountdown tick puts the count in the text view and replays a one-second fade.
 * onCountDownFinish hides the text and runs a short black-white-black blink whose end asks the
 * view model to close the content, while a stopped countdown closes without the blink.
 */
package com.motorola.camera.cli.content.presentation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.TextView

import com.motorola.camera.R
import com.motorola.camera.cli.content.CliContentViewModel
import com.motorola.camera.countdown.TimerCountdownCallback
import com.motorola.camera.countdown.TimerCountdownManager

import java.text.NumberFormat

class CliCountdownPresentation(
    context: Context,
    display: Display,
    viewModel: CliContentViewModel,
    orientation: Int = 0
) : BaseCliPresentation(
    context = context,
    display = display,
    orientation = orientation,
    viewModel = viewModel
), TimerCountdownCallback {

    /**
     * Fades the counter from fully opaque to transparent; the listener makes it visible when a
     * fade starts and invisible when it ends, so each number vanishes until the next tick restarts
     * the fade.
     */
    private val countdownAnim = AlphaAnimation(TIMER_ANIM_FROM_ALPHA, TIMER_ANIM_TO_ALPHA)

    init {
        countdownAnim.duration = SECOND_IN_MILLIS
        countdownAnim.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<TextView>(R.id.cliCountdownTextCounter).visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationStart(animation: Animation?) {
                findViewById<TextView>(R.id.cliCountdownTextCounter).visibility = View.VISIBLE
            }
        })
    }

    override fun presentationLayoutRes(): Int {
        return R.layout.cli_countdown_presentation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the callback is not registered and the countdown never starts; a
        // missing extra starts it with 0.
        arguments?.let { bundle ->
            val intervalMillis = bundle.getInt("com.motorola.camera2.EXTRA_COUNTDOWN_TIMER", 0)
            TimerCountdownManager.registerCallback(this)
            TimerCountdownManager.start(intervalMillis)
        }
    }

    override fun onCountdown(timer: Int, count: Int) {
        // Views are changed inside runOnUiThread, so the update happens on the UI thread whichever
        // thread delivers the tick.
        runOnUiThread {
            // NumberFormat uses the default locale, so a count of 3 shows as that locale's form of
            // 3.
            findViewById<TextView>(R.id.cliCountdownTextCounter).text = NumberFormat.getInstance().format(count)
            findViewById<TextView>(R.id.cliCountdownTextCounter).startAnimation(countdownAnim)
        }
    }

    override fun onCountDownStop() {
        // A stopped countdown dispatches the same ACTION_CLOSE_CONTENT that the blink dispatches when it ends.
        val intent = Intent()
        intent.putExtra(CliContentViewModel.EXTRA_ACTION, CliContentViewModel.ACTION_CLOSE_CONTENT)
        viewModel?.dispatchAction(intent)
    }

    override fun onCountDownFinish() {
        findViewById<TextView>(R.id.cliCountdownTextCounter).visibility = View.GONE
        showBlinkAnimationAndClose()
    }

    private fun showBlinkAnimationAndClose() {
        val colorTo = listOf(Color.BLACK, Color.WHITE, Color.BLACK).toIntArray()
        // ofArgb drives the container's backgroundColor property through the three colours,
        // interpolating in ARGB, over 250 ms.
        val colorAnimation = ObjectAnimator.ofArgb(findViewById<FrameLayout>(R.id.cliCountDownContainer), ANIMATOR_PROPERTY_NAME, *colorTo)
        colorAnimation.duration = BLINK_DURATION_MILLIS
        colorAnimation.start()
        // On end, the same close action as in onCountDownStop is dispatched; a cancel alone does
        // nothing here.
        colorAnimation.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                val intent = Intent()
                intent.putExtra(CliContentViewModel.EXTRA_ACTION, CliContentViewModel.ACTION_CLOSE_CONTENT)
                viewModel?.dispatchAction(intent)
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}

        })
    }

    companion object {
        private const val SECOND_IN_MILLIS = 1000L
        private const val TIMER_ANIM_FROM_ALPHA = 1.0f
        private const val TIMER_ANIM_TO_ALPHA = 0.0f
        private const val ANIMATOR_PROPERTY_NAME = "backgroundColor"
        private const val BLINK_DURATION_MILLIS = 250L
    }
}
