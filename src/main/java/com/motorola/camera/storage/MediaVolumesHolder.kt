package com.motorola.camera.storage

import android.app.usage.StorageStatsManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.StatFs
import android.os.UserManager
import android.os.storage.StorageManager
import android.util.ArrayMap
import android.util.ArraySet

import com.motorola.camera.CameraApp
import com.motorola.camera.shared.MotSysTrace

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.UUID

/** A class that tracks and holds media volumes on the device. */
object MediaVolumesHolder {
    /** The set of clients using [MediaVolumesHolder]. */
    private val clients = ArraySet<String>()

    /** @see getMediaVolumes */
    @Volatile
    private var mediaVolumes: Set<MediaVolume> = Collections.unmodifiableSet(Collections.emptySet<MediaVolume>())

    /** A map of [MediaVolume] to its free bytes, used by [getFreeBytes]. */
    private val freeBytesMap =
        java.util.Collections.synchronizedMap(ArrayMap<MediaVolume, Long>())

    /** The set of listeners for when [mediaVolumes] changes. */
    private val mediaVolumesChangedListeners = ArraySet<OnMediaVolumesChangedListener>()

    /** The set of listeners for when free bytes are updated. */
    private val freeBytesUpdatedListeners = ArraySet<OnFreeBytesUpdatedListener>()

    /** The [CameraApp] instance. */
    private val context: Context
        get() = CameraApp.getInstance()

    /** An internal worker thread for doing work for [MediaVolumesHolder]. */
    private val workerThread = HandlerThread("MediaVolumesHolder").apply { start() }

    /** Used to dispatch work on [workerThread]. */
    private val workerHandler = Handler(workerThread.looper)

    /**
     * BroadcastReceiver for receiving general media-related broadcasts. This provides the ability to
     * trigger the [refreshMediaVolumes] method.
     */
    private val mediaBroadcastReceiver =
        object : BroadcastReceiver() {
            /** Plays nice when [onReceive] is called multiple times in succession. */
            private val refreshMediaVolumesRunnable = Runnable { refreshMediaVolumes() }

            override fun onReceive(context: Context, intent: Intent) {
                // Removing the pending refresh before posting a new one means a burst of media
                // broadcasts causes only one refresh, run 250 ms after the last broadcast.
                workerHandler.removeCallbacks(refreshMediaVolumesRunnable)
                workerHandler.postDelayed(refreshMediaVolumesRunnable, 250)
            }
        }

    /** `true` if free bytes are updated, `false` otherwise. */
    @Volatile var isFreeBytesUpdated = false
        private set

    /** Registers a client that uses [MediaVolumesHolder]. */
    @JvmStatic
    @Suppress("DEPRECATION", "NewApi")
    fun registerClient(token: String) {
        // Emptiness is checked before adding, so the receiver is registered only when the first
        // client arrives. A duplicate token makes add return false, so the receiver is not
        // registered twice.
        val clientsEmpty = clients.isEmpty()
        val clientsAdded = clients.add(token)
        if (clientsEmpty && clientsAdded) {
            val intentFilter =
                IntentFilter().apply {
                    addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    addAction(Intent.ACTION_MEDIA_CHECKING)
                    addAction(Intent.ACTION_MEDIA_EJECT)
                    addAction(Intent.ACTION_MEDIA_MOUNTED)
                    addAction(Intent.ACTION_MEDIA_NOFS)
                    addAction(Intent.ACTION_MEDIA_REMOVED)
                    addAction(Intent.ACTION_MEDIA_SHARED)
                    addAction(Intent.ACTION_MEDIA_UNMOUNTABLE)
                    addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                    // Media broadcasts carry a file: data URI, so the filter matches none of these
                    // actions without this scheme.
                    addDataScheme(ContentResolver.SCHEME_FILE)
                }
            context.registerReceiver(mediaBroadcastReceiver, intentFilter)
            workerHandler.post { refreshMediaVolumes() }
        }
    }

