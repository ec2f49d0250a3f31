/*
 * Backs a SharedMediaFile with a MediaStore row that is inserted as pending on first write access
 * and published by finish. Each write getter and getProcessingMediaUri calls
 * ensureMediaItemIsCreatedAndOpened, which inserts the row once, keeps its Uri in mediaItemUri and
 * caches one read-write descriptor. finish closes that descriptor, clears IS_PENDING, notifies
 * observers and broadcasts new-picture or new-video intents; reads are allowed only after that.
 * delete closes the descriptor, removes the row and reports every failure through a single
 * exception.
 */
package com.motorola.camera.storage.backend

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.motorola.camera.CameraApp
import com.motorola.camera.storage.MediaFile
import com.motorola.camera.storage.MediaFilePath
import com.motorola.camera.storage.MediaStoreClient
import com.motorola.camera.storage.MediaType
import com.motorola.camera.storage.SharedMediaFile
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException

class MediaStoreMediaFile(override var mediaFilePath: MediaFilePath) : SharedMediaFile {
    var mediaItemUri: Uri? = null
    override var isFinished = false
        internal set

    var writeParcelFileDescriptor: ParcelFileDescriptor? = null

    override fun delete() {
        // Failures are collected so that a close error does not skip deleting the row.
        val errors = ArrayList<IOException>()

        try {
            writeParcelFileDescriptor?.close()
        }
        catch (e: IOException) {
            errors.add(e)
        }
        finally {
            writeParcelFileDescriptor = null
        }

        mediaItemUri?.let { mediaItemUri ->
            try {
                val rowsDeleted = MediaStoreClient.deleteMediaItem(mediaItemUri)
                // Anything other than exactly one deleted row counts as a failure, including zero
                // when the row is already gone.
                if (rowsDeleted != 1) {
                    throw FileNotFoundException("Failed to delete (got $rowsDeleted): $mediaItemUri")
                }
            }
            catch (e: IOException) {
                errors.add(e)
            }

            // Cleared even when the delete failed, so a later write inserts a new row instead of
            // reusing this one.
            this.mediaItemUri = null
            notifyChange(mediaItemUri)
        }

        // Reset so the same object can be written again after delete.
        isFinished = false

        // Example: if both close and delete fail, the close IOException is thrown and carries the
        // delete error as a suppressed exception.
        errors.firstOrNull()?.let { firstError ->
            for (i in 1 until errors.size) {
                firstError.addSuppressed(errors[i])
            }

            throw firstError
        }
    }

