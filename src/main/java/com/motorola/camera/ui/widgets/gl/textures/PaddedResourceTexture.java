package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureAtlas;

/**
 * A sprite of the texture atlas drawn with a padding round it, which shows the sprite's edge
 * (or the background colour where the edge is clear).
 */
public class PaddedResourceTexture extends ResourceTexture {

    /** Atlas pixels left out at each side of the sprite, so that its neighbours never bleed in. */
    private static final float TEXTURE_PADDING = 1f;

    private Region mPadding = new Region();

    public PaddedResourceTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * @param padding the padding of each side, in dp
     */
    public synchronized void setPadding(Region padding) {
        mPadding = new Region(padding);
        loadResource();
    }

    @Override
    protected void loadResource() {
        super.loadResource();
        iTextureAtlas atlas = mRenderer.getTextureAtlas();
        if (getResource() == INVALID_RES || atlas == null
                || atlas.getNormalizedAtlasRect(getResource()).isEmpty()) {
            return;
        }
        // The padded grid's vertices are in pixels round the centre, so the sprite's own scale
        // and offset are dropped.
        setAtlasScale(1f, 1f, 1f);
        setAtlasTranslation(0f, 0f, 0f);
        setPreScale(1f, 1f, 1f);
        setVerticesData(TexturePadding.createVerticesTexCoord(getResource(),
                new PointF(mScaledSize.x, mScaledSize.y), mPadding, TEXTURE_PADDING, mRenderer));
    }

    /** @return the size of the sprite with its padding */
    @Override
    public PointF getLayoutSize() {
        Region padding = mPadding.adjustForDensity(mRenderer.getSurfaceDensity());
        return new PointF(mScaledSize.x + padding.mLeft + padding.mRight,
                mScaledSize.y + padding.mTop + padding.mBottom);
    }
}
