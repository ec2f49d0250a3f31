package com.motorola.camera.storage.exception

import java.io.IOException

/**
 * Indicates that a storage device was disconnected before we were able to access it.
 *
 * @constructor Creates a disconnected exception with a given message and cause
 *
 * @param message description of the exception
 * @param cause exception that is the cause of this one
 */
class DisconnectedException(message: String?, cause: Throwable?) :
    IOException(message, cause)
