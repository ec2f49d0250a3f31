package com.motorola.camera.camerax_extensions

import android.content.Context
import android.hardware.camera2.CameraManager
import org.json.JSONObject

/**
 * The "hdr" extension that [ExtensionEngine.isSupported] builds for a requirement: Morpho HDR
 * configured from the requirement's features, or the Morpho refiner when Morpho HDR isn't
 * supported, as the engine's "hdr" transaction chooses.
 */
class HdrExtension private constructor(delegate: Extension) : Extension by delegate {

    constructor(
        context: Context?,
        cameraId: String,
        cameraIdInt: Int,
        features: JSONObject,
        isFrontFacing: Boolean
    ) : this(create(requireNotNull(context), cameraId, cameraIdInt, features))

    companion object {
        private fun create(context: Context, cameraId: String, jsonIndex: Int, features: JSONObject): Extension {
            val characteristics = context.getSystemService(CameraManager::class.java)!!
                .getCameraCharacteristics(cameraId)
            val hdr = MorphoHdrExtension(jsonIndex, features, characteristics)
            return if (hdr.isSupported()) hdr
            else MorphoRefinerExtension(jsonIndex, features, characteristics)
        }
    }
}
