package com.motorola.camera.ui.widgets.gl;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.util.NoSuchElementException;

/**
 * Defines a class for providing information about sprite maps and
 * other atlases.
 */
public interface iTextureAtlas {
    /**
     * Defines the sprite characteristics.
     */
    public static class SpriteData{
        /** Vertex data describing the position of the sprite */
        public float[] mVerticeData;

        /** The size of the sprite */
        public Rect mSpriteSize;

        /** The size of the source */
        public Point mSourceSize;

        /** The DPI of the atlas */
        public ResourceTexture.DPI mAtlasDpi;
    }

    /**
     * Returns relevant data about a given sprite
     *
     * @param spriteId The id of the sprite
     * @return The specific data for that sprite
     */
    public SpriteData getSpriteData(int spriteId) throws NoSuchElementException;

    /**
     * Grabs the overall sprite map size
     *
     * @return The size
     */
    public Point getAtlasSize();

    /**
     * Grabs the overall sprite map coordinates in an openGL friendly format
     *
     * @return The rectangle with coordinates [0, 1]
     */
    public RectF getNormalizedAtlasRect(int dpi);

    /**
     * Returns the DPI of the atlas.
     *
     * @return The atlas resolution
     */
    public ResourceTexture.DPI getAtlasDpi();
}
