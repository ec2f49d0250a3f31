/*
 * Wraps MediaStore provider calls for opening, deleting, inserting, updating and querying behind
 * static entry points. Each entry point first checks the uri's shape, then builds a small
 * operation object and calls its execute. Each operation submits its provider call to the shared
 * executor and blocks the caller until it finishes, turning provider failures into IOException
 * subtypes through translateThrowable. execute reads those types to decide whether to try again,
 * wait for the external volume or give up. The cached provider client is acquired on first use and
 * discarded after a dead-object failure, so the next attempt acquires a fresh one.
 */
package com.motorola.camera.storage

import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.DeadObjectException
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.motorola.camera.CameraApp
import com.motorola.camera.storage.exception.AccessDeniedException
import com.motorola.camera.storage.exception.DisconnectedException
import com.motorola.camera.storage.exception.VolumeNotFoundException
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Client for MediaStore content provider operations.
 *
 * All operations run on a single background thread through one shared unstable provider client,
 * and are retried when the provider disconnects or the external volume is not yet available.
 */
internal object MediaStoreClient {

    /**
     * Allowed values for the second path segment of a media item uri; audio and file uris fail
     * requireMediaItem.
     */
    private val MEDIA_TYPES = listOf("images", "video")

    /**
     * Every doOperation submits here and waits on get(), so provider calls never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "MediaStoreClient") }

    /**
     * Cached provider client, read and written only inside tasks on executor, so all access
     * happens on that one thread.
     */
    private var client: ContentProviderClient? = null

    /**
     * Returns the cached client, or acquires one and caches it; if the resolver returns null, it
     * throws FileNotFoundException, which execute rethrows at once because it is not a retryable
     * type.
     */
    private fun acquireClientIfNeeded(): ContentProviderClient {
        return client ?: CameraApp.sInstance.contentResolver
            .acquireUnstableContentProviderClient(MediaStore.AUTHORITY)
            ?.also { client = it }
            ?: throw FileNotFoundException("Provider not found")
    }

    /**
     * Called only after a DeadObjectException, so the next acquireClientIfNeeded binds to the
     * restarted provider instead of reusing the dead binder.
     */
    private fun closeClient() {
        client?.close()
        client = null
    }

    /**
     * Maps provider failures to the exception types execute branches on; only
     * DisconnectedException and an external VolumeNotFoundException lead to another attempt.
     */
    private fun translateThrowable(throwable: Throwable): Exception {
        val message = throwable.message
        return when (throwable) {
            is DeadObjectException ->
                // Translate this to be disconnected so that we can retry the call:
                DisconnectedException("Provider disconnected", throwable)
            is IllegalArgumentException -> {
                // Matches messages such as "Volume external_primary not found", which the provider
                // throws while a volume is not mounted yet.
                if (message != null && message.startsWith("Volume ") && message.endsWith(" not found")) {
                    VolumeNotFoundException(message, throwable)
                } else {
                    // Any other IllegalArgumentException is wrapped as a plain IOException, so
                    // execute rethrows it without retrying.
                    IOException(throwable)
                }
            }
            is SecurityException ->
                AccessDeniedException(message ?: "SecurityException", throwable)

            is IOException ->
                // Caught below
                throwable

            else ->
                IOException(throwable)
        }
    }

    /** Opens a file addressed by a media item uri. */
    @JvmStatic
    @Throws(IOException::class)
    fun openMediaItem(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Rejects a non-item uri with IllegalArgumentException before any provider call is made.
        requireMediaItem(uri)
        return MediaStoreOpenFile(uri, mode).execute()
    }

    /**
     * Deletes the single item the uri addresses and returns the provider's count of removed rows.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun deleteMediaItem(uri: Uri): Int {
        requireMediaItem(uri)
        return MediaStoreDelete(uri).execute()
    }

    /**
     * Only checks scheme and authority, since inserts target a collection uri rather than an item;
     * returns the new item's uri.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun insert(uri: Uri, values: ContentValues?): Uri? {
        requireMediaStoreUri(uri)
        return MediaStoreInsert(uri, values).execute()
    }

    /**
     * Updates the single addressed item with values and returns the provider's count of changed
     * rows.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun updateMediaItem(uri: Uri, values: ContentValues?): Int {
        requireMediaItem(uri)
        return MediaStoreUpdate(uri, values).execute()
    }

    /**
     * The uri check runs outside runCatching, so a malformed uri still throws; only failures from
     * the query itself, including exhausted retries, become null.
     */
    @JvmStatic
    fun queryMediaItemOrNull(
        uri: Uri,
        projection: Array<String>?,
    ): Cursor? {
        requireMediaItem(uri)
        return runCatching { MediaStoreQuery(uri, projection, null, null, null).execute() }.getOrNull()
    }

