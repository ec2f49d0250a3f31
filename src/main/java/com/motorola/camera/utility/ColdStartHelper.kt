package com.motorola.camera.utility

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.util.Log
import com.motorola.camera.CameraApp
import com.motorola.camera.JsonConfig
import com.motorola.camera.Util
import com.motorola.camera.device.CameraService
import com.motorola.camera.device.callables.GetCharacteristicsCallable
import com.motorola.camera.device.callables.GetCharacteristicsListener
import com.motorola.camera.fsm.camera.states.runnables.McfInitRunnable
import com.motorola.camera.mcf.Mcf
import com.motorola.camera.settings.SettingsManager
import java.util.concurrent.CountDownLatch

/**
 * Helper class to process CDD on the background thread
 */
internal object ColdStartHelper : GetCharacteristicsListener {

    /**
     * Makes sure the cold start work is only triggered once.
     */
    private var triggered = false

    /**
     * Released on every outcome of the request (permission denied, completion or error), so
     * anything waiting on it is not left blocked.
     */
    private val characteristicsLatch = CountDownLatch(1)
    private lateinit var realSize: Point
    private var cliDisplay: Boolean = false

    @JvmStatic
    @Synchronized
    fun onActivityCreate(rSize: Point, cliSupported: Boolean) {
        // Overwritten on every call, even after the work has been triggered, so onComplete uses
        // the latest values.
        realSize = rSize
        cliDisplay = cliSupported

        if (!triggered) {
            ForegroundRunner.handler.post {
                if (CameraApp.sInstance.checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                    // Queue the characteristics request on the camera service thread
                    val service = CameraService.LazyLoader.INSTANCE
                    val callable = GetCharacteristicsCallable(this, ForegroundRunner.handler)
                    service.mServiceHandler.sendMessage(service.mServiceHandler.obtainMessage(1, callable))
                } else {
                    characteristicsLatch.countDown()
                }

                // Runs whether or not camera permission was granted; the stored value is read
                // before mValue is checked.
                SettingsManager.get<Boolean>(SettingsManager.MCF_ALLOW).apply {
                    mPersistBehavior.performRead(this)
                    if (mValue && !Mcf.isInitialized()) {
                        // As McfInitRunnable does it; the state machine's McfInitRunnable finds
                        // Mcf initialized, or retries and reports the failure.
                        try {
                            val device = Util.getDevice()
                            Mcf.init(CameraApp.sInstance, device, McfInitRunnable.getRegion(),
                                McfInitRunnable.readMcfConfig(device),
                                McfInitRunnable.readVfbTuningXml(device))
                        } catch (e: UnsatisfiedLinkError) {
                            Log.w("ColdStartHelper", "Mcf init failed: $e")
                        } catch (e: Exception) {
                            Log.w("ColdStartHelper", "Mcf init failed: $e")
                        }
                    }
                }
            }
            // Set before the posted work runs; @Synchronized makes the check and the set atomic,
            // so the work is posted at most once.
            triggered = true
        }
    }

    override fun onComplete(characteristics: Map<String, CameraCharacteristics>) {
        // Processing reads the device config, which Camera.onCreate and Controller parse only
        // later on a voice launch: it is parsed here first (parseJson reads it once a process),
        // and a malformed config leaves its defaults, as it does there.
        try {
            JsonConfig.parseJson(CameraApp.sInstance)
        } catch (e: Exception) {
            Log.w("ColdStartHelper", "Device config parse failed: $e")
        }
        SettingsManager.processCharacteristics(characteristics)
        characteristicsLatch.countDown()
    }

    override fun onError(e: Exception) {
        characteristicsLatch.countDown()
    }
}
