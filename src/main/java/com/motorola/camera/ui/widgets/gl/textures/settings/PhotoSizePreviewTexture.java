/*
 * Shows a sample photo on a black band, with a coloured outline marking a chosen aspect ratio and
 * half-transparent black masks dimming the photo to the left and right of that outline.
 * setViewSize must run before loadTexture and setRectRatio, since both read mViewSize. The band's
 * size, set from the view width and a fixed sample height, is also this texture's layout size.
 * Drawing composes one matrix and draws the frame last, so the outline sits above the masks.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.DrawableSprites;
import com.motorola.camera.ui.widgets.gl.textures.DrawableTexture;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.RectangleTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class PhotoSizePreviewTexture extends Texture {
    private final static String TAG = "PhotoSizePreviewTexture";

    private final static int FRAME_OUTLINE = 2;
    private final static int FRAME_COLOR = CameraApp.getInstance()
            .getColor(R.color.app_theme);
    /**
     * Height of the preview band in density-independent units.
     */
    private final static int SAMPLE_IMG_HEIGHT = 288;

    private FrameTexture mBackground;
    private DrawableTexture mSampleImg;
    private RectangleTexture mRatioFrame;

    private PreviewSize mViewSize;

    private FrameTexture mLeftMask;
    private FrameTexture mRightMask;

    private float mDensity = mRenderer.getSurfaceDensity();

    public PhotoSizePreviewTexture(iRenderer renderer) {
        super(renderer);

        mBackground = new FrameTexture(mRenderer, Color.BLACK, false);
        mSampleImg = new DrawableTexture(mRenderer, DrawableSprites.PHOTO_SIZE_PREVIEW);
        mRatioFrame = new RectangleTexture(mRenderer, FRAME_COLOR);
        mLeftMask = new FrameTexture(mRenderer, Color.BLACK, false);
        mRightMask = new FrameTexture(mRenderer, Color.BLACK, false);
    }

    @Override
    public void loadTexture() {
        mBackground.setScale(mViewSize.width / 2f, mDensity * SAMPLE_IMG_HEIGHT / 2, 1);
        mRatioFrame.setLineWidth(mDensity * FRAME_OUTLINE);
        // The ratio frame stays centred on the origin; setRectRatio changes only its extent.
        mRatioFrame.setPostTranslation(0, 0, 0);
        mLeftMask.setColor(Color.BLACK);
        mRightMask.setColor(Color.BLACK);
        mLeftMask.setAlpha(0.5f);
        // At half alpha, the sample image still shows through the masked sides, only dimmed.
        mRightMask.setAlpha(0.5f);

        mBackground.loadTexture();
        mSampleImg.loadTexture();
        mRatioFrame.loadTexture();
        mLeftMask.loadTexture();
        mRightMask.loadTexture();
    }

    public void setRectRatio(float ratio) {
        if (Util.DEBUG) {
            Log.d(TAG, "setRectRatio: ratio: " + ratio);
        }
        float heightInUnit = SAMPLE_IMG_HEIGHT * mDensity;
        // Width is the fixed height divided by ratio. Example at density 2: the height is 576, and
        // a ratio of 0.75 gives a width of 768.
        float widthInUnit = SAMPLE_IMG_HEIGHT * mDensity / ratio;

        mRatioFrame.setRect(new RectWrapper(-widthInUnit / 2, heightInUnit / 2,
                                             widthInUnit / 2, -heightInUnit / 2));

        mRatioFrame.setVisibility(true);

        // Each mask covers half the width left over beside the frame, and the scale is half of
        // that width, hence the division by 4. With a view 1080 wide and a frame 768 wide, 312 is
        // left over, so each mask is 156 wide with a scale of 78.
        mLeftMask.setPostScale((mViewSize.width - widthInUnit) / 4, heightInUnit / 2, 1);
        mRightMask.setPostScale((mViewSize.width - widthInUnit) / 4, heightInUnit / 2, 1);
        // Each mask is centred half its width inside its view edge: -540 + 78 = -462 on the left.
        // The right mask uses the left mask's width, which matches because both were given the
        // same scale.
        mLeftMask.setPostTranslation(-mViewSize.width / 2f + mLeftMask.getLayoutSize().x / 2,
                0, 0);
        mRightMask.setPostTranslation(mViewSize.width / 2f - mLeftMask.getLayoutSize().x / 2,
                0, 0);
    }

    @Override
    public void unloadTexture() {
        mBackground.unloadTexture();
        mSampleImg.unloadTexture();
        mRatioFrame.unloadTexture();
        mLeftMask.unloadTexture();
        mRightMask.unloadTexture();
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
        // The band is scaled to half the view width and half the sample height, spanning the full
        // width.
        mBackground.setScale(mViewSize.width / 2f, mDensity * SAMPLE_IMG_HEIGHT / 2, 1);
    }

    @Override
    public PointF getLayoutSize() {
        return mBackground.getLayoutSize();
    }

    @Override
    public synchronized RectWrapper getRect() {
        float halfWidth = getLayoutSize().x / 2;
        float halfHeight = getLayoutSize().y / 2;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    @Override
    public void onPreDraw(float[] viewM, float[] projM) {
        mSampleImg.onPreDraw();
    }

    @Override
    protected void onDraw(final float[] viewM, final float[] projM) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewM);

        // The background and sample come first; the masks are drawn over the sample, and the frame
        // over the masks.
        mBackground.draw(mMvpMatrix, projM);
        mSampleImg.draw(mMvpMatrix, projM);
        mLeftMask.draw(mMvpMatrix, projM);
        mRightMask.draw(mMvpMatrix, projM);
        mRatioFrame.draw(mMvpMatrix, projM);
    }
}
