package com.motorola.camera.settings;

import java.io.Serializable;

public class SettingsManager {
    public static final int AA_NONE = 0;
    public static final int AA_AUTO = 1;
    public static final int AA_BARCODE = 2;
    public static final int AA_BCR = 3;

    public static final int AA_FIRST_USE_SHOW = 0;
    public static final int AA_FIRST_USE_NEXT_LAUNCH = 1;
    public static final int AA_FIRST_USE_THIRD_LAUNCH = 2;
    /**
     * The "done" state is -1 so it sorts below the step values 0 to 2.
     */
    public static final int AA_FIRST_USE_DONE = -1;

    /**
     * Apart from auto (0), each value equals its ISO number.
     */
    public static final int ISO_AUTO = 0;
    public static final int ISO_100 = 100;
    public static final int ISO_200 = 200;
    public static final int ISO_400 = 400;
    public static final int ISO_800 = 800;
    public static final int ISO_1600 = 1600;
    public static final int ISO_3200 = 3200;

    public static final float ZOOM_DEFAULT = 1.0f;
    public static final float ZOOM_DIST_DEFAULT = 1.7f;

    public static final float MANUAL_FOCUS_DEFAULT = 0;

    /**
     * Each value times its speed factor gives 30: 32 × 0.9375, 16 × 1.875, 8 × 3.75 and 4 × 7.5.
     */
    public static final float TIMELAPSE_32X = 0.9375f;
    public static final float TIMELAPSE_16X = 1.875f;
    public static final float TIMELAPSE_8X = 3.75f;
    public static final float TIMELAPSE_4X = 7.5f;

    public static final int MODE_PHOTO = 0;
    /**
     * Each mode is the previous one plus one, so inserting or removing an entry shifts every later
     * value in the chain up to MODE_YOUTUBE_LIVE.
     */
    public static final int MODE_VIDEO = MODE_PHOTO + 1;
    public static final int MODE_PANORAMA = MODE_VIDEO + 1;
    public static final int MODE_VIDEO_SLOW_MO = MODE_PANORAMA + 1;
    public static final int MODE_PHOTO_PRO = MODE_VIDEO_SLOW_MO + 1;
    public static final int MODE_PHOTO_ULTRA_WIDE = MODE_PHOTO_PRO + 1;
    public static final int MODE_PHOTO_DEPTH = MODE_PHOTO_ULTRA_WIDE + 1;
    public static final int MODE_PHOTO_MONO = MODE_PHOTO_DEPTH + 1;
    public static final int MODE_VIDEO_MONO = MODE_PHOTO_MONO + 1;
    public static final int MODE_LENOVO_SELFIE = MODE_VIDEO_MONO + 1;
    public static final int MODE_LIVE_STREAMING = MODE_LENOVO_SELFIE + 1;
    public static final int MODE_ARSELFIE = MODE_LIVE_STREAMING + 1;
    public static final int MODE_SELECT_COLOR = MODE_ARSELFIE + 1;
    public static final int MODE_VIDEO_TIMELAPSE = MODE_SELECT_COLOR + 1;
    public static final int MODE_TEXT = MODE_VIDEO_TIMELAPSE + 1;
    public static final int MODE_ARSELFIE_VIDEO = MODE_TEXT + 1;
    public static final int MODE_PHOTO_SEGMENTATION = MODE_ARSELFIE_VIDEO + 1;
    public static final int MODE_PHOTO_LOWLIGHT = MODE_PHOTO_SEGMENTATION + 1;
    public static final int MODE_SINGLE_BOKEH = MODE_PHOTO_LOWLIGHT + 1;
    public static final int MODE_CINEMAGRAPH = MODE_SINGLE_BOKEH + 1;
    public static final int MODE_YOUTUBE_LIVE = MODE_CINEMAGRAPH + 1;
    /**
     * Pinned to 22 rather than chained, so 21 is left unassigned and MODE_YOUTUBE_LIVE ends at 20;
     * the modes after this one run 23 to 27.
     */
    public static final int MODE_AR_STICKERS = 22;
    public static final int MODE_PHOTO_FILTER = MODE_AR_STICKERS + 1;
    public static final int MODE_SUPER_NIGHT = MODE_PHOTO_FILTER + 1;
    public static final int MODE_PHOTO_MACRO = MODE_SUPER_NIGHT + 1;
    public static final int MODE_VIDEO_MACRO = MODE_PHOTO_MACRO + 1;
    public static final int MODE_PHOTO_MACRO_PRO = MODE_VIDEO_MACRO + 1;
    /**
     * Kept far outside the 0 to 27 range so it cannot meet a chained mode value.
     */
    public static final int MODE_OTHER = 1000;

