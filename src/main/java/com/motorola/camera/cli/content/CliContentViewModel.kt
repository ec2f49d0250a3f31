/*
 * Turns CLI content intents into calls on one observer. The launching intent passed to onCreate
 * and later local broadcasts on CLI_CONTENT_ACTION_RECEIVER both go through dispatchAction, which
 * chooses the action by EXTRA_ACTION. Show requests reach the observer as factories that build the
 * animation, countdown or photo-preview presentation on the CLI display, using the orientation
 * read when the request arrived. Any action dispatched while no observer is set is silently
 * dropped. The broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.motorola.camera.cli.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Display

import androidx.annotation.IntDef
import androidx.annotation.VisibleForTesting
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.camera.CameraApp
import com.motorola.camera.OrientationEvent
import com.motorola.camera.arch.view.BasePresentation
import com.motorola.camera.arch.view.BaseViewModel
import com.motorola.camera.cli.content.presentation.CliAnimationPresentation
import com.motorola.camera.cli.content.presentation.CliCountdownPresentation
import com.motorola.camera.cli.content.presentation.CliPhotoPreviewPresentation
import com.motorola.camera.reflect.DisplayFW

import android.hardware.display.DisplayManager

/**
 * ViewModel for the CLI content screen.
 * Receives local broadcast actions and forwards them to the observing [ContentCliCallback].
 */
class CliContentViewModel : BaseViewModel() {

    /**
     * Null until observe is called, and every dispatch checks it with a safe call.
     */
    private var callback: ContentCliCallback? = null

