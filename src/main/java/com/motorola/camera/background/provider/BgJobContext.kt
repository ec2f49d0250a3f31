package com.motorola.camera.background.provider

import org.json.JSONObject

object BgJobContext {

    /**
     * Common JPEG FileId class used by services creating JPEG images.
     */
    data class JpegFileId(var category: String = "{}", var mime: String = "{}", var fid: Long = 0L)

    /**
     * JPEG context for each Jpeg image creating by JPEG producing services.
     */
    data class JpegContext(
            var slot: Long,
            var instanceId: Long,
            var instanceTag: Long,
            var jpegFids: ArrayList<JpegFileId>) {
    }

    /**
     * Algorithm context from Jpeg image creating by JPEG producing services.
     */
    data class AlgContext(
            var thumbFid: Long = -1L,
            var exifFid: Long = -1L,
            var makerNoteFid: Long = -1L,
            var app6Fid: Long = -1L,
            var auxiliaryDataFid: Long = -1L,
            var jpegFids: ArrayList<JpegFileId> = arrayListOf<JpegFileId>()) {
    }

    /**
     * Parses Algorithm Context to finds thumbnail, exif, makernote, app6 & depth auxiliary fid
     * from JpegFile list. Non-depth json entries are dropped; all other entries are kept.
     *
     * @param jpegFiles fid of jpegFiles
     * @return Algorithm Context
     */
    @JvmStatic
    fun parseAlgContext(jpegFiles: ArrayList<JpegFileId>): AlgContext {

        // -1 means no entry of that mime was found. A later entry of the same mime overwrites an
        // earlier one, so the last match wins.
        var jpegExifFileId = -1L
        var jpegMakerNoteFileId = -1L
        var jpegApp6NoteFileId = -1L
        var jpegThumbnailFileId = -1L
        var jpegAuxiliaryDepthFileId = -1L
        val localJpegContextList = ArrayList<JpegFileId>()

        jpegFiles.forEach { rawJpegFile ->
            when (rawJpegFile?.mime) {
                "thumb" -> jpegThumbnailFileId = rawJpegFile.fid
                "exif" -> jpegExifFileId = rawJpegFile.fid
                "makernote" -> jpegMakerNoteFileId = rawJpegFile.fid
                "app6" -> jpegApp6NoteFileId = rawJpegFile.fid
                "json" -> {
                    // JSON entries outside "depthAux" go neither to an fid field nor to the
                    // returned list. For example, [thumb 3, exif 5, json/other 9, jpeg 7] gives
                    // thumb 3, exif 5, auxiliary -1 and list [jpeg 7].
                    if (rawJpegFile.category == "depthAux") {
                        jpegAuxiliaryDepthFileId = rawJpegFile.fid
                    }
                }
                else -> localJpegContextList.add(rawJpegFile)
            }
        }

        return AlgContext(jpegThumbnailFileId, jpegExifFileId, jpegMakerNoteFileId,
                jpegApp6NoteFileId, jpegAuxiliaryDepthFileId, localJpegContextList)
    }

    /**
     * Parses JobContext in JSON format into structured data.
     *
     * @param param job context as JSON text
     * @return parsedJobContext
     */
    @JvmStatic
    fun parseJobContext(param: String): HashMap<Long, JpegContext> {
        // This throws JSONException on invalid text or on any missing key, so there is no partial
        // result. An empty "jpegImageContext" array gives an empty map.
        val bgServiceParamJson = JSONObject(param)
        val parsedJobContext = HashMap<Long, JpegContext>()

        with(bgServiceParamJson.getJSONArray("jpegImageContext")) {
            (0..this.length() - 1).forEach { iterator ->
                with(this.getJSONObject(iterator)) {
                    val jpegIdentifier = this.getLong("jpegAlgId")
                    val jpegFileIdContext = this.getJSONArray("jpegFids")
                    val localJpegFileId = ArrayList<JpegFileId>()
                    (0..jpegFileIdContext.length() - 1).forEach { idx ->
                        val meta = jpegFileIdContext.getJSONObject(idx)
                        val category = meta.getString("category")
                        val mime = meta.getString("mime")
                        val fid = meta.getLong("fid")
                        localJpegFileId.add((JpegFileId(category, mime, fid)))
                    }
                    val slot = this.getLong("slot")
                    // The keys "intanceId" and "intanceTag" are read exactly as spelled, so the
                    // JSON must use the same spelling.
                    val instanceId = this.getLong("intanceId")
                    val instanceTag = this.getLong("intanceTag")
                    val idJpegContext = JpegContext(slot, instanceId, instanceTag, localJpegFileId)

                    // A repeated jpegAlgId replaces the earlier context, leaving one entry per id.
                    parsedJobContext.put(jpegIdentifier, idJpegContext)
                }
            }
        }

        return parsedJobContext
    }
}
