/*
 * Renders one wide selfie frame into a stitched preview and hands a mirrored bitmap to the
 * panorama listener. The constructor fixes a 320x240 input, a rotation buffer and an output
 * canvas, obtained from WideSelfieEngine, whose size depends on device orientation. call() rotates
 * the frame according to its own orientation, stitches it into that canvas, converts the result to
 * ARGB and reports it through onProgress.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.panorama.PanoCallable;
import com.motorola.camera.panorama.PanoCallableReturn;
import com.motorola.camera.panorama.PanoCaptureListener;
import com.motorola.camera.panorama.PanoListener;
import com.motorola.camera.panorama.lenovo.WideSelfieEngine;
import com.motorola.camera.panorama.lenovo.WideSelfieImageData;

public class WideSelfieProcessPreviewRunnable extends PanoCallable {

  private WideSelfieImageData mWideSelfieImageData;

  private PanoCaptureListener mPanoListener;

  private int mWidth = 320;
  private int mHeight = 240;
  /**
   * Output canvas width and height, passed to the engine's stitch and conversion calls.
   */
  private int[] ImageWH = new int[2];
  private byte[] mOutputPreviewData;
  private byte[] mRotateData;
  private int mPreviewWidth;
  private int mPreviewHeight;


  public WideSelfieProcessPreviewRunnable(WideSelfieImageData wideSelfieImageData, PanoListener panoListener) {
    super(panoListener);
    mPanoListener = (PanoCaptureListener) panoListener;
    mWideSelfieImageData = wideSelfieImageData;
    // 1.5 bytes per pixel: 320*240*3/2 = 115,200 bytes, the size of one 320x240 frame in a 4:2:0
    // YUV layout.
    mRotateData = new byte[mWidth*mHeight*3/2];

    int orientation = OrientationEvent.getOrientation();
    // At 90 or 270 the canvas is (int)(1.35*320) = 432 by 240 and the preview stays 320x240;
    // otherwise it is (int)(1.8*240) = 432 by 320 and the preview dimensions swap to 240x320.
    if(orientation == 90 || orientation == 270) {
      ImageWH[0] = (int)(1.35f*mWidth);
      ImageWH[1] = mHeight;
      mPreviewWidth = mWidth;
      mPreviewHeight = mHeight;
    } else {
      ImageWH[0] = (int)(1.8f*mHeight);
      ImageWH[1] = mWidth;
      mPreviewWidth = mHeight;
      mPreviewHeight = mWidth;
    }
    mOutputPreviewData = WideSelfieEngine.getInstance().getByteArray(ImageWH[0],ImageWH[1]);
  }

  @Override
  public PanoCallableReturn call( ) {
    int[] rotateData = new int[3];
    // Uses the frame's own orientation, which may differ from the device orientation read in the
    // constructor. For 90, 180 and 0 the frame is first rotated into mRotateData; any other value,
    // such as 270, stitches the raw image data unrotated.
    switch (mWideSelfieImageData.getOrientation()) {
        case 90:
            WideSelfieEngine.getInstance().pictureRotate(mWideSelfieImageData.getImageData(),mWidth, mHeight,mWideSelfieImageData.getOrientation(), mRotateData, rotateData);
            WideSelfieEngine.getInstance().yuvResizeAndStitch(mRotateData, mOutputPreviewData, mPreviewWidth, mPreviewHeight, mPreviewWidth, mPreviewHeight, 7,
                    mWideSelfieImageData.getRotationX(), mWideSelfieImageData.getRotationY(), mWideSelfieImageData.getImageId(), ImageWH);
            break;
        case 180:
            WideSelfieEngine.getInstance().pictureRotate(mWideSelfieImageData.getImageData(),mWidth, mHeight,mWideSelfieImageData.getOrientation(), mRotateData, rotateData);
            WideSelfieEngine.getInstance().yuvResizeAndStitch(mRotateData, mOutputPreviewData, mPreviewWidth, mPreviewHeight, mPreviewWidth, mPreviewHeight, 7,
                    mWideSelfieImageData.getRotationX(), mWideSelfieImageData.getRotationY(), mWideSelfieImageData.getImageId(), ImageWH);
            break;
        case 0:
            WideSelfieEngine.getInstance().pictureRotate(mWideSelfieImageData.getImageData(),mWidth, mHeight,mWideSelfieImageData.getOrientation(), mRotateData, rotateData);
            WideSelfieEngine.getInstance().yuvResizeAndStitch(mRotateData, mOutputPreviewData, mPreviewWidth, mPreviewHeight, mPreviewWidth, mPreviewHeight, 7,
                    mWideSelfieImageData.getRotationX(), mWideSelfieImageData.getRotationY(), mWideSelfieImageData.getImageId(), ImageWH);
            break;
        default:
            WideSelfieEngine.getInstance().yuvResizeAndStitch(mWideSelfieImageData.getImageData(), mOutputPreviewData, mPreviewWidth, mPreviewHeight, mPreviewWidth, mPreviewHeight, 7,
                    mWideSelfieImageData.getRotationX(), mWideSelfieImageData.getRotationY(), mWideSelfieImageData.getImageId(), ImageWH);
            break;
    }


    // The stitched YUV canvas is converted to ARGB, then copied at ImageWH[0] by ImageWH[1] with a
    // horizontal mirror; the intermediate bitmap is recycled once the mirrored copy exists.
    Bitmap bmp = Bitmap.createBitmap(ImageWH[0], ImageWH[0], Bitmap.Config.ARGB_8888);
    WideSelfieEngine.getInstance().Yuv2Bitmap(mOutputPreviewData,ImageWH,bmp);
    Matrix matrix = new Matrix();
    matrix.postScale(-1, 1); // horizontal flip
    mPanoListener.onProgress(Bitmap.createBitmap(bmp, 0, 0, ImageWH[0], ImageWH[1], matrix, true), ImageWH[0], ImageWH[1]);
    bmp.recycle();
    // No payload is returned; the result reaches callers only through onProgress.
    return new PanoCallableReturn<Void>((Void)null);
  }

  @Override
  public String getTag() {
    return null;
  }
}
