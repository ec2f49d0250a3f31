package com.motorola.camera;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks orientation while the camera is running
 * and dispatches an event to all orientation listeners
 * when the orientation has updated
 */
public class OrientationEvent extends OrientationEventListener {

    private static final String TAG = "OrientationEvent";

    /**
     * Hysteresis for orientation computation, added to the 45 degree half step
     * a new orientation must exceed before it replaces the previous one
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private int mDisplayRotation;

    private final Context mContext;

    /**
     * Static, so it is shared by all instances and readable through getOrientation. Each
     * instance's own rounding state is mOrientation.
     */
    private static int mCurrentOrientation;

    /**
     * Starts at 0, not ORIENTATION_UNKNOWN, so even the first reading must clear the hysteresis
     * from 0.
     */
    private int mOrientation;

    /**
     * Weakly held: a listener with no other strong reference can drop out without
     * removeOnRotationChangeListener.
     */
    private final Set<OnRotationChangeListener>
            mOnRotationChangeListeners =
            Collections.newSetFromMap(new WeakHashMap<OnRotationChangeListener, Boolean>());

    public OrientationEvent(Context context) {
        super(context);
        mContext = context;
        // Read here and again in displayChanged; every dispatch sends this value.
        mDisplayRotation = getDisplayRotation(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        mOrientation = roundOrientation(orientation, mOrientation);
        // Listeners hear only real changes of the rounded value.
        if (mCurrentOrientation != mOrientation) {
            setOrientation(mOrientation);
            dispatchOnRotationChanged();
        }
    }

    /**
     * Add a listener for orientation changes.
     */
    public synchronized void addOnRotationChangeListener(
            final OnRotationChangeListener onRotationChangeListener) {

       mOnRotationChangeListeners.add(onRotationChangeListener);

        // We want listeners to be initialized with the current orientation.
        dispatchOnRotationChanged();
    }

    /**
     * Remove a listener for orientation changes.
     */
    public synchronized void removeOnRotationChangeListener(
            final OnRotationChangeListener onRotationChangeListener) {
        mOnRotationChangeListeners.remove(onRotationChangeListener);
    }

    /**
     * Notify listeners of orientation changes.
     */
    protected synchronized void dispatchOnRotationChanged() {
        for(final OnRotationChangeListener onRotationChangeListener : mOnRotationChangeListeners) {
            onRotationChangeListener.onRotationChanged(mCurrentOrientation, mDisplayRotation);
        }
    }

    /**
     * Notification for orientation changes
     */
    public interface OnRotationChangeListener {
        /**
         * Called when the orientation has changed
         *
         * @param newOrientation The current device orientation: 0, 90, 180, 270
         * @param displayRotation  The current device rotation: 0, 90, 180, 270
         */
        void onRotationChanged(int newOrientation, int displayRotation);
    }

    public static int getOrientation()
    {
        return mCurrentOrientation;
    }

    private static void setOrientation(int orientation)
    {
        mCurrentOrientation = orientation;
    }

    public void displayChanged()
    {
        mDisplayRotation = getDisplayRotation(mContext);
        dispatchOnRotationChanged();
    }

    /**
     * Rounds the orientation to a multiple of 90 degrees, keeping the old one
     * unless the new orientation has moved far enough away from it.
     */
    private static int roundOrientation(int newOrientation, final int oldOrientation) {
        boolean isChanged = true;
        // A change needs at least 50° of circular distance from the old value. From 0: 49 keeps 0;
        // 50 gives (50+45)/90*90 = 90; 340 is only 20° away and keeps 0; 310 gives 270.
        if (oldOrientation != ORIENTATION_UNKNOWN) {
            final int diff = Math.abs(newOrientation - oldOrientation);
            isChanged = Math.min(diff, 360 - diff) >= (45 + ORIENTATION_HYSTERESIS);
        }
        if (isChanged) {
            newOrientation = (newOrientation + 45) / 90 * 90;
            // Readings near 360 round up to 360, and the modulo folds that to 0.
            return newOrientation % 360;
        }
        return oldOrientation;
    }

    private int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // Any unexpected rotation value is treated as 0.
        return 0;
    }
}