    public static final int BACK_FACING = 1;
    public static final int FRONT_FACING = 0;
    public static final int UNKNOWN_FACING = -1;
    public static final int EXTERNAL_FACING = 2;
    /**
     * Alias of EXTERNAL_FACING (2).
     */
    public static final int EXTERNAL = EXTERNAL_FACING;

    /**
     * Shares the value 1 with BACK_FACING, so the two cannot be told apart if stored in the same
     * field.
     */
    public static final int INTERNAL = 1;

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 2;
    public static final int FLASH_TORCH = 3;

    public static final int TORCH_OFF = 0;
    public static final int TORCH_ON = 1;

    public static final int FOCUS_MODE_AUTO = 0;
    public static final int FOCUS_MODE_MANUAL = 1;

    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int DEFAULT_COUNT = 0;

    public static final int SELECTIVE_COLOR_ROI_RANGE = 5;
    /**
     * The default is half of the 600 maximum.
     */
    public static final int SELECTIVE_COLOR_THRESHOLD_DEFAULT = 300;
    public static final int SELECTIVE_COLOR_THRESHOLD_MAX = 600;

    public static final int FRONT_FLASH_OFF = 0;
    public static final int FRONT_FLASH_OPTION_1 = 1;

    public static final int FILE_FORMAT_JPEG = 0;
    public static final int FILE_FORMAT_RAW = 1;
    /**
     * Not a bit combination: JPEG | RAW would be 1, so JPEG plus RAW needs its own value of 2.
     */
    public static final int FILE_FORMAT_JPEG_RAW = 2;

    public static final int TIMER_OFF = 0;
    /**
     * Timer values equal their delay in seconds; 0 means no delay.
     */
    public static final int TIMER_3_SEC = 3;
    public static final int TIMER_10_SEC = 10;

    public static final int MS_CAPTURE_DEFAULT_AVG_MS = 333;

    // Video stabilisation
    public static final int VSTAB_OFF = 0;
    public static final int VSTAB_ON = 1;

    public static final String LANG_DE = "de";
    public static final String LANG_EN = "en";
    public static final String LANG_ES = "es";
    public static final String LANG_FR = "fr";
    public static final String LANG_IT = "it";
    public static final String LANG_PT ="pt";
    public static final String LANG_RU ="ru";

    public static final String MOD_360_MODEL_NAME = "MD100S";
    public static final String MOD_360_MODEL_NAME_ALT = "CAMERA MV360";
    public static final String HASSELBLAD_MODEL_NAME = "HB4116";

    public static final int MOD_ZOOM_DEFAULT = 100;

    public static final int GUIDE_HALF = 0x01;

    public static final long EXPOSURE_TIME_AUTO = 0;
    /**
     * Exposure times are in nanoseconds, rounded to the nearest whole number: 1/60 s is
     * 16,666,666.7, stored as 16,666,667.
     */
    public static final long EXPOSURE_TIME_1_60 = 16666667; //1/60 s
    public static final long EXPOSURE_TIME_1_90 = 11111111; //1/90 s
    public static final long EXPOSURE_TIME_1_125 = 8000000; //1/125 s
    public static final long EXPOSURE_TIME_1_180 = 5555556; //1/180 s
    public static final long EXPOSURE_TIME_1_250 = 4000000; //1/250 s
    public static final long EXPOSURE_TIME_1_350 = 2857143; //1/350 s
    public static final long EXPOSURE_TIME_1_500 = 2000000; //1/500 s
    public static final long EXPOSURE_TIME_1_750 = 1333333; //1/750 s
    /**
     * 1/1.5 s is about 0.667 s, so this is shorter than EXPOSURE_TIME_1_1 despite its place beside
     * the longer exposures.
     */
    public static final long EXPOSURE_TIME_1_1_5 = 666666667L; //1/1.5 s
    public static final long EXPOSURE_TIME_1_5 = 1500000000L; //1.5 s
    public static final long EXPOSURE_TIME_2 = 2000000000L; //2 seconds
    public static final long EXPOSURE_TIME_3 = 3000000000L; //3 seconds

