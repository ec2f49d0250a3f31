/*
 * Draws a fixed-height white rounded card with an optional bitmap on the left and a bold title to
 * its right. loadTexture reads the density and needs mViewSize, so setViewSize must run first.
 * setContent sets the title and bitmap, hiding the bitmap when it is null, then recomputes
 * positions in updateTranslations and notifies the observer. The bitmap is scaled so its larger
 * side is 100 dp, and the title's wrap width shrinks by the bitmap's scaled width. Taps are
 * accepted but trigger nothing.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.text.Layout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class AlwaysAwareMessageCardTexture extends Texture {

    @SuppressWarnings("unused")
    private static final String TAG = AlwaysAwareMessageCardTexture.class.getSimpleName();

    private final static int TITLE_COLOR = CameraApp.getInstance().getColor(
            R.color.amazon_product_title);

    // padding around components
    final private static float PADDING = 16.0f;

    // text sizes
    private static final float TITLE_TEXT_SIZE = 14.0f;

    // the background color
    private static final int BACKGROUND_COLOR = Color.WHITE;

    private static final float BUTTON_ROUNDING = 8.0f;
    // the amount to round the corners
    private static final float ROUNDING_RADIUS = 0.2f;

    // height of layout
    private static final float LAYOUT_HEIGHT = 120.0f;

    protected float mDensity;

    protected PointF mLayoutSize;

    protected PreviewSize mViewSize;

    private RoundedRectangleTexture mBackgroundTex;

    private TextTexture mTitleText;

    private BitmapTexture mBitmapTexture;

    private ListAdapter.DataSetObserver mObserver;

    /**
     * Target length in dp for the larger side of the bitmap.
     */
    private static final float TARGET_BITMAP_SIZE = 100.0f;

    private static final String SPACE = " ";

    AlwaysAwareMessageCardTexture(iRenderer renderer) {
        super(renderer);

        mBackgroundTex = new RoundedRectangleTexture(mRenderer, new int[] {
                BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR
        }, false, ROUNDING_RADIUS);

        mTitleText = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, TITLE_COLOR, 0);
        mTitleText.setTypeface(Typeface.DEFAULT_BOLD);

        mTitleText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        mBitmapTexture = new BitmapTexture(mRenderer);
    }

    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();
        // Starts at the full view size; updateTranslations replaces it with the padded width and
        // fixed height.
        mLayoutSize = new PointF(
                mViewSize.width,
                mViewSize.height);
        mBackgroundTex.loadTexture();
        mTitleText.loadTexture();
        mBitmapTexture.loadTexture();
        setClickable(true);
    }

    public boolean setContent(String title, Bitmap bitmap) {
        mTitleText.setText(title);

        if (bitmap != null) {
            mBitmapTexture.setBitmap(bitmap, true);
        } else {
            // The bitmap is only hidden here; updateTranslations shows it again whenever the
            // bitmap texture reports mDirty.
            mBitmapTexture.setVisibility(false);
        }

        updateTranslations();

        if (mObserver != null) {
            mObserver.onDirty();
        }

        return true;
    }

    public void updateTranslations() {
        float padding = PADDING * mDensity;
        float layoutHeight = LAYOUT_HEIGHT * mDensity;
        // At width 1080 and density 3: width 1080 - 96 = 984, height 360.
        mLayoutSize = new PointF(mViewSize.width - (padding * 2.0f), layoutHeight);
        // Half extents for the background: 540 - 48 = 492 across and 180 down.
        mBackgroundTex.setPostScale(mViewSize.width / 2.0f - padding, layoutHeight / 2.0f, 0.0f);
        mBackgroundTex.setAbsoluteRadius(BUTTON_ROUNDING * mDensity);

        // Content starts one padding in from the card's left edge: -492 + 48 = -444.
        float xPos = -mLayoutSize.x / 2.0f + padding;
        float yPos = 0.0f;

        // if we have a bitmap texture, scale it so the largest dimension of the bitmap is 100dps
        // and update xPos
        float scale = 1.0f;
        final float xScale = mBitmapTexture.getPreScale().x;
        final float yScale = mBitmapTexture.getPreScale().y;
        float bitmapSize = TARGET_BITMAP_SIZE * mDensity;
        // Divides the target pixel size by the larger pre-scale component: with (200, 100) at
        // density 3, scale = 300 / 200 = 1.5, and half of it, 0.75, becomes the post-scale.
        if (yScale > xScale) {
            scale = bitmapSize / yScale;
        } else {
            scale = bitmapSize / xScale;
        }

        // mDirty is what brings a bitmap back after a null one hid it.
        if (mBitmapTexture.mDirty) {
            mBitmapTexture.setVisibility(true);
        }

        if (mBitmapTexture.isVisible()) {
            mBitmapTexture.setPostScale(scale / 2.0f, scale / 2.0f, 0.0f);
            // Centers the bitmap half its scaled width right of xPos; xPos then moves past the
            // bitmap plus one padding so the title starts after it.
            mBitmapTexture.setPostTranslation(
                    xPos + mBitmapTexture.getScaledWidth() / 2.0f, yPos, 0.0f);
            xPos += mBitmapTexture.getScaledWidth() + padding;
        }

        // Wrap width is the card width less three paddings and the bitmap's scaled width: 984 -
        // 144 - w at density 3.
        mTitleText.setWordWrapWidth(
                (int) (mLayoutSize.x - (3 * padding) - mBitmapTexture.getScaledWidth()));
        // Centering at xPos plus half the wrap width puts the title's left edge at xPos.
        mTitleText.setPostTranslation(xPos + mTitleText.getWordWrapWidth() / 2.0f, yPos, 0.0f);
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();
        mTitleText.unloadTexture();
        mBitmapTexture.unloadTexture();
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] frustumAspect) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        mBackgroundTex.draw(mMvpMatrix, frustumAspect);
        // Bitmap and title are drawn after the background so they sit on top of it.
        mBitmapTexture.draw(mMvpMatrix, frustumAspect);
        mTitleText.draw(mMvpMatrix, frustumAspect);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        float halfWidth = getLayoutSize().x / 2;
        float halfHeight = getLayoutSize().y / 2;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    public void setViewSize(PreviewSize size) {
        if (size == null) {
            return;
        }

        mViewSize = size;
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        mBackgroundTex.setAlpha(alpha);
        // The title takes mAlpha as stored by super.setAlpha, the background and bitmap take the
        // argument.
        mTitleText.setAlpha(mAlpha);
        mBitmapTexture.setAlpha(alpha);

        // Fire alpha event to our observer!
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    /**
     * Taps are consumed with no effect, since the card is clickable but this handler is empty.
     */
    @Override
    protected void onSingleTap(PointF p, long downTime, long eventTime) {
    }

    public void resetTouchFeedback() {
        mTouchBehavior.cancel();
    }
}
