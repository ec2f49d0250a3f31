/*
 * Names integer system properties by key; each constant caches a read value, which is -1 with mSet
 * false until one is stored.
 */
package com.motorola.camera.shared;

public enum DeviceProperties$DEV_PROP_INT {
    MMC_ENCRYPTION("persist.sys.mot.encrypt.mmc"),
    SOUND_FORCED("ro.camera.sound.forced"),
    SECURE_DEVICE("ro.boot.secure_hardware"),
    LCD_DENSITY("ro.sf.lcd_density"),
    DEVICE_HW_REV("ro.boot.hwrev"),
    DEV_VENDOR_HW_REV("ro.vendor.hw.hwrev");

    public final String mSystemProperty;
    public int mValue = -1;
    public boolean mSet = false;

    DeviceProperties$DEV_PROP_INT(String p) {
        mSystemProperty = p;
    }
}
