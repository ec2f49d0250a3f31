/*
 * Base for content views on the CLI presentation: subclasses supply a layout and lifecycle
 * callbacks, while the host sets view and orientation.
 */
package com.motorola.camera.cli.content.presentation

import com.motorola.camera.cli.util.WakeLockHelper
import android.view.View

abstract class BaseCliPresentationViewHolder {
    var view : View? = null
    abstract fun presentationLayoutRes(): Int
    var removeSelf: (() -> Unit)? = null
    abstract fun onViewRemoved()
    abstract fun onViewAdded()
    abstract fun onViewInflated()
    abstract fun onOrientationChanged()
    var orientation = 0
    /**
     * Orientation turned by 180 and wrapped, e.g. 270 gives 90.
     */
    val cliOrientation
        get() = (orientation + 180) % 360

    protected fun acquireCliWakeLock() {
        with(view?.context) {
            if (this != null) {
                WakeLockHelper.getInstance(this).mMainWakeLock?.acquire()
            }
        }
    }
}
