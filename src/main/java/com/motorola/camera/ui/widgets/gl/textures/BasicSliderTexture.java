package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Slider texture.
 */
public class BasicSliderTexture extends BitmapTexture {

    /**
     * The padding for the border around the background.
     */
    private static final float BG_PADDING = 1.0f;

    /**
     * The fill offset used in the high segment.
     */
    private static final float MAGNETIC_T_OFFSET = 10.0f;

    /**
     * The fill offset used in the mid segment.
     */
    private static final float MAGNETIC_W_OFFSET = 4.0f;

    /**
     * The height of the 0 zero mark.
     */
    private static final float ZERO_MARK_HEIGHT = 2.0f;

    /**
     * The gap height.
     */
    private static final float GAP_HEIGHT = 4.0f;

    /**
     * The low segment start.
     */
    private float mLowStart = -1.0f;

    /**
     * The mid segment start.
     */
    private float mMidStart = -1.0f;

    /**
     * The high segment start.
     */
    private float mHighStart = -1.0f;

    /**
     * The end of the high segment.
     */
    private float mHighEnd = -1.0f;

    /**
     * Marks ints that hold VERTICAL or HORIZONTAL.
     */
    public @interface Orientation{}

    /**
     * The V orientation.
     */
    public static final int VERTICAL = 0;

    /**
     * The H orientation.
     */
    public static final int HORIZONTAL = 1;

    /**
     * The current density.
     */
    private float mDensity;

    /**
     * To draw the background and the slider.
     */
    private Paint mPaint;

    /**
     * The height of the slider.
     */
    private float mHeight;

    /**
     * The width of the slider.
     */
    private float mWidth;

    /**
     * The slider orientation.
     */
    private @Orientation int mOrientation;

    /**
     * The background color of the slider.
     */
    private int mBgColor;

    /**
     * The background color of the bar.
     */
    private int mInnerBgColor;

    /**
     * The fill color of the bar.
     */
    private int mFillColor;

    /**
     * True if slider can accept negative values.
     */
    private boolean mHasNegatives;

    /**
     * The current percentage of the bar.
     */
    private float mPercent;

    /**
     * The current position of the thumb tip, relative to parent bitmap's center point.
     */
    private PointF mRelativeTipPosition;

    /**
     * The position (percentage) of the 0 gap.
     */
    private Float mGapPercent;

    /**
     * The low segment size.
     */
    private Float mLowSegment;

    /**
     * The mid segment size.
     */
    private Float mMidSegment;

    /**
     * The high segment size.
     */
    private Float mHighSegment;

    /**
     * Constructor.
     * @param renderer                 The renderer.
     * @param orientation              The slider orientation.
     * @param height                   The slider height.
     * @param width                    The slider width.
     * @param backgroundColor          The background color.
     * @param bgColorPaint             The background inner color.
     * @param progressColor            The color to fill in the paint.
     * @param hasNegatives             True if negatives are enabled.
     */
    public BasicSliderTexture(iRenderer renderer, @Orientation int orientation, float height,
                              float width, int backgroundColor, int bgColorPaint,
                              int progressColor, boolean hasNegatives) {
        super(renderer);
        mDensity = renderer.getSurfaceDensity();

        mOrientation = orientation;
        // Drawing always happens in vertical layout. For horizontal sliders the dimensions swap
        // here and the finished bitmap is rotated.
        if (mOrientation == VERTICAL) {
            mHeight = height;
            mWidth = width;
        } else {
            mHeight = width;
            mWidth = height;
        }
        mBgColor = backgroundColor;
        mInnerBgColor = bgColorPaint;
        mFillColor = progressColor;
        mHasNegatives = hasNegatives;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        mRelativeTipPosition = new PointF();
        mGapPercent = null;

        mLowSegment = null;
        mMidSegment = null;
        mHighSegment = null;
    }

    @Override
    public synchronized void loadTexture() {
        // updateBar draws nothing while mTextureLoaded is false, so it runs after the base load.
        super.loadTexture();
        updateBar();
    }

