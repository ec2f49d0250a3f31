/*
 * Draws one straight segment between two 3D points in a flat color with alpha blending. setVerts
 * writes both endpoints into a six-float array and, once loadTexture has allocated the direct
 * buffer, mirrors them into it. Each render builds a model-view-projection matrix and passes the
 * endpoint array as the position attribute, with the color and opacity uniforms. It then draws
 * GL_LINES at the set width, and onPostDraw restores the renderer's blend function.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_LINES;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;

import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders a line within the GL environment
 */
public class LineTexture extends BatchDrawTexture {
    private static final int DATA_POSITION_SIZE = 3; // Vector3
    /**
     * Three floats per vertex at 4 bytes each give this 12-byte stride.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 12;

    /**
     * Two endpoints of x, y, z each, so the draw count is 6 / 3 = 2 vertices.
     */
    private float[] mVertices = {0,0,0, 0,0,0};
    private FloatBuffer mVertexBuffer;

    private GlToolBox.Color mColor;

    private float mLineWidth = 1;


    public LineTexture(iRenderer renderer, GlToolBox.Color color) {
        super(renderer);
        this.setColor(color);
    }


    public synchronized void setColor(GlToolBox.Color color) {
        mColor = color;
    }


    public synchronized void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }


    /**
     * Set the two vertices of the line
     * @param v1 Vector3 of first point on line
     * @param v2 Vector3 of second point on line
     */
    public synchronized void setVerts(Vector3F v1, Vector3F v2) {
        mVertices[0] = v1.x;
        mVertices[1] = v1.y;
        mVertices[2] = v1.z;
        mVertices[3] = v2.x;
        mVertices[4] = v2.y;
        mVertices[5] = v2.z;
        // Before loadTexture the buffer does not exist, so only the array changes; loadTexture
        // copies it in later.
        if (mVertexBuffer != null) {
            mVertexBuffer.put(mVertices).position(0);
        }
    }


    @Override
    public synchronized void loadTexture() {
        // Direct, native-order buffer of 6 floats at 4 bytes each, 24 bytes in all.
        mVertexBuffer = ByteBuffer.allocateDirect(mVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mVertexBuffer.put(mVertices).position(0);
        // Identity model matrix, so the endpoints reach the view transform unchanged.
        Matrix.setIdentityM(mMMatrix,0);
    }


    @Override
    public void unloadTexture() {

    }


    @Override
    public boolean onPreDraw() {
        return true;
    }


    @Override
    public Shader onProgramSetup() {
        // Standard alpha blending, so the opacity uniform fades the line over what lies behind it.
        GlToolBox.blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        Shader program = mRenderer.getShader(ShaderFactory.Shaders.FRAME_1);
        program.use();
        return program;
    }


    @Override
    public void onRender(Shader program, float[] viewMatrix, float[] projectionMatrix) {
        // Reset matrix
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Prepare matrix for this draw
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        // The raw endpoint array, not the buffer, is handed to the position attribute.
        ProgramAttribute position = program.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        position.set(DATA_POSITION_SIZE, GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, mVertices);
        program.pushAttributes();

        program.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        program.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        program.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor.mValue);

        // Line width is set on every draw because it is shared GL state.
        GlToolBox.lineWidth(mLineWidth);
        GlToolBox.drawArrays(GL_LINES, 0, mVertices.length / DATA_POSITION_SIZE);
    }


    @Override
    public void onPostDraw(Shader program) {
        // Restores the renderer's blend function after the alpha blending set in onProgramSetup.
        mRenderer.resetBlendFunc();
    }
}
