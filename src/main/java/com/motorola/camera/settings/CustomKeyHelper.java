/*
 * Builds vendor-specific camera2 metadata keys once, when the class loads, by reflectively calling
 * the (String, Class) constructors of CaptureRequest.Key, CaptureResult.Key and
 * CameraCharacteristics.Key, and wraps each in a typed key object held in a public static field. A
 * field stays null when its constructor lookup fails or instantiation throws a caught reflection
 * exception, so callers must null-check a key before use. The wrappers read and write values
 * through the framework builder, result or characteristics objects. For each camera id registered
 * through addCameraId, mKeyExistsMap remembers any key whose access threw
 * IllegalArgumentException, so later calls skip it and return false or null. Registering the same
 * id again clears that memory and every key is tried again.
 */
package com.motorola.camera.settings;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates custom keys for use within {@link CaptureRequest} or {@link CaptureResult}
 */

@SuppressWarnings({"unchecked", "WeakerAccess"})
public class CustomKeyHelper {
    private static final String TAG = CustomKeyHelper.class.getSimpleName();
    // Each tag name is paired with a value class in the static initializer, and that class becomes
    // the key's type parameter; changing a name here changes only which tag the framework is asked
    // for, not the Java type callers read back.
    private static final String ZOOM_LEVEL_NAME = "com.lenovo.moto.envinfo.zoom_level";
    private static final String ZOOM_MOVING_NAME = "com.lenovo.moto.envinfo.zoom_moving";
    private static final String LUX_STANDARD_NAME = "com.lenovo.moto.envinfo.lux_std";
    private static final String LUX_IDX_NAME = "com.lenovo.moto.envinfo.lux_idx";
    private static final String MASTER_SENSOR_NAME_NAME = "com.lenovo.moto.envinfo.master_sensor_name";
    private static final String ANALOG_GAIN_NAME = "com.lenovo.moto.envinfo.analog_gain";
    private static final String ISO100_GAIN_NAME = "com.lenovo.moto.envinfo.iso100_gain";
    private static final String AWB_CCT_NAME = "com.lenovo.moto.envinfo.awb_cct";
    private static final String AWB_DECISION_NAME = "com.lenovo.moto.envinfo.awb_dec";
    private static final String LENS_POSITION_NAME = "com.lenovo.moto.envinfo.lens_pos";
    private static final String LINE_COUNT_NAME = "com.lenovo.moto.envinfo.linecount";
    private static final String CS_KEY_CAPTURE_REQUEST_NAME = "com.mediatek.cshotfeature.capture";

    private static final String CDS_MODE_NAME = "org.codeaurora.qcamera3.CDS.cds_mode";
    private static final String BAYER_MONO_LINK_ENABLE_NAME = "org.codeaurora.qcamera3.dualcam_link_meta_data.enable";
    private static final String BAYER_MONO_LINK_MAIN_NAME = "org.codeaurora.qcamera3.dualcam_link_meta_data.is_main";
    private static final String BAYER_MONO_LINK_SESSION_NAME = "org.codeaurora.qcamera3.dualcam_link_meta_data.related_camera_id";

    private static final String CONTROL_TINTLESS_NAME = "com.lenovo.moto.tintless.enable";
    private static final String CONTROL_LONG_EXPOSURE_CAPTURE_NAME = "com.lenovo.moto.control.long_exposure_capture";
    private static final String CONTROL_SESSION_MODE_NAME = "com.lenovo.moto.control.session_mode";
    private static final String CONTROL_VIDEO_FLIP_NAME = "com.lenovo.moto.control.flip_video";
    private static final String CONTROL_STILL_FLIP_NAME = "com.lenovo.moto.control.flip_still";
    private static final String CONTROL_ZSL_CROP_NAME = "com.lenovo.moto.control.zsl_crop";
    private static final String CONTROL_EIS_MODE_NAME = "com.mediatek.eisfeature.eismode";
    private static final String CONTROL_ISO_PRI_NAME = "com.lenovo.moto.control.iso_pri";
    private static final String CONTROL_EXP_PRI_NAME = "com.lenovo.moto.control.exp_pri";
    private static final String CONTROL_3D_HDR_MODE_NAME = "com.lenovo.moto.control.3d_hdr_mode";
    private static final String CONTROL_PANOSHOT_MODE_NAME = "com.lenovo.moto.control.pano_shot";

    private static final String BS_DEPTH_ENABLE_NAME = "com.lenovo.moto.control.bs_depth_enable";
    private static final String BS_DEPTH_LEVEL_NAME = "com.lenovo.moto.control.bs_depth_level";
    private static final String BS_DEPTH_ROI_NAME = "com.lenovo.moto.control.bs_depth_roi";
    private static final String BS_DEPTH_PREV_SIZE_NAME = "com.lenovo.moto.control.bs_depth_prev_size";
    // These three crop tag names are public, unlike the rest, so other code can refer to the names
    // directly as well as through the prebuilt keys.
    public static final String QCAMERA3_JPEG_ENCODE_CROP_ENABLE_NAME = "org.codeaurora.qcamera3.jpeg_encode_crop.enable";
    public static final String QCAMERA3_JPEG_ENCODE_CROP_RECT_NAME = "org.codeaurora.qcamera3.jpeg_encode_crop.rect";
    public static final String QCAMERA3_JPEG_ENCODE_CROP_ROI_NAME = "org.codeaurora.qcamera3.jpeg_encode_crop.roi";
    private static final String MODS_CAMERA_PARAMETERS_NAME = "com.lenovo.moto.mods.camera_parameters";
    private static final String FLICKER_DETECT = "com.lenovo.moto.envinfo.flicker_detect";
    private static final String THERMAL_LEVEL_NAME = "com.lenovo.moto.envinfo.thermal_level";