    /**
     * Builds a rectangle path clockwise from the left side. Each corner takes its own radius, and
     * a radius of 0 leaves that corner square.
     */
    private Path createRoundRectPath(RectF bounds, float topLeft, float topRight,
                                     float bottomRight, float bottomLeft) {
        Path path = new Path();
        RectF rect = new RectF();

        // start from: middle of the left side, clockwise:
        path.moveTo(bounds.left, bounds.top + topLeft);

        // round top left corner
        if (topLeft > 0) {
            rect.set(bounds.left, bounds.top,
                     bounds.left + 2 * topLeft,
                     bounds.top + 2 * topLeft);
            path.arcTo(rect, 180, 90);
        }

        // draw line to start of top right corner
        path.lineTo(bounds.right - topRight, bounds.top);

        if (topRight > 0) {
            // round top right corner
            rect.set(bounds.right - 2 * topRight,
                     bounds.top,
                     bounds.right,
                     bounds.top + 2 * topRight);
            path.arcTo(rect, 270, 90);
        }

        // draw line to start of bottom right corner
        path.lineTo(bounds.right, bounds.bottom - bottomRight);

        if (bottomRight > 0) {
            // round bottom right corner
            rect.set(bounds.right - 2 * bottomRight,
                     bounds.bottom - 2 * bottomRight,
                     bounds.right,
                     bounds.bottom);
            path.arcTo(rect, 0, 90);
        }

        // draw line to start of bottom left corner
        path.lineTo(bounds.left + bottomLeft, bounds.bottom);

        if (bottomLeft > 0) {
            // round bottom left corner
            rect.set(bounds.left,
                     bounds.bottom - 2 * bottomLeft,
                     bounds.left + 2 * bottomLeft,
                     bounds.bottom);
            path.arcTo(rect, 90, 90);
        }

        // close path
        path.close();
        return path;
    }

    /**
     * Set the low segment length.
     * @param low The low value.
     * @param mid The mid value.
     * @param high The high value.
     */
    public void setSegments(float low, float mid, float high) {
        // Only stores the sizes; nothing is redrawn until the next updateBar(float).
        mLowSegment = low;
        mMidSegment = mid;
        mHighSegment = high;
    }

    /**
     * Set the segment points.
     * @param lowStart The start point of the low segment.
     * @param midStart The start point of the mid segment.
     * @param highStart The start point of the high segment.
     * @param highEnd The end point of the high segment.
     */
    public void setSegmentPoints(float lowStart, float midStart, float highStart, float highEnd) {
        // -1 marks an unset point, and isSegments() stays false while mLowStart is -1.
        mLowStart = lowStart;
        mMidStart = midStart;
        mHighStart = highStart;
        mHighEnd = highEnd;
    }

