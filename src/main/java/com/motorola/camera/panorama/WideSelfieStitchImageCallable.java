/*
 * Feeds one captured still frame into the wide selfie engine. It first hands any detected face
 * rectangles to the engine, puts the frame into the engine's orientation in a new buffer, and sets
 * the full image size when the frame's id is 1. It then stitches the frame and reports the
 * engine's stitching state and the processed id to the capture listener, all on the calling
 * thread.
 */
package com.motorola.camera.panorama;

import android.graphics.Rect;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.modes.PanoramaMode;
import com.motorola.camera.panorama.lenovo.WideSelfieEngine;
import com.motorola.camera.panorama.lenovo.WideSelfieImageData;

/**
 * Rotates a captured still frame and stitches it into the wide selfie image.
 */
public class WideSelfieStitchImageCallable extends PanoCallable {
    private static final String TAG = "WideSelfieStitchImageCallable";

    private WideSelfieImageData mWideSelfieImageData;
    private PanoramaMode.WideSelfieCaptureListener mWideSelfieCaptureListener;

    public WideSelfieStitchImageCallable(WideSelfieImageData selfieImageData,
            PanoListener panoListener,
            PanoramaMode.WideSelfieCaptureListener wideSelfieCaptureListener) {
        super(panoListener);
        this.mWideSelfieImageData = selfieImageData;
        this.mWideSelfieCaptureListener = wideSelfieCaptureListener;
    }

    @Override
    public PanoCallableReturn call() {
        Rect[] rects = mWideSelfieImageData.getFaceRects();
        // Face rectangles are optional; a null or empty array leaves the engine without face hints
        // for this image id.
        if (rects != null && rects.length > 0) {
            if (Util.DEBUG)
                Log.d(TAG, "WideSelfieStitchImageCallable faceRects num = " + rects.length
                        + ", first rect = " + rects[0].toString());
            WideSelfieEngine.getInstance().setFaceRect(mWideSelfieImageData.getImageId(),
                    rects.length, rects);
        }
        int ori = mWideSelfieImageData.getOrientation();

        int[] outLen = new int[3];
        // Sized for a YUV 4:2:0 frame, one luma byte per pixel plus half as much chroma; for
        // example, 1920 by 1080 gives 1920*1080*3/2 = 3,110,400 bytes.
        byte[] rotateData = new byte[PanoHelper.getWideSelfiePictureSize().getWidth()
                * PanoHelper.getWideSelfiePictureSize().getHeight() * 3 / 2];
        if (ori == 0 || ori == 180 || ori == 90) {
            WideSelfieEngine.getInstance().pictureRotate(mWideSelfieImageData.getImageData(),
                    PanoHelper.getWideSelfiePictureSize().getWidth(),
                    PanoHelper.getWideSelfiePictureSize().getHeight(), ori, rotateData, outLen);

        } else {
            // Orientation 270, or any other value, is copied unrotated; the source must not be
            // longer than the buffer, or arraycopy throws.
            System.arraycopy(mWideSelfieImageData.getImageData(), 0, rotateData, 0,
                    mWideSelfieImageData.getImageData().length);
        }
        if (mWideSelfieImageData.getImageId() == 1) {
            // For 0 and 180 the height and width are passed swapped, and for 90 and 270 in order;
            // any other orientation leaves the full size unset.
            if (ori == 0 || ori == 180) {
                WideSelfieEngine.getInstance().setFullImageSize(
                        PanoHelper.getWideSelfiePictureSize().getHeight(),
                        PanoHelper.getWideSelfiePictureSize().getWidth());
            } else if (ori == 90 || ori == 270) {
                WideSelfieEngine.getInstance().setFullImageSize(
                        PanoHelper.getWideSelfiePictureSize().getWidth(),
                        PanoHelper.getWideSelfiePictureSize().getHeight());

            }
        }
        int processedId[] = new int[1];
        if (Util.DEBUG)
            Log.d(TAG, " mWideSelfieImageData = " + mWideSelfieImageData.toString() + ", W = "
                    + PanoHelper.getWideSelfiePictureSize().getWidth() + ", H = "
                    + PanoHelper.getWideSelfiePictureSize().getHeight());
        // processedId receives the engine's output id, which is passed on to onPictureProcessed
        // below.
        WideSelfieEngine.getInstance().imageStitchingYUV(rotateData,
                mWideSelfieImageData.getImageId(), 1, PanoHelper.isSelfieMirrorSupported() ? 1 : 0,
                processedId);
        mWideSelfieCaptureListener.onStitchingStates(WideSelfieEngine.getInstance()
                .getImageStitchingStatus());
        mWideSelfieCaptureListener.onPictureProcessed(processedId[0]);
        return (new PanoCallableReturn<Void>((Void) null));
    }

    @Override
    public String getTag() {
        return null;
    }
}
