package com.motorola.camera.camerax_extensions

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.util.Log
import android.view.Surface
import com.motorola.camera.mcf.McfCustomKeyHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class MorphoHdrExtension(
    val jsonIndex: Int,
    val jsonConfig: JSONObject,
    val characteristics: CameraCharacteristics
) : Extension {
    companion object {
        val TAG = MorphoHdrExtension::class.simpleName
    }

    /**
     * 0 means no native client exists. Every native call is guarded on this.
     */
    private var jniClientId: Long = 0
    private lateinit var algoConfig: JSONObject
    private lateinit var filterConfig: JSONObject
    private var inputFrameCount = 0
    // The number of requests the last buildRequest made, one per EV of the lux row it chose.
    private var requestedFrameCount = 0

    /**
     * Constructs a capture request for each frame which will be passed to the camera device with
     *   settings specific to this extension.  The overall request config should be returned as
     *   a valid json string with array size matching that indicated in the extension config, or
     *   'null' in case of errors.  Implementors are expected to dynamically modify the request
     *   parameters based on the input results state.  This will typically be called multiple times
     *   during capture execution, allowing any custom state machines in the extensions to calculate
     *   and provide the necessary capture attributes for upcoming frames.
     *
     * @param[in] inputResult valid json serialization of results from previously captured frames
     * @param[in] streamType the stream type whose request config is desired
     *
     * @return the valid json serialization of the desired requests or 'null' in case of errors
     */
    override fun buildRequest(inputResult: String, streamType: Int): String? {
        // Stream type 0 is not handled by this extension and yields no request config.
        if (streamType == 0) {
            return null
        }

        val config = JSONObject()
        val cameraResults = JSONTokener(inputResult).nextValue() as JSONObject
        val cameraResultJson =
            JsonUtils.parse("results", cameraResults, 0) as JSONObject? ?: run {
                Log.e(TAG, "Unable to parse input result")
                return null
            }

        // Retrieve the ISO to Gain ratio
        val (analogGain, isoGain) = ExposureBracketUtil.getIsoToGain(
            cameraResultJson, characteristics
        )

        // Exposure Time and Gain at bottom and top of the EV arc.
        val arcTopInfo = ExposureBracketUtil.ExposureInfo()
        val arcBottomInfo = ExposureBracketUtil.ExposureInfo()
        if (!ExposureBracketUtil.getExpValue(
                cameraResultJson, characteristics,
                isoGain, arcTopInfo, arcBottomInfo
            )) {
            Log.e(TAG, "unable to retrieve exposure values")
            return null
        }

        // Scene lux reported in the latest result.
        val lux = (JsonUtils.parse(McfCustomKeyHelper.LUX_STD_KEY.name, cameraResultJson) as Number?)?.toDouble() ?: run {
            Log.e(TAG, "Lux value not found in results")
            return null
        }

        // Generate an EVs list from the ev curve definition array.
        var evList = ArrayList<Double>(inputFrameCount)
        val frameEvOnLux = JsonUtils.parse(
            "frame-ev-on-lux", filterConfig, jsonIndex
        ) as JSONArray? ?: run {
            Log.e(TAG, "EV Lux table not found in config")
            return null
        }
        for (i in 0 until frameEvOnLux.length()) {
            val luxToEv = frameEvOnLux[i] as JSONObject
            // A single entry without "lux" ahead of the match makes the whole request build fail.
            val curveLux = (JsonUtils.parse("lux", luxToEv) as Number?)?.toDouble() ?: return null
            // Takes the first entry whose lux threshold the scene lux reaches, so the table should
            // list entries from brightest to darkest. The last entry is the fallback when none
            // matches. With thresholds 400, 100, 0 and a scene lux of 150, the 100 entry's EVs are
            // used.
            if (lux >= curveLux || i == frameEvOnLux.length() - 1) {
                val evArr = JsonUtils.parse("ev", luxToEv) as JSONArray? ?: return null
                for (j in 0 until evArr.length()) {
                    evList.add(evArr.getDouble(j))
                }
                break
            }
        }

        // Generate the exposure curve anchors
        val expCurveAnchors = JsonUtils.parse(
            "exp-curve-anchors", filterConfig, jsonIndex
        ) as JSONObject?
        val gainsList = ArrayList<Double>()
        val gainsArr = JsonUtils.parse("gains", expCurveAnchors) as JSONArray?
        if (gainsArr != null) {
            for (i in 0 until gainsArr.length()) {
                val gain = gainsArr[i]
                // Entries are read as numbers, so a whole number written without a decimal point,
                // such as 2, is kept as well.
                if (gain is Number) {
                    gainsList.add(gain.toDouble())
                }
            }
        }

        val expsList = ArrayList<Double>()
        val expsArr = JsonUtils.parse("exposures", expCurveAnchors) as JSONArray?
        if (expsArr != null) {
            for (i in 0 until expsArr.length()) {
                val exp = expsArr[i]
                if (exp is Number) {
                    expsList.add(exp.toDouble())
                }
            }
        }
        // Gains and exposures pair up by index, so the two lists must be the same length. When
        // "exp-curve-anchors" is absent, both lists are empty and pass this check.
        if (gainsList.size != expsList.size) {
            Log.e(TAG, "exp-curve-anchors list sizes don't match")
            return null
        }

        val combinedList = ArrayList<ExposureBracketUtil.ExposureInfo>(gainsList.size)
        for (i in gainsList.indices) {
            combinedList.add(ExposureBracketUtil.ExposureInfo(gainsList[i], expsList[i]))
        }

        // Create brackets based on EV and EV Curve.
        val antibandingStrategy = ExposureBracketUtil.getAntibandingStrategy(cameraResultJson)
        val requests = JSONArray()
        // One request per EV, in evList order. processStream receives the results in this same
        // order.
        for (i in evList.indices) {
            val request = JSONObject()
            val bracketExposure = ExposureBracketUtil.ExposureInfo()
            ExposureBracketUtil.calcExposureAtEv(combinedList,
                    arcTopInfo, arcBottomInfo, evList[i],
                    antibandingStrategy, bracketExposure)
            ExposureBracketUtil.constructBracketingRequest(request, bracketExposure, analogGain)

            // Set other request parameters
            JsonUtils.buildJsonRequest(request, CaptureRequest.EDGE_MODE,
                                       CaptureRequest.EDGE_MODE_HIGH_QUALITY)
            JsonUtils.buildJsonRequest(request, CaptureRequest.NOISE_REDUCTION_MODE,
                                       CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)
            // Locking AWB keeps white balance the same across brackets, so the frames differ only
            // in exposure.
            JsonUtils.buildJsonRequest(request,
                                       CaptureRequest.CONTROL_AWB_LOCK,true)

            // Devices that reject the vendor cshot keys are skipped
            try {
                // A null key adds nothing. Otherwise the cshot mode is set only when the last
                // reported available mode is 1.
                McfCustomKeyHelper.MTK_AVAILABLE_CSHOT_MODES_KEY?.let {
                    val availModes = characteristics.get(it)
                    if (availModes?.last() == 1) {
                        // The cshot mode value is a one-element array holding 1.
                        val cShotModes = IntArray(1)
                        for (j in 0 until 1) {
                            cShotModes[j] = 1
                        }
                        JsonUtils.buildJsonRequest(
                            request, McfCustomKeyHelper.MTK_CSHOT_MODE_KEY, cShotModes
                        )
                    }
                }
            } catch (e : IllegalArgumentException) {
                // do nothing
            }

            requests.put(request)
        }

        // The output has the shape {"requests": [ ... ]}.
        requestedFrameCount = requests.length()
        config.put("requests", requests)
        return config.toString()
    }

    /**
     * Provides a setup surface to setup the extension pipeline downstream.  Each extension
     *   implementor is responsible for setting up the surface based on the processing.
     *
     * Example: in case of a stream that doesn't require any processing, this could be the surface
     *   that was originally provided as the setup surface.  In other cases, the extension would
     *   be expected to setup an 'ImageReader' surface to which its processing callbacks will be
     *   routed after input streams provided to it are processed.  Any dynamic switching in
     *   surfaces can be expected to be taken care of by the extension interface.
     *
     * @param[in] surface valid nonnull surface to define the desired dimensions, buffer
     *   usage, and related config parameters
     * @param[in] streamType the stream type for which the setup surface needs to be updated
     *
     * @return valid concrete surface which will receive calls to `processStream()` below,
     *   or 'null' in case of errors
     */
    override fun configureStream(surface: Surface, streamType: Int): Surface? {
        if (streamType == 0)
            return null

        // A native client from a successful initialize is required.
        if (jniClientId == 0.toLong()) {
            Log.e(TAG, "client id is invalid")
            return null
        }

        return ExtensionEngine.configureCaptureStreamNative(jniClientId, null, inputFrameCount,
                                                            surface)
    }

    /**
     * Release all extension resources associated with the provided stream.
     *
     * @param[in] streamType the stream type to be released
     */
    override fun deinitialize(streamType: Int) {
        if (streamType == 0)
            return

        if (jniClientId == 0.toLong())
            return

        ExtensionEngine.deinitializeNative(jniClientId)
        // Resetting to 0 makes a repeated deinitialize a no-op and keeps initialize from releasing
        // this client twice.
        jniClientId = 0
    }

    /**
     * Mandatory method for extension implementors to convey its current capabilities, which
     *   will be translated internally into the camera extension capabilities interface for
     *   use by application developers.  The provided string must contain a valid json
     *   serialization of the config.
     *
     * The output config json, in its most basic form, is expected to contain keys
     *   representing the following:
     *      captureRequestCount:  -- valid integer value indicates minimum number of frames to
     *                                 be requested in capture requests for the output of the
     *                                 difference captured.
     *      previewResultCount:   -- integer value indicates number of previous frames that need
     *                                 to be accessed and cached for use with the delta json
     *                                 generator.
     *      previewResultsOfInterest: { -- array list of capture result keys whose values are
     *          {                            expected to be passed to the json delta generator
     *              scope:               to construct the diff for subsequent requests.
     *              key:                 each entry also includes a 'scope' parameter to
     *              asArray:             indicate when the values should be cached (they will
     *          },  ...                  be cached on every preview frame, and when the extension
     *      }                            is triggered)
     *
     * Additional keys can be added as needed to enable advanced configurability of extensions
     *   in the future.  Unrecognized keys can also be generally ignored.
     *
     * @return json config
     */
    @Throws(JSONException::class)
    override fun getExtensionConfig(): String {
        val config = JSONObject()
        // Only the latest preview result is cached for buildRequest.
        config.put("previewResultCount", 1)
        // This is 0 until isSupported has run.
        config.put("captureRequestCount", inputFrameCount)

        val expectedResults = JSONArray()

        // Each sample value has its key's value type: Long for exposure time and frame duration,
        // Int for sensitivity and the modes, Byte for the submode, Float for gain and lux.
        JsonUtils.buildJsonResult(expectedResults, CaptureResult.SENSOR_EXPOSURE_TIME, 1L)
        JsonUtils.buildJsonResult(expectedResults, CaptureResult.SENSOR_FRAME_DURATION, 1L)
        JsonUtils.buildJsonResult(expectedResults, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                                  1)
        JsonUtils.buildJsonResult(expectedResults, CaptureResult.SENSOR_SENSITIVITY, 1)
        JsonUtils.buildJsonResult(expectedResults, CaptureResult.CONTROL_AE_ANTIBANDING_MODE, 1)
        JsonUtils.buildJsonResult(expectedResults, CaptureResult.STATISTICS_SCENE_FLICKER, 1)

        JsonUtils.buildJsonResult(expectedResults, McfCustomKeyHelper.ANTIBANDING_SUBMODE_KEY, 1.toByte())
        JsonUtils.buildJsonResult(expectedResults, McfCustomKeyHelper.ISO100_GAIN_KEY, 1.0f)
        // buildRequest reads the scene lux from this key when choosing the EV row.
        JsonUtils.buildJsonResult(expectedResults, McfCustomKeyHelper.LUX_STD_KEY, 1.0f)

        config.put("previewResultsOfInterest", expectedResults)

        return config.toString()
    }

    /**
     * Setup any candidate resources needed by the extension.  Extensions can be selected
     *   by an application.
     *
     * @param[in] streamType the stream type for which the extension is being initialized
     *
     * @return 'true' if successful, or 'false' in case of errors
     */
    override fun initialize(streamType: Int): Boolean {
        // Stream type 0 counts as a successful no-op here, while the other entry points return
        // null or false, or do nothing, for it.
        if (streamType == 0)
            return true
        // Re-initializing releases the previous native client first, so it is not left allocated.
        if (jniClientId != 0.toLong()) {
            deinitialize(streamType)
        }
        jniClientId = ExtensionEngine.initializeNative("morpho-hdr")
        // A native id of 0 means initialization failed.
        return jniClientId != 0.toLong()
    }

    /**
     * This method tells the client if the extension is supported so a decision can
     *   be made to use this extension or not based on input configuration settings.
     *
     * @return 'true' extension is supported, 'false' not supported
     */
    override fun isSupported(): Boolean {
        // -1 means no config slot exists for this camera.
        if (jsonIndex == -1) {
            return false
        }

        // isSupported also loads algoConfig and filterConfig and sets inputFrameCount, so it must
        // succeed before buildRequest or processStream runs. Otherwise reading the lateinit
        // configs throws UninitializedPropertyAccessException, and inputFrameCount stays 0.
        algoConfig = JsonUtils.parse("VNR0-hdr", jsonConfig) as JSONObject? ?: run {
            Log.e(TAG, "Config missing for algo")
            return false
        }
        // Only an explicit true enables the extension. A missing or false "enable" makes it
        // unsupported.
        if ((JsonUtils.parse("enable", algoConfig, jsonIndex) as Boolean?) != true) {
            return false
        }

        val stateMachine = JsonUtils.parse("state-machine", jsonConfig) as JSONObject?
        filterConfig = JsonUtils.parse("hdr", stateMachine) as JSONObject? ?: run {
            Log.e(TAG, "SM config missing for algo")
            return false
        }

        // Frame count is the longest EV list in the lux table
        var maxFrameCount = 0
        val frameEvOnLux = JsonUtils.parse(
            "frame-ev-on-lux", filterConfig, jsonIndex) as JSONArray?
        if (frameEvOnLux != null) {
            // An empty table gives the empty range 0..-1, so the frame count stays 0.
            for (i in 0..(frameEvOnLux.length() - 1)) {
                val luxToEv = frameEvOnLux[i] as JSONObject
                val evArr = JsonUtils.parse("ev", luxToEv) as JSONArray?
                if ((evArr != null) && (maxFrameCount < evArr.length())) {
                    maxFrameCount = evArr.length()
                }
            }
        }
        inputFrameCount = maxFrameCount

        return true
    }

    /**
     * Extension implementors can process each set of captured frames according to their
     *   implemented extension shader pipeline or other means.  The provided string must
     *   be interpreted as a valid json serialization of multiple results, each of whose
     *   constituent arrays are in the order as provided in the request from the extension.
     *   In addition to camera result json, a nonameable buffer of mapped frames is also
     *   passed as fd entries, with offsets matching the indices in the result.
     *
     * Optimization: in case the pipeline cannot produce the output in this step, the
     *   processing can be simply queued for later processing, and the final camera
     *   processing can be queued for later processing, with output queued back dynamically.
     *
     * Note: output frames are not expected to be used by the framework after the lifetime
     *   of the streams provided as input parameters.  Implementors are expected to extend
     *   that lifetime if necessary for the continued processing.
     *
     * @param[in] results json stringification of input result objects including frame
     *   information
     * @param[in] streamType the stream type for which the processing step is being invoked
     *
     * @return proceed (true) or defer (false) the HAL3 result dispatch step. If the dispatch
     *                 is deferred, the extension is then expected to dispatch results to the
     *                 client using the onExtensionResultsReady() framework callback.
     */
    override fun processStream(results: String, streamType: Int): Boolean {
        if (streamType == 0)
            return true

        if (jniClientId == 0.toLong()) {
            Log.e(TAG, "client id is invalid")
            return false
        }

        val cameraResults = JSONTokener(results).nextValue() as JSONObject
        val cameraResultJson =
            JsonUtils.parse("results", cameraResults) as JSONArray? ?: run {
                Log.e(TAG, "Unable to parse input results")
                return false
            }
        // The result count must match exactly, so extra or missing results reject the whole set.
        if (cameraResultJson.length() != requestedFrameCount) {
            Log.e(TAG, "Input count(${cameraResultJson.length()} " +
                        "not matching requested count " +
                        "$requestedFrameCount")
            return false
        }

        val algoInputParams = JSONObject()
        algoInputParams.put("ghost_det_sen_level",
                            JsonUtils.parse("ghostSenLel", algoConfig, jsonIndex))
        algoInputParams.put("ghost_rate_thres",
                            JsonUtils.parse("ghostRate_threadhold", algoConfig, jsonIndex))
        algoInputParams.put("contrast_level",
                            JsonUtils.parse("contract_level", algoConfig, jsonIndex))
        algoInputParams.put("dr_check_params", 0)    // always set to 0
        algoInputParams.put("saturation_level",
                            JsonUtils.parse("saturation_level", algoConfig, jsonIndex))
        algoInputParams.put("ghost_rem_strength_level",
                            JsonUtils.parse("ghost_rem_strength_level", algoConfig, jsonIndex))
        algoInputParams.put("rel_rect_rate_thres",
                            JsonUtils.parse("rel_rect_rate_thres", algoConfig, jsonIndex))
        algoInputParams.put("shrink_ratio",
                            JsonUtils.parse("shrink_ratio", algoConfig, jsonIndex))
        algoInputParams.put("frameDump", JsonUtils.parse("frame_dump", algoConfig, jsonIndex))

        val algoInParams = JSONObject()
        algoInParams.put("in-params", algoInputParams)

        // The result is returned unchanged as the proceed (true) or defer (false) decision for
        // result dispatch.
        return ExtensionEngine.processNative(jniClientId, algoInParams.toString(),
            true, requestedFrameCount)
    }
}
