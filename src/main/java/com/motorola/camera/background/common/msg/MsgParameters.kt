/*
 * Bundles the same five values that BgMsgIntf methods take, each with a default, into one object.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.TaskId

data class MsgParameters (val caller : Int = 0, val type: MsgType = MsgType.UNKNOWN, val taskId: TaskId = TaskId(), val msg : String? = "", val retCode: ReturnCode = ReturnCode.OK)
