/*
 * Draws a segmentation guide overlay as two circles: a wide shadow ring and a thin guide ring on
 * top of it. setViewSize stores the view size and calls layout, which sizes both circles from it,
 * so it must run before layout or getCircleHeight. setStatus only recolors the guide ring, and
 * load, unload and draw are passed to both circles.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A class to control the segmentation overlay. Include an outter shadow texture
 * and a guide circle texture.
 */
public class SegmentationOverlayTexture extends Texture {

    /**
     * Only PERFECT gives the guide ring a different color; the other three values share one color.
     */
    public enum Status {
        PERFECT,
        CLOSE,
        FAR,
        OTHER,
    }

    private float mDensity;

    private CircleTexture mOuterShadowTexture;
    private CircleTexture mGuideCircleTexture;

    private PreviewSize mViewSize;

    /**
     * MARGIN and GUIDE_WIDTH are multiplied by the surface density in layout, so both scale with
     * screen density.
     */
    private static final float MARGIN = 40.0f;
    private static final float GUIDE_WIDTH = 3.0f;
    private static final int OUTER_SHADOW_COLOR = CameraApp.getInstance()
            .getColor(R.color.segmentation_outer_shadow);
    private static final int GUIDE_COLOR_PERFECT = CameraApp.getInstance()
            .getColor(R.color.app_theme);
    private static final int GUIDE_COLOR_OTHERS = CameraApp.getInstance()
            .getColor(R.color.segmentation_guide);

    public SegmentationOverlayTexture(iRenderer renderer) {
        super(renderer);
        mDensity = mRenderer.getSurfaceDensity();
        mOuterShadowTexture = new CircleTexture(mRenderer, OUTER_SHADOW_COLOR, false);
        mGuideCircleTexture = new CircleTexture(mRenderer, GUIDE_COLOR_OTHERS, false);
    }

    @Override
    public void loadTexture() {
        mOuterShadowTexture.loadTexture();
        mGuideCircleTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mOuterShadowTexture.unloadTexture();
        mGuideCircleTexture.unloadTexture();
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
        layout();
    }

    /**
     * A null status throws a NullPointerException, because switch on an enum dereferences it.
     */
    public void setStatus(Status status) {
        switch (status) {
            case PERFECT:
                mGuideCircleTexture.setColor(GUIDE_COLOR_PERFECT);
                break;
            case FAR:
            case CLOSE:
            case OTHER:
                mGuideCircleTexture.setColor(GUIDE_COLOR_OTHERS);
                break;
        }
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // setup MVP matrix
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // The shadow is drawn first, so the guide ring lands on top of it; both use the same MVP
        // matrix.
        mOuterShadowTexture.draw(mMvpMatrix, projectionMatrix);
        mGuideCircleTexture.draw(mMvpMatrix, projectionMatrix);
    }

    public void layout() {
        // outter shadow circle
        float outerShadowRadius = Math.max(mViewSize.width, mViewSize.height);
        float circleRadius = mViewSize.width / 2f - MARGIN * mDensity;
        float outerShadowWidth = outerShadowRadius - circleRadius;
        // The border is passed as a ratio to the radius. For example, 1080x1920 at density 3 gives
        // 1920 - 420 = 1500, and 1500/1920 ≈ 0.78.
        mOuterShadowTexture.setBorderWidth(outerShadowWidth / outerShadowRadius);
        mOuterShadowTexture.setPreScale(outerShadowRadius, outerShadowRadius, 1f);
        // guide circle
        circleRadius = mViewSize.width / 2f - MARGIN * mDensity;
        mGuideCircleTexture.setVisibility(true);
        // With a radius of 420 and density 3, the ratio is 9/420 ≈ 0.021.
        mGuideCircleTexture.setBorderWidth((GUIDE_WIDTH * mDensity) / circleRadius);
        mGuideCircleTexture.setPreScale(circleRadius, circleRadius, 1f);
    }

    /**
     * This is the guide ring's radius, the same value computed in layout, so it depends only on
     * the view width.
     */
    public float getCircleHeight() {
        return mViewSize.width / 2f - MARGIN * mDensity;
    }
}
