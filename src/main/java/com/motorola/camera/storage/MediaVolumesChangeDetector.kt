/*
 * Turns a bare "volumes changed" signal into one event per added or removed volume, by diffing
 * against the set seen on the previous call.
 */
package com.motorola.camera.storage

abstract class MediaVolumesChangeDetector {
    /**
     * Starts empty, so the first change call reports every current volume as added.
     */
    private var pastMediaVolumes = setOf<MediaVolume>()

    protected val onMediaVolumesChangedListener = object : OnMediaVolumesChangedListener {
        override fun onMediaVolumesChanged() {
            // Compute removed and added volumes
            val currentMediaVolumes = MediaVolumesHolder.getMediaVolumes()
            (pastMediaVolumes - currentMediaVolumes).forEach { removedMediaVolume ->
                sendStorageChangedEvent(removedMediaVolume, false)
            }
            (currentMediaVolumes - pastMediaVolumes).forEach { addedMediaVolume ->
                sendStorageChangedEvent(addedMediaVolume, true)
            }
            // Saved only after both loops, so the next diff compares against this call's set.
            // Removals are always sent before additions.
            pastMediaVolumes = currentMediaVolumes
        }
    }

    protected abstract fun sendStorageChangedEvent(mediaVolume: MediaVolume, isAdded: Boolean)
}
