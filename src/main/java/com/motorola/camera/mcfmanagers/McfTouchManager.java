package com.motorola.camera.mcfmanagers;

import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.SensorTime;
import com.motorola.camera.Util;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.settings.SettingsHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper class that handles touch events sent to MCF
 */
public class McfTouchManager {
    private static final String TAG = McfTouchManager.class.getSimpleName();

    private enum TouchEvent {
        Down,
        Up,
        Cancel
    }

    private boolean mEnable;

    //a simple reference counter for touch down and touch up events.
    private Set<Long> mPendingDownTimes = new HashSet<>(2);

    /*
     * Touch down event. Must Always be followed by either up or cancel.
     *
     * @param eventTime -  Approximate time ROI request touch event arrives in the framework.
     */
    public void onDown(long eventTime) {
        // While disabled, the down is not recorded, so a later tap for it is sent as a full Down
        // and Up pair.
        if(!mEnable) {
            return;
        }

        mPendingDownTimes.add(eventTime);
        sendTouch(TouchEvent.Down, eventTime, 0, 0, 0, 0);
    }

    public void onSingleTap(long downTime, long upTime) {
        // The pending entry is removed even when disabled, so it cannot leak into a later enable.
        if(mPendingDownTimes.contains(downTime)) {
            mPendingDownTimes.remove(downTime);
            if(mEnable) {
                sendTouch(TouchEvent.Up, upTime, 0, 0, 0, 0);
            }
        } else { //A previous DOWN event failed to be dispatched to MCF.
            // The down was never recorded, so Down is sent before Up to keep MCF seeing every Up
            // after a Down.
            if(mEnable) {
                sendTouch(TouchEvent.Down, downTime, 0, 0, 0, 0);
                sendTouch(TouchEvent.Up, upTime, 0, 0, 0, 0);
            }
        }
    }

    /*
     * Touch cancel event. Must Always follow touch down.
     *
     * @param eventTime -  Approximate time ROI request touch event arrives in the framework.
     */
    public void onCancel(long downTime, long eventTime) {
        // A cancel for an unknown down time does nothing, so MCF never gets a Cancel without a
        // Down.
        if(mPendingDownTimes.contains(downTime)) {
            mPendingDownTimes.remove(downTime);
            if(mEnable) {
                sendTouch(TouchEvent.Cancel, eventTime, 0, 0, 0, 0);
            }
        }
    }

    /*
     * Touch up event. Must Always follow touch down.
     *
     * @param eventTime -  Approximate time ROI request touch event arrives in the framework.
     */
    public void onUp(long downTime, long eventTime) {
        // This shares the cancel path, so it sends Cancel; only onSingleTap sends Up.
        onCancel(downTime, eventTime);
    }

    /**
     * Enables or disables sending touch events to MCF
     *
     * @param enable
     *         False to stop sending touch events and cancel pending ones
     */
    public void setEnable(boolean enable) {
        boolean isMcfSupported = SettingsHelper.isMcfSupportedByCurrentMode();
        // Stays false whenever the current mode does not support MCF, whatever the caller asks.
        mEnable = isMcfSupported && enable;

        // In an unsupported mode the pending downs are kept and no Cancel is sent.
        if(!isMcfSupported) {
            return;
        }

        if (!mEnable && !mPendingDownTimes.isEmpty()) {
            // One Cancel covers all pending downs; the current uptime is used because no touch
            // event supplies a time.
            sendTouch(TouchEvent.Cancel, SystemClock.uptimeMillis(), 0, 0, 0, 0);
            mPendingDownTimes.clear();
        }
    }

    @Override
    public String toString() {
        return "mEnable:" + mEnable + " pending:" + mPendingDownTimes;
    }

    /**
     * Sends touch information to MCF
     *
     * @param event
     *         The touch event pointer to set
     * @param eventTime
     *         The touch event time to set
     * @param x
     *         ROI X pixel
     * @param y
     *         ROI Y pixel
     */
    private static void sendTouch(TouchEvent event, long eventTime, int x, int y, int xSize,
            int ySize) {
        long convertedEventTime = SensorTime.convertTime(eventTime);

        if (Util.DEBUG) {
            Log.d(TAG, "sendTouch event:" + event + " time:" + convertedEventTime + " x:" + x + " y:" + y
                    + " xSize:" + xSize + " ySize:" + ySize);
        }

        McfParameters touchParameters = new McfParameters();
        // Cancel carries no coordinates; every caller here passes zeros for position and size.
        switch (event) {
            case Down:
                touchParameters.touchDown(convertedEventTime, x, y, xSize, ySize);
                break;
            case Up:
                touchParameters.touchUp(convertedEventTime, x, y, xSize, ySize);
                break;
            case Cancel:
                touchParameters.touchCancel(convertedEventTime);
                break;
        }

        Mcf.setEvents(touchParameters);
    }
}
