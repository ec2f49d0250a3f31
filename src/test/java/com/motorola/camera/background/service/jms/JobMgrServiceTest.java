/*
 * Runs JobMgrService under Robolectric and talks to it only through the binder interface its
 * onBind returns. Before each test the Room singletons are reset, PostProcService is made
 * unbindable and a new service is created; after each it is deinitialized. A RecordingClient
 * queues every message and control message it receives, and the tests wait on those queues or poll
 * the transaction table from a worker thread with a 60 second bound, because job handling and Room
 * writes finish asynchronously. Together the tests cover a job from submit to removal, failure
 * mapping, retries, refusal rules and write order in TransactionRepository.
 */
package com.motorola.camera.background.service.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.room.RoomDatabase;

import com.motorola.camera.background.common.ClientType;
import com.motorola.camera.background.common.Priority;
import com.motorola.camera.background.common.RegisteredProcDef;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.msg.IBgMsgIntf;
import com.motorola.camera.background.common.msg.MsgProcessJobComplete;
import com.motorola.camera.background.common.msg.MsgProcessJobImage;
import com.motorola.camera.background.common.msg.MsgType;
import com.motorola.camera.background.coprocessor.postproc.PostProcService;
import com.motorola.camera.background.provider.filedatacontract.FileDataDatabase;
import com.motorola.camera.background.service.jms.db.TransactionRepository;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jms.IJobMgrService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The job manager service takes a job from a registered client, keeps its transaction in Room,
 * hands it on through its state machine and removes it once the destination reports completion.
 * The post-processing co-processor cannot run here (its native library is missing), so the test
 * reports its results the way it would, through the service's message interface.
 */
@RunWith(RobolectricTestRunner.class)
public class JobMgrServiceTest {
    /**
     * The camera app is both source and target of the test jobs; the post-processing id is used
     * only as the sender of results.
     */
    private static final int CAMERA_APP = RegisteredProcDef.CAMERA_APP.getId();
    private static final int POST_PROCESS = RegisteredProcDef.POST_PROCESS_SERVICE.getId();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private IJobMgrService mJms;
    private final RecordingClient mClient = new RecordingClient();

    /** The camera app's side: it submits jobs and receives their acks and results. */
    private static class RecordingClient extends IBgMsgIntf.Stub {
        /**
         * Each entry holds the message type, its TaskId and the return code in arrival order; data
         * and control messages are queued apart, so a test can wait for either kind.
         */
        final BlockingQueue<Object[]> mMsgs = new LinkedBlockingQueue<>();
        final BlockingQueue<Object[]> mCtlMsgs = new LinkedBlockingQueue<>();

        @Override
        public ReturnCode processMsg(int id, MsgType type, TaskId taskId, String msg, ReturnCode rc) {
            mMsgs.add(new Object[] {type, taskId, rc});
            return ReturnCode.OK;
        }

        @Override
        public ReturnCode processCtlMsg(int id, MsgType type, TaskId taskId, String msg, ReturnCode rc) {
            mCtlMsgs.add(new Object[] {type, taskId, rc});
            return ReturnCode.OK;
        }
    }

    @Before
    public void bindService() throws Exception {
        // Room singletons of the previous test point into its own data directory.
        for (Class<?> database : new Class<?>[] {TransactionDataBase.class, FileDataDatabase.class}) {
            // Each database class is probed under both singleton field spellings; a class lacking
            // one throws NoSuchFieldException, which is ignored.
            for (String name : new String[] {"instance", "INSTANCE"}) {
                try {
                    Field field = database.getDeclaredField(name);
                    field.setAccessible(true);
                    if (field.get(null) != null) {
                        ((RoomDatabase) field.get(null)).close();
                        field.set(null, null);
                    }
                } catch (NoSuchFieldException e) {
                    // the other spelling
                }
            }
        }
        // From here on, binding to PostProcService fails under Robolectric, so the job manager
        // runs without a live co-processor connection.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, PostProcService.class));
        JobMgrService service = Robolectric.buildService(JobMgrService.class).create().get();
        mJms = IJobMgrService.Stub.asInterface(service.onBind(new Intent()));
    }

    @After
    public void deinitialize() throws Exception {
        mJms.deinitialize();
    }

