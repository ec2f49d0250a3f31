/*
 * Places one texture in a table cell: each layout, alpha, orientation, load and draw call does the
 * TableCell work first, then passes the same call to the wrapped texture. The content size is the
 * fixed size when one is set, otherwise the texture's layout size. updateContentBox centres the
 * texture through its post-translation, so layout has to run before drawing for the texture to sit
 * in place.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Cell wrapping any texture, centered in the content box.
 */
public class TextureCell extends TableCell {

    protected final Texture mTexture;

    public TextureCell(iRenderer renderer, Texture texture) {
        super(renderer);
        mTexture = texture;
    }

    public Texture getTexture() {
        return mTexture;
    }

    @Override
    public void updateContentBox(float left, float top) {
        super.updateContentBox(left, top);
        // Uses the box that super has just computed, so the super call has to come first. For
        // example, a box from (10, 20) to (110, 60) puts the texture at (60, 40, 0).
        mTexture.setPostTranslation(mContentBox.centerX(), mContentBox.centerY(), 0);
    }

    @Override
    public PointF getContentSize() {
        if (mContentFixed != null) {
            return mContentFixed;
        }
        return mTexture.getLayoutSize();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Guards the texture because TableCell may call setAlpha before this constructor has
        // assigned mTexture.
        if (mTexture != null) {
            mTexture.setAlpha(alpha);
        }
    }

    @Override
    public void setDisplayOrientation(final int degrees) {
        super.setDisplayOrientation(degrees);
        mTexture.setDisplayOrientation(degrees);
    }

    @Override
    public void setPreRotation(float angle, float x, float y, float z) {
        // Only the texture is rotated, and the cell's own pre-rotation is not applied.
        mTexture.setPreRotation(angle, x, y, z);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mTexture.unloadTexture();
    }

    @Override
    public void drawFbo(float[] matrix, float[] perspective) {
        super.drawFbo(matrix, perspective);
        mTexture.drawFbo(matrix, perspective);
    }

    @Override
    public void onPreDraw(float[] matrix, float[] perspective) {
        super.onPreDraw(matrix, perspective);
        mTexture.onPreDraw(matrix, perspective);
    }

    @Override
    public void onDraw(float[] matrix, float[] perspective) {
        super.onDraw(matrix, perspective);
        mTexture.draw(matrix, perspective);
    }
}
