/*
 * Copies one android.media.Image into another through the platform's hidden ImageUtils.imageCopy,
 * which is looked up once by reflection when the class loads. It also rewrites the edge bytes of
 * the first two plane buffers in place. imageCopy works only if that lookup succeeded.
 * correctHasselbladBufferWrap leaves both buffers rewound to position 0 for the next reader.
 */
package com.motorola.camera.utility;

import android.annotation.SuppressLint;
import android.media.Image;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("PrivateApi")
public class AndroidImageUtils {

    //android.media.ImageUtils constants
    private static final String IMAGE_UTILS_CLASS = "android.media.ImageUtils";
    private static final String IMAGE_COPY_METHOD = "imageCopy";

    private static final String TAG = "AndroidImageUtils";

    /**
     * Null when the reflective lookup failed; imageCopy checks it before any use.
     */
    private static Method mImageCopy;

    //Look up the hidden ImageUtils.imageCopy through reflection; mImageCopy stays null
    //if the class or method is not available.
    static {
        try {
            Class<?> clazz = Class.forName(IMAGE_UTILS_CLASS);
            try {
                mImageCopy = clazz.getMethod(IMAGE_COPY_METHOD, Image.class, Image.class);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Unable to find method " + IMAGE_COPY_METHOD +
                        " in class " + IMAGE_UTILS_CLASS);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unable to find class " + IMAGE_UTILS_CLASS);
        }
    }

    public static void imageCopy(Image src, Image dst) {
        if (mImageCopy == null) {
            throw new RuntimeException("Reflected class " + TAG + " was not initialized.");
        }

        // Timestamp and crop rectangle are set on dst before the pixel copy, so they are already
        // applied even if the reflective call then fails.
        dst.setTimestamp(src.getTimestamp());
        dst.setCropRect(src.getCropRect());

        try {
            // The receiver is null because imageCopy is static.
            mImageCopy.invoke(null, src, dst);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside imageCopy, so callers see it instead of the
            // reflection wrapper.
            throw (RuntimeException) e.getCause();
        }
    }

    public static void correctHasselbladBufferWrap(Image image) {
        int height = image.getHeight();
        int rowStride = image.getPlanes()[0].getRowStride();
        int chromaRowStride = image.getPlanes()[1].getRowStride();

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uvBuffer = image.getPlanes()[1].getBuffer();

        //rewind
        ((Buffer) uvBuffer).position(0);
        ((Buffer) yBuffer).position(0);

        //correct the first entry of each row in the Y plane
        for (int row = 0; row < height; row++) {
            // Each Y row's first byte is overwritten with its second. With rowStride 1024, row 2
            // reads byte 2049 and writes it to both 2048 and 2049.
            int offset = row * rowStride;
            ((Buffer) yBuffer).position(offset);
            yBuffer.get();
            byte lastEntryRow = yBuffer.get();
            ((Buffer) yBuffer).position(offset);
            yBuffer.put(lastEntryRow);
            yBuffer.put(lastEntryRow);
        }

        //correct misplaced U and V values in the UV plane
        byte[] errorBytes = new byte[2];
        // Row 0 is skipped because its offset would be -1. Each later row starts one byte before
        // the row boundary. With chromaRowStride 8, row 1 reads bytes 7–8 and then 9–10, and
        // writes bytes 9–10 over both 7–8 and 9–10.
        for (int row = 1; row < height / 2; row++) {
            int offset = row * chromaRowStride - 1;
            ((Buffer) uvBuffer).position(offset);
            uvBuffer.get(errorBytes);
            // This second read overwrites the first, so errorBytes keeps the pair that starts at
            // offset + 2.
            uvBuffer.get(errorBytes);
            ((Buffer) uvBuffer).position(offset);
            uvBuffer.put(errorBytes);
            uvBuffer.put(errorBytes);
        }

        //rewind
        ((Buffer) yBuffer).position(0);
        ((Buffer) uvBuffer).position(0);
    }
}
