/*
 * Defines the PROGRESS_INDICATOR message: createMsg writes completed and total step counts as a
 * JSON payload, and parseMsg reads them back into Params.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class MsgProgressIndicator : MsgBase(MsgType.PROGRESS_INDICATOR) {
    companion object {
        @Serializable
        data class Params(val stepsCompleted: Int, val stepsTotal: Int)

        /**
         * No check relates the two counts, so zero, negative, or completed-above-total values are
         * encoded unchanged.
         */
        fun createMsg(stepsCompleted: Int, stepsTotal: Int): String {
            return Json.encodeToString(Params.serializer(), Params(stepsCompleted, stepsTotal))
        }

        fun parseMsg(msg: String): Params {
            return Json.decodeFromString(Params.serializer(), msg)
        }
    }
}
