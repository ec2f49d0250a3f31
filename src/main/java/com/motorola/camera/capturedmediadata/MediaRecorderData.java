/*
 * Carries the encoder and recorder settings for one video and passes them across processes as a
 * Parcelable. Values start from a CamcorderProfile plus a requested capture rate; the remaining
 * fields, such as orientation, duration, size limit, flip and location, are public and filled in
 * afterwards. The copy constructor builds its own Range and Size, and the Parcel constructor reads
 * fields back in exactly the order writeToParcel writes them.
 */
package com.motorola.camera.capturedmediadata;

import android.location.Location;
import android.media.CamcorderProfile;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.Locale;

@SuppressWarnings("PMD.DataClass")
public class MediaRecorderData implements Parcelable {
    /**
     * Fields marked final come only from the profile or a copy and cannot change; the others may
     * be adjusted after construction.
     */
    public final int mAudioBitRate;
    public int mAudioChannels;
    public final int mAudioCodec;
    public int mAudioSampleRate;
    public int mVideoBitRate;
    public final int mVideoCodec;
    public float mVideoFrameRateCapture;
    public Range<Integer> mVideoFrameRateRecord;
    public Size mVideoFrameSize;
    public final int mCamcorderProfileQuality;
    public int mVideoDuration;
    public final int mFileFormat;
    public int mOrientation;
    public long mMaxFileSize;
    public boolean mVideoFlip;
    /**
     * Not written to the Parcel, so an instance rebuilt through CREATOR has a null surface.
     */
    public Surface mSurface;
    public Location mLocation;

    /**
     * Lets Android rebuild instances on the receiving side through the private Parcel constructor.
     */
    public static final Creator<MediaRecorderData> CREATOR = new Creator<MediaRecorderData>() {
        @Override
        public MediaRecorderData createFromParcel(Parcel in) {
            return new MediaRecorderData(in);
        }

        @Override
        public MediaRecorderData[] newArray(int size) {
            return new MediaRecorderData[size];
        }
    };

    public MediaRecorderData(final CamcorderProfile camcorderProfile,
                      final float requestedCaptureRate) {
        mAudioBitRate = camcorderProfile.audioBitRate;
        mAudioChannels = camcorderProfile.audioChannels;
        mAudioCodec = camcorderProfile.audioCodec;
        mAudioSampleRate = camcorderProfile.audioSampleRate;
        mVideoBitRate = camcorderProfile.videoBitRate;
        mVideoCodec = camcorderProfile.videoCodec;
        mVideoFrameRateCapture = requestedCaptureRate;
        // The profile gives a single frame rate, so the record range is fixed at both ends; for
        // example, 30 becomes [30, 30].
        mVideoFrameRateRecord = new Range<>(
                camcorderProfile.videoFrameRate,
                camcorderProfile.videoFrameRate);
        mVideoFrameSize = new Size(
                camcorderProfile.videoFrameWidth,
                camcorderProfile.videoFrameHeight);
        mCamcorderProfileQuality = camcorderProfile.quality;
        // Orientation, duration, max file size, flip, surface and location keep their defaults of
        // 0, false or null here.
        mFileFormat = camcorderProfile.fileFormat;
    }

    public MediaRecorderData(final MediaRecorderData oldData) {
        mAudioBitRate = oldData.mAudioBitRate;
        mAudioChannels = oldData.mAudioChannels;
        mAudioCodec = oldData.mAudioCodec;
        mAudioSampleRate = oldData.mAudioSampleRate;
        mVideoBitRate = oldData.mVideoBitRate;
        mVideoCodec = oldData.mVideoCodec;
        mVideoFrameRateCapture = oldData.mVideoFrameRateCapture;
        // Builds new Range and Size objects from the old values, so the old object must have both
        // set; the Location and Surface references are shared, not copied.
        mVideoFrameRateRecord = new Range<>(
                oldData.mVideoFrameRateRecord.getLower(),
                oldData.mVideoFrameRateRecord.getUpper());
        mVideoFrameSize = new Size(
                oldData.mVideoFrameSize.getWidth(),
                oldData.mVideoFrameSize.getHeight());
        mVideoDuration = oldData.mVideoDuration;
        mVideoFlip = oldData.mVideoFlip;
        mCamcorderProfileQuality = oldData.mCamcorderProfileQuality;
        mFileFormat = oldData.mFileFormat;
        mOrientation = oldData.mOrientation;
        mMaxFileSize = oldData.mMaxFileSize;
        mLocation = oldData.mLocation;
        mSurface = oldData.mSurface;
    }

