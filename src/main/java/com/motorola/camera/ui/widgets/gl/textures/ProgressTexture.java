/*
 * Draws a horizontal progress bar: a unit square split at the progress point, with the start color
 * to the left and the end color to the right. setProgress moves the split vertices in a local
 * array and marks it dirty, and the next onDraw copies that array into the VBO made by
 * loadTexture. Both methods are synchronized, so a draw never uploads a half-moved array.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class ProgressTexture extends Texture {
    private static final int VERTICES_COUNT = 8;
    private static final int VERTICES_DATA_STRIDE_BYTES = 3 * Float.BYTES;
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Two quads in triangle-strip order: vertices 0–3 span x from -0.5 to 0, and vertices 4–7 span
     * 0 to 0.5. Vertices 2–5 always share one x, so the strip triangles joining the two quads have
     * no area.
     */
    private float[] mVertices = {
            -0.5f,  0.5f, 0.0f,
            -0.5f, -0.5f, 0.0f,
            0.0f,  0.5f, 0.0f,
            0.0f, -0.5f, 0.0f,

            0f,  0.5f, 0.0f,
            0f, -0.5f, 0.0f,
            0.5f,  0.5f, 0.0f,
            0.5f, -0.5f, 0.0f,
    };

    private static final int COLOR_POSITION_SIZE = 4;
    private static final int COLOR_DATA_STRIDE_BYTES = COLOR_POSITION_SIZE * Float.BYTES;
    private static final int VERTICE_SIZE = 3;
    private static final int COLOR_DATA_LENGTH = VERTICES_COUNT * COLOR_POSITION_SIZE;

    private float[] mColors = new float[COLOR_DATA_LENGTH];

    private volatile boolean mDirty;
    private float mProgress;
    private int mVertexVbo = 0;

    public ProgressTexture(iRenderer renderer, int startColor, int endColor) {
        super(renderer);
        setColors(startColor, endColor);
    }

    /**
     * Gives vertices 0–3 startColor and vertices 4–7 endColor, scaling each 0–255 channel to 0–1,
     * so 0x80FF0000 becomes 1, 0, 0, about 0.502. Colors reach the shader as a client array on
     * every draw, so this needs no dirty flag.
     */
    public void setColors(int startColor, int endColor) {
        int i;
        for (i = 0; i < 4; i++) {
            mColors[i * 4] = (float)Color.red(startColor) / 255f;
            mColors[i * 4 + 1] = (float)Color.green(startColor) / 255f;
            mColors[i * 4 + 2] = (float)Color.blue(startColor) / 255f;
            mColors[i * 4 + 3] = (float)Color.alpha(startColor) / 255f;
        }

        for (i = 4; i < 8; i++) {
            mColors[i * 4] = (float)Color.red(endColor) / 255f;
            mColors[i * 4 + 1] = (float)Color.green(endColor) / 255f;
            mColors[i * 4 + 2] = (float)Color.blue(endColor) / 255f;
            mColors[i * 4 + 3] = (float)Color.alpha(endColor) / 255f;
        }
    }

    @Override
    public synchronized void loadTexture() {
        mVertexVbo = mRenderer.getVboManager().getCustomVbo(mVertices);
    }

    @Override
    public void unloadTexture() {
        mRenderer.getVboManager().deleteVbo(mVertexVbo);
        mVertexVbo = 0;
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Uploads only after a progress change, not on every frame.
        if (mDirty) {
            GlToolBox.setVboFloats(mVertexVbo, mVertices);
            mDirty = false;
        }
        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.FRAME_2);
        shader.use();

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(
                VERTICE_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VERTICES_DATA_POS_OFFSET, mVertexVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR).set(
                COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);

        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.pushAttributes();

        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES_COUNT);
        // Resets GL_ARRAY_BUFFER to 0, because in GLES a bound array buffer makes later
        // client-side attribute arrays be read as offsets into it.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public float getScaledWidth() {
        // Multiplies the x scale of the three mScales slots, counting a null slot as 1; x scales
        // 2, 300 and null give 600.
        float width = 1;
        for (int i = 0; i < 3; i++) {
            width *= mScales[i] != null ? mScales[i].x : 1;
        }
        return width;
    }

    @Override
    public float getScaledHeight() {
        float height = 1;
        for (int i = 0; i < 3; i++) {
            height *= mScales[i] != null ? mScales[i].y : 1;
        }
        return height;
    }

    public synchronized void setProgress(float progress) {
        // Clamps to 0–1, then sets x to progress − 0.5 for vertices 2–5 (array indices 6, 9, 12,
        // 15). A progress of 0.25 gives -0.25, so the start color covers a quarter of the width; 0
        // collapses the left quad and 1 collapses the right.
        mProgress = Math.min(1f, Math.max(0f, progress));

        // Move the x coordinate of the middle vertices to the progress position
        mVertices[6] = mProgress - 0.5f;
        mVertices[9] = mVertices[6];
        mVertices[12] = mVertices[6];
        mVertices[15] = mVertices[6];

        mDirty = true;
    }

    public synchronized float getProgress() {
        return mProgress;
    }
}
