/*
 * Tracks scene detection as two slots: the scene in effect and the one waiting to take over.
 * updateScene fills the queued slot and fires SCENE_UPDATE. The applying code then reads the
 * queued scene through revertCurrentTags, applyQueuedTags or applyQueuedAction, and it must call
 * finishSceneUpdate last, since that promotes and then clears the queue.
 */
package com.motorola.camera.scenedetection

import com.motorola.camera.EventListener
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.scenedetection.scene.ActionScene
import com.motorola.camera.scenedetection.scene.Scene
import com.motorola.camera.scenedetection.scene.VendorTagScene

/**
 * Central class that keeps track of the current and queued scenes, including applying the
 * appropriate vendor tags as needed.
 */
object SceneDetectionManager {

    var currentScene: Scene? = null
        private set

    var queuedScene: Scene? = null
        private set

    fun hasVendorTagScene() = currentScene is VendorTagScene || queuedScene is VendorTagScene

    fun isActionSceneQueued() = queuedScene is ActionScene

    fun updateScene(newScene: Scene?, eventListener: EventListener) {
        // This equality check stops repeats: detecting the current scene again, or null while
        // nothing is current, neither queues nor dispatches.
        if (isCurrentScene(newScene))
            return

        queuedScene = newScene
        eventListener.dispatchEvent(Trigger(Trigger.Event.SCENE_UPDATE))
    }

    fun revertCurrentTags(fsmContext: FsmContext) {
        (currentScene as? VendorTagScene)?.apply {
            fsmContext.modeSetup?.let { revertTags(it) }
        }
    }

    fun applyQueuedTags(fsmContext: FsmContext) {
        (queuedScene as? VendorTagScene)?.apply {
            fsmContext.modeSetup?.let { applyTags(it) }
        }
    }

    fun applyQueuedAction(eventListener: EventListener) {
        (queuedScene as? ActionScene)?.apply { doAction(eventListener) }
    }

    fun finishSceneUpdate() {
        // Action scenes never become current, so the same action can be queued again the next time
        // it is detected.
        currentScene = if (queuedScene is ActionScene) null else queuedScene
        queuedScene = null
    }

    fun isCurrentScene(scene: Scene?) = scene == currentScene
}
