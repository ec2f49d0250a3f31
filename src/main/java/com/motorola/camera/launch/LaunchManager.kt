/*
 * Starts the camera activity on the display that matches the lid state, and relays lid-state
 * broadcasts to a callback. onLaunchStart stores the callback and registers the receiver,
 * onLaunchStop unregisters it, and onLaunchDestroy notifies the callback and clears it. launch
 * copies the current intent, sets its action from the mode, and targets CliCameraActivity on the
 * CLI display when the lid is closed, or Camera on display 0 otherwise.
 */
package com.motorola.camera.launch

import android.app.Activity
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore

import com.motorola.camera.Camera
import com.motorola.camera.cli.camera.CliCameraActivity
import com.motorola.camera.cli.util.LidStateHelper
import com.motorola.camera.reflect.CLIManagerFW
import com.motorola.camera.reflect.DisplayFW
import com.motorola.camera.settings.CaptureIntent
import com.motorola.camera.settings.SettingsManager

class LaunchManager {
  /**
   * Set by onLaunchStart and cleared by onLaunchDestroy; broadcasts that arrive while it is null
   * are dropped.
   */
  private var callback: OnLauncherManagerCallback? = null

  interface OnLauncherManagerCallback {
    fun onLidStateChanged(state: Int)
    fun onLaunchStarted()
    fun onLaunchStopped()
  }

  private val flipReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Reports -1 when the broadcast lacks the lid-state extra.
      callback?.onLidStateChanged(intent.getIntExtra(CLIManagerFW.EXTRA_LID_STATE, -1))
    }
  }

  fun onLaunchStart(context: Context, callback: OnLauncherManagerCallback) {
    this.callback = callback
    this.callback?.onLaunchStarted()

    // This registration is paired with the unregister in onLaunchStop.
    IntentFilter().apply {
      addAction(CLIManagerFW.ACTION_LID_STATE_CHANGE)
      context.registerReceiver(flipReceiver, this)
    }
  }

  fun onLaunchDestroy() {
    callback?.onLaunchStopped()
    callback = null
  }

  fun onLaunchStop(context: Context) {
    // Android throws when the receiver is not registered; the exception is ignored, so calling
    // stop without a matching start does not throw.
    try {
      context.unregisterReceiver(flipReceiver)
    } catch (e: Exception) {
    }
  }

  fun launch(activity: Activity, isLidStateChanged: Boolean = false, mode: Int?,
      lidState: Int = LidStateHelper.getLidState(activity)) {
    val opts = ActivityOptions.makeBasic()
    // A copy of the launching intent keeps its extras; NEW_TASK and CLEAR_TOP are added to it.
    val intent = Intent(activity.intent)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    // Any other mode, including null, keeps the copied intent's action.
    when (mode) {
      SettingsManager.MODE_VIDEO -> intent.action = MediaStore.INTENT_ACTION_VIDEO_CAMERA
      SettingsManager.MODE_SINGLE_BOKEH -> intent.action = CaptureIntent.ACTION_DEPTH_CAPTURE
    }
    intent.removeExtra("motorola.camera.intent.extra.ANALYTICS_PROCESSED")

    val displayID: Int
    if (lidState == CLIManagerFW.LID_CLOSED) {
      // With the lid closed, the mode setting is forced to photo unless video or single bokeh was
      // asked for; for example, mode null stores MODE_PHOTO.
      if (mode != SettingsManager.MODE_VIDEO && mode != SettingsManager.MODE_SINGLE_BOKEH) {
        SettingsManager.set(SettingsManager.MODE, SettingsManager.MODE_PHOTO)
      }
      displayID = DisplayFW.CLI_DISPLAY
      intent.setClass(activity, CliCameraActivity::class.java)
    } else {
      displayID = 0
      // The flip_open launch source is added only when the lid is open and the launch was caused
      // by a lid change.
      if (isLidStateChanged) {
        intent.putExtra("com.android.systemui.camera_launch_source", "flip_open")
      }
      intent.setClass(activity, Camera::class.java)
    }

    opts.launchDisplayId = displayID
    activity.startActivity(intent, opts.toBundle())
  }
}
