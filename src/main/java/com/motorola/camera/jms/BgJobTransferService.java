/*
 * Moves background image-processing jobs to a separate job manager service on a dedicated handler
 * thread, and reports each job's outcome to listeners. processBgJob posts a transfer onto that
 * thread. There, transferToJMS saves the capture to files, binds the service if needed and sends a
 * process-job message. A count and a list of pending sequence ids track the jobs still waiting for
 * a reply. notifyTransferJobStatus is called on a reply or a failure; it removes one id and
 * notifies listeners on the UI thread. A watchdog restarted after each send fires when no reply
 * comes in time: it may kill the service process, reports every pending id as failed and clears
 * the count.
 */
package com.motorola.camera.jms;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.background.common.Priority;
import com.motorola.camera.background.common.RegisteredProcDef;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.SimpleWatchDog;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.msg.MsgProcessJobImage;
import com.motorola.camera.background.common.msg.MsgType;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.service.JmsServiceInterface;
import com.motorola.camera.utility.FileUtility;
import com.motorola.camera.utility.GsonUtility;

import java.io.IOException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class BgJobTransferService {
    private static final String TAG = BgJobTransferService.class.getSimpleName();
    private static final String JMS_JOB_HANDLER = "jms_job_handler";
    /**
     * Timeout handed to the watchdog, which is reset after each send and after each reply while
     * jobs remain.
     */
    private static final int WATCHDOG_TIMEOUT = 20000;
    /**
     * Message codes acted on by the handler callback; messages with any other code are only passed
     * on to mJmsHandlerCallback.
     */
    private static final int STOP_HNDL_MSG = 2;
    private static final int TRANSFER_JOB_MSG = 1;
    private Handler.Callback mJmsHandlerCallback;
    private HandlerThread mJmsHandlerThread;
    private Handler mJmsJobHandler;
    /**
     * Listeners are held weakly, so a listener that is garbage collected drops out even without
     * removeListener.
     */
    private final Set<BgJobManager.TransferJobListener> mTransferJobListener =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Number of jobs sent without a reply. incJobRefCount, decJobRefCount and resetJobRefCount
     * keep it equal to the size of mTransferJmsList.
     */
    private int mJobRefCount;
    private List<Long> mTransferJmsList;
    private static final class LazyLoader {
        private static final BgJobTransferService INSTANCE = new BgJobTransferService();
    }
    private BgJobTransferService() {
        mJobRefCount = 0;
        mTransferJmsList = new ArrayList<>();
        // The handler thread is started from the constructor, which runs once, when getInstance
        // first loads the singleton.
        startJmsJobTransferService();
    }
    public static BgJobTransferService getInstance() {
        return LazyLoader.INSTANCE;
    }
    /**
     * Initialize playload for JMS
     * and send to process manager service
     *
     * @param identifier {@link SequenceIdentifier} of an image capture action.
     * @param captureRequest {@link BgJobHolder} of raw image data whose algorithm
     * task has to be performed in background.
     */
    static void processBgJob(@NonNull SequenceIdentifier identifier,
                             @NonNull BgJobManager.BgJobHolder captureRequest,
                             @NonNull TaskId taskId) {
        // The transfer runs on the handler thread, so jobs are sent one at a time in the order
        // submitted, and the blocking bind in transferToJMS stays off the caller's thread.
        getInstance().addTransferJobRunnable(() -> getInstance().transferToJMS(identifier,
                captureRequest, taskId));
    }
    public static Handler getJmsJobHandler() {
        return getInstance().mJmsJobHandler;
    }
    static void addListener(BgJobManager.TransferJobListener listener) {
        getInstance().mTransferJobListener.add(listener);
    }
    public static void removeListener(BgJobManager.TransferJobListener listener) {
        getInstance().mTransferJobListener.remove(listener);
    }
    /**
     * Notify all listeners about {@link BgJobManager.TransferJobListener#onJobTransferComplete}
     *
     * @param seqId {@link SequenceIdentifier} of an image capture action.
     * @param complete success or error state of a capture action.
     * @param bundle complete with error messages.
     */
    public static void notifyTransferJobStatus(long seqId, boolean complete,
                                               @Nullable Bundle bundle) {
        // Receive call back from JMS on different thread. Post on UI thread and trigger listener
        CameraApp.getInstance().postRunnable(() -> {
            BgJobTransferService jobTransferService = BgJobTransferService.getInstance();

            // Removes one occurrence of seqId; a reply for an id no longer listed, for example
            // after the watchdog reset, leaves the count unchanged.
            jobTransferService.decJobRefCount(seqId);
            // With no jobs left the watchdog stops; otherwise its timeout restarts for the
            // remaining jobs.
            if (jobTransferService.getJobRefCount() <= 0) {
                jobTransferService.mJobMgrServiceWatchDog.cancel();
            } else {
                jobTransferService.mJobMgrServiceWatchDog.reset();
            }

            // Listeners are called on the UI thread while the set's lock is held. A failure passes
            // the error bundle through unchanged.
            synchronized (jobTransferService.mTransferJobListener) {
                for (BgJobManager.TransferJobListener listener :
                        jobTransferService.mTransferJobListener) {

                    if (complete) {
                        listener.onJobTransferComplete(seqId);
                    } else {
                        listener.onJobTransferError(seqId, bundle);
                    }
                }
            }
        });
    }
    /**
    * Starts JMS handler thread
    */
    private void startJmsJobTransferService() {
        if (Util.DEBUG) Log.d(TAG, "Create JMS handler thread ");
        resetJobRefCount();
        mJmsHandlerThread = new HandlerThread(JMS_JOB_HANDLER);
        mJmsHandlerThread.start();
        // TRANSFER_JOB_MSG runs the Runnable carried in obj; STOP_HNDL_MSG lets the looper finish
        // pending messages and then quit. In both cases the message is then offered to
        // mJmsHandlerCallback if one is set, and its result is returned; without a callback true
        // is returned.
        mJmsJobHandler = new Handler(mJmsHandlerThread.getLooper(), msg -> {
            switch (msg.what) {
                case TRANSFER_JOB_MSG:
                    ((Runnable)msg.obj).run();
                    break;
                case STOP_HNDL_MSG:
                    mJmsHandlerThread.quitSafely();
                    break;
            }
            if (mJmsHandlerCallback != null) {
                return mJmsHandlerCallback.handleMessage(msg);
            }
            return true;
        });
    }
    public void setJmsCallback(@NonNull Handler.Callback callback) {
        mJmsHandlerCallback = callback;
    }
    /**
     * Transfer a background job to JMS
     *
     * @param identifier {@link SequenceIdentifier} of an image capture action.
     * @param captureRequest {@link BgJobHolder} of raw image data whose algorithm
     * task has to be performed in background.
     */
    private void transferToJMS(@NonNull SequenceIdentifier identifier,
                           @NonNull BgJobManager.BgJobHolder captureRequest,
                           @NonNull TaskId taskId) {
        try {
            // Counted first, so that any failure below, reported through notifyTransferJobStatus
            // in the catch, removes this same id and keeps the count balanced.
            incJobRefCount(Long.valueOf(identifier.mSeqId));

            Context context = CameraApp.getInstance().getApplicationContext();
            JmsServiceInterface jmsServiceInterface = CameraApp.getInstance().getJmsInterface();
            // Save captured data to file
            Uri recordUrl = saveCaptureData(context, captureRequest.mMediaData,
                    (long)identifier.mSeqId);

            if (Util.DEBUG) Log.d(TAG, "Capture record URL " + recordUrl);

            if (!jmsServiceInterface.isServiceBounded()) {
                // Blocking call waiting for binding to JMS which in turn ensures starting of JMS
                jmsServiceInterface.startAndBindJMSSync();
            }

            // Binding can still fail. UnknownServiceException is an IOException, so it reaches the
            // catch below and the job is reported as failed with ERROR_TYPE
            // "UnknownServiceException".
            if (!jmsServiceInterface.isServiceBounded()) {
                throw new UnknownServiceException("Unable to send JMS message (transferToJMS) ");
            }

            // getPid is only logged; a RemoteException here is logged and the transfer goes on.
            try {
                if (Util.DEBUG) Log.d(TAG, "calling process Manager Service getPid");
                int pid = jmsServiceInterface.mBgService.getPid();
                if (Util.DEBUG) Log.d(TAG, "returned Process Manager Service getPid=" + pid);
            } catch (RemoteException e) {
                Log.e(TAG, "Process Manager Service getPid exception: ", e);
            }

            // A failure to set the priority is logged and does not stop the job from being sent.
            try {
                if (Util.DEBUG) Log.d(TAG, "calling Process Manager Service setPriority");
                Priority priority = Priority.DEFAULT;
                jmsServiceInterface.mBgService.setPriority(jmsServiceInterface.mBgServiceClientId,
                        priority);
                if (Util.DEBUG) Log.d(TAG, "returned Process Manager Service setPriority");
            } catch (RemoteException e) {
                Log.e(TAG, "Process Manager Service setPriority exception: ", e);
            }

            // Build processJob MsgType and message to send to Process Manager Service
            String procJobImgMsg = MsgProcessJobImage.Companion.createMsg(
                    recordUrl.toString(),
                    captureRequest.mAlgoContext, Priority.NORMAL);

            // The actual send. A RemoteException or IllegalStateException from it is reported as a
            // job failure by the catch.
            jmsServiceInterface.mBgService.msgIntf().processMsg(RegisteredProcDef.CAMERA_APP.getId(),
                    MsgType.PROCESS_JOB_IMAGE, taskId, procJobImgMsg, ReturnCode.OK);

            // Arms the watchdog: if no reply arrives within WATCHDOG_TIMEOUT, the watchdog action
            // below runs.
            mJobMgrServiceWatchDog.reset();
        } catch (RemoteException | IllegalStateException | IOException e ) {
            Log.e(TAG, "Process Manager Service processJob exception: for seq ID" + identifier, e);
            Bundle bundle = new Bundle();
            // Listeners receive the exception class name under ERROR_TYPE and its message under
            // ERROR_MSG.
            bundle.putString("ERROR_TYPE", e.getClass().getSimpleName());
            bundle.putString("ERROR_MSG", e.getMessage());
            notifyTransferJobStatus(identifier.mSeqId, false, bundle);
        }
    }

    /**
     * Save raw byte buffer to file using content provider
     * @param context of JMS handler.
     * @param mediaData {@link CapturedImageMediaData} of raw image and pose data.
     * @param seqId {@link SequenceIdentifier} of an image capture action.
     * @return {@link Uri} of saved file.
     */
    private Uri saveCaptureData(Context context, CapturedImageMediaData mediaData, Long seqId)
        throws IOException {
         // Write image data to file; a duplicate, so that a normal save after a failed transfer
         // still reads the image from its start.
        mediaData.setByteBufferUri(
                FileUtility.FileContentProviderUtility.saveByteBuffer(
                        context, mediaData.getByteBuffer().duplicate(), seqId));

        // Persist meta-data to file
        return FileUtility.FileContentProviderUtility.saveRecord(context,
                GsonUtility.convertToJson(mediaData), seqId);
    }

    /**
     * Kills the service process only when it is bound, its pid is not -1 and jobs are still
     * pending; a RemoteException from getPid skips the kill. Either way every pending id is then
     * reported as failed, and the count and the list are cleared.
     */
    private SimpleWatchDog mJobMgrServiceWatchDog = new SimpleWatchDog("BgJobTransferService Watchdog", WATCHDOG_TIMEOUT,
            () -> {
                Log.e(TAG, "BgJobTransferService: WatchDog triggered - JobRefCount = " + getJobRefCount());
                try {
                    JmsServiceInterface jmsInterface = CameraApp.getInstance().getJmsInterface();
                    if (jmsInterface.isServiceBounded()) {
                        int pid = jmsInterface.mBgService.getPid();

                        if (pid != -1 && getJobRefCount() > 0) {
                            Log.e(TAG, "BgJobTransferService: WatchDog triggered - killing JobMgrService pid = " + pid);
                            android.os.Process.killProcess(pid);
                        }
                    }
                } catch (android.os.RemoteException e) {
                    Log.e(TAG, "JMS not responding");
                }
                // sendErrorRefCount only posts the notifications, so they can run after the reset
                // below; decJobRefCount then finds no id and the count stays at zero.
                sendErrorRefCount();
                resetJobRefCount();
            });

    /**
     * The Runnable travels in the message's obj field, and the handler callback casts it back and
     * runs it.
     */
    private void addTransferJobRunnable(Runnable transferTask) {
        mJmsJobHandler.sendMessage(mJmsJobHandler.obtainMessage(TRANSFER_JOB_MSG,
                transferTask));
    }

    /**
     * A duplicate id is listed twice, and each listing needs its own reply to be removed.
     */
    private synchronized void incJobRefCount(Long seqId) {
        mJobRefCount++;
        mTransferJmsList.add(seqId);
    }

    private synchronized void decJobRefCount(Long seqId) {
        // seqId is a Long, so this calls remove(Object), which drops the first equal element,
        // rather than remove by index.
        if (mTransferJmsList.remove(seqId)) {
            mJobRefCount--;
        }
    }

    private synchronized void resetJobRefCount() {
        mJobRefCount = 0;
        mTransferJmsList.clear();
    }

    private synchronized int getJobRefCount() {
        return mJobRefCount;
    }

    /**
     * Posts a failure with an empty bundle for each pending id without removing it; the ids are
     * cleared by resetJobRefCount or by the posted notifications.
     */
    private synchronized void sendErrorRefCount() {
        Iterator<Long> it = mTransferJmsList.iterator();
        while (it.hasNext()) {
            Long seqId = it.next();
            Log.e(TAG, "Watch Dog: exception: for seq ID: " + seqId);
            Bundle bundle = new Bundle();
            notifyTransferJobStatus(seqId, false, bundle);
        }

    }
}
