/*
 * Turns camera capture results into manual exposure settings for a frame bracketed at a chosen EV
 * offset. getExpValue needs the isoToGain factor from getIsoToGain, and it reads the current
 * exposure and the hardware limits. calcExposureAtEv combines these with the anchors and the
 * flicker strategy from getAntibandingStrategy, and constructBracketingRequest writes its output
 * ExposureInfo as a manual request. Results and requests are JSONObjects keyed by camera2 key
 * names and read or written through JsonUtils. ExposureInfo instances are out-parameters filled in
 * place, and the object keeps no mutable state of its own.
 */
package com.motorola.camera.camerax_extensions

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.util.Log
import com.motorola.camera.mcf.McfCustomKeyHelper
import org.json.JSONArray
import org.json.JSONObject

object ExposureBracketUtil {
    private val TAG = ExposureBracketUtil::class.simpleName
    /**
     * Absolute tolerance of 0.0004 under which equalEnough treats two doubles as equal. It is used
     * to detect neighbouring anchors that share the same gain.
     */
    private const val EV_TOLERANCE = 1.0 / 2500.0
    private const val DEFAULT_MAX_GAIN = 32.0
    private const val DEFAULT_MAX_BOOST = 1.0
    /**
     * Slack in nanoseconds used when deciding whether an exposure time rounded for anti-banding
     * should move one flicker step down or up.
     */
    private const val EXPTIME_TOLERANCE_NS = 5000.0

    enum class AntibandingMode {
        NONE, ILLUMINANT_50HZ, ILLUMINANT_60HZ
    }

    /**
     * Mutable exposure triple. gain is the sensor gain; boost is a plain multiplier where 1.0
     * means none, not the camera2 percentage; expTimeNs is the exposure time in nanoseconds.
     */
    class ExposureInfo {
        var gain = 0.0
        var boost = 1.0
        var expTimeNs = 0.0

        constructor() {}
        /**
         * Leaves boost at its default of 1.0, so anchors built this way carry no extra boost.
         */
        constructor(gain: Double, expTimeNs: Double) {
            this.gain = gain
            this.expTimeNs = expTimeNs
        }

        override fun toString(): String {
            return "gain: $gain boost: $boost expTimeNs: $expTimeNs"
        }
    }

    /**
     * Uses an absolute tolerance, not a relative one: 4.0 and 4.0003 compare equal, while 4.0 and
     * 4.001 do not.
     */
    @JvmStatic
    fun equalEnough(val1: Double, val2: Double): Boolean {
        return Math.abs(val1 - val2) < EV_TOLERANCE
    }

