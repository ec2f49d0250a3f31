package com.motorola.camera.mcf;

import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Collects MCF commands into one JSON document of the form {"params":[{...},{...}]}. Each command
 * method appends exactly one single-key object, in call order. consumeJson() closes the document,
 * returns it and starts a fresh empty list. The buffer is a plain StringBuilder with no locking,
 * so an instance must be used from one thread at a time or guarded by the caller.
 */
public class McfParameters {
    private static final String TAG = McfParameters.class.getSimpleName();
    public static final int MCF_AUTO_CAPTURE_TYPE_NONE = 0;
    public static final int MCF_AUTO_CAPTURE_TYPE_SMILE = 1;
    public static final int MCF_AUTO_CAPTURE_TYPE_GESTURE = 2;

    public static final int MCF_AUTO_CAPTURE_ACTION_NONE = 0;
    public static final int MCF_AUTO_CAPTURE_ACTION_SNAPSHOT = 1;
    public static final int MCF_AUTO_CAPTURE_ACTION_TIMER_SNAPSHOT = 2;

    /**
     * Negative sentinels, so they cannot be confused with a real period in ModelConfig.periodMs.
     */
    public static final int MODEL_PERIOD_DEFAULT = -1;
    public static final int MODEL_PERIOD_SINGLE_SHOT = -2;

    public static final int MODEL_PRIORITY_DEFAULT = -1;
    public static final int MODEL_PRIORITY_LOW = 1;
    public static final int MODEL_PRIORITY_NORMAL = 2;
    public static final int MODEL_PRIORITY_HIGH = 3;

    public static final int MODEL_PERFORMANCE_DEFAULT = -1;
    public static final int MODEL_PERFORMANCE_BALANCED = 1;
    public static final int MODEL_PERFORMANCE_HIGH_PERFORMANCE = 2;
    public static final int MODEL_PERFORMANCE_POWER_SAVER = 3;
    public static final int MODEL_PERFORMANCE_SYSTEM = 4;


    /**
     * Scene type bits.
     */
    public static final int SCENE_DEFAULT = 0x0;
    /**
     * SCENE_AUTO and SCENE_DEFAULT are both zero, so they carry no bit and cannot be detected with
     * a bitwise AND. Compare the whole value against zero instead.
     */
    public static final int SCENE_AUTO =  0x0;
    public static final int SCENE_NORMAL = 0x1;
    public static final int SCENE_HDR = 0x2;
    public static final int SCENE_FLASH = 0x4;
    public static final int SCENE_LOW_LIGHT = 0x8;
    public static final int SCENE_FUSION = 0x10;
    public static final int SCENE_FUSION_LOW_LIGHT = 0x20;
    public static final int SCENE_DEPTH_RENDER = 0x40;
    public static final int SCENE_FAST_NORMAL_SCENE = 0x80;
    public static final int SCENE_UBIFOCUS_SCENE = 0x100;
    public static final int SCENE_SUPER_RESOLUTION_SCENE = 0x200;
    public static final int SCENE_SF_BOKEH_SCENE = 0x400;
    /**
     * Bits are not contiguous: 0x800 to 0x4000 are unassigned, and SCENE_RELIGHTING (0x8000) sits
     * below this bit (0x10000).
     */
    public static final int SCENE_SUPER_LOW_LIGHT_SCENE = 0x10000;
    public static final int SCENE_RELIGHTING = 0x8000;
    /**
     * One bit above the highest scene bit, so it lies outside SCENE_TYPE_ALL_MASK (0x1FFFF).
     */
    public static final int SCENE_MAX_TYPES = 0x20000;

    /* SCENE TYPE ALL MASK:
     * - mask for all scene type bits
     */
    public static final int SCENE_TYPE_ALL_MASK = 0x1FFFF;


    /** Modes used in Json string. */
    public enum Modes {
        AUTO, OFF, ON;

        public String getJsonValue() {
            // Capitalises only the first letter: AUTO becomes "Auto" and OFF becomes "Off". The
            // fixed English locale keeps the result independent of the device language.
            return name().charAt(0)
                    + name().substring(1, name().length()).toLowerCase(Locale.ENGLISH);
        }
    }

    /** Models used in Json string */
    public enum Model {
        UNDEFINED(0), INCEPTION(1), SSDMOBILENET(2), HANDSSSD(3), GESTURE_MV1(4),
        SCENE_DETECTION(5), SMILE_DETECTION(6);

        private int value;

        Model(int value) {
            this.value = value;
        }

