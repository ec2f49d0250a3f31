/*
 * Gives each GL component access to shared render state: sibling components looked up by draw
 * order, projection, view and preview texture matrices, the texture atlas, the VBO manager, the
 * viewport and blend reset.
 */
package com.motorola.camera.ui.widgets.gl;

public interface iTextureManager {

    public enum Projection{
        /** Orthographic projection */
        ORTHO,

        /** Normal perspective camera */
        PERSPECTIVE
    }

    /**
     * ViewfinderSwitch uses this to place itself between its siblings; iGlComponent.checkCollision
     * skips a null result.
     */
    public iGlComponent getComponent(DrawOrder order);

    public float[] getHudProjectionMatrix();

    public float[] getCameraProjectionMatrix();
    public void setProjectionMatrices(Matrices matrices);

    public float[] getViewMatrix();
    public void setViewMatrix(float[] matrix);

    public float[] getCameraPreviewSTMatrix();
    public void setCameraPreviewSTMatrix(float[] matrix);

    public iTextureAtlas getTextureAtlas();
    public void atlasLoaded();

    public VboManager getVboManager();

    public int[] getViewPort();
    public void setViewPort(int[] viewport);

    public void setProjection(Projection projection);

    public Vector3F getViewMatrixOffsetFromOrigin();
    public void setViewMatrixOffsetFromOrigin(Vector3F offset);

    public void resetBlendFunc();
}
