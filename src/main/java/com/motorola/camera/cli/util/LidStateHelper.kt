/*
 * Reads the lid state from a Motorola global setting, passing CLIManagerFW.LID_ABSENT as the
 * default, and logs the value only when verbose logging is enabled.
 */
package com.motorola.camera.cli.util

import android.content.Context
import android.util.Log
import com.motorola.camera.Util
import com.motorola.camera.reflect.CLIManagerFW
import com.motorola.camera.reflect.MotorolaSettingsGlobal

object LidStateHelper {
    private val TAG = LidStateHelper::class.java.simpleName

    @JvmStatic
    fun getLidState(context: Context): Int {
        val lidState = MotorolaSettingsGlobal.getInt(context, MotorolaSettingsGlobal.LID_STATE,
                CLIManagerFW.LID_ABSENT)
        if (Util.VERBOSE) {
            Log.v(TAG, "getLidState() $lidState")
        }
        return lidState
    }
}
