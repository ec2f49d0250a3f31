package com.motorola.camera.utility

import android.graphics.ImageFormat
import android.media.ImageReader
import android.util.Log
import android.util.Size
import com.motorola.camera.JsonConfig
import com.motorola.camera.fsm.camera.SurfaceManager
import com.motorola.camera.settings.SettingsHelper

/**
 * Util class to create all types of surfaces used by the camera app.
 * The ImageReader returned from this method should be closed by the user.
 */
object SurfaceUtil {

    /**
     * Usage bits passed to ImageReader.newInstance; the device JSON config picks the entry for
     * each camera.
     */
    enum class GrallocUsageFlags {
        /**
         * Default gralloc usage flags, chosen by buffer format only
         */
        DEFAULT {
            override fun getUsage(format: Int, surfaceType: SurfaceManager.SurfaceType): Long {
                return if (format == ImageFormat.PRIVATE) {
                    0L
                } else {
                    3L
                }
            }
        },

        QSM8250 {
            /**
             * YUV_420_888 buffers use dedicated flags for preview and for other surfaces;
             * all other formats use the default flags.
             */
            override fun getUsage(format: Int, surfaceType: SurfaceManager.SurfaceType): Long {
                // Only YUV_420_888 differs from DEFAULT, and it depends on surface type; PRIVATE
                // and other formats match getDefaultUsage.
                return if (format == ImageFormat.YUV_420_888) {
                    if (surfaceType == SurfaceManager.SurfaceType.PREVIEW) {
                        512L
                    } else {
                        131075L
                    }
                } else if (format == ImageFormat.PRIVATE) {
                    0L
                } else {
                    3L
                }
            }
        };

        abstract fun getUsage(format: Int, surfaceType: SurfaceManager.SurfaceType): Long
    }

    @JvmStatic
    fun newImageReader(
        size: Size,
        format: Int,
        maxImages: Int,
        cameraId: String,
        surfaceType: SurfaceManager.SurfaceType
    ): ImageReader {
        // The caller owns the returned reader and must close it.
        val usage = getUsage(format, cameraId, surfaceType)
        return ImageReader.newInstance(size.width, size.height, format, maxImages, usage)
    }

    @JvmStatic
    fun newImageReaderWrapper(
        size: Size,
        format: Int,
        maxImages: Int,
        cameraId: String,
        surfaceType: SurfaceManager.SurfaceType
    ): ImageReaderWrapper {
        val usage = getUsage(format, cameraId, surfaceType)
        return ImageReaderWrapper(
            ImageReader.newInstance(size.width, size.height, format, maxImages, usage)
        )
    }

    fun getUsage(format: Int, cameraId: String, surfaceType: SurfaceManager.SurfaceType):
            Long {
        // Mod cameras skip the JSON config and the cameraId parse; on the other path a non-numeric
        // id throws NumberFormatException.
        if (SettingsHelper.isModCamera()) {
            return getDefaultUsage(format)
        }

        val parsedCamera = Integer.parseInt(cameraId)
        val index = JsonConfig.getJsonIndex(parsedCamera)
        val type = JsonConfig.mDeviceConfigHolder.mGrallocUsageFlags[index]
        val flag = when (type) {
            "default" -> GrallocUsageFlags.DEFAULT
            "qsm8250" -> GrallocUsageFlags.QSM8250
            else -> {
                Log.w("SurfaceUtil", "GrallocUsageFlags not found: $type")
                GrallocUsageFlags.DEFAULT
            }
        }

        return flag.getUsage(format, surfaceType)
    }

    /**
     * @return the default buffer usage flags based on the buffer format.
     */
    fun getDefaultUsage(format: Int): Long {
        return if (format == ImageFormat.PRIVATE) {
            0L
        } else {
            3L
        }
    }
}
