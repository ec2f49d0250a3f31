/*
 * Provides a base GL texture that draws a check icon beside a text label and treats the pair as
 * one clickable option. Subclasses set the check icon and its on and off resources, and they place
 * the icon and text through updateTranslations. loadTexture fixes the density and a default view
 * size, loads both parts, lets subclasses load extras and then lays them out. Taps, the check
 * state and the hit rectangle are all handled by the check icon, so the label does not take part
 * in hit testing.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.text.Layout;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Base texture for a checkable option with a text label.
 */
public abstract class SelectedButtonTexture extends Texture {

    protected static final float TEXT_LINE_SPACING = 1.5f;
    protected static final float PADDING = 16f;
    protected static final float DEFAULT_WIDTH = 240f;
    protected static final float DEFAULT_HEIGHT = 56f;

    protected PreviewSize  mViewSize;
    /**
     * loadTexture and the other methods dereference this without assigning it, so a subclass must
     * set it before loading.
     */
    protected CheckTexture mCheckIcon;

    protected float        mDensity;

    /**
     * Field initializers run after the Texture constructor, so mRenderer is already set when this
     * TextTexture is built.
     */
    protected TextTexture  mText = new TextTexture(mRenderer, "", 15f, Color.WHITE, 0);

    protected abstract static class CheckTexture extends ResourceTexture {
        protected boolean mChecked;

        protected int     mCheckOnRes;
        protected int     mCheckOffRes;

        public CheckTexture(final iRenderer renderer, final boolean checked) {
            super(renderer);
            setClickable(true);
            mChecked = checked;
            // setupCheckRes runs inside the base constructor, which means it executes before the
            // subclass's own field initializers.
            setupCheckRes();
        }

        abstract protected void setupCheckRes();

        public boolean isChecked() {
            return mChecked;
        }

        public void setChecked(final boolean checked) {
            mChecked = checked;
            // Both the flag and the drawn resource change together, keeping the image in step with
            // isChecked.
            setResource(mChecked ? mCheckOnRes : mCheckOffRes);
        }
    }

    public SelectedButtonTexture(final iRenderer renderer) {
        super(renderer);
        mText.setLineSpacingMultiplier(TEXT_LINE_SPACING);
        mText.setTextAlign(Layout.Alignment.ALIGN_NORMAL);

        setClickable(true);
    }

    protected void loadOtherTextures() {
        // Hook for subclasses that need extra textures
    }

    protected abstract void updateTranslations();

    /**
     * Updates the view size.
     */
    protected abstract void updateViewSize();

    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();

        // If a view size has yet to be set, use the default
        if (mViewSize == null) {
            // Default size scales with density; at density 2 it becomes 480 × 112 pixels.
            mViewSize = new PreviewSize((int)(mDensity * DEFAULT_WIDTH),
                    (int)(mDensity * DEFAULT_HEIGHT));

        }

        mCheckIcon.loadTexture();
        // Reapplying the stored state sets the resource on the freshly loaded icon, so a state
        // chosen before loading is shown.
        mCheckIcon.setChecked(mCheckIcon.isChecked());
        mText.loadTexture();

        // Load specific textures needed
        loadOtherTextures();

        // Layout runs last, after every texture (including subclass extras) has been loaded.
        updateTranslations();

    }

    @Override
    public void unloadTexture() {
        mCheckIcon.unloadTexture();
        mText.unloadTexture();
    }

    @Override
    protected void onDraw(final float[] viewMatrix, final float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix,0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mCheckIcon.draw(mMvpMatrix, projectionMatrix);
        mText.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public RectWrapper getRect() {
        // Hit testing and layout use only the check icon's bounds, so the label area is not part
        // of the rectangle.
        return mCheckIcon.getRect();
    }

    @Override
    protected void onSingleTap(final PointF downPoint, final long timeStamp, final long lastTimeStamp) {
        mCheckIcon.onSingleTap(downPoint, timeStamp, lastTimeStamp);
    }

    public void setViewSize(final PreviewSize size) {
        // Only the width of the argument is kept, and the height is always the density-scaled
        // default, for example 168 at density 3.
        int  height = (int) (mRenderer.getSurfaceDensity() * DEFAULT_HEIGHT);
        mViewSize = new PreviewSize(size.width, height);
    }

    public void setChecked(final boolean checked) {
        mCheckIcon.setChecked(checked);
    }

    public boolean isChecked() {
        return mCheckIcon.isChecked();
    }

    /**
     * Sets the text of the label
     * @param text The label text
     */
    public void setText(final String text){
        mText.setText(text);
        // Relayout is needed because the new text can change the label's measured size.
        updateTranslations();
    }

    /**
     * Sets the text width.
     * @param width The width of the text.
     */
    public void setTextWidth(float width){
        if (mText != null){
            // Wrapping is set only when the current text is wider than the limit, so narrower text
            // keeps whatever wrap width it already had; the width is truncated to an int.
            if (mText.getTextSize(mText.getText()).x > width){
                mText.setWordWrapWidth((int) (width));
                updateTranslations();
            }
        }
    }

}
