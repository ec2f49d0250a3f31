/*
 * Collects image-quality tuning read from a JSON config and answers capture-time queries against
 * it. slurpJson fills the singleton's maps and lists: keyed sections go into maps and flat arrays
 * into lists, with each entry built into a typed setting object. Queries such as getQcMfnrSettings
 * and getSettingFromList return the first entry whose zoom and lux ranges fit the current zoom and
 * the last reported lux. As a state listener, the instance attaches its environment listener to
 * the ENV_INFO sub-machine on entering idle states and detaches it when the app closes. That
 * listener updates lux, lux index and exposure time under mEnvironmentInfoMutex, which the
 * exposure hint and time estimate then read.
 */
package com.motorola.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.ArraySet;
import android.util.Log;

import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the image quality settings parsed from the JSON config (scene overrides, MFNR, ZSL,
 * auto slow capture, time estimates, calibration validation) and tracks the latest
 * environment info (lux, lux index, exposure time) reported while the camera is idle.
 */
public class IqConfigManager extends StateChangeListener {

    private static final String TAG = "IqConfigManager";

    /**
     * Keyed by the object keys under scene_selection_overrides; each list keeps the file's order,
     * which decides which entry matches first.
     */
    public final HashMap<String, ArrayList<SceneOverrideSetting>> mSceneOverrides = new HashMap<>();
    /**
     * Keys come from qc_mfnr_settings, except exposure_schedule_lowlight; the queries below look
     * up only "default" and "flash".
     */
    public final HashMap<String, List<MfnrSetting>> mMfnrSettings = new HashMap<>();
    /**
     * Keyed by the object keys under zsl_settings, each mapping to its entries in file order.
     */
    public final HashMap<String, List<ZslSetting>> mZslSettings = new HashMap<>();
    /**
     * Filled from the exposure_schedule_lowlight entry of qc_mfnr_settings and matched against the
     * lux index rather than lux.
     */
    public final List<ExpScheduleHint> mStaticExpScheduleHints = new ArrayList<>();
    /**
     * These lists are appended to by slurpJson, so loading the same config twice leaves each entry
     * in them twice.
     */
    public final List<AutoSlowCapture> mAutoSlowCapture = new ArrayList<>();
    public final List<TimeEstimates> mTimeEstimates = new ArrayList<>();
    public final List<CaliValidation> mCaliValidations = new ArrayList<>();

    /**
     * Created lazily by getInstance; slurpJson and all the static queries reach the shared state
     * through it.
     */
    public static IqConfigManager sInstance = null;

    // Guards the environment info below, which is written by the env info listener.
    public final Object mEnvironmentInfoMutex = new Object();
    /**
     * These start at 0 and change only when mEnvListener receives a bundle carrying the matching
     * key.
     */
    public float mLastLux;
    public float mLastLuxIdx;
    public float mLastExposureTime;
    /**
     * Receives every environment bundle; when it supports characteristics exposure hints, it
     * supplies the expected exposure time ahead of the static table.
     */
    public LowLightExposureTableTracker mExposureTableTracker = new LowLightExposureTableTracker();

    /**
     * Locks on the class so that concurrent first calls still create a single instance.
     */
    public static IqConfigManager getInstance() {
        synchronized (IqConfigManager.class) {
            if (sInstance == null) {
                sInstance = new IqConfigManager();
            }
            return sInstance;
        }
    }

