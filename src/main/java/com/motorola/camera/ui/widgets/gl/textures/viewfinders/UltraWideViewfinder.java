/*
 * Draws the ultra-wide camera preview on a quad scaled to 2:1, picking one of two vertex layouts
 * by camera facing. The rear layout is one strip showing the texture's centre, U and V 0.2917 to
 * 0.7083. The front layout is two strips: the left half shows U 0.7917 to 1 and the right half
 * shows U 0 to 0.2083. setSizes re-reads the facing and flags the buffer, and onDraw rewrites it
 * before drawing. getVerticesData hands out separate post-capture layouts.
 */
package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.hardware.camera2.CameraCharacteristics;
import android.opengl.GLES20;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class UltraWideViewfinder extends ViewfinderTexture {
    // Constants
    private static final float U_FF_LEFT = 0.7917f;
    /**
     * U_FF_RIGHT equals 1 minus U_FF_LEFT, so the two front pieces span 0.2083 + 0.2083 = 0.4166
     * of U. That is the same width as U_LEFT to U_RIGHT (0.7083 - 0.2917) used for the rear
     * camera.
     */
    private static final float U_FF_RIGHT = 0.2083f;
    private static final float U_LEFT = 0.2917f;
    private static final float U_RIGHT = 0.7083f;

    /**
     * The live arrays put V_BOTTOM at y = -1, while the post-capture arrays put it at y = +1, so
     * the two sets are flipped vertically against each other.
     */
    private static final float V_BOTTOM = 0.2917f;
    private static final float V_TOP = 0.7083f;
    /**
     * The post-capture arrays hold four floats per vertex with no Z, so they do not fit the
     * 20-byte stride that onDraw uses.
     */
    private static final float[] VERTICES_DATA_RF_POST_CAPTURE = new float[] {
            // X, Y, U, V
            -1.0f, 1.0f, U_LEFT, V_BOTTOM,
            1.0f, 1.0f, U_RIGHT, V_BOTTOM,

            -1.0f, -1.0f, U_LEFT, V_TOP,
            1.0f, -1.0f, U_RIGHT, V_TOP
    };

    // Constants
    private static final float[] VERTICES_DATA_FF_POST_CAPTURE = new float[] {
            // X, Y, U, V
            -1.0f, 1.0f, U_FF_LEFT, V_BOTTOM,
            0.0f, 1.0f, 1.0f, V_BOTTOM,

            -1.0f, -1.0f, U_FF_LEFT, V_TOP,
            0.0f, -1.0f, 1.0f, V_TOP,

            // Right side texture
            0.0f, 1.0f, 0.0f, V_BOTTOM,

            1.0f, 1.0f, U_FF_RIGHT, V_BOTTOM,

            0.0f, -1.0f, 0.0f, V_TOP,

            1.0f, -1.0f, U_FF_RIGHT, V_TOP,
    };

    // Constants
    private static final float[] VERTICES_DATA_RF = new float[] {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0.0f, U_LEFT, V_BOTTOM,
            1.0f, -1.0f, 0.0f, U_RIGHT, V_BOTTOM,

            -1.0f, 1.0f, 0.0f, U_LEFT, V_TOP,
            1.0f, 1.0f, 0.0f, U_RIGHT, V_TOP
    };

    // Constants
    private static final float[] VERTICES_DATA_FF = new float[] {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0.0f, U_FF_LEFT, V_BOTTOM,
            0.0f, -1.0f, 0.0f, 1.0f, V_BOTTOM,
            -1.0f, 1.0f, 0.0f, U_FF_LEFT, V_TOP,
            0.0f, 1.0f, 0.0f, 1.0f, V_TOP,

            // Right side texture
            0.0f, -1.0f, 0.0f, 0.0f, V_BOTTOM,
            1.0f, -1.0f, 0.0f, U_FF_RIGHT, V_BOTTOM,
            0.0f, 1.0f, 0.0f, 0.0f, V_TOP,
            1.0f, 1.0f, 0.0f, U_FF_RIGHT, V_TOP
    };

    // OpenGL constrains
    private boolean mFrontFacing;
    /**
     * Set by setSizes and cleared by onDraw once mVerticesData has been written to the buffer.
     */
    private boolean mUpdateVbo;
    private float[] mVerticesData;
    private int mVbo = 0;

    public UltraWideViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();

        // The facing setting is read here so the first buffer matches the camera. setSizes reads
        // it again and can switch the layout later.
        mFrontFacing = (SettingsManager.get(SettingsManager.ULTRA_WIDE_FACING).getValue()
                == CameraCharacteristics.LENS_FACING_FRONT);
        mVerticesData = mFrontFacing ? VERTICES_DATA_FF : VERTICES_DATA_RF;
        mVbo = mRenderer.getVboManager().getCustomVbo(mVerticesData);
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

    /**
     * Super is not called, and the scale comes from the view width alone: a 1080-wide view gives
     * 540 by 270. The view height and the preview size play no part.
     */
    @Override
    public void setSizes(PreviewSize viewSize, PreviewSize preview) {
        // Transform the viewfinder to 2:1
        mPreviewScale = new Vector3F(viewSize.width / 2.0f,
                viewSize.width / 4.0f, // 2:1
                1.0f);

        // Check if we use front facing camera
        mFrontFacing = (SettingsManager.get(SettingsManager.ULTRA_WIDE_FACING).getValue()
                == CameraCharacteristics.LENS_FACING_FRONT);

        // Change the texture used based on which camera we want to see
        mVerticesData = mFrontFacing ? VERTICES_DATA_FF : VERTICES_DATA_RF;

        // The buffer itself is rewritten on the next onDraw, not here.
        mUpdateVbo = true;
    }

    @Override
    public void onDraw(float[] stMatrix, float[] bufferTransform) {
        // Uploading before the attributes are set means this frame already draws the new layout.
        // Clearing the flag stops later frames from uploading again.
        if (mUpdateVbo) {
            // Transform the Vbo used
            mRenderer.getVboManager().updateVbo(mVbo, mVerticesData);
            mUpdateVbo = false;
        }

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);

        shader.use();

        // Interleaved X, Y, Z, U, V floats: stride 20 bytes, texture coordinates at offset 12
        ProgramAttribute attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        attribute.set(3, GLES20.GL_FLOAT, false, 20, 0, mVbo);

        attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD);
        attribute.set(2, GLES20.GL_FLOAT, false, 20, 12, mVbo);

        shader.pushAttributes();

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, stMatrix, bufferTransform);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);

        // Rear-facing draws only vertices 0 to 3. Front-facing also draws 4 to 7, the right half
        // of the quad, which shows the texture's left edge.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        // Draw left side
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Draw right side
        if (mFrontFacing) {
            // In case of front facing, we need to also draw the other side of the preview texture
            GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
        }

        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Returns the static array itself, not a copy.
     */
    public static float [] getVerticesData(boolean isFrontFacing) {
        return isFrontFacing ? VERTICES_DATA_FF_POST_CAPTURE : VERTICES_DATA_RF_POST_CAPTURE;
    }
}
