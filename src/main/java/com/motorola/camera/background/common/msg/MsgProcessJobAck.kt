/*
 * Carries the job context back as an acknowledgement, with the same single-field JSON shape as the
 * process-job message, so createMsg output round-trips through parseMsg.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Acknowledge that a job was processed
 */
class MsgProcessJobAck : MsgBase(MsgType.PROCESS_JOB_ACK) {
    companion object{
        @Serializable
        data class Params(
            val jobContext: String
        )

        fun createMsg(jobContext: String) : String {
            /**
             * For example, context abc encodes to {"jobContext":"abc"}.
             */
            return Json.encodeToString(Params.serializer(), Params(jobContext))
        }

        fun parseMsg(msg: String) : Params {
            val params = Json.decodeFromString(Params.serializer(), msg)
            return Params(params.jobContext)
        }
    }
}
