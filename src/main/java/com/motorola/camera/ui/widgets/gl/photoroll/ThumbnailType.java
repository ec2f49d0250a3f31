package com.motorola.camera.ui.widgets.gl.photoroll;

/**
 * What a thumbnail of the photo roll or the gallery button shows.
 */
public enum ThumbnailType {
    /** A captured photo. */
    PHOTO,
    /** A recorded video, shown with a play icon. */
    VIDEO,
    /** A capture still being saved. */
    PLACE_HOLDER,
    /** No capture to show. */
    EMPTY,
    /** The lock shown in place of captures while the device is locked. */
    SECURE_LOCK
}
