/*
 * Zero-argument callback that hides the given content id on the presentation, animated, when
 * invoked.
 */
package com.motorola.camera.cli.content.presentation

class ShowContentAction(private val presentation: CliPresentation, private val contentId: Int) :
    Function0<Unit> {

    override fun invoke() {
        presentation.hideContent(contentId, true)
    }
}
