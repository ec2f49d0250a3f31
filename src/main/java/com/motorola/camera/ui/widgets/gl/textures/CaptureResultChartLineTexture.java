/*
 * Draws a scrolling line chart of the most recent 200 values as a GL line strip, using the frame
 * shader with one solid color. onValue writes each value into a fixed ring of vertices whose x
 * positions loadTexture lays out once, so loadTexture must run before drawing. setRange scales the
 * y axis, and onDraw shifts and draws both parts of the ring so the newest value sits at the right
 * edge. Every mutator and onDraw synchronize on the instance.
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

public class CaptureResultChartLineTexture extends Texture {
    private static final int BUFFER_LENGTH = 200;

    private static final int DATA_POSITION_SIZE = 3;
    private static final int VERTICES_DATA_STRIDE_BYTES = 4 * DATA_POSITION_SIZE;
    /**
     * One more vertex than values: vertex 0 only receives the last value carried over at
     * wraparound, so the new trace joins the old one.
     */
    private static final int DATA_POSITION_COUNT = BUFFER_LENGTH + 1;

    private float mLineWidth;
    private float mColor[] = new float[4];

    /**
     * Interleaved x, y, z per vertex: x is fixed by loadTexture, y holds values, and z stays 0.
     */
    private float[] mVertices = new float[DATA_POSITION_COUNT * DATA_POSITION_SIZE];
    /**
     * Next vertex to write; starts at 1 because vertex 0 is filled only on wraparound.
     */
    private int mVertexOffset = 1;
    private boolean mVerticesValid;

    public CaptureResultChartLineTexture(iRenderer renderer, int color, float lineWidth) {
        super(renderer);
        setColor(color);
        setLineWidth(lineWidth);
    }

    public synchronized void setColor(int color) {
        mColor[0] = Color.red(color) / 255f;
        mColor[1] = Color.green(color) / 255f;
        mColor[2] = Color.blue(color) / 255f;
        mColor[3] = Color.alpha(color) / 255f;
    }

    public synchronized void setLineWidth(float width) {
        mLineWidth = width;
    }

    /**
     * Pads the range by 10% each side and maps low to -1 and high to 1 as y*scale+translation;
     * e.g. 0..10 becomes -1..11, span 12, scale 1/6, translation -5/6. A near-zero range gets 1
     * added so the scale stays finite.
     */
    public synchronized void setRange(float low, float high) {
        float range = high - low;
        if (range < 0.0001f) {
            range += 1.0f;
        }
        range *= 0.1f;
        low -= range;
        high += range;

        float span = high - low;
        low = low * -2.0f / span;
        high = 2.0f / span;

        setPreScale(1.0f, high, 1.0f);
        setPreTranslation(0.0f, low - 1.0f, 0.0f);
    }

    @Override
    public synchronized void loadTexture() {
        // Vertex 1 lands at x -1, vertex 200 at 0.99, and vertex 0 one step left at -1.01.
        for (int i = 0; i < DATA_POSITION_COUNT; ++i) {
            mVertices[i * DATA_POSITION_SIZE] =
                (i - 1) * 2.0f / BUFFER_LENGTH - 1.0f;
        }
    }

    @Override
    public void unloadTexture() {}

    @Override
    protected synchronized void onDraw(float[] view, float[] projection) {
        // Before the first wrap at least two values (offset 3) are needed to form a line.
        if (!mVerticesValid && (mVertexOffset < 3)) {
            // Chart has no data with new offset, unable to render
            return;
        }

        // We can use the same frame shader
        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.FRAME_1);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).
            set(DATA_POSITION_SIZE, 5126, false, VERTICES_DATA_STRIDE_BYTES, mVertices);
            // Stride is 3 floats of 4 bytes per vertex
        shader.pushAttributes();

        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view, projection);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
        GlToolBox.lineWidth(mLineWidth);

        // Shifts left by the count of new values; e.g. offset 51 moves the old vertex 51 from x
        // -0.5 to -1.
        Matrix.translateM(mMvpMatrix, 0,
            -(mVertexOffset - 1) * 2.0f / BUFFER_LENGTH, 0.0f, 0.0f);

        if (mVerticesValid && (mVertexOffset > 1)) {
            shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
            GlToolBox.drawArrays(GLES20.GL_LINE_STRIP,
                mVertexOffset, DATA_POSITION_COUNT - mVertexOffset);
        }

        // The extra 2.0 moves the new vertices one full chart width right, placing vertex 0 where
        // the old trace ends.
        Matrix.translateM(mMvpMatrix, 0, 2.0f, 0.0f, 0.0f);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);

        if (mVerticesValid) {
            GlToolBox.drawArrays(GLES20.GL_LINE_STRIP, 0, mVertexOffset);
        } else {
            GlToolBox.drawArrays(GLES20.GL_LINE_STRIP, 1, mVertexOffset - 1);
        }
    }

    public synchronized void onValue(float value) {
        if (mVertexOffset >= DATA_POSITION_COUNT) {
            // Reached the end of the chart trace
            // Carry the last value over to the first vertex
            mVertices[1] = mVertices[DATA_POSITION_COUNT * DATA_POSITION_SIZE - 2];
            mVertexOffset = 1;
            mVerticesValid = true;
        }
        mVertices[mVertexOffset * DATA_POSITION_SIZE + 1] = value;
        ++mVertexOffset;
    }
}
