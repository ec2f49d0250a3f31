/*
 * Places two looping pulse animations over the front camera's display cutout and ties their
 * visibility to camera state changes and to the shutter button. On a mode change the view stub is
 * inflated and its layout is removed at once, and both circle animations start in opposite phase.
 * When an idle state is entered or single shot is exited while a front camera is current, the
 * layout is moved over the cutout coordinates and shown, and one shutter button visibility
 * listener is registered. Camera switches and close unregister that listener and remove the
 * layout, and a software flash hides it. Positioning and visibility changes are posted to the
 * view's message queue.
 */
package com.motorola.camera.ui.uicomponents

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.util.ArraySet
import android.util.Property
import android.view.View
import android.widget.ImageView

import com.motorola.camera.EventListener
import com.motorola.camera.JsonConfig
import com.motorola.camera.fsm.ChangeEvent
import com.motorola.camera.fsm.camera.Constants
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.states.CameraModeSwitch
import com.motorola.camera.fsm.camera.states.Main
import com.motorola.camera.fsm.camera.states.SingleShotStates
import com.motorola.camera.fsm.camera.states.StateHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.ui.widgets.gl.AbstractComponentVisibilityListener
import com.motorola.camera.ui.widgets.gl.DrawOrder
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView
import com.motorola.camera.ui.widgets.gl.iGlComponent
import com.motorola.camera2.R

import java.lang.ref.WeakReference
import java.util.Collections

/**
 * A component that draws two pulsing circles around the display cutout of the active
 * front facing camera.
 *
 * The circles are hidden along with the shutter button.
 */
class DisplayCutoutCircleComponent(view: View, parent: EventListener?) : AbstractComponent(view, parent) {

    /**
     * INFLATION_STATES holds only the mode change key, and it is used both as the inflation
     * trigger and as part of the listened states.
     */
    companion object {
        val INFLATION_STATES: List<StateKey> = mutableListOf(
            CameraModeSwitch.MODE_CHANGE_KEY
        )
    }

    /**
     * Fetched on first access and then cached for the component's lifetime, and stateChanged
     * indexes it by front camera id 0 or 1.
     */
    private val cutoutsCoordinates by lazy {
        mEventHandler.getDisplayCutoutProvider().cutoutsCoordinates
    }

    /**
     * Non-null only while registered with the shutter button, and stateChanged checks for null to
     * avoid registering twice and to skip unregistering.
     */
    var shutterButtonVisibilityListener: AbstractComponentVisibilityListener? = null

    override fun viewStubInflationStates(): List<StateKey> = INFLATION_STATES

    override fun inflateViewStub() {
        mParentView = mViewStub.inflate()
        mViewStub = null

        // Keep this component out of view until we know we can show it.
        remove()

        // Circle one runs from full scale and dark alpha toward shrunken scale and bright alpha,
        // while circle two runs the opposite way, so the two pulse in opposite phase. The
        // animators repeat without end, and this class never cancels the started set.
        val cutoutAlphaAnimator = CutoutAnimatorBuilder(mParentView)
        AnimatorSet().apply {
            playTogether(
                cutoutAlphaAnimator.circleAnimatorSet(
                    cutoutAlphaAnimator.circleOne,
                    reverse = false
                ),
                cutoutAlphaAnimator.circleAnimatorSet(
                    cutoutAlphaAnimator.circleTwo,
                    reverse = true
                )
            )
            start()
        }
    }

    /**
     * Mode change is added twice, once through INFLATION_STATES, but the set keeps a single copy,
     * and callers receive a read-only view of it.
     */
    override fun getStatesToListenFor(): MutableCollection<StateKey> {
        val set = ArraySet<StateKey>()
        set.addAll(INFLATION_STATES)
        set.addAll(StateHelper.STATE_KEYS_IDLE)
        set.add(SingleShotStates.SINGLE_SHOT_KEY)
        set.add(SingleShotStates.SS_LIGHT_SOFTWARE_FLASH_KEY)
        set.add(Main.CLOSE_KEY)
        set.add(CameraModeSwitch.MODE_CHANGE_KEY)
        return Collections.unmodifiableCollection(set)
    }

