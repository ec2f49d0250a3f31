/*
 * Draws the camera preview texture as three flat rectangles from one static vertex buffer. The
 * central half of the texture's width (U 0.25 to 0.75) fills the top half of the quad. Its two
 * outer quarters fill the bottom, with the right quarter (U 0.75 to 1) on the left and the left
 * quarter (U 0 to 0.25) on the right. loadTexture uploads the vertices, onDraw binds and draws
 * them, and unloadTexture frees the buffer.
 */
package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class SplitScreenViewfinder extends Base360Viewfinder {

    // Constants
    private static float[] mVerticesData = new float[] {
            // X, Y, Z, U, V
            -1.0f, 0.0032f, 0.0f, 0.25f, 0.05556f,
            1.0f, 0.0032f, 0.0f, 0.75f, 0.05556f,
            -1.0f, 1.0f, 0.0f, 0.25f, 0.9444f,
            1.0f, 1.0f, 0.0f, 0.75f, 0.9444f,

            -1.0f, -1.0f, 0.0f, 0.75f, 0.05556f,
            0.0f, -1.0f, 0.0f, 1.0f, 0.05556f,
            -1.0f, -0.0032f, 0.0f, 0.75f, 0.9444f,
            0.0f, -0.0032f, 0.0f, 1.0f, 0.9444f,

            0.0f, -1.0f, 0.0f, 0.0f, 0.05556f,
            1.0f, -1.0f, 0.0f, 0.25f, 0.05556f,
            0.0f, -0.0032f, 0.0f, 0.0f, 0.9444f,
            1.0f, -0.0032f, 0.0f, 0.25f, 0.9444f
    };

    // OpenGL constrains
    private int mVbo = 0;

    public SplitScreenViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();

        // The handle is kept until unloadTexture deletes it, so onDraw must not run before this.
        mVbo = mRenderer.getVboManager().getCustomVbo(mVerticesData);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();

        mRenderer.getVboManager().deleteVbo(mVbo);
        mVbo = 0;
    }

    @Override
    public void onDraw(float[] stMatrix, float[] bufferTransform) {
        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);

        shader.use();

        // Interleaved X, Y, Z, U, V floats: stride 20 bytes, texture coordinates at offset 12
        ProgramAttribute attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        attribute.set(3, GLES20.GL_FLOAT, false, 20, 0, mVbo);

        attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD);
        attribute.set(2, GLES20.GL_FLOAT, false, 20, 12, mVbo);

        shader.pushAttributes();

        // All three strips share one MVP matrix, so the parts move and scale together.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, stMatrix, bufferTransform);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);

        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        // Draw top half
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Draw bottom left
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);

        // Draw bottom right
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);

        // The strips start at vertices 0, 4 and 8, four each, matching the twelve rows of the
        // array. The top strip begins at y 0.0032 and the bottom ones end at -0.0032, leaving a
        // 0.0064 band undrawn across the middle. Unbinding afterwards keeps later draws off this
        // buffer.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

}
