package com.motorola.camera.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.VoiceInteractor;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.motorola.camera.Camera;
import com.motorola.camera.Controller;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.ModesTest;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.ColdStartHelper;
import com.motorola.camera.utility.ForegroundRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVoiceInteractor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The assistant's launch of the camera in a new process: CameraVoiceActivity, as the root of its
 * voice interaction, starts the cold start's work, hands each request on under the app's own
 * action to Camera (through the LaunchAction alias) and finishes; Camera opens in the mode and
 * camera asked for and takes the picture, after the assistant's countdown, or starts recording,
 * once. A request only to open the camera takes nothing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        ModesTest.ShadowRepeatingSession.class, StandInDevice.ShadowEncoderSurface.class,
        StandInDevice.ShadowJpegImage.class,
        CameraVoiceActivityTest.ShadowVoiceRoot.class,
        CameraVoiceActivityTest.ShadowPromptlessVoiceInteractor.class})
public class CameraVoiceActivityTest {

    /** The system's answer for an activity that the assistant started: it is the voice root. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class ShadowVoiceRoot {
        @Implementation
        protected boolean isRootVoiceInteraction(IBinder token) {
            return true;
        }
    }

    /**
     * The assistant's interactor, which takes the activity's completion: the platform takes one
     * without a prompt, where Robolectric's would read the prompt.
     */
    @Implements(VoiceInteractor.class)
    public static class ShadowPromptlessVoiceInteractor extends ShadowVoiceInteractor {
        @Implementation
        @Override
        protected boolean submitRequest(VoiceInteractor.Request request) {
            return true;
        }
    }

    /**
     * The request, the assistant's extras with it (in an intent URI's form), the action Camera
     * gets it under, and what Camera does: its mode and camera, and the countdown before the
     * picture (none where it takes none).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1}")
    public static List<Object[]> requests() {
        return Arrays.asList(new Object[][] {
                {MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                        "B.com.google.assistant.extra.USE_FRONT_CAMERA=true;"
                                + "i.com.google.assistant.extra.TIMER_DURATION_SECONDS=5;",
                        "motorola.camera.intent.action.IMAGE_CAPTURE", 0, "1", 5000},
                {MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, "",
                        "motorola.camera.intent.action.IMAGE_CAPTURE_SECURE", 0, "0", 3000},
                {MediaStore.INTENT_ACTION_VIDEO_CAMERA, "",
                        "motorola.camera.intent.action.VIDEO_CAPTURE", 1, "0", 0},
                {MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                        "B.com.google.assistant.extra.CAMERA_OPEN_ONLY=true;",
                        MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, 0, "0", 0}});
    }

    private final String mRequest;
    private final String mExtras;
    private final String mAppAction;
    private final int mMode;
    private final String mCameraId;
    private final int mTimer;

    public CameraVoiceActivityTest(String request, String extras, String appAction, int mode,
            String cameraId, int timer) {
        mRequest = request;
        mExtras = extras;
        mAppAction = appAction;
        mMode = mode;
        mCameraId = cameraId;
        mTimer = timer;
    }

    @Test
    public void aColdVoiceLaunchTakesWhatItAsksFor() throws Exception {
        // A returning user's phone, with what video recording needs of it.
        new ModesTest().setUpDevice();
        // A new process: no device config read yet, no cold start made, and its ActivityClient
        // still to be made (made here, it has this test's shadow).
        JsonConfig.mDeviceConfigHolder = null;
        ReflectionHelpers.setStaticField(ColdStartHelper.class, "triggered", false);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(ActivityClient.class,
                "sInstance"), "mInstance", null);

        ActivityController<CameraVoiceActivity> voice = Robolectric.buildActivity(
                CameraVoiceActivity.class,
                Intent.parseUri("#Intent;action=" + mRequest + ";" + mExtras + "end", 0));
        shadowOf(voice.get()).initializeVoiceInteractor();
        voice.create();
        // The cold start's work runs through its threads in turn, its answer on the first: a
        // thread that died on it fails the test here.
        Looper foreground = ForegroundRunner.INSTANCE.getHandler().getLooper();
        shadowOf(foreground).idle();
        shadowOf(CameraService.LazyLoader.INSTANCE.mServiceHandler.getLooper()).idle();
        shadowOf(foreground).idle();

        // A request only to open the camera goes to Camera as it came.
        Intent started = shadowOf(voice.get()).getNextStartedActivity();
        assertEquals(mAppAction.equals(mRequest) ? Camera.class.getName()
                : "com.motorola.camera.LaunchAction", started.getComponent().getClassName());
        assertEquals(mAppAction, started.getAction());
        assertTrue(voice.get().isFinishing());
        FakeMediaStore store = FakeMediaStore.install();
        int before = store.mRows.size();
        StandInDevice.CameraRun run = StandInDevice.startCamera(started);
        Controller controller = ReflectionHelpers.getField(run.camera, "mController");
        StandInDevice.StateRecorder states = new StandInDevice.StateRecorder(
                new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                        .add(SingleShotStates.SS_CAPTURE_TIMER_KEY,
                                SingleShotStates.SS_WAIT_FOR_MEMORY_KEY,
                                VideoStates.VIDEO_CAPTURING_KEY).build());
        controller.registerStateChangeListener(states);
        assertTrue(StandInDevice.runUntil(() -> !states.entered.isEmpty()));
        assertEquals(mMode, SettingsHelper.getCurrentMode());
        assertEquals(mCameraId, SettingsManager.getCurrentCameraId());

        // The countdown runs on the clock, which moves on until it ends (ten seconds where
        // nothing is taken); the camera streams its frames meanwhile. The picture is saved once
        // its row has its size.
        long start = SystemClock.uptimeMillis();
        BooleanSupplier saved = () -> {
            synchronized (store) {
                return store.mRows.size() > before && new ArrayList<>(store.mRows.values())
                        .get(before).containsKey(MediaStore.MediaColumns.WIDTH);
            }
        };
        StandInDevice.runUntil(() -> {
            if (!states.entered.contains(SingleShotStates.SS_WAIT_FOR_MEMORY_KEY)) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            }
            StandInDevice.previewFrame();
            return states.entered.contains(VideoStates.VIDEO_CAPTURING_KEY)
                    || saved.getAsBoolean() && states.entered.contains(PhotoStates.PHOTO_IDLE_KEY)
                    || SystemClock.uptimeMillis() - start >= 10_000;
        });
        assertEquals(mMode == 1 ? List.of(VideoStates.VIDEO_CAPTURING_KEY) : mTimer > 0
                ? List.of(SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        SingleShotStates.SS_WAIT_FOR_MEMORY_KEY, PhotoStates.PHOTO_IDLE_KEY)
                : List.of(PhotoStates.PHOTO_IDLE_KEY), states.entered);
        if (mTimer > 0) {
            assertTrue(SystemClock.uptimeMillis() - start >= mTimer);
            // Once a launch: a camera switch later, through the mode switch, takes none.
            Bundle press = new Bundle();
            press.putInt("SWITCH_TYPE", Trigger.SwitchType.TOUCH.ordinal());
            controller.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SWITCH, press));
            assertTrue(StandInDevice.runUntil(() -> states.entered.size() > 3));
            assertEquals(PhotoStates.PHOTO_IDLE_KEY, states.entered.get(3));
        }
        assertEquals(before + (mTimer > 0 ? 1 : 0), store.mRows.size());
        StandInDevice.leaveCamera(run);
    }
}
