/*
 * Presents a ByteBuffer as an InputStream. Reads consume from the buffer's current position, so
 * they also advance the shared buffer.
 */
package com.motorola.camera.utility;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {
    private final ByteBuffer mByteBuffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        mByteBuffer = buffer;
    }

    @Override
    public int read() {
        if (!mByteBuffer.hasRemaining()) {
            return -1;
        }
        // Masking keeps the result in 0..255, so a byte 0xFF is not mistaken for end of stream
        // (-1).
        return mByteBuffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (!mByteBuffer.hasRemaining()) {
            return -1;
        }

        // With 3 bytes left and len 10, copies 3 and returns 3.
        int count = Math.min(len, mByteBuffer.remaining());
        mByteBuffer.get(bytes, off, count);
        return count;
    }
}
