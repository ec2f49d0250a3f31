package com.motorola.camera.utility;

import android.util.Size;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;

import java.util.Comparator;

public class SizeUtility {

    /**
     * Absolute tolerance used when comparing aspect ratios.
     */
    public static final float ASPECT_TOLERANCE = 0.06f;

    /**
     * @param size the Size to validate
     *
     * @return true if size is valid, ie. Size != null && size.height != 0 && size.width != 0
     */
    public static boolean isSizeValid(Size size) {
        return (size != null) && (size.getHeight() != 0) && (size.getWidth() != 0);
    }

    /**
     * @param inputSizes supported sizes for preview
     *
     * @return list of pruned preview sizes that match the HD widescreen aspect ratio
     */
    public static Size[] pruneNonWsSizes(Size[] inputSizes) {
        // Null input returns null, not an empty array.
        if (inputSizes == null) {
            return null;
        }
        int index = 0;
        // Sized for the case where every entry matches, then trimmed to the match count. Input
        // order is kept.
        Size temp[] = new Size[inputSizes.length];
        for (Size size : inputSizes) {
            if (PreviewSize.isAspectRatio(size.getWidth(), size.getHeight(),
                                          PreviewSize.AspectRatio.HD_WIDESCREEN)) {
                temp[index] = size;
                index++;
            }
        }
        // Shrink the array
        Size[] outputSizes = new Size[index];
        System.arraycopy(temp, 0, outputSizes, 0, index);

        return outputSizes;
    }

    public static int getArea(Size size) {
        // A null size counts as zero area.
        return (size != null) ? (size.getWidth() * size.getHeight()) : 0;
    }

    /**
     * This method is able to work with any aspect ratio, the returned aspect ratio
     * will always be >= 1.
     *
     * @param size the Size to test
     * @return the Aspect ratio (long side / short side) of provided window
     */
    public static float getAspectRatio(@NonNull Size size) {
        // Orientation is ignored: 1080x1920 and 1920x1080 both give 1.777.
        int w = Math.max(size.getWidth(), size.getHeight());
        int h = Math.min(size.getWidth(), size.getHeight());

        if (h == 0) {
            throw new IllegalArgumentException("dimension is zero");
        }

        return ((float) w / h);
    }

    /**
     * This method always use surface width over height
     * @param size the Size to test
     * @return the Aspect ratio (Width/Height) of the provided window
     */
    public static float getTrueAspectRatio(@NonNull Size size) {
        // Unlike getAspectRatio, orientation matters: 1080x1920 gives 0.5625.
        if (size.getWidth() == 0 || size.getHeight() == 0) {
            throw new IllegalArgumentException("dimension is zero");
        }

        return ((float) size.getWidth() / size.getHeight());
    }

    /**
     * @param ar1 aspect ratio to compare
     * @param ar2 aspect ratio to compare to
     *
     * @return true if two aspect ratios are equals with ASPECT_TOLERANCE tolerance
     */
    public static boolean isSameAspectRatio(float ar1, float ar2) {
        // Absolute difference, strictly below 0.06. Example: 16:9 (1.778) matches 1.8, while 4:3
        // (1.333) does not match 1.4 (difference 0.067).
        return Math.abs(ar1 - ar2) < ASPECT_TOLERANCE;
    }

    /**
     * CLI aspect ratio
     *
     * @param size the Size to test
     * @return true if the provided size has the CLI photo or CLI video true aspect ratio
     */
    public static boolean isCliAspectRatio(Size size) {
        return (PreviewSize.isTrueAspectRatio(size, PreviewSize.AspectRatio.CLI_PHOTO)
                || PreviewSize.isTrueAspectRatio(size, PreviewSize.AspectRatio.CLI_VIDEO));
    }

    public static class SizeComparator implements Comparator<Size> {

        /**
         * Method to compare a pair of Sizes based on the area of each Size
         *
         * @param lhs first Size, compared on left hand side of operation
         * @param rhs second Size, compared on right hand side of operation
         * @return integer value describing relative area (positive: lhs > rhs ; negative: lhs <rhs)
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // Orders by pixel count only. Sizes of equal area compare as equal whatever their
            // shape, for example 1600x1200 and 1920x1000.
            return lhs.getHeight() * lhs.getWidth() - rhs.getHeight() * rhs.getWidth();
        }
    }
}
