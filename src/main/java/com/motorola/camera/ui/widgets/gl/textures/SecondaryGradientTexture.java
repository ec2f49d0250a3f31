/*
 * Draws a single-colour quad without a bitmap, letting a shader blend its opacity between two
 * stored values. The colour comes in either as a packed Android int or as a GlToolBox colour and
 * is kept as four floats from 0 to 1. onProgramSetup picks the secondary-gradient shader and
 * points its position attribute at the renderer's shared vertex buffer. onRender then supplies the
 * transform, colour and opacity uniforms and draws four vertices, and onPostDraw unbinds the array
 * buffer.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Renders a color gradient on the quad the texture is attached to, with the opacity going from
 * mOpacityFrom to mOpacityTo
 *
 */
public class SecondaryGradientTexture extends BatchDrawTexture {
    

    private static final int VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Each vertex is three 4-byte floats (x, y, z), so the stride is 12 bytes and positions start
     * at byte 0.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 3 * 4;
    private static final int DATA_POSITION_SIZE = 3;
    /**
     * RGBA with each component from 0 to 1; the overall mAlpha is sent separately as the OPACITY
     * uniform.
     */
    private float[] mColor = new float[4];
    
    private float mOpacityFrom;
    private float mOpacityTo;

    public SecondaryGradientTexture(iRenderer renderer, int color, float opacityFrom, float opacityTo){
        super(renderer);
        setColor(color);
        mOpacityFrom = opacityFrom;
        mOpacityTo = opacityTo;
    }

    public SecondaryGradientTexture(iRenderer renderer, GlToolBox.Color color, float opacityFrom, float opacityTo) {
        super(renderer);
        setColor(color);
        mOpacityFrom = opacityFrom;
        mOpacityTo = opacityTo;
    }

    @Override
    public void loadTexture() {
        //no texture is needed for primary vertexes
    }

    @Override
    public void unloadTexture() {
        //no texture is needed for primary vertexes
    }

    private void setColor(GlToolBox.Color color) {
        // Copies exactly four values, so color.mValue must hold at least four floats.
        System.arraycopy(color.mValue, 0, mColor, 0, 4);
    }

    private void setColor(int color) {
        // Example: 0xFF808080 gives red = green = blue = 128/255 ≈ 0.502 and alpha 1.0.
        mColor[0] = Color.red(color) / 255f;
        mColor[1] = Color.green(color) / 255f;
        mColor[2] = Color.blue(color) / 255f;
        mColor[3] = Color.alpha(color) / 255f;

    }

    @Override
    public Shader onProgramSetup() {
        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.SECONDARY_GRADIENT);
        shader.use();
        // coordinates
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(DATA_POSITION_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET,
                mRenderer.getVboManager().getVboId(VboManager.VboType.VERTICES));
        shader.pushAttributes();
        return shader;
    }

    @Override
    public boolean onPreDraw() {
        // Always reports ready, since no texture has to be loaded first.
        return true;
    }

    @Override
    public void onRender(Shader shader, float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY_FROM, mOpacityFrom);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY_TO, mOpacityTo);
        // Four vertices drawn as a triangle strip form the two triangles of one quad.
        GlToolBox.drawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onPostDraw(Shader shader) {
        // Binding buffer 0 detaches the shared vertex buffer bound in onProgramSetup from
        // GL_ARRAY_BUFFER before the next draw.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