    /** Unregisters a client that uses [MediaVolumesHolder]. */
    @JvmStatic
    fun unregisterClient(token: String) {
        val clientsNotEmpty = clients.isNotEmpty()
        clients.remove(token)
        // The receiver is unregistered only when the last client leaves. If the set was already
        // empty, nothing is unregistered, because unregisterReceiver throws for a receiver that is
        // not registered.
        if (clientsNotEmpty && clients.isEmpty()) {
            context.unregisterReceiver(mediaBroadcastReceiver)
            workerHandler.post { mediaVolumes = Collections.emptySet() }
        }
    }

    /** Adds a [OnMediaVolumesChangedListener] to be notified when [mediaVolumes] changes. */
    @JvmStatic
    fun addMediaVolumesChangedListener(listener: OnMediaVolumesChangedListener) {
        // The listener sets are plain ArraySets. Posting every add, remove and iteration to the
        // worker thread keeps them touched by that thread only.
        workerHandler.post {
            mediaVolumesChangedListeners.add(listener)
        }
    }

    /** Removes a [OnMediaVolumesChangedListener] from [addMediaVolumesChangedListener]. */
    @JvmStatic
    fun removeMediaVolumesChangedListener(listener: OnMediaVolumesChangedListener) {
        workerHandler.post {
            mediaVolumesChangedListeners.remove(listener)
        }
    }

    /** Adds a [OnFreeBytesUpdatedListener] to be notified when free bytes are updated. */
    @JvmStatic
    fun addFreeBytesUpdatedListener(listener: OnFreeBytesUpdatedListener) {
        workerHandler.post {
            freeBytesUpdatedListeners.add(listener)
        }
    }

    /** Removes a [OnFreeBytesUpdatedListener] from [addFreeBytesUpdatedListener]. */
    @JvmStatic
    fun removeFreeBytesUpdatedListener(listener: OnFreeBytesUpdatedListener) {
        workerHandler.post {
            freeBytesUpdatedListeners.remove(listener)
        }
    }

    /** Gets the current set of mounted [MediaVolume]s. */
    @JvmStatic
    fun getMediaVolumes(): Set<MediaVolume> = mediaVolumes

    /** Gets the free bytes for a [mediaVolume]. */
    @JvmStatic
    fun getFreeBytes(mediaVolume: MediaVolume?): Long =
        mediaVolume?.let { freeBytesMap.getOrDefault(it, 0) } ?: 0L

    /** Runs [action] on [workerHandler]. Returns the result of [Handler.post]. */
    @JvmStatic
    fun runOnWorkerThread(action: Runnable): Boolean = workerHandler.post(action)

