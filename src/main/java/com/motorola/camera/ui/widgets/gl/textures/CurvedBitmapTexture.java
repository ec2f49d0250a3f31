/*
 * Builds a strip of vertices along a circular arc so a bitmap appears bent like part of a
 * cylinder, and draws it through its own perspective frustum. initVertexData must be called to
 * supply the vertices. setScreenTranslation sets the frustum that draw uses in place of the
 * caller's projection. onProgramSetup binds the interleaved positions and texture coordinates from
 * the vertex buffer to the BITMAP shader.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute.AttributeKey;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory.Shaders;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class CurvedBitmapTexture extends BitmapTexture {

    private static final int POSITION_DATA_SIZE = 3;
    private static final int NORMAL_DATA_SIZE = 2;
    /**
     * Each vertex is five floats, x, y, z then u, v, making 20 bytes; texture coordinates start 12
     * bytes in.
     */
    private static final int VERTICES_DATA_STRIDE = POSITION_DATA_SIZE + NORMAL_DATA_SIZE;
    private static final int VERTICES_DATA_STRIDE_BYTES = VERTICES_DATA_STRIDE * 4;

    private static final int VBO_POSITION_OFFSET = 0;
    private static final int VBO_NORMAL_OFFSET = POSITION_DATA_SIZE * 4;

    /**
     * The arc is split into 100 slices, giving 101 vertex pairs (202 vertices) in the strip.
     */
    private final static int DEGREE_OF_SIMULATION = 100;

    private float[] mProjectMatrix = new float[16];

    public CurvedBitmapTexture(iRenderer renderer) {
        super(renderer);
        Matrix.setIdentityM(mProjectMatrix, 0);
    }

    public void initVertexData(float degree, float radius, float height) {
        // radius of the arc that spans the given length over the given degrees
        double ratio = radius / Math.toRadians(degree);
        float jDegree = degree / DEGREE_OF_SIMULATION;
        float j = 0;
        // That is (100 + 1) pairs × 5 floats × 2 vertices = 1010 floats.
        float[] vertexData = new float[(DEGREE_OF_SIMULATION + 1) * VERTICES_DATA_STRIDE * 2];
        // The first pair sits at angle +degree/2. Positions use x = r·sin θ and z = -r + r·cos θ,
        // so the arc's middle touches z = 0 and its ends bend back. Bottom vertices take v = 1 and
        // top vertices v = 0. u runs from 1 down to 0 because 0.01 is one hundredth per step.
        vertexData[0] = (float) (ratio * Math.sin(Math.toRadians(degree / 2.0 - j * jDegree)));
        vertexData[1] = -height / 2;
        vertexData[2] = (float) (-ratio + ratio * Math.cos(Math.toRadians(degree / 2.0 - j * jDegree)));
        vertexData[3] = 1 - j * 0.01f;
        vertexData[4] = 1;
        vertexData[5] = (float) (ratio * Math.sin(Math.toRadians(degree / 2.0 - j * jDegree)));
        vertexData[6] = height / 2;
        vertexData[7] = (float) (-ratio + ratio * Math.cos(Math.toRadians(degree / 2.0 - j * jDegree)));
        vertexData[8] = 1 - j * 0.01f;
        vertexData[9] = 0;
        // Iteration i writes pair j = i + 1 at offset 10·j. The last pair, j = 100, lands at angle
        // -degree/2 with u = 0.
        for (int i = 0; i < DEGREE_OF_SIMULATION; i++) {
            j++;
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 10] = (float) (ratio * Math.sin(Math.toRadians(degree / 2.0 - j * jDegree)));
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 11] = -height / 2;
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 12] = (float) (-ratio + ratio * Math.cos(Math.toRadians(degree / 2.0 - j * jDegree)));
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 13] = 1 - j * 0.01f;
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 14] = 1;
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 15] = (float) (ratio * Math.sin(Math.toRadians(degree / 2.0 - j * jDegree)));
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 16] = height / 2;
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 17] = (float) (-ratio + ratio * Math.cos(Math.toRadians(degree / 2.0 - j * jDegree)));
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 18] = 1 - j * 0.01f;
            vertexData[i * VERTICES_DATA_STRIDE * 2 + 19] = 0;
        }
        setVerticesData(vertexData);
    }

    public void setScreenTranslation(PreviewSize viewSize, float x, float y, float z) {
        // The frustum is shifted by -x and -y so the curved image appears offset on screen; with a
        // 1080-wide view and x = 0 it spans -540 to 540. The near plane is 20 - 0.01 + z and the
        // far plane is 100.
        Matrix.frustumM(mProjectMatrix, 0, (-viewSize.width / 2f) - x,
                (viewSize.width / 2f) - x,
                (-viewSize.height / 2f) - y,
                (viewSize.height / 2f) - y,
                20 - 0.01f + z,
                100);
    }

    @Override
    public void draw(float[] viewMatrix, float[] projectMatrix) {
        // The projection passed by the caller is ignored in favour of the frustum built in
        // setScreenTranslation.
        super.draw(viewMatrix, mProjectMatrix);
    }

    /**
     * Only sets the base-class mDeleteTex flag; the bitmap texture is not released during this
     * call.
     */
    public synchronized void clearBitmap() {
        // delete bitmap texture
        mDeleteTex = true;

    }

    @Override
    public synchronized Shader onProgramSetup() {
        // set blend function
        setBlendFunc();

        // set shader
        Shader shader = mRenderer.getShader(Shaders.BITMAP);
        shader.use();
        // Positions and texture coordinates come from the same buffer with a 20-byte stride,
        // starting at bytes 0 and 12.
        shader.getProgramAttribute(AttributeKey.POSITION).set(
                POSITION_DATA_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VBO_POSITION_OFFSET,
                mVbo);
        shader.getProgramAttribute(AttributeKey.TEXTURE_COORD).set(
                NORMAL_DATA_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VBO_NORMAL_OFFSET,
                mVbo);

        shader.pushAttributes();
        return shader;
    }
}
