package com.motorola.camera.settings;
import android.graphics.Rect;

import com.motorola.camera.ARSelfieHelper;
import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.MotoLiveStreamHelper;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.YouTubeLiveStreamHelper;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.utility.LensApiHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static holder of setting keys and of the per-camera supported and allowed value lists, built
 * from the cameras present and the app features.
 */
public class SettingsManager {

    public static final Key<Integer> FLASH;
    public static final Key<Integer> TORCH;
    public static final Key<Integer> SW_FLASH;
    public static final Key<Integer> HW_FLASH;
    public static final Key<CaptureIntent> CAPTURE_INTENT;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE;
    public static final Key<Rect> ZOOM_CROP_REGION;
    public static final Key<Rect> ZOOM_CROP_REGION_SLV;
    public static final Key<Integer> MODE;
    public static final Key<Integer> CAPTURE_ACTION;
    public static final Key<Boolean> REPROC_ALLOW;
    public static final Key<Integer> DUAL_CAMERA_MODE;
    public static final Key<Integer> TOP_BAR_PRO;

    public static final Rect SCALAR_CROP_DEFAULT;
    public static final Rect SCALAR_CROP_DEFAULT_SLV;

    public static final List<Integer> AUTO_ON_OFF;
    public static final List<Integer> AUTO_ON_TORCH_OFF;
    public static final List<Integer> FLASH_TORCH_OFF;
    public static final List<Integer> ON_OFF;
    public static final List<Integer> OFF_ON;
    public static final List<Boolean> TRUE_FALSE;

    /**
     * Resets both crop regions to their default rectangles.
     */
    private static void setupDefaultZoom() {
        set(ZOOM_CROP_REGION, SCALAR_CROP_DEFAULT);
        set(ZOOM_CROP_REGION_SLV, SCALAR_CROP_DEFAULT_SLV);
    }

    private static void setupFlashSetting() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        String backWideCamera = getBackWideCamera();
        String backTeleCamera = getBackTeleCamera();
        String backVideoCamera = getBackVideoCamera();
        String backMacroCamera = getBackMacroCamera();
        String backZoomBlendingCamera = getBackZoomBlendingCamera();

