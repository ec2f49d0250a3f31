/*
 * Subclasses FileProvider unchanged, giving the authority and the subfolder under filesDir that
 * FileUtils uses to build content Uris.
 */
package com.motorola.camera.background.provider.filedatacontract

import androidx.core.content.FileProvider

/**
 * A custom provider to extend the androidx.core.content.FileProvider
 **/
class FileProviderCustom : FileProvider()  {
    companion object {
        const val BASE_DIR = "BGCache"
        const val AUTHORITY = "com.motorola.camera.background.provider.filedatacontract.FileProviderCustom"
    }
}
