/*
 * Exercises SaveImageServiceHandler as the save-image co-processor. Each test sets up a
 * ProcessingShot and sends a message to the handler's msgIntf as if from the post-process service.
 * It then waits in completion for the stub service interface to record what the handler reports
 * back. The stub installed in startTheCoProcessor queues the sender id, type and task id of each
 * processMsg call, and answers control messages OK without recording them. The photo folder is
 * then listed to see what was saved.
 */
package com.motorola.camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.background.common.RegisteredProcDef;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.msg.IBgMsgIntf;
import com.motorola.camera.background.common.msg.MsgCancelJobImage;
import com.motorola.camera.background.common.msg.MsgProcessJobCompleteImage;
import com.motorola.camera.background.common.msg.MsgType;
import com.motorola.camera.background.service.jms.coprocessor.saveimageService.SaveImageServiceHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The job manager's save-image co-processor hands a finished background job to
 * BackgroundSaveImageService, which saves its image and reports the job complete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInDevice.ShadowWorkingJobScheduler.class)
public class BackgroundSaveImageServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The job manager's side: completions reported by the co-processor. */
    private final BlockingQueue<Object[]> mCompleted = new LinkedBlockingQueue<>();
    private SaveImageServiceHandler mSaveCoProcessor;

    @Before
    public void startTheCoProcessor() throws Exception {
        // Must run before any new ProcessingShot(mApp) in the tests.
        ProcessingShot.setUp(mApp);
        mSaveCoProcessor = new SaveImageServiceHandler(mApp);
        mSaveCoProcessor.setServiceInterface(new IBgMsgIntf.Stub() {
            @Override
            public ReturnCode processMsg(int id, MsgType type, TaskId taskId, String msg, ReturnCode rc) {
                // Tests read index 0 as the sender id, 1 as the message type and 2 as the task id.
                mCompleted.add(new Object[] {id, type, taskId});
                return ReturnCode.OK;
            }

            @Override
            public ReturnCode processCtlMsg(int id, MsgType type, TaskId taskId, String msg, ReturnCode rc) {
                return ReturnCode.OK;
            }
        });
    }

    private static TaskId task(long seqId) {
        // CAMERA_APP fills the first and fourth places and SAVE_IMAGE_SERVICE the fifth, and only
        // seqId varies. Two calls with the same seqId therefore give TaskIds that the tests expect
        // to compare equal.
        return new TaskId(RegisteredProcDef.CAMERA_APP.getId(), seqId, 9L, RegisteredProcDef.CAMERA_APP.getId(),
                RegisteredProcDef.SAVE_IMAGE_SERVICE.getId(), 0, false, "app_context_bg_bound_job");
    }

    /** Waits until the job manager hears of the queued work's end, which the job scheduler runs. */
    private Object[] completion() {
        // The class Config shadows the job scheduler; runUntil keeps the work going until a
        // completion is queued.
        StandInDevice.runUntil(() -> !mCompleted.isEmpty());
        Object[] completed = mCompleted.poll();
        assertNotNull("the job manager heard of no completion", completed);
        return completed;
    }

    @Test
    public void aPostProcessedImageIsSavedAndItsJobReportedComplete() throws Exception {
        ProcessingShot shot = new ProcessingShot(mApp);
        TaskId task = task(shot.mSeqId);
        // The result names the shot's record URI, a context string and five saved file ids: a
        // 96x72 JPEG, a 16x12 JPEG and three small byte files.
        String result = MsgProcessJobCompleteImage.Companion.createMsg(shot.mRecordUri.toString(), "jobContext",
                ProcessingShot.saveFile(mApp, ProcessingShot.jpeg(96, 72)),
                ProcessingShot.saveFile(mApp, ProcessingShot.jpeg(16, 12)),
                ProcessingShot.saveFile(mApp, new byte[] {5}),
                ProcessingShot.saveFile(mApp, new byte[] {1, 2}),
                ProcessingShot.saveFile(mApp, new byte[] {3, 4}), ReturnCode.OK);

        mSaveCoProcessor.msgIntf().processMsg(RegisteredProcDef.POST_PROCESS_SERVICE.getId(),
                MsgType.PROCESS_JOB_COMPLETE_IMAGE, task, result, ReturnCode.OK);
        Object[] completed = completion();

        // The report comes from the save-image service with the PROCESS_JOB_COMPLETE type and the
        // same task it was sent.
        assertEquals(RegisteredProcDef.SAVE_IMAGE_SERVICE.getId(), completed[0]);
        assertEquals(MsgType.PROCESS_JOB_COMPLETE, completed[1]);
        assertEquals(task, completed[2]);
        File[] photos = ProcessingShot.photoFolder(mApp).listFiles();
        assertEquals(1, photos.length);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), saved);
        // A width of 96 means the processed JPEG was saved, not the 16-wide one and not the shot's
        // own capture, which the cancel test shows is 64 wide.
        assertEquals(96, saved.outWidth);
    }

    @Test
    public void aCanceledJobIsSavedAsTakenAndAFailedOneStillCompletes() throws Exception {
        // Post-processing was canceled: the shot is saved as the camera took it.
        ProcessingShot shot = new ProcessingShot(mApp);
        mSaveCoProcessor.msgIntf().processMsg(RegisteredProcDef.POST_PROCESS_SERVICE.getId(),
                MsgType.CANCEL_JOB_IMAGE, task(shot.mSeqId),
                MsgCancelJobImage.Companion.createMsg(shot.mRecordUri.toString()), ReturnCode.OK);
        assertEquals(task(shot.mSeqId), completion()[2]);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ProcessingShot.photoFolder(mApp).listFiles()[0].getPath(), saved);
        // 64 is the width of the image the ProcessingShot recorded, so the unprocessed shot was
        // saved.
        assertEquals(64, saved.outWidth);

        // Its processed image is gone: nothing is saved, and the job still ends.
        ProcessingShot lost = new ProcessingShot(mApp);
        String result = MsgProcessJobCompleteImage.Companion.createMsg(lost.mRecordUri.toString(), "jobContext",
                404L, -1L, -1L, -1L, -1L, ReturnCode.OK);
        mSaveCoProcessor.msgIntf().processMsg(RegisteredProcDef.POST_PROCESS_SERVICE.getId(),
                MsgType.PROCESS_JOB_COMPLETE_IMAGE, task(lost.mSeqId), result, ReturnCode.OK);
        assertEquals(task(lost.mSeqId), completion()[2]);
        // Still one photo, the canceled shot's; nothing was added for the lost one.
        assertEquals(1, ProcessingShot.photoFolder(mApp).listFiles().length);
    }
}
