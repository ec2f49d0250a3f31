/*
 * Turns a stream of touch events into single down and up callbacks. ACTION_DOWN reports a press,
 * ACTION_UP or ACTION_CANCEL reports a release, and every other action is ignored.
 */
package com.motorola.camera.ui;

import android.view.MotionEvent;

public class DownUpDetector
{
    private boolean mStillDown;
    private DownUpListener mListener;

    public DownUpDetector(DownUpListener listener)
    {
        mListener = listener;
    }

    private void setState(boolean isDown, MotionEvent event)
    {
        // Repeats of the current state are dropped, so a second DOWN without an UP, or a CANCEL
        // after an UP, fires nothing.
        if (isDown == mStillDown) {
            return;
        }

        mStillDown = isDown;
        if (mStillDown) {
            mListener.onDown(event);
        } else {
            mListener.onUp(event);
        }
    }

    public void onTouchEvent(MotionEvent event)
    {
        int atn = event.getAction() & MotionEvent.ACTION_MASK;
        switch (atn) {
            case MotionEvent.ACTION_DOWN:
                setState(true, event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setState(false, event);
                break;
        }
    }

    public boolean isDown()
    {
        return mStillDown;
    }

    public static interface DownUpListener
    {
        public void onDown(MotionEvent event);
        public void onUp(MotionEvent event);
    }
}
