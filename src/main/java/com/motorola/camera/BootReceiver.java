/*
 * Runs on each broadcast it is registered for: it first calls SimStateReceiver.start, and then,
 * only when the action is this package being replaced, opens the smart-camera results database,
 * queues ClearCacheService work and kills the background process of the photos package that
 * LaunchGalleryTask names.
 */
package com.motorola.camera;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.camera.detector.SmartCamResultsDBHelper;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.utility.ClearCacheService;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.DEBUG) Util.dump(TAG, intent);
        SimStateReceiver.start(context);

        // A null action skips all the update work, but the SIM receiver call above has already
        // run.
        if (intent.getAction() != null && intent.getAction().equals(
                Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Open the database so it gets created or upgraded
            SmartCamResultsDBHelper dbh = new SmartCamResultsDBHelper(context);
            dbh.getReadableDatabase();

            ClearCacheService.enqueueWork(context);

            // when camera app is updated, kill the Google Photos background process
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager != null) {
                manager.killBackgroundProcesses(LaunchGalleryTask.getPackageGooglePhotos());
            }
        }
    }

}
