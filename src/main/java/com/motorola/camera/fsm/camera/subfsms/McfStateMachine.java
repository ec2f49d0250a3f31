package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxFrameData;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfBarcode;
import com.motorola.camera.mcf.McfBestShotVideo;
import com.motorola.camera.mcf.McfCallbackAIScene;
import com.motorola.camera.mcf.McfCallbackAutoCapture;
import com.motorola.camera.mcf.McfMetadata;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.mcf.McfSceneProp;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MCF StateMachine.
 * <p>
 * Tracks the MCF scene mode and the progress of MCF jobs and notifies listeners of changes.
 */
public class McfStateMachine extends SubStateMachine<McfStateMachine.McfStateAdapter> {
    private static final String TAG = McfStateMachine.class.getSimpleName();

    private static final String SCENE_MODE = "SCENE_MODE";
    private static final String CANCELLED = "CANCELLED";
    private static final String REPROCESS_FAILURE = "REPROCESS_FAILURE";

    /** Preserve all state between transactions. */
    private Bundle mBundle = new Bundle();

    /** All state of concurrent MCF jobs. Protected by synchronization. */
    private final Map<Integer, McfJobHolder> mStateMap = Collections.synchronizedMap(
            new LinkedHashMap<>());

    /** Set of cancel jobs interfaces. */
    private final Set<McfCancelInterface> mCancelSet = new HashSet<>();

    /** Map stores latest 3a params result. */
    private Map<String, McfParameters.Mcf3aParams> m3aMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Common interface for classes who need to cancel an MCF job.
     */
    public interface McfCancelInterface {
        /**
         * Cancels an MCF Job based on an id.
         *
         * @param id of job to be cancelled.
         */
        void cancelJob(int id);

        /**
         * Cancels all outstanding MCF Jobs.
         */
        void cancelAllJobs(boolean isBack);
    }

    /**
     * Monitor state of each mcf request that is performed.
     */
    private static class McfRequestHolder {
        final Mcf.InstanceType mInstanceType;
        /**
         * Only ever appended to. Queries test membership only, so order and duplicates do not
         * affect results.
         */
        final List<Mcf.ProgressType> mProgressList = new ArrayList<>();

        private McfRequestHolder(Mcf.InstanceType instanceType) {
            mInstanceType = instanceType;
        }

        @Override
        public String toString() {
            return "McfRequestHolder{" +
                    "mInstanceType=" + mInstanceType +
                    ", mProgressList=" + mProgressList +
                    '}';
        }
    }

    /**
     * Retains set of MCF requests per MCF job.
     */
    private static class McfJobHolder {
        /**
         * Keyed by MCF instance id.
         */
        private final Map<Integer, McfRequestHolder> mMcfRequestHolderMap = new LinkedHashMap<>();
    }

    /**
     * The McfStateAdapter provides callbacks for KEY state changes. Subclass this
     * empty class to respond to whatever is of interest.
     */
    public static class McfStateAdapter {
        /**
         * Called when the scene mode reported by MCF changes.
         *
         * @param mode the new scene mode.
         */
        public void onSceneMode(@NonNull Mcf.SceneMode mode) { }

        /**
         * Called when an MCF scene property changes. Note that Mcf.SceneMode are notified
         * separately by the onSceneMode method.
         *
         * @param key that uniquely describes the change.
         * @param value that describes the new value of the property.
         */
        public void onSceneProperty(@NonNull McfSceneProp.Key key, @NonNull Object value) { }

        /**
         * Notifies listeners if we are background processing or not.
         *
         * @param isProcessing true if we are processing a request in the background.
         * @param queueSize number of jobs in queue.
         * @param sceneMode of the event.
         */
        public void onBgProcessing(boolean isProcessing, int queueSize, Mcf.SceneMode sceneMode) { }

        /** Notifies listener when background queue is empty. */
        public void onQueueEmpty() {}

        /** Notifies listener when current jobs have been cancelled. */
        public void onJobsCancelled() {}

        /**
         * Notifies listeners if we are collecting frames or not.
         *
         * @param isCollecting true if frames are being collected.
         */
        public void onFrameCollection(boolean isCollecting) { }

        /**
         * Called when a postview frame result is available.
         *
         * @param seqId SequenceIdentifier for request.
         * @param auxFrameData post view data and aspect ratio info.
         */
        public void onPostView(@NonNull SequenceIdentifier seqId, @NonNull McfAuxFrameData auxFrameData) { }

