package com.motorola.camera.ui.widgets.gl.textures;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_DEPTH_ATTACHMENT;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_FRAMEBUFFER_BINDING;
import static android.opengl.GLES20.GL_FRAMEBUFFER_COMPLETE;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_RENDERBUFFER;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TRIANGLE_STRIP;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

import android.graphics.Point;
import android.graphics.PointF;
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

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Off-Screen FBO texture.
 */
public class OffScreenTexture extends Texture {

    /**
     * Rules for every method below: GL objects are rebuilt lazily. setSize only records the size,
     * and getFb, draw or resizeTexture do the rebuild.
     */
    private static final String TAG = OffScreenTexture.class.getSimpleName();

    private int mFb;
    private int mRenderTex;
    private int mDepthRb;

    protected int mVbo = 0;

    private int mWidth;
    private int mHeight;

    /**
     * This is the fraction of mWidth x mHeight used for the viewport and for texture sampling,
     * e.g. 0.5 renders into a 540x960 corner of a 1080x1920 target.
     */
    protected float mResolutionFactor = 1f;

    // Set when the off-screen region size changed and the buffers must be recreated
    protected boolean mResize = false;

    // Shape changing parameters.
    protected float[] mShapeChange = new float[]{
        0f, 0f, 0f, 0f
    };

    // Masking variables
    private static final int MASK_LANDSCAPE = 1;
    private static final int MASK_PORTRAIT = 2;
    /**
     * Mask modes: 0 means no mask, MASK_LANDSCAPE divides the pixel range by mWidth, and
     * MASK_PORTRAIT divides it by mHeight.
     */
    private int mMask = 0;
    private float mOpacityFrom = 0, mOpacityTo = 0;

    // Darkness factor
    private float mDarkness = 1.0f;

    // Vertices data stride
    private static final int VERTICES_DATA_STRIDE_BYTES = 20;
    // Vertices position offset
    private static final int VBO_POSITION_OFFSET = 0;
    // Vertices normal offset
    private static final int VBO_NORMAL_OFFSET = 12;
    // Position data size
    private static final int POSITION_DATA_SIZE = 3;
    // Normal data size
    private static final int NORMAL_DATA_SIZE = 2;

    /**
     * Constructor
     *
     * @param renderer iRenderer
     */
    public OffScreenTexture(iRenderer renderer) {
        super(renderer);

        Matrix.setIdentityM(mMMatrix, 0 /* offset */);
    }

    /**
     * GL Framebuffer Object
     *
     * @return int
     */
    public int getFb() {
        // Rebuilding here means callers always get the framebuffer matching the latest setSize.
        if (mResize) {
            resizeTexture();
        }

        return mFb;
    }

    /**
     * GL Render Texture
     *
     * @return int
     */
    public int getRenderTexture() {
        return mRenderTex;
    }

    /**
     * Sets the off-screen region size
     *
     * @param size Point
     */
    public void setSize(Point size) {
        setSize(size.x, size.y);
    }

    /**
     * Sets the off-screen region size
     *
     * @param width given width
     * @param height given height
     */
    public synchronized void setSize(int width, int height) {
        // Only records the size. Any GL object that already exists keeps the old size until the
        // next rebuild.
        mResize = true;

        mWidth = width;
        mHeight = height;

        if (Util.VERBOSE) {
            Log.v(TAG, "Setting size:" + width + "x"
                + height + " for {" + hashCode() + "}");
        }
    }

    public Point getSize() {
        return new Point(mWidth, mHeight);
    }

    /**
     * Sets the dark level for the image.
     *
     * @param darkness Desired darkness level
     */
    public void setDarkness(float darkness) {
        mDarkness = darkness;
    }

    /**
     * Sets a landscape alpha mask
     *
     * @param portraitPixelFrom opaque pixel from
     */
    public void setOpacity(float portraitPixelFrom) {
        // Only the start is set. mOpacityTo keeps its previous value, 0 unless a portrait mask set
        // it.
        mOpacityFrom = portraitPixelFrom;
        mMask = MASK_LANDSCAPE;
    }

