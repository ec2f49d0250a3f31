package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A simple frame texture.
 */
public class FrameTexture extends Texture {
    /* Size of the position data in elements. */
    private static final int DATA_POSITION_SIZE = 3;
    /* Offset of the position data in the array. */
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    /* Stride of the position data in bytes. */
    private static final int VERTICES_DATA_STRIDE_BYTES = 12;

    /* Size of the color data in elements. */
    private static final int COLOR_POSITION_SIZE = 4;
    /* Length of the color data in elements. */
    private static final int COLOR_DATA_LENGTH = COLOR_POSITION_SIZE * 4;
    /* Stride of the color data in bytes. */
    private static final int COLOR_DATA_STRIDE_BYTES = 16;

    /* Colors (featuring alpha) for each of the four vertexes. */
    private float[] mColors = new float[COLOR_DATA_LENGTH];

    /* Flag that indicates whether to draw drop shadow or not. */
    private boolean mHasDropShadow;

    /* Drop shadow object. */
    private DropShadow mDropShadow;

    /* Scaling factor for drop shadow. */
    private float mDropShadowScale;

    /**
     * Constructor
     *
     * @param renderer    the renderer to be used with this texture.
     * @param colors      the colors for each vertex (0xAARRGGBB).
     * @param hasDropShadow {@code true} is frame should be drawn with a drop shadow or {@code false} is not.
     */
    public FrameTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        // Colors are stored before init; the draw reads them as one RGBA group per vertex.
        super(renderer);

        setColors(colors);

        init(hasDropShadow);
    }

    /**
     * Constructor
     *
     * @param renderer    the renderer to be used with this texture.
     * @param colors      the colors for each vertex.
     * @param hasDropShadow {@code true} is frame should be drawn with a drop shadow or {@code false} is not.
     */
    public FrameTexture(iRenderer renderer, GlToolBox.Color[] colors, boolean hasDropShadow) {
        super(renderer);

        setColors(colors);

        init(hasDropShadow);
    }

    /**
     * Constructor
     *
     * @param renderer    the renderer to be used with this texture.
     * @param color       the color used to draw the frame.
     * @param hasDropShadow {@code true} is frame should be drawn with a drop shadow or {@code false} is not.
     */
    public FrameTexture(iRenderer renderer, GlToolBox.Color color, boolean hasDropShadow) {
        // A single color is replicated to all four vertices, giving a flat frame.
        this(renderer, new GlToolBox.Color[]{color, color, color, color}, hasDropShadow);
    }

    /**
     * Constructor
     *
     * @param renderer    the renderer to be used with this texture.
     * @param color       the color used to draw the frame (0xAARRGGBB).
     * @param hasDropShadow {@code true} is frame should be drawn with a drop shadow or {@code false} is not.
     */
    public FrameTexture(iRenderer renderer, int color, boolean hasDropShadow) {
        this(renderer, new int[]{color, color, color, color}, hasDropShadow);
    }

    /**
     * Common initialization code.
     *
     * @param hasDropShadow {@code true} is frame should be drawn with a drop shadow or {@code false} is not.
     */
    private void init(boolean hasDropShadow) {
        setDropShadow(hasDropShadow);

        // The model matrix starts as identity, so the frame is untransformed until it is moved.
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Sets the color of the frame.
     *
     * @param colors the colors to be used.
     */
    private void setColors(GlToolBox.Color[] colors) {
        // Each color fills four floats, copied in mValue order. At most four colors fit. Passing
        // fewer leaves the remaining vertices with their previous color.
        for (int i = 0; i < colors.length; i++) {
            mColors[i * COLOR_POSITION_SIZE] = colors[i].mValue[0];
            mColors[i * COLOR_POSITION_SIZE + 1] = colors[i].mValue[1];
            mColors[i * COLOR_POSITION_SIZE + 2] = colors[i].mValue[2];
            mColors[i * COLOR_POSITION_SIZE + 3] = colors[i].mValue[3];
        }
    }

    /**
     * Sets the color of the frame, all vertexes will have the same color.
     *
     * @param color the color to be used (0xAARRGGBB).
     */
    public synchronized void setColor(int color) {
        setColors(new int[]{color, color, color, color});
    }

    /**
     * Sets the color of the frame.
     *
     * @param colors the colors to be used (0xAARRGGBB).
     */
    public synchronized void setColors(int colors[]) {
        for (int i = 0; i < colors.length; i++) {
            // ARGB ints are stored as RGBA floats in 0..1. For example, 0x80FF0000 becomes r=1.0,
            // g=0, b=0, a=128/255≈0.502.
            mColors[i * COLOR_POSITION_SIZE] = (float) Color.red(colors[i]) / 0xff;
            mColors[i * COLOR_POSITION_SIZE + 1] = (float) Color.green(colors[i]) / 0xff;
            mColors[i * COLOR_POSITION_SIZE + 2] = (float) Color.blue(colors[i]) / 0xff;
            mColors[i * COLOR_POSITION_SIZE + 3] = (float) Color.alpha(colors[i]) / 0xff;
        }
    }

    /**
     * Sets if frame should be rendered with a drop shadow.
     *
     * @param hasDropShadow {@code true} is frame should be drawn with a drop shadow or {@code false} is not.
     */
    public void setDropShadow(boolean hasDropShadow) {
        mHasDropShadow = hasDropShadow;

        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            // The scale is computed with a fixed 250. Each call with true creates a new
            // DropShadow. Passing false keeps the old object but stops drawing it.
            mDropShadowScale = DropShadow.calculateScale(250.0f);
        }
    }

    /**
     * No GL resources are owned: vertices come from the renderer's shared VBO and colors from a
     * client-side array.
     */
    @Override
    public void loadTexture() {
        // this texture does not use any
    }

    @Override
    public void unloadTexture() {
        // this texture does not use any
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] projMatrix) {
        // The blend function is changed for this draw and restored by resetBlendFunc at the end.
        // An early return in between would leave it changed for later draws.
        Matrix.setIdentityM(mMvpMatrix, 0);

        // define the blend function
        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // get and use the program
        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.FRAME_2);
        // The program must be in use before its attributes and uniforms are set.
        shader.use();

        // find and set the attribute
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(DATA_POSITION_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET,
                        mRenderer.getVboManager().getVboId(VboManager.VboType.VERTICES));

        // multiply the view projection matrix by the model matrix, and store the result in the MVP matrix
        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix, projMatrix);

        // draw drop shadow if needed
        if (mHasDropShadow) {
            // The shadow is drawn first with the same shader. The MVP, opacity and color are
            // therefore set again afterwards for the frame itself, which lands on top.
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        // apply the projection and view transformation
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        // apply alpha
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        // find and set the attribute
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR)
                .set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);

        // Four vertices as a triangle strip form one quad, matching the four per-vertex colors (16
        // floats).
        shader.pushAttributes();
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // unbind the array buffer
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // restore the blend function
        mRenderer.resetBlendFunc();
    }

    @Override
    public PointF getLayoutSize() {
        // The layout size equals the scaled size; no padding is added.
        return new PointF(getScaledWidth(), getScaledHeight());
    }
}
