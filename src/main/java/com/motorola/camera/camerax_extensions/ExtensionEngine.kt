/*
 * Serves camera extension requests over a binder interface and keeps a separate set of
 * native-backed extensions for each calling process. At construction it merges the device's
 * dynamic and static JSON configuration and keeps only the current device's entry, whose keys are
 * reported as the available extensions. A client first calls isSupported, which clears any
 * extensions its process already holds, builds one extension per requirement, and stores each
 * supported one under its hash code. The stream calls then look up that id among the caller's
 * extensions and forward to it. Reads and changes of the shared clients table run under the
 * object's monitor.
 */
package com.motorola.camera.camerax_extensions

import android.content.Context
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Binder
import android.os.IBinder
import android.util.Log
import android.util.LongSparseArray
import android.util.SparseArray
import android.view.Surface
import com.motorola.camera.shared.DeviceProperties
import com.motorola.camera.shared.DeviceProperties.DEV_PROP_STR
import com.motorola.camera.shared.McfUtil
import com.motorola.camera.shared.Util
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ExtensionEngine(val context: Context) : IExtensionEngine.Stub()
{
    /**
     * Configuration for the current device only, or null when no merged configuration was
     * produced; its top-level names are what getExtensions returns.
     */
    val jsonConfig: JSONObject?
    val clients : SparseArray<Pair<IBinder.DeathRecipient?, LongSparseArray<Extension>>>

    init {
        val targetDevice = DeviceProperties.getString(DEV_PROP_STR.TARGET_DEVICE)
        val deviceMcf = Util.stripVariant(targetDevice)

        val staticJson = JsonUtils.getJson(context, deviceMcf, false)
        val dynamicJson = JsonUtils.getJson(context, deviceMcf, true)

        // The dynamic config is passed first to the consolidation, and the device's entry is then
        // picked out using the same stripped name that located both files.
        val configJson = McfUtil.consolidateJson(dynamicJson, staticJson)
        jsonConfig = configJson?.get(deviceMcf) as JSONObject?

        clients = SparseArray()
    }

    /**
     * Looks up an id that isSupported handed out, searching only the calling process's table, so
     * an id from another process resolves to null; the inner return exits the function directly
     * with the extension or null.
     */
    @Synchronized
    fun getExtension(clientId : Long) : Extension? {
        val pid = Binder.getCallingPid()
        return clients.get(pid)?.let {
            return  it.second.get(clientId);
        }
    }

    /**
     * Tears down every extension of a process by deinitializing both stream types, then clears the
     * table and drops the process entry. A pid with no entry only logs a warning. It is reached
     * from the death recipient callback and from the service's unbind loop.
     */
    @Synchronized
    fun removeApp(pid : Int) {
        val packageExtensions = clients.get(pid)
        if (null == packageExtensions) {
            Log.w(TAG, "No client found, expecting client to exist $pid")
            return
        }
        packageExtensions.second.apply {
            for (i in 0 until this.size()) {
                this.valueAt(i).apply {
                    // 0 = preview stream, 1 = capture stream
                    this.deinitialize(0)
                    this.deinitialize(1)
                }
            }
            this.clear()
        }
        clients.remove(pid);
    }

    /**
     * Creates an empty extension table for a pid, paired with a death recipient whose callback
     * calls removeApp. Only isSupported calls it, and isSupported already holds the monitor.
     */
    private fun registerApp(pid: Int) {
        val deathRecipient = object : IBinder.DeathRecipient {
            override fun binderDied() {
                removeApp(pid)
            }
        }
        clients.put(pid, Pair(deathRecipient, LongSparseArray<Extension>()))
    }

    /**
     * With no device configuration the list is empty.
     */
    override fun getExtensions(): MutableList<String> {
        val names = jsonConfig?.names() ?: return mutableListOf()
        return (0 until names.length()).map { names.get(it).toString() }.toMutableList()
    }

    /**
     * Returns false only when the id is unknown to the calling process; the extension's own
     * teardown result is not reported.
     */
    override fun deinitializeStream(
        extensionId: Long,
        appName: String?,
        streamType: Int
    ): Boolean {
        return getExtension(extensionId)?.let {
            it.deinitialize(streamType)
            true
        } ?: false
    }

    /**
     * Null either when the id is unknown for this process or when the extension returns no
     * surface.
     */
    override fun configureStream(
        extensionId: Long,
        appName: String?,
        streamType: Int,
        surface: Surface
    ) : Surface? {
        return getExtension(extensionId)?.configureStream(surface, streamType)
    }

    /**
     * Expects a JSON object holding a "requirements" array and returns one Boolean per
     * requirement, in order; a null or unparsable input gives an empty list. Each call resets the
     * caller's process, so ids from an earlier call stop resolving.
     */
    @Synchronized
    override fun isSupported(
        cameraId: String,
        appName: String?,
        jsonArray: String?
    ): MutableList<Boolean> {
        val pid = Binder.getCallingPid()
        val jsonArray = try {
            // The elvis return exits isSupported on null input before any parsing is attempted.
            JSONObject(jsonArray ?: return mutableListOf()).getJSONArray("requirements")
        } catch (e: JSONException) {
            Log.e(TAG, "Unable to parse requirements", e)
            return mutableListOf()
        }
        val results: MutableList<Boolean> = mutableListOf()

        // The apply block yields the non-null Pair, so registerApp runs only when the process had
        // no entry; either way the lookup below finds a table.
        clients.get(pid)?.apply {
            for (i in 0 until second.size()) {
                second.valueAt(i).apply {
                    // 0 = preview stream, 1 = capture stream
                    this.deinitialize(0)
                    this.deinitialize(1)
                }
            }
            second.clear()
        } ?: registerApp(pid)

        val extensions = clients.get(pid).second
        for (i in 0 until jsonArray.length()) {
            val jsonObj = jsonArray.optJSONObject(i)
            // A requirement needs a string "id" and a "features" object; anything else, including
            // a non-object entry, records false at that index so the results stay aligned with the
            // input.
            val extensionId = jsonObj?.opt("id") as? String
            val features = jsonObj?.optJSONObject("features")
            if (extensionId == null || features == null) {
                Log.e(TAG, "Malformed requirement at index $i")
                results.add(false)
                continue
            }
            extensionId.apply {
                // An id that is missing from EXTENSION_MAP yields no extension and therefore
                // false. The whole requirements array goes to the factory, not just this entry.
                val extension = EXTENSION_MAP.get(extensionId)?.let {
                    getExtensionFactory(it, context, cameraId, features, jsonArray)
                }
                val supported = extension?.isSupported() ?: false
                results.add(supported)
                if (supported) {
                    // The hash code becomes the extension id that clients pass to later calls; put
                    // replaces any entry that already has the same key.
                    extensions.put(extension.hashCode().toLong(), extension)
                }
            }
        }
        return results
    }

    /**
     * Falls back to an empty JSON object when the id is unknown.
     */
    override fun getStreamDetails(
        extensionId: Long,
        appName: String,
        streamType: Int
    ): String {
        return getExtension(extensionId)?.let{
            it.getExtensionConfig()
        } ?: "{}"
    }

    /**
     * Falls back to an empty JSON object when the id is unknown to the calling process.
     */
    override fun buildRequest(
        extensionId: Long,
        appName: String,
        inputResult: String,
        streamType: Int
    ): String {
        return getExtension(extensionId)?.let {
            it.buildRequest(inputResult, streamType)
        } ?: "{}"
    }

    override fun processStream(
        extensionId: Long,
        appName: String,
        input: String,
        streamType: Int
    ): Boolean {
        return getExtension(extensionId)?.let {
            it.processStream(input, streamType)
        } ?: false
    }

    companion object {

        val TAG: String = ExtensionEngine::class.java.simpleName
        /**
         * Requirement id strings map to the branch numbers used in getExtensionFactory.
         */
        val EXTENSION_MAP: Map<String, Int> = mapOf(
            "hdr" to 0,
            "supernight" to 1,
            "bokeh" to 2,
            "beauty" to 3
        )

        /**
         * Loads the native library once, when the companion is first initialized, before any
         * external function below can run.
         */
        init {
            System.loadLibrary("camerax_extension_jni")
        }

        /**
         * Returns a native client handle, and callers treat 0 as failure.
         */
        @JvmStatic
        external fun initializeNative(algorithmName : String) : Long
        @JvmStatic
        external fun processNative(jniClientPtr : Long, inputResults : String, isCapture : Boolean, frameCount : Int) : Boolean
        @JvmStatic
        external fun deinitializeNative(jniClientPtr : Long)  : Boolean
        /**
         * Rotation defaults to 0 and mirroring to off.
         */
        @JvmStatic
        external fun configureCaptureStreamNative(jniClientPtr : Long, frameSize : Point?, numBuffers : Int, surface: Surface, rotation : Int = 0, mirrorImage : Boolean = false) : Surface

        /**
         * Builds an extension for a numeric id from EXTENSION_MAP; the caller checks support
         * afterward. The camera characteristics are read before the branch, so a camera id unknown
         * to CameraManager makes this call throw.
         */
        fun getExtensionFactory(
            extensionId : Int,
            context: Context,
            cameraId : String,
            features: JSONObject,
            requirements : JSONArray
        ) : Extension? {
            val lensDirection =
                context.getSystemService(CameraManager::class.java)!!
                    .getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.LENS_FACING)

            var extension : Extension?
            when (extensionId) {
                0 -> { // hdr
                    // HDR and supernight need a numeric camera id; for an id such as "abc" the
                    // factory returns null, which the caller records as unsupported.
                    val cameraIdInt = cameraId.toIntOrNull() ?: return null
                    val isFrontFacing = lensDirection == CameraCharacteristics.LENS_FACING_FRONT

                    extension = HdrExtension(context, cameraId, cameraIdInt, features, isFrontFacing)
                }
                1 -> { // supernight
                    val cameraIdInt = cameraId.toIntOrNull() ?: return null
                    val isFrontFacing = lensDirection == CameraCharacteristics.LENS_FACING_FRONT

                    extension = SuperNightExtension(context, cameraId, cameraIdInt, features, isFrontFacing)
                }
                2 -> { // bokeh
                    extension = null
                }
                3 -> { // beauty
                    // This is the position of the beauty-shot-fotonation requirement within the
                    // requirements array; the extension treats -1 as unsupported.
                    val jsonIndex = requirements.local_find("feature-name", "beauty-shot-fotonation")
                    // The region is the country of the first configured locale.
                    val region = context.resources.configuration.locales[0].country
                    val deviceNameIndex = requirements.local_find("feature-name", "device-name")
                    // No extension is created unless the device-name requirement carries a string
                    // value.
                    val device = requirements.optJSONObject(deviceNameIndex)?.opt("value") as? String
                        ?: return null

                    val characteristics = context.getSystemService(
                        CameraManager::class.java)!!.
                        getCameraCharacteristics(cameraId)
                    extension = FotonationBeautyExtension(jsonIndex, features, characteristics, region, device)
                }
                else -> {
                    extension = null
                }
            }
            return extension
        }
    }
}
