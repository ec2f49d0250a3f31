/*
 * Draws a rectangle outline as a four-point line loop, in a single uniform color and an adjustable
 * line width. setRect writes the corners into a client-side vertex array that onDraw hands
 * straight to the shader, so no VBO is loaded or freed. The setters and onDraw are synchronized on
 * the instance, so a draw never sees a half-written rectangle.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class RectangleTexture extends Texture {
    private static final int DATA_POSITION_SIZE = 3;
    private static final int VERTICES_DATA_STRIDE_BYTES = DATA_POSITION_SIZE * Float.BYTES;
    /**
     * Four vertices of x, y and z; z stays 0.
     */
    private static final int VERTICES_LENGTH = 3 * 4;

    private float    mLineWidth;
    float[]          mVertices;
    private float[]  mColor;
    private RectWrapper mRect;

    public RectangleTexture(iRenderer renderer, int color) {
        super(renderer);
        mVertices = new float[VERTICES_LENGTH];
        mLineWidth = 1f;
        mColor = new float[4];
        setColor(color);
        // Starts hidden, and the vertex array holds all zeros until setRect is called.
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public RectangleTexture(iRenderer renderer, GlToolBox.Color color) {
        super(renderer);
        mVertices = new float[VERTICES_LENGTH];
        mLineWidth = 1f;
        mColor = new float[4];
        setColor(color);
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    @Override
    public synchronized void loadTexture() {
    }

    @Override
    public void unloadTexture() {
        // Not required
    }

    public synchronized void setColor(GlToolBox.Color color) {
        mColor[0] = color.mValue[0];
        mColor[1] = color.mValue[1];
        mColor[2] = color.mValue[2];
        mColor[3] = color.mValue[3];
    }

    public synchronized void setColor(int color) {
        // Scales each 0–255 channel to 0–1; the result feeds the COLOR uniform, so the whole
        // outline is one color.
        mColor[0] = (float)Color.red(color) / 255f;
        mColor[1] = (float)Color.green(color) / 255f;
        mColor[2] = (float)Color.blue(color) / 255f;
        mColor[3] = (float)Color.alpha(color) / 255f;
    }

    public synchronized void setLineWidth(float width) {
        mLineWidth = width;
    }

    public synchronized void setRect(RectWrapper rect) {
        mRect = rect;
        // Corners go in loop order: 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right, with x
        // at indices 0, 3, 6, 9 and y at 1, 4, 7, 10. The loop closes from top-right back to
        // top-left, and the wrapper itself is kept for getRect.
        mVertices[0] = rect.mRectF.left;
        mVertices[3] = rect.mRectF.left;
        mVertices[1] = rect.mRectF.top;
        mVertices[10] = rect.mRectF.top;
        mVertices[4] = rect.mRectF.bottom;
        mVertices[7] = rect.mRectF.bottom;
        mVertices[6] = rect.mRectF.right;
        mVertices[9] = rect.mRectF.right;
    }

    @Override
    public synchronized RectWrapper getRect() {
        return mRect;
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);

        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.FRAME_1);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(DATA_POSITION_SIZE,
                        GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, mVertices);
        shader.pushAttributes();
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);

        // Sets the GL line width on every draw, because that width is shared GL state that other
        // draws can change.
        GlToolBox.lineWidth(mLineWidth);
        GlToolBox.drawArrays(GLES20.GL_LINE_LOOP, 0, VERTICES_LENGTH / DATA_POSITION_SIZE);
    }
}
