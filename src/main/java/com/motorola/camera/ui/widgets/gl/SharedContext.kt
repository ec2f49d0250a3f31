package com.motorola.camera.ui.widgets.gl

/**
 * We are using a marker for Shared Context between renderers. Every implementer of this marker will be able to set the same context to both.
 */
interface SharedContext