    override fun onCreate(context: Context, intent: Intent?) {
        // The starting intent is handled exactly like a broadcast, so the screen can open with an
        // action already requested.
        checkIntent(intent)

        // Registers the broadcast receiver
        val intentFilter = IntentFilter().apply { addAction(CLI_CONTENT_ACTION_RECEIVER) }
        LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, intentFilter)
    }

    override fun onNewIntent(intent: Intent?) {
        // Nothing to do here.
    }

    override fun onDestroy(context: Context) {
        // Any exception from unregistering is caught and ignored, so onDestroy always returns
        // normally.
        try {
            // Unregisters the broadcast receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onPause(context: Context) {
        // Nothing to do here.
    }

    override fun onResume(context: Context) {
        // Nothing to do here.
    }

    private fun checkIntent(intent: Intent?) {
        intent?.let {
            dispatchAction(intent)
        }
    }

    /**
     * Created when the view model is constructed, so it exists before onCreate registers it. It
     * holds a reference to this view model.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchAction(intent)
        }
    }

    fun dispatchAction(intent: Intent) {
        // A missing EXTRA_ACTION reads as -1, and it and any other unknown value match no branch
        // and do nothing. For example, 3 pops the current presentation without reading
        // EXTRA_CONTENT.
        when (intent.getIntExtra(EXTRA_ACTION, -1)) {
            ACTION_CHANGE_ORIENTATION -> changeOrientation(intent)
            ACTION_SHOW_CONTENT -> showContent(intent)
            ACTION_CLOSE_CONTENT -> popPresentation()
            ACTION_CLOSE -> close()
        }
    }

    private fun changeOrientation(intent: Intent) {
        // A missing orientation extra falls back to 0.
        callback?.changeOrientation(intent.getIntExtra(EXTRA_ORIENTATION, 0))
    }

    private fun showContent(intent: Intent) {
        // A missing or unknown content value reaches no branch, so nothing is shown.
        val content = intent.getIntExtra(EXTRA_CONTENT, -1)

        callback?.let { callback ->
            val orientation = OrientationEvent.getOrientation()
            when (content) {
                CONTENT_ANIMATION -> {
                    // The callback runs this lambda with its own Context. Unlike the other two
                    // presentations, this one is not given the view model.
                    val createPresentation: (Context) -> BasePresentation<CliContentViewModel> = { context ->
                        CliAnimationPresentation(context, cliDisplay, orientation)
                    }
                    callback.showContentPresentation(createPresentation)
                }
                CONTENT_COUNT_DOWN -> {
                    val createPresentation: (Context) -> BasePresentation<CliContentViewModel> = { context ->
                        val countdownTimer = intent.getIntExtra(EXTRA_COUNTDOWN_TIMER, 0)
                        CliCountdownPresentation(context, cliDisplay, this, orientation).apply {
                            arguments = Bundle().apply {
                                putInt(EXTRA_COUNTDOWN_TIMER, countdownTimer)
                            }
                        }
                    }
                    callback.showContentPresentation(createPresentation)
                }
                CONTENT_PHOTO_PREVIEW -> {
                    val createPresentation: (Context) -> BasePresentation<CliContentViewModel> = { context ->
                        val thumbnailData = intent.getByteArrayExtra("THUMB_DATA")
                        val thumbnailUri = intent.getParcelableExtra<Uri>("URI")
                        CliPhotoPreviewPresentation(context, cliDisplay, this, orientation).apply {
                            arguments = Bundle().apply {
                                putByteArray("THUMB_DATA", thumbnailData)
                                putParcelable("URI", thumbnailUri)
                            }
                        }
                    }
                    callback.showContentPresentation(createPresentation)
                }
            }
        }
    }

    private fun popPresentation() {
        callback?.popCurrentPresentation()
    }

    private fun close() {
        callback?.close()
    }

    /**
     * Sets the observer.
     * @param callback the ContentCliCallback.
     */
    fun observe(callback: ContentCliCallback) {
        // Replaces any earlier observer. Nothing shown here resets it to null.
        this.callback = callback
    }

    /**
     * Interface which should be implemented by an observer of [CliContentViewModel].
     */
    interface ContentCliCallback {

        /**
         * Show a content presentation.
         * @param createPresentation creates the presentation to show.
         */
        fun showContentPresentation(createPresentation: (Context) -> BasePresentation<CliContentViewModel>)

        /**
         * Pop current presentation.
         */
        fun popCurrentPresentation()

        /**
         * Close the content screen.
         */
        fun close()

        /**
         * Change current orientation on CLI
         */
        fun changeOrientation(orientation: Int)
    }

    /**
     * CLI Display.
     */
    internal val cliDisplay: Display by lazy {
        // Resolved on first access through the application instance and then cached for the life
        // of this view model.
        val displayManager = CameraApp.getInstance().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager.getDisplay(DisplayFW.CLI_DISPLAY)
    }

    companion object {
        /**
         * Limits values annotated with Content to the three content constants, 1 to 3.
         */
        @Retention(AnnotationRetention.RUNTIME)
        @IntDef(
            CONTENT_ANIMATION,
            CONTENT_COUNT_DOWN,
            CONTENT_PHOTO_PREVIEW
        )
        annotation class Content

        @VisibleForTesting
        const val CONTENT_ANIMATION = 1
        @VisibleForTesting
        const val CONTENT_COUNT_DOWN = 2
        @VisibleForTesting
        const val CONTENT_PHOTO_PREVIEW = 3

        /**
         * Used both for the receiver's IntentFilter here and by CliContentManager when sending, so
         * both sides must keep the same string.
         */
        @VisibleForTesting
        const val CLI_CONTENT_ACTION_RECEIVER = "com.motorola.camera2.CLI_CONTENT_ACTION_RECEIVER"
        @VisibleForTesting
        const val EXTRA_ACTION = "com.motorola.camera2.EXTRA_ACTION"
        /**
         * EXTRA_ACTION carries one of the ACTION values 1 to 4, and EXTRA_CONTENT carries one of
         * the CONTENT values 1 to 3.
         */
        const val EXTRA_CONTENT = "com.motorola.camera2.EXTRA_CONTENT"
        const val EXTRA_COUNTDOWN_TIMER = "com.motorola.camera2.EXTRA_COUNTDOWN_TIMER"
        const val EXTRA_ORIENTATION = "com.motorola.camera2.EXTRA_ORIENTATION"
        @VisibleForTesting
        const val ACTION_CHANGE_ORIENTATION = 1
        @VisibleForTesting
        const val ACTION_SHOW_CONTENT = 2
        @VisibleForTesting
        const val ACTION_CLOSE_CONTENT = 3
        const val ACTION_CLOSE = 4
    }
}