    /** Rebuilds `MediaStore`'s bucket_id for a media item. */
    @JvmStatic
    fun getMediaStoreBucketId(mediaVolume: MediaVolume, relativePath: String): String {
        val file =
            File(
                if (mediaVolume.isPrimary) {
                    Environment.getExternalStorageDirectory()
                } else {
                    File("/storage", mediaVolume.storageVolumeUuid)
                },
                relativePath,
            )
        // The result matches MediaStore's bucket_id only if lowercasing uses the same locale. On
        // API 29 that is the default locale, elsewhere Locale.ROOT. For example,
        // "/storage/emulated/0/DCIM/Camera" is lowercased, then its String.hashCode is returned as
        // decimal text, which may be negative.
        val locale = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) Locale.getDefault() else Locale.ROOT
        return file.path.lowercase(locale).hashCode().toString()
    }

    /** The root directory of this [MediaVolume]. */
    @Suppress("DEPRECATION")
    fun MediaVolume.getPathFile(): File =
        if (isPrimary) {
            Environment.getExternalStorageDirectory()
        } else {
            File("/storage", storageVolumeUuid)
        }

    /** Refreshes [mediaVolumes]. */
    @Suppress("NewApi", "DEPRECATION")
    private fun refreshMediaVolumes() {
        val userManager = context.getSystemService(UserManager::class.java)
        val isSystemUser = userManager!!.isSystemUser
        val storageManager = context.getSystemService(StorageManager::class.java)
        val newMediaVolumes = ArraySet<MediaVolume>()
        for (storageVolume in storageManager!!.storageVolumes) {
            // Non-system users track only the primary volume.
            if (isSystemUser || storageVolume.isPrimary) {
                val mediaVolume =
                    if (storageVolume.state == Environment.MEDIA_MOUNTED) {
                        val storageVolumeUuid =
                            storageVolume.uuid
                                ?: StorageManager.UUID_DEFAULT.toString()
                        val mediaStoreVolumeName: String? =
                            when {
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                                    storageVolume.mediaStoreVolumeName
                                // Before API 30 the MediaStore name is derived here. A null name
                                // drops the volume entirely.
                                storageVolume.isPrimary -> "external_primary"
                                else -> storageVolume.uuid?.lowercase(Locale.US)
                            }
                        mediaStoreVolumeName?.let {
                            MediaVolume(storageVolume.isPrimary, storageVolumeUuid, it)
                        }
                    } else {
                        null
                    }
                mediaVolume?.let {
                    newMediaVolumes.add(it)
                    // refreshMediaVolumes runs on the worker thread, so this task runs after the
                    // refresh finishes and mediaVolumes has been replaced.
                    workerHandler.post { updateFreeBytes(it) }
                }
            }
        }
        // This is set equality, so an unchanged set leaves cached free bytes and the flag alone
        // and notifies no one.
        if (newMediaVolumes != mediaVolumes) {
            // The flag is cleared until the free-bytes tasks posted above run after this refresh.
            isFreeBytesUpdated = false
            // Only removed volumes lose their cached bytes. Volumes that stay keep their old value
            // until their update task runs.
            for (mediaVolume in mediaVolumes - newMediaVolumes) {
                freeBytesMap.remove(mediaVolume)
            }
            mediaVolumes = Collections.unmodifiableSet(newMediaVolumes)
            workerHandler.post {
                mediaVolumesChangedListeners.forEach {
                    MotSysTrace.begin("$it.onMediaVolumesChanged")
                    it.onMediaVolumesChanged()
                }
            }
        }
    }

    /** Updates the free bytes of every [MediaVolume] in [mediaVolumes]. */
    @JvmStatic
    fun updateFreeBytes() {
        workerHandler.post {
            for (mediaVolume in mediaVolumes) {
                updateFreeBytes(mediaVolume)
            }
        }
    }

    /** Updates the free bytes of a specific [mediaVolume]. */
    private fun updateFreeBytes(mediaVolume: MediaVolume) {
        val uuid =
            try {
                // A uuid that is not in UUID form throws here and falls through to StatFs.
                UUID.fromString(mediaVolume.storageVolumeUuid)
            } catch (_: IllegalArgumentException) {
                null
            }
        val statsFreeBytes =
            uuid?.let {
                try {
                    context.getSystemService(StorageStatsManager::class.java)!!.getFreeBytes(it)
                } catch (_: IOException) {
                    null
                }
            }
        val freeBytes =
            when {
                // A zero or null result from StorageStatsManager is treated as unknown, and the
                // volume's root path is measured with StatFs instead.
                statsFreeBytes != 0L && statsFreeBytes != null -> statsFreeBytes
                else ->
                    try {
                        val statFs = StatFs(mediaVolume.getPathFile().path)
                        statFs.availableBytes
                    } catch (_: IllegalArgumentException) {
                        // If StatFs fails, 0 is stored, which is the same value getFreeBytes
                        // returns for an unknown volume.
                        0L
                    }
            }
        freeBytesMap[mediaVolume] = freeBytes
        workerHandler.post {
            freeBytesUpdatedListeners.forEach {
                MotSysTrace.begin("$it.onFreeBytesUpdated($mediaVolume)")
                it.onFreeBytesUpdated(mediaVolume)
            }
        }
        // This is set after the map write, so a reader that sees true also finds this volume's
        // bytes.
        isFreeBytesUpdated = true
    }
}
