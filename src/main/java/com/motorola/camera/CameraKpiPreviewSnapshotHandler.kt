package com.motorola.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.opengl.GLES20
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.Size
import com.motorola.camera.saving.FileName
import com.motorola.camera.saving.SaveImageService
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.storage.MediaFile
import com.motorola.camera.storage.StorageUtils
import com.motorola.camera.storage.backend.MediaStoreMediaFile
import com.motorola.camera.ui.widgets.gl.GlToolBox
import java.io.FileOutputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.IntBuffer

/**
 * Captures a snapshot of the camera preview when frame dumping is enabled
 * when the user discretely clicks the shutter button.
 */
internal class CameraKpiPreviewSnapshotHandler {

    private var previewRect = Rect()
    private var viewSize = PreviewSize()

    /** The GL viewport orientation */
    private var orientation = 0

    /** A flag to limit to one frame sent to save service */
    private var isFrameSaved = false

    /** A flag used for disposal of service */
    private var isDisposed = false

    /**
     * Contains 2 snapshot frames:\n
     * Index 0 always holds the most recent one \n
     * Index 1 contains previous snapshot\n
     * Note that the buffers used here are [IntBuffer], all manipulation has to be done carefully
     */
    private val cameraFrames = arrayOfNulls<Buffer>(2)

    /** Contains draw timestamps of both snapshot frames, the [cameraFrames] and [cameraDrawTimestamps] are two parallel arrays */
    private val cameraDrawTimestamps = LongArray(2)

    /**
     * Pixel area
     */
    private fun Rect.area(): Int = width() * height()

    /**
     * Flag set to true when dump is enabled
     */
    private val isFrameDumpEnabled
        get() = SettingsManager.get(SettingsManager.DEBUG_DUMP_PREVIEW_ON_SHUTTER_UP).mValue as Boolean

    /**
     * Callback called when shutter button is clicked
     */
    private val shutterClickListener = Notifier.Listener { _, sender ->
        if (isFrameDumpEnabled && !isDisposed && SettingsHelper.isCurrentPhotoTypeMode()) {
            // Only take one frame
            if (!isFrameSaved) {
                isFrameSaved = true
                // Set before the timestamp check, so a click with no usable "ON_UP" time still
                // uses up the single allowed frame.
                val timeStampUpTime = (sender as? Bundle)?.getLong("ON_UP") ?: 0L
                if (timeStampUpTime > 0) {
                    // find who holds the most recent frame
                    var frameIndex = 1
                    // Picks a buffer and swaps in a fresh one under the lock on cameraFrames, so
                    // the frame handed to the save thread is no longer in the array and later
                    // reads cannot overwrite it.
                    val frameBuffer = synchronized(cameraFrames) {
                        // Index 0 holds the newest draw. If the release came after it, take it;
                        // otherwise take the previous one. Example: draws at 1000 and 1033;
                        // release at 1040 takes index 0, release at 1020 takes index 1.
                        if (timeStampUpTime > cameraDrawTimestamps[0]) {
                            frameIndex = 0
                        }
                        val hFrameBuffer = cameraFrames[frameIndex]
                        cameraFrames[frameIndex] = IntBuffer.allocate(CameraApp.getInstance().mPreviewRect.area())
                        hFrameBuffer
                    }

                    // Save only if a frame buffer is available
                    frameBuffer?.let {
                        val current = System.currentTimeMillis()
                        val sRect = CameraApp.getInstance().mPreviewRect
                        val previewSize = Size(sRect.width(), sRect.height())
                        // Orientation is copied now, so a change before the save thread runs does
                        // not affect this frame.
                        val currentOrientation = orientation
                        SaveImageService.LazyLoader.INSTANCE.mServiceHandler.post {
                            // Rewound so copyPixelsFromBuffer reads from the first pixel.
                            it.rewind()
                            val m = Matrix()
                            m.preRotate(currentOrientation.toFloat())
                            // glReadPixels returns rows bottom-up, so the image is mirrored. At 0
                            // and 180 the flip is on y. At 90 and 270 the rotation turns that axis
                            // into x. Any other value gets rotation only.
                            when (currentOrientation) {
                                0 -> {
                                    m.postScale(1.0f, -1.0f)
                                }
                                180 -> {
                                    m.postScale(1.0f, -1.0f)
                                }
                                90 -> {
                                    m.postScale(-1.0f, 1.0f)
                                }
                                270 -> {
                                    m.postScale(-1.0f, 1.0f)
                                }
                            }
                            // Copy from output buffer into bitmap and compress it
                            val bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888)
                            bitmap.copyPixelsFromBuffer(it)
                            val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false)
                            // The source is no longer needed once the transformed copy exists.
                            bitmap.recycle()
                            val filePath = StorageUtils.getCameraMediaFilePathWithFallback(FileName(ShotType.SINGLE, current).setAttribute(1048576).name)
                            val mediaFile = MediaFile.fromMediaFilePath(filePath)
                            try {
                                FileOutputStream((mediaFile as MediaStoreMediaFile).writeFileDescriptor).use { out ->
                                    if (!newBitmap.compress(Bitmap.CompressFormat.JPEG, SettingsHelper.getJpegQuality(), out)) {
                                        throw IOException("Bitmap.compress() failed")
                                    }
                                    // The file is finished only after a successful compress, while
                                    // the stream is still open.
                                    mediaFile.finish()
                                }
                            } catch (ex: IOException) {
                                // On failure the partial media entry is removed, and any error
                                // from that delete is ignored.
                                Log.e("SaveImageService", "savePreviewFrameDump failed", ex)
                                try {
                                    (mediaFile as MediaStoreMediaFile).delete()
                                } catch (ignored: Throwable) {
                                }
                            } finally {
                                // Recycled on every path, including failure.
                                newBitmap.recycle()
                            }
                        }
                    }
                }
            }
        }
    }

    init {
        // The listener stays registered for the life of this instance.
        Notifier.getInstance().addListener(Notifier.TYPE.SHUTTER_CLICKED, shutterClickListener)
    }

    /**
     * Current frame pixels are read synchronously into a buffer.
     */
    fun savePreviewPixelsIntoBuffer() {
        // Rotate frames so that oldest one is reused
        val sRect = CameraApp.getInstance().mPreviewRect
        val frameRectArea = sRect.area()
        // Nothing is read while the preview has zero area; both buffers are created on the first read.
        synchronized(cameraFrames) {
        if (frameRectArea != 0 && cameraFrames[0] == null) {
            cameraFrames[0] = IntBuffer.allocate(frameRectArea)
            cameraFrames[1] = IntBuffer.allocate(frameRectArea)
        }
        if (frameRectArea != 0 && (cameraFrames[0] != null)) {
            // The older buffer is swapped into index 0 and gets the new read, so the previous
            // frame stays at index 1.
            val ib = cameraFrames[1]
            cameraFrames[1] = cameraFrames[0]
            cameraFrames[0] = ib
            ib?.clear()
            val bottom = sRect.bottom
            ib?.let {
                // GL's y origin is the bottom edge, so the rect's top-based bottom is converted.
                // Example: view height 2400 and bottom 2200 give y = 200.
                GlToolBox.readPixels(sRect.left, (viewSize.height - bottom), sRect.width(), sRect.height(),
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, it)
            }
            // Timestamps shift with the buffers so both arrays stay parallel.
            cameraDrawTimestamps[1] = cameraDrawTimestamps[0]
            cameraDrawTimestamps[0] = SystemClock.uptimeMillis()
        }
        }
    }

}
