package com.motorola.camera.fsm.camera.states.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.Controller;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.cli.CoverScreen;
import com.motorola.camera.cli.camera.CliCameraActivity;
import com.motorola.camera.detector.DetectorHolder;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.WideSelfieShotStates;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.panorama.lenovo.WideSelfieEngine;
import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera's modes, each picked in the mode list the way the mode menu does it
 * (ModeChangeHelper.switchMode) on the stand-in device, with its preview and its shot or
 * recording as far as the code takes it: saved, handed to another app, or stopped where an
 * engine that is not here is needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowJpegImage.class, StandInDevice.ShadowCameraDevice.class,
        StandInDevice.ShadowEncoderSurface.class, StandInDevice.ShadowHighSpeedSession.class,
        StandInDevice.ShadowArrayBackedFrame.class, StandInDevice.ShadowWorkingJobScheduler.class,
        ModesTest.ShadowRepeatingSession.class})
public class ModesTest {
    private static volatile CaptureRequest sRepeating;

    /** The capture session of StandInDevice, which also keeps the last repeating request. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl",
            isInAndroidSdk = false)
    public static class ShadowRepeatingSession
            extends StandInDevice.ShadowFirstFrameCaptureSession {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            sRepeating = request;
            return super.setRepeatingRequest(request, callback, handler);
        }
    }

    private StandInDevice.CameraRun mRun;
    private Controller mController;
    private FakeMediaStore mMediaStore;
    /** The media provider outlives a test: the rows that were there before it. */
    private final Set<Long> mOldRows = new HashSet<>();
    /** Held here: the state machine keeps its listeners weakly. */
    private final StandInDevice.StateRecorder mStates = new StandInDevice.StateRecorder(
            new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                    .add(FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY, VideoStates.VIDEO_CAPTURING_KEY,
                            VideoStates.VIDEO_STOP_CAPTURE_KEY,
                            SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                            WideSelfieShotStates.WS_CAPTURE_KEY, Main.RESET_KEY).build());

    /**
     * A returning user's device, with the other apps that the modes hand to: the intros of the
     * first use are behind the user.
     */
    @Before
    public void setUpDevice() {
        sRepeating = null;
        mMediaStore = FakeMediaStore.install();
        mOldRows.addAll(mMediaStore.mRows.keySet());
        StandInDevice.setUp(true, true);
        StandInDevice.installOtherApps();
        StandInDevice.returningUser();
        SettingsManager.set(SettingsManager.FIRST_TIME_REQUEST_DND_PERMISSION, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_MONO_PHOTO, false);
    }

    @After
    public void leaveCamera() {
        if (mRun != null) {
            StandInDevice.leaveCamera(mRun);
        }
    }

    /** Starts the camera, up to the idle state of the mode it starts in. */
    private void startCamera() {
        mRun = StandInDevice.startCamera();
        mController = ReflectionHelpers.getField(mRun.camera, "mController");
        mController.registerStateChangeListener(mStates);
        StandInDevice.runUntil(() -> mRun.entered.stream().anyMatch(
                StateHelper.getIdleKeys()::contains));
    }

    /**
     * Picks the mode in the mode list, which must offer it, and runs the app until it enters
     * this state.
     */
    private boolean switchTo(int mode, StateKey state) {
        assertTrue(mode + " in " + modeList(), modeList().contains(mode));
        int from = mRun.entered.size();
        ModeChangeHelper.switchMode(mController, SettingsHelper.getCurrentMode(), mode,
                Trigger.DragDirection.LEFT);
        return StandInDevice.runUntil(() -> mRun.hasEnteredSince(from, state, mode));
    }

    /** The modes the mode list offers. */
    private static List<Integer> modeList() {
        return SettingsManager.get(SettingsManager.MODE).getAllowedValues();
    }

    /** Whether the app has entered these states, in this order, since the mark. */
    private boolean enteredSince(int mark, StateKey... states) {
        List<StateKey> since = StandInDevice.since(mStates.entered, mark);
        for (StateKey state : states) {
            int at = since.indexOf(state);
            if (at < 0) {
                return false;
            }
            since = since.subList(at + 1, since.size());
        }
        return true;
    }

    private Surface surface(SurfaceManager.SurfaceType type) {
        return mStates.context.getSurfaceManager().getSurface(
                new SurfaceManager.SurfaceKey(SettingsManager.getCurrentCameraId(), type));
    }

