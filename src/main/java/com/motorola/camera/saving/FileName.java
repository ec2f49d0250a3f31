package com.motorola.camera.saving;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.motorola.camera.ShotType;
import com.motorola.camera.Util;

import java.text.SimpleDateFormat;

/**
 * Builder for constructing the filename to save for pictures and videos.
 */
public class FileName {
    public static final String PREFIX_TEMPORARY = "TEMP_";
    public static final String PREFIX_VIDEO = "VID_";
    public static final String PREFIX_CINEMAGRAPH = "CMGPH_";
    public static final String PREFIX_IMAGE = "IMG_";
    public static final String PREFIX_360 = "360_";
    public static final String EXT_PORTRAIT = "_PORTRAIT";
    public static final String EXT_LAYER = "_LAYER";
    private static final String EXT_LL = "_LL";
    private static final String EXT_MOTION_PHOTOS = "_MP";
    public static final String EXT_IMAGE = ".jpg";
    public static final String EXT_GIF = ".gif";
    private static final String EXT_DEPTH = "_DEPTH";
    private static final String EXT_DEPTH_MAP = "_MAP";
    public static final String EXT_IMAGE_RAW = ".dng";
    public static final String EXT_HDR = "_HDR";
    public static final String EXT_VIDEO = ".mp4";
    private static final String EXT_DUP = "_DUP";
    private static final String EXT_DIS = "_DIS";
    private static final String EXT_ALTM = "_ALT";
    private static final String EXT_SR = "_SR";
    private static final String EXT_NV = "_NV";
    private static final String EXT_HYPERLAPSE = "_HL";
    private static final String EXT_UBI = "_UBI";

    /**
     * All of the possible attributes for an image/video taken with the app.
     */
    public static class Attributes {
        /**
         * Bit flags combined with OR. The bit numbers are not declared in order, but each flag
         * uses a distinct bit from 0 to 16.
         */
        public static final int ALTM = 1 << 0;
        public static final int DEPTH = 1 << 1; // With depth data (JPEG)
        public static final int DEPTH_MAP = 1 << 2; // With depth map image
        public static final int HDR = 1 << 5; // Has an image with another
                                              // exposure
        public static final int DIS = 1 << 3; // Has a zoomed out image
        public static final int MOTION_PHOTOS = 1 << 12; // Has motion photos data
        public static final int LOW_LIGHT = 1 << 7;
        public static final int THREE_SIXTY = 1 << 6;
        public static final int CINEMAGRAPH_MP4 = 1 << 11;
        public static final int SUPER_RESOLUTION = 1 << 10;
        public static final int TEMPORARY_FILE = 1 << 13; // Has temporary file prefix
        public static final int PORTRAIT = 1 << 9; // Portrait mode suffix
        public static final int LAYER = 1 << 8; // Layer mode suffix
        public static final int DUPLICATE = 1 << 4;
        public static final int HYPERLAPSE_VIDEO = 1 << 14;// hyper-lapse mode suffix.
        public static final int SUPER_NIGHT = 1 << 16;// super-night mode suffix
        public static final int UBIFOCUS = 1 << 15;// swipe to refocus
    }

    /**
     * Only the builder's starting capacity. Longer names are not cut off.
     */
    private static final int MAX_FILE_NAME_LENGTH = 128;
    private static final String FORMAT = "yyyyMMdd_HHmmssSSS";

    /**
     * Uses the default time zone and locale. The pattern always yields 18 characters.
     */
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(FORMAT);

    private ShotType mType;
    private long mDate;
    private String mPrefix;
    private String mSuffix;
    private int mAttributes;
    private String mExtension;
    private int mFileNumber;

    /**
     * Creates a new filename.
     * 
     * @param type The type of the resource.
     * @param date The date/time when the resource was taken.
     */
    public FileName(ShotType type, long date) {

        mType = type;
        mDate = date;
    }

    /**
     * Clones a filename.
     * 
     * @param filename The filename to clone.
     */
    public FileName(FileName filename) {

        // ShotType is switched on as an enum and the rest are strings or primitives, so changing
        // the clone later leaves the source unchanged.
        mType = filename.mType;
        mDate = filename.mDate;
        mPrefix = filename.mPrefix;
        mSuffix = filename.mSuffix;
        mExtension = filename.mExtension;
        mAttributes = filename.mAttributes;
        mFileNumber = filename.mFileNumber;
    }

    /**
     * Sets the suffix (e.g. "-abcd").
     * 
     * @param suffix The suffix.
     * @return Filename object for method chaining.
     */
    public FileName suffix(String suffix) {

        this.mSuffix = suffix;
        return this;
    }

    /**
     * Sets the extension (e.g. ".jpg").
     * 
     * @param extension The extension.
     * @return Filename object for method chaining.
     */
    public FileName extension(String extension) {

        this.mExtension = extension;
        return this;
    }

    /**
     * @return Returns the MIME type of the resulting filename.
     */
    public String getMimeType() {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String ext = createExtension();
        return map.getMimeTypeFromExtension(ext.startsWith(".") ? ext.substring(1) : ext);
    }

    /**
     * Numbers the files that continue one recording, e.g. VID_20240101_101010123_2.mp4.
     *
     * @param fileNumber The number of the file; 0 leaves the name unnumbered.
     * @return Filename object for method chaining.
     */
    public FileName setFileNumber(int fileNumber) {

        this.mFileNumber = fileNumber;
        return this;
    }

    /**
     * Sets the date of capture.
     * 
     * @param time Date of capture. Can be different from when the object is
     *            built if processing was required.
     * @return Filename object for method chaining.
     */
    public FileName setCaptureTime(long time) {

        this.mDate = time;
        return this;
    }

