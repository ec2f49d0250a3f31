package com.motorola.camera.settings;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.text.TextUtils;
import android.util.Size;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.utility.SizeUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsManager {

    /**
     * Area in pixels above which a half-size picture is also offered.
     */
    private static final int MAX_HALF_SIZE_JPEG_PIXELS = 8000000; // 8MP

    public enum ComparisonType{
        CLOSEST,
        GREATER_THAN_OR_EQUAL,
    }

    /**
     * Camera types known to the settings manager.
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
     * This class represents the key for a setting. It is used to reference settings in a type-safe
     * way.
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
            // Check for self-reference
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
               return false;
            }

            Key<?> key = (Key<?>) o;
            // Keys match only when both name and type match, so the same name with another type is
            // a distinct key.
            return mName.equals(key.mName) && mType.equals(key.mType);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals: name hash * 31 + type hash.
            int result = mName.hashCode();
            // Multiply by prime
            result = result * 31;
            result = result + mType.hashCode();
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SettingsManager.Key{mName:");
            sb.append(mName);
            sb.append(", mType:");
            sb.append(mType);
            sb.append("}");
            return sb.toString();
        }
    }

    public static final Key<Integer> VIDEO_3D_HDR;
    public static final Key<Size> PICTURE_SIZE;
    public static final Key<Size> PICTURE_SIZE_REAR;
    public static final Key<Size> PICTURE_SIZE_FRONT;
    public static final Key<Size> PICTURE_SIZE_EXTERNAL;
    public static final Key<Boolean> CAPTURE_TAP_ANYWHERE;

    public static final Key<Size> PREVIEW_SIZE;

    public static final Key<Boolean> SHOW_ALL_SIZES;

    public static final Key<Point> SURFACE_SIZE;

    public static final Key<Integer> CAPTURE_ACTION;

    public static final Key<Boolean> ASSISTIVE_GRID;
    public static final Key<Integer> VIEWFINDER;

    public static final Key<Boolean> PRO_LEVELER;
    public static final Key<Boolean> MOT_MOD_USE_DIGITAL_ZOOM;

    public static final Key<String> PANO_UI_CONTROL_MODE;
    public static final Key<Size> PANO_PREVIEW_SIZE;
    public static final Key<String> PANO_FOCUS_MODE;
    public static final Key<String> PANO_SENSOR_MODE;
    public static final Key<String> PANO_AUTO_END_SENSOR_MODE;
    public static final Key<String> PANO_CAPTURE_MODE;
    public static final Key<Boolean> PANO_AUTO_ROUND_END;
    public static final Key<Boolean> PANO_MAKE_360_MODE;
    public static final Key<Boolean> PANO_DUMP_INPUT_IMAGE;
    public static final Key<Boolean> PANO_SAVE_OUTPUT_BY_ENGINE;
    public static final Key<Float> PANO_GOAL_ANGLE;
    public static final Key<String> PANO_PROJECTION_MODE;
    public static final Key<String> PANO_MOTION_DETECTION_MODE;
    public static final Key<Size> PANO_SELFIE_PREVIEW_SIZE;
    public static final Key<Size> PANO_SELFIE_PICTURE_SIZE;

    public static final List<Integer> ON_OFF;
    public static final List<Boolean> TRUE_FALSE;

    public static final List<Float> GOAL_ANGLE_VALUES;
    public static final List<String> UI_MODE_VALUES;
    public static final List<String> PANO_FOCUS_MODE_VALUES;
    public static final List<String> SENSOR_MODE_VALUES;
    public static final List<String> PANO_CAPTURE_MODE_VALUES;
    public static final List<String> PROJECTION_MODE_VALUES;
    public static final List<String> MOTION_DETECTION_MODE_VALUES;

    /**
     * Setup necessary list of values for panorama
     */
    private static void setupPanoValues() {
        // Every camera gets the same pano value lists.
        for (String cid : getCameraIds()) {
            setSupportedValues(cid, PANO_UI_CONTROL_MODE, UI_MODE_VALUES);
            setSupportedValues(cid, PANO_FOCUS_MODE, PANO_FOCUS_MODE_VALUES);
            setSupportedValues(cid, PANO_SENSOR_MODE, SENSOR_MODE_VALUES);
            setSupportedValues(cid, PANO_AUTO_END_SENSOR_MODE, SENSOR_MODE_VALUES);
            setSupportedValues(cid, PANO_CAPTURE_MODE, PANO_CAPTURE_MODE_VALUES);
            setSupportedValues(cid, PANO_AUTO_ROUND_END, TRUE_FALSE);
            setSupportedValues(cid, PANO_MAKE_360_MODE, TRUE_FALSE);
            setSupportedValues(cid, PANO_DUMP_INPUT_IMAGE, TRUE_FALSE);
            setSupportedValues(cid, PANO_SAVE_OUTPUT_BY_ENGINE, TRUE_FALSE);
            setSupportedValues(cid, PANO_GOAL_ANGLE, GOAL_ANGLE_VALUES);
            setSupportedValues(cid, PANO_PROJECTION_MODE, PROJECTION_MODE_VALUES);
            setSupportedValues(cid, PANO_MOTION_DETECTION_MODE, MOTION_DETECTION_MODE_VALUES);
        }
    }

    /**
     * Setup necessary list of values for 3D HDR
     */
    private static void setup3DHdrSetting() {
        for (String cid : getCameraIds()) {
            CameraCharacteristics cc = getInstance().mCameraCharacteristicsMap.get(cid);
            // Without the vendor key this camera gets no VIDEO_3D_HDR supported values at all, not
            // even an empty list.
            if (CustomKeyHelper.VIDEO_3D_HDR_SUPPORTED_KEY == null) {
                continue;
            }
            Byte supported = CustomKeyHelper.VIDEO_3D_HDR_SUPPORTED_KEY.getValue(cid, cc);
            // Only a reported value of 1 enables ON_OFF; null or any other value gives an empty
            // list.
            if (supported != null && supported == 1) {
                setSupportedValues(cid, VIDEO_3D_HDR, ON_OFF);
            } else {
                setSupportedValues(cid, VIDEO_3D_HDR, Collections.emptyList());
            }
        }
    }

    /**
     * Set basic pano preview/picture sizes for current camera
     */
    private static void setInitialPanoSize() {
        String cameraId = getCurrentCameraId();
        // Pano candidates come from the current camera's YUV_420_888 outputs and serve as preview,
        // selfie preview and selfie picture sizes alike. Only the current camera's supported lists
        // change.
        List<PreviewSize> outputSizes = PreviewSize.transformFrom(
                Arrays.asList(getStreamConfigurationMap().getOutputSizes(ImageFormat.YUV_420_888)));
        List<Size> panoramaPreviewSize = new ArrayList<>();
        for (int i = 0; i < outputSizes.size(); i++) {
            PreviewSize size = outputSizes.get(i);
            panoramaPreviewSize.add(new Size(size.width, size.height));
        }
        setAllowedValues(PANO_PREVIEW_SIZE, panoramaPreviewSize);
        setAllowedValues(PANO_SELFIE_PREVIEW_SIZE, panoramaPreviewSize);
        setAllowedValues(PANO_SELFIE_PICTURE_SIZE, panoramaPreviewSize);

        setSupportedValues(cameraId, PANO_PREVIEW_SIZE, panoramaPreviewSize);
        setSupportedValues(cameraId, PANO_SELFIE_PREVIEW_SIZE, panoramaPreviewSize);
        setSupportedValues(cameraId, PANO_SELFIE_PICTURE_SIZE, panoramaPreviewSize);

        set(PANO_PREVIEW_SIZE, PanoHelper.getPreviewSize());
        set(PANO_SELFIE_PREVIEW_SIZE, PanoHelper.getSelfiePreviewSize());
        set(PANO_SELFIE_PICTURE_SIZE, PanoHelper.getSelfiePictureSize());
    }

    private static void setupViewfinder() {
        final List<Integer> vfEntryValues = new ArrayList<>();
        // On a 360 mod the first entry, 3, is the value used on reset below.
        if (SettingsHelper.isMod360()) {
            vfEntryValues.add(3);
            vfEntryValues.add(1);
            vfEntryValues.add(2);
        } else {
            vfEntryValues.add(0);
        }
        setAllowedValues(VIEWFINDER, vfEntryValues);
        // If the existing value is not valid, reset to the first value.
        if (!vfEntryValues.contains(get(VIEWFINDER).getValue())) {
            set(VIEWFINDER, vfEntryValues.get(0));
        }
    }

    private static void setupDigitalZoom() {
        if (SettingsHelper.isModCamera()) {
            boolean value = get(MOT_MOD_USE_DIGITAL_ZOOM).getValue();
            List<Boolean> allowed = get(MOT_MOD_USE_DIGITAL_ZOOM).getAllowedSupportedValues(
                    getCurrentCameraId());
            // On a mod camera the stored value is kept only if the current camera allows it; on
            // other cameras digital zoom is always forced off.
            if (!allowed.contains(value)) {
                get(MOT_MOD_USE_DIGITAL_ZOOM).setValueFromPersist(false);
            }
        } else {
            get(MOT_MOD_USE_DIGITAL_ZOOM).setValueFromPersist(false);
        }
    }

    /**
     * Set up assistive_grid and toggle value if required.
     */
    private static void setupAssistiveGrid() {
        if (SettingsHelper.isMod360()) {
            // On a 360 mod there is nothing to choose, and the grid is forced off.
            setAllowedValues(ASSISTIVE_GRID, Collections.emptyList());
            if (get(ASSISTIVE_GRID).getValue()) {
                get(ASSISTIVE_GRID).setValueFromPersist(false);
            }
        } else {
            setAllowedValues(ASSISTIVE_GRID, TRUE_FALSE);
        }
    }

    private static void setupCaptureTapAnywhere() {
        if (SettingsHelper.isMod360()) {
            // Turning tap-anywhere off on a 360 mod also sets CAPTURE_ACTION to 1. The CLI branch
            // below pairs tap-anywhere on with CAPTURE_ACTION 0.
            setAllowedValues(CAPTURE_TAP_ANYWHERE, Collections.emptyList());
            if (get(CAPTURE_TAP_ANYWHERE).getValue()) {
                get(CAPTURE_TAP_ANYWHERE).setValueFromPersist(false);
                get(CAPTURE_ACTION).setValueFromPersist(1);
            }
        } else {
            if (SettingsHelper.isCurrentDisplayCli()) {
                // On a CLI display tap-anywhere is always enabled.
                setAllowedValues(CAPTURE_TAP_ANYWHERE, Collections.emptyList());
                get(CAPTURE_TAP_ANYWHERE).setValueFromPersist(true);
                get(CAPTURE_ACTION).setValueFromPersist(0);
            } else {
                setAllowedValues(CAPTURE_TAP_ANYWHERE, TRUE_FALSE);
            }
        }
    }

    private static void setupProLeveler() {
        if (SettingsHelper.isMod360()) {
            // On a 360 mod there is nothing to choose, and the leveler is forced off.
            setAllowedValues(PRO_LEVELER, Collections.emptyList());
            if (get(PRO_LEVELER).getValue()) {
                get(PRO_LEVELER).setValueFromPersist(false);
            }
        } else {
            setAllowedValues(PRO_LEVELER, TRUE_FALSE);
        }
    }

    /**
     * Setup optimal preview size for current device
     * @param request the intention that is being requested
     */
    public static void setupPreviewSize(StreamRequest request) {
        String id = getCurrentCameraId();
        List<PreviewSize> sizes = PreviewSize.transformFrom(Arrays.asList(getPreviewSizes(id)));

        Point target = get(SURFACE_SIZE).getValue();

        if (SettingsHelper.isRtDepthMode()) {
            int[] depthPixelCaps = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.REALTIME_BOKEH_PIXEL_CAPABILITY);
            // A capability applies only when exactly one value comes back; otherwise the list is
            // left unfiltered.
            if (depthPixelCaps != null && depthPixelCaps.length == 1) {
                List<PreviewSize> filteredSizes = new ArrayList<>(sizes.size());
                for (PreviewSize size : sizes) {
                    if ((size.width * size.height) <= depthPixelCaps[0]) {
                        filteredSizes.add(size);
                    }
                }
                sizes = filteredSizes;
            }
        }

        // This filter runs on the list already cut by the depth limit, so both limits apply
        // together.
        if (SettingsHelper.isCurrentBackCamera() && SettingsHelper.isRelightingSelected()) {
            int[] relightingCaps = Mcf.getCapabilities(
                    getCameraSensorName(id),
                    Mcf.AVAILABLE_RELIGHTING_PIXEL_CAPABILITY);
            if (relightingCaps != null && relightingCaps.length == 1) {
                List<PreviewSize> newSizes = new ArrayList<>(sizes.size());
                for (PreviewSize size : sizes) {
                    if((size.width * size.height) <= relightingCaps[0]) {
                        newSizes.add(size);
                    }
                }
                sizes = newSizes;
            }
        }

        // Scale the target surface size down to 2/3 when the surface size is limited
        Point startTarget = new Point(target);
        if ((FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.SURFACE_SIZE)
                || SettingsHelper.shouldLimitSurfaceSizeByDefault())
                && !SettingsHelper.isModCamera() && !SettingsHelper.isRTBokehInHal()
                && !SettingsHelper.isQcfaMode() && !SettingsHelper.isDualLogicalCamera()) {
            // Example: a 1080x2400 surface becomes 720x1600. No scaling for mod cameras, RT bokeh
            // in HAL, QCFA mode or dual logical cameras.
            startTarget.x = (int)(target.x * 2.0 / 3.0);
            startTarget.y = (int)(target.y * 2.0 / 3.0);
        }

        PreviewSize optimal = getOptimalPreviewSize(startTarget, sizes, request);

        // An invalid result aborts setup with an unchecked exception, and PREVIEW_SIZE keeps its
        // old value.
        if (!PreviewSize.isValid(optimal)) {
            throw new RuntimeException("No usable preview size found!");
        }
        set(PREVIEW_SIZE, new Size(optimal.width, optimal.height));
    }

    /**
     * Use os list of supported output size and conditionally add
     * our custom aspect ratio and resolution
     */
    private static void setupPictureSizeValues() {
        Setting<Boolean> setting = get(SHOW_ALL_SIZES);
        // Reads the persisted value first so the show-all choice below reflects the stored state.
        setting.getPersistBehavior().performRead(setting);

        // Cleared first so that a camera recorded in an earlier pass is not revisited.
        getInstance().mPictureSizeSettingsMap.clear();

        for (String cid : getCameraIds()) {
            List<Size> sizeValues = new ArrayList<>();

            List<Size> sizeList;
            // Logical depth cameras take their JPEG sizes from their main physical camera.
            if (cid.equals(getBackLogicalDepthCamera())
                    || cid.equals(getBackLogicalDepth3XCamera())) {
                String id = SettingsHelper.getMainPhysicalCameraId(cid);
                sizeList = new ArrayList<>(Arrays.asList(getJpegPictureSizes(id)));
            } else {
                sizeList = new ArrayList<>(Arrays.asList(getJpegPictureSizes(cid)));
            }

            if (setting.getValue()) {
                // If show all sizes set, add all sizes to the list! ALL SIZES
                sizeValues.addAll(sizeList);
            } else {
                // Remove Anamorphic Sizes from Picture Sizes if not show all
                for (Size size : VideoHelper.ANAMORPHIC_VIDEO_SIZES) {
                    // Anamorphic video sizes are hidden unless show-all is on; remove drops one
                    // matching entry.
                    if (sizeList.contains(size)) {
                        sizeList.remove(size);
                    }
                }

                // For SW QCFA the QCFA size comes first, then the full 4:3 size and, above 8MP,
                // its half size.
                if (SettingsHelper.isSwQcfa(cid)) {
                    sizeValues.add(SettingsHelper.getQcfaSize(cid));
                    Size t43 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.STANDARD, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    if (SizeUtility.isSizeValid(t43)) {
                        sizeValues.add(t43);
                    }
                    int area = SizeUtility.getArea(t43);
                    // A 4:3 size of 4000x3000 has 12,000,000 pixels, which is above the 8,000,000
                    // limit, so its half size is offered too.
                    if (area > MAX_HALF_SIZE_JPEG_PIXELS) {
                        t43 = PictureSizeHelper.getHalfPictureSize(sizeList, t43,
                                PreviewSize.AspectRatio.STANDARD);
                        if (SizeUtility.isSizeValid(t43)) {
                            sizeValues.add(t43);
                        }
                    }
                } else {
                    Size t916 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.HD_WIDESCREEN, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t43 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.STANDARD, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t11 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.SQUARE, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t21 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.EQUIRECTANGULAR, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t32 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.RECTANGLE, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);
                    Size t219 = PictureSizeHelper.getPictureSize(sizeList,
                            PreviewSize.AspectRatio.RECTANGLE21V9, Integer.MAX_VALUE,
                            ComparisonType.CLOSEST);

                    if(SizeUtility.isSizeValid(t916)) {
                        sizeValues.add(t916);
                    }
                    if(SizeUtility.isSizeValid(t43)) {
                        sizeValues.add(t43);
                    }
                    if(SizeUtility.isSizeValid(t11)) {
                        sizeValues.add(t11);
                    }
                    if(SizeUtility.isSizeValid(t21)) {
                        sizeValues.add(t21);
                    }
                    if(SizeUtility.isSizeValid(t32)) {
                        sizeValues.add(t32);
                    }
                    if(SizeUtility.isSizeValid(t219)) {
                        sizeValues.add(t219);
                    }
                    // HW QCFA cameras offer their high-resolution sizes in place of half sizes; a
                    // null list adds nothing.
                    if (SettingsHelper.isHwQcfa(cid)) {
                        List<Size> highResolutionSizes = SettingsHelper.getHwQcfaHighResolutionSizes(cid);
                        if (highResolutionSizes != null) {
                            for (Size size : highResolutionSizes) {
                                if (SizeUtility.isSizeValid(size)) {
                                    sizeValues.add(size);
                                }
                            }
                        }
                    } else if ((!SettingsHelper.isBackWideSwitchSupported() ||
                            getBackWideCameraType() != CameraType.BACK_WIDE_AUX.ordinal() &&
                                    !cid.equals(getBackWideCamera())) &&
                                    Collections.max(Arrays.asList(SizeUtility.getArea(t916),
                                            SizeUtility.getArea(t43),
                                            SizeUtility.getArea(t11),
                                            SizeUtility.getArea(t32)))
                                            > MAX_HALF_SIZE_JPEG_PIXELS) {
                        t916 = PictureSizeHelper.getHalfPictureSize(sizeList, t916,
                                PreviewSize.AspectRatio.HD_WIDESCREEN);
                        if (SizeUtility.isSizeValid(t916)) {
                            sizeValues.add(t916);
                        }
                        t43 = PictureSizeHelper.getHalfPictureSize(sizeList, t43,
                                PreviewSize.AspectRatio.STANDARD);
                        if (SizeUtility.isSizeValid(t43)) {
                            sizeValues.add(t43);
                        }
                        t11 = PictureSizeHelper.getHalfPictureSize(sizeList, t11,
                                PreviewSize.AspectRatio.SQUARE);
                        if (SizeUtility.isSizeValid(t11)) {
                            sizeValues.add(t11);
                        }
                        t21 = PictureSizeHelper.getHalfPictureSize(sizeList, t21,
                                PreviewSize.AspectRatio.EQUIRECTANGULAR);
                        if (SizeUtility.isSizeValid(t21)) {
                            sizeValues.add(t21);
                        }
                        t32 = PictureSizeHelper.getHalfPictureSize(sizeList, t32,
                                PreviewSize.AspectRatio.RECTANGLE);
                        if (SizeUtility.isSizeValid(t32)) {
                            sizeValues.add(t32);
                        }
                        t219 = PictureSizeHelper.getHalfPictureSize(sizeList, t219,
                                PreviewSize.AspectRatio.RECTANGLE21V9);
                        if (SizeUtility.isSizeValid(t219)) {
                            sizeValues.add(t219);
                        }
                    }
                    // The CLI photo size is offered only on the back camera.
                    // setupPictureAllowedValues drops CLI-ratio sizes from allowed values on
                    // CLI-display devices, so this size stays in supported values only.
                    if (cid.equals(getBackCamera()) && SettingsHelper.hasCliDisplay()) {
                        Size tCliPhoto = PictureSizeHelper.getPictureSize(sizeList, PreviewSize
                                .AspectRatio.CLI_PHOTO, Integer.MAX_VALUE, ComparisonType.CLOSEST);
                        if (SizeUtility.isSizeValid(tCliPhoto)) {
                            sizeValues.add(tCliPhoto);
                        }
                    }
                }
            }

            // Sort picture and jpeg sizes from largest to smallest
            sizeValues.sort((o1, o2) -> {
                // Orders by area, largest first; a pair with equal areas always yields 1, never 0.
                if (o2.getWidth() * o2.getHeight() >= o1.getWidth() * o1.getHeight()){
                    return 1;
                }else{
                    return -1;
                }
            });
            // Re-sorts the whole list by true ratio; the end index is inclusive, hence size - 1.
            PictureSizeHelper.sortPictureSizeByTrueRatio(sizeValues, 0, sizeValues.size() - 1);

            setSupportedValues(cid, PICTURE_SIZE, sizeValues);
            // Only front and external cameras are recorded in the map. Rear cameras share
            // PICTURE_SIZE_REAR and are not revisited by setupPictureAllowedValues.
            if (TextUtils.equals(cid, getFrontCamera())) {
                setSupportedValues(cid, PICTURE_SIZE_FRONT, sizeValues);
                getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_FRONT, cid);
            } else if (TextUtils.equals(cid, getExternalCamera())) {
                setSupportedValues(cid, PICTURE_SIZE_EXTERNAL, sizeValues);
                getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_EXTERNAL, cid);
            } else {
                setSupportedValues(cid, PICTURE_SIZE_REAR, sizeValues);
            }
        }
    }

    /**
     * Setup picture size string for each allowed value base on correct true
     * aspect ratio taget
     */
    private static void setupPictureAllowedValues() {
        Setting<Size> pictureSizeSetting = get(PICTURE_SIZE);
        // LinkedHashSet keeps the largest-first order built in setupPictureSizeValues and
        // collapses duplicate sizes. The set is reused below after each clear.
        Set<Size> sizes = new LinkedHashSet<>();
        Setting<Size> target;
        String id = getCurrentCameraId();
        boolean hasTrueAspectRatio = PreviewSize.isTrueAspectRatio(
                getMaxResolution(id), PreviewSize.AspectRatio.STANDARD);
        List<Size> sizeList = pictureSizeSetting.getSupportedValues(id);
        for (Size value : sizeList) {
            // On a device with a CLI display, CLI-ratio sizes are kept out of the allowed list and
            // get no summary entry.
            if (!SettingsHelper.hasCliDisplay() || !SizeUtility.isCliAspectRatio(value)) {
                sizes.add(value);
                pictureSizeSetting.addValueToSummaryEntry(value,
                            PictureSizeHelper.getResolutionString(value,
                                    hasTrueAspectRatio, id));
            }
        }
        setAllowedValues(PICTURE_SIZE, new ArrayList<>(sizes));

        for (Map.Entry<Key, String> pictureSizeMapEntry :
                getInstance().mPictureSizeSettingsMap.entrySet()) {
            sizes.clear();
            target = get(pictureSizeMapEntry.getKey());
            id = pictureSizeMapEntry.getValue();
            // Recomputed for each camera, since the true ratio depends on that camera's max
            // resolution.
            hasTrueAspectRatio = PreviewSize.isTrueAspectRatio(getMaxResolution(id),
                    PreviewSize.AspectRatio.STANDARD);
            // Reads PICTURE_SIZE supported values for this id, which setupPictureSizeValues set to
            // the same list as the front or external key.
            sizeList = pictureSizeSetting.getSupportedValues(id);
            for (Size value : sizeList) {
                if (!SettingsHelper.hasCliDisplay() || !SizeUtility.isCliAspectRatio(value)) {
                    sizes.add(value);
                    target.addValueToSummaryEntry(value, PictureSizeHelper.getResolutionString(
                            value, hasTrueAspectRatio, id));
                }
            }
            setAllowedValues(pictureSizeMapEntry.getKey(), new ArrayList<>(sizes));
        }
    }
}
