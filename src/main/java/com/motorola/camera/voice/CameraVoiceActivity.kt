/*
 * Forwards a camera launch, including one that arrives through a voice assistant, to the right
 * camera screen and display, then finishes itself. onCreate first works out whether it is on the
 * cover (CLI) display and passes that with the window size to the cold-start helper, before
 * super.onCreate. For voice-root launches, standard still and video actions become the app's own
 * capture actions, the launcher is started, and the voice request is completed. Other launches
 * forward the original intent to the camera activity. The startActivity overload puts the new task
 * on the CLI display when the lid is closed.
 */
package com.motorola.camera.voice

import android.app.Activity
import android.app.ActivityOptions
import android.app.VoiceInteractor
import android.content.Intent
import android.os.Bundle
import android.view.Display
import com.motorola.camera.Camera
import com.motorola.camera.cli.camera.CliCameraActivity
import com.motorola.camera.cli.util.LidStateHelper
import com.motorola.camera.reflect.CLIManagerFW
import com.motorola.camera.reflect.DisplayFW
import com.motorola.camera.settings.CaptureIntent
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.utility.ColdStartHelper
import com.motorola.camera.utility.DisplayMetricsHelper

class CameraVoiceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        var defaultDisplay = windowManager.defaultDisplay
        // Devices with a CLI display count as "on it" only by that display id; other devices need
        // the switch setting on and any non-default display.
        val inCliDisplay = if(SettingsHelper.hasCliDisplay()) {
            defaultDisplay.displayId == DisplayFW.CLI_DISPLAY
        } else {
            SettingsManager.get(SettingsManager.VOYAGER_CLI_DISPLAY_SWITCH).mValue && defaultDisplay.displayId != Display.DEFAULT_DISPLAY
        }
        val windowSize = DisplayMetricsHelper.getMainDisplayRealSize(this)
        ColdStartHelper.onActivityCreate(windowSize, inCliDisplay)
        super.onCreate(savedInstanceState)
        // Only devices reporting a CLI display can count as lid-closed, so other devices never
        // route to the CLI screens.
        var cliLidClosed = LidStateHelper.getLidState(this) == CLIManagerFW.LID_CLOSED && SettingsHelper.hasCliDisplay()
        if (isVoiceInteractionRoot) {
            var voiceActionOverride: String? = null;
            val openInVideoMode = intent.getBooleanExtra("com.google.assistant.extra.OPEN_IN_VIDEO_MODE", false)
            val openCameraOnly = CaptureIntent(intent).isOpenCameraOnly()
            // An open-camera-only intent, or any other action, leaves the override null and is
            // forwarded unchanged through launchCamera.
            if (!openCameraOnly) {
                // A secure still-image request asking for video mode falls back to video capture
                when (intent.action) {
                    "android.media.action.STILL_IMAGE_CAMERA" -> voiceActionOverride = "motorola.camera.intent.action.IMAGE_CAPTURE"
                    "android.media.action.STILL_IMAGE_CAMERA_SECURE" -> voiceActionOverride = if (!openInVideoMode) {
                        "motorola.camera.intent.action.IMAGE_CAPTURE_SECURE"
                    } else {
                        "motorola.camera.intent.action.VIDEO_CAPTURE"
                    }
                    "android.media.action.VIDEO_CAMERA" -> voiceActionOverride = "motorola.camera.intent.action.VIDEO_CAPTURE"
                }
            }

            if (voiceActionOverride != null) {
                val newIntent = Intent(intent)
                // The component is named by string, and lid state picks the CLI variant; the
                // copied intent keeps the extras.
                newIntent.setClassName(this, if (cliLidClosed) "com.motorola.camera.LaunchActionCli" else "com.motorola.camera.LaunchAction")
                newIntent.action = voiceActionOverride
                startActivity(newIntent, cliLidClosed)
            } else {
                launchCamera(cliLidClosed)
            }

            // Completes the voice request with no prompt or result on both launch paths, so the
            // assistant is not left waiting.
            voiceInteractor.submitRequest(VoiceInteractor.CompleteVoiceRequest(null as VoiceInteractor.Prompt?, null))
        } else {
            launchCamera(cliLidClosed)
        }

        // Every path finishes, because this activity only forwards launches.
        finish()
    }

    fun launchCamera(openInCli: Boolean) {
        val newIntent = Intent(intent)
        if (openInCli) {
            newIntent.setClass(this, CliCameraActivity::class.java)
        } else {
            newIntent.setClass(this, Camera::class.java)
        }
        startActivity(newIntent, openInCli)
    }

    /**
     * Mutates the intent it is given, so callers pass fresh copies; NEW_TASK lets the target start
     * outside this finishing activity's task.
     */
    fun startActivity(intent: Intent, openInCli: Boolean) {
        val options = ActivityOptions.makeBasic()
        if (openInCli) {
            options.launchDisplayId = DisplayFW.CLI_DISPLAY
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent, options.toBundle())
    }
}
