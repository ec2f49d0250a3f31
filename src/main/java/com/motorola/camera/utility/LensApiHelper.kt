/*
 * Wraps the Google Lens SDK as a lazily created, process-wide helper that checks, caches and
 * reports whether Google Lens and AR Stickers can be used, and launches them. Callers register a
 * StatusCheckCallback through the check methods, and the first such call runs initialize, which
 * creates the LensApi and asks it for both statuses. When the SDK answers, the result is stored
 * under the helper's lock, and every waiting callback is drained and called once. Later callers
 * are answered immediately from the cached flag. reset clears all state and pending callbacks, so
 * the next check starts over.
 */
package com.motorola.camera.utility

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.lens.sdk.LensApi
import com.motorola.camera.AppFeatures
import com.motorola.camera.CameraApp
import com.motorola.camera.Util
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import java.util.Collections

class LensApiHelper {

    companion object {
        private val TAG = LensApiHelper::class.java.simpleName

        private const val AR_STICKERS_PACKAGE = "com.google.ar.lens"

        @JvmStatic
        val instance: LensApiHelper by lazy {
            LensApiHelper()
        }
    }

    interface StatusCheckCallback {
        fun onStatusChecked()
    }

    private var isInitialized = false
    private var lensApi: LensApi? = null

    private var googleLensStatusChecked = false
    private var isGoogleLensAvailable = false
    private val googleLensCallbacks: MutableSet<StatusCheckCallback> =
        Collections.synchronizedSet(HashSet())

    private var arStickersStatusChecked = false
    private var isARStickersUnavailable = false
    private var isARStickersReady = false
    private val arStickersCallbacks: MutableSet<StatusCheckCallback> =
        Collections.synchronizedSet(HashSet())
    /**
     * Read once from app features and cached; when it is false, the AR methods return early or
     * report false.
     */
    private val isARStickersSupported: Boolean by lazy {
        CameraApp.getInstance().appFeatures.supports(AppFeatures.Feature.GOOGLE_AR_STICKERS)
    }

    @Synchronized
    fun isGoogleLensAvailable() = isGoogleLensAvailable

    /**
     * All three must hold; the package check runs on every call, and the ready flag only turns
     * true once the SDK reports 0.
     */
    @Synchronized
    fun isARStickersAvailable() = isARStickersSupported
            && Util.isPackageInstalled(AR_STICKERS_PACKAGE)
            && isARStickersReady

    @Synchronized
    fun reset() {
        isInitialized = false
        lensApi = null

        googleLensStatusChecked = false
        isGoogleLensAvailable = false
        googleLensCallbacks.clear()

        arStickersStatusChecked = false
        isARStickersUnavailable = false
        isARStickersReady = false
        arStickersCallbacks.clear()
    }

    @Synchronized
    fun initialize() {
        // Repeat calls do nothing until reset clears this flag.
        if (isInitialized) {
            return
        }

        lensApi = LensApi(CameraApp.getInstance()).also {
            it.checkLensAvailability(object : LensApi.LensAvailabilityCallback {
                override fun onAvailabilityStatusFetched(lensAvailabilityResult: Int) {
                    synchronized(this@LensApiHelper) {
                        // Only a result of 0 counts as available, while the raw code still goes to
                        // analytics.
                        isGoogleLensAvailable = lensAvailabilityResult == 0
                        CameraApp.getInstance().analytics.setLensStatus(lensAvailabilityResult)

                        if (Util.DEBUG) Log.d(TAG, "Lens Status: $lensAvailabilityResult")

                        googleLensStatusChecked = true

                        // Copies and empties the pending set inside the lock, then forEach runs
                        // the copy after the lock is released, so a callback can call back into
                        // this helper and each pending callback fires once.
                        googleLensCallbacks.toTypedArray().let {
                            googleLensCallbacks.clear()
                            hashSetOf(*it)
                        }
                    }.forEach { it.onStatusChecked() }
                }
            })
        }

        // Without AR support no AR check is requested, so AR callbacks are never queued or
        // answered.
        if (isARStickersSupported) {
            lensApi?.checkArStickersAvailability(object : LensApi.LensAvailabilityCallback {
                override fun onAvailabilityStatusFetched(lensAvailabilityResult: Int) {
                    synchronized(this@LensApiHelper) {
                        if (lensAvailabilityResult == 0) {
                            isARStickersReady = true
                        } else {
                            isARStickersUnavailable = true
                        }

                        if (Util.DEBUG) Log.d(TAG, "AR Stickers Status: $lensAvailabilityResult")

                        arStickersStatusChecked = true

                        arStickersCallbacks.toTypedArray().let {
                            arStickersCallbacks.clear()
                            hashSetOf(*it)
                        }
                    }.forEach { it.onStatusChecked() }
                }
            })
        }

        // initialized no more calls required
        isInitialized = true
        if (Util.DEBUG) Log.d(TAG, "Lens Api Helper Initialized.")
    }

    fun launchGoogleLensActivity(activity: Activity) {
        lensApi?.launchLensActivity(activity)
    }

    @Synchronized
    fun checkGoogleLensAvailability(callback: StatusCheckCallback) {
        // Once the status is known, the callback runs at once while the lock is held; otherwise it
        // is queued before initialize is triggered, so the later answer reaches it.
        if (googleLensStatusChecked) {
            callback.onStatusChecked()
        } else {
            googleLensCallbacks.add(callback)
        }

        if (!isInitialized) {
            initialize()
        }
    }

    fun launchARStickersActivity(activity: Activity) {
        if (!isARStickersSupported) return

        lensApi?.launchLensActivity(activity, 1)
    }

    @Synchronized
    fun checkARStickersAvailability(callback: StatusCheckCallback) {
        // On unsupported devices the callback is dropped and never invoked.
        if (!isARStickersSupported) return

        if (arStickersStatusChecked) {
            callback.onStatusChecked()
        } else {
            arStickersCallbacks.add(callback)
        }

        if (!isInitialized) {
            initialize()
        }
    }

    /**
     * True only for a supported device on a camera that is neither the front camera nor a mod
     * camera.
     */
    @Synchronized
    fun shouldShowARStickersMode(): Boolean = isARStickersSupported &&
            !SettingsManager.isCurrentFrontCamera() && !SettingsHelper.isModCamera()

    fun createARStickersPlayStoreIntent(): Intent =
        Util.createGooglePlayStoreIntent(AR_STICKERS_PACKAGE)
}
