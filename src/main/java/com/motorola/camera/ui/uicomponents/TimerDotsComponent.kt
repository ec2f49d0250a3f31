/*
 * Shows three animated dots while the single-shot capture timer runs. When the state machine
 * enters the timer state and the single-shot bundle flags a dots timer, the component registers a
 * countdown callback, inflates its view stub if needed, and starts a 1500 ms countdown. A tick
 * that reports exactly that duration starts the dot animation on the view's thread, and the finish
 * callback dispatches TIMER_COMPLETE. Inflation moves the dots below the top bar on the main
 * display and builds the animation through the nested builder, which chains grow, shrink and drop
 * steps and resets the dots when they end.
 */
package com.motorola.camera.ui.uicomponents

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.drawable.GradientDrawable
import android.util.Property
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.motorola.camera.CameraApp
import com.motorola.camera.EventListener
import com.motorola.camera.R
import com.motorola.camera.countdown.TimerCountdownCallback
import com.motorola.camera.countdown.TimerCountdownManager
import com.motorola.camera.fsm.ChangeEvent
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.fsm.camera.states.SingleShotStates.SS_CAPTURE_TIMER_KEY
import com.motorola.camera.ui.LayoutManager
import com.motorola.camera.utility.DisplayMetricsHelper

/**
 * Self-timer with an animation of dots that grow, shrink and then drop out of view.
 *
 * R.id.timer_dot_first, _second, and _third are animated in sequence.
 */