    /**
     * Fills exp from one capture result and maxExp from the characteristics, and returns false as
     * soon as sensitivity, boost or exposure time is missing. On an early false, exp may already
     * be partly written while maxExp is untouched. Sensitivity and boost must be Int values,
     * otherwise the cast throws ClassCastException.
     */
    @JvmStatic
    fun getExpValue(
        jsonResult: JSONObject,
        characteristics: CameraCharacteristics,
        isoToGain: Float,
        exp: ExposureInfo,
        maxExp: ExposureInfo
    ): Boolean {
        // A null from parse is treated as a missing key and aborts the whole read.
        var value: Any? = JsonUtils.parse(
            CaptureResult.SENSOR_SENSITIVITY.name, jsonResult, -1
        ) ?: run {
            Log.e(TAG, "sensor gain is invalid")
            return false
        }

        // Apply the isoToGain
        exp.gain = (value as Int).toDouble() * isoToGain

        value = JsonUtils.parse(
            CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.name, jsonResult, -1
        )
            ?: run {
                Log.e(TAG, "isp raw boost is invalid")
                return false
            }

        // Android stores the boost as a percentage (100 = no boost).
        exp.boost = (value as Int) * 0.01

        // Fold in the vendor ADRC gain if it is reported
        value = JsonUtils.parse(McfCustomKeyHelper.MOT_ADRC_GAIN_KEY.name, jsonResult, -1)
        // The ADRC value is optional and multiplies the already converted boost: boost 100 (1.0)
        // with ADRC 1.5 gives exp.boost 1.5. It may arrive as Double or Int, so the Double cast is
        // tried first.
        if (null != value) {
            exp.boost *= try {
                value as Double
            } catch (e: ClassCastException) {
                (value as Int).toDouble()
            }
        }

        // The exposure time may be reported as Long or Int
        value = JsonUtils.parse(
            CaptureResult.SENSOR_EXPOSURE_TIME.name, jsonResult, -1
        )
            ?: run {
                Log.e(TAG, "exposure time is invalid")
                return false
            }

        // Long is tried first, and an Int value is handled by the ClassCastException branch. Any
        // other type throws from the second cast.
        exp.expTimeNs = try {
            (value as Long).toDouble()
        } catch (e: ClassCastException) {
            (value as Int).toDouble()
        }

        // Store defaults in maximum exposure structure
        maxExp.expTimeNs = 250000000.0
        // These defaults survive only when the characteristics lack the matching range read below.
        maxExp.gain = DEFAULT_MAX_GAIN
        maxExp.boost = DEFAULT_MAX_BOOST

        // Read in HW values that correspond to min/max exposure settings
        // Update driver capability max gain if available
        val sensitivityRange = characteristics.get(
            CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE
        )

        // Update driver capability max exposure time if available
        val exposureTimeRange = characteristics.get(
            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE
        )

        val postRawBoostRange = characteristics.get(
            CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE
        )

        // Update relevant driver exposure capabilities
        exposureTimeRange?.let {
            maxExp.expTimeNs = it.upper.toDouble()
        }

        sensitivityRange?.let {
            // The upper ISO limit is converted with the same isoToGain factor as the current
            // sensitivity, so exp.gain and maxExp.gain share units.
            maxExp.gain = (it.upper.toFloat() * isoToGain).toDouble()
        }

        postRawBoostRange?.let {
            // The boost range is in percent like the result key, so an upper limit of 800 gives
            // maxExp.boost 8.0.
            maxExp.boost = it.upper * 0.01
        }

        return true
    }

    /**
     * Returns Pair(isoToGain, gainToIso) in that order. Without a usable iso100_gain both come
     * from the unit-gain ISO. With one, gainToIso = value / 100 and isoToGain = 100 / value, so
     * 200 gives gainToIso 2.0 and isoToGain 0.5.
     */
    @JvmStatic
    fun getIsoToGain(
        jsonResult: JSONObject,
        characteristics: CameraCharacteristics
    ): Pair<Float, Float> {
        val unitGainISO = getUnitGainISO(characteristics).toFloat()
        var gainToIso = 1.0f / unitGainISO
        var isoToGain = unitGainISO
        var iso100Gain: Float? = null

        // An Int cast is tried first. If the value is a Double, the cast fails and the key is
        // parsed again and cast to Double; any other type throws from inside the catch block.
        try {
            // Read vendor key 'iso100_gain'; it may be reported as Int or Double
            val value = JsonUtils.parse(McfCustomKeyHelper.ISO100_GAIN_KEY.name, jsonResult, -1)
            if (value != null) {
                iso100Gain = (value as Int).toFloat()
            }
        } catch (e: ClassCastException) {
            val value = JsonUtils.parse(McfCustomKeyHelper.ISO100_GAIN_KEY.name, jsonResult, -1)
            if (value != null) {
                iso100Gain = (value as Double).toFloat()
            }
        }

        iso100Gain?.let {
            // A zero value is ignored because 100 / it would divide by zero, so the unit-gain
            // defaults stay in place.
            if (equalEnough(it.toDouble(), 0.0)) {
                Log.i(TAG, "iso100_gain is zero; using default")
            } else {
                gainToIso = it * 0.01f
                isoToGain = 100.0f / it
            }
        } ?: run {
            Log.i(TAG, "Vendor tag iso100_gain not found")
        }
        return Pair(isoToGain, gainToIso)
    }

    /**
     * Returns the lower bound of the sensor sensitivity range, or 64 when the characteristics omit
     * it. getIsoToGain and getCurrentGain both scale by this value.
     */
    @JvmStatic
    fun getUnitGainISO(characteristics: CameraCharacteristics): Int {
        val sensitivityRange = characteristics.get(
            CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE
        )
        return sensitivityRange?.lower ?: 64
    }

