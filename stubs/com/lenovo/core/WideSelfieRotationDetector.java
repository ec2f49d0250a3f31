/*
 * Stand-in for com.lenovo.core.WideSelfieRotationDetector of the vendor's wide selfie SDK (no
 * registry serves it). It integrates the gyroscope's rates into the angles, in degrees, that the
 * device has turned about each axis since registerListener, and reports them to its listener; the
 * x and y axes follow the screen orientation that was set.
 */
package com.lenovo.core;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class WideSelfieRotationDetector implements SensorEventListener {
    public interface RotationDetectorListener {
        void updateAngle(float x, float y, float z);
    }

    private RotationDetectorListener mListener;
    private int mOrientation;
    private long mLastTimestamp;
    private final float[] mAngles = new float[3];

    public void setOrientaion(int orientation) {
        mOrientation = orientation;
    }

    public void setAccumlateListener(RotationDetectorListener listener) {
        mListener = listener;
    }

    public void registerListener() {
        mLastTimestamp = 0;
        mAngles[0] = mAngles[1] = mAngles[2] = 0;
        SensorManager sensorManager = getSensorManager();
        Sensor gyroscope = sensorManager != null
                ? sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unRegisterListener() {
        SensorManager sensorManager = getSensorManager();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    private static SensorManager getSensorManager() {
        Context context = ActivityThread.currentApplication();
        return context != null ? context.getSystemService(SensorManager.class) : null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mLastTimestamp != 0) {
            float seconds = (event.timestamp - mLastTimestamp) / 1e9f;
            for (int i = 0; i < 3; i++) {
                mAngles[i] += (float) Math.toDegrees(event.values[i] * seconds);
            }
            RotationDetectorListener listener = mListener;
            if (listener != null) {
                boolean sideways = mOrientation == 90 || mOrientation == 270;
                float x = sideways ? mAngles[1] : mAngles[0];
                float y = sideways ? mAngles[0] : mAngles[1];
                listener.updateAngle(x, y, mAngles[2]);
            }
        }
        mLastTimestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
