package com.motorola.camera.cinemagraph;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for libmcf-jni's cinemagraph engine behind CinemagraphEngine (a Robolectric shadow:
 * the package is instrumented, so its System.loadLibrary does nothing). It keeps the frames that
 * the capture adds (Y, then U and V interleaved); its mask marks the pixels whose luma changes
 * across them; a frame of the cinemagraph is the base frame with the masked pixels taken from
 * that frame; and its output is those frames, turned by the output rotation, written as a GIF.
 */
@Implements(CinemagraphEngine.class)
public class ShadowCinemagraphEngine {
    /** A luma change above this marks a pixel as moving. */
    private static final int MOTION = 16;

    private int mWidth;
    private int mHeight;
    private final List<byte[]> mFrames = new ArrayList<>();
    /** The frames the cinemagraph takes, first to last; the first is its base. */
    private int mStart;
    private int mEnd = -1;
    /** One byte a pixel: nonzero where the cinemagraph moves. */
    private byte[] mMask;
    private int mRotation;
    private String mWorkingPath = "";

    @Implementation
    protected long createNativeObject() {
        return 1;
    }

    @Implementation
    protected int prepareRawImageBuffer(long nativeObject, int frameWidth, int frameHeight,
            int imageCount) {
        mWidth = frameWidth;
        mHeight = frameHeight;
        mFrames.clear();
        mStart = 0;
        mEnd = -1;
        mMask = null;
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int freeRawImageBuffer(long nativeObject) {
        mFrames.clear();
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int addImage(long nativeObject, int index, byte[] image, int imageType) {
        mFrames.add(index, image.clone());
        mEnd = index;
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int setBaseIndex(long nativeObject, int index) {
        mStart = index;
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int addImages(long nativeObject, int startIndex, int endIndex) {
        mStart = startIndex;
        mEnd = endIndex;
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int getMask(long nativeObject, byte[] mask) {
        for (int p = 0; p < mask.length; p++) {
            int min = 255;
            int max = 0;
            for (int i = mStart; i <= mEnd; i++) {
                int luma = mFrames.get(i)[p] & 0xff;
                min = Math.min(min, luma);
                max = Math.max(max, luma);
            }
            mask[p] = (byte) (max - min > MOTION ? 0xff : 0);
        }
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int setMaskBitmap(long nativeObject, Bitmap mask) {
        int[] pixels = new int[mWidth * mHeight];
        mask.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        mMask = new byte[pixels.length];
        for (int p = 0; p < pixels.length; p++) {
            mMask[p] = (byte) Color.alpha(pixels[p]);
        }
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int getInputImage(long nativeObject, int index, Bitmap bitmap, int saveFile) {
        int[] argb = new int[mWidth * mHeight];
        for (int p = 0; p < argb.length; p++) {
            argb[p] = argb(mFrames.get(index), p);
        }
        bitmap.setPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
        return CinemagraphEngine.MORPHO_OK;
    }

    /** A frame of the cinemagraph, its middle as large as the bitmap. */
    @Implementation
    protected int createOneShot(long nativeObject, Bitmap bitmap, int index, int imageType) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int left = (mWidth - w) / 2;
        int top = (mHeight - h) / 2;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = pixel(mStart + index, (top + y) * mWidth + left + x);
            }
        }
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int setOutputRotation(long nativeObject, int degree) {
        mRotation = degree;
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int getOutputImageSize(long nativeObject, int[] size) {
        boolean turned = mRotation % 180 != 0;
        size[0] = turned ? mHeight : mWidth;
        size[1] = turned ? mWidth : mHeight;
        return CinemagraphEngine.MORPHO_OK;
    }

    @Implementation
    protected int setWorkingPath(long nativeObject, String path) {
        mWorkingPath = path;
        return CinemagraphEngine.MORPHO_OK;
    }

    /** The cinemagraph as a GIF, its frames in order (and back again for a bounce loop). */
    @Implementation
    protected int create(long nativeObject, int intervalMsec, int unused, int unused2,
            String filePath, int loopType) throws IOException {
        List<Integer> order = new ArrayList<>();
        for (int i = mStart; i <= mEnd; i++) {
            order.add(i);
        }
        if (loopType == 1) {
            for (int i = mEnd; i >= mStart; i--) {
                order.add(i);
            }
        }
        int[] size = new int[2];
        getOutputImageSize(nativeObject, size);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(
                new File(mWorkingPath + filePath))) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int index : order) {
                BufferedImage frame = new BufferedImage(size[0], size[1],
                        BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < mHeight; y++) {
                    for (int x = 0; x < mWidth; x++) {
                        int color = pixel(index, y * mWidth + x);
                        switch (mRotation) {
                            case 90: frame.setRGB(mHeight - 1 - y, x, color); break;
                            case 180: frame.setRGB(mWidth - 1 - x, mHeight - 1 - y, color); break;
                            case 270: frame.setRGB(y, mWidth - 1 - x, color); break;
                            default: frame.setRGB(x, y, color); break;
                        }
                    }
                }
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return CinemagraphEngine.MORPHO_OK;
    }

    /** The cinemagraph's pixel p in frame index: the frame's where the mask is, else the base's. */
    private int pixel(int index, int p) {
        boolean moves = mMask != null && mMask[p] != 0;
        return argb(mFrames.get(moves ? index : mStart), p);
    }

    private int argb(byte[] frame, int p) {
        int x = p % mWidth;
        int y = p / mWidth;
        int uv = mWidth * mHeight + (y / 2) * mWidth + (x / 2) * 2;
        int luma = frame[p] & 0xff;
        int u = (frame[uv] & 0xff) - 128;
        int v = (frame[uv + 1] & 0xff) - 128;
        return Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v),
                clamp(luma + 1.772f * u));
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
