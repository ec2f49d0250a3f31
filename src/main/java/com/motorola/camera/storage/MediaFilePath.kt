package com.motorola.camera.storage

import androidx.annotation.Keep

@Keep
data class MediaFilePath(
    val mediaVolume: MediaVolume,
    /**
     * The file path is divided into two parts: the volume, and the relative path within that
     * volume.
     */
    val relativePath: String,
    val fileName: String
) {
    /**
     * Returns a new path; this one is not changed.
     */
    fun withFileName(newFileName: String): MediaFilePath {
        return MediaFilePath(mediaVolume, relativePath, newFileName)
    }

    /**
     * Keeps relative path and file name; only the volume differs.
     */
    fun withMediaVolume(newMediaVolume: MediaVolume): MediaFilePath {
        return MediaFilePath(newMediaVolume, relativePath, fileName)
    }
}
