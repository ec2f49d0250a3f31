package com.motorola.camera.device.callables;

/**
 * A callback interface for camera device background calls that return no value.
 */
public interface CameraListener extends CallableListener<Void> {
}
