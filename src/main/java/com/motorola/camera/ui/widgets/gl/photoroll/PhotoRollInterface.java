package com.motorola.camera.ui.widgets.gl.photoroll;

/**
 * Interface that allows for posting path redraw events.
 */
public interface PhotoRollInterface {

    /** Requests the photo roll be redrawn */
    public void requestRelayout();
}
