/*
 * Draws one popup-list row as a solid background quad with a single line of text over it, placed
 * for left-to-right or right-to-left layout. loadTexture loads both child textures, turns the
 * fixed 280 by 56 dp row into pixels with the surface density and lays the children out;
 * setViewSize can replace that size. Text, selection and size changes reposition or recolour the
 * children and then call the registered observer's onDirty. Each draw draws the background first
 * so the text lands on top.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.text.BidiFormatter;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class PopupListItem extends Texture {

    public static final float HEIGHT = 56;
    private static final float WIDTH = 280;
    private static final float TEXT_PADDING = 16;
    private static final float TEXT_SIZE_SP = 16;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int TEXT_COLOR_SELECTED = 0xFF000000;

    private static final int SELECTED_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    private static final int DEFAULT_BG_COLOR = CameraApp.getInstance()
            .getColor(R.color.cw_boundary_color);
    private final TextTexture mTextTexture;
    private final FrameTexture mBgTexture;
    private final iRenderer mRenderer;
    private boolean mIsLoaded = false;
    private Object mValue;
    private PreviewSize mViewSize;
    private ListAdapter.DataSetObserver mObserver;
    private int mSelectedColor = SELECTED_COLOR;
    private int mBackgroundColor = DEFAULT_BG_COLOR;
    private float mDensity;

    private boolean mIsRTL = false;

    public PopupListItem(iRenderer renderer) {
        super(renderer);
        mRenderer = renderer;
        mBgTexture = new FrameTexture(mRenderer, new int[] { DEFAULT_BG_COLOR, DEFAULT_BG_COLOR,
                DEFAULT_BG_COLOR, DEFAULT_BG_COLOR }, false);
        mTextTexture = new TextTexture(mRenderer, "", TEXT_SIZE_SP, TEXT_COLOR, 0);
        // Layout direction is read once here, so a later configuration change does not move the
        // text of an existing item.
        mIsRTL = (CameraApp.getInstance().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public synchronized void loadTexture() {
        mBgTexture.loadTexture();
        mTextTexture.loadTexture();
        mDensity = mRenderer.getSurfaceDensity();
        // Example: at density 2 the row is 560 by 112 pixels.
        mViewSize = new PreviewSize((int) (WIDTH * mDensity), (int) (HEIGHT * mDensity));
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        // Text wraps at the row width minus one padding, 528 pixels at density 2.
        float availableWidth = mViewSize.width - TEXT_PADDING * mDensity;
        mTextTexture.setWordWrapWidth((int) availableWidth);
        mTextTexture.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        layout();
        mIsLoaded = true;
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
        layout();
    }

    public synchronized boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Scales the background by half the row size and offsets the text so its leading edge sits one
     * padding inside the row edge; mViewSize must already be set by loadTexture or setViewSize,
     * and mDensity stays zero until loadTexture, which drops the padding.
     */
    private void layout() {
        mBgTexture.setPostScale(mViewSize.width / 2f, mViewSize.height / 2f, 1);
        if (mIsRTL) {
            mTextTexture.setPostTranslation(mViewSize.width / 2f - TEXT_PADDING * mDensity
                    - mTextTexture.getLayoutSize().x / 2, 0, 0);
        } else {
            // Example at density 2, row 560 wide, text 200 wide: -280 + 32 + 100 = -148, so the
            // text's left edge is at -248, 32 pixels inside the row's left edge at -280.
            mTextTexture.setPostTranslation(-mViewSize.width / 2f + TEXT_PADDING * mDensity
                    + mTextTexture.getLayoutSize().x / 2, 0, 0);
        }
        if (null != mObserver) {
            mObserver.onDirty();
        }
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] m) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Both children are drawn with this combined matrix, so they move and scale with this
        // item.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mBgTexture.draw(mMvpMatrix, m);
        mTextTexture.draw(mMvpMatrix, m);
    }

    @Override
    public synchronized void unloadTexture() {
        mTextTexture.unloadTexture();
        mBgTexture.unloadTexture();
        mIsLoaded = false;
    }

    @Override
    public synchronized RectWrapper getRect() {
        // Rectangle centred on the item origin, reaching half the layout size each way; like
        // getLayoutSize it needs mViewSize set.
        float hw = getLayoutSize().x / 2f;
        float hh = getLayoutSize().y / 2f;
        return new RectWrapper(-hw, +hh, hw, -hh);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Returning false leaves every touch event unconsumed by this item.
        return false;
    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    public void setValueAndText(Object value, String text) {
        mValue = value;
        // unicodeWrap isolates the text's direction so mixed-script labels keep their order; the
        // text is then re-placed from its new measured width, while the background scale is left
        // as it was.
        mTextTexture.setText(BidiFormatter.getInstance().unicodeWrap(text));
        if (mIsRTL) {
            mTextTexture.setPostTranslation(mViewSize.width / 2f - TEXT_PADDING * mDensity
                    - mTextTexture.getLayoutSize().x / 2, 0, 0);
        } else {
            mTextTexture.setPostTranslation(-mViewSize.width / 2f + TEXT_PADDING * mDensity
                    + mTextTexture.getLayoutSize().x / 2, 0, 0);
        }
        if (null != mObserver) {
            mObserver.onDirty();
        }
    }

    public void setColors(int selectedColor, int bgColor) {
        // These take effect only at the next setSelected call; the colours on screen stay as they
        // are until then.
        mSelectedColor = selectedColor;
        mBackgroundColor = bgColor;
    }

    public void setSelected(boolean selected) {
        // A selected row gets the selected colour on all four background corners with black text,
        // an unselected one the background colour with white text.
        if (selected) {
            mBgTexture.setColors(new int[] { mSelectedColor, mSelectedColor, mSelectedColor,
                    mSelectedColor });
            mTextTexture.setTextColor(TEXT_COLOR_SELECTED);
        } else {
            mBgTexture.setColors(new int[] { mBackgroundColor, mBackgroundColor, mBackgroundColor,
                    mBackgroundColor });
            mTextTexture.setTextColor(TEXT_COLOR);
        }
        if (null != mObserver) {
            mObserver.onDirty();
        }
    }

}
