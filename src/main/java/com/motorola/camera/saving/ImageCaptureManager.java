/*
 * Tracks each still capture from request to save by pairing camera2 capture callbacks with the
 * images that image readers deliver, matching them by sequence identifier and sensor timestamp.
 * addCaptureRecord registers a record with an empty holder list; onCaptureStarted adds one
 * CaptureHolder per frame, onCaptureCompleted attaches the TotalCaptureResult, and onImage
 * attaches the image, buffering it by timestamp when the start callback has not arrived yet. Once
 * a holder has its request, result and image, checkForProcessing moves it onto its record, and
 * processCapture sends the data to saving, a background job, review or a service-mode result. A
 * separate bounded ZSL cache of images and results feeds reprocessing through per-camera
 * ImageWriters. All state lives in one lazily created singleton, and most entry points synchronize
 * on the class.
 */
package com.motorola.camera.saving;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.ArraySet;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.jms.BgJobManager;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.Mcf.ReprocessType;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfDepthRender;
import com.motorola.camera.motionphoto.MotionPhotosJpegDivert;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;
import com.motorola.camera.utility.ImageReaderWrapper;
import com.motorola.camera.utility.ImageReaderWrapper.ImageWrapper;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageCaptureManager {
    /**
     * Upper bound on entries in both ZSL maps. Each put that makes a map hold more than this many
     * entries evicts the oldest one, so the cache never holds more than six frames.
     */
    public static final int ZSL_DEPTH = 6;
    /**
     * Save-queue length at which checkSaveQueueIsFull reports full: with 6 queued saves the flag
     * is cleared, and with 7 or more it is set.
     */
    private static final int DEFAULT_MULTI_SHOT_CACHED_CNT = 7;
    /**
     * ImageWriter buffer count used by setupReprocSurfaceWriter for a software QCFA session-2
     * writer.
     */
    private static final int DEFAULT_QCFA_REPROC_WRITE_BUFFER_CNT = 1;
    /**
     * Buffer count setupReprocSurfaceWriter uses unless the QCFA case or an MCF JSON config
     * replaces it.
     */
    private static final int DEFAULT_REPROC_WRITE_BUFFER_CNT = 7;
    private static final String TAG = "ImageCaptureManager";
    private static byte[] mWaterMarkResource_0_180;
    private static byte[] mWaterMarkResource_90_270;
    /**
     * Holder whose frames are being reprocessed. queueZslCapture sets it from the ZSL cache,
     * processOnImage sets it for a QCFA raw frame, and passRawImageToHAL reads its raw image.
     */
    private CaptureHolder mReprocCaptureHolder;
    /**
     * Holders per sequence that onCaptureStarted created and checkForProcessing has not yet moved
     * onto a record. Insertion order is kept, so onImage scans the oldest sequence first.
     */
    private final Map<SequenceIdentifier, List<CaptureHolder>> mCaptureHolderMap = new LinkedHashMap<>();
    /**
     * Registered records by sequence id. Its size is the count sent with every CAPTURE_QUEUE
     * notification and the value isCaptureQueueEmpty tests.
     */
    private final Map<SequenceIdentifier, ImageCaptureRecord> mCaptureRecordMap = new LinkedHashMap<>();
    // Images that arrived before their capture was started, keyed by sensor timestamp
    @SuppressLint({"UseSparseArrays"})
    private final Map<Long, List<ImageReaderWrapper.ImageWrapper>> mUnprocessedImages = new HashMap<>();
    /**
     * Keys are held weakly, so a listener that nothing else references drops out without being
     * removed. The value is the handler to post to, or null to call the listener directly.
     */
    private WeakHashMap<CaptureQueueListener, Handler> mCaptureListeners = new WeakHashMap<>();
    // Bounded ZSL image cache; evicted images are closed
    private final Map<Long, CaptureHolder> mZslCaptureMap = new LinkedHashMap<Long, CaptureHolder>(ZSL_DEPTH) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CaptureHolder> eldest) {
            // The map calls this after every put, so size can exceed ZSL_DEPTH by at most one. The
            // evicted holder's image is closed before the entry goes, because no other map in this
            // class holds it afterwards.
            boolean shouldRemove = size() > ZSL_DEPTH;
            if (shouldRemove && eldest.getValue() != null && eldest.getValue().mImage != null) {
                ImageWrapper image = eldest.getValue().mImage;
                if (Util.VERBOSE) {
                    Log.v(TAG, "releasing zslImage timestamp:" + image.getTimestamp());
                }
                image.close();
            }
            return shouldRemove;
        }
    };
    /**
     * Results cached by sensor timestamp with the same depth. Eviction needs no close. onZslImage
     * looks results up here when the result arrived before its image.
     */
    private final Map<Long, TotalCaptureResult> mZslResultMap = new LinkedHashMap<Long, TotalCaptureResult>(ZSL_DEPTH) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, TotalCaptureResult> eldest) {
            return size() > ZSL_DEPTH;
        }
    };
    /**
     * One writer holder per camera id. setupReprocSurfaceWriter creates the entry and
     * closeReprocWriter removes it.
     */
    private Map<String, ReprocWriterHolder> mReprocWriterMap = new HashMap<>(1);
    private QcfaCaptureListener mQcfaCaptureListener = null;
    /**
     * Cached flag. Only checkSaveQueueIsFull and clearSaveQueueFull change it, so isSaveQueueFull
     * reports the last check rather than querying the save service.
     */
    private boolean mIsSaveQueueFull = false;
    private ImageReceivedListener mImageReceivedListener = null;
    /**
     * When set, saveImage offers each media item to it first, and anything it takes is not saved
     * here.
     */
    private MotionPhotosJpegDivert mMotionPhotosDivert = null;
    @Nullable
    private ImageReviewListener mImageReviewListener = null;
    /**
     * Handler on the dedicated thread started in the constructor. It receives ImageWriter release
     * callbacks and is exposed through getHandler.
     */
    private Handler mHandler;

    /**
     * Notified once per holder, at the moment checkForProcessing moves that holder onto a record.
     */
    public interface CaptureQueueListener {
        void onJpegImageReceived(SequenceIdentifier sequenceIdentifier, long timestamp);
    }

    /**
     * Called after every image passes through onImage, whether it was matched to a holder or
     * buffered.
     */
    public interface ImageReceivedListener {
        void onImageReceived();
    }

    /**
     * Receives the image data when a capture needs review and no accept or reject answer has been
     * recorded yet.
     */
    public interface ImageReviewListener {
        void onImageReview(int orientation, ByteBuffer data);
    }

    /**
     * onCaptureComplete fires each time a result is attached to a pending holder. onImage fires
     * when a QCFA raw frame or a hardware-QCFA session-1 jpeg arrives.
     */
    public interface QcfaCaptureListener {
        void onCaptureComplete();

        void onImage();
    }

    /**
     * Given to setReviewResult and held weakly on the record. processCapture calls it with the
     * service-mode result after an accepted review.
     */
    public interface SetResultListener {
        void onResultComplete(CaptureIntent.ReturnResult returnResult);
    }

    /**
     * Pairs a reprocess ImageWriter with its own lock, which guards creating the writer, closing
     * it and enqueueing images into it.
     */
    private static class ReprocWriterHolder {
        ImageWriter mImageWriter;
        final Object mImageWriterLock;

        private ReprocWriterHolder() {
            this.mImageWriterLock = new Object();
        }
    }

    /**
     * Initialization-on-demand holder: INSTANCE is built on the first getInstance call, and JVM
     * class initialization makes that happen only once even across threads.
     */
    private static final class LazyLoader {
        private static final ImageCaptureManager INSTANCE = new ImageCaptureManager();

        private LazyLoader() {
        }
    }

    /**
     * Starts the looper thread once, for the life of the singleton, and binds mHandler to it.
     */
    private ImageCaptureManager() {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.mHandler = new Handler(handlerThread.getLooper());
    }

    private static ImageCaptureManager getInstance() {
        return LazyLoader.INSTANCE;
    }

    public static Handler getHandler() {
        return getInstance().mHandler;
    }

    /**
     * A repeated registration is ignored, so the handler from the first registration stays in
     * effect.
     */
    public static synchronized void addCaptureQueueListener(CaptureQueueListener listener, Handler handler) {
        ImageCaptureManager instance = getInstance();
        if (!instance.mCaptureListeners.containsKey(listener)) {
            instance.mCaptureListeners.put(listener, handler);
        }
    }

    public static synchronized void removeCaptureQueueListener(CaptureQueueListener listener) {
        getInstance().mCaptureListeners.remove(listener);
    }

    public static synchronized void setQcfaCaptureListener(QcfaCaptureListener listener) {
        getInstance().mQcfaCaptureListener = listener;
    }

    public static synchronized void setImageReceivedListener(ImageReceivedListener imageReceivedListener) {
        getInstance().mImageReceivedListener = imageReceivedListener;
    }

    public static synchronized void setImageReviewListener(ImageReviewListener imageReviewListener) {
        getInstance().mImageReviewListener = imageReviewListener;
    }

    /**
     * Returns a new listener per call. The listener carries the camera id, so onImage only matches
     * holders created for that camera.
     */
    public static ImageReaderWrapper.OnImageAvailableListener getImageAvailableListener(String cameraId) {
        return new OnImageAvailable(cameraId);
    }

    /**
     * Listener for the reprocess or ZSL reader. Each callback takes only the latest image. It
     * caches that image when the current mode supports reprocessing and closes it otherwise. An
     * IllegalStateException during acquisition is silently dropped.
     */
    public static ImageReaderWrapper.OnImageAvailableListener getReprocImageAvailableListener() {
        return reader -> {
            try {
                ImageWrapper image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                if (SettingsHelper.isReprocessingSupportedByCurrentMode()) {
                    onZslImage(image);
                } else {
                    image.close();
                }
            } catch (IllegalStateException e) {
            }
        };
    }

    /**
     * A record and its empty holder list must exist before onCaptureStarted runs for its id, or
     * the frame is ignored. Adding the same id again replaces the record and resets its pending
     * holder list to empty.
     */
    public static synchronized void addCaptureRecord(ImageCaptureRecord record) {
        if (Util.DEBUG) {
            Log.d(TAG, "addCaptureRecord " + record.mSeqId);
        }
        ImageCaptureManager instance = getInstance();
        instance.mCaptureRecordMap.put(record.mSeqId, record);
        instance.mCaptureHolderMap.put(record.mSeqId, new ArrayList<>());
        // The double negative is true only for a SINGLE shot that is neither in service mode nor
        // on hardware QCFA; only those shots get an early save pass before any frame arrives.
        if (!(ShotType.SINGLE != record.mShotType || SettingsHelper.isServiceMode() || SettingsHelper.isHwQcfa())) {
            SaveImageService.saveImageBeforeProcessing(record);
        }
        Notifier.getInstance().notify(Notifier.TYPE.CAPTURE_QUEUE, instance.mCaptureRecordMap.size());
    }

    /**
     * Throws instead of returning null, and callers on the capture path catch
     * NoSuchElementException to ignore frames of unknown sequences.
     */
    public static synchronized ImageCaptureRecord getCaptureRecord(SequenceIdentifier seqId) throws NoSuchElementException {
        ImageCaptureRecord mCaptureRecord = getInstance().mCaptureRecordMap.get(seqId);
        if (mCaptureRecord == null) {
            throw new NoSuchElementException(ImageCaptureRecord.class.getSimpleName() + " not found for " + seqId);
        }
        return mCaptureRecord;
    }

    /**
     * Compares only the numeric mSeqId field, so every registered id sharing the root's number is
     * returned in registration order, including the root itself.
     */
    public static synchronized ArrayList<SequenceIdentifier> getSequenceListForRoot(SequenceIdentifier root) {
        ArrayList<SequenceIdentifier> sIds = new ArrayList<>();
        for (SequenceIdentifier sId : getInstance().mCaptureRecordMap.keySet()) {
            if (sId.mSeqId == root.mSeqId) {
                sIds.add(sId);
            }
        }
        return sIds;
    }

    /**
     * Closes images both on holders already moved onto the record and on holders still pending,
     * then notifies the new queue size. A missing record throws before anything changes. A missing
     * holder list throws after the record has already been removed, and no notification is sent.
     */
    public static synchronized ImageCaptureRecord removeCaptureRecord(SequenceIdentifier seqId) throws NoSuchElementException {
        if (Util.DEBUG) {
            Log.d(TAG, "removeCaptureRecord " + seqId);
        }
        ImageCaptureManager instance = getInstance();
        ImageCaptureRecord record = instance.mCaptureRecordMap.get(seqId);
        if (record == null) {
            throw new NoSuchElementException(ImageCaptureRecord.class.getSimpleName() + " mCaptureRecordMap not found for " + seqId);
        }
        for (CaptureHolder holder : record.mCaptureHolders) {
            releaseImages(holder);
        }
        instance.mCaptureRecordMap.remove(seqId);
        List<CaptureHolder> holders = instance.mCaptureHolderMap.get(seqId);
        if (holders != null) {
            for (CaptureHolder holder : holders) {
                releaseImages(holder);
            }
            instance.mCaptureHolderMap.remove(seqId);
            Notifier.getInstance().notify(Notifier.TYPE.CAPTURE_QUEUE, instance.mCaptureRecordMap.size());
        } else {
            throw new NoSuchElementException(ImageCaptureRecord.class.getSimpleName() + " mCaptureHolderMap not found for " + seqId);
        }
        return record;
    }

    /**
     * Removes the record first, then passes the removed record to the save service so that its
     * pending processing is dropped too.
     */
    public static synchronized void removeCaptureRecordAndProcessing(SequenceIdentifier seqId) throws NoSuchElementException {
        SaveImageService.removeImageProcessing(removeCaptureRecord(seqId));
    }

    /**
     * Null-tolerant. Each slot is closed and then nulled, so a second call on the same holder does
     * nothing.
     */
    private static void releaseImages(CaptureHolder captureHolder) {
        if (captureHolder != null && (captureHolder.mImage != null || captureHolder.mRawImage != null)) {
            if (captureHolder.mImage != null) {
                captureHolder.mImage.close();
                captureHolder.mImage = null;
                if (Util.DEBUG) {
                    Log.d(TAG, "mImage closed");
                }
            }
            if (captureHolder.mRawImage != null) {
                captureHolder.mRawImage.close();
                captureHolder.mRawImage = null;
                if (Util.DEBUG) {
                    Log.d(TAG, "mRawImage closed");
                }
            }
        }
    }

    /**
     * Searches only pending holders, not those already moved onto records, and returns the first
     * match across sequences in insertion order.
     */
    private static synchronized CaptureHolder getCaptureHolderForSeqId(SequenceIdentifier sId) {
        for (List<CaptureHolder> holders : getInstance().mCaptureHolderMap.values()) {
            for (CaptureHolder holder : holders) {
                if (Objects.equals(holder.mSeqId, sId)) {
                    return holder;
                }
            }
        }
        return null;
    }

    public static synchronized boolean isCaptureQueueEmpty() {
        return getInstance().mCaptureRecordMap.size() == 0;
    }

    public static synchronized int captureRecordSize() {
        return getInstance().mCaptureRecordMap.size();
    }

    /**
     * Returns a copy of the keys, so the caller can iterate it without holding the class lock.
     */
    public static synchronized Set<SequenceIdentifier> getOutstandingCaptureRecords() {
        ImageCaptureManager instance = getInstance();
        Set<SequenceIdentifier> arraySet = new ArraySet<>(instance.mCaptureRecordMap.size());
        arraySet.addAll(instance.mCaptureRecordMap.keySet());
        return arraySet;
    }

    @SuppressLint({"LogConditional"})
    public static synchronized void dumpCaptureQueue() {
        if (Util.DEBUG) {
            ImageCaptureManager instance = getInstance();
            Log.d(TAG, "Outstanding Capture Queue:" + captureRecordSize());
            for (CaptureRecord record : instance.mCaptureRecordMap.values()) {
                Log.d(TAG, record.toString());
            }
            Log.d(TAG, "Outstanding Capture Map:" + instance.mCaptureHolderMap.size());
            for (Map.Entry<SequenceIdentifier, List<CaptureHolder>> entry : instance.mCaptureHolderMap.entrySet()) {
                Log.d(TAG, "mCaptureHolderMap " + entry.getKey() + ":" + Arrays.toString(entry.getValue().toArray()));
            }
            Log.d(TAG, "Outstanding Unprocessed Images:" + instance.mUnprocessedImages.size());
            for (Map.Entry<Long, List<ImageWrapper>> entry : instance.mUnprocessedImages.entrySet()) {
                Log.d(TAG, "image timestamp:" + entry.getKey() + " count:" + entry.getValue().size());
            }
        }
    }

    /**
     * Only sets the flag on every outstanding record; nothing is removed or released here.
     */
    public static synchronized void markExitBeforeDone() {
        for (CaptureRecord captureRecord : getInstance().mCaptureRecordMap.values()) {
            captureRecord.mExitBeforeDone = true;
        }
    }

    /**
     * Stores the answer under REVIEW_ACCEPT, which processCapture reads to choose between saving
     * and discarding. With skipReview only the flag and the listener are stored. If no pending
     * holder is left, the record already has its frames, so processing runs now. Otherwise
     * checkForProcessing runs, and it waits until that holder is complete. An unknown id throws.
     */
    public static synchronized void setReviewResult(SequenceIdentifier seqId, boolean skipReview, boolean saveResult, SetResultListener listener) {
        ImageCaptureRecord record = getInstance().mCaptureRecordMap.get(seqId);
        if (record != null) {
            record.mShotBundle.putBoolean("REVIEW_ACCEPT", saveResult);
            CaptureHolder holder = getCaptureHolderForSeqId(seqId);
            record.mSetResultListener = new WeakReference<>(listener);
            if (skipReview) {
                return;
            }
            if (holder == null) {
                processCapture(record);
                return;
            } else {
                checkForProcessing(holder);
                return;
            }
        }
        throw new RuntimeException("Setting result on invalid capture!");
    }

    /**
     * Returns false only for a missing tag or a missing holder list. OCR mode, an unknown record
     * and MCF captures all return true without creating a holder.
     */
    public static synchronized boolean onCaptureStarted(String cameraId, CaptureRequest request, long timestamp) {
        if (SettingsHelper.isOCRMode()) {
            return true;
        }
        ImageCaptureManager instance = getInstance();
        // The tag must be the SequenceIdentifier attached when the request was built; any other
        // tag type makes this cast throw ClassCastException.
        SequenceIdentifier seqId = (SequenceIdentifier) request.getTag();
        if (seqId == null) {
            Log.e(TAG, "CaptureRequest tag is null!");
            return false;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onCaptureStarted timestamp:" + timestamp + " " + seqId);
        }
        ImageCaptureRecord record;
        try {
            record = getCaptureRecord(seqId);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "No capture record found for timestamp:" + timestamp + " " + seqId);
            return true;
        }
        // MCF captures need no capture holder here
        if (seqId.mMcfInstanceId != null && record.mMcfCapture) {
            return true;
        }
        List<CaptureHolder> holders = instance.mCaptureHolderMap.get(seqId);
        if (holders == null) {
            Log.e(TAG, "No capture holders for " + seqId);
            return false;
        }
        // The record's own start hook is skipped while the save queue is flagged full, but the
        // holder below is still created.
        if (!isSaveQueueFull()) {
            record.onCaptureStarted();
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onCaptureStarted -> creating new CaptureHolder for " + seqId);
        }
        // One holder per started frame, so a multi-frame sequence collects several holders in the
        // same list.
        CaptureHolder holder = new CaptureHolder();
        holder.mSeqId = seqId;
        holder.mRequest = request;
        holder.mCameraId = cameraId;
        holder.mSensorTimestamp = timestamp;
        holder.mCaptureTimestamp = System.currentTimeMillis();
        holder.mReprocessType = seqId.mReprocessType;
        holders.add(holder);
        // The image came before this callback. The first buffered image for this timestamp is
        // claimed; the lookup uses the timestamp only, and the list stays in the map even after it
        // is emptied.
        if (instance.mUnprocessedImages.containsKey(timestamp) && !instance.mUnprocessedImages.get(timestamp).isEmpty()) {
            if (Util.DEBUG) {
                Log.d(TAG, "onCaptureStarted -> Found an unprocessed image for " + seqId);
            }
            processOnImage(holder, instance.mUnprocessedImages.get(timestamp).remove(0));
        }
        return true;
    }

    /**
     * Scans pending holders only and returns the first one whose raw slot holds a RAW_SENSOR
     * image, or null if none does.
     */
    public static CaptureHolder getRawCaptureHolder() {
        for (List<CaptureHolder> holdList : getInstance().mCaptureHolderMap.values()) {
            for (CaptureHolder holder : holdList) {
                if (holder.mRawImage != null && holder.mRawImage.getFormat() == ImageFormat.RAW_SENSOR) {
                    return holder;
                }
            }
        }
        return null;
    }

    public static synchronized boolean onCaptureCompleted(String cameraId, CaptureRequest request, TotalCaptureResult result) {
        if (SettingsHelper.isOCRMode()) {
            return true;
        }
        ImageCaptureManager instance = getInstance();
        SequenceIdentifier seqId = (SequenceIdentifier) request.getTag();
        if (seqId == null) {
            Log.e(TAG, "CaptureRequest tag is null!");
            return false;
        }
        // The sensor timestamp is the key shared with onCaptureStarted and the image callbacks.
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp == null) {
            Log.e(TAG, "CaptureResult timestamp is null");
            return false;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onCaptureCompleted timestamp:" + timestamp + " " + seqId);
        }
        ImageCaptureRecord record;
        try {
            record = getCaptureRecord(seqId);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "No capture record found for timestamp:" + timestamp + " " + seqId);
            return true;
        }
        // For an MCF record the result goes to MCF instead of to a holder. In dual mono slaved
        // mode only the back mono camera's result is forwarded this way; results from the other
        // camera fall through to the holder matching below.
        if (seqId.mMcfInstanceId != null && record.mMcfCapture) {
            synchronized (PhotoMode.mMcfHoldersLock) {
                if (!SettingsHelper.isDualMonoOnlySlaved() || cameraId.equals(SettingsManager.getBackMonoCamera())) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Sending result to MCF");
                    }
                    sendMcfOnCaptureCompleted(cameraId, request, result, seqId);
                    return true;
                }
            }
        }
        List<CaptureHolder> holders = instance.mCaptureHolderMap.get(seqId);
        if (holders == null) {
            Log.e(TAG, "No CaptureHolders for " + seqId);
            return false;
        }
        // A result for a sequence whose start callback has not run yet finds no holder; it is not
        // stored, and true is returned.
        if (holders.isEmpty()) {
            if (Util.DEBUG) {
                Log.e(TAG, "CaptureHolders is empty, need to keep waiting.");
            }
            return true;
        }
        // The record's completion hook runs only when the queue is not full and the exposure time
        // setting counts as too long.
        if (!isSaveQueueFull() && SettingsHelper.isExposureTimeTooLong()) {
            record.onCaptureCompleted();
        }
        // Attach the result to the first holder still waiting for one
        CaptureHolder pendingHolder = null;
        // Results are paired in holder order, not by timestamp, so the nth result of a sequence
        // goes to the first holder that has none.
        for (CaptureHolder holder : holders) {
            if (holder.mResult != null) {
                continue;
            }
            if (Util.DEBUG) {
                Log.d(TAG, "onCaptureCompleted -> update capture result for " + seqId);
            }
            holder.mResult = result;
            pendingHolder = holder;
            break;
        }
        if (pendingHolder == null) {
            Log.e(TAG, "No CaptureHolder matching seqId:" + seqId);
            return false;
        }
        if (instance.mQcfaCaptureListener != null) {
            instance.mQcfaCaptureListener.onCaptureComplete();
        }
        // Completes the holder if its image is already attached; otherwise the holder waits for
        // onImage.
        checkForProcessing(pendingHolder);
        return true;
    }

    /**
     * Returns false only for a null id. Cancelling an id that is no longer registered returns true
     * and does nothing else.
     */
    public static synchronized boolean onCaptureCanceled(SequenceIdentifier seqId) {
        boolean handled;
        if (seqId == null) {
            Log.e(TAG, "CaptureRequest tag is null!");
            handled = false;
        } else if (getInstance().mCaptureRecordMap.get(seqId) != null) {
            removeCaptureRecord(seqId);
            handled = true;
        } else {
            Log.e(TAG, "onCaptureCanceled is fast!");
            handled = true;
        }
        return handled;
    }

    /**
     * Matches on camera id, sensor timestamp and an empty mImage slot, taking the first match in
     * insertion order. An unmatched image is buffered under its timestamp until onCaptureStarted
     * claims it or clearZslImages closes it.
     */
    private static synchronized void onImage(String cameraId, @NonNull ImageReaderWrapper.ImageWrapper image) {
        ImageCaptureManager instance = getInstance();
        Long timestamp = image.getTimestamp();
        if (Util.DEBUG) {
            Log.d(TAG, "enter onImage " + timestamp);
        }
        CaptureHolder pendingHolder = null;
        Iterator<List<CaptureHolder>> it = instance.mCaptureHolderMap.values().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Iterator<CaptureHolder> holderIt = it.next().iterator();
            while (true) {
                if (holderIt.hasNext()) {
                    CaptureHolder captureHolder = holderIt.next();
                    if (Objects.equals(captureHolder.mCameraId, cameraId) && captureHolder.mSensorTimestamp == timestamp && captureHolder.mImage == null) {
                        pendingHolder = captureHolder;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (pendingHolder != null) {
                break;
            }
        }
        if (pendingHolder != null) {
            processOnImage(pendingHolder, image);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "onImage -> no CaptureHolder for " + timestamp + " so putting image into the unprocessed images map");
            }
            // A list per timestamp lets several images share one timestamp, for example a raw and
            // a jpeg of the same frame.
            List<ImageWrapper> images = instance.mUnprocessedImages.get(timestamp);
            if (images == null) {
                images = new ArrayList<>(1);
            }
            images.add(image);
            instance.mUnprocessedImages.put(timestamp, images);
        }
        // Runs on the reader callback thread while the class lock is still held.
        if (instance.mImageReceivedListener != null) {
            instance.mImageReceivedListener.onImageReceived();
        }
    }

    /**
     * Stores the image on the holder and then tries to complete it. Both callers already hold the
     * class lock.
     */
    private static synchronized void processOnImage(CaptureHolder captureHolder, ImageWrapper image) {
        if (Util.DEBUG) {
            Log.d(TAG, "processOnImage " + captureHolder + " image.timestamp=" + image.getTimestamp() + " image.format=" + image.getFormat());
        }
        ImageCaptureManager instance = getInstance();
        Long timestamp = image.getTimestamp();
        // During a QCFA capture, a RAW_SENSOR image becomes the reprocess source. The method
        // returns before checkForProcessing, so this holder is not processed until the raw frame
        // has been fed back through passRawImageToHAL.
        if (SettingsHelper.isQcfaCaptureOngoing() && image.getFormat() == ImageFormat.RAW_SENSOR) {
            captureHolder.mIsQcfa = true;
            captureHolder.mRawImage = image;
            instance.mReprocCaptureHolder = captureHolder;
            if (Util.DEBUG) {
                Log.d(TAG, "RAW_SENSOR onImage timestamp:" + timestamp + " " + captureHolder.mSeqId);
            }
            if (instance.mQcfaCaptureListener != null) {
                instance.mQcfaCaptureListener.onImage();
            }
            return;
        }
        // A hardware-QCFA session-1 jpeg only signals the listener here, then continues through
        // normal handling below.
        if (SettingsHelper.isQcfaMode() && SettingsHelper.isHwQcfa() && SettingsHelper.isQcfaSession(1) && ImageFormat.JPEG == image.getFormat()) {
            if (Util.DEBUG) {
                Log.d(TAG, "hw qcfa onImage");
            }
            if (instance.mQcfaCaptureListener != null) {
                instance.mQcfaCaptureListener.onImage();
            }
        }
        // RAW_SENSOR and RAW_PRIVATE fill the raw slot and every other format fills mImage. onImage matches
        // only holders with an empty mImage, so a raw and a jpeg with the same timestamp can both
        // land on one holder.
        if (image.getFormat() == ImageFormat.RAW_PRIVATE || image.getFormat() == ImageFormat.RAW_SENSOR) {
            captureHolder.mRawImage = image;
        } else {
            captureHolder.mImage = image;
        }
        // Returns at once unless request, result and the needed images are all present.
        checkForProcessing(captureHolder);
    }

    /**
     * Closes under the writer lock, so no enqueue can overlap the close. It then clears the ZSL
     * cache, every pending holder of every sequence and all buffered images; records stay
     * registered.
     */
    public static void closeReprocWriter(String cameraId) {
        if (Util.DEBUG) {
            Log.d(TAG, "closeReprocWriter cid:" + cameraId);
        }
        ImageCaptureManager instance = getInstance();
        ReprocWriterHolder holder = instance.mReprocWriterMap.get(cameraId);
        if (holder != null) {
            synchronized (holder.mImageWriterLock) {
                if (holder.mImageWriter != null) {
                    holder.mImageWriter.close();
                    holder.mImageWriter = null;
                }
            }
        }
        instance.mReprocWriterMap.remove(cameraId);
        clearZslImages();
    }

    /**
     * Buffer count: software QCFA session 2 uses 1. Otherwise an MCF-capable mode reads the count
     * from the JSON config for this camera, whose id must parse as an integer or parseInt throws
     * NumberFormatException. Every other case uses 7. The new holder then replaces any map entry
     * for the camera.
     */
    public static void setupReprocSurfaceWriter(Surface inputSurface, String cameraId) {
        if (Util.DEBUG) {
            Log.d(TAG, "setupReprocSurfaceWriter cid:" + cameraId);
        }
        ImageCaptureManager instance = getInstance();
        ReprocWriterHolder holder = new ReprocWriterHolder();
        synchronized (holder.mImageWriterLock) {
            int bufferCount = DEFAULT_REPROC_WRITE_BUFFER_CNT;
            if (!SettingsHelper.isQcfaMode() || SettingsHelper.isHwQcfa() || !SettingsHelper.isQcfaSession(2)) {
                if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                    JsonConfig.Mode configMode = JsonConfig.Mode.getMode(SettingsHelper.isDualCamera(), SettingsHelper.isDualDepthMode(), SettingsHelper.isDualLogicalCamera(), SettingsHelper.isDualLogicalDepthMode(), SettingsHelper.isDualStreamDepthSupportedByRamSize());
                    bufferCount = JsonConfig.getBufferCnt(JsonConfig.Path.OUTPUT, Integer.parseInt(cameraId), configMode);
                }
            } else {
                bufferCount = DEFAULT_QCFA_REPROC_WRITE_BUFFER_CNT;
            }
            if (Util.DEBUG) {
                Log.d(TAG, "cameraId:" + cameraId + " MCF_REPROC_BUFFER_CNT:" + bufferCount);
            }
            // In a software QCFA session 2, the current camera's old writer is closed first, but
            // only while a QCFA capture is in progress.
            if (SettingsHelper.isQcfaMode() && !SettingsHelper.isHwQcfa() && SettingsHelper.isQcfaSession(2)) {
                closeQcfaReprocWriter();
            }
            if (Util.DEBUG) {
                Log.d(TAG, "ImageWriter created");
            }
            // The writer feeds the session's reprocess input surface with up to bufferCount queued
            // images.
            holder.mImageWriter = ImageWriter.newInstance(inputSurface, bufferCount);
            holder.mImageWriter.setOnImageReleasedListener(writer -> {
                if (Util.DEBUG) {
                    Log.d(TAG, "ImageWriter released image");
                }
            }, instance.mHandler);
            // MCF receives the same writer and buffer count, so it can queue reprocess input
            // itself.
            if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                Mcf.openReprocess(cameraId, holder.mImageWriter, bufferCount);
            }
        }
        instance.mReprocWriterMap.put(cameraId, holder);
    }

    /**
     * Requires a writer for the current camera and a raw image stored on mReprocCaptureHolder by
     * processOnImage. The raw frame is copied into a dequeued writer buffer and queued; the holder
     * keeps its own raw image. Outside QCFA session 2 it only logs.
     */
    public static void passRawImageToHAL() {
        if (SettingsHelper.isQcfaMode() && SettingsHelper.isQcfaSession(2)) {
            if (Util.DEBUG) {
                Log.d(TAG, "start pass raw to HAL");
            }
            ImageCaptureManager instance = getInstance();
            String currentCameraId = SettingsManager.getCurrentCameraId();
            ReprocWriterHolder holder = instance.mReprocWriterMap.get(currentCameraId);
            ImageWrapper tempRawImage = instance.mReprocCaptureHolder.mRawImage;
            Image newHalImage = holder.mImageWriter.dequeueInputImage();
            tempRawImage.copyTo(newHalImage);
            holder.mImageWriter.queueInputImage(newHalImage);
            if (Util.DEBUG) {
                Log.d(TAG, "end pass raw to HAL");
                return;
            }
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "passRawImageToHAL: NOT QCFA MODE");
        }
    }

    /**
     * Does nothing unless a QCFA capture is in progress. The map entry is kept with a null writer,
     * so a later setup replaces it.
     */
    private static void closeQcfaReprocWriter() {
        if (!SettingsHelper.isQcfaCaptureOngoing()) {
            return;
        }
        ImageCaptureManager instance = getInstance();
        String currentCameraId = SettingsManager.getCurrentCameraId();
        ReprocWriterHolder holder = instance.mReprocWriterMap.get(currentCameraId);
        if (holder != null && holder.mImageWriter != null) {
            holder.mImageWriter.close();
            holder.mImageWriter = null;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "ImageWriter closed");
        }
    }

    /**
     * Logs only; ZSL holders are created from images in onZslImage, not from start callbacks.
     */
    public static synchronized void onZslCaptureStarted(CaptureRequest request, long timestamp) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onZslCaptureStarted timestamp:" + timestamp);
        }
    }

    /**
     * MCF modes forward the result to MCF. Other reprocess-capable modes cache it and fill the
     * cached holder if its image came first; onZslImage covers the opposite order. Modes without
     * either feature only log.
     */
    public static synchronized void onZslCaptureCompleted(String cameraId, CaptureRequest request, TotalCaptureResult result) {
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (SettingsHelper.isReprocessingSupportedByCurrentMode() || SettingsHelper.isMcfSupportedByCurrentMode()) {
            if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                synchronized (PhotoMode.mMcfHoldersLock) {
                    if (!SettingsHelper.isDualMonoOnlySlaved() || cameraId.equals(SettingsManager.getBackMonoCamera())) {
                        sendMcfOnCaptureCompleted(cameraId, request, result, (SequenceIdentifier) request.getTag());
                    }
                }
            } else {
                ImageCaptureManager instance = getInstance();
                // This put can evict the oldest cached result once more than ZSL_DEPTH are held.
                instance.mZslResultMap.put(timestamp, result);
                CaptureHolder holder = instance.mZslCaptureMap.get(timestamp);
                if (holder != null) {
                    holder.mRequest = request;
                    holder.mResult = result;
                }
            }
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "onZslCaptureCompleted timestamp:" + timestamp);
        }
    }

    /**
     * Cached holders carry no sequence id or camera id; they are matched only by timestamp and are
     * picked by queueZslCapture.
     */
    private static synchronized void onZslImage(ImageWrapper image) {
        if (image == null) {
            return;
        }
        ImageCaptureManager instance = getInstance();
        CaptureHolder captureHolder = new CaptureHolder();
        captureHolder.mImage = image;
        captureHolder.mSensorTimestamp = image.getTimestamp();
        TotalCaptureResult result = instance.mZslResultMap.get(captureHolder.mSensorTimestamp);
        if (result != null) {
            captureHolder.mRequest = result.getRequest();
            captureHolder.mResult = result;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "onZslImage storing image in zsl map for timestamp:" + captureHolder.mSensorTimestamp);
        }
        instance.mZslCaptureMap.put(captureHolder.mSensorTimestamp, captureHolder);
    }

    /**
     * Releases images in the ZSL cache, in every pending holder and in the unprocessed buffer,
     * then empties all three maps. Holders already moved onto records are left alone.
     */
    private static synchronized void clearZslImages() {
        if (Util.DEBUG) {
            Log.d(TAG, "clearZslImages");
        }
        ImageCaptureManager instance = getInstance();
        for (CaptureHolder holder : instance.mZslCaptureMap.values()) {
            releaseImages(holder);
        }
        instance.mZslCaptureMap.clear();
        for (List<CaptureHolder> list : instance.mCaptureHolderMap.values()) {
            for (CaptureHolder holder : list) {
                releaseImages(holder);
            }
            list.clear();
        }
        instance.mCaptureHolderMap.clear();
        for (List<ImageReaderWrapper.ImageWrapper> images : instance.mUnprocessedImages.values()) {
            for (ImageReaderWrapper.ImageWrapper image : images) {
                image.close();
            }
            images.clear();
        }
        instance.mUnprocessedImages.clear();
    }

    /**
     * Picks the oldest cached holder that has image, result and request, and removes it from the
     * cache so eviction cannot close its image. Its image is queued into the current camera's
     * writer, and its result is returned. Returns null when the cache is empty or no holder is
     * complete.
     */
    public static synchronized TotalCaptureResult queueZslCapture() {
        if (Util.DEBUG) {
            Log.d(TAG, "queueZslCapture");
        }
        ImageCaptureManager instance = getInstance();
        if (!instance.mZslCaptureMap.isEmpty()) {
            CaptureHolder fullReadyHolder = null;
            Iterator<CaptureHolder> it = instance.mZslCaptureMap.values().iterator();
            while (true) {
                if (it.hasNext()) {
                    CaptureHolder holder = it.next();
                    if (holder.mImage != null && holder.mResult != null && holder.mRequest != null) {
                        fullReadyHolder = holder;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (fullReadyHolder != null) {
                instance.mReprocCaptureHolder = instance.mZslCaptureMap.remove(fullReadyHolder.mSensorTimestamp);
                if (instance.mReprocCaptureHolder == null) {
                    Log.e(TAG, "Attempting to remove recently found capture failed!");
                    return null;
                }
                ReprocWriterHolder writerHolder = instance.mReprocWriterMap.get(SettingsManager.getCurrentCameraId());
                if (writerHolder != null) {
                    synchronized (writerHolder.mImageWriterLock) {
                        // Enqueued under the writer lock so it cannot overlap closeReprocWriter or
                        // a writer replacement.
                        instance.mReprocCaptureHolder.mImage.enqueueAt(writerHolder.mImageWriter);
                    }
                }
                // The result is returned even when the current camera has no writer and nothing
                // was enqueued.
                return instance.mReprocCaptureHolder.mResult;
            }
            if (Util.DEBUG) {
                Log.d(TAG, "No capture result with image, result, and request populated");
            }
            dumpZslQueue();
            return null;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "ZSL queue is empty");
        }
        return null;
    }

    @SuppressLint({"LogConditional"})
    private static void dumpZslQueue() {
        if (Util.DEBUG) {
            for (CaptureHolder holder : getInstance().mZslCaptureMap.values()) {
                Log.d(TAG, "    " + holder);
            }
        }
    }

    /**
     * Waits until request and result are set, and an image is present unless only raw files are
     * saved. A record with mRaw also waits for the raw image. Complete holders move from the
     * pending list onto the record, listeners are told, and processing may start.
     */
    private static synchronized void checkForProcessing(CaptureHolder captureHolder) {
        if (Util.DEBUG) {
            Log.d(TAG, "checkForProcessing " + captureHolder);
        }
        ReprocessType type = ReprocessType.INVALID;
        if (captureHolder.mRequest == null || captureHolder.mResult == null) {
            return;
        }
        if (captureHolder.mImage == null && !SettingsHelper.isFileFormatRawOnly()) {
            return;
        }
        ImageCaptureRecord temp;
        try {
            temp = getCaptureRecord(captureHolder.mSeqId);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "checkForProcessing -> no record matching " + captureHolder.mSeqId);
            releaseImages(captureHolder);
            for (CaptureHolder holder : getInstance().mCaptureHolderMap.get(captureHolder.mSeqId)) {
                releaseImages(holder);
            }
            getInstance().mCaptureHolderMap.remove(captureHolder.mSeqId);
            return;
        }
        // A raw capture also waits for its raw image
        if (temp.mRaw && captureHolder.mRawImage == null) {
            return;
        }
        ImageCaptureRecord record = temp;
        // A multi-shot frame increments the parent's counter unless the queue is full. It then
        // gets a copied record with an id derived from the parent and the counter, for example
        // counter 2 becoming 3 gives the id made from (parent, 3). The holder is relabelled to
        // that id, and addCaptureRecord registers the copy with its own empty list.
        if (ShotType.MULTI == temp.mShotType) {
            if (!isSaveQueueFull()) {
                temp.mMsCount++;
            }
            // Each multi-shot frame gets its own record
            record = new ImageCaptureRecord(temp);
            record.mSeqId = SequenceIdentifier.getNewInstance(temp.mSeqId, temp.mMsCount);
            captureHolder.mSeqId = record.mSeqId;
            addCaptureRecord(record);
        }
        // Looked up by the parent id, because onCaptureStarted put the holder in the parent's list
        // before any relabelling.
        List<CaptureHolder> holders = getInstance().mCaptureHolderMap.get(temp.mSeqId);
        int index = holders.indexOf(captureHolder);
        if (index == -1) {
            throw new RuntimeException("No CaptureHolder found in map for " + captureHolder);
        }
        holders.remove(index);
        record.mCaptureHolders.add(captureHolder);
        // Listeners receive the holder's id after any multi-shot relabelling, along with its
        // sensor timestamp.
        for (Map.Entry<CaptureQueueListener, Handler> entry : getInstance().mCaptureListeners.entrySet()) {
            Handler handler = entry.getValue();
            if (handler != null) {
                handler.post(() -> entry.getKey().onJpegImageReceived(captureHolder.mSeqId, captureHolder.mSensorTimestamp));
            } else {
                entry.getKey().onJpegImageReceived(captureHolder.mSeqId, captureHolder.mSensorTimestamp);
            }
        }
        // Processing starts here only for records whose reprocess type is INVALID, or when the
        // store-all-jpegs setting is on. Other records wait for an explicit processCapture with
        // the chosen type.
        if (record.mReprocessType == type || SettingsManager.get(SettingsManager.MCF_STORE_ALL_JPEGS).getValue()) {
            processCapture(record);
        }
    }

    /**
     * Uses the record's own reprocess type to pick which frame to save.
     */
    public static void processCapture(ImageCaptureRecord record) {
        processCapture(record, record.mReprocessType);
    }

    /**
     * One holder gives its image, plus its raw image for a raw record. With several holders, a
     * depth-render record takes the frame whose instance tag matches the render and keeps the
     * others as originals. Any other record takes the first holder of the requested type, then
     * falls back to the first holder. Raw data is only taken in the single-holder case.
     */
    public static void processCapture(ImageCaptureRecord record, ReprocessType reprocessType) {
        ByteBuffer rawData;
        ByteBuffer data = null;
        // getBoolean yields false for a missing key, so containsKey is what tells "no answer yet"
        // apart from a rejection.
        boolean reviewRequired = record.mShotBundle.getBoolean("REVIEW_REQUIRED");
        boolean reviewResultAvailable = record.mShotBundle.containsKey("REVIEW_ACCEPT");
        boolean saveImage = record.mShotBundle.getBoolean("REVIEW_ACCEPT");
        if (record.mCaptureHolders.size() == 1) {
            data = record.mCaptureHolders.get(0).getImageData();
            if (record.mRaw) {
                rawData = record.mCaptureHolders.get(0).getImageData(true);
            } else {
                rawData = null;
            }
            record.mCaptureHolders.get(0).mCanRelease = true;
        } else {
            if (record.mCaptureHolders.size() > 1) {
                if (Util.DEBUG) {
                    Log.d(TAG, "record has " + record.mCaptureHolders.size() + " captures");
                }
                if (record.mInstanceType == Mcf.InstanceType.DEPTH_RENDER || record.mInstanceType == Mcf.InstanceType.ZSL_DEPTH_RENDER || record.mInstanceType == Mcf.InstanceType.SF_DEPTH) {
                    McfDepthRender depthRenderData = record.mMcfAuxData.get(McfAuxiliaryData.DEPTHRENDER);
                    if (depthRenderData != null) {
                        Iterator<CaptureHolder> it = record.mCaptureHolders.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            CaptureHolder captureHolder = it.next();
                            if (captureHolder.mSeqId.mMcfInstanceId.mInstanceTag == depthRenderData.getInstance().mInstanceTag) {
                                data = captureHolder.getImageData();
                            } else {
                                // Keep a copy of the original frame next to the rendered one
                                ByteBuffer original = captureHolder.getImageData();
                                // Assumes position 0 and limit equal to capacity; otherwise get
                                // throws BufferUnderflowException. The copy keeps the original
                                // frame after the holder is marked releasable.
                                byte[] bytes = new byte[original.capacity()];
                                original.get(bytes);
                                record.mAuxImages.put(ImageCaptureRecord.AuxiliaryImage.DEPTH_RENDER_ORIGINAL, ByteBuffer.wrap(bytes));
                            }
                            captureHolder.mCanRelease = true;
                        }
                    }
                } else {
                    Iterator<CaptureHolder> it = record.mCaptureHolders.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        CaptureHolder holder = it.next();
                        if (holder.mReprocessType == reprocessType) {
                            data = holder.getImageData();
                            holder.mCanRelease = true;
                            break;
                        }
                    }
                }
                if (data == null) {
                    data = record.mCaptureHolders.get(0).getImageData();
                    record.mCaptureHolders.get(0).mCanRelease = true;
                }
            }
            rawData = null;
        }
        // A raw record with neither jpeg nor raw data has nothing to save or review yet.
        if (data == null && record.mRaw && rawData == null) {
            return;
        }
        // Background path: falls back to raw data when there is no jpeg. With neither, the job,
        // pending processing and record are dropped and a failure toast is shown. Otherwise the
        // media data is built before removeCaptureRecord closes the holders' images, and is then
        // handed to the job.
        if (record.mIsBgProcessRequire) {
            if (data == null) {
                if (rawData == null) {
                    Log.e(TAG, "BG-Process Job is cancelled.Both Data and raw data are empty for sequence ID =" + record.mSeqId + ", Capture Record " + record);
                    record.mIsBgProcessRequire = false;
                    BgJobManager.cancelJob(record.mSeqId);
                    SaveImageService.removeImageProcessing(record);
                    try {
                        removeCaptureRecord(record.mSeqId);
                    } catch (NoSuchElementException e) {
                    }
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, new ToastUIComponent.ToastFeature(true, true, R.string.capture_failure));
                    return;
                }
                data = rawData;
            }
            record.mIsBgProcessRequire = false;
            record.mAnalyticsLog = true;
            CapturedImageMediaData jpegImage = new CapturedImageMediaData(data, record, reprocessType);
            removeCaptureRecord(record.mSeqId);
            if (Util.DEBUG) {
                Log.d(TAG, "Capture record Queue size: " + captureRecordSize());
            }
            BgJobManager.processBackgroundJob(record.mSeqId, jpegImage);
        } else if (!reviewRequired) {
            if (record.mRaw) {
                saveImage(record, rawData, true, reprocessType);
            }
            if (!SettingsHelper.isFileFormatRawOnly()) {
                saveImage(record, data, false, reprocessType);
            }
            if (record.canRelease()) {
                removeCaptureRecord(record.mSeqId);
            }
        } else if (saveImage) {
            if (SettingsHelper.isServiceMode()) {
                CaptureIntent.ReturnResult returnResult = processForServiceMode(record, data);
                SetResultListener resultListener = record.mSetResultListener.get();
                if (resultListener != null) {
                    resultListener.onResultComplete(returnResult);
                }
            } else {
                saveImage(record, data, reprocessType);
                if (record.mRaw) {
                    saveImage(record, rawData, true, reprocessType);
                }
            }
            removeCaptureRecord(record.mSeqId);
        } else if (reviewResultAvailable) {
            processForAnalytics(record, data);
            removeCaptureRecord(record.mSeqId);
            SaveImageService.removeImageProcessing(record);
        } else {
            ImageReviewListener imageReviewListener = getInstance().mImageReviewListener;
            if (imageReviewListener != null) {
                imageReviewListener.onImageReview(record.mOrientation, data);
            }
        }
    }

    public static void saveImage(@NonNull CapturedImageMediaData image) {
        SaveImageService.saveImage(image);
    }

    private static void saveImage(ImageCaptureRecord record, ByteBuffer data, ReprocessType reprocessType) {
        saveImage(record, data, false, reprocessType);
    }

    /**
     * Analytics logging is turned off for best-shot and comp-shot types. The motion photos divert
     * may take the item. Otherwise it is saved unless the queue is flagged full or a background
     * job owns the record, and in those cases it is dropped with only a debug log.
     */
    private static void saveImage(ImageCaptureRecord record, ByteBuffer data, boolean isRaw, ReprocessType reprocessType) {
        ImageCaptureManager instance = getInstance();
        CapturedImageMediaData mediaData = null;
        record.mAnalyticsLog = !SettingsHelper.isBestShot(reprocessType) && !SettingsHelper.isCompShot(reprocessType);
        if (isRaw) {
            mediaData = new CapturedImageMediaData(data, record, CapturedImageMediaData.SnapType.UNKNOWN, true, reprocessType);
        } else {
            mediaData = new CapturedImageMediaData(data, record, reprocessType);
        }
        // Motion photos may take over the jpeg instead of saving it
        if (!(instance.mMotionPhotosDivert != null ? instance.mMotionPhotosDivert.storeJpegForMotionPhotos(mediaData) : false)) {
            if (!isSaveQueueFull()) {
                if (!record.mIsBgProcessRequire) {
                    SaveImageService.saveImage(mediaData);
                } else if (Util.DEBUG) {
                    Log.d(TAG, "this job is being processed by JMS");
                }
            } else if (Util.DEBUG) {
                Log.d(TAG, "checkSaveQueueIsFull is true");
            }
        }
    }

    /**
     * Refreshes the cached flag from the service's current queue length and returns it.
     */
    public static boolean checkSaveQueueIsFull() {
        int captureSize = SaveImageService.getSaveQueueSize();
        if (captureSize < DEFAULT_MULTI_SHOT_CACHED_CNT) {
            getInstance().mIsSaveQueueFull = false;
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "save queue is full, current cached count = " + captureSize);
            }
            getInstance().mIsSaveQueueFull = true;
        }
        return getInstance().mIsSaveQueueFull;
    }

    public static boolean isSaveQueueFull() {
        return getInstance().mIsSaveQueueFull;
    }

    /**
     * Clears the flag without checking the save service's queue.
     */
    public static void clearSaveQueueFull() {
        getInstance().mIsSaveQueueFull = false;
    }

    /**
     * Builds media data only to read its EXIF for post-capture analytics; nothing is saved.
     */
    private static void processForAnalytics(ImageCaptureRecord record, ByteBuffer data) {
        if (Util.DEBUG) {
            Log.d(TAG, "processForAnalytics");
        }
        CapturedImageMediaData mediaData = new CapturedImageMediaData(data, record);
        mediaData.processExif();
        CameraApp.getInstance().getAnalytics().logPostCapture(mediaData);
    }

    /**
     * With no registered ids for the root, the capture is reviewable only if a pending holder
     * exists. Otherwise every registered id must have a record with at least one holder moved onto
     * it. For example, a root with two derived ids where one has none yields false.
     */
    public static synchronized boolean canReview(SequenceIdentifier seqId) {
        boolean reviewable;
        ImageCaptureManager instance = getInstance();
        ArrayList<SequenceIdentifier> seqIdList = getSequenceListForRoot(seqId);
        CaptureHolder holder = getCaptureHolderForSeqId(seqId);
        boolean hasPending = true;
        if (seqIdList == null || seqIdList.size() <= 0) {
            if (holder == null) {
                hasPending = false;
            }
            reviewable = hasPending;
        } else {
            Iterator<SequenceIdentifier> it = seqIdList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                SequenceIdentifier sId = it.next();
                ImageCaptureRecord record = instance.mCaptureRecordMap.get(sId);
                if (record == null || record.mCaptureHolders.size() == 0) {
                    hasPending = false;
                }
            }
            reviewable = hasPending;
        }
        return reviewable;
    }

    /**
     * Without an extra output target, a bitmap made from the image data is returned inline in the
     * result intent. With one, the image is saved. The result code is -1, the value of
     * Activity.RESULT_OK.
     */
    private static CaptureIntent.ReturnResult processForServiceMode(ImageCaptureRecord record, ByteBuffer data) {
        if (Util.DEBUG) {
            Log.d(TAG, "processForServiceMode");
        }
        CaptureIntent.ReturnResult returnResult = new CaptureIntent.ReturnResult();
        record.mAnalyticsLog = true;
        CapturedImageMediaData image = new CapturedImageMediaData(data, record);
        if (record.mExtraOutput == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "processForServiceMode extraOutput is null creatinga scaled bitmap for activity result");
            }
            Bitmap bitmap = Util.createBitmap(image.getByteBuffer(), 51200);
            if (bitmap != null) {
                returnResult.setResultData(CaptureIntent.getInlineIntent(bitmap));
            }
        } else {
            SaveImageService.saveImage(image);
        }
        returnResult.setResult(-1);
        return returnResult;
    }

    /**
     * Example: sequence 3 and instance 5 give (3 << 16) | 5 = 196613. Instance ids above 0xFFFF
     * spill into the sequence bits. A dual logical camera sends the same result once for each
     * physical camera id.
     */
    private static void sendMcfOnCaptureCompleted(@NonNull String cameraId, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result, @Nullable SequenceIdentifier seqId) {
        int mcfInstanceId;
        // Sequence id in the upper 16 bits, MCF instance id in the lower bits
        if (seqId == null || seqId.mMcfInstanceId == null) {
            mcfInstanceId = -1;
        } else {
            mcfInstanceId = (seqId.mSeqId << 16) | seqId.mMcfInstanceId.mInstanceId;
        }
        if (SettingsHelper.isDualLogicalCamera()) {
            Mcf.onCaptureCompleted(SettingsHelper.getMainPhysicalCameraId(), request, result, mcfInstanceId);
            Mcf.onCaptureCompleted(SettingsHelper.getAuxPhysicalCameraId(), request, result, mcfInstanceId);
            return;
        }
        Mcf.onCaptureCompleted(cameraId, request, result, mcfInstanceId);
    }

    /**
     * Passing null turns diversion off, so saveImage saves every item normally.
     */
    public static void setMotionPhotosDivert(MotionPhotosJpegDivert motionPhotosJpegDivert) {
        getInstance().mMotionPhotosDivert = motionPhotosJpegDivert;
    }

    /**
     * Drains every image queued on the reader in one callback and passes each one to onImage in
     * order. An IllegalStateException stops the drain and is logged; images already passed on are
     * unaffected.
     */
    public static class OnImageAvailable implements ImageReaderWrapper.OnImageAvailableListener {
        private final String mCameraId;

        private OnImageAvailable(String cameraId) {
            this.mCameraId = cameraId;
        }

        @Override
        public void onImageAvailable(ImageReaderWrapper reader) {
            try {
                ImageWrapper image = reader.acquireNextImage();
                while (image != null) {
                    ImageCaptureManager.onImage(this.mCameraId, image);
                    image = reader.acquireNextImage();
                }
            } catch (IllegalStateException e) {
                Log.e(ImageCaptureManager.TAG, "onImage", e);
            }
        }
    }
}
