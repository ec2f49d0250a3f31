/*
 * Offers begin and async begin/end tracing calls with empty bodies, callable statically from Java.
 */
package com.motorola.camera.shared

// Trace hooks; they record nothing
object MotSysTrace {
    @JvmStatic
    fun begin(name: String) {
    }

    @JvmStatic
    fun beginAsync(name: String, cookie: Int) {
    }

    @JvmStatic
    fun endAsync(name: String, cookie: Int) {
    }
}