    private static final String CONTROL_SLSI_SR_CAPTURE_NAME = "com.exynos.control.mf_still.capture";
    private static final String CONTROL_SLSI_SCENE_MODE_INFO_NAME = "com.exynos.control.sceneDetectionInfo";
    private static final String ISMOTCAMERA_NAME = "com.lenovo.moto.clientapp.is_motcamera2";
    private static final String  ISLIDCLOSED_NAME = "com.lenovo.moto.clientapp.is_lid_closed";
    private static final String SENSOR_INFO_NAME_NAME = "com.lenovo.moto.sensor.info.name";
    private static final String ZSL_CROP_SUPPORTED_LEVEL_NAME = "com.lenovo.moto.staticinfo.zsl_crop";
    private static final String CDS_SUPPORTED_NAME = "com.lenovo.moto.staticinfo.cds_supported";
    private static final String SENSOR_INFO_QUAD_PIXEL_NAME = "com.lenovo.moto.sensor.info.quad_pixel";
    // Both this pair and the V2 pair below get keys built without any hardware check; which of
    // them a given camera actually answers is only found out through getValue.
    private static final String QCFA_SENSOR = "org.codeaurora.qcamera3.quadra_cfa.is_qcfa_sensor";
    private static final String QCFA_DIMENSION = "org.codeaurora.qcamera3.quadra_cfa.qcfa_dimension";

    private static final String QCFA_V2_SENSOR = "com.lenovo.moto.quadra_cfa.is_qcfa_sensor";
    private static final String QCFA_V2_DIMENSION = "com.lenovo.moto.quadra_cfa.qcfa_dimension";

    private static final String QCFA_V2_HW_REMOSAIC = "com.lenovo.moto.quadra_cfa.is_remosaic_by_hw";
    private static final String QCFA_V2_MAX_INPUT_OUTPUT_SIZE = "com.lenovo.moto.quadra_cfa.max_yuv_input_output_size";
    private static final String QCFA_V2_HIGH_RESOLUTION_SIZES = "com.lenovo.moto.quadra_cfa.high_resolution_sizes";

    // The two aux names in this group and the two com.lenovo aux names below are alternatives for
    // the same key fields; the static initializer chooses one pair based on the Util hardware
    // checks.
    private static final String META_DATA_MONO_ONLY_NAME = "org.codeaurora.qcamera3.sensor_meta_data.is_mono_only";
    private static final String META_DATA_AUX_BAYER_NAME = "org.codeaurora.qcamera3.sensor_meta_data.is_aux_bayer";
    private static final String META_DATA_AUX_MASTER_NAME = "org.codeaurora.qcamera3.sensor_meta_data.is_aux_master";
    private static final String META_DATA_MOT_AUX_BAYER_NAME = "com.lenovo.moto.sensor_meta_data.is_aux_bayer";
    private static final String META_DATA_MOT_AUX_MASTER_NAME = "com.lenovo.moto.sensor_meta_data.is_aux_master";
    private static final String META_DATA_ACTION_VIDEO_NAME = "com.lenovo.moto.sensor_meta_data.is_video_action";
    private static final String META_DATA_ACTION_WIDE_NAME = "com.lenovo.moto.sensor_meta_data.is_ultrawide_action";
    private static final String META_DATA_ACTION_TELE_NAME = "com.lenovo.moto.sensor_meta_data.is_tele_action";
    private static final String META_DATA_LOGICAL_TYPE_NAME = "org.codeaurora.qcamera3.logicalCameraType.logical_camera_type";
    private static final String META_DATA_ACTION_MACRO_NAME = "com.lenovo.moto.sensor_meta_data.is_macro_action";

    private static final String META_DATA_LOGICAL_DEPTH_SCENE_NAME = "com.lenovo.moto.sensor_meta_data.logical_scene";
    private static final String META_DATA_PHYSICAL_ROLES_NAME = "com.lenovo.moto.sensor_meta_data.physical_roles";

    private static final String CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_NAME = "com.lenovo.moto.control.vstab_available_max_res";
    private static final String CONTROL_VSTAB_AVAILABLE_MAX_FPS_NAME = "com.lenovo.moto.control.vstab_available_max_fps";
    private static final String CONTROL_XTALK_DATA_BLOB_NAME = "com.lenovo.moto.staticinfo.xtalk_data_blob";
    private static final String ZAF_ROI_SUPPORTED_NAME = "com.lenovo.moto.zaf.supported";
    private static final String ZAF_ROI_TYPE_NAME = "com.lenovo.moto.zaf.roi_type";
    private static final String ZAF_ROI_X_NAME = "com.lenovo.moto.zaf.roi_x";
    private static final String ZAF_ROI_Y_NAME = "com.lenovo.moto.zaf.roi_y";
    private static final String ZAF_ROI_DX_NAME = "com.lenovo.moto.zaf.roi_dx";
    private static final String ZAF_ROI_DY_NAME = "com.lenovo.moto.zaf.roi_dy";
    private static final String ZAF_ROI_MASK_NAME = "com.lenovo.moto.zaf.mask";
    private static final String ZAF_ROI_H_NUM_NAME = "com.lenovo.moto.zaf.h_num";
    private static final String ZAF_ROI_V_NUM_NAME = "com.lenovo.moto.zaf.v_num";
    private static final String ZAF_ROI_TOO_CLOSE_NAME = "com.lenovo.moto.zaf.too_close";
    private static final String DEPTH_REPROCESS_FIX_NAME = "com.lenovo.moto.staticinfo.depth_reprocess_fix";
    private static final String MOT_LLS_LUX_TABLE_NAME = "com.lenovo.moto.staticinfo.lls_lux_table";
    private static final String MOT_LLS_LUX_HYSTERESIS_NAME = "com.lenovo.moto.staticinfo.lls_lux_hysteresis";
    private static final String VIDEO_3D_HDR_SUPPORTED_NAME = "com.lenovo.moto.sensor.info.3d_hdr_supported";
    private static final String SENSOR_INFO_EXPOSURE_TIME_RANGE_NAME = "com.lenovo.moto.sensor.info.exposureTimeRange";
    private static final String SENSOR_EXTRA_FPS_RANGE_NAME = "com.lenovo.moto.sensor.info.fps_range";
    private static final String ABORT_CAPTURE_BEFORE_CLOSE = "com.lenovo.moto.abortcapture.enable";
    private static final String CS_KEY_AVAILABLE_MODES_NAME = "com.mediatek.cshotfeature.availableCShotModes";
    private static final String P2_KEY_SUPPORT_MODES_NAME = "com.mediatek.control.capture.early.notification.support";

    // Reflected (String, Class) constructor of CaptureRequest.Key, or null when the lookup throws
    // NoSuchMethodException; in that case the static initializer sets the request key fields to
    // null and never calls getCaptureRequestKey.
    private static Constructor mCaptureRequestCst = null;
    // Final, so it must be definitely assigned exactly once; the static initializer therefore
    // resolves it into a local inside try/catch and assigns the field once afterwards.
    private static final Constructor mCaptureResultCst;
    // Reflected constructor of CameraCharacteristics.Key; explicitly reset to null in the catch so
    // the later null check picks the all-null branch.
    private static Constructor mCharacteristicsCst = null;