        /**
         * Called when a Jpeg reprocess request is available.
         *
         * @param seqId SequenceIdentifier for request.
         * @param imageCaptureId of original capture request.
         */
        public void onJpegReprocRequest(@NonNull SequenceIdentifier seqId, int imageCaptureId,
                                        @NonNull Mcf.ReprocessType reprocessType, @NonNull McfMetadata metadata) { }

        /**
         * Called when a Mcf Best Shot Video trigger is received.
         *
         * @param bestShotTrigger describes trigger
         */
        public void onBestShotVideoTrigger(@NonNull McfBestShotVideo bestShotTrigger) { }

        /**
         * Called when a Mcf Real Time Depth Status is received.
         *
         * @param depthStatus contains depth status value.
         */
        public void onRealTimeDepthStatus(@NonNull McfRtDepthStatus depthStatus) { }

        /**
         * Called when a Mcf Auto Capture callback is received.
         *
         * @param autoCapture contains auto capture info.
         */
        public void onAutoCapture(@NonNull McfCallbackAutoCapture autoCapture) { }

        /** Called when a Mcf Ai Scene is received
         *
         * @param aiScene contains ai scene info.
         */
        public void onAIScene(@NonNull McfCallbackAIScene aiScene) { }
    }

    /**
     * Called when an MCF job has started.
     *
     * @param jobId is the id of the started job.
     */
    public void onJobStarted(int jobId) {
        // A job must be registered here before any progress indication for its sequence id
        // arrives; otherwise onProgressIndication and storeProgressUpdate get null from mStateMap
        // and fail. A repeated start for the same id replaces the holder and drops its request
        // progress.
        mStateMap.put(jobId, new McfJobHolder());
        if(Util.DEBUG) Log.d(TAG, "onJobStarted: size=" + mStateMap.size());
    }

    /**
     * Called when an MCF job has completed.
     *
     * @param jobId is the id of the completed job.
     */
    public void onJobCompleted(int jobId) {
        // Removal comes before the notifications so that isQueueEmpty and isJobsCancelled see the
        // updated map. Removing an unknown id is a no-op, but the notifications still run.
        mStateMap.remove(jobId);
        if(Util.DEBUG) Log.d(TAG, "onJobCompleted: size=" + mStateMap.size());

        // onJobsCancelled fires only when the CANCELLED flag is set and no jobs remain.
        // onQueueEmpty fires whenever the map is empty.
        notifyJobsCancelled();
        notifyQueueEmpty();
    }

    /**
     * Called when a postview frame result is available.
     *
     * @param seqId SequenceIdentifier for request.
     * @param frameData post view data and aspect ratio info.
     */
    public void onPostViewFrame(@NonNull SequenceIdentifier seqId,
                                @NonNull McfAuxFrameData frameData) {
        for (McfStateAdapter listener : getListeners()) {
            listener.onPostView(seqId, frameData);
        }
    }

    /**
     * Called when a Jpeg reprocess request is available.
     *
     * @param seqId SequenceIdentifier for request.
     * @param imageCaptureId request id in Capture Manager.
     * @param reprocessType describes the output type.
     * @param metadata metadata for the reprocess request.
     */
    public void onJpegReprocRequest(@NonNull SequenceIdentifier seqId, int imageCaptureId,
                                    @NonNull Mcf.ReprocessType reprocessType,
                                    @NonNull McfMetadata metadata) {
        for (McfStateAdapter listener : getListeners()) {
            listener.onJpegReprocRequest(seqId, imageCaptureId, reprocessType, metadata);
        }
    }

    /**
     * Called when a Mcf Best Shot Video trigger is received.
     *
     * @param bestShot contains info about the best shot event.
     */
    public synchronized void onBestShotVideoTrigger(@NonNull McfBestShotVideo bestShot) {
        if (Util.DEBUG) Log.d(TAG, "onBestShotVideoTrigger: " + bestShot);

        for (McfStateAdapter listener : getListeners()) {
            listener.onBestShotVideoTrigger(bestShot);
        }
    }

    /**
     * Called when a Mcf RealTimeDepthStatus result is available.
     *
     * @param rtDepthStatusTriggered contains depth status value.
     */
    public synchronized void onRealTimeDepthStatus(@NonNull McfRtDepthStatus rtDepthStatusTriggered) {
        if (Util.DEBUG) Log.d(TAG, "onRealTimeDepthStatus: " + rtDepthStatusTriggered);

        for (McfStateAdapter listener : getListeners()) {
            listener.onRealTimeDepthStatus(rtDepthStatusTriggered);
        }
    }

