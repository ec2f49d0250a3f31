package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;

import com.motorola.camera.CameraApp;

/**
 * Base persistence strategy. Its read and write do nothing, so PERSIST_NONE and
 * VOID_PERSIST_BEHAVIOR never touch preferences. Typed subclasses override both.
 */
public class PersistBehavior<T> {

    private static final String BACK = "BACK";
    private static final String FRONT = "FRONT";
    private static final String EXTERNAL = "EXTERNAL";

    static final PersistBehavior VOID_PERSIST_BEHAVIOR = new PersistBehavior();
    private final PersistType mPersistType;
    /**
     * Holds the last value read or written.
     */
    T mPersistedValue;

    public enum PersistType {
        PERSIST_NONE,
        PERSIST,
        PERSIST_PER_CAMERA,
        PERSIST_PER_CAMERA_FACING
    }

    PersistBehavior() {
        this(PersistType.PERSIST_NONE);
    }

    PersistBehavior(PersistType type) {
        mPersistType = type;
    }

    /**
     * Only PERSIST uses the bare setting key. Every other type appends a suffix:
     * PERSIST_PER_CAMERA with camera "0" turns "k" into "k.0", and into "k.0.<mod name>" while a
     * mod camera is attached.
     */
    public String getKey(Setting<T> setting, String cameraId) {
        return (PersistType.PERSIST == mPersistType) ? setting.getKey()
                : setting.getKey() + getCameraSuffix(cameraId);
    }

    public T getPersistedValue() {
        return mPersistedValue;
    }

    /**
     * The one-argument variants act on the current camera id.
     */
    public void performRead(Setting<T> setting) {
        performRead(setting, SettingsManager.getCurrentCameraId());
    }

    public void performWrite(Setting<T> setting, T value) {
        performWrite(setting, value, SettingsManager.getCurrentCameraId());
    }

    /**
     * Performs an actual read and sets the {@link Setting}'s value to the result.
     *
     * @param setting The setting whose value will be read and set.
     */
    public void performRead(Setting<T> setting, String cameraId) {
        // Default is no read.
    }

    /**
     * Performs an actual write of the given value to storage.
     *
     * @param setting The setting whose value will be persisted.
     * @param value The value of the setting to persist.
     */
    public void performWrite(Setting<T> setting, T value, String cameraId) {
        // Default is no write.
    }

    /**
     * Checks the key for the current camera only.
     */
    boolean isSettingInPrefs(Setting<T> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        return sp.contains(getKey(setting, SettingsManager.getCurrentCameraId()));
    }

    /**
     * Gets the persist behavior of this setting.
     *
     * @return The persist behavior type.
     */
    public PersistType getPersistType() {
        return mPersistType;
    }

    /**
     * Builds the dynamic key suffix based on camera id or camera facing.
     * For per-facing keys without a camera id, returns only the separator.
     * @return The camera suffix for the key.
     */
    private String getCameraSuffix(String cameraId){
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append('.');

        // A null camera id here becomes the text "null".
        if (PersistType.PERSIST_PER_CAMERA == mPersistType) {
            keyBuilder.append(cameraId);
            // The mod name keeps each attached mod's values apart under the same camera id.
            if (SettingsHelper.isModCamera()) {
                keyBuilder.append('.');
                keyBuilder.append(SettingsManager.get(SettingsManager.MOT_MOD_NAME).getValue());
            }
        } else {
            // Per-facing keys need LENS_FACING in the characteristics, because unboxing a missing
            // value throws. 0 maps to FRONT, 1 to BACK and anything else to EXTERNAL.
            if(null != cameraId) {
                CameraCharacteristics characteristics = SettingsManager.getCharacteristics(cameraId);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                keyBuilder.append((facing == CameraCharacteristics.LENS_FACING_FRONT)?FRONT:(CameraCharacteristics.LENS_FACING_BACK == facing)?BACK:EXTERNAL);
                if (SettingsHelper.isModCamera()) {
                    keyBuilder.append('.');
                    keyBuilder.append(SettingsManager.get(SettingsManager.MOT_MOD_NAME)
                            .getValue());
                }
            }
        }
        return keyBuilder.toString();
    }
}
