package com.motorola.camera.saving;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.motorola.camera.mcf.MotUtil;
import com.motorola.camera.utility.AndroidImageUtils;
import com.motorola.camera.utility.ExifUtility;

import java.nio.ByteBuffer;

/**
 * Container for image data to enable sharing of image data between the various processing
 * steps.
 */
public final class ImageDataHolder {
    public ByteBuffer mData;
    public ImageType mImageType;
    public final int mWidth;
    public final int mHeight;
    /**
     * During processing, image data may have different row strides than the final
     * resolution image.  This stores the final target image size so that things
     * like JPEG thumbnail compression can use it.
     */
    public final int mFinalWidth;
    public final int mFinalHeight;
    public final int[] mStride;
    public final boolean mFlip;
    public final String mCameraId;
    public final TotalCaptureResult mResult;

    /**
     * @param type Image type (ex: JPEG).
     * @param d    Image data.
     * @param width  Captured image width.
     * @param height Captured image height.
     * @param finalWidth  Target image width.  If we want to process image data at a different image
     *                    resolution before saving.
     * @param finalHeight Target image height.
     * @param stride    Image stride.
     * @param flip    Whether to flip the image
     * @param cameraId The id of the camera this image was sourced from.
     * @param result  The capture result for this image.
     */
    public ImageDataHolder(ImageType type, ByteBuffer d, int width, int height, int finalWidth,
                      int finalHeight, int stride[], boolean flip, String cameraId, TotalCaptureResult result) {
        mImageType = type;
        mData = d;
        mWidth = width;
        mHeight = height;
        mFinalWidth = finalWidth;
        mFinalHeight = finalHeight;
        mStride = stride;
        mFlip = flip;
        mCameraId = cameraId;
        mResult = result;
    }

    public ImageDataHolder(ImageType type, ByteBuffer d, int width, int height, int stride[],
                      String cameraId, TotalCaptureResult result) {
        // Final size equals the captured size and the image is not flipped.
        this(type, d, width, height, width, height, stride, false, cameraId, result);
    }

    /**
     * YUV data is compressed to JPEG on the first call, and mData and mImageType are replaced.
     * Later calls, and every other type, return mData unchanged.
     */
    public ByteBuffer getData() {
        if (mImageType == ImageType.YUV) {
            // The capture result must hold JPEG_ORIENTATION, because unboxing a missing value
            // throws.
            int jpegOrientation = mResult.get(CaptureResult.JPEG_ORIENTATION);
            // mData must be backed by an accessible array.
            byte[] b = mData.array();

            byte[] thumbnail = null;
            Size thumbSize = mResult.get(CaptureResult.JPEG_THUMBNAIL_SIZE);
            // A thumbnail is built only when the result asks for a positive size. Otherwise null
            // goes to the EXIF step.
            if ( thumbSize != null && thumbSize.getHeight() > 0 && thumbSize.getWidth() > 0 ) {
                int thumbQuality = ExifUtility.getJpegQuality(mResult.get(CaptureResult.JPEG_THUMBNAIL_QUALITY));
                // The thumbnail is built from the YUV bytes before b is overwritten with the
                // compressed JPEG.
                thumbnail = AndroidImageUtils.createThumbnail(b, mWidth, mHeight, mFinalWidth,
                        mFinalHeight, mStride, thumbSize.getWidth(), thumbSize.getHeight(), mFlip,
                        jpegOrientation, thumbQuality);
            }
            int captureQuality = ExifUtility.getJpegQuality(mResult.get(CaptureResult.JPEG_QUALITY));
            b = MotUtil.compressJpeg(mData.array(), mWidth, mHeight, mStride, mFinalWidth,
                    mFinalHeight, mFlip, jpegOrientation, captureQuality);
            // EXIF is added only after compression, since it is appended to the finished JPEG
            // bytes.
            b = ExifUtility.appendExifToJpeg(b, mResult, null, mCameraId, thumbnail);
            mData = ByteBuffer.wrap(b);
            mImageType = ImageType.JPEG;
        }
        return mData;
    }

    public enum ImageType {
        JPEG,
        RAW,
        YUV,
    }
}