    /**
     * Computes newExp at evComp stops from baseExp by following a piecewise exposure program given
     * by gainExpAnchorPairs. The anchors must be non-empty and ordered by increasing gain × time
     * product. The result is capped by maxExp, snapped to flicker steps unless abMode is NONE, and
     * split into analog gain (gain) and extra digital gain (boost).
     */
    @JvmStatic
    fun calcExposureAtEv(
        gainExpAnchorPairs: ArrayList<ExposureInfo>,
        baseExp: ExposureInfo,
        maxExp: ExposureInfo,
        evComp: Double,
        abMode: AntibandingMode,
        newExp: ExposureInfo
    ) {
        var evExpTime: Double
        var evGain: Double
        var done = false
        // Each stop doubles or halves the target. evComp -1 gives a factor of 0.5, so gain 2,
        // boost 1 and 10,000,000 ns yield a target product of 1e7.
        val exposureEv = Math.pow(2.0, evComp)
        val correctedExposure = baseExp.gain * baseExp.boost * baseExp.expTimeNs * exposureEv

        // Special case for no/darkest exposure compensation
        if (correctedExposure <= 0.0) {
            evGain = gainExpAnchorPairs[0].gain
            evExpTime = gainExpAnchorPairs[0].expTimeNs
            done = true
        } else {
            evGain = gainExpAnchorPairs[gainExpAnchorPairs.size - 1].gain
            evExpTime = gainExpAnchorPairs[gainExpAnchorPairs.size - 1].expTimeNs
        }

        // Don't use equality comparison with first point.
        var i = 1
        // Stops at the first anchor i ≥ 1 whose gain × time reaches the target. With anchors (1,
        // 1e6), (1, 1e7), (4, 1e7), a target of 2e7 passes i = 1 and stops at i = 2; the gains
        // differ, so time stays 1e7 and gain becomes 2.0. A target of 1e7 stops at i = 1, where
        // the gains match, giving gain 1 and time 1e7.
        while (!done && i < gainExpAnchorPairs.size) {
            if (correctedExposure > gainExpAnchorPairs[i].gain * gainExpAnchorPairs[i].expTimeNs) {
                i++
                continue
            }

            // Calculate exposure
            // Check for ISO change anchor case (linear region between anchors)
            // i - 1 is guaranteed to be a valid index because of a comparison with first point.
            if (equalEnough(
                    gainExpAnchorPairs[i - 1].gain,
                    gainExpAnchorPairs[i].gain
                )
            ) {
                evGain = gainExpAnchorPairs[i].gain
                evExpTime = correctedExposure / evGain
            } else {
                // Shutter speed change anchor case
                // Exposure time is first order of Exposure (EV)
                evExpTime = gainExpAnchorPairs[i]
                    .expTimeNs
                evGain = correctedExposure / evExpTime
            }
            done = true
            i++
        }

        // Correct exposure duration for longest shutter speed anchor.
        if (!done) {
            // When the target lies beyond the last anchor, gain is pinned to that anchor's gain
            // and the rest goes into time. The limit checks below may cut that time back.
            evGain = gainExpAnchorPairs[gainExpAnchorPairs.size - 1].gain
            evExpTime = correctedExposure / evGain
        }

        // Check gain for maximum if found
        var maxHardwareEv: Double = gainExpAnchorPairs[gainExpAnchorPairs.size - 1].gain
        // maxHardwareEv is the last anchor's gain clamped to gain × boost; only the anti-banding
        // step-up test reads it.
        val maxSystemEv = maxExp.gain * maxExp.boost
        if (maxHardwareEv > maxSystemEv) {
            maxHardwareEv = maxSystemEv
        }

        // Check gain for maximum from the system setting
        if (evGain > maxSystemEv) {
            // Moves the excess into exposure time so the product stays on target: a target of 8e7
            // with a limit of 4 × 2 = 8 gives a time of 1e7.
            evGain = maxExp.gain * maxExp.boost
            evExpTime = correctedExposure / evGain
        }

        // Adjust for anti-banding
        // Run through all possible shutter values above the target
        // value to determine the effect to the target value for
        // having a sensor that is restricted to a specific shutter
        // speed increment.
        if (abMode != AntibandingMode.NONE) {
            val abAdjShutter: Double
            if (abMode == AntibandingMode.ILLUMINANT_50HZ) {
                // 50Hz sensors operate with 10 ms increments
                abAdjShutter = 10_000_000.0
            } else {
                // 60Hz sensors operate with 1/120 s increments
                abAdjShutter = 8_333_333.333333333
            }
            // Times no longer than one flicker period are kept as they are. Longer times are
            // rounded to the nearest whole period and gain is recomputed. At 50 Hz, a time of
            // 25,000,000 ns with a target of 5e7 and maxHardwareEv 4 rounds 2.5 up to 3, giving
            // 30,000,000 ns and gain of about 1.67.
            if (evExpTime > abAdjShutter) {
                // Rounding to the modulo frequency value
                var adjustment = evExpTime / abAdjShutter
                adjustment = abAdjShutter * Math.round(adjustment)
                // Take appropriate adjustment direction
                // based on correctedExposure
                if (adjustment - EXPTIME_TOLERANCE_NS > correctedExposure) {
                    // Alter the adjustment value by the modulo frequency
                    adjustment -= abAdjShutter
                } else if (maxHardwareEv * (adjustment + EXPTIME_TOLERANCE_NS) < correctedExposure) {
                    // Steps one period longer when the hardware gain limit applied to the rounded
                    // time still falls short of the target.
                    adjustment += abAdjShutter
                }
                evExpTime = adjustment
                evGain = correctedExposure / evExpTime
            }
        }

        // Check that our calculated exposure is within the limits
        var diGain = 1.0 // Digital gain applied beyond the analog maximum
        // Check against max analog gain and digital gain
        if (evGain > maxExp.gain) {
            // Gain above the analog maximum is split into analog and digital parts. With max 8 and
            // boost 2, a gain of 12 becomes 8 analog and 1.5 digital. A gain of 20 pins both parts
            // at their limits, and time absorbs the rest as target / 16.
            if (evGain <= maxExp.gain * maxExp.boost) {
                diGain = evGain / maxExp.gain
                evGain = maxExp.gain
            } else {
                evGain = maxExp.gain
                diGain = maxExp.boost
                evExpTime = correctedExposure / (evGain * diGain)
            }
        }
        // Analog gain never goes below unity
        if (evGain < DEFAULT_MAX_BOOST) {
            evGain = DEFAULT_MAX_BOOST
        }
        // Check exposure time
        if (evExpTime > maxExp.expTimeNs) {
            // Over-long exposure is cut to the maximum only while total gain still has headroom.
            // The gain needed at the maximum time is then split into analog and digital parts,
            // both pinned if even full gain falls short. Otherwise the time is left as computed.
            if (evGain * diGain < maxSystemEv) {
                val defDigitalExpTime = correctedExposure / maxExp.expTimeNs
                if (defDigitalExpTime > maxSystemEv) {
                    evGain = maxExp.gain
                    diGain = maxExp.boost
                } else if (defDigitalExpTime > maxExp.gain) {
                    evGain = maxExp.gain
                    diGain = defDigitalExpTime / evGain
                } else {
                    evGain = defDigitalExpTime
                    diGain = 1.0
                }
                evExpTime = maxExp.expTimeNs
            }
        }

        // Save results
        newExp.gain = evGain
        newExp.boost = diGain
        newExp.expTimeNs = evExpTime
    }

