package com.motorola.camera.settings;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.DeviceProperties;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.mod.ModHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SettingsManager {
    public static final List<Integer> FILE_FORMATS;
    public static final List<Long> EXPOSURE_TIME_VALUES;
    public static final List<Integer> ISO_VALUES;
    public static final List<Boolean> TRUE_FALSE;
    private static final String TAG;
    public static final Key<Boolean> WATER_MARK;
    public static final Key<CaptureIntent> CAPTURE_INTENT;
    public static final Key<Integer> CAMERA_FACING;
    public static final Key<Boolean> SHUTTER_TONE;
    public static final Key<Boolean> DTFE;
    public static final Key<Size> PICTURE_SIZE;
    public static final Key<Integer> MODE;
    public static final Key<Integer> ISO;
    public static final Key<Long> EXPOSURE_TIME;
    public static final Key<Long> NATIVE_MAX_EXPOSURE_TIME;
    public static final Key<Integer> BACK_TYPE;
    public static final Key<Integer> FILE_FORMAT;
    public static final Key<Integer> DEBUG_ALLOW_DEPTH_3X;
    public static final Key<Integer> CDS_MODE;
    public static final Key<Integer> QCFA_SESSION;
    public static final Key<Boolean> QCFA_REMOSAIC_FINISHED;
    /**
     * This is an empty immutable map until replaced, so the setup loops find no cameras before
     * characteristics are loaded.
     */
    private Map<String, CameraCharacteristics> mCameraCharacteristicsMap = Collections.emptyMap();
    /**
     * Keyed by camera id, then by capture request key name.
     */
    private Map<String, Map<String, CaptureRequest.Key<?>>> mAvailableCaptureRequestKeys = new HashMap();
    private Map<String, Integer> mAvailableCapabilities = new HashMap();

    private static void setupCdsMode() {
        int cdsMode;
        Setting<Integer> setting = get(CDS_MODE);
        // The computed default applies only when the feature is enabled and nothing is stored in
        // prefs. Mode 1 needs MCF support in the current mode, the CDS key present, and real-time
        // bokeh not in the HAL. Otherwise the mode is 0.
        if (CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.CDS_DEFAULT_ON)
                && !setting.getPersistBehavior().isSettingInPrefs(setting)) {
            CameraCharacteristics characteristics = getCurrentCharacteristics();
            boolean mLogCameraSupported = CustomKeyHelper.CDS_SUPPORTED_KEY.getValue(getCurrentCameraId(), characteristics) != null;
            if (SettingsHelper.isMcfSupportedByCurrentMode() && mLogCameraSupported && !SettingsHelper.isRTBokehInHal()) {
                cdsMode = 1;
            } else {
                cdsMode = 0;
            }
            setting.setValueFromPersist(Integer.valueOf(cdsMode));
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
            int boostedMaxIso = Math.min(3200, (maxIso.intValue() * isoBoostRange.getUpper().intValue()) / 100);
            if (boostedMaxIso > maxIso.intValue()) {
                isoRange = isoRange.extend(Integer.valueOf(boostedMaxIso));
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
                if (maxShutterSpeed < time.longValue()) {
                    maxShutterSpeed = time.longValue();
                }
            }
        }
        // When the vendor key is absent or malformed, maxExpTime stays 0 and this loop adds
        // nothing. The list order is 0, then standard-range values, then extended values, each in
        // EXPOSURE_TIME_VALUES order.
        for (Long exposureTime : EXPOSURE_TIME_VALUES) {
            if (exposureTime.longValue() > maxShutterSpeed && exposureTime.longValue() <= maxExpTime) {
                supported.add(exposureTime);
            }
        }
        // NATIVE_MAX_EXPOSURE_TIME holds the top of the standard range, not maxExpTime. It is only
        // written when a vendor range was read.
        if (maxExpTime > 0) {
            set(NATIVE_MAX_EXPOSURE_TIME, Long.valueOf(maxShutterSpeed));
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
            settingsManager.mAvailableCapabilities.put(entry.getKey(), Integer.valueOf(availableCapabilities));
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
        int facing = get(CAMERA_FACING).getValue().intValue();
        // 1 matches CameraCharacteristics.LENS_FACING_BACK.
        return facing == 1;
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
        return get(BACK_TYPE).getValue().intValue() == CameraType.BACK_VIDEO.ordinal();
    }

    public static boolean isCurrentBackWideType() {
        int current = get(BACK_TYPE).getValue().intValue();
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
        return (id_3x == null || get(DEBUG_ALLOW_DEPTH_3X).getValue().intValue() != 1 || !SettingsHelper.isDepthSupportedByHwRevision(id_3x)) ? false : true;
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
        int cameraCapability = capabilities.get(cameraId).intValue();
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
     * Two keys are equal only when both name and type match, so the same name with a different
     * type is a distinct key. hashCode combines both fields to stay consistent with equals.
     */
    public static final class Key<T> implements Serializable {
        public final String mName;
        public final Class<T> mType;

        public Key(String name, Class<T> clazz) {
            this.mName = name;
            this.mType = clazz;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Key<?> key = (Key) o;
            if (this.mName.equals(key.mName) && this.mType.equals(key.mType)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.mName.hashCode() * 31 + this.mType.hashCode();
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{mName:" + this.mName + ", mType:" + this.mType + "}";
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

        private final String mPhysicalRoleString;

        PhysicalRole(@NonNull String physicalRoleString) {
            this.mPhysicalRoleString = physicalRoleString;
        }

        @Nullable
        public static PhysicalRole fromString(@Nullable String role) {
            for (PhysicalRole physicalRole : values()) {
                if (physicalRole.mPhysicalRoleString.equalsIgnoreCase(role)) {
                    return physicalRole;
                }
            }
            return null;
        }
    }
}