    /**
     * Sets a portrait alpha mask
     *
     * @param portraitPixelFrom opaque pixel from top
     * @param portraitPixelTo zero alpha pixel from top
     */
    public void setOpacity(float portraitPixelFrom, float portraitPixelTo) {
        mOpacityFrom = portraitPixelFrom;
        mOpacityTo = portraitPixelTo;
        mMask = MASK_PORTRAIT;
    }

    /**
     * Rendering resolution factor
     *
     * @param factor float
     */
    public void setResolutionFactor(float factor) {
        mResolutionFactor = factor;
        // The previous VBO is released before a replacement is built from the edited data.
        mRenderer.getVboManager().deleteVbo(mVbo);

        float[] data = VboManager.VboType.FBO_VERTICES_NORMALS.getData();
        // The VBO holds 5 floats per vertex (3 position + 2 texcoord, 20-byte stride), so 8, 14,
        // 18 and 19 are texcoord components of vertices 1, 2 and 3. Setting them to the factor
        // makes sampling follow the viewport scaled in setViewPort.
        data[19] = data[18] = data[14] = data[8] = mResolutionFactor;

        // Make and Copy custom data into temp buffer
        mVbo = mRenderer.getVboManager().getCustomVbo(data);
    }

    /**
     * Sets the OpenGL Viewport to the off-screen region
     */
    public void setViewPort() {
        Point size = getSize();
        GlToolBox.viewport(0, 0,
            (int) (size.x * mResolutionFactor),
            (int) (size.y * mResolutionFactor)
        );
    }

    @Override
    public synchronized void loadTexture() {
        // A zero width or height creates nothing and leaves mResize set.
        if (mWidth != 0 && mHeight != 0) {
            // Generate preview texture
            createTexture();

            // Create depth buffer
            createDepthBuffer();

            // Generate frame buffer
            createFrameBuffer();

            // Cleared only once texture, depth buffer and framebuffer all exist for the current
            // size.
            mResize = false;
        }
    }

    @Override
    public void unloadTexture() {
        // Each id is zeroed after deletion, so a repeated call deletes nothing twice.
        if (mFb != 0) {
            GlToolBox.deleteFbo(mFb);
            mFb = 0;
        }

        if (mRenderTex != 0) {
            GlToolBox.deleteTexture(mRenderTex);
            mRenderTex = 0;
        }

        // This also drops a custom VBO from setResolutionFactor. After a resize, createTexture
        // rebuilds the VBO for the current resolution factor.
        if (mVbo != 0) {
            mRenderer.getVboManager().deleteVbo(mVbo);
            mVbo = 0;
        }

        if (mDepthRb != 0) {
            GlToolBox.deleteRenderBuffer(mDepthRb);
            mDepthRb = 0;
        }
    }

    /**
     * Resizes the off-screen texture
     */
    public synchronized void resizeTexture() {
        if (!mResize) {
            return;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "resizing FBO " + this);
        }

