/*
 * Checks the vote counting in CameraForegroundServiceManager and the CameraForegroundService it
 * starts. add and remove post a start of the service to the main looper. nextStart idles the
 * looper and takes the next started intent, whose EXTRA_FINISH is false after a first vote and
 * true once the last vote is removed. The manager is a process singleton, so the Before method
 * clears its vote map by reflection ahead of each test. Robolectric's ServiceController then runs
 * those intents, so the tests can check the foreground notification, the group summary and when
 * they are removed.
 */
package com.motorola.camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The camera and the job manager vote for the foreground service: it runs with its notification
 * while any vote stands and finishes when the last one goes.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraForegroundServiceTest {
    /** The id of the group summary of the app's notifications. */
    private static final int SUMMARY = 200;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void dropVotesOfEarlierTests() throws Exception {
        // The manager is a process singleton, and tests share the process.
        Field instance = Class.forName(CameraForegroundServiceManager.class.getName() + "$LazyLoader")
                .getDeclaredField("INSTANCE");
        Field votes = CameraForegroundServiceManager.class.getDeclaredField("mClientVotes");
        instance.setAccessible(true);
        votes.setAccessible(true);
        ((Map<?, ?>) votes.get(instance.get(null))).clear();
    }

    /** The start that the manager posted to the main thread, or null. */
    private Intent nextStart() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started since the last call.
        return shadowOf(mApp).getNextStartedService();
    }

    @Test
    public void theFirstVoteStartsTheServiceInTheForegroundAndTheLastEndsIt() {
        CameraForegroundServiceManager.add("camera0");
        Intent start = nextStart();
        assertEquals(CameraForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<CameraForegroundService> controller =
                Robolectric.buildService(CameraForegroundService.class, start).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        assertNotNull(service.getLastForegroundNotification());
        // Besides the summary, the service posts a notification with id 3, which the finish
        // removes.
        assertNotNull(shadowOf(notifications).getNotification(3));
        assertNotNull(shadowOf(notifications).getNotification(SUMMARY));

        CameraForegroundServiceManager.remove("camera0");
        // The finishing start takes the service out of the foreground and stops it, and the
        // summary stays until destroy.
        controller.withIntent(nextStart()).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(3));
        controller.destroy();
        assertNull(shadowOf(notifications).getNotification(SUMMARY));
    }

    @Test
    public void aDismissedSummaryComesBackWhileTheServiceRuns() {
        CameraForegroundServiceManager.add("camera0");
        Robolectric.buildService(CameraForegroundService.class, nextStart()).create().startCommand(0, 1);
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        PendingIntent dismissed = shadowOf(notifications).getNotification(SUMMARY).deleteIntent;
        notifications.cancel(SUMMARY);

        // The summary's delete intent reaches the background save service.
        Intent repost = shadowOf(dismissed).getSavedIntent();
        assertEquals(BackgroundSaveImageService.class.getName(), repost.getComponent().getClassName());
        Robolectric.buildService(BackgroundSaveImageService.class, repost).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications).getNotification(SUMMARY));
    }

    @Test
    public void theServiceRunsWhileAnyVoteStands() {
        CameraForegroundServiceManager.add("camera0");
        // The default is true, so false here shows that the first vote's start does not ask the
        // service to finish.
        assertFalse(nextStart().getBooleanExtra(CameraForegroundService.EXTRA_FINISH, true));
        CameraForegroundServiceManager.add("camera0");
        CameraForegroundServiceManager.add("MCF_BG_JMS_BOUND");
        // An unknown name takes no vote away.
        CameraForegroundServiceManager.remove("camera1");
        CameraForegroundServiceManager.remove("camera0");
        CameraForegroundServiceManager.remove("MCF_BG_JMS_BOUND");
        // camera0 was added twice and removed once, so a vote still stands and no new start was
        // posted.
        assertNull(nextStart());

        CameraForegroundServiceManager.remove("camera0");
        assertTrue(nextStart().getBooleanExtra(CameraForegroundService.EXTRA_FINISH, false));
    }
}
