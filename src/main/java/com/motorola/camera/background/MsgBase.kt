/*
 * Wraps a plain string in a one-field JSON object and back with kotlinx.serialization:
 * createMsg("hi") yields {"msg":"hi"}, and parseMsg reverses it, throwing on malformed input.
 */
package com.motorola.camera.background

import com.motorola.camera.background.common.msg.MsgType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

open class MsgBase(val type: MsgType) {

    companion object {

        fun createMsg(msg: String): String {
            val params = Params(msg)
            return Json.encodeToString(Params.serializer(), params)
        }

        fun parseMsg(msg: String): Params {
            val params = Json.decodeFromString(Params.serializer(), msg)
            return Params(params.msg)
        }

        @Serializable
        data class Params(val msg: String)
    }

}
