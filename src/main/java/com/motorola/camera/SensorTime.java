package com.motorola.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;

import com.motorola.camera.settings.SettingsManager;

public class SensorTime {
    private static long sTimebaseDelta = 0;

    /**
     * Must run before convertTime for the REALTIME case, because until then the delta is 0.
     */
    public static void initTimeDelta() {
        // Offset between the realtime clock (includes deep sleep) and the uptime clock
        sTimebaseDelta = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
    }

    // Apply the time-base delta for REALTIME values and multiply by 1,000,000 for timestamps
    public static long convertTime(long event_timestamp) {
        // Inputs are milliseconds and results nanoseconds. Example: 5 ms becomes 5,000,000 ns,
        // plus the delta only for a REALTIME source.
        Integer cameraSystemTime = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
        if (cameraSystemTime == CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            return (event_timestamp + sTimebaseDelta) * 1000000;
        else
            return event_timestamp * 1000000;
    }


}
