/*
 * Decides from a JSON config whether a multi-frame refiner extension is available, then drives it
 * through the native engine. isSupported reads the algorithm section and the state-machine "hdr"
 * section, and records the longest EV list. getExtensionConfig advertises the request count and
 * the result keys it wants. buildRequest turns one preview result into a bracket of capture
 * requests, one per EV. processStream packs per-frame ISO, exposure and face rectangles into an
 * in-params object for native processing. isSupported must run first because it assigns the
 * lateinit configs; initialize must run before configureStream and processStream, and stream type
 * 0 returns early everywhere.
 */
package com.motorola.camera.camerax_extensions

import android.graphics.Point
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.util.Log
import android.view.Surface

import com.motorola.camera.camerax_extensions.ExposureBracketUtil.ExposureInfo
import com.motorola.camera.mcf.McfCustomKeyHelper

import java.util.ArrayList
import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * jsonIndex selects the per-entry value inside indexed config arrays; -1 makes isSupported return
 * false at once.
 */
class MorphoRefinerExtension(jsonIndex: Int, jsonConfig: JSONObject, characteristics: CameraCharacteristics) : Extension {

    companion object {
        val TAG = MorphoRefinerExtension::class.simpleName
    }

    val characteristics = characteristics
    val jsonIndex = jsonIndex
    val jsonConfig = jsonConfig
    /**
     * Assigned only inside isSupported: algoConfig as soon as its section exists, filterConfig
     * after the enable check passes; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var algoConfig: JSONObject
    lateinit var filterConfig: JSONObject

    // client ID
    var jniClientId = 0L

    /**
     * Length of the longest "ev" array across all lux rows, or 0 when the table is absent;
     * reported as captureRequestCount and handed to the native stream setup.
     */
    var maxInputFrameCount = 0
    /**
     * Target rectangle for scaling face coordinates in processStream and the size passed to
     * configureCaptureStreamNative.
     */
    var captureSize = Point(0, 0)

    /**
     * Returns false when jsonIndex is -1, the algorithm section is missing, "enable" is not true
     * at jsonIndex, or the state-machine hdr section is missing. Otherwise it returns true even
     * without an EV table. Example: rows with ev lists of lengths 3, 5 and 4 give
     * maxInputFrameCount 5.
     */
    override fun isSupported(): Boolean {
        // check if algorithm is present
        if (jsonIndex != -1) {
            algoConfig = JsonUtils.parse<JSONObject>("morpho-image-refiner-hdr", jsonConfig)
                ?: run {
                    Log.e(TAG, "Config missing for algo")
                    return false
                }
            // A missing or null "enable" counts the same as false.
            if (JsonUtils.parse<Boolean>("enable", algoConfig, jsonIndex) == true) {
                // algorithm is found
            } else {
                return false
            }
        } else {
            return false
        }

        // check if it is supported
        filterConfig = JsonUtils.parse<JSONObject>("hdr",
            JsonUtils.parse<JSONObject>("state-machine", jsonConfig))
            ?: run {
                Log.e(TAG, "SM config missing for algo")
                return false
            }

        // filter config is also available. Find the longest EV list in the lux table
        maxInputFrameCount = JsonUtils.parse<JSONArray>("frame-ev-on-lux",
            filterConfig, jsonIndex)?.let { evLuxTable ->
            var maxFrameCount = 0
            for (i in 0 until evLuxTable.length()) {
                // Each row must be a JSONObject; any other entry type makes the cast throw.
                val evLuxEntry = evLuxTable.get(i) as JSONObject
                val evArray = JsonUtils.parse<JSONArray>("ev", evLuxEntry)

                // Rows without an "ev" array are skipped rather than counted as zero.
                if (evArray != null && maxFrameCount < evArray.length()) {
                    maxFrameCount = evArray.length()
                }
            }
            maxFrameCount
        } ?: run {
            0
        }

        return true
    }

    /**
     * Builds the description the engine reads: one preview result wanted, maxInputFrameCount
     * capture requests, a preview request template, and the preview and capture result keys later
     * read by buildRequest and processStream.
     */
    override fun getExtensionConfig(): String {
        val jsonConfig = JSONObject()
        jsonConfig.put("previewResultCount", 1)
        jsonConfig.put("captureRequestCount", maxInputFrameCount)

        // preview request
        val previewRequests = JSONObject()
        // The !! throws if the device reports no face-detect modes characteristic.
        val rawFaceModes = characteristics
            .get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)!!
        val requests = JSONArray()
        val request = JSONObject()
        JsonUtils.buildJsonRequest(request, CaptureRequest.STATISTICS_FACE_DETECT_MODE,
            rawFaceModes.last())
        requests.put(request)
        previewRequests.put("requests", requests)
        jsonConfig.put("previewCaptureRequests", previewRequests.toString())

