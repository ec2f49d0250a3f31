/*
 * Shows a camera preview frame, held as a full-size luma plane and a half-size interleaved chroma
 * plane, on a rectangle. setYuvData copies a frame from an Image or an aux frame into the Y and UV
 * byte arrays, records the rotation and flip, and marks the data dirty. onDraw or updateTexImage
 * uploads dirty data into two GL textures on units 3 and 4. onDraw then rebuilds the VBO if
 * flagged, binds the YUV shader and draws either the default quad or one strip per custom quad.
 * loadTexture must run first, because drawing and uploading are skipped while the texture names
 * are -1. The buffers and flags are shared between these calls under the object's lock.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.mcf.McfAuxFrameData;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * 2D rectangle textured by an YUV camera preview.
 */
public class YuvTexture extends Texture {
    private static final String TAG = "YuvTexture";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Indices into mTextureID and into an Image's planes: plane 0 is Y and plane 1 is U, while
     * plane 2 (V) is indexed directly.
     */
    private static final int Y_IDX = 0;
    private static final int UV_IDX = 1;

    // Floats per quad in custom vertices data
    private static final int DATA_STRIDE = 16;

    private static final int POSITION_COMP_SIZE = 2;
    private static final int NORMAL_COMP_SIZE = 2;
    /**
     * Each vertex row is 4 floats, or 16 bytes, and texture coordinates follow the two position
     * floats at byte offset 8.
     */
    private static final int ROW_COMP_STRIDE = 4;

    private static final int VBO_POSITION_OFFSET = 0 * 4;
    private static final int VBO_NORMAL_OFFSET = VBO_POSITION_OFFSET + POSITION_COMP_SIZE * 4;

    // Textures
    private int[] mTextureID = new int[2];

    // VBO kept here so we can remove it from VBO manager when not needed anymore
    private int mVbo = 0;

    // true if VBO needs to be regenerated on next draw
    private boolean mUpdateVbo = false;

    /**
     * Frame size at the last upload, compared with mScaledSize to choose between allocating new
     * texture storage and updating in place.
     */
    private PointF mOldScaledSize;
    /**
     * Rotation in degrees from setYuvData; any value other than 0 or 180 swaps width and height in
     * the layout.
     */
    private int mOrientationOffset;
    /**
     * mDirty means a frame was copied but not yet uploaded, mHasCalledTexImage2D means texture
     * storage exists, and mFirstFrame means a frame was uploaded since loadTexture, which gates
     * drawing.
     */
    private boolean mDirty;
    private boolean mHasCalledTexImage2D;
    private boolean mFirstFrame;

    private byte[] mYBuffer;
    private byte[] mUVBuffer;

    // Custom vertices data, null for the default VBO
    private float[] mVerticesData;

    public YuvTexture(iRenderer renderer) {
        super(renderer);

        Matrix.setIdentityM(mMMatrix, 0);

        // No textures generated yet
        mTextureID[Y_IDX] = -1;
        mTextureID[UV_IDX] = -1;

        mOldScaledSize = new PointF();

        setDefaultVerticesData();
    }

    /**
     * The copy refers to the same GL texture names and VBO id as the source and creates none of
     * its own. Pixel buffers and the dirty flag are not copied, so the copy shows what the shared
     * textures already hold. Copying the vertex data also flags a VBO rebuild.
     */
    public YuvTexture(YuvTexture yuvTexture) {
        super(yuvTexture);

        // Share texture names with the source texture
        mTextureID[Y_IDX] = yuvTexture.mTextureID[Y_IDX];
        mTextureID[UV_IDX] = yuvTexture.mTextureID[UV_IDX];
        mVbo = yuvTexture.mVbo;

        mOrientationOffset = yuvTexture.mOrientationOffset;
        mFirstFrame = yuvTexture.mFirstFrame;
        mOldScaledSize = new PointF();

        setVerticesData(yuvTexture.mVerticesData);
    }

    public synchronized void setYuvData(Image image, int rotation, int cameraDirection) {
        mScaledSize.set(image.getWidth(), image.getHeight());
        mDirty = true;
        mOrientationOffset = rotation;
        boolean needFlip = !SettingsHelper.isCurrentDisplayCli() && cameraDirection != 0;
        // The y pre-scale is +1 only on a non-CLI display with a nonzero camera direction and -1
        // otherwise, and rotation is applied about the negative z axis.
        setPreScale(1.0f, needFlip ? 1.0f : -1.0f, 1.0f);
        setPreRotation(rotation, 0.0f, 0.0f, -1.0f);
        Image.Plane[] planes = image.getPlanes();
        // Only the Y plane's row stride is passed, and copyBuffers uses it for the chroma rows as
        // well.
        copyBuffers(planes[Y_IDX].getBuffer(), planes[UV_IDX].getBuffer(), planes[2].getBuffer(),
                image.getWidth(), image.getHeight(), planes[Y_IDX].getRowStride());
    }