    // Outer key is a camera id, inner map records per wrapper whether access may still be tried; a
    // missing inner entry counts as TRUE, and FALSE is stored only after an
    // IllegalArgumentException. Entries exist only for ids passed to addCameraId.
    private static final HashMap<String, ConcurrentHashMap<CustomKeyWrapper, Boolean>> mKeyExistsMap = new HashMap<>();

    /**
     * Create a custom Request key.
     * If the key cannot be instantiated, null is returned instead of crashing the application.
     *
     * @param name The custom key name
     * @param type The value type class
     * @param <T>  The value type
     * @return a new instance of the custom key, or null if it could not be created
     */
    public static <T> CaptureRequest.Key<T> getCustomRequestKey(String name, Object type) {
        // Stays null when newInstance throws one of the three caught reflection exceptions, for
        // example IllegalAccessException when the constructor is not accessible or
        // InvocationTargetException when the constructor itself throws.
        CaptureRequest.Key<T> requestKey = null;
        try {
            // Dereferences mCaptureRequestCst directly, so it assumes the constructor lookup in
            // the static initializer succeeded; the static initializer only reaches this through
            // getCaptureRequestKey when that constructor is non-null.
            requestKey = (CaptureRequest.Key<T>) mCaptureRequestCst.newInstance(name, type);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignore) {
        }

        return requestKey;
    }

    //<editor-fold desc="Custom keys">
    public static CaptureRequestKey<Byte> BAYER_MONO_LINK_ENABLE_KEY;
    // Request keys are written into a CaptureRequest.Builder with setValue and read back with
    // getValue; like the one above, each may be null when its key could not be instantiated.
    public static CaptureRequestKey<Byte> BAYER_MONO_LINK_MAIN_KEY;
    public static CaptureRequestKey<Integer> BAYER_MONO_LINK_SESSION_KEY;
    public static CaptureRequestKey<Integer> CONTROL_EIS_MODE_KEY;
    public static CaptureRequestKey<Byte> CONTROL_TINTLESS_KEY;
    public static CaptureRequestKey<Long> CONTROL_ISO_PRI_KEY;
    public static CaptureRequestKey<Long> CONTROL_EXP_PRI_KEY;
    public static CaptureRequestKey<Byte> CONTROL_LONG_EXPOSURE_CAPTURE_KEY;
    public static CaptureRequestKey<Byte> CONTROL_SESSION_MODE_KEY;
    public static CaptureRequestKey<Integer> CONTROL_VIDEO_FLIP_KEY;
    public static CaptureRequestKey<Integer> CONTROL_STILL_FLIP_KEY;
    public static CaptureRequestKey<Byte> CONTROL_ZSL_CROP_KEY;
    public static CaptureRequestKey<Byte> QCAMERA3_JPEG_ENCODE_CROP_ENABLE_KEY;
    public static CaptureRequestKey<int[]> QCAMERA3_JPEG_ENCODE_CROP_RECT_KEY;
    public static CaptureRequestKey<int[]> QCAMERA3_JPEG_ENCODE_CROP_ROI_KEY;
    public static CaptureRequestKey<String> MODS_CAMERA_REQUEST_KEY;
    public static CaptureRequestKey<Integer> CDS_MODE_KEY;
    public static CaptureRequestKey<Byte> BS_DEPTH_ENABLE_KEY;
    public static CaptureRequestKey<byte[]> BS_DEPTH_LEVEL_KEY;
    public static CaptureRequestKey<int[]> BS_DEPTH_ROI_KEY;
    public static CaptureRequestKey<int[]> BS_DEPTH_PREV_SIZE;
    public static CaptureRequestKey<Byte> CONTROL_3D_HDR_MODE_KEY;
    public static CaptureRequestKey<Byte[]> CONTROL_SLSI_SR_CAPTURE_KEY;
    // Only this field is marked @Nullable, yet any key field in this class can be left null by the
    // static initializer.
    public static @Nullable
    CaptureRequestKey<Long[]> CONTROL_SLSI_SCENE_MODE_INFO_KEY;
    public static CaptureRequestKey<Byte> ISMOTCAMERA_KEY;
    public static CaptureRequestKey<Integer> ISLIDCLOSED_KEY;
    public static CaptureRequestKey<int[]> CS_KEY_CAPTURE_REQUEST_KEY;
    public static CaptureRequestKey<Integer> CONTROL_PANO_SHOT_KEY;

    // Result keys are read-only wrappers; getValue pulls the value from a CaptureResult and
    // returns null when the key is absent, flagged unsupported or threw.
    public static CaptureResultKey<Integer> ZOOM_LEVEL_KEY;
    public static CaptureResultKey<Byte> ZOOM_MOVING_KEY;
    public static CaptureResultKey<Integer> AWB_CCT_KEY;
    public static CaptureResultKey<Integer> AWB_DECISION_KEY;
    public static CaptureResultKey<Integer> LENS_POSITION_KEY;
    public static CaptureResultKey<Float> LUX_STANDARD_KEY;
    public static CaptureResultKey<Float> LUX_IDX_KEY;
    public static CaptureResultKey<byte[]> MASTER_SENSOR_NAME;
    public static CaptureResultKey<Integer> LINECOUNT_KEY;
    public static CaptureResultKey<Float> ANALOG_GAIN_KEY;
    public static CaptureResultKey<Float> ISO100_GAIN_KEY;
    public static CaptureResultKey<Byte> ZAF_ROI_TYPE_KEY;
    public static CaptureResultKey<Integer> ZAF_ROI_X_KEY;
    public static CaptureResultKey<Integer> ZAF_ROI_Y_KEY;
    public static CaptureResultKey<Integer> ZAF_ROI_DX_KEY;
    public static CaptureResultKey<Integer> ZAF_ROI_DY_KEY;
    public static CaptureResultKey<byte[]> ZAF_ROI_MASK_KEY;
    public static CaptureResultKey<Integer> ZAF_ROI_H_NUM_KEY;
    public static CaptureResultKey<Integer> ZAF_ROI_V_NUM_KEY;
    public static CaptureResultKey<Byte> ZAF_ROI_TOO_CLOSE_KEY;
    public static CaptureResultKey<Integer> FLICKER_DETECT_KEY;
    public static CaptureResultKey<Integer> THERMAL_LEVEL_KEY;

