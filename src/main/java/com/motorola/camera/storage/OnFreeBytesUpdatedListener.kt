package com.motorola.camera.storage

/** A listener for when free bytes of a [MediaVolume] are updated. */
interface OnFreeBytesUpdatedListener {
    /** Called when free bytes of a [MediaVolume] are updated. */
    fun onFreeBytesUpdated(mediaVolume: MediaVolume)
}
