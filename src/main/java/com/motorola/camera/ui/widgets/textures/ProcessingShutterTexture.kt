/*
 * Draws a shutter as a white filled circle with a progress ring drawn after it, whose fill amount
 * is written by AnimationCallback. The constructor reserves an animation id from the tracker and
 * builds both textures. loadTexture sets their scale and rotation and gives the ring its angle and
 * radius attributes. Both draw and pre-draw pass this texture's combined matrix, or the view, to
 * the circle and then the ring.
 */
package com.motorola.camera.ui.widgets.textures

import com.motorola.camera.CameraApp
import com.motorola.camera.ui.widgets.gl.animations.Animation
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation
import com.motorola.camera.ui.widgets.gl.iAnimationTracker
import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.textures.CircleTexture
import com.motorola.camera.ui.widgets.gl.textures.CurvedProgressTexture
import com.motorola.camera.ui.widgets.gl.textures.Texture
import com.motorola.camera2.R

public class ProcessingShutterTexture(
    renderer: iRenderer,
    val animationTracker: iAnimationTracker
) : Texture(renderer) {

    val innerTexture: CircleTexture
    val ringTexture: CurvedProgressTexture
    val fillAnimation: Int

    init {
        // A unique id from the shared tracker, so this texture's fill animation can be told apart
        // from others.
        fillAnimation = animationTracker.nextUniqueId()
        innerTexture = CircleTexture(renderer, 0xffffffff.toInt(), false)
        ringTexture = CurvedProgressTexture(renderer, PRIMARY_COLOR, 0xFF3F3F3F.toInt())
    }

    public override fun loadTexture() {
        ringTexture.loadTexture()
        innerTexture.setPreScale(0.8611111f, 0.8611111f, 1f)
        // The ring is doubled in size, mirrored in y and turned 90 degrees about z before the
        // progress attributes apply.
        ringTexture.setPreScale(2f, -2f, 1f)
        ringTexture.setPreRotation(90f, 0f, 0f, 1f)
        ringTexture.setProgressAttr(
            RING_ANGLES,
            RING_RADII
        )
    }

    public override fun onDraw(view: FloatArray, proj: FloatArray) {
        multiplyMatrix(mMvpMatrix, mMMatrix, view)
        innerTexture.draw(mMvpMatrix, proj)
        ringTexture.draw(mMvpMatrix, proj)
    }

    public override fun onPreDraw(view: FloatArray, proj: FloatArray) {
        innerTexture.onPreDraw(view, proj)
        ringTexture.onPreDraw(view, proj)
    }

    public override fun unloadTexture() {
        ringTexture.unloadTexture()
    }

    private inner class AnimationCallback : GeneralAnimation.GeneralAnimationCallback() {
        override fun applyValue(anim: Animation<*>, value: Float) {
            // A cancelled animation leaves the progress unchanged. The write holds ringTexture's
            // monitor, so it only excludes code that also locks ringTexture.
            if (anim.mCanceled) {
                return
            }
            synchronized(ringTexture) {
                ringTexture.mProgress = value
            }
        }
    }

    companion object {
        /**
         * The angles span a full circle, from 0 to 360 degrees.
         */
        val RING_ANGLES = floatArrayOf(
            0F,
            360F
        )
        val RING_RADII = floatArrayOf(
            0.43055555f,
            63.7f / 130
        )
        /**
         * This is read from app resources when the companion is first initialised, so
         * CameraApp.sInstance must already be set by then.
         */
        val PRIMARY_COLOR = CameraApp.sInstance.getColor(R.color.app_theme)
    }
}
