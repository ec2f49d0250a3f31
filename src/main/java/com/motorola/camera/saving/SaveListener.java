package com.motorola.camera.saving;

import com.motorola.camera.CameraData;

/**
 * Only onSaveComplete and onSaveError must be implemented. The other callbacks default to doing
 * nothing.
 */
public interface SaveListener {

    /**
     * Called when clip processing has started after video mode.
     *
     * @param image The image that is saving.
     */
    default void onSaveProcessing(CameraData image) {}

    /**
     * Called when saving an image has finished.
     *
     * @param image The image that was saved.
     */
    void onSaveComplete(CameraData image);

    /**
     * Called when saving an image has failed.
     *
     * @param image The image that could not be saved.
     */
    void onSaveError(CameraData image);

    /**
     * Called when saving an image has finished for review thumbnail.
     *
     * @param image The image that was saved.
     */
    default void onReviewSaveComplete(final SaveImageService.ImageContainer image) {}
}
