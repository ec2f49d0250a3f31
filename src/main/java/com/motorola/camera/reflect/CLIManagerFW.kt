/*
 * Resolves the lid-state broadcast action, its extra key and three lid state codes from fields of
 * com.motorola.hardware.CLIManager, looked up by field name. Each value is computed once, when the
 * object is first initialised. Every lookup is passed a matching _DEFAULT constant. The results
 * are exposed with @JvmField, so Java callers read them as static fields.
 */
package com.motorola.camera.reflect

import com.motorola.camera.utility.getDeclaredIntFromClass
import com.motorola.camera.utility.getDeclaredStringFromClass

object CLIManagerFW {
    private const val CLASS_CLI_MANAGER = "com.motorola.hardware.CLIManager"

    private const val FIELD_ACTION_LID_STATE_CHANGE = "ACTION_LID_STATE_CHANGE"
    private const val FIELD_EXTRA_LID_STATE = "EXTRA_LID_STATE"
    private const val FIELD_LID_ABSENT = "LID_ABSENT"
    private const val FIELD_LID_CLOSED = "LID_CLOSED"
    private const val FIELD_LID_OPEN = "LID_OPEN"

    private const val ACTION_LID_STATE_CHANGE_DEFAULT = "com.motorola.hardware.action.ACTION_LID_STATE_CHANGE"
    private const val EXTRA_LID_STATE_DEFAULT = "com.motorola.hardware.extra.LID_STATE"
    /**
     * The fallback codes are distinct: absent -1, closed 0, open 1.
     */
    private const val LID_ABSENT_DEFAULT = -1
    private const val LID_CLOSED_DEFAULT = 0
    private const val LID_OPEN_DEFAULT = 1

    @JvmField
    val ACTION_LID_STATE_CHANGE: String = getDeclaredStringFromClass(CLASS_CLI_MANAGER,
            FIELD_ACTION_LID_STATE_CHANGE, ACTION_LID_STATE_CHANGE_DEFAULT)

    @JvmField
    val EXTRA_LID_STATE: String = getDeclaredStringFromClass(CLASS_CLI_MANAGER,
            FIELD_EXTRA_LID_STATE, EXTRA_LID_STATE_DEFAULT)

    @JvmField
    val LID_ABSENT: Int = getDeclaredIntFromClass(CLASS_CLI_MANAGER,
            FIELD_LID_ABSENT, LID_ABSENT_DEFAULT)

    @JvmField
    val LID_CLOSED: Int = getDeclaredIntFromClass(CLASS_CLI_MANAGER,
            FIELD_LID_CLOSED, LID_CLOSED_DEFAULT)

    @JvmField
    val LID_OPEN: Int = getDeclaredIntFromClass(CLASS_CLI_MANAGER,
            FIELD_LID_OPEN, LID_OPEN_DEFAULT)
}
