/*
 * Builds the camera's JSON configuration bytes from three sources: encrypted, gzip-compressed
 * assets, plain JSON files in a directory, and a content provider. The asset path and the provider
 * path share one naming step: getFeasibleDeviceName prefers a RAM-specific asset name, then an
 * "_Q" suffix is added on API 29 when such an asset exists. The directory path reads one or two
 * device files plus a base file chosen by sensor count, merges them with the consolidate functions
 * and serialises the result. When both arguments are non-empty, the consolidate functions edit
 * their second argument in place and return it, so callers get no untouched copy.
 */
package com.motorola.camera.shared

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import com.motorola.camera.tuning.content.TuningProviderHelper
import java.io.DataInputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.StringReader
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

object McfUtil {
    private val TAG = McfUtil::class.simpleName

    // Merges perSensor into commonDevice; on conflicts the perSensor values win
    @Throws(JSONException::class)
    fun consolidateJson(perSensor: JSONObject?, commonDevice: JSONObject?): JSONObject? {
        // An empty side yields the other one
        if (perSensor == null || perSensor.length() == 0) {
            // Returns the other argument itself, not a copy, so later edits to the result reach
            // the caller's object.
            return commonDevice
        }
        if (commonDevice == null || commonDevice.length() == 0) {
            return perSensor
        }

        // names() is non-null here because the length check above proved the object has keys.
        // Example: perSensor {"a":{"x":1},"b":2} over commonDevice {"a":{"x":0,"y":5},"b":1} gives
        // {"a":{"x":1,"y":5},"b":2}.
        val vendorKeys = perSensor.names()!!
        val len = vendorKeys.length()
        for (i in 0 until len) {
            val key = vendorKeys.optString(i)
            val value = perSensor[key]

            if (!commonDevice.has(key)) {
                commonDevice.put(key, value)
            } else if (value is JSONObject) {
                // Recursion edits the nested commonDevice object in place, and its return value is
                // not used; getJSONObject throws JSONException if the commonDevice value under
                // this key is not an object.
                consolidateJson(value, commonDevice.getJSONObject(key))
            } else {
                // Scalars and arrays overwrite whole, so an array is never merged element by
                // element.
                commonDevice.put(key, value)
            }
        }
        return commonDevice
    }

    // Merges the "common-device" block of perSensor into the given device entry of commonDevice
    @Throws(JSONException::class)
    fun consolidateJsonForDevice(perSensor: JSONObject?, commonDevice: JSONObject?, device: String): JSONObject? {
        // An empty side yields the other one
        if (perSensor == null || perSensor.length() == 0) {
            return commonDevice
        }
        if (commonDevice == null || commonDevice.length() == 0) {
            return perSensor
        }

        val vendorKeys = perSensor.names()!!
        val len = vendorKeys.length()
        for (i in 0 until len) {
            val key = vendorKeys.optString(i)
            val value = perSensor[key]

            // Only the "common-device" block is used and every other perSensor key is ignored; its
            // contents fill gaps in commonDevice[device], which must be an object or getJSONObject
            // throws.
            if ("common-device" == key && value is JSONObject) {
                consolidateJsonWithoutOverlay(value, commonDevice.getJSONObject(device))
                // Keys in a JSONObject are unique, so no later match can exist.
                break
            }
        }
        // Returns the outer commonDevice; the change happened inside its device entry.
        return commonDevice
    }

    // Merges perSensor into commonDevice, adding only keys that commonDevice doesn't have yet
    @Throws(JSONException::class)
    fun consolidateJsonWithoutOverlay(perSensor: JSONObject?, commonDevice: JSONObject?): JSONObject? {
        // An empty side yields the other one
        if (perSensor == null || perSensor.length() == 0) {
            return commonDevice
        }
        if (commonDevice == null || commonDevice.length() == 0) {
            return perSensor
        }

        val vendorKeys = perSensor.names()!!
        val len = vendorKeys.length()
        for (i in 0 until len) {
            val key = vendorKeys.optString(i)
            val value = perSensor[key]
            // Values already in commonDevice are kept and only missing keys are copied. Example:
            // perSensor {"a":{"x":1,"z":3}} into {"a":{"x":0}} gives {"a":{"x":0,"z":3}}.
            if (!commonDevice.has(key)) {
                commonDevice.put(key, value)
            } else if (value is JSONObject) {
                // Recurses only when perSensor's value is an object; a non-object commonDevice
                // value under the same key makes getJSONObject throw.
                consolidateJsonWithoutOverlay(value, commonDevice.getJSONObject(key))
            }
        }
        return commonDevice
    }