    public synchronized void setYuvData(McfAuxFrameData mcfAuxFrameData, int rotation, int cameraDirection) {
        mScaledSize.set(mcfAuxFrameData.getWidth(), mcfAuxFrameData.getHeight());
        mDirty = true;
        mOrientationOffset = rotation;
        boolean needFlip = !SettingsHelper.isCurrentDisplayCli() && cameraDirection != 0;
        setPreScale(1.0f, needFlip ? 1.0f : -1.0f, 1.0f);
        setPreRotation(rotation, 0.0f, 0.0f, -1.0f);
        // The aux frame has a single chroma array, wrapped twice so it serves as both the U and
        // the V source, so the final chroma byte also comes from it.
        copyBuffers(ByteBuffer.wrap(mcfAuxFrameData.getLuma()), ByteBuffer.wrap(mcfAuxFrameData.getChroma()),
                ByteBuffer.wrap(mcfAuxFrameData.getChroma()),
                mcfAuxFrameData.getWidth(), mcfAuxFrameData.getHeight(), mcfAuxFrameData.getStride());
    }

    private void copyBuffers(ByteBuffer mY, ByteBuffer mU, ByteBuffer mV,
                             int width, int height, int rowStride) {
        // The UV buffer holds all of the V plane plus one byte from U. For example, if V has
        // 153599 bytes remaining, R is 153600 = 640 * 480 / 2.
        int mUs = mU.remaining();
        int mVs = mV.remaining();
        int R = mVs + 1;
        // Arrays are reallocated only when their size changes and are otherwise reused for every
        // frame.
        if (mYBuffer == null || mYBuffer.length != width * height) {
            mYBuffer = new byte[width * height];
        }
        if (mUVBuffer == null || mUVBuffer.length != R) {
            mUVBuffer = new byte[R];
        }
        // Rows are padded past the image width, so only width bytes of each row are copied to keep
        // the texture rows contiguous.
        if (width < rowStride) {
            //copy the correct width of each line
            int j;
            for (j = 0; j < height; j++) {
                mY.position(j * rowStride);
                mY.get(mYBuffer, j * width, width);
            }
            R = 0;
            // The chroma data has height / 2 rows. All but the last are copied at full width, and
            // the last gets width - 1 bytes because the V plane ends one byte short. For example,
            // height 480 copies 239 full rows, then row 239 with width - 1 bytes.
            for (j = 0; j < height / 2 - 1; j++) {
                mV.position(j * rowStride);
                mV.get(mUVBuffer, R, width);
                R += width;
            }
            mV.position((height / 2 - 1) * rowStride);
            mV.get(mUVBuffer, R, width - 1);
            // Get the last byte for the UV plane. Interleaving U and V images requires us to end with U, even though we started with V!
            mU.position(mUs - 1);
            // The missing byte fills the last slot, R + width - 1, bringing the total to (height /
            // 2) * width bytes.
            mU.get(mUVBuffer, R + width - 1, 1);
        } else {
            // Without padding, whole planes are copied at once. This get reads exactly
            // mYBuffer.length bytes and throws BufferUnderflowException if fewer remain.
            mY.get(mYBuffer);
            // Get all of V and set the remaining byte to the last byte from U (see explanation above).
            mV.get(mUVBuffer, 0, mVs);
            mU.position(mUs - 1);
            mU.get(mUVBuffer, mVs, 1);
        }
        // Rewinds all three source buffers so they can be read again from the start.
        mY.position(0);
        mU.position(0);
        mV.position(0);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        PointF layoutSize = super.getLayoutSize();
        if (mOrientationOffset == 0 || mOrientationOffset == 180) {
            return layoutSize;
        } else {
            return new PointF(layoutSize.y, layoutSize.x);
        }
    }

    @Override
    public synchronized void loadTexture() {
        // Y uses unit 3 and UV uses unit 4, matching the sampler values set in configureShader and
        // the units used in loadYuvTex.
        GlToolBox.activeTexture(GLES20.GL_TEXTURE3);
        mTextureID[Y_IDX] = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        GlToolBox.activeTexture(GLES20.GL_TEXTURE4);
        mTextureID[UV_IDX] = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        // VBO is regenerated on next draw
        mUpdateVbo = true;
        // set first frame flag
        mFirstFrame = false;
    }

