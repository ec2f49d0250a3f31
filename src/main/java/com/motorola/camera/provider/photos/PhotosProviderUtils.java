/*
 * Classifies captured image files and supplies small helpers for the photos provider. Burst checks
 * split a path with one of three regexes into directory, core IMG name, burst part and extension.
 * They then scan that directory through hasAssociateShotWithSuffix for sibling files that pass a
 * prefix, deny-suffix and accept-suffix filter. Other checks look only at the file name (layer,
 * portrait, 360 image or video) or at one sibling path (DNG). The remaining helpers parse IDs from
 * content URIs, build icon path expressions, check an argument and ask the PackageManager whether
 * a component resolves.
 */
package com.motorola.camera.provider.photos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.saving.XmpData;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotosProviderUtils {

    public static final String JPG_EXTN = ".jpg";

    public static final String DNG_EXTN = ".dng";

    public static final String MATCH_PATH_ICON_BASE = "icon/#";

    private static final String BADGE = "badge";

    private static final String INTERACT = "interact";

    private static final String DIALOG = "dialog";

    /**
     * Decodes the last path segment and parses it as a long, so a URI ending in /42 gives 42; a
     * non-numeric segment makes Long.parseLong throw NumberFormatException.
     */
    public static long getMediaStoreIdFromQueryTypeUri(Uri uri) {
        return Long.parseLong(Uri.decode(uri.getLastPathSegment()));
    }

    public static String getSpecialTypeIdFromQueryDataUri(Uri uri) {
        return Uri.decode(uri.getLastPathSegment());
    }

    public static String getBadgeIconPathMatchExpression() {
        // Yields "icon/#/badge"; the interact and dialog variants differ only in the final
        // segment.
        return MATCH_PATH_ICON_BASE + "/" + BADGE;
    }

    public static String getInteractIconPathMatchExpression() {
        return MATCH_PATH_ICON_BASE + "/" + INTERACT;
    }

    public static String getDialogIconPathMatchExpression() {
        return MATCH_PATH_ICON_BASE + "/" + DIALOG;
    }

    private static final String PATH_DELIMITER = "/";

    private static final String MOTION_PHOTO_PREFIX = "MV";

    /**
     * Matches an unprocessed burst frame: for "/sd/IMG_1_2_BURST3.jpg" group 1 is "/sd/", group 2
     * "IMG_1_2", group 3 "_BURST3" and group 4 ".jpg"; the burst digits must be followed directly
     * by the extension.
     */
    private static final Pattern sOriginalShotPattern = Pattern
            .compile("(.+\\" + PATH_DELIMITER + ")(?:" + MOTION_PHOTO_PREFIX + ")?(IMG_[0-9]+_[0-9]+)(_BURST\\d+)(\\" + JPG_EXTN + ")");

    /**
     * Group 1 is the directory with its trailing slash and is used as the directory to scan; an
     * optional MV prefix is matched but not captured. Group 3 runs from
     * _BURST up to and including the best-shot suffix.
     */
    private static final Pattern sBestShotPattern = Pattern
            .compile("(.+\\" + PATH_DELIMITER + ")(?:" + MOTION_PHOTO_PREFIX + ")?(IMG_[0-9]+_[0-9]+)(_BURST\\d+.*" + CapturedImageMediaData.SnapType.BEST_SHOT.mSuffix + ")(\\"
                    + JPG_EXTN + ")");

    /**
     * Same group layout as sBestShotPattern, but group 3 must end with the composition-shot
     * suffix.
     */
    private static final Pattern sCompositionShotPattern = Pattern
            .compile("(.+\\" + PATH_DELIMITER + ")(?:" + MOTION_PHOTO_PREFIX + ")?(IMG_[0-9]+_[0-9]+)(_BURST\\d+.*" + CapturedImageMediaData.SnapType.COMP_SHOT.mSuffix + ")(\\"
                    + JPG_EXTN + ")");

    /**
     * @return true if another shot of the same burst with the same extension exists next to this best shot.
     */
    public static boolean isBestShot(String filePath) {
        // find() rather than matches(), so the match need not span the whole string; the greedy
        // directory group takes everything up to the last slash before the core name.
        Matcher matcher = sBestShotPattern.matcher(filePath);
        if (matcher.find()) {
            String parentPath = matcher.group(1);
            String coreFile = matcher.group(2);
            String burstAndType = matcher.group(3);
            String extension = matcher.group(4);
            // Denying this file's own burst-and-suffix keeps it from counting as its own
            // associate; with no accept list, any same-core file ending in the extension counts.
            return hasAssociateShotWithSuffix(parentPath, coreFile, extension, null, new String[] {burstAndType});
        }
        return false;
    }

    /**
     * @return true if another shot of the same burst with the same extension exists next to this composition shot.
     */
    public static boolean isComposition(String filePath) {
        Matcher matcher = sCompositionShotPattern.matcher(filePath);
        if (matcher.find()) {
            String parentPath = matcher.group(1);
            String coreFile = matcher.group(2);
            String burstAndType = matcher.group(3);
            String extension = matcher.group(4);
            return hasAssociateShotWithSuffix(parentPath, coreFile, extension, null, new String[]{burstAndType});
        }
        return false;
    }

    /**
     * @return true if a best or composition shot belonging to this burst shot exists.
     */
    public static boolean isOriginal(String filePath) {
        Matcher matcher = sOriginalShotPattern.matcher(filePath);
        if (matcher.find()) {
            String parentPath = matcher.group(1);
            String coreFile = matcher.group(2);
            String burstAndType = matcher.group(3);
            String extension = matcher.group(4);
            // Only files ending in the best or composition suffix plus extension are accepted; the
            // deny entry excludes the original itself, e.g. a name ending "_BURST3.jpg".
            return hasAssociateShotWithSuffix(parentPath, coreFile, extension, new String[] {CapturedImageMediaData.SnapType.BEST_SHOT.mSuffix, CapturedImageMediaData.SnapType.COMP_SHOT.mSuffix}, new String[] {burstAndType});
        }
        return false;
    }
    /**
     * Returns false when the directory is missing. A name must start with the core name,
     * optionally MV-prefixed. Deny suffixes are checked before accept suffixes, so a name matching
     * both is rejected. With an accept list a name must end in one of its suffixes plus the
     * extension; otherwise the extension alone suffices.
     */
    private static boolean hasAssociateShotWithSuffix(String parentPath, String coreFile, String extension,
            String[] acceptSuffixType, String[] denySuffixType) {
        boolean result = false;
        File dir = new File(parentPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] associatedShots = dir.listFiles((dir1, name) -> {
                if (name.startsWith(coreFile) || name.startsWith(MOTION_PHOTO_PREFIX + coreFile)) {
                    if (denySuffixType != null) {
                        for (String denySuffix : denySuffixType) {
                            if (name.endsWith(denySuffix + extension)) {
                                return false;
                            }
                        }
                    }
                    if (acceptSuffixType != null) {
                        for (String acceptSuffix : acceptSuffixType) {
                            if (name.endsWith(acceptSuffix + extension)) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return name.endsWith(extension);
                    }
                }
                return false;
            });
            // listFiles returns null on an I/O error, which is treated the same as finding no
            // associates.
            result = (associatedShots != null && associatedShots.length > 0);
        }
        return result;
    }

    public static boolean hasRawShot(String filePath) {
        if (!filePath.endsWith(JPG_EXTN))
            return false;

        // Derives the sibling raw path by swapping the extension, e.g. "/sd/IMG_1.jpg" becomes
        // "/sd/IMG_1.dng"; only the file's existence is checked.
        String dngFile = filePath.replace(JPG_EXTN, DNG_EXTN);
        File rawFile = new File(dngFile);
        return rawFile.exists();
    }

    private static final String LAYER_SUFFIX = "_LAYER";
    public static boolean isLayerShot(String filePath) {
        if (!filePath.endsWith(JPG_EXTN))
            return false;

        // The name starts after the last slash, or at 0 when there is none, and ends before the
        // last ".jpg". For example, "/sd/IMG_1_LAYER.jpg" yields "IMG_1_LAYER" and returns true.
        int start = filePath.contains(PATH_DELIMITER) ? filePath.lastIndexOf(PATH_DELIMITER) + 1 : 0;
        String name = filePath.substring(start, filePath.lastIndexOf(JPG_EXTN));
        return name.endsWith(LAYER_SUFFIX);
    }

    private static final String PORTRAIT_SUFFIX = "_PORTRAIT";
    public static boolean isPortraitShot(String filePath) {
        if (!filePath.endsWith(JPG_EXTN))
            return false;

        // Same name extraction as isLayerShot, tested against the portrait suffix instead.
        int start = filePath.contains(PATH_DELIMITER) ? filePath.lastIndexOf(PATH_DELIMITER) + 1 : 0;
        String name = filePath.substring(start, filePath.lastIndexOf(JPG_EXTN));
        return name.endsWith(PORTRAIT_SUFFIX);
    }

    public static boolean hasDepthShot(XmpData data) {
        return (data.hasGDepthData());
    }

    private static final String VIDEO_360_FILE_EXTENSION = ".mp4";
    private static final String GOOGLE_PHOTO_SPHERE_FILE_EXTENSION = ".jpg";

    public static boolean isImage360(String filePath) {
        // lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole string;
        // "/sd/360_a.jpg" gives "360_a.jpg", which qualifies.
        String imgName = filePath.substring(filePath.lastIndexOf("/") + 1);
        return  (imgName.startsWith("360_") && imgName.endsWith(GOOGLE_PHOTO_SPHERE_FILE_EXTENSION));
    }

    public static boolean isVideo360(String filePath) {
        String videoName = filePath.substring(filePath.lastIndexOf("/") + 1);
        // Same rule as isImage360, with the .mp4 extension.
        return (videoName.startsWith("360_") && videoName.endsWith(VIDEO_360_FILE_EXTENSION));
    }

    /**
     * Throws an IllegalArgumentException with no message when the condition is false.
     */
    public static void checkArgument(boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds an explicit intent naming the component and asks the PackageManager for matching
     * activities; a non-empty result means the activity resolves on this device.
     */
    public static boolean hasHandlerActivity(Context context, final String packageName, final String className) {
        Intent dummyIntent = new Intent();
        dummyIntent.setClassName(packageName,className);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(dummyIntent, 0);
        return activityList.size() > 0;
    }

}
