package com.motorola.camera.settings;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Util;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.provider.photos.PhotosFiltersManager.Filter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stores and manages the camera settings. Implemented as a singleton.
public class SettingsManager {

    @SuppressWarnings("unused")
    private static final String TAG;

    /**
     * Keys used to toggle particular settings within the SettingsManager.
     *
     * Each setting implements a key of a particular type (ie. Key<Integer>, Key<Size>, etc.). This
     * includes MODE.
     */
    public static final Key<Integer> FLASH;
    public static final Key<Integer> TORCH;
    public static final Key<Integer> FOCUS_MODE;
    public static final Key<Integer> HDR;
    public static final Key<Integer> CAMERA_FACING;
    public static final Key<Integer> STORAGE;
    public static final Key<Integer> ROI_WEIGHT;
    public static final Key<MeteringRectangle[]> ROI;
    public static final Key<Boolean> QUICK_DRAW;
    public static final Key<Integer> TIMER;
    public static final Key<Integer> WHITE_BALANCE;
    public static final Key<Size> PICTURE_SIZE;
    public static final Key<Integer> AE_COMPENSATION;
    public static final Key<Integer> AE_COMPENSATION_PRO;
    public static final Key<Integer> MODE;
    public static final Key<Float> MANUAL_FOCUS;
    public static final Key<Integer> FACE_BEAUTY;
    public static final Key<Boolean> SELECTIVE_COLOR;
    public static final Key<Integer> SELECTIVE_COLOR_PIXEL;
    public static final Key<Integer> SELECTIVE_COLOR_THRESHOLD;
    public static final Key<PointF> SELECTIVE_COLOR_ROI;
    public static final Key<Integer> ISO;
    public static final Key<Long> EXPOSURE_TIME;
    public static final Key<Integer> DUAL_CAMERA_MODE;
    public static final Key<Integer> BACK_TYPE;
    public static final Key<Integer> BACK_PHYSICAL_TYPE;
    public static final Key<Integer> ULTRA_WIDE_FACING;
    public static final Key<Boolean> BATTERY_FEATURE_LIMITED_SHOW_TOAST;
    public static final Key<Integer> TOP_BAR_PRO;
    public static final Key<Integer> MOTION_PHOTOS;
    public static final Key<Integer> MCF_AUTO_CAPTURE_SMILE;
    public static final Key<Integer> MCF_AUTO_CAPTURE_GESTURE;
    public static final Key<Filter> PHOTOS_FILTER;
    public static final Key<Boolean> AI_SCENE_DETECTION;

    public static final class Key<T> implements Serializable {
        public final String mName;
        public final Class<T> mType;

        public Key(String name, Class<T> type) {
            mName = name;
            mType = type;
        }

        /**
         * Two keys are equal only when both name and type match, so the same name with a different
         * type is a different key. hashCode combines the same two fields to stay consistent with
         * equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            @SuppressWarnings("rawtypes")
            Key other = (Key) obj;
            return mName.equals(other.mName) && mType.equals(other.mType);
        }

        @Override
        public int hashCode() {
            int result = mName.hashCode();
            final int prime = 31;
            result = prime * result + mType.hashCode();
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SettingsManager");
            sb.append('.');
            sb.append("Key{mName:");
            sb.append(mName);
            sb.append(", mType:");
            sb.append(mType);
            sb.append('}');
            return sb.toString();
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

    /**
     * Retrieves the camera sensor name based on the camera ID.
     *
     * @param cameraId - The camera ID
     * @return Returns the camera sensor name
     */
    public static String getCameraSensorName(String cameraId) {
        // The fallback to cameraId is returned without the "_cli" suffix. Only a real sensor name
        // "S" becomes "S_cli" on the CLI display.
        String sensorName =
                CustomKeyHelper.SENSOR_INFO_NAME_KEY.getValue(cameraId, getCharacteristics(cameraId));
        if (sensorName == null) {
            Log.d(TAG, "sensorName not found in cameraCharacteristics, returning cameraId");
            return cameraId;
        }
        if (SettingsHelper.isCurrentDisplayCli()) {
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
                applyPersisteFlashSettings(setting);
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
            int motionPhotosValue = (Integer) get(MOTION_PHOTOS).getValue();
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
    private static void applyPersisteFlashSettings(Setting setting){
        int flashValue = (Integer) setting.getValue();
        int persistedFlashValue = (setting.getPersistBehavior() == null ||
                setting.getPersistBehavior().getPersistedValue() == null) ?
                flashValue :
                (Integer) setting.getPersistBehavior().getPersistedValue();
        if (flashValue != persistedFlashValue) {
            int motionPhotosValue = (Integer) get(MOTION_PHOTOS).getValue();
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
                set(MODE, 0);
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
            if ((1 == (Integer) get(FLASH).getValue()) || (3 == (Integer) get(FLASH).getValue())) {
                set(FLASH, 2);
            }

            if (1 == (Integer) get(HDR).getValue()) {
                set(HDR, 2);
            }

            if (1 == (Integer) get(MCF_AUTO_CAPTURE_SMILE).getValue()) {
                List<Integer> supportedSettings = get(MCF_AUTO_CAPTURE_SMILE).getSupportedValues(getCurrentCameraId());
                if (supportedSettings.contains(2)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 2);
                } else if (supportedSettings.contains(0)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 0);
                }
            }

            if (1 == (Integer) get(MCF_AUTO_CAPTURE_GESTURE).getValue()) {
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

}
