/*
 * Runs one countdown at a time on a Handler bound to the Looper of the thread calling start. Each
 * one-second tick notifies every registered callback. Stop, and the finish path, call clear, which
 * drops all callbacks, so callbacks must register again before the next start.
 */
package com.motorola.camera.countdown

import android.os.Handler
import android.os.Message
import com.motorola.camera.CameraApp
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The class manages a timer countdown and its callback.
 */
object TimerCountdownManager {

    private val callbackList: CopyOnWriteArrayList<TimerCountdownCallback> = CopyOnWriteArrayList()
    private var handler: CountdownHandler? = null

    private const val COUNTDOWN_SCHEDULE = 0
    private const val SECOND_IN_MILLIS = 1000
    private var timer: Int = 0
    private var isRunning = false

    /**
     * Method adds a callback to list.
     *
     */
    fun registerCallback(callback: TimerCountdownCallback) {
        // Duplicates are skipped, so each callback hears each event once.
        if (!callbackList.contains(callback)) callbackList.add(callback)
    }

    /**
     * Method clears timer countdown manager.
     *
     */
    internal fun clear() {
        callbackList.clear()
        isRunning = false
        timer = 0
        handler = null
    }

    /**
     * Method stops timer countdown.
     *
     */
    fun stop() {
        // Pending ticks are dropped before the state is reset.
        handler?.removeMessages(COUNTDOWN_SCHEDULE)
        callbackList.forEach { it.onCountDownStop() }
        clear()
    }

    /**
     * Method start timer countdown.
     *
     */
    fun start(timer: Int) {
        // A start while running is ignored and the current timer is kept.
        if (!isRunning) {
            handler = CountdownHandler()
            this.timer = timer
            handler?.sendEmptyMessage(COUNTDOWN_SCHEDULE)
            isRunning = true
        }
    }

    /**
     * Countdown handler wrapper class.
     */
    internal class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            timer.let {
                // Integer division: a 3500 ms start reports (3500,3), (2500,2), (1500,1), (500,0),
                // then the timer reaches -500 and finish is scheduled.
                val currentSec = it / SECOND_IN_MILLIS
                callbackList.forEach { callback -> callback.onCountdown(it, currentSec) }
                timer -= SECOND_IN_MILLIS
                if (timer > 0) {
                    handler?.sendEmptyMessageDelayed(COUNTDOWN_SCHEDULE, SECOND_IN_MILLIS.toLong())
                } else {
                    isRunning = false
                    // Finish waits one more second, and the identity check skips it if stop or a
                    // newer start replaced the handler meanwhile.
                    val finishedHandler = handler
                    CameraApp.getInstance().postDelayed({
                        if (handler === finishedHandler) {
                            callbackList.forEach { callback -> callback.onCountDownFinish() }
                            clear()
                        }
                    }, SECOND_IN_MILLIS.toLong())
                }
            }
        }
    }
}
