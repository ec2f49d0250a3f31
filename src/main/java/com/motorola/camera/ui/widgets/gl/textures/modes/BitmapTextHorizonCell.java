package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

/**
 * Horizontal variant with the label on the left and the icon at the right edge of the content box,
 * vertically centered on the icon.
 */
public class BitmapTextHorizonCell extends BitmapTextCell{
    /**
     * Shadows the parent's 40 dp. This value is used only by the methods in this class.
     */
    private static final float ICON_SIZE = 32;
    private static final float PAD_GAP = 4;

    /**
     * @param renderer Will be used to convert DP to px
     * @param textTexture A pre-configured TextTexture for the label
     * @param unSelectedRes Icon resource for the unselected state
     * @param selectedRes Icon resource for the selected state
     */
    public BitmapTextHorizonCell(final iRenderer renderer, final TextTexture textTexture,
            final int unSelectedRes, final int selectedRes) {
        // -1 dot resource, so no real dot image is given.
        super(renderer, textTexture, unSelectedRes, selectedRes, -1);
    }

    /**
     * Width = label width + gap + icon; height is the icon height only. Example at density 2 with
     * a 100 px label: 100 + 8 + 64 = 172 by 64 px.
     */
    @Override
    public PointF getContentSize() {
        final PointF lt = mTextTexture.getLayoutSize();
        PointF contentSize = new PointF(lt.x, lt.y);
        contentSize.x += DP(PAD_GAP);
        contentSize.x += DP(ICON_SIZE);
        contentSize.y = DP(ICON_SIZE);
        return contentSize;
    }

    @Override
    public void updateContentBox(float left, float top) {
        // The parent positions are overwritten below. The parent call still updates mContentBox
        // and the wrap width when the size is fixed.
        super.updateContentBox(left, top);

        mTextTexture.clearTranslation();
        mUnSelectedTexture.clearTranslation();
        mSelectedTexture.clearTranslation();

        final PointF layoutSize = mTextTexture.getLayoutSize();

        // The label center sits half its width from the content left, so its left edge lines up
        // with the box.
        mTextTexture.setPostTranslation(mContentBox.left + (layoutSize.x/2f),
                mContentBox.top - DP(ICON_SIZE / 2f), 0); //Place horizontal left

        mUnSelectedTexture.setPostTranslation(mContentBox.right - DP(ICON_SIZE / 2f),
                mContentBox.top - DP(ICON_SIZE / 2f), 0);//Place horizontal right
        mSelectedTexture.setPostTranslation(mContentBox.right - DP(ICON_SIZE / 2f),
                mContentBox.top - DP(ICON_SIZE / 2f), 0);
    }
}
