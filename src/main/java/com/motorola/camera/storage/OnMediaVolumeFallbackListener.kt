package com.motorola.camera.storage

/** A listener for when the media volume falls back. */
interface OnMediaVolumeFallbackListener {
    /** Called when the media volume falls back. */
    fun onMediaVolumeFallback()
}
