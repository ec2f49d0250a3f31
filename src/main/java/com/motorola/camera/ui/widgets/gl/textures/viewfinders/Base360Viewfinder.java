package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Base for 360 viewfinders: the preview is scaled to the view size, and taps near the view edges
 * can be filtered out.
 */
public abstract class Base360Viewfinder extends ViewfinderTexture {

    private static final float VIEW_EDGE_THICKNESS = 25;
    protected PreviewSize mViewSize;

    public Base360Viewfinder(final iRenderer renderer, final iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
    }

    @Override
    public void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
        mViewSize = viewSize;
        // Only viewSize is used; previewSize is ignored. Each axis gets half the view size, e.g.
        // 1080x1920 gives a scale of 540x960.
        mPreviewScale = new Vector3F(mViewSize.width / 2f, mViewSize.height / 2f, 1);
    }

    /**
     * Indicates whether the given position lies on the edge of the view, so the 360 camera
     * viewfinder can ignore taps on its edges.
     * @param pX    x position
     * @param pY    y position
     * @return      true if the position is on the edge of the view
     */
    protected synchronized boolean isUiEventOnViewEdge(float pX, float pY) {

        boolean isOnViewEdge = false;

        // In the natural orientations (0 / 180) the x-coordinate is checked against the width,
        // otherwise the y-coordinate is checked against the height.
        boolean isNaturalOrientation = mDisplayOrientation == 0
                || mDisplayOrientation == 180;

        float miniViewEdgeSize = (isNaturalOrientation) ? mViewSize.width : mViewSize.height;
        float positionToCheck = (isNaturalOrientation) ? pX : pY;
        // When checking on y, the navigation bar size is taken into account.
        float offset = (isNaturalOrientation) ? 0f : mRenderer.getNavBarSize().y;
        // Density turns the edge thickness into pixels, e.g. 25 * 3.0 = 75. On the y axis the
        // navigation bar size is added on top.
        float touchableMiniViewBarThickness = VIEW_EDGE_THICKNESS * mRenderer.getSurfaceDensity()
                + offset;

        // For example, width 1080 and thickness 75 give an edge wherever |x| > 540 - 75 = 465.
        if (Math.abs(positionToCheck) > (miniViewEdgeSize / 2f) - touchableMiniViewBarThickness) {
            isOnViewEdge = true;
        }

        return isOnViewEdge;
    }

}
