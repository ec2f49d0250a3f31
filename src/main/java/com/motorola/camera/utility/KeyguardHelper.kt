package com.motorola.camera.utility

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import com.motorola.camera.CameraApp

/**
 * This class is solely responsibly for keyguard related operations in the camera.
 *
 * The keyguard save flow is a two way communication between the Camera
 * and the keyguard. Camera requests a dismiss to keyguard and the keyguard can accept
 * or deny this. This class is ment to provide a simple callback based interface
 * for the camera to continue saving the image after keyguard is dismissed.
 */
object KeyguardHelper {

    /**
     * When a dismiss requested, keyguard will call the callback method onDismissCancelled
     * if the dismiss is cancelled. When the keyguard is dismissed, the callback
     * method onDismissSucceeded is called.
     */
    abstract class KeyguardHelperCallback {
        /**
         * Invoked when the keyguard reports a successful dismissal; the caller continues its
         * pending work here.
         */
        abstract fun onDismissSucceeded()

        /**
         * Optional; by default a cancelled dismissal is ignored.
         */
        open fun onDismissCancelled() {
        }
    }

    /**
     * Returns if the keyguard is locked or not.
     */
    @JvmStatic
    fun isKeyguardLocked() : Boolean {
        val keyguardManager = CameraApp.sInstance.getSystemService(Context.KEYGUARD_SERVICE)
        return (keyguardManager as KeyguardManager).isKeyguardLocked()
    }

    /**
     * It checks if keyguard is secure and locked.
     */
    @JvmStatic
    fun isSecureKeyGuardLocked(): Boolean {
        val keyguardManager = CameraApp.sInstance.getSystemService(Context.KEYGUARD_SERVICE)
                as KeyguardManager
        // True only when a secure lock such as a PIN, pattern or password is set and the keyguard
        // is currently showing.
        return keyguardManager.isKeyguardSecure() && keyguardManager.isKeyguardLocked()
    }

    /**
     * Requests keyguard to show user dismissal dialog box. Must be launched from an Activity.
     * @param activity activity to be used for the request.
     * @param callback callback to report back the keyguard to the caller.
     */
    @JvmStatic
    fun requestDismissKeyguard(activity: Activity, callback: KeyguardHelperCallback) {
        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE)
                as KeyguardManager
        // When the keyguard is not locked, no request is made and neither callback is invoked, so
        // callers must handle that case themselves.
        if (keyguardManager.isKeyguardLocked()) {
            keyguardManager.requestDismissKeyguard(activity,
                object : KeyguardManager.KeyguardDismissCallback() {
                // Dismissing the keyguard was cancelled
                    override fun onDismissCancelled() {
                        callback.onDismissCancelled()
                    }

                    // Keyguard failed to be dismissed, e.g. due to a faked credential
                    override fun onDismissError() {
                    }

                    // Keyguard was dismissed and should not be showing again.
                    override fun onDismissSucceeded() {
                        callback.onDismissSucceeded()
                    }
                })
        }
    }
}
