package com.motorola.camera.settings;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CountryDetector;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.utility.SizeUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SettingsManager {

    public static final Size DEFAULT_SIZE;

    public static final List<Integer> SINGLE_BOKEH_VALUES;

    public static final List<Integer> ON_OFF;

    public static final List<Integer> OFF_LIST;

    public static final List<Integer> ON_LIST;

    public static final List<Integer> FACE_BEAUTY_VALUES;

    public static final List<Integer> FACE_BEAUTY_CLI_VALUES;

    public static final List<Integer> FACE_BEAUTY_LEVEL_VALUES;

    public static final List<Long> MOTION_PHOTOS_DURATIONS_VALUES;

    public static final List<Integer> FILE_FORMATS;

    /**
     * Keys are equal only when both name and type match, so one name used with two types gives two
     * distinct settings.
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key<?> key = (Key<?>) o;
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
            return "SettingsManager.Key{mName:" + mName + ", mType:" + mType + "}";
        }

    }

    public static final Key<Size> PICTURE_SIZE;

    public static final Key<Size> PICTURE_SIZE_REAR;

    public static final Key<Integer> FLASH;

    public static final Key<Integer> HDR;

    public static final Key<Integer> HDR_FRONT;

    public static final Key<Integer> VIDEO_STABILIZATION;

    public static final Key<Integer> FACE_BEAUTY;

    public static final Key<Integer> FACE_BEAUTY_LEVEL;

    public static final Key<Integer> SINGLE_BOKEH_LEVEL;

    public static final Key<Integer> SINGLE_BOKEH;

    public static final Key<Integer> RELIGHTING_PORTRAIT_SELECTED;

    public static final Key<Integer> FILE_FORMAT;

    public static final Key<Integer> MOTION_PHOTOS;

    public static final Key<Long> MOTION_PHOTOS_DURATIONS;

    public static final Key<Integer> PHOTOS_APP_STABILIZATION;

    public static final Key<PhotosFiltersManager.Filter> PHOTOS_FILTER;

    public static final Key<String> PHOTOS_FILTER_NAME;

    /**
     * Sets up the allowed values and the value of the picture size settings
     * for the current camera and mode.
     */
    private static void setupPictureSize(PreviewSize allowedDisplayRatio, boolean isViewCreated) {
        // Read before any branch changes it; the back switch branch uses it to tell whether the
        // last user size already has the display ratio.
        Size lastUserSelectedPictureSize =
                (Size) get(PICTURE_SIZE).getPersistBehavior().getPersistedValue();

        // The rear picture size follows the current back camera when it has rear sizes,
        // otherwise the main back camera.
        boolean rearSizeMapped = false;
        // A back video camera never maps the rear size; then, as when no rear sizes exist, the
        // main back camera is used.
        if (SettingsHelper.isCurrentBackCamera() && !isCurrentBackVideoCamera()) {
            List<Size> sizes = get(PICTURE_SIZE_REAR).getSupportedValues(getCurrentCameraId());
            if (!sizes.isEmpty()) {
                getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_REAR, getCurrentCameraId());
                rearSizeMapped = true;
            }
        }

        // With no back camera nothing is put, so any earlier entry for PICTURE_SIZE_REAR stays.
        if (!rearSizeMapped && hasBackCamera()) {
            getInstance().mPictureSizeSettingsMap.put(PICTURE_SIZE_REAR, getBackCamera());
        }

        // Whether the mapped picture size settings take the picture size without persisting it
        boolean restoreFromPersist = true;

        /*
         * In standard aspect ratio mode or with RAW file format, only the largest
         * standard aspect ratio size is allowed
         */
        if (SettingsHelper.isStandardAspectRatioMode() || SettingsHelper.isFileFormatRaw()) {
            if (SettingsHelper.isInstaPrintLaunch()) {
                setupPictureAllowedValues();
            }
            Size newPictureSize = DEFAULT_SIZE;

            Set<Size> newAllowedPictureSize = new LinkedHashSet<>();
            Setting setting = get(PICTURE_SIZE);
            List<Size> supportedSizes = new ArrayList<>(setting.getSupportedValues(
                    getCurrentCameraId()));

            if (SettingsHelper.isQcfaSupportedByCurrentCamera() && SettingsHelper.isProFamilyMode()) {
                final PreviewSize maxSize = getMaxResolutionForBinning(getCurrentCameraId());
                Size maxAllowSize = new Size(maxSize.width, maxSize.height);
                for (Iterator<Size> iterator = supportedSizes.iterator(); iterator.hasNext(); ) {
                    // A supported size is dropped only when its area exceeds the max binning area;
                    // equal area stays. For example, a 4000x3000 limit (12,000,000) drops
                    // 8000x6000 (48,000,000).
                    if ((SizeUtility.getArea(maxAllowSize) - SizeUtility.getArea(iterator.next())) < 0) {
                        iterator.remove();
                    }
                }
            }

            if (SettingsHelper.shouldLimitPortraitSize()) {
                newPictureSize = SettingsHelper.getLimitedPortraitSize(supportedSizes);
            } else {
                for (Size supportedSize : supportedSizes) {
                    PreviewSize previewSize = new PreviewSize(supportedSize);
                    if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.STANDARD)) {
                        // Only widths are compared, starting from DEFAULT_SIZE, so the widest
                        // standard ratio size wins; if none is wider, DEFAULT_SIZE is the result.
                        if (supportedSize.getWidth() > newPictureSize.getWidth()) {
                            newPictureSize = supportedSize;
                        }
                    }
                }
            }
            // The allowed list ends up holding exactly this one size.
            newAllowedPictureSize.add(newPictureSize);
            setupPictureAllowedValues();
            setAllowedValues(PICTURE_SIZE, new ArrayList<>(newAllowedPictureSize));
            get(PICTURE_SIZE).setValueFromPersist(newPictureSize);
        }
        /*
         * Otherwise, when a display aspect ratio is given, use the biggest size with that ratio,
         * else keep the persisted size or use the biggest size available
         */
        else if (SettingsHelper.isQcfaSupportedByCurrentCamera() && SettingsHelper.isProFamilyMode()) {
            // Updating allowed picture sizes to include sizes not greater than max binning size
            Setting setting = get(PICTURE_SIZE);
            Set<Size> newAllowedPictureSize = new LinkedHashSet<>();
            final PreviewSize maxSize = getMaxResolutionForBinning(getCurrentCameraId());
            Size maxAllowSize = new Size(maxSize.width, maxSize.height);
            List<Size> sizes = setting.getSupportedValues(getCurrentCameraId());
            for (Size size : sizes) {
                // Sizes whose area is at most the max binning area stay, in supported order; the
                // LinkedHashSet keeps insertion order and drops duplicates.
                if ((SizeUtility.getArea(maxAllowSize) - SizeUtility.getArea(size)) >= 0) {
                    newAllowedPictureSize.add(size);
                }
            }

            // Keep the persisted size if it is still allowed, otherwise use the max binning size.
            setupPictureAllowedValues();
            setAllowedValues(PICTURE_SIZE, new ArrayList<>(newAllowedPictureSize));
            Size lastPersistedPictureSize = (Size) setting.getPersistBehavior().getPersistedValue();
            if (lastPersistedPictureSize != null &&
                    newAllowedPictureSize.contains(lastPersistedPictureSize)) {
                set(PICTURE_SIZE, lastPersistedPictureSize);
            } else {
                setting.setValueFromPersist(maxAllowSize);
            }
        } else if (SettingsHelper.isBackSwitchAllowed() && isViewCreated && allowedDisplayRatio != null
                && allowedDisplayRatio.getMax() != 0
                && (lastUserSelectedPictureSize == null ||
                    !allowedDisplayRatio.isSameAspectRatio(
                            new PreviewSize(lastUserSelectedPictureSize)))) {
            // Reached only when back switching is allowed, the view exists, a non-zero display
            // ratio is given and the last user size is missing or has another ratio.
            setupPictureAllowedValues();
            String cameraId = getCurrentCameraId();
            PreviewSize maxSize = getMaxResolution(cameraId);
            // The first allowed size with the display ratio wins, so the result depends on the
            // order of the allowed values; with no match the full max resolution is kept.
            for (Size size : get(PICTURE_SIZE).getAllowedSupportedValues(cameraId)) {
                PreviewSize previewSize = new PreviewSize(size);
                if (allowedDisplayRatio.isSameAspectRatio(previewSize)) {
                    maxSize = previewSize;
                    break;
                }
            }

            Size newMaxSize = new Size(maxSize.width, maxSize.height);
            set(PICTURE_SIZE, newMaxSize);
            // The size was applied with set(), so the mapped settings below are also set rather
            // than restored from persist.
            restoreFromPersist = false;
        } else if (SettingsHelper.isCurrentDisplayCli()) {
            String cameraId = getCurrentCameraId();
            setupPictureAllowedValues();
            // The CLI display always takes its own max resolution, applied through persist.
            Size newPictureSizeForCli = getMaxResolutionForCli(cameraId);
            get(PICTURE_SIZE).setValueFromPersist(newPictureSizeForCli);
        } else {
            setupPictureAllowedValues();
            String cameraId = getCurrentCameraId();
            Setting setting = get(PICTURE_SIZE);
            List<Size> sizes = setting.getSupportedValues(cameraId);
            // The persisted value is read again before the supported check below uses it.
            setting.getPersistBehavior().performRead(setting);
            Size lastPersistedPictureSize = (Size) setting.getPersistBehavior().getPersistedValue();
            // A persisted size is kept only while the camera still supports it; a null list counts
            // as unsupported.
            if (lastPersistedPictureSize != null &&
                    sizes != null && sizes.contains(lastPersistedPictureSize)) {
                set(PICTURE_SIZE, lastPersistedPictureSize);
                restoreFromPersist = false;
            } else {
                final PreviewSize previewSize;
                // QCFA sensors fall back to the binning max instead of the full max resolution.
                if (SettingsHelper.isQcfaSupportedByCurrentCamera()) {
                    previewSize = getMaxResolutionForBinning(cameraId);
                } else {
                    previewSize = getMaxResolution(cameraId);
                }
                final Size newMaxSize = new Size(previewSize.width, previewSize.height);
                set(PICTURE_SIZE, newMaxSize);
                restoreFromPersist = false;
            }
        }

        Size pictureSize = get(PICTURE_SIZE).getValue();
        // The chosen size is mirrored between the main back camera and the zoom blending camera
        // before the mapped settings are filled.
        consistZoomBlendingWithMain(get(PICTURE_SIZE), getCurrentCameraId(), pictureSize);

        // Each entry pairs a picture size key with a camera id. Entries for the current camera
        // copy its allowed sizes and size; the others keep their persisted size if still
        // supported, else their own max size.
        for (Map.Entry<Key, String> entry : getInstance().mPictureSizeSettingsMap.entrySet()) {
            if(TextUtils.equals(entry.getValue(), getCurrentCameraId())){
                List<Size> allowedSizes = new ArrayList<>(get(PICTURE_SIZE).getAllowedValues());
                setAllowedValues(entry.getKey(), allowedSizes);
                // restoreFromPersist is still true only after the standard ratio or RAW, binning
                // or CLI branches, which applied the size through setValueFromPersist; the mapped
                // settings follow the same path.
                if(restoreFromPersist) {
                    get(entry.getKey()).setValueFromPersist(pictureSize);
                }else {
                    set(entry.getKey(), pictureSize);
                }
            }else {
                List<Size> sizes = get(entry.getKey()).getSupportedValues(entry.getValue());
                Size lastPersistedPictureSize =
                        (Size) get(entry.getKey()).getPersistBehavior().getPersistedValue();
                if (lastPersistedPictureSize != null &&
                        sizes != null && sizes.contains(lastPersistedPictureSize)) {
                    set(entry.getKey(), lastPersistedPictureSize);
                }else {
                    final PreviewSize previewSize;
                    if (SettingsHelper.isQcfaSupported(entry.getValue())) {
                        previewSize = getMaxResolutionForBinning(entry.getValue());
                    } else {
                        previewSize = getMaxResolution(entry.getValue());
                    }
                    final Size newMaxSize = new Size(previewSize.width, previewSize.height);
                    set(entry.getKey(), newMaxSize);
                }
            }
        }
    }

    /**
     * Writes the value persisted for the main back camera to the zoom blending camera,
     * and the other way round, so both keep the same value.
     */
     public static void consistZoomBlendingWithMain(Setting setting, String
             cameraId, Object value) {
         // Nothing is written when zoom blending is unsupported, there is no zoom blending camera,
         // or cameraId matches neither camera.
         String zoomBlendingCameraId = SettingsManager.getBackZoomBlendingCamera();
         String backMainCameraId = SettingsManager.getBackCamera();
         if (SettingsHelper.isZoomBlendingSupported() && zoomBlendingCameraId != null) {
             if (Objects.equals(cameraId, zoomBlendingCameraId)) {
                 setting.getPersistBehavior().performWrite(setting, value, backMainCameraId);
             } else if (Objects.equals(cameraId, backMainCameraId)) {
                 setting.getPersistBehavior().performWrite(setting, value, zoomBlendingCameraId);
             }
         }
     }

     private static void setupFileFormat() {
         // Modes without file format support allow only 0.
         setAllowedValues(FILE_FORMAT,
                 SettingsHelper.isFileFormatSupportedByCurrentMode() ? FILE_FORMATS : Collections.singletonList(
                         0));

         Setting setting = get(FILE_FORMAT);
         setting.getPersistBehavior().performRead(setting);

         Integer currentValue = (Integer) setting.getValue();
         List<Integer> fileFormatList = setting.getAllowedSupportedValues(getCurrentCameraId());
         // When neither the current value nor 0 is allowed, the value read from persist is left as
         // it is.
         if (fileFormatList.contains(currentValue)) {
             // Keep the current value while it is still allowed
             set(FILE_FORMAT, currentValue);
         }else if (fileFormatList.contains(0)) {
             // Otherwise fall back to the default file format
             setting.setValueFromPersist(0);
         }
     }

    private static void setupHdrSupportedValues() {
        for (String mId : getCameraIds()) {
            List<Integer> hdrValues = new ArrayList<>();
            int[] hdrModes = Mcf.getCapabilities(getCameraSensorName(mId), Mcf.AVAILABLE_HDR_MODES);

            // Without HDR capabilities the camera's HDR values, and HDR_FRONT for the front
            // camera, are set to null.
            if (hdrModes == null) {
                setSupportedValues(mId, HDR, null);
                if (mId.equals(getFrontCamera())) {
                    setSupportedValues(mId, HDR_FRONT, null);
                }
                continue;
            }

            // Only modes 0, 1 and 2 are kept, duplicates as given, and they are then sorted
            // descending: [0, 2, 1] becomes [2, 1, 0].
            for (int value : hdrModes) {
                if (2 == value) {
                    hdrValues.add(2);
                    continue;
                }

                if (1 == value) {
                    hdrValues.add(1);
                    continue;
                }

                if (0 == value) {
                    hdrValues.add(0);
                }
            }
            hdrValues.sort(Collections.reverseOrder());
            setSupportedValues(mId, HDR, hdrValues);
            if (mId.equals(getFrontCamera())) {
                setSupportedValues(mId, HDR_FRONT, hdrValues);
            }
        }
    }

    private static void setupFaceBeautySupportedValues() {
        String frontCameraId = getFrontCamera();
        String backCameraId = getBackCamera();
        // The front camera is used, or the back camera on the CLI display; nothing happens when
        // that id is null.
        String mId = frontCameraId;

        if (SettingsHelper.isCurrentDisplayCli()) {
            mId = backCameraId;
        }

        if (mId == null) {
            return;
        }

        if (SettingsHelper.isServiceMode()) {
            // Service mode clears the front camera's face beauty values, whichever camera was
            // chosen above.
            setSupportedValues(frontCameraId, FACE_BEAUTY, null);
            return;
        }

        int[] bokehBeautifyModes = Mcf.getCapabilities(getCameraSensorName(mId),
                Mcf.AVAILABLE_BEAUTIFICATION_MODES);

        // Without capabilities the earlier supported values are left untouched.
        if (bokehBeautifyModes == null) return;

        List<Integer> beautifyLevelValues = new ArrayList<>();
        for (int value : bokehBeautifyModes) {
            if (2 == value) {
                beautifyLevelValues.add(2);
                continue;
            }
            if (1 == value) {
                beautifyLevelValues.add(1);
                continue;
            }
            if (0 == value) {
                beautifyLevelValues.add(0);
            }
        }

        beautifyLevelValues.sort(Collections.reverseOrder());
        setSupportedValues(mId, FACE_BEAUTY, beautifyLevelValues);

        setSupportedValues(mId, FACE_BEAUTY_LEVEL, FACE_BEAUTY_LEVEL_VALUES);
    }

    public static void disableFaceBeauty(Bundle bundle) {
        if (isCurrentBackCamera()) {
            return;
        }
        // Remember the current value so that it can be restored later
        int faceBeauty = get(FACE_BEAUTY).getValue();
        // The value is saved under the same key that enableFaceBeauty reads.
        bundle.putInt("FACE_BEAUTY", faceBeauty);
        if (faceBeauty != 0) {
            set(FACE_BEAUTY, 0);
        }
    }

    public static void enableFaceBeauty(Bundle bundle) {
        if (isCurrentBackCamera()) {
            return;
        }
        // A missing key falls back to the default value; a saved 0 leaves the setting as it is.
        int faceBeauty = bundle.getInt("FACE_BEAUTY", get(FACE_BEAUTY).getDefaultValue());
        if (faceBeauty != 0) {
            set(FACE_BEAUTY, faceBeauty);
        }
    }

    private static void setupFaceBeauty() {
        boolean enabled = false;

        if (SettingsHelper.isCurrentMode(0) || SettingsHelper.isPhotoFilterMode()) {
            enabled = true;
        }

        if (Mcf.isInitialized()) {
            // When the sensor supports bokeh together with beauty, face beauty is also
            // allowed in single bokeh mode, unless relighting is selected
            int[] enabledFaceAndSingleBokeh =  Mcf.getCapabilities(getCameraSensorName(getCurrentCameraId()),
                    Mcf.AVAILABLE_BOKEH_BEAUTY_SUPPORTED);

            // Only the first element is checked; a null or empty array leaves enabled unchanged.
            if (enabledFaceAndSingleBokeh != null && enabledFaceAndSingleBokeh.length >= 1) {
                if (enabledFaceAndSingleBokeh[0] == 1) {
                    // A selected relighting turns face beauty off even in mode 0 or photo filter
                    // mode.
                    if (SettingsHelper.isRelightingSelected()) {
                        enabled = false;
                    } else {
                        // The OR lets single bokeh mode enable face beauty but never disable it.
                        enabled |= SettingsHelper.isSingleBokehMode();
                    }
                }
            }
        }

        // Face beauty only for the front camera or the CLI display
        enabled &= isCurrentFrontCamera() || SettingsHelper.isCurrentDisplayCli();
        setAllowedValues(FACE_BEAUTY, enabled ? (
                SettingsHelper.isCurrentDisplayCli() ?
                        FACE_BEAUTY_CLI_VALUES :
                        FACE_BEAUTY_VALUES) :
                Collections.singletonList(0));
        Setting setting = get(FACE_BEAUTY);
        // The region default applies only when face beauty is enabled; otherwise the default is 0.
        if (enabled && shouldFaceBeautyDefaultAuto()) {
            // Auto face beauty by default only in China, Taiwan, Hong Kong and Macau.
            setting.setDefaultValue(2);
        } else {
            setting.setDefaultValue(0);
        }

        // Read after the default is set, so the check below sees the stored value.
        setting.getPersistBehavior().performRead(setting);
        Integer currentValue = (Integer) setting.getValue();
        List<Integer> beautyFaceList = setting.getAllowedSupportedValues(getCurrentCameraId());
        if (beautyFaceList.contains(currentValue)) {
            // Keep the current value while it is still allowed
            set(FACE_BEAUTY, currentValue);
        }else if (beautyFaceList.contains(0)) {
            // Otherwise turn face beauty off
            setting.setValueFromPersist(0);
        }
    }

    private static void setupSFBokeh() {
        // Single bokeh is reset to 0 on every setup; no persisted value is restored.
        setAllowedValues(SINGLE_BOKEH,
                SettingsHelper.isSingleCameraBokehSupported() ? SINGLE_BOKEH_VALUES : Collections.singletonList(
                        0));
        set(SINGLE_BOKEH, 0);
    }

    private static void setupSFBokehLevel() {
        // Without Mcf the bokeh level is left untouched.
        if (!Mcf.isInitialized()) return;

        for (String cameraId : getCameraIds()) {
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }

            String cameraName = getCameraSensorName(cameraId);

            int[] bokehModes = Mcf.getCapabilities(cameraName,
                    Mcf.AVAILABLE_MCF_SF_BOKEH_MODES);

            if (bokehModes == null) continue;

            int[] maxLevels = Mcf.getCapabilities(cameraName, Mcf.MCF_SF_BOKEH_MAX_LEVELS);
            int[] minLevels = Mcf.getCapabilities(cameraName, Mcf.MCF_SF_BOKEH_MIN_LEVELS);

            if( maxLevels == null ||  minLevels == null
                    || maxLevels.length == 0 ||  minLevels.length == 0) continue;

            // Every camera with bokeh capabilities runs this again, so a later camera can
            // overwrite the level set for an earlier one.
            int bokehLevelValue = get(SINGLE_BOKEH_LEVEL).getValue();
            int middleValue;

            if (SettingsHelper.isRelightingSupported()) {
                // With relighting the middle ignores the minimum: max 7 gives ceil(3.5) = 4.
                // Otherwise it is min plus half the range, rounded down: min 1, max 6 gives 1 + 2
                // = 3.
                middleValue = (int) Math.ceil(maxLevels[0] / 2.0F);
                // A level above the relighting sprite size counts as unset and is replaced by the
                // middle level.
                if(bokehLevelValue > RelightingUtil.getBokehSpriteSize()) {
                    bokehLevelValue = -1;
                }
            }else {
                int distance = maxLevels[0] - minLevels[0];
                middleValue = minLevels[0] + distance / 2;
            }

            if(SettingsHelper.isCurrentDisplayCli()){
                // The CLI display always uses the maximum level, whatever was stored.
                SettingsManager.set(SINGLE_BOKEH_LEVEL, maxLevels[0]);
            } else if (bokehLevelValue == -1) {
                // No valid level yet, use the middle level
                SettingsManager.set(SINGLE_BOKEH_LEVEL, middleValue);
            }
        }
    }

    private static void setupVideoStabilization() {
        boolean isVideoStabilizationSupported = SettingsHelper.isVideoStabilizationSupported();

        // Photos app stabilization is offered only in timelapse mode.
        boolean photoStabilizationSupported =
                SettingsHelper.isTimelapseMode() && LaunchGalleryTask.isPhotosStabilizationSupported();

        Setting photosAppStabilizationSetting = get(PHOTOS_APP_STABILIZATION);
        Setting stabilizationSetting = get(VIDEO_STABILIZATION);
        if(photoStabilizationSupported) {
            if (isVideoStabilizationSupported) {
                // Both platform and photos app stabilization are supported
                setSupportedValues(PHOTOS_APP_STABILIZATION, ON_OFF);
                setSupportedValues(VIDEO_STABILIZATION, ON_LIST);
                photosAppStabilizationSetting.getPersistBehavior()
                        .performRead(photosAppStabilizationSetting);
                // With both kinds supported, video stabilization is forced on because ON_LIST is
                // its only value.
                stabilizationSetting.setValueFromPersist(1);
            } else {
                // Only photos app stabilization is supported
                setSupportedValues(PHOTOS_APP_STABILIZATION, ON_OFF);
                setSupportedValues(VIDEO_STABILIZATION, OFF_LIST);
                photosAppStabilizationSetting.getPersistBehavior()
                        .performRead(photosAppStabilizationSetting);
                // With only photos app stabilization, video stabilization is forced off.
                stabilizationSetting.setValueFromPersist(0);
            }
            return;
        }

        //Setup Video stabilization:
        setSupportedValues(PHOTOS_APP_STABILIZATION, OFF_LIST);

        if (isVideoStabilizationSupported) {
            setSupportedValues(VIDEO_STABILIZATION, ON_OFF);
        } else {
            setSupportedValues(VIDEO_STABILIZATION, OFF_LIST);
        }

        //Set photos app stabilization to off
        photosAppStabilizationSetting.setValueFromPersist(0);

        if (isVideoStabilizationSupported) {
            // The persisted choice is honoured only when video stabilization is supported.
            stabilizationSetting.getPersistBehavior().performRead(stabilizationSetting);
        } else {
            stabilizationSetting.setValueFromPersist(0);
        }
    }

    private static void setupPhotosFilter() {
        PhotosFiltersManager.Filter selectedFilter = null;
        if (SettingsHelper.isPhotoFilterMode()) {
            String selectedFilterName = get(PHOTOS_FILTER_NAME).getValue();
            for (PhotosFiltersManager.Filter filter : PhotosFiltersManager.getFilters()) {
                boolean isCurrentFilter = filter.getName().equals(selectedFilterName);
                // The first filter is the fallback and is replaced by the one whose name matches,
                // which ends the search. With no match, including a null name, the first filter
                // stays; outside photo filter mode or with no filters the result is null.
                if (selectedFilter == null || isCurrentFilter) {
                    selectedFilter = filter;
                    if (isCurrentFilter) {
                        break;
                    }
                }
            }
        }
        get(PHOTOS_FILTER).setValueFromPersist(selectedFilter);
    }

    private static boolean shouldFaceBeautyDefaultAuto() {
        List<String> list = new ArrayList<>();
        //Add value when we need to show auto face beauty in new country
        list.add("cn");
        list.add("hk");
        list.add("mo");
        list.add("tw");
        // Codes are compared exactly and case-sensitively; a null or upper-case code matches
        // nothing.
        String countryCode = CountryDetector.getCountryIso(CameraApp.getInstance());
        return list.contains(countryCode);
    }

    private static void setupMotionPhotos() {

        Setting motionPhotosSetting = get(MOTION_PHOTOS);

        if (!Mcf.isInitialized()) {
            // Without Mcf the lists are emptied through the overload without a camera id, and the
            // current value is not reset.
            setSupportedValues(MOTION_PHOTOS, Collections.emptyList());
            setSupportedValues(MOTION_PHOTOS_DURATIONS, Collections.emptyList());
            return;
        }
        String cameraId = getCurrentCameraId();
        int[] mcfBestShotVideoModes = Mcf.getCapabilities(getCameraSensorName(cameraId), Mcf.AVAILABLE_MCF_BEST_SHOT_VIDEO_MODES);

        if(mcfBestShotVideoModes == null){
            // Without capabilities the current camera's lists are emptied and motion photos are
            // forced to 0.
            setSupportedValues(cameraId, MOTION_PHOTOS, Collections.emptyList());
            setSupportedValues(cameraId, MOTION_PHOTOS_DURATIONS, Collections.emptyList());
            motionPhotosSetting.setValueFromPersist(0);
            return;
        }

        boolean useMotionPhotosByTech =
                SettingsHelper.isMotionPhotosSupported() &&
                        (!FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.MOTION_PHOTOS));

        if (useMotionPhotosByTech) {
            List<Integer> valuesList = new ArrayList<>();

            // Like HDR, only 0, 1 and 2 are kept and the list is sorted descending.
            for (int tempValue : mcfBestShotVideoModes) {
                if (2 == tempValue) {
                    valuesList.add(2);
                }

                if (1 == tempValue) {
                    valuesList.add(1);
                }

                if (tempValue == 0){
                    valuesList.add(0);
                }
            }

            valuesList.sort(Collections.reverseOrder());

            setSupportedValues(cameraId, MOTION_PHOTOS, valuesList);

            setSupportedValues(cameraId, MOTION_PHOTOS_DURATIONS,
                    MOTION_PHOTOS_DURATIONS_VALUES);

            // Motion photos are turned off for these HDR and flash values
            int hdrValue = get(HDR).getValue();
            int flashValue = get(FLASH).getValue();

            // These HDR and flash values only switch motion photos off; nothing here switches them
            // back on.
            if (hdrValue == 1
                    || flashValue == 1
                    || flashValue == 3) {
                motionPhotosSetting.setValueFromPersist(0);
            }
        }else {
            // When unsupported or limited, the lists are emptied but the value is not reset.
            setSupportedValues(MOTION_PHOTOS, Collections.emptyList());
            setSupportedValues(MOTION_PHOTOS_DURATIONS, Collections.emptyList());
        }
    }

    private static void setupRelightPortrait() {
        Setting relightingSelected = get(RELIGHTING_PORTRAIT_SELECTED);
        if (SettingsHelper.isCurrentDisplayCli()) {
            // The CLI display always selects relighting; other displays restore the persisted
            // choice.
            relightingSelected.setValueFromPersist(1);
        }else {
            relightingSelected.getPersistBehavior().performRead(relightingSelected);
        }
    }
}
