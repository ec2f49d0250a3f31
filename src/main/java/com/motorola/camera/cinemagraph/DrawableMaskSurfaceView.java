package com.motorola.camera.cinemagraph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.motorola.camera.Util;

import java.nio.ByteBuffer;

/**
 * Shows the preview rotated 90 degrees and lets the user paint or erase a mask over it. Two masks
 * are kept in step: a tinted ARGB bitmap drawn on screen and an ALPHA_8 bitmap sent to the engine.
 * Touches are mapped back through the rotation into mask pixel coordinates.
 */
public class DrawableMaskSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = DrawableMaskSurfaceView.class.getSimpleName();

    private static final int PAINT_WIDTH = 75;

    private float mPreviewOffsetY;

    private float mLastPosX;

    private float mLastPosY;

    private float mScaleFactor;

    private int mCurrentWidth;

    private int mCurrentHeight;

    private int mWidth;

    private int mHeight;

    private int mOffsetWidth;

    private int mOffsetHeight;

    private int mMarginX;

    private int mMarginY;

    private boolean mIsDrawMode;

    private boolean mIsMaskDrawingEnabled;

    private byte[] mOriginalMaskBytes;

    @Nullable
    private DrawableMaskSurfaceView.DrawMaskCallback mDrawMaskCallback;

    private CinemagraphEngine mEngine;

    private Bitmap mPreviewBitmap;

    private Bitmap mMaskBitmap;

    private Canvas mMaskCanvas;

    private Bitmap mBytesMask;

    private Canvas mByteCanvas;

    private Bitmap mEmptyBitmap;

    private Rect mWindowRect;

    private final SurfaceHolder mHolder;

    private Paint mPaint;

    private Paint mBytePaint;

    private Matrix mMaskDrawMatrix;

    private Matrix mPreviewDrawMatrix;

    private enum PaintColor {
        // Intermediate paint color - blue with 60% opacity
        PAINT_MASK(Color.argb(153, 56, 229, 196)),
        // Used for eraser
        ERASE_MASK(Color.argb(0, 0, 0, 0)),
        // Used for actual mask bytes field
        SOLID_ALPHA(Color.argb(255, 255, 255, 255));

        public int color;

        PaintColor(int color) {
            this.color = color;
        }
    }

    public interface DrawMaskCallback {
        void onDrawMask();

        void onEmptyMask();
    }

    public DrawableMaskSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mHolder = getHolder();

        mHolder.addCallback(this);
        // RGBA so the translucent mask tint blends over the preview.
        mHolder.setFormat(PixelFormat.RGBA_8888);

        mEngine = CinemagraphEngine.getInstance();
        mIsMaskDrawingEnabled = true;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(PAINT_WIDTH);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        // Same stroke geometry as mPaint, so both masks receive identical shapes and only the
        // color differs.
        mBytePaint = new Paint();
        mBytePaint.setStyle(Paint.Style.STROKE);
        mBytePaint.setStrokeWidth(PAINT_WIDTH);
        mBytePaint.setStrokeCap(Paint.Cap.ROUND);
        mBytePaint.setStrokeJoin(Paint.Join.ROUND);
        mBytePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        setPaintColor(true);
    }

    public void setMaskDrawingEnabled(boolean enabled) {
        mIsMaskDrawingEnabled = enabled;
    }

    public boolean isMaskDrawingEnabled() {
        return mIsMaskDrawingEnabled;
    }

    /**
     * In erase mode both paints are fully transparent. In paint mode the byte mask gets full
     * alpha, since only alpha counts in an ALPHA_8 bitmap.
     */
    public void setPaintColor(boolean isPaintMode) {
        mIsDrawMode = isPaintMode;
        PaintColor paintColor = isPaintMode ? PaintColor.PAINT_MASK : PaintColor.ERASE_MASK;
        mPaint.setColor(paintColor.color);
        paintColor = isPaintMode ? PaintColor.SOLID_ALPHA : PaintColor.ERASE_MASK;
        mBytePaint.setColor(paintColor.color);
    }

    public int getmMarginX() {
        return mMarginX;
    }

    public int getmMarginY() {
        return mMarginY;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Until a size arrives, touches are ignored and updatePreviewFrame returns false.
        mWindowRect = new Rect(0, 0, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Clear the mask and redraw
     * Should be called when changing resolutions because it recreates the mask
     */
    public synchronized void clearMask() {
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
        }
        if (mBytesMask != null) {
            mBytesMask.recycle();
        }
        if (mEmptyBitmap != null) {
            mEmptyBitmap.recycle();
        }
        // this bitmap is drawn directly to the surface view
        mMaskBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mMaskCanvas = new Canvas(mMaskBitmap);
        mMaskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // the mask bytes format must be ALPHA
        mBytesMask = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
        // Blank reference for isEmptyMask. It must match mBytesMask in size and config for sameAs
        // to return true.
        mEmptyBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
        mByteCanvas = new Canvas(mBytesMask);
        mByteCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (mDrawMaskCallback != null) {
            mDrawMaskCallback.onEmptyMask();
        }
        updateMaskToEngine();
        // Forces updateMatrices on the next frame, since the mask size may have changed.
        mMaskDrawMatrix = null;
    }

    public synchronized void resetMaskToOriginal() {
        // The engine mask is copied once, on the first reset. Later resets restore that same copy,
        // not the engine's current mask.
        if (mOriginalMaskBytes == null) {
            mOriginalMaskBytes = new byte[mHeight * mWidth];
            mEngine.getMask(mOriginalMaskBytes);
        }
        clearMask();
        // clearMask runs first so the bitmaps exist at the current size.
        drawMaskFromBits(mOriginalMaskBytes);
        if (!isEmptyMask() && mDrawMaskCallback != null) {
            mDrawMaskCallback.onDrawMask();
        }
        updateMaskToEngine();
    }

    /**
     * This method is necessary to constrain the drawing area so that
     * the drawings made on edges can be mapped and erased.
     * This also ensures that settings made on an image scaled to a
     * different zoom level can be appropriately applied to a full
     * sized image.
     *
     * @param videoWidth width of video
     * @param videoHeight height of video
     * @param percentHiddenWidth width of binder to apply
     */
    public void setScreenRatio(int videoWidth, int videoHeight, int percentHiddenWidth) {
        // Example: 1920x1080 with 10 percent gives offset width 1920 - 384 = 1536 and margin X
        // 192, and offset height 1080 - 216 = 864 and margin Y 108. The percentage is taken off
        // both sides of each dimension.
        mWidth = videoWidth;
        mHeight = videoHeight;
        mOffsetHeight = mHeight - mHeight * percentHiddenWidth / 100 * 2;
        mOffsetWidth = mWidth - percentHiddenWidth * mWidth / 100 * 2;
        mMarginX = (mWidth - mOffsetWidth) / 2;
        mMarginY = (mHeight - mOffsetHeight) / 2;
    }

    public void setDrawMaskCallback(@Nullable DrawableMaskSurfaceView.DrawMaskCallback callback) {
        mDrawMaskCallback = callback;
    }

    public int getOffsetWidth() {
        return mOffsetWidth;
    }

    public int getOffsetheight() {
        return mOffsetHeight;
    }

    private void drawMaskFromBits(byte[] maskBuffer) {
        // Must hold exactly one byte per mask pixel, matching the ALPHA_8 bitmap with no row
        // padding.
        if (maskBuffer.length != (mWidth * mHeight)) {
            if (Util.DEBUG) {
                Log.d(TAG, "drawMaskFromBits: maskBuffer is the wrong size");
            }
            return;
        }
        int[] colors = new int[maskBuffer.length];
        int color = PaintColor.PAINT_MASK.color;
        // x walks rows and y walks columns. Only pixels inside the margins are set to 0xFF and
        // tinted. Margin bytes reach mBytesMask unchanged but get no color on screen.
        for (int x = mMarginY; x < (mHeight - mMarginY); x++) {
            for (int y = mMarginX; y < (mWidth - mMarginX); y++) {
                if (maskBuffer[mWidth * x + y] != 0) {
                    // This writes into the caller's array, so mOriginalMaskBytes itself is
                    // normalized.
                    maskBuffer[mWidth * x + y] = (byte) 0xFF;
                    colors[mWidth * x + y] = color;
                }
            }
        }
        mBytesMask.copyPixelsFromBuffer(ByteBuffer.wrap(maskBuffer));
        mMaskBitmap.setPixels(colors, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!mIsMaskDrawingEnabled || mWindowRect == null || mPreviewBitmap == null) {
            return true;
        }
        // The preview is drawn rotated, so its width runs vertically on screen. Touches above or
        // below it fall off the image.
        boolean isOnMask =
                !(e.getY() <= mPreviewOffsetY
                        || e.getY() > mPreviewOffsetY + mPreviewBitmap.getWidth() * mScaleFactor);
        if (!isOnMask) {
            if (Util.DEBUG) {
                Log.d(TAG, "onTouch outside of image returning");
            }
            // Acts as mouse up event
            finishDrawingStroke();
            return true;
        }

        // Ratio from screen pixels to mask pixels. Example: window 1080 wide, mask height 1080 and
        // margin Y 108 give (1080 - 216) / 1080 = 0.8.
        float yScale = (float) (mMaskBitmap.getHeight() - mMarginY * 2) / mWindowRect.width();

        // We want to set out coordinates based on the relative position to the center view finder,
        // so we apply the originY to our original Y position. To get the actual scaled size
        // we multiply for invertedScale to map the capture size back to the preview size
        float correspondingY = (e.getY() - mPreviewOffsetY) * yScale;

        // Screen x becomes mask y. Example: with yScale 0.8, touch x 540 gives 432, and mask y =
        // 1080 - (432 + 108) = 540. The subtraction undoes the 90 degree rotation.
        float invertedScale = e.getX() * yScale;

        // Screen y becomes mask x, shifted past the left margin.
        float savedX = correspondingY + mMarginX;

        /*
         ********************************************************
         *          Prevents painting on areas                  *
         *          outside of the preview                      *
         ********************************************************
         */

        // Our y position measured from left originally
        // Prevents paint in mask mode from exceeding y boundary
        if (mIsDrawMode) {
            // Only in paint mode. Within half a brush width of the margin nothing is drawn; the
            // last position is parked on the edge so the round cap stays out of the margin.
            // PAINT_WIDTH / 2 is integer division, giving 37.
            if (savedX < mMarginX + PAINT_WIDTH / 2) {
                mLastPosX = mMarginX + PAINT_WIDTH / 2;
                mLastPosY = mHeight - (invertedScale + mMarginY);

                return true;
            }

            // Within a full brush width of the edge, the point is clamped to half a brush width
            // from it.
            if (savedX < mMarginX + PAINT_WIDTH) {
                savedX = mMarginX + PAINT_WIDTH / 2;
            } else if (savedX > mMarginX + mOffsetWidth - PAINT_WIDTH / 2) {
                mLastPosX = mMarginX + mOffsetWidth - PAINT_WIDTH / 2;
                mLastPosY = mHeight - (invertedScale + mMarginY);

                return true;
            } else if (savedX > mMarginX + mOffsetWidth - PAINT_WIDTH) {
                savedX = mMarginX + mOffsetWidth - PAINT_WIDTH / 2f;
            }
        }

        int action = e.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastPosX = savedX;
                mLastPosY = mHeight - (invertedScale + mMarginY);
                break;
            case MotionEvent.ACTION_MOVE:
                // (0, 0) is the "no stroke in progress" marker set by finishDrawingStroke. The
                // first move after it only records a start point.
                if (mLastPosX != 0.0f || mLastPosY != 0.0f) {

                    mMaskCanvas.drawLine(mLastPosX,
                            mLastPosY,
                            savedX,
                            mHeight - (invertedScale + mMarginY),
                            mPaint);
                    mByteCanvas.drawLine(mLastPosX,
                            mLastPosY,
                            savedX,
                            mHeight - (invertedScale + mMarginY),
                            mBytePaint);
                    mLastPosX = savedX;
                    mLastPosY = mHeight - (invertedScale + mMarginY);

                    // The engine is updated after every segment, so the mask applies while the
                    // user is still drawing.
                    updateMaskToEngine();
                } else {
                    mLastPosX = savedX;
                    mLastPosY = mHeight - (invertedScale + mMarginY);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Draws the closing segment before the stroke state is reset.
                mMaskCanvas.drawLine(mLastPosX,
                        mLastPosY,
                        savedX,
                        mHeight - (invertedScale + mMarginY),
                        mPaint);
                mByteCanvas.drawLine(mLastPosX,
                        mLastPosY,
                        savedX,
                        mHeight - (invertedScale + mMarginY),
                        mBytePaint);
                finishDrawingStroke();
                updateMaskToEngine();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The preview is redrawn only when the view grows past the recorded size. The size is
        // recorded on the first layout and whenever changed is set.
        int width = right - left;
        int height = bottom - top;

        boolean widthChanged = false;
        boolean heightChanged = false;
        if (mCurrentWidth != 0 && mCurrentHeight != 0) {
            widthChanged = width > mCurrentWidth;
            heightChanged = height > mCurrentHeight;
        }
        if ((widthChanged || heightChanged) && mPreviewBitmap != null) {
            updatePreviewFrame();
        }
        if (changed || mCurrentWidth == 0 || mCurrentHeight == 0) {
            mCurrentWidth = width;
            mCurrentHeight = height;
        }
    }

    /**
     * Draw this bitmap to the screen.
     *
     * @param previewBitmap bitmap to be displayed on surface
     * @return true if successful, false if unable to draw preview frame
     */

    public boolean drawBitmapToScreen(Bitmap previewBitmap) {
        mPreviewBitmap = previewBitmap;

        return updatePreviewFrame();
    }

    /**
     * Performs draw to view surface. Returns false if we were unable to acquire canvas.
     */
    private synchronized boolean updatePreviewFrame() {

        // Every acquired canvas must be posted back, including when the window size is still
        // unknown.
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null && mWindowRect != null) {
            canvas.drawColor(0xFF000000);
            // Matrices are built lazily and rebuilt after clearMask drops the mask matrix.
            if (mPreviewDrawMatrix == null || mMaskDrawMatrix == null) {
                updateMatrices();
            }
            canvas.drawBitmap(mPreviewBitmap, mPreviewDrawMatrix, null);

            if (mIsMaskDrawingEnabled) {
                canvas.drawBitmap(mMaskBitmap, mMaskDrawMatrix, null);
            }
            mHolder.unlockCanvasAndPost(canvas);
        } else {
            // Release the canvas if it was acquired
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
            return false;
        }
        return true;
    }

    /**
     * Updates our matrix transformations for both preview and mask to avoid creating
     * a new Matrix object on each invalidate.
     */
    private void updateMatrices() {

        mPreviewDrawMatrix = new Matrix();
        // Creates the mask when needed, so its width is available below.
        if (mMaskBitmap == null) {
            clearMask();
        }

        // Align top of preview
        mPreviewDrawMatrix.preRotate(90);

        // Scale up at full width for all current screen sizes
        mScaleFactor = (float) mWindowRect.width() / mPreviewBitmap.getHeight();
        mPreviewDrawMatrix.preScale(mScaleFactor, mScaleFactor);

        // Adjust in y direction
        mPreviewOffsetY = (mWindowRect.height() - mPreviewBitmap.getWidth() * mScaleFactor) / 2f;
        // Rotating 90 degrees about the origin moves the image into negative x, and translating by
        // the window width brings it back. Example: a 1080x2340 window with a 1920x1080 preview
        // gives scale 1.0 and offset (2340 - 1920) / 2 = 210.
        mPreviewDrawMatrix.postTranslate(mWindowRect.width(), mPreviewOffsetY);

        // Draw mask in order to match mPreviewDrawMatrix
        mMaskDrawMatrix = new Matrix();

        // Align top of mask
        mMaskDrawMatrix.preRotate(90);
        mMaskDrawMatrix.preScale(mScaleFactor, mScaleFactor);

        float originX = mWindowRect.width();

        // We want to keep our position equal to our pixel buffer
        // controlled by this
        originX += mMarginY * mScaleFactor;

        float originY = (mWindowRect.height() - mMaskBitmap.getWidth() * mScaleFactor) / 2f;

        // Shifting by the scaled Y margin pushes the mask's margin rows off the right edge, so its
        // inner rows line up with the preview.
        mMaskDrawMatrix.postTranslate(originX, originY);
    }

    /**
     * Update mask changes to the engine.
     */
    public void updateMaskToEngine() {
        // The engine gets the ALPHA_8 mask, never the tinted display bitmap.
        mEngine.setMask(mBytesMask);
    }

    /**
     * Returns true if nothing is drawn on the mask.
     */
    public boolean isEmptyMask() {
        // clearMask must have run, since it creates both bitmaps.
        return mEmptyBitmap.sameAs(mBytesMask);
    }

    /**
     * All the tasks necessary when finishing a stroke
     */
    private void finishDrawingStroke() {
        // The next move starts a new stroke instead of joining this one.
        mLastPosX = 0.0f;
        mLastPosY = 0.0f;
        if (mDrawMaskCallback != null) {
            // Paint strokes always report a drawn mask. Erase strokes report empty only when
            // nothing remains.
            if (mIsDrawMode) {
                mDrawMaskCallback.onDrawMask();
            } else if (isEmptyMask()) {
                mDrawMaskCallback.onEmptyMask();
            }
        }
    }
}