    public static final long EXPOSURE_TIME_1_1 = 1000000000L; //1 s
    public static final long EXPOSURE_TIME_1_2 = 500000000L; //1/2 s
    public static final long EXPOSURE_TIME_1_3 = 333333333L; //1/3 s
    public static final long EXPOSURE_TIME_1_4 = 250000000L; //1/4 s
    public static final long EXPOSURE_TIME_1_6 = 166666667L; //1/6 s
    public static final long EXPOSURE_TIME_1_8 = 125000000L; //1/8 s
    public static final long EXPOSURE_TIME_1_10 = 100000000L; //1/10 s

    public static final long EXPOSURE_TIME_1_1000 = 1000000L; //1/1000 s
    public static final long EXPOSURE_TIME_1_2000 = 500000L; //1/2000 s
    public static final long EXPOSURE_TIME_1_3000 = 333333L; //1/3000 s
    public static final long EXPOSURE_TIME_1_4000 = 250000L; //1/4000 s
    public static final long EXPOSURE_TIME_1_6000 = 166667L; //1/6000 s
    public static final long EXPOSURE_TIME_1_15 = 66666667L; //1/15 s
    public static final long EXPOSURE_TIME_1_20 = 50000000L; // 1/20 s
    public static final long EXPOSURE_TIME_1_30 = 33333333L; //1/30 s
    public static final long EXPOSURE_TIME_1_45 = 22222222L; //1/45 s
    /**
     * Values from 3 s upward exceed Integer.MAX_VALUE (2,147,483,647 ns), so their literals must
     * keep the L suffix or they will not compile.
     */
    public static final long EXPOSURE_TIME_4 = 4000000000L; //4 s
    public static final long EXPOSURE_TIME_6 = 6000000000L; //6 s
    public static final long EXPOSURE_TIME_8 = 8000000000L; //8 s
    public static final long EXPOSURE_TIME_12 = 12000000000L; //12 s
    public static final long EXPOSURE_TIME_16 = 16000000000L; //16 s
    public static final long EXPOSURE_TIME_32 = 32000000000L; //32 s

    public static final int GUIDE_OFF = 0;
    /**
     * Chained from GUIDE_HALF, so THIRDS is 2, QUARTERS 3, PHI 4 and TE42 5; despite the hex form,
     * GUIDE_HALF is an ordinal in this sequence, not a bit flag.
     */
    public static final int GUIDE_THIRDS = GUIDE_HALF + 1;
    public static final int GUIDE_QUARTERS =  GUIDE_THIRDS + 1;
    public static final int GUIDE_PHI =  GUIDE_QUARTERS + 1;
    public static final int GUIDE_TE42 = GUIDE_PHI + 1;

    public static final int VIEWFINDER_DEFAULT = 0;
    public static final int VIEWFINDER_SPLIT_SCREEN = VIEWFINDER_DEFAULT + 1;
    public static final int VIEWFINDER_MINIMAP = VIEWFINDER_SPLIT_SCREEN + 1;
    public static final int VIEWFINDER_SPHERICAL = VIEWFINDER_MINIMAP + 1;

    public static final int LEVEL_AUTO = -1;
    public static final int LEVEL_OFF = 0;

