package com.motorola.camera.ui.widgets.gl;

/**
 * Listener to check if there is any data changed
 */
public interface GLDataChangedListener {
    /**
     * Takes no arguments, so the listener must re-read whatever data it needs.
     */
    public void onDataChanged();
}
