package com.motorola.camera.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.VoiceInteractor;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.ModesTest;
import com.motorola.camera.settings.SettingsHelper;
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
import org.robolectric.shadows.ShadowVoiceInteractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The assistant's launch of the camera in a new process: CameraVoiceActivity, as the root of its
 * voice interaction, starts the cold start's work, hands each request on under the app's own
 * action to Camera (through the LaunchAction alias) and finishes; Camera opens in the mode asked
 * for.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        ModesTest.ShadowRepeatingSession.class, StandInDevice.ShadowEncoderSurface.class,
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

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> requests() {
        return Arrays.asList(new Object[][] {
                {MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                        "motorola.camera.intent.action.IMAGE_CAPTURE", 0},
                {MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE,
                        "motorola.camera.intent.action.IMAGE_CAPTURE_SECURE", 0},
                {MediaStore.INTENT_ACTION_VIDEO_CAMERA,
                        "motorola.camera.intent.action.VIDEO_CAPTURE", 1}});
    }

    private final String mRequest;
    private final String mAppAction;
    private final int mMode;

    public CameraVoiceActivityTest(String request, String appAction, int mode) {
        mRequest = request;
        mAppAction = appAction;
        mMode = mode;
    }

    @Test
    public void aColdVoiceLaunchOpensCameraInTheModeItAsksFor() throws CameraAccessException {
        // A returning user's phone, with what video recording needs of it.
        new ModesTest().setUpDevice();
        // A new process: no device config read yet, no cold start made, and its ActivityClient
        // still to be made (made here, it has this test's shadow).
        JsonConfig.mDeviceConfigHolder = null;
        ReflectionHelpers.setStaticField(ColdStartHelper.class, "triggered", false);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(ActivityClient.class,
                "sInstance"), "mInstance", null);

        ActivityController<CameraVoiceActivity> voice = Robolectric.buildActivity(
                CameraVoiceActivity.class, new Intent(mRequest));
        shadowOf(voice.get()).initializeVoiceInteractor();
        voice.create();
        // The cold start's work runs through its threads in turn, its answer on the first: a
        // thread that died on it fails the test here.
        Looper foreground = ForegroundRunner.INSTANCE.getHandler().getLooper();
        shadowOf(foreground).idle();
        shadowOf(CameraService.LazyLoader.INSTANCE.mServiceHandler.getLooper()).idle();
        shadowOf(foreground).idle();

        Intent started = shadowOf(voice.get()).getNextStartedActivity();
        assertEquals("com.motorola.camera.LaunchAction", started.getComponent().getClassName());
        assertEquals(mAppAction, started.getAction());
        assertTrue(voice.get().isFinishing());
        StandInDevice.CameraRun run = StandInDevice.startCamera(started);
        assertTrue(StandInDevice.runUntil(() -> run.entered.stream().anyMatch(
                StateHelper.getIdleKeys()::contains)));
        assertEquals(mMode, SettingsHelper.getCurrentMode());
        StandInDevice.leaveCamera(run);
    }
}
