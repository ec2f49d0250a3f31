/*
 * Turns a request to move between camera modes into either an event for the camera state machine
 * or an external activity launch, and its Boolean result reports whether a change is under way.
 * Every path shares a Bundle carrying the drag direction and a switch case. External launches are
 * posted to the main thread and run after switchMode has already returned true. If an external
 * mode is unsupported, BACK_KEY is sent instead and the method returns false.
 */
package com.motorola.camera.mode

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.motorola.camera.ARSelfieHelper
import com.motorola.camera.EventListener
import com.motorola.camera.MotoLiveStreamHelper
import com.motorola.camera.Util
import com.motorola.camera.Util.ActivityLaunchRequestInfo
import com.motorola.camera.YouTubeLiveStreamHelper
import com.motorola.camera.fsm.camera.Constants
import com.motorola.camera.fsm.camera.Trigger
import com.motorola.camera.settings.Setting
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager

object ModeChangeHelper {

    private val TAG = ModeChangeHelper::class.java.simpleName

    /**
     * Bound to the main looper, so posted activity launches run on the UI thread in a later
     * message, never inside switchMode's own call.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun switchMode(eventListener: EventListener, fromMode: Int, toMode: Int, direction: Trigger.DragDirection): Boolean {

        if (Util.DEBUG) Log.d(TAG, "switchMode fromMode = " + fromMode + " toMode = " + toMode + " direction = " + direction.toString())

        val bundle = Bundle()
        bundle.putSerializable("MODE_DIRECTION", direction)

        // Leaving the mode menu marks the change as MENU_SWITCH; every other source is
        // NORMAL_CASE.
        if (fromMode == SettingsManager.MODE_OTHER) {
            bundle.putSerializable("SWITCH_CASE", Constants.SwitchCase.MENU_SWITCH)
        } else {
            bundle.putSerializable("SWITCH_CASE", Constants.SwitchCase.NORMAL_CASE)
        }

        // MODE_OTHER is tested before the current-mode check, so a request for the menu always
        // opens it.
        if (SettingsManager.MODE_OTHER == toMode) {
            // mode menu
            eventListener.dispatchEvent(Trigger(Trigger.Event.LAUNCH_MODE_UI, bundle))
        } else if (SettingsManager.MODE_LIVE_STREAMING == toMode) {
            // Moto live stream
            if (!MotoLiveStreamHelper.isMotoLiveIntentSupported()) {
                // When the stream intent is unsupported, BACK_KEY is dispatched with the same
                // bundle and false tells the caller nothing was launched.
                eventListener.dispatchEvent(Trigger(Trigger.Event.BACK_KEY, bundle))
                return false
            }

            handler.post { eventListener.startActivity(ActivityLaunchRequestInfo(MotoLiveStreamHelper.createMotoLiveStreamIntent(),
                    null, ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LIVE_STREAM, 0))
            }
        } else if (SettingsManager.MODE_YOUTUBE_LIVE == toMode) {
            // YouTube live stream
            if (!YouTubeLiveStreamHelper.isYouTubeLiveSupported()) {
                eventListener.dispatchEvent(Trigger(Trigger.Event.BACK_KEY, bundle))
                return false
            }

            handler.post { eventListener.startActivity(ActivityLaunchRequestInfo(YouTubeLiveStreamHelper.createStreamIntent(), null,
                    ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.YOUTUBE_LIVE, 0))
            }
        } else if ((SettingsManager.MODE_ARSELFIE == toMode) || (SettingsManager.MODE_ARSELFIE_VIDEO == toMode)) {
            // AR selfie modes
            if (!ARSelfieHelper.isARSelfieIntentSupported()) {
                eventListener.dispatchEvent(Trigger(Trigger.Event.BACK_KEY, bundle))
                return false
            }

            handler.post { eventListener.startActivity(ActivityLaunchRequestInfo(ARSelfieHelper.createARSelfieStreamIntent(true, toMode), null,
                    ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.ARSELFIE, 0))
            }
        } else if (SettingsManager.MODE_AR_STICKERS == toMode) {
            // Google AR stickers
            handler.post { eventListener.startActivity(ActivityLaunchRequestInfo(null, null,
                    ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GOOGLE_AR_STICKERS, 0))
            }
        } else if (SettingsHelper.isCurrentMode(toMode)) {
            // Choosing the mode that is already active only hides the mode UI and returns false.
            eventListener.dispatchEvent(Trigger(Trigger.Event.HIDE_MODE_UI, bundle))
            return false
        } else {
            bundle.putInt("MODE", toMode)
            val nextDualCameraMode = SettingsHelper.getDualCameraModeByMode(toMode)
            val dualCameraModeSetting: Setting<Int> = SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE)
            // The dual camera setting is flagged only when it is unset or differs from the
            // target's dual mode, and only if the current camera allows that value. For example, a
            // target needing 2 while the setting holds 1 adds SETTING only if 2 is allowed.
            if ((dualCameraModeSetting.value == null) || (nextDualCameraMode != dualCameraModeSetting.value)) {
                val supportedDualCameras = SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE).getAllowedSupportedValues(SettingsManager.getCurrentCameraId())

                if (supportedDualCameras.contains(nextDualCameraMode)) {
                    bundle.putString("SETTING", SettingsManager.DUAL_CAMERA_MODE.mName)
                }
            }
            eventListener.dispatchEvent(Trigger(Trigger.Event.SWITCH_MODE, bundle))
        }

        // True covers opening the menu, a posted launch and a dispatched SWITCH_MODE.
        return true
    }

}
