package com.motorola.camera.panorama;

/**
 * Passes stitching states and progress of a selfie panorama capture to the user interface.
 */
public abstract class PanoSelfieBaseCaptureListener {

    /**
     * Panorama stitching state is reported to this method as evolution towards the final stitched
     * JPEG.
     */
    public abstract void onStitchingStates(int state);

    /**
     * Panorama image stitched event.
     * @param imageID is the index of the processed picture
     */
    public abstract void onPictureProcessed(int imageID);

    /**
     * Requests a new picture for stitching.
     * @param picSize is the size of the new picture
     * @param yuvData is the new picture data
     */
    public abstract void takePicture(int[] picSize, byte[] yuvData);
}
