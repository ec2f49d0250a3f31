/*
 * Reads numbers from an in-memory byte array in a byte order that can be switched between reads,
 * by wrapping a DataInputStream, which reads big-endian. Little-endian ints and longs are read
 * big-endian and then byte-reversed; shorts are assembled from two single-byte reads in the chosen
 * order.
 */
package com.motorola.camera.photometadata;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Reads a byte array as numbers in a chosen byte order (big-endian until setByteOrder is called).
 * Multi-byte reads throw EOFException when the array runs out.
 */
public class ByteOrderedDataInputStream extends InputStream {
    private final DataInputStream mDataInputStream;
    /**
     * Only the multi-byte number reads use this order; read, readByte and readFully pass straight
     * through.
     */
    private ByteOrder mByteOrder = ByteOrder.BIG_ENDIAN;

    public ByteOrderedDataInputStream(byte[] bytes) {
        mDataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public void setByteOrder(ByteOrder byteOrder) {
        mByteOrder = byteOrder;
    }

    @Override
    public int available() throws IOException {
        return mDataInputStream.available();
    }

    @Override
    public int read() throws IOException {
        return mDataInputStream.read();
    }

    public byte readByte() throws IOException {
        return mDataInputStream.readByte();
    }

    public void readFully(byte[] buffer) throws IOException {
        mDataInputStream.readFully(buffer);
    }

    public short readShort() throws IOException {
        // The cast keeps the low 16 bits, so bytes 0xFF 0xFF give -1.
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws IOException {
        final int b1 = mDataInputStream.read();
        final int b2 = mDataInputStream.read();
        // read returns 0 to 255, or -1 at the end, so the OR is negative only if either byte was
        // missing.
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        // For bytes 0x34 then 0x12, little-endian gives 0x1234 and big-endian gives 0x3412.
        return mByteOrder == ByteOrder.LITTLE_ENDIAN ? (b2 << 8) | b1 : (b1 << 8) | b2;
    }

    public int readInt() throws IOException {
        final int value = mDataInputStream.readInt();
        // For bytes 01 00 00 00, DataInputStream yields 0x01000000, and reversing gives 1 in
        // little-endian.
        return mByteOrder == ByteOrder.LITTLE_ENDIAN ? Integer.reverseBytes(value) : value;
    }

    public long readLong() throws IOException {
        final long value = mDataInputStream.readLong();
        return mByteOrder == ByteOrder.LITTLE_ENDIAN ? Long.reverseBytes(value) : value;
    }

    /**
     * Unlike DataInputStream.skipBytes, running out of bytes is an error here.
     */
    public int skipBytes(int count) throws IOException {
        // DataInputStream.skipBytes returns fewer than asked when the array runs out, which is
        // turned into an exception here.
        if (mDataInputStream.skipBytes(count) != count) {
            throw new EOFException("Couldn't skip " + count + " bytes");
        }
        return count;
    }
}
