package com.motorola.camera.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analytics events are built by the app's AnalyticsHelper and handed to AnalyticsService, which
 * publishes each one as a check-in event on its own thread (the platform check-in service's
 * stand-in writes a published event to the log under the tag "CheckinEvent").
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    @Test
    public void aSavedPhotoIsCheckedInOnceAsAPostCaptureEvent() throws Exception {
        FakeMediaStore.install();
        // A touch-triggered single shot of the back camera, with the settings it was taken with.
        ImageCaptureRecord record = new ImageCaptureRecord(7, false, new Bundle(), ShotType.SINGLE);
        record.mCameraId = "0";
        record.mSettingValues = SettingsManager.pullSettingsForCheck();
        record.mShotBundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.TOUCH);
        record.mMetaData.putLong("ANALYTICS_SEQID", 42L);
        record.mCaptureTime = System.currentTimeMillis();
        record.mFileName = new FileName(ShotType.SINGLE, record.mCaptureTime);
        record.mStorageLocation = Uri.fromFile(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera"));
        // As ImageCaptureManager marks a shot that is neither a best shot nor a composition.
        record.mAnalyticsLog = true;
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        CapturedImageMediaData photo =
                new CapturedImageMediaData(ByteBuffer.wrap(jpeg.toByteArray()), record);

        // SaveImageService logs the photo once it is saved.
        SaveImageService.saveImage(photo);

        List<Map<String, String>> events = awaitCheckins("POST_CAPTURE", 1);
        Map<String, String> event = events.get(0);
        assertEquals("MOT_CAMERA_STATS", event.get("name"));
        assertEquals("4.5", event.get("version"));
        assertEquals("42", event.get("SEQID"));
        assertEquals("7", event.get("SHOTSEQID"));
        assertEquals("SINGLESHOT", event.get("MODE"));
        assertTrue(event.containsKey("SVTIME"));
        assertEquals("TOUCH", event.get("CAPTURETRIGGER"));
        assertEquals("false", event.get("VOLKEYUSED"));
        // An optional attribute at its default is left out of the event.
        assertFalse(event.containsKey("PROMD"));
        // The same photo is checked in once: once the service's thread has run all that was
        // queued, a second check-in would be published.
        CameraApp.getInstance().getAnalytics().logPostCapture(photo);
        AnalyticsService service = ReflectionHelpers.getField(
                CameraApp.getInstance().getAnalytics(), "mAnalyticsService");
        Handler publisher = ReflectionHelpers.getField(service, "mServiceHandler");
        shadowOf(publisher.getLooper()).idle();
        assertEquals(1, checkins("POST_CAPTURE").size());
    }

    /** The published check-ins of one event type, each as its fields and values. */
    private static List<Map<String, String>> checkins(String eventType) {
        List<Map<String, String>> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CheckinEvent")) {
            // [name;category;version;time;key=value;...]
            String[] fields = item.msg.substring(1, item.msg.length() - 1).split(";");
            if (!fields[1].equals(eventType)) {
                continue;
            }
            Map<String, String> event = new HashMap<>();
            event.put("name", fields[0]);
            event.put("version", fields[2]);
            for (int i = 4; i < fields.length; i++) {
                int split = fields[i].indexOf('=');
                event.put(fields[i].substring(0, split), fields[i].substring(split + 1));
            }
            events.add(event);
        }
        return events;
    }

    /** Waits until the photo is saved and its check-ins are published, each on its own thread. */
    private static List<Map<String, String>> awaitCheckins(String eventType, int count) {
        StandInDevice.runUntil(() -> checkins(eventType).size() >= count);
        List<Map<String, String>> events = checkins(eventType);
        assertEquals(count, events.size());
        return events;
    }
}