    /**
     * Query using a Bundle of query arguments; the cancellation signal is always null here.
     */
    @JvmStatic
    fun queryOrNull(
        uri: Uri,
        projection: Array<String>?,
        queryArgs: Bundle?,
    ): Cursor? {
        requireMediaStoreUri(uri)
        return runCatching {
            MediaStoreQueryBundle(uri, projection, queryArgs, null).execute()
        }.getOrNull()
    }

    /**
     * Query using selection-string arguments; like the other query methods, a provider failure
     * returns null instead of throwing.
     */
    @JvmStatic
    fun queryOrNull(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? {
        requireMediaStoreUri(uri)
        return runCatching {
            MediaStoreQuery(uri, projection, selection, selectionArgs, sortOrder).execute()
        }.getOrNull()
    }

    fun requireMediaItem(uri: Uri) {
        requireMediaStoreUri(uri)
        val pathSegments = uri.pathSegments
        require (pathSegments.size == 4
                 && pathSegments[1] in MEDIA_TYPES
                 && pathSegments[2] == "media"
                 && pathSegments[3].toLongOrNull() != null) { "uri must be a media item" }
    }

    /**
     * Checks only scheme and authority, so any MediaStore collection or item uri passes.
     */
    fun requireMediaStoreUri(uri: Uri) {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT ) { "scheme must be content" }
        require(uri.authority == MediaStore.AUTHORITY) { "authority must be media" }
    }

    /**
     * Holds the retry loop shared by all operations; subclasses supply one provider call in
     * doOperation.
     */
    private abstract class MediaStoreOperation<T>(protected val uri: Uri) {

        abstract fun doOperation(): T

        /**
         * With retriesLeft running 3, 2, 1, 0, an operation makes at most four attempts; only
         * IOException is caught, so other exceptions leave at once.
         */
        fun execute(): T {
            var retriesLeft = 3
            while (retriesLeft >= 0) {
                try {
                    return doOperation()
                } catch (e: IOException) {
                    // On the fourth failure, the last exception is rethrown whatever its type.
                    if (retriesLeft == 0) {
                        throw e
                    }
                    // A DisconnectedException falls through and retries immediately, because the
                    // client was already closed on the executor thread.
                    if (e !is DisconnectedException) {
                        // A missing volume is worth waiting for only on the external volumes; a
                        // missing volume with any other name is rethrown.
                        if (e is VolumeNotFoundException && MediaStore.getVolumeName(uri)
                                .let {
                                    it == MediaStore.VOLUME_EXTERNAL ||
                                            it == MediaStore.VOLUME_EXTERNAL_PRIMARY
                                }
                        ) {
                            // Up to three waits of 250 ms each, so at most 750 ms is spent waiting
                            // for the volume.
                            Thread.sleep(250)
                        } else {
                            throw e
                        }
                    }
                }
                retriesLeft -= 1
            }
            // Reached only if the loop ends without returning or throwing.
            error("execute error")
        }
    }

    /**
     * Returns the provider's file descriptor; the caller owns it and must close it.
     */
    private class MediaStoreOpenFile(
        uri: Uri,
        private val mode: String
    ) : MediaStoreOperation<ParcelFileDescriptor?>(uri) {
        override fun doOperation(): ParcelFileDescriptor? {
            try {
                return executor.submit(Callable<ParcelFileDescriptor?> {
                    try {
                        return@Callable acquireClientIfNeeded().openFile(uri, mode)
                    } catch (t: Throwable) {
                        // Only a dead binder invalidates the cached client; other failures keep it
                        // for the next call.
                        if (t is DeadObjectException) {
                            closeClient()
                        }
                        throw translateThrowable(t)
                    }
                }).get()
            } catch (e: ExecutionException) {
                // Unwraps the executor's wrapper so execute sees the translated IOException and
                // can apply its retry rules.
                throw e.cause ?: error("cause is null")
            }
        }

        override fun toString(): String {
            return "MediaStoreOpenFile(uri=$uri, mode=$mode)"
        }
    }

    /**
     * Removes rows matched by the uri alone, because selection and selectionArgs are always null.
     */
    private class MediaStoreDelete(uri: Uri) : MediaStoreOperation<Int>(uri) {

        /**
         * Kept as fields so toString can report them.
         */
        private val selection: String? = null
        private val selectionArgs: Array<String>? = null

