/*
 * Encodes and decodes the cancel-job-image message payload as JSON holding one jobContext string;
 * the text createMsg returns, such as {"jobContext":"a"}, is exactly what parseMsg expects back.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

//class used to cancel a job image using a job context.
class MsgCancelJobImage : MsgBase(MsgType.CANCEL_JOB_IMAGE) {

    companion object {
        @Serializable
        data class Params(val jobContext:String)

        fun createMsg(jobContext:String):String
        {
            val params = Params(jobContext)
            return Json.encodeToString(Params.serializer(),params)
        }

        /**
         * The default Json decoder throws on malformed text, a missing field or an unknown key.
         */
        fun parseMsg(msg:String):Params
        {
            val params = Json.decodeFromString(Params.serializer(),msg)
            return Params(params.jobContext)
        }
    }

}
