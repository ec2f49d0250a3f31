package com.motorola.camera.settings;

import android.app.NotificationManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Size;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.launch.OnLaunchAction;
import com.motorola.camera.provider.photos.PhotosFiltersManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
/**
 * Used to store and retrieve settings used by the Camera.
 */
public class SettingsManager {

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

}
