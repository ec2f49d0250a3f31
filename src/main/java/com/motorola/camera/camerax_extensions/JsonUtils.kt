/*
 * Loads the JSON tuning config and converts camera data to and from JSON for the extension code.
 * `getJson` reads raw config bytes through `McfUtil` and tokenizes them; `parse` pulls single
 * values or array elements out of that config, as `IExtensionEngine` does for `imagers`. Other
 * helpers tag capture keys with one-letter type codes, list output sizes within a bound and map
 * face rects from sensor space into a frame sorted by area.
 */
package com.motorola.camera.camerax_extensions

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.util.Log

import com.motorola.camera.shared.McfUtil

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Comparator
import java.util.concurrent.ConcurrentSkipListMap

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object JsonUtils {
    val TAG: String = JsonUtils::class.java.simpleName

    /**
     * `getFromTuningApp` picks the tuning-app source over the regular one. An I/O error or missing
     * data returns null; malformed text throws `JSONException` from the tokenizer, and a top-level
     * array fails the cast.
     */
    fun getJson(context: Context, product: String, getFromTuningApp: Boolean): JSONObject? {
        var configJSON: String? = null
        try {
            val data = if (getFromTuningApp) {
                McfUtil.readTuningMcfConfig(context, product)
            } else {
                McfUtil.readMcfConfig(context, product, false)
            }
            if (data != null) {
                configJSON = String(data, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.e(TAG, "no json")
        }

        if (configJSON == null)
            return null
        return JSONTokener(configJSON).nextValue() as JSONObject?
    }

    fun buildJsonResult(jsonArr: JSONArray, request: CaptureResult.Key<*>, value: Any) {
        // Only the tagged key text is added, not the value. For example, an `Int` value under key
        // name `k` appends `"k:I"`.
        jsonArr.put(request.name + ":" + getJsonClassName(value))
    }

    fun buildJsonRequest(jsonObj: JSONObject, request: CaptureRequest.Key<*>, value: Any) {
        // Stores the value under the tagged key, e.g. a `Float` under `"k:F"`.
        jsonObj.put(request.name + ":" + getJsonClassName(value), value)
    }

    /**
     * Primitives map to one letter, primitive arrays to that letter plus `[`, a `String` to
     * itself, and anything else, null included, to `"U"`.
     */
    fun getJsonClassName(c: Any?): String {
        if (c is Boolean) {
            return "b"
        }
        if (c is Byte) {
            return "B"
        }
        if (c is Int) {
            return "I"
        }
        if (c is Long) {
            return "L"
        }
        if (c is Float) {
            return "F"
        }
        if (c is Double) {
            return "D"
        }
        if (c is String) {
            return c
        }
        if (c is BooleanArray) {
            return "b["
        }
        if (c is ByteArray) {
            return "B["
        }
        if (c is IntArray) {
            return "I["
        }
        if (c is LongArray) {
            return "L["
        }
        if (c is FloatArray) {
            return "F["
        }
        return if (c is DoubleArray) {
            "D["
        } else "U"
    }

    @Throws(JSONException::class)
    fun getLimitedStreamSizeArray(
        maxWidth: Int, maxHeight: Int, characteristics: CameraCharacteristics
    ): JSONArray {
        val limitedArray = JSONArray()
        val map = characteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        )
        if (map != null) { // Add all the formats
            // Each entry is an object with `format` and the `sizes` of that format. A size is kept
            // only when both sides fit, so with a 1920x1080 bound, 1920x1080 stays and 4000x3000
            // is dropped.
            for (format in map.outputFormats) { // Add limited sizes
                val size = map.getOutputSizes(format)
                val array = JSONArray()
                for (curSize in size) {
                    if (curSize.width <= maxWidth && curSize.height <= maxHeight) {
                        array.put(curSize)
                    }
                }
                // Formats with no fitting sizes are left out, so a null map or a tiny bound gives
                // an empty array.
                if (array.length() != 0) {
                    val formatObj = JSONObject()
                    formatObj.put(
                        "sizes",
                        array
                    )
                    formatObj.put("format", format)
                    limitedArray.put(formatObj)
                }
            }
        }
        return limitedArray
    }

    fun getScaledFaceRects(
        facesJson: List<JSONObject?>, sensorRect: Rect, cropRect: Rect,
        frameRect: Rect
    ): Array<Rect> {
        // Reverse key order makes iteration return rects from largest area to smallest.
        val sortedRects = ConcurrentSkipListMap<Int, Rect>(Comparator.reverseOrder())
        // Scale maps crop-region units to frame pixels, e.g. a 2000-wide crop in a 1000-wide frame
        // gives 0.5.
        val xScale: Double = frameRect.width() / cropRect.width().toDouble()
        val yScale: Double = frameRect.height() / cropRect.height().toDouble()
        val faceOffsetX: Int = sensorRect.left + cropRect.left
        val faceOffsetY: Int = sensorRect.top + cropRect.top
        for (face: JSONObject? in facesJson) {
            // Each face needs a `rect` string; `unflattenFromString` returns null for malformed
            // text and that face is skipped. A non-string `rect` fails the cast.
            val faceRectString: String? = parse(
                "rect", face, -1
            ) as String?
            val candidateRect = Rect.unflattenFromString(faceRectString) ?: continue
            // Area is taken before scaling, so ordering uses sensor-space size.
            var fullRect = (candidateRect.right - candidateRect.left
                    ) * (candidateRect.bottom - candidateRect.top)
            // Coordinates move relative to the sensor plus crop origin and are then scaled. With
            // offset 100 and scale 0.5, left 600 becomes (600 - 100) * 0.5 = 250.
            candidateRect.left = ((candidateRect.left - faceOffsetX) * xScale).roundToInt()
            candidateRect.top = ((candidateRect.top - faceOffsetY) * yScale).roundToInt()
            candidateRect.right =
                ((candidateRect.right - faceOffsetX) * xScale).roundToInt()
            candidateRect.bottom =
                ((candidateRect.bottom - faceOffsetY) * yScale).roundToInt()
            // Face box partially out of view - drop it
            if (candidateRect.left < frameRect.left || candidateRect.top < frameRect.top || candidateRect.right > frameRect.right ||
                candidateRect.bottom > frameRect.bottom
            ) {
                continue
            }
            // Rects of equal area push the displaced one down to the next free lower key
            var oldRect = sortedRects.put(fullRect, candidateRect)
            // With two faces of area 100, the second takes key 100 and the first moves to 99, so
            // among equal areas the later face comes first.
            while (oldRect != null) {
                fullRect--
                oldRect = sortedRects.put(fullRect, oldRect)
            }
        }
        val resRects = sortedRects.values
        return resRects.toTypedArray()
    }

    /**
     * Typed form of [parse]: null when the value is absent or not a [T].
     */
    @JvmName("parseTyped")
    inline fun <reified T> parse(name: String, jsonObj: JSONObject?, index: Int = -1): T? {
        return parse(name, jsonObj, index) as? T
    }

    /**
     * Index -1 reads `name` directly; any other index reads that element of the array stored under
     * `name`. A missing name, non-array value or out-of-range index gives null, as does a null
     * `jsonObj`.
     */
    fun parse(name: String, jsonObj: JSONObject?, index: Int = -1): Any? {
        var obj: Any?
        if (index != -1) {
            val arr: JSONArray? = try {
                jsonObj?.getJSONArray(name)
            } catch (e: JSONException) {
                return null
            }
            obj = try {
                arr?.get(index)
            } catch (e: JSONException) {
                null
            }
        } else {
            obj = try {
                jsonObj?.get(name)
            } catch (e: JSONException) {
                null
            }
        }
        return obj
    }

    fun parseRect(rectString: String?): Rect {
        // Matches `Rect.toString` output such as `"Rect(10, 20 - 110, 220)"`, which yields
        // `Rect(10, 20, 110, 220)`. Only unsigned digits match, so negative coordinates return an
        // empty `Rect`.
        val rectExtractionPattern = "Rect\\((\\d+), (\\d+) - (\\d+), (\\d+)\\)"
        val matchGroups: MatchGroupCollection = Regex(rectExtractionPattern).find(
            rectString!!
        )?.groups ?: return Rect()
        try {
            val leftElement = matchGroups[1]!!.value
            val topElement = matchGroups[2]!!.value
            val rightElement = matchGroups[3]!!.value
            val bottomElement = matchGroups[4]!!.value
            val left = leftElement.toInt()
            val top = topElement.toInt()
            val right = rightElement.toInt()
            val bottom = bottomElement.toInt()
            return Rect(left, top, right, bottom)
        } catch (e: NumberFormatException) {
        }
        return Rect()
    }
}

/**
 * Index of the first object in this array whose [key] holds [value], or -1 when there is none.
 */
fun JSONArray.local_find(key: String, value: Any): Int {
    for (i in 0 until length()) {
        // Comparison uses `equals`, so the boxed types must match: an `Int` 1 does not equal a
        // stored `Long` 1.
        if (optJSONObject(i)?.opt(key) == value) {
            return i
        }
    }
    return -1
}
