/*
 * Reads and writes EXIF data for captured JPEGs. appendExifToJpeg parses the bytes into
 * PhotoMetadata and sets orientation from the MCF metadata. It also sets exposure, aperture, ISO,
 * make and model from the capture result, then saves everything back to bytes.
 * getThumbnailFromExif returns the embedded thumbnail turned upright using the stored orientation,
 * and two helpers convert between EXIF orientation codes and degrees.
 */
package com.motorola.camera.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.mcf.McfMetadata;
import com.motorola.camera.photometadata.PhotoMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ExifUtility {
    private static final String TAG = "ExifUtility";

    public static byte[] getThumbnailFromExif(PhotoMetadata photoMetadata) {
        byte[] image = photoMetadata.getThumbnail();
        if (image == null) {
            return null;
        }
        // Orientation codes other than the four plain rotations, such as mirrored ones, map to 0,
        // so the thumbnail comes back unrotated.
        int rotation = ExifUtility.getOrientationFromExif(photoMetadata.getAttributeInt("Orientation", ExifInterface.ORIENTATION_UNDEFINED));
        if (rotation == 0) {
            return image;
        }
        //Need to rotate thumbnail
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        bitmap = Util.rotateImage(bitmap, rotation);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encoded at JPEG quality 100; the rotated bitmap is recycled only after its bytes are
        // copied out.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        image = stream.toByteArray();
        bitmap.recycle();

        return image;

    }

    public static byte[] appendExifToJpeg(byte[] jpeg, TotalCaptureResult captureResult, McfMetadata mcfMetadata) {
        Long timeStamp = captureResult.get(CaptureResult.SENSOR_TIMESTAMP);
        // Without a sensor timestamp the JPEG is returned untouched; the timestamp itself is never
        // written to EXIF.
        if (timeStamp == null) {
            // Fail safe NULL check.
            return jpeg;
        }

        byte[] exifOutputImg = jpeg;
        try {
            PhotoMetadata photoMetadata = new PhotoMetadata(new ByteArrayInputStream(jpeg));

            setExifOrientation(photoMetadata, mcfMetadata.get(McfMetadata.JPEG_ORIENTATION));
            setExifAttributes(photoMetadata, captureResult);

            // An IOException while parsing or saving leaves the original JPEG as the return value.
            exifOutputImg = photoMetadata.saveAttributesToByteArray();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return exifOutputImg;
    }

    private static void setExifOrientation(PhotoMetadata photoMetadata, Integer orientation) {
        // Skipped when the MCF metadata holds no orientation, leaving the tag as parsed from the
        // JPEG.
        if (orientation != null) {
            photoMetadata.setAttribute("Orientation", String.format(Locale.US, "%d", toExifOrientation(orientation)));
        }
    }

    private static void setExifAttributes(PhotoMetadata photoMetadata, TotalCaptureResult captureResult) {
        // Exposure time
        Long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime != null) {
            // The capture result gives nanoseconds, so 10,000,000 ns is written as "0.010000"
            // seconds.
            photoMetadata.setAttribute("ExposureTime", String.format(Locale.US, "%f", exposureTime / 1000000000.0));
        } else {
            if(Util.DEBUG) Log.d(TAG, "exposure time not available");
        }

        // Aperture
        Float aperture = captureResult.get(CaptureResult.LENS_APERTURE);
        if (aperture != null) {
            // One decimal place: 1.8f becomes "1.8".
            photoMetadata.setAttribute("FNumber", String.format(Locale.US, "%.1f", aperture));
        } else {
            if(Util.DEBUG) Log.d(TAG, "aperture not available");
        }

        //ISO
        Integer iso = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
        if (iso != null) {
            // Combine with digital boost.
            Integer isoBoost = captureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
            if (isoBoost != null) {
                // The boost is a percentage: ISO 400 with boost 150 gives 600, while 333 with 150
                // gives 49950 / 100 = 499.
                iso = iso * isoBoost / 100; // integer division truncates the result
            }
            photoMetadata.setAttribute("ISOSpeedRatings", String.format(Locale.US, "%d", iso));
        } else {
            if(Util.DEBUG) Log.d(TAG, "ISO not available");

        }

        photoMetadata.setAttribute("Make",Util.getBrandForExif());
        photoMetadata.setAttribute("Model",Util.getModelForExif());
    }

    public static int getOrientationFromExif(int orientation) {
        int rotation = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            // Undefined and any unlisted code both keep rotation 0.
            case ExifInterface.ORIENTATION_UNDEFINED:
                break;
        }
        return rotation;
    }

    /**
     *  Map the rotation degrees to the corresponding ExifInterface.Orientation values
     */
    public static int toExifOrientation(int value) {
        // 45–134 maps to ROTATE_90 (for example, 100), 135–224 to ROTATE_180 and 225–314 to
        // ROTATE_270. The value 315 passes the outer check but none of the inner ones, so it
        // returns NORMAL, as do values below 45 or above 315.
        if (value >= 45 && value <= 315) {
            if (value < 135) {
                return ExifInterface.ORIENTATION_ROTATE_90;
            } else if (value < 225) {
                return ExifInterface.ORIENTATION_ROTATE_180;
            } else if (value < 315) {
                return ExifInterface.ORIENTATION_ROTATE_270;
            }
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

}
