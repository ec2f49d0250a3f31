/*
 * Draws a filled circle with the CIRCLE_SMOOTH shader, on a quad taken from the renderer's shared
 * vertex VBO, with per-vertex RGBA colours and an optional drop shadow. Each constructor fills
 * mColors with four RGBA entries and then calls init, which creates the shadow and resets the
 * model matrix. onDraw needs mRenderer to be a PreviewSurfaceView.SurfaceTextureRenderer.
 * loadTexture and unloadTexture do nothing, because the colours live in a float array and the
 * geometry lives in the renderer's VBO.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SmoothCircleTexture extends Texture {
    /**
     * Holds four vertices times RGBA, 16 floats, which onDraw uploads as the COLOR attribute.
     */
    public float[] mColors = new float[16];
    public boolean mHasDropShadow;
    public DropShadow mDropShadow;
    public float mDropShadowScale;

    public SmoothCircleTexture(iRenderer renderer, int color, boolean hasDropShadow) {
        super(renderer);
        int[] colors = new int[]{color, color, color, color};
        setColors(colors);
        init(hasDropShadow);
    }

    public SmoothCircleTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        init(hasDropShadow);
    }

    public SmoothCircleTexture(iRenderer renderer, GlToolBox.Color color, boolean hasDropShadow) {
        super(renderer);
        // Right now we only use single color
        GlToolBox.Color[] colors = new GlToolBox.Color[] {color, color, color, color};
        for (int i = 0; i < colors.length; i++) {
            mColors[i * 4] = colors[i].mValue[0];
            mColors[i * 4 + 1] = colors[i].mValue[1];
            mColors[i * 4 + 2] = colors[i].mValue[2];
            mColors[i * 4 + 3] = colors[i].mValue[3];
        }
        init(hasDropShadow);
    }

    /**
     * Final, so the constructors can call it without a subclass override running first; the shadow
     * scale is computed once here.
     */
    public final void init(boolean hasDropShadow) {
        mHasDropShadow = hasDropShadow;
        if (hasDropShadow) {
            mDropShadow = new DropShadow();
            mDropShadowScale = DropShadow.calculateScale(250);
        }
        Matrix.setIdentityM(mMMatrix, 0);
    }

    @Override
    public void loadTexture() {
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);

        // GL_ONE as the source factor treats the colours as already multiplied by alpha; the
        // renderer's default blend function is restored at the end of onDraw.
        GlToolBox.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer)
                .getShader(ShaderFactory.Shaders.CIRCLE_SMOOTH);
        shader.use();

        // Three floats per vertex give a stride of 3 * 32 / 8 = 12 bytes, read from the VERTICES
        // buffer.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3, GLES20.GL_FLOAT, false,
                3 * Float.SIZE / 8, 0, ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).getVboManager()
                        .getVboId(VboManager.VboType.VERTICES));

        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        // The shadow is drawn first with the same MVP matrix, so the circle is drawn after it.
        if (mHasDropShadow) {
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        GlToolBox.uniform1f(shader.getProgramUniform(ProgramUniform.UniformKey.OPACITY).mLocation, mAlpha);
        GlToolBox.uniform1f(shader.getProgramUniform(ProgramUniform.UniformKey.RADIUS).mLocation, 1.0f);

        // The colours come from the client array with a stride of 4 * 32 / 8 = 16 bytes, one RGBA
        // value per quad corner.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR).set(4, GLES20.GL_FLOAT, false,
                4 * Float.SIZE / 8, mColors);

        shader.pushAttributes();
        // Four vertices drawn as a triangle strip form the quad. Unbinding GL_ARRAY_BUFFER
        // afterwards stops later client-side attribute arrays from being read as offsets into this
        // VBO.
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).resetBlendFunc();
    }

    @Override
    public void unloadTexture() {
    }

    /**
     * Converts each packed ARGB int to floats from 0 to 1; for example, red 128 becomes 128 / 255
     * ≈ 0.502. More than four colours run past the end of mColors, and fewer than four leave the
     * remaining entries unchanged.
     */
    public synchronized void setColors(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            mColors[i * 4] = Color.red(colors[i]) / 255.0f;
            mColors[i * 4 + 1] = Color.green(colors[i]) / 255.0f;
            mColors[i * 4 + 2] = Color.blue(colors[i]) / 255.0f;
            mColors[i * 4 + 3] = Color.alpha(colors[i]) / 255.0f;
        }
    }
}
