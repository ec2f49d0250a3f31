package com.motorola.camera.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A voice launch of the camera hands its intent on to the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraVoiceActivityTest {

    @Test
    public void voiceLaunchOpensTheCameraInANewTaskAndFinishes() {
        Intent voice = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        CameraVoiceActivity activity =
                Robolectric.buildActivity(CameraVoiceActivity.class, voice).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Camera.class.getName(), started.getComponent().getClassName());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
