/*
 * Picks a CamcorderProfile for a requested video format by scanning a range of quality constants
 * for one camera. It keeps the supported profile whose frame area is the smallest at or above the
 * request, and falls back to the nearest area in either direction when none is large enough.
 * getMatchingProfile parses the camera id, falling back to the back camera, and tries the
 * high-speed qualities first for capture rates of 120 fps or more. Reflection reads a hidden
 * list-end constant and calls a hidden native getter for vendor qualities. Small helpers classify
 * profiles as high speed or UHD and map the output format to a file extension or MIME type.
 */
package com.motorola.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.SparseArray;

import com.motorola.camera.settings.SettingsManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProfileSelector {
    public static final String EXT_3GPP = "3gp";
    public static final String EXT_MP4 = "mp4";
    /**
     * A capture rate upper bound at or above this sends getMatchingProfile to the high-speed
     * qualities first, and isHighSpeedCapture treats any profile with this frame rate as high
     * speed.
     */
    public static final int FPS_SLOW_MOTION_MIN = 120;
    public static final String MIME_TYPE_3GPP = "video/3gpp";
    public static final String MIME_TYPE_MP4 = "video/mp4";
    public static final int PROFILE_HIGH_SPEED = 2;
    public static final int PROFILE_NORMAL = 1;
    /**
     * Mode for getProfile that ranks profiles by absolute area difference, smaller or larger.
     */
    private static final int CLOSEST = 1;
    private static final String GET_NATIVE_PROFILE = "native_get_camcorder_profile";
    /**
     * Mode for getProfile that counts only profiles whose area is at least the requested area.
     */
    private static final int GREATER_THAN_OR_EQUAL = 2;
    private static final SparseArray<Range<Integer>> PROFILE_MAP = new SparseArray<>();
    /**
     * Compared against frame width, so a 3840x2160 profile qualifies because 3840 >= 2160.
     */
    private static final int MIN_WIDTH_UHD = 2160;
    private static final int QUALITY_NORMAL_LIST_END = 20;
    private static final String QUALITY_LIST_END = "QUALITY_LIST_END";
    /**
     * Both ends are inclusive: getProfile and selectProfile iterate lower through upper, and
     * Range.contains includes both bounds.
     */
    private static final Range<Integer> QUALITIES_NORMAL = new Range<>(0, QUALITY_NORMAL_LIST_END);
    private static final Range<Integer> QUALITIES_HIGH_SPEED = new Range<>(CamcorderProfile.QUALITY_HIGH_SPEED_LOW,
            CamcorderProfile.QUALITY_HIGH_SPEED_2160P);
    private static final int[] QUALITIES_UHD = new int[]{
            CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_HIGH_SPEED_2160P
    };
    private static final String TAG = ProfileSelector.class.getSimpleName();

    static {
        // Maps each public profile type to the quality range it searches.
        PROFILE_MAP.put(PROFILE_NORMAL, QUALITIES_NORMAL);
        PROFILE_MAP.put(PROFILE_HIGH_SPEED, QUALITIES_HIGH_SPEED);
    }

    public static CamcorderProfile getMatchingProfile(VideoFormat fps, String videoCameraId) {
        CamcorderProfile profile = null;
        // A non-numeric or null id parses to -1, so the back camera id is tried instead; if that
        // also fails to parse, cameraId stays -1.
        int cameraId = getValidCameraId(videoCameraId);
        if (cameraId < 0) {
            cameraId = getValidCameraId(SettingsManager.getBackCamera());
        }
        // For example, a format with a capture rate of [240, 240] searches the high-speed
        // qualities first; if none fits, the normal range below is searched.
        if (fps.mVideoCaptureRate.getUpper() >= FPS_SLOW_MOTION_MIN) {
            profile = getProfile(fps, cameraId, QUALITIES_HIGH_SPEED, GREATER_THAN_OR_EQUAL);
        }
        if (profile == null) {
            profile = getProfile(fps, cameraId, QUALITIES_NORMAL, GREATER_THAN_OR_EQUAL);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "for: " + fps +
                    ", selected: " + convertProfileToString(profile));
        }
        return profile;
    }

    /**
     * Returns the size of the camera's QUALITY_HIGH profile, or QUALITY_HIGH_SPEED_HIGH when the
     * type is PROFILE_HIGH_SPEED. It returns an empty PreviewSize when the id is not numeric or
     * the camera lacks that profile.
     */
    public static PreviewSize getMaxSizeForType(String videoCameraId, @PROFILE_TYPE int type) {
        int cameraId = getValidCameraId(videoCameraId);
        int profileType = CamcorderProfile.QUALITY_HIGH;
        if (PROFILE_HIGH_SPEED == type) {
            profileType = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
        }
        if (cameraId >= 0 && CamcorderProfile.hasProfile(cameraId, profileType)) {
            CamcorderProfile profile = CamcorderProfile.get(cameraId, profileType);
            // edge case for 1080p video size
            if (profile.videoFrameHeight == 1080) {
                // A 1920x1080 profile is therefore reported as 1920x1088.
                profile.videoFrameHeight = 1088;
            }
            return new PreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        }
        return new PreviewSize();  // no supported profile, return empty size
    }

    public static boolean isHighSpeedCapture(CamcorderProfile profile) {
        // True for any quality inside the high-speed constant range, and also for a normal-quality
        // profile whose frame rate reaches 120.
        return hasQuality(profile, QUALITIES_HIGH_SPEED) || profile.videoFrameRate >= FPS_SLOW_MOTION_MIN;
    }

    public static boolean isHighSpeedCapture(int cameraProfile) {
        return QUALITIES_HIGH_SPEED.contains(cameraProfile);
    }

    public static boolean isUltraHighDefCapture(CamcorderProfile profile) {
        // True for the two 2160P quality constants or for any profile at least 2160 pixels wide.
        return hasQuality(profile, QUALITIES_UHD) || profile.videoFrameWidth >= MIN_WIDTH_UHD;
    }

    public static String getVideoFileExtension(CamcorderProfile profile) {
        // Every format other than MPEG_4 is treated as 3GPP.
        return profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4 ? EXT_MP4 : EXT_3GPP;
    }

    /**
     * Returns -1 for non-numeric input and for null, because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    private static int getValidCameraId(String id) {
        int validId = -1;
        try {
            validId = Integer.parseInt(id);
        } catch (NumberFormatException e) { }
        return validId;
    }

    private static boolean hasQuality(CamcorderProfile profile, Range<Integer> qualities) {
        return qualities.contains(profile.quality);
    }

    private static boolean hasQuality(CamcorderProfile profile, int[] qualities) {
        for (int i = 0; i < qualities.length; ++i) {
            if (profile.quality == qualities[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: a request of 2560x1440 (3686400) against 1920x1080 and 3840x2160 gives the smaller
     * one Float.MAX_VALUE and picks 3840x2160, a difference of 4607800. If nothing is at least as
     * large, the CLOSEST pass picks 1920x1080, a difference of 1612800. The result is null only
     * when the range holds no retrievable profile for this camera.
     */
    private static CamcorderProfile getProfile(VideoFormat fps, int cameraId, Range<Integer> qualities,
                                               @COMPARISON_TYPE int type) {
        CamcorderProfile profile = null;
        float bestResolution = Float.MAX_VALUE;
        float currentResolution = fps.getArea();
        // Read by reflection; -1 means the hidden field is absent, in which case QUALITY_2160P
        // serves as the last standard quality.
        int aosp_quality_end = getQualityValue(QUALITY_LIST_END);
        if (aosp_quality_end == -1 ) {
            aosp_quality_end = CamcorderProfile.QUALITY_2160P;
        }
        for (int quality = qualities.getLower();
             quality <= qualities.getUpper();
             quality++) {
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                CamcorderProfile tempProfile;
                // vendor qualities beyond the AOSP list are fetched through the hidden native call
                if (quality > aosp_quality_end && quality < CamcorderProfile.QUALITY_TIME_LAPSE_LOW) {
                    // Returns null if the reflective call fails; the null check below then skips
                    // this quality.
                    tempProfile = getNativeProfile(cameraId, quality);
                } else {
                    tempProfile = CamcorderProfile.get(cameraId, quality);
                }
                if (tempProfile != null) {
                    float tempResolution = tempProfile.videoFrameHeight * tempProfile.videoFrameWidth;
                    float resolutionDifference;
                    if (type == GREATER_THAN_OR_EQUAL) {
                        resolutionDifference = (currentResolution <= tempResolution) ? (tempResolution -
                                currentResolution) : Float.MAX_VALUE;
                    } else {
                        resolutionDifference = Math.abs(currentResolution - tempResolution);
                    }
                    // An exact area match ends the scan at once.
                    if (resolutionDifference == 0) {
                        profile = tempProfile;
                        break;
                    }
                    // The strict comparison keeps the earliest quality among equal differences. In
                    // GREATER_THAN_OR_EQUAL mode, smaller profiles score Float.MAX_VALUE and so
                    // never replace the initial best.
                    if (resolutionDifference < bestResolution) {
                        profile = tempProfile;
                        bestResolution = resolutionDifference;
                    }
                }
            }
        }
        // Recurses at most once, because the CLOSEST pass never reaches this branch.
        if (profile == null && type == GREATER_THAN_OR_EQUAL) {
            if (Util.DEBUG) {
                Log.e(TAG, "valid media profile not found, trying closest");
            }
            profile = getProfile(fps, cameraId, qualities, CLOSEST);
        }
        return profile;
    }

    /**
     * Looks up the hidden static method by name with two int parameters, forces access, and
     * invokes it with the camera id and quality. Each of the three caught reflection exceptions is
     * logged, and null is returned.
     */
    private static CamcorderProfile getNativeProfile(int cameraId, int quality) {
        if (Util.DEBUG) {
            Log.d(TAG, "getNativeProfile with quality " + quality);
        }
        Object result = null;
        try {
            Method getNativeProfile = CamcorderProfile.class.getDeclaredMethod(GET_NATIVE_PROFILE,
                    int.class, int.class);
            getNativeProfile.setAccessible(true);
            result = getNativeProfile.invoke(CamcorderProfile.class, cameraId, quality);

        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException " + e.toString());
        }
        if (Util.DEBUG) {
            Log.d(TAG, "get native profile = " + (CamcorderProfile) result);
        }
        return (CamcorderProfile) result;
    }

    /**
     * Reads a static int field of CamcorderProfile by name. Returns -1 for an empty or null name,
     * or when the field cannot be found or read.
     */
    private static int getQualityValue(String quality_name) {
        int quality = -1;
        if (Util.DEBUG) {
            Log.d(TAG, "getQualityValue with key " + quality_name);
        }
        if (TextUtils.isEmpty(quality_name)) {
            return quality;
        }
        try {
            Field quality_value = CamcorderProfile.class.getDeclaredField(quality_name);
            quality_value.setAccessible(true);
            quality = quality_value.getInt(CamcorderProfile.class);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "NoSuchFieldException " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException " + e.toString());
        }
        if (Util.DEBUG) {
            Log.d(TAG, "get quality value = " + quality);
        }
        return quality;
    }

    /**
     * Uses the single-argument CamcorderProfile calls, which take no camera id, and ranks only by
     * absolute area difference. For example, 1280x720 (921600) against 720x480 and 1920x1080 picks
     * 720x480 with a difference of 576000 over 1152000. Returns null when no normal quality is
     * supported.
     */
    public static CamcorderProfile selectProfile(int requestedWidth, int requestedHeight) {
        CamcorderProfile profile = null;
        // -1 marks that no candidate has been seen yet.
        float bestResolutionDifference = -1;
        float requestedResolution = requestedWidth * requestedHeight;

        for (int quality = QUALITIES_NORMAL.getLower();
                 quality <= QUALITIES_NORMAL.getUpper();
                 quality++) {
            if (CamcorderProfile.hasProfile(quality)) {
                CamcorderProfile tempProfile = CamcorderProfile.get(quality);
                float resolutionDifference =
                        Math.abs(requestedResolution
                        - (tempProfile.videoFrameWidth * tempProfile.videoFrameHeight));

                if (resolutionDifference == 0) {
                    profile = tempProfile;
                    break;
                }

                if (bestResolutionDifference == -1 ||
                        resolutionDifference < bestResolutionDifference) {
                    bestResolutionDifference = resolutionDifference;
                    profile = tempProfile;
                }
            }
        }
        if (Util.DEBUG && profile != null) {
            Log.d(TAG, String.format("Profile quality:%s, width:%s, height:%s",
                    profile.quality, profile.videoFrameWidth, profile.videoFrameHeight));
        }
        return profile;
    }

    public static String convertProfileToString(CamcorderProfile profile)
    {
        // A null profile is logged rather than dereferenced.
        if (profile == null) return "profile=null";
        return "profile={quality=" + profile.quality +
                ",duration=" + profile.duration +
                ",format=" + profile.fileFormat +
                ",video={codec=" + profile.videoCodec +
                ",bitrate=" + profile.videoBitRate +
                ",frameRate=" + profile.videoFrameRate +
                ",size=" + profile.videoFrameWidth + "x" + profile.videoFrameHeight +
                "},audio={codec=" + profile.audioCodec +
                ",bitrate=" + profile.audioBitRate +
                ",sampleRate=" + profile.audioSampleRate +
                ",channels=" + profile.audioChannels + "}}";
    }

    public static String getMimeType(int fileFormat) {
        // Any format value other than MPEG_4 yields the 3GPP MIME type.
        return fileFormat == MediaRecorder.OutputFormat.MPEG_4 ?
                MIME_TYPE_MP4 : MIME_TYPE_3GPP;
    }

    /**
     * Marks the type argument of getMaxSizeForType, which is compared against PROFILE_HIGH_SPEED.
     */
    public @interface PROFILE_TYPE {}

    /**
     * Marks getProfile's mode argument; any value other than GREATER_THAN_OR_EQUAL behaves as
     * CLOSEST.
     */
    private @interface COMPARISON_TYPE {}

}