        // preview results
        val previewResults = JSONArray()
        JsonUtils.buildJsonResult(previewResults, CaptureResult.SENSOR_EXPOSURE_TIME,
            1.toLong())
        JsonUtils.buildJsonResult(previewResults, CaptureResult.SENSOR_FRAME_DURATION,
            1.toLong())
        JsonUtils.buildJsonResult(previewResults, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST,
            1.toInt())
        JsonUtils.buildJsonResult(previewResults, CaptureResult.SENSOR_SENSITIVITY,
            1.toInt())
        JsonUtils.buildJsonResult(previewResults, CaptureResult.CONTROL_AE_ANTIBANDING_MODE,
            1.toInt())
        JsonUtils.buildJsonResult(previewResults, CaptureResult.STATISTICS_SCENE_FLICKER,
            1.toInt())
        JsonUtils.buildJsonResult(previewResults, McfCustomKeyHelper.ANTIBANDING_SUBMODE_KEY,
            1.toByte())
        JsonUtils.buildJsonResult(previewResults, McfCustomKeyHelper.ISO100_GAIN_KEY,
            1.toFloat())
        JsonUtils.buildJsonResult(previewResults, McfCustomKeyHelper.LUX_STD_KEY,
            1.toFloat())
        JsonUtils.buildJsonResult(previewResults, McfCustomKeyHelper.MOT_ADRC_GAIN_KEY,
            1.toFloat())
        jsonConfig.put("previewResultsOfInterest", previewResults)

        // capture results
        val captureResults = JSONArray()
        // Faces, crop region, sensitivity, boost, exposure and lux are the capture keys that
        // processStream reads per frame.
        JsonUtils.buildJsonResult(captureResults, CaptureResult.STATISTICS_FACES,
            "Face[")
        JsonUtils.buildJsonResult(captureResults, CaptureResult.SCALER_CROP_REGION,
            "Rect")
        JsonUtils.buildJsonResult(captureResults, CaptureResult.SENSOR_SENSITIVITY,
            1.toInt())
        JsonUtils.buildJsonResult(captureResults, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST,
            1.toInt())
        JsonUtils.buildJsonResult(captureResults, CaptureResult.SENSOR_EXPOSURE_TIME,
            1.toLong())
        JsonUtils.buildJsonResult(captureResults, McfCustomKeyHelper.LUX_STD_KEY,
            1.toFloat())
        jsonConfig.put("captureResultsOfInterest", captureResults)

