/*
 * Draws a Bitmap as a textured quad. setBitmap records the bitmap and its size and marks it dirty,
 * and the GL upload waits until onPreDraw, which creates the texture on first use, pushes the
 * pixels and rebuilds the vertex buffer when custom vertex data was set. onProgramSetup, onRender
 * and onPostDraw then bind the BITMAP shader, feed uniforms for opacity, mask, color change, shape
 * crop and background color, and draw a triangle strip. The synchronized methods share the bitmap,
 * the dirty and delete flags and the texture and VBO ids between setters and the drawing path.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.Arrays;
import java.util.Objects;

/**
 * Texture using Bitmap
 */
public class BitmapTexture extends BatchDrawTexture
{
    private static final String TAG = "BitmapTexture";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Floats in a four-vertex buffer. Each vertex has five floats (three position, two texture
     * coordinate), so the stride is 20 / 4 = 5 floats, or 5 * 4 = 20 bytes.
     */
    public static final int VERTICES_DATA_SIZE = 20;
    private static final int VERTICES_DATA_STRIDE = VERTICES_DATA_SIZE / 4;
    private static final int VERTICES_DATA_STRIDE_BYTES = VERTICES_DATA_SIZE
                                                        * Float.BYTES / 4;

    private static final int POSITION_DATA_SIZE = 3;
    private static final int NORMAL_DATA_SIZE = 2;

    private static final int VBO_POSITION_OFFSET = 0;
    /**
     * Texture coordinates start after the three position floats, at byte 12 of each 20-byte
     * vertex.
     */
    private static final int VBO_NORMAL_OFFSET = 3 * Float.BYTES;

    /**
     * Transparent black is written back to COLOR_BG after a draw, so the next draw with the same
     * shader does not keep this texture's background.
     */
    private static final float[] CLEAR_COLOR = {0f, 0f, 0f, 0f};

    /**
     * -1 means no GL texture exists; onPreDraw uses this to decide whether to load.
     */
    protected int mTextureID = -1;
    protected Bitmap mBitmap;
    protected boolean mDirty = false;
    /**
     * When set, the bitmap is recycled once its pixels are uploaded, or when the texture is
     * unloaded before upload.
     */
    protected boolean mRecycle;
    protected boolean mDeleteTex;
    /**
     * False until the current texture has storage; while false, the next upload uses a full
     * texImage2D.
     */
    protected boolean mHasCalledTexImage2D;
    protected float[] mBackgroundColor;

    protected boolean mUpdateVertices;
    protected boolean mTextureLoaded;
    /**
     * Both flags are kept as 0 or 1 because they are sent as integer uniforms.
     */
    protected int mColorChange;
    protected int mMask;
    /**
     * 0 means no vertex buffer is held.
     */
    protected int mVbo = 0;

    private float[] mVerticesData;

    /**
     * Vertices drawn in the triangle strip; setVerticesData sets it to the data length divided by
     * five.
     */
    private int mVerticesCount = 4;
    /**
     * Crop parameters for the shader: source aspect ratio, target aspect ratio, and the x and y
     * corner scales, filled by setRoundedRectangleCrop.
     */
    protected float[] mShapeChange = new float[] {0, 0, 0, 0};
    /**
     * Size at the last upload; it is compared with mScaledSize to choose between a full upload and
     * a partial one.
     */
    protected PointF mOldScaledSize = new PointF();

