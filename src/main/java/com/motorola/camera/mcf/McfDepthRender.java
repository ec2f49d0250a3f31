/*
 * Holds immutable depth-render settings: name, text, format, effect, intensity, a focal point and
 * a reference width and height. Every field is final, so the values are fixed when an object is
 * built and are only read back through the getters and toString.
 */
package com.motorola.camera.mcf;

import org.json.JSONException;
import org.json.JSONObject;

public final class McfDepthRender {
    private static final String CNAME = "McfDepthRender";
    public static final String FORMAT_NV21 = "NV21";

    private final String mName;
    private final String mText;
    private final String mFormat;
    private final McfInstanceIdentifier mInstance;
    private final String mEffect;
    private final float mIntensity;
    private final int mFocalPointX;
    private final int mFocalPointY;
    private final int mRefWidth;
    private final int mRefHeight;

    /**
     * Sets every final field to null or zero, as Java requires each final field to be assigned in
     * every constructor.
     */
    private McfDepthRender() {
        mName = null;
        mText = null;
        mFormat = null;
        mInstance = null;
        mEffect = null;
        mIntensity = 0.0f;
        mFocalPointX = 0;
        mFocalPointY = 0;
        mRefWidth = 0;
        mRefHeight = 0;
    }

    /**
     * A depth render read back from a background capture's auxiliary data
     * (McfAuxiliaryData.parseFromJson).
     */
    McfDepthRender(JSONObject json) throws JSONException {
        // String fields use optString with a null fallback, so a missing key gives null instead of
        // failing.
        mName = json.optString("name", null);
        mText = json.optString("text", null);
        mFormat = json.optString("format", null);
        // This value is not read from the JSON, so getInstance returns null for objects built by
        // either constructor.
        mInstance = null;
        mEffect = json.optString("effect", null);
        // The numeric fields are required: getDouble and getInt throw JSONException when a key is
        // absent or cannot be coerced to a number, and the exception goes to the caller, so no
        // partly built object escapes. Intensity is read as a double and narrowed to float.
        mIntensity = (float) json.getDouble("intensity");
        mFocalPointX = json.getInt("focalPointX");
        mFocalPointY = json.getInt("focalPointY");
        mRefWidth = json.getInt("refWidth");
        mRefHeight = json.getInt("refHeight");
    }

    public String getName() {
        return mName;
    }

    public String getFormat() {
        return mFormat;
    }

    public String getText() {
        return mText;
    }

    public McfInstanceIdentifier getInstance() {
        return mInstance;
    }

    public String getEffect() {
        return mEffect;
    }

    public float getIntensity() {
        return mIntensity;
    }

    public int getFocalPointX() {
        return mFocalPointX;
    }

    public int getFocalPointY() {
        return mFocalPointY;
    }

    public int getRefWidth() {
        return mRefWidth;
    }

    public int getRefHeight() {
        return mRefHeight;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a missing name prints as mName='null'.
        return "McfDepthRender{" + "mName='"
            + mName + '\'' + ", mText='"
            + mText + '\''  + ", mFormat='"
            + mFormat + '\'' + ", mInstance="
            + mInstance + ", mEffect='"
            + mEffect + '\''  + ", mIntensity="
            + mIntensity + ", mFocalPointX="
            + mFocalPointX  + ", mFocalPointY="
            + mFocalPointY  + ", mRefWidth="
            + mRefWidth + ", mRefHeight="
            + mRefHeight + '}';
    }
}
