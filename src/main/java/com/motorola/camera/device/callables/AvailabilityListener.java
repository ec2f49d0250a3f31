/*
 * Abstract callbacks that receive a camera id when it becomes available or unavailable.
 */
package com.motorola.camera.device.callables;

public abstract class AvailabilityListener {
    public abstract void onCameraAvailable(String id);
    public abstract void onCameraUnavailable(String id);
}
