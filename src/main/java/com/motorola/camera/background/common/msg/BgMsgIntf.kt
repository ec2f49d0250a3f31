package com.motorola.camera.background.common.msg

import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.TaskId

//interface, defines the messages interfaces used in background processing
interface BgMsgIntf {

    //process control messages
    fun processCtlMsg(caller: Int, type: MsgType, taskId: TaskId, msg: String, retCode: ReturnCode): ReturnCode

    //process messages
    fun processMsg(caller: Int, type: MsgType, taskId: TaskId, msg: String, retCode: ReturnCode): ReturnCode

}
