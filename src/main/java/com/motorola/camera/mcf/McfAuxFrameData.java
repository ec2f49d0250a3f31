/*
 * Holds one frame: its name, text, format, primary and auxiliary buffers with their width, height
 * and stride, and a "good" region of interest. The private constructor sets every field to null or
 * zero. The package constructor builds a frame from a JSON object and buffers that
 * McfAuxiliaryData.parseFromJson has already read. getLuma and getChroma return the same arrays as
 * getPrimary and getAuxiliary. Arrays are handed out as stored, so a caller that writes into one
 * changes the frame's data.
 */
package com.motorola.camera.mcf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auxiliary frame data whose fields are filled in by the native layer.
 *
 * All frame fields are immutable from the Java side.
 */
public final class McfAuxFrameData {
    private static final String CNAME = McfAuxFrameData.class.getSimpleName();

    public static final String FORMAT_JPEG = "JPEG";

    public static final String FORMAT_NV21 = "NV21";

    public static final String MNAME_DEPTH_MAP = "DepthMap";

    public static final String MNAME_POST_VIEW_FRAME = "PostViewFrame";

    /* Properties. */

    private final String mName;

    private final String mText;

    private final String mFormat;

    private final McfInstanceIdentifier mInstance;

    private final int mWidth;

    private final int mHeight;

    private final int mStride;

    private final int mAuxWidth;

    private final int mAuxHeight;

    private final int mAuxStride;

    private final byte[] mPrimaryBuffer;

    private final byte[] mAuxilaryBuffer;

    private final int mGoodRoiX;

    private final int mGoodRoiY;

    private final int mGoodRoiWidth;

    private final int mGoodRoiHeight;

    /**
     * Suppress default constructor for noninstantiability.
     */
    private McfAuxFrameData() {
        // Each final field must be assigned exactly once here, so all of them get null or zero.
        mName = null;
        mText = null;
        mFormat = null;
        mInstance = null;
        mWidth = 0;
        mHeight = 0;
        mStride = 0;
        mAuxWidth = 0;
        mAuxHeight = 0;
        mAuxStride = 0;
        mPrimaryBuffer = null;
        mAuxilaryBuffer = null;
        mGoodRoiX = 0;
        mGoodRoiY = 0;
        mGoodRoiWidth = 0;
        mGoodRoiHeight = 0;
    }

    /**
     * A frame read back from a background capture's auxiliary data (McfAuxiliaryData.parseFromJson):
     * sizes and good ROI from the JSON, buffers given. "goodRoi" is [x, y, width, height].
     */
    McfAuxFrameData(JSONObject json, byte[] primary, byte[] auxiliary) throws JSONException {
        // Passing a null fallback leaves the name, text or format null when that key is absent.
        mName = json.optString("name", null);
        mText = json.optString("text", null);
        mFormat = json.optString("format", null);
        // JSON never carries an instance, so frames parsed this way always report null.
        mInstance = null;
        // Width, height and stride are required: getInt throws JSONException when a key is missing
        // or not numeric, and no frame is built.
        mWidth = json.getInt("width");
        mHeight = json.getInt("height");
        mStride = json.getInt("stride");
        // The auxiliary sizes are optional and default to 0 when absent.
        mAuxWidth = json.optInt("auxWidth");
        mAuxHeight = json.optInt("auxHeight");
        mAuxStride = json.optInt("auxStride");
        mPrimaryBuffer = primary;
        mAuxilaryBuffer = auxiliary;
        // The region is the array [x, y, width, height], so [10, 20, 300, 400] gives x=10, y=20,
        // width=300, height=400. Without the array all four are 0. An array with fewer than four
        // entries throws JSONException.
        JSONArray roi = json.optJSONArray("goodRoi");
        mGoodRoiX = roi != null ? roi.getInt(0) : 0;
        mGoodRoiY = roi != null ? roi.getInt(1) : 0;
        mGoodRoiWidth = roi != null ? roi.getInt(2) : 0;
        mGoodRoiHeight = roi != null ? roi.getInt(3) : 0;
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

    public byte[] getLuma(){
        // Luma is the primary buffer itself, not a copy.
        return mPrimaryBuffer;
    }

    public byte[] getChroma(){
        // Chroma is the auxiliary buffer itself.
        return mAuxilaryBuffer;
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    public int getStride(){
        return mStride;
    }

    public int getAuxWidth(){
        return mAuxWidth;
    }

    public int getAuxHeight(){
        return mAuxHeight;
    }

    public int getAuxStride(){
        return mAuxStride;
    }

    public int getLumaLength(){
        // Returns the same value as getPrimaryLength and has the same non-null requirement.
        return mPrimaryBuffer.length;
    }

    public int getChromaLength(){
        return mAuxilaryBuffer.length;
    }

    public int getGoodRoiX() {
        return mGoodRoiX;
    }

    public int getGoodRoiY() {
        return mGoodRoiY;
    }

    public int getGoodRoiWidth() {
        return mGoodRoiWidth;
    }

    public int getGoodRoiHeight() {
        return mGoodRoiHeight;
    }

    public String toString(){
        // Leaves out the buffers, so it also works when they are null.
        return "McfAuxFrameData{mName='" + mName + "', mText='" + mText + "', mFormat='" + mFormat + "', mInstance="
                + mInstance + ", mWidth=" + mWidth + ", mHeight=" + mHeight + ", mStride=" + mStride + ", mAuxWidth="
                + mAuxWidth + ", mAuxHeight=" + mAuxHeight + ", mAuxStride=" + mAuxStride + ", mGoodRoiX="
                + mGoodRoiX + ", mGoodRoiY=" + mGoodRoiY + ", mGoodRoiWidth=" + mGoodRoiWidth
                + ", mGoodRoiHeight="+mGoodRoiHeight+"}";
    }
}
