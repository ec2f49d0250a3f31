/*
 * Read-only holder for a binary result: a name, text, format, instance identifier and two byte
 * buffers. Java code never sets the fields past their null initializers, and the only constructor
 * is private. isAppXData and getAppXId recognise a JPEG APPx segment by the name "JPEG_APPX" and
 * take its numeric id from the text.
 */
package com.motorola.camera.mcf;

/**
 * Binary data whose fields are filled in by the native layer.
 *
 * All fields are immutable from the Java side.
 */
public final class McfAuxBinData {
    private static final String CNAME = McfAuxBinData.class.getSimpleName();

    public static final String FORMAT_JPEG = "JPEG_DATA";

    public static final String FORMAT_APP6 = "BIN_DATA";

    public static final String MTEXT_APPX_ID = "6";

    private static final String MNAME_APPX = "JPEG_APPX";

    /* Properties. */

    private final String mName = null;

    private final String mText = null;

    private final String mFormat = null;

    private final McfInstanceIdentifier mInstance = null;

    private final byte[] mPrimaryBuffer = null;

    private final byte[] mAuxilaryBuffer = null;

    /**
     * Suppress default constructor for noninstantiability.
     */
    private McfAuxBinData() {
    }

    public String getName(){
        return mName;
    }

    public String getFormat(){
        return mFormat;
    }

    public String getText(){
        return mText;
    }

    public McfInstanceIdentifier getInstance(){
        return mInstance;
    }

    public byte[] getPrimary(){
        return mPrimaryBuffer;
    }

    public byte[] getAuxiliary(){
        return mAuxilaryBuffer;
    }

    public int getPrimaryLength(){
        // Requires a non-null primary buffer.
        return mPrimaryBuffer.length;
    }

    public int getAuxiliaryLength(){
        // Requires a non-null auxiliary buffer.
        return mAuxilaryBuffer.length;
    }

    public boolean isAppXData(){
        // Requires a non-null name. The match is exact and case-sensitive.
        return mName.equals(MNAME_APPX);
    }

    public int getAppXId(){
        // Parses the text as a decimal integer, so text "6" (MTEXT_APPX_ID) gives 6. Text that is
        // not numeric throws NumberFormatException.
        return Integer.parseInt(mText);
    }

    public String toString(){
        // Calls both length getters, so both buffers must be set.
        return "McfAuxBinData{mName='" + mName + "', mText='" + mText + "', mFormat='" + mFormat + "', mInstance="
                + mInstance + ", mPrimary size =" + getPrimaryLength() + ", mAuxiliary size =" + getAuxiliaryLength()
                + "}";
    }
}
