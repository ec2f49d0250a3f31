/*
 * Draws a luminance or RGB histogram into a density-scaled bitmap and hands it to the bitmap
 * texture base class. Each call to setDataList or show redraws the bitmap, but only while the
 * texture is loaded. The RGB setting decides whether the data array is read as one series or as
 * three equal blocks in R, G, B order. When the display orientation changes, a rotation animation
 * runs on the GL thread. It turns the view the shorter way round and asks for continuous rendering
 * only while the animation is running.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class HistogramTexture extends BitmapTexture {

    private static final String TAG = "HistogramTexture";

    /**
     * Outer bitmap size in density-independent units. The plot area is smaller by MARGIN on each
     * side.
     */
    private static final float VIEW_WIDTH = 60f;
    private static final float VIEW_HEIGHT = 40f;

    private static final float MARGIN = 2.0f;

    private static final int ROTATE_ANIM = 0;

    private static final long ROTATE_ANIM_DURATION = 300;

    private final AnimationTracker mAnimationTracker = new AnimationTracker();

    private iGlComponent mGlComponent;

    private Bitmap mHistogramBitmap;

    /**
     * Size of the plot area inside the margins, in pixels. getPoints scales x and y to this size
     * and then shifts them by mMargin.
     */
    private float mWidth, mHeight;

    private float mDensity;

    private float mMargin;

    /**
     * Raw bin counts, stored by reference. In RGB mode the array holds three blocks of the same
     * length, one per channel.
     */
    private int mDataList[];

    private Runnable mRotateRunnable = new Runnable() {

        @Override
        public void run() {
            final int newRot;
            final float oldRot;

            // Reads the target orientation and the current pre-rotation together under the
            // texture's lock, so setters on other threads cannot change them halfway through.
            synchronized (HistogramTexture.this) {
                newRot = mDisplayOrientation;
                oldRot = getPreRotation().mRot;
            }

            // Wraps the change into the range -180 to 180 so the turn is always the short way.
            // From 270 to 0: -270 becomes 90, so the view turns 270 to 360. From 0 to 270: 270 is
            // over 180, so it becomes -90.
            float d = newRot - oldRot;
            if (d < 0)
                d = 360 + d;
            if (d > 180) {
                d = d - 360;
            }
            AnimationCallbackAdapter listener = new AnimationCallbackAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(mGlComponent);
                    // Render mode drops back to on-demand. The rotation is then saved as newRot,
                    // the angle that later runs measure from.
                    setPreRotation(newRot, 0f, 0f, 1f);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuously(mGlComponent);
                }
            };
            RotateAnimation anim = new RotateAnimation(listener, ROTATE_ANIM_DURATION, oldRot,
                    oldRot + d,
                    Animation.RepeatMode.RESTART, 0);

            anim.startAnimation(HistogramTexture.this, newRot);
            // Registered under the single ROTATE_ANIM slot. onPreDraw then moves it forward
            // through mAnimationTracker on each frame.
            mAnimationTracker.addAnimation(anim, ROTATE_ANIM);
        }
    };

    public HistogramTexture(iRenderer r, iGlComponent glComponent) {
        super(r);
        mGlComponent = glComponent;
        mDensity = mRenderer.getSurfaceDensity();
        mMargin = MARGIN * mDensity;
        // Example at density 2: the margin is 4 px, so the plot area is 120-8 = 112 by 80-8 = 72,
        // inside a 120×80 bitmap.
        mWidth = VIEW_WIDTH * mDensity - mMargin * 2;
        mHeight = VIEW_HEIGHT * mDensity - mMargin * 2;
    }

    @Override
    public void onPreDraw(float[] mvp, float[] offset) {
        mAnimationTracker.animationUpdate(mvp);
    }

    @Override
    public void setDisplayOrientation(int rotation) {
        super.setDisplayOrientation(rotation);
        // Starts the animation on the GL thread, so the AnimationTracker is only driven from
        // rendering code.
        mRenderer.runOnGlThread(mRotateRunnable);
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        if (mHistogramBitmap != null) {
            // Frees the bitmap's pixels. updateHistogram makes a new one after the texture is
            // loaded again.
            mHistogramBitmap.recycle();
            mHistogramBitmap = null;
        }
        super.unloadTexture();
    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(mWidth, mHeight);
    }

    public synchronized void show() {
        setVisibility(true);
        // Redraws at once so the first frame after showing uses the latest data.
        updateHistogram();
    }

    public synchronized void hide() {
        setVisibility(false);
    }

    public synchronized void setDataList(int[] listToRender) {
        mDataList = listToRender;
        updateHistogram();
    }

    /**
     * Called whenever the histogram texture should be updated
     */
    private void updateHistogram() {
        // Returns early when the texture is not loaded or there is no data. In that case the data
        // is kept but not drawn until show or setDataList is called again.
        if (!mTextureLoaded) {
            return;
        }
        if (mDataList == null || mDataList.length == 0) {
            return;
        }

        // Created once at the full view size and reused. Each update clears it to transparent with
        // SRC before drawing.
        if (mHistogramBitmap == null) {
            mHistogramBitmap = Bitmap.createBitmap((int) (VIEW_WIDTH * mDensity),
                    (int) (VIEW_HEIGHT * mDensity), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(mHistogramBitmap);
        canvas.drawColor(0, PorterDuff.Mode.SRC);

        canvas.save();

        // Draw background
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(Color.BLACK);
        background.setStrokeWidth(1.0f);
        background.setStyle(Paint.Style.FILL);
        background.setAlpha(102);
        canvas.drawRect(new RectF(0, 0, VIEW_WIDTH * mDensity, VIEW_WIDTH * mDensity), background);

        // The same setting is read again in getPoints. If it changes between the two reads, the x
        // scaling and the channel split no longer agree.
        boolean isRGB = SettingsManager.get(SettingsManager.HISTOGRAM_STYLE_RGB)
                .getValue();
        if (isRGB) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);

            Point[] ptl = getPoints();
            if (ptl != null) {
                Point[] ptlR = getRGBPoints(ptl, RGB.R);
                drawHistogram(ptlR, canvas, paint);

                paint.setColor(Color.GREEN);
                Point[] ptlG = getRGBPoints(ptl, RGB.G);
                drawHistogram(ptlG, canvas, paint);

                paint.setColor(Color.BLUE);
                Point[] ptlB = getRGBPoints(ptl, RGB.B);
                drawHistogram(ptlB, canvas, paint);
            }
        } else {
            // Use White Histogram
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);

            Point[] ptl = getPoints();
            if (ptl != null) {
                drawHistogram(ptl, canvas, paint);
            }
        }
        setBitmap(mHistogramBitmap, false);
    }

    /**
     * Draw the histogram with the points given
     */
    private void drawHistogram(Point[] pt, Canvas canvas, Paint paint) {
        // Fills the area under the curve. The path drops from the first point's x to the baseline,
        // follows every point, and returns to the baseline at the last x.
        Point from = pt[0];
        Point to = pt[pt.length - 1];

        Path path = new Path();
        // mHeight + mMargin is the baseline, where a zero count lands after the scaling in
        // getPoints.
        path.moveTo(from.x, mHeight + mMargin);

        for (int i = 0; i < pt.length; i++) {
            path.lineTo(pt[i].x, pt[i].y);
        }
        path.lineTo(to.x, mHeight + mMargin);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Get the list of points for drawing the histogram, mapping to left-margin
     * ~ width-margin for x values
     */
    private Point[] getPoints() {
        // Every channel is scaled against one shared maximum, so in RGB mode the R, G and B curves
        // stay comparable.
        Point[] pt = new Point[mDataList.length];
        int max = 0;
        for (int i = 0; i < mDataList.length; i++) {
            if (mDataList[i] > max) {
                max = mDataList[i];
            }
        }
        // All counts are zero or negative, so there is nothing to scale. Callers then draw only
        // the background.
        if (max == 0)
            return null;

        // to scale x values across the vertexes of one channel
        // pt.length would be 3x for RGB
        int range;
        if (SettingsManager.get(SettingsManager.HISTOGRAM_STYLE_RGB).getValue())
            range = pt.length / RGB.values().length;
        else
            range = pt.length;
        for (int i = 0; i < pt.length; i++) {
            // The index is taken modulo range, so each channel block starts again at the left.
            // Example: range 256 with mWidth 112 and mMargin 4 puts bin 0 at x = 4 and bin 255 at
            // x = 116. Values are truncated to int.
            float x = (float) (mWidth / (range - 1)) * (i % range);
            x = Math.min(Math.max(mMargin, x + mMargin), mWidth + mMargin);

            // y is flipped so the largest count reaches the top. With mHeight 72 and mMargin 4,
            // the max maps to 4 and zero maps to 76.
            float y = mHeight - (float) mDataList[i] / max * mHeight;
            y = Math.min(Math.max(mMargin, y + mMargin), mHeight + mMargin);
            pt[i] = new Point((int) x, (int) y);
        }
        return pt;
    }

    private enum RGB {
        R,
        G,
        B
    }

    private Point[] getRGBPoints(Point[] pt, RGB color) {
        // Takes block ordinal × size, so G reads indices size to 2·size-1. Any leftover points
        // beyond 3·size are dropped.
        int size = pt.length / RGB.values().length;
        Point[] p = new Point[size];
        for (int i = 0; i < size; i++) {
            p[i] = pt[i + color.ordinal() * size];
        }
        return p;
    }
}
