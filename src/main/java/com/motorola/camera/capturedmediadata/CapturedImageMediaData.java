/*
 * Holds one captured still image on its way to storage: an owned copy of the encoded bytes or,
 * when built without bytes, only the capture record whose stored URI is read later. processExif
 * parses photo metadata once, from the in-memory bytes if present, otherwise from the file behind
 * the stored URI, and getMetadata returns that result, which is null until processExif succeeds.
 * Setters attach data produced after capture, such as alternate-shot info, a motion video file
 * with its presentation offset, a byte-buffer URI and a data size. SnapType maps integer indices
 * to suffixes for shot variants.
 */
package com.motorola.camera.capturedmediadata;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressWarnings("PMD.DataClass")
public class CapturedImageMediaData extends CapturedMediaData {

    private static final String TAG = "CapturedImageMediaData";

    /**
     * Owned copy of the image bytes, or null when built from a record only; processExif reads it
     * through array(), so any buffer set here must be array-backed.
     */
    private ByteBuffer mByteBuffer;
    private Uri mByteBufferUri = null;
    private PhotoMetadata mMetadata;
    private SnapType mSnapType;
    private AlternateShotData mAlternateShotData = null;
    private boolean mRawData;
    /**
     * Byte count of the image; the copying constructors set it to the copied capacity,
     * setByteBuffer leaves it unchanged, and setDataSize is the only way to change it afterwards.
     */
    private int mDataSize;
    private final Mcf.ReprocessType mReprocessType;
    // The slot of a multi-image background job that this image fills
    public Mcf.ShotSlot mShotSlot;
    //Used when motion mode is on to save the motion video file
    private File mMotionVideo = null;
    //Used as the metadata motion video presentation timestamp field
    private long mMotionVideoPresentationOffsetUs = -1;

    @SuppressWarnings("PMD.UseVarargs")
    public CapturedImageMediaData(@NonNull final ByteBuffer buffer, @NonNull final ImageCaptureRecord captureRecord)
    {
        this( buffer, captureRecord, SnapType.UNKNOWN, false);
    }

    /**
     * Leaves the byte buffer null and the size 0, so processExif falls back to the file at the
     * stored URI unless setByteBuffer supplies bytes first.
     */
    public CapturedImageMediaData(@NonNull final ImageCaptureRecord captureRecord, SnapType snapType,
                                  boolean rawData, Mcf.ReprocessType reprocessType)
    {
        super(captureRecord);
        mSnapType = snapType;
        mRawData = rawData;
        mByteBuffer = null;
        mDataSize = 0;
        mReprocessType = reprocessType;
    }

    @SuppressWarnings("PMD.UseVarargs")
    public CapturedImageMediaData(@NonNull final ByteBuffer buffer, @NonNull final ImageCaptureRecord captureRecord,
                                  SnapType snapType, boolean rawData)
    {
        this( buffer, captureRecord, snapType, rawData, captureRecord.mReprocessType );
    }

    @SuppressWarnings("PMD.UseVarargs")
    public CapturedImageMediaData(@NonNull final ByteBuffer buffer, @NonNull final ImageCaptureRecord captureRecord,
                                  SnapType snapType, boolean rawData, Mcf.ReprocessType reprocessType)
    {
        super(captureRecord);
        mSnapType = snapType;
        mRawData = rawData;
        mReprocessType = reprocessType;

        // Copies the caller's buffer so that later reuse of it cannot change this image; get()
        // reads from the current position and needs capacity bytes remaining, so the source should
        // sit at position 0 with limit equal to capacity, and its position ends at the limit.
        final byte[] array = new byte[buffer.capacity()];
        buffer.get(array);
        mByteBuffer = ByteBuffer.wrap(array);
        // After wrap the position is 0 and the limit equals the capacity, so a 4000-byte buffer
        // gives mDataSize 4000.
        mDataSize = getBufferSize(mByteBuffer);
    }

    public CapturedImageMediaData(@NonNull final ImageCaptureRecord captureRecord)
    {
        this( captureRecord, SnapType.UNKNOWN, false, captureRecord.mReprocessType);
    }

    @SuppressWarnings("PMD.UseVarargs")
    public CapturedImageMediaData(@NonNull final ByteBuffer buffer, @NonNull final ImageCaptureRecord captureRecord,
                           Mcf.ReprocessType reprocessType)
    {
        this(buffer, captureRecord, SnapType.UNKNOWN, false, reprocessType);
    }

