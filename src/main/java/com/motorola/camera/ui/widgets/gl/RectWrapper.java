/*
 * Wraps an Android RectF for a y-up coordinate system, where top is numerically greater than
 * bottom. Height, containment, inset and intersection are reimplemented for that ordering, while
 * width, center and offset use RectF directly. The RectF passed to the first constructor is stored
 * by reference, so changes made through this wrapper are seen by the caller.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.graphics.RectF;

/*
 * Rectangle in coordinates where top is greater than bottom.
 */
public class RectWrapper {

    public RectF mRectF;

    public RectWrapper(RectF r)
    {
        mRectF = r;
    }

    public RectWrapper(float left, float top, float right, float bottom)
    {
        mRectF = new RectF(left, top, right, bottom);
    }

    public boolean contains(PointF pt)
    {
        return contains(pt.x, pt.y);
    }

    public boolean contains(float x, float y)
    {
        // A rect whose top is not above its bottom, or whose left is not left of its right,
        // contains nothing. Edges count as inside: (0,10,5,0) contains both (2,3) and (5,10).
        return ((mRectF.left < mRectF.right) && (mRectF.top > mRectF.bottom)) &&
                x >= mRectF.left &&
                x <= mRectF.right &&
                y <= mRectF.top &&
                y >= mRectF.bottom;
    }

    public void offset(float dx, float dy) {
        mRectF.offset(dx, dy);
    }

    /**
     * RectF.offsetTo sets left and top, and in this ordering top is the upper edge.
     */
    public void offsetTo(float newLeft, float newTop) {
        mRectF.offsetTo(newLeft, newTop);
    }

    public float centerX() {
        return mRectF.centerX();
    }

    public float centerY() {
        return mRectF.centerY();
    }

    public float width() {
        return mRectF.width();
    }

    public float height() {
        // RectF.height() would be negative in this ordering. With top 10 and bottom 2, this
        // returns 8.
        return mRectF.top - mRectF.bottom;
    }

    /**
     * A positive dy lowers the top and raises the bottom. For example, (0,10,5,0).inset(1,2)
     * becomes (1,8,4,2).
     */
    public void inset(float dx, float dy) {
        mRectF.left += dx;
        mRectF.right -= dx;
        mRectF.top -= dy;
        mRectF.bottom += dy;
    }

    public static boolean intersects(RectWrapper a, RectWrapper b) {
        // Uses strict comparisons, so rects that only share an edge do not intersect.
        return a.mRectF.left < b.mRectF.right && b.mRectF.left < a.mRectF.right
                && a.mRectF.top > b.mRectF.bottom && b.mRectF.top > a.mRectF.bottom;
    }

    public boolean intersect(RectWrapper r)
    {
        boolean intersects = mRectF.left < r.mRectF.right && r.mRectF.left < mRectF.right && mRectF.top > r.mRectF.bottom
                && r.mRectF.top > mRectF.bottom;
        // Clamps to the overlap only when one exists; otherwise this rect is left unchanged. For
        // example, (0,10,5,0) intersected with (3,12,8,4) becomes (3,10,5,4).
        if (intersects) {
            if (mRectF.left < r.mRectF.left) {
                mRectF.left = r.mRectF.left;
            }
            if (mRectF.top > r.mRectF.top) {
                    mRectF.top = r.mRectF.top;
            }
            if (mRectF.right > r.mRectF.right) {
                    mRectF.right = r.mRectF.right;
            }
            if (mRectF.bottom < r.mRectF.bottom) {
                    mRectF.bottom = r.mRectF.bottom;
            }
        }
        return intersects;
    }

    @Override
    public String toString() {
        return mRectF.toString();
    }
}
