/*
 * Barcode result holding a format, raw text bytes with their encoding name, corner positions and
 * an extra data buffer. Java code never assigns these fields beyond their defaults, and the
 * constructor is private. getText decodes the raw bytes with the named encoding and falls back to
 * US-ASCII when that charset is unsupported. getProcessingTime reads an 8-byte little-endian value
 * from the data buffer.
 */
package com.motorola.camera.mcf;

import android.graphics.Point;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Barcode result; it defines fields for the supported information of a Barcode.
 */
public final class McfBarcode {
    private static final String CNAME = McfBarcode.class.getSimpleName();

    private final String mFormat = null;

    private final byte[] mRawText = null;

    private final String mEncoding = null;

    private final Point[] mPosition = null;

    private final int mDataLength;

    private final byte[] mData;

    /**
     * Suppress default constructor for noninstantiability.
     */
    private McfBarcode(){
        mDataLength = 0;
        mData = null;
    }

    public String getFormat(){
        return mFormat;
    }

    public String getText(){
        String stringObj = null;

        try {
            // An unsupported charset name raises UnsupportedEncodingException and leads to a
            // US-ASCII retry. If the retry also fails, the method returns null.
            stringObj = new String(mRawText, mEncoding);
        } catch (UnsupportedEncodingException e) {
            try {
                stringObj = new String(mRawText, "US-ASCII");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
        return stringObj;
    }

    public Point[] getPosition(){
        return mPosition;
    }

    public int getDataLength(){
        return mDataLength;
    }

    public byte[] getData(){
        return mData;
    }

    public long getProcessingTime(){
        // Stays -1 unless the data buffer holds exactly 8 bytes.
        long timestamp = -1;

        //An 8-byte data buffer holds the processing time, little-endian.
        if(mData != null && mData.length == 8){
            // Masking each byte with 0xFF stops sign extension before the shift, and byte 0 is the
            // least significant. For example, {0x10, 0x27, 0, 0, 0, 0, 0, 0} gives 0x2710 = 10000.
            timestamp = ((long)(0xFF & mData[7]) << 56) |
                    ((long)(0xFF & mData[6]) << 48) |
                    ((long)(0xFF & mData[5]) << 40) |
                    ((long)(0xFF & mData[4]) << 32) |
                    ((long)(0xFF & mData[3]) << 24) |
                    ((long)(0xFF & mData[2]) << 16) |
                    ((long)(0xFF & mData[1]) << 8)  |
                    ((long)(0xFF & mData[0]));
        }
        return timestamp;
    }

    public String toString(){
        // Prints the raw text as byte values rather than decoded text, and appends the processing
        // time, which is -1 when no 8-byte buffer is present.
        return CNAME+": [" +
                "format=" + mFormat +
                ",raw_text=" + Arrays.toString(mRawText) +
                ",position=" + Arrays.toString(mPosition) +
                ",dataLength=" + mDataLength +
                ",processingTime=" + getProcessingTime() + "ms]";
    }
}
