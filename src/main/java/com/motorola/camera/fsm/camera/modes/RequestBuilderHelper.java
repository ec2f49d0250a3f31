/*
 * Static helpers that fill a Camera2 CaptureRequest.Builder from global SettingsManager values,
 * camera characteristics, MCF capabilities and the zoom, focus, ROI, face-detect and MCF sub state
 * machines held by FsmContext. Most setters share one parameter shape (ModeContext, FsmContext,
 * sometimes a camera id or surface type, the builder, ShotType), and many of them ignore some of
 * those parameters. Vendor keys are written through CustomKeyHelper, whose setValue returns
 * whether the write took. processMcfSceneMode picks an effective ModeContext and then calls
 * setZslCropMode, setNoiseReduction and setEdgeMode in that order. The closing target helpers add,
 * remove or check output surfaces through SurfaceManager.forSurface. The class keeps no mutable
 * state of its own.
 */
package com.motorola.camera.fsm.camera.modes;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.fsm.camera.subfsms.RoiStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.ModSettingsMapper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RTBokehBarComponent;
import com.motorola.camera.utility.SizeUtility;

import java.util.Arrays;
import java.util.List;

public class RequestBuilderHelper {

    private static final String TAG = "RequestBuilderHelper";
    /**
     * setZslCropMode writes the zsl crop key only when the camera reports a supported level of at
     * least this value. A level of 1, or no reported level, skips the write.
     */
    private static final int ZSL_CROP_THRESHOLD = 2;
    /**
     * The byte type matches the Byte value type of the Camera2 JPEG quality keys, so
     * setJpegQuality can pass these values directly.
     */
    private static final byte JPEG_QUALITY = 95;
    private static final byte JPEG_THUMB_QUALITY = 95;

    /**
     * The zoom sub state machine builds the crop region for the given camera id. The mode and
     * shotType arguments are not used here.
     */
    static void setZoom(ModeContext mode, FsmContext context, String cameraId,
                        CaptureRequest.Builder builder, ShotType shotType) {
        ZoomStateMachine zoomSm =
                (ZoomStateMachine) context.getSubStateMachine(FsmContext.SubStateMachineType.ZOOM);
        zoomSm.buildZoomRect(cameraId, builder);
    }

    /**
     * Continuous focus is applied first, when supported. Manual focus is applied afterwards in pro
     * family modes, so any key that both calls write ends up with the manual value.
     */
    static void setFocusMode(ModeContext mode, FsmContext context,
                             CaptureRequest.Builder builder, ShotType shotType) {
        AutoFocusStateMachine autoFocusSm = (AutoFocusStateMachine) context
                .getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
        final int modeId = SettingsHelper.getCurrentMode();
        final boolean isPictureMode = SettingsHelper.isPhotoFamilyMode(modeId);
        if (SettingsHelper.isCAFSupported()) {
            autoFocusSm.setPassiveAutoFocus(isPictureMode, builder);
        }
        if (SettingsHelper.isProFamilyMode(modeId) && SettingsHelper.isManualFocusEnabled()) {
            autoFocusSm.setManualFocus(SettingsManager.get(SettingsManager.MANUAL_FOCUS)
                                               .getValue(), builder);
        }
    }