    /**
     * Opens the named asset, decrypts it with Blowfish through a CipherInputStream and gunzips the
     * plaintext, so the asset must be compressed before it is encrypted; the whole decompressed
     * content is returned as bytes.
     */
    @Throws(IOException::class)
    private fun decryptJSonConfig(context: Context, file: String): ByteArray {
        try {
            val baseKey = "SL9CJhuZ"
            val realKey: String
            realKey = if (baseKey.isEmpty()) "MOT_DFT_" else baseKey

            val cipher = Cipher.getInstance("Blowfish")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(realKey.toByteArray(Charsets.UTF_8), cipher.algorithm))
            return GZIPInputStream(CipherInputStream(
                    context.assets.open(file), cipher)).use { gzip -> gzip.readBytes() }
        } catch (e: Exception) {
            // Every failure surfaces as an IOException
            throw if (e is IOException) e else IOException(e)
        }
    }

    // If there is a feasible device specific config, then use it, if not, use the original one
    private fun getFeasibleDeviceName(context: Context, device: String): String {
        // The RAM-specific name is looked up among the root asset names, and only an exact match
        // counts.
        val deviceSpecificConfig = "mcf_config_" + Util.combineDeviceWithRAM(context, device)
        var isExist = false
        try {
            val configList = context.assets.list("")
            if (configList != null && configList.contains(deviceSpecificConfig)) {
                isExist = true
            }
        } catch (e: IOException) {
            // A failed listing is logged and treated as not found, so the plain device name is
            // used.
            Log.e("camera2.shared", "failed to check /$deviceSpecificConfig, err:$e")
        }
        return if (!isExist) "mcf_config_$device" else deviceSpecificConfig
    }

    fun getRegion (context: Context) : String {
        // A null country becomes the string "null", which keeps the default region below.
        val country = Util.getCountry(context)?:"null"
        var region = "latam"
        val africaRegion = arrayOf("ao", "bf", "bj", "bw", "bi", "cm", "cv", "cf", "cd", "cg", "ci", "dz", "dj",
            "eg", "eh", "er", "et", "ga", "gq", "gh", "gm", "gn", "gw", "km", "ls", "lr", "ly", "mg", "mw", "ml",
            "mr", "mu", "ma", "mz", "na", "ng", "ne", "re", "rw", "sh", "st", "sn", "sc", "sl", "so", "ss", "sd",
            "sz", "tz", "tg", "tn", "ug", "yt", "za", "zm", "zw")
        val latamRegion = arrayOf("ag", "bb", "bol", "br", "bs", "cl", "gd", "gt", "gy", "hn", "ht", "jm", "kn", "lc",
            "mx", "pa", "pe", "py", "sr", "tt", "vc", "ve")
        val europeRegion = arrayOf("ax", "al", "ae", "ad", "at", "by", "be", "ba", "bh", "bg", "ch", "co", "cy",
            "cz", "de", "dk", "ee", "es", "fo", "fi", "fr", "gb", "gi", "gr", "gg", "hr", "hu", "ie", "is", "im",
            "in", "iq", "ir", "it", "il", "je", "jo", "kw", "lb", "li", "lk", "lt", "lv", "mk", "mt", "md", "mc",
            "me", "nl", "no", "nk", "om", "pl", "ps", "pt", "qa", "ro", "ru", "sa", "se", "sm",
            "sy", "rs", "sj", "se", "sk", "si", "tr", "ua", "uk", "va", "ye")
        val northAmericaRegion = arrayOf("ai", "ar", "bz", "ca", "cu", "cr", "do", "ni", "uy", "us", "sv")
        val oceaniaRegion = arrayOf("au", "pf", "nc", "nz", "nf", "um")
        val asianRegion = arrayOf("cn", "hk", "tw", "jp", "kp", "kr", "mo", "mn", "vn")

        // Latam and Africa are checked first and keep the default "latam"; Europe, North America
        // and Oceania give "us"; the Asian list gives "asia"; any other code stays "latam".
        // Example: "jp" gives "asia", "fr" gives "us", "zz" gives "latam".
        if (country != "null") {
            if (latamRegion.contains(country) || africaRegion.contains(country)) {
                // set LATAM as default
            } else if (europeRegion.contains(country) || northAmericaRegion.contains(country)
                || oceaniaRegion.contains(country)) {
                region = "us"
            } else if (asianRegion.contains(country)) {
                region = "asia"
            }
        }
        return region
    }

    @Throws(IOException::class)
    fun minifyJson(data: ByteArray) : String {
        // Minify Json file string
        val minifiedJson = String(data, Charsets.UTF_8)
        // Gson parses the text and re-serialises it, so whitespace between tokens is dropped: {
        // "a" : 1 } becomes {"a":1}.
        val stringReader = StringReader(minifiedJson)
        val parser = JsonParser()
        val jsonString: String
        try {
            val reader = JsonReader(stringReader)
            val isLenient = reader.isLenient
            // Lenient mode lets Gson accept input that strict JSON rejects, such as comments; the
            // finally block restores the previous setting even when parsing fails.
            reader.isLenient = true
            val element: JsonElement
            try {
                element = parser.parse(reader) ?: throw NullPointerException()
            } finally {
                reader.isLenient = isLenient
            }
            // Text left after the first value, such as two objects back to back, is rejected
            // instead of silently dropped.
            if (element !is JsonNull && reader.peek() != JsonToken.END_DOCUMENT) {
                throw JsonSyntaxException("Did not consume the entire document.")
            }
            jsonString = element.toString()
        } catch (e: MalformedJsonException) {
            throw JsonSyntaxException(e)
        } catch (e: IOException) {
            throw JsonIOException(e)
        } catch (e: NumberFormatException) {
            throw JsonSyntaxException(e)
        }
        return jsonString
    }

    @Throws(JSONException::class, IOException::class)
    fun parseJsonFile(file: File?, target: String): JSONObject? {
        // An empty name means no file; readOverrideMcfConfig relies on this when no patch file
        // exists.
        if (target.isEmpty()) {
            return null
        }

        val fileByte: ByteArray
        val jsonObj: JSONObject?

        FileInputStream(File(file, target)).use { fileInputStream ->
            DataInputStream(fileInputStream).use { dataInputStream ->
                fileByte = ByteArray(fileInputStream.available())
                // available() on a freshly opened FileInputStream gives the file's remaining
                // length here, so readFully reads the whole file; a missing file throws
                // FileNotFoundException, which is an IOException.
                dataInputStream.readFully(fileByte)
                // An empty file yields null rather than an empty object.
                jsonObj = if (fileByte.isNotEmpty()) {
                    JSONObject(minifyJson(fileByte))
                } else {
                    null
                }
                return jsonObj
            }
        }
    }

    @Throws(JSONException::class, IOException::class)
    fun readMcfConfig(context: Context, deviceName: String): ByteArray? {
        // This overload always reads the encrypted asset, never the override directory.
        return readMcfConfig(context, deviceName, false)
    }

    @Throws(JSONException::class, IOException::class)
    fun readOverrideMcfConfig(overrideFileDir: File?, deviceName: String): ByteArray {
        var sensorCount: Int
        var overridePatchFile = ""
        var overrideFile = ""
        val device = Util.stripVariant(deviceName)
        // Only file names starting with this prefix are considered; the variable is reused later
        // for the base file name.
        var overrideDeviceFile = "mcf_config_$device"

        if (null == overrideFileDir) {
            throw IOException("dir is null")
        }
        val fileList: Array<File>? = overrideFileDir.listFiles(FileFilter { file ->
            (file.isFile
                    && file.name.startsWith(overrideDeviceFile))
        })

        // Exactly one or two matching files are accepted; none, three or more, or an unreadable
        // directory (null list) throw.
        if (fileList == null || fileList.size != 1 && fileList.size != 2) {
            Log.e(TAG, "MCF config override file not found")
            throw IOException("MCF config override file not found")
        } else {
            if (fileList.size == 1) {
                overrideFile = fileList[0].name
            }

            if (fileList.size == 2) {
                // After sorting, the first name is the main config and the second is the patch; a
                // name that extends the other sorts after it, so "mcf_config_dev" comes before
                // "mcf_config_dev_patch".
                fileList.sortBy { it.name }
                overridePatchFile = fileList[1].name
                overrideFile = fileList[0].name
            }
        }

        try {
            // With a single file the patch name is empty, parseJsonFile returns null, and
            // consolidateJson returns the main config unchanged.
            val overridePatchConfig = parseJsonFile(overrideFileDir, overridePatchFile)
            val overrideConfig = parseJsonFile(overrideFileDir, overrideFile)
            val consolidateConfig = consolidateJson(overridePatchConfig, overrideConfig)
            sensorCount = 0

            if (consolidateConfig != null && consolidateConfig.length() != 0) {
                // Three is the fallback when no module has an "imagers" array; the first module
                // that has one sets the count from its length. Every top-level value must be an
                // object or getJSONObject throws.
                sensorCount = 3
                val module = consolidateConfig.names()!!
                val len = module.length()
                for (j in 0 until len) {
                    val key = module.optString(j)
                    val value = consolidateConfig.getJSONObject(key)
                    if (value.has("imagers")) {
                        val imagerSensor = value.getJSONArray("imagers")
                        sensorCount = imagerSensor.length()
                        break
                    }
                }
            }

            // Counts 2 to 9 pick a matching base file, while 0, 1 or anything above 9 fall back to
            // the four-sensor base. Example: an "imagers" array with 5 entries selects
            // mcf_config_base_five_sensor.
            overrideDeviceFile = when (sensorCount) {
                2 -> "mcf_config_base_two_sensor"
                3 -> "mcf_config_base_three_sensor"
                4 -> "mcf_config_base_four_sensor"
                5 -> "mcf_config_base_five_sensor"
                6 -> "mcf_config_base_six_sensor"
                7 -> "mcf_config_base_seven_sensor"
                8 -> "mcf_config_base_eight_sensor"
                9 -> "mcf_config_base_nine_sensor"
                else -> "mcf_config_base_four_sensor"
            }

            // The base file is read from the same directory and must exist there, or
            // FileInputStream throws.
            val baseConfig = parseJsonFile(overrideFileDir, overrideDeviceFile)
            // The base file's "common-device" block fills gaps in the device entry without
            // overwriting the device's own values.
            val usConfig = consolidateJsonForDevice(baseConfig, consolidateConfig, device)

            return usConfig.toString().toByteArray(Charsets.UTF_8)
        } catch (e: JSONException) {
            // The error is logged and rethrown unchanged; IOExceptions pass through without
            // logging.
            Log.e(TAG, "fail to consolidate and override MCF config")
            throw e
        }
    }

    fun readTuningMcfConfig(context: Context, deviceName: String): ByteArray {
        val device = Util.stripVariant(deviceName)
        // The name is resolved the same way as readMcfConfig's asset path, so both use the same
        // config name.
        var deviceOverride = getFeasibleDeviceName(context, device)
        // Q is API level 29; on other releases the suffix is empty and the check below looks for
        // the unsuffixed name.
        val suffixRequested = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) "_Q" else ""
        val deviceSpecificOverride = "$deviceOverride$suffixRequested"
        var isExist = false
        try {
            val overrideList = context.assets.list("")
            if (overrideList != null && overrideList.contains(deviceSpecificOverride)) {
                isExist = true
            }
        } catch (e: IOException) {
            Log.e("camera2.shared", "failed to check /$deviceSpecificOverride, err:$e")
        }
        if (isExist) {
            deviceOverride += suffixRequested
        }
        // Holding the TuningProviderHelper class lock serialises this query with any other code
        // that synchronises on that class object.
        synchronized(TuningProviderHelper::class.java) {
            // The empty JSON object is returned when the provider gives no cursor, no rows, no
            // "tuningConfig" column, or denies access.
            var tc = "{}".toByteArray(Charsets.UTF_8)
            val cr = context.contentResolver
            val uri = Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("com.motorola.imagertuning.content")
                    .appendPath(deviceOverride)
                    .build()

            try {
                // Only the first row is read, and use closes the cursor on every path.
                cr.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex("tuningConfig")
                        if (columnIndex != -1) {
                            tc = cursor.getBlob(columnIndex)
                        }
                    }
                }
            } catch (e: SecurityException) {
                // Only SecurityException is caught; other provider errors propagate to the caller.
                Log.e("TuningProviderHelper", "Unable to access com.motorola.imagertuning.content provider, using default values")
            }
            return tc
        }
    }

    @Throws(JSONException::class, IOException::class)
    fun readMcfConfig(context: Context, deviceName: String, isOverride: Boolean): ByteArray? {
        val device = Util.stripVariant(deviceName)
        val deviceOverride = getFeasibleDeviceName(context, device)

        if (isOverride) {
            // The override path reads plain JSON files from the app's files directory instead of
            // the encrypted assets.
            return readOverrideMcfConfig(context.filesDir, device)
        } else {
            val suffixRequested =
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    //Operate file suffixed for runtime Q
                    "_Q"
                } else {
                    ""
                }
            val deviceSpecificOverride = "$deviceOverride$suffixRequested"
            var isExist = false
            try {
                val overrideList = context.assets.list("")
                if (overrideList != null && overrideList.contains(deviceSpecificOverride)) {
                    isExist = true
                }
            } catch (e: IOException) {
                Log.e("camera2.shared", "failed to check /$deviceSpecificOverride, err:$e")
            }
            // Example: on API 29 with device foo and no RAM-specific asset, mcf_config_foo_Q is
            // used if that asset exists, otherwise mcf_config_foo.
            val targetDeviceConfig = if (isExist) {
                deviceOverride + suffixRequested
            } else {
                deviceOverride
            }
            return decryptJSonConfig(context, targetDeviceConfig)
        }
    }
}
