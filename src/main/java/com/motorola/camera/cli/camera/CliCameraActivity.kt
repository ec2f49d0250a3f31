/*
 * Camera activity that flags the current display as CLI in settings while it is created and
 * started, holds CLI wake locks while started, and finishes at once if started while the lid state
 * is not LID_CLOSED. A lid state change sets doLaunch and finishes, so onStop relaunches the
 * camera through launchManager in the mode read before super.onStop(). Pausing while the photo
 * roll is visible clears doLaunch, so no relaunch happens.
 */
package com.motorola.camera.cli.camera

import android.os.Bundle
import android.util.Log

import com.motorola.camera.Camera
import com.motorola.camera.Util
import com.motorola.camera.cli.util.LidStateHelper
import com.motorola.camera.cli.util.WakeLockHelper
import com.motorola.camera.reflect.CLIManagerFW
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager

class CliCameraActivity : Camera() {

    /**
     * Whether to relaunch the camera when this activity stops
     */
    private var doLaunch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already true while the base activity
        // initialises.
        SettingsManager.set(SettingsManager.CURRENT_DISPLAY_IS_CLI, true)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        SettingsManager.set(SettingsManager.CURRENT_DISPLAY_IS_CLI, true)

        super.onStart()

        // Any lid state other than LID_CLOSED, including an open flip, finishes without taking the
        // wake locks.
        if (LidStateHelper.getLidState(this) != CLIManagerFW.LID_CLOSED) {
            if (Util.DEBUG)
                Log.d(TAG, "Starting on CLI with flip opened, exit")

            finish()
        } else {
            WakeLockHelper.getInstance(this).acquireCliWakeLocks()
        }
    }

    override fun onPause() {
        super.onPause()

        mController?.let {
            if (it.isPhotoRollVisible)
                doLaunch = false
        }
    }

    override fun onStop() {
        // Read the current mode before super.onStop()
        val currentMode = SettingsHelper.getCurrentMode()

        super.onStop()

        WakeLockHelper.getInstance(this).releaseCliWakeLocks()

        SettingsManager.set(SettingsManager.CURRENT_DISPLAY_IS_CLI, false)

        // Relaunches at most once per lid change, because the flag is reset right after.
        if (doLaunch) {
            launchManager.launch(this, true, currentMode)
            doLaunch = false
        }
    }

    override fun onLidStateChanged(state: Int) {
        super.onLidStateChanged(state)

        doLaunch = true
        finish()
    }

    private companion object {
        val TAG = CliCameraActivity::class.simpleName.toString()
    }
}
