/*
 * Runs a wrapped Runnable at a given thread priority, then restores the thread's previous priority
 * even if the task throws.
 */
package com.motorola.camera.shared

import android.os.Process

class ThreadPriorityRunnable(val priority: Int, val runnable: Runnable) : Runnable {
    override fun run() {
        val tid = Process.myTid()
        val oldPrio = Process.getThreadPriority(tid)
        try {
            Process.setThreadPriority(tid, priority)
            runnable.run()
        } finally {
            Process.setThreadPriority(tid, oldPrio)
        }
    }
}
