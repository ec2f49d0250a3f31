package com.motorola.camera.settings;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.QuickLaunch;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.limitfunctionality.ThermalHandler;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class SettingsManager {

    private static final String TAG;

    public static final Key<Integer> FLASH;

    public static final Key<Integer> SW_FLASH;

    public static final Key<Integer> HW_FLASH;

    public static final Key<Integer> HDR;

    public static final Key<Integer> HDR_FRONT;

    public static final Key<Integer> CAMERA_FACING;

    public static final Key<Integer> VIDEO_STABILIZATION;

    public static final Key<Integer> STORAGE;

    public static final Key<Boolean> DTFE;

    public static final Key<Boolean> DTFE_DIALOG;

    public static final Key<Integer> FACE_BEAUTY;

    public static final Key<Integer> BACK_TYPE;

    public static final Key<Integer> MOTION_PHOTOS;

    public static final Key<Integer> MCF_AUTO_CAPTURE_SMILE;

    public static final Key<Integer> MCF_AUTO_CAPTURE_GESTURE;

    /** Key used for getting the name of the current active filter for photos. **/
    public static final Key<String> PHOTOS_FILTER_NAME;

    public static final List<Key> AI_SCENE_ADJUSTMENT_TYPES;

    public static final List<Boolean> TRUE_FALSE;

    public static final List<Integer> FACING_VALUES;

    /**
     * Equality and hashCode use both name and type, so keys with the same name but different types
     * are distinct.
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
     * BACK_TYPE stores ordinals of this enum, so reordering or inserting constants changes what
     * stored values mean.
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

    private static void handleFlash(Setting<Integer> setting, Integer value) {
        // Read before setValue so the else branch can spot a 0 to 2 transition.
        int prevValue = setting.getValue();
        setting.setValue(value);
        // Check if the value change applies to current camera.
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        String backWideCamera = getBackWideCamera();
        String currentCameraId = getCurrentCameraId();

        // Only the active camera's keys follow the new value; the front camera also updates
        // SW_FLASH. A null or unmatched camera id propagates nothing.
        if (currentCameraId != null && currentCameraId.equals(backCamera)) {
            propagateFlash(HW_FLASH, backCamera, value);
        } else if (currentCameraId != null && currentCameraId.equals(frontCamera)) {
            propagateFlash(HW_FLASH, frontCamera, value);
            propagateFlash(SW_FLASH, frontCamera, value);
        } else if (currentCameraId != null && currentCameraId.equals(backWideCamera)) {
            propagateFlash(HW_FLASH, backWideCamera, value);
        }

        // Values 1 and 3 lower HDR, smile and gesture auto-capture from 1 to 2, or to 0 when 2 is
        // unsupported. If neither is supported the value stays at 1. MOTION_PHOTOS is cleared with
        // setValue directly, skipping the thermal check in handleMotionPhoto.
        if ((1 == value || 3 == value)) {
            // with flash on or torch, HDR on is turned down to auto or off
            if (1 == get(HDR).getValue()) {
                List<Integer> list = get(HDR).getSupportedValues(currentCameraId);

                if (list.contains(2)) {
                    set(HDR, 2);
                } else if (list.contains(0)) {
                    set(HDR, 0);
                }
            }

            get(MOTION_PHOTOS).setValue(0);

            if (1 == get(MCF_AUTO_CAPTURE_SMILE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_SMILE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 0);
                }
            }

            if (1 == get(MCF_AUTO_CAPTURE_GESTURE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_GESTURE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 0);
                }
            }

        } else {
            // MOTION_PHOTOS goes to 2 only when this change moves from 0 to 2 while MOTION_PHOTOS
            // is 1. Otherwise its current value is passed back unchanged, so handleMotionPhoto
            // still re-checks the thermal level and re-runs setupFrontMirror. Example: prev 0,
            // value 2, motion 1 gives 2; prev 1, value 2 keeps motion at 1.
            int newValue = prevValue == 0 &&
                    value == 2 &&
                    (int) get(MOTION_PHOTOS).getValue() == 1 ?
                    2 : get(MOTION_PHOTOS).getValue();
            handleMotionPhoto(get(MOTION_PHOTOS), newValue, false);
        }
    }


    /**
     * cameraType is a camera id. An unsupported value falls back to 0; if 0 is also unsupported,
     * the key keeps its old value.
     */
    private static void propagateFlash(Key key, String cameraType, Integer value) {
        List<Integer> supportedList = get(key).getSupportedValues(cameraType);
        if (supportedList.contains(value)) {
            set(key, value);
        } else if (supportedList.contains(0)) {
            set(key, 0);
        }

    }

    private static void handleHdr(Setting<Integer> setting, Integer value) {
        int prevValue = setting.getValue();
        setting.setValue(value);
        // HDR_FRONT mirrors HDR only while the front camera is active.
        if (isCurrentFrontCamera()) {
            get(HDR_FRONT).setValue(value);
        }

        // HDR at 1 lowers flash 1 or 3 to 2, or to 0. It also clears motion photos and DTFE, and
        // lowers auto-capture values of 1.
        if (1 == (int) value) {
            if (1 == (int) get(FLASH).getValue()
                    || 3 == (int) get(FLASH).getValue()) {
                List<Integer> supportedList = get(FLASH).getSupportedValues(getCurrentCameraId());
                if (supportedList.contains(2))
                    set(FLASH, 2);
                else if (supportedList.contains(0))
                    set(FLASH, 0);
            }

            boolean isFrontCamera = TextUtils.equals(getCurrentCameraId(), getFrontCamera());
            List<Integer> faceBeautySupportedList = get(FACE_BEAUTY).getSupportedValues(getCurrentCameraId());
            // FACE_BEAUTY is cleared only on the front camera, and only when 0 is among its
            // supported values.
            if (isFrontCamera && faceBeautySupportedList != null
                    && faceBeautySupportedList.contains(0)) {
                int[] faceBeautyValues = null;
                if (Mcf.isInitialized()) {
                    faceBeautyValues = Mcf.getCapabilities(getCameraSensorName(getCurrentCameraId()),
                            Mcf.AVAILABLE_HDR_BEAUTY_SUPPORTED);
                }
                // A null or empty capability array, or a first entry other than 1, all mean HDR
                // and face beauty cannot run together. An uninitialized Mcf leaves the array null.
                if (faceBeautyValues == null || faceBeautyValues.length < 1
                        || faceBeautyValues[0] != 1) {
                    set(FACE_BEAUTY, 0);
                }
            }

            get(MOTION_PHOTOS).setValue(0);

            if (get(DTFE).getValue()) {
                set(DTFE, false);
            }

            if (1 == get(MCF_AUTO_CAPTURE_SMILE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_SMILE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_SMILE, 0);
                }
            }

            if (1 == get(MCF_AUTO_CAPTURE_GESTURE).getValue()) {
                List<Integer> list = get(MCF_AUTO_CAPTURE_GESTURE)
                        .getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 2);
                } else if (list.contains(0)) {
                    set(MCF_AUTO_CAPTURE_GESTURE, 0);
                }
            }
        } else {
            int newValue = prevValue == 0 &&
                    value == 2 &&
                    (int) get(MOTION_PHOTOS).getValue() == 1 ?
                    2 : get(MOTION_PHOTOS).getValue();
            handleMotionPhoto(get(MOTION_PHOTOS), newValue, false);
        }
    }

    private static void handleMotionPhoto(Setting<Integer> setting,
            int value, boolean forceUpdate) {
        // Under a high thermal level, values 1 and 2 are dropped entirely: nothing is stored and
        // setupFrontMirror does not run. Value 0 still goes through.
        if (ThermalHandler.isHighThermalLevel() && (value == 1 ||
                value == 2)) {
            if (Util.DEBUG) {
                Log.d(TAG, "Shouldn't handle motion photo value to "
                        + value + " if thermal level is too high");
            }
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "handleMotionPhoto manually:" + forceUpdate + " value:" + value);
        }
        setting.setValue(value);
        // Only an explicit request for 1 lowers HDR and flash. They are written with
        // setValueFromPersist rather than set.
        if (forceUpdate && value == 1) {
            // HDR on is turned down to auto or off while motion photos are on
            if ((int) get(HDR).getValue() == 1) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());

                if (list.contains(2)) {
                    get(HDR).setValueFromPersist(2);
                } else if (list.contains(0)) {
                    get(HDR).setValueFromPersist(0);
                }
            }

            // flash on or torch is turned down to auto or off while motion photos are on
            Key<Integer> flashKey =
                    getCurrentCameraId().equals(getFrontCamera())
                            && (int) get(SW_FLASH).getValue() == 1 ?
                    SW_FLASH : FLASH;
            int flashValue = get(flashKey).getValue();
            if (1 == flashValue ||
                    3 == flashValue) {
                List<Integer> list = get(flashKey).getSupportedValues(getCurrentCameraId());
                if (list.contains(2)) {
                    get(flashKey).setValueFromPersist(2);
                } else if (list.contains(0)) {
                    get(flashKey).setValueFromPersist(0);
                }
            }

            // The toast is shown whenever this branch runs, even if neither HDR nor flash had to
            // change.
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                    new ToastUIComponent.ToastFeature(true, true, R.string.hdr_flash_turned_off,
                            4000));
        }
        // Runs for every accepted value, whether or not forceUpdate is set.
        setupFrontMirror();
    }

    private static void handleFaceBeauty(Setting<Integer> setting, Integer value) {
        setting.setValue(value);

        // Mirrors the check in handleHdr, so the conflict resolves whichever of the two settings
        // changes last. Here HDR is lowered to 2 or 0 instead of clearing face beauty.
        if ((1 == value || 2 == value)
                && 1 == (int) get(HDR).getValue()) {
            int[] faceBeautyValues = null;
            if (Mcf.isInitialized()) {
                faceBeautyValues = Mcf.getCapabilities(getCameraSensorName(getCurrentCameraId()),
                        Mcf.AVAILABLE_HDR_BEAUTY_SUPPORTED);
            }
            if (faceBeautyValues == null || faceBeautyValues.length < 1
                    || faceBeautyValues[0] != 1) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());

                if (list.contains(2)) {
                    set(HDR, 2);
                } else if (list.contains(0)) {
                    set(HDR, 0);
                }
            }
        }
    }

    private static void handleSelectiveColor(Setting<Boolean> setting, Boolean value) {
        setting.setValue(value);
        if (value && 1 == (int) get(HDR).getValue()) {
            List<Integer> supportedList = get(HDR).getSupportedValues(getCurrentCameraId());
            if (supportedList.contains(2)) {
                set(HDR, 2);
            } else if (supportedList.contains(0)) {
                set(HDR, 0);
            }
        }
    }

    private static void handleSelectiveColorThreshold(Setting<Integer> setting, Integer value) {
        // Caps at 600 with no lower bound. A null value would throw on unboxing.
        if (value > 600) {
            value = 600;
        }
        setting.setValue(value);
    }

    /**
     * Quick launch type 1 is preferred over type 2. The setting changes only when enable returns
     * true, so it keeps its old value if neither type is supported or enabling fails.
     */
    private static void handleQuickDraw(final Setting<Boolean> setting, final Boolean value) {
        boolean result = false;
        CameraApp context = CameraApp.getInstance();
        if (QuickLaunch.supports(context, 1)) {
            result = QuickLaunch.enable(
                    context,
                    1,
                    value);
        } else if (QuickLaunch.supports(
                context, 2)) {
            result = QuickLaunch.enable(
                    context,
                    2,
                    value);
        }

        if (result) {
            setting.setValue(value);
        }
    }

    private static void handlePictureSize(Setting<Size> setting, Size value) {
        // Only the persisted value is written here; the live value is left untouched.
        if (SettingsHelper.isStandardAspectRatioMode()) {
            // In standard aspect ratio mode only the persisted value is written
            setting.getPersistBehavior().performWrite(setting, value);
        } else {
            // Apply the value.
            setting.setValue(value);
        }
    }

    private static void handleAutoCaptureSmile(Setting<Integer> setting, Integer value) {
        setting.setValue(value);

        // Unlike handleFlash, auto-capture drops flash and HDR straight to 0, never to 2. If 0 is
        // unsupported they are left as they are.
        if (1 == value) {
            // flash on or torch is turned off while auto-capture is on
            if (1 != (int) get(FLASH).getValue() &&
                    3 != (int) get(FLASH).getValue()) {
                // no action
            } else {
                List<Integer> supportedList = get(FLASH).getSupportedValues(getCurrentCameraId());
                if (supportedList.contains(0)) {
                    set(FLASH, 0);
                }
            }
            // HDR on is turned off while auto-capture is on
            if (1 == (int) get(HDR).getValue()) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());
                if (list.contains(0)) {
                    set(HDR, 0);
                }
            }
        }
    }

    private static void handleAutoCaptureGesture(Setting<Integer> setting, Integer value) {
        setting.setValue(value);

        // Same rule as handleAutoCaptureSmile: flash 1 or 3 and HDR 1 go to 0 only.
        if (1 == value) {
            // flash on or torch is turned off while auto-capture is on
            if (1 == (int) get(FLASH).getValue() ||
                    3 == (int) get(FLASH).getValue()) {
                List<Integer> supportedList = get(FLASH).getSupportedValues(getCurrentCameraId());
                if (supportedList.contains(0)) {
                    set(FLASH, 0);
                }
            }
            // HDR on is turned off while auto-capture is on
            if (1 == (int) get(HDR).getValue()) {
                List<Integer> list = get(HDR).getSupportedValues(getCurrentCameraId());
                if (list.contains(0)) {
                    set(HDR, 0);
                }
            }
        }
    }

    private static void handlePhotosFilter(Setting<PhotosFiltersManager.Filter> setting,
                                           PhotosFiltersManager.Filter value) {
        set(PHOTOS_FILTER_NAME, value != null ? value.getName() : "");
        setting.setValue(value);
    }

    private static void handleSceneDetection(Setting<Boolean> setting, Boolean value) {
        setting.setValue(value);
        // Turning detection off leaves the adjustment types as they are; turning it on forces all
        // of them to true.
        if (!value) {
            return;
        }

        for (Key key : AI_SCENE_ADJUSTMENT_TYPES) {
            set(key, true);
        }
    }

    /**
     * On a mode or mono switch, entering value 2 on the back camera forces BACK_TYPE to BACK_WIDE.
     * Leaving 2 on the back wide camera reloads the persisted BACK_TYPE. On camera init, previous
     * value 2 on the back wide camera keeps BACK_WIDE. Otherwise, mono depth mode or mode 18
     * forces BACK.
     */
    public static void checkAngleSwitch(int value, int previousValue, Serializable useCase) {
        Setting<Integer> backType = get(BACK_TYPE);
        if (useCase == Constants.UseCase.MODE_SWITCH || useCase == Constants.UseCase.MONO_SWITCH) {
            if (value == 2 && isCurrentBackCamera()) {
                backType.setValueFromPersist(CameraType.BACK_WIDE.ordinal());
            } else if (previousValue == 2 && isCurrentBackWideCamera()) {
                backType.getPersistBehavior().performRead(backType);
            }
        } else if (useCase == Constants.UseCase.CAMERA_INIT &&
                previousValue == 2 && isCurrentBackWideCamera()) {
            backType.setValueFromPersist(CameraType.BACK_WIDE.ordinal());
        } else if (SettingsHelper.isMonoDepthMode(value) || SettingsHelper.isCurrentMode(18)) {
            backType.setValueFromPersist(CameraType.BACK.ordinal());
        }
    }

    private static void setupCustomKeys() {
        // Every camera id is registered with CustomKeyHelper.
        getCameraIds().forEach(id -> CustomKeyHelper.addCameraId(id));
    }

    private static void setupCameraFacing() {
        String frontId = getFrontCamera();
        String backId = getBackCamera();
        String externalId = getExternalCamera();
        List<Integer> supportedValues = null;

        // External facing is offered only when back, front and external cameras all exist. Back
        // alone yields 1, front alone yields 0, and no camera leaves the list empty.
        if (backId != null && frontId != null && externalId != null) {
            supportedValues = FACING_VALUES;
        } else if (backId != null && frontId != null) {
            supportedValues = Arrays.asList(1, 0);
        } else if (backId != null) {
            supportedValues = Collections.singletonList(1);
        } else if (frontId != null) {
            supportedValues = Collections.singletonList(0);
        } else {
            Log.w(TAG, "NO CAMERAS AVAILABLE!!!");
            supportedValues = Collections.emptyList();
        }

        setAllowedValues(CAMERA_FACING, supportedValues);
    }

    private static void setupDtfeSetting() {
        String frontCamera = getFrontCamera();
        String backCamera = getBackCamera();
        // DTFE is offered per camera only when it has at least one AE or AF metering region.
        if (frontCamera != null
                && (getCameraCharacteristic(frontCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ||
                getCameraCharacteristic(frontCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)) {
            setSupportedValues(frontCamera, DTFE, TRUE_FALSE);
            setSupportedValues(frontCamera, DTFE_DIALOG, TRUE_FALSE);
        }

        if (backCamera != null
                && (getCameraCharacteristic(backCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ||
                getCameraCharacteristic(backCamera, CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)) {
            setSupportedValues(backCamera, DTFE, TRUE_FALSE);
            setSupportedValues(backCamera, DTFE_DIALOG, TRUE_FALSE);
        }
    }

    private static void setupStorage() {
        Setting<Integer> setting = get(STORAGE);
        Resources res = CameraApp.getInstance().getResources();
        setting.addValueToSummaryEntry(1,
                res.getString(R.string.storage_location_internal));
        setting.addValueToSummaryEntry(2,
                res.getString(R.string.storage_location_external));

        updateStorageLocations(Storage.getStorageLocations());
    }

    public static void onStorageChanged(Set<StorageLocation> storageLocations) {
        updateStorageLocations(storageLocations);
    }

    private static void updateStorageLocations(Set<StorageLocation> storageLocations) {
        // Locks the passed set while iterating it. An empty set leaves supported values untouched,
        // but updateStorageSetting still runs.
        synchronized (storageLocations) {
            if (!storageLocations.isEmpty()) {
                List<Integer> values = new ArrayList<>();

                for (StorageLocation location : storageLocations) {
                    if (location != null && location.isAvailable()) {
                        values.add(location.getLocation());
                    }
                }

                // Sorted so the supported list is ordered the same however the set iterates. Null
                // and unavailable locations are skipped.
                values.sort(Comparator.naturalOrder());

                for (String id : getCameraIds()) {
                    setSupportedValues(id, STORAGE, values);
                }
            }
        }
        updateStorageSetting();
    }

    private static void updateStorageSetting() {
        final Setting<Integer> setting = get(STORAGE);
        final PersistBehavior behavior = setting.getPersistBehavior();

        // The persisted value is read lazily, the first time it is missing.
        Integer storageValue = (Integer) behavior.getPersistedValue();
        if (storageValue == null) {
            behavior.performRead(get(STORAGE));
            storageValue = (Integer) behavior.getPersistedValue();
        }

        // With no allowed list the default is used. Otherwise the persisted value is kept if
        // allowed, else the default if allowed. If neither is allowed, the current value stays.
        if (setting.getAllowedSupportedValues(getCurrentCameraId()) == null) {
            setting.setValueFromPersist(setting.getDefaultValue());
        } else if (setting.getAllowedSupportedValues(getCurrentCameraId()).contains(storageValue)) {
            setting.setValueFromPersist(storageValue);
        } else if(setting.getAllowedSupportedValues(getCurrentCameraId()).contains(
                setting.getDefaultValue())) {
            setting.setValueFromPersist(setting.getDefaultValue());
        }
    }

    private static void setupVideoValues() {
        SettingsManager manager = getInstance();
        // Both video maps are cleared before rebuilding, so cameras that have been removed leave
        // no stale entries.
        manager.mVideoSettingsMap.clear();
        manager.mVideoSlowSettingsMap.clear();
        for (String camera : getCameraIds()) {
            CameraCharacteristics characteristics = manager.mCameraCharacteristicsMap.get(camera);
            setupVideoSizeValues(camera, characteristics);

            List<Integer> videoMode = new ArrayList<>();
            final int[] modes = characteristics.get(
                    CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            // A camera reporting no stabilization modes gets an empty supported list.
            if (modes != null) {
                for (int mode : modes) {
                    videoMode.add(mode);
                }
            }
            setSupportedValues(camera, VIDEO_STABILIZATION, videoMode);
        }
    }

}
