package com.motorola.camera.panorama;

/**
 * Used to specify objects that want to listen to panorama events
 */
public interface PanoListener extends PanoCallableListener<Void> {
}
