/*
 * Tracks the distance between the first two pointers and reports how it changes as a pinch. Each
 * new pointer going down resets the starting span. Each move with two or more pointers reports the
 * start span minus the current span, and lifting one of exactly two pointers ends the pinch.
 */
package com.motorola.camera.ui;

import android.view.MotionEvent;

public class PinchDetector
{
    private static final float EPSILON = 0.001f;

    private float mPinchBegin;
    private PinchListener mListener;

    public PinchDetector(PinchListener listener)
    {
        mListener = listener;
    }

    public void onTouchEvent(MotionEvent ev)
    {
        final int pointerCount = ev.getPointerCount();
        int actionCode = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mPinchBegin = getSpan(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerCount == 2) {
                    mPinchBegin = 0;
                    mListener.onPinchEnd(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount < 2) {
                    break;
                }

                float span = getSpan(ev);
                // This is a distance in pixels, positive when the fingers move together: starting
                // 300 apart and now 250 apart gives 50. Changes under EPSILON are not reported.
                float scaleFactor = mPinchBegin - span;
                if (Math.abs(scaleFactor) > EPSILON) {
                    mListener.onPinch(ev, scaleFactor);
                }
                break;
        }
    }

    private float getSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public static interface PinchListener
    {
        public void onPinch(MotionEvent event, float scaleFactor);
        public void onPinchEnd(MotionEvent event);
    }
}