    // Characteristics keys read static camera metadata; isKeySupported treats a null value as
    // unsupported.
    public static CharacteristicsKey<String> SENSOR_INFO_NAME_KEY;
    public static CharacteristicsKey<Byte> SENSOR_INFO_QUAD_PIXEL_KEY;
    public static CharacteristicsKey<Byte> META_DATA_MONO_ONLY_KEY;
    public static CharacteristicsKey<Byte> META_DATA_AUX_BAYER_KEY;
    public static CharacteristicsKey<Byte> META_DATA_AUX_MASTER_KEY;
    // Left null on Exynos and MediaTek hardware, where the static initializer does not build it.
    public static CharacteristicsKey<Byte> META_DATA_LOGICAL_TYPE_KEY;
    public static CharacteristicsKey<String> META_DATA_LOGICAL_DEPTH_SCENE_KEY;
    public static CharacteristicsKey<String> META_DATA_PHYSICAL_ROLES_KEY;
    public static CharacteristicsKey<Byte> META_DATA_ACTION_VIDEO_KEY;
    public static CharacteristicsKey<Byte> META_DATA_ACTION_WIDE_KEY;
    public static CharacteristicsKey<Byte> META_DATA_ACTION_TELE_KEY;
    public static CharacteristicsKey<Byte> META_DATA_ACTION_MACRO_KEY;
    public static CharacteristicsKey<String> MODS_CAMERA_PARAMETERS_KEY;
    public static CharacteristicsKey<int[]> CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY;
    public static CharacteristicsKey<Integer> CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY;
    public static CharacteristicsKey<byte[]> CONTROL_XTALK_DATA_BLOB_CHAR_KEY;
    public static CharacteristicsKey<Byte> CDS_SUPPORTED_KEY;
    public static CharacteristicsKey<Byte> ZSL_CROP_SUPPORTED_LEVEL_KEY;
    public static CharacteristicsKey<Integer> QCFA_SENSOR_KEY;
    public static CharacteristicsKey<int[]> QCFA_DIMENSION_KEY;
    public static CharacteristicsKey<Integer> QCFA_V2_SENSOR_KEY;
    public static CharacteristicsKey<int[]> QCFA_V2_DIMENSION_KEY;
    public static CharacteristicsKey<Integer> QCFA_V2_HW_REMOSAIC_KEY;
    public static CharacteristicsKey<int[]> QCFA_V2_MAX_INPUT_OUTPUT_SIZE_KEY;
    public static CharacteristicsKey<int[]> QCFA_V2_HIGH_RESOLUTION_SIZES_KEY;
    public static CharacteristicsKey<Byte> ZAF_ROI_SUPPORTED_KEY;
    public static CharacteristicsKey<Byte> DEPTH_REPROCESS_FIX_KEY;
    public static CharacteristicsKey<Byte> VIDEO_3D_HDR_SUPPORTED_KEY;
    public static CharacteristicsKey<long[]> SENSOR_INFO_EXPOSURE_TIME_RANGE_KEY;
    public static CharacteristicsKey<int[]> SENSOR_EXTRA_FPS_RANGE_KEY;
    public static CharacteristicsKey<Byte> ABORT_CAPTURE_BEFORE_CLOSE_KEY;
    public static CharacteristicsKey<int[]> P2_KEY_SUPPORT_MODES_KEY;
    public static CharacteristicsKey<int[]> CS_KEY_AVAILABLE_MODES_KEY;
    public static CharacteristicsKey<byte[]> MOT_LLS_LUX_TABLE_KEY;
    public static CharacteristicsKey<float[]> MOT_LLS_LUX_HYSTERESIS_KEY;
    //</editor-fold>

    //<editor-fold desc="Key types" >
    private static class CustomKeyWrapper {
        /**
         * Shared counter across all wrapper subclasses; every wrapper is constructed during this
         * class's static initialization, so each instance receives the next value in construction
         * order and no two share an id.
         */
        private static int mIdGenerator = 0;
        /**
         * Gives each wrapper its own identity for mKeyExistsMap lookups, independent of the key
         * name it wraps.
         */
        private final int mId = mIdGenerator++;

        @Override
        public int hashCode() {
            // Hashing by the unique id means two wrappers around keys with the same name still
            // occupy separate map entries.
            return mId;
        }

        @Override
        public boolean equals(Object obj) {
            // Same instance is the fast path; since ids are unique, the id comparison below also
            // succeeds only for the same instance.
            if (this == obj) {
                return true;
            }
            // A wrapper of a different subclass is never equal, even if the id test alone would
            // not already rule it out.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CustomKeyWrapper that = (CustomKeyWrapper) obj;
            return mId == that.mId;
        }
    }

    // Typed wrapper for a request key; it is the only subclass with a setter, since request
    // builders are the only objects here that accept writes.
    public static class CaptureRequestKey<T> extends CustomKeyWrapper {
        private final CaptureRequest.Key<T> mKey;

        /**
         * Private, so instances are only made by getCaptureRequestKey in the static initializer
         * and the caller never sees a wrapper around a null key.
         */
        private CaptureRequestKey(@NonNull CaptureRequest.Key<T> key) {
            mKey = key;
        }

        public String getName() {
            return mKey.getName();
        }

        /**
         * Returns true only when builder.set completed. Example: after addCameraId("0"), the first
         * setValue("0", ...) on an unsupported key throws inside builder.set, stores FALSE for
         * this wrapper and returns false; the next call for "0" skips builder.set and returns
         * false at once.
         */
        public boolean setValue(String cameraId, CaptureRequest.Builder builder, T value) {
            // A null result here means the camera id was never registered, so the key is always
            // tried and failures are not remembered.
            Map<CustomKeyWrapper, Boolean> keyExists = mKeyExistsMap.get(cameraId);
            // getOrDefault with TRUE lets a key that has never failed for this camera be tried
            // without a prior entry.
            if (keyExists == null || keyExists.getOrDefault(this, Boolean.TRUE)) {
                try {
                    // The builder is mutated only on this line; when the call throws, the builder
                    // is left without this key's new value from this call.
                    builder.set(mKey, value);
                    return true;
                } catch (IllegalArgumentException ignore) {
                    // Recording is skipped for unregistered ids because there is no map to write
                    // into.
                    if (keyExists != null) {
                        keyExists.put(this, Boolean.FALSE);
                    }
                }
            }
            return false;
        }

