/*
 * Draws one flat triangle whose three vertices each get their own RGBA color, optionally over a
 * drop shadow. Colors arrive as color objects or packed ints and are unpacked into a twelve-float
 * array. loadTexture fetches a VBO for the fixed vertex positions. onDraw binds that VBO and the
 * color array to the FRAME_2 shader, builds the MVP matrix, draws the shadow if enabled and then
 * draws the triangle. loadTexture must run before onDraw so the position attribute has a valid
 * buffer, and unloadTexture releases that buffer again.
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

/**
 * 2D color triangle texture
 */
public class TriangleTexture extends Texture {
    /**
     * Each vertex has three position floats (x, y, z), so the position stride is 3 * 4 = 12 bytes.
     */
    private static final int DATA_POSITION_SIZE = 3;
    private static final int VERTICES_DATA_STRIDE_BYTES = DATA_POSITION_SIZE * 4;
    private static final int VERTICES_DATA_POS_OFFSET = 0;

    private static final int COLOR_POSITION_SIZE = 4;
    private static final int COLOR_DATA_STRIDE_BYTES = COLOR_POSITION_SIZE * 4;

    /**
     * Twelve floats in all: one RGBA quadruple for each of the three vertices, in vertex order.
     */
    private static final int COLOR_DATA_LENGTH = 3 * COLOR_POSITION_SIZE;

    // Triangle vertices (x, y, z)
    private static final float VERTICES_DATA[] = {
        -1.0f,  -1.0f, 0.0f,
         1.0f,  -1.0f, 0.0f,
         0.0f,   1.0f, 0.0f
    };

    /**
     * Per-vertex colors as 0..1 floats. The color attribute reads this array directly on every
     * draw, so a later setColors call shows on the next frame.
     */
    private float mColors[] = new float[COLOR_DATA_LENGTH];
    private int mVertexVbo = 0;
    private DropShadow mDropShadow;
    private float mDropShadowScale;
    private boolean mHasDropShadow;

    public TriangleTexture(iRenderer renderer, GlToolBox.Color[] colors, boolean dropShadow) {
        super(renderer);
        setColors(colors);

        init(dropShadow);
    }

    public TriangleTexture(iRenderer renderer, int[] colors, boolean dropShadow) {
        super(renderer);
        setColors(colors);

        init(dropShadow);
    }

    public TriangleTexture(iRenderer renderer, GlToolBox.Color color, boolean dropShadow) {
        this(renderer, new GlToolBox.Color[] { color, color, color }, dropShadow);
    }

    public TriangleTexture(iRenderer renderer, int color, boolean dropShadow) {
        this(renderer, new int[] {color, color, color}, dropShadow);
    }

    private void init(boolean dropShadow) {
        // Set Drop Shadow
        setDropShadow(dropShadow);

        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Copies the four components of each color unchanged. Entry i fills floats 4i to 4i+3, so more
     * than three colors overflows mColors, and with fewer colors the remaining vertices keep their
     * earlier values (zero, transparent black, if never set).
     */
    private void setColors(GlToolBox.Color[] colors) {
        for(int i=0; i<colors.length; i++)
        {
            mColors[i * COLOR_POSITION_SIZE] = colors[i].mValue[0];
            mColors[i * COLOR_POSITION_SIZE+1] = colors[i].mValue[1];
            mColors[i * COLOR_POSITION_SIZE+2] = colors[i].mValue[2];
            mColors[i * COLOR_POSITION_SIZE+3] = colors[i].mValue[3];
        }
    }

    public synchronized void setColors(int[] colors) {
        for(int i=0; i<colors.length; i++)
        {
            // Scales each 0..255 channel to 0..1; for example 0x80FF0000 gives red 1.0, green 0,
            // blue 0 and alpha 128/255 ≈ 0.502.
            mColors[i * COLOR_POSITION_SIZE] = Color.red(colors[i]) / 255.0f;
            mColors[i * COLOR_POSITION_SIZE+1] = Color.green(colors[i]) / 255.0f;
            mColors[i * COLOR_POSITION_SIZE+2] = Color.blue(colors[i]) / 255.0f;
            mColors[i * COLOR_POSITION_SIZE+3] = Color.alpha(colors[i]) / 255.0f;
        }
    }

    /**
     * Enabling creates a new shadow and computes its scale once, and that scale is used for both
     * axes when drawing. Passing false only stops the shadow from being drawn in onDraw.
     */
    public void setDropShadow(boolean dropShadow) {
        mHasDropShadow = dropShadow;
        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            mDropShadowScale = DropShadow.calculateScale(250f);
        }
    }

    @Override
    public void loadTexture() {
        // The manager builds the VBO from the static three-vertex array, and unloadTexture hands
        // the returned id back.
        mVertexVbo = mRenderer.getVboManager().getCustomVbo(VERTICES_DATA);
    }

    @Override
    public void unloadTexture() {
        mRenderer.getVboManager().deleteVbo(mVertexVbo);
        mVertexVbo = 0;
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {

        Matrix.setIdentityM(mMvpMatrix, 0);
        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Retrieve shader and use it
        final Shader shader = mRenderer.getShader(ShaderFactory.Shaders.FRAME_2);
        shader.use();

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
            .set(DATA_POSITION_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                    VERTICES_DATA_POS_OFFSET, mVertexVbo);

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        // The shadow is drawn before this triangle's own uniforms and color attribute are set, so
        // the triangle is drawn on top of it.
        if (mHasDropShadow)
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR)
            .set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);

        shader.pushAttributes();

        // Draws three vertices starting at index 0; a strip of three vertices yields exactly one
        // triangle.
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, DATA_POSITION_SIZE);

        // Unbind vertex buffer
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Restores the renderer's default blending, because this draw switched to standard
        // source-alpha blending at its start.
        mRenderer.resetBlendFunc();
    }

}
