/*
 * Stand-in for com.morphoinc.app.panoramagp3.RoundDetector of the vendor's PanoramaGP3 SDK (no
 * registry serves it). It follows the device's heading from the rotation of its gravity and
 * magnetic readings and reports a round once the sweep, from its start, passes 360 degrees.
 */
package com.morphoinc.app.panoramagp3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class RoundDetector implements SensorEventListener {
    private final float[] mGravity = new float[3];
    private final float[] mMagnetic = new float[3];
    private boolean mHasGravity;
    private boolean mHasMagnetic;
    protected boolean mStarted;
    protected boolean mUseAutoEnd;
    protected double mLastDegree = Double.NaN;
    /** Degrees swept since the start position, signed by the direction of the sweep. */
    protected double mSweptDegree;

    public void setStartPosition(int outputRotation, int direction, float aovx, float aovy,
            boolean useAutoEnd) {
        mUseAutoEnd = useAutoEnd;
        mSweptDegree = 0;
        mLastDegree = Double.NaN;
        mStarted = true;
    }

    public boolean detect() {
        return mStarted && mUseAutoEnd && Math.abs(mSweptDegree) >= 360;
    }

    /** The swept angle folded into 0 to 360 degrees. */
    public double currentDegree0Base() {
        double degree = mSweptDegree % 360;
        return degree < 0 ? degree + 360 : degree;
    }

    protected void addHeading(double degree) {
        if (!mStarted) {
            return;
        }
        if (!Double.isNaN(mLastDegree)) {
            double delta = degree - mLastDegree;
            if (delta > 180) {
                delta -= 360;
            } else if (delta < -180) {
                delta += 360;
            }
            mSweptDegree += delta;
        }
        mLastDegree = degree;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mGravity, 0, 3);
            mHasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mMagnetic, 0, 3);
            mHasMagnetic = true;
        } else {
            return;
        }
        float[] rotation = new float[9];
        if (mHasGravity && mHasMagnetic
                && SensorManager.getRotationMatrix(rotation, null, mGravity, mMagnetic)) {
            float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
            addHeading(Math.toDegrees(orientation[0]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
