/*
 * Limits camera features by battery state. Battery and power broadcasts update whether AC power is
 * connected and the charge fraction. Each update, and each change to the override setting, calls
 * processEvent, which tells FeatureLimiter that this handler is limited when the override is on,
 * or when the charge is below 10% without AC power. getLimitedFeatures then picks the feature set:
 * below 5% with the override off it includes VIDEO_RECORD; otherwise it is the same set without
 * it.
 */
package com.motorola.camera.limitfunctionality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.limitfunctionality.FeatureLimiter.FeatureType;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsManager;

import java.util.EnumSet;

public class BatteryHandler extends LimiterHandler implements SettingChangeListener<Boolean> {

    public static final String TAG = BatteryHandler.class.getSimpleName();

    private static final float BATTERY_LEVEL_5_PERC = 0.05f;
    private static final float BATTERY_LEVEL_10_PERC = 0.10f;
    private static final EnumSet<FeatureType> FEATURES_5_PERC = EnumSet
            .of(FeatureType.ALWAYS_AWARE,
                    FeatureType.BRIGHTNESS,
                    FeatureType.MULTI_SHOT_RATE,
                    FeatureType.PREVIEW_RATE_LVL_2,
                    FeatureType.PREVIEW_RATE_DEPTH,
                    FeatureType.SURFACE_SIZE,
                    FeatureType.VIDEO_STABILIZATION,
                    FeatureType.VIDEO_RECORD);
    /**
     * The 10% set is a copy of the 5% set with VIDEO_RECORD removed in the static block below, so
     * the two sets share the other seven features.
     */
    private static final EnumSet<FeatureType> FEATURES_10_PERC = FEATURES_5_PERC.clone();
    static {
        FEATURES_10_PERC.remove(FeatureType.VIDEO_RECORD);
    }

    private float mBatteryLevel;
    private boolean mACCharging;

    /**
     * Each power-connect, power-disconnect or battery-change broadcast is handled the same way,
     * through processBatteryStatus.
     */
    public class BatterySaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            processBatteryStatus(intent);
        }
    }

    private BatterySaverReceiver mBatterySaverReceiver = new BatterySaverReceiver();

    /*package*/ void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // registerReceiver returns the current sticky ACTION_BATTERY_CHANGED intent, and
        // processing it at once applies the limits before the next broadcast arrives.
        Intent batteryStatus = CameraApp.getInstance()
                .registerReceiver(mBatterySaverReceiver, intentFilter);
        SettingsManager.registerChangeListener(SettingsManager.BATTERY_LIMIT_OVR, this);
        processBatteryStatus(batteryStatus);
    }

    /*package*/ void stop() {
        CameraApp.getInstance().unregisterReceiver(mBatterySaverReceiver);
        SettingsManager.unregisterChangeListener(SettingsManager.BATTERY_LIMIT_OVR, this);
    }

    public void processEvent() {
        // Example: at a fraction of 0.08 on USB with the override off this passes true, since USB
        // is not AC; at 0.08 on AC it passes false.
        FeatureLimiter.limitFeatures(getName(), SettingsManager
                .get(SettingsManager.BATTERY_LIMIT_OVR).getValue()
                || (!mACCharging & mBatteryLevel < BATTERY_LEVEL_10_PERC));

    }

    @Override
    public void onChange(Setting<Boolean> boolSetting) {
        processEvent();
    }

    private void processBatteryStatus(Intent batteryStatus) {
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC counts as charging; USB or wireless give false. A missing extra (-1) keeps the
        // previous state, except on power disconnect, which gives false.
        if (chargePlug != -1) {
            mACCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(batteryStatus.getAction())) {
            mACCharging = false;
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level != -1 || scale != -1) {
            // Example: level 15 with scale 100 gives 0.15, which is above both thresholds.
            mBatteryLevel = level / (float)scale;
        }

        if (Util.DEBUG) Log.d(TAG, "battery status " + batteryStatus + " mACCharging:" + mACCharging
                + " mBatteryLevel:" + mBatteryLevel);
        processEvent();
    }

    public String getName() {
        return TAG;
    }

    @Override
    /*package*/ EnumSet<FeatureType> getLimitedFeatures() {
        // Example: with the override off, a fraction of 0.04 returns FEATURES_5_PERC and 0.07
        // returns FEATURES_10_PERC; with the override on, the 10% set is returned at any level.
        if (SettingsManager.get(SettingsManager.BATTERY_LIMIT_OVR).getValue()
                || !(mBatteryLevel < BATTERY_LEVEL_5_PERC)) {
            return FEATURES_10_PERC;
        } else {
            return FEATURES_5_PERC;
        }
    }
}
