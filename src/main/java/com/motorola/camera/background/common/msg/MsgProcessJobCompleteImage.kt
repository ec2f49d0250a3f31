/*
 * Encodes and decodes the JSON text of a process-job-complete-image message. createMsg packs the
 * app and job contexts, five Long file keys and a ReturnCode into Params, and parseMsg reads such
 * text back into Params.
 */
package com.motorola.camera.background.common.msg

import com.motorola.camera.background.MsgBase
import com.motorola.camera.background.common.ReturnCode
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class MsgProcessJobCompleteImage  : MsgBase(MsgType.PROCESS_JOB_COMPLETE_IMAGE) {
    companion object {
        /** Construct message  */
        fun createMsg(appContext: String, jobContext: String, jpegFileKey: Long,
                jpegThumbnailFileKey: Long, exifFileKey: Long, makerNotesFileKey: Long,
                app6FileKey: Long, status: ReturnCode): String {
            val msg = Params(appContext, jobContext, jpegFileKey,
                    jpegThumbnailFileKey, exifFileKey, makerNotesFileKey, app6FileKey, status)
            // Params' generated serializer turns property names into JSON keys, so renaming a
            // field changes the message format.
            return Json.encodeToString(Params.serializer(), msg)
        }

        /** Parse message  */
        fun parseMsg(msg: String): Params {
            // The default Json throws on malformed text, unknown keys or missing fields, and
            // nothing here catches it.
            val msgParams: Params = Json.decodeFromString(Params.serializer(), msg)
            // Rebuilds Params field by field, so any field added to Params must be added here too.
            return Params(msgParams.appContext, msgParams.jobContext, msgParams.jpegFileKey,
                    msgParams.jpegThumbnailFileKey, msgParams.exifFileKey,
                    msgParams.makerNotesFileKey, msgParams.app6FileKey,
                    msgParams.status)
        }

        @Serializable
        data class Params(
                val appContext: String,
                val jobContext: String,
                val jpegFileKey: Long,
                val jpegThumbnailFileKey: Long,
                val exifFileKey: Long,
                val makerNotesFileKey: Long,
                val app6FileKey: Long,
                val status: ReturnCode
        )
    }
}
