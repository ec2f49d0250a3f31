package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.fragments.ArraySettingDialogFragment;
import com.motorola.camera.limitfunctionality.BatteryHandler;
import com.motorola.camera.limitfunctionality.BatterySaverHandler;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.SettingsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receiver for debug control of the app. Provides actions and extras that can
 * be broadcast to modify settings.
 */
public class DebugControlReceiver extends BroadcastReceiver {

    private static final String TAG = DebugControlReceiver.class.getSimpleName();

    /**
     * Shows the plots on the preview.
     */
    public static final String ACTION_SHOW_CAPTURE_RESULT_PLOTS =
            "motorola.camera.intent.action.SHOW_CAPTURE_RESULT_PLOTS";

    /**
     * Hides the plots from the preview.
     */
    public static final String ACTION_HIDE_CAPTURE_RESULT_PLOTS =
            "motorola.camera.intent.action.HIDE_CAPTURE_RESULT_PLOTS";

    /**
     * Adds specified parameters and/or keys to the current list of plots.
     */
    public static final String ACTION_ADD_CAPTURE_RESULT_PLOT_KEYS =
            "motorola.camera.intent.action.ADD_CAPTURE_RESULT_PLOT_KEYS";

    /**
    * Removes specified parameters and/or keys from the current list of plots.
    */
    public static final String ACTION_REMOVE_CAPTURE_RESULT_PLOT_KEYS =
            "motorola.camera.intent.action.REMOVE_CAPTURE_RESULT_PLOT_KEYS";

    /**
     * Sets the parameter and/or keys of the plots to graph.
     * This overrides any previous plot keys.
     */
    public static final String ACTION_SET_CAPTURE_RESULT_PLOT_KEYS =
            "motorola.camera.intent.action.SET_CAPTURE_RESULT_PLOT_KEYS";

    /**
     * Enables or disables limiting of app functionality for the named feature limiter.
     */
    public static final String ACTION_SET_LIMITER = "motorola.camera.intent.action.SET_LIMITER";

    /**
     * EXTRA_CAPTURE_RESULT_KEYS is a extra that takes a list of capture result keys as a string,
     * parsed with ArraySettingDialogFragment.getListFromString.
     */
    public static final String EXTRA_CAPTURE_RESULT_KEYS =
            "motorola.camera.intent.extra.CAPTURE_RESULT_KEYS";

    /**
     * Boolean flag indicating whether certain functionality is enabled or disabled.
     *
     * This flag is for use with ACTION_SET_LIMITER.
     */
    public static final String EXTRA_ENABLE =
            "motorola.camera.intent.extra.ENABLE";

    /**
     * Name of the feature limiter to apply.
     *
     * This is for use with ACTION_SET_LIMITER.
     */
    public static final String EXTRA_NAME =
            "motorola.camera.intent.extra.NAME";

    /**
     * Extra for enabling and disabling plotting of frequency of CPUs 0-3.
     */
    public static final String EXTRA_PLOT_CPU_0_3 = "motorola.camera.intent.extra.PLOT_CPU_0_3";

    /**
     * Extra for enabling and disabling plotting of frequency of CPUs 4-7.
     */
    public static final String EXTRA_PLOT_CPU_4_7 = "motorola.camera.intent.extra.PLOT_CPU_4_7";

    /**
     * Extra for enabling and disabling plotting of preview rate.
     */
    public static final String EXTRA_PLOT_PREVIEW_RATE =
            "motorola.camera.intent.extra.PLOT_PREVIEW_RATE";

