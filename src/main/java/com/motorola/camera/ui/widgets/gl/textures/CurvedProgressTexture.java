/*
 * Draws a flat quad through the CURVED_PROGRESS shader, passing foreground and background colours,
 * two radii, two angles and a progress factor as uniforms for the shader to shade the arc.
 * loadTexture must run before drawing, since it obtains the vertex buffer that onDraw binds as the
 * position attribute; unloadTexture releases that buffer. Progress, angles and radii are read in
 * onDraw and written by setters that lock the same instance, so one frame sees one consistent set
 * of them. The reported size is the product of the texture's scale factors, because the quad
 * itself spans exactly one unit in x and in y.
 */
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
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class CurvedProgressTexture extends Texture {
    /**
     * Eight vertices drawn as one triangle strip. The middle pairs repeat the same two points, so
     * the strip's third and fourth triangles have no area and the filled region is the square from
     * -0.5 to 0.5.
     */
    private static final int VERTICES_COUNT = 8;
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Three floats of four bytes each per vertex, matching VERTICE_SIZE.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 12;
    private static final int VERTICE_SIZE = 3;
    private float mAngles[];
    private float mBackgroundColor[];
    /**
     * When set, onDraw copies mVertices into the existing buffer before drawing and then clears
     * the flag.
     */
    private volatile boolean mDirty;
    private float mForegroundColor[];
    /**
     * Normalized 0..1 value, sent to the shader as FACTOR.
     */
    public float mProgress;
    private float mRadii[];
    private float mVertices[] = {
            // x, y, z
            -0.5f, 0.5f, 0.0f,
            -0.5f, -0.5f, 0.0f,
            0.0f, 0.5f, 0.0f,
            0.0f, -0.5f, 0.0f,
            0.0f, 0.5f, 0.0f,
            0.0f, -0.5f, 0.0f,
            0.5f, 0.5f, 0.0f,
            0.5f, -0.5f, 0.0f,
    };
    /**
     * Zero means no buffer is held; loadTexture fills it in and unloadTexture resets it.
     */
    private int mVertexVbo = 0;

    public CurvedProgressTexture(iRenderer renderer, int fgColor, int bgColor) {
        super(renderer);
        mForegroundColor = new float[4];
        mBackgroundColor = new float[4];
        mRadii = new float[2];
        mAngles = new float[2];
        setColors(fgColor, bgColor);
        // Default inner and outer radii of 0.25 and 0.5, measured against the quad's half-extent
        // of 0.5, with an angle span of 0 to 180.
        mRadii[0] = 0.25f;
        mRadii[1] = 0.5f;
        mAngles[0] = 0;
        mAngles[1] = 180;
    }

    /**
     * Splits each ARGB int into four channels scaled to 0..1. For example, 0xFF000000 gives (0, 0,
     * 0, 1) and 0xFFFFFFFF gives (1, 1, 1, 1).
     */
    public void setColors(int fgColor, int bgColor) {
        mForegroundColor[0] = Color.red(fgColor) / 255.0f;
        mForegroundColor[1] = Color.green(fgColor) / 255.0f;
        mForegroundColor[2] = Color.blue(fgColor) / 255.0f;
        mForegroundColor[3] = Color.alpha(fgColor) / 255.0f;
        mBackgroundColor[0] = Color.red(bgColor) / 255.0f;
        mBackgroundColor[1] = Color.green(bgColor) / 255.0f;
        mBackgroundColor[2] = Color.blue(bgColor) / 255.0f;
        mBackgroundColor[3] = Color.alpha(bgColor) / 255.0f;
    }

    @Override
    public synchronized void loadTexture() {
        mVertexVbo = mRenderer.getVboManager().getCustomVbo(mVertices);
    }

    @Override
    public void unloadTexture() {
        mRenderer.getVboManager().deleteVbo(mVertexVbo);
        mVertexVbo = 0;
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] projection) {
        if (mDirty) {
            GlToolBox.setVboFloats(mVertexVbo, mVertices);
            mDirty = false;
        }

        // Source-alpha blending, so partly transparent fragments are mixed over what is already
        // drawn.
        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.CURVED_PROGRESS);

        shader.use();

        ProgramAttribute attr = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);

        attr.set(VERTICE_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VERTICES_DATA_POS_OFFSET, mVertexVbo);

        // Model, view and projection are combined into a single matrix for the shader.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view, projection);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_FG, mForegroundColor);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, mBackgroundColor);
        shader.setUniformValue(ProgramUniform.UniformKey.RADII, mRadii);
        shader.setUniformValue(ProgramUniform.UniformKey.ANGLES, mAngles);
        shader.setUniformValue(ProgramUniform.UniformKey.FACTOR, mProgress);
        shader.pushAttributes();

        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES_COUNT);

        // Unbinds the array buffer so that later draws do not read positions from this quad's
        // buffer.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getScaledWidth() {
        // Multiplies the x factors of the first three scale slots, treating a null slot as 1. For
        // example, slots of 200, null and 0.5 give 100; since the quad is one unit wide, that is
        // its drawn width.
        float scaleX = 1f;

        for(int i = 0; i < 3; i++) {
            scaleX *= mScales[i] != null ? mScales[i].x : 1f;
        }

        return scaleX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getScaledHeight() {
        // Works like the width, using the y factors instead.
        float scaleY = 1f;

        for(int i = 0; i < 3; i++) {
            scaleY *= mScales[i] != null ? mScales[i].y : 1f;
        }

        return scaleY;
    }

    /**
     * Get the size of the layout of this texture.
     *
     * @return the layout size.
     */
    @Override
    public PointF getLayoutSize() {
        return new PointF(getScaledWidth(), getScaledHeight());
    }

    /**
     * Set the progress, normalized from 0 to 1.
     *
     * @param progress normalized progress
     */
    public synchronized void setProgress(float progress) {
        mProgress = progress;
    }

    /**
     * Get render progress
     *
     * @return normalized progress
     */
    public synchronized float getProgress() {
        return mProgress;
    }

    /**
     * Set the radii and angle spans for this widget.
     *
     * @param angles angle range
     * @param radii radius range
     */
    public synchronized void setProgressAttr(float[] angles, float[] radii) {
        // Only the first two entries of each array are copied; a shorter array makes arraycopy
        // throw.
        System.arraycopy(angles, 0, mAngles, 0, 2);
        System.arraycopy(radii, 0, mRadii, 0, 2);
    }

    /**
     * @return the angle range of this progress widget
     */
    public synchronized float[] getAngles() {
        // Returns a copy, so callers cannot change the angles used for drawing.
        float[]angles = new float[2];
        System.arraycopy(mAngles, 0, angles, 0, 2);
        return angles;
    }

    /**
     * @return the radius range of this progress widget
     */
    public synchronized float[] getRadii() {
        float[]radii = new float[2];
        System.arraycopy(mRadii, 0, radii, 0, 2);
        return radii;
    }
}