    /**
     * ON is -1 so it cannot collide with a positive review length; the 3-second option stores 3.
     */
    public static final int POST_CAPTURE_REVIEW_ON = -1;
    public static final int POST_CAPTURE_REVIEW_OFF = 0;
    public static final int POST_CAPTURE_REVIEW_3_SEC = 3;

    public static final int TERMS_NOT_SHOWN = 0;
    public static final int TERMS_ACCEPTED = 1;
    public static final int TERMS_DENIED = 2;

    public static final int FLIP_OFF = 0;
    public static final int FLIP_HORIZ = 1;
    public static final int FLIP_VERT = 2;
    /**
     * Equals FLIP_HORIZ | FLIP_VERT (1 | 2 = 3), so the flip values work as two bit flags.
     */
    public static final int FLIP_HV = 3;

    /**
     * Shares the value 2 with FLASH_AUTO but differs from AUTO_VALUE (-2) and LEVEL_AUTO (-1); use
     * the constant that belongs to the setting being read.
     */
    public static final int AUTO = 2;

    public static final String PANO_FOCUS_MODE_AUTO = "Auto";
    public static final String PANO_FOCUS_MODE_INFINITY = "Infinity";

    public static final String PANO_SENSOR_MODE_OFF = "Off";
    public static final String PANO_SENSOR_MODE_GYROSCOPE = "GyroScope";
    public static final String PANO_SENSOR_MODE_ROTATION_VECTOR = "Rotation Vector";

    public static final String PANO_PROJECTION_MODE_CENTRALCYLINDRICAL = "CentralCylindrical";
    public static final String PANO_PROJECTION_MODE_EQUIRECTANGULAR = "Equirectangular";

    public static final String PANO_UI_MODE_1 = "mode1";
    public static final String PANO_UI_MODE_2 = "mode2";

    public static final String PANO_CAPTURE_MODE_REPEATING_REQUEST = "REPEATING_REQUEST";
    public static final String PANO_CAPTURE_MODE_REPEATING_BURST = "REPEATING_BURST";

    public static final String PANO_MOTION_DETECTION_MODE_FAST = "Fast";
    public static final String PANO_MOTION_DETECTION_MODE_HIGH_QUALITY = "HighQuality";

    public static final String SCENE_MODE_AUTO = "auto";
    public static final String SCENE_MODE_SPORTS= "sports";
    public static final String SCENE_MODE_LANDSCAPE = "landscape";
    public static final String SCENE_MODE_NIGHT_PORTAIT = "night-portrait";
    public static final String SCENE_MODE_BACKLIGHT_PORTRAIT = "backlight-portrait";
    public static final String SCENE_MODE_NIGHT_LANDSCAPE = "night-landscape";

    public static final String COLOR_MODE_COLOR = "none";
    public static final String COLOR_MODE_BLACK_AND_WHITE = "mono";
    public static final String COLOR_MODE_PURE = "pure";

    /**
     * Value 4 is skipped here, so the values are not contiguous and cannot be used as a dense
     * array index.
     */
    public static final int WHITE_BALANCE_AUTO = 1;
    public static final int WHITE_BALANCE_INCANDESCENT = 2;
    public static final int WHITE_BALANCE_FLUORESCENT = 3;
    public static final int WHITE_BALANCE_DAYLIGHT = 5;
    public static final int WHITE_BALANCE_CLOUDY_DAYLIGHT = 6;

    /**
     * Manual white balance is bounded to 2300 to 7500 K.
     */
    public static final int WHITE_BALANCE_MIN_KELVIN = 2300;
    public static final int WHITE_BALANCE_MAX_KELVIN = 7500;

    public static final String MLRN_GROUND_TRUTHS_NULL = "";

    // Re-lighting
    public static final int RELIGHTING_SELECTED = 2;
    public static final long RELIGHTING_ANIMATION_DURATION_DEFAULT = 300; // 300ms
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    public static final long RELIGHTING_TIME_WAIT_FIRST_DEFAULT = 604800000L; // 7 Days
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long RELIGHTING_TIME_WAIT_REPEAT_DEFAULT = 86400000L; // 1 Days
    public static final String RELIGHTING_LIGHT_TYPE_NULL = "";

