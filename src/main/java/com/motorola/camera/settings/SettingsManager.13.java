package com.motorola.camera.settings;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchPrinterTask;
import com.motorola.camera.utility.SizeUtility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Class for managing settings
 */
public class SettingsManager {
    private static final String TAG;

    public static final Key<Integer> FLASH;
    public static final Key<Integer> TORCH;

    public static final Key<Integer> HDR;
    public static final Key<Integer> VIDEO_3D_HDR;
    public static final Key<Integer> VIDEO_STABILIZATION;
    public static final Key<Integer> TIMER;

    public static final Key<Boolean> AE_FPS_DEBUG_ENABLE;
    public static final Key<Range> AE_FPS_RANGE;
    public static final Key<Range> AE_FPS_RANGE_FRNT_OVR;
    public static final Key<Range> AE_FPS_RANGE_BACK_OVR;
    public static final Key<Integer> ALWAYS_AWARE;
    public static final Key<Integer> POST_CAPTURE_REVIEW;
    public static final Key<Boolean> FRONT_MIRROR;
    public static final Key<Integer> FACE_BEAUTY;

    public static final Key<Integer> DUAL_CAMERA_MODE;

    public static final Key<Boolean> MOT_MOD_CAMERA;
    public static final Key<Integer> MOT_MOD_ZOOM_MAX;
    public static final Key<Integer> MOT_MOD_OPTICAL_ZOOM_MAX;
    public static final Key<Boolean> MOT_MOD_USE_DIGITAL_ZOOM;
    public static final Key<Boolean> HASSELBLAD_MENU;

    public static final Key<Integer> POST_CAPTURE_REVIEW_PRINT;

    public static final Key<String> LANGUAGE_SELECT;

    //MCF
    public static final Key<Integer> MCF_AUTO_CAPTURE_SMILE;
    public static final Key<Integer> MCF_AUTO_CAPTURE_GESTURE;
    public static final Key<Integer> MCF_COMPOSITION_CAPTURE;

    public static final Range<Integer> AE_FPS_DEFAULT;

    public static final List<Boolean> TRUE_FALSE;
    public static final List<Boolean> FALSE_LIST;
    public static final List<Integer> AA_OCR_VALUES;
    public static final List<Integer> POST_CAPTURE_REVIEW_VALUES;
    public static final List<Integer> DUAL_MODE_VALUES_1;
    public static final List<Integer> DUAL_MODE_VALUES_2;
    public static final List<Integer> DUAL_MODE_VALUES_LOGICAL;

    private static final Double ASPECT_TOLERANCE;

