/*
 * Background job that empties the app cache directory and then removes ML assets from internal
 * storage. It is queued through enqueueWork, and JobIntentService runs it on a worker thread.
 */
package com.motorola.camera.utility;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;

import java.io.File;

public class ClearCacheService extends JobIntentService {

    private static final int JOB_ID = 100;
    private static final String TAG = "ClearCacheService";

    public static void enqueueWork(Context context) {
        // JobIntentService expects a single job id per service class, so JOB_ID stays fixed.
        ClearCacheService.enqueueWork(context, ClearCacheService.class, JOB_ID, new Intent());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
            int count = 0;
            int file_deleted = 0;

            if (Util.DEBUG) Log.d(TAG, "Started clearing the app cache dir: " + cacheDir.getAbsolutePath());

            try {
                // Files are counted before deletion because they could not be counted afterwards.
                // A SecurityException leaves any count not yet assigned at 0.
                count = FileUtility.count(cacheDir);
                file_deleted = FileUtility.delete(cacheDir);
            } catch (SecurityException e) {
                if (Util.DEBUG) Log.d(TAG, "Error accessing / deleting the files in cache dir", e);
            }

            if (Util.DEBUG) Log.d(TAG, String.format("Files deleted: %d, total: %d", file_deleted, count));

            // Remove any ML assets that could be present in internal storage.
            McfMlStateMachine.clearMlAssetsFromInternal();
        }
    }

    @Override
    public void onDestroy() {
        if (Util.DEBUG) Log.d(TAG, "Finished clearing the app cache dir");

        super.onDestroy();
    }
}