    public void processExif() {
        // Metadata is parsed at most once; a failed parse leaves it null, so a later call tries
        // again.
        if (mMetadata != null) {
            return;
        }

        // The KPI start and end bracket both branches, failures included, because the exceptions
        // are caught inside.
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.GET_MEDIA_DATA);
        }

        if (mByteBuffer != null) {
            // Reads only the bytes between the position and the limit of the backing array,
            // without moving the buffer's position.
            final ByteArrayInputStream is = new ByteArrayInputStream(mByteBuffer.array(),
                    mByteBuffer.position(),
                    mByteBuffer.remaining());
            try {
                mMetadata = new PhotoMetadata(is);
            } catch (IOException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Failed to read exif info", e);
                }
                mMetadata = null;
            }
        }
        else {
            try {
                // Without bytes in memory, parsing needs the image already saved, so setStoredUri
                // must have been called first; a null path leaves the metadata null.
                final String storedUriPath = Storage.getPath(getStoredUri());
                mMetadata = storedUriPath != null ? new PhotoMetadata(storedUriPath) : null;
            } catch (IOException ioe) {
                mMetadata = null;
                if (Util.DEBUG) {
                    Log.e(TAG, "Error reading metadata", ioe);
                }
            }
        }

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.GET_MEDIA_DATA);
        }
    }

    public PhotoMetadata getMetadata() {
        return mMetadata;
    }

    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }

    public boolean isFrontCamera() {
        final String frontCameraId = SettingsManager.getFrontCamera();
        // False when no front camera id is configured or when the capture came from another
        // camera.
        return frontCameraId != null
                && frontCameraId.equals(getCaptureRecord().mCameraId);
    }

    public SnapType getSnapType() {
        return mSnapType;
    }

    public void setAlternateShotData(final AlternateShotData data) {
        mAlternateShotData = data;
    }

    public void setDataSize(int size){
        mDataSize = size;
    }

    public AlternateShotData getAlternateShotData()
    {
        return mAlternateShotData;
    }

    public Mcf.ReprocessType getReprocessType() {
        return mReprocessType;
    }

    public boolean isRawData() {
        return mRawData;
    }

    public int getDataSize() {
        return mDataSize;
    }

    public void setMotionVideoFile(@Nullable final File videoFile){
        //Mark the file as motion before saving
        if(videoFile != null) {
            // The attribute is set only for a non-null file; passing null later clears the
            // reference but leaves the attribute on the file name.
            getCaptureRecord().mFileName.setAttribute(4096);
        }
        mMotionVideo = videoFile;
    }
    /**
     * If motion photomode is applied, this file will contain the recorded motion video alongside
     * the image data
     */
    @Nullable
    public File getMotionVideoFile(){
        return mMotionVideo;
    }

    public void setMotionVideoPresentationTimeUs(long timestamp){
        mMotionVideoPresentationOffsetUs = timestamp;
    }

    public void setByteBuffer(@NonNull ByteBuffer buffer) {
        mByteBuffer = buffer;
    }

    /**
     * Returns the motion video presentation time offset, in microseconds.
     */
    public long getMotionVideoPresentationTime(){
        return mMotionVideoPresentationOffsetUs;
    }

    /**
     * Rewinds the buffer to 0 and returns its remaining count, which is the full limit rather than
     * what remained from the old position.
     */
    private static int getBufferSize(ByteBuffer buffer) {
        try {
            buffer.position(0);

            int capacity = buffer.remaining();
            return capacity;
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    public Uri getByteBufferUri() {
        return mByteBufferUri;
    }

    public void setByteBufferUri(final Uri byteBufferUri) {
        mByteBufferUri = byteBufferUri;
    }

    public enum SnapType {

        NORMAL      (0,  ""),
        BEST_SHOT   (1,"_TOP"),
        ALT_BEST_SHOT_2 (2, "_TP2"),
        ALT_BEST_SHOT_3 (3, "_TP3"),
        ALT_BEST_SHOT_4 (4, "_TP4"),
        ALT_BEST_SHOT_5 (5, "_TP5"),
        VIDEO_HDR   (6, "_HDR"),
        COMP_SHOT   (7,"_COMP"),
        UNKNOWN     (-1, "");

        public final String mSuffix;
        public final int mIdx;
        /**
         * Filled once in the static block from every constant's index, including UNKNOWN at -1.
         */
        private static SparseArray<SnapType> mLookup = new SparseArray<>();

        static {
            for (SnapType snapType : SnapType.values()) {
                mLookup.put(snapType.mIdx, snapType);
            }
        }

        SnapType(final int idx, final String desc)
        {
            mIdx = idx;
            mSuffix = desc;
        }

        /**
         * Looks up by index, not ordinal: fromIdx(3) gives ALT_BEST_SHOT_3 with suffix "_TP3", and
         * an unlisted index such as 9 gives UNKNOWN.
         */
        public static SnapType fromIdx(final int name) {
            final SnapType snapName = mLookup.get(name);
            return (snapName == null ? SnapType.UNKNOWN : snapName);
        }

        public boolean hasSuffix()
        {
            // False for NORMAL and UNKNOWN, whose suffixes are empty.
            return (mSuffix != null) && (!mSuffix.isEmpty());
        }
    }

    /**
     * Holder of an alternate shot's uuid, primary flag and file path; all of its fields are public
     * and mutable.
     */
    public static class AlternateShotData
    {
        public String mUuid;
        public boolean mIsPrimary;
        public String mFilepath;

        public AlternateShotData(String uuid, boolean isPrimary, String filePath)
        {
            mUuid = uuid;
            mIsPrimary = isPrimary;
            mFilepath = filePath;
        }

        @Override
        public String toString()
        {
            return String.format("Uuid:%s, IsPrimary:%b, Filepath:%s",mUuid, mIsPrimary ,mFilepath);
        }

    }

    @Override
    public String toString() {
        return "CapturedImageMediaData"+"{"+
                ", mMetadata=" + mMetadata +
                ", mSnapType=" + mSnapType +
                ", mAlternateShotData=" + mAlternateShotData +
                ", mRawData=" + mRawData +
                ", mDataSize=" + mDataSize +
                ", containsMotionVideo: " + (mMotionVideo != null) +
                ", "+ "CapturedMediaData" + "{" +
                super.toString() +
                '}';
    }
}
