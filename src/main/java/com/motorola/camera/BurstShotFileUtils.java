/*
 * Static helpers that name burst captures: a random UUID string ties one burst's frames together,
 * and each frame gets a suffix built from its index.
 */
package com.motorola.camera;

import java.util.Locale;
import java.util.UUID;

public class BurstShotFileUtils {

    private static final String FORMAT_BURST_SUFFIX = "_BURST%03d";

    private static final String COVER_SUFFIX = "_COVER";

    private BurstShotFileUtils() {

    }

    public static String generateBurstGroupID() {
        return UUID.randomUUID().toString();
    }

    public static String generateBurstSuffix(int index, boolean isCover) {
        StringBuilder sb = new StringBuilder();
        // Index 7 gives _BURST007, or _BURST007_COVER with isCover; indexes above 999 print more
        // than three digits.
        sb.append(String.format(Locale.ENGLISH, FORMAT_BURST_SUFFIX, index));
        if (isCover) {
            sb.append(COVER_SUFFIX);
        }
        return sb.toString();
    }

}
