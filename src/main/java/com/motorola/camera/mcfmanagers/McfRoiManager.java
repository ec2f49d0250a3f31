package com.motorola.camera.mcfmanagers;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;

import com.motorola.camera.SensorTime;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.settings.SettingsManager;

public class McfRoiManager {
    private static final String TAG = McfRoiManager.class.getSimpleName();

    /**
     * Sends ROI information to MCF
     *
     * @param timestamp
     *         Approximate time focus request touch event arrives in the framework.
     * @param rectangle
     *         hold the rectangle to focus.
     */
    public static void addRoi(long timestamp, MeteringRectangle rectangle) {
        // Only the centre of the metering rectangle is sent; its weight and size are dropped.
        Rect rect = rectangle.getRect();
        addRoi(timestamp, rect.centerX(), rect.centerY());
    }

    /**
     * Sends ROI information to MCF
     *
     * @param timestamp
     *         Approximate time focus request touch event arrives in the framework.
     * @param x
     *         ROI X pixel
     * @param y
     *         ROI Y pixel
     */
    public static void addRoi(long timestamp, int x, int y) {
        // x and y are sent with the active array width and height so MCF can read them against the
        // full sensor area.
        Rect sensorSize = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        McfParameters roiParameters = new McfParameters();
        // The touch time is converted to the sensor time base before it is sent.
        roiParameters.touchRoi(SensorTime.convertTime(timestamp), x, y, sensorSize.width(), sensorSize.height());

        Mcf.setEvents(roiParameters);
    }

    /**
     * Remove ROI request
     *
     * @param timestamp
     *         Approximate time focus request touch event arrives in the framework.
     */
    private static void removeRoi(long timestamp) {
        McfParameters removeParameters = new McfParameters();
        removeParameters.touchRoiCancel(SensorTime.convertTime(timestamp));
        Mcf.setEvents(removeParameters);
    }

    /**
     * Cancel the ROI request
     */
    public static void cancelRoi() {
        McfParameters removeParameters = new McfParameters();
        // A flush carries a zero time rather than a converted touch time, unlike removeRoi.
        removeParameters.touchRoiFlush(0L);
        Mcf.setEvents(removeParameters);
    }
}