    /**
     * Called when AutoCapture Callback is performed.
     *
     * @param autoCapture contains auto capture info..
     */
    public synchronized void onAutoCapture(@NonNull McfCallbackAutoCapture autoCapture) {
        if (Util.DEBUG) Log.d(TAG, "onAutoCapture: " + autoCapture);

        for (McfStateAdapter listener : getListeners()) {
            listener.onAutoCapture(autoCapture);
        }
    }

    /**
     * Called when MCF AI Scene Callback is performed.
     *
     * @param aiScene contains auto ai scene info.
     */
    public synchronized void onAIScene(@NonNull McfCallbackAIScene aiScene) {
        if (Util.DEBUG) Log.d(TAG, "onAIScene: " + aiScene);

        for (McfStateAdapter listener : getListeners()) {
            listener.onAIScene(aiScene);
        }
    }

    /**
     * Called by MCF when a progress indication has changed.
     *
     * @param seqId Sequence id used to identify the unique request across MCF.
     * @param progressType indicates which progress step has changed.
     * @param sceneMode that triggered this step.
     * @param resultTimestamp Result timestamp.
     */
    public void onProgressIndication(@NonNull SequenceIdentifier seqId,
                                     @NonNull Mcf.ProgressType progressType,
                                     @NonNull Mcf.SceneMode sceneMode,
                                     long resultTimestamp) {
        int seqIdValue = seqId.mSeqId;
        switch (progressType) {
            // Both start types create a fresh request holder, so isBgProcessing counts either one.
            case STATE_MACHINE_BG_STARTED:
            case STATE_MACHINE_STARTED: {
                // Don't send STATE_MACHINE_BG_STARTED to app, just to keep track of requests
                McfJobHolder mcfJobHolder = mStateMap.get(seqIdValue);
                int instanceId = seqId.mMcfInstanceId.mInstanceId;

                McfRequestHolder mcfRequestHolder = new McfRequestHolder(
                        seqId.mMcfInstanceId.getInstanceTypeClass());
                mcfRequestHolder.mProgressList.add(progressType);

                // A second start for the same instance id within a job replaces the earlier holder
                // and its progress list.
                synchronized (mStateMap) {
                    mcfJobHolder.mMcfRequestHolderMap.put(instanceId, mcfRequestHolder);
                }

                // Notification comes after the holder is stored, so the recomputed states include
                // the new request.
                notifyBgProcessing();
                notifyFrameCollection();
                break;
            }
            case STATE_MACHINE_BG_TRANSFER_APP:
                if (Util.DEBUG) Log.d(TAG, "No work to do in STATE_MACHINE_BG_TRANSFER_APP");
                break;
            case SEQ_STARTED:
                break;
            // SEQ_STOPPED is not recorded; it only re-sends both derived states to listeners.
            case SEQ_STOPPED:
                notifyFrameCollection();
                notifyBgProcessing();
                break;
            // Every other progress type is appended to the request's list. A prior STARTED for the
            // same instance id is required.
            default:
                int instanceId = seqId.mMcfInstanceId.mInstanceId;
                storeProgressUpdate(seqIdValue, instanceId, progressType);
                break;
        }
    }

