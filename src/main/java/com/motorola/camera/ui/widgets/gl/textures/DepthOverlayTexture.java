/*
 * Draws a framing guide over the preview whose color reflects how well the camera-to-subject
 * distance suits segmentation. The constructor fixes the style to RECTANGLE and creates the
 * rectangle window texture, which paints its guide into a bitmap the size of the app's preview
 * rect. setViewSize paints the first guide and makes it visible. updateStatus then repaints it in
 * the theme color for PERFECT and in the guide color otherwise, but only when variable color is
 * on.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera2.R;

/**
 * Display an overlay to show segmentation's status.
 */
public class DepthOverlayTexture extends Texture {

    /**
     * Two guide styles
     *
     * CIRCLE: circular guide
     * RECTANGLE: rectangular guide window
     */
    public enum Style {
        CIRCLE,
        RECTANGLE
    }

    /**
     * Four status of distance between camera and target object
     *
     * PERFECT: change the color to theme
     * CLOSE: change the color to the guide color
     * FAR: change the color to the guide color
     * OTHER: change the color to the guide color
     */
    public enum Status {
        PERFECT,
        CLOSE,
        FAR,
        OTHER
    }

    /**
     * Resolved once, when the class loads, from CameraApp.sInstance, which must already exist by
     * then.
     */
    public static final int OUTER_SHADOW_COLOR = CameraApp.sInstance.getColor(
            R.color.segmentation_outer_shadow);
    public static final int GUIDE_COLOR_PERFECT = CameraApp.sInstance.getColor(
            R.color.app_theme);
    public static final int GUIDE_COLOR_OTHERS = CameraApp.sInstance.getColor(
            R.color.segmentation_guide);

    public float mDensity;
    public PreviewSize mViewSize;
    public final Style mStyle;
    /**
     * When false, drawGuide paints only the shadow frame and updateStatus does not repaint.
     */
    public boolean mVariableColor;
    /**
     * Released and cleared by recycle when the rectangle style unloads.
     */
    public Bitmap mBitmap;

    public CircleTexture mOuterShadowTexture;
    public CircleTexture mGuideCircleTexture;
    public RectangleWindowTexture mGuideWindowTexture;

    public DepthOverlayTexture(iRenderer renderer, boolean variable) {
        super(renderer);

        mStyle = Style.RECTANGLE;
        // Assumes the renderer is a PreviewSurfaceView.SurfaceTextureRenderer, or throws
        // ClassCastException.
        mDensity = ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).getSurfaceDensity();