    // Portrait selected
    public static final int PORTRAIT_SELECTED = 1;

    // SelectiveColor
    public static final int DEFAULT_ROI_WEIGHT = 700;

    // Guides
    public static final String LEVEL_SETTINGS = "LEVEL_SETTINGS";

    public static final int CINEMAGRAPH_FILE_FORMAT_GIF = 0;
    public static final int CINEMAGRAPH_FILE_FORMAT_MP4 = 1;

    private static final String TAG;

    private static final String SPACE = " ";
    private static final String SEMICOLON = ";";
    private static final String EQUALS_SIGN = "=";
    private static final String HYPHEN = "-";

    private static final int ACTIVE_PHOTO_TOAST_DURATION = 4000;
    private static final int FPS_FIXED = 0;
    private static final int FPS_ALL = 1;
    private static final int MAX_PREVIEW_FPS = 400;
    private static final int PREFERRED_PREVIEW_FPS = 30;
    private static final int MAX_TARGET_SIDE = 1080;
    private static final float MAX_ZOOM_FOR_VGA = 4.0f;
    private static final float MAX_ZOOM_FOR_WIDE_ANGLE = 1.5f;
    private static final int NUM_OF_CAMERAS_EXPECTED = 3;
    private static final int RESET_GESTURE_CAPTURE_DELAY = 1000;
    private static final int RESET_SMILE_CAPTURE_DELAY = 1000;
    private static final int THRESHOLD_SIZE = 8000000;

    public static final String LOGICAL_DEPTH_TYPE = "depth";
    public static final String LOGICAL_DEPTH_3X_TYPE = "depth_3x";

    /**
     * Session numbers are zero-based, so session 1 is 0.
     */
    public static final int QCFA_SESSION_1 = 0;
    public static final int QCFA_SESSION_2 = 1;
    public static final int QCFA_SESSION_3 = 2;

    public static final int AE_COMPENSATION_0 = 0;

    // Acceptable RingerMode directly from system constants
    public static final int RINGER_MODE_NULL = -1;
    public static final int RINGER_MODE_NONE = 0; // Corresponds to RINGER_MODE_SILENT
    public static final int RINGER_MODE_PRIORITY = 1; // Corresponds to RINGER_MODE_VIBRATE
    public static final int RINGER_MODE_ALL = 2; // Corresponds to RINGER_MODE_NORMAL

    public static final int DUAL_BAYER_ONLY = 0;
    public static final int DUAL_MONO_ONLY = 1;
    public static final int DUAL_DEPTH = 2;
    public static final int DUAL_FUSION = 3;
    public static final int DUAL_SEGMENTATION = 4;
    public static final int DUAL_MONO_ONLY_AS_SLAVE = 5;
    public static final int DUAL_CHROMA = 6;
    public static final int DUAL_LOGICAL_DEPTH = 7;
    public static final int DUAL_LOGICAL_SEGMENTATION = 8;

    /**
     * Sits outside the 0 to 4 range, which matches the interruption filter values of Android's
     * NotificationManager.
     */
    public static final int INTERRUPTION_FILTER_NULL = -1;

    public static final int INTERRUPTION_FILTER_UNKNOWN = 0;
    public static final int INTERRUPTION_FILTER_ALL = 1;
    public static final int INTERRUPTION_FILTER_PRIORITY = 2;
    public static final int INTERRUPTION_FILTER_NONE = 3;
    public static final int INTERRUPTION_FILTER_ALARMS = 4;

    public static final int RTBOKEH_LEVEL_INIT = -1;
    public static final int SINGLE_BOKEH_LEVEL_INIT = -1;

    public static final int NONE_VALUE = 0;
    public static final int AUTO_VALUE = -2;

    public static final int TAP_ANYWHERE = 0;
    public static final int SHUTTER_BUTTON = 1;
    public static final int SHUTTER_BUTTON_HW_ONLY = 2;

