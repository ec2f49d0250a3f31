/*
 * Supplies one Handler whose posted work runs on a single foreground-priority background thread.
 */
package com.motorola.camera.utility

import android.os.Handler
import android.os.HandlerThread
import android.os.Process

object ForegroundRunner {

    // Handler running on a dedicated foreground-priority thread
    val handler by lazy {
        // The thread starts only on the first access to handler.
        thread.start()
        Handler(thread.looper)
    }

    private val thread = HandlerThread("AppFgRunner", Process.THREAD_PRIORITY_FOREGROUND)
}
