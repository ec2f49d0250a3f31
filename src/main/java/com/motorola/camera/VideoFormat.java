/*
 * An immutable value that pairs a video frame size with a capture-rate range. It can be built from
 * explicit values, a preview size, a CamcorderProfile, or a text form of two, three or four
 * numbers split by a separator. SIZE_COMPARATOR orders instances by pixel area, then by upper
 * rate, then by lower rate. toString writes the size and both rate bounds joined by "x", so the
 * four-part string constructor reads it back.
 */
package com.motorola.camera;

import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Size;

import java.util.Comparator;

public class VideoFormat {
    //Frame per second
    public static final int FRAME_RATE_SLOW_MOTION_MIN = 120;
    public static final int FRAME_RATE_FAST = 60;
    public static final int FRAME_RATE_TIMELAPSE = 15;
    public static final int FRAME_RATE_NORMAL = 30;

    public static final VideoFormat EMPTY = new VideoFormat();

    public static final Size VGA = new Size(640, 480);
    public static final Size QHD = new Size(960, 540);
    public static final Size HD = new Size(1280, 720);
    public static final Size FHD = new Size(1920, 1080);
    public static final Size FHD_39V18 = new Size(1920, 888);
    public static final Size FHD_21V9 = new Size(1920, 816);
    public static final Size FHD_19V9 = new Size(1920, 912);

    public static final Size CLI_FHD = new Size(1080, 1920);
    public static final Size EQU_FHD = new Size(2160, 1080);
    public static final Size EQU_4K = new Size(3840, 1920);

    public static final Size UHD_4K = new Size(3840, 2160);
    public static final Size UHD_4K_21V9 = new Size(3840, 1632);
    public static final Size UHD_4K_39V18 = new Size(3840, 1776);
    public static final Size UHD_4K_19V9 = new Size(3840, 1824);

    private static final String TAG = VideoFormat.class.getSimpleName();
    private static final String SEPARATOR = "x";

    /**
     * Rate used when a source gives no frame rate: a fixed 30 to 30 range.
     */
    private static final Range<Integer> FPS_DEFAULT = new Range<>(FRAME_RATE_NORMAL, FRAME_RATE_NORMAL);

    /**
     * Video size used.
     */
    public final Size mVideoSize;

    /**
     * Video capture rate used.
     */
    public final Range<Integer> mVideoCaptureRate;

    public VideoFormat() {
        // Both the size and the range are zero, so getArea is 0 and toString returns "" for this
        // instance and for EMPTY.
        this(new Size(0, 0), new Range<>(0, 0));
    }

    /**
     * @param videoSize Video size {@see {@link #mVideoSize}}
     * @param videoCaptureRate Video capture rate {@see {@link #mVideoCaptureRate}}
     */
    public VideoFormat(Size videoSize, Range<Integer> videoCaptureRate) {
        // New Size and Range objects are built from the argument values, so the stored fields are
        // not the caller's objects; a null argument throws NullPointerException.
        mVideoSize = new Size(videoSize.getWidth(), videoSize.getHeight());
        mVideoCaptureRate = new Range<>(videoCaptureRate.getLower(), videoCaptureRate.getUpper());
    }

    public VideoFormat(PreviewSize previewSize) {
        this(new Size(previewSize.width, previewSize.height), FPS_DEFAULT);
    }

    public VideoFormat(CamcorderProfile profile) {
        // A null profile gives a zero size but keeps the 30 fps default range, so the result does
        // not equal EMPTY, whose range is 0 to 0.
        if (profile == null) {
            this.mVideoSize = new Size(0, 0);
            this.mVideoCaptureRate = FPS_DEFAULT;
        } else {
            this.mVideoSize = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
            // A profile has a single frame rate, so both range bounds take that value.
            this.mVideoCaptureRate = new Range<>(profile.videoFrameRate, profile.videoFrameRate);
        }
    }

    public VideoFormat(String repString) {
        this(repString, SEPARATOR);
    }