    /**
     * Writes AE mode 0 (CONTROL_AE_MODE_OFF), an ISO derived from gain via gainToIso, boost back
     * in percent, and the exposure time, with frame duration set equal to exposure time. It always
     * returns true. For example, gain 2.0 with gainToIso 50 gives ISO 100.
     */
    @JvmStatic
    fun constructBracketingRequest(
        request: JSONObject,
        exp: ExposureInfo,
        gainToIso: Float
    ): Boolean {
        // Make sure to set all keys explicitly
        JsonUtils.buildJsonRequest(request, CaptureRequest.CONTROL_AE_MODE, 0)

        // Add ISO gain, ISP raw gain, exposure time, and frame duration request...
        val iso: Int = (exp.gain * gainToIso + 0.5).toInt() // Round it to an int

        // Adding 0.5 before truncation rounds half up for non-negative values, so a boost of 1.5
        // becomes 150.
        val ispGain: Int = (exp.boost * 100 + 0.5).toInt() // Round it to an int

        val exposuretime: Long = (exp.expTimeNs + 0.5).toLong() // Round it as long

        JsonUtils.buildJsonRequest(request, CaptureRequest.SENSOR_SENSITIVITY, iso)
        JsonUtils.buildJsonRequest(request, CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ispGain)
        JsonUtils.buildJsonRequest(request, CaptureRequest.SENSOR_EXPOSURE_TIME, exposuretime)
        JsonUtils.buildJsonRequest(request, CaptureRequest.SENSOR_FRAME_DURATION, exposuretime)
        return true
    }