    /**
     * Face detection is switched on only when the face UI setting is on, the feature is not
     * limited, and the AE metering regions equal the default full-screen ROI. A touch-set ROI
     * therefore skips the enable. This method never turns face detection off.
     */
    static void setFaceStatisticReporting(ModeContext mode, FsmContext context,
                                          CaptureRequest.Builder builder, ShotType shotType) {
        RoiStateMachine roiSm = (RoiStateMachine) context.getSubStateMachine(
                FsmContext.SubStateMachineType.ROI);
        MeteringRectangle[] currentAeMeteringRoi = roiSm.getAeMeteringRectangles();
        // Arrays.equals compares the rectangles element by element and in order, so a region list
        // with the same content but a different order does not count as full screen.
        boolean isFullScreen = Arrays.equals(
                currentAeMeteringRoi, SettingsManager.DEFAULT_ROI_RECT.toArray(
                        new MeteringRectangle[0]));
        if (SettingsManager.get(SettingsManager.FACE_UI).getValue()
                && !FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.FACE_DETECTION)
                && isFullScreen) {
            FaceDetectStateMachine faceDetectStateMachine =
                    (FaceDetectStateMachine) context.getSubStateMachine(
                            FsmContext.SubStateMachineType.FACE_DETECT);
            faceDetectStateMachine.enableFaceDetection(builder);
        }
    }

    /**
     * Writes a baseline of AE on, AWB auto and flash off, then overrides it from the flash setting
     * along one of three paths: a CLI display, a MULTI shot, or any other shot. It finally writes
     * both AE and AWB locks.
     */
    static void setExposureWhiteBalance(ModeContext mode, FsmContext context,
                                        CaptureRequest.Builder builder, ShotType shotType) {
        // Set AEC
        builder.set(CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AWB_MODE,
            CaptureRequest.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.FLASH_MODE,
            CaptureRequest.FLASH_MODE_OFF);

        // The flash setting is unboxed to an int so it can be compared with the SettingsManager
        // FLASH_* constants.
        int currentFlash = (int) SettingsManager.get(SettingsManager.FLASH).getValue();

        // On a CLI display the torch setting alone decides the flash mode, and the flash setting
        // read above is ignored.
        if (SettingsHelper.isCurrentDisplayCli()) {
            setFlashByTorch(mode, context, builder, shotType);
        } else if (ShotType.MULTI == shotType) {
            if (SettingsManager.FLASH_TORCH == currentFlash) {
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
            } else if (SettingsManager.FLASH_OFF == currentFlash) {
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
            }
        } else {
            // Example: with FLASH_AUTO and the HDR setting at 1, AE_MODE stays ON from the
            // baseline and no auto flash is requested.
            if (SettingsManager.FLASH_AUTO == currentFlash) {
                // Auto flash is skipped while HDR or motion photo is on
                if ((1 != (int) SettingsManager.get(SettingsManager.HDR).getValue()) &&
                        !SettingsHelper.isMotionPhotoOn()
                ) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                }
            } else if (SettingsManager.FLASH_ON == currentFlash) {
                // Always-flash is expressed through the AE mode, while FLASH_MODE stays at the
                // baseline off.
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            } else if (SettingsManager.FLASH_TORCH == currentFlash) {
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
            } else if (SettingsManager.FLASH_OFF == currentFlash) {
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
            }
        }

        // Both branches write both locks, so a lock set by an earlier call on the same builder is
        // cleared when neither ROI lock nor a MULTI shot applies.
        boolean isRoiLock = SettingsManager.get(SettingsManager.ROI_LOCK).getValue();
        if (isRoiLock || (ShotType.MULTI == shotType)) {
            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        }
    }

    static void setExposureCompensation(ModeContext mode, FsmContext context,
                                        CaptureRequest.Builder builder, ShotType shotType) {
        // The setting value is passed unconverted. Camera2 reads this key as a count of
        // compensation steps, not as EV.
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                SettingsManager.get(SettingsManager.AE_COMPENSATION).getValue());
    }

    /**
     * Writes only the AE lock, taken from ROI lock, and ignores shotType. If it runs after
     * setExposureWhiteBalance on a MULTI shot, it replaces that lock with the ROI value and leaves
     * the AWB lock as it was.
     */
    static void setAELock(ModeContext mode, FsmContext context,
                                  CaptureRequest.Builder builder, ShotType shotType) {
        builder.set(CaptureRequest.CONTROL_AE_LOCK,
                    SettingsManager.get(SettingsManager.ROI_LOCK).getValue());
    }

    /**
     * Preferred mode: PREVIEW gets ZERO_SHUTTER_LAG, a capture that passes isCaptureHQ gets OFF,
     * and everything else gets HIGH_QUALITY, including HQ_PREVIEW. An unsupported choice falls
     * back to FAST. When FAST is also unsupported, the key is left untouched. Example: CAPTURE
     * with HIGH_QUALITY unsupported but FAST supported ends as FAST.
     */
    public static void setNoiseReduction(ModeContext mode, FsmContext context, int surfaceType,
                                     CaptureRequest.Builder builder, ShotType shotType) {
        int noiseReduction;
        if (ModeContext.PREVIEW == mode) {
            noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG;
        } else if (isCaptureHQ(mode, surfaceType)) {
            noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_OFF;
        } else {
            noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY;
        }

        if (!SettingsHelper.isNoiseReductionModeSupported(noiseReduction)) {
            if (SettingsHelper.isNoiseReductionModeSupported(
                    CaptureRequest.NOISE_REDUCTION_MODE_FAST)) {
                noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_FAST;
            } else {
                // -1 is not a Camera2 mode. It marks "write nothing", so the builder keeps
                // whatever noise reduction value it already holds.
                noiseReduction = -1;
            }
        }
        if (noiseReduction != -1) {
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, noiseReduction);
            if (Util.DEBUG) {
                Log.d(TAG, "Set 16843169 noise reduction to " + noiseReduction);
            }
        }
    }

    /**
     * Uses the same selection and fallback as setNoiseReduction, applied to the edge-enhancement
     * key. HQ_PREVIEW again lands on HIGH_QUALITY.
     */
    public static void setEdgeMode(ModeContext mode, FsmContext context, int surfaceType,
                               CaptureRequest.Builder builder, ShotType shotType) {
        int edgeMode;
        if (ModeContext.PREVIEW == mode) {
            edgeMode = CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG;
        } else if (isCaptureHQ(mode, surfaceType)) {
            edgeMode = CaptureRequest.EDGE_MODE_OFF;
        } else {
            edgeMode = CaptureRequest.EDGE_MODE_HIGH_QUALITY;
        }

        if (!SettingsHelper.isEdgeModeSupported(edgeMode)) {
            if (SettingsHelper.isEdgeModeSupported(CaptureRequest.EDGE_MODE_FAST)) {
                edgeMode = CaptureRequest.EDGE_MODE_FAST;
            } else {
                // The -1 marker leaves the builder's existing edge mode in place.
                edgeMode = -1;
            }
        }
        if (edgeMode != -1) {
            builder.set(CaptureRequest.EDGE_MODE, edgeMode);
            if (Util.DEBUG) {
                Log.d(TAG, "Set 16843169 edge mode to " + edgeMode);
            }
        }
    }

    static void setJpegOrientation(ModeContext mode, FsmContext context,
                                   CaptureRequest.Builder builder, ShotType shotType) {
        // The orientation is recomputed on every call from the live device orientation, so a later
        // setStillFlip reads back the current value.
        builder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation());
    }

    /**
     * Picks the first available thumbnail size with the same aspect ratio as the current picture
     * size, and falls back to the first listed size when none matches. Index 0 is read before the
     * search, so the characteristic must list at least one size.
     */
    static void setJpegThumbnailSize(ModeContext mode, FsmContext context,
                                     CaptureRequest.Builder builder, ShotType shotType) {
        Size[] thumbnailSizes = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
        float targetRatio = PreviewSize.getSupportedAspectRatio(
                SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue())
                .getTrueAspectRatio();
        Size thumbSize = getJpegThumbnailSize(thumbnailSizes, targetRatio,
                thumbnailSizes[0]);
        builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbSize);
    }

    static void setLocation(ModeContext mode, FsmContext context,
                            CaptureRequest.Builder builder, ShotType shotType) {
        Location location = SettingsManager.get(SettingsManager.GEO_LOCATION).getValue();
        // Location is written only when enabled and present; otherwise the key is cleared, as the
        // builder is reused from shot to shot.
        if ((boolean) SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE).getValue() &&
            location != null) {
            // The Location object itself is handed to the builder, and Camera2 derives the EXIF
            // GPS fields from it.
            builder.set(CaptureRequest.JPEG_GPS_LOCATION, location);
        } else {
            builder.set(CaptureRequest.JPEG_GPS_LOCATION, null);
        }
    }

    static void setJpegQuality(ModeContext mode, FsmContext context,
                               CaptureRequest.Builder builder, ShotType shotType) {
        // The main image and its thumbnail both use the same quality of 95.
        builder.set(CaptureRequest.JPEG_QUALITY, JPEG_QUALITY);
        builder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, JPEG_THUMB_QUALITY);
    }

    static void setIsoExpAuto(ModeContext mode, FsmContext context, String cameraId,
                              CaptureRequest.Builder builder, ShotType shotType) {
        // Both vendor priority keys are given a null value for the given camera id.
        CustomKeyHelper.CONTROL_ISO_PRI_KEY.setValue(cameraId, builder, null);
        CustomKeyHelper.CONTROL_EXP_PRI_KEY.setValue(cameraId, builder, null);
    }

    static void setRoi(ModeContext mode, FsmContext context,
                       CaptureRequest.Builder builder, ShotType shotType) {
        RoiStateMachine roiSm = (RoiStateMachine) context.getSubStateMachine(
                FsmContext.SubStateMachineType.ROI);
        // The ROI sub state machine owns the current metering and focus regions and writes them
        // into the builder.
        roiSm.applyRoi(builder);
    }

    /**
     * Maps only the torch setting: TORCH_ON gives FLASH_MODE_TORCH, and any other value gives off.
     * The AE mode is not touched. setExposureWhiteBalance calls this on a CLI display.
     */
    static void setFlashByTorch(ModeContext mode, FsmContext context,
                                CaptureRequest.Builder builder, ShotType shotType) {
        if (SettingsManager.TORCH_ON == (int) SettingsManager.get(SettingsManager.TORCH)
            .getValue()) {
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
    }

    /**
     * Maps the stabilization setting onto the standard Camera2 key. setEisMode writes the same
     * setting into a vendor key.
     */
    static void setVideoStabilization(ModeContext mode, FsmContext context,
                                      CaptureRequest.Builder builder, ShotType shotType) {
        boolean videoStabilization = SettingsManager.VSTAB_ON ==
                                            (int) SettingsManager.get(
                                                    SettingsManager.VIDEO_STABILIZATION)
                                            .getValue();
        if (videoStabilization) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        } else {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }
    }

    static void setEisMode(ModeContext mode, FsmContext context, String cameraId,
                           CaptureRequest.Builder builder, ShotType shotType) {
        // The vendor key takes an int flag: 1 when VSTAB_ON, and 0 for any other setting value.
        int eisMode = (int) SettingsManager.get(SettingsManager.VIDEO_STABILIZATION).getValue()
                        == SettingsManager.VSTAB_ON ? 1 : 0;
        // The key reference is checked for null before use, so on a camera without it this method
        // writes nothing.
        if (CustomKeyHelper.CONTROL_EIS_MODE_KEY != null) {
            CustomKeyHelper.CONTROL_EIS_MODE_KEY.setValue(cameraId, builder, eisMode);
        }
    }

    /**
     * Starts from the stored AE fps range and applies overrides in a fixed order: real-time depth,
     * selective color, face beauty, the preview rate limiter and relighting. Each later override
     * that yields a range replaces the earlier one, so relighting wins whenever it applies. A null
     * result leaves the key unset.
     */
    static void setAeFpsRange(ModeContext mode, FsmContext context,
                              CaptureRequest.Builder builder, ShotType shotType) {
        Range<Integer> aeFpsRange = SettingsManager.get(SettingsManager.AE_FPS_RANGE).getValue();
        final String currentSensorName = SettingsManager.getCurrentCameraSensorName();

        if (SettingsHelper.isRtDepthMode()) {
            int[] realTimeBokehMaxFps = Mcf.getCapabilities(currentSensorName,
                    Mcf.REALTIME_BOKEH_MAX_FPS);
            // A limited depth preview rate replaces the MCF capability with the configured fps for
            // the current camera. Integer.parseInt requires the camera id to be numeric.
            if (FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.PREVIEW_RATE_DEPTH)) {
                realTimeBokehMaxFps = new int[1];
                realTimeBokehMaxFps[0] = JsonConfig.getPreviewFps(
                        JsonConfig.PreviewLimiter.PREVIEW_RATE_DEPTH_LIMIT,
                        Integer.parseInt(SettingsManager.getCurrentCameraId()));
            }
            if (realTimeBokehMaxFps != null && realTimeBokehMaxFps.length == 1) {
                Range<Integer> newFps = SettingsManager.getLimitedFpsRangeForTarget(
                        realTimeBokehMaxFps[0]);
                // A fixed range is widened by one frame at the bottom, for example [30,30] becomes
                // [29,30]. A range such as [15,30] is used as is. [0,0] fails the upper bound test
                // and is taken unchanged by the else branch.
                if (newFps != null && newFps.getLower() == newFps.getUpper() &&
                        newFps.getUpper() > 0) {
                    aeFpsRange = new Range<>(newFps.getUpper() - 1, newFps.getUpper());
                } else if (newFps != null) {
                    aeFpsRange = newFps;
                }
            }
        }

        if (SettingsHelper.getCurrentMode() == SettingsManager.MODE_SELECT_COLOR) {
            int[] selectiveColorMaxFps = Mcf.getCapabilities(currentSensorName,
                    Mcf.AVAILABLE_SELECTIVE_COLOR_MAX_FPS);
            // The selective color capability is used only when it holds exactly one value.
            if (selectiveColorMaxFps != null && selectiveColorMaxFps.length == 1) {
                Range<Integer> newFps = SettingsManager.getLimitedFpsRangeForTarget(
                        selectiveColorMaxFps[0]);
                if (newFps != null) {
                    aeFpsRange = newFps;
                }
            }
        }

        // Requires a beauty-allowed mode, beauty not set to off, and an initialized Mcf. Index 0
        // of both capability arrays holds the need flag and the max fps.
        if (SettingsHelper.isFaceBeautyAllowedMode(SettingsHelper.getCurrentMode()) &&
                ((int) SettingsManager.get(SettingsManager.FACE_BEAUTY).
                        getValue() != SettingsManager.FACE_BEAUTY_OFF) && Mcf.isInitialized()) {

            int[] supportedOptions = Mcf.getCapabilities(currentSensorName,
                    Mcf.AVAILABLE_BEAUTIFICATION_LIMIT_FPS_NEED);
            if (supportedOptions != null && supportedOptions.length >= 1) {
                int needFpsLimitation = supportedOptions[0];
                int[] maxFpsOptions = Mcf.getCapabilities(currentSensorName,
                        Mcf.AVAILABLE_BEAUTIFICATION_MAX_FPS);
                if (maxFpsOptions != null && maxFpsOptions.length >= 1) {
                    int maxFps = maxFpsOptions[0];
                    // Mode 18 uses the second entries when present
                    if (SettingsHelper.isCurrentMode(SettingsManager.MODE_SINGLE_BOKEH)) {
                        if (supportedOptions.length >= 2) {
                            needFpsLimitation = supportedOptions[1];
                        }
                        if (maxFpsOptions.length >= 2) {
                            maxFps = maxFpsOptions[1];
                        }
                    }

                    // Only a need flag of 1 limits the fps. Example: flags {0,1} and max {24,20}
                    // in MODE_SINGLE_BOKEH give flag 1 and a limited range for 20. In other modes
                    // the flag is 0 and the range is unchanged.
                    if (needFpsLimitation == 1) {
                        Range<Integer> newFps = SettingsManager.getLimitedFpsRangeForTarget(maxFps);
                        if (newFps != null) {
                            aeFpsRange = newFps;
                        }
                    }
                }
            }
        }

        // Skipped for mod cameras. LVL_1 is tested before LVL_2, so when both are limited only the
        // LVL_1 value is used.
        if (!SettingsHelper.isModCamera() &&
                (FeatureLimiter.isFeatureLimited(
                        FeatureLimiter.FeatureType.PREVIEW_RATE_LVL_1) ||
                FeatureLimiter.isFeatureLimited(
                        FeatureLimiter.FeatureType.PREVIEW_RATE_LVL_2))
        ) {
            // 0 means "no limit to apply". It is also used when the limit would not lower the
            // current upper bound.
            int newFps = 0;
            if (FeatureLimiter.isFeatureLimited(
                    FeatureLimiter.FeatureType.PREVIEW_RATE_LVL_1)) {
                newFps = JsonConfig.getPreviewFps(
                        JsonConfig.PreviewLimiter.PREVIEW_RATE_LIMIT_LVL_1,
                        Integer.parseInt(SettingsManager.getCurrentCameraId()));
                // Example: the current range [24,30] with a limit of 24 becomes the limited range
                // for 24. A limit of 30 gives 30 <= 30, so newFps is reset to 0 and the range
                // stays as it is.
                if (aeFpsRange.getUpper() <= newFps) {
                    newFps = 0;
                }
            } else if (FeatureLimiter.isFeatureLimited(
                    FeatureLimiter.FeatureType.PREVIEW_RATE_LVL_2)) {
                newFps = JsonConfig.getPreviewFps(
                        JsonConfig.PreviewLimiter.PREVIEW_RATE_LIMIT_LVL_2,
                        Integer.parseInt(SettingsManager.getCurrentCameraId()));
                if (aeFpsRange.getUpper() <= newFps) {
                    newFps = 0;
                }
            }

            if (newFps != 0) {
                Range<Integer> newCalculatedFps = SettingsManager
                        .getLimitedFpsRangeForTarget(newFps);
                if (newCalculatedFps != null) {
                    aeFpsRange = newCalculatedFps;
                }
            }
        }

        // Applied last, so a relighting cap overrides every earlier adjustment. The capability
        // must hold exactly one value.
        if (SettingsHelper.isRelightingSelected()) {
            int[] relightingMaxFps = Mcf.getCapabilities(currentSensorName,
                    Mcf.AVAILABLE_RELIGHTING_MAX_FPS);
            if (relightingMaxFps != null && relightingMaxFps.length == 1) {
                Range<Integer> newFps = SettingsManager.getLimitedFpsRangeForTarget(
                        relightingMaxFps[0]);
                if (newFps != null) {
                    aeFpsRange = newFps;
                }
            }
        }
        // Without any range, the builder keeps its previous target fps range.
        if (aeFpsRange != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeFpsRange);
        }
    }

    /**
     * Acts only for the front camera or a CLI display. With mirroring on, it writes 2 at a 90 or
     * 270 degree orientation and 1 at other orientations. With mirroring off it writes 0. It reads
     * JPEG_ORIENTATION back from the builder, so setJpegOrientation must run before it.
     */
    static void setStillFlip(ModeContext mode, FsmContext context, String cameraId,
                             CaptureRequest.Builder builder, ShotType shotType) {
        boolean isFrontCamera = CameraCharacteristics.LENS_FACING_FRONT
                            == (int) SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();
        if (isFrontCamera || SettingsHelper.isCurrentDisplayCli()) {
            if (CustomKeyHelper.CONTROL_STILL_FLIP_KEY != null) {
                if ((boolean)SettingsManager.get(SettingsManager.FRONT_MIRROR).getValue()) {
                    Integer orientation = builder.get(CaptureRequest.JPEG_ORIENTATION);
                    if (270 == orientation || 90 == orientation) {
                        CustomKeyHelper.CONTROL_STILL_FLIP_KEY.setValue(cameraId, builder, 2);
                    } else {
                        CustomKeyHelper.CONTROL_STILL_FLIP_KEY.setValue(cameraId, builder, 1);
                    }
                } else {
                    CustomKeyHelper.CONTROL_STILL_FLIP_KEY.setValue(cameraId, builder, 0);
                }
            }
        }
    }

    static void setModParams(ModeContext mode, FsmContext context, String cameraId,
                             CaptureRequest.Builder builder, ShotType shotType) {
        // Only mod cameras get the serialized settings string. Other cameras leave this key
        // untouched.
        if (SettingsHelper.isModCamera()) {
            String settingsInString = ModSettingsMapper.parseSettingsToParameters();
            CustomKeyHelper.MODS_CAMERA_REQUEST_KEY.setValue(cameraId, builder, settingsInString);
        }
    }

    static void setCdsMode(ModeContext mode, FsmContext context, String cameraId,
                           CaptureRequest.Builder builder, ShotType shotType) {
        int cdsMode = (int) SettingsManager.get(SettingsManager.CDS_MODE).getValue();
        // The stored CDS setting is forwarded unchanged as an int.
        CustomKeyHelper.CDS_MODE_KEY.setValue(cameraId, builder, cdsMode);
    }

    public static void setRTBokehEnable(ModeContext mode, FsmContext context, String cameraId,
                                        CaptureRequest.Builder builder, ShotType shotType) {
        // Writes a byte flag of 1 to the depth enable key. setRTBokehDisable writes 0 to the same
        // key.
        CustomKeyHelper.BS_DEPTH_ENABLE_KEY.setValue(cameraId, builder, (byte) 1);
    }

    public static void setRTBokehDisable(ModeContext mode, FsmContext context, String cameraId,
                                         CaptureRequest.Builder builder, ShotType shotType) {
        // Writes a byte flag of 0 to the same key that setRTBokehEnable sets to 1.
        CustomKeyHelper.BS_DEPTH_ENABLE_KEY.setValue(cameraId, builder, (byte) 0);
    }

    /**
     * Builds a two-byte array: the bar ratio as the current level, followed by the first MCF
     * max-level capability, or 0 when that is absent. Both values are narrowed to byte, so only
     * values from -128 to 127 pass unchanged.
     */
    public static void setRTBokehLevel(ModeContext mode, FsmContext context, String cameraId,
                                       CaptureRequest.Builder builder, ShotType shotType) {
        byte[] levels = new byte[2];
        levels[0] = (byte) (int) RTBokehBarComponent.getRatio();
        int[] realTimeBokehMaxLevels = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                Mcf.REALTIME_BOKEH_MAX_LEVELS);
        levels[1] = (byte) ((realTimeBokehMaxLevels != null && realTimeBokehMaxLevels.length > 0) ?
                realTimeBokehMaxLevels[0] : 0);
        CustomKeyHelper.BS_DEPTH_LEVEL_KEY.setValue(cameraId, builder, levels);
    }

    public static void setRTBokehRoi(ModeContext mode, FsmContext context, String cameraId,
                                     CaptureRequest.Builder builder, ShotType shotType) {
        // The ROI point is in sensor active-array coordinates and is rescaled below into both
        // picture and preview pixel space.
        Point roiCoordinate = SettingsManager.get(SettingsManager.RTBOKEH_ROI).getValue();
        Size picSize = SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        Size prevSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();

        int[] roi;
        if (roiCoordinate != null) {
            Rect sensorRect = SettingsManager
                    .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The order is picture x, picture y, preview x, preview y, with integer math that
            // multiplies before dividing. Example: x=2000 on a 4000-wide array gives 2000 for a
            // 4000-wide picture and 960 for a 1920-wide preview.
            roi = new int[] {
                    roiCoordinate.x * picSize.getWidth() / sensorRect.width(),
                    roiCoordinate.y * picSize.getHeight() / sensorRect.height(),
                    roiCoordinate.x * prevSize.getWidth() / sensorRect.width(),
                    roiCoordinate.y * prevSize.getHeight() / sensorRect.height()
            };
        } else {
            // With no stored point, the ROI defaults to the centre of both the picture and the
            // preview.
            roi = new int[] {
                    picSize.getWidth() / 2,
                    picSize.getHeight() / 2,
                    prevSize.getWidth() / 2,
                    prevSize.getHeight() / 2
            };
        }
        CustomKeyHelper.BS_DEPTH_ROI_KEY.setValue(cameraId, builder, roi);
    }

    public static void setRTBokehPrevSize(ModeContext mode, FsmContext context, String cameraId,
                                          CaptureRequest.Builder builder, ShotType shotType) {
        Size prevSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        // The preview size is sent as a width and height pair of ints.
        int[] prevValue = { prevSize.getWidth(), prevSize.getHeight() };
        CustomKeyHelper.BS_DEPTH_PREV_SIZE.setValue(cameraId, builder, prevValue);
    }

    /**
     * Returns early when the current mode does not support MCF or the MCF machine is missing.
     * LOW_LIGHT and SUPER_RESOLUTION can override the incoming mode from an MCF capability, and
     * other scenes keep it. Zsl crop is written on every call that gets past the early returns, as
     * 1 for SUPER_RESOLUTION and 0 otherwise.
     */
    public static void processMcfSceneMode(ModeContext mode, FsmContext context, int surfaceType,
                                          String cameraId, CaptureRequest.Builder builder) {
        if (!SettingsHelper.isMcfSupportedByCurrentMode()) {
            return;
        }

        McfStateMachine mcfSm = (McfStateMachine) context.getSubStateMachine(
                FsmContext.SubStateMachineType.MCF);
        if (mcfSm == null) {
            Log.e(TAG, "failed to get mcf statemachine");
            return;
        }

        int[] edgeNrOption;
        byte needZslCrop = 0;
        String currentSensorName = SettingsManager.getCurrentCameraSensorName();
        switch (mcfSm.getSceneMode()) {
            case LOW_LIGHT:
                // Enable edge nr, if application needs apply that by itself
                edgeNrOption = Mcf.getCapabilities(currentSensorName,
                        Mcf.LOW_LIGHT_MODE_NEED_EDGE_NR_APPLIED);
                if (edgeNrOption != null) {
                    // A capability of 0 picks PREVIEW, which gives zero-shutter-lag noise
                    // reduction and edge modes. Any other value picks HQ_PREVIEW, which gives
                    // HIGH_QUALITY, with FAST as the fallback. A null capability keeps the
                    // caller's mode.
                    mode = edgeNrOption[0] == 0 ? ModeContext.PREVIEW : ModeContext.HQ_PREVIEW;
                }
                break;
            case SUPER_RESOLUTION:
                edgeNrOption = Mcf.getCapabilities(currentSensorName,
                        Mcf.SUPER_RESOLUTION_MODE_NEED_EDGE_NR_APPLIED);
                if (edgeNrOption != null) {
                    mode = edgeNrOption[0] == 0 ? ModeContext.PREVIEW : ModeContext.HQ_PREVIEW;
                }
                // Only super resolution requests the zsl crop. For other scenes the 0 written
                // below resets a crop that an earlier request may have set.
                needZslCrop = 1;
                break;
        }
        setZslCropMode(cameraId, builder, needZslCrop);
        // SINGLE is passed because neither setter reads shotType.
        setNoiseReduction(mode, context, surfaceType, builder, ShotType.SINGLE);
        setEdgeMode(mode, context, surfaceType, builder, ShotType.SINGLE);
    }

    public static void setIsMotCamera(String cameraId, CaptureRequest.Builder builder) {
        // Writes 1 to ISMOTCAMERA_KEY. The setValue result is only logged under DEBUG, and a
        // failed write is not reported to the caller.
        if (CustomKeyHelper.ISMOTCAMERA_KEY.setValue(cameraId, builder, (byte) 1)) {
            if (Util.DEBUG) {
                Log.d(TAG, "set isMotCamera=1 successfully");
            }
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "failed to set isMotCamera");
            }
        }
    }

    public static void setTintless(String cameraId, CaptureRequest.Builder builder) {
        // The result is only logged under DEBUG, and a failed write is not reported to the caller.
        if (CustomKeyHelper.CONTROL_TINTLESS_KEY.setValue(cameraId, builder, (byte) 1)) {
            if (Util.DEBUG) {
                Log.d(TAG, "set tintless = 1 successfully");
            }
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "failed to set tintless");
            }
        }
    }

    public static void setIsLidClosed(String cameraId, CaptureRequest.Builder builder) {
        // 1 on a CLI display, 0 otherwise. It is always written, so the value follows the current
        // display.
        int isLidClosed = SettingsHelper.isCurrentDisplayCli() ? 1 : 0;
        if (CustomKeyHelper.ISLIDCLOSED_KEY.setValue(cameraId, builder, isLidClosed)) {
            if (Util.DEBUG) {
                Log.d(TAG, "set is_lid_closed to " + isLidClosed);
            }
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "failed to set is_lid_closed to " + isLidClosed);
            }
        }
    }

    /**
     * Writes the crop flag only when the camera reports a supported level of at least
     * ZSL_CROP_THRESHOLD. Example: level 1 logs a warning and returns, while level 2 writes the
     * value. A failed write is logged but not returned.
     */
    public static void setZslCropMode(String cameraId,
                                      CaptureRequest.Builder builder,
                                      byte value) {
        CameraCharacteristics characteristics = SettingsManager.getCharacteristics(cameraId);
        Byte supportedLevel = CustomKeyHelper.ZSL_CROP_SUPPORTED_LEVEL_KEY.getValue(cameraId,
                characteristics);
        if (supportedLevel == null || supportedLevel < ZSL_CROP_THRESHOLD) {
            Log.w(TAG, "zsl_crop is not supported!");
            return;
        }

        if (CustomKeyHelper.CONTROL_ZSL_CROP_KEY.setValue(cameraId, builder, value)) {
            if (Util.DEBUG) {
                Log.d(TAG, "set zsl_crop=" + value + " successfully");
            }
        } else {
            Log.e(TAG, "failed to set zsl_crop");
        }
    }

    static void setOIS(ModeContext mode, FsmContext context, String cameraId,
                       CaptureRequest.Builder builder, ShotType shotType) {
        // Don't set OIS if optical stabilization is not available
        CameraCharacteristics cameraCharacteristics = SettingsManager
                .getCharacteristics(cameraId);
        int[] oisMode = cameraCharacteristics
                .get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        // More than one entry is needed because a camera listing only OFF cannot switch
        // stabilization on.
        boolean oisAvailable = oisMode != null && oisMode.length > 1;
        if (oisAvailable) {
            int currentOIS =
                    (int) SettingsManager.get(SettingsManager.OIS).getValue();
            // A setting of 2 leaves the key untouched in video mode. Otherwise it maps to OFF on
            // dual or dual logical cameras and to ON elsewhere. 1 maps to ON, and any other value
            // maps to OFF.
            if (2 == currentOIS) {
                if (SettingsHelper.isCurrentVideoMode()) {
                    return;
                }

                if (SettingsHelper.isDualCamera() || SettingsHelper.isDualLogicalCamera()) {
                    currentOIS = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF;
                } else {
                    currentOIS = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON;
                }
            } else if (1 == currentOIS) {
                currentOIS = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON;
            } else {
                currentOIS = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF;
            }
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, currentOIS);
        }
    }

    static void set3DHdr(ModeContext mode, FsmContext context,  String cameraId,
                         CaptureRequest.Builder builder, ShotType shotType) {
        List<?> supportedList = SettingsManager.get(SettingsManager.VIDEO_3D_HDR)
                .getAllowedSupportedValues(cameraId);
        // Requires device 3D HDR support and more than one allowed value for this camera. A single
        // allowed value leaves nothing to choose.
        boolean isSupported = SettingsHelper.is3DHdrSupported() &&
                                supportedList != null && supportedList.size() > 1;

        // Don't set 3D HDR if isn't supported by device
        if (!isSupported) {
            return;
        }

        // The setting is narrowed to a byte for the vendor key, so values above 127 wrap.
        int hdr_setting = (int) SettingsManager.get(SettingsManager.VIDEO_3D_HDR).getValue();
        if (Util.DEBUG) {
            Log.d(TAG, "set 3d hdr to " + (byte) hdr_setting);
        }

        CustomKeyHelper.CONTROL_3D_HDR_MODE_KEY.setValue(cameraId, builder, (byte) hdr_setting);
    }

    /**
     * Only preview requests are linked. The primary camera's request marks itself main (1) and
     * stores the secondary's id as the session. The secondary camera's request marks itself not
     * main (0) and stores the primary's id. Integer.parseInt requires numeric camera ids.
     */
    static void linkCamera(ModeContext mode, FsmContext context,  String primaryCameraId,
                           String secondaryCameraId, CaptureRequest.Builder builder,
                           boolean isPrimary) {
        // The dual session link is only set on preview requests
        if (mode != ModeContext.PREVIEW) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "linking cameras");
        }

        if (isPrimary) {
            boolean enableResult = CustomKeyHelper.BAYER_MONO_LINK_ENABLE_KEY.setValue(
                    primaryCameraId, builder, (byte) 1);
            boolean mainResult = CustomKeyHelper.BAYER_MONO_LINK_MAIN_KEY.setValue(
                    primaryCameraId, builder, (byte) 1);
            boolean sessionResult = CustomKeyHelper.BAYER_MONO_LINK_SESSION_KEY.setValue(
                    primaryCameraId, builder, Integer.parseInt(secondaryCameraId));
            // All three writes have already run, and any single failure produces one error log.
            // Nothing is rolled back.
            if (!(enableResult & mainResult & sessionResult)) {
                Log.e(TAG, "Failed to set custom keys for dual session link");
            }
        } else {
            boolean enableResult = CustomKeyHelper.BAYER_MONO_LINK_ENABLE_KEY.setValue(
                    secondaryCameraId, builder, (byte) 1);
            boolean mainResult = CustomKeyHelper.BAYER_MONO_LINK_MAIN_KEY.setValue(
                    secondaryCameraId, builder, (byte) 0);
            boolean sessionResult = CustomKeyHelper.BAYER_MONO_LINK_SESSION_KEY.setValue(
                    secondaryCameraId, builder, Integer.parseInt(primaryCameraId));
            if (!(enableResult & mainResult & sessionResult)) {
                Log.e(TAG, "Failed to set custom keys for dual session link");
            }
        }
    }

    /**
     * PREVIEW selects zero-shutter-lag noise reduction and edge modes, and is the only mode
     * linkCamera acts on. HQ_PREVIEW selects HIGH_QUALITY. CAPTURE selects OFF or HIGH_QUALITY
     * depending on isCaptureHQ.
     */
    public enum ModeContext { PREVIEW, HQ_PREVIEW, CAPTURE }

    /**
     * Get the thumbnail size from {@code Size[] sizes}.
     * Returns the first size in {@code sizes} with non-zero dimensions that has
     * the same aspect ratio as the captured JPEG (targetRatio). If none matches,
     * {@code defaultThumbSize} is returned.
     *
     * @param sizes supported size
     * @param targetRatio aspect ratio of the captured picture
     * @param defaultThumbSize size returned when no size matches
     * @return matching thumbnail size or {@code defaultThumbSize}.
     */
    private static Size getJpegThumbnailSize(Size[] sizes, float targetRatio,
                                             Size defaultThumbSize) {
        for (Size size : sizes) {
            // A 0x0 entry has no aspect ratio, so it is skipped and can never be returned as a
            // match.
            if (size.getWidth() == 0 || size.getHeight() == 0) {
                continue;
            }
            // SizeUtility decides whether the two ratios count as equal, so a near-equal ratio may
            // also match.
            if (SizeUtility.isSameAspectRatio(new PreviewSize(size).getTrueAspectRatio(),
                    targetRatio)) {
                return size;
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "Can't find a thumbnail size targetRatio:" + targetRatio);
        }
        return defaultThumbSize;
    }

    /**
     * Gets the JPEG orientation relative to the sensor.
     *
     * @return The orientation in degrees.
     */
    private static int getOrientation() {
        // Reads the characteristics of the current camera through SettingsManager, not those of
        // any camera id passed to the callers.
        int sensorOrientation = SettingsManager
                .getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        int facing = SettingsManager.getCameraCharacteristic(CameraCharacteristics
                .LENS_FACING);
        int deviceOrientation = OrientationEvent.getOrientation();
        return Util.correctOrientationRelativeToSensor(deviceOrientation, facing,
                sensorOrientation);
    }

    public static void setControlSessionMode(ModeContext mode,
                                             FsmContext context,
                                             String cameraId,
                                             CaptureRequest.Builder builder,
                                             ShotType shotType,
                                             int sessionMode) {
        // The key reference may be null, in which case nothing is written. The session mode is
        // narrowed to a byte.
        if (CustomKeyHelper.CONTROL_SESSION_MODE_KEY != null) {
            CustomKeyHelper.CONTROL_SESSION_MODE_KEY.setValue(
                    cameraId, builder, (byte) sessionMode);
        }
    }

    private static boolean isCaptureHQ(ModeContext modeContext, int surfaceType) {
        boolean isCaptureHq = false;
        // True only for a CAPTURE in a pro family mode with HQ preview on the current camera and a
        // surfaceType of 4. Example: such a capture makes setNoiseReduction and setEdgeMode choose
        // OFF.
        if (ModeContext.CAPTURE == modeContext && SettingsHelper.isProFamilyMode()
                        && SettingsHelper.isPreviewHQ(SettingsManager.getCameraId())
                        && surfaceType == 4) {
            isCaptureHq = true;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "isCaptureHQ = " + isCaptureHq);
        }
        return isCaptureHq;
    }

    /**
     * Adds every surface of the given camera and surface type as a target of the builder.
     */
    public static void addTarget(@NonNull SurfaceManager manager,
                                      @NonNull String cameraId,
                                      @NonNull CaptureRequest.Builder builder,
                                      @NonNull SurfaceManager.SurfaceType type) {
        // forSurface visits each surface registered for this camera id and type, and each visited
        // surface is added to the builder.
        manager.forSurface((surface) -> {builder.addTarget(surface);}, cameraId, type);
    }

    /**
     * Removes every surface of the given camera and surface type from the builder's targets.
     */
    public static void removeTarget(@NonNull SurfaceManager manager,
                                         @NonNull String cameraId,
                                         @NonNull CaptureRequest.Builder builder,
                                         @NonNull SurfaceManager.SurfaceType type) {
        // Each surface that forSurface visits for this camera id and type is removed from the
        // builder's targets.
        manager.forSurface((surface) -> {builder.removeTarget(surface);}, cameraId, type);
    }

    /**
     * Checks that the builder targets every surface of the given camera and surface type,
     * and that there is at least one such surface. The builder is not altered nor is the
     * reference to the builder saved by this call.
     */
    public static boolean containsTarget(@NonNull SurfaceManager manager,
                                              @NonNull String cameraId,
                                              @NonNull CaptureRequest.Builder builder,
                                              @NonNull SurfaceManager.SurfaceType type) {
        // The builder is built into a request snapshot so its targets can be inspected through
        // Util.hasSurface.
        final CaptureRequest request = builder.build();
        // A one-element-per-flag array lets the lambda update results. Index 0 records that at
        // least one surface was visited, and index 1 ANDs the target checks together.
        final boolean[] hasSurfaces = {false, true};
        manager.forSurface((surface) -> {hasSurfaces[0] = true;
                                         hasSurfaces[1] = hasSurfaces[1] && Util.hasSurface(request,
                                                 surface); }, cameraId, type);
        // No matching surfaces gives false. Example: with two surfaces of which only one is
        // targeted, index 1 ends false, so the result is false.
        return hasSurfaces[0] && hasSurfaces[1];
    }
}
