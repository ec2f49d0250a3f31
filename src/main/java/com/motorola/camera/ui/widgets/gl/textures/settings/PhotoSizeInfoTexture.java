/*
 * Draws one settings row as a single GL texture: a thin separator line near the top, an icon, and
 * a block of wrapped text beside it. setLayoutSize must be called before drawing or getRect,
 * because it creates mLayoutSize; it takes the width from the given size, grows the height to fit
 * the text plus padding, and only then places the children. loadTexture and unloadTexture pass
 * straight through to the three child textures. The text direction is read once in the
 * constructor, and in right-to-left layouts the icon and text are mirrored to the right edge.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.text.Layout;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class PhotoSizeInfoTexture extends Texture {
    // Pixel size per title view and font size
    private static final float FONT_SIZE_TITLE = 14;

    /**
     * Minimum row height in density-independent units, multiplied by mDensity before use.
     */
    private static final float HEIGHT = 56;
    private static final float PADDING_TOP = 20;
    private static final float PADDING_BOTTOM = 100;

    private static final float SEPARATOR_SIZE = 1;

    private static final int TITLE_TEXT_COLOR = CameraApp.getInstance()
            .getColor(R.color.secondary_list_color);
    private static final int SEPARATOR_COLOR = CameraApp.getInstance()
            .getColor(R.color.settings_separator);

    private static final float PADDING_LEFT_ITEM = 56;

    private static final float PADDING_RIGHT_TOGGLE = 24;

    private boolean mIsRTL;

    // Textures
    private ResourceTexture mInfoIcon;
    private TextTexture mInfoText;
    private FrameTexture mSeparator;

    private PointF mLayoutSize;
    /**
     * Field initializers run after super(renderer) returns, so mRenderer is already set when the
     * density is read here.
     */
    private float mDensity = mRenderer.getSurfaceDensity();

    public PhotoSizeInfoTexture(iRenderer renderer, int drawableId, String text) {
        super(renderer);

        mInfoIcon = new ResourceTexture(mRenderer, drawableId);
        mInfoText = new TextTexture(mRenderer, text, FONT_SIZE_TITLE, TITLE_TEXT_COLOR, 0);
        mSeparator = new FrameTexture(mRenderer, SEPARATOR_COLOR, false);
        mSeparator.setVisibility(true);

        //RTL checking
        mIsRTL = CameraApp.getInstance().getResources().getConfiguration().getLayoutDirection()
                   == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void loadTexture() {
        mSeparator.loadTexture();
        mInfoIcon.loadTexture();
        mInfoText.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mSeparator.unloadTexture();
        mInfoIcon.unloadTexture();
        mInfoText.unloadTexture();
    }

    public void setLayoutSize(PreviewSize layoutSize) {
        // The row starts at the minimum height and updateHeight may raise it; updateTranslations
        // must come after because every vertical position is measured from mLayoutSize.y.
        mLayoutSize = new PointF(layoutSize.width, HEIGHT * mDensity);
        updateHeight();
        updateTranslations();
    }

    private void updateHeight() {
        // Example at density 2 with text 40 units tall: 40 + 40 + 200 = 280, which beats the
        // minimum of 112, so the row becomes 280; the result is truncated to a whole number.
        mLayoutSize.y = (int) Math.max(PADDING_TOP * mDensity
                                       + mInfoText.getScaledHeight()
                                       + PADDING_BOTTOM * mDensity,
                mLayoutSize.y);
    }

    @Override
    public PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rectangle is centred on the origin, with the top edge at positive y.
        float halfWidth = getLayoutSize().x / 2;
        float halfHeight = getLayoutSize().y / 2;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    @Override
    public void onPreDraw(float[] viewM, float[] projM) {
        mInfoIcon.onPreDraw();
        mInfoText.onPreDraw();
    }

    @Override
    protected void onDraw(float[] viewM, float[] projM) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The model and view matrices are combined once, and every child is drawn with the same
        // matrix, so their post-translations are all relative to the row centre.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewM);

        mSeparator.draw(mMvpMatrix, projM);

        mInfoIcon.draw(mMvpMatrix, projM);
        mInfoText.draw(mMvpMatrix, projM);
    }

    private void updateTranslations() {
        // The separator is scaled to half the row width horizontally and to about half its line
        // thickness vertically, so it spans the full row.
        mSeparator.setPostScale(mLayoutSize.x / 2,
                Util.clamp(SEPARATOR_SIZE * mDensity / 2, 1.5f, SEPARATOR_SIZE * mDensity / 2),
                1);
        // This places the separator's top edge PADDING_TOP below the row's top edge; at density 2
        // in a 280-tall row, that edge sits at 140 - 40 = 100.
        mSeparator.setPostTranslation(0, mLayoutSize.y / 2 - mSeparator.getLayoutSize().y / 2
                -  mDensity * PADDING_TOP, 0);
        // The text gets the row width minus the icon column and the right margin; at density 2 and
        // width 1080 this is 1080 - 160 = 920. A zero or negative result leaves the wrap width as
        // it was.
        float wrapWidth = mLayoutSize.x - mDensity * (PADDING_LEFT_ITEM + PADDING_RIGHT_TOGGLE);
        if (wrapWidth > 0) {
            mInfoText.setWordWrapWidth((int) wrapWidth);
        }

        mInfoText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        // The icon and the text are each centred on a line two PADDING_TOP steps below the row
        // top, one padding step below the separator.
        float iconYPosition = mLayoutSize.y / 2 - mInfoIcon.getLayoutSize().y / 2
                              - mDensity * PADDING_TOP * 2;

        float textYPosition = mLayoutSize.y / 2 - mInfoText.getLayoutSize().y / 2
                              - mDensity * PADDING_TOP * 2;

        // RTL: the icon is centred in a PADDING_LEFT_ITEM-wide column at the right edge, and the
        // text's right edge lines up with that column's inner side. LTR mirrors this. Example at
        // width 1080 and density 2: the icon x is -540 + 56 = -484, and text 300 wide is centred
        // at -540 + 112 + 150 = -278.
        if (mIsRTL) {
            mInfoIcon.setPostTranslation(mLayoutSize.x / 2 - mDensity * PADDING_LEFT_ITEM / 2,
                    iconYPosition, 0);
            mInfoText.setPostTranslation(mLayoutSize.x / 2 - mDensity * PADDING_LEFT_ITEM
                                         - mInfoText.getScaledWidth() / 2,
                    textYPosition, 0);
        } else {
            mInfoIcon.setPostTranslation(-mLayoutSize.x / 2 + mDensity * PADDING_LEFT_ITEM / 2,
                    iconYPosition, 0);
            mInfoText.setPostTranslation(-mLayoutSize.x / 2 + mDensity * PADDING_LEFT_ITEM
                                         + mInfoText.getScaledWidth() / 2,
                    textYPosition, 0);
        }
    }
}
