/*
 * Bends a flat rectangle around an arc so it can swing in depth, and draws it with its own
 * perspective frustum shifted by two stored translations. set3dTranslationX and set3dTranslationY
 * rewrite the twelve coordinates in mVertices, which hold four corners of x, y and z. The two
 * screen-translation setters store offsets and raise mUpdateProjectMatrix. onDraw shares a lock
 * with those setters and rebuilds mProjectMatrix only when that flag is raised and a preview size
 * is known. It always hands that matrix, not the caller's, to the parent draw.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.Matrix;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SelfieRectangleTexture extends RectangleTexture
{
    /**
     * Names the two slots of mTranslation: ordinal 0 holds the pre-screen offset and ordinal 1 the
     * post-screen offset.
     */
    private enum Translations
    {
        PRE_TRANSLATE,
        POST_TRANSLATE
    }

    private PreviewSize mPreviewSize;

    private float [] mProjectMatrix = new float[16];

    /**
     * Raised by either translation setter and cleared in onDraw once the frustum has been rebuilt,
     * so the matrix is rebuilt at most once per change.
     */
    private boolean mUpdateProjectMatrix = false;

    /**
     * Per-axis sums of the pre and post translations, taken at the last frustum rebuild.
     */
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private float mOffsetZ = 0;

    /**
     * Both slots start at zero, so setting only one translation still gives onDraw a full pair to
     * add.
     */
    private Vector3F [] mTranslation =
        new Vector3F[] { new Vector3F(0,0,0), new Vector3F(0,0,0)};

    /**
     * Creates a rectangle located in 3D space, rendered with the given color.
     *
     * @param rdr the Renderer that this rectangle is being added to.
     * @param color color this rectangle should be if textures aren't being used
     */
    public SelfieRectangleTexture(iRenderer rdr, GlToolBox.Color color)
    {
        super(rdr, color);
    }

    @SuppressWarnings("nls")
    public void set3dTranslationX(float rotX,
            float swipeY,
            float cameraZ,
            float canvasX,
            float canvasY)
    {
        // The bend angle is rotX scaled by swipeY/cameraZ, and the arc radius is cameraZ divided
        // by rotX in radians. For example, rotX 90, cameraZ 100 and swipeY 0 give thetaZ 0 and
        // hypot about 63.66, so every z term becomes hypot minus hypot, which is 0, and the
        // rectangle lies flat. A rotX of zero divides by zero in double arithmetic and yields
        // non-finite coordinates.
        double thetaZ = Math
                .toRadians(rotX * swipeY / cameraZ);
        double hypot = cameraZ / Math.toRadians(rotX);

        // Update the vertices
        // Top-Left
        mVertices[0] = (float) (hypot * Math.sin(thetaZ) - canvasX * Math.cos(thetaZ) / 2d);
        mVertices[1] = -canvasY / 2f;
        mVertices[2] = (float) ((hypot * Math.cos(thetaZ)) + (canvasX * Math.sin(thetaZ) / 2d)
                - hypot);
        // Top-Right
        mVertices[3] = (float) (hypot * Math.sin(thetaZ) + canvasX * Math.cos(thetaZ) / 2d);
        mVertices[4] = -canvasY / 2f;
        mVertices[5] = (float) ((hypot * Math.cos(thetaZ)) - (canvasX * Math.sin(thetaZ) / 2d)
                - hypot);
        // Bottom-Left
        mVertices[6] = (float) (hypot * Math.sin(thetaZ) + canvasX * Math.cos(thetaZ) / 2d);
        mVertices[7] = canvasY / 2f;
        mVertices[8] = (float) ((hypot * Math.cos(thetaZ)) - (canvasX * Math.sin(thetaZ) / 2d)
                - hypot);
        // Bottom-Right
        mVertices[9] = (float) (hypot * Math.sin(thetaZ) - canvasX * Math.cos(thetaZ) / 2d);
        mVertices[10] = canvasY / 2f;
        mVertices[11] = (float) ((hypot * Math.cos(thetaZ)) + (canvasX * Math.sin(thetaZ) / 2d)
                - hypot);
    }

    @SuppressWarnings("nls")
    public void set3dTranslationY(float rotY,
            float swipeX,
            float cameraZ,
            float canvasX,
            float canvasY)
    {
        // Same arc construction as the X variant, but the bend runs along y with a negated angle,
        // and x stays fixed at plus or minus half the canvas width.
        double thetaZ = -Math.toRadians(rotY * swipeX / cameraZ);
        double hypot = cameraZ / Math.toRadians(rotY);

        // Update the vertices
        // Top-Left
        mVertices[0] = -canvasX / 2f;
        mVertices[1] = (float) (hypot * Math.sin(thetaZ) - canvasY * Math.cos(thetaZ) / 2d);
        mVertices[2] = (float) ((hypot * Math.cos(thetaZ)) + (canvasY * Math.sin(thetaZ) / 2d)
                - hypot);
        // Top-Right
        mVertices[3] = -canvasX / 2f;
        mVertices[4] = (float) (hypot * Math.sin(thetaZ) + canvasY * Math.cos(thetaZ) / 2d);
        mVertices[5] = (float) ((hypot * Math.cos(thetaZ)) - (canvasY * Math.sin(thetaZ) / 2d)
                - hypot);
        // Bottom-Left
        mVertices[6] = canvasX / 2f;
        mVertices[7] = (float) (hypot * Math.sin(thetaZ) + canvasY * Math.cos(thetaZ) / 2d);
        mVertices[8] = (float) ((hypot * Math.cos(thetaZ)) - (canvasY * Math.sin(thetaZ) / 2d)
                - hypot);
        // Bottom-Right
        mVertices[9] = canvasX / 2f;
        mVertices[10] = (float) (hypot * Math.sin(thetaZ) - canvasY * Math.cos(thetaZ) / 2d);
        mVertices[11] = (float) ((hypot * Math.cos(thetaZ)) + (canvasY * Math.sin(thetaZ) / 2d)
                - hypot);
    }

    /**
     * A new Vector3F replaces the slot, so onDraw, which holds the same lock, always reads one
     * whole triple.
     */
    public synchronized void setPostScreenTranslation(float x, float y, float z)
    {
        mTranslation[Translations.POST_TRANSLATE.ordinal()] = new Vector3F(x, y, z);
        mUpdateProjectMatrix = true;
    }

    /**
     * Supplies the preview size the frustum is built from. Until this has been called once, onDraw
     * never builds a frustum.
     */
    public synchronized void setPreScreenTranslation(PreviewSize previewSize, float x, float y, float z)
    {
        mPreviewSize = previewSize;
        mTranslation[Translations.PRE_TRANSLATE.ordinal()] = new Vector3F(x, y, z);
        mUpdateProjectMatrix = true;
    }

    @Override
    protected synchronized void onDraw(float[] rdrMatrix, float[] projectionMatrix)
    {
        // Without a preview size the flag stays raised, so the rebuild happens on the first frame
        // after one arrives.
        if (mUpdateProjectMatrix && mPreviewSize != null)
        {
            mOffsetX = mTranslation[Translations.POST_TRANSLATE.ordinal()].x
                + mTranslation[Translations.PRE_TRANSLATE.ordinal()].x;
            mOffsetY = mTranslation[Translations.POST_TRANSLATE.ordinal()].y
                + mTranslation[Translations.PRE_TRANSLATE.ordinal()].y;
            mOffsetZ = mTranslation[Translations.POST_TRANSLATE.ordinal()].z
                + mTranslation[Translations.PRE_TRANSLATE.ordinal()].z;

            Matrix.setIdentityM(mProjectMatrix, 0);

            // The window is the preview size centred on the origin and shifted against the summed
            // offset. For example, width 1080 and mOffsetX 100 give left -640 and right 440. The
            // near plane moves with mOffsetZ from a base of 19.99, while the far plane stays at
            // 100.
            Matrix.frustumM(mProjectMatrix, 0,
                    // left, right
                    -mPreviewSize.width / 2f - mOffsetX, mPreviewSize.width / 2f - mOffsetX,
                    // bottom, top,
                    -mPreviewSize.height / 2f - mOffsetY, mPreviewSize.height / 2f - mOffsetY,
                    // near, far
                    mOffsetZ + 19.99f, 100f);

            mUpdateProjectMatrix = false;
        }

        // The caller's projection matrix is ignored here and the parent receives this texture's
        // own matrix.
        super.onDraw(rdrMatrix, mProjectMatrix);
    }

}
