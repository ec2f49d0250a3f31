package com.motorola.camera.settings;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.utility.SizeUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SettingsManager {

    private static final String TAG;

    public static final Key<Integer> FLASH;
    public static final Key<Integer> TORCH;
    public static final Key<Integer> SW_FLASH;
    public static final Key<Integer> HW_FLASH;
    public static final Key<Integer> HDR;
    public static final Key<Integer> HDR_FRONT;
    public static final Key<VideoFormat> VIDEO_SIZE;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE;
    public static final Key<Float> ZOOM;
    public static final Key<Rect> ZOOM_CROP_REGION;
    public static final Key<Rect> ZOOM_CROP_REGION_SLV;

    public static final Key<Boolean> SELECTIVE_COLOR;
    public static final Key<Integer> CUTOUT_DEFAULT_LEVEL;
    public static final Key<Integer> RTBOKEH_LEVEL;
    public static final Key<String> RELIGHTING_LIGHT_TYPE;
    public static final Key<String> MCF_MLRN_GROUND_TRUTHS;
    public static final Key<Boolean> AI_SCENE_DETECTION;
    public static final List<Key> AI_SCENE_ADJUSTMENT_TYPES;

    public static final Rect SCALAR_CROP_DEFAULT;
    public static final Rect SCALAR_CROP_DEFAULT_SLV;

    public static final List<Integer> AUTO_ON_OFF;

    public static final List<Integer> AUTO_ON_TORCH_OFF;

    public static final List<Boolean> TRUE_FALSE;

    public static final List<Boolean> FALSE_LIST;

    // Identifies a setting by name and value type.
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
            // Keys are equal only when both name and value type match.
            return mName.equals(key.mName) && mType.equals(key.mType);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, so equal keys hash alike.
            return mName.hashCode() * 31 + mType.hashCode();
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{mName:" + mName + ", mType:" + mType + "}";
        }
    }

    private static void setInitialVideoSize() {

        // VIDEO_SIZE must be set before the loop below, because entries of the current camera copy
        // its value.
        VideoFormat videoSize = getInitialVideoValue(VIDEO_SIZE);

        if (videoSize != null) {
            set(VIDEO_SIZE, videoSize);
        }

        // Runs even when no initial size was found, using whatever VIDEO_SIZE already holds.
        consistZoomBlendingWithMain(get(VIDEO_SIZE), getCurrentCameraId(), videoSize);

        // entries of the current camera follow VIDEO_SIZE, the others get their own initial value
        for (Map.Entry<Key, String> entry: getInstance()
                .mVideoSettingsMap.entrySet()) {
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())) {
                set(entry.getKey(), get(VIDEO_SIZE).getValue());
            } else {
                videoSize = getInitialVideoValue(entry.getKey(), entry.getValue());
                if (videoSize != null) {
                    set(entry.getKey(), videoSize);
                }
            }
        }

        // do the same with slow mo video size
        videoSize = getInitialVideoValue(VIDEO_SLOW_MO_SIZE);
        if (videoSize != null) {
            set(VIDEO_SLOW_MO_SIZE, videoSize);
            // Make zoom blending camera consistent with video size
            consistZoomBlendingWithMain(get(VIDEO_SLOW_MO_SIZE), getCurrentCameraId(), videoSize);
        }

        for (Map.Entry<Key, String> entry: getInstance()
                .mVideoSlowSettingsMap.entrySet()) {
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())) {
                set(entry.getKey(), get(VIDEO_SLOW_MO_SIZE).getValue());
            } else {
                videoSize = getInitialVideoValue(entry.getKey(), entry.getValue());
                if (videoSize != null) {
                    set(entry.getKey(), videoSize);
                }
            }
        }

    }

    private static VideoFormat getInitialVideoValue(Key<VideoFormat> videoKey) {
        return getInitialVideoValue(videoKey, getCurrentCameraId());
    }

    /**
     * Returns null when the camera allows no sizes, and callers then leave the setting unchanged.
     * Otherwise it returns the persisted size or a size capped by area, aspect ratio and capture
     * rate.
     */
    private static VideoFormat getInitialVideoValue(Key<VideoFormat> videoKey, String cameraId) {

        List<VideoFormat> videoSizes = get(videoKey).getAllowedSupportedValues(cameraId);

        if (videoSizes.size() == 0) {
            return null;
        }

        boolean isCliSettingsState = SettingsHelper.isCurrentDisplayCli();

        VideoFormat defaultValue = (VideoFormat) get(videoKey).getPersistBehavior()
                .getPersistedValue();

        // A persisted size is reused only outside the CLI display state and only while it is still
        // allowed for this camera. Otherwise a new default is derived.
        if (!isCliSettingsState && defaultValue != null &&
                videoSizes.contains(defaultValue)) {
            return defaultValue;
        }

        Size maxVideoSize;
        PreviewSize.AspectRatio aspectRatio = null;

        if (SettingsHelper.isMod360()) {
            maxVideoSize = VideoFormat.EQU_4K;
            aspectRatio = PreviewSize.AspectRatio.EQUIRECTANGULAR;
        } else if (isCliSettingsState) {
            maxVideoSize = VideoFormat.CLI_FHD;
            aspectRatio = PreviewSize.AspectRatio.CLI_VIDEO;
            // In the CLI display state the candidates are all supported sizes for the camera, not
            // just the allowed ones.
            videoSizes = get(videoKey).getSupportedValues(cameraId);
        } else {
            maxVideoSize = VideoFormat.FHD;
        }

        defaultValue = null;
        int maxSize = SizeUtility.getArea(maxVideoSize);
        int maxFrameRate = 30;

        // For slow-mo keys the rate cap is raised to the highest top capture rate on offer. For
        // example, sizes topping at 120 and 240 give a cap of 240, so the first size that fits is
        // accepted. Other keys keep the cap at 30.
        if (videoKey != null && videoKey.mName.contains(VIDEO_SLOW_MO_SIZE.mName)) {
            for (VideoFormat videoFormat:videoSizes) {
                if (videoFormat.mVideoCaptureRate.getUpper() > maxFrameRate) {
                    maxFrameRate = videoFormat.mVideoCaptureRate.getUpper();
                }
            }
        }

        // Picks the first size that fits the area and aspect limits and whose top capture rate is
        // within maxFrameRate. If none has a low enough rate, it keeps the last size that fits. If
        // nothing fits, it keeps the first entry in the list.
        for (VideoFormat videoFormat: videoSizes) {
            if (defaultValue == null) {
                // Assume list is ordered by size, start with max and find suitable max value
                defaultValue = videoFormat;
            }

            if (videoFormat.getArea() <= maxSize
                    && (aspectRatio == null || PreviewSize.isTrueAspectRatio(videoFormat.mVideoSize,
                    aspectRatio))) {

                if ((videoKey != null && videoKey.mName.contains(VIDEO_SIZE.mName) &&
                        videoFormat.mVideoCaptureRate.getUpper() <= maxFrameRate) ||
                        (videoKey != null && videoKey.mName.contains(VIDEO_SLOW_MO_SIZE.mName)
                                && videoFormat.mVideoCaptureRate
                                .getUpper() <= maxFrameRate)) {
                    defaultValue = videoFormat;
                    break;
                }

                defaultValue = videoFormat;
            }
        }

        return defaultValue;
    }

    /**
     * Resets zoom to 1x and both crop regions to their defaults.
     */
    private static void setupZoom() {
        set(ZOOM, 1.0f);
        set(ZOOM_CROP_REGION, SCALAR_CROP_DEFAULT);
        set(ZOOM_CROP_REGION_SLV, SCALAR_CROP_DEFAULT_SLV);
    }

    private static void setupFlash() {
        // Clearing TORCH's supported values here leaves setupTorch to force the torch to 0.
        if (SettingsHelper.isModCamera()) {
            // MOD camera doesn't have torch mode.
            setSupportedValues(TORCH, null);
        }
        boolean hasTorchMode;
        // In modes 0 and 25 and in OCR and photo filter modes, torch depends on the camera; the
        // front camera also needs to be outside mode 18. In all other modes only the pro family
        // modes offer torch.
        if (SettingsHelper.isCurrentMode(0) || SettingsHelper.isOCRMode() || SettingsHelper
                .isPhotoFilterMode() || SettingsHelper.isCurrentMode(25)) {
            hasTorchMode = (isCurrentBackCamera() && SettingsHelper.isDualCameraMode(0))
                    || (isCurrentFrontCamera() && !SettingsHelper.isCurrentMode(18))
                    || isCurrentBackWideCamera() || isCurrentBackTeleCamera()
                    || isCurrentZoomBlendingCamera() || isCurrentBackMacroCamera();
        } else {
            hasTorchMode = SettingsHelper.isProFamilyMode();
        }

        // Without torch mode the only allowed flash value is 0.
        setAllowedValues(FLASH, hasTorchMode ? AUTO_ON_TORCH_OFF :
                Collections.singletonList(0));
        Setting<Integer> setting = get(FLASH);

        // Macro photo mode uses its own icons for flash value 0.
        int flashIcon = SettingsHelper.isMacroPhotoMode() ? 105 : 101;
        setting.addValueToIconEntry(0, flashIcon);
        int selectedFlashIcon = SettingsHelper.isMacroPhotoMode() ? 106 : 102;
        setting.addValueToSelectedIconEntry(0, selectedFlashIcon);
        // Reads the persisted value before checking it against the allowed values for the current
        // camera.
        setting.getPersistBehavior().performRead(setting);
        Integer flashValue = setting.getValue();
        List<Integer> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());

        // A supported persisted value is kept. Otherwise flash is forced to 0 outside dual camera
        // mode 0, even if 0 is not supported. Inside that mode it falls back to 0 only when 0 is
        // supported, and otherwise the value is left as read.
        if (supportedValues.contains(flashValue)) {
            setting.setValueFromPersist(flashValue);
        } else if (!SettingsHelper.isDualCameraMode(0)) {
            setting.setValueFromPersist(0);
        } else if (supportedValues.contains(0)) {
            setting.setValueFromPersist(0);
        }

        Integer modifiedFlashValue = setting.getValue();
        String frontCamera = getFrontCamera();
        String cameraId = getCurrentCameraId();

        // Assuming front camera will have single flash
        if (cameraId != null) {
            // HW_FLASH always receives the final flash value. SW_FLASH receives it only when the
            // current camera is the front camera.
            propagateFlash(HW_FLASH, cameraId, modifiedFlashValue);
            if (cameraId.equals(frontCamera)) {
                propagateFlash(SW_FLASH, cameraId, modifiedFlashValue);
            }
        }
    }

    public static void updateFlashValue(int value, boolean persist) {

        boolean isFrontCamera = SettingsHelper.isFrontCamera(getCurrentCameraId());

        // SW_FLASH follows FLASH only on the front camera, and only when that camera allows some
        // SW_FLASH values.
        boolean swFlashSupported = get(SettingsManager.SW_FLASH)
                .getAllowedSupportedValues(getCurrentCameraId()).size() > 0 ? true : false;

        if (persist) {
            get(FLASH).setValueFromPersist(value);
            if (isFrontCamera && swFlashSupported) {
                get(SW_FLASH).setValueFromPersist(value);
            }
        } else {
            get(FLASH).setValue(value);
            if (isFrontCamera && swFlashSupported) {
                get(SW_FLASH).setValue(value);
            }
        }

    }

    private static void setupTorch() {
        // No torch values allowed: keep the torch off.
        Setting<Integer> setting = get(TORCH);
        // Only when no torch values are allowed.
        if (setting.getAllowedValues().isEmpty()) {
            setting.setValueFromPersist(0);
        }
    }

    public static <T> void updateSettingValue(Key<T> settingId, T value,
                                              boolean partOfSettingGroup) {
        Setting setting = get(settingId);
        if (setting == null) {
            return;
        }

        // Settings in a group are stored through the persist path, others through set(). An
        // unknown key is ignored.
        if (partOfSettingGroup) {
            setting.setValueFromPersist(value);
        } else {
            set(settingId, value);
        }
    }

    private static void setupHdr() {
        boolean hasHdrMode = SettingsHelper.isCurrentMode(0) ||
                SettingsHelper.isPhotoFilterMode() || SettingsHelper.isCurrentMode(25);
        boolean hasCameraHdrMode =
                hasHdrMode && ((isCurrentBackCamera() && SettingsHelper.isDualCameraMode(0)) ||
                    isCurrentFrontCamera() ||
                    isCurrentBackWideCamera() || isCurrentBackTeleCamera() || isCurrentZoomBlendingCamera() ||
                    isCurrentBackMacroCamera());

        // Service mode never offers HDR.
        hasCameraHdrMode = hasCameraHdrMode && !SettingsHelper.isServiceMode();

        Setting<Integer> setting = get(HDR);
        setAllowedValues(HDR, hasCameraHdrMode ?
                AUTO_ON_OFF : Collections.singletonList(0));
        // Summary labels: 2 is auto, 1 is on, 0 is off.
        setting.addValueToSummaryEntry(2,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_auto));
        setting.addValueToSummaryEntry(1,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_on));
        setting.addValueToSummaryEntry(0,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_off));
        setting.getPersistBehavior().performRead(setting);
        Integer hdrValue = setting.getValue();
        List<Integer> supportedValues = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (supportedValues.contains(hdrValue)) {
            // On the front camera a supported value goes through handleHdr instead of being stored
            // directly.
            if (getCurrentCameraId().equals(getFrontCamera())) {
                handleHdr(get(HDR), hdrValue);
            } else {
                setting.setValueFromPersist(hdrValue);
            }
        } else if (supportedValues.contains(0)) {
            setting.setValueFromPersist(0);
        }

        // HDR_FRONT is checked against the front camera's values whatever camera is current. Its
        // allowed list still comes from the current camera's HDR capability.
        Setting<Integer> hdrSettingFront = get(HDR_FRONT);
        setAllowedValues(HDR_FRONT, hasCameraHdrMode ?
                AUTO_ON_OFF : Collections.singletonList(0));
        hdrSettingFront.addValueToSummaryEntry(2,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_auto));
        hdrSettingFront.addValueToSummaryEntry(1,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_on));
        hdrSettingFront.addValueToSummaryEntry(0,
                CameraApp.getInstance().getString(R.string.setting_topbar_hdr_off));
        hdrSettingFront.getPersistBehavior().performRead(hdrSettingFront);
        Integer hdrFrontValue = hdrSettingFront.getValue();
        List<Integer> supportedValuesHdr = hdrSettingFront.getAllowedSupportedValues(
                getFrontCamera());
        if (supportedValuesHdr.contains(hdrFrontValue)) {
            hdrSettingFront.setValueFromPersist(hdrFrontValue);
        } else if (supportedValuesHdr.contains(0)) {
            hdrSettingFront.setValueFromPersist(0);
        }
    }

    public static void updateHdrValue(int value, boolean persist) {
        // persist selects the persist path over a plain value change.
        if (persist) {
            get(HDR).setValueFromPersist(value);
        } else {
            get(HDR).setValue(value);
        }
    }

    private static void setupSelectiveColor() {
        if (SettingsHelper.isServiceMode()) {
            return;
        }

        String cameraId = getCurrentCameraId();
        if (cameraId == null) {
            return;
        }

        int[] availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId), Mcf
                .AVAILABLE_SELECTIVE_COLOR_MODES);

        ArrayList<Boolean> intVals = new ArrayList<>();
        if (availableModes == null) {
            // No capabilities clears the supported values for this camera only.
            setSupportedValues(cameraId, SELECTIVE_COLOR, null);
        } else {
            for (int mode: availableModes) {
                // Mode 1 maps to true and 0 to false; other modes are ignored.
                if (1 == mode) {
                    intVals.add(true);
                } else if (0 == mode) {
                    intVals.add(false);
                }
            }
            // Reverse order puts true ahead of false.
            intVals.sort(Collections.<Boolean>reverseOrder());
            setSupportedValues(cameraId, SELECTIVE_COLOR, intVals);
        }
    }

    private static void setupMLrn() {
        if (SettingsHelper.isServiceMode()) {
            return;
        }

        if (!SettingsHelper.isMLrnSupported()) {
            return;
        }

        String cameraId = getCurrentCameraId();
        if (cameraId == null) {
            return;
        }

        String[] availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId), Mcf
                .AVAILABLE_MLRN_GROUND_TRUTHS);

        ArrayList<String> stringVals;
        if (availableModes == null) {
            setSupportedValues(cameraId, MCF_MLRN_GROUND_TRUTHS, null);
        } else {
            stringVals = new ArrayList<>(Arrays.asList(availableModes));
            // Ground truths are stored in sorted order.
            Collections.sort(stringVals);
            setSupportedValues(cameraId, MCF_MLRN_GROUND_TRUTHS, stringVals);
        }
    }

    private static void setupRelightSupportedValues() {
        if (!Mcf.isInitialized()) {
            return;
        }

        String[] availableModes = null;
        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId),
                    Mcf.AVAILABLE_RELIGHTING_LIGHT_TYPES);
            // Stops at the first camera with light types. Cameras before it get null, and cameras
            // after it are not touched.
            if (availableModes != null) {
                ArrayList<String> stringVals = new ArrayList<>(Arrays.asList(availableModes));
                setSupportedValues(cameraId, RELIGHTING_LIGHT_TYPE, stringVals);
                break;
            }
            setSupportedValues(cameraId, RELIGHTING_LIGHT_TYPE, null);
        }
    }

    private static void setupRelightDefaultValue() {
        if (!Mcf.isInitialized()) {
            return;
        }

        String defaultLightType = (String) get(RELIGHTING_LIGHT_TYPE).getValue();
        // A non-empty light type is kept. Otherwise the first camera with a default type decides
        // it.
        if (!TextUtils.isEmpty(defaultLightType)) {
            return;
        }

        String[] availableModes = null;
        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            availableModes = Mcf.getCapabilities(getCameraSensorName(cameraId),
                    Mcf.AVAILABLE_RELIGHTING_DEFAULT_TYPE);
            if (availableModes != null && availableModes.length > 0) {
                set(RELIGHTING_LIGHT_TYPE, availableModes[0]);
                break;
            }
            // Each camera without a default type logs an error and leaves the value empty before
            // the next camera is tried.
            Log.e(TAG, "failed to set relighting light type value");
            set(RELIGHTING_LIGHT_TYPE, "");
        }
    }

    private static void setupCutoutDefaultValue() {
        if (!Mcf.isInitialized()) {
            return;
        }

        int cutoutDefaultLevel = get(CUTOUT_DEFAULT_LEVEL).getValue();
        // -1 means no cutout level has been chosen yet. Any other value is kept.
        if (cutoutDefaultLevel != -1) {
            return;
        }

        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            String sensorName = getCameraSensorName(cameraId);
            int defCutoutValue = cutoutDefaultLevel;
            try {
                int[] defCutoutValues = Mcf.getCapabilities(sensorName, Mcf
                        .REALTIME_BOKEH_DEF_LEVEL);
                if (defCutoutValues != null) {
                    defCutoutValue = defCutoutValues[0];
                } else {
                    // maybe there is no such mcf element, so use the built-in value.
                    defCutoutValue  = 1;
                }
                set(CUTOUT_DEFAULT_LEVEL, defCutoutValue);
                // The first camera that answers without an IllegalStateException decides the
                // level. A failing camera falls through to the next.
                return;
            } catch (IllegalStateException e) {
                Log.e (TAG, "Error getting Cutout default level", e);
            }
        }
    }

    private static void setupRTBokehLevelValue() {
        if (!Mcf.isInitialized()) {
            return;
        }

        // if not supported by this device, do nothing
        if (!SettingsHelper.isRelightingSupportedOnDevice() ||
                !SettingsHelper.isRTCameraBokehSupportedOnDevice()) {
            return;
        }

        // Do nothing if already set and if currently set value is less than or equal to sprite size
        int bokehMcfLevel = get(RTBOKEH_LEVEL).getValue();
        // -1 means unset. A stored level above the sprite size is recomputed.
        if (bokehMcfLevel != -1 && bokehMcfLevel <= RelightingUtil.getBokehSpriteSize()) {
            return;
        }

        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            String sensorName = getCameraSensorName(cameraId);
            try {
                int[] bokehMaxValues = Mcf.getCapabilities(sensorName, Mcf
                        .REALTIME_BOKEH_MAX_LEVELS);
                int[] bokehDefValues = Mcf.getCapabilities(sensorName, Mcf
                        .REALTIME_BOKEH_DEF_LEVEL);
                // A camera with no maximum level is skipped, and the next camera is tried.
                if (bokehMaxValues == null) {
                    Log.e(TAG, "Error getting Bokeh max level for " + sensorName);
                    // no point proceeding with this cameraId and mcf, so search next cameras.
                    continue;
                }
                int defBokehValue;
                if (bokehDefValues != null) {
                    defBokehValue = bokehDefValues[0];
                } else {
                    //If mcf does not have element for Bokeh default value, return half of max as
                    // the default value.
                    defBokehValue = (int)Math.ceil(bokehMaxValues[0] / 2.0f);
                }
                set(RTBOKEH_LEVEL, defBokehValue);

                return; // successfully done what we needed to do, so return the function here
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error getting Bokeh levels", e);
            }
        }
    }

    private static void setupSceneDetectionSupportedValues() {
        List<Boolean> vals = null;
        // vals stays null when scene detection is unsupported, which clears the supported values.
        if (SettingsHelper.isSceneDetectionSupported()) {
            vals = TRUE_FALSE;
        }
        setSupportedValues(AI_SCENE_DETECTION, vals);
        // Scene adjustments get the same supported values as the main switch.
        for (Key key : AI_SCENE_ADJUSTMENT_TYPES) {
            setSupportedValues(key, vals);
        }
    }

    private static void setupSceneDetection() {
        boolean isPhotoMode = SettingsHelper.isPhotoMode();
        // Outside photo mode only false is allowed.
        setAllowedValues(AI_SCENE_DETECTION,
                isPhotoMode ? TRUE_FALSE : FALSE_LIST);

        Setting<Boolean> bool = get(AI_SCENE_DETECTION);
        bool.getPersistBehavior().performRead(bool);
        boolean hdrValue = bool.getValue();
        List<Boolean> supportedValues = bool.getAllowedSupportedValues(getCurrentCameraId());

        // An unsupported persisted value falls back to false when false is supported, and is
        // otherwise left as read.
        if (supportedValues.contains(hdrValue)) {
            bool.setValueFromPersist(hdrValue);
        } else if (supportedValues.contains(Boolean.FALSE)) {
            bool.setValueFromPersist(false);
        }
    }
}