    @Override
    public synchronized void unloadTexture() {
        // Dropping the arrays forces copyBuffers to reallocate. Resetting mHasCalledTexImage2D and
        // mOldScaledSize forces a full texImage2D on the next upload.
        mYBuffer = null;
        mUVBuffer = null;

        // Clear dirty flag
        mDirty = false;
        mHasCalledTexImage2D = false;
        mOldScaledSize = new PointF();
        // Delete existing textures
        if(mTextureID[Y_IDX] != -1)
        {
            GlToolBox.deleteTexture(mTextureID[Y_IDX]);
            mTextureID[Y_IDX] = -1;
        }
        if(mTextureID[UV_IDX] != -1)
        {
            GlToolBox.deleteTexture(mTextureID[UV_IDX]);
            mTextureID[UV_IDX] = -1;
        }
        // Remove VBO from manager
        mRenderer.getVboManager().deleteVbo(mVbo);
        mVbo = 0;
    }

    /**
     * Overridable hook; subclasses can also replace configureShader and setBlendFunc.
     */
    protected Shader getShader() {
        return mRenderer.getShader(ShaderFactory.Shaders.YUV);
    }

    protected void configureShader(final Shader shader) {
        // Set the active texture unit to texture unit 3 (Y)
        GlToolBox.activeTexture(GLES20.GL_TEXTURE3);

        // Bind the texture to this unit
        GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureID[Y_IDX]);

        // Set the active texture unit to texture unit 4 (UV)
        GlToolBox.activeTexture(GLES20.GL_TEXTURE4);

