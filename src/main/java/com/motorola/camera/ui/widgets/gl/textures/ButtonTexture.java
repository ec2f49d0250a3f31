/*
 * Abstract base for a GL button built from two ResourceTexture layers, a background and a
 * foreground, each switching between a pressed and an unpressed resource id. setButtonResources
 * stores the ids and updateDrawableState passes them to the layers; loadTexture also calls it, and
 * hide and show do nothing until loadTexture has set mLoaded. A single tap sends the subclass's
 * Trigger through the renderer, while a long press is sent only if the subclass returns a non-null
 * Trigger.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public abstract class ButtonTexture extends Texture {

    protected boolean mLoaded;
    /**
     * Passed to every setResource call on both layers.
     */
    protected boolean mForceLoad;

    protected int mPressedRes = -1;
    protected int mUnpressedRes = -1;

    protected int mFgRes = -1;
    protected int mFgResPressed = -1;

    protected ResourceTexture mTexture;
    protected ResourceTexture mTextureFg;

    /**
     * The alpha that show restores; applyAlpha sets it to 0.4 when active buttons are dimmed and
     * to 1.0 otherwise.
     */
    protected float mMaxAlpha = 1f;

    /**
     * Create an instance of this object
     *
     * @param renderer The renderer for this texture
     */
    public ButtonTexture(iRenderer renderer, boolean forceLoad) {
        super(renderer);

        mForceLoad = forceLoad;

        mTexture = new ResourceTexture(mRenderer);
        mTextureFg = new ResourceTexture(mRenderer);
    }

    // Sets the resources for the button
    public synchronized void setButtonResources(int unpressedRes, int pressedRes, int fgRes, int fgResPressed) {

        mPressedRes = pressedRes;
        mUnpressedRes = unpressedRes;

        mFgRes = fgRes;
        mFgResPressed = fgResPressed;

        updateDrawableState();
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mTexture.setAlpha(alpha);
        mTextureFg.setAlpha(alpha);
    }

    public void setLargeDisplay(boolean isLargeDisplay) {
        mTexture.setLargeDisplay(isLargeDisplay);
        mTextureFg.setLargeDisplay(isLargeDisplay);
    }

    public synchronized void applyAlpha(boolean dimActiveButtons) {
        final float alpha = dimActiveButtons? 0.4f : 1.0f;
        setMaxAlpha(alpha);
        setAlpha(alpha);
    }

    public void setMaxAlpha(float alpha) {
        mMaxAlpha = alpha;
    }

    /**
     * Hide the button
     */
    public synchronized void hide() {
        // Before loadTexture has run this is a no-op, and so is show.
        if (!mLoaded) return;
        setClickable(false);
        setVisibility(false);
        setAlpha(0f);
    }

    /**
     * Show the button
     */
    public synchronized void show() {
        if (!mLoaded) return;
        setClickable(true);
        setAlpha(mMaxAlpha);
        setVisibility(true);
    }

    @Override
    public synchronized void loadTexture() {
        mTexture.loadTexture();
        mTexture.setVisibility(true);

        mTextureFg.loadTexture();
        mTextureFg.setVisibility(true);

        setClickable(true);

        updateDrawableState();
        // The flag is set only after both layers are loaded and given their resources.
        mLoaded = true;
    }

    @Override
    public synchronized void unloadTexture() {
        // The layers are unloaded only if they were loaded, but the flag is always cleared.
        if (mLoaded) {
            mTexture.unloadTexture();
            mTextureFg.unloadTexture();
        }
        mLoaded = false;

    }

    @Override
    public synchronized void onPreDraw(float[] viewMatrix, float[] projMatrix) {
    }

    @Override
    protected synchronized void onDraw(float[] mvpMatrix, float[] rotationMatrix) {

        // Combines this button's model matrix with the incoming matrix, and both layers draw with
        // the result.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, mvpMatrix);

        mTexture.onDraw(mMvpMatrix, rotationMatrix);
        mTextureFg.onDraw(mMvpMatrix, rotationMatrix);
    }

    @Override
    public PointF getLayoutSize() {
        PointF size = mTexture.getLayoutSize();
        PointF sizeFg = mTextureFg.getLayoutSize();
        // Returns the size of the layer with the larger area; when the areas are equal the
        // foreground wins.
        if ((size.x * size.y) > (sizeFg.x * sizeFg.y)) {
            return size;
        } else {
            return sizeFg;
        }
    }

    /**
     * Get the rect for this texture, scaled to line up
     * with the layout bounds
     *
     * @return The rect for this texture
     */
    @Override
    public synchronized RectWrapper getRect() {
        RectWrapper rect = super.getRect();
        PointF size = getLayoutSize();
        // Insets by minus half the layout size on each axis, which adjusts the base rect by the
        // button's drawn size.
        rect.inset(size.x / -2f, size.y / -2f);
        return rect;
    }

    @Override
    protected void onSingleTap(PointF loc, long downTime, long upTime) {
        mRenderer.dispatchEvent(getButtonEvent(downTime, upTime));
    }

    @Override
    protected void onLongPress(boolean started, PointF loc, long downTime, long upTime) {
        Trigger evt = getButtonLongPressEvent(started, downTime, upTime);
        if (evt != null) {
            mRenderer.dispatchEvent(evt);
        }
    }

    @Override
    protected void updateDrawableState() {
        // The pressed state picks which id each layer shows.
        mTexture.setResource(isPressed()? mPressedRes : mUnpressedRes, mForceLoad);
        mTextureFg.setResource(isPressed()? mFgResPressed : mFgRes, mForceLoad);
    }

    protected int getFgRes() {
        return mFgRes;
    }

    abstract protected String getTag();

    protected abstract Trigger getButtonEvent(long downTime, long upTime);

    protected Trigger getButtonLongPressEvent(boolean started, long downTime, long upTime) {
        // By default a long press dispatches nothing.
        return null;
    }
}
