package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.EventListener;

/**
 * Common renderer interface.
 *
 * Mostly used as a marker interface.
 */
public interface iRenderer extends EventListener {
}
