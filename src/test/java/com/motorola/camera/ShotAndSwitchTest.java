/*
 * Runs the camera's photo-mode paths on StandInDevice as a returning user. Each test starts the
 * camera, waits for photo idle and records how many states had been entered. It then triggers a
 * shot, a burst, a camera switch, a failing capture or a shot without mounted storage, and waits
 * until backInPreview reports a return past that mark. Saved pictures are found through
 * FakeMediaStore by subtracting the row ids present before the test, then checked by name, MIME
 * type, folder and JPEG header. Failures are checked by the texts visible in the window and by the
 * absence of new rows. The last test checks which controller the headset and zoom receivers hold.
 */
package com.motorola.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The camera's main jobs after its start, as a returning user does them on the stand-in device:
 * a picture with the camera key, a burst with the key held, and the switch to the front camera.
 * The returning user has passed the first-use intro before: its pages' settings are off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, StandInDevice.ShadowJpegImage.class})
public class ShotAndSwitchTest {
    private FakeMediaStore mMediaStore;
    private StandInDevice.CameraRun mRun;
    /** The media provider outlives a test: the rows that were there before it. */
    private final Set<Long> mOldRows = new HashSet<>();

    @Before
    public void setUpDevice() {
        // The media store is installed before the device set-up, so the snapshot on the next line
        // sees every row that existed before the camera ran.
        mMediaStore = FakeMediaStore.install();
        mOldRows.addAll(mMediaStore.mRows.keySet());
        StandInDevice.setUp(true, true);
        StandInDevice.returningUser();
    }

    private void startAtIdle() {
        mRun = StandInDevice.startCamera();
        // Every test begins from photo idle; the helpers below measure their progress from this
        // point.
        assertTrue(StandInDevice.runUntil(() -> mRun.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));
    }

    @Test
    public void theCameraKeyTakesAPictureSavedToTheMediaStore() throws Exception {
        startAtIdle();
        // The number of states entered at idle; backInPreview looks at the states entered after
        // this mark.
        int idle = mRun.entered.size();
        mRun.clickCameraKey();
        // The camera streams its frames; the picture is saved once its row has its name.
        StandInDevice.runUntil(() -> {
            // A preview frame is fed on every poll, not just once, for as long as the wait lasts.
            StandInDevice.previewFrame();
            // The wait ends only when all three hold together: a new row exists, the state machine
            // has returned to preview, and that row has its display name.
            return !newRows().isEmpty() && mRun.backInPreview(idle) && mMediaStore.mRows
                    .get(newRows().get(0)).getAsString(MediaStore.MediaColumns.DISPLAY_NAME) != null;
        });

        assertEquals(1, newRows().size());
        long id = newRows().get(0);
        ContentValues row = mMediaStore.mRows.get(id);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The name is IMG_, then 8 digits, an underscore, 9 digits and .jpg.
        assertTrue(file.getName(), file.getName().matches("IMG_\\d{8}_\\d{9}\\.jpg"));
        assertEquals(file.getName(), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Camera", file.getParentFile().getName());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // FF D8 is the JPEG start-of-image marker, so the file holds an encoded picture and not
        // raw data.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
        assertTrue(mRun.backInPreview(idle));
        StandInDevice.leaveCamera(mRun);
    }

    @Test
    public void holdingTheCameraKeyTakesABurst() {
        startAtIdle();
        int idle = mRun.entered.size();
        long down = SystemClock.uptimeMillis();
        // Both down events share one down time: the press with repeat 0, then repeat 1 flagged as
        // a long press and stamped 500 ms later.
        pressCameraKey(down, 0, 0);
        pressCameraKey(down, 1, KeyEvent.FLAG_LONG_PRESS);
        // The camera repeats the burst while the key is held: it is held until three are saved.
        StandInDevice.runUntil(() -> newRows().size() >= 3);
        // A key up 1500 ms after the down ends the burst.
        mRun.camera.dispatchKeyEvent(new KeyEvent(down, down + 1500, KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_CAMERA, 0));
        StandInDevice.runUntil(() -> mRun.backInPreview(idle));

        List<String> names = new ArrayList<>();
        for (long id : newRows()) {
            names.add(mMediaStore.mRows.get(id).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        assertTrue(names.toString(), names.size() >= 3);
        // The first 22 characters, the IMG_ prefix with the date and the time to the millisecond,
        // are shared by every shot of the burst. For example, the third name is that prefix
        // followed by _BURST002.jpg.
        String burst = names.get(0).substring(0, "IMG_yyyyMMdd_HHmmssSSS".length());
        // Only the first shot carries _BURST000_COVER; the rest are numbered 001 upward with three
        // digits.
        List<String> expected = new ArrayList<>(List.of(burst + "_BURST000_COVER.jpg"));
        for (int i = 1; i < names.size(); i++) {
            expected.add(String.format("%s_BURST%03d.jpg", burst, i));
        }
        assertEquals(expected, names);
        assertTrue(mRun.backInPreview(idle));
        StandInDevice.leaveCamera(mRun);
    }

    @Test
    public void theSwitchButtonOpensTheFrontCameraAndClosesTheBackOne() {
        startAtIdle();
        int idle = mRun.entered.size();
        Bundle press = new Bundle();
        // The switch type travels in the bundle as the enum's ordinal, and the trigger goes
        // straight to the controller as a touch on the switch button would.
        press.putInt("SWITCH_TYPE", Trigger.SwitchType.TOUCH.ordinal());
        mRun.camera.mController.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SWITCH, press));
        StandInDevice.runUntil(() -> mRun.backInPreview(idle));

        CameraStateManager cameras = CameraService.getCameraStateManager();
        // After the switch, camera 1 is current, open and streaming, camera 0 is released, and the
        // facing setting is front.
        assertEquals("1", SettingsManager.getCurrentCameraId());
        assertEquals(CameraStateManager.Status.OPEN, cameras.getCameraOpen("1"));
        assertEquals(CameraStateManager.StreamStatus.STARTED, cameras.getPreviewStatus("1"));
        assertEquals(CameraStateManager.Status.UNUSED, cameras.getCameraOpen("0"));
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT,
                (int) SettingsManager.get(SettingsManager.CAMERA_FACING).getValue());
        assertTrue(mRun.backInPreview(idle));
        StandInDevice.leaveCamera(mRun);
    }

