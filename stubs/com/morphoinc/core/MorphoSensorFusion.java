/*
 * Stand-in for com.morphoinc.core.MorphoSensorFusion of the vendor's Morpho core SDK (no registry
 * serves it): only the sensor sample type that the panorama code passes around.
 */
package com.morphoinc.core;

public class MorphoSensorFusion {
    public static class SensorData {
        public final long mTimeStamp;
        public final double[] mValues;

        public SensorData(long timeStamp, float[] values) {
            mTimeStamp = timeStamp;
            mValues = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                mValues[i] = values[i];
            }
        }
    }
}
