/*
 * Creates custom camera2 metadata keys by calling the (String, Class) constructors of
 * CameraCharacteristics.Key, CaptureResult.Key and CaptureRequest.Key through reflection, once, in
 * the static initializer. For each key family the initializer first looks up the constructor and
 * stores it in a static field, and only then calls the matching helper, which reads that field, so
 * the lookup must come before the helper calls. Each key name is paired with the value class
 * passed to the constructor. Every public key ends up either as a created key or as null, so
 * callers must check for null before using one in a camera2 get or set call.
 */
package com.motorola.camera.mcf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class manages access to custom, hidden keys.
 */

 public final class McfCustomKeyHelper {
     /**
     * the name for the log cat TAG
     */
    private static final String TAG = McfCustomKeyHelper.class.getSimpleName();
    /**
     * Constructor used through reflection to create Characteristics keys.
     */
    private static Constructor mCharacteristicsCst;
    /**
     * Constructor used through reflection to create CaptureResult keys.
     */
    private static Constructor mCaptureResultCst;
    /**
     * Constructor used through reflection to create CaptureRequest keys.
     */
    private static Constructor mCaptureRequestCst;

    /*
     * Key names grouped by types and categories
     */
    /**
    * Keys for CameraCharacteristics
    */
    private static final String SENSOR_INFO_NAME_NAME =
            "com.lenovo.moto.sensor.info.name";
    /**
     * Each name string is passed verbatim to the key constructor, so changing a string changes
     * which metadata tag the key refers to.
     */
    private static final String SYSTEM_CAMERA_CALIBRATION_NAME =
            "org.codeaurora.qcamera3.dualcam_calib_meta_data.dualcam_calib_meta_data_blob";
    private static final String SYSTEM_ARCSOFT_DUAL_CALIBRATION_NAME =
            "com.lenovo.moto.sensor.info.arcsoft_dual_calib_blob";
    private static final String SYSTEM_BLACKSESAME_DUAL_CALIBRATION_NAME =
            "org.codeaurora.qcamera3.dualcam_calib_meta_data.otp";
    private static final String MTK_AVAILABLE_CSHOT_MODES_NAME =
            "com.mediatek.cshotfeature.availableCShotModes";
    /**
    * Keys for CaptureResult
    */
    private static final String LUX_IDX_NAME =
            "com.lenovo.moto.envinfo.lux_idx";
    private static final String LUX_STD_NAME =
            "com.lenovo.moto.envinfo.lux_std";
    private static final String ISO100_GAIN_NAME =
            "com.lenovo.moto.envinfo.iso100_gain";
    private static final String ANTIBANDING_SUBMODE_NAME =
            "com.lenovo.moto.envinfo.afd_submode";
    private static final String BSGC_AVAILABLE_NAME =
            "org.codeaurora.qcamera3.stats.bsgc_available";

    private static final String BLINK_DETECTED_NAME =
            "org.codeaurora.qcamera3.stats.blink_detected";
    private static final String BLINK_DEGREE_NAME =
            "org.codeaurora.qcamera3.stats.blink_degree";
    private static final String SMILE_DEGREE_NAME =
            "org.codeaurora.qcamera3.stats.smile_degree";
    private static final String SMILE_CONFIDENCE_NAME =
            "org.codeaurora.qcamera3.stats.smile_confidence";
    private static final String GAZE_ANGLE_NAME =
            "org.codeaurora.qcamera3.stats.gaze_angle";
    private static final String GAZE_DIRECTION_NAME =
            "org.codeaurora.qcamera3.stats.gaze_direction";
    private static final String GAZE_DEGREE_NAME =
            "org.codeaurora.qcamera3.stats.gaze_degree";
    private static final String QCOM_SCALE_CROP_ROTATION_REPROCESS_BLOB_NAME =
            "org.codeaurora.qcamera3.hal_private_data.reprocess_data_blob";
    private static final String MOT_SOF_COUNTER_NAME =
            "com.lenovo.moto.frameinfo.sof_counter";
    private static final String CDS_MODE_NAME =
            "org.codeaurora.qcamera3.CDS.cds_mode";
    private static final String STATISTICS_FACE_IDS_NAME =
            "android.statistics.faceIds";
    private static final String PPROC_DONE_NAME =
            "com.lenovo.moto.frameinfo.pproc_done";
    private static final String QCOM_CONTROL_DAC_INFO_NAME =
            "org.codeaurora.qcamera3.dualcam_calib_meta_data.dac_info";
    private static final String MOT_ADRC_GAIN_NAME =
            "com.lenovo.moto.envinfo.adrc_gain";
    /**
    * Keys for CaptureRequest
    */
    private static final String MTK_CSHOT_MODE_NAME =
            "com.mediatek.cshotfeature.capture";
    /*
     * Public keys, null when the key constructor is unavailable
     */
    public static CameraCharacteristics.Key<String> SENSOR_INFO_NAME_KEY;
    /**
     * These are typed byte[], so the characteristic is read back as a raw blob.
     */
    public static CameraCharacteristics.Key<byte[]> SYSTEM_CAMERA_CALIBRATION_KEY;
    public static CameraCharacteristics.Key<byte[]> SYSTEM_ARCSOFT_DUAL_CALIBRATION_KEY;
    public static CameraCharacteristics.Key<byte[]> SYSTEM_BLACKSESAME_DUAL_CALIBRATION_KEY;
    /**
     * This is typed int[] and is created with int[].class.
     */
    public static CameraCharacteristics.Key<int[]> MTK_AVAILABLE_CSHOT_MODES_KEY;

    /**
     * These scalar result keys are created by passing the primitive class, float.class or
     * byte.class, as the value type.
     */
    public static CaptureResult.Key<Float> LUX_IDX_KEY;
    public static CaptureResult.Key<Float> LUX_STD_KEY;
    public static CaptureResult.Key<Float> ISO100_GAIN_KEY;
    public static CaptureResult.Key<Byte> ANTIBANDING_SUBMODE_KEY;
    public static CaptureResult.Key<Byte> BSGC_AVAILABLE_KEY;
    public static CaptureResult.Key<Float> QCOM_CONTROL_DAC_INFO_KEY;
    public static CaptureResult.Key<Float> MOT_ADRC_GAIN_KEY;

    /**
     * Within this group only GAZE_DIRECTION_KEY uses int[]; the rest are byte[].
     */
    public static CaptureResult.Key<byte[]> BLINK_DETECTED_KEY;
    public static CaptureResult.Key<byte[]> BLINK_DEGREE_KEY;
    public static CaptureResult.Key<byte[]> SMILE_DEGREE_KEY;
    public static CaptureResult.Key<byte[]> SMILE_CONFIDENCE_KEY;
    public static CaptureResult.Key<byte[]> GAZE_ANGLE_KEY;
    public static CaptureResult.Key<int[]> GAZE_DIRECTION_KEY;
    public static CaptureResult.Key<byte[]> GAZE_DEGREE_KEY;
    public static CaptureResult.Key<byte[]> QCOM_SCALE_CROP_ROTATION_REPROCESS_BLOB_KEY;
    /**
     * MOT_SOF_COUNTER_KEY and CDS_MODE_KEY are created with int.class, and PPROC_DONE_KEY with
     * byte.class.
     */
    public static CaptureResult.Key<Integer> MOT_SOF_COUNTER_KEY;
    public static CaptureResult.Key<Integer> CDS_MODE_KEY;
    public static CaptureResult.Key<Byte> PPROC_DONE_KEY;
    public static CaptureResult.Key<int[]> STATISTICS_FACE_IDS_KEY;

    /**
     * This is the only request key, and the static block has no else branch for it, so when its
     * constructor lookup fails it keeps the default null of a static reference.
     */
    public static CaptureRequest.Key<int[]> MTK_CSHOT_MODE_KEY;

    static {
        try {
            // getDeclaredConstructor finds a constructor whatever its access modifier, unlike
            // getConstructor, which returns only public ones.
            mCharacteristicsCst = CameraCharacteristics.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException e) {
            // On failure the class still loads: the exception is caught and every characteristics
            // key is set to null instead of the initializer throwing.
            Log.e(TAG, "Unable to find CameraCharacteristics.Key");
            mCharacteristicsCst = null;
        }
        // The helpers use the stored constructor without checking it, so they are only called
        // inside this guard.
        if (mCharacteristicsCst != null) {
            SENSOR_INFO_NAME_KEY =
                    getCharacteristicKey(SENSOR_INFO_NAME_NAME, String.class);
            SYSTEM_CAMERA_CALIBRATION_KEY =
                    getCharacteristicKey(SYSTEM_CAMERA_CALIBRATION_NAME, byte[].class);
            SYSTEM_ARCSOFT_DUAL_CALIBRATION_KEY =
                    getCharacteristicKey(SYSTEM_ARCSOFT_DUAL_CALIBRATION_NAME, byte[].class);
            SYSTEM_BLACKSESAME_DUAL_CALIBRATION_KEY =
                    getCharacteristicKey(SYSTEM_BLACKSESAME_DUAL_CALIBRATION_NAME, byte[].class);
            MTK_AVAILABLE_CSHOT_MODES_KEY =
                    getCharacteristicKey(MTK_AVAILABLE_CSHOT_MODES_NAME, int[].class);
        } else {
            SENSOR_INFO_NAME_KEY = null;
            SYSTEM_CAMERA_CALIBRATION_KEY = null;
            SYSTEM_ARCSOFT_DUAL_CALIBRATION_KEY = null;
            SYSTEM_BLACKSESAME_DUAL_CALIBRATION_KEY = null;
            MTK_AVAILABLE_CSHOT_MODES_KEY = null;
        }


        // Result keys follow the same pattern with their own constructor field, so a failed lookup
        // for one key family does not null the keys of the others.
        try {
            mCaptureResultCst = CaptureResult.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to find CaptureResult.Key");
            mCaptureResultCst = null;
        }

        if (mCaptureResultCst != null) {
            // Example: LUX_IDX_KEY becomes a key named LUX_IDX_NAME with value class float.class.
            // If newInstance throws, the helper returns null and only this one key is null.
            LUX_IDX_KEY = getCaptureResultKey(LUX_IDX_NAME, float.class);
            LUX_STD_KEY = getCaptureResultKey(LUX_STD_NAME, float.class);
            ISO100_GAIN_KEY = getCaptureResultKey(ISO100_GAIN_NAME, float.class);
            ANTIBANDING_SUBMODE_KEY = getCaptureResultKey(ANTIBANDING_SUBMODE_NAME, byte.class);
            BSGC_AVAILABLE_KEY = getCaptureResultKey(BSGC_AVAILABLE_NAME, byte.class);

            BLINK_DETECTED_KEY = getCaptureResultKey(BLINK_DETECTED_NAME, byte[].class);
            BLINK_DEGREE_KEY = getCaptureResultKey(BLINK_DEGREE_NAME, byte[].class);
            SMILE_DEGREE_KEY = getCaptureResultKey(SMILE_DEGREE_NAME, byte[].class);
            SMILE_CONFIDENCE_KEY = getCaptureResultKey(SMILE_CONFIDENCE_NAME, byte[].class);
            GAZE_ANGLE_KEY = getCaptureResultKey(GAZE_ANGLE_NAME, byte[].class);
            GAZE_DIRECTION_KEY = getCaptureResultKey(GAZE_DIRECTION_NAME, int[].class);
            GAZE_DEGREE_KEY = getCaptureResultKey(GAZE_DEGREE_NAME, byte[].class);
            QCOM_SCALE_CROP_ROTATION_REPROCESS_BLOB_KEY = getCaptureResultKey(
                    QCOM_SCALE_CROP_ROTATION_REPROCESS_BLOB_NAME, byte[].class);

            MOT_SOF_COUNTER_KEY = getCaptureResultKey(MOT_SOF_COUNTER_NAME, int.class);
            CDS_MODE_KEY = getCaptureResultKey(CDS_MODE_NAME, int.class);
            PPROC_DONE_KEY = getCaptureResultKey(PPROC_DONE_NAME, byte.class);
            STATISTICS_FACE_IDS_KEY =
                    getCaptureResultKey(STATISTICS_FACE_IDS_NAME, int[].class);
            QCOM_CONTROL_DAC_INFO_KEY =
                    getCaptureResultKey(QCOM_CONTROL_DAC_INFO_NAME, float.class);
            MOT_ADRC_GAIN_KEY = getCaptureResultKey(MOT_ADRC_GAIN_NAME, float.class);
        } else {
            LUX_IDX_KEY = null;
            LUX_STD_KEY = null;
            ISO100_GAIN_KEY = null;
            ANTIBANDING_SUBMODE_KEY = null;
            BSGC_AVAILABLE_KEY = null;

            BLINK_DETECTED_KEY = null;
            BLINK_DEGREE_KEY = null;
            SMILE_DEGREE_KEY = null;
            SMILE_CONFIDENCE_KEY = null;
            GAZE_ANGLE_KEY = null;
            GAZE_DIRECTION_KEY = null;
            GAZE_DEGREE_KEY = null;
            QCOM_SCALE_CROP_ROTATION_REPROCESS_BLOB_KEY = null;

            MOT_SOF_COUNTER_KEY = null;
            CDS_MODE_KEY = null;
            PPROC_DONE_KEY = null;
            STATISTICS_FACE_IDS_KEY = null;
            QCOM_CONTROL_DAC_INFO_KEY = null;
            MOT_ADRC_GAIN_KEY = null;
        }

        try {
            // Request keys are looked up last, and only MTK_CSHOT_MODE_KEY depends on this
            // constructor.
            mCaptureRequestCst = CaptureRequest.Key.class.getDeclaredConstructor(String.class, Class.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to find CaptureRequest.Key");
            mCaptureRequestCst = null;
        }
        if (mCaptureRequestCst != null) {
            MTK_CSHOT_MODE_KEY = getCaptureRequestKey(MTK_CSHOT_MODE_NAME, int[].class);
        }
    }

    /**
     * Creates one characteristics key by invoking the cached constructor with the name and the
     * value class. Instantiation, access and invocation exceptions are swallowed and null is
     * returned, so one failing key never stops class initialization. clazz is typed Object because
     * it is passed straight into newInstance's varargs. The cast to Key<T> is unchecked, and T is
     * inferred from the field the result is assigned to.
     */
    private static <T> CameraCharacteristics.Key<T> getCharacteristicKey(
            String key, Object clazz) {
        CameraCharacteristics.Key<T> output =
                null;
        CameraCharacteristics.Key<T> v =
                null;
        try {
            v = (CameraCharacteristics.Key<T>)
                    mCharacteristicsCst.newInstance(key, clazz);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
        }
        output = v;
        return output;
    }

    /**
     * Follows the same contract as getCharacteristicKey for CaptureResult keys: it returns the new
     * key, or null when newInstance throws one of the caught exceptions. It must run only after
     * mCaptureResultCst has been found to be non-null.
     */
    private static <T> CaptureResult.Key<T> getCaptureResultKey(String key, Object clazz) {
        CaptureResult.Key<T> v =
                null;
        try {
            v = (CaptureResult.Key<T>)
                    mCaptureResultCst.newInstance(key, clazz);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
        }
        return v;
    }

    /**
     * Creates a CaptureRequest key in the same way, returning null on a caught reflective
     * exception, and depends on mCaptureRequestCst being non-null.
     */
    private static <T> CaptureRequest.Key<T> getCaptureRequestKey(String key, Object clazz) {
        CaptureRequest.Key<T> v =
                null;
        try {
            v = (CaptureRequest.Key<T>)
                    mCaptureRequestCst.newInstance(key, clazz);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
        }
        return v;
    }
}
