package com.motorola.camera.storage.exception

import java.io.IOException

/**
 * Indicates that access to a storage device was denied.
 *
 * @constructor Creates an access denied exception with a given message and cause
 *
 * @param message description of the exception
 * @param cause exception that is the cause of this one
 */
class AccessDeniedException(message: String?, cause: Throwable?) :
    IOException(message, cause)