        mGuideWindowTexture = new RectangleWindowTexture(renderer);
        mVariableColor = variable;
    }

    @Override
    public void loadTexture() {

        if (mStyle == Style.CIRCLE) {
            mOuterShadowTexture.loadTexture();
            mGuideCircleTexture.loadTexture();
        } else if (mStyle == Style.RECTANGLE){
            mGuideWindowTexture.loadTexture();
        }
    }

    @Override
    public void onDraw(float[] view, float[] projection) {
        // Resets the MVP matrix, then combines the model matrix with the view; the projection is
        // passed to the child separately.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view);

        if (mStyle == Style.CIRCLE) {
            mOuterShadowTexture.draw(mMvpMatrix, projection);
            mGuideCircleTexture.draw(mMvpMatrix, projection);
        } else if (mStyle == Style.RECTANGLE){
            mGuideWindowTexture.draw(mMvpMatrix, projection);
        }
    }

    @Override
    public void unloadTexture() {

        if (mStyle == Style.CIRCLE) {
            mOuterShadowTexture.unloadTexture();
            mGuideCircleTexture.unloadTexture();
        } else if (mStyle == Style.RECTANGLE){
            recycle();
            mGuideWindowTexture.unloadTexture();
        }
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;

        if (mStyle == Style.CIRCLE) {
            // Example with a 1080x1920 view and density 3: scaleFactor 1920, guide radius 540 -
            // 120 = 420, shadow radius 1920 - 420 = 1500, shadow size 1500/1920 ≈ 0.78. The
            // 9-pixel line gives a size of 9/420 ≈ 0.021 at a pre-scale of 420.
            float scaleFactor = Math.max(mViewSize.width, mViewSize.height);

            float outerShadowRadius = scaleFactor - (
                    (mViewSize.width / 2.0f) - (40 * mDensity));

            mOuterShadowTexture.setSize(
                    outerShadowRadius/scaleFactor,
                    outerShadowRadius/scaleFactor);
            mOuterShadowTexture.setPreScale(scaleFactor, scaleFactor, 1);

            float radius = (mViewSize.width / 2.0f) - (40 * mDensity);
            float lineWidth = 3 * mDensity;
            mGuideCircleTexture.setVisibility(true);
            mGuideCircleTexture.setSize(
                    lineWidth/radius,
                    lineWidth/radius);
            mGuideCircleTexture.setPreScale(radius, radius, 1);
        } else if (mStyle == Style.RECTANGLE){
            // With variable color off, the color passed here is never drawn, since drawGuide then
            // paints only the shadow frame.
            mGuideWindowTexture.drawGuide(mVariableColor ? GUIDE_COLOR_OTHERS : OUTER_SHADOW_COLOR);
            mGuideWindowTexture.setVisibility(true);
        }
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Set status of guide to change color
     *
     * PERFECT: change the color to theme
     * CLOSE: change the color to the guide color
     * FAR: change the color to the guide color
     * OTHER: change the color to the guide color
     *
     * @param status the status of distance between camera and target object
     */
    public void updateStatus(Status status) {

        // CLOSE, FAR and OTHER share one branch and the same guide color.
        switch (status) {

            case PERFECT:
                if (mStyle == Style.CIRCLE) {
                    mGuideCircleTexture.setColor(GUIDE_COLOR_PERFECT);
                } else if (mStyle == Style.RECTANGLE){
                    if (mVariableColor) {
                        mGuideWindowTexture.drawGuide(GUIDE_COLOR_PERFECT);
                    }
                }
                break;
            case CLOSE:
            case FAR:
            case OTHER:
                if (mStyle == Style.CIRCLE) {
                    mGuideCircleTexture.setColor(GUIDE_COLOR_OTHERS);
                } else if (mStyle == Style.RECTANGLE){
                    if (mVariableColor) {
                        mGuideWindowTexture.drawGuide(GUIDE_COLOR_OTHERS);
                    }
                }
                break;
        }
    }

    public class RectangleWindowTexture extends BitmapTexture {

        public RectangleWindowTexture(iRenderer renderer) {
            super(renderer);
        }

        /**
         * Each call builds a fresh bitmap the size of the preview rect, truncated to whole pixels;
         * a zero width or height makes createBitmap throw IllegalArgumentException.
         */
        public void drawGuide(int color) {
            int strokeSize = 24;
            RectF rect = new RectF(CameraApp.sInstance.mPreviewRect);

            Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // SRC mode replaces every pixel, alpha included, so the bitmap starts fully
            // transparent.
            canvas.drawColor(0, PorterDuff.Mode.SRC);
            canvas.save();

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(OUTER_SHADOW_COLOR);
            paint.setStrokeWidth((float) strokeSize * mDensity);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is centered on the rect edges, so insetting by half its width keeps the
            // whole band inside the bitmap. At density 3 the 72-pixel band spans 0 to 72 pixels
            // from each edge.
            RectF rectShadow = new RectF(
                    (((float) strokeSize * mDensity) / 2),
                    (((float) strokeSize * mDensity) / 2),
                    rect.width() - (((float) strokeSize * mDensity) / 2),
                    rect.height() - (((float) strokeSize * mDensity) / 2));

            canvas.drawRect(rectShadow, paint);

            if (mVariableColor) {
                paint.setColor(color);
                paint.setStrokeWidth(mDensity);
                // The 1 dp guide line is centered on the band's inner edge, e.g. 70.5 to 73.5
                // pixels in at density 3.
                RectF guideRect = new RectF(
                        ((float) strokeSize * mDensity),
                        ((float) strokeSize * mDensity),
                        rect.width() - ((float) strokeSize * mDensity),
                        rect.height() - ((float) strokeSize * mDensity));

                canvas.drawRect(guideRect, paint);
            }

            // Hands the newly painted bitmap to the parent BitmapTexture, replacing the previous
            // guide.
            setBitmap(bitmap);
        }
    }
}
