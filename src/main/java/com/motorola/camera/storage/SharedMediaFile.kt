package com.motorola.camera.storage

import android.net.Uri

import java.io.IOException

/** Represents a shared [MediaFile]. */
interface SharedMediaFile : MediaFile {
    /** The [MediaFilePath] of the [SharedMediaFile]. */
    val mediaFilePath: MediaFilePath

    /** The [Uri] of the `MediaStore` collection entry. */
    val mediaStoreUri: Uri

    /**
     * Gets the processing media [Uri].
     *
     * @throws IOException If the processing media [Uri] couldn't be obtained.
     */
    @Throws(IOException::class) fun getProcessingMediaUri(): Uri

    /** Sets the file name of the [SharedMediaFile]. */
    fun setFileName(fileName: String)
}