        /**
         * Returns null both when the builder holds no value and when access is skipped or throws,
         * so callers cannot tell these cases apart.
         */
        public T getValue(String cameraId, CaptureRequest.Builder builder) {
            Map<CustomKeyWrapper, Boolean> keyExists = mKeyExistsMap.get(cameraId);
            if (keyExists == null || keyExists.getOrDefault(this, Boolean.TRUE)) {
                try {
                    // The same FALSE flag is shared with setValue, so a failed read also disables
                    // later writes of this key for the same camera until addCameraId resets it.
                    return builder.get(mKey);
                } catch (IllegalArgumentException ignore) {
                    if (keyExists != null) {
                        keyExists.put(this, Boolean.FALSE);
                    }
                }
            }
            return null;
        }
    }

    // Typed wrapper for per-frame result metadata; it follows the same skip-and-remember rule as
    // the request wrapper.
    public static class CaptureResultKey<T> extends CustomKeyWrapper {
        private final CaptureResult.Key<T> mKey;

        private CaptureResultKey(@NonNull CaptureResult.Key<T> key) {
            mKey = key;
        }

        public String getName() {
            return mKey.getName();
        }

        /**
         * Flow: look up the camera's flag map, try captureResult.get unless this key is flagged
         * FALSE, and on IllegalArgumentException flag it and fall through to null.
         */
        public T getValue(String cameraId, CaptureResult captureResult) {
            Map<CustomKeyWrapper, Boolean> keyExists = mKeyExistsMap.get(cameraId);
            if (keyExists == null || keyExists.getOrDefault(this, Boolean.TRUE)) {
                try {
                    return captureResult.get(mKey);
                } catch (IllegalArgumentException ignore) {
                    if (keyExists != null) {
                        keyExists.put(this, Boolean.FALSE);
                    }
                }
            }
            return null;
        }
    }

    // Typed wrapper for static camera metadata; unlike the other wrappers it tolerates a null
    // characteristics object.
    public static class CharacteristicsKey<T> extends CustomKeyWrapper {
        private final CameraCharacteristics.Key<T> mKey;

        private CharacteristicsKey(@NonNull CameraCharacteristics.Key<T> key) {
            mKey = key;
        }

        public String getName() {
            return mKey.getName();
        }

        /**
         * Result is null when characteristics is null, when the key is flagged FALSE for this
         * camera, when the value is absent, or when get throws IllegalArgumentException.
         */
        public T getValue(String cameraId, CameraCharacteristics characteristics) {
            // Returning before the map lookup means a null characteristics object never flags the
            // key, so it does not mark the key unsupported.
            if (characteristics == null) {
                return null;
            }
            Map<CustomKeyWrapper, Boolean> keyExists = mKeyExistsMap.get(cameraId);
            if (keyExists == null || keyExists.getOrDefault(this, Boolean.TRUE)) {
                try {
                    // Per-camera flags matter here because different camera ids can expose
                    // different vendor tags; a failure for one id never affects another id's map.
                    return characteristics.get(mKey);
                } catch (IllegalArgumentException ignore) {
                    if (keyExists != null) {
                        keyExists.put(this, Boolean.FALSE);
                    }
                }
            }

            return null;
        }

        /**
         * @return whether the camera's characteristics hold a value for this key
         */
        public boolean isKeySupported(String cameraId, CameraCharacteristics characteristics) {
            // A key whose lookup failed and a key the camera simply does not report both count as
            // unsupported, and the failed case is also flagged for that camera.
            return getValue(cameraId, characteristics) != null;
        }
    }
    //</editor-fold>

