/*
 * Describes a media file that is reached by a Uri, written through a file descriptor, read through
 * a ParcelFileDescriptor, finished and deleted. The companion factories choose one of two
 * backends: a MediaStore one built from a MediaFilePath, or one that wraps an external Uri.
 * toMemento and fromMemento save and restore a file across that choice.
 */
package com.motorola.camera.storage

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.annotation.Keep
import com.motorola.camera.storage.backend.ExternalUriMediaFile
import com.motorola.camera.storage.backend.MediaStoreMediaFile
import java.io.FileDescriptor
import java.io.IOException

interface MediaFile {

    val fileUri: Uri

    @get:Throws(IOException::class)
    val writeFileDescriptor: FileDescriptor

    /**
     * Raw file descriptor number for writing.
     */
    @get:Throws(IOException::class)
    val writeFd: Int

    val isFinished: Boolean

    /**
     * Finishes the media file's use for writing.
     */
    @Throws(IOException::class)
    fun finish()

    /**
     * Gives the state that fromMemento needs to rebuild this file: backend, finished and uri for
     * both backends, plus path for the media-store one.
     */
    fun toMemento(): Memento

    @Throws(IOException::class)
    fun openReadParcelFileDescriptor(): ParcelFileDescriptor

    fun asSharedMediaFile(): SharedMediaFile?

    @Throws(IOException::class)
    fun delete()

    companion object {
        @JvmStatic
        fun fromMediaFilePath(mediaFilePath: MediaFilePath): SharedMediaFile = MediaStoreMediaFile(mediaFilePath)

        @JvmStatic
        fun fromExternalUri(uri: Uri): MediaFile = ExternalUriMediaFile(uri)

        // Any required field that is null throws IllegalStateException. An unknown backend code
        // throws IllegalArgumentException; for example, Memento() with its defaults has backend
        // null, so it reaches the else branch.
        @JvmStatic
        fun fromMemento(memento: Memento): MediaFile = when (memento.backend) {
            Memento.BACKEND_EXTERNAL_URI ->
                ExternalUriMediaFile(
                    memento.uri ?: throw IllegalStateException("uri is null")
                ).apply {
                    isFinished = memento.finished
                        ?: throw IllegalStateException("finished is null")
                }
            Memento.BACKEND_MEDIA_STORE ->
                MediaStoreMediaFile(
                    memento.path ?: throw IllegalStateException("path is null")
                ).apply {
                    isFinished = memento.finished
                        ?: throw IllegalStateException("finished is null")
                    // Unlike the external backend, where the uri is the constructor argument, the
                    // media-store backend takes its uri after construction, together with
                    // finished.
                    mediaItemUri = memento.uri
                        ?: throw IllegalStateException("uri is null")
                }
            else -> throw IllegalArgumentException("backend is ${memento.backend}")
        }
    }

    /**
     * All fields default to null, so a bare Memento() is valid to build. fromMemento still rejects
     * it.
     */
    @Keep
    data class Memento(
        val backend: Int? = null,
        val finished: Boolean? = null,
        val uri: Uri? = null,
        val path: MediaFilePath? = null
    ) {
        companion object {
            /**
             * These are the only backend codes that fromMemento accepts.
             */
            const val BACKEND_EXTERNAL_URI = 1
            const val BACKEND_MEDIA_STORE = 2
        }
    }
}
