/*
 * Resolves two wake lock flag values from fields declared on android.os.PowerManager, once at
 * initialization. Each field name is passed with a fallback constant, and the results are exposed
 * as Java static fields.
 */
package com.motorola.camera.reflect

import android.os.PowerManager
import com.motorola.camera.utility.getDeclaredInt

object PowerManagerFW {

    private const val FIELD_CLI_WAKE_LOCK = "CLI_WAKE_LOCK"
    private const val FIELD_ACQUIRE_CAUSES_CLI_WAKEUP = "ACQUIRE_CAUSES_CLI_WAKEUP"

    private const val CLI_WAKE_LOCK_DEFAULT = 16384

    private const val ACQUIRE_CAUSES_CLI_WAKEUP_DEFAULT = 16777216

    @JvmField
    val CLI_WAKE_LOCK: Int = PowerManager::class.java.getDeclaredInt(
            FIELD_CLI_WAKE_LOCK, CLI_WAKE_LOCK_DEFAULT)

    @JvmField
    val ACQUIRE_CAUSES_CLI_WAKEUP: Int = PowerManager::class.java.getDeclaredInt(
            FIELD_ACQUIRE_CAUSES_CLI_WAKEUP, ACQUIRE_CAUSES_CLI_WAKEUP_DEFAULT)
}
