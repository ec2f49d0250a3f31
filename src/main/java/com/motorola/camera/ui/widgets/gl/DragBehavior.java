package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.SystemClock;

/**
 * DragBehavior implement an abstract high level drag behavior.
 * 
 */
public abstract class DragBehavior {
    /**
     * Hook when drag event start.
     */
    public void onDragStart(PointF position) {
    }

    /**
     * special routine to adjust input value in order to
     * make it more silky. or add dead zone.
     */
    public float onDragDesense(float delta) {
        // By default the delta is passed through unchanged.
        return delta;
    }

    /**
     * apply delta to host component.
     */
    public abstract void onDragApplyValue(float delta);

    /**
     * hook when drag end
     * @param lastVelocity
     *            the last sample's velocity
     */
    public void onDragEnd(float lastVelocity) {
    }

    /**
     * hook when we receive a drag event but the state is not dragging.
     */
    public void onDragError() {
    }

    /**
     * true if we are currently in a drag sequence.
     */
    private boolean mDragEnable;

    /**
     * Time of the last velocity sample in uptimeMillis; it is reset at each drag start.
     */
    private long mLastSampleTime;
    private VelocityTracker mVelocityTracker = new VelocityTracker();

    /**
     * call this method within component's OnUiEvent.
     * @param position
     *            EventOriginalPosition
     * @param delta
     *            EventinputDelta
     * @param isDragging
     *            hold on the mouse or not
     * @param host
     *            Host component
     */
    public final void drag(PointF position, float delta,
            boolean isDragging, iGlComponent host) {
        long now = SystemClock.uptimeMillis();

        // A release that arrives with no active drag only reports onDragError and never starts a
        // drag.
        if (!mDragEnable) {
            if (!isDragging) {
                onDragError();
                return;
            }
            mDragEnable = true;
            mLastSampleTime = now;
            // Renders continuously for the whole drag, and goes back to dirty-only rendering on
            // release.
            host.mRenderer.requestRenderContinuously(host);
            onDragStart(position);
        } else if (!isDragging) {
            // if we put finger up, stop track velocity.
            mDragEnable = false;
            host.mRenderer.requestRenderWhenDirty(host);

            // The delta that comes with the release event is neither applied nor sampled.
            onDragEnd(mVelocityTracker.getVelocity());

            // Clear velocity history so it is not used by the next drag.
            mVelocityTracker.clearVelocityQueue();
            return;
        }

        // this step might adjust.
        delta = onDragDesense(delta);

        // Several events may arrive with the same time. As we are smoothing
        // velocities over time, it's important not to integrate over zero
        // duration intervals; on that case, let's ignore this sample.
        if (mLastSampleTime != now) {
            // The interval is in milliseconds. Events at 100 and 116 add a sample of (delta, 16).
            mVelocityTracker.addVelocity(delta, now - mLastSampleTime);
            mLastSampleTime = now;
        }

        // The delta is applied even when the velocity sample was skipped, including on the start
        // event.
        onDragApplyValue(delta);
    }

    /**
     * get suggest direction to scroll back
     * @see VelocityTracker#getScrollBackDirection
     * @return direction
     */
    public int getScrollBackDirection() {
        return mVelocityTracker.getScrollBackDirection();
    }
}