        if (frontCamera != null) {
            // A front camera with hardware flash gets AUTO_ON_TORCH_OFF. One with only software
            // flash gets AUTO_ON_OFF. With neither, FLASH becomes an empty list.
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(frontCamera).size() > 0;
            boolean hasSwFlash = get(SW_FLASH).getSupportedValues(frontCamera).size() > 0;
            setSupportedValues(frontCamera, FLASH, hasHwFlash ? AUTO_ON_TORCH_OFF : hasSwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            // Torch is offered only with hardware flash, so software flash alone leaves TORCH
            // empty.
            setSupportedValues(frontCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        // Back cameras look only at hardware flash and never consult software flash. Without
        // hardware flash, both FLASH and TORCH are empty.
        if (backCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backCamera).size() > 0;
            setSupportedValues(backCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backWideCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backWideCamera).size() > 0;
            setSupportedValues(backWideCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backWideCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backVideoCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backVideoCamera).size() > 0;
            setSupportedValues(backVideoCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backVideoCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backTeleCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backTeleCamera).size() > 0;
            setSupportedValues(backTeleCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backTeleCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backMacroCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backMacroCamera).size() > 0;
            // With hardware flash, the macro camera gets FLASH_TORCH_OFF rather than AUTO_ON_OFF.
            setSupportedValues(backMacroCamera, FLASH, hasHwFlash ? FLASH_TORCH_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backMacroCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }

        if (backZoomBlendingCamera != null) {
            boolean hasHwFlash = get(HW_FLASH).getSupportedValues(backZoomBlendingCamera).size() > 0;
            setSupportedValues(backZoomBlendingCamera, FLASH, hasHwFlash ? AUTO_ON_OFF : Collections.<Integer>emptyList());
            setSupportedValues(backZoomBlendingCamera, TORCH, hasHwFlash ? ON_OFF : Collections.<Integer>emptyList());
        }
    }

    /**
     * Each block runs only when that camera id is present. A null id leaves MODE and TOP_BAR_PRO
     * unset for that camera.
     */
    private static void setupModeValues() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        String backMonoCamera = getBackMonoCamera();
        String externalCamera = getExternalCamera();
        String backWideAuxCamera = getBackWideAuxCamera();
        String backUltraWideCamera = getBackUltraWideCamera();
        String backTeleCamera = getBackTeleCamera();
        String backVideoCamera = getBackVideoCamera();
        String backMacroCamera = getBackMacroCamera();
        String backZoomBlendingCamera = getBackZoomBlendingCamera();
        String backLogicDepthCamera = getBackLogicalDepthCamera();
        String backLogicDepth3XCamera = getBackLogicalDepth3XCamera();

        // The values are capture mode ids supported per camera.
        if (frontCamera != null) {
            setSupportedValues(frontCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 18, 10, 20, 12, 11, 13, 15, 19, 22, 23));

            setSupportedValues(frontCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backCamera != null) {
            setSupportedValues(backCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 18, 22, 24, 23,
                    25, 26, 27));

            setSupportedValues(backCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backMonoCamera != null) {
            setSupportedValues(backMonoCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 22, 24, 23));
            setSupportedValues(backMonoCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (externalCamera != null) {
            setSupportedValues(externalCamera, MODE, Arrays.asList(
                    0, 4, 1, 5, 10, 20, 11, 15, 22));
            setSupportedValues(externalCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backWideAuxCamera != null) {
            setSupportedValues(backWideAuxCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 6, 16, 17, 10, 20, 12, 11, 13, 15, 19, 22, 24, 14, 23));

            setSupportedValues(backWideAuxCamera, TOP_BAR_PRO, OFF_ON);
        }

        // When a zoom-blending camera exists, the ultra-wide camera is cut down to mode 4 alone
        // instead of its full list.
        if (backZoomBlendingCamera != null &&
                backUltraWideCamera != null) {
            setSupportedValues(backUltraWideCamera, MODE, Collections.singletonList(4));
            setSupportedValues(backUltraWideCamera, TOP_BAR_PRO, OFF_ON);
        } else if (backUltraWideCamera != null) {
            setSupportedValues(backUltraWideCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 6, 16, 17, 10, 20, 12, 19, 11, 13, 15, 22, 24, 14, 23));

            setSupportedValues(backUltraWideCamera, TOP_BAR_PRO, OFF_ON);
        }

        // The tele camera follows the same rule: with a zoom-blending camera present it keeps only
        // modes 4 and 6.
        if (backZoomBlendingCamera != null &&
                backTeleCamera != null) {
            setSupportedValues(backTeleCamera, MODE, Arrays.asList(
                    4, 6));

            setSupportedValues(backTeleCamera, TOP_BAR_PRO, OFF_ON);
        } else if (backTeleCamera != null) {
            setSupportedValues(backTeleCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 6, 16, 17, 10, 20, 12, 11, 13, 15, 22, 24, 14, 23));

            setSupportedValues(backTeleCamera, TOP_BAR_PRO, OFF_ON);
        }

        // The video camera gets only modes 1, 3 and 13. Unlike the other cameras, it gets no
        // TOP_BAR_PRO values.
        if (backVideoCamera != null) {
            setSupportedValues(backVideoCamera, MODE, Arrays.asList(
                    1, 3, 13));
        }

        if (backMacroCamera != null) {
            setSupportedValues(backMacroCamera, MODE, Arrays.asList(
                    27, 25, 26));

            setSupportedValues(backMacroCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backZoomBlendingCamera != null) {
            setSupportedValues(backZoomBlendingCamera, MODE, Arrays.asList(
                    0, 1, 19, 12, 23));

            setSupportedValues(backZoomBlendingCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backLogicDepthCamera != null) {
            setSupportedValues(backLogicDepthCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 18, 22, 24, 23,
                    25, 26, 27));

            setSupportedValues(backLogicDepthCamera, TOP_BAR_PRO, OFF_ON);
        }

        if (backLogicDepth3XCamera != null) {
            setSupportedValues(backLogicDepth3XCamera, MODE, Arrays.asList(
                    0, 1, 3, 4, 2, 9, 5, 6, 16, 17, 7, 8, 10, 20, 12, 11, 13, 14, 15, 19, 18, 22, 24, 23,
                    25, 26, 27));

            setSupportedValues(backLogicDepth3XCamera, TOP_BAR_PRO, OFF_ON);
        }
    }

    /**
     * Builds the MODE allowed values for the current capture intent and current mapping camera.
     * The list is rebuilt from scratch on each call and keeps insertion order.
     */
    private static void setupModeAllowedValues() {
        CaptureIntent ci = SettingsManager.get(CAPTURE_INTENT).getValue();
        List<Integer> allowedValues = new ArrayList<Integer>();
        AppFeatures features = CameraApp.getInstance().getAppFeatures();
        boolean allowPro = features.supports(AppFeatures.Feature.PRO_MODE);
        boolean allowSC= features.supports(AppFeatures.Feature.SELECTIVE_COLOR);
        boolean allowBCR = features.supports(AppFeatures.Feature.ALWAYS_AWARE_BCR);
        String cameraId = SettingsManager.getCurrentMappingCamera();

        // Only the first matching branch applies. A photo, video or barcode service intent, or an
        // InstaPrint launch, gets a short fixed list, and none of them reaches the MotoLive or AR
        // selfie additions at the end of the general branch.
        if (ci.isPhotoServiceMode()) {

            allowedValues.add(0);

            // Even in photo service mode, 4 is withheld on a 360 mod.
            if (!SettingsHelper.isMod360() && allowPro) {
                allowedValues.add(4);
            }

        } else if (ci.isVideoServiceMode()) {

            allowedValues.add(1);

            if (get(VIDEO_SLOW_MO_SIZE).getAllowedSupportedValues(cameraId).size() > 0) {
                allowedValues.add(3);
            }
            if (SettingsHelper.isVideoTimelapseSupported()) {
                allowedValues.add(13);
            }

        } else if (ci.isBarcodeServiceMode()) {

            allowedValues.add(0);

        } else if (SettingsHelper.isInstaPrintLaunch()) {

            allowedValues.add(0);

        } else {

            // A 360 mod gets the fixed list 0, 4, 1, 5 with no feature checks. The MotoLive and AR
            // selfie additions below still apply to it.
            if (SettingsHelper.isMod360()) {

                allowedValues.addAll(Arrays.asList(
                        0,
                        4,
                        1,
                        5
                ));

            } else {

                // A front camera adds 9 only when a gyro sensor is present. Other cameras get 0, 2
                // and 1 instead.
                if (isCurrentFrontCamera()) {
                    allowedValues.addAll(Arrays.asList(
                        0,
                        1));
                    if (Util.hasGyroSensor()) {
                        allowedValues.add(9);
                    }
                } else {
                    allowedValues.addAll(Arrays.asList(
                        0,
                        2,
                        1));
                }

                if (SettingsHelper.isCinemagraphSupported()) {
                    allowedValues.add(19);
                }
                if (allowPro) {
                    allowedValues.add(4);
                }
                if (SettingsHelper.isVideoTimelapseSupported()) {
                    allowedValues.add(13);
                }
                // Modes 14 and 24 here, and 11 and 15 below, are withheld whenever
                // SettingsHelper.isModCamera() is true, even if their feature is supported.
                if (allowBCR && !SettingsHelper.isModCamera()) {
                    allowedValues.add(14);
                }

                if (get(VIDEO_SLOW_MO_SIZE).getSupportedValues(cameraId).size() > 0) {
                    allowedValues.add(3);
                }
                // Mode 7 needs dual camera mode 1 or 5 among the allowed supported values of the
                // current mapping camera. Mode 8 needs 1, so 5 by itself yields 7 without 8.
                if (get(DUAL_CAMERA_MODE).getAllowedSupportedValues(cameraId).contains(1)
                        || get(DUAL_CAMERA_MODE).getAllowedSupportedValues(cameraId).contains(5)) {
                    allowedValues.add(7);
                }
                if (get(DUAL_CAMERA_MODE).getAllowedSupportedValues(cameraId).contains(1)) {
                    allowedValues.add(8);
                }

                if (SettingsHelper.isDepthSupported()){
                    allowedValues.add(6);
                }

                if (SettingsHelper.isSegmentationSupported()) {
                    allowedValues.add(16);
                }

                // This check is inverted: mode 17 is added only when auto night is not supported
                // and a back mono camera exists.
                if (!SettingsHelper.isAutoNightSupported() && getBackMonoCamera() != null) {
                    allowedValues.add(17);
                }

                // Mcf must be initialized before its capabilities are queried. A front camera is
                // checked by the current mapping camera's sensor. Any other camera is checked by
                // the main back camera's sensor, whichever back camera is current.
                if (allowSC && Mcf.isInitialized()) {
                    if(isCurrentFrontCamera()) {
                        if (Mcf.getCapabilities(getCameraSensorName(cameraId),
                                Mcf.AVAILABLE_SELECTIVE_COLOR_MODES) != null) {
                            allowedValues.add(12);
                        }
                    } else {
                        if (Mcf.getCapabilities(getCameraSensorName(getBackCamera()),
                                Mcf.AVAILABLE_SELECTIVE_COLOR_MODES) != null) {
                            allowedValues.add(12);
                        }
                    }
                }

                if (SettingsHelper.isSingleCameraBokehSupported()) {
                    allowedValues.add(18);
                }

                if (YouTubeLiveStreamHelper.isYouTubeLiveSupported()) {
                    allowedValues.add(20);
                }

                if (LensApiHelper.getInstance().shouldShowARStickersMode()) {
                    allowedValues.add(22);
                }

                if (SettingsHelper.isSuperNightSupported() && !SettingsHelper.isModCamera()) {
                    allowedValues.add(24);
                }

                if (PhotosFiltersManager.isInitialized()) {
                    allowedValues.add(23);
                }

                if (SettingsHelper.isBackMacroModeSupported()) {
                    allowedValues.addAll(Arrays.asList(
                            25,
                            26));
                    // Mode 27 needs both back macro support and a current mode in the photo
                    // family. Modes 25 and 26 need only the macro support.
                    if (SettingsHelper.isPhotoFamilyMode(SettingsHelper.getCurrentMode())) {
                        allowedValues.add(27);
                    }
                }
            }

            if (MotoLiveStreamHelper.isMotoLiveIntentSupported()) {
                allowedValues.add(10);
            }

            if (ARSelfieHelper.isARSelfieSupported() && !SettingsHelper.isModCamera()) {
                allowedValues.add(11);
                allowedValues.add(15);
            }
        }

        // TOP_BAR_PRO is offered only while the current mode is in the photo family and the
        // allowed list holds 4 or 27. In every other case its allowed values are cleared with
        // null.
        if(SettingsHelper.isPhotoFamilyMode(SettingsHelper.getCurrentMode())) {
            if((allowedValues.contains(4)) ||
                    (allowedValues.contains(27))) {
                setAllowedValues(TOP_BAR_PRO, OFF_ON);
            } else {
                setAllowedValues(TOP_BAR_PRO, null);
            }
        } else {
            setAllowedValues(TOP_BAR_PRO, null);
        }
        setAllowedValues(MODE, allowedValues);
    }

    private static void setupCaptureActions() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();

        if (frontCamera != null) {
            setSupportedValues(getFrontCamera(), CAPTURE_ACTION, Arrays.asList(
                    0,
                    1));
        }

        if (backCamera != null) {
            setSupportedValues(getBackCamera(), CAPTURE_ACTION, Arrays.asList(
                    0,
                    1));
        }

        // Summary text is registered for value 2 as well, though only 0 and 1 are set as supported
        // values here.
        Setting<Integer> setting = SettingsManager.get(CAPTURE_ACTION);
        CameraApp app = CameraApp.getInstance();
        setting.addValueToSummaryEntry(0, app.getString(R.string.main_setting_sub_item_tap_anywhere));
        setting.addValueToSummaryEntry(1, app.getString(R.string.main_setting_sub_item_shutter_button));
        setting.addValueToSummaryEntry(2, app.getString(R.string.main_setting_sub_item_mod_camera_button_only));
    }

    /**
     * A camera without reprocessing support gets an empty REPROC_ALLOW list. A null camera id is
     * skipped and gets no list at all.
     */
    private static void setupReprocessing() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();

        if (frontCamera != null) {
            setSupportedValues(frontCamera, REPROC_ALLOW,
                    SettingsHelper.isReprocessingSupported(frontCamera) ? TRUE_FALSE : Collections.<Boolean>emptyList());
        }
        if (backCamera != null) {
            setSupportedValues(backCamera, REPROC_ALLOW,
                    SettingsHelper.isReprocessingSupported(backCamera) ? TRUE_FALSE : Collections.<Boolean>emptyList());
        }
    }

}
