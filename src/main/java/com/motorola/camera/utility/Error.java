/*
 * Builds an int error code by OR-ing separate bit fields: a description in the low bits, the
 * sensor in the top byte, and storage and display flags in the next byte. ErrorBuilder collects
 * the fields. At build() time, a sensor or storage left at 0 is filled in from the current
 * camera-facing or storage setting.
 */
package com.motorola.camera.utility;

import com.motorola.camera.settings.SettingsManager;

public class Error {

    public static final int ERROR_GENERAL_ERROR = 0x0;
    public static final int SENSOR_NOT_AVAILABLE = 0x00000001;

    public static final int MAIN_DISPLAY = 0x00000000;

    private static final int DEFAULT_VALUE = 0;

    //Sensor first byte error
    public static final int UNKNOWN_SENSOR = 0x80000000;
    public static final int FRONT_SENSOR = 0x02000000;
    public static final int BACK_SENSOR = 0x01000000;
    public static final int BACK_AUX_SENSOR = 0x04000000;
    public static final int EXTERNAL_SENSOR = 0x08000000;

    //Storage second byte error
    public static final int INTERNAL_STORAGE = 0x00400000;
    public static final int EXTERNAL_STORAGE = 0x00800000;

    // Display
    public static final int CLI_DISPLAY = 0x00200000;

    private int mDisplay, mSensor, mStorage, mErrorDescription;

    private Error(ErrorBuilder builder) {
        // 0 means unset, so passing 0 to setSensor also falls back to the setting; the setting is
        // read at build time, not when the builder is created.
        if (builder.sensor == DEFAULT_VALUE) {
            // Camera facing setting: 0 = front, 1 = rear, 2 = external
            switch (SettingsManager.get(SettingsManager.CAMERA_FACING).getValue()) {
                case 0:
                    mSensor = FRONT_SENSOR;
                    break;
                case 1:
                    mSensor = BACK_SENSOR;
                    break;
                case 2:
                    mSensor = EXTERNAL_SENSOR;
                    break;
                default:
                    mSensor = UNKNOWN_SENSOR;
                    break;
            }
        } else {
            mSensor = builder.sensor;
        }

        if (builder.storage == DEFAULT_VALUE) {
            // Storage setting: 1 = internal, 2 = external
            switch (SettingsManager.get(SettingsManager.STORAGE).getValue()) {
                case 1:
                    mStorage = INTERNAL_STORAGE;
                    break;
                case 2:
                    mStorage = EXTERNAL_STORAGE;
                    break;
                default:
                    // An unrecognised storage setting adds no bits, since ERROR_GENERAL_ERROR is
                    // 0.
                    mStorage = ERROR_GENERAL_ERROR;
                    break;
            }
        } else {
            mStorage = builder.storage;
        }

        mDisplay = builder.display;
        mErrorDescription = builder.errorDescription;
    }

    public int getError() {
        // Example: ErrorBuilder(SENSOR_NOT_AVAILABLE) with facing 1 and storage 2 gives 0x1 |
        // 0x01000000 | 0x00800000 | 0 = 0x01800001.
        return mErrorDescription | mSensor | mStorage | mDisplay;
    }

    public static class ErrorBuilder {

        private int sensor, storage;
        private int display;
        private int errorDescription;

        public ErrorBuilder(int errorDescription) {
            // MAIN_DISPLAY is 0, so the default display adds no bits to the code.
            display = Error.MAIN_DISPLAY;
            sensor = DEFAULT_VALUE;
            storage = DEFAULT_VALUE;
            this.errorDescription = errorDescription;
        }

        public Error build() {
            return new Error(this);
        }


        public void setSensor(int sensor) {
            this.sensor = sensor;
        }

        public void setStorage(int storage) {
            this.storage = storage;
        }

        public void setDisplay(int display) {
            this.display = display;
        }
    }
}
