package com.motorola.camera.storage.exception

import java.io.IOException

/**
 * Indicates that a volume was not present when a storage access attempt was made.
 *
 * @constructor Creates a volume not found exception with a given message and cause
 *
 * @param message description of the exception
 * @param cause exception that is the cause of this one
 */
class VolumeNotFoundException(message: String?, cause: Throwable?) :
    IOException(message, cause)