    /**
     * A picture with the camera key, waiting until it is saved (its row has the picture's size)
     * and the preview is back.
     */
    private ContentValues takePicture(StateKey idle) {
        int from = mRun.entered.size();
        int rows = newRows().size();
        mRun.clickCameraKey();
        // The camera streams its frames meanwhile (the image framework takes its picture there).
        StandInDevice.runUntil(() -> {
            StandInDevice.previewFrame();
            return newRows().size() > rows && StandInDevice.since(mRun.entered, from).contains(idle)
                    && newRows().get(rows).containsKey(MediaStore.MediaColumns.WIDTH);
        });
        assertEquals(rows + 1, newRows().size());
        return newRows().get(rows);
    }

    /** A recording started and stopped with the camera key, waiting until it is saved. */
    private ContentValues record() {
        int from = mStates.entered.size();
        int rows = newRows().size();
        mRun.clickCameraKey();
        assertTrue(StandInDevice.runUntil(
                () -> enteredSince(from, VideoStates.VIDEO_CAPTURING_KEY)));
        mRun.clickCameraKey();
        StandInDevice.runUntil(() -> newRows().size() > rows && enteredSince(from,
                VideoStates.VIDEO_STOP_CAPTURE_KEY, VideoStates.VIDEO_IDLE_KEY));
        assertEquals(rows + 1, newRows().size());
        ContentValues row = newRows().get(rows);
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        return row;
    }

    /** The rows the test's camera inserted into the media provider, in their order. */
    private List<ContentValues> newRows() {
        List<ContentValues> rows = new ArrayList<>();
        for (Long id : new ArrayList<>(mMediaStore.mRows.keySet())) {
            if (!mOldRows.contains(id)) {
                rows.add(mMediaStore.mRows.get(id));
            }
        }
        return rows;
    }

