/*
 * Rasterizes a drawable resource into a bitmap sized for the current surface density, then hands
 * it to BitmapTexture. setResource records the id and computes the scaled size. Rasterizing is
 * deferred to onPreDraw, which calls updateTexture whenever the state is not INITIALIZED.
 * loadTexture, unloadTexture and setResource all reset the state, so the next draw rebuilds the
 * bitmap.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class DrawableTexture extends BitmapTexture {
    @SuppressWarnings("unused")
    private static final String TAG = "DrawableTexture";

    private enum TextureState {
        UNINITIALIZED, LAYOUT_ONLY, INITIALIZED
    };

    private int mResId;
    /**
     * The one-argument constructor leaves this null. onPreDraw treats null like UNINITIALIZED, and
     * updateTexture then marks the invalid image as INITIALIZED.
     */
    private TextureState mTextureState;
    private float mScaleWidth, mScaleHeight;

    public DrawableTexture(iRenderer renderer) {
        super(renderer);
        mResId = DrawableSprites.INVALID_RES.mResId;  // Start with invalid image
    }

    public DrawableTexture(iRenderer renderer, DrawableSprites image) {
        super(renderer);
        setResource(image);
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mTextureState = TextureState.UNINITIALIZED;
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
        mTextureState = TextureState.UNINITIALIZED;
    }

    @Override
    public synchronized boolean onPreDraw() {
        if (mTextureState != TextureState.INITIALIZED) {
            updateTexture();
        }
        return super.onPreDraw();
    }

    public void setResource(DrawableSprites image) {
        mResId = image.mResId;
        mTextureState = TextureState.UNINITIALIZED;
        // The source width is scaled by the ratio of the surface DPI scale to the XXXHDPI scale.
        // For example, if the surface scale were half the XXXHDPI scale, 1440 would become 720.
        mScaleWidth = (image.mSourceWidth * mRenderer.getSurfaceDpi().mScale)
                / ResourceTexture.DPI.XXXHDPI_SCALE.mScale;
        mScaleHeight = (image.mSourceHeight * mRenderer.getSurfaceDpi().mScale)
                / ResourceTexture.DPI.XXXHDPI_SCALE.mScale;
        // Both the scaled size and the pre-scale store half the scaled extent, so a 720-wide
        // result gives 360.
        mScaledSize.set(mScaleWidth / 2, mScaleHeight / 2);
        setPreScale(mScaleWidth * 0.5f, mScaleHeight * 0.5f, 1.0f);
    }

    protected void updateTexture() {
        // The invalid image is marked initialized without a bitmap, so onPreDraw does not retry it
        // on every frame.
        if (mResId == DrawableSprites.INVALID_RES.mResId) {
            mTextureState = TextureState.INITIALIZED;
            return;
        }

        Drawable drawable = CameraApp.getInstance().getDrawable(mResId);

        // set bounds to the scaled size
        drawable.setBounds(0, 0, (int)mScaleWidth, (int)mScaleHeight);

        // Rasterize bitmap to this restricted size - no scaling
        Bitmap bm = Bitmap.createBitmap((int)mScaleWidth, (int)mScaleHeight, Bitmap.Config.ARGB_8888);

        drawable.draw(new Canvas(bm));
        setBitmap(bm, true);

        // The state is set only after setBitmap returns. If rasterizing throws, the state stays
        // unset and the next onPreDraw tries again.
        mTextureState = TextureState.INITIALIZED;
    }

}
