/*
 * Stand-in for com.morphoinc.app.panoramagp3.SensorFusion of the vendor's PanoramaGP3 SDK (no
 * registry serves it). It stocks the gyroscope, accelerometer and rotation vector samples it
 * receives, per sensor, until they are cleared; the fused matrices are left as identity.
 */
package com.morphoinc.app.panoramagp3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.morphoinc.core.MorphoSensorFusion;

import java.util.ArrayList;

public class SensorFusion implements SensorEventListener {
    private static final int STOCK_GYROSCOPE = 0;
    private static final int STOCK_ACCELEROMETER = 2;
    private static final int STOCK_ROTATION_VECTOR = 3;

    private final ArrayList<ArrayList<MorphoSensorFusion.SensorData>> mStockData = new ArrayList<>();

    public SensorFusion(boolean stock) {
        for (int i = 0; i < 4; i++) {
            mStockData.add(new ArrayList<>());
        }
    }

    public int setMode(int mode) {
        return 0;
    }

    public int setOffsetMode(int mode) {
        return 0;
    }

    public int setAppState(int state) {
        return 0;
    }

    public int setRotation(int rotation) {
        return 0;
    }

    public synchronized int getSensorMatrix(double[] gyroscope, double[] rotationVector,
            double[] accelerometer, int[] index) {
        for (double[] matrix : new double[][] {gyroscope, rotationVector, accelerometer}) {
            for (int i = 0; i < 9; i++) {
                matrix[i] = i % 4 == 0 ? 1 : 0;
            }
        }
        for (int i = 0; i < index.length && i < mStockData.size(); i++) {
            index[i] = mStockData.get(i).size();
        }
        return 0;
    }

    public synchronized ArrayList<ArrayList<MorphoSensorFusion.SensorData>> getStockData() {
        ArrayList<ArrayList<MorphoSensorFusion.SensorData>> copy = new ArrayList<>();
        for (ArrayList<MorphoSensorFusion.SensorData> list : mStockData) {
            copy.add(new ArrayList<>(list));
        }
        return copy;
    }

    public synchronized void clearStockData() {
        for (ArrayList<MorphoSensorFusion.SensorData> list : mStockData) {
            list.clear();
        }
    }

    public void release() {
        clearStockData();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        final int stock;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                stock = STOCK_GYROSCOPE;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                stock = STOCK_ACCELEROMETER;
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                stock = STOCK_ROTATION_VECTOR;
                break;
            default:
                return;
        }
        mStockData.get(stock).add(new MorphoSensorFusion.SensorData(event.timestamp, event.values));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
