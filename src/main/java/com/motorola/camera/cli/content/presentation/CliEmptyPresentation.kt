/*
 * Placeholder content view for the CLI presentation: it supplies only a layout and ignores every
 * inflation, add, remove and orientation callback.
 */
package com.motorola.camera.cli.content.presentation

import com.motorola.camera2.R

class CliEmptyPresentation : BaseCliPresentationViewHolder() {
    override fun onViewInflated() {
    }

    override fun onViewAdded() {
    }

    override fun presentationLayoutRes(): Int {
        return R.layout.cli_presentation_layout
    }

    override fun onViewRemoved() {
    }

    override fun onOrientationChanged() {
    }
}
