/*
 * Content view that draws a second GL preview on the CLI display, sharing the EGL context
 * published through DualPreviewManager. The surface is wired once on inflation, then paused or
 * resumed as the view is removed or added.
 */
package com.motorola.camera.cli.content.presentation

import android.opengl.GLSurfaceView
import com.motorola.camera.cli.DualPreviewManager
import com.motorola.camera.ui.widgets.gl.SecondarySurfaceView
import com.motorola.camera.ui.widgets.gl.SharedContext
import com.motorola.camera2.R

class CliDualPreviewPresentation : BaseCliPresentationViewHolder() {

    private var secondarySurfaceView: SecondarySurfaceView? = null

    override fun presentationLayoutRes() = R.layout.cli_dual_preview_presentation

    override fun onViewInflated() {
        secondarySurfaceView = view?.findViewById(R.id.secondary_surface_view)
        var sharedContext:SharedContext? = null
        // Locks on the DualPreviewManager class object; the provider may already be collected,
        // leaving null.
        synchronized(DualPreviewManager::class.java){
            sharedContext = DualPreviewManager.sharedContextProviderWeakReference?.get()?.sharedContext
        }

        // Throws here rather than building the renderer without a shared context.
        if (sharedContext == null) throw RuntimeException("Cannot get SharedContext instance")
        secondarySurfaceView?.let {
            it.setEGLContextFactory(it.SecondaryContextFactory(sharedContext!!))
            it.secondaryRenderer = it.SecondaryRenderer(sharedContext!!)
            it.setRenderer(it.secondaryRenderer)
            // Frames are drawn only when a render is requested, not continuously.
            it.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }
    }

    override fun onViewRemoved() {
        secondarySurfaceView?.onPause()
    }

    /**
     * The wake lock is taken before rendering resumes; CliPresentation.onStop releases it.
     */
    override fun onViewAdded() {
        acquireCliWakeLock()
        secondarySurfaceView?.onResume()
    }

    override fun onOrientationChanged() {
    }
}
