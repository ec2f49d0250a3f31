/*
 * Names string system properties by key; each constant also carries a mutable cached value and a
 * flag for whether it has been filled.
 */
package com.motorola.camera.shared;

public enum DeviceProperties$DEV_PROP_STR {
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
     * Enum constants are single shared instances, so this cache and mSet are seen by every user of
     * the constant; the value is null until set.
     */
    public String mValue = null;
    public boolean mSet = false;

    DeviceProperties$DEV_PROP_STR(String p) {
        mSystemProperty = p;
    }
}
