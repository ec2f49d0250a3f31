package com.motorola.camera.shared;

import com.motorola.camera.SystemSetting;

/**
 * Accessor methods for device properties.
 * Uses lazy evaluation for retrieving properties from their corresponding system setting once and
 * only once.
 */
public class DeviceProperties {

    /**
     * Integer properties.
     */
    public enum DEV_PROP_INT {
        //MMC encryption
        MMC_ENCRYPTION("persist.sys.mot.encrypt.mmc"),
        //Forced camera shutter sound
        SOUND_FORCED("ro.camera.sound.forced"),
        //Whether device is secure or not
        SECURE_DEVICE("ro.boot.secure_hardware"),
        //Device LCD density
        LCD_DENSITY("ro.sf.lcd_density"),
        //Hardware revision
        DEVICE_HW_REV("ro.boot.hwrev"),
        //Vendor Hardware revision
        DEV_VENDOR_HW_REV("ro.vendor.hw.hwrev");

        /**
         * This is the key that is looked up, for example "ro.sf.lcd_density".
         */
        private final String mSystemProperty;

        /**
         * This holds the default until the first lookup and the looked-up value afterwards. mSet
         * records that the lookup has happened.
         */
        private int mValue;
        private boolean mSet;

        /**
         * Sets default value to execute property lookup.
         * @param systemProperty desired property
         */
        DEV_PROP_INT(String systemProperty) {
            mSystemProperty = systemProperty;
            // -1 is the value returned when the property cannot be read.
            mValue = -1;
            mSet = false;
        }

        /**
         * Sets a default value for the property.
         * @param systemProperty desired property
         * @param value default value
         */
        DEV_PROP_INT(String systemProperty, int value) {
            mSystemProperty = systemProperty;
            mValue = value;
            mSet = false;
        }

        /**
         * @return system property
         */
        private String getProperty() {
            return mSystemProperty;
        }

        /**
         * @return true if property is already set else false
         */
        private boolean isSet() {
            return mSet;
        }

        /**
         * @return property value retrieved from system
         */
        private int getValue() {
            return mValue;
        }

        /**
         * @param value property value; marks the property as set.
         */
        private void setValue(int value) {
            mValue = value;
            mSet = true;
        }
    }

    /**
     * String properties.
     */
    public enum DEV_PROP_STR {
        //default storage location
        DEFAULT_STORAGE_LOC("ro.camera.storage.default"),
        //Checks whether the build is rooted or not
        ROOTED_DEVICE("persist.qe"),
        //device
        TARGET_DEVICE("ro.product.device"),
        //display
        PRODUCT_DISPLAY("ro.product.display"),
        //vendor display
        PRODUCT_DISPLAY_VENDOR("ro.vendor.product.display"),
        //display model
        PRODUCT_DISPLAY_MODEL("ro.product.model"),
        //is white label
        PRODUCT_IS_WHITE_LABEL("ro.product.white_label"),
        //Brand
        PRODUCT_BRAND("ro.product.brand"),
        //Manufacturer
        PRODUCT_MANUFACTURER("ro.product.manufacturer"),
        //qcom version
        QCOM_VERSION("ro.build.version.qcom"),
        //hardware sku
        HARDWARE_SKU("ro.boot.hardware.sku"),
        //camera switch mode
        CAMERA_SWITCH_MODE("camera.mot.switch"),
        //android release version
        RELEASE_VERSION("ro.build.version.release");

        public final String mSystemProperty;

        private String mValue;
        private boolean mSet;

        /**
         * Sets default value to execute property lookup.
         * @param systemProperty desired property
         */
        DEV_PROP_STR(String systemProperty) {
            mSystemProperty = systemProperty;
            // null is the value returned when the property cannot be read.
            mValue = null;
            mSet = false;
        }

        /**
         * Sets a default value for the property.
         * @param systemProperty desired property
         * @param value default value
         */
        DEV_PROP_STR(String systemProperty, String value) {
            mSystemProperty = systemProperty;
            mValue = value;
            mSet = false;
        }

        /**
         * @return system property
         */
        private String getProperty() {
            return mSystemProperty;
        }

        /**
         * @return true if property is already set else false
         */
        private boolean isSet() {
            return mSet;
        }

        /**
         * @return system property value
         */
        private String getValue() {
            return mValue;
        }

        /**
         * @param value property value; marks the property as set.
         */
        private void setValue(String value) {
            mValue = value;
            mSet = true;
        }
    }

    /**
     * Do not allow creation of instances of this class
     */
    private DeviceProperties() {
    }

    /**
     * Gets the value of a property.
     * @param devProp Property to operate on
     * @return Property value.
     */
    public static int getInt(DEV_PROP_INT devProp) {
        // Enum constants are single instances, so the first call caches the value for the whole
        // process. Later changes to the property are not seen. Threads that call at the same
        // moment may each do the lookup and store the same result.
        if (!devProp.isSet()) {
            // The stored default is passed as the fallback and then overwritten by the result.
            int value = SystemSetting.getInt(devProp.getProperty(), devProp.getValue());
            devProp.setValue(value);
        }
        return devProp.getValue();
    }

    /**
     * Gets the value of a property.
     * @param devProp Property to operate on
     * @return Property value.
     */
    public static String getString(DEV_PROP_STR devProp) {
        // This is the same caching as getInt. A null result is still marked as set, so the lookup
        // is never repeated.
        if (!devProp.isSet()) {
            String value = SystemSetting.getString(
                    devProp.getProperty(), devProp.getValue());
            devProp.setValue(value);
        }
        return devProp.getValue();
    }
}
