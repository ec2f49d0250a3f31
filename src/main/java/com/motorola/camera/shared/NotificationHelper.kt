/*
 * Keeps the app's notification handling in one stateless object. It creates the processing and
 * photos channels, builds notifications for them, and posts or cancels them through the system
 * NotificationManager. A group summary under a fixed id stands for every notification that shares
 * the camera group key. The summary is posted only while another member of that group is active,
 * and cancelled only when no member is left. Both checks scan the active notifications, and
 * dismissing the summary starts the background save service with the repost action.
 */
package com.motorola.camera.shared

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object NotificationHelper {
    /**
     * These ids go to notify and cancelNotification; posting again with the same id replaces the
     * earlier notification instead of adding one.
     */
    const val POST_CAPTURE_NOTIFICATION = 1
    const val STABILIZATION_NOTIFICATION = 2
    const val FOREGROUND_NOTIFICATION = 3
    const val BACKGROUND_NOTIFICATION = 4
    const val PORTRAIT_EDITOR_NOTIFICATION = 100
    /**
     * Fixed id of the group summary; the group checks skip this id, so the summary never counts
     * itself.
     */
    private const val CAMERA_GROUP_NOTIFICATION = 200
    const val ACTION_REPOST_SUMMARY_NOTIFICATION = "action_repost_summary"
    const val GROUP_KEY_CAMERA_NOTIF = "com.motorola.camera.notifi"
    private const val PROCESSING_NOTIF_CHANNEL_ID = "processing_channel_id"
    private const val PHOTOS_NOTIF_CHANNEL_ID = "photos_channel_id"
    private const val NOTIF_HANDLER_SERV_CLAS_NAME = "com.motorola.camera.service.BackgroundSaveImageService"

    @Retention(AnnotationRetention.SOURCE)
    annotation class Importance

    @JvmStatic
    fun getProcessingNotificationChannelID(context: Context, channelName: String): String {
        // Minimum importance keeps processing notices silent, unlike the high-importance photos
        // channel below.
        return getNotificationChannelID(
                context, PROCESSING_NOTIF_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_MIN)
    }

    @JvmStatic
    fun getPhotosNotificationChannelID(context: Context, channelName: String): String {
        return getNotificationChannelID(
                context,
                PHOTOS_NOTIF_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH)
    }

    private fun getNotificationChannelID(
        context: Context,
        id: String,
        name: String,
        @Importance importance: Int): String {
        // The channel is created on every lookup, so it exists before any builder uses the
        // returned id; creating an id that already exists does not add a second channel.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(id, name, importance)
        notificationManager.createNotificationChannel(notificationChannel)
        return id
    }


    @JvmStatic
    @JvmOverloads
    fun createBuilder(
        context: Context,
        channelId: String,
        title: String,
        content: String,
        ongoing: Boolean,
        autoCancel: Boolean,
        style: Notification.Style,
        @DrawableRes icon: Int,
        groupKey: String? = null): Notification.Builder {

        val builder = Notification.Builder(context, channelId).apply {
            setSmallIcon(icon)
            setContentTitle(title)
            setContentText(content)
            setAutoCancel(autoCancel)
            setOngoing(ongoing)
            setStyle(style)
            // Without a group key the notification is posted ungrouped, and its null group never
            // matches in the summary checks.
            groupKey?.let { setGroup(groupKey) }
        }
        return builder
    }

    @JvmStatic
    @JvmOverloads
    fun postSummaryNotification(
        context: Context,
        channelId: String,
        groupKey: String,
        @DrawableRes icon: Int,
        groupTitle: String? = null,
        groupSumContent: String? = null) {

        // With no other member active under the camera group key the summary would stand for an
        // empty group, so the call returns without posting.
        if (!hasActiveNotification(context, CAMERA_GROUP_NOTIFICATION, GROUP_KEY_CAMERA_NOTIF)) {
            return
        }

        val builder = Notification.Builder(context, channelId).apply {
            setGroup(groupKey)
            setGroupSummary(true)
            setSmallIcon(icon)
            // The delete intent fires when the user dismisses the summary, which hands the repost
            // action to the service.
            setDeleteIntent(buildDeleteIntent(context))
            //Title and content text of the summary notification are optional.
            groupTitle?.let {
                setContentTitle(groupTitle)
            }
            groupSumContent?.let {
                setContentText(groupSumContent)
                setStyle(Notification.BigTextStyle().bigText(groupSumContent))
            }
        }
        // Reusing the fixed summary id means repeated calls update one summary rather than
        // stacking several.
        notify(context, CAMERA_GROUP_NOTIFICATION, builder.build())
    }

    private fun buildDeleteIntent(
        context: Context,
        pkgName: String = context.packageName,
        className: String = NOTIF_HANDLER_SERV_CLAS_NAME
    ): PendingIntent {
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code and
        // intent, so each summary carries a fresh one.
        val pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT

        return Intent(ACTION_REPOST_SUMMARY_NOTIFICATION).run {
            setClassName(pkgName, className)
            PendingIntent.getService(context, 0, this, pendingFlag)
        }
    }

    @JvmStatic
    fun notify(context: Context, id: Int, builder: Notification.Builder, intent: Intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes equal intents share one PendingIntent
        // whose extras the latest call replaces, so an older notification opens with the newest
        // extras.
        builder.setContentIntent(
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        val notification = builder.build()
        notify(context, id, notification)
    }

    private fun notify(context: Context, id: Int, notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE)
                as  NotificationManager).notify(id, notification)
    }

    @JvmStatic
    fun cancelNotification(context: Context, notificationID: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationID)
    }

    /**
     * only Cancel the Summary-Notification when there is no other notification
     * in the notification-group;
     */
    @JvmStatic
    fun cancelSummaryNotification(context: Context) {
        if (!hasActiveNotification(context, CAMERA_GROUP_NOTIFICATION, GROUP_KEY_CAMERA_NOTIF)) {
            cancelNotification(context, CAMERA_GROUP_NOTIFICATION)
        }
    }

    /**
     * There is at least one other notification in the group;
     */
    private fun hasActiveNotification(
        context: Context,
        notificationID: Int,
        notfGroupKey: String? = null
    ): Boolean {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without a key, the group is read from the active notification with the given id; if
        // several match the last wins, and if none is active the key stays null and the result is
        // false.
        var groupKey = notfGroupKey
        val statusBarKeys = notificationManager.activeNotifications
        if (groupKey == null) {
            if (statusBarKeys != null) {
                for (statusBarnotf in statusBarKeys) {
                    if (notificationID == statusBarnotf.id) {
                        groupKey = statusBarnotf.notification.group
                    }
                }
            }
        }

        // Counts the other active members of the group, e.g. ids 1 and 200 in the camera group
        // plus an ungrouped id 2, checked for id 200, give a count of one and therefore true.
        var groupNotfCount = 0
        groupKey?.let {
            if (statusBarKeys != null) {
                for (statusBarnotf in statusBarKeys) {
                    if (notificationID != statusBarnotf.id) {
                        val currentNotfGroupKey = statusBarnotf.notification.group
                        if (groupKey == currentNotfGroupKey) {
                            groupNotfCount++
                        }
                    }
                }
            }
        }
        return groupNotfCount > 0
    }
}
