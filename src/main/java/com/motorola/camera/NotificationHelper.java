/*
 * Builds and posts the camera's notifications through the system NotificationManager. A caller
 * first gets a channel ID from one of the two channel getters. On Android O and later these
 * register their channel; before O they return null. The caller passes that ID to createBuilder,
 * then hands the builder to notify() along with an id constant and the Intent to open when the
 * notification is tapped. createBuilder sets the channel on O and later. On older releases, where
 * channels don't exist, it sets priority and vibration instead.
 */
package com.motorola.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.DrawableRes;

public class NotificationHelper {

    /**
     * These are the ids passed to notify(). Posting again with the same id replaces the
     * notification already shown under it.
     */
    public static final int POST_CAPTURE_NOTIFICATION = 1;
    public static final int STABILIZATION_NOTIFICATION = 2;
    public static final int FOREGROUND_NOTIFICATION = 99;
    public static final int PORTRAIT_EDITOR_NOTIFICATION = 100;

    private static final String PROCESSING_NOTIF_CHANNEL_ID = "processing_channel_id";
    private static final String PHOTOS_NOTIF_CHANNEL_ID = "photos_channel_id";

    private NotificationHelper() {
    }

    public static void notify(int id, Notification.Builder builder,
                              Intent intentAtOpen) {
        CameraApp app = CameraApp.getInstance();
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that compare equal share one
        // PendingIntent, and its extras are replaced by the newest intent's extras.
        PendingIntent intentAtOpenPI = PendingIntent.getActivity(app, 0, intentAtOpen,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(intentAtOpenPI);
        Notification n = builder.build();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, n);
    }

    public static Notification.Builder createBuilder(String notifChannel, String title, String description,
                                                     boolean ongoing, boolean autoCancel, @DrawableRes int icon,
                                                     Notification.Style style) {
        // This uses default priority and a vibration pattern of {0}, a zero delay with no on-time.
        // Both values apply only below Android O.
        return createBuilder(notifChannel, title, description, ongoing, autoCancel,
                style, icon, Notification.PRIORITY_DEFAULT, new long[]{0});
    }

    public static Notification.Builder createBuilder(String notifChannel, String title, String description,
                                                     boolean ongoing, boolean autoCancel, Notification.Style style,
                                                     @DrawableRes int icon, int priority,
                                                     long[] vibratePattern) {
        CameraApp app = CameraApp.getInstance();
        Notification.Builder builder;
        // On O and later, priority and vibratePattern go unused, because the channel's importance
        // governs how the notification behaves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(app, notifChannel);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(app)
                    .setPriority(priority)
                    .setVibrate(vibratePattern);
        }

        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing)
                .setStyle(style);
        return builder;
    }

    public static String getProcessingNotificationChannelID(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            // Creating a channel whose ID already exists doesn't make a duplicate, and the system
            // keeps the importance it already has, so calling this on every use is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(
                    PROCESSING_NOTIF_CHANNEL_ID, context.getString(R.string.notification_channel_name_bg),
                    NotificationManager.IMPORTANCE_MIN));
            return PROCESSING_NOTIF_CHANNEL_ID;
        }
        // Before O no channel is created, and createBuilder ignores the null ID there.
        return null;
    }

    public static String getPhotosNotificationChannelID(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    PHOTOS_NOTIF_CHANNEL_ID, context.getString(R.string.notification_channel_name_photos),
                    NotificationManager.IMPORTANCE_HIGH));
            return PHOTOS_NOTIF_CHANNEL_ID;
        }
        return null;
    }
}
