/*
 * A foreground service whose lifetime is driven by its start intents. Each onStartCommand first
 * promotes the service using the notification built once in onCreate. If EXTRA_FINISH is true, it
 * then leaves the foreground, cancels that notification and stops itself; otherwise it posts the
 * summary notification. onDestroy cancels the summary notification, and onBind returns null.
 */
package com.motorola.camera.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.shared.NotificationHelper;

public class CameraForegroundService extends Service {
    private static final String TAG = CameraForegroundService.class.getSimpleName();

    /**
     * Boolean extra read in onStartCommand: true asks the service to shut down, while absent or
     * false keeps it running.
     */
    public static final String EXTRA_FINISH = "com.motorola.camera2.EXTRA_FINISH";

    private Notification mForegroundNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        mForegroundNotification = buildForegroundNotification();
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Util.DEBUG) {
            Log.d(TAG, "onStartCommand");
        }
        // Called before the finish check, so promotion happens even on a stop request. A service
        // started with startForegroundService, as CameraForegroundServiceManager does for both
        // start and stop, must call startForeground soon after it starts.
        startForeground(NotificationHelper.FOREGROUND_NOTIFICATION, mForegroundNotification);
        final boolean finish = intent.getBooleanExtra(EXTRA_FINISH, false);
        if (finish) {
            if (Util.DEBUG) {
                Log.d(TAG, "removing notification");
            }
            // Passing true drops the notification along with the foreground state, and the
            // following call also cancels it by its id.
            stopForeground(true);
            NotificationHelper.cancelNotification(this, NotificationHelper.FOREGROUND_NOTIFICATION);
            stopSelf();
        } else {
            postSummaryNotification();
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationHelper.cancelSummaryNotification(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("NewApi")
    private Notification buildForegroundNotification() {
        return NotificationHelper.createBuilder(this,
                NotificationHelper.getProcessingNotificationChannelID(this,
                        getString(R.string.notification_channel_name_bg)),
                getString(R.string.title_fg_service_notification),
                getString(R.string.desc_fg_service_notification),
                true, false, new Notification.BigTextStyle()
                        .bigText(getResources().getText(R.string.desc_fg_service_notification))
                , R.drawable.ic_camera_notification, "com.motorola.camera.notifi")
                .build();
    }

    private void postSummaryNotification() {
        NotificationHelper.postSummaryNotification(this,
                NotificationHelper.getProcessingNotificationChannelID(this,
                        getString(R.string.notification_channel_name_bg)),
                "com.motorola.camera.notifi", R.drawable.ic_camera_notification);
    }
}
