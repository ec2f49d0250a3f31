/*
 * Keeps one screen wake lock in a SingletonHolder companion, which wakes the device when acquired.
 * Callers bracket work with acquireCliWakeLocks and releaseCliWakeLocks, and the companion's
 * getInstance is exposed as a static method for Java callers.
 */
package com.motorola.camera.cli.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.motorola.camera.Util
import com.motorola.camera.reflect.PowerManagerFW
import com.motorola.camera.utility.SingletonHolder

class WakeLockHelper private constructor(context: Context) {
    val mMainWakeLock: PowerManager.WakeLock?

    companion object : SingletonHolder<WakeLockHelper, Context>(::WakeLockHelper) {
        private val TAG = WakeLockHelper::class.java.simpleName
        private const val WAKE_LOCK_MAIN_TAG = "motcamera:cameracli:main"
        private const val WAKE_LOCK_CLI_TAG = "motcamera:cameracli:cli"

        @JvmStatic
        override fun getInstance(arg: Context): WakeLockHelper {
            return super.getInstance(arg)
        }
    }

    init {
        val pm = context.getSystemService(PowerManager::class.java)
        val levelAndFlags = (PowerManager.FULL_WAKE_LOCK
                or PowerManager.ACQUIRE_CAUSES_WAKEUP
                or PowerManagerFW.ACQUIRE_CAUSES_CLI_WAKEUP)
        // pm is null-checked, so when PowerManager is unavailable mMainWakeLock stays null and
        // both acquire and release do nothing.
        mMainWakeLock = pm?.newWakeLock(levelAndFlags, WAKE_LOCK_MAIN_TAG)
        // Without reference counting, repeated acquires don't stack, and one release frees the
        // lock.
        mMainWakeLock?.setReferenceCounted(false)
    }

    /**
     * No timeout is given, so the lock stays held until releaseCliWakeLocks runs.
     */
    @SuppressLint("WakelockTimeout")
    fun acquireCliWakeLocks() {
        if (Util.DEBUG) {
            Log.d(TAG, "acquireCliWakeLocks()")
        }
        mMainWakeLock?.acquire()
    }

    fun releaseCliWakeLocks() {
        if (Util.DEBUG) {
            Log.d(TAG, "releaseCliWakeLocks()")
        }
        mMainWakeLock?.release()
    }
}
