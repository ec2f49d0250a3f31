package com.motorola.camera.panorama;

/**
 * Used to specify objects that want to listen to panorama events
 */
public interface PanoCallableListener<T> {
    /**
     * Receives the task's result; PanoListener fixes T as Void, so it carries no value.
     */
    void onComplete(T result);

    void onError(Exception e);
}