    public VideoFormat(String repString, String separator) {
        try {
            // The separator is a regular expression. "1920x1080x30" splits into three parts and
            // gives a 30 to 30 range, and "1920x1080x24x30" gives 24 to 30.
            String[] sizeString = repString.split(separator);
            if (sizeString.length == 2) {
                mVideoSize = new Size(Integer.parseInt(sizeString[0]), Integer.parseInt(sizeString[1]));
                this.mVideoCaptureRate = FPS_DEFAULT;
            } else if (sizeString.length == 3) {
                mVideoSize = new Size(Integer.parseInt(sizeString[0]), Integer.parseInt(sizeString[1]));
                int videoCaptureRate = Integer.parseInt(sizeString[2]);
                this.mVideoCaptureRate = new Range<>(videoCaptureRate, videoCaptureRate);
            } else if (sizeString.length == 4) {
                mVideoSize = new Size(Integer.parseInt(sizeString[0]), Integer.parseInt(sizeString[1]));
                this.mVideoCaptureRate = new Range<>(Integer.parseInt(sizeString[2]), Integer.parseInt(sizeString[3]));
            } else {
                // Any other part count, such as "1920" or an empty string, is rejected.
                throw new IllegalArgumentException();
            }
        } catch(NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get the area of {@see #mVideoSize}.
     * @return The area of {@see #mVideoSize}.
     */
    public int getArea() {
        return getArea(mVideoSize);
    }

    /**
     * Static utility function to get the area of a given video size.
     * @param size The given video size.
     * @return The area of {@param size}.
     */
    public static int getArea(Size size) {
        // Plain int multiplication: UHD_4K gives 3840 * 2160 = 8,294,400.
        return size.getWidth() * size.getHeight();
    }

    /**
     * Compare two VideoFormats with size and capture frame rate.
     */
    public static final Comparator<VideoFormat> SIZE_COMPARATOR = new Comparator<VideoFormat>() {
        @Override
        public int compare(VideoFormat lhs, VideoFormat rhs) {
            // Area decides first. HD at 30 fps (921,600 pixels) sorts after VGA at 60 fps (307,200
            // pixels), and rates only break ties between equal areas.
            if (lhs.getArea() > rhs.getArea()) {
                return 1;
            } else if (lhs.getArea() < rhs.getArea()) {
                return -1;
            }

            // When areas are equal, the upper rate is compared first: a 30 to 60 range sorts after
            // a 60 to 30... rather, a range with upper 60 sorts after one with upper 30, and the
            // lower bound is checked only if the upper bounds also match.
            if (lhs.mVideoCaptureRate.getUpper() > rhs.mVideoCaptureRate.getUpper()) {
                return 1;
            } else if (lhs.mVideoCaptureRate.getUpper() < rhs.mVideoCaptureRate.getUpper()) {
                return -1;
            }

            if (lhs.mVideoCaptureRate.getLower() > rhs.mVideoCaptureRate.getLower()) {
                return 1;
            } else if (lhs.mVideoCaptureRate.getLower() < rhs.mVideoCaptureRate.getLower()) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Two VideoFormats are equals if and only if {@link #mVideoSize} and {@link #mVideoCaptureRate}
     * are equals. None comparable objects are not equal.
     */
    @Override
    public boolean equals(Object rhsObj) {
        if(rhsObj == null) {
            return false;
        }
        if(!(rhsObj instanceof VideoFormat)) {
            return false;
        }
        VideoFormat rhs = (VideoFormat) rhsObj;
        // Range equality compares both bounds, so 30 to 30 and 15 to 30 are different formats even
        // at the same size.
        return mVideoSize.equals(((VideoFormat) rhsObj).mVideoSize)
                && mVideoCaptureRate.equals(rhs.mVideoCaptureRate);
    }

    @Override
    public int hashCode() {
        // The size and both range bounds feed the hash, matching the fields equals compares, so
        // equal formats give equal hashes.
        int hash = 33;
        hash = hash * 42 + mVideoSize.hashCode();
        hash = hash * 42 + mVideoCaptureRate.getLower();
        hash = hash * 42 + mVideoCaptureRate.getUpper();
        return hash;
    }

    /**
     * Return {@link #mVideoSize} and {@link #mVideoCaptureRate} if {@link #getArea()}
     * is not 0, otherwise return "" ;
     */
    @Override
    public String toString() {
        // HD at 30 fps prints as "1280x720x30x30". A zero area gives "", which the string
        // constructor rejects.
        if (getArea() != 0) {
            return mVideoSize.toString() + SEPARATOR + String.valueOf(mVideoCaptureRate.getLower())
                    + SEPARATOR + String.valueOf(mVideoCaptureRate.getUpper());
        } else {
            return "";
        }
    }
}