    /**
     * The read order must match writeToParcel field for field; inserting or swapping one read
     * shifts every later value.
     */
    private MediaRecorderData(Parcel in) {
        mAudioBitRate = in.readInt();
        mAudioChannels = in.readInt();
        mAudioCodec = in.readInt();
        mAudioSampleRate = in.readInt();
        mVideoBitRate = in.readInt();
        mVideoCodec = in.readInt();
        mVideoDuration = in.readInt();
        mVideoFrameRateCapture = in.readFloat();
        // The lower bound is read before the upper, and the width before the height, matching the
        // write order.
        mVideoFrameRateRecord = new Range<>(in.readInt(), in.readInt());
        mVideoFrameSize = new Size(in.readInt(), in.readInt());
        mCamcorderProfileQuality = in.readInt();
        mFileFormat = in.readInt();
        mOrientation = in.readInt();
        mMaxFileSize = in.readLong();
        mVideoFlip = in.readByte() != 0;
        mLocation = in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public String toString() {
        // Uses Locale.US so numbers format the same under every device locale; gps prints
        // latitude,longitude or null.
        return String.format(Locale.US, "RecorderData [profileQuality=%s,video={size=%s,codec=%s,bitRate=%s,"
                +"frameRateRecord=%s,frameRateCapture=%s,format=%s,sizeLimit=%s,duration=%s},"
                +"audio={codec=%s,bitRate=%s,sampleRate=%s,channels=%s},"
                +"ori=%s,videoFlip=%s,gps=%s]"
                ,mCamcorderProfileQuality
                ,mVideoFrameSize.toString()
                ,mVideoCodec
                ,mVideoBitRate
                ,mVideoFrameRateRecord
                ,mVideoFrameRateCapture
                ,mFileFormat
                ,mMaxFileSize
                ,mVideoDuration
                ,mAudioCodec
                ,mAudioBitRate
                ,mAudioSampleRate
                ,mAudioChannels
                ,mOrientation
                ,mVideoFlip
                ,mLocation == null ? null : (mLocation.getLatitude() + "," + mLocation.getLongitude()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAudioBitRate);
        dest.writeInt(mAudioChannels);
        dest.writeInt(mAudioCodec);
        dest.writeInt(mAudioSampleRate);
        dest.writeInt(mVideoBitRate);
        dest.writeInt(mVideoCodec);
        dest.writeInt(mVideoDuration);
        dest.writeFloat(mVideoFrameRateCapture);
        dest.writeInt(mVideoFrameRateRecord.getLower());
        dest.writeInt(mVideoFrameRateRecord.getUpper());
        dest.writeInt(mVideoFrameSize.getWidth());
        dest.writeInt(mVideoFrameSize.getHeight());
        dest.writeInt(mCamcorderProfileQuality);
        dest.writeInt(mFileFormat);
        dest.writeInt(mOrientation);
        dest.writeLong(mMaxFileSize);
        // The boolean is written as one byte, 1 or 0, because the constructor reads it back with
        // readByte.
        dest.writeByte((byte) (mVideoFlip ? 1 : 0));
        // Location goes last and may be null; the reader uses Location's class loader to rebuild
        // it.
        dest.writeParcelable(mLocation, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
}
