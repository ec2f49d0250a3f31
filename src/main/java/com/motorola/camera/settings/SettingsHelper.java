/*
 * Answers yes-or-no and lookup questions about the current camera, mode and device. It combines
 * settings values from SettingsManager.get, camera2 characteristics and vendor keys for a camera
 * ID, feature flags from CameraApp's AppFeatures, and Mcf capability arrays. Every member is
 * static and the class keeps no state of its own, so each call reads the settings afresh and
 * answers change as soon as those settings change. Mode predicates build up in layers: short lists
 * such as isPhotoTypeMode and isProFamilyMode feed gates such as
 * isReprocessingSupportedByCurrentMode and isMcfSupportedByCurrentMode, and
 * isStreamingSupportedByCurrentMode chooses between those two. Most Mcf checks return false until
 * Mcf.isInitialized() holds, and a null capability array always reads as unsupported.
 */
package com.motorola.camera.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.cli.util.LidStateHelper;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera.reflect.DisplayFW;
import com.motorola.camera.scenedetection.SceneDetectionManager;
import com.motorola.camera.scenedetection.scene.Scene;
import com.motorola.camera.scenedetection.scene.VendorTagScene;
import com.motorola.camera.utility.SizeUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SettingsHelper {

    /**
     * Log tag for the calibration and hardware revision messages below; it takes SettingsManager's
     * simple name, so these lines log under that class's tag.
     */
    private static final String TAG = SettingsManager.class.getSimpleName();

    /**
     * Build variant matched by isGoogleFiBuild against the segments that getVariants splits out of
     * the device and product names.
     */
    private static final String VARIANT_FI = "sprout";
    /**
     * Separator used by getVariants to cut Build.DEVICE and Build.PRODUCT into segments.
     */
    private static final String VARIANT_DELIMITER = "_";

    /**
     * Private constructor: the class is only a holder for static helpers and is never
     * instantiated.
     */
    private SettingsHelper() {

    }

    /**
     * Lists the modes in which face beauty may apply. Video modes, pro family modes and every mode
     * not named here return false.
     */
    public static boolean isFaceBeautyAllowedMode(int mode) {
        return (mode == SettingsManager.MODE_PHOTO) ||
                (mode == SettingsManager.MODE_PHOTO_DEPTH) ||
                (mode == SettingsManager.MODE_PHOTO_LOWLIGHT) ||
                (mode == SettingsManager.MODE_PHOTO_MONO) ||
                (mode == SettingsManager.MODE_SELECT_COLOR) ||
                (mode == SettingsManager.MODE_PHOTO_FILTER) ||
                (mode == SettingsManager.MODE_SUPER_NIGHT) ||
                (mode == SettingsManager.MODE_SINGLE_BOKEH) ||
                (mode == SettingsManager.MODE_PHOTO_SEGMENTATION);
    }

    public static boolean isExposureCompensationSupported() {
        // A range of exactly (0, 0) means the current camera offers no compensation steps. A
        // missing CONTROL_AE_COMPENSATION_RANGE is also unequal to (0, 0), so it yields true as
        // well.
        Range<Integer> noCompensation = new Range<>(0, 0);
        return !noCompensation.equals(
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
    }

    public static boolean isLongExposureSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.LONG_EXPOSURE);
    }

    public static boolean isLongExposureCapture() {
        // A long-exposure capture needs all three conditions: a pro family mode, the LONG_EXPOSURE
        // feature, and a manual exposure time. An EXPOSURE_TIME of 0 means auto (see
        // isExposureTimeAuto).
        return isProFamilyMode() && isLongExposureSupported() && !isExposureTimeAuto();
    }

    public static boolean isExposureTimeLimited() {
        // True only when the EXPOSURE_TIME setting is strictly greater than the
        // NATIVE_MAX_EXPOSURE_TIME setting; equal values give false.
        return  SettingsManager.get(SettingsManager.EXPOSURE_TIME).getValue() > SettingsManager.get(SettingsManager.NATIVE_MAX_EXPOSURE_TIME).getValue();
    }

    public static boolean isExposureTimeTooLong() {
        // The cutoff is inclusive. An EXPOSURE_TIME of exactly 1,000,000,000 already counts as too
        // long, and 999,999,999 does not.
        final long threshold = 1_000_000_000L;
        return SettingsManager.get(SettingsManager.EXPOSURE_TIME).getValue() >= threshold;
    }

    public static boolean shouldHideAllUi() {
        // The UI is hidden in two cases: while a long exposure is shown as a process, and while a
        // super night capture is running.
        return shouldShowLongExposureProcess() || isSuperNightCapture();
    }

    public static boolean shouldShowLongExposureProcess() {
        // Unlike isLongExposureCapture, this needs the time to reach the isExposureTimeTooLong
        // cutoff. An auto time of 0 never reaches it, so this implies a manual exposure time.
        return isProFamilyMode() && isLongExposureSupported() && isExposureTimeTooLong();
    }

    public static boolean isSuperNightCapture() {
        // The MCF_SN_STATUS flag is read only while MODE_SUPER_NIGHT is current; in any other mode
        // the answer is false whatever the flag holds.
        if (isSuperNightMode()) {
            return SettingsManager.get(SettingsManager.MCF_SN_STATUS).getValue();
        } else {
            return false;
        }
    }

    public static boolean isExposureTimeAuto() {
        return SettingsManager.get(SettingsManager.EXPOSURE_TIME).getValue() == 0L;
    }

    public static boolean isReprocessingSupported(String cameraId) {

        // The YUV reprocessing capability is the basis both for reprocessing in the current mode
        // and for isMcfSupportedByAnyCamera.
        return SettingsManager.hasCapability(cameraId, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING);
    }

    public static boolean isLogicalCamera(String cameraId) {
        boolean isLogicalDevice = false;
        // When the vendor logical-type key does not exist, the type is taken as 0 and only the
        // standard capability can mark the camera logical. A present key whose value reads null or
        // 0 also counts as not logical.
        Byte logicalType = CustomKeyHelper.META_DATA_LOGICAL_TYPE_KEY != null ?
                SettingsManager.getCameraCharacteristic(cameraId, CustomKeyHelper.META_DATA_LOGICAL_TYPE_KEY) : (byte) 0;
        if (logicalType != null && logicalType != 0) {
            isLogicalDevice = true;
        }

        // The LOGICAL_MULTI_CAMERA capability exists only from API level P, so on older levels the
        // vendor key alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return SettingsManager.hasCapability(cameraId, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) || isLogicalDevice;
        }

        return isLogicalDevice;
    }

    public static boolean isNoiseReductionModeSupported(int mode) {
        // Reads the current camera's list; a null list makes isContainedInArray return false.
        // isEdgeModeSupported follows the same rule for edge modes.
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        return isContainedInArray(mode, modes);
    }

    public static boolean isEdgeModeSupported(int mode) {
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        return isContainedInArray(mode, modes);
    }

    public static boolean isReprocessingSupportedByCurrentMode() {
        int mode = getCurrentMode();

        // In Java, && binds tighter than ||, so the mode term reads (pro family and not raw) or
        // photo type. For example, pro mode with a raw file format fails and plain photo mode
        // passes. Either one fails while REPROC_ALLOW is off or a QCFA capture is ongoing.
        return isReprocessingSupported(SettingsManager.getCurrentCameraId())
                && SettingsManager.get(SettingsManager.REPROC_ALLOW).getValue()
                && (isProFamilyMode(mode) && !isFileFormatRaw() || isPhotoTypeMode(mode))
                && !isQcfaCaptureOngoing();
    }

    public static boolean isStreamingSupportedByCurrentMode() {
        // The two paths exclude each other. Once MCF covers the current mode, its own streaming
        // rules decide, and reprocessing support is not consulted.
        if (isMcfSupportedByCurrentMode()) {
            return isMcfStreamingSupportedByCurrentMode();
        } else {
            return isReprocessingSupportedByCurrentMode();
        }
    }

    private static boolean isMcfStreamingSupportedByCurrentMode() {
        // Depth and segmentation modes stream only when isDualStreamDepthSupportedByRamSize holds.
        // Dual camera mode 3 defers to JsonConfig's fusion streaming flag, and every other mode
        // streams.
        if ((isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION) || isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH)) && !isDualStreamDepthSupportedByRamSize()) {
            return false;
        } else if (isDualCameraMode(3)) {
            return JsonConfig.isDualFusionStreaming();
        }

        return true;
    }

    public static boolean isMcfSupportedByAnyCamera() {
        // MCF_ALLOW off ends the check before any camera is queried.
        boolean allowed = SettingsManager.get(SettingsManager.MCF_ALLOW).getValue();
        if (!allowed) {
            return false;
        }

        boolean isSupported = false;
        // The |= loop visits every camera ID without stopping early, and one reprocessing-capable
        // camera is enough. An empty ID list gives false.
        for (String cameraId : SettingsManager.getCameraIds()) {
            isSupported |= isReprocessingSupported(cameraId);
        }

        return isSupported;
    }

    public static boolean isMcfSupportedByCurrentCamera() {
        // Unlike isMcfSupportedByAnyCamera, this does not check reprocessing. It needs a camera
        // that is not a mod camera, MCF_ALLOW on, and an initialized Mcf.
        return !isModCamera()
                && SettingsManager.get(SettingsManager.MCF_ALLOW).getValue()
                && Mcf.isInitialized();
    }

    public static boolean isMcfSupportedByCurrentMode() {
        int mode = getCurrentMode();

        // Adds mode rules on top of the camera gate: a photo type mode, not launched as a service,
        // and no QCFA capture under way.
        return isMcfSupportedByCurrentCamera()
                && isPhotoTypeMode(mode) && !isServiceMode()
                && !isQcfaCaptureOngoing();
    }

    /**
     * Linear search. A null array counts as not containing the value, so a characteristic the
     * camera does not report reads as unsupported.
     */
    private static boolean isContainedInArray(int value, int[] array) {
        if (array == null) {
            return false;
        } else {
            for (int i: array) {
                if (value == i) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isVideoSnapshotSupportedForCurrentMode() {
        // Only video type modes qualify. Service launches and cameras at the LEGACY hardware level
        // are excluded.
        return isCurrentVideoTypeMode() && !isServiceMode()
                && getHardwareLevel() != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    public static int getCurrentMode() {
        return SettingsManager.get(SettingsManager.MODE).getValue();
    }

    /**
     * MODE_MENU is a separate setting from MODE; the mode predicates in this class read MODE.
     */
    public static int getMenuMode() {
        return SettingsManager.get(SettingsManager.MODE_MENU).getValue();
    }

    public static boolean isCurrentMode(int mode) {
        return getCurrentMode() == mode;
    }

    public static boolean isCurrentPhotoTypeMode() {
        return isPhotoTypeMode(getCurrentMode());
    }

    public static boolean isCurrentVideoTypeMode() {
        return isVideoTypeMode(getCurrentMode());
    }

    public static boolean isCurrentVideoMode() {
        // This list includes MODE_VIDEO_SLOW_MO, which isVideoTypeMode leaves out. Slow motion
        // therefore counts here but not in isCurrentVideoTypeMode.
        int mode = getCurrentMode();

        return mode == SettingsManager.MODE_VIDEO ||
                mode == SettingsManager.MODE_VIDEO_SLOW_MO ||
                mode == SettingsManager.MODE_VIDEO_MONO ||
                mode == SettingsManager.MODE_VIDEO_TIMELAPSE ||
                mode == SettingsManager.MODE_ARSELFIE_VIDEO ||
                mode == SettingsManager.MODE_VIDEO_MACRO;
    }

    public static boolean isModeAllowedSupported(int mode) {
        // Checks the allowed and supported MODE values of the current mapping camera, not of the
        // current camera ID.
        return SettingsManager.get(SettingsManager.MODE)
                .getAllowedSupportedValues(SettingsManager.getCurrentMappingCamera()).contains(mode);
    }

    public static boolean isDualCameraSupported() {
        // Physical dual camera support needs the DUAL_CAMERA_SUPPORT setting, a back slave camera,
        // and no mod camera. isDualLogicalCameraSupported needs one of the two logical depth
        // cameras instead of the slave.
        return SettingsManager.get(SettingsManager.DUAL_CAMERA_SUPPORT).getValue() &&
                SettingsManager.getBackSlaveCamera() != null &&
                !isModCamera();
    }

    public static boolean isDualLogicalCameraSupported() {
        return SettingsManager.get(SettingsManager.DUAL_CAMERA_SUPPORT).getValue() &&
                (SettingsManager.getBackLogicalDepthCamera() != null
                || SettingsManager.getBackLogicalDepth3XCamera() != null) &&
                !isModCamera();
    }

    public static boolean isCurrentBackCamera() {
        // Uses the full role list of isBackCamera, so the wide, tele, macro and other back cameras
        // also count as back cameras here.
        return isBackCamera(SettingsManager.getCurrentCameraId());
    }

    public static boolean isBackCamera(String cameraId) {
        String backCameraId = SettingsManager.getBackCamera();
        String slaveBackCameraId = SettingsManager.getBackSlaveCamera();
        String backVideoRecordingId = SettingsManager.getBackVideoCamera();
        String backWideCameraId = SettingsManager.getBackWideCamera();
        String backTeleCameraId = SettingsManager.getBackTeleCamera();
        String backMacroCameraId = SettingsManager.getBackMacroCamera();
        String backZoomBlendingCameraId = SettingsManager.getBackZoomBlendingCamera();
        String backLogicalCameraId = SettingsManager.getBackLogicalDepthCamera();
        String backLogical3XCameraId = SettingsManager.getBackLogicalDepth3XCamera();
        // Both the back camera ID and the given ID must be non-null. The given ID then matches the
        // main back camera, the slave back camera when one exists, or any of the video, wide,
        // tele, macro, zoom blending and two logical depth camera IDs. Since the given ID is
        // non-null, a role whose ID is null never matches.
        return backCameraId != null && cameraId != null &&
                ((slaveBackCameraId == null && Objects.equals(backCameraId, cameraId)) ||
                        (slaveBackCameraId != null && (Objects.equals(backCameraId, cameraId) ||
                                Objects.equals(slaveBackCameraId, cameraId))) ||
                        Objects.equals(backVideoRecordingId, cameraId) ||
                        Objects.equals(backWideCameraId, cameraId) ||
                        Objects.equals(backTeleCameraId, cameraId) ||
                        Objects.equals(backMacroCameraId, cameraId) ||
                        Objects.equals(backZoomBlendingCameraId, cameraId) ||
                        Objects.equals(backLogicalCameraId, cameraId) ||
                        Objects.equals(backLogical3XCameraId, cameraId)
                );
    }

    public static boolean isFrontHwFlashSupported() {
        // Reads FLASH_INFO_AVAILABLE from the front camera, whichever camera is current.
        return SettingsManager.getCameraCharacteristic(SettingsManager.getFrontCamera(), CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    public static boolean isWatermarkEnabled() {
        // Watermarks need the user setting on, no attached mod camera, a product that is not white
        // label, and any mode except text (OCR).
        return SettingsManager.get(SettingsManager.WATER_MARK).getValue() && !ModHelper.isModCameraAttached() && isWatermarkSupported() && !isOCRMode();
    }

    public static boolean isWatermarkSupported() {
        return !Util.isProductWhiteLabel();
    }

    public static boolean isFrontCamera(String cameraId) {
        // A null ID matches only when no front camera ID is known either.
        return Objects.equals(SettingsManager.getFrontCamera(), cameraId);
    }

    public static boolean isMonoCamera(String cameraId) {
        // A vendor flag that counts only when the byte is exactly 1; an absent key or any other
        // value gives false. isAuxBayerCamera and isAuxMasterCamera apply the same rule to their
        // own keys.
        Byte value = SettingsManager.getCameraCharacteristic(cameraId, CustomKeyHelper.META_DATA_MONO_ONLY_KEY);
        return value != null && value == 1;
    }

    public static boolean isAuxBayerCamera(String cameraId) {
        Byte value = SettingsManager.getCameraCharacteristic(cameraId, CustomKeyHelper.META_DATA_AUX_BAYER_KEY);
        return value != null && value == 1;
    }

    public static boolean isAuxMasterCamera(String cameraId) {
        Byte value = SettingsManager.getCameraCharacteristic(cameraId, CustomKeyHelper.META_DATA_AUX_MASTER_KEY);
        return value != null && value == 1;
    }

    public static boolean isDualShowSlave() {
        boolean showSlaved = SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE_SHOW_SLAVE).getValue();
        if (!showSlaved) {
            return false;
        } else {
            // The dual camera mode that shows the slave depends on the feature: 0 with auto night
            // dual camera support, 3 without it. For example, without auto night, a dual camera in
            // mode 3 shows the slave; with auto night, mode 3 no longer qualifies through this
            // term.
            int dualCamMode = isAutoNightSupported() ? 0 : 3;
            return isDualCamera() && (isDualDepthMode() || isDualCameraMode(dualCamMode) || isDualMonoOnlySlaved())
                    || isDualLogicalCamera() && isDualLogicalDepthMode();
        }
    }

    public static boolean isDualMonoOnlySlaved() {
        return isDualCameraMode(5);
    }

    public static boolean isDualCameraMode(int mode) {
        // DUAL_CAMERA_MODE holds the numeric values that getDualCameraModeByMode produces. The
        // helpers below compare against those numbers.
        return SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE).getValue() == mode;
    }

    public static boolean isDualDepthMode() {
        // getDualCameraModeByMode yields 2 for depth and 4 for segmentation when a back slave
        // camera exists; 6 is also accepted as part of this depth group.
        return isDualCameraMode(2) ||
                isDualCameraMode(4) ||
                isDualCameraMode(6);
    }

    public static boolean isDualLogicalDepthMode() {
        // The logical counterparts: getDualCameraModeByMode yields 7 for depth and 8 for
        // segmentation when there is no back slave camera.
        return isDualCameraMode(7) ||
                isDualCameraMode(8);
    }

    public static boolean isDualFusionMode() {

        // With auto night, fusion is any value outside the depth group (2, 4, 6) and outside 1 and
        // 5, so 0, 3, 7 and 8 all count. Without auto night only 3 counts.
        return isAutoNightSupported() ?
                !isDualDepthMode() && !isDualCameraMode(1) && !isDualCameraMode(5) :
                isDualCameraMode(3);
    }

    public static boolean isDualCamera() {
        // Applies only on a back camera with physical dual support, and only when the current
        // camera is not itself the mono or auxiliary Bayer sensor.
        if (!isDualCameraSupported() ||!isCurrentBackCamera() ||
            isMonoCamera(SettingsManager.getCurrentCameraId()) || isAuxBayerCamera(SettingsManager.getCurrentCameraId())) {
            return false;
        } else {
            // Photo type modes qualify in any dual value the next clause allows; video type modes
            // qualify only in mode 5. With auto night every dual value except 1 is allowed;
            // without it, only the depth group, 5 and 3. Relighting turns the dual camera off in
            // all cases.
            return (isCurrentPhotoTypeMode() || isCurrentVideoTypeMode() && isDualCameraMode(5))
                    && (isAutoNightSupported() ? !isDualCameraMode(1) :
                    isDualDepthMode() || isDualCameraMode(5) || isDualCameraMode(3))
                    && !isRelightingSelected();
        }
    }

    public static boolean isDualLogicalCamera() {
        // The logical path checks only back facing, the logical values 7 or 8, and that relighting
        // is not selected. The mode type is not checked.
        return isDualLogicalCameraSupported() && SettingsManager.isCurrentBackFacing() &&
                isDualLogicalDepthMode() && !isRelightingSelected();
    }

    public static boolean isRtDepthMode() {
        boolean rtdepth = SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue();
        // DUAL_RT_DEPTH must be on. The depth group must also match the camera type: physical
        // values with a physical dual camera, logical values with a logical one.
        if (!rtdepth) {
            return false;
        } else {
            return isDualCamera() && isDualDepthMode() ||
                    isDualLogicalCamera() && isDualLogicalDepthMode();
        }
    }

    public static boolean isDepthMode() {
        return isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH);
    }

    public static boolean isSegmentationMode() {
        return isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION);
    }

    public static boolean isSuperNightMode() {
        return isCurrentMode(SettingsManager.MODE_SUPER_NIGHT);
    }

    public static boolean isSpotColorMode() {
        return isCurrentMode(SettingsManager.MODE_SELECT_COLOR);
    }

    public static boolean isSingleBokehMode() {
        return isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH);
    }

    public static boolean isSingleBokehSelected() {
        // RELIGHTING_PORTRAIT_SELECTED is shared between modes. A value of 1 means portrait
        // selected, here in single bokeh and in isDepthSelected for depth mode; 2 means relighting
        // in isRelightingSelected.
        return isSingleBokehMode() &&
                (SettingsManager.get(SettingsManager.RELIGHTING_PORTRAIT_SELECTED).getValue() == 1);
    }

    public static boolean isPhotoFilterMode() {
        return isCurrentMode(SettingsManager.MODE_PHOTO_FILTER);
    }

    public static boolean isRelightingSelected() {
        // Relighting counts only in depth or single bokeh mode; the same value 2 in any other mode
        // is ignored.
        return (isDepthMode() || isSingleBokehMode()) &&
                (SettingsManager.get(SettingsManager.RELIGHTING_PORTRAIT_SELECTED).getValue() == 2);
    }

    public static boolean isDepthSupported() {
        // Depth is offered when the mapping camera allows dual value 2 or 7, which
        // getDualCameraModeByMode assigns to depth. Mcf must also report depth render modes for
        // the back camera's sensor. isSegmentationSupported has the same shape with values 4 and
        // 8.
        List<?> allowedDualModes = SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE).getAllowedSupportedValues(SettingsManager.getCurrentMappingCamera());
        boolean isDepthModeSupported = allowedDualModes.contains(2) || allowedDualModes.contains(7);

        return isDepthModeSupported &&
                Mcf.isInitialized() &&
                Mcf.getCapabilities(SettingsManager.getCameraSensorName(SettingsManager.getBackCamera()),
                        Mcf.AVAILABLE_DUALCAM_DEPTH_RENDER_MODES) != null;
    }

    public static boolean isSegmentationSupported() {
        List<?> allowedDualModes = SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE).getAllowedSupportedValues(SettingsManager.getCurrentMappingCamera());
        boolean isSegmentationModeSupported = allowedDualModes.contains(4) || allowedDualModes.contains(8);

        return isSegmentationModeSupported &&
                Mcf.isInitialized() &&
                Mcf.getCapabilities(SettingsManager.getCameraSensorName(SettingsManager.getBackCamera()),
                        Mcf.AVAILABLE_DUALCAM_DEPTH_RENDER_MODES) != null;
    }

    public static boolean isDepthSelected() {
        return isDepthMode() &&
                (SettingsManager.get(SettingsManager.RELIGHTING_PORTRAIT_SELECTED).getValue() == 1);
    }

    public static boolean isStandardAspectRatioMode() {
        // True on a back camera in any physical or logical depth value. A launch for which
        // isInstaPrintLaunch holds, or OCR mode, makes it true on any camera.
        return isCurrentBackCamera() && isDualDepthMode() ||
                isCurrentBackCamera() && isDualLogicalDepthMode() ||
                isInstaPrintLaunch() ||
                isOCRMode();
    }

    public static boolean isModCamera() {
        return SettingsManager.get(SettingsManager.MOT_MOD_CAMERA).getValue();
    }

    public static boolean isMod360() {
        return isMod360(SettingsManager.get(SettingsManager.MOT_MOD_NAME).getValue());
    }

    public static boolean isMod360(String value) {
        // Compares the mod name exactly against two fixed names, so case and spacing must match.
        // isHasselblad(String) does the same with a single name.
        return "MD100S".equals(value) || "CAMERA MV360".equals(value);
    }

    public static boolean isHasselblad() {
        return isHasselblad(SettingsManager.get(SettingsManager.MOT_MOD_NAME).getValue());
    }

    public static boolean isHasselblad(String value) {
        return "HB4116".equals(value);
    }

    public static boolean isRaw() {
        // Raw has two routes. The mod route needs the isHasselblad mod, its raw support flag and
        // COLOR_MODE equal to "pure"; otherwise isFileFormatRaw decides.
        return (isHasselblad() &&
                SettingsManager.get(SettingsManager.MOT_MOD_RAW_SUPPORT).getValue() &&
                SettingsManager.get(SettingsManager.COLOR_MODE).getValue().equals("pure")) ||
                isFileFormatRaw();
    }

    public static boolean isVideoStabilizationSupported() {
        boolean isSupported = true;
        // Dual mono slaved (value 5) and the CLI display rule stabilization out before any size or
        // rate checks.
        if (isDualMonoOnlySlaved() || isCurrentDisplayCli()) {
            return false;
        }
        VideoFormat videoFormat = SettingsManager.get(SettingsManager.VIDEO_SIZE).getValue();
        int[] availableMaxResInVstab = SettingsManager.getAvailableMaxResInVstab();
        Integer availableMaxFpsInVstab = SettingsManager.getAvailableMaxFpsInVstab();
        boolean isValidResolution = true;
        boolean isValidFps = true;
        // For example, a limit of {1920, 1080} rejects 3840x2160 video and accepts 1920x1080. A
        // null limit array places no bound on resolution.
        if (availableMaxResInVstab != null) {
            // Rejected when either dimension exceeds the limit
            isValidResolution = videoFormat.mVideoSize.getWidth() <= availableMaxResInVstab[0]
                    && videoFormat.mVideoSize.getHeight() <= availableMaxResInVstab[1];
        }
        if (availableMaxFpsInVstab != null) {
            // When a frame rate limit exists, the current mode's recorder data must exist, and
            // null data fails the check. The upper end of the record range is compared, so a 30–60
            // range fails against a limit of 30.
            MediaRecorderData data = VideoHelper.getMediaRecorderDataForCurrentMode();
            isValidFps = data != null
                    && data.mVideoFrameRateRecord.getUpper() <= availableMaxFpsInVstab;
        }

        int[] vstabModes = SettingsManager.getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        // The characteristics must list at least two stabilization modes; a list of one mode, or
        // no list, fails. Each flag is ANDed in, so any single failing check gives false.
        isSupported &= vstabModes != null && vstabModes.length > 1;
        isSupported &= isValidResolution;
        isSupported &= isValidFps;

        return isSupported;
    }

    public static boolean isDepthSupportedByHwRevision(String cameraId) {
        int[] data = Mcf.getCapabilities(SettingsManager.getCameraSensorName(cameraId),
                Mcf.AVAILABLE_DUALCAM_DEPTH_RENDER_MIN_HW_REV);

        // A missing minimum revision becomes a one-element array holding 0, so any hardware
        // revision of 0 or more passes.
        if (data == null) {
            data = new int[1];
        }
        if (data != null && data.length >= 1) {
            int hwRevReq = data[0];
            int hwRev = Util.getDeviceHwRev();
            // Equal revisions pass: required 3 with actual 3 gives true. Required 4 with actual 3
            // logs both numbers and gives false.
            if (hwRevReq <= hwRev) {
                return true;
            } else {
                Log.i(TAG, "Depth mode not supported due to hw rev. Required: " + hwRevReq + " Actual: " + hwRev);
                return false;
            }
        }
        return false;
    }

    public static boolean isDepthSupportedByCalibrationVersion(String cameraId) {
        String sensorName = SettingsManager.getCameraSensorName(cameraId);
        int[] data = Mcf.getCapabilities(sensorName,
                Mcf.AVAILABLE_DUALCAM_DEPTH_RENDER_MIN_CALIBRATION_VER);
        int[] data2 = Mcf.getCapabilities(sensorName,
                Mcf.AVAILABLE_DUALCAM_DEPTH_RENDER_CURRENT_CALIBRATION_VER);

        // Missing or empty arrays read as 0. For example, required 0x10 with current 0x0F fails. A
        // missing requirement passes any current version of 0 or more, and a missing current
        // version fails any positive requirement.
        int depthMinCalibrationVersionRequired = data != null && data.length > 0 ? data[0] : 0;
        int currentCalibrationVersion = data2 != null && data2.length > 0 ? data2[0] : 0;

        if (currentCalibrationVersion < depthMinCalibrationVersionRequired) {
            Log.i(TAG, "Depth mode not supported due to calibration version. Required: 0x" +
                    Integer.toHexString(depthMinCalibrationVersionRequired) + " Actual: 0x" +
                    Integer.toHexString(currentCalibrationVersion));
            return false;
        }

        return true;
    }

    public static boolean isDepthWorkingWellByCalibrationVersion(String cameraId) {
        String sensorName = SettingsManager.getCameraSensorName(cameraId);
        int[] data = Mcf.getCapabilities(sensorName,
                Mcf.AVAILABLE_DUALCAM_DEPTH_RENDER_RECOMMENDED_CALIBRATION_VER);
        int[] data2 = Mcf.getCapabilities(sensorName,
                Mcf.AVAILABLE_DUALCAM_DEPTH_RENDER_CURRENT_CALIBRATION_VER);

        // Same comparison as isDepthSupportedByCalibrationVersion, but against the recommended
        // version. On failure the log reports degraded depth, and the method returns false.
        int depthRecommendedCalibrationVersion = data != null && data.length > 0 ? data[0] : 0;
        int currentCalibrationVersion = data2 != null && data2.length > 0 ? data2[0] : 0;

        if (currentCalibrationVersion < depthRecommendedCalibrationVersion) {
            Log.i(TAG, "Depth mode will be degraded due to calibration version. Recommended: 0x" +
                    Integer.toHexString(depthRecommendedCalibrationVersion) + " Actual: 0x" +
                    Integer.toHexString(currentCalibrationVersion));
            return false;
        }

        return true;
    }

    public static boolean isDualStreamDepthSupportedByRamSize() {
        String cameraSensorName = SettingsManager.getCurrentCameraSensorName();
        int[] isRequired = Mcf.getCapabilities(cameraSensorName,
                Mcf.DUALCAM_DUALSTREAM_DEPTH_REPROC_FIX_REQUIRED);
        // When the sensor's Mcf capability has first element 1, the camera's
        // DEPTH_REPROCESS_FIX_KEY value must be 1 or more. A missing or 0 value rules out dual
        // stream depth before RAM is checked.
        if (isRequired != null && isRequired[0] == 1) {
            final Byte ver = CustomKeyHelper.DEPTH_REPROCESS_FIX_KEY.getValue(
                    SettingsManager.getCurrentCameraId(), SettingsManager.getCurrentCharacteristics());
            if (ver == null || ver < 1) {
                return false;
            }
        }

        int[] requiredRamSize = Mcf.getCapabilities(cameraSensorName,
                Mcf.AVAILABLE_DUALCAM_DUALSTREAM_DEPTH_RENDER_RAM_SIZE);
        // Physical RAM in GiB must reach the listed size: a requirement of 4 passes on 4 GiB or
        // more. A sensor with no RAM requirement listed gets false.
        if (requiredRamSize != null && requiredRamSize.length >= 1 &&
                Util.getDevicePhysicalRamSizeGiB() >= requiredRamSize[0]) {
            return true;
        }

        return false;
    }

    public static boolean isAutoNightSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.AUTO_NIGHT_DUAL_CAM);
    }

    public static boolean isMonoSupported() {
        // Either the plain or the slaved mono feature enables mono. isMonoSlaved narrows this to
        // the slaved feature, which makes getDualCameraModeByMode pick 5 instead of 1.
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.MONO_MODE) ||
                CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.SLAVED_MONO_MODE);
    }

    public static boolean isMonoSlaved() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.SLAVED_MONO_MODE);
    }

    public static boolean isCinemagraphSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.CINEMAGRAPH);
    }

    public static boolean isMsSupported(int mode) {
        // Photo, both pro family modes, depth and mono.
        return mode == SettingsManager.MODE_PHOTO || isProFamilyMode(mode) || mode == SettingsManager.MODE_PHOTO_DEPTH || mode == SettingsManager.MODE_PHOTO_MONO;
    }

    public static boolean isBestShot(Mcf.ReprocessType type) {
        // TOP_0 through TOP_3 are the best-shot reprocess types; isCompShot accepts TOP_COMP_0
        // alone.
        return type == Mcf.ReprocessType.TOP_0 ||
                type == Mcf.ReprocessType.TOP_1 ||
                type == Mcf.ReprocessType.TOP_2 ||
                type == Mcf.ReprocessType.TOP_3;
    }

    public static boolean isCompShot(Mcf.ReprocessType type) {
        return type == Mcf.ReprocessType.TOP_COMP_0;
    }

    public static int getHardwareLevel() {
        // Unboxes the current camera's hardware level, which
        // isVideoSnapshotSupportedForCurrentMode compares against LEGACY.
        return SettingsManager.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    public static boolean isPhotoServiceMode() {
        // The service, video service, barcode and isInstaPrintLaunch checks all ask the
        // CaptureIntent held in the CAPTURE_INTENT setting.
        return getCaptureIntent().isPhotoServiceMode();
    }

    public static boolean isPhotoMode() {
        return isCurrentMode(SettingsManager.MODE_PHOTO);
    }

    public static boolean isProPhotoMode() {
        return isCurrentMode(SettingsManager.MODE_PHOTO_PRO);
    }

    public static boolean isProFamilyMode() {
        return isProFamilyMode(getCurrentMode());
    }

    public static boolean isTimelapseMode() {
        return isCurrentMode(SettingsManager.MODE_VIDEO_TIMELAPSE);
    }

    public static boolean isSlowMotionMode() {
        return isCurrentMode(SettingsManager.MODE_VIDEO_SLOW_MO);
    }

    public static boolean isMacroPhotoMode() {
        return isMacroPhotoMode(getCurrentMode());
    }

    public static boolean isVideoServiceMode() {
        return getCaptureIntent().isVideoServiceMode();
    }

    public static boolean isServiceMode() {
        return getCaptureIntent().isServiceMode();
    }

    public static boolean isInstaPrintLaunch() {
        return getCaptureIntent().isInstaPrintLaunch();
    }

    public static boolean isOCRMode() {
        return isCurrentMode(SettingsManager.MODE_TEXT);
    }

    public static boolean isCinemagraphMode() {
        return isCurrentMode(SettingsManager.MODE_CINEMAGRAPH);
    }

    public static boolean isDisableRoiMode() {
        int mode = getCurrentMode();
        boolean isBarCodeMode = getCaptureIntent().isBarcodeServiceMode();
        // ROI is disabled in the listed modes, for a barcode service launch, and for the 360 mod.
        // Since && binds tighter than ||, depth mode joins the list only while relighting is
        // selected.
        return (isMod360() || isBarCodeMode ||
                mode == SettingsManager.MODE_LENOVO_SELFIE ||
                mode == SettingsManager.MODE_PANORAMA ||
                mode == SettingsManager.MODE_PHOTO_SEGMENTATION ||
                mode == SettingsManager.MODE_SELECT_COLOR ||
                mode == SettingsManager.MODE_TEXT ||
                mode == SettingsManager.MODE_VIDEO_SLOW_MO ||
                mode == SettingsManager.MODE_SINGLE_BOKEH ||
                mode == SettingsManager.MODE_PHOTO_DEPTH && isRelightingSelected()
        );
    }

    public static boolean isDisableTimerMode() {
        int mode = getCurrentMode();
        // Timer is disabled in segmentation, text, timelapse and cinemagraph modes.
        return mode == SettingsManager.MODE_PHOTO_SEGMENTATION ||
                mode == SettingsManager.MODE_TEXT || mode == SettingsManager.MODE_VIDEO_TIMELAPSE ||
                mode == SettingsManager.MODE_CINEMAGRAPH;
    }

    public static boolean isMoto3ALib() {
        return get3ALibType() == AutoFocusStateMachine.Lib3A.MOTO.ordinal();
    }

    public static boolean isQcomOrMtk3ALib() {
        return get3ALibType() == AutoFocusStateMachine.Lib3A.QCOM_MTK.ordinal();
    }

    public static boolean isSamsung3ALib() {
        return get3ALibType() == AutoFocusStateMachine.Lib3A.SAMSUNG.ordinal();
    }

    private static int get3ALibType() {
        // A device without a LIB_3A feature value gets the ordinal that isQcomOrMtk3ALib checks,
        // so that predicate holds by default.
        return CameraApp.getInstance().getAppFeatures()
                .getValue(AppFeatures.Feature.LIB_3A, AutoFocusStateMachine.Lib3A.QCOM_MTK.ordinal());
    }

    public static int getSuperNightLux() {
        // Returns the SUPER_NIGHT feature value, or 60 when it is unset. isSuperNightSupported
        // reads the same feature with a default of 0.
        return CameraApp.getInstance().getAppFeatures().getValue(AppFeatures.Feature.SUPER_NIGHT, 60);
    }

    public static boolean isTtf5sRetriggerSupported() {
        boolean ttf5sRetriggerFeature = CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.TTF_5S_RETRIGGER);
        // Needs both the retrigger feature and the 3A library that isQcomOrMtk3ALib checks.
        return isQcomOrMtk3ALib() && ttf5sRetriggerFeature;
    }

    private static boolean isDualScreenSupportedMode(int mode) {
        // Base mode list for the second display. Review adds panorama, and animation adds
        // cinemagraph and three video modes.
        return mode == SettingsManager.MODE_PHOTO ||
                mode == SettingsManager.MODE_PHOTO_DEPTH ||
                mode == SettingsManager.MODE_PHOTO_FILTER ||
                mode == SettingsManager.MODE_SELECT_COLOR ||
                mode == SettingsManager.MODE_SINGLE_BOKEH ||
                mode == SettingsManager.MODE_SUPER_NIGHT;
    }

    private static boolean isDualScreenReviewSupportedMode(int mode) {
        return isDualScreenSupportedMode(mode) || mode == SettingsManager.MODE_PANORAMA;
    }

    //Please add the mode, if the camera animation on secondary display is supported.
    private static boolean isDualScreenAnimationSupportedMode(int mode) {
        return isDualScreenSupportedMode(mode) ||
                mode == SettingsManager.MODE_CINEMAGRAPH ||
                mode == SettingsManager.MODE_VIDEO ||
                mode == SettingsManager.MODE_VIDEO_SLOW_MO ||
                mode == SettingsManager.MODE_VIDEO_TIMELAPSE;
    }

    public static boolean isDualScreenAllowed(String cameraId) {
        // Every camera except the front camera may use the second screen.
        return !isFrontCamera(cameraId);
    }

    public static boolean isDualScreenAnimationAllowed(String cameraId ,int mode) {
      return isDualScreenAllowed(cameraId) && isDualScreenAnimationSupportedMode(mode);
    }

    public static boolean isDualScreenReviewAllowed(String cameraId ,int mode) {
      return isDualScreenAllowed(cameraId) && isDualScreenReviewSupportedMode(mode);
    }

    public static boolean isDualScreenAnimationEnabled() {
        // Three gates in order: a usable CLI display from isDualScreenSupported, an allowed camera
        // and mode, then the user's DUAL_SCREEN_ANIMATION setting. isDualScreenReviewEnabled
        // mirrors this with the review mode list and setting.
        return isDualScreenSupported() &&
            isDualScreenAnimationAllowed(SettingsManager.getCurrentCameraId(), getCurrentMode()) &&

            SettingsManager.get(SettingsManager.DUAL_SCREEN_ANIMATION).getValue();
    }

    public static boolean isDualScreenReviewEnabled() {
        return  isDualScreenSupported() &&
            isDualScreenReviewAllowed(SettingsManager.getCurrentCameraId(), getCurrentMode()) &&
            SettingsManager.get(SettingsManager.DUAL_SCREEN_REVIEW).getValue();
    }

    public static boolean isDualScreenTimerEnabled() {
        // The timer check skips both the mode and the user setting; only display support and the
        // camera matter.
        return isDualScreenSupported() &&
            isDualScreenAllowed(SettingsManager.getCurrentCameraId());
    }

    public static boolean isCdsEarlyCapture() {
        // Early capture needs the CDS_EARLY_CAPTURE feature and a CDS vendor value that is absent
        // or 0. Any nonzero value turns it off.
        Byte ver = CustomKeyHelper.CDS_SUPPORTED_KEY.getValue(SettingsManager.getCurrentCameraId(), SettingsManager.getCurrentCharacteristics());
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.CDS_EARLY_CAPTURE) && (ver == null || ver == 0);
    }

    public static boolean isQuadPixelSensor(String cameraId) {
        // Quad pixel only when the vendor value on that camera is exactly 1.
        Byte value = CustomKeyHelper.SENSOR_INFO_QUAD_PIXEL_KEY.getValue(cameraId, SettingsManager.getCharacteristics(cameraId));
        return value != null && value == 1;
    }

    public static boolean isModeSliderAtOtherMode() {
        return SettingsManager.get(SettingsManager.MODE_SLIDER).getValue() == SettingsManager.MODE_OTHER;
    }

    public static boolean isRTBokehInHal() {
        if (!Mcf.isInitialized()) {
            return false;
        }
        int[] rtBokehOperateType = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                Mcf.REALTIME_BOKEH_OPERATE_MODE);
        // A missing capability gives false. Otherwise its first element must be 1, the dual camera
        // mode must be 2, and DUAL_RT_DEPTH must be on.
        return rtBokehOperateType != null && rtBokehOperateType[0] == 1 && isDualCameraMode(2)
                && SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue();
    }

    public static boolean shouldMcfCancelOnInit() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.MCF_CANCEL_ON_INIT);
    }

    public static boolean isAutoSmileCaptureEnabled() {
        // Smile capture, like gesture capture below, needs its user setting and a mode accepted by
        // isAutoCaptureSupportedByCurrentMode.
        return SettingsManager.get(SettingsManager.AUTO_SMILE_CAPTURE).getValue()
                && isAutoCaptureSupportedByCurrentMode();
    }

    public static boolean isAutoGestureCaptureEnabled() {
        return SettingsManager.get(SettingsManager.GESTURE_CAPTURE).getValue()
                && isAutoCaptureSupportedByCurrentMode();
    }

    public static boolean isAutoCaptureSupportedByCurrentMode() {
        int mode = getCurrentMode();

        // Only photo, photo filter, single bokeh and depth modes, and never in a service launch.
        return !isServiceMode() && (
                mode == SettingsManager.MODE_PHOTO ||
                        mode == SettingsManager.MODE_PHOTO_FILTER ||
                        mode == SettingsManager.MODE_SINGLE_BOKEH ||
                        mode == SettingsManager.MODE_PHOTO_DEPTH
        );
    }

    public static boolean isAutoSmileCaptureSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.AUTO_SMILE_CAPTURE);
    }

    public static boolean isAutoGestureCaptureSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.GESTURE_CAPTURE);
    }

    public static boolean isMcfAutoCaptureCapable(SettingsManager.Key<Integer> key) {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = null, smile_data = null, gesture_data = null;
        // Keys are compared by reference, so only the MCF_AUTO_CAPTURE_SMILE and
        // MCF_AUTO_CAPTURE_GESTURE constants query Mcf. Any other key leaves data null and gives
        // false.
        if(key == SettingsManager.MCF_AUTO_CAPTURE_SMILE) {
            smile_data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                Mcf.AVAILABLE_AUTO_CAPTURE_SMILE_MODES);
            data = smile_data;
        }

        if(key == SettingsManager.MCF_AUTO_CAPTURE_GESTURE) {
            gesture_data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                Mcf.AVAILABLE_AUTO_CAPTURE_GESTURE_MODES);
            data = gesture_data;
        }

        return data != null;
    }

    public static boolean isAutoCaptureCapable(SettingsManager.Key<Integer> key) {
        // Combines the app feature flag with the Mcf capability for the same key; an unknown key
        // gives false.
        if(key == SettingsManager.MCF_AUTO_CAPTURE_SMILE) {
            return isAutoSmileCaptureSupported() && isMcfAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_SMILE);
        }

        if(key == SettingsManager.MCF_AUTO_CAPTURE_GESTURE) {
            return isAutoGestureCaptureSupported() && isMcfAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_GESTURE);
        }

        return false;
    }

    public static int getAutoCaptureMode(SettingsManager.Key<Integer> key) {
        // Returns the key's setting value only when MCF is allowed on some camera, initialized and
        // capable for that key. Otherwise it returns 0, whatever the setting holds.
        if (isMcfSupportedByAnyCamera() && Mcf.isInitialized() && isMcfAutoCaptureCapable(key)) {
            return (int) SettingsManager.get(key).getValue();
        }
        return 0;
    }

    public static boolean isMcfPassiveFocusedGranted() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        // Only the presence of the capability counts; its contents are not read.
        int[] data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
            Mcf.FOCUS_PASSIVE_FOCUSED_GRANTED);

        return data != null;
    }

    public static boolean isCompositionSupportedByCurrentMode() {
        return isPhotoMode();
    }

    public static boolean isSmartCompositionSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.SMART_COMPOSITION);
    }

    public static boolean isMcfCompositionCaptureCapable(SettingsManager.Key<Integer> key) {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = null, composition_data = null;
        // Only the MCF_COMPOSITION_CAPTURE constant, compared by reference, queries Mcf; any other
        // key gives false.
        if(key == SettingsManager.MCF_COMPOSITION_CAPTURE) {
            composition_data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                Mcf.AVAILABLE_COMPOSITION_MODES);
            data = composition_data;
        }

        return data != null;
    }

    public static boolean isCompositionCaptureCapable() {
        boolean compositionExists = isSmartCompositionSupported();
        return compositionExists && isMcfCompositionCaptureCapable(SettingsManager.MCF_COMPOSITION_CAPTURE);
    }

    public static int getCompositionCaptureMode(SettingsManager.Key<Integer> key) {
        // Same gate as getAutoCaptureMode: the key's value when capable, otherwise 0.
        if (isMcfSupportedByAnyCamera() && Mcf.isInitialized() && isMcfCompositionCaptureCapable(key)) {
            return (int) SettingsManager.get(key).getValue();
        }
        return 0;
    }

    public static boolean isUbiFocusCapable() {
        // Ubi focus needs the feature flag and Mcf listing ubi focus modes for the current sensor.
        return isUbiFocusSupported() && isMcfUbiFocusCapable(SettingsManager.MCF_UBI_FOCUS_ENABLE);
    }

    public static boolean isUbiFocusSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.UBI_FOCUS);
    }

    public static boolean isMcfUbiFocusCapable(SettingsManager.Key<Boolean> key) {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = null, ubi_focus_data = null;
        if(key == SettingsManager.MCF_UBI_FOCUS_ENABLE) {
            ubi_focus_data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                Mcf.AVAILABLE_UBIFOCUS_MODES);
            data = ubi_focus_data;
        }

        return data != null;
    }

    public static boolean isFileFormatSupported() {
        // && binds tighter than ||, so the option appears with the FILE_FORMAT feature, or on a
        // test build while DNG_DEBUG is on.
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.FILE_FORMAT) ||
                SettingsManager.get(SettingsManager.DNG_DEBUG).getValue() && Util.TEST_BUILD;
    }

    public static boolean isFileFormatSupportedByCurrentMode() {
        // The current camera must also have the RAW capability, with no isHasselblad mod and no
        // service launch. The mode must be pro family, or photo with DNG_DEBUG on.
        return isFileFormatSupported() &&
                isRawSupported(SettingsManager.getCurrentCameraId()) &&
                !isHasselblad() && !isServiceMode() &&
                (isProFamilyMode() || (isPhotoMode() && SettingsManager.get(SettingsManager.DNG_DEBUG).getValue()));
    }

    public static boolean isFileFormatRaw() {
        final int rawValue1=1;
        final int rawValue2=2;

        int format= SettingsManager.get(SettingsManager.FILE_FORMAT).getValue();
        // FILE_FORMAT values 1 and 2 both count as raw; isFileFormatRawOnly accepts only 1. For
        // example, format 2 is raw here but not raw only, and any other value is neither.
        return isFileFormatSupportedByCurrentMode() &&
                (rawValue2 == format || rawValue1 == format);
    }

    public static boolean isFileFormatRawOnly() {
        int format = SettingsManager.get(SettingsManager.FILE_FORMAT).getValue();
        return isFileFormatSupportedByCurrentMode() &&
                (1 == format );
    }

    public static boolean isZoomSupported() {
        // A max digital zoom of exactly 1.0 means no zoom. Zoom is also off in physical or logical
        // depth values, in selected single bokeh on a back camera, on the CLI display, and with a
        // raw-only format.
        return SettingsManager.getCameraCharacteristic(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) > 1.0f
                && !isDualDepthMode()
                && !isDualLogicalDepthMode()
                && !(isSingleBokehSelected() && isCurrentBackCamera())
                && !isCurrentDisplayCli()
                && !isFileFormatRawOnly();
    }

    public static boolean isFocusModeSupported(int mode) {
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return isContainedInArray(mode, modes);
    }

    public static boolean isAutoFocusSupported() {
        // Checks the current camera for CONTROL_AF_MODE_AUTO; the overload below takes a camera
        // ID, and isCAFSupported looks for CONTINUOUS_PICTURE.
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return isContainedInArray(CameraMetadata.CONTROL_AF_MODE_AUTO, modes);
    }

    public static boolean isAutoFocusSupported(String cameraId) {
        int[] modes = SettingsManager.getCameraCharacteristic(cameraId, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return isContainedInArray(CameraMetadata.CONTROL_AF_MODE_AUTO, modes);
    }

    public static boolean isCAFSupported() {
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return isContainedInArray(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, modes);
    }

    public static boolean isManualFocusEnabled() {
        // A FOCUS_MODE value of 1 is treated as manual focus; every other value is not.
        return 1 == SettingsManager.get(SettingsManager.FOCUS_MODE).getValue();
    }

    public static boolean isRawSupported(String cameraId) {
        return SettingsManager.hasCapability(cameraId, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW);
    }

    public static boolean isCurrentDisplayCli() {
        return SettingsManager.get(SettingsManager.CURRENT_DISPLAY_IS_CLI).getValue();
    }

    private static boolean isCliLidAbsent() {
        // A lid state of LID_ABSENT means no CLI lid. hasCliDisplay needs the lid present and the
        // display ID listed.
        return LidStateHelper.getLidState(CameraApp.getInstance()) == CLIManagerFW.LID_ABSENT;
    }

    private static boolean hasValidCliDisplayId() {
        DisplayManager displayManager = (DisplayManager) CameraApp.getInstance().getSystemService(Context.DISPLAY_SERVICE);
        // A CLI_DISPLAY of -1 skips the search. Otherwise the ID must appear among the displays
        // the DisplayManager currently reports.
        if (displayManager != null && DisplayFW.CLI_DISPLAY != -1) {
            Display[] displays = displayManager.getDisplays();
            for (Display display : displays) {
                if (display.getDisplayId() == DisplayFW.CLI_DISPLAY) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean hasCliDisplay() {
        return !isCliLidAbsent() && hasValidCliDisplayId();
    }

    public static List<CaptureRequest.Key<?>> getCurrentAvailableSessionKeys() {
        return getAvailableSessionKeys(SettingsManager.getCurrentCameraId());
    }

    @SuppressLint("NewApi")
    public static List<CaptureRequest.Key<?>> getAvailableSessionKeys(String cameraId) {
        CameraCharacteristics characteristics;
        // getAvailableSessionKeys exists from API level P. Earlier levels, or an ID without
        // characteristics, return null, so callers must handle null. The assignment inside the
        // condition runs only after the level check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                ((characteristics = SettingsManager.getCharacteristics(cameraId)) != null)) {
            return characteristics.getAvailableSessionKeys();
        }
        return null;
    }

    public static boolean isSensorOrientationSameAsScreen() {
        Integer sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        if (sensorOrientation == null) {
            // A missing orientation counts as 0. Orientations 0 and 180 give true; 90 and 270 give
            // false.
            sensorOrientation = 0;
        }
        return Math.abs(sensorOrientation) % 180 == 0;
    }

    public static boolean shouldAbortCaptureBeforeClose(String cameraId) {
        // Abort before close only when the vendor value on that camera is exactly 1.
        Byte ver = CustomKeyHelper.ABORT_CAPTURE_BEFORE_CLOSE_KEY.getValue(cameraId, SettingsManager.getCharacteristics(cameraId));
        return ver != null && ver == 1;
    }

    public static boolean isPreviewHQ(String cameraId) {
        // For a mod camera the method returns false before parsing. Otherwise the ID is parsed as
        // an integer, so a non-numeric ID throws NumberFormatException.
        return (!isModCamera()) && JsonConfig.getHQPreview(Integer.parseInt(cameraId));
    }

    public static boolean isZoomCropFullHeight() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.ZOOM_CROP_FULL_HEIGHT);
    }

    public static boolean isSceneDetectionDebug() {
        return SettingsManager.get(SettingsManager.AI_SCENE_DETECTION_DEBUG).getValue();
    }

    public static boolean isSceneDetectionSupported(String cameraId) {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = Mcf.getCapabilities(SettingsManager.getCameraSensorName(cameraId),
                Mcf.AVAILABLE_AI_SCENE_DETECT_MODES);

        return data != null;
    }

    public static boolean isSceneDetectionSupported() {
        return isSceneDetectionSupported(SettingsManager.getBackCamera());
    }

    public static boolean isSceneDetectionEnabled() {
        return isSceneDetectionSupported() &&
            SettingsManager.get(SettingsManager.AI_SCENE_DETECTION).getValue();
    }

    public static SettingsManager.Key<Boolean> getSceneAdjustmentSetting(@NonNull Scene targetScene) {
        // Maps a detected scene type to its user adjustment setting; scene types not listed return
        // null.
        switch (targetScene.getSceneType()) {
            case FOOD:
                return SettingsManager.AI_SCENE_ADJUSTMENT_FOOD;
            case PET_MOTION:
                return SettingsManager.AI_SCENE_ADJUSTMENT_PET_MOTION;
            case PET_STILL:
                return SettingsManager.AI_SCENE_ADJUSTMENT_PET_STILL;
            case TODDLER_STILL:
                return SettingsManager.AI_SCENE_ADJUSTMENT_TODDLER_STILL;
            case TODDLER_MOTION:
                return SettingsManager.AI_SCENE_ADJUSTMENT_TODDLER_MOTION;
            case HOLIDAY_LIGHTS:
                return SettingsManager.AI_SCENE_ADJUSTMENT_HOLIDAY_LIGHTS;
            case SUNRISE_SUNSET:
                return SettingsManager.AI_SCENE_ADJUSTMENT_SUNSET_SUNRISE;
            case MOON:
                return SettingsManager.AI_SCENE_ADJUSTMENT_MOON;
            case FIREWORKS:
                return SettingsManager.AI_SCENE_ADJUSTMENT_FIREWORKS;
            default:
                return null;
        }
    }

    public static boolean isCurrentSceneAdjustmentStatusEnabled() {
        Scene currentScene = SceneDetectionManager.INSTANCE.getCurrentScene();
        // With no current scene, the answer is false.
        return currentScene != null && isSceneAdjustmentStatusEnabled(currentScene);
    }

    public static boolean isSceneAdjustmentStatusEnabled(@NonNull Scene targetScene) {
        // Opt-in scenes are always enabled without reading a setting. Other scenes use the setting
        // chosen by getSceneAdjustmentSetting.
        if (Scene.OptType.OPT_IN == targetScene.getOptType()) {
            return true;
        } else {
            return (boolean) SettingsManager.get(getSceneAdjustmentSetting(targetScene)).getValue();
        }
    }

    public static boolean isCurrentSceneFlashOffLocked() {
        Scene currentScene = SceneDetectionManager.INSTANCE.getCurrentScene();
        // Only a VendorTagScene can lock the flash off; other scenes, or no scene at all, give
        // false. The lock also needs the scene's adjustment to be enabled.
        if (!(currentScene instanceof VendorTagScene)) {
            return false;
        }

        return isCurrentSceneAdjustmentStatusEnabled() && ((VendorTagScene) currentScene).isFlashOffLocked();
    }

    public static boolean isBracketSizeFixed() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.BRACKET_SIZE_FIXED);
    }

    public static boolean isAnamorphicVideoSize() {
        // Applies only in the modes isCurrentVideoMode lists; the current VIDEO_SIZE must be one
        // of the anamorphic sizes.
        if (isCurrentVideoMode()) {
            VideoFormat videoFormat = SettingsManager.get(SettingsManager.VIDEO_SIZE).getValue();
            return VideoHelper.ANAMORPHIC_VIDEO_SIZES.contains(videoFormat.mVideoSize);
        }
        return false;
    }

    public static boolean isBGServiceProcessingSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.BG_SERVICE_PROCESSING);
    }

    public static boolean isPhotoSizeSettingSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PHOTO_SIZE_SETTING);
    }

    @Nullable
    public static String getMainPhysicalCameraId(String cameraId) {
        // May return null when the camera has no physical camera for that role;
        // getAuxPhysicalCameraId asks for the AUX role of the current camera.
        return SettingsManager.getPhysicalCameraId(cameraId, SettingsManager.PhysicalRole.MAIN);
    }

    @Nullable
    public static String getMainPhysicalCameraId() {
        return getMainPhysicalCameraId(SettingsManager.getCurrentCameraId());
    }

    @Nullable
    public static String getAuxPhysicalCameraId() {
        return SettingsManager.getPhysicalCameraId(SettingsManager.getCurrentCameraId(), SettingsManager.PhysicalRole.AUX);
    }

    public static boolean shouldLimitPortraitSize() {
        int memorySize = Util.getDevicePhysicalRamSizeGiB();
        // Needs a positive LIMIT_PORTRAIT_SIZE value (an absent value reads as -1), 3 GiB of RAM
        // or less, and depth or segmentation mode. For example, 4 GiB of RAM never limits.
        return CameraApp.getInstance().getAppFeatures().getValue(AppFeatures.Feature.LIMIT_PORTRAIT_SIZE, -1) > 0 &&
                memorySize <= 3 && (isDepthMode() || isSegmentationMode());
    }

    public static Size getLimitedPortraitSize(List<Size> sizeList) {
        Size limitedSize = SettingsManager.DEFAULT_SIZE;
        int maxAllowedSize = getMaxAllowedPortraitSize();
        if (sizeList != null) {
            for (Size size : sizeList) {
                if (PreviewSize.isAspectRatio(new PreviewSize(size), PreviewSize.AspectRatio.STANDARD)) {
                    // Starts from DEFAULT_SIZE and keeps a standard-aspect size only when it is
                    // wider than the best so far and its area is below the limit. With a limit of
                    // 8,000,000, 4000x3000 (12,000,000) is skipped and 3264x2448 (7,990,272) is
                    // kept. If nothing qualifies, or the list is null, DEFAULT_SIZE is returned.
                    if (size.getWidth() > limitedSize.getWidth() && size.getWidth() * size.getHeight() < maxAllowedSize) {
                        limitedSize = size;
                    }
                }
            }
        }
        return limitedSize;
    }

    private static int getMaxAllowedPortraitSize() {
        // LIMIT_PORTRAIT_SIZE counts millions of pixels: a value of 8, which is also the default
        // here, gives 8,000,000.
        return CameraApp.getInstance().getAppFeatures().getValue(AppFeatures.Feature.LIMIT_PORTRAIT_SIZE, 8) * 1000000;
    }

    public static boolean shouldLimitSurfaceSizeByDefault() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.LIMIT_SURFACE_SIZE_BY_DEFAULT);
    }

    /**
     * A TOP_BAR_PRO of 1 makes the middle page open pro photo (MODE_PHOTO_PRO). Any other value
     * opens photo (MODE_PHOTO).
     */
    public static int getMiddleMode() {
        int mode = SettingsManager.MODE_PHOTO;
        if (1 == SettingsManager.get(SettingsManager.TOP_BAR_PRO).getValue()) {
            mode = SettingsManager.MODE_PHOTO_PRO;
        }

        return mode;
    }

    public static CaptureIntent getCaptureIntent() {
        return SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue();
    }

    /**
     * Modes MODE_PHOTO_MACRO and MODE_PHOTO_MACRO_PRO are swapped for each other to follow
     * TOP_BAR_PRO: 1 gives MODE_PHOTO_MACRO_PRO, anything else gives MODE_PHOTO_MACRO. Other modes
     * pass through unchanged, as does everything when back macro is unsupported.
     */
    public static int formatMacroMode(int targetMode) {
        if (isBackMacroModeSupported() && (targetMode == SettingsManager.MODE_PHOTO_MACRO ||
                targetMode == SettingsManager.MODE_PHOTO_MACRO_PRO)) {
            if (1 == SettingsManager.get(SettingsManager.TOP_BAR_PRO).getValue()) {
                targetMode = SettingsManager.MODE_PHOTO_MACRO_PRO;
            } else {
                targetMode = SettingsManager.MODE_PHOTO_MACRO;
            }
        }
        return targetMode;
    }

    public static boolean isMaxStd() {
        Size currentPicSize = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        PreviewSize maxPicSize = SettingsManager.getMaxResolution(SettingsManager.getCurrentCameraId());

        // True when the picture size has a true standard aspect ratio and equals the current
        // camera's maximum resolution in both width and height.
        return PreviewSize.isTrueAspectRatio(currentPicSize, PreviewSize.AspectRatio.STANDARD) && currentPicSize != null && maxPicSize != null &&
                (currentPicSize.getHeight() == maxPicSize.height && currentPicSize.getWidth() == maxPicSize.width);
    }

    public static boolean isMiddlePageMode(int mode) {
        // These are the two modes getMiddleMode can return.
        return mode == SettingsManager.MODE_PHOTO || mode == SettingsManager.MODE_PHOTO_PRO;
    }

    public static boolean isRightPageMode(int mode) {
        return mode == SettingsManager.MODE_VIDEO;
    }

    public static boolean isLeftPageMode(int mode) {
        // Every mode besides photo, pro photo and video belongs to the left page.
        return !isMiddlePageMode(mode) && !isRightPageMode(mode);
    }

    public static boolean isProFamilyMode(int mode) {
        // Pro photo and macro pro form the pro family; exposure, reprocessing and file format
        // rules treat them alike.
        return mode == SettingsManager.MODE_PHOTO_PRO || mode == SettingsManager.MODE_PHOTO_MACRO_PRO;
    }

    public static boolean isMacroPhotoMode(int mode) {
        return mode == SettingsManager.MODE_PHOTO_MACRO || mode == SettingsManager.MODE_PHOTO_MACRO_PRO;
    }

    public static boolean isMacroProMode(int mode) {
        return mode == SettingsManager.MODE_PHOTO_MACRO_PRO;
    }

    public static boolean isMonoDepthMode(int mode) {
        // The modes tied to the dual camera values that getDualCameraModeByMode assigns, plus low
        // light.
        return mode == SettingsManager.MODE_PHOTO_MONO ||
                mode == SettingsManager.MODE_PHOTO_DEPTH ||
                mode == SettingsManager.MODE_PHOTO_SEGMENTATION ||
                mode == SettingsManager.MODE_PHOTO_LOWLIGHT ||
                mode == SettingsManager.MODE_VIDEO_MONO;
    }

    public static boolean isMacroMode(int mode) {
        return mode == SettingsManager.MODE_PHOTO_MACRO ||
                mode == SettingsManager.MODE_VIDEO_MACRO ||
                mode == SettingsManager.MODE_PHOTO_MACRO_PRO;
    }

    public static boolean isPhotoFamilyMode(int mode) {
        // Broader than isPhotoTypeMode: it also covers panorama, both selfie modes, pro, ultra
        // wide, text, cinemagraph and macro pro.
        return mode == SettingsManager.MODE_PHOTO ||
                mode == SettingsManager.MODE_PANORAMA ||
                mode == SettingsManager.MODE_LENOVO_SELFIE ||
                mode == SettingsManager.MODE_ARSELFIE ||
                mode == SettingsManager.MODE_PHOTO_PRO ||
                mode == SettingsManager.MODE_PHOTO_ULTRA_WIDE ||
                mode == SettingsManager.MODE_PHOTO_DEPTH ||
                mode == SettingsManager.MODE_PHOTO_SEGMENTATION ||
                mode == SettingsManager.MODE_PHOTO_LOWLIGHT ||
                mode == SettingsManager.MODE_PHOTO_MONO ||
                mode == SettingsManager.MODE_SELECT_COLOR ||
                mode == SettingsManager.MODE_TEXT ||
                mode == SettingsManager.MODE_SINGLE_BOKEH ||
                mode == SettingsManager.MODE_CINEMAGRAPH ||
                mode == SettingsManager.MODE_SUPER_NIGHT ||
                mode == SettingsManager.MODE_PHOTO_FILTER ||
                mode == SettingsManager.MODE_PHOTO_MACRO ||
                mode == SettingsManager.MODE_PHOTO_MACRO_PRO;
    }

    public static boolean isPhotoTypeMode(int mode) {
        // Narrower than isPhotoFamilyMode. This list gates MCF, reprocessing and dual camera use.
        return  mode == SettingsManager.MODE_PHOTO ||
                mode == SettingsManager.MODE_PHOTO_DEPTH ||
                mode == SettingsManager.MODE_PHOTO_SEGMENTATION ||
                mode == SettingsManager.MODE_PHOTO_LOWLIGHT ||
                mode == SettingsManager.MODE_PHOTO_MONO ||
                mode == SettingsManager.MODE_SELECT_COLOR ||
                mode == SettingsManager.MODE_SINGLE_BOKEH ||
                mode == SettingsManager.MODE_SUPER_NIGHT ||
                mode == SettingsManager.MODE_PHOTO_FILTER ||
                mode == SettingsManager.MODE_PHOTO_MACRO;
    }

    public static boolean isVideoTypeMode(int mode) {
        // Slow motion is not listed here, unlike in isCurrentVideoMode.
        return mode == SettingsManager.MODE_VIDEO ||
                mode == SettingsManager.MODE_VIDEO_MONO ||
                mode == SettingsManager.MODE_VIDEO_TIMELAPSE ||
                mode == SettingsManager.MODE_ARSELFIE_VIDEO ||
                mode == SettingsManager.MODE_VIDEO_MACRO;
    }

    /**
     * Maps a camera mode to its dual camera mode. When a physical back slave exists, modes
     * MODE_PHOTO_DEPTH and MODE_PHOTO_SEGMENTATION map to 2 and 4; otherwise to the logical 7 and
     * 8. Modes MODE_PHOTO_MONO and MODE_VIDEO_MONO map to 5 when mono is slaved, else 1.
     * MODE_SINGLE_BOKEH on the CLI display, and any unlisted mode, map to 0.
     */
    public static int getDualCameraModeByMode(int sceneMode) {
        switch (sceneMode) {
            case SettingsManager.MODE_SINGLE_BOKEH:
                if (isCurrentDisplayCli()) {
                    return 0;
                }
                // Otherwise handled like the depth mode
            case SettingsManager.MODE_PHOTO_DEPTH:
                return SettingsManager.getBackSlaveCamera() != null ? 2 : 7;
            case SettingsManager.MODE_PHOTO_LOWLIGHT:
                return 3;
            case SettingsManager.MODE_PHOTO_SEGMENTATION:
                return SettingsManager.getBackSlaveCamera() != null ? 4 : 8;
            case SettingsManager.MODE_PHOTO_MONO:
            case SettingsManager.MODE_VIDEO_MONO:
                return isMonoSlaved() ? 5 : 1;
            default:
                return 0;
        }
    }

    public static boolean isQcfaMode() {
        Size currentPictureSize = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        Size qcfaBinningSize = getQcfaBinningSizeOfCurrentCamera();
        // Needs a QCFA-capable current camera, photo or photo filter mode, and a picture size
        // strictly larger than the binning size in both dimensions. With binning 4000x3000,
        // 8000x6000 qualifies and 4000x3000 does not; isBinningMode covers the other side.
        return isQcfaSupportedByCurrentCamera() &&
                (isPhotoMode() || isPhotoFilterMode()) &&
                qcfaBinningSize != null &&
                (currentPictureSize.getWidth() > qcfaBinningSize.getWidth()
                        && currentPictureSize.getHeight() > qcfaBinningSize.getHeight());
    }

    public static boolean isQcfaSession(int session) {
        // isQcfaCaptureOngoing reads any QCFA_SESSION value other than 0 in QCFA mode as a capture
        // in progress.
        return SettingsManager.get(SettingsManager.QCFA_SESSION).getValue() == session;
    }

    public static boolean isQcfaCaptureOngoing() {
        return isQcfaMode() && !isQcfaSession(0);
    }

    public static boolean isQcfaRemosaicFinished() {
        return SettingsManager.get(SettingsManager.QCFA_REMOSAIC_FINISHED).getValue();
    }

    public static boolean isHwQcfa() {
        return isHwQcfa(SettingsManager.getCurrentCameraId());
    }

    public static boolean isHwQcfa(String cameraId) {
        CameraCharacteristics characteristics = SettingsManager.getCharacteristics(cameraId);
        // Hardware remosaic needs readable characteristics and a positive vendor value; missing
        // characteristics give false.
        if (characteristics != null) {
            Integer supported = CustomKeyHelper.QCFA_V2_HW_REMOSAIC_KEY.getValue(cameraId, characteristics);
            return supported != null && supported > 0;
        }

        return false;
    }

    public static boolean isQcfaAllowed() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.QCFA);
    }

    public static boolean isQcfaSupported(String cameraId) {
        // isSwQcfa excludes hardware QCFA, so the two kinds never overlap, and a camera is
        // supported when either vendor key is positive.
        return isSwQcfa(cameraId) || isHwQcfa(cameraId);
    }

    public static boolean isSwQcfa(String cameraId) {
        return isQcfa(cameraId) && !isHwQcfa(cameraId);
    }

    public static boolean isQcfa(String cameraId) {
        CameraCharacteristics characteristics = SettingsManager.getCharacteristics(cameraId);
        if (characteristics != null) {
            Integer supported = CustomKeyHelper.QCFA_SENSOR_KEY.getValue(cameraId, characteristics);
            return supported != null && supported > 0;
        }

        return false;
    }

    public static boolean isQcfaSupportedByCurrentCamera() {
        return isQcfaSupported(SettingsManager.getCurrentCameraId());
    }

    public static boolean isQcfaUpscaleOnly() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.QCFA_UPSCALE_ONLY);
    }

    public static Size getQcfaSize() {
        return getQcfaSize(SettingsManager.getCurrentCameraId());
    }

    public static Size getQcfaSize(String cameraId) {
        CameraCharacteristics characteristics = SettingsManager.getCharacteristics(cameraId);

        // Dimensions come from the V2 key on hardware QCFA sensors and from the older key
        // otherwise. The first two elements are width and height, and a missing array gives null.
        int[] sensorSize = isHwQcfa(cameraId) ?
                CustomKeyHelper.QCFA_V2_DIMENSION_KEY.getValue(cameraId, characteristics) :
                CustomKeyHelper.QCFA_DIMENSION_KEY.getValue(cameraId, characteristics);
        return sensorSize != null ? new Size(sensorSize[0], sensorSize[1]) : null;
    }

    public static Size getQcfaBinningSizeOfCurrentCamera() {
        return getQcfaBinningSize(SettingsManager.getCurrentCameraId());
    }

    public static Size getQcfaBinningSize(String cameraId) {
        // Hardware QCFA reads the maximum input/output size from the V2 key; software QCFA always
        // uses SIZE_4M.
        if (isHwQcfa(cameraId)) {
            CameraCharacteristics characteristics = SettingsManager.getCharacteristics(cameraId);
            int[] maxSize = CustomKeyHelper.QCFA_V2_MAX_INPUT_OUTPUT_SIZE_KEY.getValue(cameraId, characteristics);
            return maxSize != null ? new Size(maxSize[0], maxSize[1]) : null;
        } else {
            return SettingsManager.SIZE_4M;
        }
    }

    public static List<Size> getHwQcfaHighResolutionSizes(String cameraId) {
        if (isHwQcfa(cameraId)) {
            CameraCharacteristics characteristics = SettingsManager.getCharacteristics(cameraId);
            int[] sizes = CustomKeyHelper.QCFA_V2_HIGH_RESOLUTION_SIZES_KEY.getValue(cameraId, characteristics);
            if (sizes != null) {
                List<Size> highRes = new ArrayList<>();
                // The array holds width and height pairs: {8000, 6000, 4000, 3000} yields
                // 8000x6000 and 4000x3000. Integer division drops an odd trailing element.
                for (int i = 0; i < sizes.length / 2; i++) {
                    highRes.add(new Size(sizes[i * 2], sizes[i * 2 + 1]));
                }
                return highRes;
            }
        }
        return null;
    }

    public static boolean isDebugCameraIdEnabled() {
        return SettingsManager.get(SettingsManager.DEBUG_CAMERA_ID_ENABLE).getValue();
    }

    public static boolean isBackMacroModeSupported() {
        // Needs both the feature and a known back macro camera ID; formatMacroMode passes modes
        // through unchanged when this is false.
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.BACK_MACRO_MODE)
                && SettingsManager.getBackMacroCamera() != null;
    }

    public static boolean isSlowMotionSupportedByBackWide() {
        // True when the back wide camera allows at least one VIDEO_SLOW_MO_SIZE.
        List<?> slowMoSizesList = SettingsManager.get(SettingsManager.VIDEO_SLOW_MO_SIZE).getAllowedSupportedValues(
                SettingsManager.getBackWideCamera());
        return slowMoSizesList.size() > 0;
    }

    public static boolean isBackWideSwitchFeature() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.BACK_WIDE_SWITCH);
    }

    public static boolean isBackWideSwitchSupported() {
        return isBackWideSwitchFeature() && SettingsManager.getBackWideCamera() != null;
    }

    public static boolean isBackWideSwitchAllowed() {
        // The current camera must be the back or back wide camera. The switch is blocked in the
        // physical depth group, dual mode 3, OCR, panorama and relighting, and slow motion also
        // needs slow motion sizes on the wide camera.
        return isBackWideSwitchSupported()
                && (SettingsManager.isCurrentBackCamera() || SettingsManager.isCurrentBackWideCamera())
                && !isDualDepthMode()
                && !isDualCameraMode(3)
                && !isOCRMode()
                && !SettingsHelper.isCurrentMode(SettingsManager.MODE_PANORAMA)
                && !isRelightingSelected()
                && (!isSlowMotionMode() || isSlowMotionSupportedByBackWide());
    }

    public static boolean isBackVideoSwitchFeature() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.BACK_VIDEO_SWITCH);
    }

    public static boolean isBackVideoSwitchSupported() {
        return isBackVideoSwitchFeature() && SettingsManager.getBackVideoCamera() != null;
    }

    public static boolean isBackVideoSwitchAllowed() {
        // The back video camera's allowed modes decide, together with being on the back or back
        // video camera.
        boolean allowedModes = isBackActionVideoModes(getCurrentMode());
        return isBackVideoSwitchSupported()
                && (SettingsManager.isCurrentBackCamera() || SettingsManager.isCurrentBackVideoCamera())
                && allowedModes;
    }

    public static boolean isBackActionVideoModes(int mode) {
        return SettingsManager.get(SettingsManager.MODE).getAllowedSupportedValues(SettingsManager.getBackVideoCamera()).contains(mode);
    }

    public static boolean isBackSwitchSupported() {
        // Both this and isBackSwitchAllowed accept the debug camera ID flag alone. The allowed
        // version swaps zoom blending support for isZoomButtonAllowed.
        return isBackWideSwitchSupported() || isBackVideoSwitchSupported() || isDebugCameraIdEnabled() || isZoomBlendingSupported();
    }

    public static boolean isBackSwitchAllowed() {
        return isBackWideSwitchAllowed() || isBackVideoSwitchAllowed() || isDebugCameraIdEnabled() || isZoomButtonAllowed();
    }

    public static boolean isZoomBlendingSupported() {
        // Needs at least two zoom blending segments and all four of the zoom blending, ultra wide,
        // tele and main back cameras.
        float[] segments = JsonConfig.getZoomBlendingSegments();
        return segments != null && segments.length > 1
                && SettingsManager.getBackZoomBlendingCamera() != null
                && SettingsManager.getBackUltraWideCamera() != null
                && SettingsManager.getBackTeleCamera() != null
                && SettingsManager.getBackCamera() != null;
    }

    /**
     * Zoom blending reaches video when the zoom blending camera supports the video mode.
     */
    public static boolean isZoomBlendingVideoSupported() {
        return isZoomBlendingSupported() && SettingsManager.get(SettingsManager.MODE)
                .getSupportedValues(SettingsManager.getBackZoomBlendingCamera())
                .contains(SettingsManager.MODE_VIDEO);
    }

    /**
     * In video without zoom blending, the ultra wide and wide cameras are switched by hand.
     */
    public static boolean isVideoKnifeSwitchCase() {
        return isCurrentVideoMode() && isZoomBlendingSupported() && !isZoomBlendingVideoSupported();
    }

    /**
     * The UX dump answers test tools, so it runs on engineering and test-signed builds only.
     */
    public static boolean isUxDumpSupported() {
        return !Util.USER_SIGNED_BUILD;
    }

    public static boolean isZoomButtonAllowed() {
        String currentCamera = SettingsManager.getCurrentCameraId();
        // The button is allowed on the zoom blending camera itself. On the main, ultra wide or
        // tele camera it needs the ultra wide camera to allow the current mode, and depth camera
        // switching also qualifies. Zoom blending support is always required.
        boolean isMainZoomCamera = Objects.equals(currentCamera, SettingsManager.getBackUltraWideCamera())
                || Objects.equals(currentCamera, SettingsManager.getBackTeleCamera())
                || Objects.equals(currentCamera, SettingsManager.getBackCamera());

        List<Integer> ultraWideAllowedModes = SettingsManager.get(SettingsManager.MODE).getAllowedSupportedValues(SettingsManager.getBackUltraWideCamera());
        boolean isUltraZoomCameraAllowedMode = ultraWideAllowedModes != null && ultraWideAllowedModes.contains(getCurrentMode());

        return isZoomBlendingSupported() && (SettingsManager.isCurrentZoomBlendingCamera() || (isMainZoomCamera && isUltraZoomCameraAllowedMode)
                || isDepthCameraSwitchAllowed());
    }

    public static boolean isZoomRangeLimited(VideoFormat targetFormat) {
        // A capture rate above 30 or an area larger than FHD limits the range. For example, 60 fps
        // at FHD is limited, a larger size at 30 fps is limited, and FHD at 30 fps is not.
        return (targetFormat.mVideoCaptureRate.getUpper() > 30 ||
                targetFormat.getArea() > VideoFormat.getArea(VideoFormat.FHD));
    }

    public static boolean isDepthCameraSwitchAllowed() {
        // Depth or segmentation mode with a supported logical depth 3X camera; the int overload
        // tests a given mode instead of the current one.
        return (isDepthMode() || isSegmentationMode()) && SettingsManager.isBackLogicalDepth3XCameraSupported();
    }

    public static boolean isDepthCameraSwitchAllowed(int mode) {
        return (mode == SettingsManager.MODE_PHOTO_DEPTH || mode == SettingsManager.MODE_PHOTO_SEGMENTATION) && SettingsManager.isBackLogicalDepth3XCameraSupported();
    }

    public static boolean isProModeSupported() {
        // Pro mode is off on the CLI display. isNewProModeSupported adds PRO_MODE_NEW_FEATURES,
        // and isKelvinSupported also excludes the 360 mod and the isHasselblad mod.
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PRO_MODE) && !isCurrentDisplayCli();
    }

    public static boolean isNewProModeSupported() {
        return isProModeSupported() && CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.PRO_MODE_NEW_FEATURES);
    }

    public static boolean isKelvinSupported() {
        return isNewProModeSupported() && !isMod360() && !isHasselblad();
    }

    public static boolean isHoldSteadySupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.HOLD_CAMERA_STEADY);
    }

    public static boolean isBinningMode() {
        Size currentPictureSize = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        Size qcfaBinningSize = getQcfaBinningSizeOfCurrentCamera();
        // Binning when the picture fits within the binning size in both dimensions: 4000x3000 fits
        // a 4000x3000 binning size. A size larger in only one dimension is neither binning nor
        // QCFA mode.
        return isQcfaSupportedByCurrentCamera() &&
                qcfaBinningSize != null &&
                (currentPictureSize.getWidth() <= qcfaBinningSize.getWidth()
                        && currentPictureSize.getHeight() <= qcfaBinningSize.getHeight());
    }

    public static Size getYuvImageSize(String cameraId, boolean isConstrained) {
        // isConstrained selects the YUV_420_888 output sizes; otherwise the stream configuration
        // map's reprocess input sizes are used. A null or empty result gives null.
        Size[] sizes = isConstrained ? SettingsManager.getOutputSizes(cameraId, ImageFormat.YUV_420_888) :
                SettingsManager.getStreamConfigurationMap(cameraId).getInputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) {
            return null;
        } else if (isBinningMode()) {
            // Select the first size not larger than the binning size with a matching aspect ratio
            Size binningSize = getQcfaBinningSizeOfCurrentCamera();
            for (Size size: sizes) {
                // Takes the first size in array order that fits the binning area and whose aspect
                // ratio differs by at most 0.05. If none matches, the result is null and the later
                // branches are not tried.
                if (SizeUtility.getArea(binningSize) >= SizeUtility.getArea(size) &&
                        Math.abs(SizeUtility.getAspectRatio(binningSize) - SizeUtility.getAspectRatio(size)) <= 0.05f) {
                    return size;
                }
            }
            return null;
        } else if (isQcfaCaptureOngoing()) {
            // Use the actual qcfa upscale size for reprocess request
            return getQcfaSize();
        } else if (isQcfaMode() && isHwQcfa()) {
            // Pick smaller quad bayer reprocessing size for regular reprocess request
            return getQcfaBinningSizeOfCurrentCamera();
        } else if (shouldLimitPortraitSize()) {
            // Portrait limiting picks from the same size list; if no size qualifies,
            // getLimitedPortraitSize returns DEFAULT_SIZE.
            return getLimitedPortraitSize(Arrays.asList(sizes));
        } else {
            // Otherwise the first listed size is used, in the order SettingsManager returns them.
            return sizes[0];
        }
    }

    public static boolean isRTBokehSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        // Checks the current sensor; isRTBokehBarSupported also needs depth mode.
        int[] data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_REALTIME_BOKEH_MODES);
        return data != null;
    }

    public static boolean isRTBokehBarSupported() {
        return isRTBokehSupported() && isDepthMode();
    }

    public static boolean isSegmentationModeSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] soft_data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                Mcf.AVAILABLE_SEGMENTATION_MODES);
        int[] hard_data = Mcf.getCapabilities(SettingsManager.getCameraSensorName(SettingsManager.getBackCamera()),
                Mcf.AVAILABLE_SEGMENTATION_MODES);
        // Either the current sensor or the back camera's sensor listing segmentation modes is
        // enough.
        return soft_data != null || hard_data != null;
    }

    public static boolean isSingleCameraBokehSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_MCF_SF_BOKEH_MODES);
        return data != null;
    }

    public static boolean isSingleCameraBokehSupportedOnDevice() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        // Loops over all camera IDs and stops at the first sensor that lists the capability; no
        // cameras gives false.
        for (String cameraId : SettingsManager.getCameraIds()) {
            int[] data = Mcf.getCapabilities(SettingsManager.getCameraSensorName(cameraId), Mcf.AVAILABLE_MCF_SF_BOKEH_MODES);
            if (data != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRTCameraBokehSupportedOnDevice() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        for (String cameraId : SettingsManager.getCameraIds()) {
            int[] data = Mcf.getCapabilities(SettingsManager.getCameraSensorName(cameraId), Mcf.AVAILABLE_REALTIME_BOKEH_MODES);
            if (data != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSuperNightSupported() {
        // A SUPER_NIGHT level of 0, the default, means unsupported. Special devices are always
        // unsupported, whatever the level.
        int superNightLev = CameraApp.getInstance().getAppFeatures().getValue(AppFeatures.Feature.SUPER_NIGHT, 0);
        if (Util.isSpecialDevice()) {
            return false;
        } else {
            return superNightLev > 0;
        }
    }

    public static boolean isMcfSuperNightSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_SUPERNIGHT_MODES);
        return data != null;
    }

    public static List<String> getSupportedRelightingLightTypes() {
        // Skips empty IDs and returns the first non-empty list in camera ID order, or null if
        // none. Each camera's call runs the persisted read again.
        for (String id : SettingsManager.getCameraIds()) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }

            List<String> typeList = getSupportedRelightingLightTypes(id);
            if (typeList != null && !typeList.isEmpty()) {
                return typeList;
            }
        }

        return null;
    }

    public static List<String> getSupportedRelightingLightTypes(String cameraId) {
        // First, read all Relighting light types available on the device
        final Setting setting = SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE);
        // The read happens on every call, so this query also refreshes the setting from its
        // persisted store.
        setting.getPersistBehavior().performRead(setting);

        // Second, get the supported Relighting light types for the specific camera ID
        return SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE).getSupportedValues(cameraId);
    }

    /**
     * Check whether Relighting is supported on the current (active) camera with Mcf library
     */
    public static boolean isRelightingSupported() {
        // Needs an initialized Mcf, a display other than the CLI, the RELIGHTING feature, and Mcf
        // relighting modes for the current sensor. isRelightingSupportedOnDevice drops the CLI
        // check and accepts any camera.
        if (!Mcf.isInitialized()|| isCurrentDisplayCli()) {
            return false;
        }

        if (!CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.RELIGHTING)) {
            return false;
        }

        final String sensorName = SettingsManager.getCurrentCameraSensorName();
        int[] data = Mcf.getCapabilities(sensorName, Mcf.AVAILABLE_RELIGHTING_MODES);
        return data != null;
    }

    public static boolean isRelightingSupportedOnDevice() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        if (!CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.RELIGHTING)) {
            return false;
        }

        for (String cameraId : SettingsManager.getCameraIds()) {
            int[] data = Mcf.getCapabilities(SettingsManager.getCameraSensorName(cameraId), Mcf.AVAILABLE_RELIGHTING_MODES);
            if (data != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean is3DHdrSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.VIDEO_3D_HDR);
    }

    public static boolean isMcfWatermarkSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_WATERMARK_MODES);

        return data != null;
    }

    public static boolean isMcfImageRefinerSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        int[] data = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_IMAGE_REFINER_MODES);

        return data != null;
    }

    public static boolean isMLrnSupported() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        // Only the presence of the MLrn training capability for the current sensor counts.
        return Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_MLRN_TRAINING) != null;
    }

    public static List<String> getMLrnGroundTruthsSupported() {
        final String cameraId = SettingsManager.getCurrentCameraId();

        // First, read all ground truths available on the device
        final Setting setting = SettingsManager.get(SettingsManager.MCF_MLRN_GROUND_TRUTHS);
        // As with relighting types, the persisted read runs before the supported values are
        // filtered for the camera.
        setting.getPersistBehavior().performRead(setting);

        // Second, get the supported ground truths for the current camera ID
        return SettingsManager.get(SettingsManager.MCF_MLRN_GROUND_TRUTHS).getSupportedValues(cameraId);
    }

    public static boolean isMlModelInceptionCapable() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        // Each ML model has a capable check, Mcf listing the model for the current sensor, and an
        // enabled check that also needs the model's user setting.
        return Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_ML_MODEL_INCEPTION) != null;
    }

    public static boolean isMlModelInceptionEnabled() {
        // The setting is read first, but the model is enabled only when both it and the capability
        // hold.
        final boolean enabled = SettingsManager.get(SettingsManager.MCF_ML_MODEL_INCEPTION).getValue();
        return isMlModelInceptionCapable() && enabled;
    }

    public static boolean isMlModelSsdMobilenetCapable() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        return Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_ML_MODEL_SSDMOBILENET) != null;
    }

    public static boolean isMlModelSsdMobilenetEnabled() {
        final boolean enabled = SettingsManager.get(SettingsManager.MCF_ML_MODEL_SSDMOBILENET).getValue();
        return isMlModelSsdMobilenetCapable() && enabled;
    }

    public static boolean isMlModelHandsSsdCapable() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        return Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_ML_MODEL_HANDSSSD) != null;
    }

    public static boolean isMlModelHandsSsdEnabled() {
        final boolean enabled = SettingsManager.get(SettingsManager.MCF_ML_MODEL_HANDSSSD).getValue();
        return isMlModelHandsSsdCapable() && enabled;
    }

    public static boolean isMlModelGestureMV1Capable() {
        if (!Mcf.isInitialized()) {
            return false;
        }

        return Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(), Mcf.AVAILABLE_ML_MODEL_GESTURE_MV1) != null;
    }

    public static boolean isMlModelGestureMV1Enabled() {
        final boolean enabled = SettingsManager.get(SettingsManager.MCF_ML_MODEL_GESTURE_MV1).getValue();
        return isMlModelGestureMV1Capable() && enabled;
    }

    public static boolean isVideoTimelapseSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.VIDEO_TIMELAPSE);
    }

    public static boolean isBuildVariant(String variant) {
        // Only when both names are empty does the method return false at once.
        if(TextUtils.isEmpty(Build.DEVICE) && TextUtils.isEmpty(Build.PRODUCT)){
            return false;
        }

        Set<String> variants = new HashSet<>();
        // Both names are lowercased and split, and the variant is lowercased too, so the match
        // ignores case. For example, a device name "name_abc_def" contributes "abc" and "def".
        variants.addAll(getVariants(Build.DEVICE.toLowerCase()));
        variants.addAll(getVariants(Build.PRODUCT.toLowerCase()));

        return variants.size() > 0 && variants.contains(variant.toLowerCase());
    }

    private static List<String> getVariants(String str) {
        List<String> list = new ArrayList<>(Arrays.asList(str.split(VARIANT_DELIMITER)));
        // Removes the segment before the first delimiter, so a name without a delimiter
        // contributes no variants.
        list.remove(0);
        return list;
    }

    public static boolean isGoogleFiBuild() {
        return isBuildVariant(VARIANT_FI);
    }

    public static boolean isPostCaptureReview() {
        // Review follows capture in three cases: any service launch; the isHasselblad mod in photo
        // or pro family modes with POST_CAPTURE_REVIEW nonzero; or a required print review.
        return isServiceMode()
                || ((isHasselblad() && (isPhotoMode() || isProFamilyMode()))
                && (SettingsManager.get(SettingsManager.POST_CAPTURE_REVIEW).getValue() != 0))
                || isPrintReviewRequired();
    }

    public static boolean isPrintReviewRequired() {
        // Needs POST_CAPTURE_REVIEW_PRINT nonzero, an attached print mod, and photo, pro family or
        // mono mode.
        return (SettingsManager.get(SettingsManager.POST_CAPTURE_REVIEW_PRINT).getValue() != 0)
                && ModHelper.isInstaPrintAttached()
                && (isPhotoMode() || isProFamilyMode() || isCurrentMode(SettingsManager.MODE_PHOTO_MONO));
    }

    public static boolean isFaceBeautyOn() {
        String cameraId = SettingsManager.getCurrentCameraId();
        // A camera offering one allowed value or none always reads as off; otherwise any nonzero
        // FACE_BEAUTY value is on.
        return (SettingsManager.get(SettingsManager.FACE_BEAUTY).getAllowedSupportedValues(cameraId)).size() > 1 &&
                SettingsManager.get(SettingsManager.FACE_BEAUTY).getValue() != 0;
    }

    public static boolean isGeoAvailable() {
        boolean isGeoEnabled =  SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE).getValue();
        int geoStatus = SettingsManager.get(SettingsManager.GEO_LOCATION_STATUS).getValue();
        // Location counts only when enabled and when the status equals 4; every other status
        // fails.
        return isGeoEnabled && geoStatus == 4;
    }

    public static boolean isCaptureAllowed() {
        int state = SettingsManager.get(SettingsManager.RTBOKEH_STATES).getValue();
        boolean segmentationMode = isSegmentationMode();
        boolean isStateEnabled = state == 0;
        boolean isStateGenerating = state == 3;

        // Relighting is checked first: capture is then allowed unless the state is 3 (generating).
        // Otherwise segmentation needs state 0, and other modes are always allowed. For example,
        // segmentation in state 3 gives false, and photo mode in state 3 gives true.
        if(isRelightingSelected()) {
            return !isStateGenerating;
        }

        return !segmentationMode || isStateEnabled;
    }

    public static boolean isMotionPhotosSupported() {
        int mode = getCurrentMode();
        // No mod camera, no service launch, photo or macro photo mode, and not on the CLI display.
        return !isModCamera() && !isServiceMode() && (mode == SettingsManager.MODE_PHOTO || mode == SettingsManager.MODE_PHOTO_MACRO)
                && !isCurrentDisplayCli();
    }

    public static boolean isMotionPhotoEnabled() {
        final int motionPhotoState = SettingsManager.get(SettingsManager.MOTION_PHOTOS).getValue();
        // States 1 and 2 both count as enabled, and MCF must also be allowed and initialized.
        // isMotionPhotoOn accepts only state 1 and skips the MCF checks.
        return isMcfSupportedByAnyCamera() && Mcf.isInitialized()
                                           && isMotionPhotosSupported()
                                           && (motionPhotoState == 1
                                              || motionPhotoState == 2);
    }

    public static boolean isMotionPhotoOn() {
        final int motionPhotoState = SettingsManager.get(SettingsManager.MOTION_PHOTOS).getValue();
        return isMotionPhotosSupported() && motionPhotoState == 1;
    }

    public static boolean isMotionPhotosDefaultOff() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.MOTION_PHOTOS_DEFAULT_OFF);
    }

    public static boolean isDualScreenSupported() {
        // Needs a CLI display to exist while the current display is not the CLI, no mod camera,
        // and no service launch.
        return hasCliDisplay() && !isCurrentDisplayCli() && !isModCamera() && !isServiceMode();
    }

    public static boolean isDualScreenSupported(boolean isCliDisplay, boolean isModCamera) {
        // Same rule as isDualScreenSupported(), but the caller supplies the CLI and mod flags
        // instead of having them read from settings.
        return hasCliDisplay() && !isCliDisplay && !isModCamera && !isServiceMode();
    }
}