    /**
     * Returns ISO × boost / 100 / unitGainISO, so ISO 200, boost 100 and unit 100 give 2.0. It
     * returns -1.0 when sensitivity or boost is missing, or when unitGainISO is 0.
     */
    @JvmStatic
    fun getCurrentGain(result: JSONObject, characteristics: CameraCharacteristics) =
        getUnitGainISO(characteristics).let { unitGainISO ->
            val curGain = JsonUtils.parse(
                CaptureResult.SENSOR_SENSITIVITY.name, result, -1
            ) as Int?

            curGain?.let {
                val resultPostRawBoost = JsonUtils.parse(
                    CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.name, result, -1
                ) as Int?

                resultPostRawBoost?.let { postRawBoost ->
                    if (unitGainISO != 0) {
                        (curGain.toDouble()) * postRawBoost * 0.01 / unitGainISO
                    } else {
                        -1.0
                    }
                } ?: -1.0
            } ?: -1.0
        }

    private const val LUX_TO_EV_FACTOR = 1e11f

    /**
     * Averages per-frame lux over results, using lux_std when present and otherwise estimating it
     * from exposure time, sensitivity, boost and aperture. A frame with missing or zero inputs
     * adds -1 to the sum, and an empty array returns -1. Each element must be a JSONObject.
     */
    @JvmStatic
    fun getRecentFramesAverageLux(results: JSONArray): Float {
        var average = 0f
        for (i in 0 until results.length()) {
            val result = results.get(i) as JSONObject
            average += (JsonUtils.parse(
                McfCustomKeyHelper.LUX_STD_KEY.name, result, -1
            ) as Double?)?.let {
                it.toFloat()
            } ?: run {
                // Calculate lux when vendor tag "lux_std" is absent
                val exposureTime = JsonUtils.parse(
                    CaptureResult.SENSOR_EXPOSURE_TIME.name, result, -1
                ) as Long?
                var gain = JsonUtils.parse(
                    CaptureResult.SENSOR_SENSITIVITY.name, result, -1
                ) as Int?
                val fNumber = JsonUtils.parse(
                    CaptureResult.LENS_APERTURE.name, result, -1
                ) as Float?
                var luxMeterCalibFrac: Float = 4.5f

                if (exposureTime != null && gain != null && fNumber != null) {
                    val gainBoost = JsonUtils.parse(
                        CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST.name, result, -1
                    ) as Int?
                    gainBoost?.let {
                        // This is integer arithmetic that truncates: ISO 100 with boost 150 gives
                        // 150.
                        gain = gain?.times(it)?.div(100)
                    }
                    if (exposureTime != 0L && gain != 0) {
                        // The estimate is f² × 4.5 × 1e11 / (time × gain). At f/2, 10,000,000 ns
                        // and gain 100 it gives 18 × 100 = 1800.
                        fNumber * (fNumber * luxMeterCalibFrac) *
                                (LUX_TO_EV_FACTOR / (exposureTime * gain!!))
                    } else {
                        -1f
                    }
                } else {
                    -1f
                }
            }
        }
        return if (results.length() > 0) {
            average / results.length()
        } else {
            -1f
        }
    }

