/*
 * Draws the camera preview as a fixed quad narrower than the full width, with texture coordinates
 * trimmed to match. loadTexture uploads VERTICES_DATA into a VBO, onDraw binds that VBO and draws
 * it with the plain preview shader, and unloadTexture deletes it. setSizes takes the scale from
 * the frame width alone. getVerticesData hands other quad layouts to callers without touching this
 * VBO.
 */
package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class InstaPrintViewfinder extends ViewfinderTexture {

    private static final float Y_TOP = 1F;
    private static final float Y_BOTTOM = -1F;

    private static final float X_LEFT = -0.8888F;
    private static final float X_RIGHT = 0.8888F;

    private static final float U_LEFT = 0.0555F;
    private static final float U_RIGHT = 0.9444F;
    private static final float V_TOP = 1;
    private static final float V_BOTTOM = 0;

    /**
     * Five floats per vertex (x, y, z, u, v) for four vertices in triangle-strip order:
     * bottom-left, bottom-right, top-left, top-right. It is the only layout here that matches the
     * 20-byte stride onDraw uses.
     */
    private static final float[] VERTICES_DATA = {X_LEFT, Y_BOTTOM,  0F, U_LEFT,  V_BOTTOM, X_RIGHT,  Y_BOTTOM,  0F, U_RIGHT,  V_BOTTOM,
        X_LEFT, Y_TOP, 0F, U_LEFT, V_TOP, X_RIGHT, Y_TOP, 0F, U_RIGHT, V_TOP};

    /**
     * Four floats per vertex (x, y, u, v) with no z, listed top row first; the V values are
     * flipped relative to VERTICES_DATA.
     */
    private static final float[] VERTICES_DATA_LANDSCAPE = {X_LEFT, Y_TOP, U_LEFT, V_BOTTOM, X_RIGHT, Y_TOP, U_RIGHT, V_BOTTOM,
        X_LEFT, Y_BOTTOM, U_LEFT, V_TOP, X_RIGHT, Y_BOTTOM, U_RIGHT, V_TOP};

    private static final float[] VERTICES_DATA_POST_CAPTURE_LANDSCAPE = {-1F, 1F, U_LEFT, V_BOTTOM, 1F, 1F, U_RIGHT, V_BOTTOM,
        -1F, -1F, U_LEFT, V_TOP, 1F, -1F, U_RIGHT, V_TOP};

    /**
     * The portrait arrays put V in the first texture slot and U in the second, which swaps the
     * texture axes; the post-capture arrays cover the full -1 to 1 square.
     */
    private static final float[] VERTICES_DATA_POST_CAPTURE_PORTRAIT = {-1F, 1F, V_BOTTOM, U_LEFT, 1F, 1F, V_TOP, U_LEFT,
        -1F, -1F, V_BOTTOM, U_RIGHT, 1F, -1F, V_TOP, U_RIGHT};

    private static final float[] VERTICES_DATA_PORTRAIT = {-1F, X_RIGHT, V_BOTTOM, U_LEFT, 1F, X_RIGHT, V_TOP, U_LEFT,
        -1F, X_LEFT, V_BOTTOM, U_RIGHT, 1F, X_LEFT, V_TOP, U_RIGHT};

    private int mVbo = 0;

    public InstaPrintViewfinder(iRenderer renderer, final iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        // Uploads the five-float layout that the stride in onDraw expects.
        mVbo = mRenderer.getVboManager().getCustomVbo(VERTICES_DATA);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mRenderer.getVboManager().deleteVbo(mVbo);
        mVbo = 0;
    }

    @Override
    public float getPreviewOffset() {
        return mRenderer.getYOffsetIfNotWideScreen();
    }

    @Override
    public void setSizes(PreviewSize size, PreviewSize viewSize) {
        // Both axes are scaled from the width and the height is ignored. Example: a width of 1080
        // gives 540 by 270, so the quad spans about plus or minus 480 by 270.
        mPreviewScale = new Vector3F(
                size.width / 2.0f,
                size.width / 4.0f,
                1);
    }


    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Shader  shader = mRenderer.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);

        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3, GLES20.GL_FLOAT, false, 5*4, 0, mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2, GLES20.GL_FLOAT, false, 5*4, 3*4, mVbo);
        shader.pushAttributes();

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        // Draws the four vertices as a triangle strip, then unbinds the array buffer.
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Returns the static arrays themselves, not copies, so a caller that writes into one changes
     * it for every later caller.
     */
    public static float[] getVerticesData(boolean isLandscape, boolean postCapture) {
        if (postCapture) {
            return isLandscape ? VERTICES_DATA_POST_CAPTURE_LANDSCAPE : VERTICES_DATA_POST_CAPTURE_PORTRAIT;
        } else {
            return isLandscape ? VERTICES_DATA_LANDSCAPE : VERTICES_DATA_PORTRAIT;
        }
    }
}
