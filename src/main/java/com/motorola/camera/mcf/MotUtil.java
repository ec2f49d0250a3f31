/*
 * Loads the native mcf-jni library when the class initializes and exposes its image and encoding
 * routines as static native methods.
 */
package com.motorola.camera.mcf;

import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A set of utilities used by MCF.
 */
public class MotUtil {
    private static final String TAG = "MCF-UTIL";

    static {
        // A load failure is logged and rethrown, so class initialization fails and none of the
        // native methods below can be reached.
        try {
            System.loadLibrary("mcf-jni");
        } catch (UnsatisfiedLinkError | SecurityException | NullPointerException e) {
            Log.w(TAG, "Could not load libmcf-jni.so : " + e);
            throw e;
        }
    }

    /**
     * These declarations are bound to symbols in the loaded library, and their behaviour lives
     * entirely on the native side.
     */
    public static native byte[] Base64Decode(String s);

    public static native String Base64Encode(byte[] b);

    public static native int[] yuvToRgb(byte[] yuv, int width, int height);

    public static native void nv21scale(byte[] src, int src_w, int src_h, int src_stride, byte[] dst,
            int dst_w, int dst_h, int dst_stride);

    public static native void nv21rotate(byte[] src, int src_w, int src_h, int src_stride, byte[] dst,
                                        int dst_w, int dst_h, int dst_stride, int rotation);


    public static native byte[] compressJpeg(byte[] yuv, int width, int height, int[] stride,
            int finalWidth, int finalHeight, boolean flip, int orientation, int quality);

    public static native int copyImageToByteBuffer(final Image image, ByteBuffer buffer,
            boolean isPlanar);
}
