/*
 * Maps a short format keyword to a MIME type and format pair. It then asks FileDataContract to
 * reserve an uncompressed, unencrypted placeholder file with the caller's size, geometry, expiry
 * and tag. It returns the new row id together with the file path. The companion method is the only
 * entry point and keeps no state between calls.
 */
package com.motorola.camera.mcf

import android.content.ContentUris
import android.content.Context
import android.util.Log
import com.motorola.camera.background.common.IOCompression
import com.motorola.camera.background.common.IOEncryption
import com.motorola.camera.background.common.IOFormat
import com.motorola.camera.background.common.IOMIMEType
import com.motorola.camera.background.provider.filedatacontract.FileDataContract
import java.io.IOException

class FilePlaceholder {

    /**
     * id is the numeric last segment of the database URI; fullPath is null when the provider
     * returned no file URI or that URI has no path.
     */
    data class FilePlaceholderData(val id: Long, val fullPath: String?)

    companion object {
        private val TAG = this::class.java.simpleName

        @JvmStatic
        @Throws(IOException::class)
        fun requestFilePlaceholder(context: Context, fileNamePrefix: String, mime: String, timeExpireMs: Long,
                                   size: Int, width: Int, height: Int, stride: Int, tag: Long): FilePlaceholderData {

            // An unrecognised keyword only logs an error, so the request still goes out with these
            // UNDEFINED and BIN defaults.
            var type = IOMIMEType.UNDEFINED
            var format = IOFormat.BIN
            when (mime) {
                "jpeg" -> {
                    type = IOMIMEType.JPEG_IMAGE; format = IOFormat.JPEG
                }
                "nv21" -> {
                    type = IOMIMEType.RAW_IMAGE; format = IOFormat.NV21
                }
                "nv12" -> {
                    type = IOMIMEType.RAW_IMAGE; format = IOFormat.NV12
                }
                "exif" -> {
                    type = IOMIMEType.EXIF_DATA; format = IOFormat.BIN
                }
                "app6" -> {
                    type = IOMIMEType.APP6_DATA; format = IOFormat.BIN
                }
                "makernote" -> {
                    type = IOMIMEType.MAKERNOTE_DATA; format = IOFormat.BIN
                }
                else -> Log.e(TAG, "Unknown mime type: $mime")
            }

            val idUriPair = FileDataContract.requestFilePlaceholder(context, type, format, fileNamePrefix, timeExpireMs,
                IOCompression.NONE, IOEncryption.NONE, size, width, height, stride, tag)

            Log.d(TAG, "requestFilePlaceholder: idUriPair = " + idUriPair.uriFileDB + " fileUri = " + idUriPair.uriFile + " filePath = " + idUriPair.uriFile?.path)
            // A path such as /private_cache_root/img_1.jpg becomes /img_1.jpg, and a path without
            // that prefix is returned unchanged. A null database URI throws here.
            return FilePlaceholderData(id = ContentUris.parseId(idUriPair.uriFileDB!!), fullPath = idUriPair.uriFile?.path?.removePrefix("/private_cache_root"))
        }

    }

}
