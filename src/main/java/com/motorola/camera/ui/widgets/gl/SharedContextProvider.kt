/*
 * Gives callers the SharedContext marker object through a single getter.
 */
package com.motorola.camera.ui.widgets.gl

interface SharedContextProvider {
    fun getSharedContext(): SharedContext
}
