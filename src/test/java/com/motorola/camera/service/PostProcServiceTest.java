package com.motorola.camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.background.service.jms.coprocessor.saveimageService.SaveImageServiceHandler.BackGroundTaskConstant;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.jms.BgJobManager;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A night shot that the camera sends to background processing: the image framework moves it to
 * the background, the job manager hands it to PostProcService, and the background save puts the
 * processed picture in the MediaStore. A photo-mode shot is saved at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, StandInDevice.ShadowJpegImage.class,
        StandInDevice.ShadowWorkingJobScheduler.class})
public class PostProcServiceTest {
    private final List<Intent> mWork = StandInDevice.ShadowWorkingJobScheduler.sWork;
    private FakeMediaStore mMediaStore;

    @Test
    public void aNightShotIsPostProcessedInTheBackgroundAndSavedInTheMediaStore() {
        StandInDevice.setUp(true, true);
        mMediaStore = FakeMediaStore.install();
        StandInDevice.returningUser();
        // Photos shows the shots that are still processing.
        StandInDevice.installOtherApps();
        StandInDevice.CameraRun run = StandInDevice.startCamera();
        assertTrue(StandInDevice.runUntil(() -> run.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));

        // A photo-mode shot is saved at once: the job scheduler gets no work.
        assertTrue(takePicture(run));
        assertEquals(1, newRows().size());
        assertEquals(List.of(), mWork);

        ModeChangeHelper.switchMode(ReflectionHelpers.getField(run.camera, "mController"),
                SettingsHelper.getCurrentMode(), 24, Trigger.DragDirection.LEFT);
        assertTrue(StandInDevice.runUntil(() ->
                run.hasEnteredSince(0, PhotoStates.PHOTO_IDLE_KEY, 24)));
        assertTrue(takePicture(run));
        assertEquals(2, newRows().size());
        // The scheduler ran the background save of the post-processed picture.
        assertEquals(1, mWork.size());
        assertEquals(BackGroundTaskConstant.ACTION_SAVE_ALT_IMAGE_MSG, mWork.get(0).getAction());
        StandInDevice.leaveCamera(run);
    }

    /**
     * The camera key's picture, with the camera's frames streamed meanwhile: whether it reaches
     * its row in the MediaStore with its size, the camera back in its preview and no job queued.
     */
    private boolean takePicture(StandInDevice.CameraRun run) {
        int idle = run.entered.size();
        int rows = newRows().size();
        run.clickCameraKey();
        return StandInDevice.runUntil(() -> {
            StandInDevice.previewFrame();
            return newRows().size() > rows && run.backInPreview(idle)
                    && newRows().get(rows).containsKey(MediaStore.MediaColumns.WIDTH)
                    && BgJobManager.isQueueEmpty();
        });
    }

    /** The rows the camera inserted into the MediaStore, in their order. */
    private List<ContentValues> newRows() {
        synchronized (mMediaStore) {
            return new ArrayList<>(mMediaStore.mRows.values());
        }
    }
}