    /**
     * Set the background color.
     * @param bgColor The background color.
     */
    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
        updateBar();
    }

    /**
     * Set the inner background color.
     * @param bgColor The inner background color.
     */
    public void setInnerBgColor(int bgColor) {
        mInnerBgColor = bgColor;
        updateBar();
    }

    /**
     * Set the fill color of the bar.
     * @param fillColor The fill color.
     */
    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        updateBar();
    }

    /**
     * Set the gap's position percentage.
     * @param gapPositionPercent The gap's position percentage.
     */
    public void setGapPercent(float gapPositionPercent) {
        mGapPercent = gapPositionPercent;
        updateBar();
    }

    /**
     * Remove the gap percent.
     */
    public void clearGapPercent() {
        mGapPercent = null;
        updateBar();
    }

    /**
     * Remove all segments.
     */
    public void clearSegments() {
        mLowSegment = null;
        mMidSegment = null;
        mHighSegment = null;

        // After this isSegments() is false, but nothing is redrawn here.
        mLowStart = -1.0f;
        mMidStart = -1.0f;
        mHighStart = -1.0f;
        mHighEnd = -1.0f;
    }

    /**
     * Getter for the relative tip position.
     * @return  a copy of {@link #mRelativeTipPosition}.
     */
    public PointF getRelativeTipPosition() {
        return new PointF(mRelativeTipPosition.x, mRelativeTipPosition.y);
    }

    /**
     * Allow updating if the bar can have negative values.
     * @param hasNegatives True to allow negatives.
     */
    public void setHasNegatives(boolean hasNegatives) {
        mHasNegatives = hasNegatives;
        updateBar();
    }

    /**
     * Update the bar with a new percentage of the bar.
     * @param percent The percentage of the bar.
     */
    public void updateBar(float percent) {

        if (isSegments()) {
             // In segment mode the value is clamped to [mLowStart, mHighEnd] and drawn directly;
             // mPercent is left unchanged.
             percent = Math.max(mLowStart, Math.min(mHighEnd, percent));
            updateSegmentBar(percent);
        } else {
            // Clamped to [-1, 1] with negatives, otherwise to [0, 1].
            mPercent = Math.max(mHasNegatives ? -1.0f : 0.0f, Math.min(1.0f, percent));
            updateBar();
        }
    }

    /**
     * Checks if this is a segmented bar.
     * @return True if this is a segmented bar.
     */
    public boolean isSegments() {
        // Segment mode needs both setSegments and setSegmentPoints to have been called.
        return mLowSegment != null && mLowStart != -1.0f;
    }

    private synchronized void updateSegmentBar(float percent) {
        if (!mTextureLoaded) {
            return;
        }

        // The border is the density-scaled padding rounded to whole pixels, on both sides. For
        // example, density 2.625 gives 3 px per side, adding 6 px to each dimension.
        float bgPadding = (float) Math.round(mDensity * BG_PADDING) * 2.0f;
        final float bitmapWidth  = mWidth + bgPadding;
        final float bitmapHeight = mHeight + bgPadding;

        // Bitmap sizes are truncated to whole pixels.
        Bitmap bm = Bitmap.createBitmap(
            (int) bitmapWidth, (int) bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        // "outer" rect is the background of the track. "inner" is the track's color.
        RectF outerRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        float bgRx = (float) outerRect.width() / 2;

        float gap;
        mPaint.setColor(mBgColor);
        canvas.drawRoundRect(outerRect, bgRx, bgRx, mPaint);

        RectF innerRect = new RectF(0, 0, mWidth, mHeight);
        float xShift = bgPadding / 2.0f;
        float yShift = xShift;
        innerRect.offset(xShift, yShift);

        mPaint.setColor(mInnerBgColor);
        float rx = (float) innerRect.width() / 2;

        // Whatever height the three segments leave is split into two equal gaps. For example,
        // mHeight 300 with segments 100, 80 and 100 leaves 20, so there are 10 px between each
        // pair of tracks.
        float totalSpaceLeft = mHeight - mLowSegment - mMidSegment - mHighSegment;
        float gapBetweenSegments = totalSpaceLeft / 2.0f;

        // Draw the low bar.
        RectF lowTrack = new RectF(innerRect);
        // Tracks stack from the bottom: low, then mid, then high. High runs up to innerRect.top,
        // and by the gap arithmetic its height always comes out as mHighSegment.
        lowTrack.top = lowTrack.bottom - mLowSegment;
        canvas.drawRoundRect(lowTrack, rx, rx, mPaint);

        // Draw the mid bar.
        RectF midTrack = new RectF(innerRect);
        midTrack.bottom = lowTrack.top - gapBetweenSegments;
        midTrack.top = midTrack.bottom - mMidSegment;
        canvas.drawRoundRect(midTrack, rx, rx, mPaint);

        // Draw the high bar.
        RectF highTrack = new RectF(innerRect);
        highTrack.bottom = midTrack.top - gapBetweenSegments;
        canvas.drawRoundRect(highTrack, rx, rx, mPaint);

        // Draw the fill.
        mPaint.setColor(mFillColor);
        RectF fillRect;
        if (percent < mMidStart) {
            // Draw the fill.
            fillRect = new RectF(lowTrack);
            // Low fill is never shorter than mWidth, so it starts as a circle and grows to the
            // full low track at mMidStart. For example, mLowSegment 100, mWidth 20, mLowStart 0,
            // mMidStart 0.4 and percent 0.2 give height 40, so the fill is 60 px tall.
            float height = (mLowSegment - mWidth) * (percent - mLowStart) / (mMidStart - mLowStart);
            fillRect.top = fillRect.bottom - mWidth - height;
            canvas.drawRoundRect(fillRect, rx, rx, mPaint);
        } else if (percent < mHighStart) {
            // Fill the mid bar.
            fillRect = new RectF(midTrack);

            // Exactly at mMidStart only the round cap is filled. Any higher value jumps by
            // MAGNETIC_W_OFFSET raw pixels, not density scaled. The formula subtracts the same
            // amount, so at mHighStart the fill equals mMidSegment.
            gap = (percent == mMidStart) ? 0.0f : MAGNETIC_W_OFFSET;

            // Draw the fill.
            float height = (mMidSegment - mWidth - gap) * (percent - mMidStart)
                                / (mHighStart - mMidStart);
            fillRect.top = fillRect.bottom - mWidth - height - gap;

            // Draw previous bars.
            canvas.drawRoundRect(lowTrack, rx, rx, mPaint);
            canvas.drawRoundRect(fillRect, rx, rx, mPaint);
        } else {
            // Fill the high bar.
            fillRect = new RectF(highTrack);

            // Draw the fill.
            gap = percent == mHighStart ? 0.0f : MAGNETIC_T_OFFSET;
            // Same scheme as the mid segment, using MAGNETIC_T_OFFSET. At mHighEnd the fill
            // reaches mHighSegment, the whole high track.
            float height = (mHighSegment - mWidth - gap) * (percent - mHighStart)
                            / (mHighEnd - mHighStart);
            fillRect.top = fillRect.bottom - mWidth - height - gap;

            // Draw previous bars.
            canvas.drawRoundRect(lowTrack, rx, rx, mPaint);
            canvas.drawRoundRect(midTrack, rx, rx, mPaint);
            canvas.drawRoundRect(fillRect, rx, rx, mPaint);
        }

        // Set relative tip position
        mRelativeTipPosition.y = bitmapHeight / 2.0f - fillRect.top - fillRect.width() / 2.0f;

        Bitmap result;
        if (mOrientation == HORIZONTAL) {
            Matrix matrix = new Matrix();
            // Horizontal sliders get a copy rotated by 90 degrees, matching the width and height
            // swap in the constructor.
            matrix.postRotate(90);
            result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            // The rotated copy is a separate bitmap, so the upright one can be freed at once.
            bm.recycle();

            // Rotation turns the vertical tip offset into a horizontal one; the upright slider's
            // tip has no horizontal offset, so the rotated one has no vertical offset.
            mRelativeTipPosition.set(mRelativeTipPosition.y, 0.0f);
        } else {
            result = bm;
        }

        setBitmap(result);
    }

    private synchronized void updateBar() {
        if (!mTextureLoaded) {
            return;
        }

        float bgPadding = (float) Math.round(mDensity * BG_PADDING) * 2.0f;
        final float bitmapWidth  = mWidth + bgPadding;
        final float bitmapHeight = mHeight + bgPadding;

        Bitmap bm = Bitmap.createBitmap(
            (int) bitmapWidth, (int) bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        // "outer" rect is the background of the track. "inner" is the track's color.
        RectF outerRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF innerRect = new RectF(0, 0, mWidth, mHeight);
        float xShift = bgPadding / 2.0f;
        float yShift = xShift;
        innerRect.offset(xShift, yShift);

        // Compute the zero "mark" and "gap".
        RectF zeroPos = null;
        if (mHasNegatives) {
            zeroPos = new RectF(innerRect);
            // The zero mark is a band density * ZERO_MARK_HEIGHT tall, centered on the track, for
            // example 6 px at density 3.
            zeroPos.top = innerRect.centerY() - (mDensity * ZERO_MARK_HEIGHT) / 2;
            zeroPos.bottom = innerRect.centerY() + (mDensity * ZERO_MARK_HEIGHT) / 2;
        }

        RectF gapPos = null;
        // The gap is only considered strictly inside the value range. At the limits its center
        // would be the very end of the track.
        if (mGapPercent != null && (mGapPercent < 1.0f)
                                     && (mGapPercent > (mHasNegatives ? -1.0f : 0.0f))) {
            gapPos = new RectF(innerRect);
            // With negatives the percentage counts from the center over half the track; otherwise
            // it counts from the bottom over the whole track. For example, a 300 px track without
            // negatives and a gap of 0.5 puts the gap center 150 px above the bottom.
            float range = mHasNegatives ? gapPos.height() / 2 : gapPos.height();
            float startPoint = mHasNegatives ? gapPos.centerY() : gapPos.bottom;
            float pos = startPoint - mGapPercent * range;
            gapPos.top = pos - (mDensity * GAP_HEIGHT) / 2;
            gapPos.bottom = pos + (mDensity * GAP_HEIGHT) / 2;

            // Make sure that the gap does not intersect, contain or is contained by
            // the 0 mark positions or the bar borders.
            float centerX = gapPos.centerX();
            RectF effectiveZeroPos = null;
            if (zeroPos != null) {
                effectiveZeroPos = new RectF(zeroPos);
                // The zero mark grows by density/2 on each side, so a gap that only comes that
                // close to it is dropped too.
                effectiveZeroPos.inset(0, -1 * mDensity / 2.0f);
            }

            // A gap that overlaps the zero mark, or covers either end of the track at its center
            // line, is not drawn at all.
            if ((effectiveZeroPos != null  && (RectF.intersects(gapPos, effectiveZeroPos)
                                               || effectiveZeroPos.contains(gapPos)
                                               || gapPos.equals(effectiveZeroPos)))
                || gapPos.contains(centerX, innerRect.top)
                || gapPos.contains(centerX, innerRect.bottom)) {
                    gapPos = null;
            }
        }

        RectF fillRect = new RectF(innerRect);
        if (mPercent >= 0) {
            // Compute the fill height based on mPercent.
            if (zeroPos != null) {
                // Positive fill stops one density-scaled pixel above the zero mark, leaving a
                // seam. The negative branch mirrors this below the mark.
                fillRect.bottom = zeroPos.top - mDensity * 1.0f;
            }
            float fullHeight = fillRect.height();
            float fillHeight = fullHeight * mPercent;

            // Compute the effective fill height if it considers the gap.
            float effectiveFillHeight = fillHeight;
            if (gapPos != null && mGapPercent > 0) {
                if (mPercent <= mGapPercent) {
                    // Values up to mGapPercent map onto the track below the gap. At mPercent ==
                    // mGapPercent the fill ends exactly at the gap's lower edge.
                    effectiveFillHeight = (fillRect.bottom - gapPos.bottom) * mPercent
                                          / mGapPercent;
                } else {
                    // Above the gap, the fill covers everything up to the gap's top edge plus a
                    // share of the space above it. At mPercent 1 the total is the full fill
                    // height.
                    float topPart = fillRect.bottom - gapPos.top;
                    float bottomPart = (gapPos.top - fillRect.top)
                                       * (mPercent - mGapPercent) / (1 - mGapPercent);
                    effectiveFillHeight = topPart + bottomPart;
                }
            }

            fillRect.top = fillRect.bottom - effectiveFillHeight;

            // Set relative tip position, also take negatives into account
            if (mPercent == 0.0f && mHasNegatives) {
                mRelativeTipPosition.y = 0.0f;
            } else {
                // Positive upward from the bitmap center. The negative branch measures to the fill
                // bottom instead, giving a value below zero.
                mRelativeTipPosition.y = bitmapHeight / 2.0f - fillRect.top;
            }
        } else if (mPercent < 0) {
            // Compute the fill height based on mPercent.
            if (zeroPos != null) {
                fillRect.top = zeroPos.bottom + mDensity * 1.0f;
            }
            float fullHeight = fillRect.height();
            float fillHeight = fullHeight * (-1 * mPercent);
            // Compute the effective fill height if it considers the gap.
            float effectiveFillHeight = fillHeight;
            if (gapPos != null && mGapPercent < 0) {
                if (mPercent >= mGapPercent) {
                    // Both values are negative here, so the ratio is positive. At mPercent ==
                    // mGapPercent the fill reaches the gap's top edge.
                    effectiveFillHeight = (gapPos.top - fillRect.top) * mPercent / mGapPercent;
                } else {
                    float topPart = gapPos.bottom - fillRect.top;
                    float bottomPart = (fillRect.bottom - gapPos.bottom)
                                       * (mGapPercent - mPercent) / (mGapPercent + 1);
                    effectiveFillHeight = topPart + bottomPart;
                }
            }
            fillRect.bottom = fillRect.top + effectiveFillHeight;

            // Set relative tip position, also take negatives into account
            mRelativeTipPosition.y = bitmapHeight / 2.0f - fillRect.bottom;
        }

        // Draw the background.
        mPaint.setColor(mBgColor);
        float bgRx = (float) outerRect.width() / 2;
        canvas.drawRoundRect(outerRect, bgRx, bgRx, mPaint);

        // Draw the track.
        mPaint.setColor(mInnerBgColor);
        float rx = (float) innerRect.width() / 2;

        if (zeroPos != null) {
            // If the 0 is set, we need to split the track into two parts.
            // In case that there is a gap we would need to do that for it as well.

            // Draw the top track.
            RectF topTrack = new RectF();
            topTrack.set(innerRect);
            topTrack.bottom = zeroPos.top - mDensity * 1.0f;
            // Same one-pixel, density-scaled spacing that the fill keeps next to the zero mark.
            float antiAliveSpacing = 1.0f;

            // Deal with a gap that is just before the 0.
            if (gapPos != null && topTrack.contains(gapPos)) {
                // Draw the part before the gap.
                topTrack.top = gapPos.bottom;
                canvas.drawRect(topTrack, mPaint);

                // Draw from the start of the inner element to the start of the gap.
                topTrack.bottom = gapPos.top;
                topTrack.top = innerRect.top;
            }

            // Draw the top part path.
            Path path = createRoundRectPath(topTrack, rx, rx, 0, 0);
            canvas.drawPath(path, mPaint);

            // Draw the bottom track.
            topTrack.set(innerRect);
            topTrack.top = zeroPos.bottom + (mDensity * antiAliveSpacing);

            // Deal with a gap that is just after the 0.
            if (gapPos != null && topTrack.contains(gapPos)) {
                // Draw the part after the gap.
                topTrack.bottom = gapPos.top;
                canvas.drawRect(topTrack, mPaint);

                // Draw from the end of the gap to until the end of the inner element.
                topTrack.top = gapPos.bottom;
                topTrack.bottom = innerRect.bottom;
            }

            // Draw the bottom part path.
            path = createRoundRectPath(topTrack, 0, 0, rx, rx);
            canvas.drawPath(path, mPaint);

            // Draw the 0 same color as the fill.
            mPaint.setColor(mFillColor);
            // Drawn after the track, so the zero mark stays visible whether or not a fill covers
            // it.
            canvas.drawRect(zeroPos, mPaint);
        } else if (gapPos != null && innerRect.contains(gapPos)) {
            // Only a gap needs to be drawn, so we do split it into to parts.

            // Draw top part.
            RectF topTrack = new RectF(innerRect);
            topTrack.bottom = gapPos.top;
            Path path = createRoundRectPath(topTrack, rx, rx, 0, 0);
            canvas.drawPath(path, mPaint);

            // Draw bottom part.
            topTrack.top = gapPos.bottom;
            topTrack.bottom = innerRect.bottom;
            path = createRoundRectPath(topTrack, 0, 0, rx, rx);
            canvas.drawPath(path, mPaint);
        } else {
            // There are no 0 and no gap, so we draw the element (intact) rectangular area.
            canvas.drawRoundRect(innerRect, rx, rx, mPaint);
        }

        // Draw the fill if needed
        if (!(mPercent == 0.0f && mHasNegatives)) {

            // Without negatives the fill is at least as tall as it is wide, so zero and small
            // values show a circle. mRelativeTipPosition was already set from the unclamped fill
            // top.
            if (!mHasNegatives && (mPercent == 0.0f  // Shows little circle,
                                   || (fillRect.top > fillRect.bottom - fillRect.width()))) {
                fillRect.top = fillRect.bottom - fillRect.width();
            }
            mPaint.setColor(mFillColor);

            rx = (float) fillRect.width() / 2;
            if (zeroPos != null) {
                // Don't round edge near the 0, even if gap is involved.
                float topRx = ((mPercent > 0)
                    && (mGapPercent == null || (mPercent != mGapPercent))) ? rx : 0;
                float bottomRx = ((mPercent < 0)
                    && (mGapPercent == null || (mPercent != mGapPercent))) ? rx : 0;

                if (gapPos != null && fillRect.contains(gapPos)) {

                    // Draw the top part.
                    RectF workRect = new RectF(fillRect);
                    workRect.bottom = gapPos.top;
                    // For a positive fill the upper piece carries the rounded end and the piece
                    // next to the zero mark stays square; negative fills are the reverse.
                    if (mPercent > 0) {
                        Path path = createRoundRectPath(workRect, topRx, topRx, 0, 0);
                        canvas.drawPath(path, mPaint);
                    } else {
                        canvas.drawRect(workRect, mPaint);
                    }

                    // Draw the bottom part.
                    workRect.top = gapPos.bottom;
                    workRect.bottom = fillRect.bottom;
                    if (mPercent < 0) {
                        Path path = createRoundRectPath(workRect, 0, 0, bottomRx, bottomRx);
                        canvas.drawPath(path, mPaint);
                    } else {
                        canvas.drawRect(workRect, mPaint);
                    }
                } else {
                    Path path = createRoundRectPath(fillRect, topRx, topRx, bottomRx, bottomRx);
                    canvas.drawPath(path, mPaint);
                }
            } else {
                float topRx;
                float bottomRx;

                // Don't round edge near the gap.
                if (mGapPercent == null || (mPercent != mGapPercent)) {
                    bottomRx = rx;
                } else {
                    bottomRx = 0;
                }
                topRx = bottomRx;

                if (gapPos != null && fillRect.contains(gapPos)) {

                    // Draw the part before the gap.
                    RectF workRect = new RectF(fillRect);
                    workRect.bottom = gapPos.top;
                    Path path = createRoundRectPath(workRect, topRx, topRx, 0, 0);
                    canvas.drawPath(path, mPaint);

                    // Draw from the end of the gap to the end of the fill.
                    workRect.top = gapPos.bottom;
                    workRect.bottom = fillRect.bottom;
                    path = createRoundRectPath(workRect, 0, 0, bottomRx, bottomRx);
                    canvas.drawPath(path, mPaint);
                } else {
                    // Draw the fill (intact) rectangular area.
                    Path path = createRoundRectPath(fillRect, topRx, topRx, rx, rx);
                    canvas.drawPath(path, mPaint);
                }
            }
        }

        Bitmap result;
        if (mOrientation == HORIZONTAL) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            bm.recycle();

            // Rotation turns the vertical tip offset into a horizontal one, as above.
            mRelativeTipPosition.set(mRelativeTipPosition.y, 0.0f);
        } else {
            result = bm;
        }

        setBitmap(result);
    }
}
