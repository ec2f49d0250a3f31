/*
 * Writes 16-, 32- and 64-bit numbers to a wrapped stream in one byte order fixed at construction.
 * Each wider value is split into two halves of the next narrower width, written in the chosen
 * order, down to single bytes in writeUnsignedShort.
 */
package com.motorola.camera.photometadata;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes numbers to a stream in the byte order given at construction.
 */
public class ByteOrderedDataOutputStream extends FilterOutputStream {
    private final ByteOrder mByteOrder;

    public ByteOrderedDataOutputStream(OutputStream out, ByteOrder byteOrder) {
        super(out);
        mByteOrder = byteOrder;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // FilterOutputStream.write(byte[]) would send the array one byte at a time through
        // write(int); this passes it to the wrapped stream in one call.
        out.write(bytes);
    }

    public void writeByte(int value) throws IOException {
        out.write(value);
    }

    public void writeShort(short value) throws IOException {
        writeUnsignedShort(value & 0xFFFF);
    }

    public void writeUnsignedShort(int value) throws IOException {
        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            // OutputStream.write(int) keeps only the low 8 bits, so value and value >>> 8 give the
            // low and high bytes; 0x1234 little-endian goes out as 34 12.
            out.write(value);
            out.write(value >>> 8);
        } else {
            out.write(value >>> 8);
            out.write(value);
        }
    }

    public void writeInt(int value) throws IOException {
        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            writeUnsignedShort(value & 0xFFFF);
            // The unsigned shift keeps the sign bit from leaking into the high half; 0x12345678
            // little-endian goes out as 78 56 34 12.
            writeUnsignedShort(value >>> 16);
        } else {
            writeUnsignedShort(value >>> 16);
            writeUnsignedShort(value & 0xFFFF);
        }
    }

    public void writeLong(long value) throws IOException {
        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            // The int cast keeps the low 32 bits, and the shifted value supplies the high 32.
            writeInt((int) value);
            writeInt((int) (value >>> 32));
        } else {
            writeInt((int) (value >>> 32));
            writeInt((int) value);
        }
    }
}
