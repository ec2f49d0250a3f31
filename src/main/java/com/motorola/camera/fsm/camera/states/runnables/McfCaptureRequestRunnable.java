/*
 * Runs one multi-frame (Mcf) still capture for each call to run, and follows each resulting job
 * until its images are committed, discarded or cancelled. run creates a root ImageCaptureRecord
 * and an McfJobHolder keyed by sequence id. It then registers a full-frame listener, a capture
 * queue listener, a save listener and a handler callback on the photo mode's background handler,
 * and sends the snapshot event to Mcf. Mcf callbacks record progress per instance, build
 * full-frame and reprocess capture requests through CreateRequestsRunnable, and queue reprocess
 * work in mMcfReprocList, which runReprocRequests starts in order. Most callbacks post
 * checkCaptureRunnables, which starts pending full-frame brackets, sends CAPTURE_COMPLETE once per
 * job and, when everything has finished, commits or discards the images and drops the job.
 * Cancellation arrives through McfCancelInterface and ends in cancelCleanup.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.motorola.camera.BurstShotFileUtils;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.R;
import com.motorola.camera.SensorTime;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.jms.BgJobManager;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxBinData;
import com.motorola.camera.mcf.McfAuxFrameData;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfDepthRender;
import com.motorola.camera.mcf.McfInstanceIdentifier;
import com.motorola.camera.mcf.McfMetadata;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.widgets.gl.RTBokehBarComponent;
import com.motorola.camera.utility.ExifUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Also acts as the cancel hook that McfStateMachine calls after sendMcfSnapshot has run
 * registerCancel(this); that registration is dropped when the last job leaves mMcfJobHolderMap, on
 * either the completion path or the cancel path.
 */
