/*
 * Tracks running animations by id and switches the renderer's mode for one component. Adding an
 * animation requests continuous rendering. Each frame, animationUpdate advances the animations and
 * drops those that report they are done, and once none remain it falls back to render-when-dirty.
 */
package com.motorola.camera.ui.widgets.gl

import com.motorola.camera.ui.widgets.gl.animations.Animation

import java.util.concurrent.ConcurrentHashMap

class ContinuouslyRenderingAnimationTracker(val renderer: iRenderer, val component: iGlComponent?) :
        iAnimationTracker() {

    /**
     * A concurrent map, so animations can be added or cancelled while a frame is iterating over
     * it.
     */
    val animationMap = ConcurrentHashMap<Int, Animation<*>>()

    override fun addAnimation(animation: Animation<*>, animationId: Int) {
        // An existing animation with the same id is replaced.
        animationMap.put(animationId, animation)
        renderer.requestRenderContinuously(component)
    }

    /**
     * Advances all active animations, dropping finished ones.
     * Returns true if any animation was active.
     */
    fun animationUpdate(viewMatrix: FloatArray): Boolean {
        if (animationMap.isEmpty()) return false

        val iter = animationMap.values.iterator()
        while (iter.hasNext()) {
            // A false result means the animation is finished; the iterator's remove is supported
            // by ConcurrentHashMap.
            if (!iter.next().animationUpdate(viewMatrix))
                iter.remove()
        }
        if (animationMap.isEmpty()) {
            renderer.requestRenderWhenDirty(component)
            // This re-check covers an addAnimation that arrives between the emptiness test and the
            // dirty request, so the new animation still gets continuous rendering.
            if (!animationMap.isEmpty()) renderer.requestRenderContinuously(component)
        }
        //Return that we had an animation active
        return true
    }

    override fun cancelAnimation(animationId: Int) {
        // This only signals the animation; the entry is not removed here.
        animationMap[animationId]?.cancelAnimation()
    }

    override fun hasAnimation(animationId: Int): Boolean {
        return animationMap.containsKey(animationId)
    }
}
