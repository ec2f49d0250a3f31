/*
 * Connects a native bokeh algorithm to the extension interface, keeping one native client for
 * preview (stream type 0) and one for capture (stream type 1). isSupported reads both per-stream
 * algorithm configs, and processStream depends on them, so isSupported must succeed first.
 * initialize creates a stream's client plus an orientation listener that both streams share;
 * deinitialize releases the client and drops the listener once neither client remains.
 * configureStream and processStream look up the client through getJniClient and treat a zero id as
 * failure, then pass stream setup or per-frame parameters to the native engine.
 */
package com.motorola.camera.camerax_extensions

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.view.Surface
import com.motorola.camera.OrientationEvent
import com.motorola.camera.shared.Util
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A jsonIndex of -1 marks the extension as unsupported; any other value selects per-device entries
 * when config values are read.
 */
class MorphoBokehExtension(
    jsonIndex: Int,
    jsonConfig: JSONObject,
    characteristics: CameraCharacteristics,
    context: Context
) : Extension {

    // Fields passed via constructor
    private val jsonIndex = jsonIndex
    private val jsonConfig = jsonConfig
    private val characteristics = characteristics
    private val context = context

    // Everything else
    lateinit private var algoConfigPreview: JSONObject
    lateinit private var algoConfigCapture: JSONObject
    /**
     * Zero means no native client; initialize, deinitialize and getJniClient all test against 0L.
     */
    private var jniClientIdPreview: Long = 0
    private var jniClientIdCapture: Long = 0
    private var orientationEvent: OrientationEvent? = null
    /**
     * Used both as captureRequestCount in the extension config and as the frame count passed when
     * configuring either stream.
     */
    private var inputFrameCountCapture = 1

    companion object {
        val TAG = MorphoBokehExtension::class.simpleName
    }

    /**
     * Preview results are not waited on (count 0), no result keys are requested, and capture asks
     * for inputFrameCountCapture requests, currently 1.
     */
    override fun getExtensionConfig(): String {
        val configSpec = JSONObject().apply {
            put("previewResultCount", 0) // don't wait for preview results
            put("previewProcessorType", 1)
            put("previewResultsOfInterest", JSONArray())
            put("captureResultsOfInterest", JSONArray())
            put("captureRequestCount", inputFrameCountCapture)
        }
        // Extension config string
        return configSpec.toString()
    }

    override fun isSupported(): Boolean {
        if (jsonIndex == -1) {
            return false
        }

        // Index -1 reads the top-level entry; a missing key or a non-object value makes the cast
        // give null, so the elvis logs and reports unsupported.
        algoConfigPreview =
            JsonUtils.parse("morpho-bokeh-preview", jsonConfig, -1) as JSONObject? ?: run {
                Log.e(TAG, "Config missing for algo")
                return false
            }

        // Both null and false count as disabled; only an explicit true lets the check continue.
        if (JsonUtils.parse("enable", algoConfigPreview, jsonIndex) as Boolean? != true) {
            return false
        }

        algoConfigCapture =
            JsonUtils.parse("morpho-bokeh-capture", jsonConfig, -1) as JSONObject? ?: run {
                Log.e(TAG, "Config missing for algo")
                return false
            }

        if (JsonUtils.parse("enable", algoConfigCapture, jsonIndex) as Boolean? != true) {
            return false
        }

        // The state-machine entries are only checked for presence and then discarded; either
        // sf-bokeh or sf-depth is enough.
        val stateMachineConfigs = JsonUtils.parse("state-machine", jsonConfig, -1) as JSONObject?
        JsonUtils.parse("sf-bokeh", stateMachineConfigs, -1) as JSONObject?
            ?: JsonUtils.parse("sf-depth", stateMachineConfigs, -1) as JSONObject? ?: run {
                Log.e(TAG, "SM config missing for algo")
                return false
            }

        return true
    }

    /**
     * inputResult and streamType are ignored, so every call yields the same single request, for
     * example {"requests":[{edge mode entry, noise reduction entry}]}.
     */
    override fun buildRequest(inputResult: String, streamType: Int): String {
        val rootObject = JSONObject()
        val requestArray = JSONArray()

        // Just add the edge mode and noise reduction settings this algorithm wants

        val mfnrRequest = JSONObject().apply {
            JsonUtils.buildJsonRequest(this, CaptureRequest.EDGE_MODE, 2)
            JsonUtils.buildJsonRequest(this, CaptureRequest.NOISE_REDUCTION_MODE, 2)
        }
        // Add to request array
        requestArray.put(mfnrRequest)

        rootObject.put("requests", requestArray)
        return rootObject.toString()
    }

    override fun initialize(streamType: Int): Boolean {
        // Update with new stream type specific client IDs
        when (streamType) {
            // Re-initializing preview releases the old client first; if capture has no client,
            // that call also drops the orientation listener, which is recreated below.
            0 -> { // preview
                // Deinitialize any existing clients
                if (jniClientIdPreview != 0L) {
                    deinitialize(streamType)
                }
                // Initialize a new client for the algo
                jniClientIdPreview = ExtensionEngine.initializeNative("morpho-bokeh")
                // On failure the id stays 0, so later calls for this stream see no client.
                if (jniClientIdPreview == 0L) {
                    return false
                }
            }
            1 -> { // capture
                // Deinitialize any existing clients
                if (jniClientIdCapture != 0L) {
                    deinitialize(streamType)
                }
                // Initialize a new client for the algo
                jniClientIdCapture = ExtensionEngine.initializeNative("morpho-bokeh")
                if (jniClientIdCapture == 0L) {
                    return false
                }
            }
            else -> {
                Log.e(TAG, "Unknown stream type")
                return false
            }
        }

        // Created only once, so a second stream reuses the listener already running.
        if (orientationEvent == null) {
            orientationEvent = OrientationEvent(context)
            orientationEvent?.enable()
        }

        return true
    }

    /**
     * Example: with both clients active, deinitialize(0) keeps the listener and deinitialize(1)
     * then disables it. An unknown stream type maps to 0 and returns early.
     */
    override fun deinitialize(streamType: Int) {
        // Just get the jniClient depending on the stream type
        val jniClient = getJniClient(streamType)
        if (jniClient == 0L) {
            return
        }
        ExtensionEngine.deinitializeNative(jniClient)
        if (streamType == 0) {
            jniClientIdPreview = 0
        } else if (streamType == 1) {
            jniClientIdCapture = 0
        }
        if (jniClientIdPreview == 0L && jniClientIdCapture == 0L) {
            orientationEvent?.disable()
            orientationEvent = null
        }
    }

    override fun configureStream(surface: Surface, streamType: Int): Surface? {
        val jniClient = getJniClient(streamType)
        if (jniClient == 0L) {
            Log.e(TAG, "client id is invalid")
            return null
        }

        // Sensor orientation and lens facing are only passed on for the preview stream
        var orientation = 0
        var isFrontCamera = false
        if (streamType == 0) {
            // The !! throws if the characteristics lack these keys.
            orientation = characteristics[CameraCharacteristics.SENSOR_ORIENTATION]!!
            val lensFacing = characteristics[CameraCharacteristics.LENS_FACING]!!
            isFrontCamera = (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
        }
        return ExtensionEngine.configureCaptureStreamNative(
            jniClient,
            null,
            inputFrameCountCapture,
            surface,
            orientation,
            isFrontCamera
        )
    }

    override fun processStream(results: String, streamType: Int): Boolean {
        val jniClient = getJniClient(streamType)
        if (jniClient == 0L) {
            Log.e(TAG, "client id is invalid")
            return false
        }

        // Pass on results info according to the algorithm's needs
        val resultsParser = JSONTokener(results)
        // A results string that is not a JSON object makes this cast throw rather than return
        // false.
        val resultsObject = resultsParser.nextValue() as JSONObject
        val resultsList = JsonUtils.parse("results", resultsObject, -1) as JSONArray? ?: run {
            Log.e(TAG, "Unable to parse input results")
            return false
        }

        val isPreview = (streamType == 0)
        // Preview and capture may carry different values for the same keys, each looked up with
        // jsonIndex.
        val algoConfig = if (isPreview) algoConfigPreview else algoConfigCapture

        val inParamObject = JSONObject().apply {
            // The blur level is fixed at 300, whatever the config says.
            put("mBlurLevel", 300)
            put(
                "mCoarseBlurLevel",
                JsonUtils.parse("coarse-blur-level", algoConfig, jsonIndex)
            )
            put(
                "mMaskMode",
                JsonUtils.parse("mask-mode", algoConfig, jsonIndex)
            )
            put(
                "mRefineMode",
                JsonUtils.parse("refine-mode", algoConfig, jsonIndex)
            )
            put(
                "mBlurMode",
                JsonUtils.parse("blur-mode", algoConfig, jsonIndex)
            )
            put(
                "mRefineThreads",
                JsonUtils.parse("refine-threads", algoConfig, jsonIndex)
            )

            // Device orientation from the shared listener is adjusted for lens facing and sensor
            // orientation, so the rotation follows the camera in use.
            val orientation = OrientationEvent.getOrientation()
            val lensFacing = characteristics[CameraCharacteristics.LENS_FACING]!!
            val sensorOrientation = characteristics[CameraCharacteristics.SENSOR_ORIENTATION]!!
            val correctedOrientation = Util.correctOrientationRelativeToSensor(
                orientation,
                lensFacing,
                sensorOrientation,
                false
            )

            put("mRotation", correctedOrientation)
            put("mRealTimePreview", isPreview)
            put("mGenerateDepthMap", false)
        }

        // Only one in-params object
        val rootObject = JSONObject()
        rootObject.put("in-params", inParamObject)

        // The third argument is true only for capture, and the last is the number of entries in
        // results, for example 3 for a three-element array.
        return ExtensionEngine.processNative(jniClient, rootObject.toString(), !isPreview, resultsList.length())
    }

    /**
     * Unknown stream types are logged and give 0, which every caller treats as no client.
     */
    fun getJniClient(streamType: Int): Long {
        var jniClient: Long = 0
        when (streamType) {
            0 -> jniClient = jniClientIdPreview
            1 -> jniClient = jniClientIdCapture
            else -> {
                Log.e(TAG, "Unknown stream type")
            }
        }
        return jniClient
    }
}
