/*
 * Keeps, for each AI model, a version-compatibility state and a read-only file descriptor obtained
 * from a separate content provider, and answers per-feature questions from that cache.
 * loadAllModels must run before the other queries give results: it reads each model's version
 * column, compares it with the version built into the enum through a Versioning strategy, and
 * opens the file only when compatible. If the loop ends with any model missing, the whole cache is
 * dropped, so queries see all models or none. Every public method that touches the shared map is
 * synchronized on the object, and unloadAllModels closes the descriptors and empties the map.
 */
package com.motorola.camera.ai.model

import android.content.ContentResolver
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.util.ArrayMap
import android.util.Log
import com.motorola.camera.CameraApp
import com.motorola.camera.Util
import com.motorola.camera.mcf.McfParameters.ModelResourceFile
import java.util.EnumMap

// Checks the version compatibility of the AI models and gives access to the
// model files served by the content provider.
object ContentAiProviderHelper {

    private interface IVersioning {
        fun checkState(cameraVersion: Int, contentVersion: Int): State
    }

    enum class Feature {
        RELIGHTING, FPP_AISD
    }

    /**
     * isCompatible false means the model cannot be used and no descriptor is opened for it;
     * isUpdatable marks states where a store update could be offered.
     */
    enum class State(
        private val isCompatibleFlag: Boolean,
        private val isUpdatableFlag: Boolean
    ) {
        NO_UPDATE_AVAILABLE(true, false),
        CAMERA_UPDATE_AVAILABLE(true, true),
        CAMERA_UPDATE_MANDATORY(false, true),
        CONTENT_UPDATE_AVAILABLE(true, true),
        CONTENT_UPDATE_MANDATORY(false, true);

        val isCompatible get() = isCompatibleFlag
        val isUpdatable get() = isUpdatableFlag
    }

    enum class Model(
        val modelFeature: Feature,
        private val modelName: String,
        private val modelVersion: Int,
        private val versioning: Versioning
    ) {
        /**
         * modelVersion is the camera-side number compared with the provider's version, e.g.
         * HUMAN_MODEL_IMAGE at 100 against content 101 gives CAMERA_UPDATE_AVAILABLE.
         */
        HUMAN_MODEL_IMAGE(Feature.RELIGHTING, "human_model_image", 100, Versioning.CONTENT_BACKWARD_COMPATIBLE),
        HUMAN_MODEL_VIDEO(Feature.RELIGHTING, "human_model_video", 100, Versioning.CONTENT_BACKWARD_COMPATIBLE),
        RELIGHT(Feature.RELIGHTING, "relight", 200, Versioning.RELIGHT),
        FPP_AISD_MODEL(Feature.FPP_AISD, "fpp_aisd_model", 100, Versioning.CONTENT_BACKWARD_COMPATIBLE);

        fun buildUri(): Uri {
            return with(Uri.Builder()) {
                scheme(ContentResolver.SCHEME_CONTENT)
                authority(PROVIDER_AUTHORITY)
                appendPath(modelName)
                build()
            }
        }

        fun checkState(contentVersion: Int) =
            versioning.checkState(modelVersion, contentVersion)
    }

    private const val TAG = "ContentAiProviderHelper"

    private const val PACKAGE_NAME = "com.motorola.camera2.content.ai"
    private const val PROVIDER_AUTHORITY = "com.motorola.camera2.content.ai"

    private const val MODE_READ = "r"
    private const val COLUMN_NAME_VERSION = "version"

    private data class Data(val state: State, val fileDescriptor: AssetFileDescriptor?)

    /**
     * Filled only by loadAllModels and emptied only by unloadAllModels; access goes through the
     * synchronized methods.
     */
    private val modelDataMap = EnumMap<Model, Data>(Model::class.java)

    @JvmStatic
    fun createGooglePlayStoreIntent(): Intent {
        return Util.createGooglePlayStoreIntent(PACKAGE_NAME)
    }

    @JvmStatic
    @Synchronized
    fun getModelState(modelFeature: Feature): State {
        // Starts compatible, so a feature whose models are not cached reports NO_UPDATE_AVAILABLE;
        // uncached models are skipped.
        var state = State.NO_UPDATE_AVAILABLE
        for (model in Model.values().filter { it.modelFeature == modelFeature }) {
            val data = modelDataMap[model] ?: continue
            val modelState = data.state
            if (!modelState.isCompatible) {
                // Return first incompatibility found
                if (Util.DEBUG) Log.d(TAG, "getModelState $modelFeature: $modelState")
                return modelState
            }
            // Models are visited in enum order, so a later updatable state replaces an earlier
            // one, while any incompatible state ends the scan at once.
            if (modelState.isUpdatable) {
                // Keep recording the last updatable state
                state = modelState
            }
        }
        if (Util.DEBUG) Log.d(TAG, "getModelState $modelFeature: $state")
        return state
    }

