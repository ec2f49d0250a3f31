/*
 * Sends each touch event to three detectors and forwards their results to one Listener.
 * onTouchEvent first rescales the event, then offers ACTION_MOVE to the listener's onMove. Next it
 * feeds single-pointer events to the platform GestureDetector, and every event to the pinch and
 * down/up detectors, which report through the three inner listener classes. When a second finger
 * appears, the GestureDetector gets one synthetic cancel so that a one-finger scroll or long press
 * stops. firstCancel remembers whether that cancel is still owed.
 */
package com.motorola.camera.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GestureRecognizer
{
    private static final String TAG = GestureRecognizer.class.getSimpleName();

    private final GestureDetector mGestureDetector;
    private final DownUpDetector mDownUpDetector;
    private final PinchDetector mPinchDetector;
    private final Listener mListener;

    /**
     * Multiplier applied to each event's coordinates by preScale; 1.0 means no scaling.
     */
    private float mScaleFactor = 1.0f;

    /**
     * Set by each single-pointer event and cleared once the cancel is sent. It starts false, so no
     * cancel is sent before a single-pointer event has been seen.
     */
    private boolean firstCancel;

    public GestureRecognizer(Context context, Listener listener)
    {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        mDownUpDetector = new DownUpDetector(new MyDownUpListener());
        mPinchDetector = new PinchDetector(new MyPinchListener());
    }

    public void setScaleFactor(float scale)
    {
        mScaleFactor = scale;
    }

    // MotionEvent.scale is hidden API, so it is called through reflection
    private void preScale(MotionEvent event)
    {
        // A factor equal to 1.0 within one float step skips the reflective call entirely.
        if (Math.abs(mScaleFactor - 1.0f) <= Math.ulp(1f)) {
            return;
        }

        // A failed lookup or call is only logged, and the event then goes on unscaled.
        try {
            Method m = MotionEvent.class.getMethod("scale", Float.TYPE);
            m.invoke(event, mScaleFactor);
        } catch (NoSuchMethodException|InvocationTargetException|IllegalAccessException e) {
                Log.e(TAG, "MotionEvent.scale failed", e);
        }
    }

    public void onTouchEvent(MotionEvent event)
    {
        preScale(event);

        // The listener gets a copy that is recycled right after the call, so it must not keep that
        // event. If it returns true, no detector sees this move.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            MotionEvent copy = MotionEvent.obtain(event);
            boolean processed = mListener.onMove(copy);
            copy.recycle();

            if (processed) {
                return;
            }
        }

        boolean isMultiTouch = (event.getPointerCount() > 1);
        if (!isMultiTouch) {
            mGestureDetector.onTouchEvent(event);
            firstCancel = true;
        }
        else if (firstCancel) {
            // The cancel uses the current time and position, so the GestureDetector ends its
            // one-finger tracking there. Later multi-pointer events are withheld from it until a
            // single-pointer event sets the flag again.
            MotionEvent cancelEvent = MotionEvent.obtain(
                    event.getEventTime(), event.getEventTime(),
                    MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
            mGestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
            firstCancel = false;
        }

        // Both detectors see every event not consumed as a move, whatever its pointer count.
        mPinchDetector.onTouchEvent(event);
        mDownUpDetector.onTouchEvent(event);
    }

    public boolean isDown()
    {
        return mDownUpDetector.isDown();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onScroll");
            }

            // Scrolls with a missing start or end event, or with more than one pointer, are
            // consumed here and never reach the listener.
            if (e1 == null || e2 == null || e2.getPointerCount() > 1) {
                Log.w(TAG, "Rx invalid scroll event. Throwing it away!");
                return true;
            }
            // Passes the per-step distance and the total offset from the down point, plus the
            // start point and times. For example, a down at (100,200) and a current point at
            // (130,180) give dx 30 and dy -20.
            return mListener.onScroll(distanceX, distanceY,
                                      e2.getX() - e1.getX(), e2.getY() - e1.getY(),
                                      new PointF(e1.getX(), e1.getY()), e1.getDownTime(), e2.getEventTime());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onFling");
            }

            if (e1 == null || e2 == null ) {
                Log.w(TAG, "Rx invalid fling event. Throwing it away!");
                return true;
            }
            return mListener.onFling(velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent ev)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onLongPress");
            }

            if (ev == null) {
                Log.w(TAG, "Rx invalid long press event. Throwing it away!");
                return;
            }
            mListener.onLongPress(ev.getX(), ev.getY(), ev.getDownTime(), ev.getEventTime());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onSingleTapUp: " + ev);
            }

            if (ev == null) {
                Log.w(TAG, "Rx invalid single tap  event. Throwing it away!");
                return true;
            }
            return mListener.onSingleTapUp(ev.getX(), ev.getY(), ev.getDownTime(), ev.getEventTime());
        }
    }

    private class MyDownUpListener implements DownUpDetector.DownUpListener
    {
        @Override
        public void onDown(MotionEvent event)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onDown:" + event);
            }
            mListener.onDown(event, event.getX(), event.getY(), event.getDownTime());
        }

        @Override
        public void onUp(MotionEvent event)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onUp:" + event);
            }

            PointF point = new PointF(event.getX(), event.getY());
            // Touch releases always report TOUCH as the trigger type, the release point as the
            // focus and no key event.
            mListener.onUp(event, event.getDownTime(), event.getEventTime(),
                    Trigger.TriggerType.TOUCH, point, null);
        }
    }

    private class MyPinchListener implements PinchDetector.PinchListener
    {
        @Override
        public void onPinch(MotionEvent ev, float scaleFactor)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onPinch: " + ev);
            }
            // The value passed on is PinchDetector's span difference in pixels, not a ratio.
            mListener.onPinch(scaleFactor);
        }

        @Override
        public void onPinchEnd(MotionEvent ev)
        {
            if (Util.VERBOSE) {
                Log.v(TAG, "onPinchEnd: " + ev);
            }
            mListener.onPinchEnd();
        }
    }

    /**
     * onMove returning true stops all detectors for that move; the other boolean results go back
     * to GestureDetector as consumed flags.
     */
    public static interface Listener
    {
        public void     onDown(MotionEvent e, float x, float y, long timeStamp);
        public void     onUp(MotionEvent e, long downTimeStamp, long upTimeStamp,
                             Trigger.TriggerType triggerSource, PointF focus, KeyEvent keyEvent);
        public boolean  onSingleTapUp(float x, float y, long downTimeStamp, long upTimeStamp);
        public void     onLongPress(float x, float y, long downTimeStamp, long eventTimeStamp);
        public boolean  onScroll(float distanceX, float distanceY, float dx, float dy,
                                 PointF start, long downTimeStamp, long eventTimeStamp);
        public boolean  onFling(float velocityX, float velocityY);
        public boolean  onPinch(float scaleFactor);
        public void     onPinchEnd();
        public boolean  onMove(MotionEvent event);
    }
}
