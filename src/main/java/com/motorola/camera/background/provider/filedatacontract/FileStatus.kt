/*
 * Save result from FileUtils: success flag, content Uri and byte count.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.net.Uri

data class FileStatus(val valid:Boolean, val uri:Uri?, val size:Int)
