/*
 * Draws a rectangle with the RECTANGLE_SMOOTH shader, passing a fill colour, a background colour,
 * a radius and a line width as uniforms and taking corner positions from a client-side array.
 * setRect or setSize must run before drawing or before the scaled sizes are read, because they
 * fill mVertices, mSize and mRect. The colour and geometry setters share this object's lock with
 * onDraw. The texture starts hidden, and loadTexture and unloadTexture are empty.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Draws a basic rectangle.
 */
public class SmoothRectangleTexture extends Texture {
    /**
     * Holds four vertices of x, y and z; setRect writes only x and y, so z stays 0.
     */
    public float[] mVertices = new float[12];
    public float[] mColor = new float[4];
    public float[] mBgColor = new float[4];
    /**
     * Holds half the width and the negated half height of the rect, sent to the shader as the SIZE
     * uniform.
     */
    public float[] mSize = { 1f, 1f };
    public RectWrapper mRect;
    public float mRadius;
    public float mLineWidth = 0.0f;

    public SmoothRectangleTexture(iRenderer renderer, int color) {
        super(renderer);
        setColor(color);
        // Starts hidden until a caller changes its visibility.
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    @Override
    public synchronized RectWrapper getRect() {
        return super.getRect();
    }

    @Override
    public float getScaledHeight() {
        // mRect is null until setRect or setSize has run, so both scaled sizes need one of those
        // calls first.
        return mRect.height();
    }

    @Override
    public float getScaledWidth() {
        return mRect.width();
    }

    @Override
    public synchronized void loadTexture() {
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // The whole draw holds the lock, so a concurrent setColor, setBgColor or setRect cannot
        // change values between uniform uploads.
        synchronized (this) {
            Matrix.setIdentityM(mMvpMatrix, 0);

            GlToolBox.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            Shader shader = ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer)
                    .getShader(ShaderFactory.Shaders.RECTANGLE_SMOOTH);
            shader.use();

            // A stride of 0 means tightly packed data, three floats per vertex.
            shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3, GLES20.GL_FLOAT, false, 0,
                    mVertices);
            shader.pushAttributes();

            multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

            shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
            GlToolBox.uniform1f(shader.getProgramUniform(ProgramUniform.UniformKey.OPACITY).mLocation, mAlpha);
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, mBgColor);
            GlToolBox.uniform1f(shader.getProgramUniform(ProgramUniform.UniformKey.RADIUS).mLocation, mRadius);
            GlToolBox.uniform1f(shader.getProgramUniform(ProgramUniform.UniformKey.LINE_WIDTH).mLocation,
                    mLineWidth);
            shader.setUniformValue(ProgramUniform.UniformKey.SIZE, mSize);

            GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).resetBlendFunc();
        }
    }

    @Override
    public void unloadTexture() {
    }

    /**
     * Copies the four values into mBgColor rather than keeping a reference to the Color's array.
     */
    public synchronized void setBgColor(GlToolBox.Color color) {
        mBgColor[0] = color.mValue[0];
        mBgColor[1] = color.mValue[1];
        mBgColor[2] = color.mValue[2];
        mBgColor[3] = color.mValue[3];
    }

    public synchronized void setColor(int color) {
        mColor[0] = Color.red(color) / 255.0f;
        mColor[1] = Color.green(color) / 255.0f;
        mColor[2] = Color.blue(color) / 255.0f;
        mColor[3] = Color.alpha(color) / 255.0f;
    }

    /**
     * Corners are stored in triangle-strip order: left-bottom, right-bottom, left-top, right-top.
     * RectF.height() is bottom minus top, so with top 50 and bottom -50, mSize[1] becomes +50.
     */
    public final synchronized void setRect(RectWrapper rect) {
        mRect = rect;
        mVertices[0] = mVertices[6] = rect.mRectF.left;
        mVertices[1] = mVertices[4] = rect.mRectF.bottom;
        mVertices[7] = mVertices[10] = rect.mRectF.top;
        mVertices[3] = mVertices[9] = rect.mRectF.right;
        mSize[0] = mRect.mRectF.width() / 2;
        mSize[1] = -mRect.mRectF.height() / 2;
        // Marks the rect dirty after every geometry change.
        mRectDirty = true;
    }

    public synchronized void setSize(float width, float height) {
        // Builds a rect centred on the origin; setSize(200, 100) spans x from -100 to 100 and y
        // from -50 to 50, giving mSize of 100 and 50.
        setRect(new RectWrapper(-width / 2, height / 2, width / 2, -height / 2));
    }
}