public class McfCaptureRequestRunnable extends CameraRunnable implements
        McfStateMachine.McfCancelInterface {
    private static final String TAG = McfCaptureRequestRunnable.class.getSimpleName();

    /**
     * Effect selectors passed as the first argument of setDDMParameters: the first for the depth
     * photo mode, the second for the segmentation mode.
     */
    private static final int REFOCUS_CIRCLE = 1;
    private static final int FUSION_FOREGROUND = 7;

    /**
     * Outstanding jobs keyed by root sequence id, in insertion order. Single calls are
     * synchronized, but iteration in runReprocRequests and cancelAllJobs holds the map's lock, as
     * Collections.synchronizedMap requires. A job leaves the map only on completion in
     * checkCaptureRunnables or in cancelCleanup, and an empty map is what handleResult reports as
     * no processing.
     */
    private final Map<Integer, McfJobHolder> mMcfJobHolderMap = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Reprocess requests in the order Mcf asked for them, shared by all jobs. An entry's bracket
     * runnable stays null until its CreateRequestsRunnable finishes, and
     * BrktCaptureRequestRunnable.sendComplete removes the entry once its capture is done.
     */
    private final List<McfReprocHolder> mMcfReprocList = Collections.synchronizedList(new LinkedList<>());

    /**
     * Installed as the photo mode background handler's callback. Each message posted by
     * postCheckCaptureRunnables carries the SequenceIdentifier to check, and returning true marks
     * the message as handled.
     */
    private Handler.Callback mHandlerCallback = message -> {
        checkCaptureRunnables((SequenceIdentifier)message.obj);
        return true;
    };

    /**
     * Receives Mcf callbacks for all jobs of this runnable; sendMcfSnapshot sets it together with
     * the background handler.
     */
    private Mcf.OnFullFrameListener mOnFullFrameListener = new Mcf.OnFullFrameListener() {
        @Override
        public void onReprocessRequest(@NonNull String cameraId,
                                       int priority,
                                       @NonNull Mcf.ReprocessTarget target,
                                       @NonNull Mcf.ReprocessType reprocessType,
                                       @NonNull McfInstanceIdentifier instanceIdentifier,
                                       @NonNull TotalCaptureResult captureResult,
                                       @NonNull McfMetadata mcfMetaData) {
            // The sequence id pairs the Mcf job with this instance and reprocess type. Its mSeqId
            // selects the job holder, and the instance identifier selects the request holder
            // inside it.
            SequenceIdentifier seqId = SequenceIdentifier
                    .getNewInstance(instanceIdentifier, reprocessType);
            FsmContext context = getFsmContext();

            if (Util.DEBUG) {
                Log.d(TAG, "onReprocessRequest cameraId:" + cameraId + " " + instanceIdentifier + " priority:" + priority
                        + " target:" + target + " reprocessType:" + reprocessType
                        + " orientation:" + mcfMetaData.get(McfMetadata.JPEG_ORIENTATION)
                        + " timestamp:" + captureResult.get(CaptureResult.SENSOR_TIMESTAMP));
            }

            // A request for an unknown job or instance is treated as a state-machine error and is
            // not silently dropped.
            McfJobHolder holder = mMcfJobHolderMap.get(seqId.mSeqId);
            if (holder == null) {
                Log.e(TAG, "No job matching " + seqId);
                context.sendTrigger(new Trigger(Trigger.Event.ERROR));
                return;
            }

            McfRequestHolder requestHolder =
                    holder.mMcfRequestHolderMap.get(instanceIdentifier);
            if (requestHolder == null) {
                Log.e(TAG, "No request matching " + instanceIdentifier.mInstanceId);
                context.sendTrigger(new Trigger(Trigger.Event.ERROR));
                return;
            }

            // Priority and type are kept on the holder. processReceivedImages uses the priority to
            // keep only the highest-priority instance for each reprocess type.
            requestHolder.mReprocessType = reprocessType;
            requestHolder.mPriority = priority;
            // Only application-target reprocessing raises the expected JPEG count.
            // checkJpegReceived compares that count with captured images plus failures, and
            // processForFailures counts failures only once it is above zero.
            if (Mcf.ReprocessTarget.APPLICATION == target) {
                requestHolder.mNumRequests++;
            }

            // The entry is queued now, before its request exists, so runReprocRequests keeps the
            // order in which Mcf asked. The queue walk stops at this entry until its
            // BrktCaptureRequestRunnable is attached in CreateRequestsRunnable.onComplete.
            McfReprocHolder reprocHolder = new McfReprocHolder(seqId, target);
            mMcfReprocList.add(reprocHolder);

            // In depth-render scene mode, only an instance that isDepthRenderInstance matches is
            // reported to the state machine as a JPEG reprocess request. In every other scene
            // mode, each application-target request is reported.
            if (Mcf.ReprocessTarget.APPLICATION == target &&
                    (Mcf.SceneMode.DEPTH_RENDER != holder.mSceneMode || isDepthRenderInstance(seqId))) {
                getMcfStateMachine().onJpegReprocRequest(reprocHolder.mSeqId, priority, reprocessType, mcfMetaData);
            }

            // Dynamic request create
            CreateRequestsRunnable createRequestsRunnable = new CreateRequestsRunnable(cameraId,
                    holder.mRootRecord, target, mcfMetaData, seqId, captureResult, reprocHolder, reprocessType, priority,
                    getBgHandler(context));
            // Added to the holder so checkCaptureRunnables can wait for its mIsComplete flag. run
            // only starts the asynchronous builder creation; the bracket appears later in
            // onComplete.
            requestHolder.mCreateRequestList.add(createRequestsRunnable);
            createRequestsRunnable.run(getState(), context, null);
        }

        @Override
        public void onTransferToJMS(@NonNull McfInstanceIdentifier instanceIdentifier,
                                    @NonNull String jmsJson) {
            if (Util.DEBUG) {
                Log.d(TAG, "onTransferToJMS instance:" + instanceIdentifier + " json: "
                        + jmsJson);
            }

            // Built without a reprocess type. The JSON is stored for the background job manager
            // even when this runnable no longer tracks the job.
            SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(instanceIdentifier);
            BgJobManager.setAlgoContext(seqId, jmsJson);

            // A job that is no longer tracked still gets its algorithm context, but it gets no
            // JPEG bookkeeping here.
            if (!mMcfJobHolderMap.containsKey(seqId.mSeqId)) {
                return;
            }

            McfJobHolder holder = mMcfJobHolderMap.get(seqId.mSeqId);
            if (holder == null || !holder.mMcfRequestHolderMap.containsKey(instanceIdentifier)) {
                return;
            }

            McfRequestHolder requestHolder =
                    holder.mMcfRequestHolderMap.get(instanceIdentifier);
            if (requestHolder == null) {
                return;
            }

            // The hand-off to the job manager counts as this instance's JPEG having arrived, so
            // the allJpegReceived test in checkCaptureRunnables stops waiting on it.
            requestHolder.mJpegReceived = true;
        }

        @Override
        public void onProgressIndication(@NonNull Mcf.ProgressType progressType,
                                         @NonNull Mcf.SceneMode sceneMode,
                                         @NonNull McfInstanceIdentifier instanceIdentifier,
                                         long timestamp) {
            // The instance type is read before the switch so that holders created below record it.
            // checkCaptureRunnables uses NORMAL instances to decide on an early CAPTURE_COMPLETE.
            SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(instanceIdentifier);
            Mcf.InstanceType instanceType = instanceIdentifier.getInstanceTypeClass();

            if (Util.DEBUG) {
                Log.d(TAG, "onProgressIndication " + instanceIdentifier
                        + " progressType:" + progressType
                        + " sceneMode:" + sceneMode
                        + " timestamp:" + timestamp
                        + " seqID:" + seqId);
            }

            // The state machine hears every progress event, including events for jobs this
            // runnable has already removed.
            getMcfStateMachine().onProgressIndication(seqId, progressType, sceneMode, timestamp);

            final McfJobHolder holder = mMcfJobHolderMap.get(seqId.mSeqId);
            // A missing job is expected once every job is cancelled and cleanup has removed it. In
            // that case only SEQ_STOPPED matters, and it closes the job in the state machine. A
            // missing job without a cancel is an error.
            if (holder == null) {
                if (isCancelled()) {
                    if (Mcf.ProgressType.SEQ_STOPPED == progressType) {
                        getMcfStateMachine().onJobCompleted(seqId.mSeqId);
                    }
                } else {
                    Log.e(TAG, "No job matching " + seqId);
                    getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
                }
                return;
            }

            // Events carrying instance id -1 are not appended to any request holder's history.
            if (instanceIdentifier.mInstanceId != -1) {
                final McfRequestHolder requestHolder =
                        holder.mMcfRequestHolderMap.get(instanceIdentifier);
                if (requestHolder != null) {
                    // The history list is what hasInstanceFailed, hasInstanceCompleted and
                    // checkCaptureRunnables read. An event for an instance with no holder yet is
                    // dropped, so the STATE_MACHINE_STARTED event that creates the holder below is
                    // not itself recorded.
                    requestHolder.mProgressTypeArray.add(progressType);
                }
            }

            switch (progressType) {
                case STATE_MACHINE_STARTED: {
                    // Creates the instance's request holder. computeIfAbsent keeps an existing
                    // holder if the event repeats for the same instance.
                    holder.mMcfRequestHolderMap
                            .computeIfAbsent(instanceIdentifier, id -> new McfRequestHolder(instanceType));
                    break;
                }

                case STATE_MACHINE_BG_STARTED: {
                    holder.mMcfRequestHolderMap
                            .computeIfAbsent(instanceIdentifier, id -> new McfRequestHolder(instanceType));
                    // Marks the job as handed to the background job manager. From then on,
                    // onJpegData passes the JPEG to BgJobManager instead of SaveImageService, and
                    // processReceivedImages flags the committed record for background processing.
                    holder.isBgBound = true;
                    BgJobManager.createBgJobRequest(seqId, getMcfSceneMode());
                    break;
                }

                case FRAME_COLLECTION_FAILURE:
                case ALGORITHM_FAILURE:
                case STATE_MACHINE_FAILURE:
                case FRAME_COLLECTION_STOPPED:
                case CANCELLED:
                    // Failure, stop and cancel events can unblock queued reprocess requests,
                    // because runReprocRequests holds back while frame collection runs. They can
                    // also finish the job, so both runs are posted to the background handler.
                    postRunReprocRequests();
                    postCheckCaptureRunnables(seqId);
                    // Frame collection ending, whether by stop or by failure, is reported to the
                    // camera state machine.
                    if (Mcf.ProgressType.FRAME_COLLECTION_FAILURE == progressType ||
                            Mcf.ProgressType.FRAME_COLLECTION_STOPPED == progressType) {
                        getFsmContext().sendTrigger(new Trigger(Trigger.Event.MCF_FRAME_COLLECTION_DONE));
                    }
                    // The shutter sound plays once, when collection stops, if the root record
                    // still asks for it. Clearing the flag before playing stops a second instance
                    // sharing the root record from playing it again.
                    if (Mcf.ProgressType.FRAME_COLLECTION_STOPPED == progressType &&
                            holder.mRootRecord.getPlayShutter()) {
                        holder.mRootRecord.setPlayShutter(false);
                        holder.mRootRecord.playCaptureSound();
                    }

                    // A failed or cancelled background job is withdrawn from the job manager and
                    // its record is dropped. FRAME_COLLECTION_STOPPED leaves the background
                    // binding in place.
                    if (holder.isBgBound) {
                        if (Mcf.ProgressType.CANCELLED == progressType
                                || Mcf.ProgressType.ALGORITHM_FAILURE == progressType
                                || Mcf.ProgressType.STATE_MACHINE_FAILURE == progressType
                                || Mcf.ProgressType.FRAME_COLLECTION_FAILURE == progressType) {
                            BgJobManager.cancelJob(seqId);
                            ImageCaptureManager.removeCaptureRecord(seqId);
                            holder.isBgBound = false;
                        }
                    }
                    break;

                // Once the background job takes over, the record under this sequence id is removed
                // from the capture manager.
                case STATE_MACHINE_BG_TRANSFER_APP:
                    ImageCaptureManager.removeCaptureRecord(seqId);
                    break;

                // SEQ_STOPPED is one of the three conditions checkCaptureRunnables needs before it
                // ends a job. It is also the condition a singly cancelled job waits for before
                // cleanup.
                case SEQ_STOPPED:
                    holder.mSequenceStopped = true;
                    postCheckCaptureRunnables(seqId);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFullFrameRequest(@NonNull String cameraId,
                                       @NonNull McfInstanceIdentifier instanceIdentifier,
                                       @NonNull Mcf.RateControl rateControl,
                                       @NonNull McfMetadata[] mcfMetas) {
            SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(instanceIdentifier);
            FsmContext context = getFsmContext();

            if (Util.DEBUG) {
                Log.d(TAG, "onFullFrameRequest cameraId=" + cameraId + " " + instanceIdentifier
                        + " reqCnt:" + mcfMetas.length);
            }

            McfJobHolder holder = mMcfJobHolderMap.get(seqId.mSeqId);
            if (holder == null) {
                Log.e(TAG, "No job matching " + seqId);
                context.sendTrigger(new Trigger(Trigger.Event.ERROR));
                return;
            }

            McfRequestHolder requestHolder =
                    holder.mMcfRequestHolderMap.get(instanceIdentifier);
            if (requestHolder == null) {
                Log.e(TAG, "No request matching " + instanceIdentifier.mInstanceId);
                context.sendTrigger(new Trigger(Trigger.Event.ERROR));
                return;
            }

            // Arrays.asList wraps the array without copying. Its size decides how many builders
            // are made, so three metadata entries give three requests in one bracket.
            final List<McfMetadata> metaList = Arrays.asList(mcfMetas);

            CreateRequestsRunnable createRequestsRunnable = new CreateRequestsRunnable(cameraId,
                    holder.mRootRecord, Mcf.ReprocessTarget.MCF, metaList, seqId, getBgHandler(context));
            // Full-frame runnables are not queued in mMcfReprocList. Their bracket goes into
            // mFullFrameRequest and is started from checkCaptureRunnables while frames are still
            // being collected.
            createRequestsRunnable.run(getState(), context, null);
            requestHolder.mCreateRequestList.add(createRequestsRunnable);
        }

        @Override
        public void onJpegData(@NonNull McfInstanceIdentifier instanceIdentifier,
                               @NonNull byte[] jpegData,
                               Mcf.ReprocessType reprocessType,
                               @NonNull TotalCaptureResult captureResult,
                               @NonNull McfMetadata mcfMetaData) {
            // The JPEG arrives from Mcf itself, not from a camera capture, so it is stored here
            // directly and not through the capture manager queue.
            SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(instanceIdentifier);

            McfJobHolder holder = mMcfJobHolderMap.get(seqId.mSeqId);
            ImageCaptureRecord record;
            // With a job, the record is a copy of the root under this instance's sequence id, with
            // reprocess type DEFAULT and priority 256. Without one, a fresh record with a new
            // sequence id is built from the current context so the data can still be saved.
            if (holder != null) {
                record = copyRecord(holder.mRootRecord, seqId, false,
                        Mcf.ReprocessType.DEFAULT, 256);
            } else {
                Log.w(TAG, "ImageCaptureRecord not found" + instanceIdentifier.mJobId);
                record = getNewCaptureRecord(CreateReprocRequestRunnable.getNewCaptureSequenceId());
                record.populateCaptureRecord(getFsmContext());
            }

            // Exif built from the capture result and the Mcf metadata is merged into the JPEG
            // bytes before they are wrapped.
            byte[] exif = ExifUtility.appendExifToJpeg(jpegData, captureResult, mcfMetaData);
            CapturedImageMediaData data = new CapturedImageMediaData(ByteBuffer.wrap(exif),
                    record, reprocessType);
            // A job moved to the background hands its JPEG to the job manager, as
            // processCapture does with a reprocessed one.
            if (holder != null && holder.isBgBound) {
                BgJobManager.processBackgroundJob(seqId, data);
            } else {
                SaveImageService.saveImage(data);
            }

            // Marking the instance as received and posting a check lets the job finish, provided
            // every other condition already holds.
            McfRequestHolder requestHolder = holder != null
                    ? holder.mMcfRequestHolderMap.get(instanceIdentifier) : null;
            if (requestHolder != null) {
                requestHolder.mJpegReceived = true;
            }
            postCheckCaptureRunnables(seqId);
        }

        @Override
        public void onAuxiliaryData(@NonNull McfAuxiliaryData mcfAuxData) {
            if (Util.DEBUG) {
                Log.d(TAG, "onAuxiliaryData " + mcfAuxData);
            }

            // Depth data is attached to the instance's capture record. If no record exists yet, a
            // copy of the root is made and registered, and prepareCaptureRequest later reuses that
            // record for an Mcf-target request instead of making another.
            McfAuxFrameData depth =
                    mcfAuxData.get(McfAuxiliaryData.DEPTHMAP);
            if (depth != null) {
                SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(depth.getInstance());
                try {
                    ImageCaptureRecord captureRecord = ImageCaptureManager.getCaptureRecord(seqId);
                    captureRecord.mMcfAuxData = mcfAuxData;
                } catch (NoSuchElementException e) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "no capture record found for " + seqId + " creating one");
                    }
                    int seqIdNumber = seqId.mSeqId;
                    McfJobHolder holder = mMcfJobHolderMap.get(seqIdNumber);
                    // If the job is already gone, the aux data is dropped.
                    if (holder != null) {
                        ImageCaptureRecord captureRecord = copyRecord(holder.mRootRecord, seqId, false,
                                Mcf.ReprocessType.DEFAULT, 256);
                        captureRecord.mMcfAuxData = mcfAuxData;
                        ImageCaptureManager.addCaptureRecord(captureRecord);
                    }
                }
            }

            // Post-capture frames go straight to the state machine, keyed by their own instance.
            McfAuxFrameData postViewFrame =
                    mcfAuxData.get(McfAuxiliaryData.POSTCAPFRAME);
            if (postViewFrame != null) {
                SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(postViewFrame.getInstance());
                getMcfStateMachine().onPostViewFrame(seqId, postViewFrame);
            }

            // Binary aux data is appended, so one record can collect several entries. The fallback
            // when no record exists mirrors the depth case.
            McfAuxBinData binData =
                    mcfAuxData.get(McfAuxiliaryData.BINDATA);
            if (binData != null) {
                SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(binData.getInstance());
                try {
                    ImageCaptureRecord captureRecord = ImageCaptureManager.getCaptureRecord(seqId);
                    captureRecord.mMcfAuxDataBinaryData.add(mcfAuxData);
                }
                catch (NoSuchElementException e) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "no capture record found for " + seqId + " creating one");
                    }
                    int seqIdNumber = seqId.mSeqId;
                    McfJobHolder holder = mMcfJobHolderMap.get(seqIdNumber);
                    if (holder != null) {
                        ImageCaptureRecord captureRecord = copyRecord(holder.mRootRecord, seqId, false,
                                Mcf.ReprocessType.DEFAULT, 256);
                        captureRecord.mMcfAuxDataBinaryData.add(mcfAuxData);
                        ImageCaptureManager.addCaptureRecord(captureRecord);
                    }
                }
            }
        }
    };

    /**
     * Runs on the background handler when the capture manager reports a queue change for a
     * sequence id. It refreshes the instance's JPEG flag and, if the record still exists, asks for
     * a job check.
     */
    private ImageCaptureManager.CaptureQueueListener mCaptureQueueListener =
            (seqId, pendingCapture) -> {
                int jobId = seqId.mSeqId;
                final McfJobHolder holder = mMcfJobHolderMap.get(jobId);
                if (holder == null) {
                    Log.e(TAG, "No job matching " + jobId);
                    return;
                }
                if (seqId.mMcfInstanceId == null) {
                    Log.e(TAG, "No McfInstanceId for " + seqId);
                    return;
                }
                final McfRequestHolder requestHolder =
                        holder.mMcfRequestHolderMap.get(seqId.mMcfInstanceId);

                if (requestHolder == null) {
                    Log.e(TAG, "No request matching " + seqId.mMcfInstanceId);
                    return;
                }
                // checkJpegReceived returns false only when the record is no longer in the capture
                // manager; in that case no check is posted.
                if (!checkJpegReceived(seqId, requestHolder)) {
                    return;
                }

                postCheckCaptureRunnables(seqId);
            };

    /**
     * Registered in sendMcfSnapshot. Both a successful save and a failed save publish the same
     * processing state.
     */
    private SaveListener mSaveListener = new SaveListener() {
        @Override
        public void onSaveComplete(CameraData cameraData) {
            handleResult();
        }

        @Override
        public void onSaveError(CameraData cameraData) {
            handleResult();
        }

        private void handleResult() {
            // Results that arrive after the context has lost its handler are not published.
            final Handler handler = getFsmContext().getHandler();
            if (handler == null) {
                return;
            }
            // Throttle the callbacks if McfCancel was just called
            int delay = isCancelled() ? 50 : 0;
            // The job map is read when the runnable runs, not when it is posted. MCF_PROCESSING is
            // true while any job remains, and the listener unregisters itself once none do.
            handler.postDelayed(() -> {
                FsmContext context = getFsmContext();
                boolean processing = mMcfJobHolderMap.size() != 0;
                if (!processing) {
                    SaveImageService.removeSaveListener(mSaveListener);
                }
                context.getBundle(FsmContext.BundleType.SESSION).putBoolean("MCF_PROCESSING",
                        processing);
                Bundle bundle = new Bundle(1);
                bundle.putBoolean("MCF_PROCESSING", processing);
                context.sendTrigger(new Trigger(Trigger.Event.MCF_PROCESSING_COMPLETE, bundle));
            }, delay);
        }
    };

    /**
     * Posts a shutter notification and plays the shutter click sound.
     */
    private static void playCaptureSound() {
        Notifier notifier = Notifier.getInstance();
        notifier.postNotify(Notifier.TYPE.SHUTTER, null);
        SettingSoundPlayer.play(SettingSoundPlayer.Sound.SHUTTER_CLICK);
    }

    /**
     * The order matters: createCaptureRecord stores SEQ_ID in the single-shot bundle, and
     * sendMcfSnapshot reads it back, raising ERROR if it is absent.
     */
    @Override
    public void run(StateKey key, FsmContext context, Object oldState) {
        super.run(key, context, oldState);

        createCaptureRecord(context);
        sendMcfSnapshot();
    }

    private void createCaptureRecord(FsmContext context) {
        // The current count of outstanding jobs is passed to the shot-to-shot analytics along with
        // the new sequence id.
        int seqId = CreateReprocRequestRunnable.getNewCaptureSequenceId();

        // Start Shot To Shot Logging
        CameraApp.getInstance().getAnalytics()
                .startShotToShotLogging(ShotType.SINGLE, seqId, mMcfJobHolderMap.size());

        // The scene mode is resolved once and stored on both the record and the job holder.
        // runReprocRequests and checkCaptureRunnables read the holder's copy, and
        // processReceivedImages reads the record's copy.
        final Mcf.SceneMode sceneMode = getMcfSceneMode();

        ImageCaptureRecord captureRecord = getNewCaptureRecord(seqId);
        // populateCaptureRecord reads the FSM context first; focus info and extended info are then
        // added on top of it.
        captureRecord.populateCaptureRecord(context);
        setFocusInfo(captureRecord);
        captureRecord.populateExtendedInfo();

        // The shutter flag is consumed by the first FRAME_COLLECTION_STOPPED event for this job.
        captureRecord.setPlayShutter(true);
        captureRecord.mSceneMode = sceneMode;
        captureRecord.mShotBundle.putBoolean("REVIEW_REQUIRED",
                SettingsHelper.isPostCaptureReview());

        McfJobHolder holder = new McfJobHolder();
        holder.mRootRecord = captureRecord;
        holder.mStartTime = SystemClock.elapsedRealtime();
        holder.mSceneMode = sceneMode;
        // The job is registered before the snapshot is sent, so the first Mcf callbacks for it
        // find the holder.
        mMcfJobHolderMap.put(captureRecord.mSeqId.mSeqId, holder);

        // Single shots outside service mode are saved before processing. cancelCleanup and the
        // all-failed path later call removeImageProcessing on this same root record.
        if (captureRecord.mShotType == ShotType.SINGLE && !SettingsHelper.isServiceMode()) {
            SaveImageService.saveImageBeforeProcessing(captureRecord);
        }

        // SEQ_ID is how sendMcfSnapshot finds the record. The all-failed path in
        // checkCaptureRunnables removes it again.
        getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).putParcelable("SEQ_ID", captureRecord.mSeqId);
        getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).putBoolean("REVIEW_REQUIRED",
                SettingsHelper.isPostCaptureReview());

        // Set to true here. handleResult, the all-failed path and processReceivedImages (with
        // post-capture review on) later set it to false.
        getFsmContext().getBundle(FsmContext.BundleType.SESSION).putBoolean("MCF_PROCESSING", true);
    }

    /**
     * Builds a SINGLE-shot record tied to the current single-shot bundle under the given sequence
     * id.
     */
    private ImageCaptureRecord getNewCaptureRecord(int seqId) {
        return new ImageCaptureRecord(seqId, true,
                getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT), ShotType.SINGLE);
    }

    /**
     * Focus counts as successful if passive focus is enabled and succeeded, or if the bundle says
     * so. FOCUS_TIME falls back to 0 when the bundle has none.
     */
    private void setFocusInfo(CaptureRecord captureRecord) {
        Bundle bundle = getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
        boolean contrastFocusSuccess = getAutoFocusStateMachine().isPassiveFocusEnabledAndSuccessful();
        captureRecord.mMetaData.putBoolean("FOCUS_SUCCESS",
                contrastFocusSuccess || bundle.getBoolean("FOCUS_SUCCESS", false));
        captureRecord.mMetaData.putBoolean("ANALYTICS_IS_CAF",
                getAutoFocusStateMachine().isPassiveFocus());
        captureRecord.mMetaData.putLong("FOCUS_TIME",
                bundle.getLong("FOCUS_TIME", 0));
    }

    private AutoFocusStateMachine getAutoFocusStateMachine() {
        return (AutoFocusStateMachine) getFsmContext()
                .getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
    }

    private void sendMcfSnapshot() {
        Bundle bundle = getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
        SequenceIdentifier seqId =
                bundle.getParcelable("SEQ_ID");
        if (seqId == null) {
            Log.e(TAG, "No valid seqId");
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
            return;
        }

        // The JPEG orientation is the device orientation corrected for lens facing and sensor
        // mounting.
        int orientation = Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
                    SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
                    SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION));

        // The state machine learns of the job before the snapshot event can produce any Mcf event
        // for it.
        getMcfStateMachine().onJobStarted(seqId.mSeqId);

        McfParameters mcfParameters = new McfParameters();
        // At most one of the depth, segmentation or super night parameter sets is applied, chosen
        // by the current mode. Depth and segmentation pass -1 instead of the level while
        // RTBOKEH_STATES is nonzero.
        if (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH)) {
            // The bokeh bar ratio is truncated toward zero by the int cast.
            int value = (int) RTBokehBarComponent.getRatio();
            mcfParameters.setDDMParameters(REFOCUS_CIRCLE, isDepthPhotoNotReady() ? -1 : value,
                    false, false);
        } else if (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION)) {
            int value = SettingsManager.get(SettingsManager.CUTOUT_DEFAULT_LEVEL).getValue();
            mcfParameters.setDDMParameters(FUSION_FOREGROUND, isDepthPhotoNotReady() ? -1 : value,
                    false, true);
        } else if (SettingsHelper.isCurrentMode(SettingsManager.MODE_SUPER_NIGHT)) {
            mcfParameters.setSuperNightMode(McfParameters.Modes.ON);
        }

        float zoomRatio = SettingsManager.get(SettingsManager.ZOOM).getValue();

        McfParameters.Mcf3aParams lastAfDecision = getMcfStateMachine().get3aParameters(SettingsManager.getCurrentCameraId());
        // The snapshot minimum interval from the JSON config is passed as the minFrames argument.
        int minFrames = JsonConfig.getSnapshotMinInterval();
        int autoCaptureType = bundle.getInt("CAPTURE_AUTO_CAPTURE_TYPE", 0);
        long autoCaptureRefTime= bundle.getLong("CAPTURE_AUTO_CAPTURE_REF_TIME", -1);
        final Mcf.SceneMode lastSceneMode = getMcfStateMachine().getSceneMode();
        String physicalCameraId = SettingsHelper.isDualLogicalCamera() ? SettingsManager.getCurrentCameraId() : null;
        boolean jmsEnabled = CameraApp.getInstance().getJmsInterface().isEnabled();
        // The last 3A parameters are passed to Mcf only when the recorded AE state is
        // FLASH_REQUIRED, CONVERGED or LOCKED. A null or any other AE state selects the overload
        // without them.
        if (lastAfDecision.mAeState != null && (lastAfDecision.mAeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                || lastAfDecision.mAeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                || lastAfDecision.mAeState == CaptureResult.CONTROL_AE_STATE_LOCKED)) {
            // The Mcf job id is the sequence id shifted into the upper 16 bits, so sequence 3
            // becomes 196608; sendMcfCancel uses the same encoding. The ON_UP time is converted to
            // sensor time.
            mcfParameters.doSnapshot(seqId.mSeqId << 16,
                    SensorTime.convertTime(bundle.getLong("ON_UP")),
                    getMcfSceneMode(), lastSceneMode, zoomRatio, lastAfDecision,
                    false, orientation, autoCaptureType, autoCaptureRefTime, minFrames,
                    physicalCameraId, jmsEnabled);
        } else {
            mcfParameters.doSnapshot(seqId.mSeqId << 16,
                    SensorTime.convertTime(bundle.getLong("ON_UP")),
                    getMcfSceneMode(), lastSceneMode, zoomRatio,
                    orientation, autoCaptureType, autoCaptureRefTime, minFrames,
                    physicalCameraId, jmsEnabled);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "sendMcfSnapshot " + mcfParameters);
        }

        // Checks, queue changes and Mcf callbacks all use the photo mode's background handler.
        // Everything is registered before setEvents sends the snapshot.
        PhotoMode photoModeSetup = getPhotoModeSetup(getFsmContext());
        Handler bgHandler = photoModeSetup.getBgHandler();
        photoModeSetup.setBgHandlerCallback(mHandlerCallback);
        ImageCaptureManager.addCaptureQueueListener(mCaptureQueueListener, bgHandler);
        SaveImageService.addSaveListener(mSaveListener);
        // Registration lets McfStateMachine call cancelJob and cancelAllJobs. It is undone once
        // the job map empties.
        getMcfStateMachine().registerCancel(this);

        Mcf.setFullFrameListener(mOnFullFrameListener, bgHandler);
        Mcf.setEvents(mcfParameters);
    }

    private McfStateMachine getMcfStateMachine() {
        return (McfStateMachine) getFsmContext()
                .getSubStateMachine(FsmContext.SubStateMachineType.MCF);
    }

    private Mcf.SceneMode getMcfSceneMode() {
        // Starts from the bundle's SCENE_MODE. It then forces NORMAL when single bokeh is selected
        // but depth is not ready, or SUPER_NIGHT in super night mode when MCF_SN_STATUS is on.
        Mcf.SceneMode sceneMode = (Mcf.SceneMode)getFsmContext()
                .getBundle(FsmContext.BundleType.SINGLE_SHOT)
                .getSerializable("SCENE_MODE");
        if (SettingsHelper.isSingleBokehSelected() && isDepthPhotoNotReady()) {
            sceneMode = Mcf.SceneMode.NORMAL;
        } else if (SettingsHelper.isCurrentMode(SettingsManager.MODE_SUPER_NIGHT)) {
            if (SettingsManager.get(SettingsManager.MCF_SN_STATUS).getValue()) {
                sceneMode = Mcf.SceneMode.SUPER_NIGHT;
            }
        }
        return sceneMode;
    }

    private boolean isDepthPhotoNotReady() {
        // Any nonzero RTBOKEH_STATES value counts as not ready.
        return SettingsManager.get(SettingsManager.RTBOKEH_STATES).getValue() != 0;
    }

    /**
     * True only for a depth render, ZSL depth render or SF depth instance whose record holds aux
     * data with a DEPTHRENDER entry carrying the same instance tag. A missing record, no instance
     * id or no aux data gives false.
     */
    private boolean isDepthRenderInstance(SequenceIdentifier seqId) {
        ImageCaptureRecord record;
        try {
            record = ImageCaptureManager.getCaptureRecord(seqId);
        } catch (NoSuchElementException e) {
            return false;
        }

        if (seqId.mMcfInstanceId != null && record.mMcfAuxData != null) {
            Mcf.InstanceType instanceType = seqId.mMcfInstanceId.getInstanceTypeClass();
            if (Mcf.InstanceType.DEPTH_RENDER == instanceType ||
                    Mcf.InstanceType.ZSL_DEPTH_RENDER == instanceType ||
                    Mcf.InstanceType.SF_DEPTH == instanceType) {
                McfDepthRender depthRender =
                        record.mMcfAuxData.get(McfAuxiliaryData.DEPTHRENDER);
                if (depthRender != null && seqId.mMcfInstanceId.mInstanceTag == depthRender.getInstance().mInstanceTag) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keys under these three prefixes are copied through CustomKeyHelper when the framework knows
     * no key by that name.
     */
    private static boolean isPrivate(String key) {
        return key.startsWith("com.lenovo") ||
                key.startsWith("org.codeaurora") ||
                key.startsWith("com.exynos");
    }

    private Handler getBgHandler(FsmContext context) {
        return getPhotoModeSetup(context).getBgHandler();
    }

    /**
     * Copies each Mcf metadata key onto the builder, resolving the name for this camera first.
     * Because builder.set overwrites, these values replace anything setupCaptureRequest set for
     * the same keys. Unknown keys without a vendor prefix are logged and skipped.
     */
    private static void copyMcfMetaData(String cameraId, @NonNull McfMetadata mcfMetaData, @NonNull CaptureRequest.Builder builder) {

        for (McfMetadata.Key<?> key : mcfMetaData.getKeys()) {
            if (Util.DEBUG) {
                Log.d(TAG, "Processing Key " + key.getName() + ":" + mcfMetaData.get(key));
            }
            CaptureRequest.Key<Object> objectKey =
                    SettingsManager.getCaptureRequestKeyFromName(cameraId, key.getName());
            if (objectKey != null) {
                builder.set(objectKey, mcfMetaData.get(key));
            } else if (isPrivate(key.getName())) {
                // custom or vendor tags still need to be copied
                try {
                    setCustomKeyInBuilder(builder, key, mcfMetaData);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Custom vendor tag " + key.getName() + " is not supported!");
                }
            } else {
                Log.e(TAG, "MCF setting unsupported key for cameraId=" + cameraId + ": " + key.getName());
            }
        }
    }

    /**
     * A cancelled instance counts as failed. checkCaptureRunnables treats a failed instance's JPEG
     * as received and skips its reprocess checks.
     */
    private boolean hasInstanceFailed(final McfRequestHolder holder) {
        // These are MCF failure states.
        return holder.mProgressTypeArray.contains(Mcf.ProgressType.ALGORITHM_FAILURE) ||
                holder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE) ||
                holder.mProgressTypeArray.contains(Mcf.ProgressType.STATE_MACHINE_FAILURE) ||
                holder.mProgressTypeArray.contains(Mcf.ProgressType.CANCELLED);
    }

    /**
     * Same states as hasInstanceFailed, plus STATE_MACHINE_STOPPED, which marks the normal end of
     * an instance.
     */
    private boolean hasInstanceCompleted(final McfRequestHolder holder) {
        return holder.mProgressTypeArray.contains(Mcf.ProgressType.ALGORITHM_FAILURE) ||
                holder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE) ||
                holder.mProgressTypeArray.contains(Mcf.ProgressType.STATE_MACHINE_FAILURE) ||
                holder.mProgressTypeArray.contains(Mcf.ProgressType.STATE_MACHINE_STOPPED) ||
                holder.mProgressTypeArray.contains(Mcf.ProgressType.CANCELLED);
    }

    /**
     * Means every job is cancelled, as McfStateMachine reports it. A single cancelled job is
     * marked with McfJobHolder.mCancelled instead.
     */
    private boolean isCancelled() {
        return getMcfStateMachine().allJobsCancelled();
    }

    /**
     * When the state machine reports a reprocess failure, the completion path discards the job's
     * images instead of committing them.
     */
    private boolean hasReprocFailure() {
        return getMcfStateMachine().reprocessFailure();
    }

    /**
     * Resolves a vendor key with the Mcf key's name and type. When CustomKeyHelper returns null,
     * nothing is set. An IllegalArgumentException propagates to copyMcfMetaData, which logs it.
     */
    private static <T> void setCustomKeyInBuilder(@NonNull CaptureRequest.Builder builder, McfMetadata.Key<T> key, McfMetadata mcfMetaData)
        throws IllegalArgumentException {

        CaptureRequest.Key<T> customKey = CustomKeyHelper.getCustomRequestKey(key.getName(), key.getType());
        if (customKey != null) {
            T value = mcfMetaData.get(key);
            if (Util.DEBUG) {
                // int arrays are logged element by element, not as an array reference.
                if (value instanceof int[]) {
                    Log.d(TAG, "copying " + key.getName() + ":" + Arrays.toString((int[]) value));
                } else {
                    Log.d(TAG, "copying " + key.getName() + ":" + value);
                }
            }
            builder.set(customKey, value);
        }
    }

    /**
     * Removing queued messages with the same id before sending folds a burst of events for one
     * instance into a single check.
     */
    private void postCheckCaptureRunnables(SequenceIdentifier seqId) {
        Handler bgHandler = getBgHandler(getFsmContext());
        int messageId = getHandlerMessageId(seqId);
        bgHandler.removeMessages(messageId); // Minimize queued calls
        bgHandler.sendMessage(bgHandler.obtainMessage(messageId, seqId));
    }

    /**
     * Packs the job id into the upper 16 bits and the low 16 bits of the instance id below it.
     * Sequence 3 with instance 5 gives 196613, instance -1 gives 262143, and with no instance only
     * the job bits (196608) are set.
     */
    private int getHandlerMessageId(SequenceIdentifier seqId) {
        int messageId = seqId.mSeqId << 16;
        if (seqId.mMcfInstanceId != null) {
            messageId |= seqId.mMcfInstanceId.mInstanceId & 0x0FFFF;
        }
        return messageId;
    }

    /**
     * Runs on the background handler, so queue starts happen on the same thread as the checks and
     * the Mcf callbacks.
     */
    private void postRunReprocRequests() {
        getBgHandler(getFsmContext()).post(() -> runReprocRequests());
    }

    /**
     * Decides what one job can run or finish now. It reads every instance's progress history and
     * request lists under the holder map's lock, starts full-frame brackets that are not yet
     * running while collection continues, sends CAPTURE_COMPLETE once, and ends the job when all
     * work is done. Checks for a job that is already gone return at once.
     */
    private void checkCaptureRunnables(SequenceIdentifier seqId) {
        final McfJobHolder holder = mMcfJobHolderMap.get(seqId.mSeqId);
        if (holder == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "checkCaptureRunnables " + seqId
                        + " -> has been processed already! skipping...");
            }
            return;
        }
        // Once every job is cancelled, cleanup happens at the next check whatever the sequence
        // state.
        if (isCancelled()) {
            cancelCleanup(holder);
            return;
        }

        // A job cancelled on its own waits for SEQ_STOPPED before cleanup; checks before that
        // point do nothing.
        if (holder.mCancelled) {
            if (Util.DEBUG) {
                Log.d(TAG, "checkCaptureRunnables " + holder.mRootRecord.mSeqId
                        + " -> mCancelled=" + holder.mCancelled
                        + " mSequenceStopped=" + holder.mSequenceStopped);
            }
            if (holder.mSequenceStopped) {
                cancelCleanup(holder);
            }
            return;
        }

        boolean allFullFrameRequestsEmpty;
        boolean allFullFrameRequestsDone;
        boolean allFramesCollected;
        boolean allInstancesShotComplete;
        boolean allInstancesFailed;
        boolean allJpegReceived;
        boolean normalFrameCollectionEnded = false;

        // Each flag starts true and is ANDed across instances, while normalFrameCollectionEnded
        // starts false and is ORed. With an empty map, every AND flag stays true.
        synchronized (holder.mMcfRequestHolderMap) {
            allFullFrameRequestsEmpty = true;
            allFullFrameRequestsDone = true;
            allFramesCollected = true;
            allInstancesShotComplete = true;
            allInstancesFailed = true;
            allJpegReceived = true;

            for (Map.Entry<McfInstanceIdentifier, McfRequestHolder> entry : holder.mMcfRequestHolderMap.entrySet()) {
                final McfRequestHolder requestHolder = entry.getValue();
                final boolean frameCollectionEnded =
                        requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_STOPPED) ||
                                requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE);
                allFramesCollected &= frameCollectionEnded;
                allFullFrameRequestsEmpty &= requestHolder.mFullFrameRequest.isEmpty();
                // An instance is done with full frames if every bracket it built is running and
                // complete, or if its frame collection has ended.
                allFullFrameRequestsDone &= requestHolder.isFullRequestCompleted() || frameCollectionEnded;
                allInstancesShotComplete &= hasInstanceCompleted(requestHolder);
                allInstancesFailed &= hasInstanceFailed(requestHolder);
                // A failed instance is not waited on for a JPEG.
                allJpegReceived &= requestHolder.mJpegReceived || hasInstanceFailed(requestHolder);
                // Becomes true if any NORMAL instance has stopped or failed frame collection.
                normalFrameCollectionEnded |= Mcf.InstanceType.NORMAL == requestHolder.mInstanceType &&
                        (requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_STOPPED) ||
                                requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE));

                // A failed instance that already created requests has its capture record removed;
                // a record that is already gone is ignored.
                if (hasInstanceFailed(requestHolder) && !requestHolder.mCreateRequestList.isEmpty()) {
                    SequenceIdentifier seqId2 = SequenceIdentifier.getNewInstance(entry.getKey());
                    if (Util.DEBUG) {
                        Log.d(TAG, "Capture failed removing capture record for " + seqId2);

                    }
                    try {
                        ImageCaptureManager.removeCaptureRecord(seqId2);
                    } catch (NoSuchElementException ignore) {
                    }
                }
            }
        }

        // full frame requests exist and have all been captured
        final boolean fullFramesCaptured = !allFullFrameRequestsEmpty && allFullFrameRequestsDone;
        // CAPTURE_COMPLETE goes out as soon as every instance's full-frame brackets are captured,
        // which can be well before processing ends.
        if (fullFramesCaptured) {
            checkCaptureComplete(holder);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "checkCaptureRunnables " + holder.mRootRecord.mSeqId + " -> framesCollected=" + allFramesCollected
                    + " captured " + fullFramesCaptured);
        }
        // While frames are still being collected, any full-frame bracket that is not yet running
        // is started. The isRunning test keeps repeated checks from starting the same bracket
        // twice.
        if (!allFramesCollected) {
            synchronized (holder.mMcfRequestHolderMap) {
                for (Map.Entry<McfInstanceIdentifier, McfRequestHolder> entry : holder.mMcfRequestHolderMap.entrySet()) {
                    for (BrktCaptureRequestRunnable fullFrameRequest : entry.getValue().mFullFrameRequest) {
                        if (!fullFrameRequest.isRunning()) {
                            if (Util.DEBUG) {
                                Log.d(TAG, "checkCaptureRunnables MCF " + entry.getKey());
                            }
                            fullFrameRequest.run(getState(), getFsmContext(), null);
                        }
                    }
                }
            }
            // In NORMAL scene mode, a NORMAL instance that has finished collecting already allows
            // CAPTURE_COMPLETE.
            if (Mcf.SceneMode.NORMAL == holder.mSceneMode && normalFrameCollectionEnded) {
                checkCaptureComplete(holder);
            }
            // The rest runs only after every instance has ended collection, or once every instance
            // has failed.
            if (!allInstancesFailed) {
                return;
            }
        }
        // Collection is over here, so CAPTURE_COMPLETE is sent if it was not sent already.
        checkCaptureComplete(holder);

        // Starts from whether every instance reached a terminal state, then narrows it with each
        // instance's reprocess brackets, JPEG state and request creators.
        boolean allInstancesComplete = allInstancesShotComplete;
        boolean reprocessFailure = false;
        synchronized (holder.mMcfRequestHolderMap) {
            for (Map.Entry<McfInstanceIdentifier, McfRequestHolder> entry : holder.mMcfRequestHolderMap.entrySet()) {
                final McfRequestHolder requestHolder = entry.getValue();
                if (requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.ALGORITHM_FAILURE) ||
                        requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE) ||
                        requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.STATE_MACHINE_FAILURE) ||
                        requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.CANCELLED)) {
                    // skip the failed jpeg. noop
                } else if (!requestHolder.mReprocRequest.isEmpty()) {
                    // check that all reprocessing requests are done
                    for (BrktCaptureRequestRunnable cb : requestHolder.mReprocRequest) {
                        allInstancesComplete &= cb.isComplete();
                    }
                } else {
                    // without reprocessing requests all jpegs must have been received
                    if (!allJpegReceived) {
                        // allJpegReceived already covers all instances, so one missing JPEG ends
                        // the scan early and leaves later instances unread.
                        allInstancesComplete = false;
                        break;
                    }
                }

                // Any capture failure counted by processForFailures marks a reprocess failure for
                // this job.
                reprocessFailure |= requestHolder.mNumFailures > 0;
                // all create request runnables must be complete
                for (CreateRequestsRunnable createRequestsRunnable : requestHolder.mCreateRequestList) {
                    allInstancesComplete &= createRequestsRunnable.mIsComplete;
                }
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "checkCaptureRunnables " + holder.mRootRecord.mSeqId + " -> allComplete=" + allInstancesComplete
                    + " allFailed=" + allInstancesFailed + " allJpegsReceived=" + allJpegReceived);
        }
        // When every instance failed, the main handler clears SEQ_ID, shows the failure toast,
        // clears MCF_PROCESSING and withdraws the pre-saved image. The job holder is removed only
        // by the completion block below.
        if (allInstancesFailed) {
            getFsmContext().getHandler().post(() -> {
                getFsmContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).remove("SEQ_ID");
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.capture_failure);
                getFsmContext().getBundle(FsmContext.BundleType.SESSION).putBoolean("MCF_PROCESSING", false);
                SaveImageService.removeImageProcessing(holder.mRootRecord);
            });
        }

        // A job ends only when every instance is complete, Mcf has reported SEQ_STOPPED, and each
        // JPEG arrived or its instance failed.
        if (allInstancesComplete && holder.mSequenceStopped &&  allJpegReceived) {
            if (reprocessFailure) {
                getMcfStateMachine().onReprocessFailure();
            }
            // With MCF_STORE_ALL_JPEGS on, neither commit nor discard runs, and the records are
            // left as they are.
            if (!(boolean) SettingsManager.get(SettingsManager.MCF_STORE_ALL_JPEGS).getValue()) {
                if (!hasReprocFailure()) {
                    // Commit all images
                    processReceivedImages(holder);
                } else {
                    // Discard all images
                    discardReceivedImages(holder);
                }
            }
            // The holder is removed before onJobCompleted, so checks still queued for this job
            // stop at the holder lookup.
            mMcfJobHolderMap.remove(holder.mRootRecord.mSeqId.mSeqId);
            getMcfStateMachine().onJobCompleted(holder.mRootRecord.mSeqId.mSeqId);
            if (Util.DEBUG) {
                Log.d(TAG, "checkCaptureRunnables " + holder.mRootRecord.mSeqId +
                        " -> All complete outstanding jobs:" + mMcfJobHolderMap.size());
            }
            checkCaptureComplete(holder);

            // Once no jobs remain, the queue listener, pending messages and cancel registration
            // are dropped, and handleResult publishes MCF_PROCESSING as false: the job's picture
            // may have been saved before the job ended (a background-bound job saves none).
            if (mMcfJobHolderMap.size() == 0) {
                Handler bgHandler = getPhotoModeSetup(getFsmContext()).getBgHandler();
                ImageCaptureManager.removeCaptureQueueListener(mCaptureQueueListener);
                bgHandler.removeMessages(getHandlerMessageId(holder.mRootRecord.mSeqId)); // Cleanup any remaining messages
                getMcfStateMachine().unregisterCancel(this);
                // Passing null reuses handleResult, which reads only the job map.
                mSaveListener.onSaveComplete(null);
            }
            // A reprocess failure also sends ERROR to the camera state machine after cleanup.
            if (reprocessFailure) {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
            }
            Log.i(TAG, "Capture time:" +
                    (SystemClock.elapsedRealtime() - holder.mStartTime) +
                    " sceneMode:" + holder.mSceneMode);
        }
    }

    /**
     * mCompleteSent makes CAPTURE_COMPLETE fire once per job, however many paths call this.
     */
    private void checkCaptureComplete(McfJobHolder holder) {
        if (!holder.mCompleteSent) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
            holder.mCompleteSent = true;
        }
    }

    /**
     * The instance's JPEG counts as received when captured images plus failed captures reach the
     * expected count; for example, two expected with one captured and one failed gives 1 + 1 = 2.
     * Returns false only when the capture record is missing, so true does not mean the JPEG
     * arrived.
     */
    private boolean checkJpegReceived(SequenceIdentifier seqId, McfRequestHolder requestHolder) {
        try {
            final ImageCaptureRecord captureRecord = ImageCaptureManager.getCaptureRecord(seqId);
            if ((captureRecord.mCaptureHolders.size() + requestHolder.mNumFailures) == requestHolder.mNumRequests) {
                requestHolder.mJpegReceived = true;
            }
        } catch (NoSuchElementException e) {
            return false;
        }
        return true;
    }

    /**
     * Starts queued reprocess requests, but holds back while any non-NORMAL job has an instance
     * whose frame collection started and has neither stopped nor failed. It also does nothing once
     * every job is cancelled.
     */
    private void runReprocRequests() {
        boolean frameCollection = false;
        synchronized (mMcfJobHolderMap) {
            for (McfJobHolder jobHolder : mMcfJobHolderMap.values()) {
                for (McfRequestHolder requestHolder : jobHolder.mMcfRequestHolderMap.values()) {
                    frameCollection |= Mcf.SceneMode.NORMAL != jobHolder.mSceneMode &&
                            requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_STARTED) &&
                            !requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_STOPPED) &&
                            !requestHolder.mProgressTypeArray.contains(Mcf.ProgressType.FRAME_COLLECTION_FAILURE);
                }
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "runReprocRequests frameCollecting:" + frameCollection + " isCancelled:" + isCancelled());
        }
        if (frameCollection || isCancelled()) {
            // only run reprocess requests if frame collection is complete
            return;
        }

        // start pending reprocess requests in queue order
        synchronized (mMcfReprocList) {
            Set<String> reprocRequests = new HashSet<>(2);
            // Walks the queue from front to back and stops at the first entry whose bracket is
            // still being built, so later requests do not overtake it. It also stops at the first
            // application-target entry whose camera had an in-flight request earlier in this pass,
            // including itself when in flight. Requests that are not yet running are started.
            for (McfReprocHolder reprocHolder : mMcfReprocList) {
                BrktCaptureRequestRunnable reprocRequest = reprocHolder.mReprocRequest;
                if (reprocRequest == null) {
                    break;
                }
                if (reprocRequest.isRunning() && !reprocRequest.isComplete()) {
                    // camera already has a reprocess request in flight
                    reprocRequests.add(reprocRequest.mCameraId);
                }
                if (reprocHolder.mTarget == Mcf.ReprocessTarget.APPLICATION &&
                        reprocRequests.contains(reprocRequest.mCameraId)) {
                    break;
                }
                if (!reprocRequest.isRunning()) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "runReprocRequests cameraId:" + reprocRequest.mCameraId
                                + " seqId:" + reprocHolder.mSeqId);
                    }
                    reprocRequest.run(getState(), getFsmContext(), null);
                }
            }
        }
    }

    /**
     * Copies the root record under a new sequence id. A sequence id without an Mcf instance gets
     * InstanceType.UNUSED.
     */
    private static ImageCaptureRecord copyRecord(ImageCaptureRecord src, SequenceIdentifier seqId,
                                                 boolean isMcfCapture, Mcf.ReprocessType reprocessType, int priority) {
        ImageCaptureRecord newRecord = new ImageCaptureRecord(src);
        newRecord.mSeqId = seqId;
        newRecord.mMcfCapture = isMcfCapture;
        newRecord.mInstanceType = seqId.mMcfInstanceId != null ?
                seqId.mMcfInstanceId.getInstanceTypeClass() :  Mcf.InstanceType.UNUSED;
        newRecord.mReprocessType = reprocessType;
        newRecord.mPriority = priority;

        return newRecord;
    }

    /**
     * Commits one image per reprocess type. Across all reprocess brackets it counts best and
     * composition shots and, for instances that have not failed, keeps the highest-priority
     * instance per type in discardedInstances. Losers go to discardedInstanceIds and are removed
     * after the commits. Ties go to the later instance: type T from A at priority 2, then B at
     * priority 2, keeps B and removes A.
     */
    private void processReceivedImages(McfJobHolder holder) {
        LinkedHashMap<Mcf.ReprocessType, Pair<Integer, McfInstanceIdentifier>> discardedInstances =
                new LinkedHashMap<Mcf.ReprocessType, Pair<Integer, McfInstanceIdentifier>>(1);
        Set<McfInstanceIdentifier> discardedInstanceIds = new HashSet<>();
        // count best and composition shots and keep the highest priority instance per reprocess type
        int bestShotCount = 0;
        int compShotCount = 0;
        synchronized (holder.mMcfRequestHolderMap) {
            for (Map.Entry<McfInstanceIdentifier, McfRequestHolder> entry : holder.mMcfRequestHolderMap.entrySet()) {
                McfRequestHolder requestHolder = entry.getValue();
                for (BrktCaptureRequestRunnable reprocRequest : requestHolder.mReprocRequest) {
                    Mcf.ReprocessType reprocessType = reprocRequest.mReprocessType;
                    if (SettingsHelper.isBestShot(reprocessType)) {
                        bestShotCount++;

                    } else if (SettingsHelper.isCompShot(reprocessType))  {
                        compShotCount++;
                    }

                    Pair<Integer, McfInstanceIdentifier> reprocessTypeCount =
                            discardedInstances.get(reprocessType);
                    if (!hasInstanceFailed(requestHolder)) {
                        if (reprocessTypeCount == null) {
                            // save the highest priority instance
                            discardedInstances.put(reprocessType, new Pair<>(requestHolder.mPriority, entry.getKey()));
                        } else if (requestHolder.mPriority >= reprocessTypeCount.first) {
                            discardedInstanceIds.add(reprocessTypeCount.second);
                            discardedInstances.put(reprocessType, new Pair<>(requestHolder.mPriority, entry.getKey()));
                        } else {
                            discardedInstanceIds.add(entry.getKey());
                        }
                    }
                }
            }
        }
        // Any best or composition shot makes every committed image part of one alternate group
        // that shares a newly generated burst group id.
        boolean alternateShot = bestShotCount > 0 || compShotCount > 0;
        String burstGroupId = "";
        if (alternateShot) {
            burstGroupId = BurstShotFileUtils.generateBurstGroupID();
        }
        // The indexes order the group with composition shots first, then best shots, then the
        // rest. With one composition shot and two best shots, the composition shot gets 0, the
        // best shots 1 and 2, and others start at 3.
        int compShotIndex = 0;
        int bestShotIndex = compShotCount;
        int otherShotIndex = bestShotCount + compShotCount;

        for (Map.Entry<Mcf.ReprocessType, Pair<Integer, McfInstanceIdentifier>> entry : discardedInstances.entrySet()) {
            SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(entry.getValue().second);
            final ImageCaptureRecord captureRecord = ImageCaptureManager.getCaptureRecord(seqId);
            final Mcf.ReprocessType reprocessType = entry.getKey();
            final boolean isBestShot = SettingsHelper.isBestShot(reprocessType);
            final boolean isCompShot = SettingsHelper.isCompShot(reprocessType);

            captureRecord.mShotBundle.putBoolean("ALTERNATE_SHOT", alternateShot);
            captureRecord.mShotBundle.putString("UUID", burstGroupId);

            int shotIndex;
            if (isCompShot) {
                shotIndex = compShotIndex++;
            } else if (isBestShot){
                shotIndex = bestShotIndex++;
            } else {
                shotIndex = otherShotIndex++;
                // Images outside the alternate types, in a job that produced composition shots,
                // are flagged for analytics.
                if (compShotCount > 0) {
                    captureRecord.mMetaData.putBoolean("ANALYTICS_COMPOSITION_TRIGGERED",
                            true);
                }
            }

            captureRecord.mShotBundle.putInt("alternate_shot_index", shotIndex);

            // Low-light shots report their processing time, measured from the job's start, to the
            // analytics manager.
            if (captureRecord.mSceneMode == Mcf.SceneMode.LOW_LIGHT) {
                CameraApp.getInstance().getAnalytics().getPhotoSolidDataManager().
                        finishProcessing(captureRecord, holder.mStartTime);
            }
            // The committed record carries whether the job was handed to the background job
            // manager.
            captureRecord.mIsBgProcessRequire = holder.isBgBound;
            ImageCaptureManager.processCapture(captureRecord, reprocessType);
            // With post-capture review on, MCF_PROCESSING is cleared as soon as an image is
            // committed.
            if (SettingsHelper.isPostCaptureReview()) {
                getFsmContext().getBundle(FsmContext.BundleType.SESSION).putBoolean("MCF_PROCESSING", false);
            }
        }
        // remove lower priority instances
        for (McfInstanceIdentifier seq: discardedInstanceIds) {
            SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(seq);
            try {
                ImageCaptureManager.removeCaptureRecord(seqId);
            } catch (NoSuchElementException ignore) {}
        }
    }

    /**
     * Removes each instance's record along with its pending processing; records that are missing
     * are skipped.
     */
    private void discardReceivedImages(McfJobHolder holder) {
        synchronized (holder.mMcfRequestHolderMap) {
            for (McfInstanceIdentifier id: holder.mMcfRequestHolderMap.keySet()) {
                SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(id);
                try {
                    ImageCaptureManager.removeCaptureRecordAndProcessing(seqId);
                } catch (NoSuchElementException ignore) {}
            }
        }
    }

    /**
     * Cancels one job: Mcf receives the cancel event and the holder is marked, leaving cleanup to
     * the check that follows SEQ_STOPPED. An unknown id is logged and ignored.
     */
    @Override
    public void cancelJob(int jobId) {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelJob jobId:" + jobId);
        }
        synchronized (mMcfJobHolderMap) {
            McfJobHolder holder = mMcfJobHolderMap.get(jobId);
            if (holder == null) {
                Log.e(TAG, "No job matching " + jobId);
                return;
            }
            if (Util.DEBUG) {
                Log.d(TAG, "sendMcfCancel " + jobId);
            }
            sendMcfCancel(jobId);
            holder.mCancelled = true;
        }
    }

    /**
     * Marks every tracked job cancelled and sends each a cancel event to Mcf.
     */
    @Override
    public synchronized void cancelAllJobs(boolean cameraDisconnect) {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelAllJobs cameraDisconnect:" + cameraDisconnect);
        }
        synchronized (mMcfJobHolderMap) {
            for (Map.Entry<Integer, McfJobHolder> entry : mMcfJobHolderMap.entrySet()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "sendMcfCancel " + entry.getKey());
                }
                entry.getValue().mCancelled = true;
                sendMcfCancel(entry.getKey());
                // Cleanup is posted right away only for jobs whose sequence already stopped, or
                // for every job when the camera disconnected. The others are cleaned up by the
                // check that follows their SEQ_STOPPED.
                if (!entry.getValue().mSequenceStopped && !cameraDisconnect) {
                    continue;
                }
                Handler bgHandler = getBgHandler(getFsmContext());
                if (bgHandler != null) {
                    // Each posted cleanup uses the holder captured from its entry; cancelCleanup
                    // removes that holder from the map when it runs.
                    bgHandler.post(() -> {
                        cancelCleanup(entry.getValue());
                    });
                }
            }
        }
    }

    /**
     * Uses the same upper-16-bit job id as the snapshot, so job 3 becomes 196608.
     */
    private void sendMcfCancel(int mcfJobId) {
        McfParameters mcfParameters = new McfParameters();
        mcfParameters.cancelSnapshot(mcfJobId << 16);
        if (Util.DEBUG) {
            Log.d(TAG, "sendMcfCancel " + mcfParameters);
        }
        Mcf.setEvents(mcfParameters);
    }

    /**
     * Drops a cancelled job: instance records, any background job, the pre-saved image and the
     * holder. The shared reprocess queue is cleared only when every job is cancelled.
     * onJobCompleted is sent here only after SEQ_STOPPED; otherwise onProgressIndication sends it
     * when SEQ_STOPPED arrives and no holder is found.
     */
    private void cancelCleanup(McfJobHolder holder) {
        if (Util.DEBUG) {
            Log.d(TAG, "cancelCleanup " + holder.mRootRecord.mSeqId);
        }
        if (isCancelled()) {
            mMcfReprocList.clear();
        }
        synchronized (holder.mMcfRequestHolderMap) {
            for (McfInstanceIdentifier id: holder.mMcfRequestHolderMap.keySet()) {
                SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(id);
                try {
                    ImageCaptureManager.removeCaptureRecord(seqId);
                } catch (NoSuchElementException ignore) {}
            }
        }
        if (holder.isBgBound) {
            BgJobManager.cancelJob(holder.mRootRecord.mSeqId);
        }
        SaveImageService.removeImageProcessing(holder.mRootRecord);
        mMcfJobHolderMap.remove(holder.mRootRecord.mSeqId.mSeqId);
        if (holder.mSequenceStopped) {
            getMcfStateMachine().onJobCompleted(holder.mRootRecord.mSeqId.mSeqId);
        }
        // With the last job gone, this does the same teardown as a normal finish, but it does not
        // publish processing state.
        if (mMcfJobHolderMap.size() == 0) {
            Handler bgHandler = getPhotoModeSetup(getFsmContext()).getBgHandler();
            ImageCaptureManager.removeCaptureQueueListener(mCaptureQueueListener);
            bgHandler.removeMessages(getHandlerMessageId(holder.mRootRecord.mSeqId)); // Cleanup any remaining messages
            getMcfStateMachine().unregisterCancel(this);
        }
    }

    /**
     * The photo mode setup supplies the background handler that all posting in this class uses.
     */
    private static PhotoMode getPhotoModeSetup(FsmContext context) {
        return (PhotoMode) context.getModeSetup(SettingsManager.MODE_PHOTO);
    }

    /**
     * One queued reprocess request: its sequence id and target, plus the bracket runnable attached
     * once its builder exists.
     */
    private static class McfReprocHolder {
        final SequenceIdentifier mSeqId;
        final Mcf.ReprocessTarget mTarget;
        BrktCaptureRequestRunnable mReprocRequest;

        private McfReprocHolder(SequenceIdentifier seqId, Mcf.ReprocessTarget target) {
            mSeqId = seqId;
            mTarget = target;
        }
    }

    /**
     * Per-job state. mCompleteSent guards CAPTURE_COMPLETE, mSequenceStopped is set by
     * SEQ_STOPPED, mCancelled is set by cancelJob or cancelAllJobs, and isBgBound holds while the
     * job belongs to the background job manager. The request map is iterated under its own lock.
     */
    private static class McfJobHolder {
        ImageCaptureRecord mRootRecord;
        final Map<McfInstanceIdentifier, McfRequestHolder> mMcfRequestHolderMap =
                Collections.synchronizedMap(new LinkedHashMap<>());
        Mcf.SceneMode mSceneMode;
        long mStartTime;
        boolean mCompleteSent = false;
        boolean mSequenceStopped = false;
        boolean mCancelled = false;
        boolean isBgBound = false;
    }

    /**
     * Per-instance state: progress history, expected application JPEGs, failed captures, request
     * creators, and the full-frame and reprocess bracket runnables.
     */
    private static class McfRequestHolder {
        final ArrayList<Mcf.ProgressType> mProgressTypeArray = new ArrayList<>();
        /**
         * Raised once for each application-target reprocess request. processForFailures counts
         * failures only once this is above zero.
         */
        int mNumRequests = 0;
        int mNumFailures = 0;
        final CopyOnWriteArrayList<CreateRequestsRunnable> mCreateRequestList = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<BrktCaptureRequestRunnable> mFullFrameRequest = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<BrktCaptureRequestRunnable> mReprocRequest = new CopyOnWriteArrayList<>();
        final Mcf.InstanceType mInstanceType;

        boolean mJpegReceived;
        int mPriority;
        Mcf.ReprocessType mReprocessType;

        McfRequestHolder(Mcf.InstanceType instanceType) {
            mInstanceType = instanceType;
        }

        /**
         * Returns false for an empty list; otherwise every bracket must be both running and
         * complete.
         */
        boolean isFullRequestCompleted() {
            boolean isCompleted = !mFullFrameRequest.isEmpty();
            for (BrktCaptureRequestRunnable f : mFullFrameRequest) {
                isCompleted = isCompleted && f.isRunning() && f.isComplete();
            }
            return isCompleted;
        }
    }

    /**
     * Tells CreateRequestsRunnable.onComplete which list receives the finished bracket runnable.
     */
    private enum RequestType {
        FULL_FRAME,
        REPROC
    }

    /**
     * Builds capture requests for Mcf metadata through an inner runnable, fills each builder in
     * prepareCaptureRequest, and after the last one wraps all builders in one
     * BrktCaptureRequestRunnable.
     */
    private class CreateRequestsRunnable extends CameraRunnable implements RequestListener {
        private final String TAG = CreateRequestsRunnable.class.getSimpleName();
        private final String mCameraId;
        private final Mcf.ReprocessTarget mTarget;
        private List<McfMetadata> mMcfMetadataList;
        private final SequenceIdentifier mSeqId;
        private List<CaptureRequest.Builder> mBuilderList;
        private boolean mIsComplete;
        private final RequestType mRequestType;
        private final Mcf.ReprocessType mReprocessType;
        private final int mPriority;
        private final McfReprocHolder mMcfReprocHolder;
        private final ImageCaptureRecord mRootRecord;
        private CameraRunnable mCameraRunnable;

        /**
         * Reprocess form: one metadata entry at index 0, with a request built from the given
         * capture result.
         */
        CreateRequestsRunnable(String cameraId, ImageCaptureRecord rootRecord, Mcf.ReprocessTarget target,
                               @NonNull McfMetadata mcfMetadata, SequenceIdentifier seqId,
                               TotalCaptureResult captureResult, McfReprocHolder mcfReprocHolder,
                               Mcf.ReprocessType reprocessType, int priority, Handler bgHandler) {
            mCameraId = cameraId;
            mRootRecord = rootRecord;
            mTarget = target;
            mMcfMetadataList = Collections.singletonList(mcfMetadata);
            mSeqId = seqId;
            mBuilderList = new ArrayList<>(1);
            mRequestType = RequestType.REPROC;
            mReprocessType = reprocessType;
            mPriority = priority;
            mMcfReprocHolder = mcfReprocHolder;

            CreateReprocRequestRunnable reprocRequestRunnable =
                    new CreateReprocRequestRunnable(mCameraId, this,0, bgHandler);
            reprocRequestRunnable.setTotalCaptureResult(captureResult);
            mCameraRunnable = reprocRequestRunnable;
        }

        /**
         * Full-frame form: one builder per metadata entry, reprocess type INVALID, priority 0 and
         * no queue entry.
         */
        CreateRequestsRunnable(String cameraId, ImageCaptureRecord rootRecord, Mcf.ReprocessTarget target,
                               @NonNull List<McfMetadata> mcfMetadataList, SequenceIdentifier seqId, Handler bgHandler) {
            mCameraId = cameraId;
            mRootRecord = rootRecord;
            mTarget = target;
            mMcfMetadataList = mcfMetadataList;
            mSeqId = seqId;
            mBuilderList = new ArrayList<>(mMcfMetadataList.size());
            mRequestType = RequestType.FULL_FRAME;
            mReprocessType = Mcf.ReprocessType.INVALID;
            mPriority = 0;
            mMcfReprocHolder = null;
            mCameraRunnable =
                    new CreateFullFrameRequestsRunnable(mCameraId, this, mMcfMetadataList.size(), bgHandler);
        }

        @Override
        public void run(StateKey previousState, FsmContext context, Object oldState) {
            super.run(previousState, context, oldState);
            if (Util.DEBUG) {
                Log.d(TAG, "run " + this);
            }
            // The work continues in the inner runnable's callbacks, which post back on the
            // background handler to onRequest and onComplete.
            mCameraRunnable.run(previousState, context, oldState);
        }

        @Override
        public void onRequest(int idx, RequestWrapper wrapper) {
            prepareCaptureRequest(wrapper, idx);
        }

        @Override
        public void onComplete(int idx) {
            if (Util.DEBUG) {
                Log.d(TAG, "CreateRequestsRunnable.onComplete " + mSeqId);
            }
            mIsComplete = true;
            // mIsComplete is set for any index, but only the last index (list size − 1) goes
            // further. With three entries, only idx 2 builds the bracket; a reprocess request has
            // one entry, so idx 0 does.
            if (mMcfMetadataList.size() - 1 != idx) {
                return;
            }

            final McfJobHolder holder = mMcfJobHolderMap.get(mSeqId.mSeqId);
            if (holder == null) {
                Log.e(TAG, "No job matching " + mSeqId.mSeqId);
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
                return;
            }

            final McfRequestHolder requestHolder =
                    holder.mMcfRequestHolderMap.get(mSeqId.mMcfInstanceId);
            if (requestHolder == null) {
                Log.e(TAG, "MCF request holder is null");
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
                return;
            }

            BrktCaptureRequestRunnable brktCaptureRequestRunnable =
                    new BrktCaptureRequestRunnable(mCameraId, mBuilderList, mSeqId, mReprocessType);
            // Full-frame brackets wait for checkCaptureRunnables to start them. A reprocess
            // bracket is attached to its queue entry, and the queue walk is rerun.
            if (RequestType.FULL_FRAME == mRequestType) {
                requestHolder.mFullFrameRequest.add(brktCaptureRequestRunnable);
            } else {
                requestHolder.mReprocRequest.add(brktCaptureRequestRunnable);
                mMcfReprocHolder.mReprocRequest = brktCaptureRequestRunnable;
                postRunReprocRequests();
            }

            postCheckCaptureRunnables(mSeqId);
        }

        @NonNull
        @Override
        public String toString() {
            return "CreateRequestsRunnable{" +
                    "mCameraId:" + mCameraId +
                    " " + mSeqId +
                    " mRequestType:" + mRequestType +
                    " mTarget:" + mTarget +
                    '}';
        }

        /**
         * The JPEG orientation from the root record is set before the photo mode setup, so a value
         * the setup sets wins. The Mcf metadata is copied last and overrides both for the keys it
         * carries.
         */
        private void prepareCaptureRequest(RequestWrapper wrapper, int idx) {
            final FsmContext context = getFsmContext();
            final SurfaceManager surfaceManager = context.getSurfaceManager();

            final CaptureRequest.Builder builder = wrapper.mBuilder;
            // set jpeg orientation from the root record
            builder.set(CaptureRequest.JPEG_ORIENTATION, mRootRecord.mOrientation);
            getPhotoModeSetup(context).setupCaptureRequest(context, wrapper, ShotType.SINGLE);

            // Frames for Mcf go to the full YUV surface instead of the capture surface. Preview is
            // added only for full-frame requests whose metadata asks for it.
            if (Mcf.ReprocessTarget.MCF == mTarget) {
                removeTarget(surfaceManager, builder, SurfaceManager.SurfaceType.CAPTURE);
                addTarget(surfaceManager, builder, SurfaceManager.SurfaceType.FULL_YUV);
                if (RequestType.FULL_FRAME == mRequestType && mMcfMetadataList.get(idx).getNeedPreviewFrame()) {
                    addTarget(surfaceManager, builder, SurfaceManager.SurfaceType.PREVIEW);
                } else {
                    // no preview surface needed
                    if (Util.DEBUG) {
                        Log.d(TAG, "skip preview surface for camera:" + mCameraId);
                    }
                }

                // The instance's capture record is created from the root on first need, unless
                // every job is cancelled. An existing record, such as one created for aux data, is
                // kept.
                try {
                    ImageCaptureManager.getCaptureRecord(mSeqId);
                } catch (NoSuchElementException e) {
                    if (!isCancelled()) {
                        ImageCaptureRecord captureRecord = copyRecord(mRootRecord, mSeqId, true,
                                mReprocessType, mPriority);
                        ImageCaptureManager.addCaptureRecord(captureRecord);
                    }
                }
            } else {
                // reprocessing request
                try {
                    final ImageCaptureRecord captureRecord = ImageCaptureManager.getCaptureRecord(mSeqId);
                    // update type and priority on the existing record
                    captureRecord.mReprocessType = mReprocessType;
                    captureRecord.mPriority = mPriority;
                    // Clearing mMcfCapture marks the record as reprocessed rather than as an Mcf
                    // frame capture.
                    captureRecord.mMcfCapture = false;
                } catch (NoSuchElementException e) {
                    ImageCaptureRecord captureRecord = copyRecord(mRootRecord, mSeqId, false,
                            mReprocessType, mPriority);
                    ImageCaptureManager.addCaptureRecord(captureRecord);
                }
            }
            if (Util.DEBUG) {
                Log.d(TAG, "onCaptureRequestBuilder copy McfMetadata values to the builder");
            }
            copyMcfMetaData(wrapper.mCameraId, mMcfMetadataList.get(idx), builder);

            // tag the request with its sequence id
            builder.setTag(mSeqId);
            // Builders are appended in call order, and onComplete hands over the whole list after
            // the last index.
            mBuilderList.add(builder);
        }

        private void addTarget(@NonNull SurfaceManager surfaceManager, @NonNull CaptureRequest.Builder builder,
                       @NonNull SurfaceManager.SurfaceType target) {

            RequestBuilderHelper.addTarget(surfaceManager, mCameraId, builder, target);
        }

        private void removeTarget(@NonNull SurfaceManager surfaceManager, @NonNull CaptureRequest.Builder builder,
                                @NonNull SurfaceManager.SurfaceType target) {

            RequestBuilderHelper.removeTarget(surfaceManager, mCameraId, builder, target);
        }
    }

    /**
     * Creates the requested number of still-capture request wrappers for one camera through
     * CameraService. On success, it feeds them to the listener one index at a time on the
     * background handler.
     */
    private static class CreateFullFrameRequestsRunnable extends CameraRunnable implements CameraListener {
        private final String mCameraId;
        private final RequestListener mRequestListener;
        List<RequestWrapper> mRequests;
        private final int mSize;
        private final Handler mHandler;

        CreateFullFrameRequestsRunnable(String cameraId, RequestListener requestListener, int size,
                                        Handler bgHandler) {
            mCameraId = cameraId;
            mRequestListener = requestListener;
            mRequests = new ArrayList<>(size);
            mSize = size;
            mHandler = bgHandler;
        }

        @Override
        public void run(StateKey previousState, FsmContext context, Object oldState) {
            super.run(previousState, context, oldState);

            // Whether this camera is the master is read once and applied to every wrapper.
            boolean isMaster = CameraService.getCameraStateManager().isMaster(mCameraId);
            for (int i = 0; i < mSize; i++) {
                mRequests.add(
                        new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REQUEST, CameraDevice.TEMPLATE_STILL_CAPTURE, isMaster));
            }

            // Proceed to create capture request
            CameraService
                    .createCaptureRequests(mCameraId, mRequests, this, context.getHandler());
        }

        @Override
        public void onComplete(Void result) {
            // onRequest and onComplete alternate for each index, so the listener sees idx 0
            // through size − 1 in order and acts on the last one.
            mHandler.post(() -> {
                for (int i = 0; i < mRequests.size(); i++) {
                    mRequestListener.onRequest(i, mRequests.get(i));
                    mRequestListener.onComplete(i);
                }
            });
        }


        @Override
        public void onError(Exception e) {
            // A failure to build requests is raised as an ERROR trigger; the listener receives no
            // call from here.
            Log.e(TAG, "Failed to create full frame requests for cameraId=" + mCameraId, e);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
        }
    }

    /**
     * Builds one reprocess request through the base class and returns its builder to the listener
     * at a fixed index.
     */
    private static class CreateReprocRequestRunnable extends CreateCaptureRequestRunnable {
        private static final String TAG = CreateReprocRequestRunnable.class.getSimpleName();

        private final String mCameraId;
        private final RequestListener mRequestListener;
        private final int mIdx;
        private final Handler mHandler;

        CreateReprocRequestRunnable(String cameraId, RequestListener requestListener, int idx, Handler bgHandler) {
            super(CameraDevice.TEMPLATE_STILL_CAPTURE);
            mCameraId = cameraId;
            mRequestListener = requestListener;
            mIdx = idx;
            mHandler = bgHandler;
        }

        @Override
        public void run(StateKey previousState, FsmContext context, Object oldState) {
            if (Util.DEBUG) {
                Log.d(TAG, "run");
            }
            super.run(previousState, context, oldState);
        }

        @Override
        protected void onCaptureRequestBuilder(CaptureRequest.Builder builder) {
            // The builder from the base class is wrapped as a reprocess request so that
            // prepareCaptureRequest can fill it.
            RequestWrapper wrapper = new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REPROC_REQUEST, CameraDevice.TEMPLATE_STILL_CAPTURE,
                    CameraService.getCameraStateManager().isMaster(mCameraId));
            wrapper.mBuilder = builder;
            mRequestListener.onRequest(mIdx, wrapper);
        }

        @Override
        public void onComplete(CaptureRequest.Builder builder) {
            // Posted so that builder filling and completion run on the background handler, like
            // the other callbacks.
            mHandler.post(() -> {
                onCaptureRequestBuilder(builder);
                mRequestListener.onComplete(mIdx);
            });
        }

        @Override
        protected String getCameraId() {
            return mCameraId;
        }

        @Override
        protected void preCreateCaptureRequest(FsmContext context, Object oldState) {
            // noop
        }
    }

    private interface RequestListener {
        void onRequest(int idx, RequestWrapper wrapper);
        void onComplete(int idx);
    }

    /**
     * Submits a list of prepared builders as one bracket for a sequence id. It reports completion
     * and failures back to the job holder and to the reprocess queue.
     */
    private class BrktCaptureRequestRunnable extends CaptureRequestRunnable {
        final List<CaptureRequest.Builder> mBuilders;
        private final SequenceIdentifier mSeqId;
        private final String mCameraId;
        private final Mcf.ReprocessType mReprocessType;

        private BrktCaptureRequestRunnable(String cameraId,
                                           List<CaptureRequest.Builder> builders,
                                           SequenceIdentifier seqId,
                                           Mcf.ReprocessType reprocessType) {
            mBuilders = builders;
            mSeqId = seqId;
            mCameraId = cameraId;
            mReprocessType = reprocessType;
        }

        @Override
        protected List<CaptureRequest.Builder> getBuilders() {
            return mBuilders;
        }

        @Override
        protected void sendComplete() {
            // Finds this runnable's queue entry by equality; full-frame brackets have no entry.
            McfReprocHolder mcfReprocHolder = null;
            synchronized (mMcfReprocList) {
                for (McfReprocHolder h : mMcfReprocList) {
                    if (Objects.equals(this, h.mReprocRequest)) {
                        mcfReprocHolder = h;
                        break;
                    }
                }
            }
            // remove from the queue
            if (mcfReprocHolder != null) {
                mMcfReprocList.remove(mcfReprocHolder);
            }
            // Removing the entry lets the next queued reprocess request start, and the posted
            // check may finish the job.
            postRunReprocRequests();
            postCheckCaptureRunnables(mSeqId);
        }

        @Override
        protected void processForChanges(TotalCaptureResult result) {
            // noop
        }

        @Override
        protected void processForFailures() {
            // Failures are counted only for instances that expect application JPEGs. A failure can
            // bring the count up to the expected number in checkJpegReceived and so allow the job
            // to end.
            int jobId = mSeqId.mSeqId;
            final McfJobHolder holder = mMcfJobHolderMap.get(jobId);
            if (holder == null) {
                Log.e(McfCaptureRequestRunnable.TAG, "No job matching " + jobId);
                return;
            }
            McfInstanceIdentifier instanceIdentifier = mSeqId.mMcfInstanceId;
            McfRequestHolder requestHolder =
                    holder.mMcfRequestHolderMap.get(instanceIdentifier);
            if (requestHolder == null) {
                Log.e(McfCaptureRequestRunnable.TAG, "No request matching " + instanceIdentifier);
                return;
            }
            if (requestHolder.mNumRequests > 0) {
                requestHolder.mNumFailures++;
                if (checkJpegReceived(mSeqId, requestHolder)) {
                    postCheckCaptureRunnables(mSeqId);
                }
            }
        }

        @Override
        protected void processCaptureBufferLost(int jobId) {
            // Skipped when Mcf is not initialized; otherwise the job is cancelled through the
            // state machine.
            if (Mcf.isInitialized()) {
                // cancel the MCF job whose capture buffer was lost
                ((McfStateMachine) getFsmContext().
                        getSubStateMachine(FsmContext.SubStateMachineType.MCF)).cancelJob(jobId);
            }
        }

        @Override
        protected String getCameraId() {
            return mCameraId;
        }
    }
}
