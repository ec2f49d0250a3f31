package com.motorola.camera.background.common

import android.util.Log
import java.util.Timer
import java.util.TimerTask

/**
 * SimpleWatchDog will guard a computation from taking longer than a given timeout.
 *
 * @param name name of our time out task
 * @param timeOutMs time out period expressed in milliseconds
 * @param runnable executed when time-out is reached
 */
class SimpleWatchDog constructor(val name: String, val timeOutMs: Long,
                                 val runnable: Runnable?): Timer(name) {
    var mIsRunning: Boolean = false

    // Use this to cancel the second thread
    var mTimerTask: TimerTask? = null

    /**
     * A TimerTask can be scheduled only once, so a new instance is made for every schedule.
     */
    inner class myTimerTask: TimerTask() {
        override fun run() {
            // Runs on this Timer's own thread. A null runnable makes the time-out a no-op.
            this@SimpleWatchDog.runnable?.run()
        }
    }

    /**
     * This is different from Java WatchDog in that it doesn't subclass but accepts a Runnable
     * method to be executed when time-out is reached.
     * Schedules the time out task unless it is already running.
     */
    @Synchronized
    fun start() {
        if (! mIsRunning) {
            if (Utils.DEBUG) Log.d(TAG, "Starting SimpleWatchDog: $name at $timeOutMs (ms)")
            mTimerTask = myTimerTask()
            schedule(mTimerTask, timeOutMs)
            mIsRunning = true
        }
    }

    /**
     * This method will reset the current timer task.
     */
    @Synchronized
    fun reset() {
        if (mIsRunning) {
            if (Utils.DEBUG) Log.d(TAG, "Resetting SimpleWatchDog: $name")
            mTimerTask?.cancel()
        }
        // Schedules even when the watchdog is not running, so reset() also works as start().
        mTimerTask = myTimerTask()
        schedule(mTimerTask, timeOutMs)
        mIsRunning = true
    }

    /**
     * Call this to signal that the time out should not be executed:
     * either before it's time out (aborting it) or
     * after to get rid of it
     */
    @Synchronized
    override fun cancel() {
        // Only the pending task is cancelled. super.cancel() is not called, so the Timer thread
        // stays alive and later start() or reset() calls can still schedule.
        if (mIsRunning) {
            if (Utils.DEBUG) Log.d(TAG, "Cancelling SimpleWatchDog: $name")
            mTimerTask?.cancel()
            // Cleared so that start() schedules again.
            mIsRunning = false
        }
    }

    companion object {
        private val TAG = SimpleWatchDog::class.simpleName
    }
}