    static {
        // getDeclaredConstructor also finds non-public constructors; only the lookup is done here,
        // and any access failure surfaces later as IllegalAccessException during newInstance,
        // which is caught.
        try {
            mCaptureRequestCst = CaptureRequest.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to find CaptureRequest.Key constructor");
        }

        // Local holder so the final mCaptureResultCst is assigned exactly once on both the success
        // and the NoSuchMethodException path.
        Constructor resultConstructor = null;
        try {
            resultConstructor = CaptureResult.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to find CaptureResult.Key constructor");
        }
        mCaptureResultCst = resultConstructor;


        // Build request keys only when the constructor exists, because getCaptureRequestKey ends
        // up calling newInstance on it; even inside this branch an individual field can still be
        // null.
        if (mCaptureRequestCst != null) {
            BAYER_MONO_LINK_ENABLE_KEY = getCaptureRequestKey(BAYER_MONO_LINK_ENABLE_NAME, Byte.class);
            BAYER_MONO_LINK_MAIN_KEY = getCaptureRequestKey(BAYER_MONO_LINK_MAIN_NAME, Byte.class);
            BAYER_MONO_LINK_SESSION_KEY = getCaptureRequestKey(BAYER_MONO_LINK_SESSION_NAME, Integer.class);
            CONTROL_EIS_MODE_KEY = getCaptureRequestKey(CONTROL_EIS_MODE_NAME, Integer.class);
            CONTROL_ISO_PRI_KEY = getCaptureRequestKey(CONTROL_ISO_PRI_NAME, Long.class);
            CONTROL_TINTLESS_KEY = getCaptureRequestKey(CONTROL_TINTLESS_NAME, Byte.class);
            CONTROL_EXP_PRI_KEY = getCaptureRequestKey(CONTROL_EXP_PRI_NAME, Long.class);
            CONTROL_LONG_EXPOSURE_CAPTURE_KEY = getCaptureRequestKey(CONTROL_LONG_EXPOSURE_CAPTURE_NAME, Byte.class);
            CONTROL_SESSION_MODE_KEY = getCaptureRequestKey(CONTROL_SESSION_MODE_NAME, Byte.class);
            CONTROL_VIDEO_FLIP_KEY = getCaptureRequestKey(CONTROL_VIDEO_FLIP_NAME, Integer.class);
            CONTROL_STILL_FLIP_KEY = getCaptureRequestKey(CONTROL_STILL_FLIP_NAME, Integer.class);
            CONTROL_ZSL_CROP_KEY = getCaptureRequestKey(CONTROL_ZSL_CROP_NAME, Byte.class);
            QCAMERA3_JPEG_ENCODE_CROP_ENABLE_KEY = getCaptureRequestKey(QCAMERA3_JPEG_ENCODE_CROP_ENABLE_NAME, Byte.class);
            QCAMERA3_JPEG_ENCODE_CROP_RECT_KEY = getCaptureRequestKey(QCAMERA3_JPEG_ENCODE_CROP_RECT_NAME, int[].class);
            QCAMERA3_JPEG_ENCODE_CROP_ROI_KEY = getCaptureRequestKey(QCAMERA3_JPEG_ENCODE_CROP_ROI_NAME, int[].class);
            MODS_CAMERA_REQUEST_KEY = getCaptureRequestKey(MODS_CAMERA_PARAMETERS_NAME, String.class);
            CDS_MODE_KEY = getCaptureRequestKey(CDS_MODE_NAME, Integer.class);
            BS_DEPTH_ENABLE_KEY = getCaptureRequestKey(BS_DEPTH_ENABLE_NAME, Byte.class);
            BS_DEPTH_LEVEL_KEY = getCaptureRequestKey(BS_DEPTH_LEVEL_NAME, byte[].class);
            BS_DEPTH_ROI_KEY = getCaptureRequestKey(BS_DEPTH_ROI_NAME, int[].class);
            BS_DEPTH_PREV_SIZE = getCaptureRequestKey(BS_DEPTH_PREV_SIZE_NAME, int[].class);
            CONTROL_3D_HDR_MODE_KEY = getCaptureRequestKey(CONTROL_3D_HDR_MODE_NAME, Byte.class);
            CONTROL_SLSI_SR_CAPTURE_KEY = getCaptureRequestKey(CONTROL_SLSI_SR_CAPTURE_NAME, Byte[].class);
            CONTROL_SLSI_SCENE_MODE_INFO_KEY = getCaptureRequestKey(CONTROL_SLSI_SCENE_MODE_INFO_NAME, Long[].class);
            ISMOTCAMERA_KEY = getCaptureRequestKey(ISMOTCAMERA_NAME, Byte.class);
            ISLIDCLOSED_KEY = getCaptureRequestKey(ISLIDCLOSED_NAME, Integer.class);
            CS_KEY_CAPTURE_REQUEST_KEY = getCaptureRequestKey(CS_KEY_CAPTURE_REQUEST_NAME, int[].class);
            CONTROL_PANO_SHOT_KEY = getCaptureRequestKey(CONTROL_PANOSHOT_MODE_NAME, Integer.class);
        } else {
            // Static fields already default to null, so this branch only makes the all-null state
            // explicit for the request key group.
            BAYER_MONO_LINK_ENABLE_KEY = null;
            BAYER_MONO_LINK_MAIN_KEY = null;
            BAYER_MONO_LINK_SESSION_KEY = null;
            CONTROL_EIS_MODE_KEY = null;
            CONTROL_TINTLESS_KEY = null;
            CONTROL_ISO_PRI_KEY = null;
            CONTROL_EXP_PRI_KEY = null;
            CONTROL_LONG_EXPOSURE_CAPTURE_KEY = null;
            CONTROL_SESSION_MODE_KEY = null;
            CONTROL_VIDEO_FLIP_KEY = null;
            CONTROL_STILL_FLIP_KEY = null;
            CONTROL_ZSL_CROP_KEY = null;
            QCAMERA3_JPEG_ENCODE_CROP_ENABLE_KEY = null;
            QCAMERA3_JPEG_ENCODE_CROP_RECT_KEY = null;
            QCAMERA3_JPEG_ENCODE_CROP_ROI_KEY = null;
            MODS_CAMERA_REQUEST_KEY = null;
            CDS_MODE_KEY = null;
            BS_DEPTH_ENABLE_KEY = null;
            BS_DEPTH_LEVEL_KEY = null;
            BS_DEPTH_ROI_KEY = null;
            BS_DEPTH_PREV_SIZE = null;
            CONTROL_3D_HDR_MODE_KEY = null;
            CONTROL_SLSI_SR_CAPTURE_KEY = null;
            CONTROL_SLSI_SCENE_MODE_INFO_KEY = null;
            ISMOTCAMERA_KEY = null;
            ISLIDCLOSED_KEY = null;
            CS_KEY_CAPTURE_REQUEST_KEY = null;
            CONTROL_PANO_SHOT_KEY = null;
        }

        // Same guard for result keys: getCaptureResultKey calls newInstance on mCaptureResultCst
        // without its own null check.
        if (mCaptureResultCst != null) {
            ZOOM_LEVEL_KEY = getCaptureResultKey(ZOOM_LEVEL_NAME, Integer.class);
            ZOOM_MOVING_KEY = getCaptureResultKey(ZOOM_MOVING_NAME, Byte.class);
            AWB_CCT_KEY = getCaptureResultKey(AWB_CCT_NAME, Integer.class);
            AWB_DECISION_KEY = getCaptureResultKey(AWB_DECISION_NAME, Integer.class);
            LENS_POSITION_KEY = getCaptureResultKey(LENS_POSITION_NAME, Integer.class);
            LUX_STANDARD_KEY = getCaptureResultKey(LUX_STANDARD_NAME, Float.class);
            LUX_IDX_KEY = getCaptureResultKey(LUX_IDX_NAME, Float.class);
            MASTER_SENSOR_NAME = getCaptureResultKey(MASTER_SENSOR_NAME_NAME, byte[].class);
            LINECOUNT_KEY = getCaptureResultKey(LINE_COUNT_NAME, Integer.class);
            ANALOG_GAIN_KEY = getCaptureResultKey(ANALOG_GAIN_NAME, Float.class);
            ISO100_GAIN_KEY = getCaptureResultKey(ISO100_GAIN_NAME, Float.class);
            ZAF_ROI_TYPE_KEY = getCaptureResultKey(ZAF_ROI_TYPE_NAME, Byte.class);
            ZAF_ROI_X_KEY = getCaptureResultKey(ZAF_ROI_X_NAME, Integer.class);
            ZAF_ROI_Y_KEY = getCaptureResultKey(ZAF_ROI_Y_NAME, Integer.class);
            ZAF_ROI_DX_KEY = getCaptureResultKey(ZAF_ROI_DX_NAME, Integer.class);
            ZAF_ROI_DY_KEY = getCaptureResultKey(ZAF_ROI_DY_NAME, Integer.class);
            ZAF_ROI_MASK_KEY = getCaptureResultKey(ZAF_ROI_MASK_NAME, byte[].class);
            ZAF_ROI_H_NUM_KEY = getCaptureResultKey(ZAF_ROI_H_NUM_NAME, Integer.class);
            ZAF_ROI_V_NUM_KEY = getCaptureResultKey(ZAF_ROI_V_NUM_NAME, Integer.class);
            ZAF_ROI_TOO_CLOSE_KEY = getCaptureResultKey(ZAF_ROI_TOO_CLOSE_NAME, Byte.class);
            FLICKER_DETECT_KEY = getCaptureResultKey(FLICKER_DETECT, Integer.class);
            THERMAL_LEVEL_KEY = getCaptureResultKey(THERMAL_LEVEL_NAME, Integer.class);
        } else {
            ZOOM_LEVEL_KEY = null;
            ZOOM_MOVING_KEY = null;
            AWB_CCT_KEY = null;
            AWB_DECISION_KEY = null;
            LENS_POSITION_KEY = null;
            LUX_STANDARD_KEY = null;
            LUX_IDX_KEY = null;
            ISO100_GAIN_KEY = null;
            LINECOUNT_KEY = null;
            ANALOG_GAIN_KEY = null;
            ZAF_ROI_TYPE_KEY = null;
            ZAF_ROI_X_KEY = null;
            ZAF_ROI_Y_KEY = null;
            ZAF_ROI_DX_KEY = null;
            ZAF_ROI_DY_KEY = null;
            ZAF_ROI_MASK_KEY = null;
            ZAF_ROI_H_NUM_KEY = null;
            ZAF_ROI_V_NUM_KEY = null;
            ZAF_ROI_TOO_CLOSE_KEY = null;
            FLICKER_DETECT_KEY = null;
            THERMAL_LEVEL_KEY = null;
            MASTER_SENSOR_NAME = null;
        }

        try {
            // Looked up after the request and result keys, so a failure here only affects the
            // characteristics group.
            mCharacteristicsCst = CameraCharacteristics.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to find CameraCharacteristics.Key");
            mCharacteristicsCst = null;
        }

        // Guard needed because getCharacteristicKey dereferences mCharacteristicsCst directly.
        if (mCharacteristicsCst != null) {
            SENSOR_INFO_NAME_KEY = getCharacteristicKey(SENSOR_INFO_NAME_NAME, String.class);
            SENSOR_INFO_QUAD_PIXEL_KEY = getCharacteristicKey(SENSOR_INFO_QUAD_PIXEL_NAME,
                    Byte.class);
            META_DATA_MONO_ONLY_KEY = getCharacteristicKey(META_DATA_MONO_ONLY_NAME, Byte.class);

            // Exynos or MediaTek hardware uses the com.lenovo aux tag names and gets no logical
            // type key; any other hardware uses the org.codeaurora aux names plus the logical type
            // key.
            if (Util.isHardwareExynos() || Util.isHardwareMtk()) {
                META_DATA_AUX_BAYER_KEY = getCharacteristicKey(META_DATA_MOT_AUX_BAYER_NAME, Byte.class);
                META_DATA_AUX_MASTER_KEY = getCharacteristicKey(META_DATA_MOT_AUX_MASTER_NAME, Byte.class);
                META_DATA_LOGICAL_TYPE_KEY = null;
            } else {
                META_DATA_AUX_BAYER_KEY = getCharacteristicKey(META_DATA_AUX_BAYER_NAME, Byte.class);
                META_DATA_AUX_MASTER_KEY = getCharacteristicKey(META_DATA_AUX_MASTER_NAME, Byte.class);
                META_DATA_LOGICAL_TYPE_KEY = getCharacteristicKey(META_DATA_LOGICAL_TYPE_NAME, Byte.class);
            }
            // Built on all hardware, outside the branch above.
            META_DATA_LOGICAL_DEPTH_SCENE_KEY = getCharacteristicKey(META_DATA_LOGICAL_DEPTH_SCENE_NAME, String.class);
            META_DATA_PHYSICAL_ROLES_KEY = getCharacteristicKey(META_DATA_PHYSICAL_ROLES_NAME, String.class);

            META_DATA_ACTION_VIDEO_KEY = getCharacteristicKey(META_DATA_ACTION_VIDEO_NAME, Byte.class);
            META_DATA_ACTION_WIDE_KEY = getCharacteristicKey(META_DATA_ACTION_WIDE_NAME, Byte.class);
            META_DATA_ACTION_TELE_KEY = getCharacteristicKey(META_DATA_ACTION_TELE_NAME, Byte.class);
            META_DATA_ACTION_MACRO_KEY = getCharacteristicKey(META_DATA_ACTION_MACRO_NAME, Byte.class);
            MODS_CAMERA_PARAMETERS_KEY = getCharacteristicKey(MODS_CAMERA_PARAMETERS_NAME, String.class);
            CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY = getCharacteristicKey(CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_NAME,
                    int[].class);
            CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY = getCharacteristicKey(CONTROL_VSTAB_AVAILABLE_MAX_FPS_NAME,
                    Integer.class);
            CONTROL_XTALK_DATA_BLOB_CHAR_KEY = getCharacteristicKey(CONTROL_XTALK_DATA_BLOB_NAME, byte[].class);
            CDS_SUPPORTED_KEY = getCharacteristicKey(CDS_SUPPORTED_NAME, Byte.class);
            ZSL_CROP_SUPPORTED_LEVEL_KEY = getCharacteristicKey(ZSL_CROP_SUPPORTED_LEVEL_NAME, Byte.class);
            QCFA_SENSOR_KEY = getCharacteristicKey(QCFA_SENSOR, Integer.class);
            QCFA_DIMENSION_KEY = getCharacteristicKey(QCFA_DIMENSION, int[].class);
            QCFA_V2_SENSOR_KEY = getCharacteristicKey(QCFA_V2_SENSOR, Integer.class);
            QCFA_V2_DIMENSION_KEY = getCharacteristicKey(QCFA_V2_DIMENSION, int[].class);
            QCFA_V2_HW_REMOSAIC_KEY = getCharacteristicKey(QCFA_V2_HW_REMOSAIC, Integer.class);
            QCFA_V2_MAX_INPUT_OUTPUT_SIZE_KEY = getCharacteristicKey(QCFA_V2_MAX_INPUT_OUTPUT_SIZE, int[].class);
            QCFA_V2_HIGH_RESOLUTION_SIZES_KEY = getCharacteristicKey(QCFA_V2_HIGH_RESOLUTION_SIZES, int[].class);
            ZAF_ROI_SUPPORTED_KEY = getCharacteristicKey(ZAF_ROI_SUPPORTED_NAME, Byte.class);
            DEPTH_REPROCESS_FIX_KEY = getCharacteristicKey(DEPTH_REPROCESS_FIX_NAME, Byte.class);
            VIDEO_3D_HDR_SUPPORTED_KEY = getCharacteristicKey(VIDEO_3D_HDR_SUPPORTED_NAME, Byte.class);
            SENSOR_INFO_EXPOSURE_TIME_RANGE_KEY = getCharacteristicKey(SENSOR_INFO_EXPOSURE_TIME_RANGE_NAME,
                    long[].class);
            SENSOR_EXTRA_FPS_RANGE_KEY = getCharacteristicKey(SENSOR_EXTRA_FPS_RANGE_NAME,
                    int[].class);
            ABORT_CAPTURE_BEFORE_CLOSE_KEY = getCharacteristicKey(ABORT_CAPTURE_BEFORE_CLOSE,
                    Byte.class);
            P2_KEY_SUPPORT_MODES_KEY = getCharacteristicKey(P2_KEY_SUPPORT_MODES_NAME, int[].class);
            CS_KEY_AVAILABLE_MODES_KEY = getCharacteristicKey(CS_KEY_AVAILABLE_MODES_NAME, int[].class);
            // The lux table is declared as raw bytes and the hysteresis as floats; callers receive
            // exactly these array types from getValue.
            MOT_LLS_LUX_TABLE_KEY = getCharacteristicKey(MOT_LLS_LUX_TABLE_NAME, byte[].class);
            MOT_LLS_LUX_HYSTERESIS_KEY = getCharacteristicKey(MOT_LLS_LUX_HYSTERESIS_NAME, float[].class);

        } else {
            // Characteristics group left null when the constructor lookup failed, matching the
            // static default.
            SENSOR_INFO_NAME_KEY = null;
            SENSOR_INFO_QUAD_PIXEL_KEY = null;
            META_DATA_MONO_ONLY_KEY = null;
            META_DATA_AUX_BAYER_KEY = null;
            META_DATA_AUX_MASTER_KEY = null;
            META_DATA_ACTION_VIDEO_KEY = null;
            META_DATA_ACTION_WIDE_KEY = null;
            META_DATA_ACTION_TELE_KEY = null;
            META_DATA_ACTION_MACRO_KEY = null;
            MODS_CAMERA_PARAMETERS_KEY = null;
            CONTROL_VSTAB_AVAILABLE_MAX_RESOLUTION_KEY = null;
            CONTROL_VSTAB_AVAILABLE_MAX_FPS_KEY = null;
            CONTROL_XTALK_DATA_BLOB_CHAR_KEY = null;
            CDS_SUPPORTED_KEY = null;
            ZSL_CROP_SUPPORTED_LEVEL_KEY = null;
            QCFA_SENSOR_KEY = null;
            QCFA_DIMENSION_KEY = null;
            QCFA_V2_DIMENSION_KEY = null;
            QCFA_V2_SENSOR_KEY = null;
            QCFA_V2_HW_REMOSAIC_KEY = null;
            QCFA_V2_MAX_INPUT_OUTPUT_SIZE_KEY = null;
            QCFA_V2_HIGH_RESOLUTION_SIZES_KEY = null;
            ZAF_ROI_SUPPORTED_KEY = null;
            DEPTH_REPROCESS_FIX_KEY = null;
            VIDEO_3D_HDR_SUPPORTED_KEY = null;
            SENSOR_INFO_EXPOSURE_TIME_RANGE_KEY = null;
            SENSOR_EXTRA_FPS_RANGE_KEY = null;
            ABORT_CAPTURE_BEFORE_CLOSE_KEY = null;
            META_DATA_LOGICAL_TYPE_KEY = null;
            META_DATA_LOGICAL_DEPTH_SCENE_KEY = null;
            CS_KEY_AVAILABLE_MODES_KEY = null;
            P2_KEY_SUPPORT_MODES_KEY = null;
            META_DATA_PHYSICAL_ROLES_KEY = null;
            MOT_LLS_LUX_TABLE_KEY = null;
            MOT_LLS_LUX_HYSTERESIS_KEY = null;
        }
    }

