package com.motorola.camera.ui.widgets.gl.textureatlas;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The atlas maps of the densities without an image of their own address, in the image Android
 * scales for them, the same parts as the maps of the image it scales.
 */
@RunWith(RobolectricTestRunner.class)
public class AtlasMapTest {

    @Test
    public void scaledAtlasMapsFindEverySpriteWhereTheScaledImageHasIt() {
        assertSameSprites(new Atlasxhdpi(), new Atlasmdpi(), 0.5f);
        assertSameSprites(new Atlasxhdpi(), new Atlashdpi(), 0.75f);
        assertSameSprites(new Atlasxxxhdpi(), new Atlasxxhdpi(), 0.75f);
    }

    private static void assertSameSprites(AtlasMap source, AtlasMap scaled, float scale) {
        assertEquals(Math.round(source.getAtlasSize().x * scale), scaled.getAtlasSize().x);
        assertEquals(Math.round(source.getAtlasSize().y * scale), scaled.getAtlasSize().y);
        // A pixel of the scaled image, relative to its size, bounds the rounding of each edge.
        float toleranceX = 1f / scaled.getAtlasSize().x;
        float toleranceY = 1f / scaled.getAtlasSize().y;
        for (int id = 1; id <= 385; id++) {
            AtlasData original = source.get(id);
            AtlasData data = scaled.get(id);
            String name = original.mFileName;
            assertEquals(name, original.mFileName, data.mFileName);
            assertEquals(name, original.mNinePatch, data.mNinePatch);
            RectF expected = original.mFrameRel;
            RectF actual = data.mFrameRel;
            assertEquals(name, expected.left, actual.left, toleranceX);
            assertEquals(name, expected.right, actual.right, toleranceX);
            assertEquals(name, expected.top, actual.top, toleranceY);
            assertEquals(name, expected.bottom, actual.bottom, toleranceY);
            assertEquals(name, original.mSpriteSourceSize.width() * scale,
                    data.mSpriteSourceSize.width(), 1f);
            assertEquals(name, original.mSourceSize.y * scale, data.mSourceSize.y, 1f);
        }
    }
}
