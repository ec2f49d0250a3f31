/*
 * Checks the generated atlas maps: a scaled density's map must have the source map's sprites at
 * the same relative places, untrimmed sprites' frames must match their source sizes, and a
 * TextureAtlasComponent must report its loaded atlas to the texture manager. The last test builds
 * the manager and the renderer as dynamic proxies, the renderer posting each GL runnable to the
 * main looper, so the test runs that work by idling the looper.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture.DPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        // The scales follow Android's density buckets: mdpi (160) is half of xhdpi (320), hdpi
        // (240) three quarters of it, and xxhdpi (480) three quarters of xxxhdpi (640).
        assertSameSprites(new Atlasxhdpi(), new Atlasmdpi(), 0.5f);
        assertSameSprites(new Atlasxhdpi(), new Atlashdpi(), 0.75f);
        assertSameSprites(new Atlasxxxhdpi(), new Atlasxxhdpi(), 0.75f);
    }

    @Test
    public void everyUntrimmedSpriteOfTheAtlasImagesIsAsBigAsItsSource() {
        for (AtlasMap map : new AtlasMap[] {new Atlasxhdpi(), new Atlasxxxhdpi()}) {
            // Ids run from 1 to 385, the same range assertSameSprites walks.
            for (int id = 1; id <= 385; id++) {
                AtlasData data = map.get(id);
                // A trimmed sprite's frame can be smaller than its source, so only untrimmed
                // sprites are held to equal sizes.
                if (!data.mTrimmed) {
                    assertEquals(data.mFileName, data.mSourceSize.x, data.mFrame.width());
                    assertEquals(data.mFileName, data.mSourceSize.y, data.mFrame.height());
                }
            }
        }
    }

    @Test
    public void textureManagerHearsOfTheAtlasOnceItsSpritesAreIn() throws Exception {
        TextureAtlasComponent[] atlas = new TextureAtlasComponent[1];
        List<DPI> heard = new ArrayList<>();
        iTextureManager manager = (iTextureManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {iTextureManager.class},
                (proxy, method, args) -> {
                    heard.add(atlas[0].getAtlasDpi()); // atlasLoaded, its only call here
                    return null;
                });
        // As the surface does, GL work runs later, on the looper.
        iRenderer renderer = (iRenderer) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {iRenderer.class},
                (proxy, method, args) -> {
                    new Handler(Looper.getMainLooper()).post((Runnable) args[0]); // runOnGlThread
                    return null;
                });
        // Held in an array so the manager proxy's lambda, made before the component exists, can
        // read it.
        atlas[0] = new TextureAtlasComponent(manager, renderer);
        atlas[0].doLoadTextures();
        // Up to 600 rounds of 50 ms, about 30 s: the sleep lets work off the main thread go on,
        // and idle() runs whatever the renderer proxy posted.
        for (int i = 0; i < 600 && heard.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one notice, carrying the DPI the component picked for Robolectric's default mdpi
        // screen.
        assertEquals(Collections.singletonList(DPI.MDPI_SCALE), heard);
    }

    private static void assertSameSprites(AtlasMap source, AtlasMap scaled, float scale) {
        // Sizes round to the nearest pixel: an xhdpi width of 1001 at 0.5 gives 500.5, which
        // Math.round makes 501.
        assertEquals(Math.round(source.getAtlasSize().x * scale), scaled.getAtlasSize().x);
        assertEquals(Math.round(source.getAtlasSize().y * scale), scaled.getAtlasSize().y);
        // A pixel of the scaled image, relative to its size, bounds the rounding of each edge.
        float toleranceX = 1f / scaled.getAtlasSize().x;
        // For example, a 1024-pixel-tall scaled image allows about 0.001 on each vertical edge.
        float toleranceY = 1f / scaled.getAtlasSize().y;
        for (int id = 1; id <= 385; id++) {
            AtlasData original = source.get(id);
            AtlasData data = scaled.get(id);
            String name = original.mFileName;
            // The same id must name the same file and nine-patch flag in both maps.
            assertEquals(name, original.mFileName, data.mFileName);
            assertEquals(name, original.mNinePatch, data.mNinePatch);
            RectF expected = original.mFrameRel;
            RectF actual = data.mFrameRel;
            assertEquals(name, expected.left, actual.left, toleranceX);
            assertEquals(name, expected.right, actual.right, toleranceX);
            assertEquals(name, expected.top, actual.top, toleranceY);
            assertEquals(name, expected.bottom, actual.bottom, toleranceY);
            // Pixel sizes may round either way, so they are held to within one pixel of the scaled
            // source.
            assertEquals(name, original.mSpriteSourceSize.width() * scale,
                    data.mSpriteSourceSize.width(), 1f);
            assertEquals(name, original.mSourceSize.y * scale, data.mSourceSize.y, 1f);
        }
    }
}
