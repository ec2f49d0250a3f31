/*
 * Builds and reads the JSON payload of a cancel-job message, which holds a single jobContext
 * string, so that sender and receiver agree on its shape.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class MsgCancelJob : MsgBase(MsgType.CANCEL_JOB) {

    companion object {
        @Serializable
        data class Params(val jobContext:String)

        fun createMsg(jobContext:String):String
        {
            val params = Params(jobContext)
            return Json.encodeToString(Params.serializer(),params)
        }

        /**
         * Malformed JSON, a missing jobContext or any extra key makes the default Json decoder
         * throw instead of returning.
         */
        fun parseMsg(msg:String):Params
        {
            val params = Json.decodeFromString(Params.serializer(),msg)
            return Params(params.jobContext)
        }
    }
}
