/*
 * Draws a full or partial ring with the CIRCLE shader as a four-vertex triangle strip taken from
 * the renderer's shared vertex buffer. An optional drop shadow is drawn first with the same
 * shader. Colours are kept as four RGBA entries, one per strip vertex, in a 16-float array.
 * Angles, ring size and dash pattern are sent as uniforms on every draw. Nothing is loaded or
 * unloaded: onDraw sets up all GL state itself, enabling alpha blending and restoring the
 * renderer's blend function afterwards.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute.AttributeKey;
import com.motorola.camera.ui.widgets.gl.ProgramUniform.UniformKey;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory.Shaders;
import com.motorola.camera.ui.widgets.gl.VboManager.VboType;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class CircleTexture extends Texture {

    private static final int DATA_POSITION_SIZE = 3;
    private static final int COLOR_POSITION_SIZE = 4;
    /**
     * Four colours times four components each.
     */
    private static final int COLOR_DATA_LENGTH = 16;
    private static final int VERTICES_DATA_STRIDE_BYTES = DATA_POSITION_SIZE * 4;
    private static final int COLOR_DATA_STRIDE_BYTES = COLOR_POSITION_SIZE * 4;
    private static final int VERTICES_DATA_POS_OFFSET = 0;

    private float[] mColors = new float[COLOR_DATA_LENGTH];
    /**
     * Start and end angles passed to the shader; the default 0 to 360 draws the whole ring.
     */
    private float[] mAngles = new float[]{0, 360};
    private float[] mSize = new float[]{1, 1};
    // On, off
    private float[] mDash = new float[]{0, 0};
    private DropShadow mDropShadow;
    private boolean mHasDropShadow;
    private float mDropShadowScale;

    public CircleTexture(iRenderer renderer, GlToolBox.Color[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        init(hasDropShadow);
    }

    public CircleTexture(iRenderer renderer, GlToolBox.Color color, boolean hasDropShadow) {
        super(renderer);
        setColor(color);
        init(hasDropShadow);
    }

    public CircleTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        init(hasDropShadow);
    }

    public CircleTexture(iRenderer renderer, int color, boolean hasDropShadow) {
        super(renderer);
        setColor(color);
        init(hasDropShadow);
    }

    private void init(boolean hasDropShadow) {
        setDropShadow(hasDropShadow);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public synchronized void setColors(int[] colors) {
        // Each packed colour is split into components divided by 255; for example, 0xFF808080
        // gives 128/255 ≈ 0.502 for red, green and blue and 1 for alpha. More than four colours
        // throws ArrayIndexOutOfBoundsException, and fewer leave the later entries as they were.
        for (int i = 0; i < colors.length; i++) {
            mColors[i * COLOR_POSITION_SIZE] = Color.red(colors[i]) / 255f;
            mColors[i * COLOR_POSITION_SIZE + 1] = Color.green(colors[i]) / 255f;
            mColors[i * COLOR_POSITION_SIZE + 2] = Color.blue(colors[i]) / 255f;
            mColors[i * COLOR_POSITION_SIZE + 3] = Color.alpha(colors[i]) / 255f;
        }
    }

    public void setColors(GlToolBox.Color[] colors) {
        for (int i = 0; i < colors.length; i++) {
            // Components are copied as they are, with no scaling by 255.
            mColors[i * COLOR_POSITION_SIZE] = colors[i].mValue[0];
            mColors[i * COLOR_POSITION_SIZE + 1] = colors[i].mValue[1];
            mColors[i * COLOR_POSITION_SIZE + 2] = colors[i].mValue[2];
            mColors[i * COLOR_POSITION_SIZE + 3] = colors[i].mValue[3];
        }
    }

    public void setColor(GlToolBox.Color color) {
        // Repeating the colour four times gives every vertex the same colour, so the ring is drawn
        // without a gradient.
        setColors(new GlToolBox.Color[]{color, color, color, color});
    }

    public void setColor(int color) {
        setColors(new int[]{color, color, color, color});
    }

    public void setBorderWidth(float width) {
        mSize = new float[]{width, width};
    }

    /** Sets the ring's width as a fraction of the radius, along x and y. */
    public void setSize(float x, float y) {
        mSize = new float[]{x, y};
    }

    public float getBorderWidth() {
        return mSize[0];
    }

    public void setDropShadow(boolean hasDropShadow) {
        mHasDropShadow = hasDropShadow;
        // Turning the shadow off only clears the flag and keeps the object. Turning it on builds a
        // new one with the scale for a focal distance of 250, which replaces any earlier
        // setDropShadowScale value.
        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            mDropShadowScale = DropShadow.calculateScale(250);
        }
    }

    public void setDropShadowScale(float focalDistance) {
        mDropShadowScale = DropShadow.calculateScale(focalDistance);
    }

    @Override
    public void loadTexture() {
        // Do nothing
    }

    @Override
    public void unloadTexture() {
        // Do nothing
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = mRenderer.getShader(Shaders.CIRCLE);
        shader.use();

        shader.getProgramAttribute(AttributeKey.POSITION).set(
                DATA_POSITION_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VERTICES_DATA_POS_OFFSET,
                mRenderer.getVboManager().getVboId(VboType.VERTICES));
        // Unlike the chart textures, the projection is folded in here, because this texture draws
        // itself rather than through children.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        if (mHasDropShadow) {
            // The shadow is drawn before the ring's own uniforms are set, so the ring is drawn
            // after it.
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        shader.setUniformValue(UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(UniformKey.OPACITY, mAlpha);
        // The radius uniform is always 1.
        shader.setUniformValue(UniformKey.RADIUS, 1f);
        shader.setUniformValue(UniformKey.ANGLES, mAngles);
        shader.setUniformValue(UniformKey.SIZE, mSize);
        shader.setUniformValue(UniformKey.DASH, mDash);
        shader.getProgramAttribute(AttributeKey.COLOR).set(
                COLOR_POSITION_SIZE,
                GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);
        shader.pushAttributes();
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the array buffer and restores the renderer's blend function, so later draws do
        // not inherit this texture's buffer or alpha blending.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        mRenderer.resetBlendFunc();
    }

    public void setAngles(float start, float end) {
        mAngles = new float[]{start, end};
    }

    public void setDash(float on, float off) {
        mDash = new float[]{on, off};
    }
}
