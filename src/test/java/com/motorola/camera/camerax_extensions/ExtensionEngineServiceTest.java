package com.motorola.camera.camerax_extensions;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The extension engine loads camerax_extension_jni when its class loads and has no fallback, so
 * without the library (as here) the bound service cannot start: the load error reaches Android.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionEngineServiceTest {
    @Test
    public void engineServiceFailsToStartWithoutItsNativeLibrary() {
        try {
            Robolectric.buildService(ExtensionEngineService.class).create();
            fail("the engine started without camerax_extension_jni");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage().contains("camerax_extension_jni"));
        }
    }
}
