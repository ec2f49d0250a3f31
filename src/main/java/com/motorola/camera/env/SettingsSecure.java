package com.motorola.camera.env;

/**
 * Mutable static flag with no initializer, so it reads false until something assigns it.
 */
public class SettingsSecure {
    /**
     * Whether device setup has been completed.
     */
    public static boolean SETUP_COMPLETE;
}
