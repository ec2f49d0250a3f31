package com.motorola.camera.countdown

/**
 * Callback interface for running or complete timer countdown.
 */
interface TimerCountdownCallback {
    /**
     * Callback is triggered after timer countdown finishes.
     *
     */
    fun onCountDownFinish()

    /**
     * Callback is triggered after stopping timer countdown.
     *
     */
    fun onCountDownStop()

    /**
     * Callback is triggered on each second of timer countdown.
     *
     * @param timer remaining countdown time in milliseconds
     * @param count remaining countdown seconds
     */
    fun onCountdown(timer: Int, count: Int)
}
