/*
 * Draws a live chart of a stream of float samples: a framed rectangle the size of the view, a red
 * curve, a title, running min and max labels, and the latest value. Samples arrive through
 * onValue, which widens the running range, relabels and re-places the range text only when the
 * range grows, then updates the current-value label and hands the sample to the curve texture.
 * setViewSize must be called before any layout work, because every position is derived from
 * getLayoutSize. setDisplayOrientation rotates the labels and pins each to a chart edge for 0, 90,
 * 180 or 270 degrees; loadTexture and unloadTexture pass through to all six child textures.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class CaptureResultChartTexture extends Texture {
    private static final int BORDER_COLOR = Color.BLUE;
    private static final int TEXT_COLOR = Color.GREEN;
    private static final int CURVE_COLOR = Color.RED;
    private static final float CHART_LINE_WIDTH = 3;
    private static final float TEXT_SIZE = 10;
    private static final String EMPTY = "";

    private TextTexture mTitleTexture;
    private TextTexture mRangeMinimumTexture;
    private TextTexture mRangeMaximumTexture;
    private TextTexture mCurrentValueTexture;
    private RectangleTexture mFrameTexture;
    private CaptureResultChartLineTexture mChartLineTexture;
    private PreviewSize mViewSize;

    private boolean mLoaded = false;
    /**
     * The extremes start inverted (maximum at -Float.MAX_VALUE, minimum at Float.MAX_VALUE), so
     * the first sample given to onValue replaces both and marks the range as changed.
     */
    private float mMaximum = -Float.MAX_VALUE;
    private float mMinimum = Float.MAX_VALUE;
    /**
     * Set by setMinimum or setMaximum when a sample widens the range; onValue clears it once the
     * labels and the curve range are refreshed, so the range text is rebuilt only on growth.
     */
    private boolean mRangeChange = false;

    public CaptureResultChartTexture(iRenderer renderer) {
        super(renderer);
        mTitleTexture = new TextTexture(renderer, EMPTY, TEXT_SIZE, TEXT_COLOR, 0);
        mRangeMinimumTexture = new TextTexture(renderer, EMPTY, TEXT_SIZE, TEXT_COLOR, 0);
        mRangeMaximumTexture = new TextTexture(renderer, EMPTY, TEXT_SIZE, TEXT_COLOR, 0);
        mCurrentValueTexture = new TextTexture(renderer, EMPTY, TEXT_SIZE, TEXT_COLOR, 0);

        mFrameTexture = new RectangleTexture(renderer, BORDER_COLOR);
        mFrameTexture.setLineWidth(CHART_LINE_WIDTH);

        mChartLineTexture = new CaptureResultChartLineTexture(renderer, CURVE_COLOR,
                CHART_LINE_WIDTH);
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    @Override
    public PointF getLayoutSize() {
        // Throws NullPointerException if setViewSize has not been called yet, and every layout
        // method goes through here.
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF layoutSize = getLayoutSize();
        float x = layoutSize.x/2;
        float y = layoutSize.y/2;

        // The rectangle is centred on the origin: a 400x200 view spans x from -200 to 200 and y
        // from 100 to -100.
        return new RectWrapper(-x, y, x, -y);
    }

    public void setTitle(String title) {
        mTitleTexture.setText(title);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // The base call runs first so mAlpha holds the stored value before it is copied to every
        // child.
        super.setAlpha(alpha);
        mTitleTexture.setAlpha(mAlpha);
        mRangeMinimumTexture.setAlpha(mAlpha);
        mRangeMaximumTexture.setAlpha(mAlpha);
        mCurrentValueTexture.setAlpha(mAlpha);
        mFrameTexture.setAlpha(mAlpha);
        mChartLineTexture.setAlpha(mAlpha);
    }

    @Override
    public void loadTexture() {
        mTitleTexture.loadTexture();
        mRangeMinimumTexture.loadTexture();
        mRangeMaximumTexture.loadTexture();
        mCurrentValueTexture.loadTexture();

        mFrameTexture.loadTexture();
        mFrameTexture.setVisibility(true);

        mChartLineTexture.loadTexture();

        mLoaded = true;
    }

    @Override
    public void unloadTexture() {
        mTitleTexture.unloadTexture();
        mRangeMinimumTexture.unloadTexture();
        mRangeMaximumTexture.unloadTexture();
        mCurrentValueTexture.unloadTexture();

        mFrameTexture.unloadTexture();
        mChartLineTexture.unloadTexture();

        mLoaded = false;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Only the model and view matrices are combined here; the projection is passed on so each
        // child applies it itself. The labels are drawn after the frame and curve.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mFrameTexture.draw(mMvpMatrix, projectionMatrix);
        mChartLineTexture.draw(mMvpMatrix, projectionMatrix);

        mTitleTexture.draw(mMvpMatrix, projectionMatrix);
        mRangeMinimumTexture.draw(mMvpMatrix, projectionMatrix);
        mRangeMaximumTexture.draw(mMvpMatrix, projectionMatrix);

        mCurrentValueTexture.draw(mMvpMatrix, projectionMatrix);
    }

    /**
     * Pins the min label to one corner and the max label to the opposite corner on the same side.
     * Each offset is half of (layout size minus text size), so the text's edge meets the chart
     * edge. At 0 degrees, with a 400x200 layout and 60x12 min text, min goes to ((400-60)/2,
     * -(200-12)/2) = (170, -94), the bottom-right corner, and max to the top-right. At 90 and 270
     * the text is rotated, so its height is measured along x and its width along y. Any other
     * angle leaves positions unchanged.
     */
    private void positionRange() {
        PointF layoutSize = getLayoutSize();
        Point textSize =
                mRangeMinimumTexture.getTextSize(mRangeMinimumTexture.getText());
        Point maxTextSize =
                mRangeMaximumTexture.getTextSize(mRangeMaximumTexture.getText());

        switch (mDisplayOrientation) {
            case 0:
                mRangeMinimumTexture.setPostTranslation(
                        (layoutSize.x - textSize.x) / 2,
                        -(layoutSize.y - textSize.y) / 2, 0);
                mRangeMaximumTexture.setPostTranslation(
                        (layoutSize.x - maxTextSize.x) / 2,
                        (layoutSize.y - maxTextSize.y) / 2, 0);
                break;
            case 180:
                mRangeMinimumTexture.setPostTranslation(
                        -(layoutSize.x - textSize.x) / 2,
                        (layoutSize.y - textSize.y) / 2, 0);
                mRangeMaximumTexture.setPostTranslation(
                        -(layoutSize.x - maxTextSize.x) / 2,
                        -(layoutSize.y - maxTextSize.y) / 2, 0);
                break;
            case 90:
                mRangeMinimumTexture.setPostTranslation(
                        (layoutSize.x - textSize.y) / 2,
                        (layoutSize.y - textSize.x) / 2, 0);
                mRangeMaximumTexture.setPostTranslation(
                        -(layoutSize.x - maxTextSize.y) / 2,
                        (layoutSize.y - maxTextSize.x) / 2, 0);
                break;
            case 270:
                mRangeMinimumTexture.setPostTranslation(
                        -(layoutSize.x - textSize.y) / 2,
                        -(layoutSize.y - textSize.x) / 2, 0);
                mRangeMaximumTexture.setPostTranslation(
                        (layoutSize.x - maxTextSize.y) / 2,
                        -(layoutSize.y - maxTextSize.x) / 2, 0);
                break;
        }
    }

    /**
     * Centres the current-value label on one chart edge. It uses the text width along x at 0 and
     * 180 degrees and along y at 90 and 270, where the text is rotated. With a 400-wide layout and
     * 50-wide text at 0 degrees, the label sits at x = 175.
     */
    private void positionCurrent() {
        PointF layoutSize = getLayoutSize();
        Point textSize = mCurrentValueTexture.getTextSize(mCurrentValueTexture.getText());
        switch (mDisplayOrientation) {
            case 0:
                mCurrentValueTexture.setPostTranslation(
                        (layoutSize.x - textSize.x) / 2, 0, 0);
                break;
            case 180:
                mCurrentValueTexture.setPostTranslation(
                        -(layoutSize.x - textSize.x) / 2, 0, 0);
                break;
            case 90:
                mCurrentValueTexture.setPostTranslation(0, (layoutSize.y - textSize.x) / 2, 0);
                break;
            case 270:
                mCurrentValueTexture.setPostTranslation(0, -(layoutSize.y - textSize.x) / 2, 0);
                break;
        }
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        Rotation rotation = new Rotation(mDisplayOrientation, 0, 0, 1);
        mTitleTexture.setPreRotation(rotation);

        mRangeMinimumTexture.setPreRotation(rotation);
        mRangeMaximumTexture.setPreRotation(rotation);

        mCurrentValueTexture.setPreRotation(rotation);

        // The title's position uses its text size at this call; setTitle only changes the text and
        // does not move it.
        Point textSize = mTitleTexture.getTextSize(mTitleTexture.getText());
        switch (mDisplayOrientation) {
            case 0:
                mTitleTexture.setPostTranslation(0, (getLayoutSize().y - textSize.y) / 2, 0);
                break;
            case 180:
                mTitleTexture.setPostTranslation(0, -(getLayoutSize().y - textSize.y) / 2, 0);
                break;
            case 90:
                mTitleTexture.setPostTranslation(-(getLayoutSize().x - textSize.y) / 2, 0, 0);
                break;
            case 270:
                mTitleTexture.setPostTranslation((getLayoutSize().x - textSize.y) / 2, 0, 0);
                break;
        }

        positionRange();
        positionCurrent();

        mFrameTexture.setRect(getRect());

        mChartLineTexture.setRotation(rotation);
        mChartLineTexture.setPostScale(
                getLayoutSize().x/2, getLayoutSize().y/2, 1);
    }

    /**
     * Feeding 5 and then 3 shows how the range updates. The 5 sets min and max to 5, giving the
     * labels "min:5.0" and "max:5.0". The 3 lowers only the minimum and relabels it. A later 4
     * changes nothing in the range, so only the "cur:" label and the curve update.
     */
    public void onValue(float value) {
        setMinimum(value);
        setMaximum(value);
        if (mRangeChange) {
            mRangeMinimumTexture.setText("min:" + mMinimum);
            mRangeMaximumTexture.setText("max:" + mMaximum);
            mChartLineTexture.setRange(mMinimum, mMaximum);
            positionRange();
            mRangeChange = false;
        }
        mCurrentValueTexture.setText("cur:" + value);
        positionCurrent();
        mChartLineTexture.onValue(value);
    }

    /**
     * When called directly, this only moves the bound and raises the flag. The labels and the
     * curve range catch up at the next onValue.
     */
    public void setMinimum(float value) {
        if (value < mMinimum) {
            mMinimum = value;
            mRangeChange = true;
        }
    }

    public void setMaximum(float value) {
        if (value > mMaximum) {
            mMaximum = value;
            mRangeChange = true;
        }
    }
}
