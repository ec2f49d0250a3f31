package com.motorola.camera.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** After an app update the cache folder and the copied ML models are cleared in the background. */
@RunWith(RobolectricTestRunner.class)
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

        mApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // The boot receiver queued the work with the job scheduler, which runs it here.
        JobInfo job = mApp.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(ClearCacheService.class.getName(), job.getService().getClassName());
        Robolectric.buildService(ClearCacheService.class).create().get().onHandleWork(new Intent());

        assertFalse(cached.exists());
        assertFalse(model.exists());
        assertTrue(kept.exists());
    }
}
