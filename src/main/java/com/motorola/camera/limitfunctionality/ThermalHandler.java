/*
 * Limits a fixed set of camera features while the reported thermal level is at or above
 * THERMAL_LEVEL_THRESHOLD. start resets the level to 0, subscribes to ENV_THERMAL_LEVEL
 * notifications, and applies the current state at once. onUpdate takes a new level from a Bundle
 * and re-applies it through processEvent, which passes this handler's name and the high/low flag
 * to FeatureLimiter.limitFeatures. The level is a static volatile field, so all instances share it
 * and the static isHighThermalLevel reads it. stop only unsubscribes and leaves the level
 * unchanged.
 */
package com.motorola.camera.limitfunctionality;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Notifier;
import com.motorola.camera.Notifier.TYPE;
import com.motorola.camera.Util;
import com.motorola.camera.limitfunctionality.FeatureLimiter.FeatureType;
import com.motorola.camera.settings.CustomKeyHelper;

import java.util.EnumSet;

public class ThermalHandler extends LimiterHandler implements Notifier.Listener {
    private static final String TAG = ThermalHandler.class.getSimpleName();

    /**
     * Levels at or above this value limit features: a level of 2 or 3 limits them, and a level of
     * 1 does not.
     */
    public static final int THERMAL_LEVEL_THRESHOLD = 2;

    private static final EnumSet<FeatureType> FEATURES_LEVEL_2 = EnumSet.of(
        FeatureType.ALWAYS_AWARE,
        FeatureType.BRIGHTNESS,
        FeatureType.MOTION_PHOTOS,
        FeatureType.MULTI_SHOT_RATE,
        FeatureType.SURFACE_SIZE
        );

    // mThermalLevel
    // 0 - default/starting
    // THERMAL_LEVEL_THRESHOLD and above - features are limited
    private static volatile int mThermalLevel = 0;

    @Override
    void start() {
        // Resetting the level first means the processEvent call below reports no limiting until a
        // notification arrives.
        mThermalLevel = 0;
        Notifier.getInstance().addListener(TYPE.ENV_THERMAL_LEVEL, this);
        processEvent();
    }

    @Override
    void stop() {
        Notifier.getInstance().removeListener(TYPE.ENV_THERMAL_LEVEL, this);
    }

    @Override
    public void processEvent() {
        FeatureLimiter.limitFeatures(getName(), isHighThermalLevel());
    }

    @Override
    String getName() {
        return TAG;
    }

    @Override
    EnumSet<FeatureType> getLimitedFeatures() {
        // When limited, this returns the shared static set, so changing the returned set would
        // change later results.
        return isHighThermalLevel() ? FEATURES_LEVEL_2 : EnumSet.noneOf(FeatureType.class);
    }

    @Override
    public void onUpdate(TYPE type, Object data) {
        // Data that is not a Bundle, and bundles without the thermal key, are ignored, so the
        // level and the limits stay as they were.
        if (data != null && data instanceof Bundle) {
            final Bundle vbundle = (Bundle) data;
            if (vbundle.containsKey(CustomKeyHelper.THERMAL_LEVEL_KEY.getName())) {
                mThermalLevel = vbundle.getInt(CustomKeyHelper.THERMAL_LEVEL_KEY.getName());
                if (Util.DEBUG) {
                    Log.d(TAG, "thermal level " + mThermalLevel);
                }
                processEvent();
            }
        }
    }

    public static boolean isHighThermalLevel() {
        return (mThermalLevel >= THERMAL_LEVEL_THRESHOLD);
    }

}
