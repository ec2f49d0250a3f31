package com.motorola.camera.shared;

import com.motorola.camera.SystemSetting;

/**
 * Accessor methods for device properties.
 * Uses lazy evaluation for retrieving properties from their corresponding system setting once and
 * only once. The enums are the ones of DeviceProperties$DEV_PROP_STR and
 * DeviceProperties$DEV_PROP_INT beside this file, nested here as their names tell.
 */
public class DeviceProperties {

    /**
     * Integer properties.
     */
    public enum DEV_PROP_INT {
        MMC_ENCRYPTION("persist.sys.mot.encrypt.mmc"),
        SOUND_FORCED("ro.camera.sound.forced"),
        SECURE_DEVICE("ro.boot.secure_hardware"),
        LCD_DENSITY("ro.sf.lcd_density"),
        DEVICE_HW_REV("ro.boot.hwrev"),
        DEV_VENDOR_HW_REV("ro.vendor.hw.hwrev");

        public final String mSystemProperty;
        /**
         * Starts at -1 with mSet false. mSystemProperty names the system property for this value.
         */
        public int mValue = -1;
        public boolean mSet = false;

        DEV_PROP_INT(String p) {
            mSystemProperty = p;
        }
    }

    /**
     * String properties. mValue and mSet are mutable fields on a shared enum constant, so they
     * are global to the process.
     */
    public enum DEV_PROP_STR {
        DEFAULT_STORAGE_LOC("ro.camera.storage.default"),
        ROOTED_DEVICE("persist.qe"),
        TARGET_DEVICE("ro.product.device"),
        PRODUCT_DISPLAY("ro.product.display"),
        PRODUCT_DISPLAY_VENDOR("ro.vendor.product.display"),
        PRODUCT_DISPLAY_MODEL("ro.product.model"),
        PRODUCT_IS_WHITE_LABEL("ro.product.white_label"),
        PRODUCT_BRAND("ro.product.brand"),
        PRODUCT_MANUFACTURER("ro.product.manufacturer"),
        QCOM_VERSION("ro.build.version.qcom"),
        HARDWARE_SKU("ro.boot.hardware.sku"),
        BUILD_CHARACTERISTICS("ro.build.characteristics"),
        CAMERA_SWITCH_MODE("camera.mot.switch"),
        RELEASE_VERSION("ro.build.version.release"),
        DEV_VENDOR_HW_RADIO("ro.vendor.hw.radio");

        public final String mSystemProperty;
        /**
         * Starts null with mSet false until a value is stored.
         */
        public String mValue = null;
        public boolean mSet = false;

        DEV_PROP_STR(String p) {
            mSystemProperty = p;
        }
    }

    /**
     * Do not allow creation of instances of this class
     */
    private DeviceProperties() {
    }

    /**
     * Gets the value of a property, looked up once per process.
     * @param devProp Property to operate on
     * @return Property value, -1 when it cannot be read.
     */
    public static int getInt(DEV_PROP_INT devProp) {
        if (!devProp.mSet) {
            devProp.mValue = SystemSetting.getInt(devProp.mSystemProperty, devProp.mValue);
            devProp.mSet = true;
        }
        return devProp.mValue;
    }

    /**
     * Gets the value of a property, looked up once per process. A null result is still marked
     * as set, so the lookup is never repeated.
     * @param devProp Property to operate on
     * @return Property value, null when it cannot be read.
     */
    public static String getString(DEV_PROP_STR devProp) {
        if (!devProp.mSet) {
            devProp.mValue = SystemSetting.getString(devProp.mSystemProperty, devProp.mValue);
            devProp.mSet = true;
        }
        return devProp.mValue;
    }
}
