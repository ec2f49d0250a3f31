/*
 * Chooses the volume that camera captures are written to and supplies write targets and free-space
 * checks for it. A storage setting of 1 selects the primary volume, and any other value selects
 * the secondary volume when one is listed. When no secondary volume is listed, or when a write or
 * space check on it fails, the code calls setCurrentStorage(1) to move to primary and show a
 * toast. Temporary files live in the app files directory and are copied into a MediaFile in one
 * channel transfer. Any failed write deletes the partial media file.
 */
@file:JvmName("StorageUtils")

package com.motorola.camera.storage

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import com.motorola.camera.CameraApp
import com.motorola.camera.CameraData
import com.motorola.camera.Notifier
import com.motorola.camera.ShotType
import com.motorola.camera.VideoHelper
import com.motorola.camera.fsm.camera.record.CaptureRecord
import com.motorola.camera.saving.FileName
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.storage.backend.MediaStoreMediaFile
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask
import com.motorola.camera2.R

import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

import kotlin.math.max
import kotlin.math.min

@JvmField
var deleteAllTemporaryFilesCalled:Boolean = false

/**
 * Returns true only when every byte was transferred and finish() ran. Any IOException, including a
 * short transfer, deletes the media file and returns false. The temporary file is left in place
 * either way.
 */
fun copyTemporaryFileToMediaFile(temporaryFile:File, mediaFile: MediaFile):Boolean {
    try {
        val temporaryPath = temporaryFile.toPath()
        mediaFile.writeFileDescriptor.let { fileDescriptor ->
            FileChannel.open(temporaryPath, StandardOpenOption.READ).use { inputChannel ->
                FileOutputStream(fileDescriptor).channel.use { outputChannel ->
                    val expected = inputChannel.size()
                    // transferFrom may move fewer bytes than requested. For example, a
                    // 5,000,000-byte file with only 4,000,000 transferred is treated as a failure.
                    val transferred = outputChannel.transferFrom(inputChannel, 0L, expected)

                    if(transferred != expected) {
                        throw IOException("Transferred ${transferred} out of ${expected}")
                    }

                    // The media file is finished only after a complete copy, so a partial copy is
                    // never finished.
                    mediaFile.finish()
                }

                return true
            }
        }
    }
    catch(ex:IOException){
        try{
            // Errors from delete are swallowed so that the false result is still returned.
            mediaFile.delete()
        }
        catch(ignore:Throwable){}
    }
    return false
}

/**
 * Opens a write descriptor for the record's media file. If that fails on a secondary volume, the
 * code switches to primary, opens a MediaStoreMediaFile at the same path there and stores it in
 * the record. On the primary volume, or without a shared file path, the original exception is
 * rethrown.
 */
@Throws(IOException::class)
fun createFileDescriptorWithFallback(captureRecord:CaptureRecord):FileDescriptor {
    val mediaFile = captureRecord.mMediaFile

    // The record's name is copied onto the shared file before opening, so the descriptor is
    // created under that name.
    mediaFile.asSharedMediaFile()?.let {
        captureRecord.mFileName.name.let { name -> it.setFileName(name) }
    }

    try{
        return mediaFile.writeFileDescriptor
    }
    catch(ex:IOException){
        try{
            mediaFile.delete()
        }
        catch(any:Throwable){}

        // Retry on the primary volume when a secondary volume could not be written
        mediaFile.asSharedMediaFile()?.mediaFilePath?.let {
            val currentMediaVolume = it.mediaVolume
            val fallbackMediaVolume =
                    (if(currentMediaVolume.isPrimary)
                        null
                    else {
                        // The setting moves to primary before the fallback open is tried, so it
                        // stays primary even if that open fails.
                        setCurrentStorage(1)
                        getPrimaryMediaVolume()
                    })
                    ?: throw ex

            val fallbackFilePath = it.withMediaVolume(fallbackMediaVolume)
            MediaStoreMediaFile(fallbackFilePath).let { fallbackMediaFile ->
                val fileDescriptor:FileDescriptor

                try{
                    fileDescriptor = fallbackMediaFile.writeFileDescriptor
                }
                catch(fallbackEx:IOException) {
                    try {
                        fallbackMediaFile.delete()
                    }
                    catch(ignore:Throwable){}
                    // The fallback's own exception is thrown, not the original one.
                    throw fallbackEx
                }

                // The record is updated only on success, so it always points at the file the
                // returned descriptor belongs to.
                captureRecord.mMediaFile = fallbackMediaFile
                return fileDescriptor
            }
        }

        throw ex
    }
}

