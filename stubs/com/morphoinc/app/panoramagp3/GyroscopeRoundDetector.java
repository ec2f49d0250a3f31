/*
 * Stand-in for com.morphoinc.app.panoramagp3.GyroscopeRoundDetector of the vendor's PanoramaGP3
 * SDK (no registry serves it): the round detector fed by the gyroscope, whose rate about the
 * vertical axis is integrated into the swept angle.
 */
package com.morphoinc.app.panoramagp3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class GyroscopeRoundDetector extends RoundDetector {
    private long mLastTimestamp;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        if (mStarted && mLastTimestamp != 0) {
            double seconds = (event.timestamp - mLastTimestamp) / 1e9;
            mSweptDegree += Math.toDegrees(event.values[1] * seconds);
        }
        mLastTimestamp = event.timestamp;
    }
}