    // Records the latest lux, lux index and exposure time (converted from ns to ms).
    public final EnvInfoStateMachine.EnvInfoListener mEnvListener = b -> {
        synchronized (mEnvironmentInfoMutex) {
            // A key absent from a bundle leaves the earlier value in place, so a partial report
            // updates only the values it carries.
            if (b.containsKey(CustomKeyHelper.LUX_STANDARD_KEY.getName())) {
                mLastLux = b.getFloat(CustomKeyHelper.LUX_STANDARD_KEY.getName());
            }
            if (b.containsKey(CustomKeyHelper.LUX_IDX_KEY.getName())) {
                mLastLuxIdx = b.getFloat(CustomKeyHelper.LUX_IDX_KEY.getName());
            }
            if (b.containsKey(CaptureResult.SENSOR_EXPOSURE_TIME.getName())) {
                // Example: 33,000,000 ns divided by 1,000,000 gives 33.0; the division is done in
                // float, so sub-millisecond parts are kept.
                mLastExposureTime = b.getLong(CaptureResult.SENSOR_EXPOSURE_TIME.getName()) / (1000.0f * 1000.0f);
            }

            // The tracker is fed inside the same lock, so mfnrLowLightExposureHint sees the
            // tracker state and the three fields from a single update together.
            mExposureTableTracker.updateEnvironmentInfo(b);
        }
    };

    /**
     * Base for entries that apply over a zoom range and a lux range, each read from a two-element
     * array as [min, max].
     */
    public static abstract class ZoomLuxSetting {
        public float minZoom;
        public float maxZoom;
        public float minLux;
        public float maxLux;

        public ZoomLuxSetting(JSONObject jsonMfnrSetting) {
            // A missing or malformed range is only logged, and the object is still built with
            // unread fields left at 0. For example, a missing lux_range gives [0, 0], which
            // matches only a lux of exactly 0.
            try {
                JSONArray array = jsonMfnrSetting.getJSONArray("zoom_range");
                minZoom = (float) array.getDouble(0);
                maxZoom = (float) array.getDouble(1);
                array = jsonMfnrSetting.getJSONArray("lux_range");
                minLux = (float) array.getDouble(0);
                maxLux = (float) array.getDouble(1);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing Zoom/Lux Configuration: ", e);
            }
        }

        // returns true if both the zoom and lux values are within the range defined by minZoom, maxZoom, minLux, and maxLux
        public boolean fitsParameters(float zoom, float lux) {
            return isWithinThreshold(zoom, minZoom, maxZoom) && isWithinThreshold(lux, minLux, maxLux);
        }
        
        // returns true if *some-value* is within both the min value and the max value
        // Note: if max is -1, e.g an infinite/effectively-infinite scale, then
        //       it only needs to be more than min.
        public static boolean isWithinThreshold(float value, float min, float max) {
            // Example: min 10 with max -1 accepts 10 and 5000 but rejects 9.9; the minimum is
            // always inclusive here.
            return value >= min && (value <= max || max == -1);
        }
    }

    /**
     * Maps a zoom/lux window to the scene mode to force there, parsed from each list under
     * scene_selection_overrides.
     */
    public static class SceneOverrideSetting extends ZoomLuxSetting {
        public Mcf.SceneMode sceneMode;

        public SceneOverrideSetting(JSONObject jsonSceneOverride) {
            super(jsonSceneOverride);
            try {
                // valueOf needs the exact enum constant name. An unknown name throws
                // IllegalArgumentException, which neither this catch nor slurpJson's JSONException
                // catches handle.
                sceneMode = Mcf.SceneMode.valueOf(jsonSceneOverride.getString("override_scene"));
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing Scene Override Setting: ", e);
            }
        }
        
        @Override
        public String toString() {
            return "SceneOverrideSetting{" +
                "minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", minLux=" + minLux +
                ", maxLux=" + maxLux +
                ", sceneMode=" + sceneMode +
                '}';
        }
    }

    /**
     * A zoom/lux window with a flag saying whether ZSL is used in it.
     */
    public static class ZslSetting extends ZoomLuxSetting {
        public boolean useZsl;

        public ZslSetting(JSONObject jsonZslSetting) {
            super(jsonZslSetting);
            try {
                useZsl = jsonZslSetting.getBoolean("use_zsl");
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing ZSL Setting: ", e);
            }
        }

        @Override
        public String toString() {
            return "ZslSetting{" +
                "minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", minLux=" + minLux +
                ", maxLux=" + maxLux +
                ", useZsl=" + useZsl +
                '}';
        }
    }

