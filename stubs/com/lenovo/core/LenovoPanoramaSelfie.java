/*
 * Stand-in for com.lenovo.core.LenovoPanoramaSelfie, the vendor's native wide selfie stitcher (no
 * registry serves it). It works on NV21 frames: rotates and scales them, keeps the captured frames
 * by image id, and saves them joined side by side, in id order, as one JPEG. It does no blending.
 */
package com.lenovo.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

public class LenovoPanoramaSelfie {
    private int mFullWidth;
    private int mFullHeight;
    private final TreeMap<Integer, byte[]> mFrames = new TreeMap<>();

    /** Rotates an NV21 frame clockwise by 0, 90, 180 or 270 degrees; dstWH gets its new size. */
    public void pictureRotate(byte[] src, int width, int height, int orientation, byte[] dst,
            int[] dstWH) {
        final boolean swap = orientation == 90 || orientation == 270;
        final int outWidth = swap ? height : width;
        final int outHeight = swap ? width : height;
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int[] p = source(x, y, width, height, orientation);
                dst[y * outWidth + x] = src[p[1] * width + p[0]];
            }
        }
        final int uv = outWidth * outHeight;
        for (int y = 0; y < outHeight / 2; y++) {
            for (int x = 0; x < outWidth / 2; x++) {
                int[] p = source(x, y, width / 2, height / 2, orientation);
                int from = width * height + p[1] * width + p[0] * 2;
                dst[uv + y * outWidth + x * 2] = src[from];
                dst[uv + y * outWidth + x * 2 + 1] = src[from + 1];
            }
        }
        dstWH[0] = outWidth;
        dstWH[1] = outHeight;
    }

    /** The source pixel of output pixel (x, y) for a clockwise rotation. */
    private static int[] source(int x, int y, int width, int height, int orientation) {
        switch (orientation) {
            case 90:
                return new int[] {y, height - 1 - x};
            case 180:
                return new int[] {width - 1 - x, height - 1 - y};
            case 270:
                return new int[] {width - 1 - y, x};
            default:
                return new int[] {x, y};
        }
    }

    /**
     * Scales an NV21 frame into the preview buffer by nearest neighbour; result, the stitched
     * preview's width and height, keeps the caller's.
     */
    public void yuvResizeAndStitch(byte[] src, byte[] dst, int srcWidth, int srcHeight,
            int dstWidth, int dstHeight, int time, float motionX, float motionY, int direction,
            int[] result) {
        for (int y = 0; y < dstHeight; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = src[sy * srcWidth + x * srcWidth / dstWidth];
            }
        }
        for (int y = 0; y < dstHeight / 2; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth / 2; x++) {
                int from = srcWidth * srcHeight + sy * srcWidth + (x * srcWidth / dstWidth) * 2;
                int to = dstWidth * dstHeight + y * dstWidth + x * 2;
                dst[to] = src[from];
                dst[to + 1] = src[from + 1];
            }
        }
    }

    public void setFullImageSize(int width, int height) {
        mFullWidth = width;
        mFullHeight = height;
    }

    public void setFaceRect(int imageId, int count, Rect[] rects) {
    }

    /** Keeps a copy of one captured frame of the full image size under its id. */
    public synchronized void imageStitchingYUV(byte[] data, int imageId, int count, int mirror) {
        int size = mFullWidth * mFullHeight * 3 / 2;
        if (size > 0 && data.length >= size) {
            byte[] frame = new byte[size];
            System.arraycopy(data, 0, frame, 0, size);
            mFrames.put(imageId, frame);
        }
    }

    /** The number of frames kept for the output. */
    public synchronized int getImageStitchingStatus() {
        return mFrames.size();
    }

    public void finishWithTwoPictures(int width, int height) {
    }

    public void abnormalFinish(int width) {
    }

    public synchronized void resetStitchingStatus() {
        mFrames.clear();
    }

    /**
     * Converts an NV21 frame of size[0] x size[1] to ARGB pixels and sets them on the bitmap's
     * top left.
     */
    public void yuv2Bitmap(byte[] data, int[] size, Bitmap bitmap) {
        final int width = size[0];
        final int height = size[1];
        final int[] buffer = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = (data[y * width + x] & 0xFF) - 16;
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                float c = 1.164f * Math.max(luma, 0);
                int r = clamp(c + 1.596f * v);
                int g = clamp(c - 0.813f * v - 0.391f * u);
                int b = clamp(c + 2.018f * u);
                buffer[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(buffer, 0, width, 0, 0, width, height);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Joins the kept frames side by side into one NV21 image and writes it as a JPEG. */
    public synchronized void saveOutputJpeg(FileDescriptor fd) {
        final int count = mFrames.size();
        if (count == 0) {
            return;
        }
        final int width = mFullWidth * count;
        final byte[] out = new byte[width * mFullHeight * 3 / 2];
        int column = 0;
        for (Map.Entry<Integer, byte[]> entry : mFrames.entrySet()) {
            byte[] frame = entry.getValue();
            for (int y = 0; y < mFullHeight * 3 / 2; y++) {
                System.arraycopy(frame, y * mFullWidth, out, y * width + column, mFullWidth);
            }
            column += mFullWidth;
        }
        // Encoded through a Bitmap, which every host can compress (YuvImage cannot everywhere).
        Bitmap bitmap = Bitmap.createBitmap(width, mFullHeight, Bitmap.Config.ARGB_8888);
        yuv2Bitmap(out, new int[] {width, mFullHeight}, bitmap);
        // The descriptor stays open: it belongs to the caller.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(fd));
    }
}
