/*
 * Lets this activity show over the lock screen, through the platform call on Android P and later,
 * otherwise through Util.disableKeyGuard.
 */
package com.motorola.camera.utility

import android.app.Activity
import android.os.Build
import com.motorola.camera.Util

fun Activity.enableOnLockState(
        enable: Boolean
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setShowWhenLocked(enable)
    } else {
        Util.disableKeyGuard(applicationContext, window, enable)
    }
}
