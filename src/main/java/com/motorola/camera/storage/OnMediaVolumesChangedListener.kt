package com.motorola.camera.storage

/** A listener for when [MediaVolume]s change. */
interface OnMediaVolumesChangedListener {
    /** Called when [MediaVolume]s change. */
    fun onMediaVolumesChanged()
}
