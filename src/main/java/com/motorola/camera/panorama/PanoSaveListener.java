package com.motorola.camera.panorama;

/**
 * Listens to the saving of a panorama: besides its result, its progress and its cancellation.
 */
public interface PanoSaveListener extends PanoCallableListener<Void> {
    void onProgress(int progress);

    void onCanceled();
}
