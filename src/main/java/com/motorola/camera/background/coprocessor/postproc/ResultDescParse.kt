package com.motorola.camera.background.coprocessor.postproc

import org.json.JSONObject

/**
 * Parses the result description reported by the post-processing JNI.
 *
 * @param json Raw JSON string.
 *
 * Below is a sample format that can be expected:
 * {
 *    "imageResultFids": [
 *        {
 *            "app6": 8,
 *            "exif": 4,
 *            "jpeg": 7,
 *            "makernotes": 6,
 *            "thumb": 5
 *        }
 *    ]
 * }
 */
class ResultDescParse(json: String) : JSONObject(json) {

    val imageResultFids: List<ResultFidParse>?

    init {
        // A missing or non-array "imageResultFids" yields null, not an empty list.
        var imageResultFids = optJSONArray("imageResultFids")

        this.imageResultFids = if (imageResultFids != null) {
            (0 until imageResultFids.length()).map {
                imageResultFids.optJSONObject(it)
            }.map {
                // A non-object element reaches here as null, and JSONObject("null") throws,
                // failing the whole parse.
                ResultFidParse(it.toString())
            }
        } else {
            null
        }
    }
}
