/*
 * Runs a multi-frame portrait capture through a native processing engine, configured from a JSON
 * document at a per-device index. isSupported must run first: it stores the algorithm section, the
 * state-machine section and the required frame count, which the other methods read. buildRequest
 * turns recent preview results into one exposure-bracketed capture request per EV step and keeps
 * the lux, gain and EV steps it used. processStream then sends those same values, with the
 * captured frames, to the native client that initialize opened and configureStream bound to a
 * surface. Every method that takes a stream type does nothing for type 0.
 */
package com.motorola.camera.camerax_extensions

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.util.Log
import android.view.Surface

import com.motorola.camera.camerax_extensions.ExposureBracketUtil.ExposureInfo
import com.motorola.camera.mcf.McfCustomKeyHelper

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * ArcSoft super portrait extension implementation
 */

internal class ArcsoftSuperPortraitExtension(
    private val jsonIndex: Int,
    private val jsonConfig: JSONObject,
    private val characteristics: CameraCharacteristics
) : Extension {

    /**
     * Handle of the native client. A value of 0 means none is open: configureStream and
     * processStream reject it, and deinitialize treats it as nothing to release.
     */
    private var jniClientId = 0L
    /**
     * algoConfig and filterConfig are lateinit and only isSupported assigns them, so reading them
     * before a successful isSupported throws.
     */
    private lateinit var algoConfig: JSONObject
    private lateinit var filterConfig: JSONObject
    /**
     * Taken from frames-required. It also serves as the capture request count in
     * getExtensionConfig and as the stream depth in configureStream.
     */
    private var maxInputFrameCount = 0

    /**
     * EV steps chosen by the latest buildRequest. processStream reads them to check the frame
     * count and forwards them as frameEv, so buildRequest must run before processStream.
     */
    private var evSteps: ArrayList<Double>? = null
    /**
     * -1 marks gain and lux as not yet computed. buildRequest refuses to continue on a negative
     * result.
     */
    private var gainTotal = -1.0
    private var luxAverage = -1f

    override fun buildRequest(inputResult: String, streamType: Int): String? {
        if (streamType == 0) {
            return null
        }

        val results = JSONObject()
        val parser = JSONTokener(inputResult)
        // The cast throws if the input is not a JSON object, and malformed text makes nextValue
        // throw a JSONException.
        val inputJson = parser.nextValue() as JSONObject
        val lastPreviewResults = JsonUtils.parse("results", inputJson, -1) as JSONArray?
        if (lastPreviewResults == null || lastPreviewResults.length() < 1) {
            // need at least 1 previous preview result to build subsequent requests
            Log.e(TAG, "Unable to parse input result")
            return null
        }
        // Element 0 is treated as the most recent preview result. Averaging uses the whole list,
        // but gain and exposure come from this one.
        val latestResult = lastPreviewResults[0] as JSONObject

        luxAverage = ExposureBracketUtil.getRecentFramesAverageLux(lastPreviewResults)
        gainTotal = ExposureBracketUtil.getCurrentGain(latestResult, characteristics)
        if (luxAverage < 0 || gainTotal < 0) {
            Log.e(TAG, "Lux ($luxAverage) or gain ($gainTotal) calculation failed")
            return null
        }

        val gainNormalizer = ExposureBracketUtil.getIsoToGain(latestResult, characteristics)
        // The first value of the pair goes into every bracketing request, and the second feeds
        // getExpValue.
        val iso100Gain = gainNormalizer.first.toFloat()

        val expInfoNext = ExposureInfo()
        val expInfoMax = ExposureInfo()
        // Fills expInfoNext and expInfoMax in place and returns false if they can't be derived.
        val haveExp = ExposureBracketUtil.getExpValue(
            latestResult,
            characteristics,
            gainNormalizer.second.toFloat(),
            expInfoNext,
            expInfoMax
        )
        if (!haveExp) {
            Log.e(TAG, "unable to retrieve exposure values")
            return null
        }

        val antiStrategy = ExposureBracketUtil.getAntibandingStrategy(latestResult)

        val bracketExp = ArrayList<ExposureInfo>(maxInputFrameCount)
        var algoError = true

        val fpp = JsonUtils.parse("input_frame_postprocess", filterConfig, jsonIndex)

        // The first element of "params-dynamic" is itself the array of lux-ranged parameter sets.
        val dynamicSection = JsonUtils.parse(
            "params-dynamic",
            filterConfig,
            -1
        ) as JSONArray?
        val dynamicParams = dynamicSection?.get(0) as JSONArray?

        if (dynamicParams != null) {
            // Cleared so that steps from an earlier call can't survive when no set matches this
            // time.
            evSteps = null
            // use the first enabled set whose lux range contains the current lux
            for (i in 0 until dynamicParams.length()) {
                val set = dynamicParams[i] as JSONObject
                val enabled = JsonUtils.parse("enable", set, jsonIndex) as Boolean?
                if (enabled != true) { continue }

                val inLux = (JsonUtils.parse("lux-in", set, jsonIndex) as Number?)?.toDouble()
                // A set is used only when lux-out <= lux < lux-in. For example, with lux-in 400
                // and lux-out 100, lux 250 passes both checks, lux 450 fails this one and lux 50
                // fails the next.
                if (luxAverage >= (inLux ?: 0.0)) { continue }

                val outLux = (JsonUtils.parse("lux-out", set, jsonIndex) as Number?)?.toDouble()
                if (luxAverage < (outLux ?: Double.MAX_VALUE)) { continue }

                evSteps = Utilities.parseJsonArray(
                    "frame-ev-step",
                    set,
                    jsonIndex
                )
                break
            }

            // When no enabled set matches, these seven fixed steps are used.
            if (evSteps == null) {
                // fallback ev steps
                evSteps = arrayListOf(-1.0, -0.75, -0.5, 0.0, 0.0, 0.0, 0.0)
            }

            // find and parse static ev map
            val staticParams = JsonUtils.parse(
                "exp-curve-anchors",
                filterConfig,
                jsonIndex
            ) as JSONObject?

            val gains = Utilities.parseJsonArray(
                "gains",
                staticParams,
                -1
            )
            val exps = Utilities.parseJsonArray(
                "exposures",
                staticParams,
                -1
            )
            // When the lengths differ, algoError stays true and buildRequest returns null.
            if (gains.size != exps.size) {
                // unable to parse exposure curve mapping, invalid config
                Log.e(TAG, "exp-curve-anchors list sizes don't match")
            } else {
                val expCurveMap = ArrayList<ExposureInfo>(gains.size)
                for (i in 0 until gains.size) {
                    // Gain i is paired with exposure i to form one anchor point of the exposure
                    // curve.
                    val propExposureInfo = ExposureInfo(gains[i], exps[i])
                    expCurveMap.add(propExposureInfo)
                }

                // calculate secondary exposure values based on the configured ev steps
                for (ev in evSteps.orEmpty()) {
                    val evExp = ExposureInfo()
                    // Writes into evExp. Each EV step yields one bracket frame, so the fallback
                    // list gives seven frames.
                    ExposureBracketUtil.calcExposureAtEv(
                        expCurveMap,
                        expInfoNext,
                        expInfoMax,
                        ev,
                        antiStrategy,
                        evExp
                    )

                    bracketExp.add(evExp)
                }

                // This is empty only when the matched set's frame-ev-step list is empty.
                if (bracketExp.isEmpty()) {
                    Log.e(TAG, "no EV compensation configured")
                } else {
                    algoError = false
                }
            }
        } else {
            Log.e(TAG, "dynamic params not found")
        }

        if (algoError) {
            Log.e(TAG, "dynamic exposure algo error")
            return null
        }

        val requestList = JSONArray()

        // Builds one capture request per bracket entry, in the same order as the EV steps.
        for (ev in bracketExp.indices) {
            val exposureRequest = JSONObject()
            ExposureBracketUtil.constructBracketingRequest(
                exposureRequest,
                bracketExp[ev],
                iso100Gain
            )

            // A value of 1 selects high-quality edge and noise reduction. Any other value,
            // including a missing one, selects the zero-shutter-lag modes.
            if (fpp == 1) {
                JsonUtils.buildJsonRequest(
                    exposureRequest,
                    CaptureRequest.EDGE_MODE,
                    CaptureRequest.EDGE_MODE_HIGH_QUALITY
                )
                JsonUtils.buildJsonRequest(
                    exposureRequest,
                    CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
                )
            } else {
                JsonUtils.buildJsonRequest(
                    exposureRequest,
                    CaptureRequest.EDGE_MODE,
                    CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG
                )
                JsonUtils.buildJsonRequest(
                    exposureRequest,
                    CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG
                )
            }

            // White balance is locked on every frame of the bracket.
            JsonUtils.buildJsonRequest(
                exposureRequest,
                CaptureRequest.CONTROL_AWB_LOCK,
                true
            )

            // An IllegalArgumentException from the vendor key lookup is swallowed, so the request
            // is still added without the continuous-shot key.
            try {
                McfCustomKeyHelper.MTK_AVAILABLE_CSHOT_MODES_KEY?.let {
                    val modes = characteristics.get(it)
                    // The continuous-shot mode [1] is set only when the last advertised mode
                    // equals 1.
                    if (modes?.last() == 1) {
                        val cShotModes = IntArray(1) { 1 }
                        JsonUtils.buildJsonRequest(
                            exposureRequest,
                            McfCustomKeyHelper.MTK_CSHOT_MODE_KEY,
                            cShotModes
                        )
                    }
                }
            } catch (e: IllegalArgumentException) {
                // no-op
            }

            requestList.put(exposureRequest)
        }

        // The output has the shape {"requests":[...]}, one object per bracket frame.
        results.put("requests", requestList)
        return results.toString()
    }

    override fun configureStream(surface: Surface, streamType: Int): Surface? {
        if (streamType == 0) {
            return null
        }

        if (jniClientId == 0L) {
            Log.e(TAG, "configureStream client id is invalid")
            return null
        }

        // The native stream is sized to maxInputFrameCount input frames.
        return ExtensionEngine.configureCaptureStreamNative(
            jniClientId,
            null,
            maxInputFrameCount,
            surface
        )
    }

    override fun deinitialize(streamType: Int) {
        if (streamType == 0) {
            return
        }
        if (jniClientId == 0L) { return }

        ExtensionEngine.deinitializeNative(jniClientId)
        // Reset so that a repeated call does nothing and initialize opens a fresh client.
        jniClientId = 0
    }

    override fun getExtensionConfig(): String {
        val process = JSONObject()

        // Requests three recent preview results. buildRequest needs at least one and averages lux
        // over them.
        process.put("previewResultCount", 3)
        process.put("captureRequestCount", maxInputFrameCount)

        // The value given with each key is 1 or 1.0 in that key's own type (Long, Int, Byte or
        // Float).
        val resultsList = JSONArray()
        JsonUtils.buildJsonResult(
            resultsList,
            CaptureResult.SENSOR_EXPOSURE_TIME,
            1L
        )
        JsonUtils.buildJsonResult(
            resultsList,
            CaptureResult.SENSOR_FRAME_DURATION,
            1L
        )
        JsonUtils.buildJsonResult(
            resultsList,
            CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST,
            1
        )
        JsonUtils.buildJsonResult(
            resultsList,
            CaptureResult.SENSOR_SENSITIVITY,
            1
        )
        JsonUtils.buildJsonResult(
            resultsList,
            CaptureResult.CONTROL_AE_ANTIBANDING_MODE,
            1
        )
        JsonUtils.buildJsonResult(
            resultsList,
            CaptureResult.STATISTICS_SCENE_FLICKER,
            1
        )
        JsonUtils.buildJsonResult(
            resultsList,
            McfCustomKeyHelper.ANTIBANDING_SUBMODE_KEY,
            1.toByte()
        )
        JsonUtils.buildJsonResult(
            resultsList,
            McfCustomKeyHelper.ISO100_GAIN_KEY,
            1.0f
        )
        JsonUtils.buildJsonResult(
            resultsList,
            McfCustomKeyHelper.LUX_STD_KEY,
            1.0f
        )

        JsonUtils.buildJsonResult(
            resultsList,
            McfCustomKeyHelper.MOT_ADRC_GAIN_KEY,
            1.0f
        )
        process.put("previewResultsOfInterest", resultsList)

        return process.toString()
    }

    override fun initialize(streamType: Int): Boolean {
        if (streamType == 0) {
            return true
        }
        // An already open client is released before a new one is created, so its handle is not
        // lost.
        if (jniClientId != 0L) {
            deinitialize(streamType)
        }

        jniClientId = ExtensionEngine.initializeNative("as-superportrait")
        // Fails when the native side returns a handle of 0.
        return jniClientId != 0L
    }

    override fun isSupported(): Boolean {
        // An index of -1 means there is no device entry, so nothing can be read.
        if (jsonIndex == -1) { return false }
        val algoSection = JsonUtils.parse("AR-superportrait", jsonConfig, -1) as JSONObject?
        if (algoSection != null) {
            algoConfig = algoSection

            val enabled = JsonUtils.parse("enable", algoSection, jsonIndex) as Boolean?
            if (enabled != true) { return false }

            val stateMachine = JsonUtils.parse("state-machine", jsonConfig, -1) as JSONObject?
            val filter = JsonUtils.parse("super-portrait", stateMachine, -1) as JSONObject?
            if (filter != null) {
                filterConfig = filter

                // A missing frames-required makes the extension unsupported, and a value that is
                // not an Int makes the cast at the assignment below throw.
                val inputCount = JsonUtils.parse("frames-required", filter, jsonIndex)
                if (inputCount == null) {
                    Log.e(TAG, "Unable to determine input frames")
                    return false
                }

                maxInputFrameCount = inputCount as Int
                return true
            } else {
                Log.e(TAG, "SM config missing for algo")
            }
        } else {
            Log.e(TAG, "Config missing for algo")
        }

        return false
    }

    override fun processStream(results: String, streamType: Int): Boolean {
        if (streamType == 0) {
            return true
        }

        if (jniClientId == 0L) {
            Log.e(TAG, "processStream client id is invalid")
            return false
        }

        val parser = JSONTokener(results)
        val inputJson = parser.nextValue() as JSONObject
        val inputData = JsonUtils.parse("results", inputJson, -1) as JSONArray?
        if (inputData == null) {
            Log.e(TAG, "Unable to parse input results")
            return false
        }

        // When evSteps is null, -1 forces a mismatch. A mismatch is only logged, and processing
        // continues with the frames actually received.
        val evCount = evSteps?.size ?: -1
        if (inputData.length() != evCount) {
            Log.e(TAG, "Input count(${inputData.length()} not matching requested count ${evSteps?.size}")
        }

        val dynamicInputs = JSONObject()
        // gainTotal, luxAverage and evSteps are the values stored by the last buildRequest, not
        // values recomputed from these frames.
        dynamicInputs.put("totalGain", gainTotal)
        dynamicInputs.put(
            "curveBrightness",
            JsonUtils.parse("brightness", algoConfig, jsonIndex)
        )
        dynamicInputs.put(
            "curveContrast",
            JsonUtils.parse("contrast", algoConfig, jsonIndex)
        )
        dynamicInputs.put(
            "sharpness",
            JsonUtils.parse("sharpness", algoConfig, jsonIndex)
        )
        dynamicInputs.put(
            "deviceID",
            JsonUtils.parse("deviceID", algoConfig, jsonIndex)
        )
        dynamicInputs.put("luxAvg", luxAverage)
        dynamicInputs.put("frameEv", JSONArray(evSteps))

        val inVars = JSONObject()
        inVars.put("in-params", dynamicInputs)

        // Passes the received frame count, not the number of EV steps.
        return ExtensionEngine.processNative(
            jniClientId,
            inVars.toString(),
            true,
            inputData.length()
        )
    }

    companion object {
        val TAG = ArcsoftSuperPortraitExtension::class.simpleName
    }
}
