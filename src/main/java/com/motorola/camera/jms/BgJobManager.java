/*
 * Tracks background image jobs in a lazily created singleton, keyed by int sequence id in an
 * insertion-ordered synchronized map. createBgJobRequest registers a holder with a TaskId, and
 * setAlgoContext attaches a context to it. processBackgroundJob attaches the captured media and
 * hands the holder to BgJobTransferService once per job. The transfer callbacks then remove the
 * job: on success the processing CameraData is recorded as a background record and the buffer is
 * cleared, and on error the image is saved as a normal shot. Whenever a removal empties the map,
 * registered listeners receive onQueueEmpty. Captures with no holder are saved directly as normal
 * shots.
 */
package com.motorola.camera.jms;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.background.common.Priority;
import com.motorola.camera.background.common.RegisteredProcDef;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.UniqueId;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;

import java.nio.Buffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BgJobManager {
    private static final String TAG = "BgJobManager";
    /**
     * Collections.synchronizedMap locks on the map itself, so the synchronized block in
     * processBackgroundJob excludes every other call on this map while it runs.
     */
    private final Map<Integer, BgJobHolder> mBgJobHolderMap = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Set semantics ignore a listener added twice, and removeJob iterates over a snapshot, so
     * listeners may add or remove themselves while they are being notified.
     */
    private final CopyOnWriteArraySet<BgJobManagerListener> mBgJobMgrListener = new CopyOnWriteArraySet<>();

    /**
     * Callbacks from BgJobTransferService; the long id is narrowed to int to match the map's keys.
     */
    private TransferJobListener mTransferJobListener = new TransferJobListener() {
        @Override
        public void onJobTransferComplete(long seqId) {
            if (Util.DEBUG) {
                Log.d(TAG, "Job transferred successfully to Bg Process for taskId " + seqId);
            }
            // Because the job is removed first, a repeated completion for the same id finds no
            // holder and does nothing.
            BgJobHolder jobHolder = removeJob((int) seqId);
            if (jobHolder != null) {
                // Only a capture still registered as processing gets the job's TaskId and is
                // recorded as a background record.
                CameraData data = SaveImageService.getProcessingCameraData(jobHolder.mSeqId);
                if (data != null) {
                    data.setTaskID(jobHolder.mTaskId);
                    SaveImageService.addBgRecord(data);
                }
                // clear only resets the buffer's position and limit; its contents are not erased.
                if (jobHolder.mMediaData != null && jobHolder.mMediaData.getByteBuffer() != null) {
                    ((Buffer) jobHolder.mMediaData.getByteBuffer()).clear();
                }
            }
        }

        @Override
        public void onJobTransferError(long seqId, Bundle bundle) {
            BgJobHolder jobHolder = null;
            try {
                // getOrDefault is used rather than remove, so the holder stays queued while its
                // image is saved.
                jobHolder = mBgJobHolderMap.getOrDefault((int) seqId, null);
                if (jobHolder != null) {
                    // Saving the image as a normal shot
                    CapturedImageMediaData data = jobHolder.mMediaData;
                    // Removal comes after the save and runs even if saving throws, so the queue
                    // can still drain; the exception is only logged.
                    try {
                        ImageCaptureManager.saveImage(data);
                    } finally {
                        removeJob((int) seqId);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.e(TAG, "Failed to process normal job");
            }
        }
    };

    /**
     * Runs once, when LazyLoader creates the instance, so the transfer listener is registered a
     * single time.
     */
    private BgJobManager() {
        // To listen for JMS transmission status
        BgJobTransferService.addListener(mTransferJobListener);
    }

    /**
     * LazyLoader's class initialization creates the instance on first use, and the JVM makes that
     * initialization thread-safe.
     */
    private static BgJobManager getInstance() {
        return LazyLoader.INSTANCE;
    }

    // Registers a holder for a new bg job request, once per sequence id.
    public static void createBgJobRequest(SequenceIdentifier seqId, Mcf.SceneMode sceneMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "Creating JMS background request for " + seqId);
        }
        // A second request with the same sequence id returns here and keeps the first holder and
        // its TaskId.
        if (getInstance().mBgJobHolderMap.containsKey(seqId.mSeqId)) {
            return;
        }
        BgJobHolder bgJobHolder = new BgJobHolder();
        long uniqueId = UniqueId.Companion.generateUniqueId();
        int sourceId = RegisteredProcDef.CAMERA_APP.getId();
        int destId = RegisteredProcDef.SAVE_IMAGE_SERVICE.getId();
        int priority = Priority.DEFAULT.getPriority();
        // The task goes from CAMERA_APP to SAVE_IMAGE_SERVICE at default priority and carries the
        // sequence id and a newly generated unique id.
        TaskId taskId = new TaskId(sourceId, seqId.mSeqId, uniqueId, sourceId, destId,
                priority, false, "app_context_bg_bound_job");
        bgJobHolder.mRootRecord = null;
        // A new holder starts bound and not yet transferred; only processBackgroundJob sets
        // mIsTransferToJms.
        bgJobHolder.mIsBound = true;
        bgJobHolder.mIsTransferToJms = false;
        bgJobHolder.mTaskId = taskId;
        bgJobHolder.mSceneMode = sceneMode;
        bgJobHolder.mSeqId = seqId;
        getInstance().mBgJobHolderMap.put(seqId.mSeqId, bgJobHolder);
    }

    /**
     * There are three outcomes. A registered holder is sent to JMS on the first call only. A key
     * whose holder comes back null is cancelled and saved normally. An unregistered id is saved
     * normally. The capture record must be an ImageCaptureRecord because of the cast below.
     */
    public static void processBackgroundJob(@NonNull SequenceIdentifier oldSeqId,
                                            CapturedImageMediaData data) {
        if (Util.DEBUG) {
            Log.d(TAG, "Processing background job " + oldSeqId);
        }

        if (getInstance().mBgJobHolderMap.containsKey(oldSeqId.mSeqId)) {
            BgJobHolder jobHolder = getInstance().mBgJobHolderMap.get(oldSeqId.mSeqId);
            if (jobHolder != null) {
                // Associate the capture record with the bg job's sequence id
                data.getCaptureRecord().mSeqId = jobHolder.mSeqId;
                ((ImageCaptureRecord) data.getCaptureRecord()).mInstanceType =
                        jobHolder.mSeqId.mMcfInstanceId.getInstanceTypeClass();
                // The media data is stored before transfer so the completion and error callbacks
                // can clear or save it; a repeated call replaces it even though no new transfer
                // follows.
                jobHolder.mMediaData = data;
                synchronized (getInstance().mBgJobHolderMap) {
                    // Transfer each job to JMS only once
                    if (!jobHolder.mIsTransferToJms) {
                        // The flag is set only after processBgJob returns, so if that call throws,
                        // the flag stays false and a later call tries again.
                        BgJobTransferService.processBgJob(oldSeqId, jobHolder, jobHolder.mTaskId);
                        jobHolder.mIsTransferToJms = true;
                    } else {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Processing background job Already processed" + oldSeqId);
                        }
                    }
                }
            } else {
                // No holder: drop the job and save as a normal shot
                Log.w(TAG, "No information is found for Job SeqId:" + oldSeqId
                        + "Normal shot will be saved " + data);
                cancelJob(oldSeqId);
                SaveImageService.saveImage(data);
            }
        } else {
            Log.w(TAG, "Processing background job Not ready for transfer " + oldSeqId
                    + "Normal shot will be saved");
            // Nothing is queued for this id, so no removal happens and listeners are not notified.
            SaveImageService.saveImage(data);
        }

    }

    //To be called when algo context is selected in bg mode
    public static void setAlgoContext(SequenceIdentifier oldSeqId, String algoContext) {
        if (Util.DEBUG) {
            Log.d(TAG, "Adding Algorithm Context for " + oldSeqId);
        }
        // Unknown sequence ids are ignored; the context is stored on the holder that is later
        // handed to the transfer service.
        BgJobHolder jobHolder = getInstance().mBgJobHolderMap.get(oldSeqId.mSeqId);
        if (jobHolder != null) {
            jobHolder.mAlgoContext = algoContext;
        }
    }


    /**
     * Removing the last pending job through here also fires onQueueEmpty; an unknown id does
     * nothing.
     */
    public static void cancelJob(SequenceIdentifier oldSeqId) {
        if (Util.DEBUG) {
            Log.d(TAG, "Cancelling job for " + oldSeqId);
        }
        BgJobManager instance = getInstance();
        if (instance.mBgJobHolderMap.containsKey(oldSeqId.mSeqId)) {
            instance.removeJob(oldSeqId.mSeqId);
        }
    }

    /**
     * True when no job is pending, which includes the state before any request has been made.
     */
    public static boolean isQueueEmpty() {
        return getInstance().mBgJobHolderMap.isEmpty();
    }

    public static void addListener(BgJobManagerListener jobStatusListener) {
        BgJobManager instance = getInstance();
        instance.mBgJobMgrListener.add(jobStatusListener);
    }

    public static void removeListener(BgJobManagerListener jobStatusListener) {
        BgJobManager instance = getInstance();
        instance.mBgJobMgrListener.remove(jobStatusListener);
    }

    /**
     * Shared removal path for completion, error and cancel. Listeners hear onQueueEmpty only when
     * this call removed a holder and left the map empty, so removing an absent id never notifies
     * them.
     */
    private BgJobHolder removeJob(int seqId) {
        BgJobHolder removed = mBgJobHolderMap.remove(seqId);
        if (removed != null && mBgJobHolderMap.isEmpty()) {
            // Notify the listeners that the queue has drained
            for (BgJobManagerListener bgJobListener : mBgJobMgrListener) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Found listener, notify queue empty");
                }
                bgJobListener.onQueueEmpty();
            }
        }
        return removed;
    }

    /**
     * Holder for background job requested with appropriate context
     */
    static class BgJobHolder{
        ImageCaptureRecord mRootRecord;
        Mcf.SceneMode mSceneMode;
        SequenceIdentifier mSeqId;
        /**
         * Null until setAlgoContext sets it.
         */
        String mAlgoContext = null;
        boolean mIsBound = false;
        /**
         * Keeps the same job from being sent to BgJobTransferService twice.
         */
        boolean mIsTransferToJms = false;
        TaskId mTaskId = null;
        CapturedImageMediaData mMediaData = null;
    }


    //Helpers
    private static final class LazyLoader {
        private static final BgJobManager INSTANCE = new BgJobManager();
    }

    /**
     * Implemented by the anonymous listener above, which uses the completion id as the map's
     * sequence-id key.
     */
    interface TransferJobListener {
        /**
         * On Transfer of data via JMS triggers this listener
         */
        void onJobTransferComplete(long taskId);

        /**
         * On Transfer of data to JMS triggers this listener in case of error
         */
        void onJobTransferError(long seqId, Bundle bundle);
    }

    /**
     * Listener to pass on the status of Queue
     */
    public interface BgJobManagerListener {
        /**
         * Call back is provided when Queue of bg job is cleared
         */
        void onQueueEmpty();
    }
}