        override fun doOperation(): Int {
            try {
                return executor.submit(Callable {
                    try {
                        return@Callable acquireClientIfNeeded().delete(uri, selection, selectionArgs)
                    } catch (t: Throwable) {
                        if (t is DeadObjectException) {
                            closeClient()
                        }
                        throw translateThrowable(t)
                    }
                }).get()
            } catch (e: ExecutionException) {
                throw e.cause ?: error("cause is null")
            }
        }

        override fun toString(): String {
            return "MediaStoreDelete(uri=$uri, selection={$selection}, selectionArgs=${selectionArgs?.contentToString()})"
        }
    }

    /**
     * Returns the new row's uri from the provider, which may be null.
     */
    private class MediaStoreInsert(
        uri: Uri,
        private val values: ContentValues?
    ) : MediaStoreOperation<Uri?>(uri) {

        override fun doOperation(): Uri? {
            try {
                return executor.submit(Callable<Uri?> {
                    try {
                        return@Callable acquireClientIfNeeded().insert(uri, values)
                    } catch (t: Throwable) {
                        if (t is DeadObjectException) {
                            closeClient()
                        }
                        throw translateThrowable(t)
                    }
                }).get()
            } catch (e: ExecutionException) {
                throw e.cause ?: error("cause is null")
            }
        }

        override fun toString(): String {
            return "MediaStoreInsert(uri=$uri, values=$values)"
        }
    }

    /**
     * Changes rows matched by the uri alone; selection and arguments are always null.
     */
    private class MediaStoreUpdate(
        uri: Uri,
        private val values: ContentValues?
    ) : MediaStoreOperation<Int>(uri) {

        private val selection: String? = null
        private val selectionArgs: Array<String>? = null

        override fun doOperation(): Int {
            try {
                return executor.submit(Callable {
                    try {
                        return@Callable acquireClientIfNeeded().update(uri, values, selection, selectionArgs)
                    } catch (t: Throwable) {
                        if (t is DeadObjectException) {
                            closeClient()
                        }
                        throw translateThrowable(t)
                    }
                }).get()
            } catch (e: ExecutionException) {
                throw e.cause ?: error("cause is null")
            }
        }

        override fun toString(): String {
            return "MediaStoreUpdate(uri=$uri, values=$values, selection={$selection}, selectionArgs=${selectionArgs?.contentToString()})"
        }
    }

    /**
     * The Bundle carries the selection, sort and paging arguments; it is passed to the provider as
     * given.
     */
    private class MediaStoreQueryBundle(
        uri: Uri,
        private val projection: Array<String>?,
        private val queryArgs: Bundle?,
        private val cancellationSignal: CancellationSignal?
    ) : MediaStoreOperation<Cursor?>(uri) {

        override fun doOperation(): Cursor? {
            try {
                return executor.submit(Callable<Cursor?> {
                    try {
                        return@Callable acquireClientIfNeeded().query(uri, projection, queryArgs, cancellationSignal)
                    } catch (t: Throwable) {
                        if (t is DeadObjectException) {
                            closeClient()
                        }
                        throw translateThrowable(t)
                    }
                }).get()
            } catch (e: ExecutionException) {
                throw e.cause ?: error("cause is null")
            }
        }

        override fun toString(): String {
            return "MediaStoreQueryBundle(uri=$uri, projection=${projection?.contentToString()}, queryArgs=$queryArgs, cancellationSignal=$cancellationSignal)"
        }
    }

    /**
     * The returned cursor comes straight from the provider and must be closed by the caller.
     */
    private class MediaStoreQuery(
        uri: Uri,
        private val projection: Array<String>?,
        private val selection: String?,
        private val selectionArgs: Array<String>?,
        private val sortOrder: String?
    ) : MediaStoreOperation<Cursor?>(uri) {

        override fun doOperation(): Cursor? {
            try {
                return executor.submit(Callable<Cursor?> {
                    try {
                        // Runs on the executor thread like every other provider call, so it uses
                        // the same cached client.
                        return@Callable acquireClientIfNeeded().query(uri, projection, selection, selectionArgs, sortOrder)
                    } catch (t: Throwable) {
                        if (t is DeadObjectException) {
                            closeClient()
                        }
                        throw translateThrowable(t)
                    }
                }).get()
            } catch (e: ExecutionException) {
                throw e.cause ?: error("cause is null")
            }
        }

        override fun toString(): String {
            return "MediaStoreQuery(uri=$uri, projection=${projection?.contentToString()}, selection={$selection}, selectionArgs=${selectionArgs?.contentToString()}, sortOrder={$sortOrder})"
        }
    }
}