        return jsonConfig.toString()
    }

    /**
     * Assembles in-params from three parts: init and control params looked up in config-database,
     * and runtime params taken from tuning-database by lux and then filled with per-frame arrays.
     * Returns the native result, or false on any missing piece.
     */
    override fun processStream(results: String, streamType: Int): Boolean {
        if (streamType == 0) {
            return true
        }
        // Zero means initialize has not succeeded or deinitialize has run.
        if (jniClientId == 0L) {
            Log.e(TAG, "client id is invalid")
            return false
        }

        val inputResults = JsonUtils.parse<JSONArray>("results",
            JSONTokener(results).nextValue() as JSONObject)
                ?: run {
                    Log.e(TAG, "Unable to parse input results")
                    return false
                }
        val hdrInParams = JSONObject()
        val hdrConfigDb = JsonUtils.parse<JSONObject>("config-database", algoConfig)
            ?: run {
                Log.e(TAG, "Failed to find config-database")
                return false
            }
        var hdrConfigTable = JsonUtils.parse<JSONObject>("config-table", algoConfig, jsonIndex)
            ?: run {
                Log.e(TAG, "Failed to find config-table")
                return false
            }
        var hdrRuntimeParams: JSONObject? = null
        // Both keys are names into config-database, not the parameter objects themselves.
        if (hdrConfigTable.has("init-param") && hdrConfigTable.has("control-params")) {
            // checking if JSONObject exists for each of these keys, not checking for
            // required runtime params just yet.
            val initParamKey = hdrConfigTable.getString("init-param")
            val controlParamsKey = hdrConfigTable.getString("control-params")
            val initParam = JsonUtils.parse<JSONObject>(initParamKey, hdrConfigDb) ?: run {
                Log.e(TAG, "Failed to find init-param")
                return false
            }
            hdrInParams.put("mInitParam", initParam)
            val controlParams = JsonUtils.parse<JSONObject>(controlParamsKey, hdrConfigDb)
                ?: run {
                    Log.e(TAG, "Failed to find control-params")
                    return false
                }
            hdrInParams.put("mControlParam", controlParams)

            // extract tuning table key string using lux value
            val luxStd = JsonUtils.parse<Double>(McfCustomKeyHelper.LUX_STD_KEY.name,
                inputResults.get(0) as JSONObject)
                ?: run {
                    Log.e(TAG, "Lux value not found in results for processStream")
                    return false
                }
            val tuningtable = JsonUtils.parse<JSONObject>("tuning-table",
                algoConfig, jsonIndex)
            val tuningKeys = tuningtable?.keys() ?: emptyList<String>().iterator()
            for (it in tuningKeys) {
                if (it.toDouble() <= luxStd) {
                    // hit
                    val tuningtableKey: String = JsonUtils.parse<String>(it, tuningtable)
                        ?: "not_found"
                    val tuningparams = JsonUtils.parse<JSONObject>("tuning-database",
                        algoConfig)
                    hdrRuntimeParams = JsonUtils.parse<JSONObject>(tuningtableKey, tuningparams)
                    // The loop stops at the first matching threshold even if its tuning-database
                    // entry turns out to be missing.
                    break
                }
            }
            // iso, exp and faces arrays are filled in frame order so that index i of each
            // describes frame i.
            hdrRuntimeParams?.let { runtimeParams ->
                val isoRuntimeArray = JSONArray()
                val expRuntimeArray = JSONArray()
                val facesRuntimeArray = JSONArray()
                for (i in 0 until inputResults.length()) {
                    val frame = inputResults.get(i) as JSONObject
                    // A missing exposure becomes 0 and a missing ISO becomes 100; the frame is
                    // still included.
                    val exp = JsonUtils.parse<Long>(CaptureResult.SENSOR_EXPOSURE_TIME.name, frame) ?: run {
                        Log.w(TAG, "No exp found")
                        0
                    }
                    var iso = JsonUtils.parse<Int>(CaptureResult.SENSOR_SENSITIVITY.name, frame) ?: run {
                        Log.w(TAG, "No iso found")
                        100
                    }
                    val boostIso = JsonUtils.parse<Int>(
                        CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.name, frame)
                    if (boostIso != null) {
                        // The boost is a percentage applied with integer math. Example: ISO 400
                        // with boost 150 gives 400*150/100 = 600, and fractions are truncated.
                        iso = iso * boostIso / 100
                    }
                    val facesInScaledPreview = JSONArray()
                    val scalerCrop = JsonUtils.parseRect(
                        JsonUtils.parse<String>(CaptureResult.SCALER_CROP_REGION.name, frame) ?: "")
                    val activeArraySize = characteristics
                        .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
                    val faces = JsonUtils.parse<JSONArray>(CaptureResult.STATISTICS_FACES.name, frame)
                    val faceList = arrayListOf<JSONObject>()
                    faces?.let { faceArray ->
                        for (j in 0 until faceArray.length()) {
                            val face = faceArray.get(j) as? JSONObject
                            if (face != null) {
                                faceList.add(face)
                            }
                        }
                    }
                    // Face rectangles are mapped from active-array coordinates through the crop
                    // region into a rectangle of captureSize.
                    val scaledFaceRects = JsonUtils.getScaledFaceRects(faceList, activeArraySize,
                        scalerCrop, Rect(0, 0, captureSize.x, captureSize.y))
                    if (scaledFaceRects.isNotEmpty()) {
                        for (rect in scaledFaceRects) {
                            val rectJson = JSONArray()
                            rectJson.put(rect.left)
                            rectJson.put(rect.top)
                            rectJson.put(rect.right)
                            rectJson.put(rect.bottom)
                            facesInScaledPreview.put(rectJson)
                        }
                    }
                    isoRuntimeArray.put(iso)
                    expRuntimeArray.put(exp)
                    // A frame with no faces still adds an empty array, keeping the per-frame
                    // arrays the same length.
                    facesRuntimeArray.put(facesInScaledPreview)
                }

                runtimeParams.put("iso", isoRuntimeArray)
                runtimeParams.put("exp", expRuntimeArray)
                runtimeParams.put("faces", facesRuntimeArray)

                hdrInParams.put("mRuntimeParam", runtimeParams)
                val parentJson = JSONObject()
                parentJson.put("in-params", hdrInParams)
                // The frame count tells the native side how many buffered inputs belong to this
                // call.
                return ExtensionEngine.processNative(jniClientId, parentJson.toString(),
                    true, inputResults.length())
            }
        } else {
            Log.e(TAG, "Failed to find init-param or control-params in config-table")
            return false
        }

        // Reached when no lux threshold matched, the tuning table is absent, or the chosen tuning
        // entry was not found.
        Log.e(TAG, "Failed to find runtime params")
        return false
    }

    /**
     * Reads the first preview result, derives base and maximum exposure, picks the EV row for the
     * measured lux and emits one capture request per EV. Returns null on any missing input so no
     * bracket is sent.
     */
    override fun buildRequest(inputResult: String, streamType: Int): String? {
        if (streamType == 0) {
            return null
        }
        val requests = JSONArray()
        val parent = JSONObject()

        val inputResults: JSONObject = JsonUtils.parse<JSONObject>("results",
            JSONTokener(inputResult).nextValue() as JSONObject, 0)
                ?: run {
                    Log.e(TAG, "Unable to parse input result")
                    return null
                }

        // The pair's first value is the base ISO used when writing sensitivity and its second is
        // the maximum gain limiting getExpValue.
        val isoExposurePair = ExposureBracketUtil.getIsoToGain(inputResults, characteristics)
        val baseIso = isoExposurePair.first.toFloat()
        val maxGain = isoExposurePair.second.toFloat()
        var baseExposureInfo = ExposureInfo()
        var maxExposureInfo = ExposureInfo()

        // getExpValue fills baseExposureInfo and maxExposureInfo in place, so both must be created
        // before this call.
        if (!ExposureBracketUtil.getExpValue(inputResults, characteristics, maxGain,
                baseExposureInfo, maxExposureInfo)) {
            Log.e(TAG, "unable to retrieve exposure values")
            return null
        }
        val luxStd = JsonUtils.parse<Double>(McfCustomKeyHelper.LUX_STD_KEY.name,
                inputResults)
            ?: run {
                Log.e(TAG, "Lux value not found in results")
                return null
            }

        // compute ev list
        var evList = LinkedList<Double>()
        // Rows are scanned in order; the first whose lux is not above the measured lux is used,
        // and the last row is the fallback. Example: rows at 500, 50 and 0 with lux 120 select the
        // 50 row, while lux -1 still selects the last row.
        JsonUtils.parse<JSONArray>("frame-ev-on-lux", filterConfig, jsonIndex)?.let { evLuxTable ->
            for (i in 0 until evLuxTable.length()) {
                val evLuxEntry = evLuxTable.get(i) as JSONObject
                // This return leaves buildRequest itself, not only the let block.
                val luxInEntry = JsonUtils.parse<Double>("lux", evLuxEntry) ?: return null
                if (luxStd >= luxInEntry ||
                    i == (evLuxTable.length() - 1)) {
                    val evArray: JSONArray = JsonUtils.parse<JSONArray>("ev", evLuxEntry)
                        ?: return null
                    for (j in 0 until evArray.length()) {
                        val ev = evArray.getDouble(j)
                        // Values within 0.0004 of zero count as EV0. Example: [-2, 0, 2] becomes
                        // [0, -2, 2]; several near-zero values each go to the front, ending up in
                        // reverse order.
                        if (Math.abs(ev - 0.0) < 0.0004) {
                            // EV0 goes to the front of the list so that it is requested first
                            evList.push(ev)
                        } else {
                            evList.add(ev)
                        }
                    }
                    break
                }
            }
        } ?: run {
            Log.e(TAG, "EV Lux table not found in config")
            return null
        }

        // construct exposure list from EV list
        // params to compute gain
        val expCurveAnchors = JsonUtils.parse<JSONObject>("exp-curve-anchors",
            filterConfig, jsonIndex)
        // Non-numeric entries are dropped, which can leave the two lists with different sizes and
        // trip the check below.
        val gainAnchors = ArrayList<Double>()
        JsonUtils.parse<JSONArray>("gains", expCurveAnchors)?.let { gainArray ->
            for (j in 0 until gainArray.length()) {
                val gain = gainArray.get(j)
                // Entries are read as numbers, so a whole-number literal such as 1, which org.json
                // reads as an Integer, is kept as well.
                if (gain is Number) {
                    gainAnchors.add(gain.toDouble())
                }
            }
        }
        val exposureAnchors = ArrayList<Double>()
        JsonUtils.parse<JSONArray>("exposures", expCurveAnchors)?.let { exposureArray ->
            for (j in 0 until exposureArray.length()) {
                val exposure = exposureArray.get(j)
                if (exposure is Number) {
                    exposureAnchors.add(exposure.toDouble())
                }
            }
        }
        // Gains and exposures are paired by index into curve points, so their counts must match.
        if (gainAnchors.size != exposureAnchors.size) {
            Log.e(TAG, "exp-curve-anchors list sizes don't match")
            return null
        }
        // convert to ExposureInfo type
        val converted = ArrayList(gainAnchors.mapIndexed { index, gain ->
            val exposure = exposureAnchors[index]
            ExposureInfo(gain, exposure)
        })
        val rawFaceModes = characteristics
            .get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)!!
        val antibandingStrategy = ExposureBracketUtil.getAntibandingStrategy(inputResults)
        // Requests follow evList order, so the EV0 frame is always the first request when the row
        // has one.
        evList.forEach { ev ->
            val request = JSONObject()
            val exposureInfo = ExposureInfo()
            // calcExposureAtEv writes its result into exposureInfo, using the anchor curve, the
            // base and maximum exposures and the antibanding strategy.
            ExposureBracketUtil.calcExposureAtEv(converted, baseExposureInfo,
                maxExposureInfo, ev, antibandingStrategy, exposureInfo)
            ExposureBracketUtil.constructBracketingRequest(request, exposureInfo,
                baseIso)
            JsonUtils.buildJsonRequest(request, CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY)
            JsonUtils.buildJsonRequest(request, CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)
            // AWB is locked so white balance stays the same across the bracketed frames.
            JsonUtils.buildJsonRequest(request, CaptureRequest.CONTROL_AWB_LOCK, true)
            // A lookup that throws IllegalArgumentException is caught, so the request is still
            // built without the cshot tag.
            try {
                McfCustomKeyHelper.MTK_AVAILABLE_CSHOT_MODES_KEY?.let {
                    characteristics.get(it)?.let { supportedCshotModes ->
                        if (supportedCshotModes.last() == 1) {
                            JsonUtils.buildJsonRequest(request, McfCustomKeyHelper.MTK_CSHOT_MODE_KEY,
                                                       kotlin.IntArray(1) { 1 })
                        }
                    }
                }
            } catch (e: IllegalArgumentException) {
                // do nothing
            }

            val faceMode = rawFaceModes.last()
            JsonUtils.buildJsonRequest(request, CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                faceMode)
            requests.put(request)
        }
        parent.put("requests", requests)

        return parent.toString()
    }

    /**
     * Hands the capture surface to the native client and returns the surface it gives back; null
     * when the stream type is 0 or no client exists.
     */
    override fun configureStream(surface: Surface, streamType: Int): Surface? {
        if (streamType == 0) {
            return null
        }

        if (jniClientId == 0L) {
            Log.e(TAG, "client id is invalid")
            return null
        }
        return ExtensionEngine.configureCaptureStreamNative(jniClientId,
            captureSize,
            maxInputFrameCount,
            surface)
    }

    /**
     * An existing client is released first, so at most one native client id is held. Returns true
     * only when the engine hands back a nonzero id.
     */
    override fun initialize(streamType: Int): Boolean {
        if (streamType == 0) {
            return true
        }
        var initAlgo = false
        if (jniClientId != 0L) {
            deinitialize(streamType)
        }
        jniClientId = ExtensionEngine.initializeNative("morpho-refiner")
        if (jniClientId != 0L) {
            initAlgo = true
        }
        return initAlgo
    }

    /**
     * Resetting the id to 0 makes processStream and configureStream refuse work until initialize
     * runs again; later calls return early.
     */
    override fun deinitialize(streamType: Int) {
        if (streamType == 0) {
            return
        }
        if (jniClientId == 0L) {
            return
        }
        ExtensionEngine.deinitializeNative(jniClientId)
        jniClientId = 0L
    }
}
