/*
 * Derives zoom limits, blending behaviour and sensor crop regions from the device's zoom blending
 * segments and the current settings. The segments are a three-entry array of zoom ratios for ultra
 * wide, wide and tele, indexed by ZoomSegment ordinals, and a zero entry is treated as absent.
 * getZoomBlendingType classifies these entries, and several helpers branch on the result.
 * updateZoomToSettings turns a zoom value into a crop rectangle through getZoomRect and writes
 * both to settings.
 */
package com.motorola.camera.utility;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZoomHelper {

    /**
     * The automatic types are named by which segments are non-zero. The two manual types are
     * chosen when a segment is zero but the matching back camera exists.
     */
    public enum BlendingType {
        UNSUPPORTED, UW_W_T, UW_W, W_T, // Automatic blending
        MUW_W_T, // Manual UW blending
        UW_W_MT; // Manual Tele blending
    }

    public enum ZoomSegment {
        /**
         * Ordinals 0, 1 and 2 index the segments array, so reordering the constants would break
         * every lookup.
         */
        UW, W, T /** Order of definition is important to make ordinal correct */
    }


    public static float[] getMagneticOffsetX() {
        // Needs a three-entry segment array; returns null otherwise.
        if (!hasValidBlendingConfig()) {
            return null;
        }
        float offset = 0.1f;
        final int steps = 49;
        int mode_offset = 0;
        float[] zoomBlendingSegments = JsonConfig.mDeviceConfigHolder.mZoomBlendingSegments;
        float maxRealZoomX = getMaxSupportedZoomX();
        float[] offsets = new float[4];
        // For UW_W the top of the wide range is the maximum UI zoom rather than the tele
        // threshold.
        float blendZoomX = (getZoomBlendingType() == BlendingType.UW_W) ? maxRealZoomX :
                zoomBlendingSegments[ZoomSegment.T.ordinal()];

        // Four snap points: just above wide, just below wide, just above tele and just below tele.
        offsets[0 + mode_offset] = zoomBlendingSegments[ZoomSegment.W.ordinal()] + offset;
        // Dividing by steps and then multiplying by steps cancels, leaving W minus (W - UW) /
        // (blendZoomX - W) * 0.1. Example: UW 0.6, W 1.0 and blend 2.0 give 1.0 - 0.4 * 0.1 =
        // 0.96.
        offsets[1 + mode_offset] =  zoomBlendingSegments[ZoomSegment.W.ordinal()] -
                ((zoomBlendingSegments[ZoomSegment.W.ordinal()] - zoomBlendingSegments[ZoomSegment.UW.ordinal()]) /steps)
                * steps / (blendZoomX - zoomBlendingSegments[ZoomSegment.W.ordinal()]) * offset;

        offsets[2 + mode_offset] = zoomBlendingSegments[ZoomSegment.T.ordinal()] + offset;
        // Same form over the tele range, with the factor doubled. Example: W 1.0, T 2.0 and max
        // 8.0 give 2.0 - (1.0 / 49) * 98 / 6 * 0.1, about 1.967.
        offsets[3 + mode_offset] = zoomBlendingSegments[ZoomSegment.T.ordinal()] -
                ((zoomBlendingSegments[ZoomSegment.T.ordinal()] - zoomBlendingSegments[ZoomSegment.W.ordinal()]) /steps)
                * (steps * 2) / (maxRealZoomX - zoomBlendingSegments[ZoomSegment.T.ordinal()]) * offset;
        return offsets;
    }

    public static float getManualBlendingMaxRealZoomX() {
        float[] manualBlendingX = JsonConfig.mDeviceConfigHolder.mZoomBlendingManualX;
        // Falls back to 2.0 unless the config holds exactly two values; the minimum below falls
        // back to 0.5 the same way.
        return manualBlendingX != null && manualBlendingX.length == 2 ? manualBlendingX[1] : 2.0f;
    }

    public static float getManualBlendingMinUIZoomX() {
        float[] manualBlendingX = JsonConfig.mDeviceConfigHolder.mZoomBlendingManualX;
        return manualBlendingX != null && manualBlendingX.length == 2 ? manualBlendingX[0] : 0.5f;
    }

    /**
     * Maps a UI zoom between the wide threshold and the manual maximum linearly onto the range
     * from the minimum UI zoom to 0.1 below wide, then clamps the result. Example with min 0.5,
     * max 2.0 and wide 1.0: 2.0 maps to 0.9, 1.5 maps to 0.7 and 1.0 maps to 0.5.
     */
    public static float getManualUwMappingUIZoomX(float uiManualBlendingZoomX) {
        float minUiZoom = getManualBlendingMinUIZoomX();
        float maxRealZoom = getManualBlendingMaxRealZoomX();
        float[] blendingSegments = JsonConfig.mDeviceConfigHolder.mZoomBlendingSegments;
        float wideThreshold = blendingSegments[ZoomSegment.W.ordinal()];
        float uwThresholdWithEpsilon = wideThreshold - 0.1f;
        float thresholdDelta = uwThresholdWithEpsilon - minUiZoom;

        float uiDelta = maxRealZoom - uiManualBlendingZoomX;
        float uiBaseDelta = maxRealZoom - wideThreshold;
        float uiFinalDelta = uiDelta * thresholdDelta / uiBaseDelta;

        return Math.max(minUiZoom, Math.min(uwThresholdWithEpsilon - uiFinalDelta, wideThreshold));
    }

    /** Returns the maximum zoom ratio supported by current layout and format combination
     *  for UI usage. It is not the exact maximum from back layouts.
     */
    public static float getMaxSupportedZoomX() {
        Size size = SettingsManager.get(SettingsManager.PREVIEW_SIZE).mValue;
        float maxZoomLimit = SettingsManager.get(SettingsManager.ZOOM_LIMIT_MAX).mValue;

        // On the back wide camera outside pro photo mode, a knife switch caps the UI zoom at 1.5x.
        // In the video knife-switch case the manual blending maximum replaces the setting, even if
        // it is larger.
        if (SettingsManager.isCurrentBackWideCamera() && !SettingsHelper.isProPhotoMode()) {
            if (SettingsHelper.isBackWideSwitchSupported()) {
                // Using knife switch. Limit UI zoom maximum to 1.5x
                maxZoomLimit = Math.min(1.5f, maxZoomLimit);
            } else if (SettingsHelper.isVideoKnifeSwitchCase()) {
                maxZoomLimit = getManualBlendingMaxRealZoomX();
            }
        } else if(size.getWidth() <= VideoFormat.VGA.getWidth() && size.getHeight() <= VideoFormat.VGA.getHeight()) {
            maxZoomLimit = Math.min(4.0f, maxZoomLimit);
        }

        return maxZoomLimit;
    }

    public static float getMinRealZoomX() {
        if (SettingsManager.isCurrentZoomBlendingCamera()) {
            float[] zoomBlendingSegments = JsonConfig.mDeviceConfigHolder.mZoomBlendingSegments;
            if (hasValidBlendingConfig()) {
                float uwRatio = zoomBlendingSegments[ZoomSegment.UW.ordinal()];
                // Returns the ultra-wide ratio when configured and the wide ratio otherwise.
                // Non-blending cameras and invalid configs fall through to 1.
                return uwRatio == 0 ?  zoomBlendingSegments[ZoomSegment.W.ordinal()] : uwRatio;
            }
        }

        return 1;
    }

    public static BlendingType getZoomBlendingType() {
        if (!hasValidBlendingConfig()) {
            return BlendingType.UNSUPPORTED;
        } else {
            float[] mBlendingZoomX = JsonConfig.mDeviceConfigHolder.mZoomBlendingSegments;
            float uwZoomX = mBlendingZoomX[ZoomSegment.UW.ordinal()];
            float wZoomX = mBlendingZoomX[ZoomSegment.W.ordinal()];
            float tZoomX = mBlendingZoomX[ZoomSegment.T.ordinal()];

            // Checks run from most segments to fewest. Example: {0, 1.0, 2.0} gives MUW_W_T when a
            // back wide camera exists and W_T when none does.
            if (uwZoomX != 0 && wZoomX != 0 && tZoomX != 0) {
                return BlendingType.UW_W_T;
            } else if (uwZoomX != 0 && wZoomX != 0) {
                // Manual tele is chosen when the tele segment is zero but a back tele camera
                // exists.
                return SettingsManager.getBackTeleCamera() != null ? BlendingType.UW_W_MT : BlendingType.UW_W;
            } else if (wZoomX != 0 && tZoomX != 0) {
                return SettingsManager.getBackWideCamera() != null ? BlendingType.MUW_W_T : BlendingType.W_T;
            }
        }

        return BlendingType.UNSUPPORTED;
    }

    /**
     * Take zoom value and turn into a rectangle.
     * @param cameraId - camera whose sensor active array is used
     * @param desiredZoomX - Target zoom
     * @return a clipping region rectangle
     */
    public static Rect getZoomRect(String cameraId, float desiredZoomX) {

        Rect sensorRect = (Rect) SettingsManager.getCameraCharacteristic(cameraId,
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // A missing characteristic yields an empty rectangle, which updateZoomToSettings still
        // writes to settings.
        if (sensorRect == null) {
            return new Rect();
        }

        // The crop is centred on the active array's half size. Its width is scaled by
        // desiredZoomX, and its height is too unless the full-height feature is on. Example: a
        // 4000x3000 array at 0.5 gives 1000, 750, 3000, 2250.
        float halfWidth = sensorRect.width() / 2f;
        float halfHeight = sensorRect.height() / 2f;
        float cropWidth = sensorRect.width() * desiredZoomX;
        float bh = CameraApp.sInstance.mAppFeatures
                .supports(AppFeatures.Feature.ZOOM_CROP_FULL_HEIGHT)
                ? sensorRect.height() : sensorRect.height() * desiredZoomX;
        float cropHeight = bh;
        float hcWidth = cropWidth / 2f;
        float hcHeight = cropHeight / 2f;
        return new Rect(Math.round(halfWidth - hcWidth), Math.round(halfHeight - hcHeight),
                Math.round(halfWidth + hcWidth), Math.round(halfHeight + hcHeight));
    }

    public static boolean hasValidBlendingConfig() {
        float[] mBlendingZoomX = JsonConfig.mDeviceConfigHolder.mZoomBlendingSegments;
        // Valid only with exactly three entries; individual entries may still be zero.
        return mBlendingZoomX != null && mBlendingZoomX.length == 3;
    }

    public static boolean isFullBlendingType(BlendingType blendingType) {
        return BlendingType.UW_W_T == blendingType;
    }

    public static boolean isManualTeleBlendingType(BlendingType blendingType) {
        return BlendingType.UW_W_MT == blendingType;
    }

    public static boolean isManualUwBlendingType() {
        return BlendingType.MUW_W_T == getZoomBlendingType();
    }

    public static boolean isManualUwBlendingType(BlendingType blendingType) {
        return BlendingType.MUW_W_T == blendingType;
    }

    public static boolean isNonTeleBlendingType(BlendingType blendingType) {
        return BlendingType.UW_W == blendingType;
    }

    public static boolean isNonUwBlendingType(BlendingType blendingType) {
        return BlendingType.W_T == blendingType;
    }

    public static boolean isUwZoomBlendingCase() {
        float[] blendingZoomX = JsonConfig.mDeviceConfigHolder.mZoomBlendingSegments;
        return SettingsHelper.isZoomBlendingSupported() && SettingsManager
                .isCurrentZoomBlendingCamera()
                && blendingZoomX != null && blendingZoomX[ZoomSegment.UW.ordinal()]
                != 0;
    }

    public static boolean isZoomBlendingSupportedMode() {
        // Reads the MODE setting's supported values for the back zoom blending camera; the current
        // mode must appear among them.
        List<Integer> modes =
                (List<Integer>) SettingsManager.get(SettingsManager.MODE).getSupportedValues(
                        SettingsManager.getBackZoomBlendingCamera());
        return modes != null && modes.contains(SettingsHelper.getCurrentMode());
    }

    public static Rect updateZoomToSettings(float desiredZoomX) {
        return updateZoomToSettings(SettingsManager.getCurrentCameraId(), desiredZoomX);
    }

    public static Rect updateZoomToSettings(String cameraId, float desiredZoom) {
        Rect zoomRect = getZoomRect(cameraId, desiredZoom);
        // The current camera's crop goes to ZOOM_CROP_REGION and any other camera's to
        // ZOOM_CROP_REGION_SLV. ZOOM is set afterwards in both cases.
        if (cameraId.equals(SettingsManager.getCurrentCameraId())) {
            SettingsManager.set(SettingsManager.ZOOM_CROP_REGION, zoomRect);
        } else {
            SettingsManager.set(SettingsManager.ZOOM_CROP_REGION_SLV, zoomRect);
        }
        SettingsManager.set(SettingsManager.ZOOM, desiredZoom);
        return zoomRect;
    }

    public static ArrayList<Integer> zoomBlendingSupportedModes() {
        // Camera mode ids
        ArrayList<Integer> supportedModes = new ArrayList<>(
                Arrays.asList(0, 19, 12, 23, 32));
        // A new list is built on each call, so callers may modify it. Two more mode ids are added
        // when video blending is supported.
        if (SettingsHelper.isZoomBlendingVideoSupported()) {
            supportedModes.add(1);
            supportedModes.add(13);
        }
        return supportedModes;
    }

}