    // Delegates to the public getCustomRequestKey, so both entry points share one instantiation
    // path, and wraps the key only when it is non-null.
    private static <T> CaptureRequestKey<T> getCaptureRequestKey(String name, Object type) {
        CaptureRequest.Key<T> key = getCustomRequestKey(name, type);
        return key != null ? new CaptureRequestKey<>(key) : null;
    }

    // Same pattern as the request path, but the reflection call is inline here instead of going
    // through a public helper.
    private static <T> CaptureResultKey<T> getCaptureResultKey(String name, Object type) {
        CaptureResult.Key<T> key = null;
        try {
            // Any of the three caught reflection exceptions leaves key null, which turns into a
            // null field rather than an exception thrown during class initialization.
            key = (CaptureResult.Key<T>) mCaptureResultCst.newInstance(name, type);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignore) {
        }

        return key != null ? new CaptureResultKey<>(key) : null;
    }

    // Characteristics counterpart of the two factories above; a null return leaves the matching
    // static field null.
    private static <T> CharacteristicsKey<T> getCharacteristicKey(String name, Object type) {
        CameraCharacteristics.Key<T> key = null;
        try {
            key = (CameraCharacteristics.Key<T>) mCharacteristicsCst.newInstance(name, type);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignore) {
        }

        return key != null ? new CharacteristicsKey<>(key) : null;
    }

    // Registers a camera id so key failures for it are remembered; calling it again for a known id
    // clears the flags instead of replacing the map, so every key is retried on that camera.
    public static void addCameraId(String cameraId) {
        // A plain HashMap lookup on the outer map; only the inner maps are ConcurrentHashMap.
        Map<CustomKeyWrapper, Boolean> wrapper = mKeyExistsMap.get(cameraId);
        if (wrapper == null) {
            // Entries are added only here, and the outer map never removes ids.
            mKeyExistsMap.put(cameraId, new ConcurrentHashMap<>());
        } else {
            // Clearing keeps the same inner map instance, so no FALSE flags for this camera
            // survive the reset.
            wrapper.clear();
        }
    }
}
