/*
 * Turns a job-completion report (job context, results context and a ReturnCode status) into a JSON
 * string and reads one back, using the same Params shape both ways.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase
import com.motorola.camera.background.common.ReturnCode
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class MsgProcessJobComplete : MsgBase(MsgType.PROCESS_JOB_COMPLETE) {
    companion object {
        @Serializable
        data class Params(
            val jobContext: String,
            val resultsContext: String,
            val status: ReturnCode)

        fun createMsg(jobContext: String, resultsContext: String, status: ReturnCode): String {
            val params = Params(jobContext, resultsContext, status)
            /**
             * The default Json instance writes compact JSON keyed by the three property names.
             */
            return Json.encodeToString(Params.serializer(), params)
        }

        fun parseMsg(msg: String): Params {
            // The default Json throws on malformed text, missing fields or unknown keys.
            val params = Json.decodeFromString(Params.serializer(), msg)
            return Params(params.jobContext, params.resultsContext, params.status)

        }
    }
}
