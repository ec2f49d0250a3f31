/*
 * Blurs the live camera preview and draws the blurred result. In the offscreen pass, onDrawFbo
 * renders a copy of the preview texture into a half-size framebuffer. It then runs six separable
 * blur passes, each reading the output of the pass before it, alternating vertical and horizontal
 * at 1/2, 1/4 and 1/8 of the blur size. onDraw then draws only the last pass, darkened, on screen.
 * Framebuffer sizes are set on the first visible offscreen pass and after onPreviewChanged, and
 * onDraw draws nothing until then. setBlurRect limits the sampled preview area by rewriting
 * texture coordinates.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.CameraPreview;
import com.motorola.camera.ui.widgets.gl.DrawOrder;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlurPreviewTexture extends Texture
{
    private static final String TAG = "BlurPreviewTexture";

    /**
     * Bytes per vertex: five floats (x, y, z and two texture coordinates) at four bytes each.
     */
    private static final int DATA_STRIDE = 20;

    private static final int POSITION_COMP_SIZE = 3;
    private static final int NORMAL_COMP_SIZE = 2;
    private static final int ROW_COMP_STRIDE = DATA_STRIDE / 4;

    private static final int VBO_POSITION_OFFSET = 0;
    /**
     * Texture coordinates begin 12 bytes into each vertex.
     */
    private static final int VBO_NORMAL_OFFSET = POSITION_COMP_SIZE*4;

    /**
     * Number of blur passes; the last one, at index 5, is the one shown on screen.
     */
    private static final int OFFSCREEN_BLUR_TEX_SIZE = 6;
    private static final int ONSCREEN_TEX_INDEX = 5;

    /**
     * Default darkness, handed to the on-screen pass in setupFbo.
     */
    private static final float DARKNESS = 0.4f;

    @NonNull private iGlComponent mComponent;
    @NonNull private iTextureManager mTextureManager;
    private OffScreenTexture mPreviewOffScreen; // Draw Preview to this texture
    private List<OffScreenTexture> mOffScreenBlurTexList; // The array of texture attached to FBOs, do the "real blur"

    private BlurTexture mBlurTexture; // A texture to draw the blur effect

    private int mVboId;
    private boolean mUpdateVbo;

    private RectF mBlurArea = null;

    private int mPreviewVboId = 0;

    /**
     * True until the framebuffers have been sized; onDraw skips drawing while it is set.
     */
    private boolean mSetupFbo = true;

    private float mDarkness = DARKNESS;

    private @Nullable PreviewSize mViewSize;
    private @Nullable PreviewSize mPreviewSize;
    private float[] mIdentityMatrix = new float[16];

    /**
     * Full-screen quad used to draw the preview into the offscreen target. The last two floats of
     * each vertex are texture coordinates, which setBlurRect overwrites.
     */
    private float[] mVerticesData = new float[] {
        /*x, y, z,  v, w */
        -1, -1, 0 , 0, 0,
        1,  -1, 0 , 1, 0,
        -1, 1,  0 , 0, 1,
        1,  1,  0 , 1, 1
    };

    public BlurPreviewTexture(iRenderer renderer, iTextureManager textureManager, iGlComponent component)
    {
        super(renderer);
        // The list is synchronized because loading, unloading and drawing all walk it.
        mOffScreenBlurTexList = Collections.synchronizedList(new ArrayList<OffScreenTexture>());
        mTextureManager = textureManager;
        mComponent = component;
        Matrix.setIdentityM(mIdentityMatrix, 0);
    }

    public void setDarkness (float darkness)
    {
        mDarkness = darkness;
    }

    /**
     * Writes the texture coordinates of the four corners: (left, bottom), (right, bottom), (left,
     * top) and (right, top), at float indices 3-4, 8-9, 13-14 and 18-19. For example, left 0.25,
     * right 0.75, bottom 0 and top 1 sample the middle half of the preview width. The buffer is
     * rebuilt on the next offscreen pass, but setupFbo reads mBlurArea only when the framebuffers
     * are next reset.
     */
    public void setBlurRect(RectF rect)
    {
        mBlurArea = rect;

        float left = rect.left;
        float right = rect.right;
        float top = rect.top;
        float bottom = rect.bottom;

        mVerticesData[3]  = left;
        mVerticesData[4]  = bottom;

        mVerticesData[8]  = right;
        mVerticesData[9]  = bottom;

        mVerticesData[13]  = left;
        mVerticesData[14]  = top;

        mVerticesData[18]  = right;
        mVerticesData[19]  = top;

        mUpdateVbo = true;
    }

    @Override
    public synchronized void loadTexture()
    {
        // This shared quad is handed to BlurTexture for every blur pass.
        mVboId = mRenderer.getVboManager().getVboId(VboManager.VboType.FBO_VERTICES_NORMALS);

        mBlurTexture = new BlurTexture(mRenderer);
        mBlurTexture.setVboId(mVboId);

        mPreviewVboId = mRenderer.getVboManager().getCustomVbo(mVerticesData);

        mPreviewOffScreen = new OffScreenTexture(mRenderer);

        // Cleared first so a reload does not add a second set of targets; the new targets stay
        // unsized until setupFbo runs.
        mOffScreenBlurTexList.clear();
        for (int index = 0; index < OFFSCREEN_BLUR_TEX_SIZE; index++)
        {
            mOffScreenBlurTexList.add(new OffScreenTexture(mRenderer));
        }
    }

    @Override
    public synchronized void unloadTexture()
    {
        mPreviewOffScreen.unloadTexture();
        for (OffScreenTexture texture : mOffScreenBlurTexList)
        {
            texture.unloadTexture();
        }

        mRenderer.getVboManager().deleteVbo(mVboId);
        mRenderer.getVboManager().deleteVbo(mPreviewVboId);
    }

    @Override
    public void setSizes (@NonNull PreviewSize viewPortSize, @NonNull PreviewSize previewSize)
    {
        mViewSize = viewPortSize;
        mPreviewSize = previewSize;
    }

    public synchronized void onPreviewChanged ()
    {
        requireResetFbo(true);
    }

    public synchronized void requireResetFbo (boolean reset)
    {
        mSetupFbo = reset;
    }

    /**
     * Sizes come from the preview size setting. With a blur area they cover only its fraction,
     * e.g. a 1920x1080 preview with an area 0.5 wide and 1 high gives 960x1080; without one, width
     * and height swap when the sensor and screen orientations differ. The preview target gets half
     * of that, passes 0-1 a half, 2-3 a quarter and 4-5 an eighth: 480x540, 240x270 and 120x135 in
     * the example, with integer division truncating.
     */
    private void setupFbo ()
    {
        Size previewSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();

        int width, height;
        if (mBlurArea != null)
        {
            width = (int) ((mBlurArea.right - mBlurArea.left) * previewSize.getWidth());
            // Height is top minus bottom, so top must exceed bottom for a positive height.
            height = (int) ((mBlurArea.top - mBlurArea.bottom) * previewSize.getHeight());
        } else
        {
            boolean swap = !SettingsHelper.isSensorOrientationSameAsScreen();
            width = (swap) ? previewSize.getHeight() : previewSize.getWidth();
            height = (swap) ? previewSize.getWidth() : previewSize.getHeight();
        }

        mPreviewOffScreen.setSize(width/2, height/2);
        mPreviewOffScreen.resizeTexture();


        for (int index = 0; index < mOffScreenBlurTexList.size(); index++)
        {
            if (index < 2)
            {
                mOffScreenBlurTexList.get(index).setSize(width / 2, height / 2);
            } else if (index < 4)
            {
                mOffScreenBlurTexList.get(index).setSize(width / 4, height / 4);
            } else
            {
                mOffScreenBlurTexList.get(index).setSize(width / 8, height / 8);
            }

            mOffScreenBlurTexList.get(index).resizeTexture();
        }

        // Only the last pass is drawn on screen, so only it gets the darkness and is made visible.
        OffScreenTexture texture = mOffScreenBlurTexList.get(ONSCREEN_TEX_INDEX);
        texture.setDarkness(mDarkness);
        texture.setVisibility(true);
    }

    @Override
    protected synchronized void onDrawFbo(float[] viewMatrix, float[] projectionMatrix)
    {
        // Draws from this component's own copy of the preview texture.
        CameraPreview cameraPreview = (CameraPreview) mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW);

        CameraPreviewTexture previewTexture = cameraPreview.getCameraPreviewTexCopy(mComponent);

        boolean isTextureVisible = previewTexture.isEnabled();
        boolean isClosing = previewTexture.isClosing();

        // Nothing is rendered offscreen while the preview is hidden or closing, so the targets
        // keep their last contents.
        if (isTextureVisible && !isClosing)
        {
            if (mSetupFbo)
            {
                setupFbo();
                requireResetFbo(false);
            }

            if (mUpdateVbo)
            {
                mRenderer.getVboManager().deleteVbo(mPreviewVboId);
                mPreviewVboId = mRenderer.getVboManager().getCustomVbo(mVerticesData);
                mUpdateVbo = false;
            }

            // The preview copy draws with the blur-rect quad, so it samples only the chosen area.
            previewTexture.setVbo(mPreviewVboId);

            onDrawPreviewFbo(previewTexture, mPreviewOffScreen);

            int inputTexture = mPreviewOffScreen.getRenderTexture();

            for (int index = 0; index < mOffScreenBlurTexList.size(); index++)
            {
                OffScreenTexture offScreenTexture = mOffScreenBlurTexList.get(index);
                // Even passes blur vertically and odd passes horizontally, so each pair at one
                // resolution blurs in both directions.
                boolean isHorizontal = (index % 2 == 1);
                // The step passed in is one texel of this pass's target size.
                onDrawBlurFbo(offScreenTexture, inputTexture, isHorizontal,
                        offScreenTexture.getSize().x, offScreenTexture.getSize().y);
                inputTexture = offScreenTexture.getRenderTexture();
            }
        }
    }

    @Override
    protected synchronized void onDraw (float[] viewMatrix, float[] projectionMatrix)
    {
        // Until setupFbo has sized the targets, there is no blurred image to show.
        if (mSetupFbo)
        {
            return;
        }

        Matrix.setIdentityM(mMvpMatrix, 0);
        // Only model and view are combined here; the projection is passed to the offscreen texture
        // separately.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        OffScreenTexture texture;

        texture = mOffScreenBlurTexList.get(ONSCREEN_TEX_INDEX);
        texture.draw(mMvpMatrix, projectionMatrix);
    }

    private void onDrawPreviewFbo (CameraPreviewTexture previewTexture, OffScreenTexture offScreenTexture)
    {
        // Translation and scale are cleared so the preview fills the offscreen target under
        // identity matrices.
        previewTexture.clearTranslation();
        previewTexture.clearScale();
        // Opaque black fills any area the preview does not cover.
        GlToolBox.clearColor(0, 0, 0, 1);

        GlToolBox.bindFramebuffer(GLES20.GL_FRAMEBUFFER, offScreenTexture.getFb());
        GlToolBox.clear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        offScreenTexture.setViewPort();
        previewTexture.draw(mIdentityMatrix, mIdentityMatrix);
        // Rebinding framebuffer 0 sends later drawing back to the default framebuffer.
        GlToolBox.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void onDrawBlurFbo (OffScreenTexture offScreenTexture, int inputTexture, boolean isHorizontal, float width, float height)
    {
        GlToolBox.bindFramebuffer(GLES20.GL_FRAMEBUFFER, offScreenTexture.getFb());
        // Premultiplied-alpha blending over a transparent clear.
        GlToolBox.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GlToolBox.clearColor(0, 0, 0, 0);
        GlToolBox.clear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        offScreenTexture.setViewPort();
        mBlurTexture.setTextureId(inputTexture);
        mBlurTexture.setBlurDirection(isHorizontal);
        mBlurTexture.setBlurOffset(width, height);
        mBlurTexture.onDraw(mIdentityMatrix, mIdentityMatrix);
        GlToolBox.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws one blur pass: samples a given texture on unit 5 with the RGB_BLUR shader over a
     * four-vertex quad. It owns no GL objects, so loading and unloading do nothing; the texture
     * and buffer it uses belong to the offscreen targets and the enclosing class.
     */
    private class BlurTexture extends Texture
    {
        private float[] mBlurDirection = new float[2];
        private float[] mFboSize = new float[2];
        private int mTextureId;
        private int mVboId;

        public BlurTexture (iRenderer renderer)
        {
            super(renderer);
        }

        public void setTextureId (int textureId)
        {
            mTextureId = textureId;
        }

        public void setBlurDirection (boolean isHorizontal)
        {
            // (1, 0) for horizontal passes, (0, 1) for vertical ones.
            mBlurDirection[0] =  isHorizontal ? 1 : 0;
            mBlurDirection[1] =  isHorizontal ? 0 : 1;
        }

        public void setBlurOffset (float width, float height)
        {
            // Texel size, e.g. a 480-wide target gives 1/480, about 0.00208.
            mFboSize[0] = 1 / width;
            mFboSize[1] = 1 / height;
        }

        public void setVboId (int vboId)
        {
            mVboId = vboId;
        }

        @Override
        public void loadTexture ()
        {
            // Do nothing
        }

        @Override
        protected void onDraw (float[] viewMatrix, float[] projectionMatrix)
        {
            Shader shader = mRenderer.getShader(ShaderFactory.Shaders.RGB_BLUR);

            shader.use();

            // Unit 5 matches the TEXTURE uniform value 5 set below.
            GlToolBox.activeTexture(GLES20.GL_TEXTURE5);
            GlToolBox.bindTexture(GLES20.GL_TEXTURE_2D, mTextureId);

            shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(POSITION_COMP_SIZE, DATA_STRIDE, VBO_POSITION_OFFSET, mVboId);
            shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(NORMAL_COMP_SIZE, DATA_STRIDE, VBO_NORMAL_OFFSET, mVboId);
            shader.pushAttributes();

            shader.setUniformValue(ProgramUniform.UniformKey.DIRECTION, mBlurDirection);
            shader.setUniformValue(ProgramUniform.UniformKey.SIZE, mFboSize);
            shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 5);
            GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Unbinds the array buffer after drawing.
            GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        @Override
        public void unloadTexture()
        {
            // Do nothing
        }
    }
}