    @Test
    public void aFailedCaptureSavesNothingAndSaysSo() {
        // Set before the start, so the still capture fails; the failure text is then looked for
        // among the window's texts.
        StandInDevice.failStills(true);
        startAtIdle();
        int idle = mRun.entered.size();
        String failure = mRun.camera.getString(R.string.capture_failure);
        mRun.clickCameraKey();
        StandInDevice.runUntil(() -> mRun.backInPreview(idle) && CameraStartTest.texts(
                mRun.camera.getWindow().getDecorView()).contains(failure));

        assertTrue(mRun.backInPreview(idle));
        assertTrue(CameraStartTest.texts(mRun.camera.getWindow().getDecorView()).contains(failure));
        assertTrue(newRows().isEmpty());
        StandInDevice.leaveCamera(mRun);
    }

    @Test
    public void withoutItsStorageMountedTheShutterTakesNoPictureAndSaysSo() {
        StorageManager storage = RuntimeEnvironment.getApplication()
                .getSystemService(StorageManager.class);
        // Replaces every volume with a single unmounted primary volume at the external storage
        // path, before the camera starts and reads it.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).setIsPrimary(true).build());
        startAtIdle();
        int idle = mRun.entered.size();
        // The title and message of the storage popup; both must be shown.
        List<String> popup = List.of(
                mRun.camera.getString(R.string.dialog_unavailable_storage_title),
                mRun.camera.getString(R.string.dialog_sdcard_unavailable));
        mRun.clickCameraKey();
        StandInDevice.runUntil(() -> mRun.backInPreview(idle) && CameraStartTest.texts(
                mRun.camera.getWindow().getDecorView()).containsAll(popup));

        assertTrue(mRun.backInPreview(idle));
        assertTrue(CameraStartTest.texts(mRun.camera.getWindow().getDecorView()).containsAll(popup));
        assertTrue(newRows().isEmpty());
        StandInDevice.leaveCamera(mRun);
    }

    @Test
    public void whileResumedTheHeadsetAndZoomCommandBroadcastsGoToTheController() {
        startAtIdle();
        Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);
        Intent zoom = new Intent("com.motorola.camera.ACTION_SET_ZOOM");
        // While resumed, the camera's controller is the only listener found; once the camera is
        // left, none are.
        assertEquals(List.of(mRun.camera.mController), listeners(headset, zoom));
        StandInDevice.leaveCamera(mRun);
        assertEquals(List.of(), listeners(headset, zoom));
    }

    /** The event listeners of the headset and command line receivers registered for the two. */
    private static List<EventListener> listeners(Intent headset, Intent zoom) {
        // Every HeadsetReceiver listener is collected first. A CommandLineReceiver listener is
        // added only where it removes an equal entry, so zoom receivers never add an entry of
        // their own and the list's size is set by the headset receivers.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<EventListener> listeners = new ArrayList<>();
        for (BroadcastReceiver receiver : app.getReceiversForIntent(headset)) {
            if (receiver instanceof HeadsetReceiver) {
                listeners.add(((HeadsetReceiver) receiver).mEventListener);
            }
        }
        // A matched listener is moved to the end of the list rather than added a second time.
        for (BroadcastReceiver receiver : app.getReceiversForIntent(zoom)) {
            if (receiver instanceof CommandLineReceiver
                    && listeners.remove(((CommandLineReceiver) receiver).mEventListener)) {
                listeners.add(((CommandLineReceiver) receiver).mEventListener);
            }
        }
        return listeners;
    }

    /** The ids of the rows the test's camera inserted, in their order. */
    private List<Long> newRows() {
        // The order follows the iteration order of mRows' keys; the list is empty when the camera
        // inserted nothing.
        List<Long> ids = new ArrayList<>(mMediaStore.mRows.keySet());
        ids.removeAll(mOldRows);
        return ids;
    }

    /** Camera key down, as Android sends it: the first press, then its long-press repeat. */
    private void pressCameraKey(long down, int repeat, int flags) {
        // The event time is down + repeat * 500, so a repeat of 1 lands 500 ms after the press.
        // The metaState, deviceId and scancode are the same for both events.
        mRun.camera.dispatchKeyEvent(new KeyEvent(down, down + repeat * 500,
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, repeat, 0, -1, 0, flags));
    }
}