    override fun stateChanged(changeEvent: ChangeEvent<StateKey, FsmContext>) {
        super.stateChanged(changeEvent)

        if (changeEvent.isEntering(StateHelper.STATE_KEYS_IDLE) ||
            changeEvent.isExiting(SingleShotStates.SINGLE_SHOT_KEY)
        ) {
            // Without an inflated view, or when the current camera is not front facing, nothing is
            // placed, registered or shown.
            if (mParentView == null || !SettingsManager.isCurrentFrontFacing()) return

            // Show the circles if the front facing camera is active, placed over the
            // cutout coordinates of the current front camera.
            val frontCameraId =
                if (SettingsManager.isCurrentFrontWideCamera()) 1 else 0
            val circleSize =
                mParentView.context.resources.getDimension(R.dimen.display_cutout_circle_grown_size) / 2 // Half the grown size, to center the circle on the cutout.

            // The wide front camera maps to index 1 and the other to 0, and positioning is skipped
            // when the provider lists too few cutouts. For example, a cutout at x=540, y=60 with a
            // grown size of 40 px gives a circleSize of 20, which places the view at x=520, y=40.
            if (frontCameraId >= 0 && cutoutsCoordinates.size > (frontCameraId)) {
                // Posted, so the move runs on the view's message queue after the current state
                // event has been handled.
                mParentView.post {
                    mParentView.y =
                        cutoutsCoordinates[frontCameraId].y - circleSize
                    mParentView.x =
                        cutoutsCoordinates[frontCameraId].x - circleSize
                }
            }

            // Registered only once, and later idle entries reuse the same listener until a camera
            // switch or close clears it.
            if (shutterButtonVisibilityListener == null) {
                val listener = ShutterButtonVisibilityListener(WeakReference(mParentView))
                getShutterButton().registerVisibilityListener(listener)
                shutterButtonVisibilityListener = listener
            }

            // Queued after the positioning post on the same view, so the move runs before show().
            mParentView.post {
                mParentView.requestLayout()
                show()
            }
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            // Only camera switch and same facing switch use cases remove the circles, and other
            // mode changes leave them as they are.
            if (CameraModeSwitch.isUseCaseAny(
                    changeEvent.mFsmContext, Constants.UseCase.CAMERA_SWITCH,
                    Constants.UseCase.SAME_FACING_SWITCH
                )
            ) {
                if (mParentView == null || !SettingsManager.isCurrentFrontFacing()) return

                // Clearing the field here lets the next idle entry register a new listener.
                shutterButtonVisibilityListener?.let {
                    getShutterButton().unregisterVisibilityListener(it)
                    shutterButtonVisibilityListener = null
                }

                mParentView.post { remove() }
            }
        } else if (changeEvent.isEntering(Main.CLOSE_KEY)) {
            // Close clears the listener the same way, and the safe call below skips removal when
            // no view was ever inflated.
            shutterButtonVisibilityListener?.let {
                getShutterButton().unregisterVisibilityListener(it)
                shutterButtonVisibilityListener = null
            }

            mParentView?.post { remove() }
        } else if (changeEvent.isEntering(SingleShotStates.SS_LIGHT_SOFTWARE_FLASH_KEY)) { // Hide the circles while a software flash is triggered.
            // The next idle entry or single shot exit posts show() again.
            mParentView?.post { hide() }
        }

    }

    /**
     * Finds the preview surface from the root of this component's view and returns the shutter
     * component from its texture manager. The view must already be inflated and attached to the
     * same hierarchy as the preview surface, otherwise the cast throws.
     */
    fun getShutterButton(): iGlComponent {
        return (mParentView.rootView.findViewById<View>(R.id.preview_surface) as PreviewSurfaceView).textureManager.getComponent(
            DrawOrder.SHUTTER_BUTTON
        )
    }

    /**
     * The [CutoutAnimatorBuilder] builds the looping scale and alpha animations of the two
     * cutout circles.
     */
    class CutoutAnimatorBuilder(parentView: View) {

        /**
         * Index 0 of the configured alpha list is the bright alpha and index 1 is the dark alpha,
         * so the list needs at least two entries, which are read when the companion is first used.
         */
        companion object {
            val supportedAlphas = JsonConfig.mDeviceConfigHolder.mDisplayCutoutAlphas
            val BRIGHT_ALPHA = supportedAlphas.get(0)
            val DARK_ALPHA = supportedAlphas.get(1)
        }

        val circleOne: ImageView =
            parentView.findViewById(R.id.display_cutout_circle_one)

        val circleTwo: ImageView =
            parentView.findViewById(R.id.display_cutout_circle_two)

        /**
         * Ratio of the shrunken size to the grown size, for example 30 px over 40 px gives 0.75.
         */
        val shrinkScale: Float

        init {
            val resources = parentView.context.resources
            val circleGrownSize = resources.getDimension(
                R.dimen.display_cutout_circle_grown_size
            )
            val circleShrunkenSize = resources.getDimension(
                R.dimen.display_cutout_circle_shrunken_size
            )
            shrinkScale = circleShrunkenSize / circleGrownSize
        }

        /**
         * With reverse=false the scale runs from 1.0 to shrinkScale and alpha from DARK to BRIGHT,
         * and reverse=true swaps both ends. With a shrinkScale of 0.75, one circle shrinks to 75%
         * while brightening as the other grows from 75% to full size while darkening.
         */
        fun circleAnimatorSet(circle: ImageView, reverse: Boolean): AnimatorSet {
            val pulseOutAnimator = AnimatorSet()

            val fromScale = if (reverse) shrinkScale else 1.0f
            val toScale = if (reverse) 1.0f else shrinkScale
            val fromAlpha = if (reverse) BRIGHT_ALPHA else DARK_ALPHA
            val toAlpha = if (reverse) DARK_ALPHA else BRIGHT_ALPHA

            pulseOutAnimator.playTogether(
                floatBounceAnimator(circle, View.SCALE_X, fromScale, toScale),
                floatBounceAnimator(circle, View.SCALE_Y, fromScale, toScale),
                floatBounceAnimator(circle, View.ALPHA, fromAlpha, toAlpha)
            )

            return pulseOutAnimator
        }

        /**
         * Each animator runs 1500 ms in one direction and then plays backwards, repeating forever,
         * so a full out-and-back cycle lasts 3000 ms.
         */
        fun floatBounceAnimator(
            view: ImageView,
            property: Property<View, Float>,
            startValue: Float,
            endValue: Float
        ): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, property, startValue, endValue).apply {
                duration = 1500L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
        }
    }

    /**
     * Shows or hides the cutout circles along with the shutter button.
     */
    class ShutterButtonVisibilityListener(val parentView: WeakReference<View>) :
        AbstractComponentVisibilityListener() {

        /**
         * Maps true to VISIBLE and false to GONE and posts the change to the view. The weak
         * reference lets a discarded layout be collected, and in that case the event is ignored.
         */
        override fun onVisibilityChanged(newVisibility: Boolean) {
            parentView.get()?.let {
                val mappedVisibility = if (newVisibility) View.VISIBLE else View.GONE
                it.post { it.visibility = mappedVisibility }
            }
        }
    }

}
