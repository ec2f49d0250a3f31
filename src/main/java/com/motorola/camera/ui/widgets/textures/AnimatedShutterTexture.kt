/*
 * Draws a shutter button as three concentric circles: a full-size white outer circle, a grey
 * middle ring and a smaller white inner circle, all drawn with this texture's matrix. Pressing or
 * releasing it animates only the middle ring's pre-scale between its open size (0.8611 of the
 * outer) and the inner circle's size (0.6111). The ring is hidden once it has closed and shown
 * again as it starts to open. Concrete subclasses decide which Trigger a long press or a single
 * tap produces.
 */
package com.motorola.camera.ui.widgets.textures

import android.graphics.Color
import android.graphics.PointF

import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.ui.widgets.gl.Vector3F
import com.motorola.camera.ui.widgets.gl.animations.Animation
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation
import com.motorola.camera.ui.widgets.gl.iAnimationTracker
import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.textures.SmoothCircleTexture
import com.motorola.camera.ui.widgets.gl.textures.Texture

abstract class AnimatedShutterTexture(renderer: iRenderer,  private  val animationTracker: iAnimationTracker) : Texture(renderer) {
    /**
     * One id is allocated per instance, and every middle-ring animation is registered with the
     * tracker under this same id.
     */
    private val middleScaleAnimation: Int = animationTracker.nextUniqueId()

    private val outerTexture = SmoothCircleTexture(renderer, Color.WHITE, false)
    private val middleTexture = SmoothCircleTexture(renderer, 0xFFE1E6E8.toInt(), false)
    private val innerTexture = SmoothCircleTexture(renderer, Color.WHITE, false)

    var maxAlpha =  1.0f

    /**
     * Call this to bring the button back: it becomes clickable again and fades in to maxAlpha
     * rather than full opacity.
     */
    fun show() {
        isClickable = true
        setAlpha(maxAlpha)
        setVisibility(true)
    }

    override fun getLayoutSize(): PointF {
        return PointF(scaledWidth, scaledHeight)
    }

    abstract  fun getLongPressEvent(enable: Boolean, downTime: Long, eventTime: Long): Trigger?

    abstract  fun getSingleTapEvent(downTime: Long, upTime: Long): Trigger?

    override fun loadTexture() {
        isClickable = true
        outerTexture.setPreScale(1f, 1f, 1f)
        // These starting pre-scales are the open and closed targets used in updateDrawableState,
        // so a closed middle ring shrinks to exactly the inner circle's size.
        middleTexture.setPreScale(0.8611111f, 0.8611111f, 1f)
        innerTexture.setPreScale(0.6111111f, 0.6111111f, 1f)
    }

    override fun onDraw(viewMatrix: FloatArray?, projMatrix: FloatArray?) {
        // The children are drawn with this texture's model-view matrix so they follow its
        // transforms, and they are drawn outer, middle, inner.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix)
        outerTexture.draw(mMvpMatrix, projMatrix)
        middleTexture.draw(mMvpMatrix, projMatrix)
        innerTexture.draw(mMvpMatrix, projMatrix)
    }

    override fun onPreDraw(viewMatrix: FloatArray?, projMatrix: FloatArray?) {
        outerTexture.onPreDraw(viewMatrix, projMatrix)
        middleTexture.onPreDraw(viewMatrix, projMatrix)
        innerTexture.onPreDraw(viewMatrix, projMatrix)
    }

    override fun setAlpha(alpha: Float) {
        synchronized(this) {
            mAlpha = alpha
        }
        outerTexture.setAlpha(alpha)
        middleTexture.setAlpha(mAlpha)
        innerTexture.setAlpha(mAlpha)
    }


    override fun unloadTexture() {
    }

    override fun updateDrawableState() {
        // Released: grow the middle ring back open; pressed: shrink it closed
        val isOpenAnimation = !isPressed
        // The animation starts from the ring's current scale, so a press or release that
        // interrupts a running animation continues from where the ring is.
        val prevScale = middleTexture.preScale.x
        val finalScale: Float
        val delta: Float
        val speed: Float
        if (isOpenAnimation) {
            finalScale = 0.8611111f
            delta = 0.8611111f - prevScale
            speed = 0.25f
        } else {
            finalScale = 0.6111111f
            delta = 0.6111111f - prevScale
            speed = -0.25f
        }
        // Duration is proportional to the distance left. A full close from 0.8611 to 0.6111 gives
        // delta -0.25 and speed -0.25, so 100. Releasing when the ring is at 0.7361 gives 0.125 /
        // 0.25 * 100 = 50.
        val time = ((delta / speed) * 100).toLong()
        val scaleAnimation = GeneralAnimation(object : GeneralAnimation.GeneralAnimationCallback(){
            override fun applyValue(animation: Animation<*>, value: Float) {
                middleTexture.setScale(Texture.Scales.PRE_SCALE, Vector3F(value, value, 1f))
            }

            override fun onAnimationEnd(animation: Animation<*>) {
                // Only a closing animation hides the ring at the end, so it stays invisible while
                // the button is held down.
                if (!isOpenAnimation) {
                    middleTexture.setVisibility(false)
                }
            }

            override fun onAnimationStart(animation: Animation<*>?) {
                if (isOpenAnimation) {
                    middleTexture.setVisibility(true)
                }
            }
        }, time, prevScale, finalScale, Animation.RepeatMode.RESTART, 0)
        scaleAnimation.startAnimation(middleTexture, mDisplayOrientation)
        animationTracker.addAnimation(scaleAnimation, middleScaleAnimation)
    }
}
