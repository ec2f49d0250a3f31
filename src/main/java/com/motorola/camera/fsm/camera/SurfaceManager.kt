/*
 * Keeps a registry of camera output surfaces keyed by camera id, optional physical camera id and
 * surface type. Callers register a SurfaceHolder through setSurface, then fetch one surface, visit
 * every surface of a camera and type, or check that a required set exists. Surfaces are held
 * weakly, so every read treats a collected surface as missing.
 */
package com.motorola.camera.fsm.camera

import android.util.Log
import android.util.Size
import android.view.Surface
import com.motorola.camera.Util
import java.lang.ref.WeakReference
import java.util.TreeMap

class SurfaceManager {
    companion object {
        private val TAG = SurfaceManager::class.java.simpleName
    }

    interface SurfaceCallback {
        fun onSurface(surface: Surface)
    }

    enum class SurfaceType {
        PREVIEW,
        MINI_PREVIEW,
        CAPTURE,
        VIDEO,
        FULL_YUV,
        GAIN_DETECT,
        RAW
    }

    /**
     * The sorted map finds keys through SurfaceKey.compareTo rather than hashCode.
     */
    private val surfaceMap = TreeMap<SurfaceKey, WeakReference<Surface>>()

    fun setSurface(surfaceHolder: SurfaceHolder) {
        if (Util.DEBUG) {
            Log.d(TAG, "setSurface ${surfaceHolder}")
        }
        // A holder with the same camera, physical id and type replaces the earlier entry; size and
        // imageFormat are not part of the key.
        surfaceMap[SurfaceKey(surfaceHolder)] = WeakReference(surfaceHolder.surface)
    }

    fun getSurface(surfaceKey: SurfaceKey): Surface? {
        return surfaceMap[surfaceKey]?.get()
    }

    fun forSurface(callback: SurfaceCallback, cameraId: String, surfaceType: SurfaceType) {
        // Any physical camera id matches, so entries come in key order with a null physical id
        // first; mapNotNull drops collected surfaces.
        surfaceMap.filterKeys {
            it.cameraId == cameraId && it.surfaceType == surfaceType
        }.mapNotNull {
            it.value.get()
        }.forEach {
            callback.onSurface(it)
        }
    }

    fun clearSurfaces() = surfaceMap.clear()

    // remove the full yuv surfaces of the given camera
    fun removeFullYuvSurface(cameraId: String) {
        // Removes FULL_YUV entries for every physical id of this camera.
        surfaceMap.entries.removeAll {
            it.key.cameraId == cameraId && it.key.surfaceType == SurfaceType.FULL_YUV
        }
    }

    fun hasAllSurfaces(requiredSurfaceKeys: Collection<SurfaceKey>) : Boolean {
        // An empty collection yields true.
        val result = requiredSurfaceKeys.all {
            surfaceMap[it]?.get() != null
        }
        if (Util.DEBUG) {
            Log.d(TAG, "hasAllSurfaces: $result")
        }
        return result
    }

    data class SurfaceKey constructor(val cameraId: String, val physicalCameraId: String?, val surfaceType: SurfaceType) : Comparable<SurfaceKey> {
        constructor(cameraId: String, surfaceType: SurfaceType) : this(cameraId, null, surfaceType)
        constructor(surfaceHolder: SurfaceHolder) : this(surfaceHolder.cameraId, surfaceHolder.physicalCameraId, surfaceHolder.surfaceType)

        override fun compareTo(other: SurfaceKey): Int {
            if (this.cameraId < other.cameraId) {
                return -1
            } else if (this.cameraId > other.cameraId) {
                return 1
            } else if (this.surfaceType < other.surfaceType) {
                return -1
            } else if (this.surfaceType > other.surfaceType) {
                return 1
            }

            // Same camera id and surface type, compare physical camera ids.
            val physicalCameraId = this.physicalCameraId ?: return if (other.physicalCameraId == null) 0 else -1
            val otherPhysicalCameraId = other.physicalCameraId ?: return 1
            return physicalCameraId.compareTo(otherPhysicalCameraId).coerceIn(-1, 1)
        }
    }

    data class SurfaceHolder(
        val cameraId: String,
        val physicalCameraId: String?,
        val surfaceType: SurfaceType,
        val surface: Surface,
        val size: Size,
        val imageFormat: Int
    ) {
        constructor(cameraId: String, surfaceType: SurfaceType, surface: Surface, size: Size, imageFormat: Int)
                : this(cameraId, null, surfaceType, surface, size, imageFormat)
    }
}
