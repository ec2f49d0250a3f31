/*
 * Wraps an Image so that it is closed only once; after close, getImage returns null and further
 * close calls do nothing.
 */
package com.motorola.camera.panorama;

import android.media.Image;

/**
 * Holds an image until it is closed.
 */
public class PanoAttachImage {
    private Image mImage;

    public PanoAttachImage(Image image) {
        mImage = image;
    }

    public Image getImage() {
        return mImage;
    }

    public void close() {
        if (mImage != null) {
            mImage.close();
            mImage = null;
        }
    }
}