    @SuppressLint("Recycle")
    fun ensureMediaItemIsCreatedAndOpened() {
        // An open descriptor implies the row already exists, so no other check is needed.
        if (writeParcelFileDescriptor != null) {
            // already opened
            return
        }

        var mediaItemUri = this.mediaItemUri
        // A row that already exists with its descriptor closed is reopened rather than inserted
        // again.
        if (mediaItemUri == null) {
            val fileName = mediaFilePath.fileName

            // find the media type
            val mediaType = MediaType.values().firstOrNull {
                // The first MediaType whose extension ends the name wins, compared
                // case-insensitively; a name that matches none is rejected before any row is
                // created.
                fileName.endsWith(it.extension, ignoreCase = true)
            } ?: throw IllegalArgumentException("failed to get media type: $fileName")

            val contentValues = ContentValues()

            // A pending row stays hidden from other apps until finish sets this back to 0.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

            // The expiry is set only on API level Q, and finish nulls it on the same level so a
            // published item does not expire.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // expires one week (in seconds) from now
                contentValues.put(
                    MediaStore.MediaColumns.DATE_EXPIRES,
                    (System.currentTimeMillis() / 1000) + 604800L
                )
            }

            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaType.mimeType)
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaFilePath.relativePath)
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaFilePath.fileName)

            val date = System.currentTimeMillis()
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, date)
            contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, date)

            val mediaStoreVolumeName = mediaFilePath.mediaVolume.mediaStoreVolumeName
            // Only VIDEO_MP4 goes to the video collection; every other type is inserted as an
            // image.
            val mediaStoreUri = when (mediaType) {
                MediaType.VIDEO_MP4 ->
                    MediaStore.Video.Media.getContentUri(mediaStoreVolumeName)
                else ->
                    MediaStore.Images.Media.getContentUri(mediaStoreVolumeName)
            }

            // When insert returns null, mediaItemUri stays null, so the next call tries the insert
            // again.
            mediaItemUri = MediaStoreClient.insert(mediaStoreUri, contentValues)
                ?: throw FileNotFoundException("Failed to insert to: $mediaStoreUri")

            // Stored before opening, so if the open below fails the row is kept and a later call
            // reopens it instead of inserting a duplicate.
            this.mediaItemUri = mediaItemUri
            notifyChange(mediaItemUri)
        }

        // either it returns a fd or throws/returns fatal exception.
        writeParcelFileDescriptor = MediaStoreClient.openMediaItem(mediaItemUri, "rw")
            ?: throw FileNotFoundException("Failed to open: $mediaItemUri")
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

        val fileName = mediaFilePath.fileName

        // find the media type
        val mediaType = MediaType.values().firstOrNull {
            fileName.endsWith(it.extension, ignoreCase = true)
        } ?: throw IllegalArgumentException("failed to get media type: $fileName")

        // Throws IllegalStateException if no row was ever created, for example when finish runs
        // before any write.
        val mediaStoreUri = this.mediaStoreUri
        val contentValues = ContentValues()

        // The MIME type and display name are written again here, so a name set through setFileName
        // after insertion is applied to the row.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES)
        }

        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaType.mimeType)
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaFilePath.fileName)

        val rowsUpdated = MediaStoreClient.updateMediaItem(mediaStoreUri, contentValues)
        // If this throws, the descriptor is already closed and isFinished is still false; a retry
        // closes nothing and goes straight to the update.
        if (rowsUpdated != 1) {
            throw IOException("Failed to update (got $rowsUpdated): $mediaStoreUri")
        }

        notifyChange(mediaStoreUri)

        // Videos send one broadcast; every other type sends two picture broadcasts carrying the
        // same Uri.
        val intents = when (mediaType) {
            MediaType.VIDEO_MP4 -> arrayOf(
                Intent("android.hardware.action.NEW_VIDEO", mediaStoreUri)
            )
            else -> arrayOf(
                Intent("android.hardware.action.NEW_PICTURE", mediaStoreUri),
                Intent("com.android.camera.NEW_PICTURE", mediaStoreUri)
            )
        }

        val app = CameraApp.getInstance()

        for (intent in intents) {
            app.sendBroadcast(intent)
        }

        // Set last, so an exception in any earlier step leaves the file unfinished and finish can
        // be called again.
        isFinished = true
    }

    override val fileUri: Uri get() {
        // Both Uri getters throw until a row exists, which takes a write getter,
        // getProcessingMediaUri or an already set mediaItemUri.
        return mediaItemUri ?: throw IllegalStateException("mediaItemUri is null")
    }

    override val mediaStoreUri: Uri get() {
        return mediaItemUri ?: throw IllegalStateException("mediaItemUri is null")
    }

    override fun getProcessingMediaUri(): Uri {
        if (isFinished) {
            throw IllegalStateException("isFinished is true")
        }

        // Opening the write descriptor here too means the returned Uri names a row that is also
        // open for writing.
        ensureMediaItemIsCreatedAndOpened()

        return mediaStoreUri
    }

    override val writeFd: Int get() {
        if (isFinished) {
            throw IllegalStateException("isFinished is true")
        }

        ensureMediaItemIsCreatedAndOpened()

        val pfd = writeParcelFileDescriptor
            ?: throw IllegalStateException("writeParcelFileDescriptor is null")

        return pfd.fd
    }

    override val writeFileDescriptor: FileDescriptor get() {
        if (isFinished) {
            throw IllegalStateException("isFinished is true")
        }

        ensureMediaItemIsCreatedAndOpened()

        val pfd = writeParcelFileDescriptor
            ?: throw IllegalStateException("writeParcelFileDescriptor is null")

        return pfd.fileDescriptor
    }

    fun notifyChange(mediaStoreUri: Uri) {
        // A null observer means no registered observer is excluded from the notification.
        CameraApp.getInstance().contentResolver.notifyChange(mediaStoreUri, null)
    }

    // either it returns a fd or throws/returns fatal exception.
    @SuppressLint("Recycle")
    override fun openReadParcelFileDescriptor(): ParcelFileDescriptor {
        if (!isFinished) {
            throw IllegalStateException("isFinished is false")
        }

        val mediaStoreUri = this.mediaStoreUri
        // Each call opens a fresh read-only descriptor that is not cached; the caller must close
        // it.
        return MediaStoreClient.openMediaItem(mediaStoreUri, "r")
            ?: throw FileNotFoundException("Failed to open: $mediaStoreUri")
    }

    override fun setFileName(fileName: String) {
        // Only the in-memory path changes here; the row's display name is rewritten by finish.
        this.mediaFilePath = this.mediaFilePath.withFileName(fileName)
    }

    override fun toMemento(): MediaFile.Memento {
        // The path is saved along with the Uri because mediaItemUri may still be null when the
        // memento is taken.
        return MediaFile.Memento(2, isFinished,
                mediaItemUri, mediaFilePath)
    }

    override fun toString(): String {
        return "MediaStoreMediaFile(" +
                "mediaFilePath=$mediaFilePath, " +
                "mediaItemUri=$mediaItemUri, " +
                "isFinished=$isFinished, " +
                "writeParcelFileDescriptor=$writeParcelFileDescriptor)"
    }

    /**
     * Returns itself, because this class implements SharedMediaFile directly.
     */
    override fun asSharedMediaFile(): SharedMediaFile = this

    companion object
}