    /**
     * Sets the type of the capture.
     * 
     * @param type The type of the capture. Some types can be different from
     *            when the object is built if processing was required.
     * @return Filename object for method chaining.
     */
    public FileName setType(ShotType type) {

        this.mType = type;
        return this;
    }

    /**
     * Sets an element in the suffix (ex: depth)
     * 
     * @param attribute The attribute to set
     * @return itself, so that calls can be chained
     */
    public FileName setAttribute(int attribute) {

        // Flags only accumulate. Nothing in this class clears a bit once set.
        mAttributes |= attribute;
        return this;
    }

    /**
     * @return The name of the resource on disk including it's suffix, but not
     *         it's extension.
     */
    public String getNameNoExtension() {

        // The name is prefix, then date, then one suffix, e.g. IMG_ + 18 date characters + _HDR.
        StringBuilder name = new StringBuilder(MAX_FILE_NAME_LENGTH);
        String dateString = sSimpleDateFormat.format(mDate);

        name.append(createPrefix());

        if (!TextUtils.isEmpty(dateString)) {
            name.append(dateString);
        }

        // An explicit suffix replaces every suffix derived from attributes. Otherwise only the
        // first matching attribute below is used, so the order of the branches sets priority, e.g.
        // HYPERLAPSE_VIDEO beats HDR.
        if (!TextUtils.isEmpty(mSuffix)) {
            name.append(mSuffix);
        } else {
            if (hasAttribute(Attributes.HYPERLAPSE_VIDEO)) {
                name.append(EXT_HYPERLAPSE);
            } else if (hasAttribute(Attributes.HDR)) {
                name.append(EXT_HDR);
            } else if (hasAttribute(Attributes.MOTION_PHOTOS)) {
                name.append(EXT_MOTION_PHOTOS);
            } else if (hasAttribute(Attributes.DEPTH)) {
                // PORTRAIT and LAYER only count when DEPTH is also set. DEPTH with DEPTH_MAP gives
                // "_DEPTH_MAP".
                if (hasAttribute(Attributes.DEPTH_MAP)) {
                    name.append(EXT_DEPTH);
                    name.append(EXT_DEPTH_MAP);
                } else if (hasAttribute(Attributes.PORTRAIT)) {
                    name.append(EXT_PORTRAIT);
                } else if (hasAttribute(Attributes.LAYER)) {
                    name.append(EXT_LAYER);
                } else {
                    name.append(EXT_DEPTH);
                }
            } else if (Util.TEST_BUILD && hasAttribute(Attributes.LOW_LIGHT)) {
                name.append(EXT_LL);
            } else if (Util.TEST_BUILD && hasAttribute(Attributes.SUPER_NIGHT)) {
                name.append(EXT_NV);
            } else if (hasAttribute(Attributes.DUPLICATE)) {
                name.append(EXT_DUP);
            } else if (Util.TEST_BUILD && hasAttribute(Attributes.DIS)) {
                name.append(EXT_DIS);
            } else if (Util.TEST_BUILD && hasAttribute(Attributes.ALTM)) {
                name.append(EXT_ALTM);
            } else if (Util.TEST_BUILD && hasAttribute(Attributes.SUPER_RESOLUTION)) {
                name.append(EXT_SR);
            } else if (Util.TEST_BUILD && hasAttribute(Attributes.UBIFOCUS)) {
                name.append(EXT_UBI);
            }
        }

        if (mFileNumber > 0) {
            name.append('_').append(mFileNumber);
        }

        return name.toString();
    }

    /**
     * @return The full name of the saved resource.
     */
    public String getName() {

        return getNameNoExtension() + createExtension();
    }

    private boolean hasAttribute(int attribute) {

        // True only when every bit of the mask is set.
        return (mAttributes & attribute) == attribute;
    }

    /**
     * Prefix priority: explicit prefix, TEMP_, 360_, cinemagraph, then video or image. mType must
     * be non-null here.
     */
    private String createPrefix() {

        if (!TextUtils.isEmpty(mPrefix)) {
            return mPrefix;
        } else if (hasAttribute(Attributes.TEMPORARY_FILE)) {
            return PREFIX_TEMPORARY;
        } else if (hasAttribute(Attributes.THREE_SIXTY)) {
            return PREFIX_360;
        } else if (mType.isCinemagraph()) {
            return PREFIX_CINEMAGRAPH;
        } else {
            return mType.isVideo() ? PREFIX_VIDEO : PREFIX_IMAGE;
        }
    }

    /**
     * An explicit extension wins. A null mType throws NullPointerException in the switch.
     */
    public String createExtension() {

        if (!TextUtils.isEmpty(mExtension)) {
            return mExtension;
        } else {
            switch (mType) {
                case SINGLE_RAW:
                    return EXT_IMAGE_RAW;
                case VIDEO_SLOW_MOTION:
                case VIDEO:
                case VIDEO_ULTRA_HD:
                    return EXT_VIDEO;
                case CINEMAGRAPH:

                    // A cinemagraph becomes .mp4 only with CINEMAGRAPH_MP4. Otherwise it is .gif.
                    if (hasAttribute(Attributes.CINEMAGRAPH_MP4)) {
                        return EXT_VIDEO;
                    }

                    return EXT_GIF;
                default:
                    return EXT_IMAGE;
            }
        }
    }

    @Override
    public String toString() {
        // Calls getName(), so it also needs a non-null mType.
        return "FileName{" + "mType=" + mType + ", mDate=" + mDate + ", mPrefix=" + mPrefix
                + ", mSuffix=" + mSuffix + ", mAttributes=" + mAttributes
                + ", mExtension=" + mExtension + ", fileName='" + getName() + '}';
    }
}
