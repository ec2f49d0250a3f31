package com.motorola.camera.camerax_extensions

import android.content.Context
import android.hardware.camera2.CameraManager
import org.json.JSONObject

/**
 * The "supernight" extension that [ExtensionEngine.isSupported] builds for a requirement: Arcsoft
 * super night configured from the requirement's features, or Arcsoft super portrait when super
 * night isn't supported, as the engine's "supernight" transaction chooses.
 */
class SuperNightExtension private constructor(delegate: Extension) : Extension by delegate {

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
            val superNight = ArcsoftSupernightExtension(jsonIndex, features, characteristics)
            return if (superNight.isSupported()) superNight
            else ArcsoftSuperPortraitExtension(jsonIndex, features, characteristics)
        }
    }
}
