/*
 * Builds an explicit intent aimed at the AR selfie package and checks whether that package can
 * handle it on this device. When extras are requested, the intent also carries a snapshot of the
 * camera's current settings. Support needs two things: the app-feature flag must be on, and the
 * package manager must resolve at least one activity for the bare intent. The class keeps no state
 * of its own, and every method reads settings only at the moment it is called.
 */
package com.motorola.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.limitfunctionality.BatterySaverHandler;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

public class ARSelfieHelper {
    private static final String MOTO_ARSELFIE_ACTION = "com.motorola.arselfie.intent.ACTION";
    private static final String PACKAGE_MOTO_ARSELFIE = "com.motorola.arselfie";

    //EXTRAs
    public static final String MOTO_ARSELFIE_EXTRA_CAMERA = "com.motorola.arselfie.intent.EXTRA_CAMERA";
    private static final String MOTO_ARSELFIE_EXTRA_VIDEO_MODE = "com.motorola.arselfie.intent.EXTRA_VIDEO_MODE";
    private static final String MOTO_ARSELFIE_EXTRA_PICTURE_SIZE = "com.motorola.arselfie.intent.EXTRA_PICTURE_SIZE";
    private static final String MOTO_ARSELFIE_EXTRA_VIDEO_SIZE = "com.motorola.arselfie.intent.EXTRA_VIDEO_SIZE";
    private static final String MOTO_ARSELFIE_EXTRA_STORAGE = "com.motorola.arselfie.intent.EXTRA_STORAGE";
    private static final String MOTO_ARSELFIE_EXTRA_SHUTTER_TONE = "com.motorola.arselfie.intent.EXTRA_SHUTTER_TONE";
    private static final String MOTO_ARSELFIE_EXTRA_CAPTURE_ACTION = "com.motorola.arselfie.intent.EXTRA_CAPTURE_ACTION";
    private static final String MOTO_ARSELFIE_EXTRA_BRIGHTNESS = "com.motorola.arselfie.intent.EXTRA_BRIGHTNESS";
    private static final String MOTO_ARSELFIE_EXTRA_BATTERY_SAVER = "com.motorola.arselfie.intent.EXTRA_BATTERY_SAVER";

    private static final String TAG = ARSelfieHelper.class.getSimpleName();

    /**
     * With withExtras false, the result has only the action and package, which is what the
     * resolution query needs. With true, the current settings are copied in through buildBundle.
     * The mode argument is used only in that case, to set the video flag.
     */
    public static Intent createARSelfieStreamIntent(boolean withExtras, int mode) {
        Intent intent = new Intent()
                .setAction(MOTO_ARSELFIE_ACTION)
                .setPackage(PACKAGE_MOTO_ARSELFIE);
        if (withExtras) {
            buildBundle(intent, mode);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Created ARSelfie intent: " + intent);
        }

        return intent;
    }

    /**
     * Extras play no part in intent matching, so the query uses the bare intent.
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, so an app without
     * such an activity reports false.
     */
    public static boolean isARSelfieIntentSupported() {
        int currentMode = SettingsHelper.getCurrentMode();
        Intent intent = createARSelfieStreamIntent(false, currentMode);
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        List<ResolveInfo> activities =
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // A null result is treated the same as an empty list, so both give false.
        boolean isSupported = (activities != null) && (!activities.isEmpty());
        if (Util.DEBUG) {
            Log.d(TAG, "Is ARSelfie intent supported: " + isSupported);
        }
        return isSupported;
    }

    private static boolean isARSelfieFeatureSupported() {
        return CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.ARSELFIE);
    }

    public static boolean isARSelfieSupported() {
        // The && short-circuits, so the package-manager query runs only when the feature flag is
        // on.
        return isARSelfieFeatureSupported() && isARSelfieIntentSupported();
    }

    /**
     * Returns 0 unless the brightness-bump setting exists, is switched on, and brightness is not
     * currently limited; only then does it return 0.5. For example, with the bump on but
     * brightness limited, the result is 0.
     */
    private static float getAmpBrightness() {
        float brightness = 0f;
        Setting brightnessSetting = SettingsManager.get(SettingsManager.SCREEN_BRIGHTNESS_BUMP);
        if (brightnessSetting == null) {
            return brightness;
        }

        // A brightness limit overrides the user's choice, even when the bump setting is true.
        boolean isUserSet = (!FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.BRIGHTNESS)
                && (boolean) brightnessSetting.getValue());
        if (isUserSet) {
            brightness = 0.5f;
        }
        return brightness;
    }

    /**
     * Each value is read from the settings when this runs, so the receiving app gets whatever was
     * current when the intent was built. The video flag comes from the mode argument, not from a
     * stored setting.
     */
    private static void buildBundle(Intent intent, int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(MOTO_ARSELFIE_EXTRA_CAMERA,
                SettingsManager.get(SettingsManager.CAMERA_FACING).getValue());
        bundle.putBoolean(MOTO_ARSELFIE_EXTRA_VIDEO_MODE, SettingsHelper.isVideoTypeMode(mode));
        bundle.putSize(MOTO_ARSELFIE_EXTRA_PICTURE_SIZE,
                SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue());
        bundle.putSize(MOTO_ARSELFIE_EXTRA_VIDEO_SIZE,
                SettingsManager.get(SettingsManager.VIDEO_SIZE).getValue().mVideoSize);
        bundle.putInt(MOTO_ARSELFIE_EXTRA_STORAGE,
                SettingsManager.get(SettingsManager.STORAGE).getValue());
        bundle.putBoolean(MOTO_ARSELFIE_EXTRA_SHUTTER_TONE,
                SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue());
        bundle.putInt(MOTO_ARSELFIE_EXTRA_CAPTURE_ACTION,
                SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue());
        bundle.putFloat(MOTO_ARSELFIE_EXTRA_BRIGHTNESS, getAmpBrightness());
        // True whenever the battery-saver handler is currently limiting features.
        bundle.putBoolean(MOTO_ARSELFIE_EXTRA_BATTERY_SAVER,
                FeatureLimiter.isHandlerLimited(BatterySaverHandler.TAG));
        // putExtras merges the bundle into any extras the intent already has.
        intent.putExtras(bundle);
    }
}
