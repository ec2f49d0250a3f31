/*
 * Holds the tuning values for a panorama stitching engine in public fields that callers read or
 * overwrite after construction. The constructor fills most of them from default constants, then
 * reads the sensor, auto-end, projection and motion-detection choices from SettingsManager,
 * turning each stored string into an integer mode with a fallback for unrecognized values.
 * populateData writes a subset of the defaults back as literals. print logs the fields only in
 * debug builds.
 */
package com.motorola.camera.panorama.morpho;

import android.annotation.SuppressLint;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsManager;

public class Settings {

    public final static int PROJECTION_MODE_EQUIRECTANGULAR = 0;
    public final static int PROJECTION_MODE_CENTRALCYLINDRICAL = 1;

    public final static int MOTION_DETECTION_MODE_FAST = 0;
    public final static int MOTION_DETECTION_MODE_HIGHQUALITY = 1;

    public final static double DEFAULT_SHRINK_RATIO = 7.5;
    public final static int DEFAULT_UNSHARP_STRENGTH = 512;
    public final static int DEFAULT_CALCSEAM_PIXNUM = 32400;
    private static final String TAG = "MorphoSettings";

    private static final double DEFAULT_SETTING_AOV_GAIN = 1.0;
    private static final boolean DEFAULT_SETTING_AUTO_360 = true;
    private static final double DEFAULT_SETTING_DRAW_THRESHOLD = 0.5;
    private static final double DEFAULT_SETTING_ROTATION_RATIO = 0.96;
    private static final double DEFAULT_SETTING_SEAMSEARCH_RATIO = 1.0;
    private static final boolean DEFAULT_SETTING_DEFORM = false;
    private static final boolean DEFAULT_SETTING_LUMINANCE_CORRECTION = false;
    private static final boolean DEFAULT_SETTING_USE_GRAVITY_SENSOR = true;
    private static final double DEFAULT_SETTING_ZROTATION_COEFF = 0.95;
    private static int DEFAULT_SETTING_SENSOR_MODE = 1;
    private static int DEFAULT_SETTING_SENSOR_USE_MODE = 0;
    private static double DEFAULT_SETTING_DISTORTION_K1 = 0;
    private static double DEFAULT_SETTING_DISTORTION_K2 = 0;
    private static double DEFAULT_SETTING_DISTORTION_K3 = 0;
    private static double DEFAULT_SETTING_DISTORTION_K4 = 0;

    /**
     * These are the values for use_round_auto_end_sensor_mode; setupFromSettingsManager only ever
     * assigns OFF or GYROSCOPE.
     */
    public final static int SETTING_ROUND_AUTO_END_OFF = 0;
    public final static int SETTING_ROUND_AUTO_END_GYROSCOPE = 1;
    public final static int SETTING_ROUND_AUTO_END_MAGNETIC_FIELD = 2;

    /**
     * Holds one of the PROJECTION_MODE_* constants and is set only from the stored projection
     * setting.
     */
    public int projection_mode;
    public int motion_detection_mode;
    /**
     * Set to 1.0 by the constructor; neither populateData nor the settings read changes it.
     */
    public double aov_gain;
    // boolean use_round_auto_end
    public boolean use_round_auto_end;
    // int use_round_auto_end_sensor_mode
    public int use_round_auto_end_sensor_mode;
    // int calcseam_pixnum
    public int calcseam_pixnum;
    // double distortion_k1
    public double distortion_k1;
    // double distortion_k2
    public double distortion_k2;
    // double distortion_k3
    public double distortion_k3;
    // double distortion_k4
    public double distortion_k4;
    // double draw_threshold
    public double draw_threshold;
    // double rotation_ratio
    public double rotation_ratio;
    // double seamsearch_ratio
    public double seamsearch_ratio;
    // int sensor_mode
    public int sensor_mode;
    // int sensor_use_mode
    public int sensor_use_mode;
    /**
     * Starts at DEFAULT_SHRINK_RATIO, 7.5, and populateData sets the same value again.
     */
    public double shrink_ratio;
    // int unsharp_strength
    public int unsharp_strength;
    // boolean use_deform
    public boolean use_deform;
    /**
     * Defaults to false and is never read from SettingsManager.
     */
    public boolean use_luminance_correction;
    // boolean use_gravity_sensor
    public boolean use_gravity_sensor;
    //double zrotation_coeff
    public double zrotation_coeff;

    /**
     * Fields with a default constant are filled first. sensor_mode, projection_mode,
     * motion_detection_mode and both auto-end fields have none here and get their values only from
     * the settings read that follows. Each new instance reads the current stored settings, so
     * building a new one picks up later changes.
     */
    public Settings() {
        aov_gain = DEFAULT_SETTING_AOV_GAIN;
        calcseam_pixnum = DEFAULT_CALCSEAM_PIXNUM;
        distortion_k1 = DEFAULT_SETTING_DISTORTION_K1;
        distortion_k2 = DEFAULT_SETTING_DISTORTION_K2;
        distortion_k3 = DEFAULT_SETTING_DISTORTION_K3;
        distortion_k4 = DEFAULT_SETTING_DISTORTION_K4;
        draw_threshold = DEFAULT_SETTING_DRAW_THRESHOLD;
        rotation_ratio = DEFAULT_SETTING_ROTATION_RATIO;
        seamsearch_ratio = DEFAULT_SETTING_SEAMSEARCH_RATIO;
        sensor_use_mode = DEFAULT_SETTING_SENSOR_USE_MODE;
        shrink_ratio = DEFAULT_SHRINK_RATIO;
        unsharp_strength = DEFAULT_UNSHARP_STRENGTH;
        use_deform = DEFAULT_SETTING_DEFORM;
        use_luminance_correction = DEFAULT_SETTING_LUMINANCE_CORRECTION;
        use_gravity_sensor = DEFAULT_SETTING_USE_GRAVITY_SENSOR;
        zrotation_coeff = DEFAULT_SETTING_ZROTATION_COEFF;
        setupFromSettingsManager();
    }

