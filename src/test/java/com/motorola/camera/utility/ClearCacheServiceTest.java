package com.motorola.camera.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.motorola.camera.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** After an app update the cache folder and the copied ML models are cleared in the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDevice.ShadowWorkingJobScheduler.class)
public class ClearCacheServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void anAppUpdateClearsTheCacheAndTheCopiedModels() throws Exception {
        File cached = new File(mApp.getCacheDir(), "thumbs/last.jpg");
        File model = new File(mApp.getFilesDir(), "machinelearning/scene.tflite");
        File kept = new File(mApp.getFilesDir(), "settings.json");
        for (File file : new File[] {cached, model, kept}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1});
        }

        // The boot receiver queues the work with the job scheduler, which runs it.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(mApp.getPackageName()));
        StandInDevice.runUntil(() -> !cached.exists() && !model.exists());

        assertFalse(cached.exists());
        assertFalse(model.exists());
        assertTrue(kept.exists());
    }
}