        // Bind the texture to this unit
        GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureID[UV_IDX]);

        // Both attributes read the same interleaved VBO with a 16-byte stride, with position at
        // byte 0 and texture coordinates at byte 8.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
            .set(POSITION_COMP_SIZE, ROW_COMP_STRIDE * 4, VBO_POSITION_OFFSET, mVbo);

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD)
            .set(NORMAL_COMP_SIZE, ROW_COMP_STRIDE * 4, VBO_NORMAL_OFFSET, mVbo);

        shader.pushAttributes();

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);

        // Sampler uniforms take texture unit numbers, not texture names, so 3 and 4 must stay in
        // step with the activeTexture calls above.
        shader.setUniformValue(ProgramUniform.UniformKey.Y_TEXTURE, 3);
        shader.setUniformValue(ProgramUniform.UniformKey.UV_TEXTURE, 4);

        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // No textures have been generated, either because loadTexture has not run or because of an
        // unload, so there is nothing to sample.
        if (mTextureID[Y_IDX] == -1) {
            return;
        }
        if (mDirty) {
            loadYuvTex();
            mFirstFrame = true;
        }
        // Nothing to draw until a frame has been loaded
        if(!mFirstFrame)
            return;
        // Rebuilds the VBO only after a frame has been uploaded, and only when the vertex data or
        // a reload flagged it.
        if (mUpdateVbo) {
            updateVbo();
        }

        Matrix.setIdentityM(mMvpMatrix, 0);

        setBlendFunc();

        // Retrieve shader and use it
        final Shader shader = getShader();
        shader.use();

        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        configureShader(shader);

        // Without custom data, the default VBO is drawn as one four-vertex strip. With custom
        // data, each quad is drawn as its own strip so neighbors are not joined; for example, 32
        // floats give strips starting at vertices 0 and 4.
        if (mVerticesData == null) {
            GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } else {
            for (int i = 0; i < mVerticesData.length / DATA_STRIDE; i++) {
                GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
            }
        }

        // Unbind vertex buffer
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    protected void setBlendFunc() {
        // The source color is used as is and the destination is scaled by one minus source alpha,
        // which is the blend form for premultiplied color.
        GlToolBox.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }
    /**
     * Uploads a pending frame without drawing, with the same steps as the start of onDraw, and
     * needs a current GL context like any GL call.
     */
    public synchronized void updateTexImage() {
        if (mTextureID[Y_IDX] == -1) {
           return;
        }
        if (mDirty) {
            loadYuvTex();
            mFirstFrame = true;
        }
    }

    protected void loadYuvTex() {
        final boolean updateSurface;
        // A full texImage2D runs when no storage exists yet, the last size was zero, or the frame
        // size changed. Otherwise texSubImage2D overwrites the existing storage, which has the
        // same size.
        if (!mHasCalledTexImage2D || mOldScaledSize.equals(0f, 0f)
                || !Objects.equals(mOldScaledSize, mScaledSize)) {
            updateSurface = true;
        } else {
            updateSurface = false;
        }

        // Wrap the byte arrays for upload
        ByteBuffer finalByteBuffer = ByteBuffer.wrap(mYBuffer);
        ByteBuffer finalUByteBuffer = ByteBuffer.wrap(mUVBuffer);

        // Set the alignment to be one byte
        GlToolBox.pixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

        // Set the active texture unit to texture unit 3 (Y)
        GlToolBox.activeTexture(GLES20.GL_TEXTURE3);
        // Bind the texture to this unit
        GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureID[Y_IDX]);
        // Allocate storage when the size changed, otherwise update in place
        if(updateSurface)
        {
            GlToolBox.texImage2D(GLES20.GL_TEXTURE_2D, 0,
                    GLES20.GL_LUMINANCE,
                    (int)mScaledSize.x, (int)mScaledSize.y,
                    0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, finalByteBuffer);
            mHasCalledTexImage2D = true;
        }
        else
        {
            GlToolBox.texSubImage2D(GLES20.GL_TEXTURE_2D, 0,
                    0, 0,
                    (int)mScaledSize.x, (int)mScaledSize.y,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, finalByteBuffer);
        }

        // Set the active texture unit to texture unit 4 (UV)
        GlToolBox.activeTexture(GLES20.GL_TEXTURE4);
        // Bind the texture to this unit
        GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureID[UV_IDX]);

        if(updateSurface)
        {
            // The UV texture is half size in each direction with two bytes per texel; for example,
            // 640x480 gives 320x240x2 = 153600 bytes, the size of mUVBuffer.
            GlToolBox.texImage2D(GLES20.GL_TEXTURE_2D, 0,
                    GLES20.GL_LUMINANCE_ALPHA,
                    (int)mScaledSize.x / 2, (int)mScaledSize.y / 2,
                    0,
                    GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, finalUByteBuffer);
        }
        else
        {
            GlToolBox.texSubImage2D(GLES20.GL_TEXTURE_2D, 0,
                    0, 0,
                    (int)mScaledSize.x / 2, (int)mScaledSize.y / 2,
                    GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, finalUByteBuffer);
        }

        // update size after updating texture
        mOldScaledSize.set(mScaledSize.x, mScaledSize.y);

        // Clear dirty flag
        mDirty = false;
    }

    /**
     * Swaps the layout size for 90 or 270 degree frame offsets, swaps it again when the display
     * orientation is not 0 or 180, and then scales by half of each side.
     */
    public void setViewScale() {
        PointF layoutSize = super.getLayoutSize();
        if(mOrientationOffset != 0 && mOrientationOffset != 180)
        {
            layoutSize = new PointF(layoutSize.y, layoutSize.x);
        }

        if (mDisplayOrientation == 0 || mDisplayOrientation == 180) {
            setScale(layoutSize.x / 2.0f, layoutSize.y / 2.0f, 1.0f);
        } else {
            setScale(layoutSize.y / 2.0f, layoutSize.x / 2.0f, 1.0f);
        }
    }

    public float getOrientationOffset() {
        return mOrientationOffset;
    }

    @Override
    public String toString() {
        return super.toString() + ", mTextureID=" + Arrays.toString(mTextureID) + ", mVbo=" + mVbo
                + ", mOrientationOffset=" + mOrientationOffset
                + ", mDirty=" + mDirty
                + ", mYBuffer=" + mYBuffer
                + ", mUVBuffer=" + mUVBuffer;
    }

    /**
     * A null array selects the manager's default YUV VBO on the next rebuild.
     */
    public synchronized void setDefaultVerticesData() {
        mVerticesData = null;
        mUpdateVbo = true;
    }

    public synchronized void setVerticesData(float[] verticesData) {
        if (verticesData == null) {
            setDefaultVerticesData();
            return;
        }
        // The existing array is reused when the length matches, and the data is copied so later
        // changes to the caller's array have no effect.
        if (mVerticesData == null || verticesData.length != mVerticesData.length) {
            mVerticesData =
                    new float[verticesData.length];
        }
        System.arraycopy(verticesData, 0, mVerticesData, 0, verticesData.length);
        mUpdateVbo = true;
    }


    /**
     * Releases the old VBO before fetching a new one, so each rebuild holds only one VBO id.
     */
    private void updateVbo() {
        // Remove existing VBO from manager
        mRenderer.getVboManager().deleteVbo(mVbo);
        // Generate matching VBO
        if (mVerticesData != null) {
            mVbo = mRenderer.getVboManager().getCustomVbo(mVerticesData);
        } else {
            mVbo = mRenderer.getVboManager().getVboId(VboManager.VboType.YUV_VERTICES_NORMALS);
        }
        mUpdateVbo = false;
    }
}