    /**
     * Ordinal order matters because enumOf maps the HAL integer by position, so 4 is
     * MODE_AUTO_50HZ. A null or out-of-range index gives MODE_MAX.
     */
    enum class CAM_ANTIBANDING_HAL {
        OFF, MODE_60HZ, MODE_50HZ, MODE_AUTO, MODE_AUTO_50HZ, MODE_AUTO_60HZ, MODE_MAX;

        companion object {
            fun enumOf(index: Int?) =
                index?.let {
                    if (it >= 0 && it < values().size) {
                        values()[it]
                    } else {
                        MODE_MAX
                    }
                } ?: MODE_MAX
        }
    }

    /**
     * Picks the flicker strategy for calcExposureAtEv. OFF or a missing mode gives NONE, while
     * explicit 50 and 60 Hz modes map directly. In AUTO mode a detected 50 or 60 Hz flicker wins;
     * with no statistic or flicker NONE, the HAL submode decides, and only AUTO_50HZ and AUTO_60HZ
     * select a period.
     */
    @JvmStatic
    fun getAntibandingStrategy(jsonResult: JSONObject): AntibandingMode {
        var abMode = AntibandingMode.NONE

        val abModeResult = JsonUtils.parse(
            CaptureResult.CONTROL_AE_ANTIBANDING_MODE.name, jsonResult, -1
        ) as Int?
        val abFlicker = JsonUtils.parse(
            CaptureResult.STATISTICS_SCENE_FLICKER.name, jsonResult, -1
        ) as Int?
        val halValue = JsonUtils.parse(
            McfCustomKeyHelper.ANTIBANDING_SUBMODE_KEY.name, jsonResult, -1
        ) as Int?
        val halAbSubMode = halValue?.toByte()

        abModeResult?.let {
            when (it) {
                CaptureResult.CONTROL_AE_ANTIBANDING_MODE_OFF -> {
                    abMode = AntibandingMode.NONE
                }
                CaptureResult.CONTROL_AE_ANTIBANDING_MODE_50HZ -> {
                    abMode = AntibandingMode.ILLUMINANT_50HZ
                }
                CaptureResult.CONTROL_AE_ANTIBANDING_MODE_60HZ -> {
                    abMode = AntibandingMode.ILLUMINANT_60HZ
                }
                CaptureResult.CONTROL_AE_ANTIBANDING_MODE_AUTO -> {
                    // Without a detected flicker, fall back to the HAL antibanding submode
                    abFlicker?.takeIf { flicker ->
                        flicker != CaptureResult.STATISTICS_SCENE_FLICKER_NONE
                    }?.let {
                        // A flicker value other than NONE, 50 Hz or 60 Hz leaves NONE and skips
                        // the HAL submode.
                        when (abFlicker) {
                            CaptureResult.STATISTICS_SCENE_FLICKER_50HZ -> {
                                abMode = AntibandingMode.ILLUMINANT_50HZ
                            }
                            CaptureResult.STATISTICS_SCENE_FLICKER_60HZ -> {
                                abMode = AntibandingMode.ILLUMINANT_60HZ
                            }
                        }
                    } ?: run {
                        halAbSubMode?.let {
                            when (CAM_ANTIBANDING_HAL.enumOf(halAbSubMode.toInt())) {
                                CAM_ANTIBANDING_HAL.OFF,
                                CAM_ANTIBANDING_HAL.MODE_60HZ,
                                CAM_ANTIBANDING_HAL.MODE_50HZ,
                                CAM_ANTIBANDING_HAL.MODE_AUTO -> {
                                    abMode = AntibandingMode.NONE
                                }
                                CAM_ANTIBANDING_HAL.MODE_AUTO_50HZ -> {
                                    abMode = AntibandingMode.ILLUMINANT_50HZ
                                }
                                CAM_ANTIBANDING_HAL.MODE_AUTO_60HZ -> {
                                    abMode = AntibandingMode.ILLUMINANT_60HZ
                                }
                                CAM_ANTIBANDING_HAL.MODE_MAX -> {
                                    abMode = AntibandingMode.NONE
                                }
                            }
                        }
                    }
                }
            }
        }

        return abMode
    }
}
