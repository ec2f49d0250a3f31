/*
 * Encodes a job context string as the JSON payload of the process-job message, and decodes such a
 * payload back into Params.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Trigger the process job
 */
class MsgProcessJob : MsgBase(MsgType.PROCESS_JOB) {
    companion object {
        @Serializable
        data class Params(
            val jobContext: String
        )

        fun createMsg(jobContext: String) : String {
            return Json.encodeToString(Params.serializer(), Params(jobContext))
        }

        fun parseMsg(msg:String) : Params {
            // Default Json throws on malformed text, a missing jobContext or unknown keys.
            val params = Json.decodeFromString(Params.serializer(), msg)
            return Params(params.jobContext)
        }

    }
}
