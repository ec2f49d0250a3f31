/*
 * Declares one no-argument callback for implementers to run on session close.
 */
package com.motorola.camera.device.callables;

public interface CloseSessionListener {
    void onSessionClose();
}