    public BitmapTexture(iRenderer renderer)
    {
        super(renderer);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public synchronized void setBitmap (Bitmap bmp)
    {
        setBitmap(bmp, true);
    }

    /**
     * Only records the bitmap; the GL work happens in the next onPreDraw. bmp must not be null,
     * since its width is read at once. The pre-scale follows the new size, but a crop set earlier
     * keeps the ratio computed from the size it saw then.
     */
    public synchronized void setBitmap (Bitmap bmp, boolean recycle)
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "setBitmap with a bitmap");
        }

        mBitmap = bmp;
        mScaledSize.set(mBitmap.getWidth(), mBitmap.getHeight());
        setViewScale();

        mDirty = true;
        mRecycle = recycle;
    }

    /**
     * Converts the packed ARGB int to floats in 0..1, e.g. 0x80FF0000 gives {1, 0, 0, 0.502}; the
     * array is reused across calls.
     */
    public synchronized void setBackgroundColor (int color)
    {
        if (mBackgroundColor == null)
        {
            mBackgroundColor = new float[4];
        }
        mBackgroundColor[0] = Color.red(color) / 255.0f;
        mBackgroundColor[1] = Color.green(color) / 255.0f;
        mBackgroundColor[2] = Color.blue(color) / 255.0f;
        mBackgroundColor[3] = Color.alpha(color) / 255.0f;
    }

    /**
     * With no background array, onRender leaves COLOR_BG untouched.
     */
    public synchronized void clearBackgroundColor ()
    {
        mBackgroundColor = null;
    }

    public void setMask (boolean useMask)
    {
        mMask = useMask ? 1 : 0;
    }

    public void setColorChange (boolean useColorChange)
    {
        mColorChange = useColorChange ? 1 : 0;
    }

    /**
     * A 1:1 target with a corner radius of half its side rounds the crop into a circle.
     */
    public void setCircleCrop ()
    {
        setRoundedRectangleCrop(1, 1, 0.5f);
    }

    /**
     * A corner radius of 0 leaves both corner scales at 0, so only the ratio changes.
     */
    public void setAspectRatioCrop (float targetRatio)
    {
        setRoundedRectangleCrop(targetRatio, 1, 0);
    }

    /**
     * Uses mScaledSize at call time, so call it after setBitmap. The target box is fitted into the
     * source ratio, and the corner radius is scaled by the fitted size. For a 200x100 bitmap,
     * setCircleCrop gives originRatio 2 and targetRatio 1. size starts at (2, 1) and is narrowed
     * to (1, 1), and both scales become 1 * 2 * 0.5 = 1, so mShapeChange is {2, 1, 1, 1}. A zero
     * height on either side leaves all four values at 0.
     */
    public void setRoundedRectangleCrop (float width, float height, float cornerRadius)
    {
        float originRatio = 0, targetRatio = 0, xScale = 0, yScale = 0;
        if (mScaledSize.y > 0 && height > 0)
        {
            originRatio = mScaledSize.x / mScaledSize.y;
            targetRatio = width / height;

            if (cornerRadius > 0)
            {
                PointF size = new PointF(originRatio, 1);
                if (targetRatio > originRatio)
                {
                    size.y = size.x / targetRatio;
                }
                if (targetRatio < originRatio)
                {
                    size.x = size.y * targetRatio;
                }
                xScale = size.x * 2 * (cornerRadius / width);
                yScale = size.y * 2 * (cornerRadius / height);
            }
        }
        mShapeChange[0] = originRatio;
        mShapeChange[1] = targetRatio;
        mShapeChange[2] = xScale;
        mShapeChange[3] = yScale;
    }

    @Override
    public synchronized void loadTexture()
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "loadTexture " + this);
        }

        // Existing GL objects are flagged so that deleteTexture, which does nothing without the
        // flag, frees them before new ones are made.
        if (mTextureID != -1 || mVbo != 0)
        {
            mDeleteTex = true;
        }

        deleteTexture();

        generateTexture();

        // Custom vertex data gets its own buffer; otherwise the shared vertices-and-normals buffer
        // is used.
        if(mVerticesData != null ) {
            updateVerticesVbo();
        } else {
            mVbo = mRenderer.getVboManager().getVboId(VboManager.VboType.VERTICES_NORMALS);
        }

        // A bitmap set before loading is marked for upload in the next onPreDraw.
        if (mBitmap != null)
        {
            mDirty = true;
        } else
        {
            if (Util.DEBUG)
            {
            }
        }

        mTextureLoaded = true;

        // The new texture has no storage yet, so the next upload must be a full texImage2D. The
        // vertex buffer was just built, so no rebuild is pending.
        mDeleteTex = false;
        mHasCalledTexImage2D = false;
        mUpdateVertices = false;
    }

    @Override
    public synchronized void unloadTexture()
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "unloadTexture " + this);
        }

        if (mTextureID != -1 || mVbo != 0)
        {

            mDeleteTex = true;
        }
        deleteTexture();

        // A bitmap still held here was never uploaded; setBitmapPriv already released each
        // uploaded one.
        if (mBitmap != null)
        {
            if (mRecycle)
            {
                mBitmap.recycle();
            }
            mBitmap = null;
            mDirty = false;
        }
        mTextureLoaded = false;
    }

    @Override
    public void setDisplayOrientation (int displayOrientationInDegrees)
    {
        super.setDisplayOrientation(displayOrientationInDegrees);
        setViewScale();
    }

    @Override
    public String toString()
    {
        return super.toString() + "texId:" + mTextureID +
                               " bmp:" + mBitmap +
                               " dirty:" + mDirty +
                               " recycle:" + mRecycle +
                               " delete:" + mDeleteTex +
                               (!Util.VERBOSE ? "" : " vertices:" + Arrays.toString(mVerticesData) +
                                                     " scaling:" + Arrays.toString(mScales) +
                                                     " rotations:" + Arrays.toString(mRotations) +
                                                     " tranlations:" + Arrays.toString(mTranslations));
    }

    /**
     * Acts only when mDeleteTex is set and then clears it, so repeated calls free each object
     * once.
     */
    public synchronized void deleteTexture()
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "deleteTexture " + this);
        }
        if (mDeleteTex)
        {
            if(mTextureID != -1) {
                GlToolBox.deleteTexture(mTextureID);
                mTextureID = -1;
            }
            mRenderer.getVboManager().deleteVbo(mVbo);
            mVbo = 0;
            mDeleteTex = false;
        }
    }

    @Override
    public synchronized boolean onPreDraw()
    {
        // With no texture yet, a pending bitmap triggers loading; otherwise there is nothing to
        // draw and the frame is skipped.
        if (mTextureID == -1)
        {
            if (mDirty)
            {
                // set bitmap triggers loading
                loadTexture();
            } else
            {
                return false;
            }
        }

        // A pending deletion frees the GL objects and skips drawing this frame.
        if (mDeleteTex)
        {
            deleteTexture();
            return false;
        }

        // The pixel upload and any vertex rebuild finish here, before the caller goes on to
        // program setup and render.
        if (mDirty)
        {
            setBitmapPriv();
        }

        if (mUpdateVertices)
        {
            updateVerticesVbo();
        }

        return true;
    }

    @Override
    public synchronized Shader onProgramSetup()
    {
        setBlendFunc();

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.BITMAP);
        shader.use();

        // Position is three floats at byte 0 of each 20-byte vertex in mVbo.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
            VERTICES_DATA_STRIDE_BYTES, VBO_POSITION_OFFSET, mVbo);
        shader.pushAttributes();

        return shader;
    }

    @Override
    public synchronized void onRender(Shader shader, float[] viewMatrix, float[] projectionMatrix)
    {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        // The sampler uniform takes a unit index, so GL_TEXTURE0 maps to 0. A subclass that
        // overrides getActiveTexture shifts both this value and the binding below.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, getActiveTexture() - GLES20.GL_TEXTURE0);
        shader.setUniformValue(ProgramUniform.UniformKey.MASK, mMask);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR_CHANGE, mColorChange);
        shader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, mShapeChange);
        if (mBackgroundColor != null)
        {
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, mBackgroundColor);
        }

        if (shouldBindTexture())
        {
            GlToolBox.activeTexture(getActiveTexture());
            GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        }

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(NORMAL_DATA_SIZE, GLES20.GL_FLOAT, false,
            VERTICES_DATA_STRIDE_BYTES, VBO_NORMAL_OFFSET, mVbo);
        shader.pushAttributes();

        // Draws four vertices unless setVerticesData supplied a different count.
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVerticesCount);

        if (mBackgroundColor != null)
        {
            shader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, CLEAR_COLOR);
        }
    }

    @Override
    public void onPostDraw(Shader shader)
    {
        // Unbinds the vertex buffer so later GL calls do not read from mVbo.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        resetBlendFunc();
    }

    /**
     * Copies the data so later changes by the caller have no effect. The count is the length
     * divided by five, e.g. 20 floats give 4 vertices. The buffer itself is rebuilt in the next
     * onPreDraw.
     */
    synchronized void setVerticesData(float[] data)
    {
        mVerticesData = new float[data.length];
        mVerticesCount = mVerticesData.length / VERTICES_DATA_STRIDE;
        System.arraycopy(data, 0, mVerticesData, 0, data.length);
        mUpdateVertices = true;
    }

    /**
     * Hooks for subclasses; the base texture leaves the blend state as it is.
     */
    protected void setBlendFunc()
    {
        // do nothing
    }

    protected void resetBlendFunc()
    {
        // do nothing
    }

    /**
     * Subclasses can return false to draw with whatever texture is already bound on the active
     * unit.
     */
    protected boolean shouldBindTexture()
    {
        return true;
    }

    protected int getActiveTexture()
    {
        return GLES20.GL_TEXTURE0;
    }

    /**
     * Reallocates storage with texImage2D on the first upload, when no earlier size is known, or
     * when the size changed; otherwise texSubImage2D overwrites the existing storage in place. The
     * bitmap reference is dropped afterwards, and the bitmap is recycled when mRecycle is set, so
     * the same pixels are not uploaded twice.
     */
    protected void setBitmapPriv()
    {
        if (Util.VERBOSE)
        {
            Log.v(TAG, "setBitmapPriv " + this);
        }

        GlToolBox.activeTexture(getActiveTexture());
        GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

        if (!mHasCalledTexImage2D
                || mOldScaledSize.equals(0, 0)
                || !Objects.equals(mOldScaledSize, mScaledSize))
        {
            GlToolBox.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            mHasCalledTexImage2D = true;
        } else
        {
            GlToolBox.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mBitmap);
        }

        mOldScaledSize.set(mScaledSize.x, mScaledSize.y);
        if (mRecycle)
        {
            mBitmap.recycle();
        }
        mBitmap = null;

        mDirty = false;
    }

    /**
     * Half the bitmap size per axis, e.g. a 200x100 bitmap gives (100, 50, 1).
     */
    protected void setViewScale()
    {
        setPreScale(mScaledSize.x/2, mScaledSize.y/2, 1);
    }

    protected void generateTexture()
    {
        // The unit from getActiveTexture is made active first; it is the same unit used later for
        // upload and binding.
        GlToolBox.activeTexture(getActiveTexture());
        mTextureID = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        if (Util.VERBOSE)
        {
            Log.v(TAG, "generateTexture ID: " + mTextureID);
        }
    }

    /**
     * Frees the previous buffer, uploads mVerticesData into a new one and clears the pending flag.
     */
    protected void updateVerticesVbo() {
        mRenderer.getVboManager().deleteVbo(mVbo);
        mVbo = mRenderer.getVboManager().getCustomVbo(mVerticesData);
        mUpdateVertices = false;
    }
}
