/*
 * Helpers for the background camera code: monotonic nanosecond timestamps and deadlines derived
 * from them, writing byte buffers to a file (by default under the external storage DCIM/Camera
 * folder), registering a JPEG in MediaStore, and flags describing the build type. The dump helpers
 * return the written path, or an empty string after logging an IOException, so callers test for
 * empty to detect failure. The build flags are computed once when the companion object loads;
 * DEBUG is true on non-user builds or when the tag is loggable at debug level.
 */
package com.motorola.camera.background.common

import android.content.ContentResolver
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

class Utils {

    companion object {

        fun getCurrentTime(): Long {
            return SystemClock.elapsedRealtimeNanos()
        }

        /**
         * Adds a millisecond offset to a nanosecond timestamp, e.g. 1_000_000_000 ns plus 250 ms
         * gives 1_250_000_000 ns.
         */
        fun getDeltaTime(currentTimeNs: Long, deltaMs: Long): Long {
            return currentTimeNs + TimeUnit.NANOSECONDS.convert(deltaMs, TimeUnit.MILLISECONDS)
        }

        var TAG: String = "camera2.background"
            private set

        fun dumpBinFile(fileName: String, path: String?, buffer: ByteArray): String {

            val defaultPath =
                Environment.getExternalStorageDirectory().path + "/DCIM/Camera/"

            // A caller-given path is concatenated as is, so it needs its own trailing separator.
            val absolutePathName: String = (path ?: defaultPath) + fileName

            try {
                FileOutputStream(absolutePathName).use {
                    it.write(buffer)
                }
            } catch (e: IOException) {
                Log.e(TAG, "Error writing file " + absolutePathName + ": write exception: " + e)
                return ""
            }

            return absolutePathName
        }

        fun dumpBinFileMulti(
            fileName: String,
            path: String?,
            buffers: List<ByteArray>
        ): String {

            val defaultPath =
                Environment.getExternalStorageDirectory().path + "/DCIM/Camera/"

            val absolutePathName: String = (path ?: defaultPath) + fileName

            try {
                FileOutputStream(absolutePathName).use {
                    // Chunks are written back to back in list order into one file; an empty list
                    // leaves an empty file.
                    buffers.forEach { chunk ->
                        it.write(chunk)
                    }
                }
            } catch (e: IOException) {
                Log.e(
                    TAG, "Error writing file "
                            + absolutePathName
                            + ": write exception: " + e
                )
                return ""
            }

            return absolutePathName
        }

        fun insertImageMediaStore(cr: ContentResolver, file: File) {
            with(ContentValues()) {
                put(MediaStore.Images.Media.TITLE, file.name)
                put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Images.Media.DESCRIPTION, file.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.DATA, file.absolutePath)

                // Both dates take the current wall-clock milliseconds at insert time rather than
                // the file's own timestamps, and insert failures are only logged.
                put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                try {
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this)
                } catch (e: Exception) {
                    Log.w(TAG, "Error updating media store for  " + file, e)
                }
            }
        }

        val ENG_BUILD = Build.TYPE == "eng"
        val USERDEBUG_BUILD = Build.TYPE == "userdebug"
        val USER_BUILD = !ENG_BUILD && !USERDEBUG_BUILD
        val TEST_BUILD = Build.TAGS.contains("test-keys")
        val USER_SIGNED_BUILD = USER_BUILD && !TEST_BUILD
        val DEBUG = !USER_BUILD || Log.isLoggable(TAG, Log.DEBUG)
    }
}