        // Unload before load so the old ids are deleted rather than overwritten and leaked.
        unloadTexture();
        loadTexture();
        // This is cleared even when loadTexture skipped creation for a zero size, so such a
        // texture keeps mFb == 0 and is not drawn until setSize is called again.
        mResize = false;
    }

    @Override
    public void draw(final float[] projectionMatrix, final float[] viewMatrix) {
        if (mResize) {
            resizeTexture();
        }

        // Do not draw FBOs that have not got a valid id.
        if (mFb != 0) {
            super.draw(projectionMatrix, viewMatrix);
        }
    }

    @Override
    protected synchronized void onDraw(final float[] projection, final float[] view) {
        // Clear modelViewProjection matrix
        Matrix.setIdentityM(mMvpMatrix, 0 /* offset */);

        // Setup blending mode.
        GlToolBox.blendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

        // Set the correct shader for our grid object.
        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.BITMAP_OFFSCREEN);
        shader.use();

        // Activate the render texture.
        GlToolBox.activeTexture(GL_TEXTURE0 + 5);
        // Unit 5 here must match the TEXTURE uniform value 5 set below and the unit used in
        // createTexture.
        GlToolBox.bindTexture(GL_TEXTURE_2D, mRenderTex);

        // Setup vertex array and attributes.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
            .set(POSITION_DATA_SIZE, GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VBO_POSITION_OFFSET, mVbo);
        // Bind Normal Coordinate data
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD)
            .set(NORMAL_DATA_SIZE, GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VBO_NORMAL_OFFSET, mVbo);
        shader.pushAttributes();

        // Multiply the view projection with the texture matrix to obtain the
        // MVP matrix.
        multiplyMatrix(mMvpMatrix, mMMatrix, projection, view);

        // Sets the MvpMatrix into the shader
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);

        // Sets the opacity
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);

        // Sets the alpha mask range
        if (mMask == MASK_LANDSCAPE) {
            // Left to Right
            shader.setUniformValue(ProgramUniform.UniformKey.OPACITY_FROM, mOpacityFrom / mWidth);
            // The mask range is given in pixels and normalized to 0..1, e.g. 270 px of a 1080 px
            // width gives 0.25.
            shader.setUniformValue(ProgramUniform.UniformKey.OPACITY_TO, mOpacityTo / mWidth);
        } else if (mMask == MASK_PORTRAIT) {
            // Top to bottom
            shader.setUniformValue(ProgramUniform.UniformKey.OPACITY_FROM, mOpacityFrom / mHeight);
            // Example: 480 px from the top of a 1920 px height gives 0.25.
            shader.setUniformValue(ProgramUniform.UniformKey.OPACITY_TO, mOpacityTo / mHeight);
        }

        // Set the mask mode.
        shader.setUniformValue(ProgramUniform.UniformKey.MASK, mMask);

        // Set the render texture.
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 5);

        // Set the shape and darkness parameters.
        shader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, mShapeChange);
        shader.setUniformValue(ProgramUniform.UniformKey.DARKNESS, mDarkness);

        // Four vertices as a triangle strip form one quad.
        GlToolBox.drawArrays(GL_TRIANGLE_STRIP, 0, 4);

        // Unbind Array Buffer
        GlToolBox.bindBuffer(GL_ARRAY_BUFFER, 0);

    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        // The pre-scale depends on size, so it is recomputed whenever orientation changes.
        setViewScale();

    }

    @Override
    public String toString() {
        return TAG + "(" + this.hashCode() + "){"
            + super.toString()
            + " size:" + mWidth + "x" + mHeight
            + " mResize:" + mResize
            + "}";
    }

    /**
     * Returns a Buffer of pixels in RGBA, unsigned byte format.
     *
     * @return Buffer containing the pixel data
     */
    public Buffer readPixels() {
        // BOUND_FRAMEBUFFER
        int[] currentFramebuffer = new int[1];
        // The current binding is saved so it can be restored, leaving the caller's render target
        // unchanged.
        GlToolBox.getIntegerv(GL_FRAMEBUFFER_BINDING, currentFramebuffer, 0);

        // Bind this frame buffer if it is not the current one
        if (currentFramebuffer[0] != mFb) {
            GlToolBox.bindFramebuffer(GL_FRAMEBUFFER, mFb);
        }

        // One int holds the 4 RGBA bytes of a pixel, e.g. 1080x1920 needs 2,073,600 ints. The read
        // always covers the full size, not the resolution-factor region.
        Buffer pixels = IntBuffer.allocate(mWidth * mHeight);

        GlToolBox.readPixels(0, 0, mWidth, mHeight, GL_RGBA, GL_UNSIGNED_BYTE, pixels);

        if (currentFramebuffer[0] != mFb) {
            GlToolBox.bindFramebuffer(GL_FRAMEBUFFER, currentFramebuffer[0]);
        }

        // Rewound so consumers read from position 0.
        return pixels.rewind();
    }

    /**
     * Sets View Scale
     */
    public void setViewScale() {
        // Example: a 1080x1920 texture gets a pre-scale of 540 x 960.
        setPreScale(mWidth / 2f, mHeight / 2f, 1f);
    }

    /**
     * Makes this take on circular shape.
     */
    public void setCircleCrop() {
        // A square aspect with roundedness 0.5 yields a circle.
        setRoundedRectangleCrop(1f, 1f, 0.5f);
    }

    /**
     * Makes this crop itself
     *
     * @param aspectRatio float
     */
    public void setAspectRatioCrop(float aspectRatio) {
        // Roundedness 0 leaves both offsets 0, so only the aspect crop applies.
        setRoundedRectangleCrop(aspectRatio, 1.0f, 0.0f);
    }

    /**
     * Makes this crop itself using a rounded rectangle of specified aspect and
     * roundedness
     *
     * @param aspectWidth float
     * @param aspectHeight float
     * @param roundedness float
     */
    public void setRoundedRectangleCrop(
        float aspectWidth, float aspectHeight,
        float roundedness
    ) {
        // Compute the surface ratio.
        float surfaceRatio = 0f, aspectRatio = 0f, yoffset = 0f, xoffset = 0f;
        // A zero height or aspectHeight leaves all four shape values 0 and avoids dividing by
        // zero.
        if (mHeight > 0 && aspectHeight > 0) {
            surfaceRatio = ((float) mWidth) / ((float) mHeight);
            aspectRatio = aspectWidth / aspectHeight;
            if (roundedness > 0) {
                PointF dimensions = new PointF(surfaceRatio, 1);
                // Fit the aspect box inside the surface in units where the surface height is 1.
                if (aspectRatio > surfaceRatio) {
                    dimensions.y = dimensions.x / aspectRatio;
                }

                if (aspectRatio < surfaceRatio) {
                    dimensions.x = dimensions.y * aspectRatio;
                }

                // Example: 1080x1920 gives surfaceRatio 0.5625. A circle (aspect 1) shrinks y to
                // 0.5625, so both offsets are 0.5 * 2 * 0.5625 = 0.5625.
                xoffset = (roundedness / aspectWidth) * (2f * dimensions.x);
                yoffset = (roundedness / aspectHeight) * (2f * dimensions.y);
            }
        }

        mShapeChange[0] = surfaceRatio;
        mShapeChange[1] = aspectRatio;

        // The actual rounding lives in the radius.
        mShapeChange[2] = xoffset;
        mShapeChange[3] = yoffset;
    }

    /*********************************************************************************************
     *
     * Private methods
     *
     *********************************************************************************************/

    /**
     * Creates Preview Texture
     */
    private void createTexture() {
        GlToolBox.activeTexture(GL_TEXTURE0 + 5);
        mRenderTex = GlToolBox.generateTexture(GL_TEXTURE_2D);
        // Null data allocates storage without uploading pixels.
        GlToolBox.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, mWidth, mHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

        if (mResolutionFactor != 1f) {
            setResolutionFactor(mResolutionFactor);
        } else {
            mVbo = mRenderer.getVboManager().getVboId(VboManager.VboType.FBO_VERTICES_NORMALS);
        }
    }

    /**
     * Creates Preview Render Buffer
     */
    private void createDepthBuffer() {
        mDepthRb = GlToolBox.generateRenderBuffer(mWidth, mHeight);
    }

    /**
     * Creates Preview Frame Buffer
     */
    private void createFrameBuffer() {
        mFb = GlToolBox.generateFbo();
        // Bound so the attachments below go to this FBO. It ends with framebuffer 0 bound, not the
        // previously bound one.
        GlToolBox.bindFramebuffer(GL_FRAMEBUFFER, mFb);

        GlToolBox.framebufferTexture2D(
            GL_FRAMEBUFFER,
            GL_COLOR_ATTACHMENT0,
            GL_TEXTURE_2D,
            mRenderTex,
            0 /* mipmaplevel */
        );

        GlToolBox.framebufferRenderbuffer(
            GL_FRAMEBUFFER,
            GL_DEPTH_ATTACHMENT,
            GL_RENDERBUFFER,
            mDepthRb
        );

        // Check FrameBuffer Integrity
        int status = GlToolBox.checkFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Failed to create FBO: " + status);
        } else {
            if (Util.VERBOSE) {
                Log.v(TAG, "Successfully created FBO {" + this.hashCode() + "}");
            }
        }

        // Unbinds the frame buffer.
        GlToolBox.bindFramebuffer(GL_FRAMEBUFFER, 0);
    }
}
