package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program binaries saved when the camera closes are there when it is created again, but only
 * for the GL driver and shader sources they were made from.
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderCacheTest {

    @Test
    public void savedBinariesComeBackOnlyForTheirDriverAndSources() {
        ShaderCache.load();
        assertNull(ShaderCache.get("BITMAP", "gpu 1 sources 1"));
        ShaderCache.put("BITMAP", "gpu 1 sources 1", 42, new byte[] {1, 2, 3});
        ShaderCache.save();
        // Not saved: gone after the next load.
        ShaderCache.put("BITMAP", "gpu 1 sources 1", 7, new byte[] {9});

        ShaderCache.load();
        ShaderCache.Binary binary = ShaderCache.get("BITMAP", "gpu 1 sources 1");
        assertEquals(42, binary.mFormat);
        assertArrayEquals(new byte[] {1, 2, 3}, binary.mData);
        assertNull(ShaderCache.get("BITMAP", "gpu 2 sources 1"));
        assertNull(ShaderCache.get("BITMAP", "gpu 1 sources 2"));
    }
}
