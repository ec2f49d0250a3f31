/*
 * Defines the PROCESS_JOB_IMAGE message: createMsg packs appContext, algContext and priority into
 * a JSON string payload, and parseMsg turns that string back into Params.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase
import com.motorola.camera.background.common.Priority

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class MsgProcessJobImage : MsgBase(MsgType.PROCESS_JOB_IMAGE) {
    companion object {
        @Serializable
        data class Params(val appContext: String, val algContext: String, val priority: Priority)

        fun createMsg(appContext: String, algContext: String, priority: Priority): String {
            return Json.encodeToString(Params.serializer(),
                    Params(appContext, algContext, priority))
        }

        /**
         * Fails with a serialization exception if msg is not valid JSON for Params or lacks any of
         * the three fields.
         */
        fun parseMsg(msg: String): Params {
            return Json.decodeFromString(Params.serializer(), msg)
        }
    }
}