    @JvmStatic
    @Synchronized
    fun getModelResourceFiles(
        modelFeature: Feature
    ): Map<Model, ModelResourceFile> {
        if (Util.DEBUG) Log.d(TAG, "getModelResourceFiles $modelFeature")
        val map = ArrayMap<Model, ModelResourceFile>()
        for (model in Model.values().filter { it.modelFeature == modelFeature }) {
            // If any model of the feature has no descriptor (not loaded, incompatible or failed to
            // open), the result is empty, so callers get all of a feature's files or none. The fd
            // is the raw number of the cached descriptor, so it stops being valid after
            // unloadAllModels closes it.
            val modelResourceFile = modelDataMap[model]?.fileDescriptor?.let {
                ModelResourceFile(
                    it.parcelFileDescriptor.fd,
                    it.startOffset.toInt(),
                    it.length.toInt()
                )
            } ?: return emptyMap()
            map[model] = modelResourceFile
        }
        return map
    }

    @JvmStatic
    @Synchronized
    fun loadAllModels() {
        if (Util.DEBUG) Log.d(TAG, "loadAllModels")
        try {
            for (model in Model.values()) {
                // Cached models are kept, so repeated calls only fill the gaps.
                if (modelDataMap.containsKey(model)) continue
                modelDataMap[model] = getModelData(model)
            }
        } catch (e: Exception) {
            if (Util.DEBUG) Log.d(TAG, "Failed to load all models", e)
        }
        // An exception midway leaves some models unset; this size check then clears everything,
        // closing the descriptors opened in this call as well.
        if (modelDataMap.size != Model.values().size) {
            unloadAllModels()
        }
    }

    @JvmStatic
    @Synchronized
    fun unloadAllModels() {
        if (Util.DEBUG) Log.d(TAG, "unloadAllModels")
        for (data in modelDataMap.values) {
            try {
                // Each close failure is caught on its own so the remaining descriptors still get
                // closed.
                data.fileDescriptor?.close()
            } catch (e: Exception) {
                if (Util.DEBUG) Log.d(TAG, "Close descriptor failed", e)
            }
        }
        modelDataMap.clear()
    }

    // Private section

    private fun getModelData(model: Model): Data {
        if (Util.DEBUG) Log.d(TAG, "getModelData $model")

        val applicationContext = CameraApp.getInstance()
        val contentResolver = applicationContext.contentResolver

        val uri = model.buildUri()

        // Stays 0 if the query throws, returns no cursor or no row, or lacks the version column;
        // against model versions of 100 or 200 that gives CONTENT_UPDATE_MANDATORY.
        var contentVersion = 0

        try {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getColumnIndex(COLUMN_NAME_VERSION).apply {
                        if (this != -1) {
                            contentVersion = cursor.getInt(this)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (Util.DEBUG) Log.d(TAG, "Query for version of $model failed", e)
        }

        val modelVersionState = model.checkState(contentVersion)

        // A failed open also leaves null while the state still reads compatible, so getModelState
        // can report usable while getModelResourceFiles returns an empty map.
        val fileDescriptor = if (!modelVersionState.isCompatible) null else try {
            contentResolver.openAssetFileDescriptor(uri, MODE_READ)
        } catch (e: Exception) {
            if (Util.DEBUG) Log.d(TAG, "Open descriptor for $model failed", e)
            null
        }

        if (Util.DEBUG) Log.d(
            TAG,
            "model:$model version:$contentVersion state:$modelVersionState fileDescriptor:$fileDescriptor"
        )

        return Data(modelVersionState, fileDescriptor)
    }

    private enum class Versioning : IVersioning {
        CONTENT_BACKWARD_COMPATIBLE {
            override fun checkState(cameraVersion: Int, contentVersion: Int): State {
                if (Util.DEBUG) Log.d(TAG, "$name Camera:$cameraVersion Content:$contentVersion")
                // Only content older than the camera blocks use; e.g. camera 100 with content 99
                // is mandatory, with content 100 or 101 it stays compatible.
                return when {
                    // Content is newer than the camera
                    cameraVersion < contentVersion -> State.CAMERA_UPDATE_AVAILABLE
                    // Content is older than the camera, the content package must be updated
                    contentVersion < cameraVersion -> State.CONTENT_UPDATE_MANDATORY
                    // Both versions are the same, no action needed
                    else -> State.NO_UPDATE_AVAILABLE
                }
            }
        },
        RELIGHT {
            override fun checkState(cameraVersion: Int, contentVersion: Int): State {
                if (Util.DEBUG) Log.d(TAG, "$name Camera:$cameraVersion Content:$contentVersion")
                // RELIGHT's model version is 200, so content 102 gives NO_UPDATE_AVAILABLE here
                // instead of the mandatory update the fallback would give, and content 201 goes
                // through the fallback to CAMERA_UPDATE_AVAILABLE.
                return when {
                    // Versions 102 and 200 are treated as compatible with each other
                    cameraVersion == 102 && contentVersion == 200 -> State.NO_UPDATE_AVAILABLE
                    cameraVersion == 200 && contentVersion == 102 -> State.NO_UPDATE_AVAILABLE

                    // Otherwise fall back to the backward compatible check
                    else -> CONTENT_BACKWARD_COMPATIBLE.checkState(cameraVersion, contentVersion)
                }
            }
        };
    }
}