    /**
     * The task number fills both number fields of the TaskId, and the stored transaction is later
     * looked up by that same value.
     */
    private static TaskId task(long taskNum, int source, int target) {
        return new TaskId(source, taskNum, taskNum, source, target, Priority.DEFAULT.getPriority(), false, "test");
    }

    private ReturnCode submit(TaskId task) throws Exception {
        String job = MsgProcessJobImage.Companion.createMsg("appContext", "algContext", Priority.DEFAULT);
        return mJms.msgIntf().processMsg(CAMERA_APP, MsgType.PROCESS_JOB_IMAGE, task, job, ReturnCode.OK);
    }

    private Transaction stored(long key) throws Exception {
        // Room refuses queries on the main thread, which is the test's.
        Callable<Transaction> query = () ->
                TransactionDataBase.Companion.getInstance(mApp).transactionDao().selectById(key);
        // Each lookup runs on a new single-thread executor and blocks for at most 60 seconds; a
        // missing row comes back as null.
        return Executors.newSingleThreadExecutor().submit(query).get(60, TimeUnit.SECONDS);
    }

    private Transaction awaitStored(long key, boolean present) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        Transaction transaction = stored(key);
        // Rereads every 20 ms until the row's presence matches present or a minute passes; on
        // timeout the last read is returned, and the caller's assertion reports the failure.
        while ((transaction != null) != present && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            transaction = stored(key);
        }
        return transaction;
    }

    private static Object[] next(BlockingQueue<Object[]> queue) throws InterruptedException {
        Object[] msg = queue.poll(60, TimeUnit.SECONDS);
        assertNotNull("no message arrived", msg);
        return msg;
    }

    @Test
    public void jobIsStoredHandedOnAndRemovedOnCompletion() throws Exception {
        assertEquals(ReturnCode.OK, mJms.initialize("device", new byte[0]));
        assertEquals(CAMERA_APP, mJms.registerClient(mClient, ClientType.CLIENT_BOTH, CAMERA_APP, "client"));
        TaskId task = task(41L, CAMERA_APP, CAMERA_APP);

        assertEquals(ReturnCode.OK, submit(task));
        // The submit is first acknowledged on the control channel, before any result arrives.
        Object[] ack = next(mClient.mCtlMsgs);
        assertEquals(MsgType.PROCESS_JOB_ACK, ack[0]);
        Transaction transaction = awaitStored(41L, true);
        // The stored row keeps the message code of the submitted PROCESS_JOB_IMAGE and the camera
        // app as its target.
        assertEquals(MsgType.PROCESS_JOB_IMAGE.getMsgCode(), transaction.getIMsgType());
        assertEquals(CAMERA_APP, transaction.getTargetId());
        assertEquals(1, mJms.numPendingJobs());

        // The post-processing co-processor reports its result; the destination gets it.
        mJms.msgIntf().processMsg(POST_PROCESS, MsgType.PROCESS_JOB_COMPLETE_IMAGE, task, "{}", ReturnCode.OK);
        // The result sent from the post-processing id is forwarded to the target, the camera app,
        // with its OK code.
        Object[] result = next(mClient.mMsgs);
        assertEquals(MsgType.PROCESS_JOB_COMPLETE_IMAGE, result[0]);
        assertEquals(ReturnCode.OK, result[2]);

        // The destination has saved the image: the job ends.
        mJms.msgIntf().processMsg(CAMERA_APP, MsgType.PROCESS_JOB_COMPLETE, task,
                MsgProcessJobComplete.Companion.createMsg("DONE", "DONE", ReturnCode.OK), ReturnCode.OK);
        // Once the destination reports PROCESS_JOB_COMPLETE, the transaction row is deleted;
        // awaitStored with present set to false waits for that and returns null.
        assertNull(awaitStored(41L, false));
        // The scheduler drops the job on its own thread: wait for that as for the row.
        long end = System.currentTimeMillis() + 60_000;
        while (mJms.numPendingJobs() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, mJms.numPendingJobs());
    }

    @Test
    public void failedPostProcessingReachesTheDestinationAsCanceled() throws Exception {
        mJms.initialize("device", new byte[0]);
        mJms.registerClient(mClient, ClientType.CLIENT_BOTH, CAMERA_APP, "client");
        TaskId task = task(42L, CAMERA_APP, CAMERA_APP);
        submit(task);
        next(mClient.mCtlMsgs);

        mJms.msgIntf().processMsg(POST_PROCESS, MsgType.PROCESS_JOB_COMPLETE_IMAGE, task, "{}", ReturnCode.FAILED_TRANSACTION);
        // A FAILED_TRANSACTION result from post-processing reaches the target as CANCELED, not
        // with the code it was sent with.
        assertEquals(ReturnCode.CANCELED, next(mClient.mMsgs)[2]);
    }

    @Test
    public void resubmittedJobUsesUpARetry() throws Exception {
        mJms.initialize("device", new byte[0]);
        mJms.registerClient(mClient, ClientType.CLIENT_BOTH, CAMERA_APP, "client");
        TaskId task = task(43L, CAMERA_APP, CAMERA_APP);
        submit(task);
        assertEquals(JobDatabase.Companion.getDEFAULT_NUM_RETRIES(), awaitStored(43L, true).getRetryCount());

        submit(task);
        long end = System.currentTimeMillis() + 60_000;
        // Submitting the same task again adds no job but lowers the stored retry count by one; the
        // loop waits because that update lands asynchronously.
        while (stored(43L).getRetryCount() == JobDatabase.Companion.getDEFAULT_NUM_RETRIES()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(JobDatabase.Companion.getDEFAULT_NUM_RETRIES() - 1, stored(43L).getRetryCount());
        assertEquals(1, mJms.numPendingJobs());
    }

    @Test
    public void jobsAreRefusedUntilInitializedAndFromUnregisteredClients() throws Exception {
        // Before initialize, registration returns -1 and a submit is refused with NO_INIT.
        assertEquals(-1, mJms.registerClient(mClient, ClientType.CLIENT_BOTH, CAMERA_APP, "client"));
        assertEquals(ReturnCode.NO_INIT, submit(task(44L, CAMERA_APP, CAMERA_APP)));

        assertEquals(ReturnCode.OK, mJms.initialize("device", new byte[0]));
        // A second initialize is refused with FAILED_TRANSACTION while the first is in effect.
        assertEquals(ReturnCode.FAILED_TRANSACTION, mJms.initialize("device", new byte[0]));
        // Registered only as a source, the camera app cannot be the target of a job.
        mJms.registerClient(mClient, ClientType.CLIENT_SOURCE, CAMERA_APP, "client");
        // The same interface cannot register twice, under any id.
        assertEquals(-1, mJms.registerClient(mClient, ClientType.CLIENT_BOTH, 5, "again"));
        // The target must be a registered sink.
        assertEquals(ReturnCode.OBJECT_MISSING, submit(task(44L, CAMERA_APP, CAMERA_APP)));
        // Source 9 was never registered, so this submit is refused too, and neither refused job
        // counts as pending.
        assertEquals(ReturnCode.OBJECT_MISSING, submit(task(44L, 9, CAMERA_APP)));
        assertEquals(0, mJms.numPendingJobs());
    }

    @Test
    public void writesForOneKeyLandInTheOrderTheyAreMade() throws Exception {
        // The repository is used directly, with no service initialized, to check that writes for
        // one key are applied in the order they are called.
        TransactionRepository repository = new TransactionRepository(mApp);
        for (long key = 1; key <= 50; key++) {
            // Fifty rows with keys 1 to 50, each followed at once by two state updates; if an
            // update ran before its insert or before the earlier update, that key would end in a
            // state other than CancelJob.
            repository.insert(new Transaction(0L, false, 0L, CAMERA_APP, CAMERA_APP, CAMERA_APP, key, key,
                    Priority.DEFAULT.getPriority(), false, "test", -1, CAMERA_APP, 0, "{}", 0,
                    CAMERA_APP, 0, "{}", 0, "Idle", 0, Long.MAX_VALUE, true, 3), key);
            // Queued, then cancelled at once.
            repository.updateState(key, "InQueue");
            repository.updateState(key, "CancelJob");
        }
        long end = System.currentTimeMillis() + 10_000;
        // Waits up to 10 seconds for the last key to reach CancelJob, after which every key must
        // show that same final state.
        while ((stored(50L) == null || !"CancelJob".equals(stored(50L).getState()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (long key = 1; key <= 50; key++) {
            assertEquals("job " + key, "CancelJob", stored(key).getState());
        }
    }
}