    public static class MfnrSetting extends ZoomLuxSetting {
        public byte numberOfFrames;
        public MfnrAnchorSelectionModes anchorSelectionMode;
        public MfnrAnchorSelectionAlgos anchorSelectionAlgo;
        public int shuttleThrottleTime;
        public boolean mfnrBurstModeEnable;

        /**
         * Constant names must match the anchor_selection_mode strings exactly, since they are
         * parsed with valueOf.
         */
        public enum MfnrAnchorSelectionModes {
            TIMESTAMP,
            SHARPNESS,
            LIGHTING
        }

        public enum MfnrAnchorSelectionAlgos {
            NONE,
            FIXED,
            NON_FIXED
        }

        public MfnrSetting(JSONObject jsonMfnrSetting) {
            super(jsonMfnrSetting);
            // Keys are read in this order, so a failure at one key leaves the later fields at
            // their defaults: null enums and false.
            try {
                // Narrowing to byte keeps the low 8 bits: 8 stays 8, while 130 becomes -126.
                // mfnrShutterThrottle compares this value against the requested frame count.
                numberOfFrames = (byte) jsonMfnrSetting.getInt("number_of_frames");
                // The JSON key shutter_throttle_time lands in shuttleThrottleTime, the value
                // mfnrShutterThrottle returns.
                shuttleThrottleTime = jsonMfnrSetting.getInt("shutter_throttle_time");
                anchorSelectionMode = MfnrAnchorSelectionModes.valueOf
                        (jsonMfnrSetting.getString("anchor_selection_mode"));
                anchorSelectionAlgo = MfnrAnchorSelectionAlgos.valueOf
                        (jsonMfnrSetting.getString("anchor_selection_algo"));
                mfnrBurstModeEnable = jsonMfnrSetting.getBoolean("mfnr_burst_mode_enable");
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing Mfnr Setting: ", e);
            }
        }

        @Override
        public String toString() {
            return "MfnrSetting{" +
                "minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", minLux=" + minLux +
                ", maxLux=" + maxLux +
                ", numberOfFrames=" + numberOfFrames +
                ", anchorSelectionMode=" + anchorSelectionMode +
                ", anchorSelectionAlgo=" + anchorSelectionAlgo +
                ", shuttleThrottleTime=" + shuttleThrottleTime +
                ", mfnrBurstModeEnable=" + mfnrBurstModeEnable +
                '}';
        }
    }

    /**
     * Entries of exposure_schedule_lowlight; here minLux and maxLux hold lux index bounds, which
     * are matched against mLastLuxIdx.
     */
    public static class ExpScheduleHint extends ZoomLuxSetting {
        public float exposureTime;
        public boolean codeOverride;

        public ExpScheduleHint(JSONObject expScheduleHint) {
            super(expScheduleHint);
            try {
                exposureTime = (float) expScheduleHint.getDouble("exposure_time");
                // When codeOverride is true, mfnrLowLightExposureHint skips this entry's
                // exposureTime and uses the last reported exposure instead.
                codeOverride = expScheduleHint.getBoolean("code_override");
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing exposure schedule hints configuration: ", e);
            }
        }

        /**
         * Unlike the base check, the lower lux bound is exclusive, so adjacent ranges [100, 200]
         * and [200, 300] do not both claim 200: it falls only in the first. Zoom keeps the
         * inclusive check.
         */
        @Override
        public boolean fitsParameters(float zoom, float lux) {
            return lux > minLux && (lux <= maxLux || maxLux == -1) &&
                isWithinThreshold(zoom, minZoom, maxZoom);
        }

        @Override
        public String toString() {
            return "ExpScheduleHint{" +
                "minLuxIdx=" + minLux +
                ", maxLuxIdx=" + maxLux +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", exposureTime=" + exposureTime +
                ", codeOverride=" + codeOverride +
                '}';
        }
    }

