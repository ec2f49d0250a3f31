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
 * Gradient is created using 4 vertices. Each direction is calculated using 2
 * boolean variables: diagonal and invert. When diagonal is true it indicates
 * that the vector used for calculating the pixel alpha is diagonal, i.e.
 * (0.5,0.5) from top-left to bottom-right. When it is false it indicates the
 * vector is a unit vector (, i.e., (0,1) from top-center to bottom-center) When
 * invert is true it inverts the location of the vertices of the vector.
 * <pre>
 * 
 *   Diagonal and Invert
 *  [ ]  [ ]  [ ]   [ ][X]
 *  [ ]  [ ]  [ ]   [X][ ]
 *  [ ]  [ ]  [X]
 * 
 *   Diagonal and noInvert
 *  [ ]  [ ]  [X]
 *  [ ]  [ ]  [ ]
 *  [X]  [ ]  [ ]
 * 
 *   notDiagonal and noInvert
 *  [ ]  [ ]  [ ]   [X]
 *  [X]  [ ]  [X]   [ ]
 *  [X]  [ ]  [X]   [X]
 * 
 *   notDiagonal and Invert
 *  [X]  [X]  [X]   [ ]
 *  [X]  [ ]  [X]   [ ]
 *  [ ]  [ ]  [ ]   [X]
 * </pre>
 */
public class GradientTexture extends BatchDrawTexture {

    public enum DIRECTION {
        /**
         * Arguments are (diagonal, invertX, invertY, xFactor, yFactor). Each direction sets
         * exactly one of diagonal, xFactor or yFactor.
         */
        DOWN_RIGHT(true, true, false, false, false), DOWN(false, false, false,
                false, true), DOWN_LEFT(true, false, false, false, false), LEFT(
                false, false, false, true, false), UP_LEFT(true, false, true,
                false, false), UP(false, false, true, false, true), UP_RIGHT(
                true, true, true, false, false), RIGHT(false, true, false,
                true, false);

        boolean mDiagonal;
        boolean mInvertX;
        boolean mInvertY;
        boolean mXFactor;
        boolean mYFactor;

        DIRECTION(boolean diagonal, boolean invertX, boolean invertY,
                boolean xFactor, boolean yFactor) {
            mDiagonal = diagonal;
            mInvertX = invertX;
            mInvertY = invertY;
            mXFactor = xFactor;
            mYFactor = yFactor;
        }
    }

    /**
     * A unit quad from 0 to 1 in triangle-strip order NW, NE, SW, SE. Reordering the vertices
     * would break the strip drawn in onRender.
     */
    private static final float[] VERTICES_DATA = {
            // NW
            0.0f, 0.0f, 0f,
            // NE
            1.0f, 0.0f, 0f,
            // SW
            0.0f, 1.0f, 0f,
            // SE
            1.0f, 1.0f, 0f, };
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    private static final int DATA_POSITION_SIZE = 3;
    /**
     * Three floats per vertex at 4 bytes each gives a 12-byte stride.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = (DATA_POSITION_SIZE)
            * 4;
    /**
     * 0 means no VBO is held. unloadTexture resets it to 0.
     */
    private int mVertexVbo = 0;

    private float mColor[] = new float[4];

    private DIRECTION mDirection;

    public GradientTexture(iRenderer renderer, int color, DIRECTION direction) {
        super(renderer);
        setColor(color);
        mDirection = direction;
    }

    public GradientTexture(iRenderer renderer, com.motorola.camera.ui.widgets.gl.GlToolBox.Color color, DIRECTION direction) {
        super(renderer);
        setColor(color);
        mDirection = direction;
    }

    private void setColor(com.motorola.camera.ui.widgets.gl.GlToolBox.Color color) {
        // Copies the first four values, so later changes to the source Color do not affect this
        // texture.
        System.arraycopy(color.mValue, 0, mColor, 0, 4);
    }

    private void setColor(int color) {
        // Channels are normalised to 0..1. Example: 0x80FF0000 gives red 1.0 and alpha 128 / 255 ≈
        // 0.502.
        mColor[0] = (float) Color.red(color) / 255f;
        mColor[1] = (float) Color.green(color) / 255f;
        mColor[2] = (float) Color.blue(color) / 255f;
        mColor[3] = (float) Color.alpha(color) / 255f;
    }

    public void setDirection(DIRECTION direction) {
        mDirection = direction;
    }

    @Override
    public void loadTexture() {
        mVertexVbo = mRenderer.getVboManager().getCustomVbo(VERTICES_DATA);
    }

    @Override
    public void unloadTexture() {
        mRenderer.getVboManager().deleteVbo(mVertexVbo);
        mVertexVbo = 0;
    }

    @Override
    public Shader onProgramSetup() {
        // set and enable the shader
        Shader gradientShader = mRenderer.getShader(ShaderFactory.Shaders.GRADIENT);
        gradientShader.use();

        // set vertex data
        gradientShader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(
                DATA_POSITION_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VERTICES_DATA_POS_OFFSET, mVertexVbo);
        gradientShader.pushAttributes();
        return gradientShader;
    }

    @Override
    public void onRender(Shader shader, float[] viewMatrix,
            float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix,
                projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
        // The direction flags are passed to the shader as 0f or 1f floats.
        shader.setUniformValue(ProgramUniform.UniformKey.DIAGONAL, mDirection.mDiagonal ? 1f
                : 0f);
        shader.setUniformValue(ProgramUniform.UniformKey.INVERT,
                new float[] { mDirection.mInvertX ? 1f : 0f,
                        mDirection.mInvertY ? 1f : 0f });
        shader.setUniformValue(ProgramUniform.UniformKey.FACTOR, new float[] { mDirection.mXFactor?1f:0,
                    mDirection.mYFactor?1f:0 });
        // Four vertices in a strip draw two triangles that cover the quad.
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public boolean onPreDraw() {
        // Always draws. There is no precondition to check.
        return true;
    }

    @Override
    public void onPostDraw(Shader program) {
        // Unbinds the array buffer so later draws do not read this quad's VBO.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
