package com.motorola.camera.settings;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.mcf.Mcf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class manages the camera settings.
 */
public class SettingsManager {
    private static final String TAG;

    // 3D HDR video flag
    public static final Key<Integer> VIDEO_3D_HDR;

    /** Background service processing on/off */
    public static final Key<Integer> BG_SERVICE_PROCESSING;

    public static final Key<Boolean> DTFE;
    public static final Key<MeteringRectangle[]> ROI;
    public static final Key<Integer> TIMER;
    public static final Key<Boolean> AUTO_SMILE_CAPTURE;
    public static final Key<Boolean> GESTURE_CAPTURE;
    public static final Key<Boolean> SMART_COMPOSITION;

    public static final Key<Integer> MCF_AUTO_CAPTURE_SMILE;
    public static final Key<Integer> MCF_AUTO_CAPTURE_GESTURE;
    public static final Key<Integer> MCF_COMPOSITION_CAPTURE;
    /** UBI Focus */
    public static final Key<Boolean> MCF_UBI_FOCUS_ENABLE;

    public static final Key<Size> PREVIEW_SIZE;

    public static final Key<Float> ZOOM;
    public static final Key<Rect> ZOOM_CROP_REGION;
    public static final Key<Integer> MODE;
    public static final Key<Integer> MODE_MENU;
    public static final Key<String> SCENE_MODE;
    public static final Key<String> COLOR_MODE;

    public static final Key<Integer> VIEWFINDER;

    public static final Key<Boolean> MOT_MOD_ZOOM_LOCK;
    public static final Key<String> MOT_MOD_BURST_MAX_FPS;
    public static final Key<String> PANO_AUTO_END_SENSOR_MODE;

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

    public static final List<MeteringRectangle> DEFAULT_ROI_RECT;
    public static final Rect SCALAR_CROP_DEFAULT;

    public static final List<Integer> AUTO_ON_OFF;
    public static final List<Integer> ON_OFF;
    public static final List<Integer> OFF_LIST;
    public static final List<Boolean> TRUE_FALSE;
    public static final List<Boolean> FALSE_LIST;
    public static final List<Integer> TIMER_VALUES;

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
        // module modes 2 and 9 are the panorama modes
        if (moduleMode == 2 || moduleMode == 9) {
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
     * In module mode 5 the viewfinder is set to 0; otherwise the persisted value is restored.
     */
    private static void setupUltraWide(int moduleMode) {
        Setting viewfinder = get(VIEWFINDER);
        // Module mode 5 stores 0; other modes call setValue with the persisted value instead of
        // setValueFromPersist.
        if (moduleMode == 5) {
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
            set(MODE_MENU, 1000);
        }
        // This runs last, so on the CLI display menu 18 overrides the fallback above.
        if (SettingsHelper.isCurrentDisplayCli()) {
            get(MODE_MENU).setValueFromPersist(18);
        }
    }

    /**
     * Only in module mode 0 are color and scene restored from their persisted values. Other modes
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
        } else if (moduleMode == 0){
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

    private static Runnable mSmileCaptureRunnable;

    private static Runnable mGestureCaptureRunnable;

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
     * Type safe key class to be used when storing an object in the settings manager.
     *
     * @param <T> The type of the object to store.
     */
    public static final class Key<T> implements Serializable {
        /**
         * The unique name of the keyed entry.
         */
        public final String mName;

        public final Class<T> mType;

        public Key(String name, Class<T> type) {
            mName = name;
            mType = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Key<?> key = (Key<?>) o;
            // Keys are equal only if both name and type match, so a name reused with another type
            // is a different key. hashCode combines the same two fields to stay consistent with
            // equals.
            return mName.equals(key.mName) && mType.equals(key.mType);
        }

        @Override
        public int hashCode() {
            return mName.hashCode() * 31 + mType.hashCode();
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{mName:" + mName + ", mType:" + mType + "}";
        }
    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first access to LazyLoader, during class
     * initialization.
     */
    private static final class LazyLoader {
        private static final SettingsManager INSTANCE = new SettingsManager();
    }
}
