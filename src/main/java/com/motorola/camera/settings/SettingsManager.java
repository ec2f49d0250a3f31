package com.motorola.camera.settings;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.ARSelfieHelper;
import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CountryDetector;
import com.motorola.camera.shared.DeviceProperties;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.MotoLiveStreamHelper;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.QuickLaunch;
import com.motorola.camera.R;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.YouTubeLiveStreamHelper;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.launch.OnLaunchAction;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.limitfunctionality.ThermalHandler;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.provider.photos.PhotosFiltersManager.Filter;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchPrinterTask;
import com.motorola.camera.utility.LensApiHelper;
import com.motorola.camera.utility.SizeUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT;

@SuppressWarnings("UnusedDeclaration")
/**
 * Used to store and retrieve settings used by the Camera.
 * {@link SettingsManager} manages all the settings.
 * The main responsibility includes initializing all the settings and query their data.
 * Maintains the current settings values and which values are supported
 * and allowed by the camera hardware.
 */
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
    public static final String SCENE_MODE_NIGHT_PORTRAIT = "night-portrait";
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
    private static final String TAG = SettingsManager.class.getSimpleName();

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

    public static final Key<Boolean> FIRST_TIME_USE =
            new Key<>("com.motorola.camera.first_time_use_tutorial", boolean.class);
    public static final Key<Boolean> FIRST_TIME_GALLERY_USE =
            new Key<>("com.motorola.camera.first_time_gallery_use", boolean.class);

    public static final Key<Boolean> FIRST_TIME_WHEEL_USE =
            new Key<>("com.motorola.camera.first_time_wheel_use", boolean.class);

    public static final Key<Boolean> FIRST_TIME_WHEEL_ANIMATE =
            new Key<>("com.motorola.camera.first_time_wheel_animate", boolean.class);

    public static final Key<Boolean> FIRST_TIME_DTFE_USE =
            new Key<>("com.motorola.camera.first_time_dtfe_use", boolean.class);

    public static final Key<Integer> FIRST_TIME_ALWAYS_AWARE_USE =
            new Key<>("com.motorola.camera.first_always_aware_use", int.class);

    public static final Key<Boolean> FIRST_TIME_CAPTURE =
            new Key<>("com.motorola.camera.first_capture_use", boolean.class);
    public static final Key<Boolean> FIRST_TIME_TAP_ANYWHERE_USE =
            new Key<>("com.motorola.camera.first_tap_anywhere_use", boolean.class);

    public static final Key<Boolean> FIRST_TIME_PANORAMA_USE =
            new Key<>("com.motorola.camera.first_panorama_use", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_DEPTH_PHOTO =
            new Key<>("com.motorola.camera.first_use_depth_photo", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_SEGMENTATION_PHOTO =
            new Key<>("com.motorola.camera.first_use_segmentation_photo", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_TEXT_PHOTO =
            new Key<>("com.motorola.camera.first_use_text_photo", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_TIMELAPSE_PHOTO =
            new Key<>("com.motorola.camera.first_use_timelapse_photo", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_SINGLE_BOKEH_PHOTO =
            new Key<>("com.motorola.camera.first_use_single_bokeh_photo", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_MONO_PHOTO =
            new Key<>("com.motorola.camera.first_use_mono_photo", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_SELFIE_PORTRAIT_PHOTO =
            new Key<>("com.motorola.camera.first_use_selfie_portrait_photo", boolean.class);

    public static final Key<Boolean> FIRST_TIME_SET_PURE_RAW =
            new Key<>("com.motorola.camera.first_set_pure_raw", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_ANGLE_BUTTON =
            new Key<>("com.motorola.camera.first_use_angle_button", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_ZOOM_BUTTON =
            new Key<>("com.motorola.camera.first_use_zoom_button", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_MODE_DRAG =
            new Key<>("com.motorola.camera.first_use_mode_drag", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_PINCH_ZOOM =
            new Key<>("com.motorola.camera.first_use_pinch_zoom", boolean.class);

    public static final Key<Boolean> FIRST_TIME_SMART_CAM_TIP_SHOW =
            new Key<>("com.motorola.camera.first_smart_cam_tip_show", boolean.class);

    public static final Key<Boolean> FIRST_TIME_SMART_CAM_DISABLE_TIP_SHOW =
            new Key<>("com.motorola.camera.first_smart_cam_disable_tip_show", boolean.class);

    public static final Key<Boolean> FIRST_TIME_SUB_MODE =
            new Key<>("com.motorola.camera.first_time_sub_mode", boolean.class);

    public static final Key<Boolean> FIRST_TIME_EXIT_CAMERA_AFTER_SUB_MODE =
            new Key<>("com.motorola.camera.first_time_exit_camera_after_sub_mode", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_EXITED_SUB_MODE =
            new Key<>("com.motorola.camera.first_time_use_exited_sub_mode", boolean.class);

    public static final Key<Boolean> FIRST_TIME_CHECK_LOCATION_PERMISSION =
            new Key<>("com.motorola.camera.first_time_check_location_permission", boolean.class);

    public static final Key<Boolean> FIRST_TIME_ENTER_CINEMAGRAPH =
            new Key<>("com.motorola.camera.first_enter_cinemagraph", boolean.class);
    public static final Key<Boolean> FIRST_TIME_USE_CINEMAGRAPH =
            new Key<>("com.motorola.camera.first_use_cinemagraph", boolean.class);
    public static final Key<Boolean> FIRST_TIME_CAPTURE_CINEMAGRAPH_DRAW =
            new Key<>("com.motorola.camera.first_capture_cinemagraph_draw", boolean.class);
    public static final Key<Boolean> FIRST_TIME_CAPTURE_CINEMAGRAPH_CLEAR =
            new Key<>("com.motorola.camera.first_capture_cinemagraph_clear", boolean.class);
    public static final Key<Boolean> FIRST_TIME_CAPTURE_CINEMAGRAPH_TIMELINE =
            new Key<>("com.motorola.camera.first_capture_cinemagraph_timeline", boolean.class);

    public static final Key<Boolean> FIRST_TIME_LENS_ICON_VISIBLE =
            new Key<>("com.motorola.camera.first_lens_icon_visible", boolean.class);

    public static final Key<Boolean> FIRST_TIME_REQUEST_DND_PERMISSION =
            new Key<>("com.motorola.camera.first_time_check_dnd_permission", boolean.class);

    public static final Key<Integer> FIRST_TIME_USE_LEVELER_STEP =
            new Key<>("com.motorola.camera.first_use_leveler_step", int.class);

    public static final Key<Integer> FIRST_NO_LEVELER_CAPTURE_IMAGE_COUNT  =
            new Key<>("com.motorola.camera.first_no_leveler_capture_image_count", int.class);

    public static final Key<Integer> FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP =
            new Key<>("com.motorola.camera.first_use_auto_smile_capture_step", int.class);

    public static final Key<Boolean> FIRST_TIME_SHOW_PORTRAIT_EDITOR_NOTIFICATION =
            new Key<>("com.motorola.camera.first_time_show_portrait_editor_notification",
                    boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_CLI =
            new Key<>("com.motorola.camera.first_time_use_cli", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_PHOTO_FILTER =
            new Key<>("com.motorola.camera.first_use_photo_filter", boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_AR_STICKERS =
            new Key<>("com.motorola.camera.first_use_ar_stickers", boolean.class);

    public static final Key<Boolean> FIRST_SUPER_NIGHT =
            new Key<>("com.motorola.camera.first_super_night", boolean.class);

    public static final Key<Integer> FIRST_NO_AUTO_SMILE_CAPTURE_IMAGE_COUNT =
            new Key<>("com.motorola.camera.first_no_auto_smile_capture_image_count", int.class);

    public static final Key<Boolean> FIRST_TIME_USE_AI_SCENE_ADJUSTMENT =
            new Key<>("com.motorola.camera.first_use_ai_scene_adjustment", Boolean.class);
    public static final Key<Boolean> FIRST_TIME_AI_SCENE_DETECTED =
            new Key<>("com.motorola.camera.first_time_ai_scene_detected", Boolean.class);
    public static final Key<Boolean> FIRST_TIME_SDCARD_INSERTED =
            new Key<>("com.motorola.camera.first_time_sdcard_inserted", Boolean.class);

    public static final Key<Boolean> FIRST_TIME_USE_ACTION_VIDEO_CAM =
            new Key<>("com.motorola.camera.first_time_use_action_video_cam", Boolean.class);

    public static final Key<Boolean> FIRST_TIME_SHOW_ACTION_VIDEO_HELP =
            new Key<>("com.motorola.camera.first_time_show_action_video_help", Boolean.class);

    public static final Key<Boolean> FIRST_TIME_SHOW_SELFIE_HDR_HELP =
            new Key<>("com.motorola.camera.first_time_show_selfie_hdr_help", Boolean.class);

    /**
     * A Long mask holds up to 64 flag bits.
     */
    public static final Key<Long> TOOLTIP_DISMISSED_MASK =
            new Key<>("com.motorola.camera.tooltip_dismissed_mask", long.class);

    public static final Key<Integer> EXITED_COUNT  =
            new Key<>("com.motorola.camera.exited_time", int.class);

    /**
     * Keys used to toggle particular settings within the SettingsManager.
     *
     * Each setting implements a key of a particular type (ie. Key<Integer>, Key<Size>, etc.). This
     * includes MODE.
     */
    public static final Key<Integer> FLASH = new Key<>("com.motorola.camera.flash", int.class);
    public static final Key<Integer> TORCH = new Key<>("com.motorola.camera.torch", int.class);
    public static final Key<Integer> FOCUS_MODE =
            new Key<>("com.motorola.camera.focus_mode", int.class);

    /* ==================
     * COMMON SETTINGS
     * ==================
     */
    public static final Key<Integer> SW_FLASH = new Key<>("com.motorola.camera.sw_flash", int.class);
    /**
     * Blank finals: the language requires each to be assigned exactly once while the class
     * initialises, before any use.
     */
    public static final Key<Integer> HW_FLASH;
    public static final Key<Boolean> SETTINGS_LIST;

    public static final Key<Integer> HDR;
    public static final Key<Integer> HDR_FRONT;

    // 3D HDR video flag
    public static final Key<Integer> VIDEO_3D_HDR;
    public static final Key<Boolean> WATER_MARK;
    public static final Key<Boolean> WATERMARK_TIMESTAMP;

    public static final Key<CaptureIntent> CAPTURE_INTENT;

    /**
     * These constants are blank finals. The language requires each one to be assigned exactly once
     * during class initialization, and none can be reassigned afterwards.
     */
    public static final Key<Integer> CAMERA_FACING;
    public static final Key<Boolean> SHUTTER_TONE;
    public static final Key<Boolean> FACE_UI;
    public static final Key<Boolean> VIDEO_MODE_DIALOG;
    public static final Key<Integer> VIDEO_STABILIZATION;
    public static final Key<Integer> STORAGE;
    public static final Key<Integer> ROI_WEIGHT;
    public static final Key<MeteringRectangle[]> ROI;
    public static final Key<Boolean> ROI_LOCK;
    public static final Key<Boolean> DTFE;
    public static final Key<Boolean> DTFE_DIALOG;
    public static final Key<Boolean> MULTI_FOCUS_ENABLE;
    public static final Key<Boolean> QUICK_DRAW;
    public static final Key<Boolean> QUICK_DRAW_DIALOG;
    public static final Key<Boolean> QUICK_DRAW_TUTORIAL;
    public static final Key<Boolean> GEO_LOCATION_ENABLE;
    public static final Key<Boolean> GEO_LOCATION_EULA;
    public static final Key<Location> GEO_LOCATION;
    public static final Key<Integer> GEO_LOCATION_STATUS;
    public static final Key<String> GEO_LOCATION_ADDRESS;
    public static final Key<Integer> TIMER;
    public static final Key<String> AF_CALIBRATION;
    public static final Key<String> AWB_CALIBRATION;
    public static final Key<String> LENS_SHADING_CALIBRATION;
    public static final Key<Integer> RINGER_MODE;
    public static final Key<Integer> INTERRUPTION_FILTER;
    public static final Key<NotificationManager.Policy> NOTIFICATION_POLICY;
    public static final Key<Integer> WHITE_BALANCE;
    public static final Key<Integer> WHITE_BALANCE_KELVIN;
    public static final Key<Size> PICTURE_SIZE;
    public static final Key<Size> PICTURE_SIZE_REAR;
    public static final Key<Size> PICTURE_SIZE_FRONT;
    public static final Key<Size> PICTURE_SIZE_EXTERNAL;
    public static final Key<Boolean> CAPTURE_TAP_ANYWHERE;
    public static final Key<Boolean> AUTO_SMILE_CAPTURE;
    public static final Key<Boolean> GESTURE_CAPTURE;
    public static final Key<Boolean> SMART_COMPOSITION;
    public static final Key<Integer> CAMERA_STOP_COUNT;
    public static final Key<Size> PREVIEW_SIZE;
    public static final Key<Boolean> SHOW_ALL_SIZES;
    public static final Key<VideoFormat> VIDEO_SIZE;
    public static final Key<VideoFormat> VIDEO_SIZE_REAR;
    public static final Key<VideoFormat> VIDEO_SIZE_FRONT;
    public static final Key<VideoFormat> VIDEO_SIZE_EXTERNAL;
    public static final Key<VideoFormat> VIDEO_SIZE_ACTION;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE_REAR;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE_FRONT;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE_EXTERNAL;
    public static final Key<Float> VIDEO_TIMELAPSE;

    public static final Key<Integer> AE_COMPENSATION;
    public static final Key<Integer> AE_COMPENSATION_PRO;
    public static final Key<Boolean> AE_FPS_DEBUG_ENABLE;
    public static final Key<Range> AE_FPS_RANGE;
    public static final Key<Range> AE_FPS_RANGE_FRNT_OVR;
    public static final Key<Range> AE_FPS_RANGE_BACK_OVR;
    public static final Key<Float> ZOOM;
    /** The largest zoom ratio of the current camera, from its characteristics. */
    public static final Key<Float> ZOOM_LIMIT_MAX;
    public static final Key<Rect> ZOOM_CROP_REGION;
    public static final Key<Rect> ZOOM_CROP_REGION_SLV;
    public static final Key<Boolean> FOCUS_BRACKET;
    public static final Key<Integer> ALWAYS_AWARE;
    public static final Key<Boolean> APP_INFO;
    public static final Key<Boolean> MEMORY_STATS;
    public static final Key<Boolean> PLOT_ENABLE;
    public static final Key<String[]> PLOT_CAPTURE_RESULT_KEYS;
    public static final Key<Boolean> PLOT_CPU_FREQ_0_3;
    public static final Key<Boolean> PLOT_CPU_FREQ_4_7;
    public static final Key<Boolean> PLOT_PREVIEW_RATE;
    public static final Key<Point> SURFACE_SIZE;
    public static final Key<Boolean> SCREEN_BRIGHTNESS_BUMP;
    public static final Key<Integer> MODE;
    public static final Key<Integer> MODE_SLIDER;
    public static final Key<Integer> MODE_MENU;
    public static final Key<Integer> CAPTURE_ACTION;
    public static final Key<CamcorderProfile> CAMCORDER_PROFILE;
    public static final Key<Boolean> CRITICAL_PERMISSION_FIRST_REQUEST;
    public static final Key<Boolean> LOCATION_PERMISSION_FIRST_REQUEST;
    public static final Key<Boolean> AUDIO_PERMISSION_FIRST_REQUEST;
    public static final Key<Integer> COMPOSITION_GUIDE;
    public static final Key<Integer> POST_CAPTURE_REVIEW;
    public static final Key<Boolean> ASSISTIVE_GRID;
    public static final Key<Boolean> FRONT_MIRROR;
    public static final Key<Boolean> GOOGLE_LENS;
    public static final Key<String> SCENE_MODE;
    public static final Key<String> COLOR_MODE;
    public static final Key<Float> MANUAL_FOCUS;
    public static final Key<Integer> FACE_BEAUTY_REGION_CONFIG;
    public static final Key<Integer> FACE_BEAUTY;
    public static final Key<Integer> FACE_BEAUTY_LEVEL;
    public static final Key<Boolean> SELECTIVE_COLOR;
    public static final Key<Integer> SELECTIVE_COLOR_PIXEL;
    public static final Key<Integer> SELECTIVE_COLOR_THRESHOLD;
    public static final Key<PointF> SELECTIVE_COLOR_ROI;
    public static final Key<Integer> CUTOUT_DEFAULT_LEVEL;
    public static final Key<Integer> RTBOKEH_LEVEL;
    public static final Key<Point> RTBOKEH_ROI;
    public static final Key<Integer> RTBOKEH_STATES;
    public static final Key<Integer> SINGLE_BOKEH_LEVEL;
    public static final Key<Integer> SINGLE_BOKEH;
    public static final Key<Boolean> REPROC_ALLOW;
    public static final Key<Integer> ISO;
    public static final Key<Long> EXPOSURE_TIME;
    public static final Key<Long> NATIVE_MAX_EXPOSURE_TIME;
    public static final Key<Boolean> MCF_ALLOW;
    public static final Key<Integer> MCF_DEBUG_MASK0;
    public static final Key<Integer> MCF_DEBUG_MASK1;
    public static final Key<Integer> MCF_DEBUG_MASK2;
    public static final Key<Integer> MCF_DEBUG_MASK3;
    public static final Key<Integer> MCF_DEBUG_MASK4;
    public static final Key<Integer> MCF_DEBUG_LOGDD_MASK;
    public static final Key<String> MCF_DEBUG_LOGAD_MASK;
    public static final Key<Integer> MCF_DEBUG_LOGML_MASK;
    public static final Key<Boolean> MCF_OVERRIDE_CONFIG;
    public static final Key<Boolean> MCF_SR_ENABLE;
    public static final Key<Boolean> MCF_SN_ENABLE;
    public static final Key<Boolean> MCF_SN_STATUS;
    /** UBI Focus */
    public static final Key<Boolean> MCF_UBI_FOCUS_ENABLE;
    public static final Key<Boolean> RELIGHTING;
    public static final Key<Long> RELIGHTING_ANIMATION_DURATION;
    public static final Key<String> RELIGHTING_LIGHT_TYPE;
    public static final Key<Integer> RELIGHTING_PORTRAIT_SELECTED;
    public static final Key<Long> RELIGHTING_UPDATE_TIME;
    public static final Key<Long> RELIGHTING_DIALOG_TIME;
    public static final Key<Integer> RELIGHTING_DIALOG_COUNT;
    public static final Key<Long> RELIGHTING_TIME_WAIT_FIRST;
    public static final Key<Long> RELIGHTING_TIME_WAIT_REPEAT;
    public static final Key<Boolean> ACTIVITY_TIMEOUT;
    public static final Key<Boolean> RENDER_PREVIEW_CONTINUOUSLY;
    public static final Key<Integer> MS_AVG_CAPTURE_TIME;
    public static final Key<Boolean> DUAL_CAMERA_SUPPORT;
    public static final Key<Integer> DUAL_CAMERA_MODE;
    public static final Key<Boolean> DUAL_CAMERA_MODE_SHOW_SLAVE;
    public static final Key<Boolean> DUAL_RT_DEPTH;
    public static final Key<Boolean> DUAL_SAVE_DEPTH_MAP;
    public static final Key<Integer> BACK_TYPE;
    public static final Key<Integer> BACK_PHYSICAL_TYPE;
    public static final Key<Integer> VIEWFINDER;
    public static final Key<Integer> ULTRA_WIDE_FACING;
    public static final Key<Boolean> MCF_STORE_ALL_JPEGS;
    public static final Key<Boolean> BATTERY_SAVER_LIMIT_OVR;
    public static final Key<Boolean> BATTERY_LIMIT_OVR;
    public static final Key<Boolean> BATTERY_FEATURE_LIMITED_SHOW_TOAST;
    public static final Key<Boolean> HISTOGRAM_STYLE_RGB;
    public static final Key<Boolean> PRO_LEVELER;
    public static final Key<Boolean> INIT_PRO_MODE;

    public static final Key<Long> CAMERA_LAST_USE;

    public static final Key<Boolean> CINEMAGRAPH_DEBUG;
    public static final Key<Integer> CINEMAGRAPH_FILE_FORMAT;
    public static final Key<Integer> FILE_FORMAT;
    public static final Key<Boolean> DNG_DEBUG;
    public static final Key<Boolean> MCF_AISD;
    public static final Key<Boolean> DEBUG_CAMERA_ID_ENABLE;
    public static final Key<String> DEBUG_CAMERA_ID;
    public static final Key<Integer> DEBUG_ALLOW_DEPTH_3X;

    // Mot Mod extensions
    public static final Key<Boolean> MOT_MOD_CAMERA;
    public static final Key<String> MOT_MOD_NAME;
    public static final Key<String> MOT_MOD_VERSION;
    public static final Key<Integer> MOT_MOD_ZOOM_CUR;
    public static final Key<Integer> MOT_MOD_ZOOM_MAX;
    public static final Key<Integer> MOT_MOD_OPTICAL_ZOOM_MAX;
    public static final Key<Boolean> MOT_MOD_POWER_KEY;
    public static final Key<Boolean> MOT_MOD_ZOOM_IN_KEY;
    public static final Key<Boolean> MOT_MOD_ZOOM_OUT_KEY;
    public static final Key<Boolean> MOT_MOD_ZOOM_EXT_CTRL;
    public static final Key<Boolean> MOT_MOD_FOCUS_KEY;
    public static final Key<Boolean> MOT_MOD_CAMERA_KEY;
    public static final Key<Boolean> MOT_MOD_RAW_SUPPORT;
    public static final Key<Boolean> MOT_MOD_USE_DIGITAL_ZOOM;
    public static final Key<Boolean> MOT_MOD_ZOOM_LOCK;
    public static final Key<String> MOT_MOD_BURST_MAX_FPS;
    // End Mot Mod extensions

    // Panorama
    public static final Key<String> PANO_UI_CONTROL_MODE;
    public static final Key<Size> PANO_PREVIEW_SIZE;
    public static final Key<String> PANO_FOCUS_MODE;
    public static final Key<String> PANO_SENSOR_MODE;
    public static final Key<String> PANO_AUTO_END_SENSOR_MODE;
    public static final Key<String> PANO_CAPTURE_MODE;
    public static final Key<Boolean> PANO_AUTO_ROUND_END;
    public static final Key<Boolean> PANO_MAKE_360_MODE;
    public static final Key<Boolean> PANO_DUMP_INPUT_IMAGE;
    public static final Key<Boolean> PANO_SAVE_OUTPUT_BY_ENGINE;
    public static final Key<Float> PANO_GOAL_ANGLE;
    public static final Key<String> PANO_PROJECTION_MODE;
    public static final Key<String> PANO_MOTION_DETECTION_MODE;
    public static final Key<Size> PANO_SELFIE_PREVIEW_SIZE;
    public static final Key<Size> PANO_SELFIE_PICTURE_SIZE;
    // End Panorama

    // Amazon Search
    public static final Key<Boolean> AMAZON_SEARCH_OVERRIDE;
    public static final Key<Boolean> AMAZON_SEARCH_ENABLED;
    public static final Key<Integer> AMAZON_TERMS_STATUS;
    // End Amazon Search
    public static final Key<Boolean> HASSELBLAD_MENU;
    public static final Key<Integer> CDS_MODE;
    public static final Key<Integer> QCFA_SESSION;
    public static final Key<Boolean> QCFA_REMOSAIC_FINISHED;
    public static final Key<Boolean> MOD_PRINT_ATTACHED;
    public static final Key<Integer> POST_CAPTURE_REVIEW_PRINT;
    public static final Key<Integer> TOP_BAR_PRO;
    public static final Key<Integer> TOP_BAR_PORTRAIT;
    public static final Key<Integer> MOTION_PHOTOS;
    public static final Key<Long> MOTION_PHOTOS_DURATIONS;
    public static final Key<String> LANGUAGE_SELECT;

    //MCF
    public static final Key<Integer> MCF_AUTO_CAPTURE_SMILE;
    public static final Key<Integer> MCF_AUTO_CAPTURE_GESTURE;
    public static final Key<Integer> MCF_COMPOSITION_CAPTURE;

    public static final Key<Boolean> MCF_MLRN_GROUND_TRUTHS_DEBUG;
    public static final Key<String> MCF_MLRN_GROUND_TRUTHS;

    public static final Key<Boolean> MCF_ML_MODEL_INCEPTION;
    public static final Key<Boolean> MCF_ML_MODEL_SSDMOBILENET;
    public static final Key<Boolean> MCF_ML_MODEL_HANDSSSD;
    public static final Key<Boolean> MCF_ML_MODEL_GESTURE_MV1;

    public static final Key<Integer> PHOTOS_APP_STABILIZATION;
    public static final Key<PhotosFiltersManager.Filter> PHOTOS_FILTER;

    /** Key used for getting the name of the current active filter for photos. **/
    public static final Key<String> PHOTOS_FILTER_NAME;

    public static final Key<Boolean> VOYAGER_SHOW_REAR_CAMERA;
    public static final Key<Boolean> VOYAGER_CLI_DISPLAY_SWITCH;
    public static final Key<Boolean> CURRENT_DISPLAY_IS_CLI;
    public static final Key<Boolean> DUAL_SCREEN_REVIEW;
    public static final Key<Boolean> DUAL_SCREEN_ANIMATION;

    public static final Key<Boolean> AI_SCENE_DETECTION_DEBUG;
    public static final Key<Integer> OIS;
    public static final Key<Boolean> AI_SCENE_DETECTION;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_FOOD;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_PET_MOTION;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_PET_STILL;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_TODDLER_STILL;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_TODDLER_MOTION;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_HOLIDAY_LIGHTS;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_SUNSET_SUNRISE;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_MOON;
    public static final Key<Boolean> AI_SCENE_ADJUSTMENT_FIREWORKS;
    public static final List<Key> AI_SCENE_ADJUSTMENT_TYPES;
    public static final Key<Boolean> ADAPTATION_UI;

    /** Background service processing on/off */
    public static final Key<Integer> BG_SERVICE_PROCESSING;
    public static final Key<Integer> SEQ_ID;
    public static final Key<OnLaunchAction> ON_LAUNCH_ACTION;

    public static final List<MeteringRectangle> DEFAULT_ROI_RECT;
    public static final Location DEFAULT_LOCATION;
    public static final NotificationManager.Policy DEFAULT_NOTIFICATION_POLICY;
    public static final Size DEFAULT_SIZE;

    public static final Size SIZE_4M;
    public static final Size SIZE_3P5M;
    public static final Size SIZE_3P8M;
    public static final Size SIZE_4P7M;

    public static final Range<Integer> AE_FPS_DEFAULT;

    public static final Rect SCALAR_CROP_DEFAULT;
    public static final Rect SCALAR_CROP_DEFAULT_SLV;
    public static final Point DEFAULT_SURFACE_SIZE;

    public static final List<Integer> SINGLE_BOKEH_VALUES;
    public static final String[] DEFAULT_CAPTURE_RESULT_KEYS;
    public static final String[] DEFAULT_MENU_DOT;

    public static final List<Integer> AUTO_ON_OFF;
    public static final List<Integer> AUTO_ON_TORCH_OFF;
    public static final List<Integer> FLASH_TORCH_OFF;
    public static final List<Integer> ON_OFF;
    public static final List<Integer> OFF_ON;
    public static final List<Integer> OFF_LIST;
    public static final List<Integer> ON_LIST;
    public static final List<Boolean> TRUE_FALSE;
    public static final List<Boolean> FALSE_LIST;

    public static final List<Integer> STORAGE_VALUES;

    public static final List<Integer> TIMER_VALUES;

    public static final List<String> LANGUAGE_SELECT_VALUES;

    public static final List<Integer> RINGER_MODE_VALUES;

    public static final List<Integer> INTERRUPTION_FILTER_VALUES;

    public static final List<Integer> FACING_VALUES;
    public static final List<Integer> ULTRA_WIDE_FACING_VALUES;
    public static final List<Integer> AA_OCR_VALUES;
    public static final List<Integer> AA_FIRST_USE_VALUES;

    public static final List<Integer> MODE_VALUES;
    public static final List<Integer> MODE_BACK_VALUES;

    public static final List<Integer> CAPTURE_ACTION_VALUES;

    public static final List<Integer> COMPOSITION_GUIDE_VALUES;
    public static final List<Integer> POST_CAPTURE_REVIEW_VALUES;

    public static final List<String> SCENE_MODE_VALUES;
    public static final List<String> COLOR_MODE_VALUES;

    public static final List<String> RELIGHTING_LIGHT_TYPE_VALUES;

    public static final List<String> MLRN_GROUND_TRUTHS_VALUES;

    public static final List<Integer> FOCUS_MODE_VALUES;

    public static final List<Integer> FACE_BEAUTY_VALUES;
    public static final List<Integer> FACE_BEAUTY_CLI_VALUES;
    public static final List<Integer> FACE_BEAUTY_LEVEL_VALUES;

    public static final List<Integer> WHITE_BALANCE_VALUES;

    public static final List<Integer> ISO_VALUES;

    public static final List<Long> EXPOSURE_TIME_VALUES;

    public static final List<Float> GOAL_ANGLE_VALUES;
    public static final List<Integer> DUAL_MODE_VALUES_1;
    public static final List<Integer> DUAL_MODE_VALUES_2;
    public static final List<Integer> DUAL_MODE_VALUES_LOGICAL;
    public static final List<Integer> VIEWFINDER_VALUES;
    public static final List<Float> TIMELAPSE_VALUES;

    public static final List<String> UI_MODE_VALUES;
    public static final List<String> PANO_FOCUS_MODE_VALUES;
    public static final List<String> SENSOR_MODE_VALUES;
    public static final List<String> PANO_CAPTURE_MODE_VALUES;
    public static final List<String> PROJECTION_MODE_VALUES;
    public static final List<String> MOTION_DETECTION_MODE_VALUES;

    public static final List<Integer> SMART_CAMERA_TERMS_VALUES;

    public static final List<Integer> QCFA_SESSIONS;

    public static final List<Long> MOTION_PHOTOS_DURATIONS_VALUES;
    public static final List<Integer> FILE_FORMATS;
    public static final List<Integer> RELIGHTING_PORTRAIT_TAG_VALUES;
    public static final List<Integer> CINEMAGRAPH_FILE_FORMATS;

    private static final Double ASPECT_TOLERANCE;

    /**
     * Static, so a single value is shared by every SettingsManager instance rather than held per
     * object.
     */
    private static Runnable mSmileCaptureRunnable;
    private static Runnable mGestureCaptureRunnable;

    /**
     * Null until a camera id is assigned; readers must handle that state.
     */
    private String mCurrentCameraId;
    /**
     * Starts as an immutable empty map, so calling put on it throws UnsupportedOperationException.
     * The field must be replaced with a new map rather than filled in place.
     */
    private Map<String, CameraCharacteristics> mCameraCharacteristicsMap = Collections.emptyMap();
    /**
     * Indexed by name alone, while Key equality also checks the type. Two keys sharing a name
     * therefore collapse into one entry, and the later put replaces the earlier.
     */
    private Map<String, Key> mSettingNameToSettingKeyMap = new HashMap<>();
    private Map<String, Integer> mAvailableCapabilities = new HashMap<>();
    /**
     * Two levels of lookup, each keyed by a String. The inner map ties a name to a camera2 request
     * key whose value type is left as a wildcard.
     */
    private Map<String, Map<String, CaptureRequest.Key<?>>> mAvailableCaptureRequestKeys =
            new HashMap<>();
    private Map<Key, Setting> mSettingsMap = SettingsFactory.getSettingsMap();
    private EnumMap<CameraType, String> mCameraMap = new EnumMap<>(CameraType.class);
    private Map<String, Map<PhysicalRole , String>> mPhysicalCameraMap = new HashMap<>();

    private Map<Key, String> mPictureSizeSettingsMap = new HashMap<Key, String>();

    private Map<Key, String> mVideoSettingsMap = new HashMap<Key, String>();
    private Map<Key, String> mVideoSlowSettingsMap = new HashMap<Key, String>();

    /**
     * Area in pixels above which a half-size picture is also offered.
     */
    private static final int MAX_HALF_SIZE_JPEG_PIXELS = 8000000; // 8MP

    static {
        HW_FLASH = new Key<>("com.motorola.camera.hw_flash", int.class);
        SETTINGS_LIST =
                new Key<>("com.motorola.camera.settings_list", boolean.class);
        HDR = new Key<>("com.motorola.camera.hdr", int.class);
        HDR_FRONT =
                new Key<>("com.motorola.camera.hdr_front", int.class);
        VIDEO_3D_HDR =
                new Key<>("com.motorola.camera.video_3d_hdr", int.class);
        WATER_MARK =
                new Key<>("com.motorola.camera.water_mark", boolean.class);
        WATERMARK_TIMESTAMP =
                new Key<>("com.motorola.camera.watermark_timestamp", boolean.class);
        CAPTURE_INTENT =
                new Key<>("com.motorola.camera.capture_intent", CaptureIntent.class);
        CAMERA_FACING =
                new Key<>("com.motorola.camera.camera_facing", int.class);
        SHUTTER_TONE =
                new Key<>("com.motorola.camera.shutter_tone", boolean.class);
        FACE_UI = new Key<>("com.motorola.camera.face_ui", boolean.class);
        VIDEO_MODE_DIALOG =
                new Key<>("com.motorola.camera.video_mode_dialog", boolean.class);
        VIDEO_STABILIZATION =
                new Key<>("com.motorola.camera.video_stabilization", int.class);
        STORAGE = new Key<>("com.motorola.camera.storage", int.class);
        ROI_WEIGHT = new Key<>("com.motorola.camera.roi_weight", int.class);
        ROI =
                new Key<>("com.motorola.camera.roi", MeteringRectangle[].class);
        ROI_LOCK =
                new Key<>("com.motorola.camera.roi_lock", boolean.class);
        DTFE = new Key<>("com.motorola.camera.dtfe", boolean.class);
        DTFE_DIALOG =
                new Key<>("com.motorola.camera.dtfe_dialog", boolean.class);
        MULTI_FOCUS_ENABLE = new Key<>("com.motorola.camera.multi_focus_enable", boolean.class);

        QUICK_DRAW =
                new Key<>("com.motorola.camera.quick_draw", boolean.class);

        QUICK_DRAW_DIALOG =
                new Key<>("com.motorola.camera.quick_draw_dialog", boolean.class);

        QUICK_DRAW_TUTORIAL =
                new Key<>("com.motorola.camera.quick_draw_tutorial", boolean.class);

        GEO_LOCATION_ENABLE =
                new Key<>("com.motorola.camera.geo_location_enable", boolean.class);
        GEO_LOCATION_EULA =
                new Key<>("com.motorola.camera.geo_location_eula", boolean.class);
        GEO_LOCATION =
                new Key<>("com.motorola.camera.geo_location", Location.class);
        GEO_LOCATION_STATUS =
                new Key<>("com.motorola.camera.geo_location_status", int.class);
        GEO_LOCATION_ADDRESS =
                new Key<>("com.motorola.camera.geo_location_address", String.class);
        TIMER = new Key<>("com.motorola.camera.timer", int.class);
        AF_CALIBRATION =
                new Key<>("com.motorola.camera.af_calibration", String.class);
        AWB_CALIBRATION =
                new Key<>("com.motorola.camera.awb_calibration", String.class);
        LENS_SHADING_CALIBRATION =
                new Key<>("com.motorola.camera.lens_shading_calibration", String.class);
        RINGER_MODE =
                new Key<>("com.motorola.camera.ringer_mode", int.class);
        INTERRUPTION_FILTER =
                new Key<>("com.motorola.camera.interruption_filter", int.class);
        NOTIFICATION_POLICY =
                new Key<>("com.motorola.camera.notification_policy", NotificationManager.Policy.class);
        DEFAULT_NOTIFICATION_POLICY = null;
        WHITE_BALANCE =
                new Key<>("com.motorola.camera.white_balance", int.class);
        WHITE_BALANCE_KELVIN = new Key<>("com.motorola.camera.white_balance_kelvin", int.class);

        DEFAULT_SIZE = new Size(0, 0);
        SIZE_4M = new Size(2304, 1728);
        SIZE_3P5M = new Size(2880, 1232);
        SIZE_3P8M = new Size(2880, 1330);
        SIZE_4P7M = new Size(2880, 1620);
        PICTURE_SIZE =
                new Key<>("com.motorola.camera.picture_size", Size.class);
        PICTURE_SIZE_REAR =
                new Key<>("com.motorola.camera.picture_size_rear", Size.class);
        PICTURE_SIZE_FRONT =
                new Key<>("com.motorola.camera.picture_size_front", Size.class);
        PICTURE_SIZE_EXTERNAL =
                new Key<>("com.motorola.camera.picture_size_external", Size.class);
        CAPTURE_TAP_ANYWHERE =
                new Key<>("com.motorola.camera.capture_tap_anywhere", boolean.class);
        AUTO_SMILE_CAPTURE =
                new Key<>("com.motorola.camera.auto_smile_capture", boolean.class);
        GESTURE_CAPTURE =
                new Key<>("com.motorola.camera.auto_gesture_capture", boolean.class);
        SMART_COMPOSITION =
                new Key<>("com.motorola.camera.smart_composition", boolean.class);
        CAMERA_STOP_COUNT =
                new Key<>("com.motorola.camera.stop_count", int.class);
        PREVIEW_SIZE =
                new Key<>("com.motorola.camera.preview_size", Size.class);
        SHOW_ALL_SIZES =
                new Key<>("com.motorola.camera.show_all_sizes", boolean.class);
        VIDEO_SIZE =
                new Key<>("com.motorola.camera.video_size", VideoFormat.class);
        VIDEO_SIZE_REAR =
                new Key<>("com.motorola.camera.video_size_rear", VideoFormat.class);
        VIDEO_SIZE_FRONT =
                new Key<>("com.motorola.camera.video_size_front", VideoFormat.class);
        VIDEO_SIZE_EXTERNAL =
                new Key<>("com.motorola.camera.video_size_external", VideoFormat.class);
        VIDEO_SIZE_ACTION =
                new Key<>("com.motorola.camera.video_size_action", VideoFormat.class);

        VIDEO_SLOW_MO_SIZE =
                new Key<>("com.motorola.camera.video_slow_mo_size", VideoFormat.class);
        VIDEO_SLOW_MO_SIZE_REAR =
                new Key<>("com.motorola.camera.video_slow_mo_size_rear", VideoFormat.class);
        VIDEO_SLOW_MO_SIZE_FRONT =
                new Key<>("com.motorola.camera.video_slow_mo_size_front", VideoFormat.class);
        VIDEO_SLOW_MO_SIZE_EXTERNAL =
                new Key<>("com.motorola.camera.video_slow_mo_size_external", VideoFormat.class);
        VIDEO_TIMELAPSE =
                new Key<> ("com.motorola.camera.video_timelapse", Float.class);
        AE_COMPENSATION =
                new Key<>("com.motorola.camera.ae.compensation", int.class);

        AE_COMPENSATION_PRO =
                new Key<>("com.motorola.camera.ae.compensation.pro", int.class);

        AE_FPS_DEBUG_ENABLE =
                new Key<>("com.motorola.camera.preview_fps_debug_enable", boolean.class);

        AE_FPS_DEFAULT = new Range<>(0, 0);
        AE_FPS_RANGE =
                new Key<>("com.motorola.camera.preview_fps_range", Range.class);

        AE_FPS_RANGE_FRNT_OVR =
                new Key<>("com.motorola.camera.preview_fps_range_frnt_ovr", Range.class);

        AE_FPS_RANGE_BACK_OVR =
                new Key<>("com.motorola.camera.preview_fps_range_back_ovr", Range.class);

        ZOOM =
                new Key<>("com.motorola.camera.zoom", Float.class);
        ZOOM_LIMIT_MAX =
                new Key<>("com.motorola.camera.zoom_limit_max", Float.class);

        SCALAR_CROP_DEFAULT = new Rect();
        ZOOM_CROP_REGION =
                new Key<>("com.motorola.camera.zoom_crop_region", Rect.class);
        SCALAR_CROP_DEFAULT_SLV = new Rect();
        ZOOM_CROP_REGION_SLV =
                new Key<>("com.motorola.camera.zoom_crop_region_slv", Rect.class);
        FOCUS_BRACKET =
                new Key<>("com.motorola.camera.focus_bracket", Boolean.class);
        ALWAYS_AWARE =
                new Key<>("com.motorola.camera.always_aware_2", int.class);

        APP_INFO =
                new Key<>("com.motorola.camera.app_info", Boolean.class);
        MEMORY_STATS =
                new Key<>("com.motorola.camera.app_info_meory_stats", Boolean.class);
        PLOT_ENABLE = new Key<>("com.motorola.camera.plot_enable", Boolean.class);
        PLOT_CAPTURE_RESULT_KEYS =
                new Key<>("com.motorola.camera.plot_capture_result_keys", String[].class);
        PLOT_CPU_FREQ_0_3 =
                new Key<>("com.motorola.camera.plot_cpu_freq_0_3", Boolean.class);
        PLOT_CPU_FREQ_4_7 =
                new Key<>("com.motorola.camera.plot_cpu_freq_4_7", Boolean.class);

        PLOT_PREVIEW_RATE =
                new Key<>("com.motorola.camera.plot_preview_rate", Boolean.class);
        DEFAULT_SURFACE_SIZE = new Point();
        SURFACE_SIZE =
                new Key<>("com.motorola.camera.surface_size", Point.class);
        SCREEN_BRIGHTNESS_BUMP =
                new Key<>("com.motorola.camera.screen_brightness_bump", Boolean.class);
        MODE =
                new Key<>("com.motorola.camera.mode", Integer.class);
        MODE_SLIDER =
                new Key<>("com.motorola.camera.mode.slider", Integer.class);
        MODE_MENU =
                new Key<>("com.motorola.camera.mode.menu", Integer.class);
        CAPTURE_ACTION =
                new Key<>("com.motorola.camera.capture_action", Integer.class);
        CAMCORDER_PROFILE =
                new Key<>("com.motorola.camera.camcorder_profile", CamcorderProfile.class);
        CRITICAL_PERMISSION_FIRST_REQUEST =
                new Key<>("com.motorola.camera.critical_permission_first_request", boolean.class);
        LOCATION_PERMISSION_FIRST_REQUEST =
                new Key<>("com.motorola.camera.location_permission_first_request", boolean.class);
        AUDIO_PERMISSION_FIRST_REQUEST =
                new Key<>("com.motorola.camera.audio_permission_first_request", boolean.class);
        COMPOSITION_GUIDE =
                new Key<>("com.motorola.camera.composition_guide", int.class);
        POST_CAPTURE_REVIEW =
                new Key<>("com.motorola.camera.post_capture_review", int.class);
        ASSISTIVE_GRID =
                new Key<>("com.motorola.camera.assistive_grid", boolean.class);
        FRONT_MIRROR =
                new Key<>("com.motorola.camera.front_mirror", boolean.class);
        GOOGLE_LENS =
                new Key<>("com.motorola.camera.google_lens", boolean.class);
        SCENE_MODE =
                new Key<>("com.motorola.camera.scene_mode", String.class);
        COLOR_MODE =
                new Key<>("com.motorola.camera.color_mode", String.class);
        MANUAL_FOCUS =
                new Key<>("com.motorola.camera.manual_focus", float.class);
        FACE_BEAUTY_REGION_CONFIG =
                new Key<>("com.motorola.camera.face_beauty_region", int.class);
        FACE_BEAUTY =
                new Key<>("com.motorola.camera.face_beauty", int.class);
        FACE_BEAUTY_LEVEL =
                new Key<> ("com.motorola.camera.face_beauty_level", int.class);
        SELECTIVE_COLOR =
                new Key<>("com.motorola.camera.selective_color", boolean.class);
        SELECTIVE_COLOR_PIXEL =
                new Key<>("com.motorola.camera.selective_color_pixel", int.class);
        SELECTIVE_COLOR_THRESHOLD =
                new Key<>("com.motorola.camera.selective_color_threshold", int.class);
        SELECTIVE_COLOR_ROI =
                new Key<>("com.motorola.camera.selective_color_roi", PointF.class);

        CUTOUT_DEFAULT_LEVEL =
                new Key<>("com.motorola.camera.cutout_default_level", int.class);

        RTBOKEH_LEVEL =
                new Key<>("com.motorola.camera.rtbokeh_level", int.class);
        RTBOKEH_ROI =
                new Key<>("com.motorola.camera.rtbokeh_roi", Point.class);
        RTBOKEH_STATES =
                new Key<>("com.motorola.camera.rtbokeh_states", int.class);
        SINGLE_BOKEH_LEVEL =
                new Key<>("com.motorola.camera.single_bokeh_level", int.class);
        SINGLE_BOKEH =
                new Key<>("com.motorola.camera.single_bokeh", int.class);
        REPROC_ALLOW =
                new Key<>("com.motorola.camera.reproc_allow", boolean.class);

        ISO =
                new Key<>("com.motorola.camera.iso", int.class);
        EXPOSURE_TIME =
                new Key<>("com.motorola.camera.exposure_time", long.class);

        NATIVE_MAX_EXPOSURE_TIME =
                new Key<>("com.motorola.camera.native_max_exposure_time", long.class);

        MCF_ALLOW =
                new Key<>("com.motorola.camera.mcf_allow", boolean.class);
        MCF_DEBUG_MASK0 =
                new Key<>("com.motorola.camera.mcf_debug_mask0", int.class);
        MCF_DEBUG_MASK1 =
                new Key<>("com.motorola.camera.mcf_debug_mask1", int.class);
        MCF_DEBUG_MASK2 =
                new Key<>("com.motorola.camera.mcf_debug_mask2", int.class);
        MCF_DEBUG_MASK3 =
                new Key<>("com.motorola.camera.mcf_debug_mask3", int.class);
        MCF_DEBUG_MASK4 =
                new Key<>("com.motorola.camera.mcf_debug_mask4-jpegDumpApp6", int.class);
        MCF_DEBUG_LOGDD_MASK =
                new Key<>("com.motorola.camera.mcf_debug_logdd_mask", int.class);
        MCF_DEBUG_LOGAD_MASK =
                new Key<>("com.motorola.camera.mcf_debug_logad_mask", String.class);
        MCF_DEBUG_LOGML_MASK =
                new Key<>("com.motorola.camera.mcf_debug_logml_mask", int.class);
        MCF_OVERRIDE_CONFIG =
                new Key<>("com.motorola.camera.mcf_override_config", boolean.class);
        MCF_SR_ENABLE =
                new Key<>("com.motorola.camera.mcf_sr_enable", boolean.class);
        MCF_SN_ENABLE =
                new Key<>("com.motorola.camera.mcf_sn_enable", boolean.class);
        MCF_SN_STATUS =
                new Key<>("com.motorola.camera.mcf_sn_status", boolean.class);
        MCF_UBI_FOCUS_ENABLE =
                new Key<>("com.motorola.camera.mcf_ubi_focus_enable", boolean.class);
        RELIGHTING =
                new Key<>("com.motorola.camera.relighting", boolean.class);

        RELIGHTING_ANIMATION_DURATION =
                new Key<>("com.motorola.camera.relighting_animation_duration", Long.class);

        RELIGHTING_LIGHT_TYPE =
                new Key<>("com.motorola.camera.relighting_light_type", String.class);

        RELIGHTING_PORTRAIT_SELECTED =
                new Key<>("com.motorola.camera.relighting_portrait_selected", int.class);

        RELIGHTING_UPDATE_TIME =
                new Key<>("com.motorola.camera.relighting_update_time", long.class);

        RELIGHTING_DIALOG_TIME =
                new Key<>("com.motorola.camera.relighting_dialog_time", long.class);

        RELIGHTING_DIALOG_COUNT =
                new Key<>("com.motorola.camera.relighting_dialog_count", int.class);

        RELIGHTING_TIME_WAIT_FIRST =
                new Key<>("com.motorola.camera.relighting_time_wait_first", long.class);

        RELIGHTING_TIME_WAIT_REPEAT =
                new Key<>("com.motorola.camera.relighting_time_wait_repeat", long.class);

        ACTIVITY_TIMEOUT =
                new Key<>("com.motorola.camera.activity_timeout", boolean.class);
        RENDER_PREVIEW_CONTINUOUSLY =
                new Key<>("com.motorola.camera.render_preview_continuously", boolean.class);
        MS_AVG_CAPTURE_TIME =
                new Key<>("com.motorola.camera.ms_avg_capture_time", int.class);

        DUAL_CAMERA_SUPPORT =
                new Key<>("com.motorola.camera.dual_camera_support", boolean.class);

        DUAL_CAMERA_MODE =
                new Key<>("com.motorola.camera.dual_camera_mode", int.class);

        DUAL_CAMERA_MODE_SHOW_SLAVE =
                new Key<>("com.motorola.camera.dual_camera_show_slave", boolean.class);

        DUAL_RT_DEPTH =
                new Key<>("com.motorola.camera.dual_rt_depth", boolean.class);

        DUAL_SAVE_DEPTH_MAP =
                new Key<>("com.motorola.camera.dual_save_depth_map", boolean.class);

        BACK_TYPE =
                new Key<>("com.motorola.camera.back_camera_type", int.class);

        BACK_PHYSICAL_TYPE =
                new Key<>("com.motorola.camera.back_camera_physical_type", int.class);

        VIEWFINDER =
                new Key<>("com.motorola.camera.viewfinder", int.class);

        ULTRA_WIDE_FACING =
                new Key<>("com.motorola.camera.ultra_wide_facing", int.class);

        MCF_STORE_ALL_JPEGS =
                new Key<>("com.motorola.camera.mcf_store_all_jpegs", boolean.class);

        BATTERY_SAVER_LIMIT_OVR =
                new Key<>("com.motorola.camera.batter_saver_limit_ovr", boolean.class);

        BATTERY_LIMIT_OVR =
                new Key<>("com.motorola.camera.battery_limit_ovr", boolean.class);

        BATTERY_FEATURE_LIMITED_SHOW_TOAST =
                new Key<>("com.motorola.camera.battery_save_show_toast", boolean.class);

        HISTOGRAM_STYLE_RGB =
                new Key<>("com.motorola.camera.histogram_style_rgb", boolean.class);

        PRO_LEVELER =
                new Key<>("com.motorola.camera.pro_leveler", boolean.class);

        INIT_PRO_MODE =
                new Key<>("com.motorola.camera.init_pro_mode", boolean.class);

        // Last time camera use
        CAMERA_LAST_USE  =
                new Key<>("com.motorola.camera.last_use", long.class);

        CINEMAGRAPH_DEBUG  =
                new Key<>("com.motorola.camera.cinemagraph_debug", boolean.class);
        CINEMAGRAPH_FILE_FORMAT  =
                new Key<>("com.motorola.camera.cinemagraph_file_format", int.class);

        FILE_FORMAT  =
                new Key<>("com.motorola.camera.file_format", int.class);

        DNG_DEBUG  =
                new Key<>("com.motorola.camera.dng_debug", boolean.class);

        MCF_AISD  =
                new Key<>("com.motorola.camera.mcf_aisd", boolean.class);

        // Debug camera ID
        DEBUG_CAMERA_ID_ENABLE  =
                new Key<>("com.motorola.camera.debug_camera_id_enable", boolean.class);
        DEBUG_CAMERA_ID  =
                new Key<>("com.motorola.camera.debug_camera_id", String.class);

        // Allow 3X depth camera
        DEBUG_ALLOW_DEPTH_3X  =
                new Key<>("com.motorola.camera.debug_allow_depth_3x", int.class);

        // MOD properties
        MOT_MOD_CAMERA  =
                new Key<>("com.motorola.camera.mot_mod_camera", boolean.class);
        MOT_MOD_NAME  =
                new Key<>("com.motorola.camera.mot_mod_name", String.class);
        MOT_MOD_VERSION  =
                new Key<>("com.motorola.camera.mot_mod_version", String.class);
        MOT_MOD_ZOOM_CUR  =
                new Key<>("com.motorola.camera.mot_mod_zoom_current", int.class);
        MOT_MOD_ZOOM_MAX  =
                new Key<>("com.motorola.camera.mot_mod_zoom_max", int.class);
        MOT_MOD_OPTICAL_ZOOM_MAX  =
                new Key<>("com.motorola.camera.mot_mod_optical_zoom_max", int.class);
        MOT_MOD_POWER_KEY  =
                new Key<>("com.motorola.camera.mot_mod_supplemental_power_key", boolean.class);
        MOT_MOD_ZOOM_IN_KEY  =
                new Key<>("com.motorola.camera.mot_mod_supplemental_zoom_in_key", boolean.class);
        MOT_MOD_ZOOM_OUT_KEY  =
                new Key<>("com.motorola.camera.mot_mod_supplemental_zoom_out_key", boolean.class);
        MOT_MOD_ZOOM_EXT_CTRL  =
                new Key<>("com.motorola.camera.mot_mod_supplemental_zoom_external_control",
                        boolean.class);
        MOT_MOD_FOCUS_KEY  =
                new Key<>("com.motorola.camera.mot_mod_supplemental_focus_key", boolean.class);
        MOT_MOD_CAMERA_KEY  =
                new Key<>("com.motorola.camera.mot_mod_supplemental_camera_key", boolean.class);
        MOT_MOD_RAW_SUPPORT  =
                new Key<>("com.motorola.camera.mot_mod_supported_raw", boolean.class);
        MOT_MOD_USE_DIGITAL_ZOOM  =
                new Key<>("com.motorola.camera.mot_mod_use_digital_zoom", boolean.class);
        MOT_MOD_ZOOM_LOCK  =
                new Key<>("com.motorola.camera.mot_mod_zoom_lock", boolean.class);
        MOT_MOD_BURST_MAX_FPS  =
                new Key<>("com.motorola.camera.mot_mod_burst_max_fps", String.class);

        DEFAULT_CAPTURE_RESULT_KEYS = new String[0];
        DEFAULT_MENU_DOT = new String[0];
        // Panorama
        PANO_UI_CONTROL_MODE =
                new Key<>("com.motorola.camera.pano_ui_control_mode", String.class);
        PANO_PREVIEW_SIZE =
                new Key<>("com.motorola.camera.pano_preview_size", Size.class);
        PANO_FOCUS_MODE =
                new Key<>("com.motorola.camera.pano_focus_mode", String.class);
        PANO_SENSOR_MODE =
                new Key<>("com.motorola.camera.pano_sensor_mode", String.class);
        PANO_AUTO_END_SENSOR_MODE =
                new Key<>("com.motorola.camera.pano_auto_end_sensor_mode", String.class);
        PANO_CAPTURE_MODE =
                new Key<>("com.motorola.camera.pano_capture_mode", String.class);
        PANO_AUTO_ROUND_END =
                new Key<>("com.motorola.camera.pano_auto_round_end", boolean.class);
        PANO_MAKE_360_MODE =
                new Key<>("com.motorola.camera.pano_make_360_mode", boolean.class);
        PANO_DUMP_INPUT_IMAGE =
                new Key<>("com.motorola.camera.pano_dump_input_image", boolean.class);
        PANO_SAVE_OUTPUT_BY_ENGINE =
                new Key<>("com.motorola.camera.pano_save_output_by_engine", boolean.class);
        PANO_GOAL_ANGLE =
                new Key<>("com.motorola.camera.pano_goal_angle", float.class);
        PANO_PROJECTION_MODE =
                new Key<>("com.motorola.camera.pano_projection_mode", String.class);
        PANO_MOTION_DETECTION_MODE =
                new Key<>("com.motorola.camera.pano_motion_detection_mode", String.class);
        PANO_SELFIE_PREVIEW_SIZE =
                new Key<>("com.motorola.camera.pano_selfie_preview_size", Size.class);
        PANO_SELFIE_PICTURE_SIZE =
                new Key<>("com.motorola.camera.pano_selfie_picture_size", Size.class);

        // Amazon
        AMAZON_SEARCH_OVERRIDE =
                new Key<>("com.motorola.camera.amz_search_override", Boolean.class);
        AMAZON_SEARCH_ENABLED =
                new Key<>("com.motorola.camera.amz_search_enabled", Boolean.class);
        AMAZON_TERMS_STATUS =
                new Key<>("com.motorola.camera.amz_terms_status", Integer.class);

        // Hasselblad menu option
        HASSELBLAD_MENU =
                new Key<>("com.motorola.camera.hasselblad_menu", boolean.class);

        CDS_MODE =
                new Key<>("com.motorola.camera.cds_mode", int.class);

        QCFA_SESSION =
                new Key<>("com.motorola.camera.qcfa_session", int.class);

        QCFA_REMOSAIC_FINISHED =
                new Key<>("com.motorola.camera.qcfa_remosaic_finished", boolean.class);

        MOD_PRINT_ATTACHED =
                new Key<>("com.motorola.camera.mod_print_attached", boolean.class);

        POST_CAPTURE_REVIEW_PRINT =
                new Key<>("com.motorola.camera.post_capture_review_print", int.class);

        TOP_BAR_PRO =
                new Key<>("com.motorola.camera.top_bar_pro", Integer.class);

        TOP_BAR_PORTRAIT =
                new Key<>("com.motorola.camera.top_bar_portrait", Integer.class);

        // Motion Photos
        MOTION_PHOTOS =
                new Key<>("com.motorola.camera.motion_photos", Integer.class);
        MOTION_PHOTOS_DURATIONS =
                new Key<>("com.motorola.camera.motion_photos_durations", long.class);

        // Language Selection
        LANGUAGE_SELECT =
                new Key<>("com.motorola.camera.lang_select", String.class);

        // Moto Smart Camera
        MCF_AUTO_CAPTURE_SMILE  =
                new Key<>("com.motorola.camera.mcf_auto_capture_smile", Integer.class);
        MCF_AUTO_CAPTURE_GESTURE  =
                new Key<>("com.motorola.camera.mcf_auto_capture_gesture", Integer.class);
        MCF_COMPOSITION_CAPTURE  =
                new Key<>("com.motorola.camera.mcf_composition", Integer.class);

        MCF_MLRN_GROUND_TRUTHS_DEBUG  =
                new Key<>("com.motorola.camera.mcf_mlrn_ground_truths_debug", Boolean.class);
        MCF_MLRN_GROUND_TRUTHS  =
                new Key<>("com.motorola.camera.mcf_mlrn_ground_truths", String.class);

        // MCF ML model configuration options
        MCF_ML_MODEL_INCEPTION =
                new Key<>("com.motorola.camera.mcf_ml_model_inception", Boolean.class);
        MCF_ML_MODEL_SSDMOBILENET =
                new Key<>("com.motorola.camera.mcf_ml_model_ssd_mobilenet", Boolean.class);
        MCF_ML_MODEL_HANDSSSD =
                new Key<>("com.motorola.camera.mcf_ml_model_hands_ssd", Boolean.class);
        MCF_ML_MODEL_GESTURE_MV1 =
                new Key<>("com.motorola.camera.mcf_ml_model_gesture", Boolean.class);

        PHOTOS_APP_STABILIZATION =
                new Key<>("com.motorola.camera.photos_app_stabilization", int.class);

        PHOTOS_FILTER =
                new Key<>("com.motorola.camera.photos_filter", PhotosFiltersManager.Filter.class);

        PHOTOS_FILTER_NAME =
                new Key<>("com.motorola.camera.photos_filter_name", String.class);

        VOYAGER_SHOW_REAR_CAMERA =
                new Key<>("com.motorola.camera.voyager_show_rear_camera",
                        Boolean.class);

        VOYAGER_CLI_DISPLAY_SWITCH =
                new Key<>("com.motorola.camera.voyager_cli_display_switch",
                        Boolean.class);

        CURRENT_DISPLAY_IS_CLI =
                new Key<>("com.motorola.camera.current_display_is_cli",
                        boolean.class);

        DUAL_SCREEN_REVIEW =
                new Key<>("com.motorola.camera.dual_screen_review",
                        boolean.class);

        DUAL_SCREEN_ANIMATION =
                new Key<>("com.motorola.camera.dual_screen_animation",
                        boolean.class);

        // AI Scene Detection keys
        AI_SCENE_DETECTION_DEBUG =
                new Key<>("com.motorola.camera.ai_scene_detection_debug", Boolean.class);
        OIS   =
                new Key<>("com.motorola.camera.ois", Integer.class);
        AI_SCENE_DETECTION =
                new Key<>("com.motorola.camera.ai_scene_detection", Boolean.class);
        AI_SCENE_ADJUSTMENT_FOOD =
                new Key<>("com.motorola.camera.ai_scene_adjustment_food", Boolean.class);
        AI_SCENE_ADJUSTMENT_PET_MOTION =
                new Key<>("com.motorola.camera.ai_scene_adjustment_pet_motion", Boolean.class);
        AI_SCENE_ADJUSTMENT_PET_STILL =
                new Key<>("com.motorola.camera.ai_scene_adjustment_pet_still", Boolean.class);
        AI_SCENE_ADJUSTMENT_TODDLER_STILL =
                new Key<>("com.motorola.camera.ai_scene_adjustment_toddler_still", Boolean.class);
        AI_SCENE_ADJUSTMENT_TODDLER_MOTION =
                new Key<>("com.motorola.camera.ai_scene_adjustment_toddler_motion", Boolean.class);
        AI_SCENE_ADJUSTMENT_HOLIDAY_LIGHTS =
                new Key<>("com.motorola.camera.ai_scene_adjustment_holiday_lights", Boolean.class);
        AI_SCENE_ADJUSTMENT_SUNSET_SUNRISE =
                new Key<>("com.motorola.camera.ai_scene_adjustment_sunset_sunrise", Boolean.class);
        AI_SCENE_ADJUSTMENT_MOON =
                new Key<>("com.motorola.camera.ai_scene_adjustment_moon", Boolean.class);
        AI_SCENE_ADJUSTMENT_FIREWORKS =
                new Key<>("com.motorola.camera.ai_scene_adjustment_fireworks", Boolean.class);

        AI_SCENE_ADJUSTMENT_TYPES = Collections.unmodifiableList(Arrays.asList(
                AI_SCENE_ADJUSTMENT_FOOD,
                AI_SCENE_ADJUSTMENT_PET_MOTION,
                AI_SCENE_ADJUSTMENT_PET_STILL,
                AI_SCENE_ADJUSTMENT_TODDLER_STILL,
                AI_SCENE_ADJUSTMENT_TODDLER_MOTION,
                AI_SCENE_ADJUSTMENT_HOLIDAY_LIGHTS,
                AI_SCENE_ADJUSTMENT_SUNSET_SUNRISE,
                AI_SCENE_ADJUSTMENT_MOON,
                AI_SCENE_ADJUSTMENT_FIREWORKS
        ));

        ADAPTATION_UI =
                new Key<>("com.motorola.camera.adaptation_ui", Boolean.class);

        BG_SERVICE_PROCESSING =
                new Key<>("com.motorola.camera.bg_service_processing", Integer.class);

        SEQ_ID =
                new Key<>("com.motorola.camera.seqID", Integer.class);

        ON_LAUNCH_ACTION =
                new Key<>("com.motorola.camera.on_launch_action", OnLaunchAction.class);

        DEFAULT_ROI_RECT =
                Collections.singletonList(new MeteringRectangle(0, 0, 0, 0, 0));
        DEFAULT_LOCATION = new Location("");
        AUTO_ON_OFF = Collections.unmodifiableList(Arrays.asList(
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, CaptureRequest.CONTROL_AE_MODE_ON,
                CaptureRequest.CONTROL_AE_MODE_OFF));
        AUTO_ON_TORCH_OFF = Collections.unmodifiableList(Arrays.asList(
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, CaptureRequest.CONTROL_AE_MODE_ON,
                CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CaptureRequest.CONTROL_AE_MODE_OFF));
        FLASH_TORCH_OFF = Collections.unmodifiableList(Arrays.asList(
                CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
                CaptureRequest.CONTROL_AE_MODE_OFF));

        ON_OFF = Collections.unmodifiableList(Arrays.asList(1, 0));
        OFF_ON = Collections.unmodifiableList(Arrays.asList(0, 1));

        SINGLE_BOKEH_VALUES = Collections.unmodifiableList(Arrays
                .asList(1, 0));

        OFF_LIST = Collections.singletonList(0);
        ON_LIST = Collections.singletonList(1);
        TRUE_FALSE = Collections.unmodifiableList(Arrays.asList(true,
                false));

        FALSE_LIST = Collections.singletonList(false);
        STORAGE_VALUES = Collections.unmodifiableList(Arrays.asList(1, 2));
        TIMER_VALUES = Collections.unmodifiableList(Arrays.asList(0, 3, 10));
        LANGUAGE_SELECT_VALUES =
                Collections.unmodifiableList(Arrays.asList("en", "pt", "fr", "de", "it", "ru", "es"));
        RINGER_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(-1, 0, 1, 2));
        INTERRUPTION_FILTER_VALUES =
                Collections.unmodifiableList(Arrays.asList(1, 2, 3, 4, 0, -1));
        FACING_VALUES = Collections.unmodifiableList(Arrays.asList(
                CameraCharacteristics.LENS_FACING_EXTERNAL,
                CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.LENS_FACING_FRONT));
        ULTRA_WIDE_FACING_VALUES =
            Collections.unmodifiableList(Arrays.asList(
                    CameraCharacteristics.LENS_FACING_BACK,
                    CameraCharacteristics.LENS_FACING_FRONT));
        AA_OCR_VALUES = Collections.unmodifiableList(Arrays.asList(
                0, 1, 2, 3));
        AA_FIRST_USE_VALUES = Collections.unmodifiableList(Arrays.asList(
                -1, 0, 1, 2));
        MODE_VALUES = Collections.unmodifiableList(Arrays.asList(
                0, 1, 3, 2, 9, 4, 5, 12, 6, 16, 17, 7, 8, 10, 11, 13, 14, 15,
                18, 19, 20, 22, 24, 23, 25, 26, 27));
        MODE_BACK_VALUES = Collections.unmodifiableList(Arrays.asList(
                0, 1, 2, 9, 5, 12, 3, 4, 6, 16, 17, 7, 8, 10, 11, 13, 14, 15,
                18, 19, 20, 22, 24, 23, 25, 26, 27));
        CAPTURE_ACTION_VALUES = Collections.unmodifiableList(Arrays.asList(
                0, 1, 2));
        COMPOSITION_GUIDE_VALUES =
                Collections.unmodifiableList(Arrays.asList(0, 1, 2, 3, 4));

        POST_CAPTURE_REVIEW_VALUES =
                Collections.unmodifiableList(Arrays.asList(0, 3, -1));

        SCENE_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                "auto", "sports",
                "night-portrait", "backlight-portrait",
                "night-landscape", "landscape"));
        COLOR_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList("none",
                    "mono", "pure"));

        RELIGHTING_LIGHT_TYPE_VALUES = Collections.singletonList("");
        MLRN_GROUND_TRUTHS_VALUES = Collections.singletonList("");

        FOCUS_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(0, 1));
        FACE_BEAUTY_VALUES = Collections.unmodifiableList(Arrays.asList(
                2, 1, 0));
        FACE_BEAUTY_CLI_VALUES = Collections.unmodifiableList(Arrays.asList(
                2, 0));
        FACE_BEAUTY_LEVEL_VALUES =
                Collections.unmodifiableList(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        WHITE_BALANCE_VALUES = Collections.unmodifiableList(Arrays.asList(
                CaptureRequest.CONTROL_AWB_MODE_AUTO,
                CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT,
                CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT,
                CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT,
                CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT));
        ISO_VALUES =
                Collections.unmodifiableList(Arrays.asList(0, 100, 200, 400, 800, 1600, 3200));
        // Exposure times in nanoseconds
        EXPOSURE_TIME_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        0L,
                        166667L,
                        250000L,
                        333333L,
                        500000L,
                        666667L,
                        1000000L,
                        1333333L,
                        2000000L,
                        2857143L,
                        4000000L,
                        5555556L,
                        8000000L,
                        11111111L,
                        16666667L,
                        22222222L,
                        33333333L,
                        50000000L,
                        66666667L,
                        100000000L,
                        125000000L,
                        166666667L,
                        250000000L,
                        333333333L,
                        500000000L,
                        1000000000L,
                        2000000000L,
                        3000000000L,
                        4000000000L,
                        6000000000L,
                        8000000000L,
                        12000000000L,
                        16000000000L,
                        32000000000L
                ));

        GOAL_ANGLE_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        360f, 365f, 370f, 375f, 380f, 385f, 390f, 395f,
                        400f, 405f, 410f, 415f, 420f, 425f, 430f, 435f,
                        440f, 445f, 450f, 455f, 460f, 465f, 470f, 475f,
                        480f
                ));

        DUAL_MODE_VALUES_1 = Collections.unmodifiableList(Arrays.asList(
                0,3,1,5,2,4
        ));
        DUAL_MODE_VALUES_2 = Collections.unmodifiableList(Arrays.asList(
                0,2,4
        ));
        DUAL_MODE_VALUES_LOGICAL = Collections.unmodifiableList(Arrays.asList(
                7,8
        ));
        VIEWFINDER_VALUES = Collections.unmodifiableList(Arrays.asList(
                0,1,2,3
        ));

        SMART_CAMERA_TERMS_VALUES = Collections.unmodifiableList(Arrays.asList(
                0, 1, 2
        ));
        QCFA_SESSIONS = Collections.unmodifiableList(Arrays.asList(
                0,1,2
        ));
        MOTION_PHOTOS_DURATIONS_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        4000L,5000L,6000L,7000L,8000L,9000L,10000L
                ));
        FILE_FORMATS = Collections.unmodifiableList(Arrays.asList(
                0, 1, 2));

        TIMELAPSE_VALUES = Collections.unmodifiableList(Arrays.asList(
                (7.5f), (3.75f), (1.875f), (0.9375f)));

        UI_MODE_VALUES = Collections.unmodifiableList(Arrays.asList(
                "mode1", "mode2"
        ));
        RELIGHTING_PORTRAIT_TAG_VALUES =
                Collections.unmodifiableList(Arrays.asList(2, 1));
        PANO_FOCUS_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        "Auto", "Infinity"
                ));
        SENSOR_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        "Off", "GyroScope", "Rotation Vector"
                ));
        PANO_CAPTURE_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        "REPEATING_REQUEST", "REPEATING_BURST"
                ));
        PROJECTION_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        "Equirectangular", "CentralCylindrical"
                ));
        MOTION_DETECTION_MODE_VALUES =
                Collections.unmodifiableList(Arrays.asList(
                        "Fast", "HighQuality"
                ));

        CINEMAGRAPH_FILE_FORMATS = Arrays.asList(0, 1);

        ASPECT_TOLERANCE = 0.05;

        mSmileCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                SettingsManager.set(MCF_AUTO_CAPTURE_SMILE, 2);
            }
        };

        mGestureCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                SettingsManager.set(MCF_AUTO_CAPTURE_GESTURE, 2);
            }
        };
    }

    /**
     * Typed identifier of a setting, made of its name and its value type.
     */
    public static final class Key<T> implements Serializable {
        /**
         * Both fields are final and hold immutable types, so a Key's hash and equality never
         * change while it is stored in a map or set.
         */
        public final String mName;
        public final Class<T> mType;

        /**
         * The parameters share the field names, so the assignments below need "this." to reach the
         * fields. Without it, each parameter would be assigned to itself and the blank final
         * fields would be left unassigned, which does not compile. Neither argument may be null,
         * because equals and hashCode dereference both fields.
         */
        public Key(String mName, Class<T> mType) {
            this.mName = mName;
            this.mType = mType;
        }

        @Override
        public boolean equals(Object o) {
            // Identity shortcut; it also makes a key equal to itself without touching its fields.
            if (this == o) {
                return true;
            }
            // The null check makes equals(null) return false instead of throwing. Because Key is
            // final, comparing getClass() behaves the same as an instanceof test.
            if (o != null && getClass() == o.getClass()) {
                Key<?> key = (Key<?>) o;
                // Keys are equal only when both name and type match, so two keys with the same
                // name but different value types are distinct and can coexist in hash-based
                // collections.
                return mName.equals(key.mName) && mType.equals(key.mType);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Must stay consistent with equals by mixing in exactly the two fields it compares.
            // For example, a name whose String hash is 97 gives 97 * 31 = 3007 plus the type's
            // hash, with int overflow simply wrapping.
            return mName.hashCode() * 31 + mType.hashCode();
        }

        @Override
        public String toString() {
            // For a Float key this prints the type as Class.toString renders it, e.g.
            // "SettingsManager.Key{mName:x, mType:class java.lang.Float}".
            return "SettingsManager.Key{mName:" + mName + ", mType:" + mType + "}";
        }
    }

    /**
     * BACK_TYPE and BACK_PHYSICAL_TYPE store ordinal() values of this enum. Inserting or
     * reordering constants changes which type a stored integer refers to.
     */
    public enum CameraType {
        FRONT,
        BACK,
        MONO,
        EXTERNAL,
        BACK_WIDE_AUX,
        BACK_SLAVE,
        BACK_VIDEO,
        BACK_WIDE,
        BACK_TELE,
        BACK_MACRO,
        ZOOM_BLENDING,
        LOGICAL_DEPTH,
        LOGICAL_DEPTH3X,
        DEBUG_ID
    }

    public enum PhysicalRole {
        /**
         * The primary physical role in a cluster multi-camera device.
         */
        MAIN("main"),
        /**
         * The secondary physical role in a cluster multi-camera device.
         */
        AUX("aux");

        /**
         * The mapped string value of physical role
         */
        @NonNull
        private final String mPhysicalRoleString;

        PhysicalRole(@NonNull String role) {
            mPhysicalRoleString = role;
        }

        /**
         * Caller will be able be check the returned {@link PhysicalRole} member alternative
         * value and take further action.
         *
         * @param phyRole physical role in a cluster multi-camera device
         * @return {@link PhysicalRole} or {@code null}
         */
        @Nullable
        public static PhysicalRole fromString(@Nullable String phyRole) {
            // Matching ignores case, so "MAIN" and "main" both map to MAIN. A null or unknown
            // string matches nothing and returns null.
            for (PhysicalRole role : PhysicalRole.values()) {
                if (role.mPhysicalRoleString.equalsIgnoreCase(phyRole)) {
                    return role;
                }
            }

            return null;
        }
    }

    /**
     * Keys are indexed by name only. If two keys share a name but differ in type, only one
     * survives in this map.
     */
    private SettingsManager() {
        // Initialize mSettingNameToSettingKeyMap.
        for (Key key : mSettingsMap.keySet()) {
            mSettingNameToSettingKeyMap.put(key.mName, key);
        }
    }

    private static SettingsManager getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * The holder class defers construction until the first getInstance call. JVM class
     * initialization makes that creation happen once, even across threads.
     */
    private static final class LazyLoader {
        private static final SettingsManager INSTANCE = new SettingsManager();
    }

    /**
     * The order matters. cacheCameraIds must fill mCameraMap before any get*Camera lookup, the
     * per-camera loop sets supported values before selectCamera checks allowed facing, and
     * mCurrentCameraId is read only after selectCamera may have reset the facing.
     */
    public static void processCharacteristics(Map<String, CameraCharacteristics> map) {
        final SettingsManager settingsManager = getInstance();
        // Keeps the caller's map reference. It is not copied.
        settingsManager.mCameraCharacteristicsMap = map;
        // Capabilities from a previous call are dropped so repeated calls start empty.
        settingsManager.mAvailableCapabilities.clear();

        setupCustomKeys();
        setupAvailableCaptureRequestKeys();
        cacheCameraIds();

        setupCameraFacing();

        setupAvailableCapabilities();
        setupDtfeSetting();
        setupFlashHwSwSetting();
        setupModeValues();
        setupPictureSizeValues();
        setupCaptureActions();
        setupVideoValues();
        setupReprocessing();
        setupPanoValues();

        for (String cameraId : settingsManager.mCameraCharacteristicsMap.keySet()) {
            setSupportedValues(cameraId, SHUTTER_TONE, TRUE_FALSE);

            setSupportedValues(cameraId, WATER_MARK, TRUE_FALSE);
            setSupportedValues(cameraId, TIMER, TIMER_VALUES);
            setSupportedValues(cameraId, LANGUAGE_SELECT, LANGUAGE_SELECT_VALUES);
            setSupportedValues(cameraId, QUICK_DRAW, TRUE_FALSE);

            setSupportedValues(cameraId, GEO_LOCATION_ENABLE, TRUE_FALSE);

            setSupportedValues(cameraId, CAPTURE_TAP_ANYWHERE, TRUE_FALSE);
            setSupportedValues(cameraId, AUTO_SMILE_CAPTURE, TRUE_FALSE);
            setSupportedValues(cameraId, GESTURE_CAPTURE, TRUE_FALSE);

            setSupportedValues(cameraId, SMART_COMPOSITION, TRUE_FALSE);
            setSupportedValues(cameraId, ASSISTIVE_GRID, TRUE_FALSE);
            setSupportedValues(cameraId, PRO_LEVELER, TRUE_FALSE);

            setSupportedValues(cameraId, GOOGLE_LENS, TRUE_FALSE);

            // HDR starts with no supported values for every camera. processMcfCapabilities later
            // runs setupHdrSupportedValues when MCF is usable.
            setSupportedValues(cameraId, HDR, Collections.<Integer>emptyList());
            setSupportedValues(cameraId, WHITE_BALANCE, WHITE_BALANCE_VALUES);
            setSupportedValues(cameraId, FRONT_MIRROR, TRUE_FALSE);
            setSupportedValues(cameraId, VIDEO_TIMELAPSE, TIMELAPSE_VALUES);
            setSupportedValues(cameraId, DUAL_SCREEN_ANIMATION, TRUE_FALSE);
            setSupportedValues(cameraId, DUAL_SCREEN_REVIEW, TRUE_FALSE);

            setupDualCameraSupportedValues(cameraId);
            setupAlwaysAwareSupportedValues(cameraId);

            setupIsoSetting(cameraId);
            setupExposureTimeSetting(cameraId);
            setupFileFormatSetting(cameraId);

            // Face UI is only offered when the camera can detect at least one face.
            if (map.get(cameraId).get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT) > 0) {
                setSupportedValues(cameraId, FACE_UI, TRUE_FALSE);
            } else {
                setSupportedValues(cameraId, FACE_UI, Collections.<Boolean>emptyList());
            }

            setSupportedValues(cameraId, CDS_MODE, ON_OFF);
            setSupportedValues(cameraId, OIS, AUTO_ON_OFF);
        }

        setup3DHdrSetting();
        setupFlashSetting();
        selectCamera();

        settingsManager.mCurrentCameraId = getCameraId();

        setupDefaultZoom();
    }

    private static void selectCamera() {
        Setting<Integer> setting = get(CAMERA_FACING);
        // A facing that is no longer among the allowed values, for example a stored front facing
        // on a device without one, triggers a reset.
        if (!setting.getAllowedValues().contains(setting.getValue())) {

            resetCamera();

        }
    }

    /**
     * Resolves the camera id from the current facing, mode and back type. The checks run in
     * priority order: dual logical depth, then macro, then the back-type switch, then dual or
     * plain back. Any other facing yields "" rather than null.
     */
    public static String getCameraId() {
        Setting dualCameraMode = get(DUAL_CAMERA_MODE);
        // Reads the stored dual camera mode into the setting before the isDualCameraMode checks
        // below.
        dualCameraMode.getPersistBehavior().performRead(dualCameraMode);
        int currentFacing = get(CAMERA_FACING).getValue();
        if (currentFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return getFrontCamera();
        } else if (currentFacing == CameraCharacteristics.LENS_FACING_BACK) {
            // In dual modes 7 and 8 on a logical dual device, relighting uses the tele camera only
            // with zoom blending and a LOGICAL_DEPTH3X type. Otherwise it uses the plain back
            // camera.
            if (SettingsHelper.isDualLogicalCameraSupported()
                    && (SettingsHelper.isDualCameraMode(7) ||
                    SettingsHelper.isDualCameraMode(8))) {
                // This value is compared with CameraType ordinals, not with a camera id.
                int logicalDepthDualCameraType = get(BACK_PHYSICAL_TYPE).getValue();
                if (SettingsHelper.isRelightingSelected()) {
                    if (SettingsHelper.isZoomBlendingSupported()
                            && logicalDepthDualCameraType == CameraType.LOGICAL_DEPTH3X.ordinal()) {
                        return getBackTeleCamera();
                    } else {
                        return getBackCamera();
                    }
                } else {
                    return logicalDepthDualCameraType == CameraType.LOGICAL_DEPTH3X.ordinal()
                            ? getBackLogicalDepth3XCamera() : getBackLogicalDepthCamera();
                }
            } else if (SettingsHelper.isBackMacroModeSupported() && SettingsHelper.isMacroMode(get(MODE).getValue())) {
                return getBackMacroCamera();
            } else if (SettingsHelper.isBackSwitchSupported()) {
                int backType = get(BACK_TYPE).getValue();
                if (backType == CameraType.DEBUG_ID.ordinal()) {
                    return get(DEBUG_CAMERA_ID).getValue();
                } else if (backType == CameraType.BACK_WIDE.ordinal()) {
                    String wideCameraId = getBackWideCamera();
                    // When the wide and ultra-wide ids coincide, the wide id goes through
                    // getBackMainCamera, so an unsupported mode or slow motion can redirect it.
                    return Objects.equals(wideCameraId, getBackUltraWideCamera()) ? getBackMainCamera(wideCameraId) : wideCameraId;
                } else if (backType == CameraType.BACK_TELE.ordinal()) {
                    return getBackMainCamera(getBackTeleCamera());
                } else if (backType == CameraType.BACK_VIDEO.ordinal()) {
                    String videoCameraId = getBackVideoCamera();
                    if (!get(MODE).getAllowedSupportedValues(videoCameraId).contains(get(MODE).getValue())) {
                        // Action Camera Mode not supported. Fallback to back camera
                        return getBackCamera();
                    }
                    return videoCameraId;
                } else if (backType == CameraType.ZOOM_BLENDING.ordinal()) {
                    String zoomBlendingCameraId = getBackZoomBlendingCamera();
                    int mode = get(MODE).getValue();
                    // For any other current mode, falls back by physical type: tele, ultra-wide,
                    // or else the back camera.
                    if (!get(MODE).getSupportedValues(zoomBlendingCameraId).contains(mode)) {
                        // Zoom Blending not supported in current selected mode. Fallback to back main camera
                        int logicalDualCameraType = get(BACK_PHYSICAL_TYPE).getValue();
                        if (logicalDualCameraType == CameraType.BACK_TELE.ordinal()) {
                            zoomBlendingCameraId = getBackTeleCamera();
                        } else if (logicalDualCameraType == CameraType.BACK_WIDE.ordinal()) {
                            zoomBlendingCameraId = getBackUltraWideCamera();
                        } else {
                            zoomBlendingCameraId = getBackCamera();
                        }
                    } else if (mode == MODE_VIDEO || mode == MODE_VIDEO_TIMELAPSE) {
                        Setting videoSettings = get(VIDEO_SIZE);
                        videoSettings.getPersistBehavior().performRead(videoSettings, zoomBlendingCameraId);
                        if (SettingsHelper.isZoomRangeLimited((VideoFormat) videoSettings.getValue())) {
                            // Limited zoom range. Fallback to back main camera
                            zoomBlendingCameraId = getBackCamera();
                        }
                    }
                    return zoomBlendingCameraId;
                } else if (backType == CameraType.LOGICAL_DEPTH.ordinal()) {
                    return getBackLogicalDepthCamera();
                } else if (backType == CameraType.LOGICAL_DEPTH3X.ordinal()) {
                    return getBackLogicalDepth3XCamera();
                }
            }
            // Also reached when the back switch is supported but BACK_TYPE matches none of the
            // branches above.
            final String result;
            if (SettingsHelper.isDualCameraSupported()) {
                if (SettingsHelper.isDualDepthMode()) {
                    result = getBackCamera();
                } else {
                    if (SettingsHelper.isDualCameraMode(1)) {
                        result = getBackMonoCamera();
                    } else {
                        result = getBackCamera();
                    }
                }
            } else {
                result = getBackCamera();
            }
            return result;
        } else if (currentFacing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
            return getExternalCamera();
        }
        return "";
    }

    /**
     * Returns auxCameraId unchanged unless the current mode is unsupported on it, or it is the
     * wide camera in slow motion without wide slow-motion support. In those cases it returns the
     * zoom blending camera if that supports the mode, else the back camera.
     */
    private static String getBackMainCamera(String auxCameraId) {
        String backMainCameraId = auxCameraId;
        // For aux camera, check if mode supported first.
        if (!get(MODE).getSupportedValues(auxCameraId).contains(get(MODE).getValue())
                // or Slow motion not supported by aux camera
                || (Objects.equals(auxCameraId, getBackWideCamera()) && SettingsHelper.isSlowMotionMode() && !SettingsHelper.isSlowMotionSupportedByBackWide())) {
            backMainCameraId = getBackCamera();
            if (SettingsHelper.isZoomBlendingSupported()) {
                String zoomBlendingId = getBackZoomBlendingCamera();
                if (get(MODE).getSupportedValues(zoomBlendingId).contains(get(MODE).getValue())) {
                    // Prefer the zoom blending camera when it supports the current mode
                    backMainCameraId = zoomBlendingId;
                }
            }
        }
        return backMainCameraId;
    }

    private static void cacheCameraIds() {
        // Find mono camera and action camera by use a filter.
        final SettingsManager settingsManager = getInstance();
        // Entries are only ever added here. The map is not cleared, so ids from an earlier call
        // remain unless they are overwritten.
        EnumMap<CameraType, String> cameraMap = settingsManager.mCameraMap;
        for (Map.Entry<String, CameraCharacteristics> entry : settingsManager.mCameraCharacteristicsMap.entrySet()) {
            CameraCharacteristics cc = entry.getValue();
            String cameraId = entry.getKey();
            int facing = cc.get(CameraCharacteristics.LENS_FACING);
            final Byte isMono = CustomKeyHelper.META_DATA_MONO_ONLY_KEY.getValue(cameraId, cc);
            final Byte isBayer = CustomKeyHelper.META_DATA_AUX_BAYER_KEY.getValue(cameraId, cc);
            final Byte isWideAux = CustomKeyHelper.META_DATA_AUX_MASTER_KEY.getValue(cameraId, cc);
            final Byte isVideoAction = CustomKeyHelper.META_DATA_ACTION_VIDEO_KEY.getValue(cameraId, cc);
            final Byte isWideAction = CustomKeyHelper.META_DATA_ACTION_WIDE_KEY.getValue(cameraId, cc);
            final Byte isTeleAction = CustomKeyHelper.META_DATA_ACTION_TELE_KEY.getValue(cameraId, cc);
            final Byte isMacroAction = CustomKeyHelper.META_DATA_ACTION_MACRO_KEY.getValue(cameraId, cc);
            // The custom keys may be null on this platform. logicalType and logicalDepthScene are
            // then null and never throw.
            final Byte logicalType = CustomKeyHelper.META_DATA_LOGICAL_TYPE_KEY != null ? getCameraCharacteristic(cameraId,
                    CustomKeyHelper.META_DATA_LOGICAL_TYPE_KEY) : null;
            final String logicalDepthScene = CustomKeyHelper.META_DATA_LOGICAL_DEPTH_SCENE_KEY != null ?
                    getCameraCharacteristic(cameraId,
                            CustomKeyHelper.META_DATA_LOGICAL_DEPTH_SCENE_KEY) : null;
            if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                cameraMap.put(CameraType.EXTERNAL, cameraId);
            } else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                cameraMap.put(CameraType.FRONT, cameraId);
            } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                boolean foundMono = isMono != null && isMono == 1;
                boolean foundBayer = isBayer != null && isBayer == 1;
                boolean foundWideAux = isWideAux != null && isWideAux == 1;
                boolean foundActionVideo = isVideoAction != null && isVideoAction == 1;
                boolean foundWideAction = isWideAction != null && isWideAction == 1;
                boolean foundTeleAction = isTeleAction != null && isTeleAction == 1;
                boolean foundMacroAction = isMacroAction != null && isMacroAction == 1;
                // A camera counts as logical depth when its logical type is 1 or 7, or when it has
                // no logical type but does report a depth scene.
                boolean foundLogicalDepth = (logicalType != null && (logicalType == 1 || logicalType == 7))
                        || (logicalType == null && logicalDepthScene != null);
                boolean foundLogicalZoom = logicalType != null && (logicalType == 2 || logicalType == 6);
                if (Util.DEBUG) {
                    Log.d(TAG, "cameraId:" +
                            cameraId +
                            " isMono:" +
                            foundMono +
                            " isBayer:" +
                            foundBayer +
                            " isWideAux:" +
                            foundWideAux +
                            " isVideoAction:" +
                            foundActionVideo +
                            " isWideAction:" +
                            foundWideAction +
                            " isTeleAction:" +
                            foundTeleAction +
                            " isMacroAction:" +
                            foundMacroAction +
                            " isLogicalDepth:" +
                            foundLogicalDepth +
                            " isLogicalZoom:" +
                            foundLogicalZoom +
                            " depthType:" +
                            logicalDepthScene);
                }
                if (foundMono || foundBayer || foundWideAux || foundActionVideo ||
                        foundWideAction || foundTeleAction || foundMacroAction || foundLogicalDepth || foundLogicalZoom) {
                    // Logical depth takes precedence over logical zoom, and both take precedence
                    // over the per-flag types. A type 1 or 7 camera with no depth scene skips this
                    // branch and is classified by its individual flags.
                    if (foundLogicalDepth && logicalDepthScene != null) {
                        Map<PhysicalRole, String> physicalIds = getPhysicalCameraMap(cameraId);
                        if (physicalIds.isEmpty()) {
                            Log.w(TAG, "invalid physical camera mapping camera id: " + cameraId);
                            // With no usable physical role mapping, the camera is skipped entirely
                            // and gets no type at all.
                            continue;
                        }
                        if (Objects.equals(logicalDepthScene, "depth")) {
                            cameraMap.put(CameraType.LOGICAL_DEPTH, cameraId);
                            settingsManager.mPhysicalCameraMap.put(cameraId, physicalIds);
                        } else if (Objects.equals(logicalDepthScene, "depth_3x")) {
                            cameraMap.put(CameraType.LOGICAL_DEPTH3X, cameraId);
                            settingsManager.mPhysicalCameraMap.put(cameraId, physicalIds);
                        } else {
                            Log.w(TAG, "invalid logical depth camera id: " + cameraId);
                        }
                    } else if (foundLogicalZoom) {
                        cameraMap.put(CameraType.ZOOM_BLENDING, cameraId);
                    } else {
                        // One camera can fill several types, for example a mono camera becomes
                        // both MONO and BACK_SLAVE. If two cameras share a flag, the one iterated
                        // last wins.
                        if (foundMono) {
                            cameraMap.put(CameraType.MONO, cameraId);
                        }
                        if (foundMono || foundBayer) {
                            cameraMap.put(CameraType.BACK_SLAVE, cameraId);
                        }
                        if (foundBayer && foundWideAux) {
                            cameraMap.put(CameraType.BACK_WIDE_AUX, cameraId);
                        }
                        if (foundActionVideo) {
                            cameraMap.put(CameraType.BACK_VIDEO, cameraId);
                        }
                        if (foundWideAction) {
                            cameraMap.put(CameraType.BACK_WIDE, cameraId);
                        }
                        if (foundTeleAction) {
                            cameraMap.put(CameraType.BACK_TELE, cameraId);
                        }
                        if (foundMacroAction) {
                            cameraMap.put(CameraType.BACK_MACRO, cameraId);
                        }
                    }
                } else {
                    // Only the first back camera with no type flag, in map iteration order,
                    // becomes BACK. Later untyped ones are just logged.
                    if (getBackCamera() == null) {
                        cameraMap.put(CameraType.BACK, cameraId);
                    } else {
                        if (!Objects.equals(cameraId, getBackCamera())) {
                            Log.w(TAG, "no type camera id: " + cameraId);
                        }
                    }
                }
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "camera id type: " + cameraMap.toString());
        }
        // Pick the initial back camera type.
        if (SettingsHelper.isZoomBlendingSupported()) {
            set(BACK_TYPE, CameraType.ZOOM_BLENDING.ordinal());
        } else if (SettingsHelper.isBackVideoSwitchSupported() && getBackVideoCamera() != null) {
            Setting firstTimeUseSetting = get(FIRST_TIME_USE_ACTION_VIDEO_CAM);
            firstTimeUseSetting.getPersistBehavior().performRead(firstTimeUseSetting);
            boolean firstTimeUse = (Boolean) firstTimeUseSetting.getValue();
            if (firstTimeUse) {
                set(BACK_TYPE, CameraType.BACK_VIDEO.ordinal());
            }
        }
    }

    @NonNull
    private static Map<PhysicalRole, String> getPhysicalCameraMap(@NonNull String physicalCameraId) {
        Map<PhysicalRole, String> physicalRoleSetMap = new EnumMap<>(PhysicalRole.class);
        // Expected format is "id=role;id=role", with roles matched case-insensitively. For example
        // "2=main;3=aux" gives {MAIN=2, AUX=3}. Entries without exactly one '=' or with an unknown
        // role are dropped. A repeated role keeps the last id. A null string yields an empty map.
        String physcam_ids = getCameraCharacteristic(physicalCameraId, CustomKeyHelper.META_DATA_PHYSICAL_ROLES_KEY);
        if (Util.DEBUG) {
            Log.d(TAG, "META_DATA_PHYSICAL_ROLES_KEY:" + physcam_ids);
        }
        if (physcam_ids != null) {
            String[] map_entries = physcam_ids.split(";");
            String[] fields;
            PhysicalRole physicalCameraRole;

            for (String m_e : map_entries) {
                fields = m_e.split("=");
                if (fields.length == 2) {
                    String physicalCameraId1 = fields[0];
                    physicalCameraRole = PhysicalRole.fromString(fields[1]);
                    if (physicalCameraRole != null) {
                        physicalRoleSetMap.put(physicalCameraRole, physicalCameraId1);
                    }
                }
            }
        }
        return physicalRoleSetMap;
    }

    private static void setupQuickDrawSetting() {
        CameraApp app = CameraApp.getInstance();
        boolean isQuickDrawOn;
        // Quick launch type 1 is preferred over type 2. The setting is false when neither is
        // supported.
        if (QuickLaunch.supports(app, 1)) {
            isQuickDrawOn = QuickLaunch.isEnabled(app, 1);
        } else if (QuickLaunch.supports(app, 2)) {
            isQuickDrawOn = QuickLaunch.isEnabled(app, 2);
        } else {
            isQuickDrawOn = false;
        }
        get(QUICK_DRAW).setValue(isQuickDrawOn);
    }

    public static void processMcfCapabilities() {
        // Does nothing unless some camera supports MCF and Mcf is already initialized.
        if (!SettingsHelper.isMcfSupportedByAnyCamera() || !Mcf.isInitialized()) {
            return;
        }

        setupHdrSupportedValues();
        setupFaceBeautySupportedValues();
        setupSelectiveColor();
        setupMLrn();
        setupAutoCaptureSupportedValues();
        setupCompositionSupportedValues();
        setupUbiFocusSupportedValues();
        setupRelightSupportedValues();
        setupRelightDefaultValue();
        setupCutoutDefaultValue();
        setupRTBokehLevelValue();
        setupSFBokehLevel();
        setupSceneDetectionSupportedValues();
    }

    private static void setupCdsMode() {
        int cdsMode;
        Setting<Integer> setting = get(CDS_MODE);
        // The computed default applies only when the feature is enabled and nothing is stored in
        // prefs. Mode 1 needs MCF support in the current mode, the CDS key present, and real-time
        // bokeh not in the HAL. Otherwise the mode is 0.
        if (CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.CDS_DEFAULT_ON)
                && !setting.getPersistBehavior().isSettingInPrefs(setting)) {
            CameraCharacteristics characteristics = getCurrentCharacteristics();
            boolean cdsSupported = CustomKeyHelper.CDS_SUPPORTED_KEY.getValue(getCurrentCameraId(), characteristics) != null;
            if (SettingsHelper.isMcfSupportedByCurrentMode() && cdsSupported && !SettingsHelper.isRTBokehInHal()) {
                cdsMode = 1;
            } else {
                cdsMode = 0;
            }
            setting.setValueFromPersist(cdsMode);
        }
    }

    private static void setupQcfa() {
        set(QCFA_SESSION, 0);
        set(QCFA_REMOSAIC_FINISHED, false);
    }

    private static void setupShutterTone() {
        // When sound is forced, the allowed values shrink to {true} and the value is forced to
        // true. Otherwise both values are allowed again.
        if (isCameraSoundForced()) {
            List<Boolean> values = new ArrayList<>(1);
            values.add(true);
            setAllowedValues(SHUTTER_TONE, values);
            set(SHUTTER_TONE, true);
            return;
        }
        setAllowedValues(SHUTTER_TONE, TRUE_FALSE);
    }

    private static boolean isCameraSoundForced() {
        boolean isSoundForced = false;
        boolean isSoundForcedThroughBuildProp = DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.SOUND_FORCED) == 1;
        if (Util.DEBUG && isSoundForcedThroughBuildProp) {
            Log.d(TAG, "camera sound forced ON through build property");
        }
        // getIdentifier returns 0 when the framework lacks this resource. In that case only the
        // build property decides.
        int resId = Resources.getSystem().getIdentifier("config_camera_sound_forced", "bool", "android");
        if (resId != 0) {
            boolean isSoundForcedThroughFw = CameraApp.getInstance().getResources().getBoolean(resId);
            if (Util.DEBUG && isSoundForcedThroughFw) {
                Log.d(TAG, "camera sound forced ON through framework config");
            }
            if (isSoundForcedThroughFw || isSoundForcedThroughBuildProp) {
                isSoundForced = true;
            }
            return isSoundForced;
        }
        return isSoundForcedThroughBuildProp;
    }

    private static void setupIsoSetting(String cameraId) {
        Range<Integer> isoRange = getInstance().mCameraCharacteristicsMap.get(cameraId).get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        Range<Integer> isoBoostRange = getInstance().mCameraCharacteristicsMap.get(cameraId).get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
        if (isoRange == null) {
            setSupportedValues(cameraId, ISO, Collections.emptyList());
            return;
        }
        Integer maxIso = isoRange.getUpper();
        if (isoBoostRange != null) {
            // The boost range upper is a percentage, where 100 means no boost. Example: a max ISO
            // of 1600 with a boost upper of 400 gives 6400, which is capped to 3200. The range is
            // only extended when the result exceeds the sensor's own maximum.
            int boostedMaxIso = Math.min(3200, (maxIso * isoBoostRange.getUpper()) / 100);
            if (boostedMaxIso > maxIso) {
                isoRange = isoRange.extend(boostedMaxIso);
            }
        }
        List<Integer> supported = new ArrayList<>();
        // 0 is always the first supported value, even when the sensor range does not contain it.
        supported.add(0);
        for (Integer iso : ISO_VALUES) {
            if (isoRange.contains(iso)) {
                supported.add(iso);
            }
        }
        setSupportedValues(cameraId, ISO, supported);
    }

    private static void setupExposureTimeSetting(String cameraId) {
        Range<Long> exposureTimeRange = getInstance().mCameraCharacteristicsMap.get(cameraId).get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        long maxExpTime = 0;
        if (CustomKeyHelper.SENSOR_INFO_EXPOSURE_TIME_RANGE_KEY != null) {
            CameraCharacteristics characteristic = getInstance().mCameraCharacteristicsMap.get(cameraId);
            long[] range = CustomKeyHelper.SENSOR_INFO_EXPOSURE_TIME_RANGE_KEY.getValue(cameraId, characteristic);
            // The vendor array needs at least two entries, and index 1 is taken as the upper
            // bound.
            if (range != null && range.length >= 2) {
                maxExpTime = range[1];
            }
        }
        if (exposureTimeRange == null) {
            setSupportedValues(cameraId, EXPOSURE_TIME, Collections.emptyList());
            return;
        }
        List<Long> supported = new ArrayList<>();
        // Floor for the vendor-extended pass. Only values above the largest standard-range value
        // (or above 166667 if none is larger) and at most maxExpTime are appended below.
        long maxShutterSpeed = 166667;
        supported.add((long) 0);
        for (Long time : EXPOSURE_TIME_VALUES) {
            if (exposureTimeRange.contains(time)) {
                supported.add(time);
                if (maxShutterSpeed < time) {
                    maxShutterSpeed = time;
                }
            }
        }
        // When the vendor key is absent or malformed, maxExpTime stays 0 and this loop adds
        // nothing. The list order is 0, then standard-range values, then extended values, each in
        // EXPOSURE_TIME_VALUES order.
        for (Long exposureTime : EXPOSURE_TIME_VALUES) {
            if (exposureTime > maxShutterSpeed && exposureTime <= maxExpTime) {
                supported.add(exposureTime);
            }
        }
        // NATIVE_MAX_EXPOSURE_TIME holds the top of the standard range, not maxExpTime. It is only
        // written when a vendor range was read.
        if (maxExpTime > 0) {
            set(NATIVE_MAX_EXPOSURE_TIME, maxShutterSpeed);
        }
        setSupportedValues(cameraId, EXPOSURE_TIME, supported);
    }

    private static void setupFileFormatSetting(String cameraId) {
        Size[] rawSizes;
        // Raw sizes are only queried when raw is supported. A null or empty size list falls back
        // to the single format 0.
        if (SettingsHelper.isRawSupported(cameraId) && (rawSizes = getSensorRawPictureSizes(cameraId)) != null && rawSizes.length > 0) {
            setSupportedValues(cameraId, FILE_FORMAT, FILE_FORMATS);
        } else {
            setSupportedValues(cameraId, FILE_FORMAT, Collections.singletonList(0));
        }
    }

    private static void setupAvailableCaptureRequestKeys() {
        SettingsManager settingsManager = getInstance();
        // Cleared first so that ids absent from the current characteristics map keep no stale key
        // table.
        settingsManager.mAvailableCaptureRequestKeys.clear();
        for (Map.Entry<String, CameraCharacteristics> entry : settingsManager.mCameraCharacteristicsMap.entrySet()) {
            Map<String, CaptureRequest.Key<?>> availableCaptureRequestKeys = new HashMap<>();
            for (CaptureRequest.Key<?> captureRequestKey : entry.getValue().getAvailableCaptureRequestKeys()) {
                availableCaptureRequestKeys.put(captureRequestKey.getName(), captureRequestKey);
            }
            settingsManager.mAvailableCaptureRequestKeys.put(entry.getKey(), availableCaptureRequestKeys);
        }
    }

    private static void setupAvailableCapabilities() {
        SettingsManager settingsManager = getInstance();
        // Entries are overwritten per camera id and never cleared, unlike
        // mAvailableCaptureRequestKeys.
        for (Map.Entry<String, CameraCharacteristics> entry : settingsManager.mCameraCharacteristicsMap.entrySet()) {
            // Capabilities of each camera are stored as a bit mask
            int availableCapabilities = 0;
            int[] capabilities = entry.getValue().get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (capabilities == null) {
                capabilities = new int[0];
            }
            for (int capability : capabilities) {
                // The mask is built by addition, so each capability value must appear only once,
                // because a repeat would carry into the next bit. Example: capabilities {0, 3}
                // give 1 + 8 = 9. Java masks int shift counts to 0..31, so hasCapability must use
                // the same 1 << capability form.
                availableCapabilities += 1 << capability;
            }
            settingsManager.mAvailableCapabilities.put(entry.getKey(), availableCapabilities);
        }
    }

    public static StreamConfigurationMap getStreamConfigurationMap() {
        return getStreamConfigurationMap(getInstance().mCurrentCameraId);
    }

    /**
     * cameraId must be a key of the characteristics map, because an unknown id makes the chained
     * get throw NullPointerException. setupIsoSetting and setupExposureTimeSetting share this
     * precondition.
     */
    public static StreamConfigurationMap getStreamConfigurationMap(String cameraId) {
        return getInstance().mCameraCharacteristicsMap.get(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    public static Set<String> getCameraIds() {
        return getInstance().mCameraCharacteristicsMap.keySet();
    }

    public static int getNumberOfCameras() {
        int numPhysicalCameras = 0;
        int numLogicalCamera = 0;
        for (String cameraId : getCameraIds()) {
            if (SettingsHelper.isLogicalCamera(cameraId)) {
                numLogicalCamera++;
            } else {
                numPhysicalCameras++;
            }
        }
        // Every id lands in one of the two counters, so the total always equals the number of
        // camera ids. The split only feeds the log line.
        int numCameras = numPhysicalCameras + numLogicalCamera;
        if (Util.DEBUG) {
            Log.d(TAG, "total camera num: " + numCameras + ", logical num: " + numLogicalCamera);
        }
        return numCameras;
    }

    public static String convertToId(CameraType cameraType) {
        return getInstance().mCameraMap.get(cameraType);
    }

    public static String getBackCamera() {
        return getInstance().mCameraMap.get(CameraType.BACK);
    }

    public static String getFrontCamera() {
        return getInstance().mCameraMap.get(CameraType.FRONT);
    }

    public static String getExternalCamera() {
        return getInstance().mCameraMap.get(CameraType.EXTERNAL);
    }

    public static String getBackMonoCamera() {
        return getInstance().mCameraMap.get(CameraType.MONO);
    }

    public static String getBackSlaveCamera() {
        return getInstance().mCameraMap.get(CameraType.BACK_SLAVE);
    }

    public static String getBackWideAuxCamera() {
        return getInstance().mCameraMap.get(CameraType.BACK_WIDE_AUX);
    }

    public static String getBackUltraWideCamera() {
        return getInstance().mCameraMap.get(CameraType.BACK_WIDE);
    }

    /**
     * Prefers the ultra-wide id over wide aux, and returns null if neither is mapped.
     */
    public static String getBackWideCamera() {
        String wideId = getBackUltraWideCamera();
        return wideId != null ? wideId : getBackWideAuxCamera();
    }

    /**
     * Preference order: ultra-wide, then wide aux, then plain back. The result is an ordinal,
     * matching the values isCurrentBackWideType tests.
     */
    public static int getBackWideCameraType() {
        if (getBackUltraWideCamera() != null) {
            return CameraType.BACK_WIDE.ordinal();
        }
        if (getBackWideAuxCamera() != null) {
            return CameraType.BACK_WIDE_AUX.ordinal();
        }
        return CameraType.BACK.ordinal();
    }

    public static String getBackTeleCamera() {
        return getInstance().mCameraMap.get(CameraType.BACK_TELE);
    }

    public static String getBackVideoCamera() {
        return getInstance().mCameraMap.get(CameraType.BACK_VIDEO);
    }

    public static String getBackMacroCamera() {
        return getInstance().mCameraMap.get(CameraType.BACK_MACRO);
    }

    public static String getBackZoomBlendingCamera() {
        return getInstance().mCameraMap.get(CameraType.ZOOM_BLENDING);
    }

    public static String getBackLogicalDepthCamera() {
        return getInstance().mCameraMap.get(CameraType.LOGICAL_DEPTH);
    }

    public static String getBackLogicalDepth3XCamera() {
        return getInstance().mCameraMap.get(CameraType.LOGICAL_DEPTH3X);
    }

    /**
     * Returns null when the logical id has no role map or the role is unmapped.
     */
    public static String getPhysicalCameraId(String logicalId, PhysicalRole physicalRole) {
        Map<PhysicalRole, String> rolePhysicalIdMap = getInstance().mPhysicalCameraMap.get(logicalId);
        if (rolePhysicalIdMap != null) {
            return rolePhysicalIdMap.get(physicalRole);
        }
        return null;
    }

    public static void dumpPhysicalCameraMap() {
        if (Util.DEBUG) {
            Log.d(TAG, "Current camera id is" + getCurrentCameraId());
            Log.d(TAG, "Physical camera map is " + getInstance().mPhysicalCameraMap);
        }
    }

    public static String getCurrentMappingCamera() {
        String current = getCurrentCameraId();
        // A back-facing session on the video, zoom-blending, ultra-wide, tele or macro camera maps
        // to the main back camera id. Any other case returns the current id unchanged.
        if (isCurrentBackFacing() && (isCurrentBackVideoType() || isCurrentZoomBlendingCamera() || isCurrentBackUltraWideCamera() || isCurrentBackTeleCamera() || isCurrentBackMacroCamera())) {
            return getBackCamera();
        }
        return current;
    }

    public static boolean isCurrentBackFacing() {
        int facing = get(CAMERA_FACING).getValue();
        return facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    public static boolean isCurrentBackCamera() {
        // The has-camera guard is needed because Objects.equals(null, null) is true when both the
        // current id and the back id are null.
        return hasBackCamera() && Objects.equals(getCurrentCameraId(), getBackCamera());
    }

    public static boolean isCurrentFrontCamera() {
        return hasFrontCamera() && Objects.equals(getCurrentCameraId(), getFrontCamera());
    }

    public static boolean isCurrentExternalCamera() {
        // There is no guard here, so this is also true when the current id is null and no external
        // camera is mapped. The same holds for the other unguarded checks below.
        return Objects.equals(getCurrentCameraId(), getExternalCamera());
    }

    public static boolean isCurrentBackWideCamera() {
        return Objects.equals(getCurrentCameraId(), getBackWideCamera());
    }

    public static boolean isCurrentBackUltraWideCamera() {
        return Objects.equals(getCurrentCameraId(), getBackUltraWideCamera());
    }

    public static boolean isCurrentBackWideAuxCamera() {
        return Objects.equals(getCurrentCameraId(), getBackWideAuxCamera());
    }

    public static boolean isCurrentBackTeleCamera() {
        return Objects.equals(getCurrentCameraId(), getBackTeleCamera());
    }

    public static boolean isCurrentBackVideoCamera() {
        return Objects.equals(getCurrentCameraId(), getBackVideoCamera());
    }

    public static boolean isCurrentBackMacroCamera() {
        return Objects.equals(getCurrentCameraId(), getBackMacroCamera());
    }

    public static boolean isCurrentZoomBlendingCamera() {
        return Objects.equals(getCurrentCameraId(), getBackZoomBlendingCamera());
    }

    public static boolean isCurrentLogicalDepthCamera() {
        return Objects.equals(getCurrentCameraId(), getBackLogicalDepthCamera());
    }

    public static boolean isCurrentLogicalDepth3XCamera() {
        return Objects.equals(getCurrentCameraId(), getBackLogicalDepth3XCamera());
    }

    public static boolean isCurrentBackVideoType() {
        // BACK_TYPE is compared against CameraType ordinals, so reordering or inserting enum
        // constants changes what stored values mean.
        return get(BACK_TYPE).getValue() == CameraType.BACK_VIDEO.ordinal();
    }

    public static boolean isCurrentBackWideType() {
        int current = get(BACK_TYPE).getValue();
        return current == CameraType.BACK_WIDE.ordinal() || current == CameraType.BACK_WIDE_AUX.ordinal();
    }

    public static boolean isSecureLaunch() {
        return get(CAPTURE_INTENT).getValue().mSecure;
    }

    public static boolean hasFrontCamera() {
        return getFrontCamera() != null;
    }

    public static boolean hasBackCamera() {
        return getBackCamera() != null;
    }

    public static boolean hasBackSlaveCamera() {
        return getBackSlaveCamera() != null;
    }

    public static boolean hasAllCameras() {
        int numberExpectedCameras = JsonConfig.getNumberOfCamerasExpected();
        int numberDetectedCameras = getNumberOfCameras();
        // Requires an exact match, so extra detected cameras also return false.
        return numberDetectedCameras == numberExpectedCameras;
    }

    public static boolean isAuxCameraError() {
        // Only flags an error when the expected count is exactly 3, no slave back camera is
        // mapped, and neither mod is attached.
        return !ModHelper.isHasselbladCameraAttached() && !ModHelper.isMotoAlexaMod() && JsonConfig.getNumberOfCamerasExpected() == 3 && !hasBackSlaveCamera();
    }

    public static boolean isBackLogicalDepthCameraSupported() {
        String LD_camera_id = getBackLogicalDepthCamera();
        return LD_camera_id != null && SettingsHelper.isDepthSupportedByHwRevision(LD_camera_id);
    }

    public static boolean isBackLogicalDepth3XCameraSupported() {
        String id_3x = getBackLogicalDepth3XCamera();
        // True only when the 3X id is mapped, DEBUG_ALLOW_DEPTH_3X equals 1, and the hardware
        // revision supports depth there.
        return (id_3x == null || get(DEBUG_ALLOW_DEPTH_3X).getValue() != 1 || !SettingsHelper.isDepthSupportedByHwRevision(id_3x)) ? false : true;
    }

    public static boolean hasCapability(String cameraId, int capability) {
        Map<String, Integer> capabilities = getInstance().mAvailableCapabilities;
        // An unknown camera id yields false instead of an exception.
        if (capabilities == null || !capabilities.containsKey(cameraId)) {
            if (Util.DEBUG) {
                Log.d(TAG, "Capabilities not found for camera id " + cameraId);
                return false;
            }
            return false;
        }
        int cameraCapability = capabilities.get(cameraId);
        return (cameraCapability & (1 << capability)) == (1 << capability);
    }

    public static void setCurrentCamera(String cameraId, boolean isModeSwitch, boolean isPhotoAspectRatioSwitch) {
        if (Util.DEBUG) {
            Log.d(TAG, "setCurrentCamera cameraId:" + cameraId + " modeSwitch:" + isModeSwitch + " backSwitch:" + isPhotoAspectRatioSwitch);
        }
        PreviewSize pictureSize = null;
        // The previous camera's picture size is read before mCurrentCameraId changes, and it is
        // skipped when the previous camera was the front one. If both ids are null (first call, no
        // front camera), Objects.equals is true and pictureSize stays null.
        if (!Objects.equals(getInstance().mCurrentCameraId, getFrontCamera())) {
            pictureSize = new PreviewSize(get(PICTURE_SIZE).getValue());
        }
        // This must be computed before the assignment below, because it decides whether zoom is
        // reset.
        boolean isSameCamera = TextUtils.equals(getCurrentCameraId(), cameraId);
        if (Util.DEBUG) {
            Log.d(TAG, "setCurrentCamera preSize:" + pictureSize + " isSameCamera:" + isSameCamera);
        }
        // Later steps, such as setupCdsMode, read the current id through getCurrentCameraId or
        // getCurrentCharacteristics, so it is assigned before any setup runs.
        getInstance().mCurrentCameraId = cameraId;
        setupModSettings(cameraId);
        setupVideoSizeAllowedValues();
        setupAeFpsRange();
        if (get(CAPTURE_INTENT).getValue().isServiceMode()) {
            setAllowedValues(DTFE, null);
        }
        if (!isSameCamera || isModeSwitch) {
            setupZoom();
        }
        setupDualCameraAllowedValues();
        setupModeAllowedValues();
        setupStorage();
        applyPersistedSettings();
        setupPostCaptureReview();
        setupFlash();
        setupPictureSize(pictureSize, isPhotoAspectRatioSwitch);
        setupFileFormat();
        setInitialPanoSize();
        setupQuickDrawSetting();
        setInitialVideoSize();
        setupFaceBeauty();
        setupHdr();
        setupViewfinder();
        setupDigitalZoom();
        setupAssistiveGrid();
        if (SettingsHelper.isNewProModeSupported()) {
            setupProLeveler();
        }
        setupCaptureTapAnywhere();
        setupUltraWide(get(MODE).getValue());
        // This runs after applyPersistedSettings and only writes a default when CDS_MODE has no
        // persisted value, so a stored user choice is kept.
        setupCdsMode();
        // QCFA state is reset on every camera switch, even when the camera is unchanged.
        setupQcfa();
        setupFrontMirror();
        setupMotionPhotos();
        setupRelightPortrait();
        setupShutterTone();
        setupWaterMark();
        setupSFBokeh();
        setupAutoCapture();
        setupCompositionCapture();
        setupUbiFocus();
        setupBGServiceProcessing();
    }

    private static void setupWaterMark() {
        setAllowedValues(WATER_MARK, TRUE_FALSE);
    }

    public static String getCurrentCameraId() {
        return getInstance().mCurrentCameraId;
    }

    /**
     * Builds JSON by hand, with no escaping of ids or names. Ids and names are collected in one
     * pass, so they align by index. Example: {"SensorInfo" :{"sensorIds": ["0","1"],"sensorNames":
     * ["x","y"]}}. With no cameras the result is {"SensorInfo" :{}}.
     */
    public static String getCameraIdAndSensorName() {
        StringBuilder cameraSensorStrBuilder = new StringBuilder();
        cameraSensorStrBuilder.append("{\"SensorInfo\" :{");
        final String[] sensorIds = {null};
        final String[] sensorNames = {null};
        final List<String> sensorIdList = new ArrayList<>();
        final List<String> sensorNameList = new ArrayList<>();
        getInstance().mCameraCharacteristicsMap.forEach((cameraId, characteristic) -> {
            String sensorName = getCameraSensorName(cameraId);
            sensorIdList.add(cameraId);
            sensorNameList.add(sensorName);
        });
        int sensorIdCounter = 0;
        if (!sensorIdList.isEmpty()) {
            cameraSensorStrBuilder.append("\"sensorIds\": [");
            int sensorIdCounter2 = 0;
            for (String sensorId : sensorIdList) {
                cameraSensorStrBuilder.append("\"");
                cameraSensorStrBuilder.append(sensorId);
                cameraSensorStrBuilder.append("\"");
                sensorIdCounter2++;
                if (sensorIdCounter2 < sensorIdList.size()) {
                    cameraSensorStrBuilder.append(",");
                }
            }
            cameraSensorStrBuilder.append("]");
        }
        if (!sensorNameList.isEmpty()) {
            // The leading comma is valid because both lists have the same size, so the ids array
            // was always written first.
            cameraSensorStrBuilder.append(",\"sensorNames\": [");
            for (String sensorName : sensorNameList) {
                cameraSensorStrBuilder.append("\"");
                cameraSensorStrBuilder.append(sensorName);
                cameraSensorStrBuilder.append("\"");
                sensorIdCounter++;
                if (sensorIdCounter < sensorNameList.size()) {
                    cameraSensorStrBuilder.append(",");
                }
            }
            cameraSensorStrBuilder.append("]");
        }
        cameraSensorStrBuilder.append("}}");
        return cameraSensorStrBuilder.toString();
    }

    public static CameraCharacteristics getCharacteristics(String cameraId) {
        return getInstance().mCameraCharacteristicsMap.get(cameraId);
    }

    public static CameraCharacteristics getCurrentCharacteristics() {
        return getCharacteristics(getInstance().mCurrentCameraId);
    }

    /**
     * Retrieves the camera sensor name based on the camera ID.
     *
     * @param cameraId - The camera ID
     * @return Returns the camera sensor name
     */
    public static String getCameraSensorName(String cameraId) {
        return getCameraSensorName(cameraId, true);
    }

    /**
     * @param cliSuffix whether a sensor name on the CLI display gets the "_cli" suffix
     */
    public static String getCameraSensorName(String cameraId, boolean cliSuffix) {
        // The fallback to cameraId is returned without the "_cli" suffix. Only a real sensor name
        // "S" becomes "S_cli" on the CLI display.
        String sensorName =
                CustomKeyHelper.SENSOR_INFO_NAME_KEY.getValue(cameraId, getCharacteristics(cameraId));
        if (sensorName == null) {
            Log.d(TAG, "sensorName not found in cameraCharacteristics, returning cameraId");
            return cameraId;
        }
        if (cliSuffix && SettingsHelper.isCurrentDisplayCli()) {
            return sensorName + "_cli";
        }
        return sensorName;
    }

    /**
     * Retrieves the sensor name of the current camera.
     *
     * @return The sensor name of the current camera, or its id if no sensor name is known.
     */
    public static String getCurrentCameraSensorName() {
        return getCameraSensorName(getCurrentCameraId());
    }

    /**
     * Provides access to the setting keys through their string names. Useful for converting back
     * out of the preference data.
     *
     * @param name the name of the setting key
     * @return the setting key matching the string
     */
    public static Key getKey(String name) {
        // Returns null for a name that no setting was registered under.
        return getInstance().mSettingNameToSettingKeyMap.get(name);
    }

    /**
     * Configures the settings manager for a new capture mode.
     *
     * @param mode     The capture mode to setup.
     * @param fromUser True if triggered from user interaction
     */
    @SuppressWarnings("SameParameterValue")
    public static void setupForMode(int mode, boolean fromUser) {
        // Enable the UI settings for the mode before the setups below
        enableUiSettings(mode);


        // Dual camera allowed values are computed before mode allowed values, the same order used
        // in setupOnMcfInitCompleted. Keep the two in step.
        setupDualCameraAllowedValues();
        setupModeAllowedValues();
        setupUltraWide(mode);
        setupPanoramaMode(mode);
        setupSceneEffect(mode);
        setupAlwaysAware();
        setupFaceBeauty();
        setupHdr();
        setupFlash();
        setupTorch();
        setupPictureSize(null, false);
        setupFileFormat();
        setupCdsMode();
        setupMotionPhotos();
        setupFrontMirror();
        setupSFBokeh();
        setupVideoStabilization();
        setupAutoCapture();
        setupCompositionCapture();
        setupSceneDetection();
        // Should be called after flash setting is loaded
        setupUbiFocus();
        setupPhotosFilter();
        setup3DHdr();
        setupTimer();

        setupModeMenu();
        // Zoom is set up again only for user-triggered mode changes.
        if(fromUser) {
            setupZoom();
        }
    }

    /**
     * Setup required settings in SettingsManager for print mode
     */
    public static void setupForPrintMod() {
        // Print mode sets up only the review and mode allowed values, not the full mode setup.
        setupPostCaptureReview();
        setupModeAllowedValues();
    }

    /**
     * Refreshes the dual camera and mode allowed values after the MCF init has completed.
     */
    public static void setupOnMcfInitCompleted() {
        setupDualCameraAllowedValues();
        setupModeAllowedValues();
    }

    /**
     * Retrieve the full keyset for the Setting Manager. This is useful when enumerating the
     * available settings keys for this configuration.
     *
     * @return The full key set that is available.
     */
    public static Set<Key> getKeys() {
        // The key set comes straight from the settings map, so it reflects later changes to that
        // map.
        return getInstance().mSettingsMap.keySet();
    }

    /**
     * Retrieve the setting for the given key.
     *
     * @return The setting, or null if there is none for the key.
     */
    public static <T> Setting<T> get(Key<T> key) {
        // An unknown key yields null here. The callers that throw do so because of this null.
        @SuppressWarnings("unchecked")
        Setting<T> setting = (Setting<T>) getInstance().mSettingsMap.get(key);

        return setting;
    }

    /**
     * Set the value of a current settings key.
     *
     * @param key   The key of the settings to be updated.
     * @param value The value to which the setting is to be set within the settings manager.
     * @throws RuntimeException if the requested key/setting cannot be found.
     */
    public static <T> void set(Key<T> key, T value) {
        // Each listed key is routed to a handler that may reject the value. Rejected values only
        // log a warning and leave the setting unchanged, so set() can return without having
        // applied anything. The value is cast to the key's type, and a mismatched type throws
        // ClassCastException.
        Setting setting = get(key);
        if (setting != null) {
            // Do special preprocessing for some settings
            if (AE_COMPENSATION.equals(key)) {
                handleExposureComp(setting, (Integer) value);
            } else if (ROI_WEIGHT.equals(key)) {
                handleRoiWeight(setting, (Integer) value);
            } else if (ROI.equals(key)) {
                handleRoi(setting, (MeteringRectangle[]) value);
            } else if (FLASH.equals(key)) {
                handleFlash(setting, (Integer) value);
            } else if (HDR.equals(key)) {
                handleHdr(setting, (Integer) value);
            } else if (FACE_BEAUTY.equals(key)) {
                handleFaceBeauty(setting, (Integer) value);
            } else if (SELECTIVE_COLOR.equals(key)) {
                handleSelectiveColor(setting, (Boolean) value);
            } else if (SELECTIVE_COLOR_THRESHOLD.equals(key)) {
                handleSelectiveColorThreshold(setting, (Integer) value);
            } else if (PICTURE_SIZE.equals(key)) {
                handlePictureSize(setting, (Size) value);
            } else if (QUICK_DRAW.equals(key)) {
                handleQuickDraw(setting, (Boolean) value);
            } else if (MOTION_PHOTOS.equals(key)) {
                handleMotionPhoto(setting, (Integer) value, true);
            } else if (MCF_AUTO_CAPTURE_SMILE.equals(key)) {
                handleAutoCaptureSmile(setting, (Integer) value);
            } else if (PHOTOS_FILTER.equals(key)) {
                handlePhotosFilter(setting, (Filter) value);
            } else if (MCF_AUTO_CAPTURE_GESTURE.equals(key)) {
                handleAutoCaptureGesture(setting, (Integer) value);
            } else if (AI_SCENE_DETECTION.equals(key)) {
                handleSceneDetection(setting, (Boolean) value);
            } else {
                setting.setValue(value);
            }
        } else {
            throw new RuntimeException("No setting found matching:" + key);
        }
    }

    /**
     * Set the list of allowed values for a given setting.
     *
     * @param key           The key of which to update the returned allowed values.
     * @param allowedValues The complete list of values that should be available for the setting.
     */
    public static <T> void setAllowedValues(Key<T> key, List<T> allowedValues) {
        Setting<T> setting = get(key);
        if (setting != null) {
            setting.setAllowedValues(allowedValues);
        } else {
            throw new RuntimeException("No setting found matching:" + key);
        }
    }

    /**
     * Set available values for setting with key for current active camera
     *
     * @param key             setting key
     * @param supportedValues available values for setting
     */
    @SuppressWarnings("SameParameterValue")
    public static <T> void setSupportedValues(Key<T> key, List<T> supportedValues) {
        // Supported values are stored per camera id, while allowed values set through
        // setAllowedValues have no camera id.
        String cameraId = getCurrentCameraId();
        setSupportedValues(cameraId, key, supportedValues);
    }

    /**
     * Set available values for setting with key for camera cameraId
     *
     * @param cameraId        camera id for which supported values are set
     * @param key             setting key
     * @param supportedValues available values for setting
     */
    public static <T> void setSupportedValues(String cameraId, Key<T> key, List<T> supportedValues) {
        Setting<T> setting = get(key);
        if (setting != null) {
            setting.setSupportedValues(cameraId, supportedValues);
        } else {
            throw new RuntimeException("No setting found matching:" + key);
        }
    }

    /**
     * Register a settings change listener with the SettingsManager.
     *
     * @param key      The key of the setting which to monitor.
     * @param listener An implementation of a SettingChangeListener that is updated when state
     *                 changes.
     */
    public static <T> void registerChangeListener(Key<T> key, SettingChangeListener<T> listener) {
        // Unlike set(), an unknown key is not checked here. The key must already have a setting.
        Setting<T> setting = get(key);
        setting.registerChangeListener(listener);
    }

    /**
     * Unregister a settings change listener with the SettingsManager.
     *
     * @param key      The key of the setting which to monitor.
     * @param listener An implementation of a SettingChangeListener that is updated when state
     *                 changes.
     */
    public static <T> void unregisterChangeListener(Key<T> key, SettingChangeListener<T> listener) {
        Setting<T> setting = get(key);
        setting.unregisterChangeListener(listener);
    }

    /**
     * Retrieve the camera characteristics for a given camera type
     *
     * @param cameraId the camera id
     * @param key      the characteristics key to retrieve
     */
    public static <T> T getCameraCharacteristic(String cameraId, CameraCharacteristics.Key<T> key) {
        // A camera without cached characteristics logs an error and yields null. A key the camera
        // does not report also yields null.
        CameraCharacteristics cc = getInstance().mCameraCharacteristicsMap.get(cameraId);
        if (cc == null) {
            Log.e(TAG, "Charactaristics null for cameraId=" + cameraId + " and key=" + key.getName());
        }
        return cc != null ? cc.get(key) : null;
    }

    /**
     * Retrieve the camera characteristics for a given camera type
     *
     * @param cameraId the camera id
     * @param key      the characteristics key to retrieve
     */
    public static <T> T getCameraCharacteristic(String cameraId, CustomKeyHelper.CharacteristicsKey<T> key) {
        // The cached characteristics are passed to the key as they are, including null for an
        // unknown camera, and nothing is logged here.
        CameraCharacteristics cc = getInstance().mCameraCharacteristicsMap.get(cameraId);
        return key.getValue(cameraId, cc);
    }

    /**
     * Retrieve the camera characteristics for the current camera type
     *
     * @param key the characteristics key to retrieve
     */
    public static <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        String cameraId = getCurrentCameraId();
        return getCameraCharacteristic(cameraId, key);
    }

    /**
     * Retrieve the camera characteristics for the current camera type
     *
     * @param key the characteristics key to retrieve
     */
    public static <T> T getCameraCharacteristic(CustomKeyHelper.CharacteristicsKey<T> key) {
        String cameraId = getCurrentCameraId();
        return getCameraCharacteristic(cameraId, key);
    }

    @SuppressWarnings("WeakerAccess")
    public static List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        // The current camera must have cached characteristics.
        return getInstance().mCameraCharacteristicsMap.get(
                getCurrentCameraId()).getAvailableCaptureRequestKeys();
    }

    @SuppressWarnings("WeakerAccess")
    public static CaptureRequest.Key getCaptureRequestKeyFromName(String cameraId, String name) {
        Map keys =
                getInstance().mAvailableCaptureRequestKeys.get(cameraId);
        // Null when the camera has no request-key map or the map has no entry for the name.
        return keys != null ? (CaptureRequest.Key) keys.get(name) : null;
    }

    public static List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        return getInstance().mCameraCharacteristicsMap.get(
                getCurrentCameraId()).getAvailableCaptureResultKeys();
    }

    /**
     * Read back all of the persisted settings values.
     */
    public static void applyPersistedSettings() {
        if (Util.DEBUG) {
            Log.d(TAG, "applyPersistedSettings");
        }

        for (Setting setting : getInstance().mSettingsMap.values()) {
            // STORAGE is never read through its persist behavior here; updateStorageSetting
            // decides its value instead.
            if (STORAGE.mName.equals(setting.getKey())) {
                updateStorageSetting();
            } else if (MOTION_PHOTOS.mName.equals(setting.getKey())) {
                // The stored value may be of an older type, so drop it and read again
                try {
                    setting.getPersistBehavior().performRead(setting);
                } catch (ClassCastException cce) {
                    setting.clearCachedValue();
                    setting.getPersistBehavior().performRead(setting);
                }
            } else if (HDR.mName.equals(setting.getKey())) {
                applyPersistedHdrSettings(setting);
            } else if (FLASH.mName.equals(setting.getKey())) {
                applyPersistedFlashSettings(setting);
            } else {
                setting.getPersistBehavior().performRead(setting);
            }
        }
    }

    /**
     * If there is no persisted value, it counts as equal to the current value and the normal read
     * runs. When the two differ and MOTION_PHOTOS is 1, the current value wins. For example,
     * current 2 and persisted 1 keep 2 and write it back through setValue. Otherwise the persisted
     * value is read.
     */
    private static void applyPersistedHdrSettings(Setting setting) {
        int hdrValue = (Integer) setting.getValue();
        int persistedHdrValue = (setting.getPersistBehavior() == null ||
                setting.getPersistBehavior().getPersistedValue() == null) ?
                hdrValue :
                (Integer) setting.getPersistBehavior().getPersistedValue();
        if (hdrValue != persistedHdrValue) {
            int motionPhotosValue = get(MOTION_PHOTOS).getValue();
            if (1 == motionPhotosValue) {
                setting.setValue(hdrValue);
            } else {
                setting.getPersistBehavior().performRead(setting);
            }
        } else {
            setting.getPersistBehavior().performRead(setting);
        }
    }


    /**
     * Same rule as applyPersistedHdrSettings, applied to FLASH. A value that differs from the
     * persisted one is kept only while MOTION_PHOTOS is 1.
     */
    private static void applyPersistedFlashSettings(Setting setting){
        int flashValue = (Integer) setting.getValue();
        int persistedFlashValue = (setting.getPersistBehavior() == null ||
                setting.getPersistBehavior().getPersistedValue() == null) ?
                flashValue :
                (Integer) setting.getPersistBehavior().getPersistedValue();
        if (flashValue != persistedFlashValue) {
            int motionPhotosValue = get(MOTION_PHOTOS).getValue();
            if (1 == motionPhotosValue) {
                setting.setValue(flashValue);
            } else {
                setting.getPersistBehavior().performRead(setting);
            }
        } else {
            setting.getPersistBehavior().performRead(setting);
        }
    }

    /**
     * Retrieve all the settings check values, the keys and values are returned in a map
     *
     * @return Map the key is setting name, value is setting value
     */
    public synchronized static Map<String, String> pullSettingsForCheck() {
        // Entries are keyed by setting name, one per setting. The method is synchronized on the
        // class, together with clearSessionSettings.
        if (Util.VERBOSE) {
            Log.v(TAG, "storeSettingsForCheck start");
        }
        Map<String, String> targetsForCheck = new HashMap<>();
        for (Setting<?> setting : getInstance().mSettingsMap.values()) {
            String settingName = setting.getKey();
            String checkValue = setting.getCheckValue();
            targetsForCheck.put(settingName, checkValue);
            if (Util.VERBOSE) {
                Log.v(TAG, settingName + " : " + checkValue);
            }
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "storeSettingsForCheck stop");
        }
        return targetsForCheck;
    }

    public synchronized static void clearSessionSettings(boolean defaultMode) {

        // The camera is reset first. set(AE_COMPENSATION, 0) further down is checked against the
        // current camera's compensation range and is dropped with a warning if 0 is outside it.
        resetCamera();

        if (defaultMode) {
            if (SettingsHelper.isNewProModeSupported()) {
                set(MODE, SettingsHelper.getMiddleMode());
            } else {
                set(MODE, MODE_PHOTO);
                set(TOP_BAR_PRO, 0);
            }
            // With zoom blending, both the logical and the physical back type are reset. Without
            // it, a current back video type keeps its BACK_TYPE.
            if (SettingsHelper.isZoomBlendingSupported()) {
                set(BACK_TYPE, CameraType.ZOOM_BLENDING.ordinal());
                set(BACK_PHYSICAL_TYPE, CameraType.BACK.ordinal());
            } else if (!isCurrentBackVideoType()) {
                set(BACK_TYPE, CameraType.BACK.ordinal());
            }
            // Zoom is set up only after MODE and BACK_TYPE have been reset in this branch.
            setupZoom();
        }
        get(TIMER).clearCachedValue();
        // When the new pro mode is supported, the manual focus, white balance, exposure, ISO and
        // pro compensation values carry over to the next session.
        if (!SettingsHelper.isNewProModeSupported()) {
            set(FOCUS_MODE, 0);
            set(MANUAL_FOCUS, (float) 0);
            get(WHITE_BALANCE).clearCachedValue();
            get(EXPOSURE_TIME).clearCachedValue();
            get(ISO).clearCachedValue();
            set(AE_COMPENSATION_PRO, 0);
        }
        set(AE_COMPENSATION, 0);
        set(DUAL_CAMERA_MODE, 0);
        get(TORCH).clearCachedValue();
        set(ULTRA_WIDE_FACING, 1);
        get(SELECTIVE_COLOR).clearCachedValue();
        get(SELECTIVE_COLOR_PIXEL).clearCachedValue();
        get(SELECTIVE_COLOR_THRESHOLD).clearCachedValue();
        get(SELECTIVE_COLOR_ROI).clearCachedValue();
        set(BATTERY_FEATURE_LIMITED_SHOW_TOAST, true);
    }

    static Size[] getOutputSizes(@NonNull String cameraId, int imageFormat) {
        Size[] sizes;
        Size[] highResSizes;
        StreamConfigurationMap map = getCharacteristics(cameraId).get(SCALER_STREAM_CONFIGURATION_MAP);
        // A camera without a stream configuration map yields an empty array, not null.
        if (map == null) {
            return new Size[0];
        }
        sizes = map.getOutputSizes(imageFormat);
        // isCameraMod is checked first, so Integer.parseInt only ever sees ids of cameras that are
        // not mods. For example, 2 high resolution sizes and 10 regular sizes give a 12-entry
        // array, with the high resolution sizes at indexes 0 and 1.
        if (!ModSettingsMapper.isCameraMod(cameraId) && JsonConfig.useHighResolutionOutput(Integer.parseInt(cameraId))) {
            highResSizes = map.getHighResolutionOutputSizes(imageFormat);
            Size[] result = new Size[highResSizes.length + sizes.length];
            // Keep the high resolution sizes first in the size list
            System.arraycopy(highResSizes, 0, result, 0, highResSizes.length);
            System.arraycopy(sizes, 0, result, highResSizes.length, sizes.length);
            return result;
        }
        return sizes;
    }

    /**
     * Fetch the supported photo sizes for the jpeg format of the given camera.
     *
     * @return The array of supported sizes
     */
    public static Size[] getJpegPictureSizes(String cameraId) {
        return getOutputSizes(cameraId, ImageFormat.JPEG);
    }

    public static Size[] getSensorRawPictureSizes(String cameraId) {
        // There is no empty fallback here, unlike getOutputSizes. The camera needs cached
        // characteristics that include a stream configuration map.
        return getInstance().mCameraCharacteristicsMap.get(cameraId)
                .get(SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.RAW_SENSOR);
    }

    public static Size[] getPreviewSizes(String cameraId) {
        return getInstance().mCameraCharacteristicsMap.get(cameraId).
                get(SCALER_STREAM_CONFIGURATION_MAP).
                getOutputSizes(SurfaceTexture.class);
    }

    public static void resetCamera() {
        List<Integer> cameraSettings = get(CAMERA_FACING).getAllowedValues();
        // The preference order is: 0 when the mod check passes, then 2 unless in service mode,
        // then 1, then 0. If none of these values is allowed, CAMERA_FACING is left as it was.
        if (cameraSettings.contains(0) && ModHelper.isMotoAlexaMod()) {
            set(CAMERA_FACING, 0);
        } else if (cameraSettings.contains(2)  && !SettingsHelper.isServiceMode()) {
            set(CAMERA_FACING, 2);
        } else if (cameraSettings.contains(1)) {
            set(CAMERA_FACING, 1);
        } else if (cameraSettings.contains(0)) {
            set(CAMERA_FACING, 0);
        }
    }

    public static int getDisplayOrientation(String cameraId) {
        int rotation = CameraApp.getInstance().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Both characteristics are unboxed to int, so cached characteristics with facing and
        // orientation must exist for cameraId. Any rotation outside the four Surface constants
        // leaves degrees at 0.
        int facing = SettingsManager.getCameraCharacteristic(cameraId, LENS_FACING);
        int orientation = SettingsManager.getCameraCharacteristic(cameraId, SENSOR_ORIENTATION);
        boolean isCurrentDisplayCli = SettingsHelper.isCurrentDisplayCli();
        if (facing == LENS_FACING_FRONT) {
            orientation = (orientation + degrees) % 360;
        } else {
            // The CLI display and the back video camera add a 180 degree turn
            orientation = (orientation - degrees + 360 + ((isCurrentDisplayCli || isCurrentBackVideoCamera()) ? 180 : 0)) % 360;
        }
        // This runs after the facing-specific step, so the CLI display is mirrored even for the
        // back camera. For example, a front sensor at 270 with the display at 90 gives (270 + 90)
        // % 360 = 0, and mirroring leaves 0. A value of 90 would mirror to 270.
        if (isCurrentDisplayCli || facing == LENS_FACING_FRONT) {
            // Mirror the orientation for the front camera and the CLI display
            orientation = (360 - orientation) % 360;
        }

        return orientation;
    }

    public static int[] getAvailableMaxResInVstab() {
        int[] availableMaxResolution = null;
        // Null when the vendor key is not defined or the camera does not report it.
        if (CustomKeyHelper.CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY != null) {
            String id = getCurrentCameraId();
            CameraCharacteristics cc = getInstance().mCameraCharacteristicsMap.get(id);
            availableMaxResolution = CustomKeyHelper.CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY.getValue(id,
                    cc);
            if (Util.DEBUG) {
                Log.d(TAG, "vstab avilable max resolution is " + Arrays.toString(availableMaxResolution));
            }
        }
        return availableMaxResolution;
    }

    public static int[] getSensorExtraFpsRange(CameraCharacteristics cc) {
        int[] sensorExtraFpsRange = null;
        if (CustomKeyHelper.SENSOR_EXTRA_FPS_RANGE_KEY != null) {
            // The id always comes from the current camera, so cc should be that camera's
            // characteristics.
            String id = getCurrentCameraId();
            sensorExtraFpsRange = CustomKeyHelper.SENSOR_EXTRA_FPS_RANGE_KEY.getValue(id,
                    cc);
            if (Util.DEBUG) {
                Log.d(TAG, "sensor extra fps range is " + Arrays.toString(sensorExtraFpsRange));
            }
        }
        return sensorExtraFpsRange;
    }

    public static Integer getAvailableMaxFpsInVstab() {
        Integer availableMaxFps = null;
        if (CustomKeyHelper.CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY != null) {
            String id = getCurrentCameraId();
            CameraCharacteristics cc = getInstance().mCameraCharacteristicsMap.get(id);
            availableMaxFps = CustomKeyHelper.CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY.getValue(id,
                    cc);
            if (Util.DEBUG) {
                Log.d(TAG, "vstab avilable max FPS is " + availableMaxFps);
            }
        }
        return availableMaxFps;
    }

    public static boolean isMultiFocusSupported() {
        String id = getCurrentCameraId();
        CameraCharacteristics cc = getInstance().mCameraCharacteristicsMap.get(id);
        Byte zaf_roi_supported = CustomKeyHelper.ZAF_ROI_SUPPORTED_KEY.getValue(id, cc);
        // True only when the camera reports exactly 1. A missing value or any other value gives
        // false.
        return zaf_roi_supported != null && zaf_roi_supported == 1;
    }

    /**
     * Handles any special processing for the ExposureCompensation setting
     *
     * @param setting  the setting key
     * @param exposure the exposure setting value
     */
    private static void handleExposureComp(Setting<Integer> setting, Integer exposure) {
        // Range.contains is inclusive. With a range of -12..12, 12 is stored and 13 is dropped. A
        // camera that reports no range rejects every value.
        Range<Integer> range = getCameraCharacteristic(
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range != null && range.contains(exposure)) {
            setting.setValue(exposure);
        } else {
            Log.w(TAG, "Exposure compensation value is out of range or not supported");
        }
    }

    /**
     * Handles any special processing for the ROI Weight setting
     *
     * @param setting  the setting key
     * @param weight the weight setting value
     */
    private static void handleRoiWeight(Setting<Integer> setting, Integer weight) {
        // A weight is stored only when the camera reports at least one AE region and the weight is
        // within 0..1000 inclusive. Both the region count and the weight are unboxed.
        boolean aeRegionSupported = getCameraCharacteristic(
                CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0;
        if (aeRegionSupported && weight >= 0 && 1000 >= weight) {
            setting.setValue(weight);
        } else {
            Log.w(TAG, "ROI weight value is out of range or not supported");
        }
    }

    /**
     * Handles any special processing for the night mode setting
     *
     * @param setting     the setting key
     * @param nightModeOn the night mode on value
     */
    private static void handleNightMode(Setting<Boolean> setting, Boolean nightModeOn) {
        setting.setValue(nightModeOn);
        if (nightModeOn) {
            // Move flash, HDR and auto capture off the values that night mode replaces
            if ((1 == get(FLASH).getValue()) || (3 == get(FLASH).getValue())) {
                set(FLASH, 2);
            }

            if (1 == get(HDR).getValue()) {
                set(HDR, 2);
            }

            if (1 == get(MCF_AUTO_CAPTURE_SMILE).getValue()) {
                List<Integer> supportedSettings = get(MCF_AUTO_CAPTURE_SMILE).getSupportedValues(getCurrentCameraId());
                if (supportedSettings.contains(2)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 2);
                } else if (supportedSettings.contains(0)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 0);
                }
            }

            if (1 == get(MCF_AUTO_CAPTURE_GESTURE).getValue()) {
                List<Integer> supportedSettings = get(MCF_AUTO_CAPTURE_GESTURE).getSupportedValues(getCurrentCameraId());
                if (supportedSettings.contains(2)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 2);
                } else if (supportedSettings.contains(0)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 0);
                }
            }

        }
    }

    /**
     * Handles any special processing for the ROI setting
     *
     * @param setting the setting key
     * @param roi     the roi setting value
     */
    private static void handleRoi(Setting<MeteringRectangle[]> setting, MeteringRectangle[] roi) {
        // No validation is applied; the array is stored as passed.
        setting.setValue(roi);
    }

    private static void handleFlash(Setting<Integer> setting, Integer value) {
        // Read before setValue so the else branch can spot a 0 to 2 transition.
        int prevValue = setting.getValue();
        setting.setValue(value);
        // Check if the value change applies to current camera.
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        String backWideCamera = getBackWideCamera();
        String currentCameraId = getCurrentCameraId();

        // Only the active camera's keys follow the new value; the front camera also updates
        // SW_FLASH. A null or unmatched camera id propagates nothing.
        if (currentCameraId != null && currentCameraId.equals(backCamera)) {
            propagateFlash(HW_FLASH, backCamera, value);
        } else if (currentCameraId != null && currentCameraId.equals(frontCamera)) {
            propagateFlash(HW_FLASH, frontCamera, value);
            propagateFlash(SW_FLASH, frontCamera, value);
        } else if (currentCameraId != null && currentCameraId.equals(backWideCamera)) {
            propagateFlash(HW_FLASH, backWideCamera, value);
        }

        // Values 1 and 3 lower HDR, smile and gesture auto-capture from 1 to 2, or to 0 when 2 is
        // unsupported. If neither is supported the value stays at 1. MOTION_PHOTOS is cleared with
        // setValue directly, skipping the thermal check in handleMotionPhoto.
        if ((1 == value || 3 == value)) {
            // with flash on or torch, HDR on is turned down to auto or off
            if (1 == get(HDR).getValue()) {
                List<Integer> list = get(HDR).getSupportedValues(currentCameraId);

                if (list.contains(2)) {
                    set(HDR, 2);
                } else if (list.contains(0)) {
                    set(HDR, 0);
                }
            }

            get(MOTION_PHOTOS).setValue(0);

            if (1 == get(MCF_AUTO_CAPTURE_SMILE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_SMILE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 0);
                }
            }

            if (1 == get(MCF_AUTO_CAPTURE_GESTURE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_GESTURE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 0);
                }
            }

        } else {
            // MOTION_PHOTOS goes to 2 only when this change moves from 0 to 2 while MOTION_PHOTOS
            // is 1. Otherwise its current value is passed back unchanged, so handleMotionPhoto
            // still re-checks the thermal level and re-runs setupFrontMirror. Example: prev 0,
            // value 2, motion 1 gives 2; prev 1, value 2 keeps motion at 1.
            int newValue = prevValue == 0 &&
                    value == 2 &&
                    get(MOTION_PHOTOS).getValue() == 1 ?
                    2 : get(MOTION_PHOTOS).getValue();
            handleMotionPhoto(get(MOTION_PHOTOS), newValue, false);
        }
    }


    /**
     * cameraType is a camera id. An unsupported value falls back to 0; if 0 is also unsupported,
     * the key keeps its old value.
     */
    private static void propagateFlash(Key key, String cameraType, Integer value) {
        List<Integer> supportedList = get(key).getSupportedValues(cameraType);
        if (supportedList.contains(value)) {
            set(key, value);
        } else if (supportedList.contains(0)) {
            set(key, 0);
        }

    }

    private static void handleHdr(Setting<Integer> setting, Integer value) {
        int prevValue = setting.getValue();
        setting.setValue(value);
        // HDR_FRONT mirrors HDR only while the front camera is active.
        if (isCurrentFrontCamera()) {
            get(HDR_FRONT).setValue(value);
        }

        // HDR at 1 lowers flash 1 or 3 to 2, or to 0. It also clears motion photos and DTFE, and
        // lowers auto-capture values of 1.
        if (1 == (int) value) {
            if (1 == get(FLASH).getValue()
                    || 3 == get(FLASH).getValue()) {
                List<Integer> supportedList = get(FLASH).getSupportedValues(getCurrentCameraId());
                if (supportedList.contains(2))
                    set(FLASH, 2);
                else if (supportedList.contains(0))
                    set(FLASH, 0);
            }

            boolean isFrontCamera = TextUtils.equals(getCurrentCameraId(), getFrontCamera());
            List<Integer> faceBeautySupportedList = get(FACE_BEAUTY).getSupportedValues(getCurrentCameraId());
            // FACE_BEAUTY is cleared only on the front camera, and only when 0 is among its
            // supported values.
            if (isFrontCamera && faceBeautySupportedList != null
                    && faceBeautySupportedList.contains(0)) {
                int[] faceBeautyValues = null;
                if (Mcf.isInitialized()) {
                    faceBeautyValues = Mcf.getCapabilities(getCameraSensorName(getCurrentCameraId()),
                            Mcf.AVAILABLE_HDR_BEAUTY_SUPPORTED);
                }
                // A null or empty capability array, or a first entry other than 1, all mean HDR
                // and face beauty cannot run together. An uninitialized Mcf leaves the array null.
                if (faceBeautyValues == null || faceBeautyValues.length < 1
                        || faceBeautyValues[0] != 1) {
                    set(FACE_BEAUTY, 0);
                }
            }

            get(MOTION_PHOTOS).setValue(0);

            if (get(DTFE).getValue()) {
                set(DTFE, false);
            }

            if (1 == get(MCF_AUTO_CAPTURE_SMILE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_SMILE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 0);
                }
            }

            if (1 == get(MCF_AUTO_CAPTURE_GESTURE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_GESTURE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 0);
                }
            }
        } else {
            int newValue = prevValue == 0 &&
                    value == 2 &&
                    get(MOTION_PHOTOS).getValue() == 1 ?
                    2 : get(MOTION_PHOTOS).getValue();
            handleMotionPhoto(get(MOTION_PHOTOS), newValue, false);
        }
    }

    private static void handleMotionPhoto(Setting<Integer> setting,
            int value, boolean forceUpdate) {
        // Under a high thermal level, values 1 and 2 are dropped entirely: nothing is stored and
        // setupFrontMirror does not run. Value 0 still goes through.
        if (ThermalHandler.isHighThermalLevel() && (value == 1 ||
                value == 2)) {
            if (Util.DEBUG) {
                Log.d(TAG, "Shouldn't handle motion photo value to "
                        + value + " if thermal level is too high");
            }
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "handleMotionPhoto manually:" + forceUpdate + " value:" + value);
        }
        setting.setValue(value);
        // Only an explicit request for 1 lowers HDR and flash. They are written with
        // setValueFromPersist rather than set.
        if (forceUpdate && value == 1) {
            // HDR on is turned down to auto or off while motion photos are on
            if (get(HDR).getValue() == 1) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());

                if (list.contains(2)) {
                    get(HDR).setValueFromPersist(2);
                } else if (list.contains(0)) {
                    get(HDR).setValueFromPersist(0);
                }
            }

            // flash on or torch is turned down to auto or off while motion photos are on
            Key<Integer> flashKey =
                    getCurrentCameraId().equals(getFrontCamera())
                            && get(SW_FLASH).getValue() == 1 ?
                    SW_FLASH : FLASH;
            int flashValue = get(flashKey).getValue();
            if (1 == flashValue ||
                    3 == flashValue) {
                List<Integer> list = get(flashKey).getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    get(flashKey).setValueFromPersist(2);
                } else if (list.contains(0)) {
                    get(flashKey).setValueFromPersist(0);
                }
            }

            // The toast is shown whenever this branch runs, even if neither HDR nor flash had to
            // change.
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                    new ToastUIComponent.ToastFeature(true, true, R.string.hdr_flash_turned_off,
                            4000));
        }
        // Runs for every accepted value, whether or not forceUpdate is set.
        setupFrontMirror();
    }

    private static void handleFaceBeauty(Setting<Integer> setting, Integer value) {
        setting.setValue(value);

        // Mirrors the check in handleHdr, so the conflict resolves whichever of the two settings
        // changes last. Here HDR is lowered to 2 or 0 instead of clearing face beauty.
        if ((1 == value || 2 == value)
                && 1 == get(HDR).getValue()) {
            int[] faceBeautyValues = null;
            if (Mcf.isInitialized()) {
                faceBeautyValues = Mcf.getCapabilities(getCameraSensorName(getCurrentCameraId()),
                        Mcf.AVAILABLE_HDR_BEAUTY_SUPPORTED);
            }
            if (faceBeautyValues == null || faceBeautyValues.length < 1
                    || faceBeautyValues[0] != 1) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());

                if (list.contains(2)) {
                    set(HDR, 2);
                } else if (list.contains(0)) {
                    set(HDR, 0);
                }
            }
        }
    }

    private static void handleSelectiveColor(Setting<Boolean> setting, Boolean value) {
        setting.setValue(value);
        if (value && 1 == get(HDR).getValue()) {
            List<Integer> supportedList = get(HDR).getSupportedValues(getCurrentCameraId());
            if (supportedList.contains(2)) {
                set(HDR, 2);
            } else if (supportedList.contains(0)) {
                set(HDR, 0);
            }
        }
    }

    private static void handleSelectiveColorThreshold(Setting<Integer> setting, Integer value) {
        // Caps at 600 with no lower bound. A null value would throw on unboxing.
        if (value > 600) {
            value = 600;
        }
        setting.setValue(value);
    }

    /**
     * Quick launch type 1 is preferred over type 2. The setting changes only when enable returns
     * true, so it keeps its old value if neither type is supported or enabling fails.
     */
    private static void handleQuickDraw(final Setting<Boolean> setting, final Boolean value) {
        boolean result = false;
        CameraApp context = CameraApp.getInstance();
        if (QuickLaunch.supports(context, 1)) {
            result = QuickLaunch.enable(
                    context,
                    1,
                    value);
        } else if (QuickLaunch.supports(
                context, 2)) {
            result = QuickLaunch.enable(
                    context,
                    2,
                    value);
        }

        if (result) {
            setting.setValue(value);
        }
    }

    private static void handlePictureSize(Setting<Size> setting, Size value) {
        // Only the persisted value is written here; the live value is left untouched.
        if (SettingsHelper.isStandardAspectRatioMode()) {
            // In standard aspect ratio mode only the persisted value is written
            setting.getPersistBehavior().performWrite(setting, value);
        } else {
            // Apply the value.
            setting.setValue(value);
        }
    }

    private static void handleAutoCaptureSmile(Setting<Integer> setting, Integer value) {
        setting.setValue(value);

        // Unlike handleFlash, auto-capture drops flash and HDR straight to 0, never to 2. If 0 is
        // unsupported they are left as they are.
        if (1 == value) {
            // flash on or torch is turned off while auto-capture is on
            if (1 != get(FLASH).getValue() &&
                    3 != get(FLASH).getValue()) {
                // no action
            } else {
                List<Integer> supportedList = get(FLASH).getSupportedValues(getCurrentCameraId());
                if (supportedList.contains(0)) {
                    set(FLASH, 0);
                }
            }
            // HDR on is turned off while auto-capture is on
            if (1 == get(HDR).getValue()) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());
                if (list.contains(0)) {
                    set(HDR, 0);
                }
            }
        }
    }

    private static void handleAutoCaptureGesture(Setting<Integer> setting, Integer value) {
        setting.setValue(value);

        // Same rule as handleAutoCaptureSmile: flash 1 or 3 and HDR 1 go to 0 only.
        if (1 == value) {
            // flash on or torch is turned off while auto-capture is on
            if (1 == get(FLASH).getValue() ||
                    3 == get(FLASH).getValue()) {
                List<Integer> supportedList = get(FLASH).getSupportedValues(getCurrentCameraId());
                if (supportedList.contains(0)) {
                    set(FLASH, 0);
                }
            }
            // HDR on is turned off while auto-capture is on
            if (1 == get(HDR).getValue()) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());
                if (list.contains(0)) {
                    set(HDR, 0);
                }
            }
        }
    }

    private static void handlePhotosFilter(Setting<PhotosFiltersManager.Filter> setting,
                                           PhotosFiltersManager.Filter value) {
        set(PHOTOS_FILTER_NAME, value != null ? value.getName() : "");
        setting.setValue(value);
    }

    private static void handleSceneDetection(Setting<Boolean> setting, Boolean value) {
        setting.setValue(value);
        // Turning detection off leaves the adjustment types as they are; turning it on forces all
        // of them to true.
        if (!value) {
            return;
        }

        for (Key key : AI_SCENE_ADJUSTMENT_TYPES) {
            set(key, true);
        }
    }

    /**
     * On a mode or mono switch, entering value 2 on the back camera forces BACK_TYPE to BACK_WIDE.
     * Leaving 2 on the back wide camera reloads the persisted BACK_TYPE. On camera init, previous
     * value 2 on the back wide camera keeps BACK_WIDE. Otherwise, mono depth mode or mode 18
     * forces BACK.
     */
    public static void checkAngleSwitch(int value, int previousValue, Serializable useCase) {
        Setting<Integer> backType = get(BACK_TYPE);
        if (useCase == Constants.UseCase.MODE_SWITCH || useCase == Constants.UseCase.MONO_SWITCH) {
            if (value == 2 && isCurrentBackCamera()) {
                backType.setValueFromPersist(CameraType.BACK_WIDE.ordinal());
            } else if (previousValue == 2 && isCurrentBackWideCamera()) {
                backType.getPersistBehavior().performRead(backType);
            }
        } else if (useCase == Constants.UseCase.CAMERA_INIT &&
                previousValue == 2 && isCurrentBackWideCamera()) {
            backType.setValueFromPersist(CameraType.BACK_WIDE.ordinal());
        } else if (SettingsHelper.isMonoDepthMode(value) || SettingsHelper.isCurrentMode(MODE_SINGLE_BOKEH)) {
            backType.setValueFromPersist(CameraType.BACK.ordinal());
        }
    }

    private static void setupCustomKeys() {
        // Every camera id is registered with CustomKeyHelper.
        getCameraIds().forEach(id -> CustomKeyHelper.addCameraId(id));
    }

    private static void setupCameraFacing() {
        String frontId = getFrontCamera();
        String backId = getBackCamera();
        String externalId = getExternalCamera();
        List<Integer> supportedValues = null;

        // External facing is offered only when back, front and external cameras all exist. Back
        // alone yields 1, front alone yields 0, and no camera leaves the list empty.
        if (backId != null && frontId != null && externalId != null) {
            supportedValues = FACING_VALUES;
        } else if (backId != null && frontId != null) {
            supportedValues = Arrays.asList(1, 0);
        } else if (backId != null) {
            supportedValues = Collections.singletonList(1);
        } else if (frontId != null) {
            supportedValues = Collections.singletonList(0);
        } else {
            Log.w(TAG, "NO CAMERAS AVAILABLE!!!");
            supportedValues = Collections.emptyList();
        }

        setAllowedValues(CAMERA_FACING, supportedValues);
    }

    private static void setupDtfeSetting() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        // DTFE is offered per camera only when it has at least one AE or AF metering region.
        if (frontCamera != null
                && (getCameraCharacteristic(frontCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ||
                getCameraCharacteristic(frontCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)) {
            setSupportedValues(frontCamera, DTFE, TRUE_FALSE);
            setSupportedValues(frontCamera, DTFE_DIALOG, TRUE_FALSE);
        }

        if (backCamera != null
                && (getCameraCharacteristic(backCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ||
                getCameraCharacteristic(backCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)) {
            setSupportedValues(backCamera, DTFE, TRUE_FALSE);
            setSupportedValues(backCamera, DTFE_DIALOG, TRUE_FALSE);
        }
    }

    private static void setupStorage() {
        Setting<Integer> setting = get(STORAGE);
        Resources res = CameraApp.getInstance().getResources();
        setting.addValueToSummaryEntry(1,
                res.getString(R.string.storage_location_internal));
        setting.addValueToSummaryEntry(2,
                res.getString(R.string.storage_location_external));

        updateStorageLocations(Storage.getStorageLocations());
    }

    public static void onStorageChanged(Set<StorageLocation> storageLocations) {
        updateStorageLocations(storageLocations);
    }

    private static void updateStorageLocations(Set<StorageLocation> storageLocations) {
        // Locks the passed set while iterating it. An empty set leaves supported values untouched,
        // but updateStorageSetting still runs.
        synchronized (storageLocations) {
            if (!storageLocations.isEmpty()) {
                List<Integer> values = new ArrayList<>();

                for (StorageLocation location : storageLocations) {
                    if (location != null && location.isAvailable()) {
                        values.add(location.getLocation());
                    }
                }

                // Sorted so the supported list is ordered the same however the set iterates. Null
                // and unavailable locations are skipped.
                values.sort(Comparator.naturalOrder());

                for (String id : getCameraIds()) {
                    setSupportedValues(id, STORAGE, values);
                }
            }
        }
        updateStorageSetting();
    }

    private static void updateStorageSetting() {
        final Setting<Integer> setting = get(STORAGE);
        final PersistBehavior behavior = setting.getPersistBehavior();

        // The persisted value is read lazily, the first time it is missing.
        Integer storageValue = (Integer) behavior.getPersistedValue();
        if (storageValue == null) {
            behavior.performRead(get(STORAGE));
            storageValue = (Integer) behavior.getPersistedValue();
        }

        // With no allowed list the default is used. Otherwise the persisted value is kept if
        // allowed, else the default if allowed. If neither is allowed, the current value stays.
        if (setting.getAllowedSupportedValues(getCurrentCameraId()) == null) {
            setting.setValueFromPersist(setting.getDefaultValue());
        } else if (setting.getAllowedSupportedValues(getCurrentCameraId()).contains(storageValue)) {
            setting.setValueFromPersist(storageValue);
        } else if(setting.getAllowedSupportedValues(getCurrentCameraId()).contains(
                setting.getDefaultValue())) {
            setting.setValueFromPersist(setting.getDefaultValue());
        }
    }

    private static void setupVideoValues() {
        SettingsManager manager = getInstance();
        // Both video maps are cleared before rebuilding, so cameras that have been removed leave
        // no stale entries.
        manager.mVideoSettingsMap.clear();
        manager.mVideoSlowSettingsMap.clear();
        for (String camera : getCameraIds()) {
            CameraCharacteristics characteristics = manager.mCameraCharacteristicsMap.get(camera);
            setupVideoSizeValues(camera, characteristics);

            List<Integer> videoMode = new ArrayList<>();
            final int[] modes = characteristics.get(
                    CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            // A camera reporting no stabilization modes gets an empty supported list.
            if (modes != null) {
                for (int mode : modes) {
                    videoMode.add(mode);
                }
            }
            setSupportedValues(camera, VIDEO_STABILIZATION, videoMode);
        }
    }

    /**
     * Sets the supported normal and high speed video formats for a camera.
     *
     * @param cameraId camera id
     * @param characteristics characteristics for the camera
     */
    private static void setupVideoSizeValues(String cameraId, CameraCharacteristics characteristics) {
        // The generic keys always receive this camera's formats. The id then decides among front,
        // external and rear keys, and any id that is neither front nor external is treated as
        // rear.
        List<VideoFormat> normalVideoFormats = getNormalVideoFormats(cameraId, characteristics);
        List<VideoFormat> slowMoVideoFormats = getHighSpeedVideoFormats(characteristics);

        // Both lists are sorted largest first before being stored as supported values.
        normalVideoFormats.sort(Collections.reverseOrder(VideoFormat.SIZE_COMPARATOR));
        slowMoVideoFormats.sort(Collections.reverseOrder(VideoFormat.SIZE_COMPARATOR));

        // Set supported values for the normal settings:
        setSupportedValues(cameraId, VIDEO_SIZE, normalVideoFormats);
        // Set supported values for the high speed settings:
        setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE, slowMoVideoFormats);

        // Apply settings to any specific devices found:
        if (TextUtils.equals(cameraId, getFrontCamera())) {
            // Normal settings:
            setSupportedValues(cameraId, VIDEO_SIZE_FRONT, normalVideoFormats);
            // High speed settings:
            setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE_FRONT, slowMoVideoFormats);
            // Map the video keys of this camera to its id:
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_FRONT, cameraId);
            // Front and external ids are mapped here. The rear mapping depends on the current
            // camera, so it is set in setupVideoSizeAllowedValues.
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_FRONT, cameraId);
        } else if (TextUtils.equals(cameraId, getExternalCamera())) {
            setSupportedValues(cameraId, VIDEO_SIZE_EXTERNAL, normalVideoFormats);
            // High speed settings:
            setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE_EXTERNAL, slowMoVideoFormats);
            // Map the video keys of this camera to its id:
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_EXTERNAL, cameraId);
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_EXTERNAL, cameraId);
        } else {
            // If rear:
            if (SettingsHelper.isBackVideoSwitchSupported() && Objects.equals(getBackVideoCamera(), cameraId)) {
                setSupportedValues(cameraId, VIDEO_SIZE_ACTION, normalVideoFormats);
            }
            setSupportedValues(cameraId, VIDEO_SIZE_REAR, normalVideoFormats);
            // High speed settings:
            setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE_REAR, slowMoVideoFormats);
        }
    }

    /**
     * Sets the allowed video formats and their summary entries for every video key.
     */
    private static void setupVideoSizeAllowedValues() {
        final CameraApp app = CameraApp.getInstance();

        // Set valid values for the current camera before continuing
        if (SettingsHelper.isCurrentBackCamera()) {
            // When the current camera is the back video camera, the rear normal key maps to the
            // main back camera, while the rear slow motion key still follows the current camera.
            // These puts come before the loops below so that the loops read the up-to-date
            // mapping.
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_REAR,
                    isCurrentBackVideoCamera() ? getBackCamera() : getCurrentCameraId());
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_REAR, getCurrentCameraId());
        } else {
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_REAR, getBackCamera());
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_REAR, getBackCamera());
        }

        if (SettingsHelper.isBackVideoSwitchSupported()) {
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_ACTION, getBackVideoCamera());
        }

        // Normal FPS
        List<VideoFormat> supportedVideoFormats = getNormalVideoAllowedFormats(getCurrentCameraId());
        if (SettingsHelper.isInstaPrintLaunch() && !supportedVideoFormats.isEmpty()) {
            // Only allow one format
            supportedVideoFormats = supportedVideoFormats.subList(0, 1);
        }
        // VIDEO_SIZE always reflects the current camera, unlike the per-camera keys filled in the
        // loop below.
        setAllowedValues(VIDEO_SIZE, supportedVideoFormats);
        // Register entries into the summary:
        for (VideoFormat value : supportedVideoFormats) {
            get(VIDEO_SIZE).addValueToSummaryEntry(
                    value, getVideoResolutionString(app, value));
        }
        // Debug log for supported vs allowed:
        if (Util.VERBOSE) {
            Log.v(TAG, "supported video: " + get(VIDEO_SIZE).getSupportedValues(getCurrentCameraId()));
            Log.v(TAG, "allowed video: " + supportedVideoFormats);
        }
        // Each mapped key gets the allowed formats of the camera it is mapped to, which may differ
        // from the current camera.
        for (Map.Entry<Key, String> entry : getInstance().mVideoSettingsMap.entrySet()) {
            final List<VideoFormat> supportedMods =
                    getNormalVideoAllowedFormats(entry.getValue());
            List<VideoFormat> allowedMods = supportedMods;
            // The InstaPrint single-format limit applies only to keys mapped to the current
            // camera. Keys of other cameras keep all their formats.
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())
                    && SettingsHelper.isInstaPrintLaunch()
                    && !supportedMods.isEmpty()) {
                // In the special case of InstaPrint, only the first supported size
                // can be supported
                allowedMods = supportedMods.subList(0, 1);
            }

            setAllowedValues(entry.getKey(), allowedMods);
            for (VideoFormat value : allowedMods) {
                get(entry.getKey()).addValueToSummaryEntry(
                        value, getVideoResolutionString(app, value));
            }
        }

        // High speed equivalent
        List<VideoFormat> supportedHighSpeedVideoFormats = getHighSpeedVideoAllowedFormats(getCurrentCameraId());
        if (SettingsHelper.isInstaPrintLaunch() && !supportedHighSpeedVideoFormats.isEmpty()) {
            // Only allow one format
            supportedHighSpeedVideoFormats = supportedHighSpeedVideoFormats.subList(0, 1);
        }
        // VIDEO_SLOW_MO_SIZE likewise follows the current camera only.
        setAllowedValues(VIDEO_SLOW_MO_SIZE, supportedHighSpeedVideoFormats);
        // Register entries into the summary:
        for (VideoFormat value : supportedHighSpeedVideoFormats) {
            get(VIDEO_SLOW_MO_SIZE).addValueToSummaryEntry(
                    value, getVideoResolutionString(app, value));
        }
        // Debug log for supported vs allowed:
        if (Util.VERBOSE) {
            Log.d(TAG, "supported high speed video: " + get(VIDEO_SLOW_MO_SIZE).getSupportedValues(getCurrentCameraId()));
            Log.d(TAG, "allowed high speed video: " + supportedHighSpeedVideoFormats);
        }
        for (Map.Entry<Key, String> entry : getInstance().mVideoSlowSettingsMap.entrySet()) {
            final List<VideoFormat> supportedMods =
                    getHighSpeedVideoAllowedFormats(entry.getValue());
            List<VideoFormat> allowedMods = supportedMods;
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())
                    && SettingsHelper.isInstaPrintLaunch()
                    && !supportedMods.isEmpty()) {
                // In the special case of InstaPrint, only the first supported size
                // can be supported
                allowedMods = supportedMods.subList(0, 1);
            }

            setAllowedValues(entry.getKey(), allowedMods);
            for (VideoFormat value : allowedMods) {
                get(entry.getKey()).addValueToSummaryEntry(
                        value, getVideoResolutionString(app, value));
            }
        }

        // With zoom blending on the back camera a size change reopens the camera
        if (SettingsHelper.isCurrentBackCamera() && SettingsHelper.isZoomBlendingSupported()) {
            get(VIDEO_SIZE).setUpdateType(Setting.UpdateType.PARAM_AND_REOPEN);
        } else {
            get(VIDEO_SIZE).setUpdateType(Setting.UpdateType.PARAM_AND_RESTART);
        }

    }

    @SuppressLint("StringFormatMatches")
    private static String getVideoResolutionString(Context context, VideoFormat value) {
        Resources resources = context.getResources();
        StringBuilder label = new StringBuilder();

        if (value.mVideoSize.equals(VideoFormat.UHD_4K)) {
            label.append(resources.getString(R.string.video_res_UHD_4K));
        } else if (value.mVideoSize.equals(VideoFormat.UHD_4K_21V9) ||
                value.mVideoSize.equals(VideoFormat.EQU_4K) ||
                value.mVideoSize.equals(VideoFormat.UHD_4K_19V9) ||
                value.mVideoSize.equals(VideoFormat.UHD_4K_39V18)) {
            // The extended 4K sizes are labelled with the width and height of the preview size for
            // their aspect ratio rather than a fixed name.
            PreviewSize videoPreviewSize = PreviewSize
                    .getSupportedAspectRatio(value.mVideoSize).getPreviewSize();
            label.append(String.format(
                    resources.getString(R.string.video_res_EXT_UHD_4K),
                    videoPreviewSize.width, videoPreviewSize.height));
        } else if (value.mVideoSize.equals(VideoFormat.FHD)) {
            label.append(resources.getString(R.string.video_res_FHD));
        } else if (value.mVideoSize.equals(VideoFormat.FHD_21V9) ||
                value.mVideoSize.equals(VideoFormat.FHD_19V9) ||
                value.mVideoSize.equals(VideoFormat.FHD_39V18)) {
            PreviewSize videoPreviewSize = PreviewSize
                    .getSupportedAspectRatio(value.mVideoSize).getPreviewSize();
            label.append(String.format(
                    resources.getString(R.string.video_res_EXT_FHD),
                    videoPreviewSize.width, videoPreviewSize.height));
        } else if (value.mVideoSize.equals(VideoFormat.EQU_FHD)) {
            label.append(resources.getString(R.string.video_res_FHD_PLUS));
        } else if (value.mVideoSize.equals(VideoFormat.HD)) {
            label.append(resources.getString(R.string.video_res_HD));
        } else if (value.mVideoSize.equals(VideoFormat.QHD)) {
            label.append(resources.getString(R.string.video_res_QHD));
        } else if (value.mVideoSize.equals(VideoFormat.VGA)) {
            label.append(resources.getString(R.string.video_res_VGA));
        } else {
            // Any size not matched above is labelled by its height, so 720x480 passes "480" into
            // the SD string.
            label.append(String.format(resources.getString(R.string.video_res_SD),
                    String.valueOf(value.mVideoSize.getHeight())));
        }

        // The upper fps is used directly, since the fps string may hold a "<lower>-<upper>" range
        final int fps = value.mVideoCaptureRate.getUpper();
        // A rate suffix is added only from 60 fps up, so formats of the same size below 60 fps
        // share one label.
        if (fps >= 60) {
            label.append(" ");
            label.append(String.format(resources.getString(R.string.video_res_fps), fps));
        }
        return label.toString();
    }

    /**
     * The range form is used only when all sizes are shown.
     */
    private static String getFpsString(VideoFormat format) {
        // With all sizes shown the full range is given, so [15,30] becomes "15-30". Otherwise only
        // "30" is returned.
        if (get(SHOW_ALL_SIZES).getValue()) {
            // String of <lower>-<upper>
            return String.valueOf(format.
                    mVideoCaptureRate.getLower()) +
                    "-" + String.valueOf(format.
                    mVideoCaptureRate.getUpper());
        }
        return Integer.toString(format.mVideoCaptureRate.getUpper());
    }

    /**
     * Finds the video formats supported by the given camera id.
     * Gets all the video sizes from {@link MediaRecorder}
     * and filters them based on whether the encoder can support the size of the
     * camera being streamed to.
     *
     * @param cameraId camera id to get the video formats of
     * @param characteristics characteristics for the camera
     * @return the video resolution options
     */
    private static List<VideoFormat> getNormalVideoFormats(String cameraId, CameraCharacteristics characteristics) {
        List<VideoFormat> result = new ArrayList<>();
        List<Range<Integer>> arCandidateFrameRates = new ArrayList<>();

        // Get the list of sizes for recordings:
        StreamConfigurationMap streamConfigurationMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] cameraSizes = streamConfigurationMap.getOutputSizes(MediaRecorder.class);

        // Get list of all supported FPS ranges:
        Range<Integer>[] nativeRanges =
                characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        // Store those ranges as needed:
        if (null != nativeRanges) {

            // Candidates exist only when the standard list is present. The extra ranges are not
            // read without it, and if no candidates exist then no size yields a format.
            for (Range<Integer> range : nativeRanges) {
                arCandidateFrameRates.add(range);
            }
            final int[] rawExtraFpsRanges = getSensorExtraFpsRange(characteristics);

            if (null != rawExtraFpsRanges) {
                // Extra ranges are stored as lower/upper pairs, iterate with step 2:
                for (int i = 0; i < rawExtraFpsRanges.length; i++){
                    final int lower = rawExtraFpsRanges[i];
                    // The pre-increment moves i onto the upper value, so the loop's own increment
                    // then lands on the next pair's lower value. The array must have an even
                    // length, or this read goes past the end.
                    final int upper = rawExtraFpsRanges[++i];
                    Range<Integer> range = Range.create(lower, upper);
                    arCandidateFrameRates.add(range);
                }
            }
        }

        // A null size array leaves the result empty.
        if (null != cameraSizes) {
            List<Size> consideredResolutions = new ArrayList<Size>();

            // Showing all sizes bypasses both the allowed table and the CLI additions.
            if (get(SHOW_ALL_SIZES).getValue()) {
                // In the case that we are displaying all sizes we will
                // consider all supported sizes for the camera device
                consideredResolutions = Arrays.asList(cameraSizes);
            } else {
                // Else we will attempt to use the 'allowed' resolutions table
                // This may be different depending on whether 360 is chosen
                final boolean isMods360 = ModSettingsMapper.isMod360(cameraId, characteristics);
                List<Size> allowedVideoResolutions =
                        new ArrayList<>(VideoHelper.getAllowedVideoSizes(isMods360));
                // Conditionally add CLI display sizes:
                if (SettingsHelper.hasCliDisplay()) {
                    allowedVideoResolutions.addAll(VideoHelper.SUPPORTED_VIDEO_SIZES_CLI);
                }
                // Intersect the allowed resolutions with the supplied sizes to create the list:
                for (Size supportedSize : cameraSizes) {
                    // Size equality compares width and height exactly, so a camera size matches
                    // only in the same orientation as the table entry.
                    if (allowedVideoResolutions.contains(supportedSize)) {
                        consideredResolutions.add(supportedSize);
                    }
                }
            }

            // Retrieve the max FPS for the video sizes:
            int[] resolutionFps = new int[consideredResolutions.size()];
            for (int i = 0; i < consideredResolutions.size(); i++) {
                resolutionFps[i] = getMaxFrameRate(streamConfigurationMap, MediaRecorder.class,
                        consideredResolutions.get(i));
            }

            // Only AVC encoders are consulted, so a size survives only if AVC can encode it.
            final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            // Get the list of all codecs:
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] encoderCaps = codecList.getCodecInfos();
            MediaCodecInfo codecToUse = null;
            // Check available encoder capabilities:
            for (int i = 0; i < consideredResolutions.size(); i++) {
                final Size sizeToCheck = consideredResolutions.get(i);
                final int fps = resolutionFps[i];
                // Build the format for the size to check
                final MediaFormat format = MediaFormat.createVideoFormat(mimeType,
                        sizeToCheck.getWidth(), sizeToCheck.getHeight());
                // A null name means no AVC encoder accepts this size, so the size contributes no
                // formats.
                String encoderName = codecList.findEncoderForFormat(format);

                // If no encoder is found, the resolution cannot be supported:
                if (null != encoderName) {
                    // Find the codec info of the encoder:
                    for (MediaCodecInfo info : encoderCaps) {
                        if (encoderName.equals(info.getName())) {
                            // codecToUse is declared outside the size loop, so it holds the last
                            // info whose name matches the encoder found for the current size.
                            codecToUse = info;
                        }
                    }
                    // Retrieve the encoder capabilities:
                    MediaCodecInfo.CodecCapabilities
                            capabilities = codecToUse.getCapabilitiesForType(mimeType);
                    MediaCodecInfo.VideoCapabilities
                            videoCapabilities = capabilities.getVideoCapabilities();
                    // Retrieve the range of support for the FPS at the provided size:
                    Range<Double> fpsRange = videoCapabilities
                            .getSupportedFrameRatesFor(sizeToCheck.getWidth(), sizeToCheck.getHeight());

                    // intValue truncates the encoder's double bounds, so a reported range of 1.0
                    // to 60.9 becomes 1 to 60.
                    Range<Integer> actualFpsRangeToUse =
                            new Range<Integer>(fpsRange.getLower().intValue(),
                                    fpsRange.getUpper().intValue());

                    // For all ranges we're considering, only add ranges entirely
                    // supported by the codec to the final result.
                    for (Range<Integer> range : arCandidateFrameRates) {
                        // Every candidate range is tested against every size. A range is kept only
                        // if its upper bound does not exceed the size's maximum rate from the
                        // stream map and the encoder supports the whole range at that size. For
                        // example, with a 30 fps size limit and an encoder range of 1 to 60,
                        // [15,30] is kept and [60,60] is not.
                        if (range.getUpper() <= fps
                                && actualFpsRangeToUse.contains(range)) {
                            result.add(new VideoFormat(sizeToCheck, range));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The stall duration is added to the minimum frame duration, so sizes that stall report a
     * lower maximum rate.
     */
    private static int getMaxFrameRate(StreamConfigurationMap map, Class klass, Size size) {
        long nsMin = map.getOutputMinFrameDuration(klass, size);
        long nsStall = map.getOutputStallDuration(klass, size);
        long ns = nsMin + nsStall;
        // When both durations are zero the division below would not give a usable rate, so 30 is
        // returned as a fixed default.
        if (ns == 0) {
            return 30;
        }
        // Frame rate is one second divided by the total time per frame, rounded down. For example,
        // a minimum duration of 31,250,000 ns with no stall is exactly 1/32 s, which gives 32.
        return (int) Math.floor(1f / (ns / 1e9f));
    }

    /**
     * Gets the final set of video formats to be displayed for a camera
     * @return The list of already supported settings for this camera that are also allowed
     */
    private static List<VideoFormat> getNormalVideoAllowedFormats(String cameraId) {
        // With all sizes shown, supported formats pass through unfiltered. Otherwise VideoHelper
        // decides, and it is not called when there is nothing to filter.
        List<VideoFormat> supportedVideoFormats = get(VIDEO_SIZE).getSupportedValues(cameraId);
        final boolean showAllSizes = get(SHOW_ALL_SIZES).getValue();
        List<VideoFormat> filteredFormats = new ArrayList<>();
        if (showAllSizes) {
            // If showing all sizes, just copy over without any filtering:
            filteredFormats.addAll(supportedVideoFormats);
        } else {
            if (supportedVideoFormats.size() > 0) {
                // Get all valid formats
                filteredFormats.addAll(VideoHelper.getVideoFormats(supportedVideoFormats, cameraId));
            }
        }
        return filteredFormats;
    }

    /**
     * Gets the high speed video formats for a camera
     *
     * @param characteristics supplied characteristics to parse.
     * @return The list of high speed video formats for a camera.
     */
    private static List<VideoFormat> getHighSpeedVideoFormats(CameraCharacteristics characteristics) {
    	List<VideoFormat> result = new ArrayList<>();
        StreamConfigurationMap streamConfigurationMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    	// Get high speed video sizes
        Size[] highSpeedVideoSizes = streamConfigurationMap.getHighSpeedVideoSizes();
        // A null array means the camera reports no high speed sizes, and the result stays empty.
        highSpeedVideoSizes = highSpeedVideoSizes != null ? highSpeedVideoSizes : new Size[0];
        // Get high speed video fps ranges for the sizes
        for (Size size : highSpeedVideoSizes) {
            // Only fixed-rate ranges are taken for high speed, so a size whose ranges are all
            // variable adds no format.
            for (Range<Integer> range : filterRanges(streamConfigurationMap.getHighSpeedVideoFpsRangesFor(size), 0)) {
                result.add(new VideoFormat(size, range));
            }
        }
        return result;
    }

    /**
     * Gets the high speed video formats allowed for a camera
     * @return The list of allowed high speed video formats, empty when the capture
     * intent requests a video quality
     */
    private static List<VideoFormat> getHighSpeedVideoAllowedFormats(String cameraId) {
        final int hdVideoSizeArea = SizeUtility.getArea(VideoFormat.HD);
        // The capture intent value is cast to CaptureIntent and its mIntent is read directly, so
        // both must be non-null whenever these formats are computed.
        final boolean showAllSizes = get(SHOW_ALL_SIZES).getValue();

        // Get the current supported values for high speed
        List<VideoFormat> filteredFormats = new ArrayList<>();
        List<VideoFormat> supportedVideoFormats =
                get(VIDEO_SLOW_MO_SIZE).getSupportedValues(cameraId);

        // Nothing is allowed when the intent requests a video quality:
        if (!get(CAPTURE_INTENT).getValue().mIntent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {

            // In the case of showing all sizes, show all supported values:
            if (showAllSizes) {
                filteredFormats.addAll(supportedVideoFormats);
            } else {
                // Make sure there are supported formats to work with
                if(supportedVideoFormats.size() > 0) {
                    // Formats whose area is smaller than HD are always dropped, and larger ones
                    // are always kept. Formats with exactly the HD area are kept unless their
                    // upper rate is 120. For example, 1280x720 at 120 is dropped, 1280x720 at 240
                    // is kept, and 1920x1080 at 120 is kept.
                    for (VideoFormat supportedVideoFormat : supportedVideoFormats) {
                        // If it's HD but not at 120 fps, or larger than HD:
                        if ((supportedVideoFormat.getArea() == hdVideoSizeArea
                                && supportedVideoFormat.mVideoCaptureRate.getUpper() != 120)
                                || (supportedVideoFormat.getArea() > hdVideoSizeArea)) {
                            filteredFormats.add(supportedVideoFormat);
                        }
                    }
                    // Be sure to show something in the case all were rejected
                    if (filteredFormats.size() == 0) {
                        // The fallback keeps the first supported format plus every later one of
                        // the same size, so the result is never empty while supported values
                        // exist. For example, [1280x720 at 120, 640x480 at 120] keeps only
                        // 1280x720 at 120.
                        for (int index = 0; index < supportedVideoFormats.size(); index++) {
                            VideoFormat analyzed = supportedVideoFormats.get(index);
                            if (index == 0) {
                                filteredFormats.add(analyzed);
                            } else if (filteredFormats.get(0).mVideoSize.equals(analyzed.mVideoSize)) {
                                // Only formats of the first size count:
                                filteredFormats.add(analyzed);
                            }
                        }
                    }

                }
            }
        }
        return filteredFormats;
    }

    /**
     * Filters given ranges based on the rule type.
     * @param ranges List of supported fps ranges to filter from.
     * @param rule The rule type: 0 indicates fixed ranges only, 1 for all.
     * @return The list of ranges to consider.
     */
    private static Range<Integer>[] filterRanges(Range<Integer>[] ranges, int rule) {
        List<Range<Integer>> result = new ArrayList<Range<Integer>>();
        // Rule 0 keeps only fixed ranges, so [120,120] stays and [30,120] goes. Any rule other
        // than 0 or 1 returns an empty array.
        if (0 == rule) {
            for (Range<Integer> range : ranges) {
                // If the fps is fixed, upper and lower are equal:
                if (range.getUpper().equals(range.getLower())) {
                    result.add(range);
                }
            }
        } else if (1 == rule) {
            // Just add all the ranges:
            result.addAll(Arrays.asList(ranges));
        }
        return result.toArray(new Range[result.size()]);
    }

    /**
     * Back-facing cameras always get an empty SW_FLASH list, and their HW_FLASH list is empty when
     * the unit reports no flash. Only the front camera can have software flash values.
     */
    private static void setupFlashHwSwSetting() {
        String backCamera = getBackCamera();
        String frontCamera = getFrontCamera();
        String wideCamera = getBackWideCamera();
        String teleCamera = getBackTeleCamera();
        String videoCamera = getBackVideoCamera();
        String macroCamera = getBackMacroCamera();
        String zoomBlendingCamera = getBackZoomBlendingCamera();

        // A null id means the device has no camera in that role, so its block is skipped.
        if (frontCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(frontCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // With a flash unit the front camera gets the torch list as hardware values. Without
            // one it gets the software values instead, so exactly one of the two lists is
            // non-empty.
            setSupportedValues(frontCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_TORCH_OFF : Collections.emptyList());
            setSupportedValues(frontCamera, SW_FLASH, isFlashAvailable ? Collections.emptyList() : AUTO_ON_OFF);
        }

        if (backCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(backCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(backCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(backCamera, SW_FLASH, Collections.emptyList());
        }

        if (wideCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(wideCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(wideCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(wideCamera, SW_FLASH, Collections.emptyList());
        }

        if (videoCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(videoCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(videoCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(videoCamera, SW_FLASH, Collections.emptyList());
        }

        if (teleCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(teleCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(teleCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(teleCamera, SW_FLASH, Collections.emptyList());
        }

        if (macroCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(macroCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // The macro camera's hardware list is FLASH_TORCH_OFF rather than AUTO_ON_OFF.
            setSupportedValues(macroCamera, HW_FLASH, isFlashAvailable ? FLASH_TORCH_OFF : Collections.emptyList());
            setSupportedValues(macroCamera, SW_FLASH, Collections.emptyList());
        }

        if (zoomBlendingCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(zoomBlendingCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(zoomBlendingCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(zoomBlendingCamera, SW_FLASH, Collections.emptyList());
        }
    }

    /**
     * Resets both crop regions to their default rectangles.
     */
    private static void setupDefaultZoom() {
        set(ZOOM_CROP_REGION, SCALAR_CROP_DEFAULT);
        set(ZOOM_CROP_REGION_SLV, SCALAR_CROP_DEFAULT_SLV);
    }

    private static void setupFlashSetting() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        String backWideCamera = getBackWideCamera();
        String backTeleCamera = getBackTeleCamera();
        String backVideoCamera = getBackVideoCamera();
        String backMacroCamera = getBackMacroCamera();
        String backZoomBlendingCamera = getBackZoomBlendingCamera();

        if (frontCamera != null) {
            // A front camera with hardware flash gets AUTO_ON_TORCH_OFF. One with only software
            // flash gets AUTO_ON_OFF. With neither, FLASH becomes an empty list.
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(frontCamera).size() > 0;
            boolean hasSwFlash = get(SW_FLASH).getSupportedValues(frontCamera).size() > 0;
            setSupportedValues(frontCamera, FLASH, hasHwFlash ? AUTO_ON_TORCH_OFF : hasSwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            // Torch is offered only with hardware flash, so software flash alone leaves TORCH
            // empty.
            setSupportedValues(frontCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        // Back cameras look only at hardware flash and never consult software flash. Without
        // hardware flash, both FLASH and TORCH are empty.
        if (backCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backCamera).size() > 0;
            setSupportedValues(backCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backWideCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backWideCamera).size() > 0;
            setSupportedValues(backWideCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backWideCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backVideoCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backVideoCamera).size() > 0;
            setSupportedValues(backVideoCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backVideoCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backTeleCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backTeleCamera).size() > 0;
            setSupportedValues(backTeleCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backTeleCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backMacroCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backMacroCamera).size() > 0;
            // With hardware flash, the macro camera gets FLASH_TORCH_OFF rather than AUTO_ON_OFF.
            setSupportedValues(backMacroCamera, FLASH, hasHwFlash ? FLASH_TORCH_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backMacroCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backZoomBlendingCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backZoomBlendingCamera).size() > 0;
            setSupportedValues(backZoomBlendingCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backZoomBlendingCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }
    }

    /**
     * Each block runs only when that camera id is present. A null id leaves MODE and TOP_BAR_PRO
     * unset for that camera.
     */
    private static void setupModeValues() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        String backMonoCamera = getBackMonoCamera();
        String externalCamera = getExternalCamera();
        String backWideAuxCamera = getBackWideAuxCamera();
        String backUltraWideCamera = getBackUltraWideCamera();
        String backTeleCamera = getBackTeleCamera();
        String backVideoCamera = getBackVideoCamera();
        String backMacroCamera = getBackMacroCamera();
        String backZoomBlendingCamera = getBackZoomBlendingCamera();
        String backLogicDepthCamera = getBackLogicalDepthCamera();
        String backLogicDepth3XCamera = getBackLogicalDepth3XCamera();

        // The values are capture mode ids supported per camera.
        if (frontCamera != null) {
            setSupportedValues(frontCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 18, 10, 20, 12, 11, 13, 15, 19, 22, 23));

            setSupportedValues(frontCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backCamera != null) {
            setSupportedValues(backCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 18, 22, 24, 23,
                    25, 26, 27));

            setSupportedValues(backCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backMonoCamera != null) {
            setSupportedValues(backMonoCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 22, 24, 23));
            setSupportedValues(backMonoCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (externalCamera != null) {
            setSupportedValues(externalCamera, MODE, Arrays.asList(
                    0, 4, 1, 5, 10, 20, 11, 15, 22));
            setSupportedValues(externalCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backWideAuxCamera != null) {
            setSupportedValues(backWideAuxCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 6, 16, 17, 10, 20, 12, 11, 13, 15, 19, 22, 24, 14, 23));

            setSupportedValues(backWideAuxCamera, TOP_BAR_PRO, OFF_ON);
        }

        // When a zoom-blending camera exists, the ultra-wide camera is cut down to mode 4 alone
        // instead of its full list.
        if (backZoomBlendingCamera != null &&
                backUltraWideCamera != null) {
            setSupportedValues(backUltraWideCamera, MODE, Collections.singletonList(4));
            setSupportedValues(backUltraWideCamera, TOP_BAR_PRO, OFF_ON);
        } else if (backUltraWideCamera != null) {
            setSupportedValues(backUltraWideCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 6, 16, 17, 10, 20, 12, 19, 11, 13, 15, 22, 24, 14, 23));

            setSupportedValues(backUltraWideCamera, TOP_BAR_PRO, OFF_ON);
        }

        // The tele camera follows the same rule: with a zoom-blending camera present it keeps only
        // modes 4 and 6.
        if (backZoomBlendingCamera != null &&
                backTeleCamera != null) {
            setSupportedValues(backTeleCamera, MODE, Arrays.asList(
                    4, 6));

            setSupportedValues(backTeleCamera, TOP_BAR_PRO, OFF_ON);
        } else if (backTeleCamera != null) {
            setSupportedValues(backTeleCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 6, 16, 17, 10, 20, 12, 11, 13, 15, 22, 24, 14, 23));

            setSupportedValues(backTeleCamera, TOP_BAR_PRO, OFF_ON);
        }

        // The video camera gets only modes 1, 3 and 13. Unlike the other cameras, it gets no
        // TOP_BAR_PRO values.
        if (backVideoCamera != null) {
            setSupportedValues(backVideoCamera, MODE, Arrays.asList(
                    1, 3, 13));
        }

        if (backMacroCamera != null) {
            setSupportedValues(backMacroCamera, MODE, Arrays.asList(
                    27, 25, 26));

            setSupportedValues(backMacroCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backZoomBlendingCamera != null) {
            setSupportedValues(backZoomBlendingCamera, MODE, Arrays.asList(
                    0, 1, 19, 12, 23));

            setSupportedValues(backZoomBlendingCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backLogicDepthCamera != null) {
            setSupportedValues(backLogicDepthCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 18, 22, 24, 23,
                    25, 26, 27));

            setSupportedValues(backLogicDepthCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backLogicDepth3XCamera != null) {
            setSupportedValues(backLogicDepth3XCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 18, 22, 24, 23,
                    25, 26, 27));

            setSupportedValues(backLogicDepth3XCamera, TOP_BAR_PRO, OFF_ON);
        }
    }

    /**
     * Builds the MODE allowed values for the current capture intent and current mapping camera.
     * The list is rebuilt from scratch on each call and keeps insertion order.
     */
    private static void setupModeAllowedValues() {
        CaptureIntent ci = SettingsManager.get(CAPTURE_INTENT).getValue();
        List<Integer> allowedValues = new ArrayList<Integer>();
        AppFeatures features = CameraApp.getInstance().getAppFeatures();
        boolean allowPro = features.supports(AppFeatures.Feature.PRO_MODE);
        boolean allowSC= features.supports(AppFeatures.Feature.SELECTIVE_COLOR);
        boolean allowBCR = features.supports(AppFeatures.Feature.ALWAYS_AWARE_BCR);
        String cameraId = SettingsManager.getCurrentMappingCamera();

        // Only the first matching branch applies. A photo, video or barcode service intent, or an
        // InstaPrint launch, gets a short fixed list, and none of them reaches the MotoLive or AR
        // selfie additions at the end of the general branch.
        if (ci.isPhotoServiceMode()) {

            allowedValues.add(0);

            // Even in photo service mode, 4 is withheld on a 360 mod.
            if (!SettingsHelper.isMod360() && allowPro) {
                allowedValues.add(4);
            }

        } else if (ci.isVideoServiceMode()) {

            allowedValues.add(1);

            if (get(VIDEO_SLOW_MO_SIZE).getAllowedSupportedValues(cameraId).size() > 0) {
                allowedValues.add(3);
            }
            if (SettingsHelper.isVideoTimelapseSupported()) {
                allowedValues.add(13);
            }

        } else if (ci.isBarcodeServiceMode()) {

            allowedValues.add(0);

        } else if (SettingsHelper.isInstaPrintLaunch()) {

            allowedValues.add(0);

        } else {

            // A 360 mod gets the fixed list 0, 4, 1, 5 with no feature checks. The MotoLive and AR
            // selfie additions below still apply to it.
            if (SettingsHelper.isMod360()) {

                allowedValues.addAll(Arrays.asList(
                        0,
                        4,
                        1,
                        5
                ));

            } else {

                // A front camera adds 9 only when a gyro sensor is present. Other cameras get 0, 2
                // and 1 instead.
                if (isCurrentFrontCamera()) {
                    allowedValues.addAll(Arrays.asList(
                        0,
                        1));
                    if (Util.hasGyroSensor()) {
                        allowedValues.add(9);
                    }
                } else {
                    allowedValues.addAll(Arrays.asList(
                        0,
                        2,
                        1));
                }

                if (SettingsHelper.isCinemagraphSupported()) {
                    allowedValues.add(19);
                }
                if (allowPro) {
                    allowedValues.add(4);
                }
                if (SettingsHelper.isVideoTimelapseSupported()) {
                    allowedValues.add(13);
                }
                // Modes 14 and 24 here, and 11 and 15 below, are withheld whenever
                // SettingsHelper.isModCamera() is true, even if their feature is supported.
                if (allowBCR && !SettingsHelper.isModCamera()) {
                    allowedValues.add(14);
                }

                if (get(VIDEO_SLOW_MO_SIZE).getSupportedValues(cameraId).size() > 0) {
                    allowedValues.add(3);
                }
                // Mode 7 needs dual camera mode 1 or 5 among the allowed supported values of the
                // current mapping camera. Mode 8 needs 1, so 5 by itself yields 7 without 8.
                if (get(DUAL_CAMERA_MODE).getAllowedSupportedValues(cameraId).contains(1)
                        || get(DUAL_CAMERA_MODE).getAllowedSupportedValues(cameraId).contains(5)) {
                    allowedValues.add(7);
                }
                if (get(DUAL_CAMERA_MODE).getAllowedSupportedValues(cameraId).contains(1)) {
                    allowedValues.add(8);
                }

                if (SettingsHelper.isDepthSupported()){
                    allowedValues.add(6);
                }

                if (SettingsHelper.isSegmentationSupported()) {
                    allowedValues.add(16);
                }

                // This check is inverted: mode 17 is added only when auto night is not supported
                // and a back mono camera exists.
                if (!SettingsHelper.isAutoNightSupported() && getBackMonoCamera() != null) {
                    allowedValues.add(17);
                }

                // Mcf must be initialized before its capabilities are queried. A front camera is
                // checked by the current mapping camera's sensor. Any other camera is checked by
                // the main back camera's sensor, whichever back camera is current.
                if (allowSC && Mcf.isInitialized()) {
                    if(isCurrentFrontCamera()) {
                        if (Mcf.getCapabilities(getCameraSensorName(cameraId),
                                Mcf.AVAILABLE_SELECTIVE_COLOR_MODES) != null) {
                            allowedValues.add(12);
                        }
                    } else {
                        if (Mcf.getCapabilities(getCameraSensorName(getBackCamera()),
                                Mcf.AVAILABLE_SELECTIVE_COLOR_MODES) != null) {
                            allowedValues.add(12);
                        }
                    }
                }

                if (SettingsHelper.isSingleCameraBokehSupported()) {
                    allowedValues.add(18);
                }

                if (YouTubeLiveStreamHelper.isYouTubeLiveSupported()) {
                    allowedValues.add(20);
                }

                if (LensApiHelper.getInstance().shouldShowARStickersMode()) {
                    allowedValues.add(22);
                }

                if (SettingsHelper.isSuperNightSupported() && !SettingsHelper.isModCamera()) {
                    allowedValues.add(24);
                }

                if (PhotosFiltersManager.isInitialized()) {
                    allowedValues.add(23);
                }

                if (SettingsHelper.isBackMacroModeSupported()) {
                    allowedValues.addAll(Arrays.asList(
                            25,
                            26));
                    // Mode 27 needs both back macro support and a current mode in the photo
                    // family. Modes 25 and 26 need only the macro support.
                    if (SettingsHelper.isPhotoFamilyMode(SettingsHelper.getCurrentMode())) {
                        allowedValues.add(27);
                    }
                }
            }

            if (MotoLiveStreamHelper.isMotoLiveIntentSupported()) {
                allowedValues.add(10);
            }

            if (ARSelfieHelper.isARSelfieSupported() && !SettingsHelper.isModCamera()) {
                allowedValues.add(11);
                allowedValues.add(15);
            }
        }

        // TOP_BAR_PRO is offered only while the current mode is in the photo family and the
        // allowed list holds 4 or 27. In every other case its allowed values are cleared with
        // null.
        if(SettingsHelper.isPhotoFamilyMode(SettingsHelper.getCurrentMode())) {
            if((allowedValues.contains(4)) ||
                    (allowedValues.contains(27))) {
                setAllowedValues(TOP_BAR_PRO, OFF_ON);
            } else {
                setAllowedValues(TOP_BAR_PRO, null);
            }
        } else {
            setAllowedValues(TOP_BAR_PRO, null);
        }
        setAllowedValues(MODE, allowedValues);
    }

    private static void setupCaptureActions() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();

        if (frontCamera != null) {
            setSupportedValues(getFrontCamera(), CAPTURE_ACTION, Arrays.asList(
                    0,
                    1));
        }

        if (backCamera != null) {
            setSupportedValues(getBackCamera(), CAPTURE_ACTION, Arrays.asList(
                    0,
                    1));
        }

        // Summary text is registered for value 2 as well, though only 0 and 1 are set as supported
        // values here.
        Setting<Integer> setting = SettingsManager.get(CAPTURE_ACTION);
        CameraApp app = CameraApp.getInstance();
        setting.addValueToSummaryEntry(0, app.getString(R.string.main_setting_sub_item_tap_anywhere));
        setting.addValueToSummaryEntry(1, app.getString(R.string.main_setting_sub_item_shutter_button));
        setting.addValueToSummaryEntry(2, app.getString(R.string.main_setting_sub_item_mod_camera_button_only));
    }

    /**
     * A camera without reprocessing support gets an empty REPROC_ALLOW list. A null camera id is
     * skipped and gets no list at all.
     */
    private static void setupReprocessing() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();

        if (frontCamera != null) {
            setSupportedValues(frontCamera, REPROC_ALLOW,
                    SettingsHelper.isReprocessingSupported(frontCamera) ? TRUE_FALSE : Collections.<Boolean>emptyList());
        }
        if (backCamera != null) {
            setSupportedValues(backCamera, REPROC_ALLOW,
                    SettingsHelper.isReprocessingSupported(backCamera) ? TRUE_FALSE : Collections.<Boolean>emptyList());
        }
    }

    public enum ComparisonType {
        /**
         * The candidate which is closest in the absolute sense to the passed in value
         */
        CLOSEST,

        /**
         * The closest candidate which is greater than or equal to the passed in value
         */
        GREATER_THAN_OR_EQUAL,
    }

    /**
     * Setup necessary list of values for panorama
     */
    private static void setupPanoValues() {
        // Every camera gets the same pano value lists.
        for (String cid : getCameraIds()) {
            setSupportedValues(cid, PANO_UI_CONTROL_MODE, UI_MODE_VALUES);
            setSupportedValues(cid, PANO_FOCUS_MODE, PANO_FOCUS_MODE_VALUES);
            setSupportedValues(cid, PANO_SENSOR_MODE, SENSOR_MODE_VALUES);
            setSupportedValues(cid, PANO_AUTO_END_SENSOR_MODE, SENSOR_MODE_VALUES);
            setSupportedValues(cid, PANO_CAPTURE_MODE, PANO_CAPTURE_MODE_VALUES);
            setSupportedValues(cid, PANO_AUTO_ROUND_END, TRUE_FALSE);
            setSupportedValues(cid, PANO_MAKE_360_MODE, TRUE_FALSE);
            setSupportedValues(cid, PANO_DUMP_INPUT_IMAGE, TRUE_FALSE);
            setSupportedValues(cid, PANO_SAVE_OUTPUT_BY_ENGINE, TRUE_FALSE);
            setSupportedValues(cid, PANO_GOAL_ANGLE, GOAL_ANGLE_VALUES);
            setSupportedValues(cid, PANO_PROJECTION_MODE, PROJECTION_MODE_VALUES);
            setSupportedValues(cid, PANO_MOTION_DETECTION_MODE, MOTION_DETECTION_MODE_VALUES);
        }
    }

    /**
     * Setup necessary list of values for 3D HDR
     */
    private static void setup3DHdrSetting() {
        for (String cid : getCameraIds()) {
            CameraCharacteristics cc = getInstance().mCameraCharacteristicsMap.get(cid);
            // Without the vendor key this camera gets no VIDEO_3D_HDR supported values at all, not
            // even an empty list.
            if (CustomKeyHelper.VIDEO_3D_HDR_SUPPORTED_KEY == null) {
                continue;
            }
            Byte supported = CustomKeyHelper.VIDEO_3D_HDR_SUPPORTED_KEY.getValue(cid, cc);
            // Only a reported value of 1 enables ON_OFF; null or any other value gives an empty
            // list.
            if (supported != null && supported == 1) {
                setSupportedValues(cid, VIDEO_3D_HDR, ON_OFF);
            } else {
                setSupportedValues(cid, VIDEO_3D_HDR, Collections.emptyList());
            }
        }
    }

    /**
     * Set basic pano preview/picture sizes for current camera
     */
    private static void setInitialPanoSize() {
        String cameraId = getCurrentCameraId();
        // Pano candidates come from the current camera's YUV_420_888 outputs and serve as preview,
        // selfie preview and selfie picture sizes alike. Only the current camera's supported lists
        // change.
        List<PreviewSize> outputSizes = PreviewSize.transformFrom(
                Arrays.asList(getStreamConfigurationMap().getOutputSizes(ImageFormat.YUV_420_888)));
        List<Size> panoramaPreviewSize = new ArrayList<>();
        for (int i = 0; i < outputSizes.size(); i++) {
            PreviewSize size = outputSizes.get(i);
            panoramaPreviewSize.add(new Size(size.width, size.height));
        }
        setAllowedValues(PANO_PREVIEW_SIZE, panoramaPreviewSize);
        setAllowedValues(PANO_SELFIE_PREVIEW_SIZE, panoramaPreviewSize);
        setAllowedValues(PANO_SELFIE_PICTURE_SIZE, panoramaPreviewSize);

        setSupportedValues(cameraId, PANO_PREVIEW_SIZE, panoramaPreviewSize);
        setSupportedValues(cameraId, PANO_SELFIE_PREVIEW_SIZE, panoramaPreviewSize);
        setSupportedValues(cameraId, PANO_SELFIE_PICTURE_SIZE, panoramaPreviewSize);

        set(PANO_PREVIEW_SIZE, PanoHelper.getPreviewSize());
        set(PANO_SELFIE_PREVIEW_SIZE, PanoHelper.getSelfiePreviewSize());
        set(PANO_SELFIE_PICTURE_SIZE, PanoHelper.getSelfiePictureSize());
    }

    private static void setupViewfinder() {
        final List<Integer> vfEntryValues = new ArrayList<>();
        // On a 360 mod the first entry, 3, is the value used on reset below.
        if (SettingsHelper.isMod360()) {
            vfEntryValues.add(3);
            vfEntryValues.add(1);
            vfEntryValues.add(2);
        } else {
            vfEntryValues.add(0);
        }
        setAllowedValues(VIEWFINDER, vfEntryValues);
        // If the existing value is not valid, reset to the first value.
        if (!vfEntryValues.contains(get(VIEWFINDER).getValue())) {
            set(VIEWFINDER, vfEntryValues.get(0));
        }
    }

    private static void setupDigitalZoom() {
        get(ZOOM_LIMIT_MAX).setValueFromPersist(
                getCameraCharacteristic(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        if (SettingsHelper.isModCamera()) {
            boolean value = get(MOT_MOD_USE_DIGITAL_ZOOM).getValue();
            List<Boolean> allowed = get(MOT_MOD_USE_DIGITAL_ZOOM).getAllowedSupportedValues(
                    getCurrentCameraId());
            // On a mod camera the stored value is kept only if the current camera allows it; on
            // other cameras digital zoom is always forced off.
            if (!allowed.contains(value)) {
                get(MOT_MOD_USE_DIGITAL_ZOOM).setValueFromPersist(false);
            }
        } else {
            get(MOT_MOD_USE_DIGITAL_ZOOM).setValueFromPersist(false);
        }
    }

    /**
     * Set up assistive_grid and toggle value if required.
     */
    private static void setupAssistiveGrid() {
        if (SettingsHelper.isMod360()) {
            // On a 360 mod there is nothing to choose, and the grid is forced off.
            setAllowedValues(ASSISTIVE_GRID, Collections.emptyList());
            if (get(ASSISTIVE_GRID).getValue()) {
                get(ASSISTIVE_GRID).setValueFromPersist(false);
            }
        } else {
            setAllowedValues(ASSISTIVE_GRID, TRUE_FALSE);
        }
    }

    private static void setupCaptureTapAnywhere() {
        if (SettingsHelper.isMod360()) {
            // Turning tap-anywhere off on a 360 mod also sets CAPTURE_ACTION to 1. The CLI branch
            // below pairs tap-anywhere on with CAPTURE_ACTION 0.
            setAllowedValues(CAPTURE_TAP_ANYWHERE, Collections.emptyList());
            if (get(CAPTURE_TAP_ANYWHERE).getValue()) {
                get(CAPTURE_TAP_ANYWHERE).setValueFromPersist(false);
                get(CAPTURE_ACTION).setValueFromPersist(1);
            }
        } else {
            if (SettingsHelper.isCurrentDisplayCli()) {
                // On a CLI display tap-anywhere is always enabled.
                setAllowedValues(CAPTURE_TAP_ANYWHERE, Collections.emptyList());
                get(CAPTURE_TAP_ANYWHERE).setValueFromPersist(true);
                get(CAPTURE_ACTION).setValueFromPersist(0);
            } else {
                setAllowedValues(CAPTURE_TAP_ANYWHERE, TRUE_FALSE);
            }
        }
    }

    private static void setupProLeveler() {
        if (SettingsHelper.isMod360()) {
            // On a 360 mod there is nothing to choose, and the leveler is forced off.
            setAllowedValues(PRO_LEVELER, Collections.emptyList());
            if (get(PRO_LEVELER).getValue()) {
                get(PRO_LEVELER).setValueFromPersist(false);
            }
        } else {
            setAllowedValues(PRO_LEVELER, TRUE_FALSE);
        }
    }

    /**
     * Setup optimal preview size for current device
     * @param request the intention that is being requested
     */
    public static void setupPreviewSize(StreamRequest request) {
        String id = getCurrentCameraId();
        List<PreviewSize> sizes = PreviewSize.transformFrom(Arrays.asList(getPreviewSizes(id)));

        Point target = get(SURFACE_SIZE).getValue();

        if (SettingsHelper.isRtDepthMode()) {
            int[] depthPixelCaps = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.REALTIME_BOKEH_PIXEL_CAPABILITY);
            // A capability applies only when exactly one value comes back; otherwise the list is
            // left unfiltered.
            if (depthPixelCaps != null && depthPixelCaps.length == 1) {
                List<PreviewSize> filteredSizes = new ArrayList<>(sizes.size());
                for (PreviewSize size : sizes) {
                    if ((size.width * size.height) <= depthPixelCaps[0]) {
                        filteredSizes.add(size);
                    }
                }
                sizes = filteredSizes;
            }
        }

        // This filter runs on the list already cut by the depth limit, so both limits apply
        // together.
        if (SettingsHelper.isCurrentBackCamera() && SettingsHelper.isRelightingSelected()) {
            int[] relightingCaps = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.AVAILABLE_RELIGHTING_PIXEL_CAPABILITY);
            if (relightingCaps != null && relightingCaps.length == 1) {
                List<PreviewSize> newSizes = new ArrayList<>(sizes.size());
                for (PreviewSize size : sizes) {
                    if((size.width * size.height) <= relightingCaps[0]) {
                        newSizes.add(size);
                    }
                }
                sizes = newSizes;
            }
        }

        // Scale the target surface size down to 2/3 when the surface size is limited
        Point startTarget = new Point(target);
        if ((FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.SURFACE_SIZE)
                || SettingsHelper.shouldLimitSurfaceSizeByDefault())
                && !SettingsHelper.isModCamera() && !SettingsHelper.isRTBokehInHal()
                && !SettingsHelper.isQcfaMode() && !SettingsHelper.isDualLogicalCamera()) {
            // Example: a 1080x2400 surface becomes 720x1600. No scaling for mod cameras, RT bokeh
            // in HAL, QCFA mode or dual logical cameras.
            startTarget.x = (int)(target.x * 2.0 / 3.0);
            startTarget.y = (int)(target.y * 2.0 / 3.0);
        }

        PreviewSize optimal = getOptimalPreviewSize(startTarget, sizes, request);

        // An invalid result aborts setup with an unchecked exception, and PREVIEW_SIZE keeps its
        // old value.
        if (!PreviewSize.isValid(optimal)) {
            throw new RuntimeException("No usable preview size found!");
        }
        set(PREVIEW_SIZE, new Size(optimal.width, optimal.height));
    }

    /**
     * Use os list of supported output size and conditionally add
     * our custom aspect ratio and resolution
     */
    private static void setupPictureSizeValues() {
        Setting<Boolean> setting = get(SHOW_ALL_SIZES);
        // Reads the persisted value first so the show-all choice below reflects the stored state.
        setting.getPersistBehavior().performRead(setting);

        // Cleared first so that a camera recorded in an earlier pass is not revisited.
        getInstance().mPictureSizeSettingsMap.clear();

        for (String cid : getCameraIds()) {
            List<Size> sizeValues = new ArrayList<>();

            List<Size> sizeList;
            // Logical depth cameras take their JPEG sizes from their main physical camera.
            if (cid.equals(getBackLogicalDepthCamera())
                    || cid.equals(getBackLogicalDepth3XCamera())) {
                String id = SettingsHelper.getMainPhysicalCameraId(cid);
                sizeList = new ArrayList<>(Arrays.asList(getJpegPictureSizes(id)));
            } else {
                sizeList = new ArrayList<>(Arrays.asList(getJpegPictureSizes(cid)));
            }

            if (setting.getValue()) {
                // If show all sizes set, add all sizes to the list! ALL SIZES
                sizeValues.addAll(sizeList);
            } else {
                // Remove Anamorphic Sizes from Picture Sizes if not show all
                for (Size size : VideoHelper.ANAMORPHIC_VIDEO_SIZES) {
                    // Anamorphic video sizes are hidden unless show-all is on; remove drops one
                    // matching entry.
                    if (sizeList.contains(size)) {
                        sizeList.remove(size);
                    }
                }

                // For SW QCFA the QCFA size comes first, then the full 4:3 size and, above 8MP,
                // its half size.
                if (SettingsHelper.isSwQcfa(cid)) {
                    sizeValues.add(SettingsHelper.getQcfaSize(cid));
                    Size t43 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.STANDARD, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    if (SizeUtility.isSizeValid(t43)) {
                        sizeValues.add(t43);
                    }
                    int area = SizeUtility.getArea(t43);
                    // A 4:3 size of 4000x3000 has 12,000,000 pixels, which is above the 8,000,000
                    // limit, so its half size is offered too.
                    if (area > MAX_HALF_SIZE_JPEG_PIXELS) {
                        t43 = PictureSizeHelper.getHalfPictureSize(sizeList, t43,
                                PreviewSize.AspectRatio.STANDARD);
                        if (SizeUtility.isSizeValid(t43)) {
                            sizeValues.add(t43);
                        }
                    }
                } else {
                    Size t916 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.HD_WIDESCREEN, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t43 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.STANDARD, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t11 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.SQUARE, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t21 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.EQUIRECTANGULAR, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t32 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.RECTANGLE, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t219 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.RECTANGLE21V9, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);

                    if(SizeUtility.isSizeValid(t916)) {
                        sizeValues.add(t916);
                    }
                    if(SizeUtility.isSizeValid(t43)) {
                        sizeValues.add(t43);
                    }
                    if(SizeUtility.isSizeValid(t11)) {
                        sizeValues.add(t11);
                    }
                    if(SizeUtility.isSizeValid(t21)) {
                        sizeValues.add(t21);
                    }
                    if(SizeUtility.isSizeValid(t32)) {
                        sizeValues.add(t32);
                    }
                    if(SizeUtility.isSizeValid(t219)) {
                        sizeValues.add(t219);
                    }
                    // HW QCFA cameras offer their high-resolution sizes in place of half sizes; a
                    // null list adds nothing.
                    if (SettingsHelper.isHwQcfa(cid)) {
                        List<Size> highResolutionSizes = SettingsHelper.getHwQcfaHighResolutionSizes(cid);
                        if (highResolutionSizes != null) {
                            for (Size size : highResolutionSizes) {
                                if (SizeUtility.isSizeValid(size)) {
                                    sizeValues.add(size);
                                }
                            }
                        }
                    } else if ((!SettingsHelper.isBackWideSwitchSupported() ||
                            getBackWideCameraType() != CameraType.BACK_WIDE_AUX.ordinal() &&
                                    !cid.equals(getBackWideCamera())) &&
                                    Collections.max(Arrays.asList(SizeUtility.getArea(t916),
                                            SizeUtility.getArea(t43),
                                            SizeUtility.getArea(t11),
                                            SizeUtility.getArea(t32)))
                                            > MAX_HALF_SIZE_JPEG_PIXELS) {
                        t916 = PictureSizeHelper.getHalfPictureSize(sizeList, t916,
                                PreviewSize.AspectRatio.HD_WIDESCREEN);
                        if (SizeUtility.isSizeValid(t916)) {
                            sizeValues.add(t916);
                        }
                        t43 = PictureSizeHelper.getHalfPictureSize(sizeList, t43,
                                PreviewSize.AspectRatio.STANDARD);
                        if (SizeUtility.isSizeValid(t43)) {
                            sizeValues.add(t43);
                        }
                        t11 = PictureSizeHelper.getHalfPictureSize(sizeList, t11,
                                PreviewSize.AspectRatio.SQUARE);
                        if (SizeUtility.isSizeValid(t11)) {
                            sizeValues.add(t11);
                        }
                        t21 = PictureSizeHelper.getHalfPictureSize(sizeList, t21,
                                PreviewSize.AspectRatio.EQUIRECTANGULAR);
                        if (SizeUtility.isSizeValid(t21)) {
                            sizeValues.add(t21);
                        }
                        t32 = PictureSizeHelper.getHalfPictureSize(sizeList, t32,
                                PreviewSize.AspectRatio.RECTANGLE);
                        if (SizeUtility.isSizeValid(t32)) {
                            sizeValues.add(t32);
                        }
                        t219 = PictureSizeHelper.getHalfPictureSize(sizeList, t219,
                                PreviewSize.AspectRatio.RECTANGLE21V9);
                        if (SizeUtility.isSizeValid(t219)) {
                            sizeValues.add(t219);
                        }
                    }
                    // The CLI photo size is offered only on the back camera.
                    // setupPictureAllowedValues drops CLI-ratio sizes from allowed values on
                    // CLI-display devices, so this size stays in supported values only.
                    if (cid.equals(getBackCamera()) && SettingsHelper.hasCliDisplay()) {
                        Size tCliPhoto = PictureSizeHelper.getPictureSize(sizeList, PreviewSize
                                .AspectRatio.CLI_PHOTO, Integer.MAX_VALUE, ComparisonType.CLOSEST);
                        if (SizeUtility.isSizeValid(tCliPhoto)) {
                            sizeValues.add(tCliPhoto);
                        }
                    }
                }
            }

            // Sort picture and jpeg sizes from largest to smallest
            sizeValues.sort((o1, o2) -> {
                // Orders by area, largest first; a pair with equal areas yields 0.
                if (o2.getWidth() * o2.getHeight() > o1.getWidth() * o1.getHeight()){
                    return 1;
                }else if (o2.getWidth() * o2.getHeight() == o1.getWidth() * o1.getHeight()){
                    return 0;
                }else{
                    return -1;
                }
            });
            // Re-sorts the whole list by true ratio; the end index is inclusive, hence size - 1.
            PictureSizeHelper.sortPictureSizeByTrueRatio(sizeValues, 0, sizeValues.size() - 1);

            setSupportedValues(cid, PICTURE_SIZE, sizeValues);
            // Only front and external cameras are recorded in the map. Rear cameras share
            // PICTURE_SIZE_REAR and are not revisited by setupPictureAllowedValues.
            if (TextUtils.equals(cid, getFrontCamera())) {
                setSupportedValues(cid, PICTURE_SIZE_FRONT, sizeValues);
                getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_FRONT, cid);
            } else if (TextUtils.equals(cid, getExternalCamera())) {
                setSupportedValues(cid, PICTURE_SIZE_EXTERNAL, sizeValues);
                getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_EXTERNAL, cid);
            } else {
                setSupportedValues(cid, PICTURE_SIZE_REAR, sizeValues);
            }
        }
    }

    /**
     * Setup picture size string for each allowed value base on correct true
     * aspect ratio taget
     */
    private static void setupPictureAllowedValues() {
        Setting<Size> pictureSizeSetting = get(PICTURE_SIZE);
        // LinkedHashSet keeps the largest-first order built in setupPictureSizeValues and
        // collapses duplicate sizes. The set is reused below after each clear.
        Set<Size> sizes = new LinkedHashSet<>();
        Setting<Size> target;
        String id = getCurrentCameraId();
        boolean hasTrueAspectRatio = PreviewSize.isTrueAspectRatio(
                getMaxResolution(id), PreviewSize.AspectRatio.STANDARD);
        List<Size> sizeList = pictureSizeSetting.getSupportedValues(id);
        for (Size value : sizeList) {
            // On a device with a CLI display, CLI-ratio sizes are kept out of the allowed list and
            // get no summary entry.
            if (!SettingsHelper.hasCliDisplay() || !SizeUtility.isCliAspectRatio(value)) {
                sizes.add(value);
                pictureSizeSetting.addValueToSummaryEntry(value,
                            PictureSizeHelper.getResolutionString(value,
                                    hasTrueAspectRatio, id));
            }
        }
        setAllowedValues(PICTURE_SIZE, new ArrayList<>(sizes));

        for (Map.Entry<Key, String> pictureSizeMapEntry :
                getInstance().mPictureSizeSettingsMap.entrySet()) {
            sizes.clear();
            target = get(pictureSizeMapEntry.getKey());
            id = pictureSizeMapEntry.getValue();
            // Recomputed for each camera, since the true ratio depends on that camera's max
            // resolution.
            hasTrueAspectRatio = PreviewSize.isTrueAspectRatio(getMaxResolution(id),
                    PreviewSize.AspectRatio.STANDARD);
            // Reads PICTURE_SIZE supported values for this id, which setupPictureSizeValues set to
            // the same list as the front or external key.
            sizeList = pictureSizeSetting.getSupportedValues(id);
            for (Size value : sizeList) {
                if (!SettingsHelper.hasCliDisplay() || !SizeUtility.isCliAspectRatio(value)) {
                    sizes.add(value);
                    target.addValueToSummaryEntry(value, PictureSizeHelper.getResolutionString(
                            value, hasTrueAspectRatio, id));
                }
            }
            setAllowedValues(pictureSizeMapEntry.getKey(), new ArrayList<>(sizes));
        }
    }

    /**
     * Sets up the allowed values and the value of the picture size settings
     * for the current camera and mode.
     */
    private static void setupPictureSize(PreviewSize allowedDisplayRatio, boolean isViewCreated) {
        // Read before any branch changes it; the back switch branch uses it to tell whether the
        // last user size already has the display ratio.
        Size lastUserSelectedPictureSize =
                (Size) get(PICTURE_SIZE).getPersistBehavior().getPersistedValue();

        // The rear picture size follows the current back camera when it has rear sizes,
        // otherwise the main back camera.
        boolean rearSizeMapped = false;
        // A back video camera never maps the rear size; then, as when no rear sizes exist, the
        // main back camera is used.
        if (SettingsHelper.isCurrentBackCamera() && !isCurrentBackVideoCamera()) {
            List<Size> sizes = get(PICTURE_SIZE_REAR).getSupportedValues(getCurrentCameraId());
            if (!sizes.isEmpty()) {
                getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_REAR, getCurrentCameraId());
                rearSizeMapped = true;
            }
        }

        // With no back camera nothing is put, so any earlier entry for PICTURE_SIZE_REAR stays.
        if (!rearSizeMapped && hasBackCamera()) {
            getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_REAR, getBackCamera());
        }

        // Whether the mapped picture size settings take the picture size without persisting it
        boolean restoreFromPersist = true;

        /*
         * In standard aspect ratio mode or with RAW file format, only the largest
         * standard aspect ratio size is allowed
         */
        if (SettingsHelper.isStandardAspectRatioMode() || SettingsHelper.isFileFormatRaw()) {
            if (SettingsHelper.isInstaPrintLaunch()) {
                setupPictureAllowedValues();
            }
            Size newPictureSize = DEFAULT_SIZE;

            Set<Size> newAllowedPictureSize = new LinkedHashSet<>();
            Setting setting = get(PICTURE_SIZE);
            List<Size> supportedSizes = new ArrayList<>(setting.getSupportedValues(
                    getCurrentCameraId()));

            if (SettingsHelper.isQcfaSupportedByCurrentCamera() && SettingsHelper.isProFamilyMode()) {
                final PreviewSize maxSize = getMaxResolutionForBinning(getCurrentCameraId());
                Size maxAllowSize = new Size(maxSize.width, maxSize.height);
                for (Iterator<Size> iterator = supportedSizes.iterator(); iterator.hasNext(); ) {
                    // A supported size is dropped only when its area exceeds the max binning area;
                    // equal area stays. For example, a 4000x3000 limit (12,000,000) drops
                    // 8000x6000 (48,000,000).
                    if ((SizeUtility.getArea(maxAllowSize) - SizeUtility.getArea(iterator.next())) < 0) {
                        iterator.remove();
                    }
                }
            }

            if (SettingsHelper.shouldLimitPortraitSize()) {
                newPictureSize = SettingsHelper.getLimitedPortraitSize(supportedSizes);
            } else {
                for (Size supportedSize : supportedSizes) {
                    PreviewSize previewSize = new PreviewSize(supportedSize);
                    if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.STANDARD)) {
                        // Only widths are compared, starting from DEFAULT_SIZE, so the widest
                        // standard ratio size wins; if none is wider, DEFAULT_SIZE is the result.
                        if (supportedSize.getWidth() > newPictureSize.getWidth()) {
                            newPictureSize = supportedSize;
                        }
                    }
                }
            }
            // The allowed list ends up holding exactly this one size.
            newAllowedPictureSize.add(newPictureSize);
            setupPictureAllowedValues();
            setAllowedValues(PICTURE_SIZE, new ArrayList<>(newAllowedPictureSize));
            get(PICTURE_SIZE).setValueFromPersist(newPictureSize);
        }
        /*
         * Otherwise, when a display aspect ratio is given, use the biggest size with that ratio,
         * else keep the persisted size or use the biggest size available
         */
        else if (SettingsHelper.isQcfaSupportedByCurrentCamera() && SettingsHelper.isProFamilyMode()) {
            // Updating allowed picture sizes to include sizes not greater than max binning size
            Setting setting = get(PICTURE_SIZE);
            Set<Size> newAllowedPictureSize = new LinkedHashSet<>();
            final PreviewSize maxSize = getMaxResolutionForBinning(getCurrentCameraId());
            Size maxAllowSize = new Size(maxSize.width, maxSize.height);
            List<Size> sizes = setting.getSupportedValues(getCurrentCameraId());
            for (Size size : sizes) {
                // Sizes whose area is at most the max binning area stay, in supported order; the
                // LinkedHashSet keeps insertion order and drops duplicates.
                if ((SizeUtility.getArea(maxAllowSize) - SizeUtility.getArea(size)) >= 0) {
                    newAllowedPictureSize.add(size);
                }
            }

            // Keep the persisted size if it is still allowed, otherwise use the max binning size.
            setupPictureAllowedValues();
            setAllowedValues(PICTURE_SIZE, new ArrayList<>(newAllowedPictureSize));
            Size lastPersistedPictureSize = (Size) setting.getPersistBehavior().getPersistedValue();
            if (lastPersistedPictureSize != null &&
                    newAllowedPictureSize.contains(lastPersistedPictureSize)) {
                set(PICTURE_SIZE, lastPersistedPictureSize);
            } else {
                setting.setValueFromPersist(maxAllowSize);
            }
        } else if (SettingsHelper.isBackSwitchAllowed() && isViewCreated && allowedDisplayRatio != null
                && allowedDisplayRatio.getMax() != 0
                && (lastUserSelectedPictureSize == null ||
                    !allowedDisplayRatio.isSameAspectRatio(
                            new PreviewSize(lastUserSelectedPictureSize)))) {
            // Reached only when back switching is allowed, the view exists, a non-zero display
            // ratio is given and the last user size is missing or has another ratio.
            setupPictureAllowedValues();
            String cameraId = getCurrentCameraId();
            PreviewSize maxSize = getMaxResolution(cameraId);
            // The first allowed size with the display ratio wins, so the result depends on the
            // order of the allowed values; with no match the full max resolution is kept.
            for (Size size : get(PICTURE_SIZE).getAllowedSupportedValues(cameraId)) {
                PreviewSize previewSize = new PreviewSize(size);
                if (allowedDisplayRatio.isSameAspectRatio(previewSize)) {
                    maxSize = previewSize;
                    break;
                }
            }

            Size newMaxSize = new Size(maxSize.width, maxSize.height);
            set(PICTURE_SIZE, newMaxSize);
            // The size was applied with set(), so the mapped settings below are also set rather
            // than restored from persist.
            restoreFromPersist = false;
        } else if (SettingsHelper.isCurrentDisplayCli()) {
            String cameraId = getCurrentCameraId();
            setupPictureAllowedValues();
            // The CLI display always takes its own max resolution, applied through persist.
            Size newPictureSizeForCli = getMaxResolutionForCli(cameraId);
            get(PICTURE_SIZE).setValueFromPersist(newPictureSizeForCli);
        } else {
            setupPictureAllowedValues();
            String cameraId = getCurrentCameraId();
            Setting setting = get(PICTURE_SIZE);
            List<Size> sizes = setting.getSupportedValues(cameraId);
            // The persisted value is read again before the supported check below uses it.
            setting.getPersistBehavior().performRead(setting);
            Size lastPersistedPictureSize = (Size) setting.getPersistBehavior().getPersistedValue();
            // A persisted size is kept only while the camera still supports it; a null list counts
            // as unsupported.
            if (lastPersistedPictureSize != null &&
                    sizes != null && sizes.contains(lastPersistedPictureSize)) {
                set(PICTURE_SIZE, lastPersistedPictureSize);
                restoreFromPersist = false;
            } else {
                final PreviewSize previewSize;
                // QCFA sensors fall back to the binning max instead of the full max resolution.
                if (SettingsHelper.isQcfaSupportedByCurrentCamera()) {
                    previewSize = getMaxResolutionForBinning(cameraId);
                } else {
                    previewSize = getMaxResolution(cameraId);
                }
                final Size newMaxSize = new Size(previewSize.width, previewSize.height);
                set(PICTURE_SIZE, newMaxSize);
                restoreFromPersist = false;
            }
        }

        Size pictureSize = get(PICTURE_SIZE).getValue();
        // The chosen size is mirrored between the main back camera and the zoom blending camera
        // before the mapped settings are filled.
        consistZoomBlendingWithMain(get(PICTURE_SIZE), getCurrentCameraId(), pictureSize);

        // Each entry pairs a picture size key with a camera id. Entries for the current camera
        // copy its allowed sizes and size; the others keep their persisted size if still
        // supported, else their own max size.
        for (Map.Entry<Key, String> entry : getInstance().mPictureSizeSettingsMap.entrySet()) {
            if(TextUtils.equals(entry.getValue(), getCurrentCameraId())){
                List<Size> allowedSizes = new ArrayList<>(get(PICTURE_SIZE).getAllowedValues());
                setAllowedValues(entry.getKey(), allowedSizes);
                // restoreFromPersist is still true only after the standard ratio or RAW, binning
                // or CLI branches, which applied the size through setValueFromPersist; the mapped
                // settings follow the same path.
                if(restoreFromPersist) {
                    get(entry.getKey()).setValueFromPersist(pictureSize);
                }else {
                    set(entry.getKey(), pictureSize);
                }
            }else {
                List<Size> sizes = get(entry.getKey()).getSupportedValues(entry.getValue());
                Size lastPersistedPictureSize =
                        (Size) get(entry.getKey()).getPersistBehavior().getPersistedValue();
                if (lastPersistedPictureSize != null &&
                        sizes != null && sizes.contains(lastPersistedPictureSize)) {
                    set(entry.getKey(), lastPersistedPictureSize);
                }else {
                    final PreviewSize previewSize;
                    if (SettingsHelper.isQcfaSupported(entry.getValue())) {
                        previewSize = getMaxResolutionForBinning(entry.getValue());
                    } else {
                        previewSize = getMaxResolution(entry.getValue());
                    }
                    final Size newMaxSize = new Size(previewSize.width, previewSize.height);
                    set(entry.getKey(), newMaxSize);
                }
            }
        }
    }

    /**
     * Writes the value persisted for the main back camera to the zoom blending camera,
     * and the other way round, so both keep the same value.
     */
     public static void consistZoomBlendingWithMain(Setting setting, String
             cameraId, Object value) {
         // Nothing is written when zoom blending is unsupported, there is no zoom blending camera,
         // or cameraId matches neither camera.
         String zoomBlendingCameraId = SettingsManager.getBackZoomBlendingCamera();
         String backMainCameraId = SettingsManager.getBackCamera();
         if (SettingsHelper.isZoomBlendingSupported() && zoomBlendingCameraId != null) {
             if (Objects.equals(cameraId, zoomBlendingCameraId)) {
                 setting.getPersistBehavior().performWrite(setting, value, backMainCameraId);
             } else if (Objects.equals(cameraId, backMainCameraId)) {
                 setting.getPersistBehavior().performWrite(setting, value, zoomBlendingCameraId);
             }
         }
     }

     private static void setupFileFormat() {
         // Modes without file format support allow only 0.
         setAllowedValues(FILE_FORMAT,
                 SettingsHelper.isFileFormatSupportedByCurrentMode() ? FILE_FORMATS : Collections.singletonList(
                         0));

         Setting setting = get(FILE_FORMAT);
         setting.getPersistBehavior().performRead(setting);

         Integer currentValue = (Integer) setting.getValue();
         List<Integer> fileFormatList = setting.getAllowedSupportedValues(getCurrentCameraId());
         // When neither the current value nor 0 is allowed, the value read from persist is left as
         // it is.
         if (fileFormatList.contains(currentValue)) {
             // Keep the current value while it is still allowed
             set(FILE_FORMAT, currentValue);
         }else if (fileFormatList.contains(0)) {
             // Otherwise fall back to the default file format
             setting.setValueFromPersist(0);
         }
     }

    private static void setupHdrSupportedValues() {
        for (String mId : getCameraIds()) {
            List<Integer> hdrValues = new ArrayList<>();
            int[] hdrModes = Mcf.getCapabilities(getCameraSensorName(mId), Mcf.AVAILABLE_HDR_MODES);

            // Without HDR capabilities the camera's HDR values, and HDR_FRONT for the front
            // camera, are set to null.
            if (hdrModes == null) {
                setSupportedValues(mId, HDR, null);
                if (mId.equals(getFrontCamera())) {
                    setSupportedValues(mId, HDR_FRONT, null);
                }
                continue;
            }

            // Only modes 0, 1 and 2 are kept, duplicates as given, and they are then sorted
            // descending: [0, 2, 1] becomes [2, 1, 0].
            for (int value : hdrModes) {
                if (2 == value) {
                    hdrValues.add(2);
                    continue;
                }

                if (1 == value) {
                    hdrValues.add(1);
                    continue;
                }

                if (0 == value) {
                    hdrValues.add(0);
                }
            }
            hdrValues.sort(Collections.reverseOrder());
            setSupportedValues(mId, HDR, hdrValues);
            if (mId.equals(getFrontCamera())) {
                setSupportedValues(mId, HDR_FRONT, hdrValues);
            }
        }
    }

    private static void setupFaceBeautySupportedValues() {
        String frontCameraId = getFrontCamera();
        String backCameraId = getBackCamera();
        // The front camera is used, or the back camera on the CLI display; nothing happens when
        // that id is null.
        String cameraId = frontCameraId;

        if (SettingsHelper.isCurrentDisplayCli()) {
            cameraId = backCameraId;
        }

        if (cameraId == null) {
            return;
        }

        if (SettingsHelper.isServiceMode()) {
            // Service mode clears the front camera's face beauty values, whichever camera was
            // chosen above.
            setSupportedValues(frontCameraId, FACE_BEAUTY, null);
            return;
        }

        int[] bokehBeautifyModes = Mcf.getCapabilities(getCameraSensorName(cameraId),
                Mcf.AVAILABLE_BEAUTIFICATION_MODES);

        // Without capabilities the earlier supported values are left untouched.
        if (bokehBeautifyModes == null) return;

        List<Integer> beautifyLevelValues = new ArrayList<>();
        for (int value : bokehBeautifyModes) {
            if (2 == value) {
                beautifyLevelValues.add(2);
                continue;
            }
            if (1 == value) {
                beautifyLevelValues.add(1);
                continue;
            }
            if (0 == value) {
                beautifyLevelValues.add(0);
            }
        }

        beautifyLevelValues.sort(Collections.reverseOrder());
        setSupportedValues(cameraId, FACE_BEAUTY, beautifyLevelValues);

        setSupportedValues(cameraId, FACE_BEAUTY_LEVEL, FACE_BEAUTY_LEVEL_VALUES);
    }

    public static void disableFaceBeauty(Bundle bundle) {
        if (isCurrentBackCamera()) {
            return;
        }
        // Remember the current value so that it can be restored later
        int faceBeauty = get(FACE_BEAUTY).getValue();
        // The value is saved under the same key that enableFaceBeauty reads.
        bundle.putInt("FACE_BEAUTY", faceBeauty);
        if (faceBeauty != 0) {
            set(FACE_BEAUTY, 0);
        }
    }

    public static void enableFaceBeauty(Bundle bundle) {
        if (isCurrentBackCamera()) {
            return;
        }
        // A missing key falls back to the default value; a saved 0 leaves the setting as it is.
        int faceBeauty = bundle.getInt("FACE_BEAUTY", get(FACE_BEAUTY).getDefaultValue());
        if (faceBeauty != 0) {
            set(FACE_BEAUTY, faceBeauty);
        }
    }

    private static void setupFaceBeauty() {
        boolean enabled = false;

        if (SettingsHelper.isCurrentMode(MODE_PHOTO) || SettingsHelper.isPhotoFilterMode()) {
            enabled = true;
        }

        if (Mcf.isInitialized()) {
            // When the sensor supports bokeh together with beauty, face beauty is also
            // allowed in single bokeh mode, unless relighting is selected
            int[] enabledFaceAndSingleBokeh =  Mcf.getCapabilities(getCameraSensorName(getCurrentCameraId()),
                    Mcf.AVAILABLE_BOKEH_BEAUTY_SUPPORTED);

            // Only the first element is checked; a null or empty array leaves enabled unchanged.
            if (enabledFaceAndSingleBokeh != null && enabledFaceAndSingleBokeh.length >= 1) {
                if (enabledFaceAndSingleBokeh[0] == 1) {
                    // A selected relighting turns face beauty off even in mode 0 or photo filter
                    // mode.
                    if (SettingsHelper.isRelightingSelected()) {
                        enabled = false;
                    } else {
                        // The OR lets single bokeh mode enable face beauty but never disable it.
                        enabled |= SettingsHelper.isSingleBokehMode();
                    }
                }
            }
        }

        // Face beauty only for the front camera or the CLI display
        enabled &= isCurrentFrontCamera() || SettingsHelper.isCurrentDisplayCli();
        setAllowedValues(FACE_BEAUTY, enabled ? (
                SettingsHelper.isCurrentDisplayCli() ?
                        FACE_BEAUTY_CLI_VALUES :
                        FACE_BEAUTY_VALUES) :
                Collections.singletonList(0));
        Setting setting = get(FACE_BEAUTY);
        // The region default applies only when face beauty is enabled; otherwise the default is 0.
        if (enabled && shouldFaceBeautyDefaultAuto()) {
            // Auto face beauty by default only in China, Taiwan, Hong Kong and Macau.
            setting.setDefaultValue(2);
        } else {
            setting.setDefaultValue(0);
        }

        // Read after the default is set, so the check below sees the stored value.
        setting.getPersistBehavior().performRead(setting);
        Integer currentValue = (Integer) setting.getValue();
        List<Integer> beautyFaceList = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (beautyFaceList.contains(currentValue)) {
            // Keep the current value while it is still allowed
            set(FACE_BEAUTY, currentValue);
        }else if (beautyFaceList.contains(0)) {
            // Otherwise turn face beauty off
            setting.setValueFromPersist(0);
        }
    }

    private static void setupSFBokeh() {
        // Single bokeh is reset to 0 on every setup; no persisted value is restored.
        setAllowedValues(SINGLE_BOKEH,
                SettingsHelper.isSingleCameraBokehSupported() ? SINGLE_BOKEH_VALUES : Collections.singletonList(
                        0));
        set(SINGLE_BOKEH, 0);
    }

    private static void setupSFBokehLevel() {
        // Without Mcf the bokeh level is left untouched.
        if (!Mcf.isInitialized()) return;

        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }

            String cameraName = getCameraSensorName(cameraId);

            int[] bokehModes = Mcf.getCapabilities(cameraName,
                    Mcf.AVAILABLE_MCF_SF_BOKEH_MODES);

            if (bokehModes == null) continue;

            int[] maxLevels = Mcf.getCapabilities(cameraName, Mcf.MCF_SF_BOKEH_MAX_LEVELS);
            int[] minLevels = Mcf.getCapabilities(cameraName, Mcf.MCF_SF_BOKEH_MIN_LEVELS);

            if( maxLevels == null ||  minLevels == null
                    || maxLevels.length == 0 ||  minLevels.length == 0) continue;

            // Every camera with bokeh capabilities runs this again, so a later camera can
            // overwrite the level set for an earlier one.
            int bokehLevelValue = get(SINGLE_BOKEH_LEVEL).getValue();
            int middleValue;

            if (SettingsHelper.isRelightingSupported()) {
                // With relighting the middle ignores the minimum: max 7 gives ceil(3.5) = 4.
                // Otherwise it is min plus half the range, rounded down: min 1, max 6 gives 1 + 2
                // = 3.
                middleValue = (int) Math.ceil(maxLevels[0] / 2.0F);
                // A level above the relighting sprite size counts as unset and is replaced by the
                // middle level.
                if(bokehLevelValue > RelightingUtil.getBokehSpriteSize()) {
                    bokehLevelValue = -1;
                }
            }else {
                int distance = maxLevels[0] - minLevels[0];
                middleValue = minLevels[0] + distance / 2;
            }

            if(SettingsHelper.isCurrentDisplayCli()){
                // The CLI display always uses the maximum level, whatever was stored.
                SettingsManager.set(SINGLE_BOKEH_LEVEL, maxLevels[0]);
            } else if (bokehLevelValue == -1) {
                // No valid level yet, use the middle level
                SettingsManager.set(SINGLE_BOKEH_LEVEL, middleValue);
            }
        }
    }

    private static void setupVideoStabilization() {
        boolean isVideoStabilizationSupported = SettingsHelper.isVideoStabilizationSupported();

        // Photos app stabilization is offered only in timelapse mode.
        boolean photoStabilizationSupported =
                SettingsHelper.isTimelapseMode() && LaunchGalleryTask.isPhotosStabilizationSupported();

        Setting photosAppStabilizationSetting = get(PHOTOS_APP_STABILIZATION);
        Setting stabilizationSetting = get(VIDEO_STABILIZATION);
        if(photoStabilizationSupported) {
            if (isVideoStabilizationSupported) {
                // Both platform and photos app stabilization are supported
                setSupportedValues(PHOTOS_APP_STABILIZATION, ON_OFF);
                setSupportedValues(VIDEO_STABILIZATION, ON_LIST);
                photosAppStabilizationSetting.getPersistBehavior()
                        .performRead(photosAppStabilizationSetting);
                // With both kinds supported, video stabilization is forced on because ON_LIST is
                // its only value.
                stabilizationSetting.setValueFromPersist(1);
            } else {
                // Only photos app stabilization is supported
                setSupportedValues(PHOTOS_APP_STABILIZATION, ON_OFF);
                setSupportedValues(VIDEO_STABILIZATION, OFF_LIST);
                photosAppStabilizationSetting.getPersistBehavior()
                        .performRead(photosAppStabilizationSetting);
                // With only photos app stabilization, video stabilization is forced off.
                stabilizationSetting.setValueFromPersist(0);
            }
            return;
        }

        //Setup Video stabilization:
        setSupportedValues(PHOTOS_APP_STABILIZATION, OFF_LIST);

        if (isVideoStabilizationSupported) {
            setSupportedValues(VIDEO_STABILIZATION, ON_OFF);
        } else {
            setSupportedValues(VIDEO_STABILIZATION, OFF_LIST);
        }

        //Set photos app stabilization to off
        photosAppStabilizationSetting.setValueFromPersist(0);

        if (isVideoStabilizationSupported) {
            // The persisted choice is honoured only when video stabilization is supported.
            stabilizationSetting.getPersistBehavior().performRead(stabilizationSetting);
        } else {
            stabilizationSetting.setValueFromPersist(0);
        }
    }

    private static void setupPhotosFilter() {
        PhotosFiltersManager.Filter selectedFilter = null;
        if (SettingsHelper.isPhotoFilterMode()) {
            String selectedFilterName = get(PHOTOS_FILTER_NAME).getValue();
            for (PhotosFiltersManager.Filter filter : PhotosFiltersManager.getFilters()) {
                boolean isCurrentFilter = filter.getName().equals(selectedFilterName);
                // The first filter is the fallback and is replaced by the one whose name matches,
                // which ends the search. With no match, including a null name, the first filter
                // stays; outside photo filter mode or with no filters the result is null.
                if (selectedFilter == null || isCurrentFilter) {
                    selectedFilter = filter;
                    if (isCurrentFilter) {
                        break;
                    }
                }
            }
        }
        get(PHOTOS_FILTER).setValueFromPersist(selectedFilter);
    }

    private static boolean shouldFaceBeautyDefaultAuto() {
        List<String> list = new ArrayList<>();
        //Add value when we need to show auto face beauty in new country
        list.add("cn");
        list.add("hk");
        list.add("mo");
        list.add("tw");
        // Codes are compared exactly and case-sensitively; a null or upper-case code matches
        // nothing.
        String countryCode = CountryDetector.getCountryIso(CameraApp.getInstance());
        return list.contains(countryCode);
    }

    private static void setupMotionPhotos() {

        Setting motionPhotosSetting = get(MOTION_PHOTOS);

        if (!Mcf.isInitialized()) {
            // Without Mcf the lists are emptied through the overload without a camera id, and the
            // current value is not reset.
            setSupportedValues(MOTION_PHOTOS, Collections.emptyList());
            setSupportedValues(MOTION_PHOTOS_DURATIONS, Collections.emptyList());
            return;
        }
        String cameraId = getCurrentCameraId();
        int[] mcfBestShotVideoModes = Mcf.getCapabilities(getCameraSensorName(cameraId), Mcf.AVAILABLE_MCF_BEST_SHOT_VIDEO_MODES);

        if(mcfBestShotVideoModes == null){
            // Without capabilities the current camera's lists are emptied and motion photos are
            // forced to 0.
            setSupportedValues(cameraId, MOTION_PHOTOS, Collections.emptyList());
            setSupportedValues(cameraId, MOTION_PHOTOS_DURATIONS, Collections.emptyList());
            motionPhotosSetting.setValueFromPersist(0);
            return;
        }

        boolean useMotionPhotosByTech =
                SettingsHelper.isMotionPhotosSupported() &&
                        (!FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.MOTION_PHOTOS));

        if (useMotionPhotosByTech) {
            List<Integer> valuesList = new ArrayList<>();

            // Like HDR, only 0, 1 and 2 are kept and the list is sorted descending.
            for (int tempValue : mcfBestShotVideoModes) {
                if (2 == tempValue) {
                    valuesList.add(2);
                }

                if (1 == tempValue) {
                    valuesList.add(1);
                }

                if (tempValue == 0){
                    valuesList.add(0);
                }
            }

            valuesList.sort(Collections.reverseOrder());

            setSupportedValues(cameraId, MOTION_PHOTOS, valuesList);

            setSupportedValues(cameraId, MOTION_PHOTOS_DURATIONS,
                    MOTION_PHOTOS_DURATIONS_VALUES);

            // Motion photos are turned off for these HDR and flash values
            int hdrValue = get(HDR).getValue();
            int flashValue = get(FLASH).getValue();

            // These HDR and flash values only switch motion photos off; nothing here switches them
            // back on.
            if (hdrValue == 1
                    || flashValue == 1
                    || flashValue == 3) {
                motionPhotosSetting.setValueFromPersist(0);
            }
        }else {
            // When unsupported or limited, the lists are emptied but the value is not reset.
            setSupportedValues(MOTION_PHOTOS, Collections.emptyList());
            setSupportedValues(MOTION_PHOTOS_DURATIONS, Collections.emptyList());
        }
    }

    private static void setupRelightPortrait() {
        Setting relightingSelected = get(RELIGHTING_PORTRAIT_SELECTED);
        if (SettingsHelper.isCurrentDisplayCli()) {
            // The CLI display always selects relighting; other displays restore the persisted
            // choice.
            relightingSelected.setValueFromPersist(1);
        }else {
            relightingSelected.getPersistBehavior().performRead(relightingSelected);
        }
    }

    private static void setInitialVideoSize() {

        // VIDEO_SIZE must be set before the loop below, because entries of the current camera copy
        // its value.
        VideoFormat videoSize = getInitialVideoValue(VIDEO_SIZE);

        if (videoSize != null) {
            set(VIDEO_SIZE, videoSize);
            // Runs only when an initial size was found.
            consistZoomBlendingWithMain(get(VIDEO_SIZE), getCurrentCameraId(), videoSize);
        }

        // entries of the current camera follow VIDEO_SIZE, the others get their own initial value
        for (Map.Entry<Key, String> entry: getInstance()
                .mVideoSettingsMap.entrySet()) {
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())) {
                set(entry.getKey(), get(VIDEO_SIZE).getValue());
            } else {
                videoSize = getInitialVideoValue(entry.getKey(), entry.getValue());
                if (videoSize != null) {
                    set(entry.getKey(), videoSize);
                }
            }
        }

        // do the same with slow mo video size
        videoSize = getInitialVideoValue(VIDEO_SLOW_MO_SIZE);
        if (videoSize != null) {
            set(VIDEO_SLOW_MO_SIZE, videoSize);
            // Make zoom blending camera consistent with video size
            consistZoomBlendingWithMain(get(VIDEO_SLOW_MO_SIZE), getCurrentCameraId(), videoSize);
        }

        for (Map.Entry<Key, String> entry: getInstance()
                .mVideoSlowSettingsMap.entrySet()) {
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())) {
                set(entry.getKey(), get(VIDEO_SLOW_MO_SIZE).getValue());
            } else {
                videoSize = getInitialVideoValue(entry.getKey(), entry.getValue());
                if (videoSize != null) {
                    set(entry.getKey(), videoSize);
                }
            }
        }

    }

    private static VideoFormat getInitialVideoValue(Key<VideoFormat> videoKey) {
        return getInitialVideoValue(videoKey, getCurrentCameraId());
    }

    /**
     * Returns null when the camera allows no sizes, and callers then leave the setting unchanged.
     * Otherwise it returns the persisted size or a size capped by area, aspect ratio and capture
     * rate.
     */
    private static VideoFormat getInitialVideoValue(Key<VideoFormat> videoKey, String cameraId) {

        List<VideoFormat> videoSizes = get(videoKey).getAllowedSupportedValues(cameraId);

        if (videoSizes.size() == 0) {
            return null;
        }

        boolean isCliSettingsState = SettingsHelper.isCurrentDisplayCli();

        VideoFormat defaultValue = (VideoFormat) get(videoKey).getPersistBehavior()
                .getPersistedValue();

        // A persisted size is reused only outside the CLI display state and only while it is still
        // allowed for this camera. Otherwise a new default is derived.
        if (!isCliSettingsState && defaultValue != null &&
                videoSizes.contains(defaultValue)) {
            return defaultValue;
        }

        Size maxVideoSize;
        PreviewSize.AspectRatio aspectRatio = null;

        if (SettingsHelper.isMod360()) {
            maxVideoSize = VideoFormat.EQU_4K;
            aspectRatio = PreviewSize.AspectRatio.EQUIRECTANGULAR;
        } else if (isCliSettingsState) {
            maxVideoSize = VideoFormat.CLI_FHD;
            aspectRatio = PreviewSize.AspectRatio.CLI_VIDEO;
            // In the CLI display state the candidates are all supported sizes for the camera, not
            // just the allowed ones.
            videoSizes = get(videoKey).getSupportedValues(cameraId);
        } else {
            maxVideoSize = VideoFormat.FHD;
        }

        defaultValue = null;
        int maxSize = SizeUtility.getArea(maxVideoSize);
        int maxFrameRate = 30;

        // For slow-mo keys the rate cap is raised to the highest top capture rate on offer. For
        // example, sizes topping at 120 and 240 give a cap of 240, so the first size that fits is
        // accepted. Other keys keep the cap at 30.
        if (videoKey != null && videoKey.mName.contains(VIDEO_SLOW_MO_SIZE.mName)) {
            for (VideoFormat videoFormat:videoSizes) {
                if (videoFormat.mVideoCaptureRate.getUpper() > maxFrameRate) {
                    maxFrameRate = videoFormat.mVideoCaptureRate.getUpper();
                }
            }
        }

        // Picks the first size that fits the area and aspect limits and whose top capture rate is
        // within maxFrameRate. If none has a low enough rate, it keeps the last size that fits. If
        // nothing fits, it keeps the first entry in the list.
        for (VideoFormat videoFormat: videoSizes) {
            if (defaultValue == null) {
                // Assume list is ordered by size, start with max and find suitable max value
                defaultValue = videoFormat;
            }

            if (videoFormat.getArea() <= maxSize
                    && (aspectRatio == null || PreviewSize.isTrueAspectRatio(videoFormat.mVideoSize,
                    aspectRatio))) {

                if ((videoKey != null && videoKey.mName.contains(VIDEO_SIZE.mName) &&
                        videoFormat.mVideoCaptureRate.getUpper() <= maxFrameRate) ||
                        (videoKey != null && videoKey.mName.contains(VIDEO_SLOW_MO_SIZE.mName)
                                && videoFormat.mVideoCaptureRate
                                .getUpper() <= maxFrameRate)) {
                    defaultValue = videoFormat;
                    break;
                }

                defaultValue = videoFormat;
            }
        }

        return defaultValue;
    }

    /**
     * Resets zoom to 1x and both crop regions to their defaults.
     */
    private static void setupZoom() {
        set(ZOOM, 1.0f);
        set(ZOOM_CROP_REGION, SCALAR_CROP_DEFAULT);
        set(ZOOM_CROP_REGION_SLV, SCALAR_CROP_DEFAULT_SLV);
    }

    private static void setupFlash() {
        // Clearing TORCH's supported values here leaves setupTorch to force the torch to 0.
        if (SettingsHelper.isModCamera()) {
            // MOD camera doesn't have torch mode.
            setSupportedValues(TORCH, null);
        }
        boolean hasTorchMode;
        // In modes 0 and 25 and in OCR and photo filter modes, torch depends on the camera; the
        // front camera also needs to be outside mode 18. In all other modes only the pro family
        // modes offer torch.
        if (SettingsHelper.isCurrentMode(MODE_PHOTO) || SettingsHelper.isOCRMode() || SettingsHelper
                .isPhotoFilterMode() || SettingsHelper.isCurrentMode(MODE_PHOTO_MACRO)) {
            hasTorchMode = (isCurrentBackCamera() && SettingsHelper.isDualCameraMode(0))
                    || (isCurrentFrontCamera() && !SettingsHelper.isCurrentMode(MODE_SINGLE_BOKEH))
                    || isCurrentBackWideCamera() || isCurrentBackTeleCamera()
                    || isCurrentZoomBlendingCamera() || isCurrentBackMacroCamera();
        } else {
            hasTorchMode = SettingsHelper.isProFamilyMode();
        }

        // Without torch mode the only allowed flash value is 0.
        setAllowedValues(FLASH, hasTorchMode ? AUTO_ON_TORCH_OFF :
                Collections.singletonList(0));
        Setting<Integer> setting = get(FLASH);

        // Macro photo mode uses its own icons for flash value 0.
        int flashIcon = SettingsHelper.isMacroPhotoMode() ? 105 : 101;
        setting.addValueToIconEntry(0, flashIcon);
        int selectedFlashIcon = SettingsHelper.isMacroPhotoMode() ? 106 : 102;
        setting.addValueToSelectedIconEntry(0, selectedFlashIcon);
        // Reads the persisted value before checking it against the allowed values for the current
        // camera.
        setting.getPersistBehavior().performRead(setting);
        Integer flashValue = setting.getValue();
        List<Integer> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());

        // A supported persisted value is kept. Otherwise flash is forced to 0 outside dual camera
        // mode 0, even if 0 is not supported. Inside that mode it falls back to 0 only when 0 is
        // supported, and otherwise the value is left as read.
        if (supportedValues.contains(flashValue)) {
            setting.setValueFromPersist(flashValue);
        } else if (!SettingsHelper.isDualCameraMode(0)) {
            setting.setValueFromPersist(0);
        } else if (supportedValues.contains(0)) {
            setting.setValueFromPersist(0);
        }

        Integer modifiedFlashValue = setting.getValue();
        String frontCamera = getFrontCamera();
        String cameraId = getCurrentCameraId();

        // Assuming front camera will have single flash
        if (cameraId != null) {
            // HW_FLASH always receives the final flash value. SW_FLASH receives it only when the
            // current camera is the front camera.
            propagateFlash(HW_FLASH, cameraId, modifiedFlashValue);
            if (cameraId.equals(frontCamera)) {
                propagateFlash(SW_FLASH, cameraId, modifiedFlashValue);
            }
        }
    }

    public static void updateFlashValue(int value, boolean persist) {

        boolean isFrontCamera = SettingsHelper.isFrontCamera(getCurrentCameraId());

        // SW_FLASH follows FLASH only on the front camera, and only when that camera allows some
        // SW_FLASH values.
        boolean swFlashSupported = get(SettingsManager.SW_FLASH)
                .getAllowedSupportedValues(getCurrentCameraId()).size() > 0 ? true : false;

        if (persist) {
            get(FLASH).setValueFromPersist(value);
            if (isFrontCamera && swFlashSupported) {
                get(SW_FLASH).setValueFromPersist(value);
            }
        } else {
            get(FLASH).setValue(value);
            if (isFrontCamera && swFlashSupported) {
                get(SW_FLASH).setValue(value);
            }
        }

    }

    private static void setupTorch() {
        // No torch values allowed: keep the torch off.
        Setting<Integer> setting = get(TORCH);
        // Only when no torch values are allowed.
        if (setting.getAllowedValues().isEmpty()) {
            setting.setValueFromPersist(0);
        }
    }

    public static <T> void updateSettingValue(Key<T> settingId, T value,
                                              boolean partOfSettingGroup) {
        Setting setting = get(settingId);
        if (setting == null) {
            return;
        }

        // Settings in a group are stored through the persist path, others through set(). An
        // unknown key is ignored.
        if (partOfSettingGroup) {
            setting.setValueFromPersist(value);
        } else {
            set(settingId, value);
        }
    }

    private static void setupHdr() {
        boolean hasHdrMode = SettingsHelper.isCurrentMode(MODE_PHOTO) ||
                SettingsHelper.isPhotoFilterMode() || SettingsHelper.isCurrentMode(MODE_PHOTO_MACRO);
        boolean hasCameraHdrMode =
                hasHdrMode && ((isCurrentBackCamera() && SettingsHelper.isDualCameraMode(0)) ||
                    isCurrentFrontCamera() ||
                    isCurrentBackWideCamera() || isCurrentBackTeleCamera() || isCurrentZoomBlendingCamera() ||
                    isCurrentBackMacroCamera());

        // Service mode never offers HDR.
        hasCameraHdrMode = hasCameraHdrMode && !SettingsHelper.isServiceMode();

        Setting<Integer> setting = get(HDR);
        setAllowedValues(HDR, hasCameraHdrMode ?
                AUTO_ON_OFF : Collections.singletonList(0));
        // Summary labels: 2 is auto, 1 is on, 0 is off.
        setting.addValueToSummaryEntry(2,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_auto));
        setting.addValueToSummaryEntry(1,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_on));
        setting.addValueToSummaryEntry(0,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_off));
        setting.getPersistBehavior().performRead(setting);
        Integer hdrValue = setting.getValue();
        List<Integer> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues.contains(hdrValue)) {
            // On the front camera a supported value goes through handleHdr instead of being stored
            // directly.
            if (getCurrentCameraId().equals(getFrontCamera())) {
                handleHdr(get(HDR), hdrValue);
            } else {
                setting.setValueFromPersist(hdrValue);
            }
        } else if (supportedValues.contains(0)) {
            setting.setValueFromPersist(0);
        }

        // HDR_FRONT is checked against the front camera's values whatever camera is current. Its
        // allowed list still comes from the current camera's HDR capability.
        Setting<Integer> hdrSettingFront = get(HDR_FRONT);
        setAllowedValues(HDR_FRONT, hasCameraHdrMode ?
                AUTO_ON_OFF : Collections.singletonList(0));
        hdrSettingFront.addValueToSummaryEntry(2,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_auto));
        hdrSettingFront.addValueToSummaryEntry(1,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_on));
        hdrSettingFront.addValueToSummaryEntry(0,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_off));
        hdrSettingFront.getPersistBehavior().performRead(hdrSettingFront);
        Integer hdrFrontValue = hdrSettingFront.getValue();
        List<Integer> supportedValuesHdr = hdrSettingFront.getAllowedSupportedValues(
                getFrontCamera());
        if (supportedValuesHdr.contains(hdrFrontValue)) {
            hdrSettingFront.setValueFromPersist(hdrFrontValue);
        } else if (supportedValuesHdr.contains(0)) {
            hdrSettingFront.setValueFromPersist(0);
        }
    }

    public static void updateHdrValue(int value, boolean persist) {
        // persist selects the persist path over a plain value change.
        if (persist) {
            get(HDR).setValueFromPersist(value);
        } else {
            get(HDR).setValue(value);
        }
    }

    private static void setupSelectiveColor() {
        if (SettingsHelper.isServiceMode()) {
            return;
        }

        String cameraId = getCurrentCameraId();
        if (cameraId == null) {
            return;
        }

        int[] availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId), Mcf
                .AVAILABLE_SELECTIVE_COLOR_MODES);

        ArrayList<Boolean> intVals = new ArrayList<>();
        if (availableModes == null) {
            // No capabilities clears the supported values for this camera only.
            setSupportedValues(cameraId, SELECTIVE_COLOR, null);
        } else {
            for (int mode: availableModes) {
                // Mode 1 maps to true and 0 to false; other modes are ignored.
                if (1 == mode) {
                    intVals.add(true);
                } else if (0 == mode) {
                    intVals.add(false);
                }
            }
            // Reverse order puts true ahead of false.
            intVals.sort(Collections.<Boolean>reverseOrder());
            setSupportedValues(cameraId, SELECTIVE_COLOR, intVals);
        }
    }

    private static void setupMLrn() {
        if (SettingsHelper.isServiceMode()) {
            return;
        }

        if (!SettingsHelper.isMLrnSupported()) {
            return;
        }

        String cameraId = getCurrentCameraId();
        if (cameraId == null) {
            return;
        }

        String[] availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId), Mcf
                .AVAILABLE_MLRN_GROUND_TRUTHS);

        ArrayList<String> stringVals;
        if (availableModes == null) {
            setSupportedValues(cameraId, MCF_MLRN_GROUND_TRUTHS, null);
        } else {
            stringVals = new ArrayList<>(Arrays.asList(availableModes));
            // Ground truths are stored in sorted order.
            Collections.sort(stringVals);
            setSupportedValues(cameraId, MCF_MLRN_GROUND_TRUTHS, stringVals);
        }
    }

    private static void setupRelightSupportedValues() {
        if (!Mcf.isInitialized()) {
            return;
        }

        String[] availableModes = null;
        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId),
                    Mcf.AVAILABLE_RELIGHTING_LIGHT_TYPES);
            // Stops at the first camera with light types. Cameras before it get null, and cameras
            // after it are not touched.
            if (availableModes != null) {
                ArrayList<String> stringVals = new ArrayList<>(Arrays.asList(availableModes));
                setSupportedValues(cameraId, RELIGHTING_LIGHT_TYPE, stringVals);
                break;
            }
            setSupportedValues(cameraId, RELIGHTING_LIGHT_TYPE, null);
        }
    }

    private static void setupRelightDefaultValue() {
        if (!Mcf.isInitialized()) {
            return;
        }

        String defaultLightType = get(RELIGHTING_LIGHT_TYPE).getValue();
        // A non-empty light type is kept. Otherwise the first camera with a default type decides
        // it.
        if (!TextUtils.isEmpty(defaultLightType)) {
            return;
        }

        String[] availableModes = null;
        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId),
                    Mcf.AVAILABLE_RELIGHTING_DEFAULT_TYPE);
            if (availableModes != null && availableModes.length > 0) {
                set(RELIGHTING_LIGHT_TYPE, availableModes[0]);
                break;
            }
            // Each camera without a default type logs an error and leaves the value empty before
            // the next camera is tried.
            Log.e(TAG, "failed to set relighting light type value");
            set(RELIGHTING_LIGHT_TYPE, "");
        }
    }

    private static void setupCutoutDefaultValue() {
        if (!Mcf.isInitialized()) {
            return;
        }

        int cutoutDefaultLevel = get(CUTOUT_DEFAULT_LEVEL).getValue();
        // -1 means no cutout level has been chosen yet. Any other value is kept.
        if (cutoutDefaultLevel != -1) {
            return;
        }

        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            String sensorName = getCameraSensorName(cameraId);
            int defCutoutValue = cutoutDefaultLevel;
            try {
                int[] defCutoutValues = Mcf.getCapabilities(sensorName, Mcf
                        .REALTIME_BOKEH_DEF_LEVEL);
                if (defCutoutValues != null) {
                    defCutoutValue = defCutoutValues[0];
                } else {
                    // maybe there is no such mcf element, so use the built-in value.
                    defCutoutValue  = 1;
                }
                set(CUTOUT_DEFAULT_LEVEL, defCutoutValue);
                // The first camera that answers without an IllegalStateException decides the
                // level. A failing camera falls through to the next.
                return;
            } catch (IllegalStateException e) {
                Log.e (TAG, "Error getting Cutout default level", e);
            }
        }
    }

    private static void setupRTBokehLevelValue() {
        if (!Mcf.isInitialized()) {
            return;
        }

        // if not supported by this device, do nothing
        if (!SettingsHelper.isRelightingSupportedOnDevice() ||
                !SettingsHelper.isRTCameraBokehSupportedOnDevice()) {
            return;
        }

        // Do nothing if already set and if currently set value is less than or equal to sprite size
        int bokehMcfLevel = get(RTBOKEH_LEVEL).getValue();
        // -1 means unset. A stored level above the sprite size is recomputed.
        if (bokehMcfLevel != -1 && bokehMcfLevel <= RelightingUtil.getBokehSpriteSize()) {
            return;
        }

        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            String sensorName = getCameraSensorName(cameraId);
            try {
                int[] bokehMaxValues = Mcf.getCapabilities(sensorName, Mcf
                        .REALTIME_BOKEH_MAX_LEVELS);
                int[] bokehDefValues = Mcf.getCapabilities(sensorName, Mcf
                        .REALTIME_BOKEH_DEF_LEVEL);
                // A camera with no maximum level is skipped, and the next camera is tried.
                if (bokehMaxValues == null) {
                    Log.e(TAG, "Error getting Bokeh max level for " + sensorName);
                    // no point proceeding with this cameraId and mcf, so search next cameras.
                    continue;
                }
                int defBokehValue;
                if (bokehDefValues != null) {
                    defBokehValue = bokehDefValues[0];
                } else {
                    //If mcf does not have element for Bokeh default value, return half of max as
                    // the default value.
                    defBokehValue = (int)Math.ceil(bokehMaxValues[0] / 2.0f);
                }
                set(RTBOKEH_LEVEL, defBokehValue);

                return; // successfully done what we needed to do, so return the function here
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error getting Bokeh levels", e);
            }
        }
    }

    private static void setupSceneDetectionSupportedValues() {
        List<Boolean> vals = null;
        // vals stays null when scene detection is unsupported, which clears the supported values.
        if (SettingsHelper.isSceneDetectionSupported()) {
            vals = TRUE_FALSE;
        }
        setSupportedValues(AI_SCENE_DETECTION, vals);
        // Scene adjustments get the same supported values as the main switch.
        for (Key key : AI_SCENE_ADJUSTMENT_TYPES) {
            setSupportedValues(key, vals);
        }
    }

    private static void setupSceneDetection() {
        boolean isPhotoMode = SettingsHelper.isPhotoMode();
        // Outside photo mode only false is allowed.
        setAllowedValues(AI_SCENE_DETECTION,
                isPhotoMode ? TRUE_FALSE : FALSE_LIST);

        Setting<Boolean> bool = get(AI_SCENE_DETECTION);
        bool.getPersistBehavior().performRead(bool);
        boolean hdrValue = bool.getValue();
        List<Boolean> supportedValues = bool.getAllowedSupportedValues(getCurrentCameraId());

        // An unsupported persisted value falls back to false when false is supported, and is
        // otherwise left as read.
        if (supportedValues.contains(hdrValue)) {
            bool.setValueFromPersist(hdrValue);
        } else if (supportedValues.contains(Boolean.FALSE)) {
            bool.setValueFromPersist(false);
        }
    }

    /**
     * Everything is first reset to its base state: all allowed except VIDEO_3D_HDR. The switch
     * then only disables settings, apart from re-enabling VIDEO_3D_HDR for MODE_VIDEO. The reset must
     * stay first, or restrictions from a previous mode would carry over. Modes not listed keep the
     * base state.
     */
    private static void enableUiSettings(int mode) {

        get(HDR).enableAllowed(true);
        get(VIDEO_3D_HDR).enableAllowed(false);
        get(FLASH).enableAllowed(true);
        get(TORCH).enableAllowed(true);
        get(FACE_BEAUTY).enableAllowed(SettingsHelper.isFaceBeautyAllowedMode(mode));
        get(TIMER).enableAllowed(true);
        get(VIDEO_STABILIZATION).enableAllowed(!FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.VIDEO_STABILIZATION));
        get(DUAL_CAMERA_MODE).enableAllowed(true);
        get(HASSELBLAD_MENU).enableAllowed(true);
        get(LANGUAGE_SELECT).enableAllowed(true);
        get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(true);
        get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(true);
        get(MCF_COMPOSITION_CAPTURE).enableAllowed(true);
        switch (mode) {
            case MODE_PHOTO:
            case MODE_PHOTO_DEPTH:
            case MODE_PHOTO_MONO:
            case MODE_SELECT_COLOR:
            case MODE_PHOTO_LOWLIGHT:
            case MODE_PHOTO_FILTER:
            case MODE_SUPER_NIGHT:
            case MODE_PHOTO_MACRO:
                if (SettingsHelper.isCurrentDisplayCli()) {
                    get(HDR).enableAllowed(false);
                    get(FLASH).enableAllowed(false);
                } else {
                    get(TORCH).enableAllowed(false);
                }
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                break;
            case MODE_VIDEO:
            case MODE_VIDEO_SLOW_MO:
            case MODE_VIDEO_MONO:
            case MODE_VIDEO_TIMELAPSE:
            case MODE_VIDEO_MACRO:
                get(HDR).enableAllowed(false);
                get(FLASH).enableAllowed(false);
                get(TIMER).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(!SettingsHelper.isCurrentDisplayCli() && mode != MODE_VIDEO_SLOW_MO
                        && !FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.VIDEO_STABILIZATION));
                get(HASSELBLAD_MENU).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                if (mode == MODE_VIDEO) {
                    get(VIDEO_3D_HDR).enableAllowed(true);
                }
                break;
            case MODE_PANORAMA:
            case MODE_LENOVO_SELFIE:
            case MODE_CINEMAGRAPH:
                get(HDR).enableAllowed(false);
                get(FLASH).enableAllowed(false);
                get(TORCH).enableAllowed(false);
                get(TIMER).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(HASSELBLAD_MENU).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                break;
            case MODE_PHOTO_PRO:
            case MODE_PHOTO_ULTRA_WIDE:
            case MODE_PHOTO_MACRO_PRO:
                get(HDR).enableAllowed(false);
                get(TORCH).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                break;
            // Unlike the neighbouring groups, MODE_TEXT keeps TORCH and LANGUAGE_SELECT allowed.
            case MODE_TEXT:
                get(HDR).enableAllowed(false);
                get(FLASH).enableAllowed(false);
                get(TIMER).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(HASSELBLAD_MENU).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                break;
            case MODE_PHOTO_SEGMENTATION:
                get(TIMER).enableAllowed(false);
                get(TORCH).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                break;
            case MODE_SINGLE_BOKEH:
                get(TORCH).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                break;
            default:
                break;
        }
    }

    /**
     * The size is matched on height when portrait and on width otherwise. The target is capped at
     * 1080. The closest matching-ratio size wins, and the first size wins on a tie. For example,
     * with a target of 1080 and portrait heights 720, 1080 and 1440, the result is 1080. A null
     * list or an empty list returns null. streamToMatch must be non-null.
     */
    public static PreviewSize getOptimalPreviewSize(Point display, List<PreviewSize> sizes, StreamRequest streamToMatch) {
        final boolean portrait = !(SettingsHelper.isSensorOrientationSameAsScreen() && !SettingsHelper.isBackVideoSwitchAllowed());
        PreviewSize target = new PreviewSize(display);

        if (Util.DEBUG) {
            Log.d(TAG, "target preview: " + streamToMatch + " " + target.toString());
        }

        if (sizes == null) {
            return null;
        }
        PreviewSize optimalSize = null;

        int previewTargetSize = 0;

        if (SizeUtility.isSizeValid(streamToMatch.mMaxSize)) {
            previewTargetSize = portrait ?
                    streamToMatch.mMaxSize.getHeight() : streamToMatch.mMaxSize.getWidth();
        } else {
            // With no valid stream size, the display width is used, falling back to the display
            // height when the width is 0.
            previewTargetSize = target.width > 0 ? target.width : target.height;
        }
        previewTargetSize = Math.min(1080, previewTargetSize);

        int minDiff = Integer.MAX_VALUE;
        for (PreviewSize size : sizes) {

            if (Util.DEBUG) {
                Log.d(TAG, "supported preview size: " + size.toString() +
                        ", aspect ratio: " + size.getTrueAspectRatio());
            }

            if (!SizeUtility.isSameAspectRatio(streamToMatch.mRatio, size.getTrueAspectRatio())) {
                continue;
            }
            final int previewSize = portrait ? size.height : size.width;
            // When back video switching is allowed, sizes above 1080 on the matched side are never
            // chosen here. The fallback loop below does not apply this limit.
            if (SettingsHelper.isBackVideoSwitchAllowed() &&
                    previewSize > 1080) {
                continue;
            }
            int diff = Math.abs(previewSize - previewTargetSize);
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        // No size matches the aspect ratio: fall back to the closest size of any ratio.
        if (optimalSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "No preview size match the aspect ratio");
            }

            minDiff = Integer.MAX_VALUE;
            for (PreviewSize size : sizes) {
                int previewSize = portrait ? size.height : size.width;
                int diff = Math.abs(previewSize - previewTargetSize);
                if (diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            }
        }

        if (Util.DEBUG) {
            if (optimalSize != null) {
                Log.d(TAG, String
                        .format("Optimal preview size is %sx%s", optimalSize.width, optimalSize.height));
            } else {
                Log.w(TAG, "optimalSize == null");
            }
        }

        return optimalSize;
    }

    static public void setupAeFpsRange() {
        Range aeFpsRange;
        String camId;
        boolean overrideSet;

        // Check if override is set for current camera
        camId = SettingsManager.getFrontCamera();
        // The front override is used only when a front camera exists and is the current one. Every
        // other camera, including when there is no front camera, reads the back override.
        if ((camId != null) && (camId.equals(SettingsManager.getCurrentCameraId()))) {
            aeFpsRange = get(SettingsManager.AE_FPS_RANGE_FRNT_OVR).getValue();
        } else {
            aeFpsRange = get(SettingsManager.AE_FPS_RANGE_BACK_OVR).getValue();
        }
        // AE_FPS_DEFAULT marks "no override". Any other stored value for the current side takes
        // priority over the camera's own ranges.
        overrideSet = !(SettingsManager.AE_FPS_DEFAULT.equals(aeFpsRange));

        // Use the fps range matching the camera
        if (!overrideSet) {
            Range<Integer>[] availableRanges = SettingsManager.getCameraCharacteristic(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            aeFpsRange = SettingsManager.getOptimalFpsRange(availableRanges);
        }

        // Read current value of aeFpsRange_private setting key
        boolean fpsDebugFlag = get(SettingsManager.AE_FPS_DEBUG_ENABLE).getValue();
        Range fpsDebugRange = get(SettingsManager.AE_FPS_RANGE).getValue();

        // Overload fpsRange with any persist overrides IF debug override enabled
        if (Util.DEBUG && aeFpsRange != null && fpsDebugRange != null &&
                fpsDebugFlag && !(aeFpsRange.equals(fpsDebugRange)) &&
                ((int) fpsDebugRange.getLower() <= (int) fpsDebugRange.getUpper()) &&
                ((int) fpsDebugRange.getUpper() >= (int) aeFpsRange.getLower())) {
            Log.d(TAG, "Persist fps:" + fpsDebugRange.toString());
            int newLower = Math.max((int) fpsDebugRange.getLower(), (int) aeFpsRange.getLower());
            int newUpper = Math.min((int) fpsDebugRange.getUpper(), (int) aeFpsRange.getUpper());

            aeFpsRange = new Range(newLower, newUpper);
        }

        // Update aeFpsRange value if valid range found
        if ((aeFpsRange != null) && !(SettingsManager.AE_FPS_DEFAULT.equals(aeFpsRange))) {
            SettingsManager.set(SettingsManager.AE_FPS_RANGE, aeFpsRange);
        }
    }

    /**
     * Sets "Front Camera Mirror" preference based on Motion Photo. Only "off" is allowed
     * while Motion Photo is enabled.
     */
    private static void setupFrontMirror() {
        final boolean isMotionPhotoEnabled = SettingsHelper.isMotionPhotoEnabled();
        final Setting<Boolean> frontMirror = SettingsManager.get(FRONT_MIRROR);

        // The allowed list is narrowed before the value is forced, so that false is always inside
        // it. When Motion Photo is off, the persisted choice is read again, which restores the
        // mirror setting after Motion Photo turned it off.
        frontMirror.setAllowedValues(isMotionPhotoEnabled ? FALSE_LIST : TRUE_FALSE);

        if (isMotionPhotoEnabled) {
            frontMirror.setValueFromPersist(false);
        } else {
            frontMirror.getPersistBehavior().performRead(frontMirror);
        }
    }

    private static void setupDualCameraSupportedValues(String cameraId) {
        String backCameraId = getBackCamera();
        String backSlaveCameraId = getBackSlaveCamera();
        String backMonoCameraId = getBackMonoCamera();
        String backDepthCameraId = getBackLogicalDepthCamera();

        if (backCameraId != null && backSlaveCameraId != null && (Objects.equals(backCameraId, cameraId) || Objects
                .equals(backSlaveCameraId, cameraId))) {
            if (backMonoCameraId != null) {
                setSupportedValues(cameraId, DUAL_CAMERA_MODE, DUAL_MODE_VALUES_1);
            } else {
                setSupportedValues(cameraId, DUAL_CAMERA_MODE, DUAL_MODE_VALUES_2);
            }
        } else if (backDepthCameraId != null && SettingsHelper.isBackCamera(cameraId)) {
            setSupportedValues(cameraId, DUAL_CAMERA_MODE, DUAL_MODE_VALUES_LOGICAL);
        } else {
            setSupportedValues(cameraId, DUAL_CAMERA_MODE, null);
        }
    }

    private static void setupDualCameraAllowedValues() {
        // When MCF is not initialized, the allowed values are left as they were, not cleared.
        if (!Mcf.isInitialized()) {
            Log.d(TAG, "Mcf is not initialized");
            return;

        }

        List<Integer> values = new ArrayList<>();
        String backCameraId = getBackCamera();
        String backSlaveCameraId = getBackSlaveCamera();
        String backMonoCameraId = getBackMonoCamera();
        String currentCameraId = getCurrentMappingCamera();

        // Mode 0 is always offered first when the current mapping camera is the back or back slave
        // camera of a full dual pair. Values 1 and 5 are mutually exclusive, as are 2 and 2+4 with
        // the segmentation add-on.
        if (SettingsHelper.isDualCameraSupported() &&
                backCameraId != null && backSlaveCameraId != null &&
                (Objects.equals(backCameraId, currentCameraId) || Objects
                        .equals(backSlaveCameraId, currentCameraId))) {
            values.add(0);
            if (backMonoCameraId != null && SettingsHelper.isMonoSupported()) {
                if (SettingsHelper.isMonoSlaved()) {
                    values.add(5);
                } else {
                    values.add(1);
                }
            }
            //Depth mode
            if (SettingsHelper.isDepthSupportedByHwRevision(currentCameraId) ||
                    SettingsHelper.isDepthSupportedByHwRevision(backCameraId)) {
                values.add(2);

                if (SettingsHelper.isSegmentationModeSupported()) {
                    values.add(4);
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "dual depth not supported by MCF");
                }
            }
            if (backMonoCameraId != null && !SettingsHelper.isAutoNightSupported()) {
                values.add(3);
            }
        }

        // Checked independently of the block above, so values 7 and 8 can follow that list. When
        // neither block applies, an empty list is set.
        if (SettingsHelper.isDualLogicalCameraSupported() && isBackLogicalDepthCameraSupported()) {
            values.add(7);

            if (SettingsHelper.isSegmentationModeSupported()) {
                values.add(8);
            }
        }
        setAllowedValues(DUAL_CAMERA_MODE, values);
    }

    public static void setupAlwaysAwareSupportedValues(String cameraId) {
        if (Objects.equals(getBackCamera(), cameraId)) {
            setSupportedValues(cameraId, ALWAYS_AWARE, AA_OCR_VALUES);
        } else {
            setSupportedValues(cameraId, ALWAYS_AWARE, null);
        }
    }

    public static void setupAlwaysAware() {
        //always aware
        Setting<Integer> alwaysAwareSetting = get(ALWAYS_AWARE);

        boolean isAlwaysAwareOn = alwaysAwareSetting.getValue() != 0;
        boolean isModCamera = get(MOT_MOD_CAMERA).getValue();
        boolean isDualCamSupported = SettingsHelper.isDualCameraMode(0) ||
                SettingsHelper.isDualCameraMode(1) ||
                SettingsHelper.isDualCameraMode(5);
        // Non-short-circuit &, so FeatureLimiter is queried even when an earlier operand is
        // already false.
        boolean alwaysAwareAllowed = isAlwaysAwareOn &
                !isModCamera &
                isDualCamSupported &
                !FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.ALWAYS_AWARE);

        alwaysAwareSetting.setAllowedValues(alwaysAwareAllowed ? AA_OCR_VALUES : null);

        // After narrowing, a current value that is no longer valid for the current camera is reset
        // to 0.
        if (!alwaysAwareSetting.getAllowedSupportedValues(getCurrentCameraId()).contains(alwaysAwareSetting.getValue())) {
            alwaysAwareSetting.setValueFromPersist(0);
        }
    }

    private static void setupModSettings(String cameraId) {
        Map<String, String> pairs;
        String dump = null;

        // Without the vendor key, dump stays null and mod settings are cleared.
        if (CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY != null) {
            CameraCharacteristics characteristics =
                    SettingsManager.getInstance().mCameraCharacteristicsMap.get(cameraId);
            dump = CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY.getValue(cameraId, characteristics);
        }

        // Mod parameters must be parsed before the zoom keys are read, because those keys are
        // filled from the parsed pairs.
        if (dump != null) {
            pairs = ModSettingsMapper.unflatten(dump);
            ModSettingsMapper.parseParametersToSettings(pairs);

            int mod_zoom_max = get(MOT_MOD_ZOOM_MAX).getValue();
            int mod_optical_zoom_max = get(MOT_MOD_OPTICAL_ZOOM_MAX).getValue();

            // The digital-zoom toggle is offered only when the total zoom exceeds the optical
            // zoom.
            if (mod_zoom_max > mod_optical_zoom_max) {
                setSupportedValues(MOT_MOD_USE_DIGITAL_ZOOM, TRUE_FALSE);
            } else {
                setSupportedValues(MOT_MOD_USE_DIGITAL_ZOOM, null);
            }

            List<Boolean> values = SettingsHelper.isHasselblad() ? TRUE_FALSE : null;
            SettingsManager.setSupportedValues(HASSELBLAD_MENU, values);
        } else {
            ModSettingsMapper.clearModSettings();
        }
    }

    private static void setupPostCaptureReview() {
        Setting<Integer> reviewSetting = get(POST_CAPTURE_REVIEW);
        CameraApp app = CameraApp.getInstance();

        // 0 = Off, 3 = 3 seconds, -1 = Persist
        if (SettingsHelper.isHasselblad() && !SettingsHelper.isServiceMode()) {
            reviewSetting.addValueToSummaryEntry(
                    0,
                    app.getString(R.string.main_setting_post_capture_review_off));
            reviewSetting
                    .addValueToSummaryEntry(3,
                            app.getString(R.string.second_3));
            reviewSetting.addValueToSummaryEntry(-1,
                    app.getString(R.string.setting_persist));
            setSupportedValues(POST_CAPTURE_REVIEW, POST_CAPTURE_REVIEW_VALUES);
        } else {
            setSupportedValues(POST_CAPTURE_REVIEW, Collections.singletonList(0));
            reviewSetting.setValueFromPersist(0);
        }

        //Setup post capture print.
        Setting<Integer> printSetting = get(POST_CAPTURE_REVIEW_PRINT);
        if (ModHelper.isInstaPrintAttached()
                && !SettingsHelper.isServiceMode()
                && LaunchPrinterTask.canHandlePrintOpt(app)) {
            printSetting.addValueToSummaryEntry(
                    0,
                    app.getString(R.string.main_setting_post_capture_review_off));
            printSetting.addValueToSummaryEntry(
                    3,
                    app.getString(R.string.second_3));
            printSetting.addValueToSummaryEntry(
                    -1,
                    app.getString(R.string.setting_persist));
            setSupportedValues(POST_CAPTURE_REVIEW_PRINT, POST_CAPTURE_REVIEW_VALUES);
            // The persisted print choice is read only after the new supported list is in place.
            // The review branch above does not read it again.
            printSetting.getPersistBehavior().performRead(printSetting);
        } else {
            setSupportedValues(POST_CAPTURE_REVIEW_PRINT, Collections.singletonList(0));
            printSetting.setValueFromPersist(0);
        }
    }

    /**
     * Sorts the array returned by getJpegPictureSizes in place and takes the last element as the
     * largest. A null array or an empty array throws.
     */
    public static PreviewSize getMaxResolution(String cameraId) {
        final Size[] maxSizes = getJpegPictureSizes(cameraId);
        Arrays.sort(maxSizes, new SizeUtility.SizeComparator());

        final Size maxSize = maxSizes[maxSizes.length - 1];
        return new PreviewSize(maxSize);
    }

    public static PreviewSize getSensorRawMaxResolution(String cameraId) {
        final Size[] maxSizes = getSensorRawPictureSizes(cameraId);
        // Null yields an empty PreviewSize. An empty array still throws on the index below.
        if (maxSizes == null) {
            Log.e(TAG, "getSensorRawPictureSizes return null, error!");
            return new PreviewSize();
        }
        Arrays.sort(maxSizes, new SizeUtility.SizeComparator());

        final Size maxSize = maxSizes[maxSizes.length - 1];
        return new PreviewSize(maxSize);
    }

    /**
     * Takes the first size, in the order getJpegPictureSizes returns them, whose area fits within
     * the binning size and whose aspect ratio is within ASPECT_TOLERANCE. This is not necessarily
     * the largest such size. Throws when none qualifies.
     */
    public static PreviewSize getMaxResolutionForBinning(String cameraId) {
        PreviewSize maxSize = null;
        final Size[] maxSizes = getJpegPictureSizes(cameraId);
        final Size binningSize = SettingsHelper.getQcfaBinningSize(cameraId);

        for (Size size : maxSizes) {
            // Skip sizes larger than the binning size
            if (SizeUtility.getArea(binningSize) < SizeUtility.getArea(size)) {
                continue;
            }

            // Skip sizes whose aspect ratio is outside the tolerance
            if (Math.abs(SizeUtility.getAspectRatio(binningSize) - SizeUtility.getAspectRatio(size)) > ASPECT_TOLERANCE) {
                continue;
            }
            maxSize = new PreviewSize(size);
            break;
        }
        if (!PreviewSize.isValid(maxSize)) {
            throw new RuntimeException("No suitable binning size found!");
        }

        return maxSize;
    }

    /**
     * Takes the first size in array order with the CLI photo aspect ratio. Throws when none
     * matches.
     */
    private static Size getMaxResolutionForCli(String cameraId) {
        Size maxSize = null;
        final Size[] maxSizes = getJpegPictureSizes(cameraId);
        for (Size size : maxSizes) {
            if (PreviewSize.isTrueAspectRatio(size, PreviewSize.AspectRatio.CLI_PHOTO)) {
                maxSize = size;
                break;
            }
        }
        if (!SizeUtility.isSizeValid(maxSize)) {
            throw new RuntimeException("No suitable cli picture size found!");
        }

        return maxSize;
    }

    /**
     * Returns null for a null or empty array, and also when no range contains 30 fps. In that case
     * the sentinel 400 stays in place and the second pass matches only ranges whose lower bound is
     * exactly 400.
     */
    public static Range<Integer> getOptimalFpsRange(Range<Integer>[] fpsRange) {
        if ((fpsRange == null) || (fpsRange.length == 0)) {
            Log.e(TAG, "No supported frame rates returned!");
            return null;
        }

        // Find the lowest lower bound among the ranges that contain 30 FPS
        int listIdx;
        int lower;
        int upper;
        int optimalFrameRate = 400;
        // The lowest lower bound among ranges where lower <= 30 <= upper. For {[15,30], [15,60],
        // [30,30], [7,24]}, [7,24] is skipped because it does not reach 30, so the result is 15.
        for (Range<Integer> frameRate : fpsRange) {
            lower = frameRate.getLower();
            upper = frameRate.getUpper();
            if ((upper >= 30) && (lower <= 30) && (lower < optimalFrameRate)) {
                optimalFrameRate = lower;
            }
        }

        // Among the ranges with that lower bound, pick the one with the highest upper bound
        int optimalIdx = -1;
        int optimalRangeMax = 0;
        // Among ranges starting at that lower bound, the highest upper bound wins. In the example
        // above this is [15,60]. The strict < keeps the first range when upper bounds tie, and
        // optimalRangeMax starting at 0 means an upper bound of 0 is never picked.
        for (listIdx = 0; listIdx < fpsRange.length; listIdx++) {
            lower = fpsRange[listIdx].getLower();
            upper = fpsRange[listIdx].getUpper();
            if (lower == optimalFrameRate) {
                if (optimalRangeMax < upper) {
                    optimalIdx = listIdx;
                    optimalRangeMax = upper;
                }
            }
        }
        if (optimalIdx >= 0) {
            return fpsRange[optimalIdx];
        }

        Log.e(TAG, "Can't find an appropriate frame rate range!");
        return null;
    }

    /**
     * This function returns the fps range which is limited from target sensor fps according to
     * the target fps value
     *      1. The upper fps value of the range should be less than or equal to target fps
     *      2. If upper fps value of the range is less than target fps, it has to be as close
     *         as possible to the target fps.
     *      3. Among the ranges with that upper fps value, the one with the lowest lower fps
     *         value is chosen.
     * Returns {@code null} if no range matches.
     */

    public static Range<Integer> getLimitedFpsRangeForTarget(int targetFps) {
        // Expects the characteristic array to be non-null, because both loops walk it directly.
        Range<Integer>[] sensorAvailableFps = getCameraCharacteristic(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        int index = -1;
        int minUpperFps = 0;
        // Finds the largest upper bound that does not exceed targetFps. The strict '<' means an
        // upper of 0 can never replace the starting 0. If every upper is above targetFps,
        // minUpperFps stays 0, nothing matches below, and the method returns null. Example: ranges
        // [15,30], [30,30], [7,60] with target 30 give 30; with target 24 they give null.
        for (Range<Integer> range : sensorAvailableFps) {
            int upperFps = range.getUpper();
            if ((upperFps <= targetFps) && ((targetFps - upperFps) < (targetFps - minUpperFps))) {
                minUpperFps = upperFps;
            }
        }
        // Starting at minUpperFps lets every range with that upper qualify on the first
        // comparison, since a range's lower never exceeds its upper.
        int startLowerFps = minUpperFps;
        for (int i = 0; i < sensorAvailableFps.length; i++) {
            Range<Integer> range = sensorAvailableFps[i];
            int lowerFps = range.getLower();
            int upperFps = range.getUpper();
            // The '<=' means the last of several ranges with equal lowers wins. Example: among
            // [15,30] and [30,30], [15,30] is returned.
            if ((upperFps == minUpperFps) && (lowerFps <= startLowerFps)) {
                index = i;
                startLowerFps = lowerFps;
            }
        }
        if (index >= 0) {
            if (Util.DEBUG) {
                Log.d(TAG, "getLimitedFpsRange result:" + sensorAvailableFps[index]);
            }
            return sensorAvailableFps[index];
        }
        return null;
    }
    /**
     * Entering a panorama mode resets detection, ROI, zoom and crop to defaults. The zoom lock is
     * released only in the non-panorama branch.
     */
    private static void setupPanoramaMode(int moduleMode) {
        // module modes MODE_PANORAMA and MODE_LENOVO_SELFIE are the panorama modes
        if (moduleMode == MODE_PANORAMA || moduleMode == MODE_LENOVO_SELFIE) {
            set(DTFE, false);
            set(ROI, DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]));
            set(ZOOM, 1.0f);
            set(ZOOM_CROP_REGION, SCALAR_CROP_DEFAULT);

            // The auto-end sensor mode depends on whether a gyroscope is present.
            if (Util.hasGyroSensor()) {
                set(PANO_AUTO_END_SENSOR_MODE, "GyroScope");
            } else {
                set(PANO_AUTO_END_SENSOR_MODE, "Off");
            }
            if (SettingsHelper.isHasselblad()) {
                set(MOT_MOD_ZOOM_LOCK, true);
            }
        } else if (SettingsHelper.isHasselblad()) {
            set(MOT_MOD_ZOOM_LOCK, false);
        }
    }

    /**
     * In module mode MODE_PHOTO_ULTRA_WIDE the viewfinder is set to 0; otherwise the persisted value is restored.
     */
    private static void setupUltraWide(int moduleMode) {
        Setting viewfinder = get(VIEWFINDER);
        // Module mode MODE_PHOTO_ULTRA_WIDE stores 0; other modes call setValue with the persisted value instead of
        // setValueFromPersist.
        if (moduleMode == MODE_PHOTO_ULTRA_WIDE) {
            viewfinder.setValueFromPersist(0);
        } else {
            viewfinder.setValue(viewfinder.getPersistBehavior().getPersistedValue());
        }
    }
    private static void setupUbiFocusSupportedValues() {
        Set<String> ids = getCameraIds();

        // get UBIFOCUS capabilities for each ID
        for (String id : ids) {
            int[] availableMcfUbifocusModes = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.AVAILABLE_UBIFOCUS_MODES
            );

            List<Boolean> supportedValues = new ArrayList<>();
            if (availableMcfUbifocusModes != null) {
                // Only capability codes 1 (true) and 0 (false) are kept; other codes are dropped
                // and duplicates stay. Reverse order puts true before false.
                for (int mode : availableMcfUbifocusModes) {
                    if (1 == mode) {
                        supportedValues.add(true);
                    } else if (0 == mode) {
                        supportedValues.add(false);
                    }
                }

                // sort the lists in descending order
                Collections.sort(supportedValues, Collections.reverseOrder());
                setSupportedValues(id, MCF_UBI_FOCUS_ENABLE, supportedValues);
            } else {
                // A null capability array stores null, which is kept distinct from an array that
                // only yields an empty list.
                setSupportedValues(id, MCF_UBI_FOCUS_ENABLE, null);
            }
        }
    }

    private static void setupUbiFocus() {
        boolean enabled = SettingsHelper.isPhotoMode();
        setAllowedValues(MCF_UBI_FOCUS_ENABLE, TRUE_FALSE);

        Setting setting = get(MCF_UBI_FOCUS_ENABLE);
        setting.getPersistBehavior().performRead(setting);

        // Outside photo mode the persisted value is ignored and false is the candidate.
        Boolean persistValue = enabled
                ? (Boolean) setting.getValue() : Boolean.FALSE;
        List<Boolean> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());
        // The persisted value is used only if it is in the allowed supported list. Otherwise false
        // is used if allowed. If neither applies, the value from performRead stays.
        if (supportedValues.contains(persistValue)) {
            setting.setValueFromPersist(persistValue);
        } else if (supportedValues.contains(false)) {
            setting.setValueFromPersist(false);
        }
    }

    /**
     * Falls back to menu 1000 when the current menu value is not a supported MODE for the mapped
     * camera.
     */
    private static void setupModeMenu() {
        List supportedValues = get(MODE).getAllowedSupportedValues(getCurrentMappingCamera());
        if (!supportedValues.contains(get(MODE_MENU).getValue())) {
            set(MODE_MENU, MODE_OTHER);
        }
        // This runs last, so on the CLI display menu 18 overrides the fallback above.
        if (SettingsHelper.isCurrentDisplayCli()) {
            get(MODE_MENU).setValueFromPersist(MODE_SINGLE_BOKEH);
        }
    }

    /**
     * Only in module mode MODE_PHOTO are color and scene restored from their persisted values. Other modes
     * reset them to "none" and "auto", except the pro family keeps a non-mono color.
     */
    private static void setupSceneEffect(int moduleMode) {
        Setting colorSetting = get(COLOR_MODE);
        Setting sceneSetting = get(SCENE_MODE);
        if (!SettingsHelper.isHasselblad()) {
            colorSetting.setValueFromPersist("none");
            sceneSetting.setValueFromPersist("auto");
        } else if (SettingsHelper.isProFamilyMode(moduleMode)) {
            // Only "mono" is cleared here; any other color effect survives the pro family modes.
            if (colorSetting.getValue().equals("mono")) {
                colorSetting.setValueFromPersist("none");
            }
            sceneSetting.setValueFromPersist("auto");
        } else if (moduleMode == MODE_PHOTO){
            colorSetting.setValue(colorSetting.getPersistBehavior().getPersistedValue());
            sceneSetting.setValue(sceneSetting.getPersistBehavior().getPersistedValue());
        } else {
            colorSetting.setValueFromPersist("none");
            sceneSetting.setValueFromPersist("auto");
        }
    }

    /**
     * The allowed list is narrowed before the value is read or forced, so a disabled timer allows
     * only 0.
     */
    private static void setupTimer() {
        boolean enabled = !SettingsHelper.isDisableTimerMode();
        setAllowedValues(TIMER, enabled ? TIMER_VALUES : Collections.singletonList(0));
        Setting timerSetting = get(TIMER);
        if (enabled) {
            timerSetting.getPersistBehavior().performRead(timerSetting);
        } else {
            timerSetting.setValueFromPersist(0);
        }
    }

    public static float getMaxSupportedZoom() {
        Size sensorsize = get(PREVIEW_SIZE).getValue();
        float maxSupportedZoom = getCameraCharacteristic(
                CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // The back-wide cap of 1.5x takes precedence, so the VGA rule applies only to other
        // cameras. Both use min, so a lower sensor maximum is never raised. Example: a sensor
        // maximum of 8.0 with a preview no larger than VGA gives 4.0; a maximum of 2.0 stays 2.0.
        if (SettingsHelper.isBackWideSwitchSupported() && isCurrentBackWideCamera()) {
            maxSupportedZoom = Math.min(1.5f, maxSupportedZoom);
        } else if (sensorsize.getWidth() <= VideoFormat.VGA.getWidth()
                && sensorsize.getHeight() <= VideoFormat.VGA.getHeight()) {
            //For preview size which is no higher than of VGA, configure it to 4x
            maxSupportedZoom = Math.min(4.0f, maxSupportedZoom);
        }
        return maxSupportedZoom;
    }

    /**
     * Returns -1 when this is not a mod camera or no value is stored.
     */
    public static float getBurstFpsFromMod() {
        if (SettingsHelper.isModCamera()) {
            String fps = get(MOT_MOD_BURST_MAX_FPS).getValue();
            if (fps != null){
                // The stored string is tenths of a frame per second: "150" gives 15.0. A
                // non-numeric string makes parseFloat throw NumberFormatException.
                return Float.parseFloat(fps) / 10f;
            }
        }
        return -1f;
    }

    public static Map<Key, String> getPictureSizeSettingsMap() {
        return getInstance().mPictureSizeSettingsMap;
    }

    public static Map<Key, String> getVideoSettingsMap() {
        return getInstance().mVideoSettingsMap;
    }

    public static Map<Key, String> getVideoSlowSettingsMap() {
        return getInstance().mVideoSlowSettingsMap;
    }
    private static void setupAutoCaptureSmileSupportedValues() {
        Set<String> ids = getCameraIds();
        // get AUTO_CAPTURE_SMILE capabilities for each ID
        for (String id : ids) {
            int[] availableMcfAutoCaptureSmileModes = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.AVAILABLE_AUTO_CAPTURE_SMILE_MODES
            );

            List<Integer> supportedValues = new ArrayList<>();
            if (availableMcfAutoCaptureSmileModes != null) {
                // Only codes 2, 1 and 0 are kept. Example: capabilities [0, 2, 5, 1] become [2, 1,
                // 0].
                for (int mode : availableMcfAutoCaptureSmileModes) {
                    if (2 == mode) {
                        supportedValues.add(2);
                    } else if (1 == mode) {
                        supportedValues.add(1);
                    } else if (0 == mode) {
                        supportedValues.add(0);
                    }
                }

                // sort the lists in descending order
                Collections.sort(supportedValues, Collections.reverseOrder());
                setSupportedValues(id, MCF_AUTO_CAPTURE_SMILE, supportedValues);
            } else {
                setSupportedValues(id, MCF_AUTO_CAPTURE_SMILE, null);
            }
        }
    }

    private static void setupAutoCaptureGestureSupportedValues() {
        Set<String> ids = getCameraIds();
        // get AUTO_CAPTURE_GESTURE capabilities for each ID
        for (String id : ids) {
            int[] availableMcfAutoCaptureGestureModes = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.AVAILABLE_AUTO_CAPTURE_GESTURE_MODES
            );

            List<Integer> supportedValues = new ArrayList<>();
            if (availableMcfAutoCaptureGestureModes != null) {
                for (int mode : availableMcfAutoCaptureGestureModes) {
                    if (2 == mode) {
                        supportedValues.add(2);
                    } else if (1 == mode) {
                        supportedValues.add(1);
                    } else if (0 == mode) {
                        supportedValues.add(0);
                    }
                }

                // sort the lists in descending order
                Collections.sort(supportedValues, Collections.reverseOrder());
                setSupportedValues(id, MCF_AUTO_CAPTURE_GESTURE, supportedValues);
            } else {
                setSupportedValues(id, MCF_AUTO_CAPTURE_GESTURE, null);
            }
        }
    }

    private static void setupAutoCaptureSupportedValues() {
        setupAutoCaptureSmileSupportedValues();
        setupAutoCaptureGestureSupportedValues();
    }

    /**
     * Keeps the integer MCF setting and its boolean switch in step. The allowed lists are set
     * before each read. When the mode does not support auto capture, both are limited to their off
     * values.
     */
    private static void setupAutoCaptureSmile() {
        boolean enabled = SettingsHelper.isAutoCaptureSupportedByCurrentMode();

        setAllowedValues(MCF_AUTO_CAPTURE_SMILE, enabled ? AUTO_ON_OFF : OFF_LIST);

        Setting setting = get(MCF_AUTO_CAPTURE_SMILE);
        setting.getPersistBehavior().performRead(setting);

        Integer persistValue = (Integer) setting.getValue();
        List<Integer> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues.contains(persistValue)) {
            setting.setValueFromPersist(persistValue);
        } else if (supportedValues.contains(0)) {
            setting.setValueFromPersist(0);
        }

        setAllowedValues(AUTO_SMILE_CAPTURE, enabled ? TRUE_FALSE : FALSE_LIST);

        Setting setting2 = get(AUTO_SMILE_CAPTURE);
        setting2.getPersistBehavior().performRead(setting2);

        // When disabled, false is the candidate whatever was persisted.
        boolean persistValue2 = enabled ? (Boolean) setting2.getValue() : false;
        List<Boolean> supportedValues2 = setting2.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues2.contains(persistValue2)) {
            setting2.setValueFromPersist(persistValue2);
        } else if (supportedValues2.contains(false)) {
            setting2.setValueFromPersist(false);
        }
    }

    private static void setupAutoCaptureGesture() {
        boolean enabled = SettingsHelper.isAutoCaptureSupportedByCurrentMode();

        // When disabled only 0 is allowed. GESTURE_CAPTURE below keeps both booleans allowed, but
        // its candidate is still forced to false.
        setAllowedValues(MCF_AUTO_CAPTURE_GESTURE,
                enabled ? AUTO_ON_OFF : Collections.singletonList(0));

        Setting setting = get(MCF_AUTO_CAPTURE_GESTURE);
        setting.getPersistBehavior().performRead(setting);

        Integer persistValue = (Integer) setting.getValue();
        List<Integer> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues.contains(persistValue)) {
            setting.setValueFromPersist(persistValue);
        } else if (supportedValues.contains(0)) {
            setting.setValueFromPersist(0);
        }

        setAllowedValues(GESTURE_CAPTURE, TRUE_FALSE);

        Setting setting2 = get(GESTURE_CAPTURE);
        setting2.getPersistBehavior().performRead(setting2);

        boolean persistValue2 = enabled ? (Boolean) setting2.getValue() : false;
        List<Boolean> supportedValues2 = setting2.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues2.contains(persistValue2)) {
            setting2.setValueFromPersist(persistValue2);
        } else if (supportedValues2.contains(false)) {
            setting2.setValueFromPersist(false);
        }
    }

    private static void setupAutoCapture() {
        setupAutoCaptureSmile();
        setupAutoCaptureGesture();
    }

    public static void updateAutoCaptureSmileValue(int value, boolean updatePersist) {
        // The boolean mirrors any non-zero mode: value 2 gives true.
        boolean enableSmileCapture = value != 0;
        // updatePersist selects setValueFromPersist on both settings; otherwise both take
        // setValue.
        if (updatePersist) {
            get(AUTO_SMILE_CAPTURE).setValueFromPersist(enableSmileCapture);
            get(MCF_AUTO_CAPTURE_SMILE).setValueFromPersist(value);
        } else {
            get(AUTO_SMILE_CAPTURE).setValue(enableSmileCapture);
            get(MCF_AUTO_CAPTURE_SMILE).setValue(value);
        }
    }

    public static void updateAutoCaptureGestureValue(int value, boolean updatePersist) {
        boolean enableGestureCapture = value != 0;
        if (updatePersist) {
            get(GESTURE_CAPTURE).setValueFromPersist(enableGestureCapture);
            get(MCF_AUTO_CAPTURE_GESTURE).setValueFromPersist(value);
        } else {
            get(GESTURE_CAPTURE).setValue(enableGestureCapture);
            get(MCF_AUTO_CAPTURE_GESTURE).setValue(value);
        }
    }

    public static void updateAutoCaptureValue(SettingsManager.Key<Integer> key, int value
            , boolean updatePersist) {
        // Keys are matched by reference, not equals(), so only the shared constants are routed.
        // Any other key is ignored without error.
        if (key == MCF_AUTO_CAPTURE_SMILE) {
            updateAutoCaptureSmileValue(value, updatePersist);
        } else if (key == MCF_AUTO_CAPTURE_GESTURE) {
            updateAutoCaptureGestureValue(value, updatePersist);
        }
    }

    public static void updateCompositionValue(int value, boolean updatePersist) {
        boolean enableComposition = value != 0;
        if (updatePersist) {
            get(SMART_COMPOSITION).setValueFromPersist(enableComposition);
            get(MCF_COMPOSITION_CAPTURE).setValueFromPersist(value);
        } else {
            get(SMART_COMPOSITION).setValue(enableComposition);
            get(MCF_COMPOSITION_CAPTURE).setValue(value);
        }
    }

    private static void setupCompositionSupportedValues() {
        Set<String> ids = getCameraIds();

        // get SmartComposition capabilities for each ID
        for (String id : ids) {
            int[] availableMcfCompositionModes = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.AVAILABLE_COMPOSITION_MODES
            );

            List<Integer> supportedValues = new ArrayList<>();
            if (availableMcfCompositionModes != null) {
                for (int mode : availableMcfCompositionModes) {
                    // Only codes 1 and 0 are kept, sorted as [1, 0].
                    if (1 == mode) {
                        supportedValues.add(1);
                    } else if (0 == mode) {
                        supportedValues.add(0);
                    }
                }

                // sort the lists in descending order
                Collections.sort(supportedValues, Collections.reverseOrder());
                setSupportedValues(id, MCF_COMPOSITION_CAPTURE, supportedValues);
            } else {
                setSupportedValues(id, MCF_COMPOSITION_CAPTURE, null);
            }
        }
    }

    /**
     * Same two-setting pattern as auto-capture smile, gated on photo mode instead.
     */
    private static void setupCompositionCapture() {
        boolean enabled = SettingsHelper.isPhotoMode();

        setAllowedValues(MCF_COMPOSITION_CAPTURE, enabled ? AUTO_ON_OFF : OFF_LIST);

        Setting setting = get(MCF_COMPOSITION_CAPTURE);
        setting.getPersistBehavior().performRead(setting);

        Integer persistValue = (Integer) setting.getValue();
        List<Integer> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues.contains(persistValue)) {
            setting.setValueFromPersist(persistValue);
        } else if (supportedValues.contains(0)) {
            setting.setValueFromPersist(0);
        }

        setAllowedValues(SMART_COMPOSITION, enabled ? TRUE_FALSE : FALSE_LIST);

        Setting setting2 = get(SMART_COMPOSITION);
        setting2.getPersistBehavior().performRead(setting2);

        boolean persistValue2 = enabled ? (Boolean) setting2.getValue() : false;
        List<Boolean> supportedValues2 = setting2.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues2.contains(persistValue2)) {
            setting2.setValueFromPersist(persistValue2);
        } else if (supportedValues2.contains(false)) {
            setting2.setValueFromPersist(false);
        }
    }


        private static void setup3DHdr() {
        // 3D HDR is only allowed in video mode when it is supported
        boolean hdr3dOn = SettingsHelper.is3DHdrSupported() && SettingsHelper.isCurrentVideoMode();
        // Unless 3D HDR is supported and video mode is active, 0 is the only allowed value.
        setAllowedValues(VIDEO_3D_HDR, hdr3dOn ? ON_OFF : Collections.singletonList(0));
    }

    /**
     * Turns MCF smile capture off at once and posts the runnable 1000 ms later.
     * removeSmileCaptureCallback cancels a pending post.
     */
    public static void turnOnSmileCaptureDelay() {
        if (get(AUTO_SMILE_CAPTURE).getValue() && SettingsHelper.isAutoSmileCaptureSupported()
                && SettingsHelper.isAutoCaptureSupportedByCurrentMode()) {
            set(MCF_AUTO_CAPTURE_SMILE, 0);
            CameraApp.getInstance().postDelayed(mSmileCaptureRunnable, 1000);
        }
    }

    /**
     * Same pattern for gesture capture. removeGestureCaptureCallback cancels a pending post.
     */
    public static void turnOnGestureCaptureDelay() {
        if (get(GESTURE_CAPTURE).getValue() && SettingsHelper.isAutoGestureCaptureSupported()
                && SettingsHelper.isAutoCaptureSupportedByCurrentMode()) {
            set(MCF_AUTO_CAPTURE_GESTURE, 0);
            CameraApp.getInstance().postDelayed(mGestureCaptureRunnable, 1000);
        }
    }
    public static void removeSmileCaptureCallback() {
        if (Util.DEBUG) {
            Log.d(TAG, "removeSmileCaptureCallback");
        }
        CameraApp.getInstance().removeCallbacks(mSmileCaptureRunnable);
    }

    public static void removeGestureCaptureCallback() {
        if (Util.DEBUG) {
            Log.d(TAG, "removeGestureCaptureCallback");
        }
        CameraApp.getInstance().removeCallbacks(mGestureCaptureRunnable);
    }

    public static void setupBGServiceProcessing() {
        // Stored as 1 or 0 on each call, never left at a previous value.
        if (SettingsHelper.isBGServiceProcessingSupported()) {
            set(BG_SERVICE_PROCESSING, 1);
        } else {
            set(BG_SERVICE_PROCESSING, 0);
        }
    }
}
