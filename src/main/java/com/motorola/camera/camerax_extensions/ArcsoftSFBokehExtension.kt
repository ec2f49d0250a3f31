/*
 * Connects a bokeh algorithm, configured from a JSON document, to a camera extension pipeline that
 * keeps separate native clients for preview (stream type 0) and capture (stream type 1).
 * isSupported must run first, because it fills the two lateinit algorithm configs that
 * getExtensionConfig and processStream read. initialize creates a native client id for a stream
 * type. configureStream and processStream look that id up through getJniClient and stop when it is
 * zero, and deinitialize releases it. For each preview frame, processStream turns JSON capture
 * results into an "in-params" object with lux, face and threshold values for the native engine,
 * while capture frames get fixed settings.
 */
package com.motorola.camera.camerax_extensions

import android.graphics.Point
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.util.Log
import android.view.Surface

import com.motorola.camera.mcf.McfCustomKeyHelper

import java.util.LinkedList
import java.util.Queue

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * This class implements the ARCSOFT bokeh algorithm.
 */
class ArcsoftSFBokehExtension(
    val jsonIndex: Int,
    val jsonConfig: JSONObject,
    val characteristics: CameraCharacteristics
) : Extension {

    companion object {
        val TAG: String = ArcsoftSFBokehExtension::class.java.simpleName
    }

    // stream types: 0 = preview, 1 = capture
    var jniClientIdPreview: Long = 0L
    /**
     * Both client ids use 0 to mean no native client, and each native call path checks for that
     * value before using the id.
     */
    var jniClientIdCapture: Long = 0L
    /**
     * One input frame per capture request; the same count also goes to configureStream and
     * processNative.
     */
    val maxInputFrameCount: Int = 1
    /**
     * Not assigned anywhere in this class; it is the preview size handed to the native stream and
     * the target rectangle for scaled face rects.
     */
    var previewSize = Point(0, 0)
    /**
     * Sliding window of at most three per-call lux values, kept across processStream calls.
     */
    val prvsLuxVals: Queue<Float> = LinkedList<Float>()

    /**
     * Both configs are set only by isSupported; reading either one before it has been assigned
     * throws UninitializedPropertyAccessException.
     */
    lateinit var algoConfigPreview: JSONObject
    lateinit var algoConfigCapture: JSONObject

    /**
     * Returns false for jsonIndex -1, a missing config section or a preview "enable" that is not
     * true; a missing capture "enable" also yields false.
     */
    override fun isSupported(): Boolean {
        if (jsonIndex == -1) {
            return false
        }
        algoConfigPreview =
            (JsonUtils.parse("arcsoft-sfbokeh-preview", jsonConfig, -1) as JSONObject?)
                ?: run {
                    Log.e(TAG, "Config missing for algo")
                    return false
                }
        // Comparing with true treats a null or absent flag the same as false.
        if ((JsonUtils.parse("enable", algoConfigPreview, jsonIndex) as Boolean?) != true) {
            return false
        }
        algoConfigCapture =
            (JsonUtils.parse("arcsoft-sfbokeh-capture", jsonConfig, -1) as JSONObject?)
                ?: run {
                    Log.e(TAG, "Config missing for algo")
                    return false
                }
        return (JsonUtils.parse("enable", algoConfigCapture, jsonIndex) as Boolean?) ?: false
    }

    override fun getExtensionConfig(): String {
        // update overall preview and capture result keys
        val extensionJson = JSONObject()
        extensionJson.put("previewResultCount", 0)
        extensionJson.put("previewProcessorType", 1)

        // add preview request codes
        val previewRqsts = JSONObject()
        // The !! throws if the face detect modes are absent, and last() throws if the array is
        // empty; the preview request uses the last listed mode.
        val faceModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)!!
        val requests = JSONArray()
        val request = JSONObject()
        JsonUtils.buildJsonRequest(
            request,
            CaptureRequest.STATISTICS_FACE_DETECT_MODE,
            faceModes.last()
        )
        requests.put(request)
        previewRqsts.put("requests", requests)
        extensionJson.put("previewCaptureRequests", previewRqsts.toString())

        // update result of interests
        val previewRoi = JSONArray()
        // processStream later reads the crop region and the faces back by their key names from the
        // per-frame results.
        JsonUtils.buildJsonResult(
            previewRoi,
            McfCustomKeyHelper.LUX_STD_KEY,
            1.0f
        )
        JsonUtils.buildJsonResult(
            previewRoi,
            CaptureResult.STATISTICS_FACES,
            "Face["
        )
        JsonUtils.buildJsonResult(
            previewRoi,
            CaptureResult.SCALER_CROP_REGION,
            "Rect"
        )
        extensionJson.put("previewResultsOfInterest", previewRoi)
        extensionJson.put("captureResultsOfInterest", JSONArray())

        extensionJson.put("captureRequestCount", maxInputFrameCount)
        // The configured value is the height, and the width is derived at 4:3 by integer math; for
        // example, 1080 gives 1440x1080, and 1000 gives 1333x1000.
        val previewSizeConfig =
            JsonUtils.parse("resolution", algoConfigPreview, jsonIndex) as Int?
        previewSizeConfig?.let {
            val supportedSizes = JsonUtils.getLimitedStreamSizeArray(
                it * 4 / 3, it, characteristics
            )
            extensionJson.put("previewSupportedResolutions", supportedSizes)
        }

        return extensionJson.toString()
    }

    /**
     * Calling this again for the same type first releases the existing client, so no native id is
     * overwritten without being freed. Returns false when the engine hands back 0 or the type is
     * unknown.
     */
    override fun initialize(streamType: Int): Boolean {
        when (streamType) {
            0 -> {
                if (jniClientIdPreview != 0L) {
                    deinitialize(streamType)
                }

                jniClientIdPreview = ExtensionEngine.initializeNative("as-bokeh-preview")
                if (jniClientIdPreview == 0L) {
                    return false
                }
            }
            1 -> {
                if (jniClientIdCapture != 0L) {
                    deinitialize(streamType)
                }

                jniClientIdCapture = ExtensionEngine.initializeNative("as-bokeh-capture")
                if (jniClientIdCapture == 0L) {
                    return false
                }
            }
            else -> {
                Log.e(TAG, "Unknown stream type")
                return false
            }
        }
        return true
    }

    /**
     * Does nothing for an unknown type or a client that was never created; otherwise it frees the
     * native client and resets the id so later calls see it as absent.
     */
    override fun deinitialize(streamType: Int) {
        val jniClientId = getJniClient(streamType)
        if (jniClientId == 0L) {
            return
        }
        ExtensionEngine.deinitializeNative(jniClientId)
        when (streamType) {
            0 -> jniClientIdPreview = 0L
            1 -> jniClientIdCapture = 0L
        }
    }

    /**
     * Unknown types log an error and map to 0, which every caller treats as an invalid client.
     */
    fun getJniClient(streamType: Int): Long {
        return when (streamType) {
            0 -> jniClientIdPreview
            1 -> jniClientIdCapture
            else -> {
                Log.e(TAG, "Unknown stream type")
                0L
            }
        }
    }

    /**
     * Only the preview stream passes a size, the sensor orientation and a swap flag that is true
     * for a front-facing lens; capture passes a null size, orientation 0 and no swap.
     */
    override fun configureStream(surface: Surface, streamType: Int): Surface? {
        val jniClientId = getJniClient(streamType)
        if (jniClientId == 0L) {
            Log.e(TAG, "client id is invalid")
            return null
        }
        var streamSize: Point? = null
        var orientation = 0
        var isSwap = false
        when (streamType) {
            0 -> {
                orientation =
                    characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)!!
                isSwap = lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                streamSize = previewSize
            }
        }
        return ExtensionEngine.configureCaptureStreamNative(
            jniClientId,
            streamSize,
            maxInputFrameCount,
            surface,
            orientation,
            isSwap
        )
    }

    override fun processStream(results: String, streamType: Int): Boolean {
        val jniClientId = getJniClient(streamType)
        if (jniClientId == 0L) {
            Log.e(TAG, "client id is invalid")
            return false
        }

        // The cast throws if the results string is not a JSON object.
        val inputJsonObject = JSONTokener(results).nextValue() as JSONObject
        // The first array element is taken as the newest frame. A missing array reaches the error
        // branch, but an empty array makes get(0) throw instead.
        val resultsArr = JsonUtils.parse("results", inputJsonObject, -1) as JSONArray?
        val lastFrameResult = resultsArr?.get(0) as JSONObject? ?: run {
            Log.e(TAG, "Unable to parse input results")
            return false
        }

        val previewStream = streamType == 0
        val configObject = JSONObject()
        if (previewStream) {
            configObject.apply {
                put("enable", true)
                // Intensity is the last entry of the blur-level mapping, or 0.8 when the mapping
                // is absent.
                val bokehBlurMapping = JsonUtils.parse("bokeh-blur-level-mapping", algoConfigPreview, jsonIndex) as JSONArray?
                put("intensity", (bokehBlurMapping?.get(bokehBlurMapping.length() -1) ?: 0.8))
                // Going through Number accepts both integer and decimal values; with org.json,
                // putting a null value drops the key instead of storing it.
                put("lowLuxThres", (JsonUtils.parse("low-light-lux", algoConfigPreview, jsonIndex) as Number?)?.toDouble())
                put("faceDistThres", JsonUtils.parse("face-too-far-percentage", algoConfigPreview, jsonIndex) as Double?)
                // calculate current three frame average
                val curLux = ExposureBracketUtil.getRecentFramesAverageLux(resultsArr)
                // Keeps the window at three values; for example, 10, 20 and 30 followed by 40
                // drops 10, and the average becomes (20+30+40)/3 = 30. On the first call the
                // average equals the current value.
                if (prvsLuxVals.size >= 3) {
                    prvsLuxVals.poll()
                }
                prvsLuxVals.offer(curLux)
                val curAvgLux = prvsLuxVals.sum() / prvsLuxVals.size
                put("curAverageLux", curAvgLux)
                // get face rect data
                val cropRegionData = JsonUtils.parse(CaptureResult.SCALER_CROP_REGION.name, lastFrameResult, -1) as String?
                val zoomCropRect = JsonUtils.parseRect(cropRegionData ?: "")
                val sensorDim = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
                val faceList = ArrayList<JSONObject>()
                // Non-object entries in the faces array are skipped.
                val facesArr = JsonUtils.parse(CaptureResult.STATISTICS_FACES.name, lastFrameResult, -1) as JSONArray?
                if (facesArr != null) {
                    for (i in 0 until facesArr.length()) {
                        val face = facesArr.get(i)
                        if (face is JSONObject) {
                            faceList.add(face)
                        }
                    }
                }
                // Face rects are mapped from sensor coordinates, adjusted by the zoom crop, into
                // the preview rectangle.
                val faceRects = JsonUtils.getScaledFaceRects(
                    faceList,
                    sensorDim,
                    zoomCropRect,
                    Rect(0, 0, previewSize.x, previewSize.y)
                )
                // Only the first scaled face is sent; when there are no faces, the flag is false
                // and all four edges are 0.
                if (faceRects.isNotEmpty()) {
                    put("motFaceDetected", true)
                    put("faceLeft", faceRects[0].left)
                    put("faceTop", faceRects[0].top)
                    put("faceRight", faceRects[0].right)
                    put("faceBottom", faceRects[0].bottom)
                } else {
                    put("motFaceDetected", false)
                    put("faceLeft", 0)
                    put("faceTop", 0)
                    put("faceRight", 0)
                    put("faceBottom", 0)
                }
                put("modelMode", JsonUtils.parse("model-mode", algoConfigPreview, jsonIndex))
            }
        } else {
            // Capture frames ignore the results and the JSON config and send fixed settings.
            configObject.apply {
                put("enable", true)
                put("intensity", 0.8)
                put("generate-depthmap", false)
                put("rotate-depthmap", false)
            }
        }

        val inParams = JSONObject()
        inParams.put("in-params", configObject)
        val processData = inParams.toString()

        // The boolean is true only for the capture stream.
        return ExtensionEngine.processNative(jniClientId, processData, !previewStream, maxInputFrameCount)
    }

    /**
     * Ignores both arguments and always returns one request asking for high-quality edge
     * enhancement and noise reduction.
     */
    override fun buildRequest(inputResult: String, streamType: Int): String {
        // dummy request
        val requests = JSONObject()
        val requestArray = JSONArray()

        val request = JSONObject()
        JsonUtils.buildJsonRequest(
            request,
            CaptureRequest.EDGE_MODE,
            CaptureRequest.EDGE_MODE_HIGH_QUALITY
        )
        JsonUtils.buildJsonRequest(
            request,
            CaptureRequest.NOISE_REDUCTION_MODE,
            CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
        )
        requestArray.put(request)
        requests.put("requests", requestArray)

        return requests.toString()
    }
}
