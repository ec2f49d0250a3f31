/*
 * Limits a fixed set of camera features while the system power-save mode is on or the
 * BATTERY_SAVER_LIMIT_OVR setting is true. start registers for power-save-mode broadcasts and
 * setting changes, then evaluates once. Each broadcast or setting change re-reads both sources
 * through processEvent and passes the result to FeatureLimiter under this handler's name. stop
 * undoes both registrations.
 */
package com.motorola.camera.limitfunctionality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.limitfunctionality.FeatureLimiter.FeatureType;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsManager;

import java.util.EnumSet;

public class BatterySaverHandler extends LimiterHandler implements SettingChangeListener<Boolean> {
    public static final String TAG = BatterySaverHandler.class.getSimpleName();

    /**
     * Wraps PowerManager so that every check combines the override setting with the system
     * power-save state, the setting taking precedence.
     */
    private static class PowerManagerWrapper {
        private final PowerManager mPowerManager;

        private PowerManagerWrapper(PowerManager powerManager) {
            mPowerManager = powerManager;
        }

        private boolean isPowerSaveMode() {
            return SettingsManager.get(SettingsManager.BATTERY_SAVER_LIMIT_OVR).getValue()
                    || mPowerManager.isPowerSaveMode();
        }
    }

    /**
     * Unlike the battery handler's sets, this one includes CINEMAGRAPH and PREVIEW_RATE_LVL_1 and
     * leaves out VIDEO_RECORD.
     */
    private static final EnumSet<FeatureType> FEATURES = EnumSet
            .of(FeatureType.ALWAYS_AWARE,
                    FeatureType.BRIGHTNESS,
                    FeatureType.CINEMAGRAPH,
                    FeatureType.MULTI_SHOT_RATE,
                    FeatureType.PREVIEW_RATE_LVL_1,
                    FeatureType.PREVIEW_RATE_DEPTH,
                    FeatureType.SURFACE_SIZE,
                    FeatureType.VIDEO_STABILIZATION);

    /**
     * The broadcast's contents are ignored; processEvent queries the current state again.
     */
    public class BatterySaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            processEvent();
        }
    }

    private BatterySaverReceiver mBatterySaverReceiver = new BatterySaverReceiver();
    /**
     * The PowerManager is fetched from the application object when the handler is constructed.
     */
    private PowerManagerWrapper mPowerManager = new PowerManagerWrapper(
            (PowerManager) CameraApp.getInstance().getSystemService(Context.POWER_SERVICE));

    /*package*/ BatterySaverHandler() {
    }

    /*package*/ void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        CameraApp.getInstance().registerReceiver(mBatterySaverReceiver, filter);

        SettingsManager.registerChangeListener(SettingsManager.BATTERY_SAVER_LIMIT_OVR, this);

        // Evaluates right away, so the limits match the current mode before any broadcast arrives.
        processEvent();
    }

    /*package*/ void stop() {
        CameraApp.getInstance().unregisterReceiver(mBatterySaverReceiver);
        SettingsManager.unregisterChangeListener(SettingsManager.BATTERY_SAVER_LIMIT_OVR, this);
    }

    public void processEvent() {
        if (Util.DEBUG) Log.d(TAG,"power save mode is " + mPowerManager.isPowerSaveMode());
        FeatureLimiter.limitFeatures(getName(), mPowerManager.isPowerSaveMode());
    }

    public String getName() {
        return TAG;
    }

    @Override
    /*package*/ EnumSet<FeatureType> getLimitedFeatures() {
        return FEATURES;
    }

    @Override
    public void onChange(Setting<Boolean> boolSetting) {
        processEvent();
    }
}
