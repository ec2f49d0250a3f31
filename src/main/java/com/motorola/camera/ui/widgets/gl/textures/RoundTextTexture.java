/*
 * Draws the text value into a bitmap over a filled rounded rectangle with a stroked rounded
 * outline, padded on each side by the mBorder insets, and passes the result to setBitmap. The
 * setters only store the radius, border color, stroke width and insets; updateTexture reads them
 * on its next run. mBorder must be set before updateTexture runs with non-empty text, since the
 * insets are read from it without a check.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Displays text inside a rounded rectangle.
 */
public class RoundTextTexture extends TextTexture {

    private static final String TAG = RoundTextTexture.class.getSimpleName();

    /** Radius of the rounded corners. */
    private float mRadius = 0f;

    private int mBorderColor = 0;

    private float mBorderWidth = 0f;

    private Rect mBorder;

    /**
     * Constructor.
     *
     * @param renderer     Caller renderer.
     * @param text         Text to draw over the texture
     * @param textSize     Text size
     * @param textColor    Text color as an rgb color
     * @param horizontalAlignment Horizontal alignment of the text
     */
    public RoundTextTexture(iRenderer renderer, String text, float textSize, int textColor,
                            int horizontalAlignment) {
        super(renderer, text, textSize, textColor, horizontalAlignment);
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
    }

    public void setBorder(Rect rect) {
        mBorder = rect;
    }

    /**
     * Set the radius of the rounded corners.
     *
     * @param radius The radius.
     */
    public void setRadius(float radius) {
        mRadius = radius;
    }

    @Override
    protected void updateTexture() {
        // With no text, no bitmap is built or set.
        if (mValue == null || mValue.isEmpty()) {
            return;
        }

        StaticLayout layout = getLayout(mValue);
        // The bitmap is the layout size grown by the insets; for example, a 100 px wide layout
        // with left and right insets of 10 gives a width of 120.
        int width = layout.getWidth() + mBorder.left + mBorder.right;
        int height = layout.getHeight() + mBorder.top + mBorder.bottom;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mTextPaint.setAntiAlias(true);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        Paint borderPaint = new Paint();

        paint.setAntiAlias(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        paint.setColor(mBColor);

        RectF rect = new RectF();
        // The fill is inset 2 px at the top and left and 4 px at the right and bottom, so a 120 px
        // wide bitmap is filled from 2 to 116.
        rect.left = 2;
        rect.top = 2;
        rect.right = bitmap.getWidth() - 4;
        rect.bottom = bitmap.getHeight() - 4;
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);
        // The outline rectangle shrinks by 2 px on every side, so with the width above the stroke
        // runs from 4 to 114.
        rect.left += 2;
        rect.top += 2;
        rect.bottom -= 2;
        rect.right -= 2;

        borderPaint.setColor(this.mBorderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(mBorderWidth);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawRoundRect(rect, mRadius, mRadius, borderPaint);

        // This reduces to the layout width, so the horizontal shift below is half the layout width
        // plus mBorder.left; a 100 px layout with left 10 gives 60.
        int wstart = bitmap.getWidth() - (bitmap.getWidth() - layout.getWidth());

        // The vertical offset uses mBorder.top.
        canvas.translate(wstart / 2.f - (wstart - layout.getWidth()) / 2.f + mBorder.left, mBorder.top);
        layout.draw(canvas);

        if (Util.VERBOSE){
            Log.v(TAG, "updateTexture -> bitmap:" + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + this);
        }

        setBitmap(bitmap, true);
    }

}
