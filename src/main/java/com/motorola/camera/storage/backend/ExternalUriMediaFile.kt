/*
 * Wraps a content Uri supplied from outside as a MediaFile that is written through one lazily
 * opened read-write descriptor and read back only after finish. The two write getters share a
 * cached ParcelFileDescriptor, which openFileDescriptor opens on first use. finish closes it and
 * sets isFinished, after which only openReadParcelFileDescriptor is allowed. delete only closes
 * the descriptor and resets the flag; it never removes the content behind the Uri.
 */
package com.motorola.camera.storage.backend

import android.annotation.SuppressLint
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.motorola.camera.CameraApp
import com.motorola.camera.storage.MediaFile
import com.motorola.camera.storage.SharedMediaFile
import java.io.FileDescriptor
import java.io.FileNotFoundException

class ExternalUriMediaFile(val externalUri: Uri) : MediaFile {
    override var isFinished = false
        internal set

    private var writeParcelFileDescriptor: ParcelFileDescriptor? = null

    override fun asSharedMediaFile(): SharedMediaFile? = this as? SharedMediaFile

    override fun delete() {
        try {
            try {
                writeParcelFileDescriptor?.close()
            }
            finally {
                // Cleared in finally so a failing close still drops the handle, and the next write
                // getter opens a fresh one.
                writeParcelFileDescriptor = null
            }
        }
        finally {
            // Reset even when close throws, so the object can be written again after delete.
            isFinished = false
        }
    }

    override fun finish() {
        if (isFinished) {
            return
        }

        try {
            writeParcelFileDescriptor?.close()
        }
        finally {
            writeParcelFileDescriptor = null
        }

        // Reached only if close did not throw; otherwise the flag stays false and finish can be
        // retried.
        isFinished = true
    }

    override val fileUri: Uri get() {
        return externalUri
    }

    override val writeFd: Int get() {
        if (isFinished) {
            throw IllegalStateException("isFinished is true")
        }

        // Both write getters reuse this cached descriptor, so writeFd and writeFileDescriptor
        // refer to the same open file.
        val pfd = writeParcelFileDescriptor ?: openFileDescriptor("rw").also {
            writeParcelFileDescriptor = it
        }

        return pfd.fd
    }

    override val writeFileDescriptor: FileDescriptor get() {
        if (isFinished) {
            throw IllegalStateException("isFinished is true")
        }

        val pfd = writeParcelFileDescriptor ?: openFileDescriptor("rw").also {
            writeParcelFileDescriptor = it
        }

        return pfd.fileDescriptor
    }

    // either it returns a fd or throws/returns fatal exception.
    @SuppressLint("Recycle")
    fun openFileDescriptor(mode: String): ParcelFileDescriptor {
        // Any resolver failure is rethrown as FileNotFoundException with the original as its
        // cause, and a null result raises the same type, so callers handle only one error kind.
        return try {
            CameraApp.getInstance().contentResolver.openFileDescriptor(externalUri, mode)
        }
        catch (t: Throwable) {
            throw FileNotFoundException("Failed to open $externalUri").also {
                it.initCause(t)
            }
        } ?: throw FileNotFoundException("Failed to open $externalUri")
    }

    override fun openReadParcelFileDescriptor(): ParcelFileDescriptor {
        if (!isFinished) {
            throw IllegalStateException("isFinished is false")
        }

        // Each call opens a new read-only descriptor that is not cached; the caller owns and must
        // close it.
        return openFileDescriptor("r")
    }

    override fun toMemento(): MediaFile.Memento {
        // Only the finished flag and the Uri are kept; an open write descriptor is not part of the
        // memento.
        return MediaFile.Memento(1, isFinished,
                externalUri)
    }

    override fun toString(): String {
        return "ExternalUriMediaFile(" +
                "externalUri=$externalUri, " +
                "isFinished=$isFinished, " +
                "writeParcelFileDescriptor=$writeParcelFileDescriptor)"
    }
}
