/*
 * Accepts only regular files whose names start with the TEMP_ prefix.
 */
package com.motorola.camera.storage

import java.io.File
import java.io.FileFilter

object TemporaryFileFilter:FileFilter {
    override fun accept(file: File): Boolean {
        return file.isFile && file.name.startsWith("TEMP_")
    }
}