    public static final int FACE_BEAUTY_OFF = 0;
    public static final int FACE_BEAUTY_MANUAL = 1;
    public static final int FACE_BEAUTY_AUTO = 2;

    /**
     * Same as FACE_BEAUTY_LEVEL_4, the middle of the 1 to 7 range.
     */
    public static final int FACE_BEAUTY_LEVEL_DEFAULT = 4;
    public static final int FACE_BEAUTY_LEVEL_1 = 1;
    public static final int FACE_BEAUTY_LEVEL_2 = 2;
    public static final int FACE_BEAUTY_LEVEL_3 = 3;
    public static final int FACE_BEAUTY_LEVEL_4 = 4;
    public static final int FACE_BEAUTY_LEVEL_5 = 5;
    public static final int FACE_BEAUTY_LEVEL_6 = 6;
    public static final int FACE_BEAUTY_LEVEL_7 = 7;

    public static final int FACE_BEAUTY_ASIA_CONFIG = 1;
    public static final int FACE_BEAUTY_US_CONFIG = 2;
    public static final int FACE_BEAUTY_LATAM_CONFIG = 3;

    /**
     * Durations are the name's suffix times 1000; the default equals MOTION_PHOTOS_DURATIONS_4.
     */
    public static final long MOTION_PHOTOS_DURATIONS_DEFAULT = 4000;
    public static final long MOTION_PHOTOS_DURATIONS_4 = 4000;
    public static final long MOTION_PHOTOS_DURATIONS_5 = 5000;
    public static final long MOTION_PHOTOS_DURATIONS_6 = 6000;
    public static final long MOTION_PHOTOS_DURATIONS_7 = 7000;
    public static final long MOTION_PHOTOS_DURATIONS_8 = 8000;
    public static final long MOTION_PHOTOS_DURATIONS_9 = 9000;
    public static final long MOTION_PHOTOS_DURATIONS_10 = 10000;

