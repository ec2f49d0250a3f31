/*
 * Drives PostProcServiceImpl through its message interface the way a client would: a recording
 * client registers, each job is sent as a PROCESS_JOB_IMAGE message, and the test waits on the
 * client's queue for the reply type. One service instance is taken through a cancel of all jobs
 * and then a deinitialize and initialize cycle, and a job sent after each step must still come
 * back as PROCESS_JOB_COMPLETE_IMAGE.
 */
package com.motorola.camera.background.coprocessor.postproc;

import static org.junit.Assert.assertEquals;

import com.motorola.camera.background.common.Priority;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.msg.IBgMsgIntf;
import com.motorola.camera.background.common.msg.MsgProcessJobImage;
import com.motorola.camera.background.common.msg.MsgType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PostProcService's jobs run on its worker coroutines, which a cancel of all jobs and a
 * deinitialize stop; they must run again for the jobs that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class PostProcServiceImplTest {
    private static final int CLIENT = 1;
    /**
     * Filled by the reply callback and drained by process; as a blocking queue it lets the test
     * wait a bounded time for a reply that arrives on another thread.
     */
    private final BlockingQueue<MsgType> mResults = new LinkedBlockingQueue<>();
    private final IBgMsgIntf mClient = new IBgMsgIntf.Stub() {
        @Override
        public ReturnCode processMsg(int id, MsgType type, TaskId taskId, String msg, ReturnCode rc) {
            mResults.add(type);
            return ReturnCode.OK;
        }

        @Override
        public ReturnCode processCtlMsg(int id, MsgType type, TaskId taskId, String msg, ReturnCode rc) {
            return ReturnCode.OK;
        }
    };

    private static TaskId task(long taskNum) {
        return new TaskId(CLIENT, taskNum, taskNum, CLIENT, CLIENT, Priority.DEFAULT.getPriority(), false, "test");
    }

    /** Submits a job of one image and returns what the client hears back. */
    private MsgType process(PostProcServiceImpl service, long taskNum) throws Exception {
        // A job context holding one JPEG image context with a single BLUR entry; the key names are
        // passed exactly as written.
        String algContext = "{\"jpegImageContext\":[{\"jpegAlgId\":1,\"slot\":0,\"intanceId\":0,"
                + "\"intanceTag\":0,\"jpegFids\":[{\"category\":\"BLUR\",\"mime\":\"jpeg\",\"fid\":5}]}]}";
        String job = MsgProcessJobImage.Companion.createMsg("appContext", algContext, Priority.DEFAULT);
        assertEquals(ReturnCode.OK, service.msgIntf().processMsg(CLIENT, MsgType.PROCESS_JOB_IMAGE,
                task(taskNum), job, ReturnCode.OK));
        // poll returns null after 20 seconds, so a service that never replies fails the assertion
        // instead of hanging the test.
        return mResults.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void jobsAreProcessedAfterACancelOfAllJobsAndAfterInitializingAgain() throws Exception {
        PostProcServiceImpl service = new PostProcServiceImpl(RuntimeEnvironment.getApplication());
        service.initialize("device", new byte[0]);
        service.registerClient(mClient, CLIENT, "client");
        assertEquals(MsgType.PROCESS_JOB_COMPLETE_IMAGE, process(service, 1));

        // Task 2 carries the cancel; job 3 afterwards must still complete, so cancelling all jobs
        // may not leave the workers stopped.
        service.msgIntf().processCtlMsg(CLIENT, MsgType.CANCEL_ALL_JOBS, task(2), "{}", ReturnCode.OK);
        assertEquals(MsgType.PROCESS_JOB_COMPLETE_IMAGE, process(service, 3));

        service.deinitialize();
        // After deinitialize, the service is initialized and the client registered again, in the
        // same order as the first setup, before job 4 is sent.
        service.initialize("device", new byte[0]);
        service.registerClient(mClient, CLIENT, "client");
        assertEquals(MsgType.PROCESS_JOB_COMPLETE_IMAGE, process(service, 4));
        service.deinitialize();
    }
}