    /**
     * Per zoom/lux window coefficients that mfnrProcessTimeEstimates uses in place of its built-in
     * defaults.
     */
    public static class TimeEstimates extends ZoomLuxSetting {
        public static class TimeEstimateCoeff {
            /**
             * Every coefficient is 0 until parsed. An entry whose array is missing or has the
             * wrong length keeps these zeros but still matches by zoom and lux.
             */
            public int maxPreviewExp = 0;
            public int defaultCRTime = 0;
            public float crSlope = 0.0f;
            public float crIntercept = 0.0f;
            public int mfnrProcessStaticTime = 0;
            public int mfnrProcessPerFrameTime = 0;

            @Override
            public String toString() {
                return "TimeEstimateCoeff{" +
                    " maxPreviewExp=" + maxPreviewExp +
                    ", defaultCRTime=" + defaultCRTime +
                    ", crSlope=" + crSlope +
                    ", crIntercept=" + crIntercept +
                    ", mfnrProcessStaticTime=" + mfnrProcessStaticTime +
                    ", mfnrProcessPerFrameTime=" + mfnrProcessPerFrameTime +
                    '}';
            }
        }

        public final TimeEstimateCoeff timeEstimateCoeff;

        public TimeEstimates(JSONObject timeEstimate) {
            super(timeEstimate);
            timeEstimateCoeff = new TimeEstimateCoeff();
            try {
                // A missing key throws here and lands in the outer catch, leaving every
                // coefficient at 0.
                JSONArray coefficients = timeEstimate.getJSONArray("time_estimate_coeff");
                try {
                    /*
                     * Expected coefficients, in order:
                     *    maxPreviewExp, defaultCRTime, crSlope, crIntercept,
                     *    mfnrProcessStaticTime, mfnrProcessPerFrameTime
                     */
                    if (coefficients != null && coefficients.length() == 6) {
                        // Each value is read as a double; the integer slots truncate toward zero,
                        // so 80.9 gives 80, while slope and intercept keep their fraction as
                        // float.
                        timeEstimateCoeff.maxPreviewExp = (int) coefficients.getDouble(0);
                        timeEstimateCoeff.defaultCRTime = (int) coefficients.getDouble(1);
                        timeEstimateCoeff.crSlope = (float) coefficients.getDouble(2);
                        timeEstimateCoeff.crIntercept = (float) coefficients.getDouble(3);
                        timeEstimateCoeff.mfnrProcessStaticTime = (int) coefficients.getDouble(4);
                        timeEstimateCoeff.mfnrProcessPerFrameTime = (int) coefficients.getDouble(5);
                    } else {
                        if (coefficients != null) {
                            Log.e(TAG, "Invalid number of coefficients: " + coefficients.length() + " requires: " + 6);
                        } else {
                            Log.e(TAG, "Invalid number of coefficients: " + 0 + " requires: " + 6);
                        }
                    }
                } catch (JSONException e) {
                    // A non-numeric element stops the sequence: coefficients assigned before it
                    // keep their values and later ones stay 0.
                    Log.e(TAG, "coefficients field has unknown value");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing Time Estimates Setting: ", e);
            }
        }

        @Override
        public String toString() {
            return "TimeEstimates{" +
                "timeEstimateCoeff=" + timeEstimateCoeff +
                '}';
        }
    }

    /**
     * Ties a lens facing, a zoom/lux window and a set of scene modes to a time-estimate threshold.
     */
    public static class AutoSlowCapture extends ZoomLuxSetting {
        public int facing;
        public List<Mcf.SceneMode> scenes;
        public int timeThreshold;

        public AutoSlowCapture(JSONObject autoSlowCapture) {
            super(autoSlowCapture);
            scenes = new ArrayList<>();

            try {
                // Only "back" and "front" are accepted. Any other value is turned into a
                // JSONException so it takes the same log-and-continue path, leaving scenes empty,
                // timeThreshold 0 and facing at its default 0, which equals
                // CameraCharacteristics.LENS_FACING_FRONT.
                String facingStr = autoSlowCapture.getString("facing");
                if ("back".equals(facingStr)) {
                    facing = CameraCharacteristics.LENS_FACING_BACK;
                } else if ("front".equals(facingStr)) {
                    facing = CameraCharacteristics.LENS_FACING_FRONT;
                } else {
                    throw new JSONException("facing field has unknown value: " + facingStr);
                }

                // Scenes are added as they parse, so an error partway through keeps the earlier
                // ones. An unknown scene name throws IllegalArgumentException from valueOf rather
                // than JSONException.
                JSONArray array = autoSlowCapture.getJSONArray("scenes");
                for (int i = 0; i < array.length(); i++) {
                    scenes.add(Mcf.SceneMode.valueOf(array.getString(i)));
                }

                // Read last, so any earlier failure leaves the threshold at 0.
                timeThreshold = autoSlowCapture.getInt("time_estimate_threshold");
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing auto slow capture configuration: ", e);
            }
        }

