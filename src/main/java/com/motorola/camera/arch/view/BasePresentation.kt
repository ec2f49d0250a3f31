package com.motorola.camera.arch.view

import android.app.Presentation
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.Display
import android.view.Surface
import androidx.annotation.LayoutRes

/**
 * Base presentation to be extended by the different presentations.
 *
 * @property viewModel Reference to viewModel being used.
 * @property orientation Orientation of the presentation.
 */
abstract class BasePresentation<VM : BaseViewModel>(
        context: Context,
        display: Display,
        protected var orientation: Int = Surface.ROTATION_0,
        protected val viewModel: VM? = null
) : Presentation(context, display), BaseView, DialogInterface.OnDismissListener {
    /**
     * Bound to the context's main looper, so runOnUiThread works from any thread. The block always
     * runs later, even when called from the main thread.
     */
    private val mainHandler: Handler = Handler(context.mainLooper)

    var arguments: Bundle? = null
    /**
     * Register the dismiss listener and set the presentation content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOnDismissListener(this)
        setContentView(layoutRes())
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // After the first dismiss the listener is gone, so a presentation shown again and then
        // dismissed does not run onDestroy a second time.
        this.setOnDismissListener(null)
        onDestroy()
    }

    fun changeOrientation(orientation: Int) {
        // The new value is stored before the hook runs, so overrides read it.
        this.orientation = orientation
        onOrientationChanged()
    }

    protected open fun onOrientationChanged() {

    }

    @LayoutRes
    abstract fun layoutRes(): Int

    open fun onDestroy() {

    }

    fun runOnUiThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun runOnUiThread(block : () -> Unit) {
        mainHandler.post { block() }
    }
}