    @Test
    public void videoRecordsAtTheProfilesSize() {
        startCamera();
        // The video size the user picks in the settings: the largest the camera offers.
        VideoFormat format = SettingsManager.get(SettingsManager.VIDEO_SIZE)
                .getAllowedSupportedValues("0").get(0);
        SettingsManager.set(SettingsManager.VIDEO_SIZE, format);

        assertTrue(switchTo(1, VideoStates.VIDEO_IDLE_KEY));
        assertEquals(1, (int) SettingsManager.get(SettingsManager.MODE).getValue());
        assertEquals(new Size(1920, 1080), format.mVideoSize);
        assertEquals(format.mVideoSize, mStates.context.getCapturedVideoData()
                .getMediaRecorderData().mVideoFrameSize);
        assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD,
                (int) sRepeating.get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW),
                surface(SurfaceManager.SurfaceType.VIDEO)), Set.copyOf(sRepeating.getTargets()));
        assertEquals("1920x1080", record().getAsString(MediaStore.Video.VideoColumns.RESOLUTION));
    }

    /** At its highest frame rate, from the back camera's high-speed session. */
    @Test
    public void slowMotionRecordsAtAHighFrameRate() {
        startCamera();

        assertTrue(switchTo(3, VideoStates.VIDEO_IDLE_KEY));
        VideoFormat format = SettingsManager.get(SettingsManager.VIDEO_SLOW_MO_SIZE).getValue();
        assertEquals(new Size(1920, 1080), format.mVideoSize);
        assertEquals(240, (int) format.mVideoCaptureRate.getUpper());
        record();
    }

    /** Once recorded, the time-lapse goes to Photos, which stabilizes it. */
    @Test
    public void timelapseHandsItsRecordingToPhotosToStabilize() {
        startCamera();

        assertTrue(switchTo(13, VideoStates.VIDEO_IDLE_KEY));
        record();
        StandInDevice.runUntil(() -> shadowOf(mRun.camera).peekNextStartedActivity() != null);
        Intent stabilize = shadowOf(mRun.camera).getNextStartedActivity();
        assertEquals("com.google.android.apps.photos.editor.STABILIZE", stabilize.getAction());
        assertEquals("video/mp4", stabilize.getType());
    }

    /**
     * The dual camera modes with the mono camera beside the main one: dual photo takes its
     * picture with the mono camera, mono photo with the main camera in mono; dual video records.
     */
    @Test
    public void dualCameraModesShootWithTheMonoCamera() {
        startCamera();

        assertTrue(switchTo(7, PhotoStates.PHOTO_IDLE_KEY));
        assertEquals(SettingsManager.getBackMonoCamera(), SettingsManager.getCurrentCameraId());
        takePicture(PhotoStates.PHOTO_IDLE_KEY);
        assertTrue(switchTo(17, PhotoStates.PHOTO_IDLE_KEY));
        assertEquals(3, (int) SettingsManager.get(SettingsManager.DUAL_CAMERA_MODE).getValue());
        takePicture(PhotoStates.PHOTO_IDLE_KEY);
        assertTrue(switchTo(8, VideoStates.VIDEO_IDLE_KEY));
        record();
    }

    /**
     * Macro photo, pro photo and video all take the macro camera (the list offers macro pro from
     * the photo modes).
     */
    @Test
    public void macroModesShootWithTheMacroCamera() {
        startCamera();

        assertTrue(switchTo(25, PhotoStates.PHOTO_IDLE_KEY));
        assertEquals(SettingsManager.getBackMacroCamera(), SettingsManager.getCurrentCameraId());
        takePicture(PhotoStates.PHOTO_IDLE_KEY);
        assertTrue(switchTo(27, ProPhotoStates.PRO_PHOTO_IDLE_KEY));
        assertEquals(SettingsManager.getBackMacroCamera(), SettingsManager.getCurrentCameraId());
        takePicture(ProPhotoStates.PRO_PHOTO_IDLE_KEY);
        assertTrue(switchTo(26, VideoStates.VIDEO_IDLE_KEY));
        assertEquals(SettingsManager.getBackMacroCamera(), SettingsManager.getCurrentCameraId());
        record();
    }

    /** Photos filters the picture (its filter here halves it) before it is saved. */
    @Test
    public void photoFiltersSaveThePictureThatPhotosFiltered() {
        startCamera();
        StandInDevice.runUntil(() -> modeList().contains(23));

        assertTrue(switchTo(23, PhotoStates.PHOTO_IDLE_KEY));
        assertEquals(((Size) SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue())
                .getWidth() / 2, (int) takePicture(PhotoStates.PHOTO_IDLE_KEY)
                .getAsInteger(MediaStore.MediaColumns.WIDTH));
    }

    /**
     * On the front camera: the user turns the phone right and left while the shot runs, the
     * gyroscope tells the angles, and the middle, right and left pictures are joined into one.
     */
    @Test
    public void wideSelfieJoinsThePicturesTakenWhileThePhoneTurns() {
        int rows = newRows().size();
        int from = startAWideSelfieShot();
        SensorManager sensors = RuntimeEnvironment.getApplication()
                .getSystemService(SensorManager.class);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Still (the middle picture), then 30 degrees right, then 60 degrees back to the left;
        // the turn's second picture follows 200 ms after the phone reaches its angle.
        float[] turns = {0, 0, 30, -60};
        long time = SystemClock.elapsedRealtimeNanos();
        for (float degrees : turns) {
            time += 1_000_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setTimestamp(time)
                    .setValues(new float[] {0, (float) Math.toRadians(degrees), 0}).build(),
                    gyroscope);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        StandInDevice.runUntil(() -> newRows().size() > rows
                && enteredSince(from, WideSelfieStates.LENOVO_SELFIE_IDLE_KEY));

        assertEquals(rows + 1, newRows().size());
        assertEquals("image/jpeg",
                newRows().get(rows).getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /**
     * On the front camera, the wide selfie's shot started and its gyroscope listened to; gives
     * how many states were entered before the shot.
     */
    private int startAWideSelfieShot() {
        startCamera();
        int back = mRun.entered.size();
        Bundle press = new Bundle();
        press.putInt("SWITCH_TYPE", Trigger.SwitchType.TOUCH.ordinal());
        mController.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SWITCH, press));
        assertTrue(StandInDevice.runUntil(() -> mRun.backInPreview(back)));
        assertTrue(switchTo(9, WideSelfieStates.LENOVO_SELFIE_IDLE_KEY));
        int from = mStates.entered.size();
        SensorManager sensors = RuntimeEnvironment.getApplication()
                .getSystemService(SensorManager.class);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mRun.clickCameraKey();
        assertTrue(StandInDevice.runUntil(() -> enteredSince(from,
                WideSelfieShotStates.WS_CAPTURE_KEY)
                && shadowOf(sensors).getListeners().stream().anyMatch(
                        listener -> shadowOf(sensors).hasListener(listener, gyroscope))));
        return from;
    }

    /**
     * On the front camera, the wide selfie's shot started and its middle picture taken, the phone
     * held still.
     */
    private void takeTheMiddlePictureOfAWideSelfie() {
        startAWideSelfieShot();
        SensorManager sensors = RuntimeEnvironment.getApplication()
                .getSystemService(SensorManager.class);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        long time = SystemClock.elapsedRealtimeNanos();
        for (int still = 0; still < 2; still++) {
            time += 1_000_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setTimestamp(time).setValues(new float[3]).build(),
                    gyroscope);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(StandInDevice.runUntil(
                () -> WideSelfieEngine.getInstance().getRequestNum() == 1));
    }

    /**
     * An error while the wide selfie shoots ends the shot: the engine stops and keeps neither the
     * pictures taken nor their count, and the shot does not stay queued to be saved.
     */
    @Test
    public void anErrorWhileAWideSelfieShootsEndsTheShot() {
        takeTheMiddlePictureOfAWideSelfie();

        int mark = mRun.entered.size();
        mController.dispatchEvent(new Trigger(Trigger.Event.ERROR));
        assertTrue(StandInDevice.runUntil(() -> StandInDevice.since(mRun.entered, mark)
                .contains(ErrorState.ERROR_KEY)));
        assertEquals(0, WideSelfieEngine.getInstance().getRequestNum());
        assertEquals(List.of(), mStates.context.getModeSetup().getModeBundle()
                .getIntegerArrayList("PANO_SELFIE_IMAGE_ID"));

        // Nor is the shot left waiting to be saved: the camera, opened again (in photo), saves
        // a picture.
        StandInDevice.leaveCamera(mRun);
        startCamera();
        takePicture(PhotoStates.PHOTO_IDLE_KEY);
    }

    /**
     * Leaving the camera while the wide selfie shoots leaves no shot waiting to be saved: the
     * camera, opened again (in photo), saves a picture.
     */
    @Test
    public void leavingWhileAWideSelfieShootsLeavesNoShotWaiting() {
        takeTheMiddlePictureOfAWideSelfie();

        StandInDevice.leaveCamera(mRun);
        startCamera();
        takePicture(PhotoStates.PHOTO_IDLE_KEY);
    }

    /**
     * Its reader takes the full-size frame that a text shot hands to the OCR engine. No licence
     * ships for the engine, so its detector was not loaded: the frame, read into the engine's
     * form, finds no detector, and the text mode's thread ends there.
     */
    @Test
    public void aTextShotStopsAtTheOcrEngineWithoutItsLicence() {
        startCamera();

        assertTrue(switchTo(14, TextModeStates.TEXT_IDLE_KEY));
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW)),
                Set.copyOf(sRepeating.getTargets()));
        assertNotNull(surface(SurfaceManager.SurfaceType.FULL_YUV));
        List<Throwable> ended = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getName().equals("TextModeBgHandler")) {
                ended.add(e);
            }
        });
        try {
            int from = mStates.entered.size();
            mRun.clickCameraKey();
            assertTrue(StandInDevice.runUntil(() -> !ended.isEmpty()
                    && enteredSince(from, SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        DetectorHolder detectors = ReflectionHelpers.getField(ScanningEngine.getInstance(),
                "mDetectorsHolder");
        assertEquals(0, detectors.getOnDemandDetectors().size());
        StackTraceElement where = ended.get(0).getStackTrace()[0];
        assertEquals(NullPointerException.class, ended.get(0).getClass());
        assertEquals(ScanningEngine.class.getName() + ".scanOcr",
                where.getClassName() + "." + where.getMethodName());
        assertTrue(newRows().isEmpty());
    }

    /** A first-time user sees its intro before its idle state (CinemagraphTest takes one). */
    @Test
    public void cinemagraphShowsItsIntroFirst() {
        startCamera();

        assertTrue(switchTo(19, FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY));
        assertEquals(19, (int) SettingsManager.get(SettingsManager.MODE).getValue());
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW)),
                Set.copyOf(sRepeating.getTargets()));
    }

    @Test
    public void panoramaStreamsItsGainDetectFrames() {
        startCamera();

        assertTrue(switchTo(2, PanoStates.PANO_IDLE_KEY));
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW),
                surface(SurfaceManager.SurfaceType.GAIN_DETECT)),
                Set.copyOf(sRepeating.getTargets()));
        assertEquals(CaptureRequest.FLASH_MODE_OFF,
                (int) sRepeating.get(CaptureRequest.FLASH_MODE));
    }

    /** On a MediaTek device the pro mode's manual ISO goes in the framework's keys. */
    @Test
    public void proPhotoSendsTheUsersIsoInItsPreview() {
        ShadowBuild.setHardware("mt6789");
        startCamera();
        SettingsManager.set(SettingsManager.ISO, 800);

        assertTrue(switchTo(4, ProPhotoStates.PRO_PHOTO_IDLE_KEY));
        assertEquals(800, (int) sRepeating.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF,
                (int) sRepeating.get(CaptureRequest.CONTROL_AE_MODE));
    }

    /** With the 360 Moto Mod attached the camera opens on the mod and offers its 360 mode. */
    @Test
    public void theAttached360ModTakesThe360Picture() {
        StandInDevice.attachMod360();
        startCamera();
        assertEquals("5", SettingsManager.getCurrentCameraId());
        assertTrue(switchTo(5, UltraWidePhotoStates.ULTRA_WIDE_PHOTO_IDLE_KEY));
        assertEquals("MD100S", SettingsManager.get(SettingsManager.MOT_MOD_NAME).getValue());
        takePicture(UltraWidePhotoStates.ULTRA_WIDE_PHOTO_IDLE_KEY);
    }

    /**
     * MotoLive, YouTube live, AR stickers and AR selfie (photo and video) are other apps' modes:
     * picking one starts that app. The AR apps take the camera, which closes as the first starts.
     */
    @Test
    public void theModesOfOtherAppsStartThoseApps() {
        startCamera();

        List<String> started = new ArrayList<>();
        for (int mode : new int[] {10, 20, 22, 11, 15}) {
            assertTrue(mode + " in " + modeList(), modeList().contains(mode));
            ModeChangeHelper.switchMode(mController, SettingsHelper.getCurrentMode(), mode,
                    Trigger.DragDirection.LEFT);
            StandInDevice.runUntil(() -> shadowOf(mRun.camera).peekNextStartedActivity() != null);
            started.add(shadowOf(mRun.camera).getNextStartedActivity().getPackage());
            if (mode == 10 || mode == 20) {
                assertEquals(PhotoStates.PHOTO_IDLE_KEY, mRun.entered.get(mRun.entered.size() - 1));
            } else {
                assertTrue(StandInDevice.runUntil(() -> mRun.entered.contains(Main.RESET_KEY)));
            }
        }
        assertEquals(List.of("com.motorola.livestream", "com.google.android.youtube",
                "com.google.ar.lens", "com.motorola.arselfie", "com.motorola.arselfie"), started);
        // The camera has closed: Android stops it as the AR app comes to the front.
        mRun.controller.pause().stop().destroy();
        mRun = null;
    }

    /**
     * The phone closed, the camera on its cover screen: its pictures take the cover display's
     * portrait shape (3:4), in the size of that shape that the back camera lists.
     */
    @Test
    public void theCoverScreenCameraTakesPortraitPictures() {
        int coverDisplay = CoverScreen.add();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "lid_state", CLIManagerFW.LID_CLOSED);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_CLI, false);
        try {
            ActivityController<CliCameraActivity> cover = Robolectric.buildActivity(
                    CliCameraActivity.class, null, ActivityOptions.makeBasic()
                            .setLaunchDisplayId(coverDisplay).toBundle()).create();
            ReflectionHelpers.<Controller>getField(cover.get(), "mController")
                    .registerStateChangeListener(mStates);
            cover.start().resume().visible();
            StandInDevice.showSurface(cover.get());
            assertTrue(StandInDevice.runUntil(
                    () -> mStates.entered.contains(PhotoStates.PHOTO_IDLE_KEY)));

            assertEquals(new Size(1536, 2048),
                    SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue());
            cover.pause().stop().destroy();
            assertTrue(StandInDevice.runUntil(() -> mStates.entered.contains(Main.RESET_KEY)));
        } finally {
            CoverScreen.remove();
        }
    }

    @Test
    public void aStoredModeTheDeviceDoesNotOfferFallsBackToPhoto() {
        // The 360 mode, with no 360 mod attached.
        SettingsManager.set(SettingsManager.MODE, 5);
        startCamera();

        assertEquals(List.of(PhotoStates.PHOTO_IDLE_KEY), mRun.entered);
        assertEquals(0, (int) SettingsManager.get(SettingsManager.MODE).getValue());
    }
}
