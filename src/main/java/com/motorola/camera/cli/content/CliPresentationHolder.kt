/*
 * Bridges CliContentViewModel to the presentation stack. onCreate registers a callback whose
 * orientation, show and pop requests are posted to the UI thread before they reach the holder's
 * changeOrientation, show and pop. close calls clear directly.
 */
package com.motorola.camera.cli.content

import android.content.Context

import com.motorola.camera.arch.view.BasePresentation
import com.motorola.camera.arch.view.BasePresentationHolder

class CliPresentationHolder(context: Context) : BasePresentationHolder<CliContentViewModel>(context) {
    override fun createViewModel(): CliContentViewModel {
        return CliContentViewModel()
    }

    override fun onCreate() {
        super.onCreate()

        // If viewModel is null here, no callback is registered and the holder never reacts to the
        // model.
        viewModel?.observe(object : CliContentViewModel.ContentCliCallback {
            override fun changeOrientation(orientation: Int) {
                runOnUiThread {
                    this@CliPresentationHolder.changeOrientation(orientation)
                }
            }

            override fun showContentPresentation(createPresentation: (context: Context) -> BasePresentation<CliContentViewModel>) {
                runOnUiThread {
                    show(createPresentation)
                }
            }

            override fun popCurrentPresentation() {
                runOnUiThread {
                    pop()
                }
            }

            override fun close() {
                clear()
            }
        })
    }

    /**
     * Only the presentation currently on top is rotated; when none is shown, the request is
     * dropped.
     */
    private fun changeOrientation(orientation: Int) {
        currentPresentation?.changeOrientation(orientation)
    }
}