    private void setupFromSettingsManager() {
        // equals is called on the literal, so a null stored value just falls to the last branch.
        // For example, "GyroScope" gives 1, "Rotation Vector" gives 4, and anything else gives -1.
        String sensor_mode_string = SettingsManager.get(SettingsManager.PANO_SENSOR_MODE).getValue();
        if ("GyroScope".equals(sensor_mode_string)) {
            sensor_mode = 1;
        } else if ("Rotation Vector".equals(sensor_mode_string)) {
            sensor_mode = 4;
        } else {
            sensor_mode = -1;
        }

        // Only the exact string "GyroScope" selects the gyroscope auto-end mode; any other value,
        // null included, gives OFF.
        String auto_end_sensor_mode = SettingsManager.get(SettingsManager.PANO_AUTO_END_SENSOR_MODE).getValue();
        if ("GyroScope".equals(auto_end_sensor_mode)) {
            use_round_auto_end_sensor_mode = SETTING_ROUND_AUTO_END_GYROSCOPE;
        } else {
            use_round_auto_end_sensor_mode = SETTING_ROUND_AUTO_END_OFF;
        }
        // The stored value must be a non-null Boolean, because unboxing a null into the primitive
        // field throws a NullPointerException.
        use_round_auto_end = (Boolean) SettingsManager.get(SettingsManager.PANO_AUTO_ROUND_END).getValue();

        String projection_mode_string = SettingsManager.get(SettingsManager.PANO_PROJECTION_MODE).getValue();
        // Matching is exact and case-sensitive, so "equirectangular" in lower case selects central
        // cylindrical.
        if ("Equirectangular".equals(projection_mode_string)) {
            projection_mode = PROJECTION_MODE_EQUIRECTANGULAR;
        } else {
            projection_mode = PROJECTION_MODE_CENTRALCYLINDRICAL;
        }

        String motion_detection_mode_string = SettingsManager.get(SettingsManager.PANO_MOTION_DETECTION_MODE).getValue();
        // Any value other than exactly "Fast", null included, selects high quality.
        if ("Fast".equals(motion_detection_mode_string)) {
            motion_detection_mode = MOTION_DETECTION_MODE_FAST;
        } else {
            motion_detection_mode = MOTION_DETECTION_MODE_HIGHQUALITY;
        }
    }

    @SuppressLint("LogConditional")
    public void print() {
        // This single early return guards every Log.i call below. Most fields are printed, but
        // projection_mode, motion_detection_mode and use_round_auto_end are not.
        if (!Util.DEBUG) return;
        Log.i(TAG, "-------- Settings --------");
        Log.i(TAG, "aov_gain : " + aov_gain);
        Log.i(TAG, "calcseam_pixnum : " + calcseam_pixnum);
        Log.i(TAG, "distortion_k1 : " + distortion_k1);
        Log.i(TAG, "distortion_k2 : " + distortion_k2);
        Log.i(TAG, "distortion_k3 : " + distortion_k3);
        Log.i(TAG, "distortion_k4 : " + distortion_k4);
        Log.i(TAG, "draw_threshold : " + draw_threshold);
        Log.i(TAG, "rotation_ratio : " + rotation_ratio);
        Log.i(TAG, "seamsearch_ratio : " + seamsearch_ratio);
        Log.i(TAG, "sensor_mode : " + sensor_mode);
        Log.i(TAG, "sensor_use_mode : " + sensor_use_mode);
        Log.i(TAG, "use_round_auto_end_sensor_mode : " + use_round_auto_end_sensor_mode);
        Log.i(TAG, "shrink_ratio : " + shrink_ratio);
        Log.i(TAG, "unsharp_strength : " + unsharp_strength);
        Log.i(TAG, "use_deform : " + use_deform);
        Log.i(TAG, "use_luminance_correction : " + use_luminance_correction);
        Log.i(TAG, "use_gravity_sensor : " + use_gravity_sensor);
        Log.i(TAG, "zrotation_coeff : " + zrotation_coeff);
        Log.i(TAG, "--------------------------");
    }

    /**
     * Restores 14 fields to the values their default constants are declared with. aov_gain,
     * use_gravity_sensor and the values read from SettingsManager keep whatever they currently
     * hold. For example, after a caller sets shrink_ratio to 5.0 and aov_gain to 2.0, this brings
     * shrink_ratio back to 7.5 but leaves aov_gain at 2.0.
     */
    public void populateData() {
        calcseam_pixnum = 32400;
        distortion_k1 = 0.0;
        distortion_k2 = 0.0;
        distortion_k3 = 0.0;
        distortion_k4 = 0.0;
        draw_threshold = 0.5;
        rotation_ratio = 0.96;
        seamsearch_ratio = 1.0;
        sensor_use_mode = 0;
        shrink_ratio = 7.5;
        unsharp_strength = 512;
        use_deform = false;
        use_luminance_correction = false;
        zrotation_coeff = 0.95;
    }
}