    /**
     * Blank finals: the language requires each to be assigned exactly once while the class
     * initialises, before any use.
     */
    public static final Key<Boolean> FIRST_TIME_USE;
    public static final Key<Boolean> FIRST_TIME_GALLERY_USE;
    public static final Key<Boolean> FIRST_TIME_WHEEL_USE;
    public static final Key<Boolean> FIRST_TIME_WHEEL_ANIMATE;
    public static final Key<Boolean> FIRST_TIME_DTFE_USE;
    public static final Key<Integer> FIRST_TIME_ALWAYS_AWARE_USE;
    public static final Key<Boolean> FIRST_TIME_CAPTURE;
    public static final Key<Boolean> FIRST_TIME_TAP_ANYWHERE_USE;
    public static final Key<Boolean> FIRST_TIME_PANORAMA_USE;
    public static final Key<Boolean> FIRST_TIME_USE_DEPTH_PHOTO;
    public static final Key<Boolean> FIRST_TIME_USE_SEGMENTATION_PHOTO;
    public static final Key<Boolean> FIRST_TIME_USE_TEXT_PHOTO;
    public static final Key<Boolean> FIRST_TIME_USE_TIMELAPSE_PHOTO;
    public static final Key<Boolean> FIRST_TIME_USE_SINGLE_BOKEH_PHOTO;
    public static final Key<Boolean> FIRST_TIME_USE_MONO_PHOTO;
    public static final Key<Boolean> FIRST_TIME_USE_SELFIE_PORTRAIT_PHOTO;
    public static final Key<Boolean> FIRST_TIME_SET_PURE_RAW;
    public static final Key<Boolean> FIRST_TIME_USE_ANGLE_BUTTON;
    public static final Key<Boolean> FIRST_TIME_USE_ZOOM_BUTTON;
    public static final Key<Boolean> FIRST_TIME_USE_MODE_DRAG;
    public static final Key<Boolean> FIRST_TIME_USE_PINCH_ZOOM;
    public static final Key<Boolean> FIRST_TIME_SMART_CAM_TIP_SHOW;
    public static final Key<Boolean> FIRST_TIME_SMART_CAM_DISABLE_TIP_SHOW;
    public static final Key<Boolean> FIRST_TIME_SUB_MODE;
    public static final Key<Boolean> FIRST_TIME_EXIT_CAMERA_AFTER_SUB_MODE;
    public static final Key<Boolean> FIRST_TIME_USE_EXITED_SUB_MODE;
    public static final Key<Boolean> FIRST_TIME_CHECK_LOCATION_PERMISSION;
    public static final Key<Boolean> FIRST_TIME_ENTER_CINEMAGRAPH;
    public static final Key<Boolean> FIRST_TIME_USE_CINEMAGRAPH;
    public static final Key<Boolean> FIRST_TIME_CAPTURE_CINEMAGRAPH_DRAW;
    public static final Key<Boolean> FIRST_TIME_CAPTURE_CINEMAGRAPH_CLEAR;
    public static final Key<Boolean> FIRST_TIME_CAPTURE_CINEMAGRAPH_TIMELINE;
    public static final Key<Boolean> FIRST_TIME_LENS_ICON_VISIBLE;
    public static final Key<Boolean> FIRST_TIME_REQUEST_DND_PERMISSION;
    public static final Key<Integer> FIRST_TIME_USE_LEVELER_STEP;
    public static final Key<Integer> FIRST_NO_LEVELER_CAPTURE_IMAGE_COUNT;
    public static final Key<Integer> FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP;
    public static final Key<Boolean> FIRST_TIME_SHOW_PORTRAIT_EDITOR_NOTIFICATION;
    public static final Key<Boolean> FIRST_TIME_USE_CLI;
    public static final Key<Boolean> FIRST_TIME_USE_PHOTO_FILTER;
    public static final Key<Boolean> FIRST_TIME_USE_AR_STICKERS;
    public static final Key<Boolean> FIRST_SUPER_NIGHT;
    public static final Key<Integer> FIRST_NO_AUTO_SMILE_CAPTURE_IMAGE_COUNT;
    public static final Key<Boolean> FIRST_TIME_USE_AI_SCENE_ADJUSTMENT;
    public static final Key<Boolean> FIRST_TIME_AI_SCENE_DETECTED;
    public static final Key<Boolean> FIRST_TIME_SDCARD_INSERTED;
    public static final Key<Boolean> FIRST_TIME_USE_ACTION_VIDEO_CAM;
    public static final Key<Boolean> FIRST_TIME_SHOW_ACTION_VIDEO_HELP;
    public static final Key<Boolean> FIRST_TIME_SHOW_SELFIE_HDR_HELP;
    /**
     * A Long mask holds up to 64 flag bits.
     */
    public static final Key<Long> TOOLTIP_DISMISSED_MASK;

    public static final Key<Integer> EXITED_COUNT;
    public static final Key<Integer> FLASH;
    public static final Key<Integer> TORCH;
    public static final Key<Integer> FOCUS_MODE;
    public static final Key<Integer> SW_FLASH;
    public static final Key<Integer> HW_FLASH;
    public static final Key<Boolean> SETTINGS_LIST;

    public static final Key<Integer> HDR;
    public static final Key<Integer> HDR_FRONT;
    public static final Key<Integer> VIDEO_3D_HDR;
    public static final Key<Boolean> WATER_MARK;

    public static final Key<CaptureIntent> CAPTURE_INTENT;

    /**
     * Identifies one typed setting by name and value class; two keys are equal only when both the
     * name and the class match, so the same name with a different type is a different key.
     */
    public static final class Key<T> implements Serializable {
        public final String mName;
        public final Class<T> mType;

        public Key(String name, Class<T> type) {
            mName = name;
            mType = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;
            // Equal only when both names and both types are equal; a null name or type in either
            // key throws a NullPointerException rather than comparing as unequal.
            return !(!mName.equals(key.mName)
                    || !mType.equals(key.mType));
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal keys always hash alike and keys can
            // serve as hash map keys.
            return 31 * mName.hashCode() + mType.hashCode();
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{" + "mName:" + mName + ", mType:" + mType + "}";
        }
    }

}