class TimerDotsComponent constructor(
    view: View,
    parent: EventListener
) : AbstractComponent(view, parent) {
    companion object {
        val TAG = TimerDotsComponent::class.simpleName
        val dotResourceIds = arrayOf(R.id.timer_dot_first, R.id.timer_dot_second, R.id.timer_dot_third)
        // Countdown duration used for the dots timer; the animation starts when it is reported.
        const val TIMER_DOTS_DURATION_MS = 1500
    }

    /**
     * Assigned only in inflateViewStub and read by the countdown callback, so the stub has to be
     * inflated before the first matching tick arrives.
     */
    private lateinit var animation: AnimatorSet

    override fun inflateViewStub() {
        // A ViewStub replaces itself in its parent when inflated, so it can be inflated only once;
        // the reference is cleared afterwards.
        mParentView = mViewStub.inflate()
        mViewStub = null

        if (!mEventHandler.isCliDisplay()) {
            // On the primary display the dots are moved to the top of the parent layout,
            // below the top bar.
            val layoutMain = (mParentView.parent as RelativeLayout).apply {
                // The container is detached while its rules and children change, then added back
                // at the end so the parent lays it out with the new rules.
                removeView(mParentView)
            }

            // Top padding below the top bar, and the vertical pivot at the center of an inactive dot.
            val layoutMargin = LayoutManager.getTopBarAndTopMargin() * DisplayMetricsHelper.getDensity(layoutMain.context)
            val transX = layoutMargin.toInt()
            // Half an inactive dot is added so the dot scales around its own centre instead of its
            // padded top edge; for example, 110 plus a 24 px dot gives a pivot of 122.
            val transY = transX + mParentView.context.resources.getDimension(R.dimen.timer_dot_inactive_size) / 2

            (mParentView as RelativeLayout).apply {
                (layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    // A rule value of 0 clears bottom alignment. Without this the view would be
                    // aligned to both top and bottom and would stretch to the parent's height.
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                }

                // The three dots are collected in dotResourceIds order, every child is removed,
                // and only those dots are added back in that same order.
                Array(3) {
                    (findViewById<ImageView>(dotResourceIds[it])).apply {
                        // Only the top padding is replaced, which pushes each dot below the top
                        // bar.
                        setPadding(paddingLeft, transX, paddingRight, paddingBottom)
                        pivotY = transY
                    }
                }.also {
                    removeAllViews()
                    it.forEach { dot -> addView(dot) }
                }
            }

            // Re-insert the dots into the parent layout with the adjusted padding
            layoutMain.addView(mParentView)
        }

        remove()
        val isCliDisplay = mEventHandler.isCliDisplay()
        // The display type decides which way the dots drop; see offScreenTranslation.
        animation = DotAnimatorBuilder(mParentView, isCliDisplay).build()
    }

    override fun viewStubInflationStates(): List<StateKey> =
        mutableListOf(
            SS_CAPTURE_TIMER_KEY
        )

    override fun getStatesToListenFor(): Collection<StateKey> =
        StateKeyCollectionBuilder()
            .add(SS_CAPTURE_TIMER_KEY)
            .build()

    override fun stateChanged(changeEvent: ChangeEvent<StateKey, FsmContext>?) {
        changeEvent.takeIf {
            // A null event gives false, so nothing runs for it or for any event other than
            // entering the timer state.
            changeEvent?.isEntering(SS_CAPTURE_TIMER_KEY) ?: false
        }?.run {
            // Use the single shot bundle to check if the timer is dots.
            context.getBundle(FsmContext.BundleType.SINGLE_SHOT)
                .getBoolean("IS_DOTS_TIMER", false).takeIf {
                    it
                } ?: return // not using self timer dots type.

            // Every entry into the timer state registers a new callback on this shared manager.
            val countdown = TimerCountdownManager.apply {
                registerCallback(object : TimerCountdownCallback {
                    override fun onCountdown(millis: Int, seconds: Int) {
                        // Ticks with any other millis value do nothing. View.post starts the
                        // animator on the view's UI thread.
                        if (millis == TIMER_DOTS_DURATION_MS) {
                            mParentView.post { animation.start() }
                        }
                    }

                    // Stopping the countdown does not cancel an animation that is already running.
                    override fun onCountDownStop() {}

                    override fun onCountDownFinish() { mEventHandler.dispatchEvent(Trigger(Trigger.Event.TIMER_COMPLETE)) }
                })
            }

            // Inflation happens in the same posted runnable as the countdown start, and before it.
            CameraApp.getInstance().postRunnable {
                // countdown animation can begin.
                if (!isViewStubInflated()) {
                    inflateViewStub()
                }
                countdown.start(TIMER_DOTS_DURATION_MS)
            }
        }
    }

    /** Builds the grow, shrink and drop animation for the three dots */
    private class DotAnimatorBuilder(
        private val parentView: View,
        isCliDisplay: Boolean
    ) {
        private companion object {
            const val GROWTH_DURATION_MS = 100L
            const val SHRINK_DURATION_MS = 100L
            /**
             * A scale of 1.0 brings the dot back to its laid-out size, which is the inactive size.
             */
            const val SHRINK_SCALE = 1.0f
            const val DROP_DURATION_MS = 200L
            const val DROP_DELAY_MS = 100L
        }

        private val activeColor = parentView.context.getColor(R.color.timer_dot_active_color)
        private val inactiveColor = parentView.context.getColor(R.color.timer_dot_inactive_color)
        private val activeSize = parentView.context.resources.getDimension(R.dimen.timer_dot_active_size)
        private val inactiveSize = parentView.context.resources.getDimension(R.dimen.timer_dot_inactive_size)
        /**
         * For example, a 36 px active size and a 24 px inactive size give 1.5, so the inactive dot
         * grows to the active size.
         */
        private val growthScale = activeSize / inactiveSize

        private val first = parentView.findViewById<ImageView>(R.id.timer_dot_first)
        private val second = parentView.findViewById<ImageView>(R.id.timer_dot_second)
        private val third = parentView.findViewById<ImageView>(R.id.timer_dot_third)

        /**
         * Only the first dot's padding is used. On the main display all three dots get the same
         * top padding. For example, a 24 px dot with 110 px top padding gives -134, which lifts
         * the dot past the padding and out of the container.
         */
        private val offScreenTranslation = if (isCliDisplay) {
            inactiveSize + first.paddingBottom // move toward the bottom of the screen
        } else {
            -(inactiveSize + first.paddingTop) // move toward the top of the screen
        }

        fun build(): AnimatorSet {
            val animSet = AnimatorSet()

            val firstSet = singleDotAnimatorIn(first)
            val secondSet = singleDotAnimatorIn(second)
            val thirdSet = singleDotAnimatorIn(third)

            val firstDropSet = singleDotAnimatorOut(first)
            val secondDropSet = singleDotAnimatorOut(second)
            val thirdDropSet = singleDotAnimatorOut(third)

            // Combine individual dot animations in series
            animSet.playSequentially(
                firstSet,
                secondSet,
                thirdSet,
                firstDropSet,
                secondDropSet,
                thirdDropSet
            )

            animSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    reset()
                }

                override fun onAnimationStart(animation: Animator?) {
                    // The container becomes visible when the set starts, and reset hides it again
                    // when the set ends.
                    parentView.visibility = View.VISIBLE
                }

                // Translation, scale and colour are restored so the next run starts from inactive
                // dots at their home positions. The end callback also runs when the set is
                // cancelled.
                private fun reset() {
                    parentView.visibility = View.GONE
                    // Reset dots to inactive
                    resetProperties(first)
                    resetProperties(second)
                    resetProperties(third)
                }

                private fun resetProperties(view: ImageView) {
                    view.apply {
                        translationY = 0f
                        scaleX = 1f
                        scaleY = 1f
                        (drawable as GradientDrawable).apply {
                            setColor(inactiveColor)
                        }
                    }
                }
            })

            return animSet
        }

        private fun scaleAnimator(view: ImageView, property: Property<View, Float>, scale: Float) =
            ObjectAnimator.ofFloat(view, property, scale)

        private fun scaleAnimatorSet(view: ImageView, scale: Float, duration: Long): AnimatorSet {
            return AnimatorSet().apply {
                // A duration set on an AnimatorSet applies to each child, so both axes scale over
                // the same time.
                this.duration = duration
                playTogether(
                    scaleAnimator(view, View.SCALE_X, scale),
                    scaleAnimator(view, View.SCALE_Y, scale)
                )
            }
        }

        /** Returns a set animation which shrinks a view back to inactive size */
        private fun shrinkAnimator(view: ImageView): AnimatorSet =
            scaleAnimatorSet(view, SHRINK_SCALE, SHRINK_DURATION_MS)

        /** Returns a set animation which grows a view to active size and turns it on */
        private fun growAndActivateAnimatorSet(view: ImageView): AnimatorSet = scaleAnimatorSet(view, growthScale, GROWTH_DURATION_MS)
            .also {
                it.addListener(object : AnimatorListenerAdapter() {
                    // Turn on after growth
                    override fun onAnimationEnd(animation: Animator?) {
                        // The colour changes only after growth finishes, so the dot grows in the
                        // inactive colour and then turns active.
                        view.post {
                            (view.drawable as GradientDrawable).apply {
                                setColor(activeColor)
                            }
                        }
                    }
                })
            }

        /** Returns an animation which translates a view out of position */
        private fun dropAnimator(view: ImageView): ObjectAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, offScreenTranslation)
            .apply {
                duration = DROP_DURATION_MS
                startDelay = DROP_DELAY_MS
            }

        private fun singleDotAnimatorIn(view: ImageView): AnimatorSet = AnimatorSet().apply {
            val profile = growAndActivateAnimatorSet(view)
            val shrink = shrinkAnimator(view)
            // The shrink starts only once the growth and its listener have ended.
            play(profile).before(shrink)
        }

        private fun singleDotAnimatorOut(view: ImageView): AnimatorSet = AnimatorSet().apply {
            // The single drop animator is wrapped in a set so that the in and out steps are both
            // AnimatorSets.
            play(dropAnimator(view))
        }
    }
}