        @Override
        public String toString() {
            return "AutoSlowCapture{" +
                "scenes=" + scenes +
                '}';
        }
    }

    /**
     * Not tied to zoom or lux; holds a camera type and an offset, and keeps the expected data as
     * the raw JSONArray.
     */
    public static class CaliValidation {
        public SettingsManager.CameraType cameraType;
        public int offset;
        public JSONArray expectedData;

        public CaliValidation(JSONObject caliValidation) {
            try {
                // The camera-config string is converted by JsonConfig.mapCameraType before the
                // remaining keys are read.
                cameraType = JsonConfig.mapCameraType(caliValidation.getString("camera-config"));

                offset = caliValidation.getInt("offset");
                expectedData = caliValidation.getJSONArray("expected_data");
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing cali_validation Setting: ", e);
            }
        }

        @Override
        public String toString() {
            return "CaliValidation{" +
                "CameraType=" + cameraType +
                " offset=" + offset +
                " expectedData=" + expectedData +
                '}';
        }
    }

    /**
     * Set only when every scene_selection_overrides key parses. On a call where one key fails,
     * keys parsed before it stay in mSceneOverrides but this flag is not set.
     */
    public boolean mHasSceneOverrides = false;

    /**
     * Reads the byte for the given key from a request builder; null or any value of 0 or below
     * counts as disabled, so 1 enables while 0 and -1 do not.
     */
    public static boolean isQcMfnrEnabled(String key, CaptureRequest.Builder request) {
        Byte value = CustomKeyHelper.QC_MFNR_CAPTURE_REQUEST_KEY.getValue(key, request);
        return value != null && value > 0;
    }

