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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.launch.OnLaunchAction;
import com.motorola.camera.provider.photos.PhotosFiltersManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class SettingsManager {
    private static final String TAG = SettingsManager.class.getSimpleName();
    private Map<Key, Setting> mSettingsMap = SettingsFactory.getSettingsMap();
    public static final class Key<T extends Object> implements Serializable {
        public final String mName;
        public final Class<T> mType;

        public Key(String n, Class<T> t) {
            mName = n;
            mType = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            Key key = (Key)obj;

            return mName.equals(key.mName) && mType.equals(key.mType);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = mName.hashCode();
            result = prime * result + mType.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{"  +
                    "mName:" + mName +
                    ", mType:" + mType +
                    '}';
        }

    }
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
        MAIN("main"),
        AUX("aux");
        @NonNull
        private final String mPhysicalRoleString;

        PhysicalRole(@NonNull String physicalRole) {
            mPhysicalRoleString = physicalRole;
        }

        @Nullable
        public static PhysicalRole fromString(@Nullable String physicalRole) {
            for (PhysicalRole pr : values()) {
                if (pr.mPhysicalRoleString.equalsIgnoreCase(physicalRole)) {
                    return pr;
                }
            }
            return null;
        }
    }
    private EnumMap<CameraType, String> mCameraMap = new EnumMap<>(CameraType.class);
    private Map<String, Map<PhysicalRole , String>> mPhysicalCameraMap = new HashMap<>();

    private Map<Key, String> mPictureSizeSettingsMap = new HashMap<Key, String>();

    private Map<Key, String> mVideoSettingsMap = new HashMap<Key, String>();
    private Map<Key, String> mVideoSlowSettingsMap = new HashMap<Key, String>();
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

    public static final Key<Long> TOOLTIP_DISMISSED_MASK =
            new Key<>("com.motorola.camera.tooltip_dismissed_mask", long.class);

    public static final Key<Integer> EXITED_COUNT  =
            new Key<>("com.motorola.camera.exited_time", int.class);

    public static final Key<Integer> FLASH = new Key<>("com.motorola.camera.flash", int.class);
    public static final Key<Integer> TORCH = new Key<>("com.motorola.camera.torch", int.class);
    public static final Key<Integer> FOCUS_MODE =
            new Key<>("com.motorola.camera.focus_mode", int.class);
    public static final Key<Integer> SW_FLASH = new Key<>("com.motorola.camera.sw_flash", int.class);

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

}