    /**
     * Get an IntentFilter for actions this Receiver listens to.
     *
     * @return IntentFilter with listening actions.
     */
    public static IntentFilter getIntentFilter() {
        // Every action handled in onReceive must also be added here. A receiver registered with
        // this filter never gets an action that is missing from it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SHOW_CAPTURE_RESULT_PLOTS);
        intentFilter.addAction(ACTION_HIDE_CAPTURE_RESULT_PLOTS);
        intentFilter.addAction(ACTION_ADD_CAPTURE_RESULT_PLOT_KEYS);
        intentFilter.addAction(ACTION_REMOVE_CAPTURE_RESULT_PLOT_KEYS);
        intentFilter.addAction(ACTION_SET_CAPTURE_RESULT_PLOT_KEYS);
        intentFilter.addAction(ACTION_SET_LIMITER);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws NullPointerException, so a missing intent or action is
        // dropped here.
        if(intent == null || intent.getAction() == null) {
            return;
        }
        if(Util.DEBUG) {
            Log.d(TAG, "Action=" + intent.getAction());
        }
        switch(intent.getAction()) {
            //Show plots.
            case ACTION_SHOW_CAPTURE_RESULT_PLOTS:
                // Only SHOW reads the CPU and preview-rate plot extras. HIDE clears PLOT_ENABLE
                // and leaves those flags as they were.
                SettingsManager.set(SettingsManager.PLOT_ENABLE, true);
                handlePlotExtras(intent.getExtras());
                break;

            //Hide plots.
            case ACTION_HIDE_CAPTURE_RESULT_PLOTS: {
                SettingsManager.set(SettingsManager.PLOT_ENABLE, false);
                break;
            }

            //Add plots to display.
            case ACTION_ADD_CAPTURE_RESULT_PLOT_KEYS: {
                // This is a mutable copy of the stored keys, and a set, so duplicates collapse.
                // Without the extra nothing is added, and the same keys are stored back.
                Set<String> captureResultKeys = getCurrentCaptureResultKeys();
                captureResultKeys.addAll(getCaptureResultKeysExtra(intent));
                setCaptureResultKeys(captureResultKeys);
                break;
            }

            //Remove plots
            case ACTION_REMOVE_CAPTURE_RESULT_PLOT_KEYS: {
                Set<String> captureResultKeys = getCurrentCaptureResultKeys();
                // Keys that are not currently plotted are ignored.
                captureResultKeys.removeAll(getCaptureResultKeysExtra(intent));
                setCaptureResultKeys(captureResultKeys);
                break;
            }

            //Replace all the plots with new array of plots.
            case ACTION_SET_CAPTURE_RESULT_PLOT_KEYS: {
                // Without the extra the set is empty, so every plot key is cleared.
                setCaptureResultKeys(getCaptureResultKeysExtra(intent));
                break;
            }

            //Limit app functionality
            case ACTION_SET_LIMITER: {
                // Without a name nothing changes. A missing EXTRA_ENABLE reads as false, which
                // turns the limiter off.
                String tag = intent.getStringExtra(EXTRA_NAME);
                if (tag != null) {
                    FeatureLimiter.limitFeatures(tag, intent.getBooleanExtra(EXTRA_ENABLE, false));
                    // Only the battery saver and battery limiters also persist an override
                    // setting. Any other tag goes to FeatureLimiter alone.
                    if (BatterySaverHandler.TAG.equals(tag)) {
                        SettingsManager.set(SettingsManager.BATTERY_SAVER_LIMIT_OVR,
                                intent.getBooleanExtra(EXTRA_ENABLE, false));
                    } else if (BatteryHandler.TAG.equals(tag)) {
                        SettingsManager.set(SettingsManager.BATTERY_LIMIT_OVR,
                                intent.getBooleanExtra(EXTRA_ENABLE, false));
                    }
                }
                break;
            }

            default: {
                if (Util.DEBUG) {
                    Log.d(TAG, "Unhandled action: " + intent.getAction());
                }
            }
        }
    }

    /**
     * Callers only read the result: they pass it to addAll or removeAll, or store it. That is why
     * the immutable empty set can stand for an absent extra.
     */
    private static Set<String> getCaptureResultKeysExtra(Intent intent) {
        String captureResultKeysString = intent.getStringExtra(EXTRA_CAPTURE_RESULT_KEYS);
        if(captureResultKeysString == null) {
            return Collections.emptySet();
        }
        List<String> captureResultKeysList =
                ArraySettingDialogFragment.getListFromString(captureResultKeysString);
        return new HashSet<>(captureResultKeysList);
    }

    /**
     * Returns a new HashSet so callers can add to it and remove from it. The stored value must be
     * a String[], or the cast throws ClassCastException.
     */
    private static Set<String> getCurrentCaptureResultKeys() {
        return new HashSet<>(Arrays.asList(
                (String[]) SettingsManager.get(SettingsManager.PLOT_CAPTURE_RESULT_KEYS).getValue()
        ));
    }

    /**
     * The stored array follows HashSet iteration order, not the order in which keys were given.
     */
    private static void setCaptureResultKeys(Set<String> captureResultKeys) {
        SettingsManager.set(
                SettingsManager.PLOT_CAPTURE_RESULT_KEYS,
                captureResultKeys.toArray(new String[captureResultKeys.size()])
        );
    }

    /**
     * Enables or disables plotting of CPUs 0-3, 4-7, and the preview rate.
     * @param extras Extras to check.
     */
    private static void handlePlotExtras(Bundle extras) {
        // Only extras that are present change a flag. Bundle.getBoolean returns false for a value
        // that is not a boolean, so passing "true" as a string turns plotting off.
        if (extras == null) {
            return;
        }
        for(String extra : extras.keySet()) {
            if(EXTRA_PLOT_CPU_0_3.equals(extra)) {
                SettingsManager.set(SettingsManager.PLOT_CPU_FREQ_0_3, extras.getBoolean(extra));
            } else if(EXTRA_PLOT_CPU_4_7.equals(extra)) {
                SettingsManager.set(SettingsManager.PLOT_CPU_FREQ_4_7, extras.getBoolean(extra));
            } else if(EXTRA_PLOT_PREVIEW_RATE.equals(extra)) {
                SettingsManager.set(SettingsManager.PLOT_PREVIEW_RATE, extras.getBoolean(extra));
            }
        }
    }
}