/**
 * Names the file from a copy of fileName with attribute 8192 set, so the caller's FileName is
 * unchanged. Throws FileNotFoundException when createNewFile returns false, for example when the
 * file already exists.
 */
@Throws(IOException::class)
fun createTemporaryFile(fileName:FileName):File {
    val dir = getTemporaryDirectory()
    val file = File(dir, FileName(fileName).apply { this.setAttribute(8192) }.name)

    if(!file.createNewFile()){
        throw FileNotFoundException("Failed to create temporary file: ${file}")
    }

    return file
}

/**
 * A null file is ignored, and a failed delete is only logged, never thrown.
 */
fun deleteTemporaryFile(temporaryFile: File?): Unit {
    if(temporaryFile != null && !temporaryFile.delete()) {
        Log.e("StorageUtils", "Temporary file could not be deleted: ${temporaryFile}")
    }
}

/**
 * Returns null when parent is null or the directory cannot be created, so calls can be nested as
 * in getDumpDirectoryForFeature.
 */
fun ensureDirectoryOrNull(parent: File?, name: String): File? {
    return if (parent == null) {
        null
    } else {
        val file = File(parent, name)
        if (file.isDirectory || file.mkdirs())
            file
        else
            null
    }
}

fun getCameraMediaFilePathWithFallback(fileName: String): MediaFilePath {
    return MediaFilePath(getMediaVolumeWithFallback(), "DCIM/Camera", fileName)
}

fun getContext(): Context {
    return CameraApp.sInstance
}

/**
 * A missing setting or any value other than 1 means secondary. Returns null when the holder lists
 * no volume of that kind.
 */
fun getCurrentMediaVolume(): MediaVolume? {
    val isPrimary:Boolean =
            (SettingsManager.get(SettingsManager.STORAGE).mValue as Int?)
                    ?.let {
                        it == 1
                    }
            ?: false

    return MediaVolumesHolder.getMediaVolumes().firstOrNull { it.isPrimary == isPrimary }
}

fun getDumpDirectoryForFeature(name:String):File? {
    return ensureDirectoryOrNull(ensureDirectoryOrNull(getContext().getExternalFilesDir(null), "Dump"), name)
}

/**
 * Returns 0 when the dump directory cannot be created.
 */
fun getDumpUsableSpace():Long {
    return ensureDirectoryOrNull(getContext().getExternalFilesDir(null), "Dump")?.usableSpace ?: 0L
}

/**
 * Free bytes minus the video reserve are clamped to the range 262144 to 4294967295. For example,
 * 1,000,000 free with a 900,000 reserve gives 100,000, which is raised to 262144.
 */
fun getMediaRecorderMaxFileSize(): Long {
    return min(
            max(
                    262144L,
                    MediaVolumesHolder.getFreeBytes(getCurrentMediaVolume()) - ShotType.VIDEO.minimumFreeBytes),
            4294967295L)
}

/**
 * The collection is chosen by whether the data type contains "image"; cameraData.id is then
 * appended to it.
 */
fun getMediaStoreUri (cameraData: CameraData): Uri {
    return ContentUris.withAppendedId (
            if (LaunchGalleryTask.getDataType(cameraData).contains("image"))
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            cameraData.id
    )
}

/**
 * If no secondary volume is listed, the setting is switched to 1 and the listener is told before
 * primary is returned.
 */
fun getMediaVolumeWithFallback(onMediaVolumeFallbackListener: OnMediaVolumeFallbackListener? = null): MediaVolume {
    if (SettingsManager.get(SettingsManager.STORAGE).mValue as Int? == 1) {
        return getPrimaryMediaVolume()
    }

    getSecondaryMediaVolume()?.let {
        return it
    }

    setCurrentStorage(1)
    onMediaVolumeFallbackListener?.onMediaVolumeFallback()

    return getPrimaryMediaVolume()
}

