package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

/**
 * Tracks the texture atlas DPI and calls dirty() whenever it differs from the cached value.
 */
public abstract class ModesBaseComponent extends iGlComponent {

    protected float mDensity;
    private ResourceTexture.DPI mCachedDpi;

    public ModesBaseComponent(iTextureManager textureMgr, iRenderer renderer) {
        super(textureMgr, renderer);
        // The density is read once at construction and never refreshed.
        mDensity = renderer.getSurfaceDensity();
    }

    @Override
    protected boolean loadTextures() {
        // Caching the DPI here stops the first onPreDraw after loading from marking the component
        // dirty.
        mCachedDpi = mRenderer.getTextureAtlas().getAtlasDpi();
        return super.loadTextures();
    }

    @Override
    public boolean onPreDraw(float[] projection, float[] view, float[] model) {

        // If the atlas DPI changed, mark the component dirty so it is
        // laid out and redrawn for the new DPI.
        if (mCachedDpi != mRenderer.getTextureAtlas().getAtlasDpi()) {
            mCachedDpi = mRenderer.getTextureAtlas().getAtlasDpi();
            dirty();
        }

        // This always returns false. Subclasses supply their own result.
        return false;
    }

    /**
     * Derived classes needs to
     * implement this method if they require initialization
     * of their textures on an atlas DPI change
     */
    public abstract void dirty();
}
