/*
 * Receives, by camera id, the open, disconnect, error and close events passed on from the camera
 * device's state callbacks.
 */
package com.motorola.camera.device.callables;

public abstract class OpenCameraListener {
    public abstract void onOpened(String cameraId);
    public abstract void onDisconnected(String cameraId);
    public abstract void onError(String cameraId, int error);
    public abstract void onClosed(String cameraId);
}