    /**
     * Merges one JSON config into the singleton. Each section has its own try, so a malformed
     * section is logged and skipped while the others still load. Map sections use put, so a
     * repeated key replaces the earlier list. Array sections use addAll, so repeated calls append,
     * and the first copy of each entry keeps matching first.
     */
    public static void slurpJson(JSONObject json) {
        if (json.has("scene_selection_overrides")) {
            try {
                IqConfigManager instance = getInstance();
                JSONObject sceneOverrides = json.getJSONObject("scene_selection_overrides");
                Iterator<String> overrideIterator = sceneOverrides.keys();
                while (overrideIterator.hasNext()) {
                    String key = overrideIterator.next();
                    instance.mSceneOverrides.put
                            (key, parseJsonHashEntry(sceneOverrides, key, SceneOverrideSetting::new));

                }
                instance.mHasSceneOverrides = true;
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing array of scene overrides: ", e);
            }
        }

        if (json.has("qc_mfnr_settings")) {
            try {
                IqConfigManager instance = getInstance();
                JSONObject mfnrSettings = json.getJSONObject("qc_mfnr_settings");
                Iterator<String> mfnrIterator = mfnrSettings.keys();
                while (mfnrIterator.hasNext()) {
                    String key = mfnrIterator.next();
                    // This key is routed to the flat exposure hint list instead of the MFNR map,
                    // so it never appears as an mMfnrSettings key.
                    if (key.equals("exposure_schedule_lowlight")) {
                        instance.mStaticExpScheduleHints
                                .addAll(parseJsonHashEntry(mfnrSettings, key, ExpScheduleHint::new));
                    } else {
                        instance.mMfnrSettings
                                .put(key, parseJsonHashEntry(mfnrSettings, key, MfnrSetting::new));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing MFNR Setting array: ", e);
            }
        }

        if (json.has("zsl_settings")) {
            try {
                IqConfigManager instance = getInstance();
                JSONObject zslSettings = json.getJSONObject("zsl_settings");
                Iterator<String> zslIterator = zslSettings.keys();
                while (zslIterator.hasNext()) {
                    String key = zslIterator.next();
                    instance.mZslSettings.put(key, parseJsonHashEntry(zslSettings, key, ZslSetting::new));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing ZSL Setting array: ", e);
            }
        }
        if (json.has("auto_slow_capture")) {
            try {
                IqConfigManager instance = getInstance();
                // Unlike the keyed sections, these are plain top-level arrays, parsed straight
                // into the lists.
                JSONArray autoSlowArray = json.getJSONArray("auto_slow_capture");
                instance.mAutoSlowCapture.addAll(parseJsonArrayEntry(autoSlowArray, AutoSlowCapture::new));
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing auto slow capture array: ", e);
            }
        }
        if (json.has("time_estimates")) {
            try {
                IqConfigManager instance = getInstance();
                JSONArray timeEstimatesArray = json.getJSONArray("time_estimates");
                instance.mTimeEstimates.addAll(parseJsonArrayEntry(timeEstimatesArray, TimeEstimates::new));
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing Time Estimates Setting array: ", e);
            }
        }

        if (json.has("cali_validation")) {
            try {
                IqConfigManager instance = getInstance();
                JSONArray caliValidationArray = json.getJSONArray("cali_validation");
                instance.mCaliValidations.addAll
                        (parseJsonArrayEntry(caliValidationArray, CaliValidation::new));
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing Time Estimates Setting array: ", e);
            }
        }
    }

    /**
     * Lets the parse helpers build any setting type from a constructor reference such as
     * MfnrSetting::new.
     */
    private interface JsonWrapper<T> {
        T wrap(JSONObject object);
    }

    /**
     * Reads object[key] as an array; a missing key or a non-array value throws JSONException,
     * which ends the caller's whole section.
     */
    private static <T> ArrayList<T> parseJsonHashEntry(JSONObject object, String key, JsonWrapper<T> method) throws JSONException {
        JSONArray array = object.getJSONArray(key);
        return parseJsonArrayEntry(array, method);
    }

    /**
     * Builds one element per array entry, in order. An entry that is not a JSON object throws and
     * discards the list built so far, while a malformed field inside an object is only logged by
     * its constructor.
     */
    private static <T> ArrayList<T> parseJsonArrayEntry(JSONArray array, JsonWrapper<T> method) throws JSONException {
        ArrayList<T> a = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject mfnrSetting = array.getJSONObject(i);
            a.add(method.wrap(mfnrSetting));
        }
        return a;
    }

    /**
     * Returns the first entry, in list order, whose fitsParameters accepts the current zoom and
     * the given lux; returns null for a null list, an empty list or no match.
     */
    public static <T extends ZoomLuxSetting> T getSettingFromList(List<T> settingsList, float lux) {
        if (settingsList == null) {
            return null;
        }
        float z = SettingsManager.get(SettingsManager.ZOOM).mValue;
        // The ZOOM setting value is inverted before matching, and a value of 0 or below falls back
        // to 1.0. Example: a stored 0.5 is matched as 2.0, and 0.25 as 4.0.
        float zoom = z > 0 ? 1.0f / z : 1.0f;
        
        // returns the first setting (if any) that matches zoom and lux
        for (T setting : settingsList) {
            if (setting.fitsParameters(zoom, lux)) {
                return setting;
            }
        }
        return null;
    }

    public static <T extends ZoomLuxSetting> T getSettingFromListForLux(List<T> settingsList) {
        // Matches against the last reported lux, which is 0 before any environment report arrives.
        return getSettingFromList(settingsList, getInstance().mLastLux);
    }

    /**
     * Picks the "flash" or "default" list; a missing key gives a null list, which
     * getSettingFromList turns into null.
     */
    public static MfnrSetting getQcMfnrSettings(boolean isFlashEnabled) {
        if (isFlashEnabled) {
            return getSettingFromListForLux(getInstance().mMfnrSettings.get("flash"));
        } else {
            return getSettingFromListForLux(getInstance().mMfnrSettings.get("default"));
        }
    }

    /**
     * Looks up the throttle by frame count alone, ignoring zoom and lux: the first "default" entry
     * whose numberOfFrames equals the request's count wins. A request without a frame count is
     * treated as 0 frames. Returns 0 when there is no "default" list or nothing matches. Example:
     * 8 requested frames with default entries for 4 and 8 frames returns the second entry's
     * throttle.
     */
    public static long mfnrShutterThrottle(String cameraId, CaptureRequest request) {
        int requestedNumFrames = getQcMfnrNumFrames(cameraId, request);
        int shutterThrottle = 0;
        List<MfnrSetting> mfnrSettings = getInstance().mMfnrSettings.get("default");
        MfnrSetting setting = null;
        if (mfnrSettings != null) {
            // first default setting with the requested number of frames
            for (MfnrSetting tempSetting : mfnrSettings) {
                if (requestedNumFrames == tempSetting.numberOfFrames) {
                    setting = tempSetting;
                    break;
                }
            }
        }
        if (setting != null) {
            shutterThrottle = setting.shuttleThrottleTime;
        }
        return shutterThrottle;
    }

    public static float mfnrLowLightExposureHint() {
        // Expected exposure time: from the exposure table tracker if supported, otherwise from the
        // exposure_schedule_lowlight table for the current lux index, otherwise the last reported exposure.
        
        float expScheduleHint;
        IqConfigManager instance = getInstance();
        // The whole choice runs under the lock, so the tracker state and the lux index come from
        // the same environment update.
        synchronized (instance.mEnvironmentInfoMutex) {
            expScheduleHint = 0.0f;
            ExpScheduleHint expScheduleHintSetting;
            if (instance.mExposureTableTracker.supportsCharacteristicsExposureHints()) {
                expScheduleHint = instance.mExposureTableTracker.getExpectedExposureTime();
            } else if ((expScheduleHintSetting = getSettingFromList(instance.mStaticExpScheduleHints, getInstance().mLastLuxIdx)) != null && !expScheduleHintSetting.codeOverride) {
                // Reached only when the tracker lacks hints and a lux-index entry matched without
                // codeOverride; a match with codeOverride set, or no match at all, falls to the
                // else. The lookup uses ExpScheduleHint's exclusive lower bound.
                expScheduleHint = expScheduleHintSetting.exposureTime;
            } else {
                expScheduleHint = instance.mLastExposureTime;
            }
        }
        return expScheduleHint;
    }

    /**
     * When tempTime is true, only the capture portion is returned: capture time plus the exposures
     * of the extra frames. When false, the static and per-frame processing terms are added on top.
     */
    public static int mfnrProcessTimeEstimates(int numFrames, boolean tempTime) {
        float expectedExposureTime = mfnrLowLightExposureHint();

        // default values, overridden by the time estimates table if present
        int maxPreviewExp = 80;
        double crSlope = 1.22;
        double crIntercept = 141;
        int defaultCRTime = 300;
        int mfnrProcessStaticTime = 250;
        int mfnrProcessPerFrameTime = 110;

        // A matching table entry replaces all four capture defaults; an entry whose coefficients
        // failed to parse carries zeros, and those zeros replace the defaults too.
        TimeEstimates settingFromList = getSettingFromListForLux(getInstance().mTimeEstimates);
        if (settingFromList != null) {
            maxPreviewExp = (int)settingFromList.timeEstimateCoeff.maxPreviewExp;
            crSlope = settingFromList.timeEstimateCoeff.crSlope;
            crIntercept = settingFromList.timeEstimateCoeff.crIntercept;
            defaultCRTime = (int)settingFromList.timeEstimateCoeff.defaultCRTime;
        }
        
        // capture time: crSlope * Exp + crIntercept when Exp <= maxPreviewExp, else defaultCRTime
        int mfnrTimeEstimate;
        // Example with the defaults, a hint of 50 and 4 frames: 50 <= 80, so capture is (int)(1.22
        // * 50 + 141) = 202, and then 50 * 3 = 150 is added, giving 352. A hint of 100 exceeds 80
        // and gives 300 + 300 = 600.
        if (expectedExposureTime <= maxPreviewExp) {
            mfnrTimeEstimate = (int)(crSlope * expectedExposureTime + crIntercept);
        } else {
            mfnrTimeEstimate = defaultCRTime;
        }
        // The exposure is truncated before multiplying, so a 33.7 hint adds 33 per extra frame.
        // One frame adds nothing, and 0 frames subtracts one exposure.
        mfnrTimeEstimate += (int)(expectedExposureTime) * (numFrames - 1);

        // MFNR time estimation:
        //  MfnrTime = captureTime + Exp * (quantity - 1) + mfnr_static_time + quantity * mfnr_perframe_time
        settingFromList = getSettingFromListForLux(getInstance().mTimeEstimates);
        // The second lookup uses the same lux, so it finds the same entry unless mLastLux changes
        // between the two calls.
        if (settingFromList != null) {
            mfnrProcessStaticTime = settingFromList.timeEstimateCoeff.mfnrProcessStaticTime;
            mfnrProcessPerFrameTime = settingFromList.timeEstimateCoeff.mfnrProcessPerFrameTime;
        }

        if (!tempTime) {
            // estimated time  for the whole process
            mfnrProcessStaticTime = mfnrProcessStaticTime + numFrames * mfnrProcessPerFrameTime;
            mfnrTimeEstimate += mfnrProcessStaticTime;
        }
        return mfnrTimeEstimate;
    }

    /**
     * An absent frame count reads as 0, which mfnrShutterThrottle then compares like any other
     * count.
     */
    public static int getQcMfnrNumFrames(String cameraId, CaptureRequest request) {
        Byte num = CustomKeyHelper.QC_MFNR_NUMBER_OF_FRAMES_KEY.getValue(cameraId, request);
        if (num == null) {
            return 0;
        } else {
            return (int) num;
        }
    }

    /**
     * A null byte, or any value of 0 or below, means disabled.
     */
    public static boolean isQcMfnrBurstEnabled(String cameraId, CaptureRequest request) {
        Byte enable = CustomKeyHelper.QC_MFNR_BURST_FPS_KEY.getValue(cameraId, request);
        return enable != null && enable > 0;
    }

    /**
     * Subscribes to the app-closing and idle state keys; callers get an unmodifiable view of the
     * set.
     */
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        Set<StateKey> states = new ArraySet<>();
        states.addAll(StateHelper.STATE_KEYS_APP_CLOSING);
        states.addAll(StateHelper.STATE_KEYS_IDLE);
        return Collections.unmodifiableCollection(states);
    }

    /**
     * Ties the env listener's lifetime to the camera state: it is attached each time an idle state
     * is entered and removed on entering app closing. While it is detached, the lux and exposure
     * fields keep their last values.
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {
        final FsmContext.SubStateMachineType envInfo = FsmContext.SubStateMachineType.ENV_INFO;
        if (changeEvent.isEntering(StateHelper.STATE_KEYS_APP_CLOSING)) {
            changeEvent.mFsmContext.mSubStateMachineMap
                .get(envInfo).removeStateListener(mEnvListener);
            
        } else if (changeEvent.isEntering(StateHelper.STATE_KEYS_IDLE)) {
            changeEvent.mFsmContext.mSubStateMachineMap.get(envInfo).addStateListener(mEnvListener);
        }
    }

    // Same as the CaptureRequest version, for a CaptureRequest.Builder.
    public static int getQcMfnrNumFrames(String cameraId, CaptureRequest.Builder request){
        Byte num = CustomKeyHelper.QC_MFNR_NUMBER_OF_FRAMES_KEY.getValue(cameraId, request);
        if (num == null) {
            return 0;
        } else {
            return (int) num;
        }
    }
}