        public String getJsonValue() {
            // Same casing rule as Modes, applied to the whole name including underscores:
            // SSDMOBILENET becomes "Ssdmobilenet" and GESTURE_MV1 becomes "Gesture_mv1".
            return name().charAt(0)
                    + name().substring(1, name().length()).toLowerCase(Locale.ENGLISH);
        }

        /** Returns Model Enum from Json */
        public static Model toEnum(String model) {
            // Matches the upper-case constant names, not the mixed-case strings getJsonValue()
            // produces. "Inception" or any unknown string falls through to UNDEFINED, and a null
            // argument throws NullPointerException from the string switch.
            switch (model) {
                case "UNDEFINED":
                    return UNDEFINED;
                case "INCEPTION":
                    return INCEPTION;
                case "SSDMOBILENET":
                    return SSDMOBILENET;
                case "HANDSSSD":
                    return HANDSSSD;
                case "GESTURE_MV1":
                    return GESTURE_MV1;
                case "SCENE_DETECTION":
                    return SCENE_DETECTION;
                case "SMILE_DETECTION":
                    return SMILE_DETECTION;
            }

            return UNDEFINED;
        }
    }

    /**
     * Descriptor, offset and size of a model resource, serialised as plain integers. The fields
     * are package-private, so only code in this package reads them.
     */
    public static class ModelResourceFile {
        int modelFd;
        int modelOffset;
        int modelSize;

        public ModelResourceFile(int modelFd, int modelOffset, int modelSize) {
            this.modelFd = modelFd;
            this.modelOffset = modelOffset;
            this.modelSize = modelSize;
        }
    }

    /**
     * Information about models to be trained.
     */
    public static class ModelTraining {
        public Model model;
        public String parameters;

        public ModelTraining(Model model, String parameters) {
            this.model = model;
            this.parameters = parameters;
        }
    }

    /**
     * Configuration used to load model.
     */
    public static class ModelConfig {
        public Model model;
        public Modes mode;
        public int periodMs;
        public int priority;
        public int performance;

        public ModelConfig(Model model, Modes mode, int periodMs, int priority, int performance) {
            this.model = model;
            this.mode = mode;
            this.periodMs = periodMs;
            this.priority = priority;
            this.performance = performance;
        }
    }

    /** Wrapper for 3A Params expected by MCF.
       Intended to be used in doSnapshot().  */
    public static final class Mcf3aParams{

          /**
           * Boxed types keep "absent" distinct from zero. CaptureResult.get() returns null when
           * the result does not carry the key, and doSnapshot() writes only the non-null values.
           */
          public final Long mExposureTime;
          public final Integer mSensitivity;
          public final Integer mBoost;
          public final Integer mAeState;
          public final Float mLensFocusDistance;
          public final Integer mFocusState;;

          /**
           * result must be non-null.
           */
          public Mcf3aParams(CaptureResult result) {
            mExposureTime =  result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            mSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            mBoost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
            mAeState = result.get(CaptureResult.CONTROL_AE_STATE);
            mLensFocusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            mFocusState = result.get(CaptureResult.CONTROL_AF_STATE);
         }
    }

    /**
     * String containing JSON objects. New JSON objects are added as new parameters are set.
     */
    private StringBuilder mJsonString;

    /**
     * Check whether the set of structures currently represented by this object is empty.
     */
    private boolean mIsEmpty = true;

    public McfParameters() {
        initJsonString();
    }

    /**
     * Initialize the Json string array.
     */
    private void initJsonString() {
        // Discards whatever was collected, and the new document always starts with the opening of
        // the params array.
        mJsonString = new StringBuilder();
        mJsonString.append("{\"params\":[");
        mIsEmpty = true;
    }

    /**
     * Termination string to the list of params. This should be called just before getting the
     * current JSON string (i.e. at consumeJson() time).
     */
    private void terminateJsonString() {
        // Only consumeJson() calls this, and it re-initialises right after, so the closing is
        // never written twice into one buffer.
        mJsonString.append("]}");
    }

    /**
     * Add new key-string pair object to JSON string.
     */
    private void addJsonObject(String key, String value) {
        // Every append in this class uses the same pattern: write a comma only when an object is
        // already in the list, then mark the list non-empty. A new command method must do the
        // same, or the list gets a leading comma or two objects with no separator.
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Key and value are inserted verbatim with no escaping, so neither may contain a double
        // quote or backslash, or the document stops being valid JSON. Example: ("FlashMode", "On")
        // gives {"FlashMode":"On"}.
        mJsonString.append("{\"").append(key).append("\":\"").append(value).append("\"}");
    }

