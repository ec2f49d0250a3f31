package com.motorola.camera.background.coprocessor.postproc

import org.json.JSONObject

/**
 * Parses one entry of the image result file ids.
 *
 * @param json Raw original JSON object the holds the individual result parameters.
 * Below is a sample format that can be expected:
 *
 * "imageResultFids": [
 *   {
 *     "app6": 0,
 *     "exif": 4,
 *     "jpeg": 5,
 *     "makernotes": 6,
 *     "thumb": 7
 *   }
 * ]
 *
 */
class ResultFidParse(json: String) : JSONObject(json) {
    /**
     * A missing key reads as 0, so an absent id cannot be told apart from id 0.
     */
    val jpeg : Long = optLong("jpeg")
    val thumb : Long = optLong("thumb")
    val exif : Long = optLong("exif")
    val makernotes : Long = optLong("makernotes")
    val app6 : Long = optLong("app6")
}
