/*
 * Wraps a native beauty algorithm as an Extension and holds separate native client handles for the
 * preview and capture streams. isSupported must run first, since it assigns the lateinit
 * algoConfig that getExtensionConfig and processStream read. Then initialize must create a handle
 * for a stream before configureStream or processStream can use it. A handle of 0 marks a stream as
 * uninitialized, and deinitialize releases the native client and resets the handle to 0.
 */
package com.motorola.camera.camerax_extensions

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.view.Surface
import com.motorola.camera.camerax_extensions.ExtensionEngine.Companion.configureCaptureStreamNative
import com.motorola.camera.camerax_extensions.ExtensionEngine.Companion.deinitializeNative
import com.motorola.camera.camerax_extensions.ExtensionEngine.Companion.initializeNative
import com.motorola.camera.camerax_extensions.ExtensionEngine.Companion.processNative
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class FotonationBeautyExtension(
    val jsonIndex: Int,
    val jsonConfig : JSONObject,
    val characteristics: CameraCharacteristics,
    val region: String?,
    val device: String
) : Extension {

    lateinit var algoConfig: JSONObject
    /**
     * One input frame per capture: this value is reported as captureRequestCount and passed as the
     * buffer count when a stream is configured.
     */
    val maxInputFrameCount = 1
    var jniClientIdPreview : Long = 0
    var jniClientIdCapture : Long = 0

    companion object {
        val TAG: String = FotonationBeautyExtension::class.java.simpleName
    }

    // streamType: 0 = preview, 1 = capture
    fun getJniClient(streamType: Int) : Long {
        return  when (streamType) {
            0 -> jniClientIdPreview
            1 -> jniClientIdCapture
            else -> {
                Log.e(TAG, "Unknown stream type")
                0
            }
        }
    }

    /**
     * Re-initializing a stream first releases its existing native client. Returns false when
     * native initialization gives 0 or the stream type is unknown.
     */
    override fun initialize(streamType: Int) : Boolean {
        if (streamType == 0) {
            if (0L != jniClientIdPreview) {
                deinitialize(streamType)
            }
            jniClientIdPreview = initializeNative("fotonation-beauty")
            if (0L == jniClientIdPreview) {
                return false
            }
        } else if (streamType == 1) {
            if (0L != jniClientIdCapture) {
                deinitialize(streamType)
            }
            jniClientIdCapture = initializeNative("fotonation-beauty")
            if (0L == jniClientIdCapture) {
                return false
            }
        } else {
            Log.e(TAG, "Unknown stream type")
            return false
        }
        return true
    }
    /**
     * Does nothing for an uninitialized stream or an unknown type.
     */
    override fun deinitialize(streamType: Int) {
        val jniClientId = getJniClient(streamType)
        if (0L == jniClientId) {
            return
        }

        deinitializeNative(jniClientId)
        if (streamType == 0) {
            jniClientIdPreview = 0
        } else if (streamType == 1) {
            jniClientIdCapture = 0
        }
    }

    /**
     * Unsupported when no beauty requirement was found (index -1), when the config lacks a
     * beauty-shot-fotonation block, or when the enable flag at this index is not true. This is
     * also where algoConfig is assigned.
     */
    override fun isSupported(): Boolean {
        if (jsonIndex == -1) {
            return false
        }
        algoConfig = JsonUtils.parse("beauty-shot-fotonation", jsonConfig, -1) as JSONObject?
            ?: run {
                Log.e(TAG, "Config missing for algo")
                return false
            }
        return (JsonUtils.parse("enable", algoConfig, jsonIndex) as Boolean? == true)
    }

    override fun getExtensionConfig(): String {
        val out = JSONObject()
        out.put("previewResultCount", 0)
        out.put("previewProcessorType", 1)
        out.put("previewResultsOfInterest", JSONArray())
        out.put("captureResultsOfInterest", JSONArray())
        out.put("captureRequestCount", maxInputFrameCount)
        // With max-fps 30, maxWidth is 1080 and the limits are 1440 and 1080; a missing value
        // defaults to 20, which gives 720 and limits of 960 and 720.
        val maxFps = JsonUtils.parse("max-fps", algoConfig, jsonIndex) as Int? ?: 20
        val maxWidth = if (maxFps > 20) 1080 else 720
        val resolutions = JsonUtils.getLimitedStreamSizeArray(maxWidth*4/3, maxWidth, characteristics)
        out.put("previewSupportedResolutions", resolutions)
        return out.toString()
    }
    override fun configureStream(surface: Surface, streamType: Int): Surface? {
        val jniClientId = getJniClient(streamType)
        if (0L == jniClientId) {
            Log.e(TAG, "client id is invalid")
            return null
        }

        // Only the preview stream passes the sensor orientation and front-camera mirroring;
        // capture uses rotation 0 with no mirroring.
        var orientation = 0
        var isFrontCamera = false
        if (streamType == 0) {
            orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
            isFrontCamera = characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_FRONT
        }
        return configureCaptureStreamNative(
            jniClientId,
            null,
            maxInputFrameCount,
            surface,
            orientation,
            isFrontCamera
        )
    }

    @Throws(JSONException::class)
    override fun buildRequest(inputResult : String, streamType: Int) : String {
        val requests = JSONObject()
        val requestArray = JSONArray()
        val requestObj= JSONObject()

        // Every request asks for high-quality edge enhancement and noise reduction, whatever the
        // input result or stream type.
        JsonUtils.buildJsonRequest(requestObj, CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY)
        JsonUtils.buildJsonRequest(requestObj, CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)

        requestArray.put(requestObj)
        requests.put("requests", requestArray)
        return requests.toString()
    }

    override fun processStream(results : String, streamType: Int): Boolean {
        val jniClientId = getJniClient(streamType)
        if (0L == jniClientId) {
            Log.e(TAG, "client id is invalid")
            return false
        }

        // The input must parse to a JSON object holding a "results" array; anything else,
        // including a non-object JSON value, is logged and returns false.
        var jsonObject = try {
            JSONTokener(results ?: "").nextValue() as? JSONObject
        } catch (e: JSONException) {
            null
        } ?: run {
            Log.e(TAG, "Unable to parse input results")
            return false
        }
        val resultsArray = JsonUtils.parse("results", jsonObject, -1) as JSONArray? ?:
            run {
                Log.e(TAG, "Unable to parse input results")
                return false;
            }

        val isRealtime = (streamType == 0);

        // The beauty settings are fixed values, together with the region and device given at
        // construction and the whole config block with its index.
        val outParams = JSONObject()
        val beautyHighParam = JSONObject()
        beautyHighParam.put("beauty_mode", 2)
        beautyHighParam.put("beauty_level", 4)
        beautyHighParam.put("beauty_enabled", true)
        beautyHighParam.put("region", region)
        beautyHighParam.put("device", device)
        outParams.put("mBeautyParams", beautyHighParam)
        outParams.put("mBeautyJsonConfig", algoConfig)
        outParams.put("mJsonIndex", jsonIndex)
        outParams.put("mIsRealTimePreview", isRealtime)
        val json = JSONObject()
        json.put("in-params", outParams)
        // Capture is flagged whenever the stream is not preview, and the frame count is the number
        // of input results.
        return processNative(jniClientId, json.toString(), !isRealtime, resultsArray.length())
    }
}
