/*
 * Draws a full quad from the renderer's shared vertex VBO with one color per corner, using the
 * EXCLUSION_RECT shader, which also gets a caller-set rectangle as a uniform. When the drop shadow
 * is enabled, the same shader first draws it through DropShadow. Colors are converted once into a
 * float array, while the rectangle and the shadow flag are read at each draw. The class holds no
 * GL resources of its own, so load and unload do nothing.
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
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class RectangleExclusionFrameTexture extends Texture {
    private float[] mExclusionRect;
    private float[] mColors;
    private DropShadow mDropShadow;
    private boolean mHasDropShadow;
    private float mDropShadowScale;

    private static final int DATA_POSITION_SIZE = 3;
    private static final int VERTICES_DATA_STRIDE_BYTES = DATA_POSITION_SIZE * Float.BYTES;
    private static final int VERTICES_DATA_POS_OFFSET = 0;

    private static final int COLOR_POSITION_SIZE = 4;
    /**
     * Four RGBA entries, one for each corner of the four-vertex strip.
     */
    private static final int COLOR_DATA_LENGTH = COLOR_POSITION_SIZE * 4;
    private static final int COLOR_DATA_STRIDE_BYTES = COLOR_POSITION_SIZE * Float.BYTES;

    public RectangleExclusionFrameTexture(iRenderer renderer, int color, boolean hasDropShadow) {
        // Repeats the single color for all four corners.
        this(renderer, new int[] {color, color, color, color}, hasDropShadow);
    }

    public RectangleExclusionFrameTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        super(renderer);
        mColors = new float[COLOR_DATA_LENGTH];
        mExclusionRect = new float[4];
        setColors(colors);
        init(hasDropShadow);
    }

    public RectangleExclusionFrameTexture(iRenderer renderer,
                                          GlToolBox.Color[] colors, boolean hasDropShadow) {
        super(renderer);
        mColors = new float[COLOR_DATA_LENGTH];
        mExclusionRect = new float[4];
        setColors(colors);
        init(hasDropShadow);
    }

    private void init(boolean hasDropShadow) {
        setDropShadow(hasDropShadow);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    private void setColors(GlToolBox.Color[] colors) {
        // Copies the first four components of each Color into that corner's slot. More than four
        // colors overrun the 16-float array, and fewer leave the later corners unchanged.
        for (int i = 0; i < colors.length; i++) {
            mColors[i * 4] = colors[i].mValue[0];
            mColors[i * 4 + 1] = colors[i].mValue[1];
            mColors[i * 4 + 2] = colors[i].mValue[2];
            mColors[i * 4 + 3] = colors[i].mValue[3];
        }
    }

    public synchronized void setColors(int[] colors) {
        // Scales each 0–255 channel to 0–1, so 0x80FF0000 becomes 1, 0, 0, about 0.502; the same
        // four-color limit applies here.
        for (int i = 0; i < colors.length; i++) {
            mColors[i * 4] = (float) Color.red(colors[i]) / 255f;
            mColors[i * 4 + 1] = (float) Color.green(colors[i]) / 255f;
            mColors[i * 4 + 2] = (float) Color.blue(colors[i]) / 255f;
            mColors[i * 4 + 3] = (float) Color.alpha(colors[i]) / 255f;
        }
    }

    public void setExclusionRect(float[] exclusionRect) {
        // Keeps the caller's array rather than a copy, so later changes to it show up at the next
        // draw.
        mExclusionRect = exclusionRect;
    }

    public void setDropShadow(boolean hasDropShadow) {
        mHasDropShadow = hasDropShadow;
        // Enabling builds a new DropShadow on every call, with a scale computed from a fixed 250.
        // Disabling keeps the old object, but onDraw then skips it.
        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            mDropShadowScale = DropShadow.calculateScale(250.0f);
        }
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);

        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.EXCLUSION_RECT);
        shader.use();

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(
                DATA_POSITION_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VERTICES_DATA_POS_OFFSET,
                mRenderer.getVboManager().getVboId(VboManager.VboType.VERTICES));
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        if (mHasDropShadow) {
            // The shadow is drawn once the position attribute and the combined matrix are ready
            // but before this frame's own uniforms are set, so those uniforms are written after
            // the shadow call returns.
            mDropShadow.drawDropShadow(shader, mMvpMatrix,
                    mDropShadowScale, mDropShadowScale);
        }
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.EXCLUSION_RECT, mExclusionRect);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR).set(
                COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);

        shader.pushAttributes();
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Restores the renderer's blend function after the alpha blending set above.
        mRenderer.resetBlendFunc();
    }

    @Override
    public void loadTexture() {
    }

    @Override
    public void unloadTexture() {
    }
}
