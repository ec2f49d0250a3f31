/*
 * Holds a mutable width and height for camera sizes and relates them to a fixed set of reference
 * aspect ratios. A size can come from numbers, a "WxH" string, or the camera APIs' size and point
 * types, and a null source gives 0x0. getAspectRatio ignores orientation by dividing the longer
 * side by the shorter, while the true ratio is width over height, so 1080x1920 and 1920x1080 share
 * the first but not the second. Ratio matches go through SizeUtility.isSameAspectRatio, and
 * getSupportedAspectRatio uses them to map any size onto an AspectRatio entry.
 */
package com.motorola.camera;

import android.graphics.Point;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.utility.SizeUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreviewSize {
    /**
     * The two CLI entries are portrait: their true ratios are below one, while their
     * orientation-free ratios equal those of STANDARD and HD_WIDESCREEN.
     */
    public enum AspectRatio {
        STANDARD(new PreviewSize(4,3)),
        HD_WIDESCREEN(new PreviewSize(16,9)),
        SQUARE(new PreviewSize(1,1)),
        EQUIRECTANGULAR(new PreviewSize(18,9)),
        RECTANGLE(new PreviewSize(19,9)),
        /**
         * Written as 195x90 so a ratio of 19.5 to 9 (about 2.167) fits integer sides; 180x77 below
         * likewise gives about 2.338.
         */
        RECTANGLE19P5V9(new PreviewSize(195,90)),
        RECTANGLE21V9(new PreviewSize(21,9)),
        RECTANGLE18V7P7(new PreviewSize(180,77)),

        CLI_PHOTO(new PreviewSize(3, 4)),
        CLI_VIDEO(new PreviewSize(9, 16));

        private PreviewSize size;

        AspectRatio(PreviewSize size) {
            this.size = size;
        }

        public PreviewSize getPreviewSize() {
            return size;
        }

        public float getAspectRatio() {
            return size.getAspectRatio();
        }

        public float getTrueAspectRatio() {
            return size.getTrueAspectRatio();
        }
    }

    /**
     * Orders by ascending area. Sizes of equal area compare as equal even when their shapes
     * differ, e.g. 1600x900 and 1200x1200 (both 1,440,000).
     */
    public static final Comparator<PreviewSize> SIZE_COMPARATOR = new Comparator<PreviewSize>() {
        @Override
        public int compare(PreviewSize lhs, PreviewSize rhs) {
            float a1 = lhs.getArea();
            float a2 = rhs.getArea();
            return a1 == a2 ? 0 : (a1 < a2 ? -1 : 1);
        }
    };

    /**
     * Public and mutable; equals and hashCode read them, so changing a size held in a hash-based
     * collection breaks lookups of it.
     */
    public int width;
    public int height;

    private static final String TAG = PreviewSize.class.getSimpleName();
    private static final String SEPARATOR = "x";

    public PreviewSize() {
        width = 0;
        height = 0;
    }

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Parses "1920x1080" into 1920 by 1080, with the separator used as a String.split regular
     * expression. A null string, a non-number, or anything other than exactly two parts all end as
     * IllegalArgumentException; "1920x" gives one part, since trailing empty strings are dropped.
     */
    public PreviewSize(String dimensions, String separator) {
        try {
            String[] dim = dimensions.split(separator);
            if (dim.length != 2) {
                throw new IllegalArgumentException();
            }
            this.width = Integer.parseInt(dim[0]);
            this.height = Integer.parseInt(dim[1]);
        }catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public PreviewSize(String dimensions) {
        this(dimensions, SEPARATOR);
    }

    /**
     * A null size gives 0x0, which isValid rejects; the stack is logged only in debug builds.
     */
    public PreviewSize(android.hardware.Camera.Size size) {
        if (size != null) {
            this.width = size.width;
            this.height = size.height;
        } else {
            this.width = 0;
            this.height = 0;
            if (Util.DEBUG) {
                Log.e(TAG, "PreviewSize was constructed with a NULL Camera.Size", new Throwable());
            }
        }
    }

    public PreviewSize(Point point) {
        if (point != null) {
            this.width = point.x;
            this.height = point.y;
        } else {
            this.width = 0;
            this.height = 0;
            if (Util.DEBUG) {
                Log.d(TAG, "PreviewSize was constructed with a NULL Point");
            }
        }
    }

    public PreviewSize(Size size) {
        if (size != null) {
            this.width = size.getWidth();
            this.height = size.getHeight();
        } else {
            this.width = 0;
            this.height = 0;
            if (Util.DEBUG) {
                Log.d(TAG, "PreviewSize was constructed with a NULL Size");
            }
        }
    }

    public void set(PreviewSize previewSize) {
        this.width = previewSize.width;
        this.height = previewSize.height;
    }

    /**
     * Unlike the Size constructor, this has no null fallback.
     */
    public void set(Size size) {
        this.width = size.getWidth();
        this.height = size.getHeight();
    }

    /**
     * Orientation-free, so 640x480 and 480x640 both give about 1.333; a zero side throws instead
     * of dividing by zero.
     */
    public float getAspectRatio() {
        if (getMin() == 0) {
            throw new IllegalArgumentException("dimension is zero");
        }
        return getMax()/(float)getMin();
    }

    /**
     * Width over height, so 480x640 gives 0.75; only a zero height throws, while a zero width
     * gives 0.
     */
    public float getTrueAspectRatio() {
        if (this.height == 0) {
            throw new IllegalArgumentException("dimension is zero");
        }
        return this.width / (float) this.height;
    }

    public static AspectRatio getSupportedAspectRatio(Size size) {
        return getSupportedAspectRatio(new PreviewSize(size));
    }

    /**
     * Walks AspectRatio in declaration order and returns the first entry whose true ratio matches.
     * Otherwise it keeps the entry with the smallest absolute difference, and the earlier entry
     * wins a tie. For example, 1920x1080 gives exactly 16/9, as HD_WIDESCREEN does, while
     * 2400x1000 (2.4), if nothing matches, ends on RECTANGLE18V7P7 (about 2.338) rather than
     * RECTANGLE21V9 (about 2.333). A zero height throws from getTrueAspectRatio.
     */
    public static AspectRatio getSupportedAspectRatio(PreviewSize size) {
        AspectRatio bestMatch = null;
        float minRatio = Float.MAX_VALUE;
        for (AspectRatio ratio : AspectRatio.values()) {
            if (isTrueAspectRatio(size, ratio)) {
                bestMatch = ratio;
                break;
            }

            float diff = Math.abs(size.getTrueAspectRatio() - ratio.getTrueAspectRatio());
            if (diff < minRatio) {
                minRatio = diff;
                bestMatch = ratio;
            }
        }
        if (bestMatch == null) {
            bestMatch = AspectRatio.STANDARD;
        }
        return bestMatch;
    }

    public int getMax() {
        return Math.max(this.width, this.height);
    }

    public int getMin() {
        return Math.min(this.width, this.height);
    }

    /**
     * Multiplied in float so that large sides don't overflow int.
     */
    public float getArea() {
        return (this.width*(float)this.height);
    }

    public boolean isSameAspectRatio(PreviewSize s){
        return SizeUtility.isSameAspectRatio(this.getAspectRatio(), s.getAspectRatio());
    }

    public static boolean isAspectRatio(PreviewSize size, AspectRatio ratio) {
        if (size == null || size.getArea() == 0) {
            return false;
        }
        return isAspectRatio(size.width, size.height, ratio);
    }

    /**
     * Divides the longer side by the shorter before comparing. It has no zero check of its own;
     * the PreviewSize overload filters out zero area first.
     */
    public static boolean isAspectRatio(int width, int height, AspectRatio ratio) {
        return SizeUtility.isSameAspectRatio(ratio.getAspectRatio(),
                height > width ? height/(float)width : width/(float)height);
    }

    public static boolean isTrueAspectRatio(PreviewSize size, AspectRatio ratio) {
        if (size == null || size.getArea() == 0) {
            return false;
        }
        return isTrueAspectRatio(size.width, size.height, ratio);
    }

    /**
     * Sizes that SizeUtility.isSizeValid rejects return false before any division.
     */
    public static boolean isTrueAspectRatio(Size size, AspectRatio ratio) {
        if (!SizeUtility.isSizeValid(size)) {
            return false;
        }
        return isTrueAspectRatio(size.getWidth(), size.getHeight(), ratio);
    }

    public static boolean isTrueAspectRatio(int width, int height, AspectRatio ratio) {
        return SizeUtility.isSameAspectRatio(ratio.getTrueAspectRatio(), width/(float)height);
    }

    public boolean isSameTrueAspectRatio(PreviewSize s){
        return SizeUtility.isSameAspectRatio(this.getTrueAspectRatio(), s.getTrueAspectRatio());
    }

    /**
     * Takes a raw list of either camera Size type and drops elements of any other type, so the
     * result can be shorter than the input. A null list gives an immutable empty list.
     */
    public static List<PreviewSize> transformFrom(List list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<PreviewSize> listOfPreviewSizes = new ArrayList<>(list.size());
        for (Object object : list) {
            if (object instanceof Size) {
                listOfPreviewSizes.add(new PreviewSize((Size)object));
            }else if (object instanceof android.hardware.Camera.Size) {
                listOfPreviewSizes.add(new PreviewSize((android.hardware.Camera.Size)object));
            }
        }
        return listOfPreviewSizes;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (!(object instanceof PreviewSize)) {
            return false;
        }
        PreviewSize in = (PreviewSize) object;
        return this.width == in.width && this.height == in.height;
    }

    /**
     * Combines both sides in order, consistent with equals; 1920x1080 gives (33*42+1920)*42+1080 =
     * 139932.
     */
    @Override
    public int hashCode() {
        int prime = 42;
        int result = 33;
        result = prime * result + this.width;
        result = prime * result + this.height;
        return result;
    }

    /**
     * A size with any zero side prints as an empty string rather than "0x0".
     */
    @Override
    public String toString() {
        if (this.width == 0 || this.height == 0) {
            return "";
        }
        return this.width + SEPARATOR + this.height;
    }

    /**
     * True only for a non-null size whose area is positive.
     */
    public static boolean isValid(PreviewSize size) {
        return size != null && size.getArea() > 0;
    }
}
