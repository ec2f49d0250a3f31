/*
 * Draws a table cell made of one icon picked by selected state, a text label below the icon and an
 * optional dot to the upper right of the icon. updateContentBox lets the base class compute the
 * content box, then places every child texture from the box's horizontal center and top edge.
 * Load, unload and the three draw passes are forwarded to the child textures, drawing one icon
 * according to mSelected and the dot only when mDot is set. Label colors must be stored through
 * the color setters before setSelected, which copies the stored color into the label at call time.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

/**
 * Table cell showing an icon (selected/unselected state), a text label below it
 * and an optional dot marker.
 */
public class BitmapTextCell extends TableCell {
    /**
     * Applied by setEnabled to the label and both icons; the dot keeps its own alpha.
     */
    private static final float ALPHA_DISABLED = 0.4f;
    private static final float ALPHA_ENABLED = 1f;
    private static final float ICON_SIZE = 40;
    private static final float PAD_GAP = 4;
    protected TextTexture mTextTexture;
    protected ResourceTexture mUnSelectedTexture;
    protected ResourceTexture mSelectedTexture;
    protected ResourceTexture mModeDotTexture;
    private static final float PAD_DOT = 16;
    /**
     * Only gates drawing of the dot; layout positions the dot texture whether or not it is shown.
     */
    private boolean mDot = false;
    /**
     * Both colors stay 0 until their setters run, and setSelected applies whatever value is stored
     * then.
     */
    private int mSelectedColor;
    private int mUnSelectedColor;

    /**
     * @param renderer Will be used to convert DP to px
     * @param textTexture A pre-configured TextTexture for the label
     * @param unSelectedRes Icon resource for the unselected state
     * @param selectedRes Icon resource for the selected state
     * @param dotRes Resource of the dot marker
     */
    public BitmapTextCell(final iRenderer renderer, final TextTexture textTexture,
            final int unSelectedRes, final int selectedRes, final int dotRes) {
        super(renderer);
        mTextTexture = textTexture;
        mUnSelectedTexture = new ResourceTexture(mRenderer, unSelectedRes);
        mSelectedTexture = new ResourceTexture(mRenderer, selectedRes);
        mModeDotTexture = new ResourceTexture(mRenderer, dotRes);
    }

    @Override
    public void updateContentBox(float left, float top) {
        super.updateContentBox(left, top);

        // Layout can run many times, so translations are reset before the new positions are set.
        // The dot texture is not reset: setPostTranslation below replaces its old position.
        mTextTexture.clearTranslation();
        mUnSelectedTexture.clearTranslation();
        mSelectedTexture.clearTranslation();

        // Without a fixed size the label keeps the wrap width it had before.
        if (mContentFixed != null) {
            mTextTexture.setWordWrapWidth((int) mContentFixed.x);
        }

        // Read after the wrap width is set so the height reflects the wrapped text.
        final PointF layoutSize = mTextTexture.getLayoutSize();

        final float maxWidth = mContentBox.right - mContentBox.left;
        final float centerX = mContentBox.left + (maxWidth / 2f);

        // With density 2, a content box top of 200 and a label 30px tall, the label y is
        // 200-80-8-15=97, below the icon y of 200-40-4=156 set next.
        mTextTexture.setPostTranslation(centerX,
                mContentBox.top - DP(ICON_SIZE) - DP( PAD_GAP) - (layoutSize.y/2f), 0); //Place below Icon
        mUnSelectedTexture.setPostTranslation(centerX,
                mContentBox.top - DP(ICON_SIZE / 2f)- DP( PAD_GAP) / 2f, 0);
        mSelectedTexture.setPostTranslation(centerX,
                mContentBox.top - DP(ICON_SIZE / 2f)- DP( PAD_GAP) / 2f, 0);

        // The dot sits DP(16) right of and DP(16) above the icon position, e.g. x+32 and y+32 at
        // density 2.
        mModeDotTexture.setPostTranslation(centerX + DP(PAD_DOT),
                mContentBox.top - DP(ICON_SIZE / 2f)- DP( PAD_GAP) / 2f + DP(PAD_DOT), 0);
    }

    @Override
    public PointF getContentSize() {
        // getContentSize gives null until fixed(...) has been called, and the base
        // updateContentBox reads x and y from it, so this cell needs a fixed size before layout.
        if (mContentFixed != null) {
            return mContentFixed;
        }

        return null;
    }

    public void setText(final String text) {
        mTextTexture.setText(text);
    }

    public void setResources(final int unSelectedRes, final int selectedRes) {
        mUnSelectedTexture.setResource(unSelectedRes);
        mSelectedTexture.setResource(selectedRes);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mUnSelectedTexture.loadTexture();
        mSelectedTexture.loadTexture();
        mTextTexture.loadTexture();
        mModeDotTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mUnSelectedTexture.unloadTexture();
        mSelectedTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mModeDotTexture.unloadTexture();
    }

    @Override
    public void drawFbo(float[] matrix, float[] perspective) {
        super.drawFbo(matrix, perspective);
        mTextTexture.drawFbo(matrix, perspective);
        // Exactly one icon is drawn; both icons share the same position, so switching selection
        // swaps the image in place.
        if (mSelected) {
            mSelectedTexture.drawFbo(matrix, perspective);
        } else {
            mUnSelectedTexture.drawFbo(matrix, perspective);
        }
        if(mDot) {
            mModeDotTexture.drawFbo(matrix, perspective);
        }
    }

    @Override
    public void onPreDraw(float[] matrix, float[] perspective) {
        super.onPreDraw(matrix, perspective);

        mTextTexture.onPreDraw(matrix, perspective);
        // This pass handles the dot before the icon, while drawFbo and onDraw handle it after the
        // icon.
        if(mDot) {
            mModeDotTexture.onPreDraw(matrix, perspective);
        }
        if (mSelected) {
            mSelectedTexture.onPreDraw(matrix, perspective);
        } else {
            mUnSelectedTexture.onPreDraw(matrix, perspective);
        }
    }

    @Override
    public void onDraw(float[] matrix, float[] perspective) {
        super.onDraw(matrix, perspective);
        mTextTexture.draw(matrix, perspective);

        if (mSelected) {
            mSelectedTexture.draw(matrix, perspective);
        } else {
            mUnSelectedTexture.draw(matrix, perspective);
        }

        if(mDot) {
            mModeDotTexture.draw(matrix, perspective);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Also updates only the label color; the icon swap happens at draw time from mSelected.
        if(selected) {
            mTextTexture.setTextColor(mSelectedColor);
        } else {
            mTextTexture.setTextColor(mUnSelectedColor);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        final float alpha;
        if(enabled) {
            alpha = ALPHA_ENABLED;
        } else {
            alpha = ALPHA_DISABLED;
        }

        mTextTexture.setAlpha(alpha);
        mUnSelectedTexture.setAlpha(alpha);
        mSelectedTexture.setAlpha(alpha);
    }

    public void setDot(boolean dot) {
        mDot = dot;
    }

    public boolean isDot() {
        return mDot;
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
    }

    public void setUnSelectedColor(int color) {
        mUnSelectedColor = color;
    }
}
