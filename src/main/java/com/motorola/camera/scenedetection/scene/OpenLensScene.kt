package com.motorola.camera.scenedetection.scene

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.motorola.camera.EventListener
import com.motorola.camera.Util
import com.motorola.camera.utility.LensApiHelper

/**
 * Represents the scene that triggers the display of open lens and its action.
 *
 * @param sceneType the type of the scene
 * @param optType determines if scene is opt in or out
 * @param sceneIconResource the icon resource for this scene
 * @param textResource int of the string resource for this scene
 */
class OpenLensScene(
        sceneType: Scene.Type,
        optType: Scene.OptType,
        sceneIconResource: Int,
        textResource: Int
) : ActionScene(sceneType, optType, sceneIconResource, textResource) {

    /**
     * Bound to the main looper, so the launch posted in doAction runs on the main thread whichever
     * thread calls it.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun doAction(eventListener: EventListener) {
        // When Lens is unavailable nothing is launched, and the message is logged only in debug
        // builds.
        if (LensApiHelper.instance.isGoogleLensAvailable()) {
            handler.post {
                val request = Util.ActivityLaunchRequestInfo(null, null,
                        Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LENS, 0)
                eventListener.startActivity(request)
            }
        } else if (Util.DEBUG) {
            Log.d(TAG, "Google Lens is not available.")
        }
    }
}