    /**
     * Add new key-integer pair object to JSON string.
     */
    private void addJsonObject(String key, int value) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Numbers are written bare, e.g. ("CancelSnapshot", 7) gives {"CancelSnapshot":7}.
        mJsonString.append("{\"").append(key).append("\":").append(value).append("}");
    }

    /**
     * Add new key-long pair object to JSON string.
     */
    private void addJsonObject(String key, long value) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append(key).append("\":").append(value).append("}");
    }

    /**
     * Add new key-double pair object to JSON string.
     */
    private void addJsonObject(String key, double value) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append(key).append("\":").append(value).append("}");
    }

    /**
     * Event triggered by the user having pressed the screen.
     */
    public void touchDown(long timeStamp, int x, int y, int xSize, int ySize) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // touchDown, touchUp and touchRoi share this five-field layout and differ only in the key.
        mJsonString.append("{\"").append("TouchDown").append("\":{")
                .append("\"timeStamp\":").append(timeStamp)
                .append(",\"x\":").append(x)
                .append(",\"y\":").append(y)
                .append(",\"xSize\":").append(xSize)
                .append(",\"ySize\":").append(ySize)
                .append("}}");
    }

    /**
     * Touch up event triggered by the user having released their finger from the screen.
     */
    public void touchUp(long timeStamp, int x, int y, int xSize, int ySize) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("TouchUp").append("\":{")
                .append("\"timeStamp\":").append(timeStamp)
                .append(",\"x\":").append(x)
                .append(",\"y\":").append(y)
                .append(",\"xSize\":").append(xSize)
                .append(",\"ySize\":").append(ySize)
                .append("}}");
    }

    /**
     * Touch cancel event.
     */
    public void touchCancel(long timeStamp) {
        // Sent as a single number: {"TouchCancel":<timeStamp>}.
        addJsonObject("TouchCancel", timeStamp);
    }

    /** Requests a still capture.
     *
     * @param jobId Capture tracking id
     * @param touchUpTime Android uptime of touch up event
     * @param sceneMode Sent to MCF to determine which pipe to use as input.
     * @param origSceneMode Sent to MCF to determine how zoom ratio
     *                                 should be applied if any
     * @param zoomRatio The zoom being used while user is taking a picture
     * @param nativeOrientation orientation of the capture
     */
    public void doSnapshot(int jobId, long touchUpTime,
                           Mcf.SceneMode sceneMode,
                           Mcf.SceneMode origSceneMode,
                           float zoomRatio,
                           int nativeOrientation,
                           int autoCaptureType,
                           long autoCaptureRefTimestampNs,
                           int snapshotInterval, String logicalCameraId,
                           boolean bgServiceEnabled) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // sceneMode and origSceneMode are written in quotes via their toString(). A null one
        // produces the string "null", not a JSON null. zoomRatio is appended as a float, e.g. 2.0f
        // gives 2.0.
        mJsonString.append("{\"").append("DoSnapshot").append("\":{")
                .append("\"jobId\":").append(jobId)
                .append(",\"touchUpTime\":").append(touchUpTime)
                .append(",\"sceneMode\":").append("\""+sceneMode+"\"")
                .append(",\"origSceneMode\":").append("\""+origSceneMode+"\"")
                .append(",\"zoomRatio\":").append(zoomRatio)
                .append(",\"orientation\":").append(nativeOrientation)
                .append(",\"bgServiceEnabled\":").append(bgServiceEnabled);
        // Both auto-capture keys are omitted when the type is NONE. The reference timestamp is
        // also left out when it is 0 or -1, which are treated as unset. Example: type SMILE with
        // timestamp -1 writes only "autoCaptureType":1.
        if (autoCaptureType != MCF_AUTO_CAPTURE_TYPE_NONE) {
            mJsonString.append(",\"autoCaptureType\":").append(autoCaptureType);
            if (autoCaptureRefTimestampNs != 0 && autoCaptureRefTimestampNs != -1) {
                mJsonString.append(",\"autoCaptureRefTimestampNs\":")
                        .append(autoCaptureRefTimestampNs);
            }
        }
        // Always written. logicalCameraId below is the only optional string field and is omitted
        // when null.
        mJsonString.append(",\"snapshotInterval\":").append(snapshotInterval);
        if (logicalCameraId != null) {
            mJsonString.append(",\"logicalCameraId\":\"").append(
                    logicalCameraId).append("\"");
        }
        mJsonString.append("}}");
    }

     /** Requests a still capture with the given 3A params.
     *
     * @param jobId Capture tracking id
     * @param touchUpTime Android uptime of touch up event
     * @param sceneMode Sent to MCF to determine which pipe to use as input.
     * @param origSceneMode Sent to MCF to determine how zoom ratio
     *                                 should be applied if any
     * @param zoomRatio The zoom being used while user is taking a picture
     * @param params expected by MCF
     * @param useManualFocus if true mcf will not change focus
     * @param nativeOrientation orientation of the capture
     * @param snapshotInterval The interval between snapshot in ms
     */
    public void doSnapshot(int jobId, long touchUpTime,
                           Mcf.SceneMode sceneMode,
                           Mcf.SceneMode origSceneMode,
                           float zoomRatio,
                           Mcf3aParams params,
                           boolean useManualFocus,
                           int nativeOrientation,
                           int autoCaptureType,
                           long autoCaptureRefTimestampNs,
                           int snapshotInterval, String logicalCameraId,
                           boolean bgServiceEnabled) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Same layout as the other overload, except that the 3A fields and useManualFocus are
        // inserted and orientation is written after them. params must be non-null.
        mJsonString.append("{\"").append("DoSnapshot").append("\":{")
                .append("\"jobId\":").append(jobId)
                .append(",\"touchUpTime\":").append(touchUpTime)
                .append(",\"sceneMode\":").append("\""+sceneMode+"\"")
                .append(",\"origSceneMode\":").append("\""+origSceneMode+"\"")
                .append(",\"zoomRatio\":").append(zoomRatio)
                .append(",\"bgServiceEnabled\":").append(bgServiceEnabled);

        // params
        if (params.mExposureTime != null) {
            // Each 3A field is added only when the capture result carried it, so the receiver must
            // handle any subset being absent.
            mJsonString.append(",\"expTime\":").append(params.mExposureTime);
        }
        if (params.mSensitivity != null) {
            mJsonString.append(",\"sensitivity\":").append(params.mSensitivity);
        }
        if (params.mBoost != null) {
            mJsonString.append(",\"boost\":").append(params.mBoost);
        }
        if (params.mLensFocusDistance != null) {
            mJsonString.append(",\"focusDistance\":").append(params.mLensFocusDistance);
        }

        mJsonString.append(",\"useManualFocus\":").append(useManualFocus);
        mJsonString.append(",\"orientation\":").append(nativeOrientation);

        if (autoCaptureType != MCF_AUTO_CAPTURE_TYPE_NONE) {
            mJsonString.append(",\"autoCaptureType\":").append(autoCaptureType);
            if (autoCaptureRefTimestampNs != 0 && autoCaptureRefTimestampNs != -1) {
                mJsonString.append(",\"autoCaptureRefTimestampNs\":")
                        .append(autoCaptureRefTimestampNs);
            }
        }
        mJsonString.append(",\"snapshotInterval\":").append(snapshotInterval);
        if (logicalCameraId != null) {
            mJsonString.append(",\"logicalCameraId\":\"").append(
                    logicalCameraId).append("\"");
        }
        mJsonString.append("}}");
    }

    /**
     * Cancel capturing a particular still.
     * @param jobId Capture tracking id
     */
    public void cancelSnapshot(int jobId) {
        addJsonObject("CancelSnapshot", jobId);
    }

    /**
     * Location to be used for filling out GPS meta data
     */
    public void setLocation(Location location) {
        // location must be non-null. A location set here is always sent with "valid":true, and a
        // null provider is written as the string "null".
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("Location")
                .append("\":{")
                .append("\"valid\":").append(true).append(",")
                .append("\"provider\":\"").append(location.getProvider()).append("\",")
                .append("\"latitude\":").append(location.getLatitude()).append(",")
                .append("\"longitude\":").append(location.getLongitude()).append(",")
                .append("\"accuracy\":").append(location.getAccuracy()).append(",")
                .append("\"altitude\":").append(location.getAltitude()).append(",")
                .append("\"speed\":").append(location.getSpeed()).append(",")
                .append("\"altitudeAccuracy\":").append(location.getVerticalAccuracyMeters()).append(",")
                .append("\"speedAccuracy\":").append(location.getSpeedAccuracyMetersPerSecond()).append(",")
                .append("\"bearingAccuracy\":").append(location.getBearingAccuracyDegrees()).append(",")
                .append("\"bearing\":").append(location.getBearing())
                .append("}}");
    }

    /**
     * Location data cleared
     */
    public void resetLocation(){
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Uses the same "Location" key as setLocation() but carries only "valid": false, so the
        // receiver tells a set location from a cleared one by that flag.
        mJsonString.append("{\"").append("Location")
                .append("\":{")
                .append("\"valid\": false")
                .append("}}");
    }

    /**
     * Writes {"LoadModel":{"model-list" : [{"model":"Inception","parameters":"..."}]}}. parameters
     * is inserted verbatim inside quotes, so it must not contain a double quote.
     */
    public void loadModel(ModelTraining[] models) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("LoadModel").append("\":{")
                .append("\"model-list\" : [");
        int i;
        for (i = 0; i < models.length; i ++) {
            mJsonString.append("{");
            mJsonString.append("\"model\":\"" + models[i].model.getJsonValue() + "\",");
            mJsonString.append("\"parameters\":\"" + models[i].parameters + "\"");
            mJsonString.append("}");
            // Writes a comma after every entry but the last, and an empty array gives "model-list"
            // : []. An entry with a null model throws NullPointerException partway through,
            // leaving the buffer with an unclosed object.
            if (i != models.length - 1) {
                mJsonString.append(",");
            }
        }
        mJsonString.append("]}}");
    }

    /**
     * Each config needs a non-null model and mode. An empty array sends an empty "model-list".
     */
    public void configureModel(ModelConfig[] configs) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("ConfigureModel").append("\":{")
                .append("\"model-list\" : [");
        int i;
        for (i = 0; i < configs.length; i ++) {
            mJsonString.append("{");
            mJsonString.append("\"model\":\"" + configs[i].model.getJsonValue() + "\",");
            mJsonString.append("\"mode\":\"" + configs[i].mode.getJsonValue() + "\",");
            // Unlike the numeric fields elsewhere, periodMs, priority and performance are sent as
            // JSON strings, e.g. MODEL_PERIOD_DEFAULT gives "periodMs":"-1". Switching them to
            // bare numbers changes the type the receiver sees.
            mJsonString.append("\"periodMs\":\"" + Integer.toString(configs[i].periodMs)
                    + "\",");
            mJsonString.append("\"priority\":\"" + Integer.toString(configs[i].priority)
                    + "\",");
            mJsonString.append("\"performance\":\""
                    + Integer.toString(configs[i].performance) + "\"");
            mJsonString.append("}");
            if (i != configs.length - 1) {
                mJsonString.append(",");
            }
        }
        mJsonString.append("]}}");
    }

    /**
     * Same list layout as loadModel(), with only the model name in each entry.
     */
    public void unloadModel(Model[] models) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("UnloadModel").append("\":{")
                .append("\"model-list\" : [");
        int i;
        for (i = 0; i < models.length; i ++) {
            mJsonString.append("{");
            mJsonString.append("\"model\":\"" + models[i].getJsonValue() + "\"");
            mJsonString.append("}");
            if (i != models.length - 1) {
                mJsonString.append(",");
            }
        }
        mJsonString.append("]}}");
    }

    /**
     * Add new Beautification params object to JSON string.
     */
    public void setBeautificationParams(Modes beautyMode, int beautyLevel) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("BeautificationParams").append("\":{")
                .append("\"beauty-mode\":")
                    .append("\"").append(beautyMode.getJsonValue()).append("\"")
                .append(",\"beauty-level\":").append(beautyLevel)
                .append("}}");
    }

    /**
     * Add new Bokeh mode params to JSON string.
     */
    public void setSFBokehParams(Modes sfBokehMode, int bokehLevel){
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("SFBokehParams").append("\":{")
                .append("\"mode\":")
                    .append("\"").append(sfBokehMode.getJsonValue()).append("\"")
                .append(",\"level\":").append(bokehLevel)
                .append("}}");
    }

    /**
     * Add bestShotVideoParams
     */
    public void setBestShotVideoParams(Modes bestShotVideoMode) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("BestShotVideoParams").append("\":{")
                .append("\"bestshotvideo-mode\":")
                    .append("\"").append(bestShotVideoMode.getJsonValue()).append("\"")
                .append("}}");
    }

    /**
     * Add Selective color mode
     */
    public void setSelectiveColorParams(Modes selectiveColorMode) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("SelectiveColorParams").append("\":{")
                .append("\"selective-color-mode\":")
                .append("\"").append(selectiveColorMode.getJsonValue()).append("\"")
                .append("}}");
    }

    /**
     * Add Selective color threshold
     */
    public void setSelectiveColorThreshold(int threshold) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // "" + threshold produces the same digits as appending the int directly.
        mJsonString.append("{\"").append("SelectiveColorThreshold").append("\":{")
                .append("\"selective-color-threshold\":")
                .append("" + threshold)
                .append("}}");
    }

    /**
     * Add Selective color selection
     */
    public void setSelectiveColorSelection( int selectColorR, int selectColorG, int selectColorB) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Example: (255, 0, 128) gives
        // {"SelectiveColorSelection":{"selective-color-R":255,"selective-color-G":0,"selective-color-B":128}}.
        mJsonString.append("{\"").append("SelectiveColorSelection").append("\":{")
                .append("\"selective-color-R\":")
                .append("" + selectColorR)
                .append(",")
                .append("\"selective-color-G\":")
                .append("" + selectColorG)
                .append(",")
                .append("\"selective-color-B\":")
                .append("" + selectColorB)
                .append("}}");
    }

    /***
     * Add Relighting Mode
     */
    public void setRelightingMode(Modes relightingMode) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("RelightingMode").append("\":{")
                .append("\"relighting-mode\":")
                .append("\"").append(relightingMode.getJsonValue()).append("\"")
                .append("}}");
    }

    /***
     * Add Relighting Type
     */
    public void setRelightingTypeParams(String lightingType) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("RelightingType").append("\":{")
                .append("\"relighting-light-mode\":")
                .append("\"").append(lightingType).append("\"")
                .append("}}");
    }

    /***
     * Set AI Relighting Models
     */
     public void setRelightingFilesParams(ArrayList<String> modelFilePaths,
                                                 String internalCachePath) {
        // Needs at least three paths and a non-empty cache path. Otherwise it logs and returns
        // without appending anything, and because mIsEmpty is left as it was, no stray comma is
        // left behind.
        if (modelFilePaths == null || modelFilePaths.size() < 3
                || TextUtils.isEmpty(internalCachePath)) {
            Log.e(TAG, "Set relighting model/cache params failed");
            return;
        }
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Paths are taken by position: index 0 is the capture model, 1 the preview model and 2 the
        // relight model. Entries beyond the third are ignored.
        mJsonString.append("{\"").append("RelightingFilesParams").append("\":{")
                .append("\"cachePath\":")
                .append("\"").append(internalCachePath).append("\"")
                .append(",\"captureModelPath\":")
                .append("\"").append(modelFilePaths.get(0)).append("\"")
                .append(",\"previewModelPath\":")
                .append("\"").append(modelFilePaths.get(1)).append("\"")
                .append(",\"relightModelPath\":")
                .append("\"").append(modelFilePaths.get(2)).append("\"")
                .append("}}");
    }

    /***
     * Set AI Relighting model fds
     */
    public void setRelightingFdsParams(ModelResourceFile captureModelResource,
                                         ModelResourceFile previewModelResource,
                                         ModelResourceFile relightModelResource,
                                         String internalCachePath) {
        // All three resources must be non-null. Unlike setRelightingFilesParams(), the cache path
        // is not checked, so a null one is written as the quoted text "null".
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("RelightingFdsParams").append("\":{")
                .append("\"cachePath\":")
                .append("\"").append(internalCachePath).append("\"")
                .append(",\"captureModelFd\":")
                .append("" + captureModelResource.modelFd)
                .append(",\"captureModelOffset\":")
                .append("" + captureModelResource.modelOffset)
                .append(",\"captureModelSize\":")
                .append("" + captureModelResource.modelSize)
                .append(",\"previewModelFd\":")
                .append("" + previewModelResource.modelFd)
                .append(",\"previewModelOffset\":")
                .append("" + previewModelResource.modelOffset)
                .append(",\"previewModelSize\":")
                .append("" + previewModelResource.modelSize)
                .append(",\"relightModelFd\":")
                .append("" + relightModelResource.modelFd)
                .append(",\"relightModelOffset\":")
                .append("" + relightModelResource.modelOffset)
                .append(",\"relightModelSize\":")
                .append("" + relightModelResource.modelSize)
                .append("}}");
    }

    /**
     * Set Fpp Model File info
     */
    public void setFppAISDModelFileInfo(McfParameters.ModelResourceFile modelResourceFile) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("FppAISDModelFD").append("\":{")
                .append("\"modelFD\":")
                .append("" + modelResourceFile.modelFd)
                .append(",\"modelOffset\":")
                .append("" + modelResourceFile.modelOffset)
                .append(",\"modelSize\":")
                .append("" + modelResourceFile.modelSize)
                .append("}}");
    }

    /**
     * Set the Flash mode to be used when taking pictures.
     */
    public void setFlashMode(Modes flashMode) {
        addJsonObject("FlashMode", flashMode.getJsonValue());
    }

    /**
     * Set the Hdr mode to be used when taking pictures.
     */
    public void setHdrMode(Modes hdrMode) {
        addJsonObject("HdrMode", hdrMode.getJsonValue());
    }

    /**
     * Set a bitmask in MCF
     */
    public void setDebugParamsMode(long mask, int index) {
        // mask is a long, written as a signed decimal, so a mask with the top bit set appears
        // negative.
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("SetDebugMask").append("\":{")
                .append("\"mask\":").append(mask)
                .append(",\"index\":").append(index)
                .append("}}");
    }

    /**
     * Set Debug Log Mask in MCF
     */
    public void setDebugLogMask(int pipelineType, int level) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // The value of the level argument is sent under the key "mask".
        mJsonString.append("{\"").append("SetDebugLogMask").append("\":{")
                .append("\"type\":").append(pipelineType)
                .append(",\"mask\":").append(level)
                .append("}}");
    }

    /**
     * Set Debug Log Mask in MCF
     */
    public void setDebugLogMask(int type, String mask) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // mask is placed verbatim between brackets, so it must already be a comma-separated list
        // of JSON values. "1,2,3" gives "mask":[1,2,3], and an empty string gives "mask":[].
        mJsonString.append("{\"").append("SetDebugLogMaskStr").append("\":{")
                .append("\"type\":").append(type)
                .append(",\"mask\":["+mask+"]")
                .append("}}");
    }

    /** Jpeg encoding parameters for pipelines.
     * @param jpegQuality to be used for jpeg encoding
     * @param jpegThumbQuality to be used for jpeg thumbnail encoding
     * @param jpegWidth to be used for regular jpeg encoding
     * @param jpegHeight to be used for regular jpeg encoding
     * @param thumbWidth to be used for scaler thumbnail encoding
     * @param thumbHeight to be used for scaler thumbnail encoding
     * @param frontCameraRotatedMirrored whether front camera mirroring is enabled
     */
    public void setJpegParameters(int jpegQuality,
                                  int jpegThumbQuality,
                                  int jpegWidth,
                                  int jpegHeight,
                                  int thumbWidth,
                                  int thumbHeight,
                                  boolean frontCameraRotatedMirrored) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("SetJpegConfig").append("\":{")
                .append("\"quality\":").append(jpegQuality)
                .append(",\"thumbnailQuality\":").append(jpegThumbQuality)
                .append(",\"jpegWidth\":").append(jpegWidth)
                .append(",\"jpegHeight\":").append(jpegHeight)
                .append(",\"scalerWidth\":").append(thumbWidth)
                .append(",\"scalerHeight\":").append(thumbHeight)
                .append(",\"frontMirrorEnabled\":").append(frontCameraRotatedMirrored)
                .append("}}");
    }

    /**
     * Set the RTBokeh mode to be used when taking pictures.
     */
    public void setRTBokehMode(Modes rtBokehMode) {
        addJsonObject("RTBokehMode", rtBokehMode.getJsonValue());
    }

    /**
     * Set the SegmentationMode mode to be used when taking pictures.
     */
    public void setSegmentationMode(Modes segmentationMode) {
        addJsonObject("SegmentationMode", segmentationMode.getJsonValue());
    }

    /**
     * Set the ChromaMode mode to be used when taking pictures.
     */
    public void setChromaMode(Modes chromaMode) {
        addJsonObject("ChromaMode", chromaMode.getJsonValue());
    }

    /**
     * Set the BarcodeMode mode to be used when taking pictures.
     */
    public void setBarcodeMode(Modes barcodeMode) {
        addJsonObject("BarcodeMode", barcodeMode.getJsonValue());
    }

    /**
     * Set the RTBokeh blurLevel to be used when taking pictures.
     */
    public void setRTBokehBlurLevel(int blurLevel) {
        addJsonObject("RTBokehBlurLevel", blurLevel);
    }

    /**
     * Set the Ubifocus mode to be used when taking pictures.
     */
    public void setUbifocusMode(Modes ubifocusMode) {
        addJsonObject("UbifocusMode", ubifocusMode.getJsonValue());
    }

    /**
     * Event triggered by the user having selected an roi in frame coordinates for tap-to-focus.
     */
    public void touchRoi(long timeStamp, int x, int y, int xSize, int ySize) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("TouchROI").append("\":{")
                .append("\"timeStamp\":").append(timeStamp)
                .append(",\"x\":").append(x)
                .append(",\"y\":").append(y)
                .append(",\"xSize\":").append(xSize)
                .append(",\"ySize\":").append(ySize)
                .append("}}");
    }

    /**
     * Cancels the ROI set by a previous touchRoi.
     */
    public void touchRoiCancel(long timeStamp) {
        addJsonObject("TouchROICancel", timeStamp);
    }


    /**
     * Flushes the ROI set by a previous touchRoi.
     */
    public void touchRoiFlush(long timeStamp) {
        addJsonObject("TouchROIFlush", timeStamp);
    }


    /**
     * Add new DDM params object to JSON string.
     */
    public void setDDMParameters(int effects, int intensity,
                                  boolean disableRender, boolean removeBGinOrg) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("SetDDMConfig").append("\":{")
                .append("\"effects\":").append(effects)
                .append(",\"intensity\":").append(intensity)
                .append(",\"disableRender\":").append(disableRender)
                .append(",\"removeBGinOrg\":").append(removeBGinOrg)
                .append("}}");
    }

    /**
     * Set scene mode to be used by MCF
     */
    public void setSceneMode(int sceneMode) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("SetSceneMode").append("\":{")
                .append("\"mode\":").append(sceneMode)
                .append("}}");
    }

    /**
     * Set orientation to be used by MCF
     */
    public void setOrientation(int orientation) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("SetOrientation").append("\":{")
                .append("\"orientation\":").append(orientation)
                .append("}}");
    }

    /**
     * Set full frame streaming mode for the given camera to be used by MCF.
     */
    public void setFullFrameStreamingMode(String cameraId, int streamingMode) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // cameraId is quoted verbatim, so a null one becomes "null".
        mJsonString.append("{\"").append("SetFullFrameStreamingMode").append("\":{")
                .append("\"cameraId\":").append("\"").append(cameraId).append("\"")
                .append(",\"mode\":").append(streamingMode)
                .append("}}");
    }

    /**
     * Set the Super Resolution mode to be used when taking pictures.
     */
    public void setSuperResolutionMode(Modes srMode) {
        addJsonObject("SuperResolutionMode", srMode.getJsonValue());
    }

    /**
     * Set the AI Scene mode to be used when taking pictures.
     */
    public void setAISceneMode(Modes aiSceneMode) {
        addJsonObject("AISceneMode", aiSceneMode.getJsonValue());
    }

    /**
     * Set the Super Night mode to be used when taking pictures.
     */
    public void setSuperNightMode(Modes superNightMode) {
        addJsonObject("SuperNightMode", superNightMode.getJsonValue());
    }

    /**
     * Set the model train groundTruths
     */
    public void setMLrnGroundTruths(String groundTruths) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Unlike most commands, the value is a bare string rather than a nested object:
        // {"GroundTruths":"..."}.
        mJsonString.append("{\"").append("GroundTruths").append("\":")
               .append("\"" + groundTruths + "\"").append("}");
    }

    // Sets Bokeh configuration
    public void setBSBokehConfig(String configPath) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        mJsonString.append("{\"").append("setBSBokehConfig").append("\":{")
               .append("\"configPath\":").append("\"" + configPath + "\"")
               .append("}}");
    }

    /**
     * Auto capture
     */
    public void setAutoCapture(int type, Modes mode) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // type + "," builds the separator as a string. Example: type 2 with ON gives
        // {"AutoCapture":{"type":2,"mode":"On"}}.
        mJsonString.append("{\"").append("AutoCapture").append("\":{")
               .append("\"type\":").append(type + ",")
               .append("\"mode\":").append("\"" + mode.getJsonValue() + "\"")
               .append("}}");
    }

    public void setAlgorithmMode(Mcf.CapTags capId, Modes algoMode) {
        if (!mIsEmpty) {
            mJsonString.append(',');
        }
        mIsEmpty = false;
        // Sends the enum's ordinal, so reordering or inserting constants in Mcf.CapTags changes
        // the id the receiver gets.
        int value = capId.ordinal();
        mJsonString.append("{\"").append("SetAlgorithmMode").append("\":{")
                .append("\"algorithmCapId\":").append(value + ",")
                .append("\"mode\":").append("\"" + algoMode.getJsonValue() + "\"")
                .append("}}");
    }

    /**
     * Retrieves the serialized parameters and resets the collected parameters.
     */
    public String consumeJson() {
        // The order matters. The closing "]}" goes onto the current buffer before it is copied,
        // and only then is the buffer replaced. With nothing added since the last call, the result
        // is {"params":[]}.
        terminateJsonString();
        String jsonStringToReturn = mJsonString.toString();
        // Re-initialising also resets mIsEmpty, so the first object of the next batch gets no
        // leading comma.
        initJsonString();
        return jsonStringToReturn;
    }

    @Override
    public String toString() {
        // Returns the open buffer without the closing "]}", e.g. {"params":[{"FlashMode":"On"}, so
        // the result is not valid JSON on its own. It neither consumes nor resets anything.
        return mJsonString.toString();
    }
}
