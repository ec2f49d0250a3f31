/*
 * Describes one recorded video: the capture record from the base class, the recorder settings and
 * timing it was recorded with, an outcome status, and URIs for a private temporary copy and a
 * thumbnail, both null until their setters run.
 */
package com.motorola.camera.capturedmediadata;

import android.net.Uri;

import com.motorola.camera.fsm.camera.record.CaptureRecord;

@SuppressWarnings("PMD.DataClass")
public class CapturedVideoData extends CapturedMediaData
{
    /**
     * Values for mStatus, which starts at STATUS_NO_ERROR and, as a public field, can be written
     * directly to record the outcome.
     */
    public static final int STATUS_NO_ERROR = 0;
    public static final int STATUS_FILE_SIZE_REACHED = 1;
    public static final int STATUS_DURATION_REACHED = 2;
    public static final int STATUS_ERROR = 3;

    /**
     * Held by reference, not copied, so changes the caller makes to these objects are visible
     * here.
     */
    protected final MediaRecorderData mMediaRecorderData;
    protected final RecordingTime mRecTime;
    public int mStatus;
    private Uri mPrivateTempVideoUri;
    private Uri mVideoThumbUri;

    public CapturedVideoData(
            final CaptureRecord captureRecord,
            final MediaRecorderData mediaRecorderData,
            final RecordingTime recTime)
    {
        super(captureRecord);
        mRecTime = recTime;
        mMediaRecorderData = mediaRecorderData;
        mStatus = STATUS_NO_ERROR;
        mPrivateTempVideoUri = null;
        mVideoThumbUri = null;
    }

    public RecordingTime getRecordingTime()
    {
        return mRecTime;
    }

    public MediaRecorderData getMediaRecorderData()
    {
        return mMediaRecorderData;
    }

    public void setPrivateTempVideo(Uri uri) {
        mPrivateTempVideoUri = uri;
    }

    public Uri getPrivateTempVideo(){
        return mPrivateTempVideoUri;
    }

    public void setVideoThumbUri(final Uri uri) {
        mVideoThumbUri = uri;
    }

    public Uri getVideoThumbUri() {
        return mVideoThumbUri;
    }

    @Override
    public String toString() {
        return "CapturedVideoData" + "{" +
                super.toString() +
                ", mRecTime=" + mRecTime +
                ", mMediaRecorderData=" + mMediaRecorderData +
                ", mStatus=" + mStatus +
                '}';
    }
}
