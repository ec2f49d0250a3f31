package com.motorola.camera.settings;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.motorola.camera.CameraApp;
import com.motorola.camera.QuickLaunch;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.mcf.Mcf;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * {@link SettingsManager} manages all the settings.
 * The main responsibility includes initializing all the settings and query their data.
 */
public class SettingsManager {
    private static final String TAG;

    public static final Key<Integer> CAMERA_FACING;
    public static final Key<Integer> HDR;
    public static final Key<Boolean> WATER_MARK;
    public static final Key<Boolean> FIRST_TIME_USE_ACTION_VIDEO_CAM;

    public static final Key<Boolean> SHUTTER_TONE;
    public static final Key<Boolean> FACE_UI;
    public static final Key<Boolean> QUICK_DRAW;

    public static final Key<Boolean> GEO_LOCATION_ENABLE;

    public static final Key<Integer> TIMER;
    public static final List<Integer> TIMER_VALUES;
    public static final Key<Integer> WHITE_BALANCE;
    public static final List<Integer> WHITE_BALANCE_VALUES;

    public static final Key<Boolean> CAPTURE_TAP_ANYWHERE;
    public static final Key<Boolean> AUTO_SMILE_CAPTURE;
    public static final Key<Boolean> GESTURE_CAPTURE;
    public static final Key<Boolean> SMART_COMPOSITION;

    public static final Key<VideoFormat> VIDEO_SIZE;

    public static final Key<Float> VIDEO_TIMELAPSE;
    public static final List<Float> TIMELAPSE_VALUES;

    public static final Key<Integer> MODE;

    public static final Key<Boolean> ASSISTIVE_GRID;
    public static final Key<Boolean> FRONT_MIRROR;
    public static final Key<Boolean> GOOGLE_LENS;
    public static final Key<Integer> DUAL_CAMERA_MODE;

    public static final Key<Integer> BACK_TYPE;
    public static final Key<Integer> BACK_PHYSICAL_TYPE;
    public static final Key<Boolean> PRO_LEVELER;
    public static final Key<String> DEBUG_CAMERA_ID;
    public static final Key<Integer> CDS_MODE;
    public static final Key<String> LANGUAGE_SELECT;
    public static final Key<Boolean> DUAL_SCREEN_REVIEW;
    public static final Key<Boolean> DUAL_SCREEN_ANIMATION;
    public static final Key<Integer> OIS;

    public static final List<Integer> AUTO_ON_OFF;
    public static final List<Integer> ON_OFF;
    public static final List<String> LANGUAGE_SELECT_VALUES;

    public static final List<Boolean> TRUE_FALSE;

    public enum PhysicalRole {
        MAIN("main"),
        AUX("aux");
        private final String mPhysicalRoleString;

        PhysicalRole(@NonNull String physicalRoleString) {
            mPhysicalRoleString = physicalRoleString;
        }

        @Nullable
        public static PhysicalRole fromString(@Nullable String physicalRoleString) {
            for (PhysicalRole role : values()) {
                if (role.mPhysicalRoleString.equalsIgnoreCase(physicalRoleString)) {
                    return role;
                }
            }
            return null;
        }
    }

    /**
     * BACK_TYPE and BACK_PHYSICAL_TYPE hold ordinals of these constants, so reordering or
     * inserting constants changes what values already held in those settings mean.
     */
    public enum CameraType {
        FRONT, BACK, MONO, EXTERNAL, BACK_WIDE_AUX, BACK_SLAVE, BACK_VIDEO, BACK_WIDE, BACK_TELE, BACK_MACRO, ZOOM_BLENDING, LOGICAL_DEPTH, LOGICAL_DEPTH3X, DEBUG_ID
    }

    public static final int EXTERNAL = 2;
    private String mCurrentCameraId;
    private Map<String, CameraCharacteristics> mCameraCharacteristicsMap = Collections.emptyMap();
    private Map<String, Key> mSettingNameToSettingKeyMap = new HashMap<>();
    private Map<String, Integer> mAvailableCapabilities = new HashMap<>();
    private EnumMap<CameraType, String> mCameraMap = new EnumMap<>(CameraType.class);
    private Map<String, Map<PhysicalRole, String>> mPhysicalCameraMap = new HashMap<>();

    private Map<Key, Setting> mSettingsMap = SettingsFactory.getSettingsMap();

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

    /**
     * A simple (static) key type for persistent value lookups.
     * Type safety is improved since Key<String> only allows setting/retrieving String values.
     *
     * @param <T> type parameter
     */
    public static final class Key<T> implements Serializable {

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
            Key key = (Key) o;
            // Name and type must both match. Keys with the same name but different types are
            // distinct keys for mSettingsMap.
            return mName.equals(key.mName) && mType.equals(key.mType);
        }

        @Override
        public int hashCode() {
            int result = mName.hashCode();
            result = 31 * result + mType.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{" +
                    "mName:" + mName + ", mType:" + mType + '}';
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
        int currentFacing = (Integer) get(CAMERA_FACING).getValue();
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
                int logicalDepthDualCameraType = (Integer) get(BACK_PHYSICAL_TYPE).getValue();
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
            } else if (SettingsHelper.isBackMacroModeSupported() && SettingsHelper.isMacroMode((Integer) get(MODE).getValue())) {
                return getBackMacroCamera();
            } else if (SettingsHelper.isBackSwitchSupported()) {
                int backType = (Integer) get(BACK_TYPE).getValue();
                if (backType == CameraType.DEBUG_ID.ordinal()) {
                    return (String) get(DEBUG_CAMERA_ID).getValue();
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
                    int mode = (Integer) get(MODE).getValue();
                    // For any other current mode, falls back by physical type: tele, ultra-wide,
                    // or else the back camera.
                    if (!get(MODE).getSupportedValues(zoomBlendingCameraId).contains(mode)) {
                        // Zoom Blending not supported in current selected mode. Fallback to back main camera
                        int logicalDualCameraType = (Integer) get(BACK_PHYSICAL_TYPE).getValue();
                        if (logicalDualCameraType == CameraType.BACK_TELE.ordinal()) {
                            zoomBlendingCameraId = getBackTeleCamera();
                        } else if (logicalDualCameraType == CameraType.BACK_WIDE.ordinal()) {
                            zoomBlendingCameraId = getBackUltraWideCamera();
                        } else {
                            zoomBlendingCameraId = getBackCamera();
                        }
                    } else if (mode == 1 || mode == 13) {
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

}
