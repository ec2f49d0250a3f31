package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout that keeps its one child upright while the device turns. At 90 and 270 degrees the child
 * is measured with width and height swapped, and it is drawn turned by the negative orientation,
 * the same sense the GL components turn their textures in.
 */
public class RotateLayout extends ViewGroup {
    private int mOrientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param orientation the device orientation in degrees, a multiple of 90
     */
    public void setOrientation(int orientation) {
        orientation = ((orientation % 360) + 360) % 360;
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        if (child == null || child.getVisibility() == View.GONE) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec),
                    resolveSize(0, heightMeasureSpec));
            return;
        }
        boolean swap = mOrientation % 180 != 0;
        if (swap) {
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        int width = swap ? child.getMeasuredHeight() : child.getMeasuredWidth();
        int height = swap ? child.getMeasuredWidth() : child.getMeasuredHeight();
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(),
                widthMeasureSpec), resolveSize(height + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        // The child is centred in this layout and turned about its own centre, so a quarter turn
        // makes it fill the swapped box measured above.
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int left = getPaddingLeft() + (r - l - getPaddingLeft() - getPaddingRight() - width) / 2;
        int top = getPaddingTop() + (b - t - getPaddingTop() - getPaddingBottom() - height) / 2;
        child.layout(left, top, left + width, top + height);
        child.setPivotX(width / 2f);
        child.setPivotY(height / 2f);
        child.setRotation(-mOrientation);
    }
}