    /**
     * Everything is first reset to its base state: all allowed except VIDEO_3D_HDR. The switch
     * then only disables settings, apart from re-enabling VIDEO_3D_HDR for mode 1. The reset must
     * stay first, or restrictions from a previous mode would carry over. Modes not listed keep the
     * base state.
     */
    private static void enableUiSettings(int mode) {

        get(HDR).enableAllowed(true);
        get(VIDEO_3D_HDR).enableAllowed(false);
        get(FLASH).enableAllowed(true);
        get(TORCH).enableAllowed(true);
        get(FACE_BEAUTY).enableAllowed(SettingsHelper.isFaceBeautyAllowedMode(mode));
        get(TIMER).enableAllowed(true);
        get(VIDEO_STABILIZATION).enableAllowed(!FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.VIDEO_STABILIZATION));
        get(DUAL_CAMERA_MODE).enableAllowed(true);
        get(HASSELBLAD_MENU).enableAllowed(true);
        get(LANGUAGE_SELECT).enableAllowed(true);
        get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(true);
        get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(true);
        get(MCF_COMPOSITION_CAPTURE).enableAllowed(true);
        switch (mode) {
            case 0:
            case 6:
            case 7:
            case 12:
            case 17:
            case 23:
            case 24:
            case 25:
                if (SettingsHelper.isCurrentDisplayCli()) {
                    get(HDR).enableAllowed(false);
                    get(FLASH).enableAllowed(false);
                } else {
                    get(TORCH).enableAllowed(false);
                }
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                break;
            case 1:
            case 3:
            case 8:
            case 13:
            case 26:
                get(HDR).enableAllowed(false);
                get(FLASH).enableAllowed(false);
                get(TIMER).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(!SettingsHelper.isCurrentDisplayCli() && mode != 3);
                get(HASSELBLAD_MENU).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                if (mode == 1) {
                    get(VIDEO_3D_HDR).enableAllowed(true);
                }
                break;
            case 2:
            case 9:
            case 19:
                get(HDR).enableAllowed(false);
                get(FLASH).enableAllowed(false);
                get(TORCH).enableAllowed(false);
                get(TIMER).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(HASSELBLAD_MENU).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                break;
            case 4:
            case 5:
            case 27:
                get(HDR).enableAllowed(false);
                get(TORCH).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                break;
            // Unlike the neighbouring groups, mode 14 keeps TORCH and LANGUAGE_SELECT allowed.
            case 14:
                get(HDR).enableAllowed(false);
                get(FLASH).enableAllowed(false);
                get(TIMER).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(HASSELBLAD_MENU).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_SMILE).enableAllowed(false);
                get(MCF_AUTO_CAPTURE_GESTURE).enableAllowed(false);
                get(MCF_COMPOSITION_CAPTURE).enableAllowed(false);
                break;
            case 16:
                get(TIMER).enableAllowed(false);
                get(TORCH).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                break;
            case 18:
                get(TORCH).enableAllowed(false);
                get(VIDEO_STABILIZATION).enableAllowed(false);
                get(LANGUAGE_SELECT).enableAllowed(false);
                break;
            default:
                break;
        }
    }

    /**
     * The size is matched on height when portrait and on width otherwise. The target is capped at
     * 1080. The closest matching-ratio size wins, and the first size wins on a tie. For example,
     * with a target of 1080 and portrait heights 720, 1080 and 1440, the result is 1080. A null
     * list or an empty list returns null. streamToMatch must be non-null.
     */
    public static PreviewSize getOptimalPreviewSize(Point display, List<PreviewSize> sizes, StreamRequest streamToMatch) {
        final boolean portrait = !(SettingsHelper.isSensorOrientationSameAsScreen() && !SettingsHelper.isBackVideoSwitchAllowed());
        PreviewSize target = new PreviewSize(display);

        if (Util.DEBUG) {
            Log.d(TAG, "target preview: " + streamToMatch + " " + target.toString());
        }

        if (sizes == null) {
            return null;
        }
        PreviewSize optimalSize = null;

        int previewTargetSize = 0;

        if (SizeUtility.isSizeValid(streamToMatch.mMaxSize)) {
            previewTargetSize = portrait ?
                    streamToMatch.mMaxSize.getHeight() : streamToMatch.mMaxSize.getWidth();
        } else {
            // With no valid stream size, the display width is used, falling back to the display
            // height when the width is 0.
            previewTargetSize = target.width > 0 ? target.width : target.height;
        }
        previewTargetSize = Math.min(1080, previewTargetSize);

        int minDiff = Integer.MAX_VALUE;
        for (PreviewSize size : sizes) {

            if (Util.DEBUG) {
                Log.d(TAG, "supported preview size: " + size.toString() +
                        ", aspect ratio: " + size.getTrueAspectRatio());
            }

            if (!SizeUtility.isSameAspectRatio(streamToMatch.mRatio, size.getTrueAspectRatio())) {
                continue;
            }
            final int previewSize = portrait ? size.height : size.width;
            // When back video switching is allowed, sizes above 1080 on the matched side are never
            // chosen here. The fallback loop below does not apply this limit.
            if (SettingsHelper.isBackVideoSwitchAllowed() &&
                    previewSize > 1080) {
                continue;
            }
            int diff = Math.abs(previewSize - previewTargetSize);
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        // No size matches the aspect ratio: fall back to the closest size of any ratio.
        if (optimalSize == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "No preview size match the aspect ratio");
            }

            minDiff = Integer.MAX_VALUE;
            for (PreviewSize size : sizes) {
                int previewSize = portrait ? size.height : size.width;
                int diff = Math.abs(previewSize - previewTargetSize);
                if (diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            }
        }

        if (Util.DEBUG) {
            if (optimalSize != null) {
                Log.d(TAG, String
                        .format("Optimal preview size is %sx%s", optimalSize.width, optimalSize.height));
            } else {
                Log.w(TAG, "optimalSize == null");
            }
        }

        return optimalSize;
    }

    static public void setupAeFpsRange() {
        Range aeFpsRange;
        String camId;
        boolean overrideSet;

        // Check if override is set for current camera
        camId = SettingsManager.getFrontCamera();
        // The front override is used only when a front camera exists and is the current one. Every
        // other camera, including when there is no front camera, reads the back override.
        if ((camId != null) && (camId.equals(SettingsManager.getCurrentCameraId()))) {
            aeFpsRange = get(SettingsManager.AE_FPS_RANGE_FRNT_OVR).getValue();
        } else {
            aeFpsRange = get(SettingsManager.AE_FPS_RANGE_BACK_OVR).getValue();
        }
        // AE_FPS_DEFAULT marks "no override". Any other stored value for the current side takes
        // priority over the camera's own ranges.
        overrideSet = !(SettingsManager.AE_FPS_DEFAULT.equals(aeFpsRange));

        // Use the fps range matching the camera
        if (!overrideSet) {
            Range<Integer>[] availableRanges = SettingsManager.getCameraCharacteristic(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            aeFpsRange = SettingsManager.getOptimalFpsRange(availableRanges);
        }

        // Read current value of aeFpsRange_private setting key
        boolean fpsDebugFlag = get(SettingsManager.AE_FPS_DEBUG_ENABLE).getValue();
        Range fpsDebugRange = get(SettingsManager.AE_FPS_RANGE).getValue();

        // Overload fpsRange with any persist overrides IF debug override enabled
        if (Util.DEBUG && aeFpsRange != null && fpsDebugRange != null &&
                fpsDebugFlag && !(aeFpsRange.equals(fpsDebugRange)) &&
                ((int) fpsDebugRange.getLower() <= (int) fpsDebugRange.getUpper()) &&
                ((int) fpsDebugRange.getUpper() >= (int) aeFpsRange.getLower())) {
            Log.d(TAG, "Persist fps:" + fpsDebugRange.toString());
            int newLower = Math.max((int) fpsDebugRange.getLower(), (int) aeFpsRange.getLower());
            int newUpper = Math.min((int) fpsDebugRange.getUpper(), (int) aeFpsRange.getUpper());

            aeFpsRange = new Range(newLower, newUpper);
        }

        // Update aeFpsRange value if valid range found
        if ((aeFpsRange != null) && !(SettingsManager.AE_FPS_DEFAULT.equals(aeFpsRange))) {
            SettingsManager.set(SettingsManager.AE_FPS_RANGE, aeFpsRange);
        }
    }

    /**
     * Sets "Front Camera Mirror" preference based on Motion Photo. Only "off" is allowed
     * while Motion Photo is enabled.
     */
    private static void setupFrontMirror() {
        final boolean isMotionPhotoEnabled = SettingsHelper.isMotionPhotoEnabled();
        final Setting<Boolean> frontMirror = SettingsManager.get(FRONT_MIRROR);

        // The allowed list is narrowed before the value is forced, so that false is always inside
        // it. When Motion Photo is off, the persisted choice is read again, which restores the
        // mirror setting after Motion Photo turned it off.
        frontMirror.setAllowedValues(isMotionPhotoEnabled ? FALSE_LIST : TRUE_FALSE);

        if (isMotionPhotoEnabled) {
            frontMirror.setValueFromPersist(false);
        } else {
            frontMirror.getPersistBehavior().performRead(frontMirror);
        }
    }

    private static void setupDualCameraSupportedValues(String cameraId) {
        String backCameraId = getBackCamera();
        String backSlaveCameraId = getBackSlaveCamera();
        String backMonoCameraId = getBackMonoCamera();
        String backDepthCameraId = getBackLogicalDepthCamera();

        if (backCameraId != null && backSlaveCameraId != null && (Objects.equals(backCameraId, cameraId) || Objects
                .equals(backSlaveCameraId, cameraId))) {
            if (backMonoCameraId != null) {
                setSupportedValues(cameraId, DUAL_CAMERA_MODE, DUAL_MODE_VALUES_1);
            } else {
                setSupportedValues(cameraId, DUAL_CAMERA_MODE, DUAL_MODE_VALUES_2);
            }
        } else if (backDepthCameraId != null && SettingsHelper.isBackCamera(cameraId)) {
            setSupportedValues(cameraId, DUAL_CAMERA_MODE, DUAL_MODE_VALUES_LOGICAL);
        } else {
            setSupportedValues(cameraId, DUAL_CAMERA_MODE, null);
        }
    }

    private static void setupDualCameraAllowedValues() {
        // When MCF is not initialized, the allowed values are left as they were, not cleared.
        if (!Mcf.isInitialized()) {
            Log.d(TAG, "Mcf is not initialized");
            return;

        }

        List<Integer> values = new ArrayList<>();
        String backCameraId = getBackCamera();
        String backSlaveCameraId = getBackSlaveCamera();
        String backMonoCameraId = getBackMonoCamera();
        String currentCameraId = getCurrentMappingCamera();

        // Mode 0 is always offered first when the current mapping camera is the back or back slave
        // camera of a full dual pair. Values 1 and 5 are mutually exclusive, as are 2 and 2+4 with
        // the segmentation add-on.
        if (SettingsHelper.isDualCameraSupported() &&
                backCameraId != null && backSlaveCameraId != null &&
                (Objects.equals(backCameraId, currentCameraId) || Objects
                        .equals(backSlaveCameraId, currentCameraId))) {
            values.add(0);
            if (backMonoCameraId != null && SettingsHelper.isMonoSupported()) {
                if (SettingsHelper.isMonoSlaved()) {
                    values.add(5);
                } else {
                    values.add(1);
                }
            }
            //Depth mode
            if (SettingsHelper.isDepthSupportedByHwRevision(currentCameraId) ||
                    SettingsHelper.isDepthSupportedByHwRevision(backCameraId)) {
                values.add(2);

                if (SettingsHelper.isSegmentationModeSupported()) {
                    values.add(4);
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "dual depth not supported by MCF");
                }
            }
            if (backMonoCameraId != null && !SettingsHelper.isAutoNightSupported()) {
                values.add(3);
            }
        }

        // Checked independently of the block above, so values 7 and 8 can follow that list. When
        // neither block applies, an empty list is set.
        if (SettingsHelper.isDualLogicalCameraSupported() && isBackLogicalDepthCameraSupported()) {
            values.add(7);

            if (SettingsHelper.isSegmentationModeSupported()) {
                values.add(8);
            }
        }
        setAllowedValues(DUAL_CAMERA_MODE, values);
    }

    public static void setupAlwaysAwareSupportedValues(String cameraId) {
        if (Objects.equals(getBackCamera(), cameraId)) {
            setSupportedValues(cameraId, ALWAYS_AWARE, AA_OCR_VALUES);
        } else {
            setSupportedValues(cameraId, ALWAYS_AWARE, null);
        }
    }

    public static void setupAlwaysAware() {
        //always aware
        Setting<Integer> alwaysAwareSetting = get(ALWAYS_AWARE);

        boolean isAlwaysAwareOn = alwaysAwareSetting.getValue() != 0;
        boolean isModCamera = get(MOT_MOD_CAMERA).getValue();
        boolean isDualCamSupported = SettingsHelper.isDualCameraMode(0) ||
                SettingsHelper.isDualCameraMode(1) ||
                SettingsHelper.isDualCameraMode(5);
        // Non-short-circuit &, so FeatureLimiter is queried even when an earlier operand is
        // already false.
        boolean alwaysAwareAllowed = isAlwaysAwareOn &
                !isModCamera &
                isDualCamSupported &
                !FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.ALWAYS_AWARE);

        alwaysAwareSetting.setAllowedValues(alwaysAwareAllowed ? AA_OCR_VALUES : null);

        // After narrowing, a current value that is no longer valid for the current camera is reset
        // to 0.
        if (!alwaysAwareSetting.getAllowedSupportedValues(getCurrentCameraId()).contains(alwaysAwareSetting.getValue())) {
            alwaysAwareSetting.setValueFromPersist(0);
        }
    }

    private static void setupModSettings(String cameraId) {
        String[] pairs;
        String dump = null;

        // Without the vendor key, dump stays null and mod settings are cleared.
        if (CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY != null) {
            CameraCharacteristics characteristics =
                    SettingsManager.getInstance().mCameraCharacteristicsMap.get(cameraId);
            dump = CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY.getValue(cameraId, characteristics);
        }

        // Mod parameters must be parsed before the zoom keys are read, because those keys are
        // filled from the parsed pairs.
        if (dump != null) {
            pairs = ModSettingsMapper.unflatten(dump);
            ModSettingsMapper.parseParametersToSettings(pairs);

            int mod_zoom_max = get(MOT_MOD_ZOOM_MAX).getValue();
            int mod_optical_zoom_max = get(MOT_MOD_OPTICAL_ZOOM_MAX).getValue();

            // The digital-zoom toggle is offered only when the total zoom exceeds the optical
            // zoom.
            if (mod_zoom_max > mod_optical_zoom_max) {
                setSupportedValues(MOT_MOD_USE_DIGITAL_ZOOM, TRUE_FALSE);
            } else {
                setSupportedValues(MOT_MOD_USE_DIGITAL_ZOOM, null);
            }

            List<Boolean> values = SettingsHelper.isHasselblad() ? TRUE_FALSE : null;
            SettingsManager.setSupportedValues(HASSELBLAD_MENU, values);
        } else {
            ModSettingsMapper.clearModSettings();
        }
    }

    private static void setupPostCaptureReview() {
        Setting<Integer> reviewSetting = get(POST_CAPTURE_REVIEW);
        CameraApp app = CameraApp.getInstance();

        // 0 = Off, 3 = 3 seconds, -1 = Persist
        if (SettingsHelper.isHasselblad() && !SettingsHelper.isServiceMode()) {
            reviewSetting.addValueToSummaryEntry(
                    0,
                    app.getString(R.string.main_setting_post_capture_review_off));
            reviewSetting
                    .addValueToSummaryEntry(3,
                            app.getString(R.string.second_3));
            reviewSetting.addValueToSummaryEntry(-1,
                    app.getString(R.string.setting_persist));
            setSupportedValues(POST_CAPTURE_REVIEW, POST_CAPTURE_REVIEW_VALUES);
        } else {
            setSupportedValues(POST_CAPTURE_REVIEW, Collections.singletonList(0));
            reviewSetting.setValueFromPersist(0);
        }

        //Setup post capture print.
        Setting<Integer> printSetting = get(POST_CAPTURE_REVIEW_PRINT);
        if (ModHelper.isInstaPrintAttached()
                && !SettingsHelper.isServiceMode()
                && LaunchPrinterTask.canHandlePrintOpt(app)) {
            printSetting.addValueToSummaryEntry(
                    0,
                    app.getString(R.string.main_setting_post_capture_review_off));
            printSetting.addValueToSummaryEntry(
                    3,
                    app.getString(R.string.second_3));
            printSetting.addValueToSummaryEntry(
                    -1,
                    app.getString(R.string.setting_persist));
            setSupportedValues(POST_CAPTURE_REVIEW_PRINT, POST_CAPTURE_REVIEW_VALUES);
            // The persisted print choice is read only after the new supported list is in place.
            // The review branch above does not read it again.
            printSetting.getPersistBehavior().performRead(printSetting);
        } else {
            setSupportedValues(POST_CAPTURE_REVIEW_PRINT, Collections.singletonList(0));
            printSetting.setValueFromPersist(0);
        }
    }

    /**
     * Sorts the array returned by getJpegPictureSizes in place and takes the last element as the
     * largest. A null array or an empty array throws.
     */
    public static PreviewSize getMaxResolution(String cameraId) {
        final Size[] maxSizes = getJpegPictureSizes(cameraId);
        Arrays.sort(maxSizes, new SizeUtility.SizeComparator());

        final Size maxSize = maxSizes[maxSizes.length - 1];
        return new PreviewSize(maxSize);
    }

    public static PreviewSize getSensorRawMaxResolution(String cameraId) {
        final Size[] maxSizes = getSensorRawPictureSizes(cameraId);
        // Null yields an empty PreviewSize. An empty array still throws on the index below.
        if (maxSizes == null) {
            Log.e(TAG, "getSensorRawPictureSizes return null, error!");
            return new PreviewSize();
        }
        Arrays.sort(maxSizes, new SizeUtility.SizeComparator());

        final Size maxSize = maxSizes[maxSizes.length - 1];
        return new PreviewSize(maxSize);
    }

    /**
     * Takes the first size, in the order getJpegPictureSizes returns them, whose area fits within
     * the binning size and whose aspect ratio is within ASPECT_TOLERANCE. This is not necessarily
     * the largest such size. Throws when none qualifies.
     */
    public static PreviewSize getMaxResolutionForBinning(String cameraId) {
        PreviewSize maxSize = null;
        final Size[] maxSizes = getJpegPictureSizes(cameraId);
        final Size binningSize = SettingsHelper.getQcfaBinningSize(cameraId);

        for (Size size : maxSizes) {
            // Skip sizes larger than the binning size
            if (SizeUtility.getArea(binningSize) < SizeUtility.getArea(size)) {
                continue;
            }

            // Skip sizes whose aspect ratio is outside the tolerance
            if (Math.abs(SizeUtility.getAspectRatio(binningSize) - SizeUtility.getAspectRatio(size)) > ASPECT_TOLERANCE) {
                continue;
            }
            maxSize = new PreviewSize(size);
            break;
        }
        if (!PreviewSize.isValid(maxSize)) {
            throw new RuntimeException("No suitable binning size found!");
        }

        return maxSize;
    }

    /**
     * Takes the first size in array order with the CLI photo aspect ratio. Throws when none
     * matches.
     */
    private static Size getMaxResolutionForCli(String cameraId) {
        Size maxSize = null;
        final Size[] maxSizes = getJpegPictureSizes(cameraId);
        for (Size size : maxSizes) {
            if (PreviewSize.isTrueAspectRatio(size, PreviewSize.AspectRatio.CLI_PHOTO)) {
                maxSize = size;
                break;
            }
        }
        if (!SizeUtility.isSizeValid(maxSize)) {
            throw new RuntimeException("No suitable cli picture size found!");
        }

        return maxSize;
    }

    /**
     * Returns null for a null or empty array, and also when no range contains 30 fps. In that case
     * the sentinel 400 stays in place and the second pass matches only ranges whose lower bound is
     * exactly 400.
     */
    public static Range<Integer> getOptimalFpsRange(Range<Integer>[] fpsRange) {
        if ((fpsRange == null) || (fpsRange.length == 0)) {
            Log.e(TAG, "No supported frame rates returned!");
            return null;
        }

        // Find the lowest lower bound among the ranges that contain 30 FPS
        int listIdx;
        int lower;
        int upper;
        int optimalFrameRate = 400;
        // The lowest lower bound among ranges where lower <= 30 <= upper. For {[15,30], [15,60],
        // [30,30], [7,24]}, [7,24] is skipped because it does not reach 30, so the result is 15.
        for (Range<Integer> frameRate : fpsRange) {
            lower = frameRate.getLower();
            upper = frameRate.getUpper();
            if ((upper >= 30) && (lower <= 30) && (lower < optimalFrameRate)) {
                optimalFrameRate = lower;
            }
        }

        // Among the ranges with that lower bound, pick the one with the highest upper bound
        int optimalIdx = -1;
        int optimalRangeMax = 0;
        // Among ranges starting at that lower bound, the highest upper bound wins. In the example
        // above this is [15,60]. The strict < keeps the first range when upper bounds tie, and
        // optimalRangeMax starting at 0 means an upper bound of 0 is never picked.
        for (listIdx = 0; listIdx < fpsRange.length; listIdx++) {
            lower = fpsRange[listIdx].getLower();
            upper = fpsRange[listIdx].getUpper();
            if (lower == optimalFrameRate) {
                if (optimalRangeMax < upper) {
                    optimalIdx = listIdx;
                    optimalRangeMax = upper;
                }
            }
        }
        if (optimalIdx >= 0) {
            return fpsRange[optimalIdx];
        }

        Log.e(TAG, "Can't find an appropriate frame rate range!");
        return null;
    }
}