/**
 * Falls back to MediaVolume.PRIMARY when no primary volume is listed, so the result is never null.
 */
fun getPrimaryMediaVolume(): MediaVolume {
    return MediaVolumesHolder.getMediaVolumes().find {
        it.isPrimary
    } ?: MediaVolume.PRIMARY
}

fun getSecondaryMediaVolume():MediaVolume? {
    return MediaVolumesHolder.getMediaVolumes().find {
        !it.isPrimary
    }
}

/**
 * Mirrors the setting values: 1 for primary, 2 for any other volume.
 */
fun getStorageLocation(mediaVolume: MediaVolume): Int {
    return if(mediaVolume.isPrimary)
        1
    else
        2
}

fun getTemporaryDirectory():File
    = getContext().filesDir

fun isFreeBytesSufficient(shotType:ShotType, mediaVolume:MediaVolume):Boolean {
    return isFreeBytesSufficient(shotType, MediaVolumesHolder.getFreeBytes(mediaVolume))
}

/**
 * For example, with audio at 128,000 and video at 20,000,000 bits/s, 60 * 1.1 * 20,128,000 / 8 =
 * 166,056,000 bytes are added to the minimum.
 */
fun isFreeBytesSufficient(shotType: ShotType, freeBytes: Long): Boolean {
    var requiredFreeBytes = shotType.minimumFreeBytes

    if (shotType.isVideo) {
        val mediaRecorderData = VideoHelper.getMediaRecorderDataForCurrentMode()

        // 60 seconds of audio and video at the current bit rates plus 10%, converted from bits to bytes
        requiredFreeBytes += Math.round(60 * 1.1 * (mediaRecorderData.mAudioBitRate + mediaRecorderData.mVideoBitRate) / 8.0)
    }

    return freeBytes >= requiredFreeBytes
}

fun isFreeBytesSufficientWithFallback(type: ShotType): Boolean {
    return isFreeBytesSufficientWithFallback(type, null)
}

/**
 * Computes the same requirement as isFreeBytesSufficient, but on the volume chosen by
 * getMediaVolumeWithFallback. If a secondary volume is short and primary has enough, storage
 * switches to primary and the listener is told. If neither volume has enough, the setting is left
 * unchanged.
 */
fun isFreeBytesSufficientWithFallback(shotType:ShotType, onMediaVolumeFallbackListener:OnMediaVolumeFallbackListener?):Boolean {
    var requiredFreeBytes = shotType.minimumFreeBytes

    if(shotType.isVideo){
        val mediaRecorderData = VideoHelper.getMediaRecorderDataForCurrentMode()

        // 60 seconds of audio and video at the current bit rates plus 10%, converted from bits to bytes
        requiredFreeBytes += Math.round(60 * 1.1 * (mediaRecorderData.mAudioBitRate + mediaRecorderData.mVideoBitRate) / 8.0)
    }

    val mediaVolume = getMediaVolumeWithFallback(onMediaVolumeFallbackListener)

    var availableBytes = MediaVolumesHolder.getFreeBytes(mediaVolume)
    var isSufficient = availableBytes >= requiredFreeBytes

    if(!isSufficient && !mediaVolume.isPrimary) {
        availableBytes = MediaVolumesHolder.getFreeBytes(getPrimaryMediaVolume())
        isSufficient = availableBytes >= requiredFreeBytes

        if(isSufficient){
            setCurrentStorage(1)
            onMediaVolumeFallbackListener?.onMediaVolumeFallback()
        }
    }

    return isSufficient
}

/**
 * Every volume switch in this file passes through here, so each switch shows a toast naming
 * internal storage for 1 and external storage otherwise.
 */
fun setCurrentStorage(storage:Int){
    SettingsManager.set(SettingsManager.STORAGE, storage)

    val mode = if(storage == 1)
                    R.string.internal_storage
               else
                    R.string.external_storage

    val context = getContext()
    val storageMode = context.getString(mode)
    val storageString = context.getString(R.string.dialog_switch_storage)
    val storageText = String.format(storageString, storageMode)

    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, storageText)
}
