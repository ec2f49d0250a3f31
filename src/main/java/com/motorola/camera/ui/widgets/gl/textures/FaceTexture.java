/*
 * Draws one detected-face frame as a colored rectangle outline and keeps a screen-space rectangle
 * for touch hit tests. setFace fills four corner vertices from a face rect, and setFaceMatrix
 * supplies an extra transform applied before the model matrix. Both recompute the touch rect by
 * projecting two opposite corners with the texture manager's view and HUD projection, and that
 * needs updateScreenSize to have been called first. onDraw renders the corners as a line loop with
 * the FRAME_1 shader.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class FaceTexture extends Texture {

    private static final String TAG = FaceTexture.class.getSimpleName();

    private static final int DATA_POSITION_SIZE = 3;
    private static final int VERTICES_DATA_STRIDE_BYTES = DATA_POSITION_SIZE * 4;
    private static final int SHORT_SIZE_BYTES = 2;

    /**
     * Indices 0-1-2-3 trace left-top, left-bottom, right-bottom, right-top, so GL_LINE_LOOP closes
     * the rectangle.
     */
    private static final short[] DRAW_ORDER = {0, 1, 2, 3};

    private float[] mVertices;
    private ShortBuffer mDrawOrder;

    private float[] mColor = new float[4];
    private float mLineWidth = 1.0f;
    private float[] mFaceMatrix = new float[16];

    private RectWrapper mTouchRect = new RectWrapper(new RectF());

    private final iTextureManager mTextureManager;
    private PreviewSize mViewSize;
    private boolean mMirror;

    public FaceTexture(@NonNull iTextureManager textureManager,
                       @NonNull iRenderer renderer,
                       @NonNull GlToolBox.Color color) {
        super(renderer);

        mTextureManager = textureManager;
        mVertices = new float[3 * 4];

        // GL reads the index buffer straight from native memory, so it must be direct and in
        // native byte order; position 0 makes drawing start at the first index.
        mDrawOrder = ByteBuffer.allocateDirect(DRAW_ORDER.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mDrawOrder.put(DRAW_ORDER).position(0);

        setColor(color);

        // Hidden until setFace is called with visible true.
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public synchronized void setColor(GlToolBox.Color color) {
        System.arraycopy(color.mValue, 0, mColor, 0, mColor.length);
    }

    public synchronized void setColor(int color) {
        // Channels are scaled from 0–255 to 0–1, e.g. 0x80FF0000 gives (1, 0, 0, about 0.502).
        mColor[0] = Color.red(color) / 255.f;
        mColor[1] = Color.green(color) / 255.0f;
        mColor[2] = Color.blue(color) / 255.0f;
        mColor[3] = Color.alpha(color) / 255.0f;
    }

    public synchronized void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public synchronized void setFace(boolean visible, RectF rect, int width, int height) {

        if (Util.VERBOSE) {
            Log.v(TAG, "setFace: " + visible + ", " + rect + ", " + width + ", " + height);
        }

        setVisibility(visible);

        // Vertex layout is x,y,z per corner: v0 = (left, top), v1 = (left, bottom), v2 = (right,
        // bottom), v3 = (right, top); the z entries stay 0.
        mVertices[0] = mVertices[3] = rect.left;
        mVertices[1] = mVertices[10] = rect.top;
        mVertices[4] = mVertices[7] = rect.bottom;
        mVertices[6] = mVertices[9] = rect.right;

        // Sets a z offset of 1 when visible and 50 when hidden.
        setPostTranslation(0.0f, 0.0f, (visible) ? (1.0f) : (50.0f));

        updateTouchRect();
    }

    public synchronized void setFaceMatrix(float[] faceMatrix) {
        // Copies as many values as the source holds, so the array must be at most 16 long.
        System.arraycopy(faceMatrix, 0, mFaceMatrix, 0, faceMatrix.length);
        updateTouchRect();
    }

    @Override
    public synchronized void loadTexture() {
        // Face frames take no touch input; the texture holds no GL objects, since vertices and
        // indices go from client memory at each draw, so unloading has nothing to release.
        setDraggable(false);
        setClickable(false);
        setLongClickable(false);
    }

    @Override
    public void unloadTexture() {

    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {

        // Set blend functions
        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.FRAME_1);
        shader.use();

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(3, GLES20.GL_FLOAT, false,
                        VERTICES_DATA_STRIDE_BYTES, mVertices);
        shader.pushAttributes();

        Matrix.setIdentityM(mMvpMatrix, 0);
        // The face matrix comes first in the chain, so it transforms the vertices before the
        // model, view and projection matrices.
        multiplyMatrix(mMvpMatrix, mFaceMatrix, mMMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);

        GlToolBox.lineWidth(mLineWidth);

        GlToolBox.drawElements(GLES20.GL_LINE_LOOP, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT,
                mDrawOrder);
    }

    @Override
    public synchronized RectWrapper getRect() {
        return mTouchRect;
    }

    public void updateScreenSize(PreviewSize size) {
        mViewSize = size;
    }

    /**
     * Mirroring is read only at the next setFace or setFaceMatrix; setting it does not recompute
     * the touch rect.
     */
    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    /**
     * Returns early until updateScreenSize has been called, which leaves the touch rect at its
     * last value.
     */
    private void updateTouchRect() {

        if (null == mViewSize) {
            return;
        }

        float[] viewMatrix = mTextureManager.getViewMatrix();
        float[] projectionMatrix = mTextureManager.getHudProjectionMatrix();
        int[] viewport = mTextureManager.getViewPort();

        float[] gluMvpMatrix = new float[16];
        float originX = mViewSize.width / 2f;
        float originY = mViewSize.height / 2f;

        // Set result buffer
        float[] resultMatrix = new float[3];

        // Multiply all matrix
        Matrix.setIdentityM(gluMvpMatrix, 0);
        // Projection is left out of this product because gluProject takes it separately.
        multiplyMatrix(gluMvpMatrix, mFaceMatrix, mMMatrix, viewMatrix);

        // Project top-left corner
        GLU.gluProject((mMirror) ? (mVertices[6]) : (mVertices[0]),
                ((mMirror) ? (mVertices[7]) : (mVertices[4])),
                0.0f, gluMvpMatrix, 0, projectionMatrix, 0, viewport, 0,
                resultMatrix, 0);

        // Window coordinates are moved to a centered origin, e.g. a projected x of 600 in a
        // 1080-wide view gives 600 - 540 = 60.
        mTouchRect.mRectF.left = resultMatrix[0] - originX;
        mTouchRect.mRectF.top = resultMatrix[1] - originY;

        // Project bottom-right corner
        GLU.gluProject((mMirror) ? (mVertices[0]) : (mVertices[6]),
                ((mMirror) ? (mVertices[1]) : (mVertices[10])),
                0.0f, gluMvpMatrix, 0, projectionMatrix, 0, viewport, 0,
                resultMatrix, 0);

        mTouchRect.mRectF.right = resultMatrix[0] - originX;
        mTouchRect.mRectF.bottom = resultMatrix[1] - originY;

        if (Util.VERBOSE) {
            Log.v(TAG, "updateTouchRect mTouchRect:" + mTouchRect);
        }
    }
}
