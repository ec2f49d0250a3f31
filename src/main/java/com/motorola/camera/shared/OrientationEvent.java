/*
 * Turns raw sensor angles into multiples of 90 degrees with hysteresis, and notifies registered
 * listeners whenever the snapped value changes. The display rotation is read once, in the
 * constructor, and sent with every notification. The snapped angle lives in a static field, so
 * getOrientation returns whatever any instance last stored.
 */
package com.motorola.camera.shared;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class OrientationEvent extends OrientationEventListener {

    public static int mCurrentOrientation;
    public int mDisplayRotation;
    public int mOrientation;

    /**
     * Weak keys let a listener be garbage collected without being removed from this set first.
     */
    public final Set<OnRotationChangeListener> mOnRotationChangeListeners =
            Collections.newSetFromMap(new WeakHashMap<OnRotationChangeListener, Boolean>());

    // Minimum change in degrees before the orientation is snapped to a new multiple of 90.
    private final static int ANGLE_SENSITIVITY = 50;

    public interface OnRotationChangeListener {
        void onRotationChanged(int curOrientation, int disRotation);
    }

    public OrientationEvent(Context context) {
        super(context);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Surface constants become degrees; for any other value mDisplayRotation keeps its default
        // of 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                mDisplayRotation = 90;
                break;
            case Surface.ROTATION_180:
                mDisplayRotation = 180;
                break;
            case Surface.ROTATION_270:
                mDisplayRotation = 270;
                break;
            case Surface.ROTATION_0:
                mDisplayRotation = 0;
                break;
        }
    }

    public static int getOrientation() {
        return mCurrentOrientation;
    }

    public synchronized void dispatchOnRotationChanged() {
        for (OnRotationChangeListener listener : mOnRotationChangeListeners) {
            // The orientation is always in steps of 90 degree.
            // Note: A change of at least 50 degree in device orientation is required to
            // spot a different orientation.
            listener.onRotationChanged(mCurrentOrientation, mDisplayRotation);
        }
    }

    @Override
    public void onOrientationChanged(final int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        boolean isDiff = mOrientation == OrientationEventListener.ORIENTATION_UNKNOWN;
        if (!isDiff) {
            int dist = Math.abs(orientation - mOrientation);
            // Distance is measured around the circle, so 350 against 10 gives 20, not 340.
            dist = Math.min(dist, 360 - dist);
            // Starting at 0, a reading of 40 is only 40 away and is ignored; a reading of 50
            // triggers a new snap.
            isDiff = dist >= ANGLE_SENSITIVITY;
        }
        if (isDiff) {
            // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 330 gives 360 % 360
            // = 0.
            mOrientation = ((orientation + 45) / 90 * 90) % 360;
        }

        // Listeners hear only about real changes in the snapped value, not every sensor reading.
        if(mCurrentOrientation != mOrientation) {
            mCurrentOrientation = mOrientation;
            dispatchOnRotationChanged();
        }
    }
}
