package com.motorola.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources, made by aapt from the manifest and src/main/res, load under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesLoadFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.motorola.camera2", context.getPackageName());
        assertEquals("Camera", context.getString(R.string.app_name));
    }
}
