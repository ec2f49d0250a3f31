/*
 * Exercises both entry points of WatermarkEditorService. Create works from a WatermarkCache
 * holding signature settings and one facing's picture sizes, and recreate works from the size sets
 * stored in the watermark preferences. Each test takes the service intent recorded by the
 * application shadow and runs onHandleIntent on a service built with that intent. It then checks
 * the pixel files under the app's files directory, the size entries in the preferences, and the
 * in-memory bitmap cache.
 */
package com.motorola.camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Size;

import com.motorola.camera.ui.uicomponents.WaterMarkEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/** The watermark editor's choices become one watermark file for each picture size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkEditorServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void savedWatermarkSettingsAreDrawnIntoAFileForEachPictureSize() throws Exception {
        WatermarkEditorService.WatermarkCache cache = new WatermarkEditorService.WatermarkCache();
        cache.mIsSignatureEnabled = true;
        cache.mSignatureText = "Ann";
        // Registers two rear sizes, and each size gets its own key. For example, 4000x3000 becomes
        // ltr_rear_4000x3000, which the loop below checks.
        WatermarkEditorService.cacheWatermarkItems(cache, "rear",
                new ArrayList<>(Arrays.asList(new Size(4000, 3000), new Size(1920, 1080))));

        WatermarkEditorService.startActionCreate(mApp, cache);
        Intent start = shadowOf(mApp).getNextStartedService();
        // Calling onHandleIntent directly does the work on the test thread, so the files already
        // exist when the checks run.
        Robolectric.buildService(WatermarkEditorService.class, start).create().get().onHandleIntent(start);

        for (String key : new String[] {"ltr_rear_4000x3000", "ltr_rear_1920x1080"}) {
            // The saver finds a watermark by its size entry and its file, both under the key.
            Size size = Size.parseSize(WaterMarkEditor.getWatermarkPref().getString(key, ""));
            File file = new File(mApp.getFilesDir(), key + "_" + WatermarkEditorService.WATERMARK_FILE_NAME);
            int[] pixels = WatermarkEditorService.readIntArrayFromFile(file);
            // The file holds one int per pixel of its stored size. For example, 1920x1080 gives
            // 2073600 ints.
            assertEquals(size.getWidth() * size.getHeight(), pixels.length);
            // The >>> 24 shift takes the unsigned alpha byte of an ARGB pixel. The check passes
            // only if some pixel has alpha exactly 240.
            assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel >>> 24 == 240));
        }
    }

    @Test
    public void recreatingRewritesTheStoredSizesOfEachFacingAndDropsCachedWatermarks() throws Exception {
        // The editor stored rear sizes only; a watermark of the old signature is in memory.
        WaterMarkEditor.getWatermarkPref().edit()
                .putStringSet("supported_rear_pic_sizes", Set.of("1920x1080")).commit();
        // Uses the same key that recreate writes, so the last check shows that recreate drops this
        // entry.
        WatermarkEditorService.WatermarkFileCacheManager.getInstance().put("ltr_rear_1920x1080",
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        // Recreate carries no cache and reads the stored per-facing size sets instead.
        WatermarkEditorService.startActionRecreate(mApp);
        Intent start = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(WatermarkEditorService.class, start).create().get().onHandleIntent(start);

        // Only a rear size was stored, so the only file checked is the rear 1920x1080 one.
        assertTrue(new File(mApp.getFilesDir(),
                "ltr_rear_1920x1080_" + WatermarkEditorService.WATERMARK_FILE_NAME).exists());
        assertNull(WatermarkEditorService.WatermarkFileCacheManager.getInstance().get("ltr_rear_1920x1080"));
    }
}
