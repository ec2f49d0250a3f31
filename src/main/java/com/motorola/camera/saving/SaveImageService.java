/*
 * Queues captured photos, writes them to storage and registers them, along with videos,
 * cinemagraphs and timelapse clips, in the Android media store. Work runs on two handler threads.
 * The save thread pops ImageContainers from a memory-accounted queue, reads and edits EXIF and
 * XMP, crops and writes the file. The media-store thread inserts or updates provider rows through
 * the ContentProviderClient its MediaStoreThread holds. Photos still being processed get a
 * placeholder row early, and the final insert finds that entry in mProcessingRecords and updates
 * the row instead of adding a new one. Results reach registered SaveListeners through runnables
 * posted on CameraApp, and canSave gates new captures on the bytes still waiting in the queue.
 */
package com.motorola.camera.saving;

import android.app.ActivityManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.BurstShotFileUtils;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Geographic;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.analytics.SynchronizedBundle;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.provider.BgCaptureRecord;
import com.motorola.camera.background.provider.BgCaptureRecordRepository;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.cinemagraph.CinemagraphEngine;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.instrumentreport.CalibrationData;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxBinData;
import com.motorola.camera.mcf.McfAuxFrameData;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfDepthRender;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.photometadata.MotMakerNotesParser;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.provider.photos.PhotosProvider;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.service.WatermarkEditorService;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.utility.ExifUtility;
import com.motorola.camera.utility.FileUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SaveImageService {

    private final static String TAG = SaveImageService.class.getSimpleName();

    /**
     * Authority of the media provider. writeJpeg inserts an extra-output file into the media store
     * itself only when its content URI has a different authority and a path containing DCIM.
     */
    private final static String AUTHORITY_MEDIA = "media";
    /**
     * Joins width and height into the video RESOLUTION column, so 1920 and 1080 become
     * "1920x1080".
     */
    private final static String MEDIA_RESOLUTION_FORMAT_SEPARATOR = "x";
    private final static String PERIOD = ".";
    private final static String UNDERSCORE = "_";
    /**
     * Selection used by insertMediaStore's retry loop to delete any row whose file path equals the
     * path about to be inserted, so the next attempt starts without a row for that path.
     */
    private final static String DATA_SELECTION = MediaStore.Files.FileColumns.DATA + " = ?";
    private final static String VIDEO_DATA_SELECTION = MediaStore.Video.Media.DATA + " = ?";
    /**
     * Patterns used by correctExifInfo. The two GPS patterns are formatted in UTC, and the time
     * pattern yields rational triples such as "14/1,05/1,09/1" for 14:05:09.
     */
    private final static String GPS_DATE_FORMAT_STR = "yyyy:MM:dd";
    private final static String GPS_TIME_FORMAT_STR = "HH/1,mm/1,ss/1";
    private final static String DATETIME_FORMAT_STR = "yyyy:MM:dd HH:mm:ss";

    /**
     * cropForInstaPrint passes the reciprocal, 1.5, to getSizeForNewRatio as the target
     * width-to-height ratio.
     */
    private static final float INSTA_PRINT_RATIO = 2f / 3f;
    /**
     * Fraction of the width and of the height that cropForUltraWide keeps. A 4000-pixel-wide frame
     * keeps 1666 pixels.
     */
    private static final float ULTRA_WIDE_FOV_HORIZ = 0.41666666f;
    private static final float ULTRA_WIDE_FOV_VERT = 0.41666666f;

    /**
     * Bundle key for the absolute file path, shared by processing entries, media-store bundles and
     * the listener notifications built from them.
     */
    public static final String FILE_PATH = "file_path";

    /**
     * Byte budget for images waiting in mSaveQueue, fixed in the constructor from the device
     * memory class. canSave and processImage compare it against the queued bytes.
     */
    private final long mMaxAvailableMemory;
    /**
     * Set once by startService, which the constructor runs on whatever thread first touches the
     * singleton. Volatile, so the save thread, the media-store thread and callers all see the
     * assigned handlers.
     */
    private volatile Handler mServiceHandler;
    private volatile Handler mMediaStoreHandler;
    /**
     * Weak-keyed set, so a listener that nothing else references can drop out without
     * removeSaveListener. Every iteration and change synchronizes on the set itself.
     */
    private final Set<SaveListener> mSaveListeners = Collections.newSetFromMap(new WeakHashMap<SaveListener, Boolean>());
    /**
     * Pending video media-store updates. Each updateMediaStoreAsync call adds one entry and posts
     * one runnable that polls one, so entries are consumed in the order they were offered.
     */
    private final LinkedBlockingQueue<UpdateContainer> mUpdateQueue = new LinkedBlockingQueue<UpdateContainer>();
    /**
     * Photos waiting for the save thread, with their data sizes summed for the memory budget.
     */
    private final SaveQueue mSaveQueue = new SaveQueue();
    /**
     * Only the most recent canSave caller that was refused is remembered; a newer refusal replaces
     * it.
     */
    private MemoryAvailableListener mMemoryAvailableListener;
    private CaptureQueueListener mCaptureQueueListener;

    /**
     * Entries for photos that have a placeholder media-store row but no final file yet. Live
     * captures are keyed by SequenceIdentifier.mSeqId, and entries restored by buildBgProcessing
     * by task job number. Single calls are synchronized, but iteration must hold the map's lock,
     * as getProcessingCameraData(long) and getProcessingMedia do.
     */
    private final Map<Integer, CameraData> mProcessingRecords = Collections.synchronizedMap(new HashMap<Integer, CameraData>());

    /**
     * Timelapse clip held between setTimelapseVideoData and saveTimelapseVideo, which takes it and
     * clears the field.
     */
    private CapturedVideoData mTempTimelapseVideo = null;
    /**
     * Database of background processing jobs. buildBgProcessing creates it on the save thread, and
     * every later insert, delete or thumbnail update is posted to that same thread.
     */
    private BgCaptureRecordRepository mBgCaptureRecords = null;

    /**
     * Lower-case keys label the internal bundles that processForMediaStore and addCinemagraph
     * build for insertFileInMediaStore and insertCinemagraphFileInMediaStore. Listener bundles use
     * upper-case literal keys instead.
     */
    private static final String SEQ_ID = "seq_id";
    public static final String URI = "uri";
    private static final String DB_URI = "DB_URI";
    private static final String THUMB_DATA = "thumb_data";
    private static final String THUMB_ORIENTATION = "thumb_orientation";
    private static final String TITLE = "title";
    private static final String CAPTURE_TIME = "capture_time";
    private static final String IS_RAW = "is_raw";
    private static final String ORIENTATION = "orientation";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String SNAP_TYPE = "snap_type";
    private static final String LOCATION = "location";
    private static final String DATA_SIZE = "data_size";
    private static final String MIME_TYPE = "mime_type";
    /**
     * insertFileInMediaStore picks DNG or JPEG from the IS_RAW flag. addCinemagraph picks MP4 or
     * GIF from isVideo, and the MP4 value also routes the row into the video collection.
     */
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_DNG = "image/dng";
    private static final String MIME_TYPE_GIF = "image/gif";
    private static final String MIME_TYPE_VIDEO = "video/mp4";

    /**
     * TIFF tag ids that copyExifForCrop matches: the two dimension tags in IFD0, the pointer to
     * the EXIF sub-IFD, and the two dimension tags inside that sub-IFD. Dimension values are
     * overwritten with the cropped size.
     */
    private static final short TAG_EXIF_IFD = (short) 0x8769;
    private static final short TAG_IMAGE_WIDTH = (short) 0x0100;
    private static final short TAG_IMAGE_HEIGHT = (short) 0x0101;
    private static final short TAG_EXIF_IMAGE_WIDTH = (short) 0xa002;
    private static final short TAG_EXIF_IMAGE_HEIGHT = (short) 0xa003;

    /**
     * Markers and byte-order values that copyExifForCrop must find, in this order, at the start of
     * the first JPEG before it rewrites any tag.
     */
    private static final short JPEG_HEADER = (short) 0xffd8;
    private static final short APP0_HEADER = (short) 0xffe0;
    private static final short APP1_HEADER = (short) 0xffe1;
    private static final int EXIF_HEADER = 0x45786966;
    private static final short BIG_ENDIAN = 0x4D4D;
    private static final short LITTLE_ENDIAN = 0x4949;

    /**
     * Message codes for the two handlers. The save handler runs only SAVE_IMAGE_MSG runnables. The
     * media-store handler runs MEDIA_STORE_MSG runnables and shuts down on RELEASE_CLIENT_MSG. Any
     * other code is consumed without action.
     */
    private static final int SAVE_IMAGE_MSG = 2;
    private static final int MEDIA_STORE_MSG = 3;
    private static final int RELEASE_CLIENT_MSG = 4;

    // Number of attempts to insert in media store before giving up
    private static final int RETRY_COUNT = 5;

    /**
     * Bytes per megabyte, used to scale the budget the constructor computes in MB.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * Per-photo working state carried through the save thread. It holds the media data and a
     * mutable FileName that appendSuffix extends. Width, height, orientation and thumbnail are
     * taken from EXIF and later overwritten by filters or crops.
     */
    public static class ImageContainer {
        public CapturedImageMediaData mMediaData;
        public FileName mFileName;
        public byte[] mThumbData = null;
        public int mWidth;
        public int mHeight;
        public int mOrientation;

        /**
         * EXIF exposure mode, -1 until parseExifInfo reads it. appendSuffix adds a file-name
         * attribute when it is 1.
         */
        int mExposureMode = -1;
        /**
         * Starts empty. createXmpData appends entries, and writeJpeg stores the returned object
         * back before embedding it.
         */
        XmpData mXmpData;

        /**
         * Parsed from the maker notes by parseExifInfo. Stays 0 when the value is absent or not a
         * number; appendSuffix acts only on 1.
         */
        int mAltmAttempted;

        /**
         * True for containers built from a bare record for a placeholder row. processImage sends
         * those to addProcessingImage instead of writing a file.
         */
        final boolean mIsOnlyCaptureRecord;

        /**
         * Wraps the record's file name in a new FileName, which appendSuffix later changes.
         */
        private ImageContainer(CapturedImageMediaData mediaData) {
            mMediaData = mediaData;
            mFileName = new FileName(mediaData.getCaptureRecord().mFileName);
            mXmpData = new XmpData();
            mIsOnlyCaptureRecord = false;
        }

        /**
         * Wraps a record that has no image data yet in new CapturedImageMediaData, for the
         * placeholder path.
         */
        private ImageContainer(ImageCaptureRecord record) {
            mMediaData = new CapturedImageMediaData(record);
            mFileName = new FileName(record.mFileName);
            mXmpData = new XmpData();
            mIsOnlyCaptureRecord = true;
        }

        @Override
        public String toString() {
            return "ImageContainer{" + "mMediaData=" + mMediaData
                + ", mWidth=" + mWidth
                + ", mHeight=" + mHeight
                + ", mOrientation=" + mOrientation
                + ", mExposureMode=" + mExposureMode
                + ", mAltmAttempted=" + mAltmAttempted
                + '}';
        }
    }

    /**
     * Size of the capture a refused canSave call wanted, kept so processImage can tell when
     * picSize × numPics bytes fit again. The listener is held weakly, so a discarded caller is not
     * kept alive by this service.
     */
    private static class MemoryAvailableListener {
        private final int mPicSize;
        private final int mNumPics;
        private final WeakReference<MemoryListener> mListener;

        private MemoryAvailableListener(int picSize, int numPics, MemoryListener listener) {
            mPicSize = picSize;
            mNumPics = numPics;
            mListener = new WeakReference<MemoryListener>(listener);
        }
    }

    /**
     * Watches capture-queue size notifications on behalf of the refused canSave call. numPics is
     * the threshold below which the waiting listener is told memory is available.
     */
    private static class CaptureQueueListener implements Notifier.Listener {

        private final int mCaptureQueueSize;

        CaptureQueueListener(int captureQueueSize) {
            mCaptureQueueSize = captureQueueSize;
        }

        /**
         * Runs for each CAPTURE_QUEUE notification, and returns at once when no memory listener is
         * registered.
         */
        public void onUpdate(Notifier.TYPE type, Object data) {
            SaveImageService service = SaveImageService.getInstance();
            if (service.mMemoryAvailableListener == null) {
                return;
            }

            // The notification payload must be an Integer queue size. With a threshold of 3, sizes
            // 5, 4 and 3 are ignored, and size 2 posts onMemoryAvailable and unregisters the
            // listener.
            int captureQueueSize = (Integer) data;
            if (captureQueueSize < mCaptureQueueSize) {
                final MemoryListener listener = service.mMemoryAvailableListener.mListener.get();
                if (listener != null) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Notify wait memory listener CAPTURE_QUEUE change");
                    }
                    CameraApp.getInstance().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMemoryAvailable();
                        }
                    });
                }
                // Unregisters whether or not the weakly held listener was still alive.
                Notifier.getInstance().removeListener(Notifier.TYPE.CAPTURE_QUEUE, service.mCaptureQueueListener);
            }

        }

    }

    /**
     * One media-store write for a video. It carries the sequence id for the listener bundle, the
     * capture URI, the content values, and an optional descriptor that updateMediaStorePriv closes
     * after the write.
     */
    private static class UpdateContainer {
        private final SequenceIdentifier mSeqId;
        private final Uri mUri;
        private final ContentValues mContentValues;
        /**
         * Not final, because updateMediaStorePriv clears it after closing it.
         */
        private ParcelFileDescriptor mFileDescriptor;

        private UpdateContainer(SequenceIdentifier seqId, Uri uri, ContentValues contentValues) {
            this(seqId, uri, null, contentValues);
        }

        private UpdateContainer(SequenceIdentifier seqId, Uri uri, ParcelFileDescriptor fileDescriptor, ContentValues contentValues) {
            mSeqId = seqId;
            mUri = uri;
            mFileDescriptor = fileDescriptor;
            mContentValues = contentValues;
        }
    }

    /**
     * FIFO of pending photos that tracks the sum of their data sizes. offer, poll and clear lock
     * the queue itself, the same monitor that canSave and processImage hold, so a budget check and
     * a queue change cannot interleave.
     */
    private static class SaveQueue extends LinkedList<ImageContainer> {

        /**
         * Running total in bytes. offer adds getDataSize() and poll subtracts it, so the total
         * returns to 0 once every offered photo is polled, as long as each size stays unchanged
         * while queued.
         */
        private volatile long mMemoryUsed;

        public SaveQueue() {
        }

        public synchronized long getMemoryUsed() {
            return mMemoryUsed;
        }

        /**
         * Counts the photo's bytes only if the list accepted it; two 8 MB photos raise the total
         * to 16 MB.
         */
        @Override
        public synchronized boolean offer(ImageContainer image) {
            boolean val = super.offer(image);
            if (val) {
                mMemoryUsed += image.mMediaData.getDataSize();
                if (Util.VERBOSE) {
                    Log.v(TAG, "SaveQueue::put - used: " + mMemoryUsed + " queue size: " + this.size());
                }
            }
            return val;
        }

        /**
         * On an empty queue this returns null and leaves the total untouched.
         */
        @Override
        public synchronized ImageContainer poll() {
            ImageContainer cdata = super.poll();
            if (null != cdata) {
                mMemoryUsed -= cdata.mMediaData.getDataSize();
                if (Util.VERBOSE) {
                    Log.v(TAG, "SaveQueue::take - used: " + mMemoryUsed + " queue size: " + this.size());
                }
            }
            return cdata;
        }

        /**
         * Resets the total together with the contents, so the budget matches an empty queue.
         */
        @Override
        public synchronized void clear() {
            super.clear();
            mMemoryUsed = 0;
        }
    }

    /**
     * Builds the singleton. It sizes the budget and starts both threads. When background
     * processing is supported, it then waits until the save thread has reloaded stored background
     * jobs, so the first caller already sees them in mProcessingRecords.
     */
    private SaveImageService() {
        final ActivityManager activityManager = (ActivityManager) CameraApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // calculate the memory available for queued images, in MB
        int memClass = activityManager.getMemoryClass();
        double baseRam = 10;
        double modMemClass = memClass / 50.0;
        double multiplier = Math.pow(memClass, 2) / 450;
        // Budget in MB is memClass²/450 + memClass/50 + 10, truncated. A memory class of 256 gives
        // 145.6 + 5.1 + 10 = 160 MB, and 512 gives 602 MB.
        long availableMem = (long) (multiplier + modMemClass + baseRam);
        availableMem *= MB;
        mMaxAvailableMemory = availableMem;

        if (Util.DEBUG) {
            Log.d(TAG, "Max image queue size: " + mMaxAvailableMemory + " for memory class:" + memClass);
        }
        // Must run before the block below, because buildBgProcessing is posted to the save handler
        // that this call creates.
        startService();

        if (SettingsHelper.isBGServiceProcessingSupported()) {
            ConditionVariable cv = new ConditionVariable();
            addSaveRunnable(() -> buildBgProcessing(cv));
            // Blocks the constructing thread. buildBgProcessing opens the condition in a finally
            // block, so an exception there does not leave this call waiting.
            cv.block();
        }
    }

    /**
     * Class-holder idiom: the JVM builds the instance once, when getInstance first initializes
     * LazyLoader.
     */
    private static SaveImageService getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * Adding the same listener twice keeps a single entry, so it is notified once per event.
     */
    public static void addSaveListener(SaveListener listener) {
        if (Util.DEBUG) {
            Log.d(TAG, "addSaveListener: " + listener);
        }
        SaveImageService saveService = getInstance();
        synchronized (saveService.mSaveListeners) {
            if (!saveService.mSaveListeners.contains(listener)) {
                saveService.mSaveListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public static void removeSaveListener(SaveListener listener) {
        if (Util.DEBUG) {
            Log.d(TAG, "removeSaveListener: " + listener);
        }
        SaveImageService saveService = getInstance();
        synchronized (saveService.mSaveListeners) {
            if (saveService.mSaveListeners.contains(listener)) {
                saveService.mSaveListeners.remove(listener);
            }
        }
    }

    /**
     * Returns the save thread's handler. Messages sent to it must use what SAVE_IMAGE_MSG with a
     * Runnable as obj, because its callback ignores anything else.
     */
    public static Handler getSaveHandler() {
        return getInstance().mServiceHandler;
    }

    /**
     * Runs on the save thread during construction and opens the background job database. Each
     * stored job becomes a processing entry flagged PROCESSING_URI, with its media-store URI,
     * timestamp, thumbnail and task id, so stored jobs appear as processing media again.
     */
    private void buildBgProcessing(ConditionVariable cv) {
        try {
            mBgCaptureRecords = new BgCaptureRecordRepository(CameraApp.getInstance().getApplicationContext());
            List<BgCaptureRecord> bgDbRecords = mBgCaptureRecords.selectAll();

            // A null result still passes through the finally block, which releases the waiting
            // constructor.
            if (bgDbRecords == null) {
                return;
            }

            for (BgCaptureRecord record : bgDbRecords) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Found previous bg capture record: " + record);
                }

                Bundle bundle = new Bundle();
                bundle.putLong(CAPTURE_TIME, record.getTs());
                bundle.putLong("DATE_TAKEN", record.getTs());

                bundle.putBoolean("PROCESSING_URI", true);
                bundle.putByteArray("THUMB_DATA", record.getThumbnailData());

                // Built with an empty path; the media-store URI from the stored job identifies the
                // placeholder row.
                CameraData fileInfo = new CameraData(Uri.parse(record.getMediaStoreUri()), "", 0, bundle);
                fileInfo.setTaskID(record.getTaskId());
                // The long job number is cast to int here and in getProcessingCameraData(TaskId)
                // and removeImageProcessing(TaskId), so all three use the same key.
                mProcessingRecords.put((int) record.getJobNum(), fileInfo);
            }
        } finally {
            // Opened on every exit path, including an exception from the repository.
            cv.open();
        }
    }

    /**
     * Creates both worker threads. Each handler callback returns true for every message, so the
     * handlers' own handleMessage never runs.
     */
    private void startService() {
        if (Util.DEBUG) {
            Log.d(TAG, "startService");
        }

        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
        // handler can be built right away.
        Looper l = thread.getLooper();
        mServiceHandler = new Handler(l, msg -> {
            if (SAVE_IMAGE_MSG == msg.what) {
                ((Runnable) msg.obj).run();
            }
            return true;
        });

        // MediaStoreThread carries the ContentProviderClient. Runnables on this thread cast
        // Thread.currentThread() to it, so helpers such as insertMediaStore must only run on this
        // thread.
        HandlerThread mediaStoreServiceThread = new MediaStoreThread();
        mediaStoreServiceThread.start();

        l = mediaStoreServiceThread.getLooper();
        mMediaStoreHandler = new Handler(l, msg -> {
            if (MEDIA_STORE_MSG == msg.what) {
                ((Runnable) msg.obj).run();
            } else if (RELEASE_CLIENT_MSG == msg.what) {
                // Releases the provider client before quitting, so no connection outlives the
                // thread.
                MediaStoreThread mediaStoreThread = (MediaStoreThread) Thread.currentThread();
                mediaStoreThread.releaseContentClient();
                if (Util.DEBUG) {
                    Log.d(TAG, "Shutting down media store service handler");
                }
                // quitSafely lets messages that are already due run first, so earlier inserts
                // finish before the thread stops. Posts made after this are not delivered.
                mMediaStoreHandler.getLooper().quitSafely();
            }
            return true;
        });
        // Posted before any other media-store work, so the client is connected when the first
        // insert runs.
        mMediaStoreHandler.post(() -> {
            MediaStoreThread mediaStoreThread = (MediaStoreThread) Thread.currentThread();
            mediaStoreThread.connectContentClient();
        });
    }

    /**
     * Entry point for a finished photo: it records shutter lag, queues the data and schedules
     * processImage on the save thread. The queue accepts the photo whatever the budget; canSave is
     * the separate check.
     */
    public static void saveImage(CapturedImageMediaData cdata) {
        if (Util.DEBUG) {
            Log.d(TAG, "saveImage " + cdata.getCaptureRecord().mSeqId);
        }

        ImageCaptureRecord record = (ImageCaptureRecord) cdata.getCaptureRecord();
        long shutterPressedTimeStamp = record.mShotBundle.getLong(
                "CAPTURE_TIMESTAMP", 0);
        long pictureTimeStamp = record.getPictureTimestamp();
        // Both timestamps must be nonzero. Their difference is divided by 1,000,000 before being
        // committed, so a difference of 150,000,000 is recorded as 150.
        if (shutterPressedTimeStamp != 0 && pictureTimeStamp != 0) {
            CameraApp.getInstance().getCameraKpi()
                    .commitKpiRecord(CameraKpi.KPI.SHUTTER_LAG_O,
                            (pictureTimeStamp - shutterPressedTimeStamp) / 1000000);
        }

        SaveImageService saveService = getInstance();
        // One runnable is posted per offered container, so each processImage call polls one photo,
        // in FIFO order.
        saveService.mSaveQueue.offer(new SaveImageService.ImageContainer(cdata));
        saveService.addSaveRunnable(saveService::processImage);
    }

    /**
     * When gallery processing is supported, this reserves a processing entry and a placeholder row
     * before the photo is finished, and announces it to listeners through onSaveProcessing.
     * Otherwise it does nothing.
     */
    public static void saveImageBeforeProcessing(ImageCaptureRecord record) {
        if (LaunchGalleryTask.isPhotosProcessingSupported()) {
            if (Util.DEBUG) {
                Log.d(TAG, "saveImageBeforeProcessing " + record.mSeqId);
            }

            // Check if record was already registered
            CameraData cdata = getProcessingCameraData(record.mSeqId);
            // An entry already exists for this sequence id; only SEQ_ID is added to its bundle,
            // and no second placeholder is created.
            if (cdata != null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "processing image found existing entry: " + cdata);
                }
                cdata.getBundle().putParcelable("SEQ_ID", record.mSeqId);
            } else {
                Bundle bundle = new Bundle(10);
                bundle.putLong(CAPTURE_TIME, record.mCaptureTime);
                bundle.putLong("DATE_TAKEN", record.mCaptureTime);
                bundle.putParcelable("SEQ_ID", record.mSeqId);
                // The placeholder path is the storage directory plus a random UUID with no
                // extension. The real name and path replace it when insertFileInMediaStore updates
                // the row.
                String fileName = UUID.randomUUID().toString();
                String filePath = "" + Storage.getPath(record.mStorageLocation) + File.separator + fileName;
                bundle.putString(FILE_PATH, filePath);
                bundle.putBoolean("PROCESSING_URI", true);

                CameraData processingCD = new CameraData(null, filePath, 0, bundle);

                SaveImageService saveService = getInstance();
                // Registered before the media-store runnable is posted, so addProcessingImage
                // finds the entry unless a cancel removes it first.
                saveService.mProcessingRecords.put(record.mSeqId.mSeqId, processingCD);
                // Called directly rather than through mSaveQueue. The placeholder insert is
                // therefore posted to the media-store thread at once and is not counted against
                // the memory budget.
                saveService.addProcessingImage(new ImageContainer(record));
            }
        }
    }

    /**
     * Cancels a processing photo. The lookup and row deletion run on the media-store thread, after
     * first passing through the save thread.
     */
    public static void removeImageProcessing(ImageCaptureRecord record) {
        SaveImageService saveService = getInstance();
        // Hopping through the save thread first queues the media-store runnable behind media-store
        // work that earlier save tasks post, such as the final insert. If that insert has already
        // run, the entry is gone, the lookup returns null, and the private removeImageProcessing
        // ignores it.
        saveService.addSaveRunnable(() -> saveService.addMediaStoreRunnable(() ->
                saveService.removeImageProcessing(getProcessingCameraData(record.mSeqId))));
    }

    /**
     * Same two hops, locating the entry by CameraData id through the linear scan in
     * getProcessingCameraData(long).
     */
    public static void removeImageProcessing(long id) {
        SaveImageService saveService = getInstance();
        saveService.addSaveRunnable(() -> saveService.addMediaStoreRunnable(() ->
                saveService.removeImageProcessing(getProcessingCameraData(id))));
    }

    /**
     * Same two hops, locating the entry by job number, the key used for entries restored from the
     * background job database.
     */
    public static void removeImageProcessing(@NonNull TaskId taskId) {
        SaveImageService saveService = getInstance();
        saveService.addSaveRunnable(() -> saveService.addMediaStoreRunnable(() ->
                saveService.removeImageProcessing(saveService.mProcessingRecords.get((int) taskId.getJobNum()))));
    }

    /**
     * Read on the caller's thread without a hop; the synchronized map keeps a single get
     * consistent.
     */
    public static CameraData getProcessingCameraData(@NonNull TaskId taskId) {
        return getInstance().mProcessingRecords.get((int) taskId.getJobNum());
    }

    /**
     * Queues a video row write for the media-store thread. The record's descriptor travels with
     * the update and is closed after the write.
     */
    public static void updateMediaStoreAsync(CaptureRecord record, ContentValues contentValues) {
        SaveImageService saveService = getInstance();
        saveService.mUpdateQueue.offer(new UpdateContainer(record.mSeqId, record.mStorageLocation, record.mFileDescriptor, contentValues));
        // The runnable does not capture its container; it polls the shared queue, which pairs
        // runnables and containers one to one in post order.
        saveService.addMediaStoreRunnable(() -> {
            SaveImageService instance = getInstance();
            updateMediaStorePriv(instance.mUpdateQueue.poll());
        });
    }

    /**
     * Runs on the caller's thread. Returns the resulting content URI, or null when neither the
     * insert nor the fallback update succeeded.
     */
    public static Uri updateMediaStoreSync(SequenceIdentifier seqId, Uri uri, ContentValues contentValues) {
        return updateMediaStorePriv(new UpdateContainer(seqId, uri, contentValues));
    }

    /**
     * Returns whether picSize × numPics more bytes fit in the budget. When they do not, the
     * listener is registered to be told later, either when the queue shrinks enough (checked in
     * processImage) or when the capture queue drops below numPics.
     */
    public static boolean canSave(int picSize, int numPics, MemoryListener listener) {
        SaveImageService saveService = getInstance();
        synchronized (saveService.mSaveQueue) {
            if (Util.VERBOSE) {
                Log.v(TAG, "canSave - " + picSize + "x" + numPics + "=" + picSize * numPics
                        + " used:" + saveService.mSaveQueue.getMemoryUsed()
                        + " max:" + saveService.mMaxAvailableMemory);
            }
            // The comparison is strict. With a 160 MB budget, 100 MB queued and a request of 5 ×
            // 12 MB, 60 MB is free and 60 MB is needed, so the answer is false.
            boolean canSave = (saveService.mMaxAvailableMemory - saveService.mSaveQueue.getMemoryUsed()) > (long) picSize * numPics;
            if (!canSave) {
                // Any older capture-queue listener is unregistered before the new one is added, so
                // only the latest refusal is tracked. The new threshold is the refused numPics.
                if (saveService.mCaptureQueueListener != null) {
                    Notifier.getInstance().removeListener(Notifier.TYPE.CAPTURE_QUEUE, saveService.mCaptureQueueListener);
                }
                saveService.mMemoryAvailableListener = new MemoryAvailableListener(picSize, numPics, listener);
                saveService.mCaptureQueueListener = new CaptureQueueListener(numPics);
                Notifier.getInstance().addListener(Notifier.TYPE.CAPTURE_QUEUE, saveService.mCaptureQueueListener);
            }
            return canSave;
        }
    }

    /**
     * Locks the queue, so the size is not read while offer or poll is changing the list.
     */
    public static int getSaveQueueSize() {
        SaveImageService saveService = getInstance();
        synchronized (saveService.mSaveQueue) {
            return saveService.mSaveQueue.size();
        }
    }

    /**
     * Posts work to the save thread; obj must be a Runnable, which the handler callback runs.
     */
    private void addSaveRunnable(Runnable runnable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(SAVE_IMAGE_MSG, runnable));
    }

    /**
     * Posts work to the media-store thread. The message is obtained from the save handler, but
     * sendMessage retargets it to the media-store handler, whose callback runs it.
     */
    private void addMediaStoreRunnable(Runnable runnable) {
        mMediaStoreHandler.sendMessage(mServiceHandler.obtainMessage(MEDIA_STORE_MSG, runnable));
    }

    /**
     * Runs on the save thread once per queued photo. It pops the oldest container and tells a
     * waiting memory listener when its request now fits. Then it writes the photo, or registers a
     * placeholder for a record-only container.
     */
    private void processImage() {
        ImageContainer image;

        synchronized (mSaveQueue) {
            // Each saveImage offer posts exactly one of these runnables, so a container is
            // available here unless the queue was cleared.
            image = mSaveQueue.poll();

            if (Util.DEBUG) {
                long now = SystemClock.elapsedRealtime();
                Log.d(TAG, "poll queue data at time: " + now);
            }

            // Checked after the poll, so the freed bytes count. The listener stays registered
            // after being notified, so later polls with enough room notify it again.
            if (null != mMemoryAvailableListener) {
                if ((mMaxAvailableMemory - mSaveQueue.getMemoryUsed()) > (mMemoryAvailableListener.mPicSize * mMemoryAvailableListener.mNumPics)) {
                    final MemoryListener listener = mMemoryAvailableListener.mListener.get();
                    if (listener != null) {
                        CameraApp.getInstance().postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMemoryAvailable();
                            }
                        });
                    }
                }
            }
        }

        // Runs outside the queue lock, so a long write does not block canSave or saveImage.
        if (image.mIsOnlyCaptureRecord) {
            addProcessingImage(image);
        } else {
            addImage(image);
        }
    }

    /**
     * Stamps a watermark into the image through WatermarkEditorService. addImage calls it before
     * writeJpeg, and only when the record asks for one.
     */
    private void addWatermarkToImage(ImageContainer image) {
        long startTime = 0;
        if (Util.DEBUG) {
            startTime = SystemClock.elapsedRealtime();
        }

        // With no buffer there is nothing to stamp, and the save continues unchanged.
        if (image.mMediaData.getByteBuffer() == null) {
            if (Util.DEBUG){
                Log.d(TAG, "Jpeg data is null, will not add watermark");
            }
            return;
        }
        int width = image.mWidth;
        int height = image.mHeight;
        int orientation = image.mOrientation;
        if (Util.DEBUG) {
            Log.d(TAG,String.format("Original image: w=%d h=%d orientation=%d, size(M)=%f", width, height, orientation,
                    image.mMediaData.getByteBuffer().remaining() / 1024 / 1024.0f));
        }
        // A false result is only logged; writeJpeg still runs with whatever the container then
        // holds.
        boolean result = WatermarkEditorService.addWatermarkToImage(image);
        if (!result) {
            Log.e(TAG,"Add watermark failed!");
            return ;
        }

        if (Util.DEBUG) {
            long endTime = SystemClock.elapsedRealtime();
            Log.d(TAG, "Add watermark to JPG image totally cost time: " + (endTime - startTime));
        }
    }

    /**
     * Posts the placeholder registration to the media-store thread. There it inserts a Files row
     * for the reserved path, stores the row's id and URI in the processing bundle, notifies
     * content observers and sends onSaveProcessing.
     */
    private void addProcessingImage(ImageContainer image) {
        ImageCaptureRecord record = (ImageCaptureRecord) image.mMediaData.getCaptureRecord();

        // Register the processing file in the media store
        addMediaStoreRunnable(()-> {
            if (Util.VERBOSE) {
                Log.v(TAG, "processing image before saving " + image);
            }

            // Looked up again on the media-store thread, because a cancel queued earlier may
            // already have removed the entry.
            CameraData processingCD = getProcessingCameraData(record.mSeqId);
            if (processingCD != null) {
                SynchronizedBundle bundle = processingCD.getBundle();
                // A null URI means insertMediaStore gave up after its retries; no processing
                // notification is sent.
                Uri uri = insertProcessingFileInMediaStore(bundle);
                if (uri == null) {
                    Log.e(TAG, "Unable to insert processing file in MediaStore");
                    return;
                }
                // The row id and URI go into the shared bundle, so listeners and later lookups can
                // reach the placeholder row.
                bundle.putLong("ID", ContentUris.parseId(uri));
                bundle.putParcelable("URI", uri);
                CameraApp.getInstance().getContentResolver().notifyChange(uri, null);

                sendFileProcessing(processingCD, true);
            } else {
                Log.w(TAG, "Image canceled before processing could register!");
            }
        });
    }

    /**
     * Full save of one photo on the save thread, where order matters. EXIF is parsed first because
     * appendSuffix reads the exposure mode and ALTM values it sets. appendSuffix runs before
     * writeJpeg because createXmpData reads the alternate-shot data it records.
     */
    private void addImage(ImageContainer image) {
        // this also runs on this background image saving thread
        long startTime = SystemClock.elapsedRealtime();

        // get capture image record
        CapturedImageMediaData cImageMediaData = image.mMediaData;
        ImageCaptureRecord record = (ImageCaptureRecord) image.mMediaData.getCaptureRecord();

        parseExifInfo(image);

        // appendImageFileName
        appendSuffix(image);

        // When this developer report is enabled, the media metadata is handed to a new
        // CalibrationData.
        if (DeveloperMenu.isReportEnabled(8)) {
            CalibrationData calibrationData = new CalibrationData();
            calibrationData.setMediaMetaData(cImageMediaData);
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "processing image " + image);
        }
        try {
            // Runs before writeJpeg, which reads the container's buffer.
            if(record.mNeedWatermark) {
                addWatermarkToImage(image);
            }
            writeJpeg(image);

            // In service mode, listeners get onReviewSaveComplete directly on the save thread
            // inside the listener lock. This differs from the other notifications, which are
            // posted.
            if (SettingsHelper.isServiceMode()) {
                SaveImageService saveService = getInstance();
                synchronized (saveService.mSaveListeners) {
                    for (SaveListener listener : saveService.mSaveListeners) {
                        listener.onReviewSaveComplete(image);
                    }
                }
            }
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, e.getMessage(), e);
            }

            // Write failure. An error CameraData is sent carrying the TASK_ID and
            // SAVE_HANDLER_CALLBACK copied from the shot request, and the rest of the save,
            // including timing and analytics, is skipped.
            Bundle requestBundle = image.mMediaData.getCaptureRecord().mShotBundle;
            Bundle bundle = new Bundle();
            bundle.putString("error_message", e.getMessage());

            if (requestBundle.containsKey("TASK_ID")) {
                bundle.putParcelable("TASK_ID",
                        requestBundle.getParcelable("TASK_ID"));
            }

            if (requestBundle.containsKey("SAVE_HANDLER_CALLBACK")) {
                bundle.putParcelable("SAVE_HANDLER_CALLBACK",
                        requestBundle.getParcelable("SAVE_HANDLER_CALLBACK"));
            }

            // The stored URI may still be null, for example when an extra-output write failed, and
            // the path is then null. The last argument is 1 here and 2 for the media-store failure
            // in processForMediaStore.
            Uri uri = image.mMediaData.getStoredUri();
            CameraData cdata = new CameraData(null, uri == null ? null : uri.getPath(), 0, bundle, 1);
            sendFileSave(cdata, false);
            return;
        }

        // SAVE_TIME, in milliseconds since addImage started, is recorded for every shot type
        // except panorama, and never for raw data.
        if (ShotType.PANORAMA != cImageMediaData.getShotType()) {
            if (!cImageMediaData.isRawData()) {
                long curTime = SystemClock.elapsedRealtime();
                record.mMetaData.putLong("SAVE_TIME", curTime - startTime);
            }
        }

        if (ShotType.SINGLE == cImageMediaData.getShotType() && // only single image at this time
                !cImageMediaData.isRawData() && // no analytics for raw capture
                record.mAnalyticsLog) { // only if analytics logs enabled

            CameraApp.getInstance().getAnalytics().logPostCapture(cImageMediaData);
        }

        if (Util.DEBUG) {
            long endTime = SystemClock.elapsedRealtime();
            Log.d(TAG, "addImage cost time: " + (endTime - startTime));
        }
    }

    /**
     * Copies exposure mode, orientation, dimensions, the ALTM flag and the thumbnail from the
     * photo's EXIF into the container. Raw data saved in raw format is skipped and keeps the
     * defaults; for DNG output, writeToFile takes the orientation from the capture result instead.
     */
    private static void parseExifInfo(ImageContainer image) {
        // get capture image record
        CapturedImageMediaData cImageMediaData = image.mMediaData;
        CaptureRecord record = cImageMediaData.getCaptureRecord();

        if (image.mMediaData.isRawData() && SettingsHelper.isFileFormatRaw()) {
            return;
        }

        cImageMediaData.processExif();

        // add exif tags
        PhotoMetadata metaData = cImageMediaData.getMetadata();
        if (null != metaData) {
            image.mExposureMode
                    = metaData.getAttributeInt(ExifInterface.TAG_EXPOSURE_MODE, -1);
            // A missing orientation tag counts as normal before conversion through ExifUtility.
            image.mOrientation = ExifUtility.getOrientationFromExif(metaData.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

            if (ShotType.PANORAMA.equals(record.mShotType)) {
                image.mWidth = record.mMetaData
                        .getInt("PANO_IMAGE_WIDTH");
                image.mHeight = record.mMetaData
                        .getInt("PANO_IMAGE_HEIGHT");
            } else {
                // Missing dimension tags give 0. That is also what processForMediaStore writes to
                // the WIDTH and HEIGHT columns, unless a filter or crop replaces it first.
                image.mWidth = metaData.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,
                        0);
                image.mHeight = metaData.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,
                        0);
            }

            // A missing or non-numeric maker-note value throws NumberFormatException and leaves
            // mAltmAttempted at 0.
            try {
                image.mAltmAttempted = Integer.parseInt(metaData
                        .getMnStringValue(MotMakerNotesParser.Tags.TAG_ALTM_ATTEMPTED));
                if (Util.DEBUG) {
                    Log.d(TAG, "ALTM attempted");
                }
            } catch (NumberFormatException ex) {
                // do nothing
            }

            // This thumbnail is later sent as THUMB_DATA in both bundles that processForMediaStore
            // builds.
            image.mThumbData = ExifUtility.getThumbnailFromExif(metaData);
        }
    }

    /**
     * Writes the photo to one of three targets. An explicit extra-output URI is written as is. A
     * file the panorama engine already wrote only has its EXIF corrected. Otherwise a new file in
     * primary storage receives XMP, optional crops and APPX data before being written. For an
     * extra output, the media store is updated only for non-media content URIs under DCIM. Throws
     * IOException when a write fails.
     */
    private void writeJpeg(ImageContainer image) throws IOException {
        // get capture image record
        CapturedImageMediaData cImageMediaData = image.mMediaData;
        ImageCaptureRecord record = (ImageCaptureRecord) cImageMediaData.getCaptureRecord();

        ByteBuffer data = cImageMediaData.getByteBuffer();
        Uri uri = record.mExtraOutput;

        // Perform filter conversion on full size image first
        // so EXIF reflects true size
        if (record.mFilter != null) {
            long t = SystemClock.uptimeMillis();
            data = PhotosFiltersManager.filterImage(image.mFileName, data, record.mFilter);
            if (Util.DEBUG) {
                Log.d(TAG, "filterImage (dur: " + (SystemClock.uptimeMillis() - t) + ")");
            }
            // The filter may change size, orientation and thumbnail, so the container is refreshed
            // from the filtered JPEG's own EXIF.
            updateImageContainerFromExif(image, data);
        }

        // Save to the requested output
        if (uri != null) {
            // Throws on failure, so the media-store step below runs only after a successful write.
            writeToFileOrThrow(data, uri, image);

            // Content outside the media provider that lies in DCIM is
            // inserted in the media store manually
            String scheme = uri.getScheme();
            // A file URI, or a URI of the media provider itself, is not inserted here.
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                    && !AUTHORITY_MEDIA.equals(uri.getAuthority())) {
                // check for pictures dir
                String path = uri.getPath();
                if (path != null && path.contains(Environment.DIRECTORY_DCIM)) {
                    cImageMediaData.setStoredUri(uri);
                    processForMediaStore(image);
                }
            }
        } // Save to primary storage
        else {
            // The pano engine has already written the file at the stored URI. correctExifInfo
            // rewrites its date and GPS tags in place before the media-store insert.
            if (image.mMediaData.getCaptureRecord().mMetaData.getBoolean(
                    "PANO_SAVE_OUTPUT_BY_ENGINE")) {
                // The pano engine already wrote the file, only the exif
                // information is corrected before inserting it
                File targetFile = new File(Storage.getPath(image.mMediaData
                        .getStoredUri()));
                correctExifInfo(targetFile, image.mMediaData.getCaptureRecord());
                processForMediaStore(image);
            } else {
                // get target location
                Uri targetUri = Storage.createFile(record.mStorageLocation, image.mFileName);
                // Set before writing, so writeToFile treats this URI as the stored image and keeps
                // its descriptor open for processForMediaStore to close.
                cImageMediaData.setStoredUri(targetUri);

                // create xmp meta
                image.mXmpData = createXmpData(image);

                // merge xmp meta
                data = embedXmpData(data, image.mXmpData);

                // Each crop decodes and re-encodes the JPEG, then puts the first photo's EXIF
                // block in front of the result. A decode, crop or encode failure returns the
                // buffer unchanged.
                if (record.mCropInstaPrint) {
                    data = cropForInstaPrint(data, image);
                }

                if (record.mUltraWide) {
                    data = cropForUltraWide(data, image);
                }
                // The data size is set to the array length before APPX data is added. A buffer
                // without a backing array skips both steps.
                if (data != null && data.hasArray()) {
                    byte[] dataArray = data.array();
                    cImageMediaData.setDataSize(dataArray.length);

                    if (mcfAppXExist(record)) {
                        data = addAppXSection(record, data);
                    }
                }

                // Written to the stored URI set above, not to record.mExtraOutput.
                writeToFileOrThrow(data, cImageMediaData.getStoredUri(), image);

                // insert in media store
                processForMediaStore(image);

                // Runs after the media-store insert has been posted. Its depth-map write result is
                // ignored, so a failure there does not throw.
                saveDuplicatePhoto(image);
            }
        }
    }

    /**
     * Re-reads thumbnail, orientation and size from the JPEG in data, keeping the current width
     * and height when a tag is absent. If the EXIF cannot be parsed, the error is logged and the
     * fields keep their values.
     */
    private static void updateImageContainerFromExif(final ImageContainer image, final ByteBuffer data) {
        final long t = SystemClock.uptimeMillis();
        try (InputStream in = new ByteArrayInputStream(data.array())) {
            final ExifInterface exif = new ExifInterface(in);
            image.mThumbData = exif.getThumbnail();
            image.mOrientation = ExifUtility.getOrientationFromExif(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            image.mWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, image.mWidth);
            image.mHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, image.mHeight);
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "updateImageContainerFromExif", e);
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "updateImageContainerFromExif dur:" + (SystemClock.uptimeMillis() - t));
        }
    }

    /**
     * Returns the largest size with the target width/height ratio that fits inside the given size.
     * With ratio 1.5, 4000×3000 (1.33) is too narrow, so the height shrinks to 4000 / 1.5 = 2666.
     * 6000×3000 (2.0) is too wide, so the width shrinks to 3000 × 1.5 = 4500. An exact match is
     * returned as is.
     */
    private static Size getSizeForNewRatio(int width, int height, float newRatio) {
        float ratio = (float) width / (float) height;
        if (ratio < newRatio) {
            return new Size(width, (int) ((float) width / newRatio));
        }

        else if (ratio > newRatio) {
            return new Size((int) ((float) height * newRatio), height);
        }
        return new Size(width, height);
    }

    /**
     * Crop jpeg data for Insta Print.
     *
     * @param data
     *            The jpeg data
     * @return The cropped jpeg data
     */
    private static ByteBuffer cropForInstaPrint(ByteBuffer data, ImageContainer image) {
        // Center-crops the decoded JPEG to a 1.5 width/height frame, re-encodes it, and copies the
        // first photo's EXIF onto it with the new size. Each caught failure returns the input
        // buffer.
        Bitmap bitmap = null;
        final BitmapFactory.Options options = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(data.array()));
            bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error decoding jpeg", e);
            }
            return data;
        } finally {
            Util.closeSilently(bufferedInputStream);
        }

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // For a 4000×3000 photo the crop is 4000×2666, placed at x = 0 and y = 167.
        Size newSize = getSizeForNewRatio(originalWidth, originalHeight, 1 / INSTA_PRINT_RATIO);
        int newWidth = newSize.getWidth();
        int newHeight = newSize.getHeight();
        int x = (originalWidth - newWidth) / 2;
        int y = (originalHeight - newHeight) / 2;

        Bitmap croppedBitmap;
        try {
            croppedBitmap = Bitmap.createBitmap(bitmap, x, y, newWidth, newHeight);
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error cropping bitmap", e);
            }
            return data;
        } finally {
            // Recycled in finally once the crop has been attempted, whether or not it succeeded.
            bitmap.recycle();
        }

        ByteArrayOutputStream jpegArray = null;
        ByteBuffer cropData = null;
        try {
            jpegArray = new ByteArrayOutputStream();
            // Re-encoded at JPEG quality 95. Bitmap.compress writes no EXIF, which is why
            // copyExifForCrop follows.
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpegArray);
            cropData = ByteBuffer.wrap(jpegArray.toByteArray());
        } catch (NullPointerException | IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error creating jpeg", e);
            }
            return data;
        } finally {
            croppedBitmap.recycle();
            Util.closeSilently(jpegArray);
        }
        // Set before copyExifForCrop, which writes these values into the copied dimension tags.
        // They stay set even if the EXIF copy fails.
        image.mWidth = newWidth;
        image.mHeight = newHeight;

        try {
            // If the copy fails, the cropped JPEG is returned without the first photo's EXIF.
            cropData = copyExifForCrop(cropData, image);
        } catch (Exception e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error copying exif data", e);
            }
        }

        return cropData;
    }

    /**
     * Crop jpeg data for Ultra Wide.
     *
     * @param data
     *            The jpeg data
     * @return The cropped jpeg data
     */
    private static ByteBuffer cropForUltraWide(ByteBuffer data, ImageContainer image) {
        // Keeps the ULTRA_WIDE_FOV fraction of each dimension, centered. For a front-facing
        // reference, the horizontal crop instead takes the two edge strips of the frame, placing
        // the right strip on the left and the left strip on the right. Each caught failure returns
        // the input buffer.
        ImageCaptureRecord record = (ImageCaptureRecord) image.mMediaData.getCaptureRecord();
        boolean frontFacingCameraReference = record.mUltraWideFront;

        final BitmapFactory.Options options = null;
        Bitmap bitmap = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(data.array()));
            bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error decoding jpeg", e);
            }
            return data;
        } finally {
            Util.closeSilently(bufferedInputStream);
        }

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // For 4000×3000 the crop width is 1666, and xOffset = (4000 − 1666) / 2 = 1167.
        int croppedWidth = (int) ((float) originalWidth * ULTRA_WIDE_FOV_HORIZ);
        int croppedHeight = (int) ((float) originalHeight * ULTRA_WIDE_FOV_VERT);

        int xOffset = (originalWidth - croppedWidth) / 2;
        int yOffset = (originalHeight - croppedHeight) / 2;

        Bitmap croppedBitmap;
        try {
            if (frontFacingCameraReference) {
                // Front facing: the crop wraps around the image edges, so the
                // right edge strip and the left edge strip are joined side by side.
                croppedBitmap = Bitmap.createBitmap(croppedWidth, croppedHeight, bitmap.getConfig());
                Canvas tempCanvas = new Canvas(croppedBitmap);

                // With a 4000-pixel source and a 1666-pixel crop, src1 is x 3167–4000, drawn to x
                // 0–833, and src2 is x 0–833, drawn to x 833–1666. The rows are the same centered
                // band the rear crop uses.
                int leftXSrc = originalWidth - (croppedWidth / 2);
                int rightXSrc = originalWidth;
                int topYSrc = yOffset;
                int bottomYSrc = yOffset + croppedHeight;

                Rect src1 = new Rect(leftXSrc, topYSrc, rightXSrc, bottomYSrc);

                int leftX1Dst = 0;
                int rightX1Dst = (croppedWidth / 2);
                int topY1Dst = 0;
                int bottomY1Dst = croppedHeight;

                Rect dst1 = new Rect(leftX1Dst, topY1Dst, rightX1Dst, bottomY1Dst);

                int leftX2Src = 0;
                int rightX2Src = (croppedWidth / 2);
                int topY2Src = yOffset;
                int bottomY2Src = yOffset + croppedHeight;

                Rect src2 = new Rect(leftX2Src, topY2Src, rightX2Src, bottomY2Src);

                int leftX2Dst = (croppedWidth / 2);
                int rightX2Dst = croppedWidth;
                int topY2Dst = 0;
                int bottomY2Dst = croppedHeight;

                Rect dst2 = new Rect(leftX2Dst, topY2Dst, rightX2Dst, bottomY2Dst);

                if (Util.DEBUG) {
                    Log.d(TAG, "UltraWide FF Copy 1: src: " + src1 + " dest: " + dst1);
                    Log.d(TAG, "UltraWide FF Copy 2: src: " + src2 + " dest: " + dst2);
                }

                Paint paint = new Paint();
                tempCanvas.drawBitmap(bitmap, src1, dst1, paint);
                tempCanvas.drawBitmap(bitmap, src2, dst2, paint);

            } else {
                // Rear-facing: a plain centered crop.
                croppedBitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset, croppedWidth, croppedHeight);
            }
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error cropping bitmap", e);
            }
            return data;
        } finally {
            bitmap.recycle();
        }

        ByteArrayOutputStream jpegArray = null;
        ByteBuffer cropData = null;
        try {
            jpegArray = new ByteArrayOutputStream();
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpegArray);
            cropData = ByteBuffer.wrap(jpegArray.toByteArray());
        } catch (NullPointerException | IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error creating jpeg", e);
            }
            return data;
        } finally {
            croppedBitmap.recycle();
            Util.closeSilently(jpegArray);
        }
        image.mWidth = croppedWidth;
        image.mHeight = croppedHeight;

        try {
            cropData = copyExifForCrop(cropData, image);
        } catch (Exception e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error copying exif data", e);
            }
        }

        return cropData;
    }

    /**
     * Rebuilds a JPEG from the first photo's APP1 segment followed by the cropped image data. It
     * walks IFD0 of that TIFF block, overwrites the width and height entries there and in the EXIF
     * sub-IFD with the container's new size, then splices the two parts. It throws when the first
     * photo does not begin with the expected markers, and it modifies that photo's buffer in
     * place.
     */
    private static ByteBuffer copyExifForCrop(ByteBuffer data, ImageContainer image) throws Exception {
        ByteBuffer prevExif = image.mMediaData.getByteBuffer();
        // JPEG markers are read big-endian; the order switches to the TIFF byte order once that is
        // known.
        prevExif.order(ByteOrder.BIG_ENDIAN);
        // Rewinds only when earlier reads moved the position. The same buffer is copied from
        // position 0 at the end.
        if (prevExif.position() != 0) {
            prevExif.rewind();
        }

        short jpeg = prevExif.getShort();

        if (jpeg != JPEG_HEADER) {
            throw new Exception("Failed to update exif, wrong start of byte array");
        }

        short exif = prevExif.getShort();
        if (exif != APP1_HEADER) {
            throw new Exception("Failed to update exif, didn't find APP1 section");
        }

        // APP1 segment length, which counts its own two length bytes but not the marker.
        short exifSize = prevExif.getShort();

        int exifId = prevExif.getInt();
        short placeHolder = prevExif.getShort();
        // The APP1 payload must open with the EXIF identifier followed by two zero bytes.
        if (exifId != EXIF_HEADER || placeHolder != (short) 0x0000) {
            throw new Exception("Failed to update exif, didn't find exif section");
        }

        short byteOrder = prevExif.getShort();
        if (byteOrder != BIG_ENDIAN && byteOrder != LITTLE_ENDIAN) {
            throw new Exception("Failed to update exif, wrong byte order found");
        }

        // Read as unsigned. Together with SOI and the APP1 marker, itemLength + 4 bytes are copied
        // from the first photo.
        int itemLength = exifSize & 0xFFFF;

        boolean littleEndian = byteOrder == LITTLE_ENDIAN;
        boolean bufferLittleEndian = prevExif.order().equals(ByteOrder.LITTLE_ENDIAN);

        // Values inside the TIFF block follow the declared order, "II" for little-endian and "MM"
        // for big-endian.
        if (littleEndian != bufferLittleEndian) {
            if (littleEndian) {
                prevExif.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                prevExif.order(ByteOrder.BIG_ENDIAN);
            }
        }

        // Expect 0x002a
        if (prevExif.getShort() != 42) {
            throw new Exception("Failed to update exif, expected 0x002a not found");
        }

        // IFD0 must start right after the 8-byte TIFF header, so its entry count follows at once.
        if (prevExif.getInt() != 8) {
            throw new Exception("Failed to update exif, expected 0x00000008 not found");
        }

        // Entries are 12 bytes each: tag, type, count, then the value or an offset. For dimension
        // tags, the value field itself is patched, 4 bytes back from the position after reading
        // it.
        short tagCount = prevExif.getShort();

        for (int i = 0; i < tagCount; i++) {
            short tag = prevExif.getShort();
            short type = prevExif.getShort();
            int count = prevExif.getInt();
            int value = prevExif.getInt();

            if (Util.VERBOSE) {
                Log.v(TAG, "tag " + String.format("%04x", (int) tag) + " type " + String.format("%04x", (int) type) + " count " + String.format("%08x", count) + " value "
                        + String.format("%08x", value));
            }

            if (tag == TAG_IMAGE_WIDTH) {
                prevExif.putInt((prevExif.position() - 4), image.mWidth);
            } else if (tag == TAG_IMAGE_HEIGHT) {
                prevExif.putInt((prevExif.position() - 4), image.mHeight);
            } else if (tag == TAG_EXIF_IFD) {
                // IFD offsets are relative to the TIFF header, which starts at byte 12
                short exifTagCount = prevExif.getShort((value + 12));
                // Sub-IFD entries start after the 2-byte count. With a pointer value of 26, the
                // count is at 38 and the first entry at 40.
                int offset = value + 14;
                for (int j = 0; j < exifTagCount; j++) {
                    short exifTag = prevExif.getShort(offset);
                    offset += 2;
                    short exifType = prevExif.getShort(offset);
                    offset += 2;
                    int exifCount = prevExif.getInt(offset);
                    offset += 4;
                    int exifValue = prevExif.getInt(offset);
                    offset += 4;
                    if (Util.VERBOSE) {
                        Log.v(TAG, "tag " + String.format("%04x", (int) exifTag) + " type " + String.format("%04x", (int) exifType) + " count "
                                + String.format("%08x", exifCount) + " value " + String.format("%08x", exifValue));
                    }
                    if (exifTag == TAG_EXIF_IMAGE_WIDTH) {
                        prevExif.putInt((offset - 4), image.mWidth);
                    } else if (exifTag == TAG_EXIF_IMAGE_HEIGHT) {
                        prevExif.putInt((offset - 4), image.mHeight);
                    }
                }
            }
        }

        // Skip the APP1 segment of the new jpeg if present
        int offsetToImage = 2;
        // If the cropped JPEG has its own APP1 after SOI, its length at offset 4 is used to skip
        // it; a length of 100 moves the start to 104. Otherwise only the 2-byte SOI is skipped,
        // since the copied block brings its own SOI.
        short app0Header = data.getShort(offsetToImage);
        if (app0Header == APP1_HEADER) {
            int app0Size = data.getShort(4);
            offsetToImage = app0Size + 4;
        }

        // For example, 500,000 bytes of cropped data with an APP1 length of 100, plus a copied
        // APP1 length of 30,000, give 500,000 − 104 + 30,004 = 529,900 bytes.
        ByteBuffer newImage = ByteBuffer.allocate((data.capacity() - offsetToImage + itemLength + 4));
        byte[] tmp = new byte[itemLength + 4];
        // Copies SOI, the APP1 marker, the length and the payload, including the patched
        // dimensions.
        prevExif.rewind();
        prevExif.get(tmp, 0, tmp.length);
        newImage.put(tmp);
        newImage.put(data.array(), offsetToImage, (data.capacity() - offsetToImage));
        newImage.rewind();

        return newImage;
    }

    /**
     * True when any auxiliary entry carries BINDATA flagged as APPX data; false for a null or
     * empty list.
     */
    private static boolean mcfAppXExist(ImageCaptureRecord record) {
        if (null != record.mMcfAuxDataBinaryData && !record.mMcfAuxDataBinaryData.isEmpty()) {
            for (McfAuxiliaryData aData : record.mMcfAuxDataBinaryData) {
                McfAuxBinData mcfBData = aData.get(McfAuxiliaryData.BINDATA);
                if (mcfBData != null) {
                    if (mcfBData.isAppXData()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Inserts each APPX binary that has a positive primary length as an application segment with
     * its id. Each insertion reads from the input buffer data, and a failed insertion keeps the
     * previous result.
     */
    private static ByteBuffer addAppXSection(ImageCaptureRecord record, ByteBuffer data) {
        ByteBuffer cropData = data;
        for (McfAuxiliaryData aData : record.mMcfAuxDataBinaryData) {
            McfAuxBinData mcfBData = aData.get(McfAuxiliaryData.BINDATA);
            ByteArrayInputStream baInputStream = null;
            ByteArrayOutputStream baOutputStream = null;
            if (mcfBData != null) {
                if (mcfBData.isAppXData()) {
                    int appId = mcfBData.getAppXId();
                    int length = mcfBData.getPrimaryLength();
                    if (length > 0) {
                        try {
                            baInputStream = new ByteArrayInputStream(data.array());
                            baOutputStream = new ByteArrayOutputStream(data.array().length
                                    + mcfBData.getPrimary().length);
                            if (XmpUtil.addAppXSegments(appId, mcfBData.getPrimary(), baInputStream, baOutputStream)) {
                                cropData = ByteBuffer.wrap(baOutputStream.toByteArray());
                            }
                        } catch (IllegalArgumentException e) {
                            if (Util.DEBUG) {
                                Log.e(TAG, "failed to add appX ", e);
                            }
                        } finally {
                            Util.closeSilently(baInputStream);
                            Util.closeSilently(baOutputStream);
                        }
                    }
                }
            }
        }
        return cropData;
    }

    /**
     * Adds XMP entries to the container's XmpData in this order: alternate-shot group, burst
     * group, panorama geometry, 360 view point, depth data (depth map, source image, focus point
     * and type) and motion photo. embedXmpData writes them only if hasXmp reports content.
     */
    private static XmpData createXmpData(ImageContainer image) {
        XmpData xmpData = image.mXmpData;
        CapturedImageMediaData imageData = image.mMediaData;
        ImageCaptureRecord record = (ImageCaptureRecord) imageData.getCaptureRecord();

        CapturedImageMediaData.AlternateShotData aData = imageData.getAlternateShotData();
        // Set by appendSuffix for alternate shots, which is why addImage runs appendSuffix before
        // writeJpeg.
        if (null != aData) {
            xmpData.add(new XmpData.PhotosOem(
                    PhotosProvider.SPECIAL_TYPE_BESTSHOT,
                    aData.mUuid,
                    aData.mIsPrimary));
        }

        // Burst group entry keyed by the shot UUID. The first shot, with shot count 1, is marked
        // primary, and later shots pass null.
        if (record.mShotType == ShotType.MULTI && !record.mRaw) {
            xmpData.add(new XmpData.PhotosOem(null, record.mShotBundle.getString("UUID"), (record.mSeqId.mShotCount - 1) == 0 ? true : null));
        }

        if (image.mMediaData.getCaptureRecord().mShotType == ShotType.PANORAMA) {
            setPanoXmp(image, xmpData);
        }

        // Copies the XMP already in the captured JPEG and adds the view point. If the source has
        // no XMP, neither is added; errors are logged and the photo is saved without them.
        if (hasViewPoint(record)) {
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(image.mMediaData.getByteBuffer().array());
                XmpData sourceData = XmpUtil.extractXmpMetadata(is);
                Util.closeSilently(is);
                if (sourceData != null && sourceData.getMetadata() != null) {
                    xmpData.add(sourceData.getMetadata());
                    xmpData.add(record.mViewPoint);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error adding 360 InitialView", e);
            }
        }

        // hasDepth guarantees a DEPTHMAP entry. Without a depth map, no GDepth or GImage entry
        // would be added, while a focus point and the type marker still could be.
        if (hasDepth(record)) {
            XmpData.GDepth depthRoiMetaData;
            XmpData.GImage gImageMetaData;
            XmpData.DepthFocus depthFocusMetaData;

            McfAuxFrameData depthMetaData = record.mMcfAuxData.get(McfAuxiliaryData.DEPTHMAP);
            McfDepthRender depthRenderMetaData = record.mMcfAuxData.get(McfAuxiliaryData.DEPTHRENDER);

            if (depthMetaData != null) {
                depthRoiMetaData = new XmpData.GDepth(depthMetaData);
                ByteBuffer originalImage = record.mAuxImages.get(ImageCaptureRecord.AuxiliaryImage.DEPTH_RENDER_ORIGINAL);
                if (originalImage != null) {
                    byte[] originalBytes;
                    // Heap buffers are used directly. Other buffers are copied from their current
                    // position, which advances that buffer.
                    if (originalImage.hasArray()) {
                        originalBytes = originalImage.array();
                    } else {
                        originalBytes = new byte[originalImage.remaining()];
                        originalImage.get(originalBytes);
                    }

                    // The render source is embedded with its APP segments stripped.
                    if (record.mSegmentation) {
                        gImageMetaData = new XmpData.GImage(stripAppSegments(originalBytes), "Segmentation");
                    } else {
                        gImageMetaData = new XmpData.GImage(stripAppSegments(originalBytes));
                    }
                } else {
                    gImageMetaData = null;
                }

                // Add roi info
                Rect goodRoi = new Rect(depthMetaData.getGoodRoiX(), depthMetaData.getGoodRoiY(), depthMetaData.getGoodRoiWidth(), depthMetaData.getGoodRoiHeight());
                depthRoiMetaData.mRoi = goodRoi;
            } else {
                depthRoiMetaData = null;
                gImageMetaData = null;
            }

            if (depthRenderMetaData != null) {
                depthFocusMetaData = new XmpData.DepthFocus(depthRenderMetaData.getFocalPointX(), depthRenderMetaData.getFocalPointY());
            } else {
                depthFocusMetaData = null;
            }

            if (depthRoiMetaData != null) {
                xmpData.add(depthRoiMetaData);
            }
            if (gImageMetaData != null) {
                xmpData.add(gImageMetaData);
            }
            if (depthFocusMetaData != null) {
                xmpData.add(depthFocusMetaData);
            }

            // Marks the file as the layer type when segmentation was used, otherwise as portrait.
            xmpData.add(
                    new XmpData.PhotosOem(
                            record.mSegmentation
                                    ? PhotosProvider.SpecialType.Layer.getType()
                                    : PhotosProvider.SpecialType.Portrait.getType(),
                            null,
                            null));
        }

        File moVideoFile = imageData.getMotionVideoFile();
        // The length recorded here must equal what writeToFile appends after the JPEG. Both read
        // the same file before writeToFile deletes it.
        if (moVideoFile != null) {
            xmpData.add(new XmpData.MotionPhoto(moVideoFile.length(), imageData.getMotionVideoPresentationTime()));
        }

        return xmpData;
    }

    /**
     * Computes panorama XMP geometry for a full image with a 2:1 width/height ratio, derived from
     * the engine's maximum output size, and centers the stitched image in it. Returns without
     * adding XMP when no maximum size is stored or the image does not exceed the preview in the
     * checked direction.
     */
    private static void setPanoXmp(ImageContainer image, XmpData xmpData) {
        int previewWidth = PanoHelper.getPreviewSize().getWidth();
        int previewHeight = PanoHelper.getPreviewSize().getHeight();
        int imageHeight = image.mMediaData.getCaptureRecord().mMetaData.getInt("PANO_IMAGE_HEIGHT");
        int imageWidth = image.mMediaData.getCaptureRecord().mMetaData.getInt("PANO_IMAGE_WIDTH");
        int orientation = image.mMediaData.getCaptureRecord().mOrientation;

        int fullWidth = 0;
        int fullHeight = 0;
        Size maxSize = image.mMediaData.getCaptureRecord().mMetaData.getSize("PANO_MAX_OUTPUT_SIZE");

        if (null == maxSize) {
                return;
        }

        // For orientations other than 0 and 180, the image width is compared with the preview
        // width. For 0 and 180, it is compared with the preview height.
        if (orientation != 0 && orientation != 180) {
            if (imageWidth > previewWidth) {
                fullHeight = maxSize.getWidth() / 2;
                fullWidth = fullHeight * 2;
            }else if (imageHeight > previewHeight) {
                fullHeight = maxSize.getHeight() / 2;
                fullWidth = fullHeight * 2;
            }else {
                return;
            }
        }else {
                if (imageWidth > previewHeight) {
                    fullHeight = maxSize.getWidth() / 2;
                    fullWidth = fullHeight * 2;
                }else if(imageHeight > previewWidth) {
                    fullHeight = maxSize.getHeight() / 2;
                    fullWidth = fullHeight * 2;
                }else {
                    return;
                }
        }

        // Example: a max size 8000 wide, an image of 6000×1500, orientation 90 and a 1920-wide
        // preview give an 8000×4000 full frame with left = 1000 and top = 1250.
        int croppedAreaLeft = (fullWidth - imageWidth) / 2;
        int croppedAreaTop = (fullHeight -imageHeight) / 2;
        // If the image is taller than the computed frame, the frame is rebuilt from the image
        // height at 2:1 with top 0. The width check then does the same for an image wider than the
        // frame.
        if (croppedAreaTop < 0) {
            fullWidth = imageHeight * 2;
            croppedAreaTop = 0;
            fullHeight = imageHeight;
        }
        if (croppedAreaLeft < 0){
            fullHeight = imageWidth / 2;
            croppedAreaLeft = 0;
            fullWidth = imageWidth;
        }
        xmpData.add(new XmpData.Panorama(imageHeight, imageWidth, croppedAreaLeft, croppedAreaTop, fullHeight, fullWidth));
    }

    /**
     * Builds two bundles on the save thread, one for the insert and one for listeners, and posts
     * the insert to the media-store thread. Success sends onSaveComplete with the new URI, and
     * failure sends onSaveError. With no stored URI, nothing is posted.
     */
    private void processForMediaStore(ImageContainer image) {
        // get capture image record
        ImageCaptureRecord record = (ImageCaptureRecord) image.mMediaData.getCaptureRecord();
        CapturedImageMediaData cImageMediaData = image.mMediaData;
        Uri uri = cImageMediaData.getStoredUri();
        if (null == uri) {
            return;
        }

        // notify the media store and broadcast listeners
        String path = Storage.getPath(uri);

        // DATA_SIZE is measured from the written file, so this must run after the write.
        final Bundle msgData = new Bundle();
        msgData.putLong(CAPTURE_TIME, record.mCaptureTime);
        msgData.putParcelable(LOCATION, record.mGpsLocation);
        msgData.putInt(ORIENTATION, image.mOrientation);
        msgData.putInt(WIDTH, image.mWidth);
        msgData.putInt(HEIGHT, image.mHeight);
        msgData.putLong(DATA_SIZE, FileUtility.getFileSize(path));
        msgData.putParcelable(URI, uri);
        msgData.putParcelable(SEQ_ID, record.mSeqId);
        msgData.putInt(SNAP_TYPE, cImageMediaData.getSnapType().mIdx);
        msgData.putString(FILE_PATH, path);
        msgData.putString(TITLE, getTitle(image.mFileName.getName()));
        msgData.putByteArray(THUMB_DATA, image.mThumbData);
        msgData.putBoolean(IS_RAW, image.mMediaData.isRawData());

        // Listener bundle with snap type, thumbnail, path, MCF flag and orientation, plus TASK_ID
        // and SAVE_HANDLER_CALLBACK from the shot request when present. URI is added only after a
        // successful insert.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SEQ_ID", record.mSeqId);
        CapturedImageMediaData.SnapType snapType = CapturedImageMediaData.SnapType.fromIdx(msgData.getInt(SNAP_TYPE));
        bundle.putBoolean("BEST_SHOT", CapturedImageMediaData.SnapType.BEST_SHOT == snapType);
        bundle.putByteArray("THUMB_DATA", image.mThumbData);
        bundle.putString(FILE_PATH, path);
        bundle.putBoolean("MCF", record.mReprocessType != Mcf.ReprocessType.INVALID);
        bundle.putInt("ORIENTATION", image.mOrientation);

        Bundle requestBundle = image.mMediaData.getCaptureRecord().mShotBundle;
        if (requestBundle.containsKey("TASK_ID")) {
            bundle.putParcelable("TASK_ID", requestBundle.getParcelable("TASK_ID"));
        }

        if (requestBundle.containsKey("SAVE_HANDLER_CALLBACK")) {
            bundle.putParcelable("SAVE_HANDLER_CALLBACK",
                    requestBundle.getParcelable("SAVE_HANDLER_CALLBACK"));
        }

        bundle.putLong("DATE_TAKEN", msgData.getLong(CAPTURE_TIME));

        addMediaStoreRunnable(()-> {
            if (Util.DEBUG) {
                Log.d(TAG, "start insertFileInMediaStore");
            }
            Uri dbUri = insertFileInMediaStore(msgData);
            if (Util.DEBUG) {
                Log.d(TAG, "end insertFileInMediaStore");
            }

            // Engine-written panoramas have their descriptor closed here, and the next check
            // closes it in every other case. A descriptor that writeToFile kept open is therefore
            // released only after the row exists.
            boolean panoSave = image.mMediaData.getCaptureRecord().mMetaData.getBoolean("PANO_SAVE_OUTPUT_BY_ENGINE");
            if(panoSave){
                Util.closeSilently(record.mFileDescriptor);
                record.mFileDescriptor = null;
            }

            if (record.mFileDescriptor != null) {
                Util.closeSilently(record.mFileDescriptor);
                record.mFileDescriptor = null;
            }
            if (dbUri != null) {
                bundle.putParcelable(URI, dbUri);
                sendNotifications(bundle);
            }else {
                Log.e(TAG, "Unable to connect to MediaStore");

                Bundle errorBundle = new Bundle();
                if (requestBundle.containsKey("TASK_ID")) {
                    errorBundle.putParcelable("TASK_ID",
                            requestBundle.getParcelable("TASK_ID"));
                }

                if (requestBundle.containsKey("SAVE_HANDLER_CALLBACK")) {
                    errorBundle.putParcelable("SAVE_HANDLER_CALLBACK",
                            requestBundle.getParcelable("SAVE_HANDLER_CALLBACK"));
                }

                // The failure CameraData carries the file path and the request identifiers, with
                // code 2.
                CameraData errorData = new CameraData(null, path, 0,
                        errorBundle, 2);
                sendFileSave(errorData, false);
            }
        });
    }

    /**
     * For depth-render captures with the save-depth-map setting on, writes the raw depth-map bytes
     * to a second file named after the photo plus an added attribute. writeToFile closes that
     * file's descriptor because its URI differs from the stored one, and a write failure is
     * ignored.
     */
    private static void saveDuplicatePhoto(ImageContainer image) throws IOException {
        ImageCaptureRecord record = (ImageCaptureRecord) image.mMediaData.getCaptureRecord();
        if (record.mInstanceType == Mcf.InstanceType.DEPTH_RENDER || record.mInstanceType == Mcf.InstanceType.ZSL_DEPTH_RENDER) {
            final boolean saveDepthMap = SettingsManager.get(SettingsManager.DUAL_SAVE_DEPTH_MAP).getValue();
            if (saveDepthMap) {
                if (record.mMcfAuxData != null) {
                    McfAuxFrameData depthMetaData = record.mMcfAuxData.get(McfAuxiliaryData.DEPTHMAP);
                    if (depthMetaData != null) {
                        FileName fileName = new FileName(image.mFileName)
                                .setAttribute(4);
                        Uri depthMapUri = Storage.createFile(record.mStorageLocation, fileName);
                        writeToFile(ByteBuffer.wrap(depthMetaData.getPrimary()), depthMapUri, image);
                    }
                }
            }
        }
    }

    /**
     * Builds the final file name. Attributes come from processing types, exposure mode, ALTM and
     * depth. A text suffix comes from snap type, burst index and alternate shot, and the raw or
     * single type is set last. It must run after parseExifInfo, which sets the exposure and ALTM
     * values read here.
     */
    private static void appendSuffix(ImageContainer image) {

        ImageCaptureRecord record = (ImageCaptureRecord) image.mMediaData.getCaptureRecord();
        CapturedImageMediaData.SnapType snapType = image.mMediaData.getSnapType();
        Mcf.ReprocessType reprocessType = image.mMediaData.getReprocessType();
        FileName fileName = image.mFileName;

        StringBuilder sb = new StringBuilder("");

        // The snap-type suffix comes first in the suffix text, ahead of any burst suffix.
        if (snapType.hasSuffix()) {
            sb.append(snapType.mSuffix);
        }

        // Each matching condition adds its flag through setAttribute, so one name can carry
        // several.
        if (Mcf.InstanceType.HDR == record.mInstanceType) {
            fileName.setAttribute(32);
        }

        if (Mcf.InstanceType.LOW_LIGHT_FRAME_STACK == record.mInstanceType
                || Mcf.InstanceType.FUSION_FRAME_STACK == record.mInstanceType
                || Mcf.InstanceType.FUSION_PSCS == record.mInstanceType) {
            fileName.setAttribute(128);
        }

        if (Mcf.InstanceType.SUPER_NIGHT == record.mInstanceType) {
            fileName.setAttribute(65536);
        }

        if (Mcf.InstanceType.SUPER_RESOLUTION == record.mInstanceType
                || Mcf.InstanceType.SLSI_SR == record.mInstanceType) {
            fileName.setAttribute(1024);
        }

        if (Mcf.InstanceType.UBIFOCUS == record.mInstanceType) {
            fileName.setAttribute(32768);
        }

        // Exposure mode and the ALTM flag come from parseExifInfo; their defaults of -1 and 0 add
        // nothing.
        if(image.mExposureMode == 1){
            fileName.setAttribute(8);
        }

        if(image.mAltmAttempted == 1){
            fileName.setAttribute(1);
        }

        // Depth captures get a depth flag plus one of two flags, for segmented or plain depth.
        if (hasDepth(record)) {
            fileName.setAttribute(2);
            if (record.mSegmentation) {
                fileName.setAttribute(256);
            } else {
                fileName.setAttribute(512);
            }
        }

        // The first burst shot, with shot count 1, gets index 0 and the primary form of the burst
        // suffix.
        if (record.mShotType == ShotType.MULTI) {
            int index = record.mSeqId.mShotCount - 1;
            sb.append(BurstShotFileUtils.generateBurstSuffix(index, (index == 0)));
        }

        // Alternate shots record their group UUID, primary flag and file name in
        // AlternateShotData, which createXmpData turns into XMP. The name is taken before the
        // suffix built here is applied below.
        if (record.mShotBundle.getBoolean("ALTERNATE_SHOT")) {
            String uuid = record.mShotBundle.getString("UUID");
            int index = record.mShotBundle.getInt("alternate_shot_index");
            boolean primary = (index == 0);
            sb.append(BurstShotFileUtils.generateBurstSuffix(index, primary));
            if (SettingsHelper.isCompShot(reprocessType)) {
                sb.append(CapturedImageMediaData.SnapType.COMP_SHOT.mSuffix);
            } else if (SettingsHelper.isBestShot(reprocessType)) {
                sb.append(CapturedImageMediaData.SnapType.BEST_SHOT.mSuffix);
            }
            image.mMediaData.setAlternateShotData(new CapturedImageMediaData.AlternateShotData(uuid, primary, fileName.getName()));
            if (Util.DEBUG) {
                Log.d(TAG, "AlternateShotData:" + image.mMediaData.getAlternateShotData());
            }
        }

        // Raw data becomes SINGLE_RAW. A JPEG taken while the raw format setting is on is set to
        // SINGLE.
        if (image.mMediaData.isRawData()) {
            fileName.setType(ShotType.SINGLE_RAW);
        } else if (SettingsHelper.isFileFormatRaw()) {
            fileName.setType(ShotType.SINGLE);
        }

        // An empty builder leaves the name changed only by attributes and type.
        String suffix = sb.toString();
        if (!TextUtils.isEmpty(suffix)) {
            fileName.suffix(suffix);
            if (Util.DEBUG) {
                Log.d(TAG,"Rename to filename: " + fileName.getName());
            }
        }
    }

    /**
     * Returns the JPEG without its APP segments, or the input array when stripping reports false
     * or throws IllegalArgumentException.
     */
    private static byte[] stripAppSegments(byte[] jpegData) {
        ByteArrayInputStream baInputStream = null;
        ByteArrayOutputStream baOutputStream = null;
        try {
            baInputStream = new ByteArrayInputStream(jpegData);
            baOutputStream = new ByteArrayOutputStream(jpegData.length);
            if (XmpUtil.stripAppSegments(baInputStream, baOutputStream)) {
                return baOutputStream.toByteArray();
            } else {
                return jpegData;
            }
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "failed to embed xmp", e);
            }
            return jpegData;
        } finally {
            Util.closeSilently(baInputStream);
            Util.closeSilently(baOutputStream);
        }
    }

    /**
     * Writes the XMP into the JPEG and returns a new buffer. With no XMP content, or on failure,
     * it returns the input buffer itself.
     */
    private static ByteBuffer embedXmpData(ByteBuffer data, XmpData xmpData) {
        if (xmpData != null && xmpData.hasXmp()) {
            ByteArrayInputStream baInputStream = null;
            ByteArrayOutputStream baOutputStream = null;
            try {
                baInputStream = new ByteArrayInputStream(data.array());
                baOutputStream = new ByteArrayOutputStream(data.array().length);
                if (XmpUtil.writeXmpMeta(baInputStream, baOutputStream, xmpData)) {
                    return ByteBuffer.wrap(baOutputStream.toByteArray());
                } else {
                    return data;
                }
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "failed to embed xmp", e);
                }
                return data;
            } finally {
                Util.closeSilently(baInputStream);
                Util.closeSilently(baOutputStream);
            }
        } else {
            return data;
        }
    }

    /**
     * Drops the last extension: "IMG_1.jpg" becomes "IMG_1", "a.b.jpg" becomes "a.b", and a name
     * without a period is returned whole.
     */
    private static String getTitle(String path) {
        int index = path.lastIndexOf(PERIOD);
        return index >= 0 ? path.substring(0, index) : path;
    }

    /**
     * Writes as writeToFile does. On failure the record's descriptor is closed and dropped, and an
     * IOException is thrown.
     */
    private static void writeToFileOrThrow(ByteBuffer data, Uri uri, ImageContainer image)
            throws IOException {
        // Closing the descriptor here means a failed write does not leave the record holding an
        // open file. addImage turns the exception into onSaveError.
        if (!writeToFile(data, uri, image)) {
            CaptureRecord record = image.mMediaData.getCaptureRecord();
            Util.closeSilently(record.mFileDescriptor);
            record.mFileDescriptor = null;
            throw new IOException("Unable to write image to " + uri);
        }
    }

    /**
     *
     * @param data The jpeg data
     * @param uri Content to write the data
     * @return true if data was written, false otherwise
     */
    public static boolean writeToFile(ByteBuffer data, Uri uri, ImageContainer image) {
        // Writes a JPEG, or a DNG when the data is raw and the raw format setting is on, to the
        // URI's descriptor, then appends any motion video. Returns true when the image part wrote
        // at least one byte; I/O and security errors return false.
        ParcelFileDescriptor pfd = Storage.getFileDescriptor(uri);
        if (pfd == null) {
            return false;
        }
        CaptureRecord record = image.mMediaData.getCaptureRecord();

        File moVideoFile = image.mMediaData.getMotionVideoFile();
        // The stored image's descriptor is kept open in the record until processForMediaStore
        // closes it after the insert. Other files, such as the depth map, close their own.
        Uri storedUri = image.mMediaData.getStoredUri();
        // Writing the stored image keeps pfd in the record, while writing the depth map to its own
        // URI closes pfd in finally.
        final boolean keepDescriptor = storedUri == null || storedUri.equals(uri);
        if (keepDescriptor) {
            record.mFileDescriptor = pfd;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(pfd.getFileDescriptor());
            int bytesWritten;
            long startTime = 0;
            if (Util.DEBUG) {
                startTime = SystemClock.currentThreadTimeMillis();
            }

            // DNG metadata comes from the first capture holder's result. Its JPEG_ORIENTATION
            // overrides the container orientation, falling back to the record's.
            if (image.mMediaData.isRawData() && SettingsHelper.isFileFormatRaw()) {
                CaptureHolder ch = ((ImageCaptureRecord) record).mCaptureHolders.get(0);
                TotalCaptureResult result = ch.mResult;
                Integer or = result.get(CaptureResult.JPEG_ORIENTATION);
                image.mOrientation = or != null ? or.intValue()
                        : record.mOrientation;
                bytesWritten = createDng(data, out, result,
                        record.mGpsLocation,
                        ExifUtility.toExifOrientation(image.mOrientation));
            } else { // Save as Jpeg
                bytesWritten = writeToFile(data, out);
            }

            // Write motion video file
            if (moVideoFile != null) {
                // transferFrom at the channel's current size appends the video after the image
                // bytes.
                FileChannel target = out.getChannel();
                try (FileInputStream moVideoStream = new FileInputStream(moVideoFile)) {
                    FileChannel source = moVideoStream.getChannel();
                    target.transferFrom(source, target.size(), source.size());
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "Wrote " + bytesWritten + "B in " + (SystemClock.currentThreadTimeMillis() - startTime) + "ms to " + uri);
            }

            // The appended video is not counted; only the image write decides the result.
            return bytesWritten > 0;

        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "motion video file write failure", e);
            }
        } catch (SecurityException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "write failed", e);
            }
        } finally {
            Util.closeSilently(out);
            if (!keepDescriptor) {
                Util.closeSilently(pfd);
            }

            if (moVideoFile != null) {
                // The motion video file is deleted after every attempt, successful or not.
                moVideoFile.delete();
            }
        }

        return false;
    }

    /**
     *
     * @param data The jpeg data
     * @param out The Output stream for the write
     * @return Bytes written or 0 if an error occurs writing to the file
     */
    private static int writeToFile(ByteBuffer data, FileOutputStream out) {
        // Writes the whole backing array, whatever the buffer's position or limit, and reports its
        // length.
        try {
            out.write(data.array());
            return data.array().length;
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "write failed", e);
            }
        }
        return 0;
    }

    /**
     * Generate a new DNG file using the captured raw data and write it to the
     * output stream provided.
     *
     * @param data the raw sensor data
     * @param stream the stream to write the dng file to
     * @param metadata the capture result for the raw data
     * @param location the location to tag, may be null
     * @param rotation the exif orientation value
     * @return the number of bytes of raw data, or 0 if the write failed
     */
    private static int createDng(ByteBuffer data, FileOutputStream stream,
            CaptureResult metadata, Location location, int rotation) {

        // Returns the backing array's length on success, not the DNG file size, and 0 on an I/O
        // error. The DNG uses the current camera's characteristics and its maximum raw sensor
        // size.
        int length = data.array().length;
        DngCreator creator = new DngCreator(SettingsManager.getCurrentCharacteristics(),
                metadata);
        if (location != null) {
            creator.setLocation(location);
        }
        creator.setOrientation(rotation);
        PreviewSize rawSize = SettingsManager.getSensorRawMaxResolution(SettingsManager.getCurrentCameraId());
        Size size = new Size(rawSize.width, rawSize.height);
        try {
            creator.writeByteBuffer(stream, size, data, 0);
        } catch (IOException e) {
            length = 0;
            e.printStackTrace();
        } finally {
            creator.close();
        }
        return length;
    }

    /**
     * Inserts a placeholder row in the Files collection for a photo still being processed, with
     * the reserved path, the capture time, and no media type or MIME type. It must run on the
     * media-store thread, because insertMediaStore uses that thread's client.
     */
    private Uri insertProcessingFileInMediaStore(SynchronizedBundle bundle) {

        if (Util.DEBUG) {
            Log.d(TAG, "Insert in MediaStore: " + bundle);
        }

        // Not yet inserted in media store, fill up content with processing
        // file URI
        ContentValues contentValues = new ContentValues(5);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, bundle.getLong(CAPTURE_TIME));
        // DATE_MODIFIED is in seconds: a capture time of 5,000 ms is stored as 5.
        contentValues.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, TimeUnit.MILLISECONDS.toSeconds(bundle.getLong(CAPTURE_TIME)));
        contentValues.put(MediaStore.Images.ImageColumns.DATA, bundle.getString(FILE_PATH));
        contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        contentValues.putNull(MediaStore.Files.FileColumns.MIME_TYPE);

        Uri uri = insertMediaStore(MediaStore.Files.getContentUri("external"), contentValues);

        return uri;
    }

    /**
     * Registers the finished photo. If a processing entry with a URI exists for its sequence id,
     * the entry and its background job record are removed and the placeholder row is updated into
     * a full image row. Otherwise, or if the update fails, a new image row is inserted. Returns
     * the row URI or null, and notifies content observers on success.
     */
    private Uri insertFileInMediaStore(Bundle bundle) {
        boolean isRaw = bundle.getBoolean(IS_RAW);

        SequenceIdentifier seqId = bundle.getParcelable(SEQ_ID);
        CameraData processingData = getProcessingCameraData(seqId);
        boolean updateMediaStore = false;
        Uri processingUri = null;
        if (processingData != null) {
            // A processing entry was already inserted, update it
            processingUri = processingData.getUri();

            if (processingUri != null) {
                // Removed before the update, so a cancel that arrives later finds nothing to
                // delete.
                mProcessingRecords.remove(seqId.mSeqId);
                updateMediaStore = true;
                if (processingData.isBackgroundServiceJob()) {
                    removeBgRecord(processingData.getId());
                }
            }
        }

        // Add all relevant fields
        ContentValues contentValues = new ContentValues(12);
        contentValues.put(MediaStore.Images.ImageColumns.TITLE, bundle.getString(TITLE));
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, bundle.getString(TITLE) + (isRaw  ? ".dng" : ".jpg"));
        contentValues.put(MediaStore.Images.ImageColumns.DATA, bundle.getString(FILE_PATH));
        contentValues.put(MediaStore.Images.ImageColumns.SIZE, bundle.getLong(DATA_SIZE));
        contentValues.put(MediaStore.Images.ImageColumns.WIDTH, bundle.getInt(WIDTH));
        contentValues.put(MediaStore.Images.ImageColumns.HEIGHT, bundle.getInt(HEIGHT));

        // When updating, the placeholder's date taken is kept; it is added only for a fresh
        // insert.
        if (!updateMediaStore) {
            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, bundle.getLong(CAPTURE_TIME));
        }

        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, isRaw  ? MIME_TYPE_DNG : MIME_TYPE_JPEG);
        contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, bundle.getInt(ORIENTATION));

        Location location = bundle.getParcelable(LOCATION);
        if (location != null) {
            contentValues.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            contentValues.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }

        Uri uri;
        // The placeholder was created with MEDIA_TYPE_NONE, so the update turns it into an image
        // row.
        if (updateMediaStore) {
            if (Util.DEBUG) {
                Log.d(TAG, "Updating in MS: " + bundle);
            }

            // Update final picture info into media store
            contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

            // The stored file's path is passed only for logging.
            uri = updateExistingMediaStore(contentValues, processingUri, Storage.getPath(((Uri) bundle.getParcelable(URI))));

            if (uri == null) {
                // Update failed, insert a new entry so the image still
                // shows up in the gallery
                Log.w(TAG, "Unable to update existing processing media, insert new image");
                contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, bundle.getLong(CAPTURE_TIME));
                uri = insertMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }

        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Inserting in MS: " + bundle);
            }
            uri = insertMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }

        if (uri != null) {
            CameraApp.getInstance().getContentResolver().notifyChange(uri, null);
        }
        return uri;
    }

    /**
     * Applies values to an existing row. Returns an image-collection URI with the row's id only
     * when exactly one row changed. On a constraint violation the row is deleted and null is
     * returned.
     */
    private static Uri updateExistingMediaStore(ContentValues image, Uri processedUri, String path) {
        int rows = 0;
        Uri uri = null;
        try {
            rows = CameraApp.getInstance().getContentResolver().update(processedUri, image, null, null);
            if (rows == 1) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(processedUri.getLastPathSegment()).build();
            }
            if (rows == 0) {
                Log.e(TAG, "processedUri " + processedUri + " values " + image.toString());
            }
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Unable to update: " + processedUri + ", removing entry");
            removeExistingMediaStore(processedUri);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Updated in MediaStore: " + uri + " for path: " + path + " with rows: " + rows);
        }
        return uri;
    }

    /**
     * Deletes the row when the URI is non-null; the deleted count is only logged.
     */
    private static void removeExistingMediaStore(Uri uri) {
        if (uri != null) {
            // delete path
            int rows = CameraApp.getInstance().getContentResolver().delete(uri, null, null);
            if (Util.DEBUG) {
                Log.d(TAG, "Delete in MediaStore: " + uri + " with rows: " + rows);
            }
        }
    }

    /**
     * Removes a cancelled placeholder by its sequence id and deletes its row, then removes any
     * background job record. Entries without a sequence id keep their map entry and row but still
     * lose their background record.
     */
    private void removeImageProcessing(CameraData data) {
        if (data != null) {

            SequenceIdentifier seqId = data.getSequenceId();
            if (seqId != null) {
                int id = seqId.mSeqId;

                if (Util.DEBUG) {
                    Log.d(TAG, "removeImageProcessing, id: " + id);
                }
                // Mark as consumed
                mProcessingRecords.remove(id);
                removeExistingMediaStore(data.getUri());
            }

            if (data.isBackgroundServiceJob()) {
                removeBgRecord(data.getId());
            }
        }
    }

    /**
     * Returns null for a null or unknown sequence id.
     */
    @Nullable
    public static CameraData getProcessingCameraData(@Nullable SequenceIdentifier seqId) {
        if (seqId == null) {
            return null;
        }
        return getInstance().mProcessingRecords.get(seqId.mSeqId);
    }

    /**
     * Linear scan by CameraData id. Iteration holds the map's lock, as a synchronized map
     * requires.
     */
    public static CameraData getProcessingCameraData(long id) {
        SaveImageService saveService = getInstance();
        synchronized (saveService.mProcessingRecords) {
            for (CameraData cd : saveService.mProcessingRecords.values()) {
                if (cd.getId() == id) {
                    return cd;
                }
            }
        }
        return null;
    }

    public static boolean isProcessingMedia(long id) {
        return getProcessingCameraData(id) != null;
    }

    /**
     * Returns a copy, so callers can iterate while the worker threads change the map.
     */
    public static Collection<CameraData> getProcessingMedia() {
        SaveImageService saveService = getInstance();
        Collection<CameraData> media = new LinkedList<>();
        synchronized (saveService.mProcessingRecords) {
            media.addAll(saveService.mProcessingRecords.values());
        }
        return media;
    }

    /**
     * Thumbnail of the processing entry with this id, or null if there is none.
     */
    @Nullable
    public static byte[] getProcessingPostview(long id) {
        CameraData cd = SaveImageService.getProcessingCameraData(id);
        return cd != null ? cd.getThumbData() : null;
    }

    /**
     * Inserts with up to RETRY_COUNT attempts. After each failure it reconnects the thread's
     * client and deletes rows matching the path being inserted before trying again. It must run on
     * the MediaStoreThread, because it casts the current thread to get the client.
     */
    private static Uri insertMediaStore(Uri contentProviderUri, ContentValues contentValues) {
        MediaStoreThread mediaStoreThread = (MediaStoreThread) Thread.currentThread();
        ContentProviderClient client = mediaStoreThread.getContentClient();
        Uri uri = null;
        boolean retry = true;
        // If the first two inserts return null and the third returns a URI, two
        // reconnect-and-delete rounds run and the loop stops after the third attempt.
        for (int loop = 0; loop < RETRY_COUNT && retry; loop++) {
            if (client != null) {
                try {
                    uri = client.insert(contentProviderUri, contentValues);
                } catch (DeadObjectException e) {
                    Log.e(TAG, "Failed to insert MediaStore, provider isn't available!", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to insert MediaStore", e);
                } catch (UnsupportedOperationException e) {
                    Log.e(TAG, "Failed to insert MediaStore,No primary storage defined yet", e);
                }
            }

            if (uri == null) {
                if(Util.DEBUG) {
                    Log.d(TAG, "Failed to insert in media store, trying again");
                }

                // reconnectContentClient replaces the thread's client, so the new client is
                // fetched before the delete.
                mediaStoreThread.reconnectContentClient();

                // Remove any existing entry for the same path before retrying
                client = mediaStoreThread.getContentClient();
                if (client != null) {
                    try {
                        int deleteRes = client.delete(contentProviderUri, DATA_SELECTION,
                                new String[]{(String) contentValues.get(Files.FileColumns.DATA)});
                        if (Util.DEBUG) {
                            Log.d(TAG, "Deleted entry count:" + deleteRes);
                        }
                    } catch (RemoteException e) {
                        // retried on the next attempt
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Failed to delete from MediaStore", e);
                    }

                }
            } else {
                // Exit early
                retry = false;
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Inserted in MediaStore: " + ((uri == null) ? "FAILED" : uri));
        }
        return uri;
    }

    /**
     * Sends onSaveComplete with the listener bundle; without a URI nothing is sent.
     */
    private static void sendNotifications(Bundle bundle) {
        Uri uri = bundle.getParcelable(URI);
        if (uri != null) {
            CameraData cdata = new CameraData(uri, bundle.getString(FILE_PATH), 0, bundle);
            sendFileSave(cdata, true);
        }
    }

    /**
     * Posted through CameraApp.postRunnable, with listeners iterated under the set's lock. When
     * success is false, no callback is made.
     */
    private static void sendFileProcessing(final CameraData data, final boolean success) {
        CameraApp.getInstance().postRunnable(() -> {
            SaveImageService saveService = getInstance();
            synchronized (saveService.mSaveListeners) {
                for (SaveListener client : saveService.mSaveListeners) {
                    if (success) {
                        client.onSaveProcessing(data);
                    }
                }
            }
        });
    }

    /**
     * Posted through CameraApp.postRunnable; each listener gets onSaveComplete or onSaveError
     * according to success.
     */
    private static void sendFileSave(final CameraData data, final boolean success) {
        CameraApp.getInstance().postRunnable(() -> {
            SaveImageService saveService = getInstance();
            synchronized (saveService.mSaveListeners) {
                for (SaveListener client : saveService.mSaveListeners) {
                    if (success) {
                        client.onSaveComplete(data);
                    } else {
                        client.onSaveError(data);
                    }
                }
            }
        });
    }

    /**
     * Writes a video row by inserting into the video collection. If the insert violates a
     * constraint, it updates the row found for the path instead. It then closes the descriptor,
     * asks the media scanner to scan the path, and on success sends onSaveComplete with type 1. A
     * null container returns null at once.
     */
    private static Uri updateMediaStorePriv(SaveImageService.UpdateContainer update) {
        Uri contentUri = null;
        if (update == null) {
            return contentUri;
        }
        Context ctx = CameraApp.getInstance();
        // The content values must contain DATA; that path drives the fallback lookup and the scan.
        String path = update.mContentValues.get(Video.Media.DATA).toString();
        try {
            contentUri = ctx.getContentResolver().insert(
                    Video.Media.EXTERNAL_CONTENT_URI,
                    update.mContentValues);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Unable to insert: " + path + ", update retry");
            // An update that touches no rows counts as a failure and clears the URI.
            contentUri = Util.getMediaUriFromPath(ctx, path);
            if (contentUri != null && ctx.getContentResolver().update(contentUri, update.mContentValues, null,
                    null) <= 0) {
                contentUri = null;
            }
        } catch (Exception e) {
            // leave the uri unset
        } finally {
            if (Util.VERBOSE) {
                Log.v(TAG, "Current video URI: " + contentUri);
            }
        }
        // Closed after the write, whether it succeeded or not.
        Util.closeSilently(update.mFileDescriptor);
        update.mFileDescriptor = null;

        // The scan runs even when no row was written.
        MediaScannerConnection.scanFile(ctx, new String[] {path}, null, null);
        if (contentUri != null) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("SEQ_ID", update.mSeqId);
            bundle.putLong("DATE_TAKEN",
                    update.mContentValues.getAsLong(MediaStore.MediaColumns.DATE_TAKEN));
            CameraData cdata = new CameraData(contentUri, path, 1, bundle);
            sendFileSave(cdata, true);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "Updated MediaStore for: " + contentUri);
        }
        return contentUri;
    }

    /**
     * Depth counts as present only when a DEPTHMAP entry exists.
     */
    private static boolean hasDepth(ImageCaptureRecord record) {
        return (record.mMcfAuxData != null) && (record.mMcfAuxData.get(McfAuxiliaryData.DEPTHMAP) != null);
    }

    private static boolean hasViewPoint(ImageCaptureRecord record) {
        return (record.mViewPoint != null);
    }

    /**
     * Rewrites DateTime in the file's EXIF. When the record has a location, it also writes GPS
     * latitude, longitude, altitude and UTC date and time, then saves the file in place. DateTime
     * uses the device's default time zone.
     */
    private static void correctExifInfo(File targetFile, CaptureRecord record) throws IOException {
        DateFormat gpsDateFormat = new SimpleDateFormat(GPS_DATE_FORMAT_STR);
        DateFormat gpsTimeFormat = new SimpleDateFormat(GPS_TIME_FORMAT_STR);
        DateFormat dateTimeFormat = new SimpleDateFormat(DATETIME_FORMAT_STR);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        gpsDateFormat.setTimeZone(tz);
        gpsTimeFormat.setTimeZone(tz);
        ExifInterface exif = new ExifInterface(targetFile.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTimeFormat.format(record.mCaptureTime));
        if (record.mGpsLocation != null) {
            double altitude = record.mGpsLocation.getAltitude();
            double longitude = record.mGpsLocation.getLongitude();
            double latitude = record.mGpsLocation.getLatitude();
            if (Util.DEBUG) {
                Log.d(TAG, "altitude: " + altitude + ", longitude: " + longitude + ", latitude: "
                        + latitude);
            }
            // Absolute values go to Geographic.decimalToDMS, and the sign goes to the reference
            // tag: latitude −33.5 is written from 33.5 with reference S.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                    Geographic.decimalToDMS(Math.abs(latitude)));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                    Geographic.decimalToDMS(Math.abs(longitude)));
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.valueOf(altitude));
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");
            exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateFormat.format(record.mGpsLocation.getTime()));
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTimeFormat.format(record.mGpsLocation.getTime()));
        }

        exif.saveAttributes();
    }

    /**
     * Registers a finished cinemagraph by posting the insert to the media-store thread. It then
     * scans the file and calls back with a new CameraData only when the scan yields a URI.
     * fileType is 1 for MP4 and 0 for GIF.
     */
    public static void addCinemagraph(int width, int height, long captureTime, int orientation,
                                      @NonNull String filePath, boolean isVideo, @NonNull CinemagraphEngine.ProcessingCallback callback) {
        final String mimeType = isVideo ? MIME_TYPE_VIDEO : MIME_TYPE_GIF;
        int fileType = isVideo ? 1 : 0;
        Bundle bundle = new Bundle();
        bundle.putInt(WIDTH, width);
        bundle.putInt(HEIGHT, height);
        bundle.putLong(CAPTURE_TIME, captureTime);
        bundle.putInt(ORIENTATION, orientation);
        bundle.putString(FILE_PATH, filePath);
        bundle.putString(MIME_TYPE, mimeType);

        getInstance().addMediaStoreRunnable(()-> {
            Uri uri = insertCinemagraphFileInMediaStore(bundle);
            CameraData data = new CameraData(uri, filePath, captureTime, fileType);
            MediaScannerConnection.scanFile(CameraApp.getInstance(), new String[] { filePath }, new String[] { mimeType },
                    (scannedPath, scannedUri) -> {
                        if (Util.DEBUG) {
                            Log.d(TAG, "addCinemagraph: callback, uri=" + scannedUri);
                        }
                        if (scannedUri != null) {
                            callback.onProcessingComplete(data, bundle );
                        }
                    });
        });
    }

    /**
     * Builds the row for a cinemagraph and inserts it into the video or image collection according
     * to its MIME type. The path must contain CMGPH_, where the title starts: "/x/CMGPH_01.gif"
     * gives display name "CMGPH_01.gif" and title "CMGPH_01".
     */
    private static Uri insertCinemagraphFileInMediaStore(Bundle bundle) {
        String filePath = bundle.getString(FILE_PATH);
        if (Util.DEBUG) {
            Log.d(TAG, "Insert cinemagraph in media begin; path " + filePath);
        }

        String title = filePath.substring(filePath.indexOf("CMGPH_"));

        final String mimeType = bundle.getString(MIME_TYPE);
        final boolean isVideo = MIME_TYPE_VIDEO.equals(mimeType);

        // Add all relevant fields
        ContentValues contentValues = new ContentValues(9);
        contentValues.put(Images.ImageColumns.TITLE, getTitle(title));
        contentValues.put(Images.ImageColumns.DISPLAY_NAME, title);
        contentValues.put(Images.ImageColumns.DATA, filePath);
        contentValues.put(Images.ImageColumns.SIZE, FileUtility.getFileSize(filePath));
        contentValues.put(Images.ImageColumns.MIME_TYPE, bundle.getString(MIME_TYPE));
        contentValues.put(Images.ImageColumns.WIDTH, bundle.getInt(WIDTH));
        contentValues.put(Images.ImageColumns.HEIGHT, bundle.getInt(HEIGHT));
        // Videos get RESOLUTION and DATE_TAKEN; images get DATE_TAKEN and ORIENTATION.
        if (isVideo) {
            contentValues.put(Video.Media.RESOLUTION, bundle.getInt(WIDTH) + MEDIA_RESOLUTION_FORMAT_SEPARATOR + bundle.getInt(HEIGHT));
            contentValues.put(Video.Media.DATE_TAKEN, bundle.getLong(CAPTURE_TIME));
        } else { // We know this is an image, add aspects specific to pictures
            contentValues.put(Images.ImageColumns.DATE_TAKEN, bundle.getLong(CAPTURE_TIME));
            contentValues.put(Images.ImageColumns.ORIENTATION, bundle.getInt(ORIENTATION));
        }

        Uri uri = insertMediaStore(isVideo ? Video.Media.EXTERNAL_CONTENT_URI : Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        return uri;
    }

    /**
     * Replaces any clip held earlier without saving it.
     */
    public static void setTimelapseVideoData(CapturedVideoData videoData) {
        getInstance().mTempTimelapseVideo = videoData;
    }

    public static CapturedVideoData getTimelapseVideoData() {
        return getInstance().mTempTimelapseVideo;
    }

    /**
     * Finishes a timelapse by taking and clearing the held clip, then working on the save thread.
     * When save is true, it copies the temporary file to a new final file and repoints the
     * existing media row at it; otherwise it only discards. The temporary file and the video
     * thumbnail are removed in both cases. A second call without a new clip only logs an error.
     */
    public static void saveTimelapseVideo(boolean save) {
        SaveImageService saveService = getInstance();
        final CapturedVideoData videoData = saveService.mTempTimelapseVideo;
        saveService.mTempTimelapseVideo = null;

        if (videoData == null) {
            Log.e(TAG, "Timelapse video data is null, nothing to save");
            return;
        }

        saveService.addSaveRunnable(() -> {
            Uri videoTempUri = videoData.getPrivateTempVideo();
            if (videoTempUri != null) {
                if (save) {
                    Uri oldStoredLocation = videoData.getStoredUri();

                    boolean updateContentValues = false;
                    CaptureRecord record = videoData.getCaptureRecord();
                    // Rename to timelapse suffix
                    record.mFileName.setAttribute(16384);
                    try {
                        // The new name carries an extra attribute, so the final file is separate
                        // from the old stored location.
                        Uri newFilePath = Storage.createFile(record.mStorageLocation, record.mFileName);

                        videoData.setStoredUri(newFilePath);

                        File netFile = new File(Storage.getPath(newFilePath));
                        File tempVideoFile = new File(Storage.getPath(videoTempUri));

                        if (Util.DEBUG) {
                            Log.d(TAG, "Timelapse moving from: " + tempVideoFile + " to " + netFile);
                        }

                        long size;
                        long written;
                        try (FileInputStream srcStream = new FileInputStream(tempVideoFile);
                             FileOutputStream dstStream = new FileOutputStream(netFile)) {
                            FileChannel src = srcStream.getChannel();
                            FileChannel dst = dstStream.getChannel();
                            size = src.size();
                            // transferFrom may copy fewer bytes than requested, so the count is
                            // compared below.
                            written = dst.transferFrom(src, 0, size);
                        }
                        // Only a complete copy updates the media row for the old path, and the
                        // old file is deleted only once that update succeeds.
                        if (size == written) {
                            // Write succeeded, update the existing media store entry
                            String path = Storage.getPath(oldStoredLocation);
                            Uri contentUri = Util.getMediaUriFromPath(CameraApp.getInstance().getApplicationContext(), path);
                            if (Util.DEBUG) {
                                Log.d(TAG, "Timelapse contentUri:" + contentUri);
                            }
                            if (contentUri != null) {
                                ContentValues cv = VideoHelper.createContentValues(videoData, true);
                                // True only when updateExistingMediaStore changed exactly one row.
                                updateContentValues = updateExistingMediaStore(cv, contentUri, path) != null;
                            }
                        } else {
                            Log.e(TAG, "Unable to move timelapse file");
                            // Unable to move the temp file, remove it to save
                            // space
                            netFile.delete();
                        }
                    } catch (IOException | NullPointerException e) {
                        Log.e(TAG, "Unable to move file: " + e.getMessage());
                    }

                    if (updateContentValues) {
                        // Remove original location
                        Storage.removeFile(oldStoredLocation);
                    }
                }

                // Remove temp file
                Storage.removeFile(videoTempUri);
            }

            // Final storage location
            if (Util.DEBUG) {
                Log.d(TAG, "Timelapse final location: " + videoData.getStoredUri());
            }

            // The thumbnail is removed even when there was no temporary file.
            Uri videoThumbUri = videoData.getVideoThumbUri();
            Storage.removeFile(videoThumbUri);
        });
    }

    /**
     * Persists a processing entry as a background job record: media-store id, URI, date taken, the
     * task id fields, the thumbnail and an elapsed-realtime stamp. The insert runs on the save
     * thread after buildBgProcessing has created the repository.
     */
    public static void addBgRecord(CameraData data) {
        if (Util.DEBUG) {
            Log.d(TAG, "adding bg capture record " + data.getId());
        }

        SaveImageService saveService = getInstance();
        if (saveService.mProcessingRecords == null) {
            return;
        }
        BgCaptureRecord record = new BgCaptureRecord(
                data.getId(),
                data.getUri().toString(),
                data.getDateTaken(),
                -1L,
                data.getTaskID().getClientId(),
                data.getTaskID().getSourceId(),
                data.getTaskID().getTargetId(),
                data.getTaskID().getJobNum(),
                data.getTaskID().getTaskNum(),
                data.getTaskID().getPriority(),
                data.getTaskID().getUseFifo(),
                data.getTaskID().getComment(),
                -1,
                -1,
                data.getThumbData(),
                SystemClock.elapsedRealtimeNanos());
        saveService.addSaveRunnable(()->saveService.mBgCaptureRecords.insert(record));
    }

    /**
     * Deletes the background job record for a media-store id on the save thread.
     */
    public static void removeBgRecord(long mediaStoreId) {
        if (Util.DEBUG) {
            Log.d(TAG, "removing bg capture record " + mediaStoreId);
        }

        SaveImageService saveService = getInstance();
        if (saveService.mProcessingRecords == null) {
            return;
        }
        saveService.addSaveRunnable(()->saveService.mBgCaptureRecords.deleteById(mediaStoreId));
    }

    /**
     * Stores a thumbnail in the background job record on the save thread.
     */
    public static void storeThumbnailToBgRecord(long mediaStoreId, byte[] thumbnail) {
        if (Util.DEBUG) {
            Log.d(TAG, "adding bg capture record thumbnail" + mediaStoreId);
        }

        SaveImageService saveService = getInstance();
        if (saveService.mProcessingRecords == null) {
            return;
        }
        saveService.addSaveRunnable(()->saveService.mBgCaptureRecords.updateThumbnail(mediaStoreId, thumbnail));
    }

    /**
     * Holder whose static initializer creates the singleton the first time getInstance reads it.
     */
    private static final class LazyLoader {
        private static final SaveImageService INSTANCE = new SaveImageService();
    }

}