    /**
     * Easy way to monitor if the fsm is currently collecting frames.
     *
     * @return true if there are any jobs that collecting frames, false if not.
     */
    public boolean isFrameCollecting() {
        boolean rc = false;
        synchronized (mStateMap) {
            for (McfJobHolder mcfJobHolder : mStateMap.values()) {
                for (McfRequestHolder mcfRequestHolder : mcfJobHolder.mMcfRequestHolderMap.values()) {
                    switch (mcfRequestHolder.mInstanceType) {
                        case DEPTH_RENDER:
                        case SUPER_RESOLUTION:
                        case FUSION_FRAME_STACK:
                        case LOW_LIGHT_FRAME_STACK:
                        case ZSL_DEPTH_RENDER:
                        case FUSION_PSCS:
                            List<Mcf.ProgressType> progressList = mcfRequestHolder.mProgressList;

                            // Example: [STATE_MACHINE_STARTED, FRAME_COLLECTION_STARTED] counts as
                            // collecting. Appending FRAME_COLLECTION_STOPPED stops it from
                            // counting. Instance types not listed, such as HDR, never count.
                            rc |= progressList.contains(Mcf.ProgressType.FRAME_COLLECTION_STARTED) &&
                                    !progressList.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE) &&
                                    !progressList.contains(Mcf.ProgressType.FRAME_COLLECTION_STOPPED);
                            break;
                        default:
                            break;
                    }
                }

            }
        }
        return rc;
    }

    /**
     * Returns true when frame collection is done for current request and is stopped or failure.
     *
     * @return true if frame collection is done.
     */
    public boolean isFrameCollectionDone() {
        // Starts true, so an empty map or a job with no requests counts as done. Unlike
        // isFrameCollecting, every request of any instance type must hold FRAME_COLLECTION_STOPPED
        // or FAILURE. An HDR request with no frame-collection progress makes this false.
        boolean rc = true;
        synchronized (mStateMap) {
            for (McfJobHolder mcfJobHolder : mStateMap.values()) {
                for (McfRequestHolder mcfRequestHolder : mcfJobHolder.mMcfRequestHolderMap.values()) {
                    List<Mcf.ProgressType> progressList = mcfRequestHolder.mProgressList;

                    rc &= progressList.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE) ||
                            progressList.contains(Mcf.ProgressType.FRAME_COLLECTION_STOPPED);
                }
            }
        }
        return rc;
    }

    /**
     * @return true if any job is currently processing in the background.
     */
    public boolean isBgProcessing() {
        boolean rc = false;
        synchronized (mStateMap) {
            for (McfJobHolder mcfJobHolder : mStateMap.values()) {
                for (McfRequestHolder mcfRequestHolder : mcfJobHolder.mMcfRequestHolderMap.values()) {
                    switch (mcfRequestHolder.mInstanceType) {
                        case HDR:
                        case FUSION_FRAME_STACK:
                        case LOW_LIGHT_FRAME_STACK:
                        case DEPTH_RENDER:
                        case SUPER_RESOLUTION:
                        case ZSL_DEPTH_RENDER:
                        case FUSION_PSCS:
                            List<Mcf.ProgressType> progressList = mcfRequestHolder.mProgressList;

                            // Example: [STATE_MACHINE_BG_STARTED, ALGORITHM_STARTED] counts as
                            // background processing until STATE_MACHINE_STOPPED or
                            // STATE_MACHINE_FAILURE is appended.
                            rc |= (progressList.contains(Mcf.ProgressType.STATE_MACHINE_STARTED) ||
                                progressList.contains(Mcf.ProgressType.STATE_MACHINE_BG_STARTED)) &&
                                !progressList.contains(Mcf.ProgressType.STATE_MACHINE_FAILURE) &&
                                !progressList.contains(Mcf.ProgressType.STATE_MACHINE_STOPPED);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return rc;
    }

    /** @return true if all jobs have been cancelled. */
    public boolean isJobsCancelled() {
        // CANCELLED stays set until resetState clears the bundle, so this turns true whenever the
        // map next empties.
        return mBundle.getBoolean(CANCELLED) && mStateMap.isEmpty();
    }

    /**
     * Used to get 3a parameters for camera id.
     * @param cameraId of 3a result.
     * @return 3a parameter results values.
     */
    public McfParameters.Mcf3aParams get3aParameters(String cameraId) {
        // Returns null for a camera with no capture result yet, or after resetState.
        return m3aMap.get(cameraId);
    }

    /**
     * Listens to 3a capture results.
     *
     * @param cameraId is the camera id reporting 3a results.
     * @param result results to check for 3a parameters.
     */
    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult result) {
        // Each result replaces the previous entry, so only the latest 3a values per camera are
        // kept.
        McfParameters.Mcf3aParams mcf3aParams = new McfParameters.Mcf3aParams(result);
        m3aMap.put(cameraId, mcf3aParams);
    }

    /** Resets all state back to initial values */
    @Override
    public synchronized void resetState() {
        m3aMap.clear();
        mStateMap.clear();
        mBundle.clear();

        // NORMAL is restored after clearing, so getSceneMode is non-null after a reset. Listeners
        // are notified even if the mode was already NORMAL. Cancel listeners are kept.
        mBundle.putSerializable(SCENE_MODE, Mcf.SceneMode.NORMAL);
        notifySceneMode();
    }

    /** @return true if no work is taking place. */
    public boolean isQueueEmpty() {return mStateMap.isEmpty(); }

    /** @return number of jobs in the queue. */
    public int getQueueSize() {return mStateMap.size(); }

    /** Register a new McfCancelInterface monitor [jobs] */
    public void registerCancel(McfCancelInterface cancelListener) {
        // A set, so registering the same listener twice has no effect.
        mCancelSet.add(cancelListener);
    }

    /** Unregister a McfCancelInterface monitor [jobs] */
    public void unregisterCancel(McfCancelInterface cancelListener) {
        mCancelSet.remove(cancelListener);
    }

    /**
     * Cancels all jobs with depth rendering requests whose algorithm has not yet started.
     */
    public void cancelPendingSlowJobs() {
        synchronized (mStateMap) {
            for (Map.Entry<Integer, McfJobHolder> entry : mStateMap.entrySet()) {
                McfJobHolder mcfJobHolder = entry.getValue();
                boolean inProgress = false;

                for (McfRequestHolder mcfRequestHolder : mcfJobHolder.mMcfRequestHolderMap.values()) {
                    List<Mcf.ProgressType> progressList = mcfRequestHolder.mProgressList;
                    switch (mcfRequestHolder.mInstanceType) {
                        case DEPTH_RENDER:
                        case ZSL_DEPTH_RENDER:
                            // A job qualifies if any depth-render request lacks ALGORITHM_STARTED.
                            // Its entry stays in the map until onJobCompleted removes it.
                            inProgress |= !progressList.contains(Mcf.ProgressType.ALGORITHM_STARTED);
                            break;
                        default:
                            break;
                    }
                }

                if (inProgress) {
                    // Ask every cancel listener to cancel this job
                    for (McfCancelInterface mcfCancelInterface : mCancelSet) {
                        mcfCancelInterface.cancelJob(entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Cancels an MCF jobs.
     *
     * @param id The id associated with the job..
     */
    public void cancelJob(int id) {
        synchronized (mStateMap) {
            // Ids not in the map are not forwarded to cancel listeners.
            if (mStateMap.containsKey(id)) {
                for (McfCancelInterface mcfCancelInterface : mCancelSet) {
                    mcfCancelInterface.cancelJob(id);
                }
            }
        }
    }

    /**
     * Cancels all outstanding MCF jobs.
     *
     * @param isBack passed on to each McfCancelInterface.
     */
    public void cancelAllJobs(boolean isBack) {
        // The flag is set even with no jobs or no listeners. It is set before forwarding.
        mBundle.putBoolean(CANCELLED, true);
        for (McfCancelInterface mcfCancelInterface : mCancelSet) {
            mcfCancelInterface.cancelAllJobs(isBack);
        }
    }

    /** @return true if all jobs have been cancelled. */
    public boolean allJobsCancelled() {
        return mBundle.getBoolean(CANCELLED);
    }

    /** Indicates that a JPEG reprocess request failed to complete. */
    public void onReprocessFailure() {
        // Stays true until resetState clears the bundle.
        mBundle.putBoolean(REPROCESS_FAILURE, true);
    }

    /** @return true if a JPEG reprocess failure has taken place. */
    public boolean reprocessFailure() {
        return mBundle.getBoolean(REPROCESS_FAILURE);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
//  Scene mode
///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stores a new scene mode, notifies listeners and sends an MCF scene update trigger.
     *
     * @param sceneMode the scene mode reported for the analyzed scene
     */
    public synchronized void onSceneMode(@NonNull Mcf.SceneMode sceneMode, FsmContext fsmContext) {
        // Early bail if the value has not changed from current state...
        if (sceneMode == mBundle.getSerializable(SCENE_MODE)) return;

        if(Util.DEBUG) Log.d(TAG, "onSceneMode " + sceneMode);

        // The override runs after the early-return check, so the check compares the reported mode,
        // not SUPER_NIGHT. While forced, a stored SUPER_NIGHT and a reported NORMAL differ, so
        // SUPER_NIGHT is stored again, listeners are notified again and another trigger is sent.
        if (SettingsHelper.isCurrentMode(SettingsManager.MODE_SUPER_NIGHT) &&
                (boolean)SettingsManager.get(SettingsManager.MCF_SN_STATUS).getValue()) {
            // We want MCF to stay in super night when it is in super night mode.
            sceneMode = Mcf.SceneMode.SUPER_NIGHT;
        }

        mBundle.putSerializable(SCENE_MODE, sceneMode);
        notifySceneMode();

        // Sent after listeners see the new mode.
        fsmContext.sendTrigger(new Trigger(Trigger.Event.MCF_SCENE_UPDATE));
    }

    /**
     * Returns null until resetState or onSceneMode has stored a mode.
     */
    public synchronized Mcf.SceneMode getSceneMode() {
        return (Mcf.SceneMode)mBundle.getSerializable(SCENE_MODE);
    }

    /** Notify of scene mode */
    private void notifySceneMode() {
        for (McfStateAdapter listener : getListeners()) listener.onSceneMode(getSceneMode());
    }

    /**
     * Notify listeners of barcode and flat scene properties.
     *
     * @param sceneProperties describes scene properties.
     */
    public synchronized void onSceneProperties(@NonNull McfSceneProp sceneProperties) {
        // Only barcode-typed keys and FLAT_SCENE are forwarded. There is no change detection, so
        // every call re-notifies them.
        sceneProperties.getKeys().forEach(key -> {
            if (key.getType().equals(McfBarcode.class) ||
                    key.getName().equals(McfSceneProp.FLAT_SCENE.getName())) {
                notifyProperty(key, sceneProperties.get(key));
            }
        });
    }

    /**
     * Auxiliary data is currently ignored.
     */
    public synchronized void onAuxiliaryData(@NonNull McfAuxiliaryData auxiliaryData) {
    }


    /** Notify of scene property changes */
    private void notifyProperty(@NonNull McfSceneProp.Key key, @NonNull Object value) {
        for (McfStateAdapter listener : getListeners()) listener.onSceneProperty(key, value);
    }


    /** Notify of background processing */
    private void notifyBgProcessing() {
        // Computed once per notification; queue size and scene mode are read per listener.
        boolean bgProcessing = isBgProcessing();
        for (McfStateAdapter listener : getListeners()) {
            listener.onBgProcessing(bgProcessing, getQueueSize(), getSceneMode());
        }
    }

    /** Notify of frame collection */
    private void notifyFrameCollection() {
        boolean frameCollection = isFrameCollecting();
        for (McfStateAdapter listener : getListeners()) listener.onFrameCollection(frameCollection);
    }

    /** Notify of jobs cancelled */
    private void notifyJobsCancelled() {
        if (isJobsCancelled()) {
            for (McfStateAdapter listener : getListeners()) listener.onJobsCancelled();
        }
    }

    /** Notify of queue updated info. */
    private void notifyQueueEmpty() {
        if (isQueueEmpty()) {
            for (McfStateAdapter listener : getListeners()) listener.onQueueEmpty();
        }
    }

    /** Store all progress indication for a specific job. */
    private void storeProgressUpdate(int seqId, int instanceId, Mcf.ProgressType type) {
        // Both lookups assume onJobStarted ran for seqId and a STARTED indication ran for
        // instanceId; a missing job or request throws a NullPointerException here.
        McfJobHolder mcfJobHolder = mStateMap.get(seqId);
        synchronized (mStateMap) {
            McfRequestHolder mcfRequestHolder = mcfJobHolder.mMcfRequestHolderMap.get(instanceId);
            mcfRequestHolder.mProgressList.add(type);
        }

        switch (type) {
            // Falls through, so all three frame-collection types notify. Only a LOW_LIGHT stop
            // records an end time keyed by seqId. Other types are stored without notifying.
            case FRAME_COLLECTION_STOPPED:
                if (Mcf.SceneMode.LOW_LIGHT == getSceneMode()) {
                    CameraApp.getInstance().getAnalytics().getPhotoSolidDataManager()
                            .putEndTime(seqId, SystemClock.elapsedRealtime());
                }
                // fall through
            case FRAME_COLLECTION_FAILURE:
            case FRAME_COLLECTION_STARTED:
                notifyFrameCollection();
                break;
        }
    }

    static public class SceneUpdateRunnable extends SetRepeatingRequestRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object callbacks) {
            // Each streaming request builder gets the current MCF scene mode before the base class
            // run.
            for (RequestWrapper wrapper : fsmContext.getModeSetup().getStreamingRequests()) {
                RequestBuilderHelper.processMcfSceneMode(
                        PhotoMode.getModeContextForStreaming(wrapper.mCameraId), fsmContext,
                        wrapper.mId, wrapper.mCameraId, wrapper.mBuilder);
            }
            super.run(key, fsmContext, callbacks);
        }
    }

    /**
     * Adds nothing, so it behaves exactly like SetRepeatingRequestRunnable.
     */
    static public class SkipPatternUpdateRunnable extends SetRepeatingRequestRunnable {
    }
}
