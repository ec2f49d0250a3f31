/*
 * Global holder, through weak references, for a shared GL context provider and a render-request
 * listener, plus face bounds.
 */
package com.motorola.camera.cli

import android.graphics.Rect
import com.motorola.camera.ui.widgets.gl.SharedContextProvider
import java.lang.ref.WeakReference

object DualPreviewManager {
    var sharedContextProviderWeakReference:WeakReference<SharedContextProvider>? = null
    var secondaryListenerWeakReference:WeakReference<SecondaryListener>? = null
    /**
     * Volatile, so writes from one thread are seen by readers on others.
     */
    @Volatile
    var faceBounds: Rect? = null
    interface SecondaryListener{
        fun requestRender()
    }
}
