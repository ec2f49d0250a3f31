/*
 * Packs a three-plane Image into a caller-supplied byte array. The array receives the full Y
 * plane, then chroma bytes read from the V plane, then the final byte of the U plane. Row padding
 * is skipped whenever a plane's row stride exceeds the width.
 */
package com.motorola.camera.utility;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ConvertFromYuv420ToSP {
    /**
     * When both row strides exceed the width, output must hold width*height*3/2 bytes. For 4x4
     * that is 16 Y bytes, then 4 + 3 bytes from V, then 1 from U, 24 in total.
     */
    public static byte[] yuvToBytes(Image image, byte[] output) {
        // Read image data
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer bufferY = planes[0].getBuffer();
        ByteBuffer bufferU = image.getPlanes()[1].getBuffer();
        ByteBuffer bufferV = image.getPlanes()[2].getBuffer();

        int rowStrideY = image.getPlanes()[0].getRowStride();
        int rowStrideV = image.getPlanes()[2].getRowStride();

        int offset = 0;

        // Y channel
        if (width < rowStrideY) {
            int rowStart = 0;
            for (int i = 0; i < height; i++) {
                ((Buffer) bufferY).position(rowStart);
                // Rows land back to back: with width 4 and rowStrideY 8, source offsets 0, 8, 16
                // and 24 fill output at 0, 4, 8 and 12.
                bufferY.get(output, i * width, width);
                rowStart += rowStrideY;
            }
        } else {
            bufferY.get(output, 0, width * height);
        }
        offset += width * height;

        // U and V channels
        if (width < rowStrideV) {
            int rowStart = 0;
            for (int row = 0; row < height / 2 - 1; row++) {
                ((Buffer) bufferV).position(rowStart);
                bufferV.get(output, offset, width);
                rowStart += rowStrideV;
                offset += width;
            }
            ((Buffer) bufferV).position(rowStart);
            // The last chroma row takes one byte fewer; the U byte appended below completes it.
            bufferV.get(output, offset, width - 1);
            offset += width - 1;
        } else {
            int remaining = bufferV.remaining();
            bufferV.get(output, offset, remaining);
            offset += remaining;
        }

        // Get the last byte from U buffer.
        ((Buffer) bufferU).position(bufferU.remaining() - 1);
        bufferU.get(output, offset, 1);

        // Clear pixel buffers
        ((Buffer) bufferY).clear();
        ((Buffer) bufferU).clear();
        ((Buffer) bufferV).clear();

        return output;
    }
}
