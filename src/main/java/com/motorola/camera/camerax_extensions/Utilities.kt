package com.motorola.camera.camerax_extensions

import org.json.JSONArray
import org.json.JSONObject

object Utilities {
    /**
     * The numbers of the array [name] in [jsonObj] (at [index] when it is a per-sensor list, -1
     * otherwise). Absent or not an array gives an empty list; non-numeric entries give NaN.
     */
    fun parseJsonArray(name: String, jsonObj: JSONObject?, index: Int): ArrayList<Double> {
        val values = ArrayList<Double>()
        val array = JsonUtils.parse(name, jsonObj, index) as? JSONArray ?: return values
        for (i in 0 until array.length()) {
            values.add(array.optDouble(i))
        }
        return values
    }
}
