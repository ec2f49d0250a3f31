/*
 * Turns a JSON tuning config into a night-capture bracket and passes the captured frames to a
 * native processing client. isSupported reads the algorithm and state-machine sections and the
 * frame count. getExtensionConfig advertises that frame count and the preview result keys to
 * collect. buildRequest turns recent preview results into one gain/exposure request per configured
 * EV step, and processStream sends the captured frames plus scene parameters to the native client
 * made in initialize. State carries between calls: isSupported must succeed before the other
 * methods use the lateinit configs, and buildRequest stores the lux and gain values that
 * processStream sends later.
 */
package com.motorola.camera.camerax_extensions

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.util.Log
import android.view.Surface
import com.motorola.camera.mcf.McfCustomKeyHelper
import com.motorola.camera.shared.Util
import java.util.Collections
import kotlin.math.exp
import kotlin.math.ln
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * jsonIndex selects the per-index entry when reading config values; a value of -1 makes
 * isSupported report false.
 */
class ArcsoftSupernightExtension(
    private val jsonIndex: Int,
    private val jsonConfig: JSONObject,
    private val characteristics: CameraCharacteristics
) : Extension {

    companion object {
        private val TAG = ArcsoftSupernightExtension::class.simpleName
    }

    /**
     * Holds frames-required from the state-machine config and stays 0 until isSupported reads it.
     * It sets the capture request count, the count passed to the native stream, and the expected
     * result count in processStream.
     */
    private var inputFrameCount = 0
    /**
     * A value of 0 means no native client exists; every native call below checks this first.
     */
    private var jniClientId: Long = 0
    private lateinit var algoConfig: JSONObject
    private lateinit var filterConfig: JSONObject
    /**
     * Both start at -1 and are overwritten by each buildRequest call, even one that then fails.
     * processStream sends whatever values are stored at that point.
     */
    private var gainTotal = -1.0
    private var luxAverage = -1.0f

    /**
     * Returns false at the first failed check. It assigns algoConfig and filterConfig as side
     * effects, which buildRequest and processStream depend on.
     */
    override fun isSupported(): Boolean {
        if (jsonIndex == -1) {
            return false
        }

        if (Util.isSpecialDevice()) {
            return false
        }

        val algoExtReference =
            JsonUtils.parse(
                "AR-supernight",
                jsonConfig,
                -1
            ) as JSONObject?
        if (algoExtReference != null) {
            algoConfig = algoExtReference
        } else {
            Log.e(TAG, "Config missing for algo")
            return false
        }

        // A missing "enable" value counts the same as false.
        if (JsonUtils.parse("enable", algoConfig, jsonIndex) as Boolean? != true) {
            return false
        }

        val stateMachine =
            JsonUtils.parse("state-machine", jsonConfig, -1) as JSONObject?
        val arcsoftStateMachine =
            JsonUtils.parse("super-night", stateMachine, -1) as JSONObject?
        if (arcsoftStateMachine != null) {
            filterConfig = arcsoftStateMachine
        } else {
            Log.e(TAG, "SM config missing for algo")
            return false
        }

        val inputFrames =
            JsonUtils.parse("frames-required",filterConfig, jsonIndex)
        if (inputFrames != null) {
            inputFrameCount = inputFrames as Int
        } else {
            Log.e(TAG, "Unable to determine input frames")
            return false
        }

        return true
    }

    @Throws(JSONException::class)
    override fun getExtensionConfig(): String {
        val extConfigReqJson = JSONObject()

        // buildRequest later reads a "results" array: the first entry is the current frame and the
        // whole array feeds the average lux.
        extConfigReqJson.put("previewResultCount", 3);
        extConfigReqJson.put("captureRequestCount", inputFrameCount);

        val resultsOfInterest = JSONArray()
        // The third argument's type differs per key (Long, Int, Byte, Float) and follows the value
        // type of that result key.
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            CaptureResult.SENSOR_EXPOSURE_TIME,
            1L
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            CaptureResult.SENSOR_FRAME_DURATION,
            1L
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST,
            1
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            CaptureResult.SENSOR_SENSITIVITY,
            1
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            CaptureResult.CONTROL_AE_ANTIBANDING_MODE,
            1
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            CaptureResult.STATISTICS_SCENE_FLICKER,
            1
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            McfCustomKeyHelper.ANTIBANDING_SUBMODE_KEY, 1.toByte()
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            McfCustomKeyHelper.ISO100_GAIN_KEY,
            1.0f
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            McfCustomKeyHelper.LUX_STD_KEY,
            1.0f
        )
        JsonUtils.buildJsonResult(
            resultsOfInterest,
            McfCustomKeyHelper.MOT_ADRC_GAIN_KEY,
            1.0f
        )
        extConfigReqJson.put("previewResultsOfInterest", resultsOfInterest);

        return extConfigReqJson.toString()
    }

    /**
     * A streamType of 0 succeeds without a native client. For other stream types any existing
     * client is released first, so only one id is held, and success means the native side returned
     * a nonzero id.
     */
    override fun initialize(streamType: Int): Boolean {
        if (streamType == 0) {
            return true
        }

        if (jniClientId != 0L) {
            deinitialize(streamType)
        }

        jniClientId = ExtensionEngine.initializeNative("as-supernight")
        return (jniClientId != 0L)
    }

    /**
     * Calling this again after release does nothing, because the id is reset to 0.
     */
    override fun deinitialize(streamType: Int) {
        if (streamType == 0) {
            return
        }

        if (jniClientId == 0L) {
            return
        }

        ExtensionEngine.deinitializeNative(jniClientId)
        jniClientId = 0
    }

    /**
     * Returns null on any parse or validation failure. On success it returns a JSON object whose
     * "requests" array holds one capture request per usable frame-ev-step entry, after the order
     * change below.
     */
    override fun buildRequest(
        inputResult: String,
        streamType: Int
    ): String? {
        if (streamType == 0) {
            return null
        }

        val returnRequestJson = JSONObject()

        val inputResultsJson = JSONTokener(inputResult).nextValue() as JSONObject
        // use input frame list to calculate current exposure
        val resultRequestArray = JsonUtils.parse(
            "results",
            inputResultsJson, -1
        ) as JSONArray?
        if (resultRequestArray != null) {
            if (resultRequestArray.length() < 1) {
                Log.e(TAG, "Unable to parse input result")
                return null
            }
        } else {
            Log.e(TAG, "Unable to parse input result")
            return null
        }

        // The first result is taken as the current frame for the gain, ISO and exposure lookups.
        val currResult = resultRequestArray.get(0) as JSONObject
        luxAverage = ExposureBracketUtil.getRecentFramesAverageLux(resultRequestArray)
        gainTotal = ExposureBracketUtil.getCurrentGain(currResult, characteristics)
        if (luxAverage < 0 || gainTotal < 0) {
            Log.e(TAG, "Lux ($luxAverage) or gain ($gainTotal) calculation failed")
            return null;
        }

        val gainPair = ExposureBracketUtil.getIsoToGain(currResult, characteristics)
        // (iso, gain)
        val iso = gainPair.first.toFloat()
        val gain = gainPair.second.toFloat()
        val curExpInfo = ExposureBracketUtil.ExposureInfo()
        val maxExpInfo = ExposureBracketUtil.ExposureInfo()
        // Fills curExpInfo and maxExpInfo in place and returns false when they cannot be derived.
        if (!ExposureBracketUtil.getExpValue(currResult, characteristics, gain, curExpInfo, maxExpInfo)) {
            Log.e(TAG, "unable to retrieve exposure values")
            return null
        }

        val antiBandingMode = ExposureBracketUtil.getAntibandingStrategy(currResult)

        // fill in the gain/exptime for the brackets
        val requestExposure = arrayListOf<ExposureBracketUtil.ExposureInfo>()
        // algorithm parameters from the state machine config
        val inputFramePostprocess =
            JsonUtils.parse("input_frame_postprocess", filterConfig, jsonIndex)
        val expSuppressRatio =
            JsonUtils.parse("exp_suppress_ratio", filterConfig, jsonIndex) as Double
        val extremeNightThres =
            JsonUtils.parse("extreme_night_thres", filterConfig, jsonIndex) as Double
        val maxIsoCap =
            JsonUtils.parse("max_iso_cap", filterConfig, jsonIndex) as Int

        val frameEvStep = arrayListOf<Double>()
        val frameEvStepArray = JsonUtils.parse(
            "frame-ev-step", filterConfig, jsonIndex) as JSONArray?
        if (frameEvStepArray != null) {
            for (index in 0 until frameEvStepArray.length()) {
                val item: Any = frameEvStepArray.get(index)
                // Only Double entries are kept. An integer-written value such as 2 is not added,
                // which shifts the index of every later frame.
                if(item is Double)  {
                    frameEvStep.add(item)
                }
            }
        }

        val luxExpThresRange = arrayListOf<Double>()
        val luxExpThresRangeArray = JsonUtils.parse(
            "lux_exp_threshold_range", filterConfig, jsonIndex) as JSONArray?
        if (luxExpThresRangeArray != null) {
            for (index in 0 until luxExpThresRangeArray.length()) {
                val item: Any = luxExpThresRangeArray.get(index)
                // The threshold tables accept any numeric entry and convert it to double.
                if(item is Number)  {
                    luxExpThresRange.add(item.toDouble())
                }
            }
        }

        val luxExpThresValue = arrayListOf<Double>()
        val luxExpThresValueArray = JsonUtils.parse(
            "lux_exp_threshold_value", filterConfig, jsonIndex) as JSONArray?
        if (luxExpThresValueArray != null) {
            for (index in 0 until luxExpThresValueArray.length()) {
                val item: Any = luxExpThresValueArray.get(index)
                if(item is Number)  {
                    luxExpThresValue.add(item.toDouble())
                }
            }
        }
        // Range and value lists pair one-to-one: entry i of the values applies to lux up to range
        // entry i.
        val expSizesMatch: Boolean = luxExpThresRange.size.equals(luxExpThresValue.size)
        if (!expSizesMatch) {
            Log.e(TAG, "lux_exp_threshold_range not match to lux_exp_threshold_value");
            Log.e(TAG, "dynamic exposure algo error")
            return null
        }

        val luxIsoThresRange = arrayListOf<Double>()
        val luxIsoThresRangeArray = JsonUtils.parse(
            "lux_iso_threshold_range", filterConfig, jsonIndex) as JSONArray?
        if (luxIsoThresRangeArray != null) {
            for (index in 0 until luxIsoThresRangeArray.length()) {
                val item: Any = luxIsoThresRangeArray.get(index)
                if(item is Number)  {
                    luxIsoThresRange.add(item.toDouble())
                }
            }
        }

        val luxIsoThresValue = arrayListOf<Double>()
        val luxIsoThresValueArray = JsonUtils.parse(
            "lux_iso_threshold_value", filterConfig, jsonIndex) as JSONArray?
        if (luxIsoThresValueArray != null) {
            for (index in 0 until luxIsoThresValueArray.length()) {
                val item: Any = luxIsoThresValueArray.get(index)
                if(item is Number)  {
                    luxIsoThresValue.add(item.toDouble())
                }
            }
        }
        val isoSizesMatch: Boolean = luxIsoThresRange.size.equals(luxIsoThresValue.size)
        if (!isoSizesMatch) {
            Log.e(TAG, "lux_iso_threshold_range not match to lux_iso_threshold_value");
            Log.e(TAG, "dynamic exposure algo error")
            return null
        }

        // Picks the first threshold at or above the average lux, so the range list must be
        // ascending for binarySearch. Example: ranges [1, 5, 10], lux 3 gives -2, so index 1 is
        // used. Lux 5 matches index 1 directly, and lux 12 is above the last range, giving 1.0.
        val expThresRatio =
            if (luxAverage.toDouble() <= luxExpThresRange[luxExpThresRange.size - 1]) {
                val tmpLuxExpThres = Collections.binarySearch(luxExpThresRange, luxAverage.toDouble())
                if (tmpLuxExpThres < 0) {
                    luxExpThresValue[-tmpLuxExpThres - 1]
                } else {
                    luxExpThresValue[tmpLuxExpThres]
                }
            } else {
                1.0
            }

        // Same lookup as the exposure ratio, using the separate ISO tables.
        val isoThresRatio =
            if (luxAverage.toDouble() <= luxIsoThresRange[luxIsoThresRange.size - 1]) {
                val tmpLuxIsoThres = Collections.binarySearch(luxIsoThresRange, luxAverage.toDouble())
                if (tmpLuxIsoThres < 0) {
                    luxIsoThresValue[-tmpLuxIsoThres - 1]
                } else {
                    luxIsoThresValue[tmpLuxIsoThres]
                }
            } else {
                1.0
            }

        val isoPhase1 = iso * 1.0
        // The current gain times boost, scaled by iso, is the anchor where low frames end and high
        // frames start.
        val expPhase1 = curExpInfo.gain * iso * curExpInfo.boost

        // These are log-space steps per EV unit, dividing each span by half the frame count.
        // Example: iso 100, gain 4, boost 1 gives expPhase1 = 400. With 8 frames the low factor is
        // ln(4)/4 ≈ 0.347, so EV 2 gives 100·e^0.693 = 200. With max_iso_cap 6400 the high factor
        // is ln(16)/4 ≈ 0.693, so EV 4 gives 400·16 = 6400.
        val gainFactorPhase1LowFrame = (ln(expPhase1) - ln(isoPhase1)) / (frameEvStep.size / 2.0)
        val gainFactorPhase1HighFrame = (ln(maxIsoCap.toDouble()) - ln(expPhase1)) / (frameEvStep.size / 2.0)

        for (inputIndex in 0 until frameEvStep.size) {
            var newExposure = ExposureBracketUtil.ExposureInfo()
            val evCompensation = frameEvStep[inputIndex]
            val extremeNightThresFloat = extremeNightThres.toFloat()
            val expSuppressRatioFloat = expSuppressRatio.toFloat()
            var exposureNs: Double = curExpInfo.expTimeNs
            // Frames 0–3 grow from isoPhase1 and the rest from expPhase1, so an EV step of 0
            // yields the anchor value itself.
            val flagLowFrame = inputIndex < 4
            val gainFactorPhase1 = if (flagLowFrame) gainFactorPhase1LowFrame else gainFactorPhase1HighFrame
            var totalAttempted = exp(gainFactorPhase1 * evCompensation + ln(if (flagLowFrame) isoPhase1 else expPhase1))
            // In extreme night (lux at or below the threshold), frames 4 onward get longer
            // exposure and a scaled target. Otherwise frames 0–2 have their exposure divided by
            // the suppress ratio. Frame 3 is left unchanged in both cases.
            if (luxAverage <= extremeNightThresFloat) {
                if (inputIndex > 3) {
                    exposureNs *= expThresRatio
                    totalAttempted *= isoThresRatio
                }
            } else {
                if (inputIndex < 3) {
                    exposureNs /= expSuppressRatioFloat
                }
            }
            // Caps exposure at 6E8 ns (600 ms) before the gain limits are applied.
            if (exposureNs > 6E8) {
                exposureNs = 6E8
            }

            var totalGain = totalAttempted * gain
            // totalExposure is the time-times-gain product that the clamps below try to preserve.
            val totalExposure = exposureNs * totalGain
            val maxAllowedTotalGain = maxExpInfo.gain * maxExpInfo.boost
            // Moves the excess gain into exposure time. Example: 1E7 ns at gain 40 with a maximum
            // of 20 becomes 2E7 ns at gain 20.
            if (totalGain > maxAllowedTotalGain) {
                exposureNs = totalExposure / maxAllowedTotalGain
                totalGain = maxAllowedTotalGain
            }

            if (antiBandingMode !== ExposureBracketUtil.AntibandingMode.NONE) {
                // The base is one half-period of the mains supply: 10 ms for 50 Hz, and 1/120 s
                // otherwise. Only exposures longer than one base are aligned.
                val antiBandingBase =
                    if (antiBandingMode === ExposureBracketUtil.AntibandingMode.ILLUMINANT_50HZ) 1E7 else 8.333333333333333E6
                if (exposureNs > antiBandingBase) {
                    // anti-banding offset; align target exposure time to
                    // the nearest multiple of the anti-banding base
                    exposureNs =
                        Math.round(exposureNs / antiBandingBase) * antiBandingBase

                    // tilt towards the direction of the original target
                    // total exposure if the aligned value violates it
                    if (exposureNs - 5000.0 > totalExposure) {
                        // Example at 50 Hz: 2.3E7 rounds to 2E7. A step down happens only if the
                        // rounded time alone exceeds the target product by more than 5000 ns. A
                        // step up happens when even the maximum gain cannot reach the target, and
                        // then the gain is recomputed to keep the product.
                        exposureNs -= antiBandingBase
                    } else if ((5000.0 + exposureNs) * maxAllowedTotalGain < totalExposure) {
                        exposureNs += antiBandingBase
                    }
                    totalGain = totalExposure / exposureNs
                }
            }

            // Splits totalGain into a base gain capped at maxExpInfo.gain and a boost. Example:
            // base 16, maximum boost 4 (limit 64), total 32 gives boost 2 at gain 16. Above 64,
            // which anti-banding can cause, the boost is held at its maximum and exposure is
            // lengthened.
            val gainBoost: Double
            val gainBase = maxExpInfo.gain
            if (totalGain > gainBase) {
                if (totalGain <= maxAllowedTotalGain) {
                    // with smaller gain, the sub-gain adjust latency
                    // will not explode
                    gainBoost = totalGain / gainBase
                } else {
                    // ADRC case
                    gainBoost = maxExpInfo.boost
                    exposureNs = totalExposure / (gainBase * gainBoost)
                }
                totalGain = gainBase
            } else {
                gainBoost = 1.0
            }
            // Flooring the gain at 1.0 does not change the exposure time, so the product can rise
            // above totalExposure here.
            if (totalGain < 1.0f) {
                totalGain = 1.0
            }

            newExposure.gain = totalGain
            newExposure.boost = gainBoost
            newExposure.expTimeNs = exposureNs
            requestExposure.add(newExposure)
        }

        // Empty when frame-ev-step is missing or has no Double entries.
        if (requestExposure.isEmpty()) {
            Log.e(TAG, "no EV compensation configured")
            Log.e(TAG, "dynamic exposure algo error")
            return null
        }
        // move the frame at index 3 to the front, shifting the first three back
        var sortOrder = 0
        // Trace: [A,B,C,D,E] becomes [D,B,C,A], then [D,A,C,B], then [D,A,B,C]. This needs at
        // least four frames, since requestExposure[3] is read on every pass.
        while (sortOrder < 3) {
            val temp = requestExposure[sortOrder]
            requestExposure[sortOrder] = requestExposure[3]
            requestExposure[3] = temp
            sortOrder++
        }

        // got the gain/exposure, now map to iso
        val resultRequestJsonArray = JSONArray()
        for (exposureIndex in requestExposure.indices) {
            val unitRequest = JSONObject()
            // iso is passed so the helper can convert each gain/boost pair into request values.
            ExposureBracketUtil.constructBracketingRequest(
                unitRequest, requestExposure[exposureIndex], iso)
            // Only a value equal to integer 1 selects the high-quality edge and noise modes. Any
            // other value, including a missing one, selects the zero-shutter-lag modes.
            if (inputFramePostprocess == 1) {
                JsonUtils.buildJsonRequest(
                    unitRequest,
                    CaptureRequest.EDGE_MODE,
                    CaptureRequest.EDGE_MODE_HIGH_QUALITY
                )
                JsonUtils.buildJsonRequest(
                    unitRequest,
                    CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
                );
            } else {
                JsonUtils.buildJsonRequest(
                    unitRequest,
                    CaptureRequest.EDGE_MODE,
                    CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG)
                JsonUtils.buildJsonRequest(
                    unitRequest,
                    CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG)
            }
            // White balance is locked on every bracket frame.
            JsonUtils.buildJsonRequest(unitRequest, CaptureRequest.CONTROL_AWB_LOCK, true)

            try {
                // The cshot mode is set only when the device advertises the available-modes key
                // and its last entry is 1. An IllegalArgumentException from the vendor key lookup
                // is ignored, and the request is built without it.
                McfCustomKeyHelper.MTK_AVAILABLE_CSHOT_MODES_KEY?.let {
                    val tags = characteristics.get(it)
                    if (tags != null) {
                        if (tags.last() == 1) {
                            JsonUtils.buildJsonRequest(
                                unitRequest,
                                McfCustomKeyHelper.MTK_CSHOT_MODE_KEY, IntArray(1) { 1 })
                        }
                    }
                }
            } catch (ex: IllegalArgumentException) {
                // vendor key not available, ignore
            }
            resultRequestJsonArray.put(unitRequest)
        }

        returnRequestJson.put("requests", resultRequestJsonArray)
        return returnRequestJson.toString()
    }

    /**
     * Requires a native client from initialize. A result count that differs from inputFrameCount
     * is only logged, and the actual count is what goes to the native call.
     */
    override fun processStream(
        results: String,
        streamType: Int
    ): Boolean {
        if (streamType == 0) {
            return true
        }

        if (jniClientId == 0L) {
            Log.e(TAG, "processStream client id is invalid")
            return false
        }

        val resultRequestArray = JsonUtils.parse(
            "results",
            JSONTokener(results).nextValue() as JSONObject, -1) as JSONArray?
        if (resultRequestArray == null) {
            Log.e(TAG, "Unable to parse input results")
            return false;
        }

        if (resultRequestArray.length() != inputFrameCount) {
            Log.e(TAG, "Input count(${resultRequestArray.length()} not matching requested count $inputFrameCount")
        }

        val processRequestJson = JSONObject()
        val inputParamJson = JSONObject()
        // luxAvg and totalGain come from the most recent buildRequest; the remaining parameters
        // are read from the two config sections.
        inputParamJson.put("luxAvg", luxAverage)
        inputParamJson.put("totalGain", gainTotal)
        inputParamJson.put("curveBrightness", JsonUtils.parse("brightness", algoConfig, jsonIndex))
        inputParamJson.put("curveContrast", JsonUtils.parse("contrast", algoConfig, jsonIndex))
        inputParamJson.put("sharpness", JsonUtils.parse("sharpness", algoConfig, jsonIndex))
        inputParamJson.put("deviceID", JsonUtils.parse("deviceID", algoConfig, jsonIndex))
        inputParamJson.put("libName", JsonUtils.parse("lib-name", algoConfig, jsonIndex))
        // Any lens that is not back-facing is reported as 1. The non-null assertion throws if
        // LENS_FACING is absent.
        inputParamJson.put("cameraID",
            if (characteristics.get(CameraCharacteristics.LENS_FACING)!! != CameraMetadata.LENS_FACING_BACK) 1 else 0)
        inputParamJson.put("frameEv", JsonUtils.parse("frame-ev-default", filterConfig, jsonIndex))
        inputParamJson.put("memorySize", JsonUtils.parse("ram_memory_size", filterConfig, jsonIndex))
        processRequestJson.put("in-params", inputParamJson)
        // Passes the parsed result count, not inputFrameCount, and returns the native call's
        // result directly.
        return ExtensionEngine.processNative(jniClientId, processRequestJson.toString(), true, resultRequestArray.length())
    }

    /**
     * Returns null for stream type 0 or when no client exists. Otherwise it returns the surface
     * provided by the native side, sized for inputFrameCount frames, so isSupported must have set
     * that count first.
     */
    override fun configureStream(
        surface: Surface,
        streamType: Int
    ): Surface? {
        if (streamType == 0) {
            return null
        }

        if (jniClientId == 0L) {
            Log.e(TAG, "configureStream client id is invalid")
            return null
        }

        return ExtensionEngine.configureCaptureStreamNative(jniClientId, null,
            inputFrameCount, surface)
    }


}
