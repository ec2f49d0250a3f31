package com.motorola.camera.capturedmediadata;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to track the recording session and keeps a list of
 * individual records. It also keeps a bundle for additional
 * session metadata.
 */
public class VideoSessionData {
    public final Bundle mMetadata;
    public final RecordingTime mSessionTime;
    public CapturedVideoData mNextCaptureVideoData;

    public final List<CapturedVideoData> mCaptureVideoDataList =
            new ArrayList<>();

    /**
     * Seeds the list with the first recording, so it starts non-empty and
     * getCurrentCaptureVideoData has an element to return.
     */
    public VideoSessionData(CapturedVideoData videoData){
        mCaptureVideoDataList.add(videoData);
        mSessionTime = new RecordingTime();
        mMetadata = new Bundle();
    }

    /**
     * Returns the most recently added entry. Throws IndexOutOfBoundsException if the list has been
     * emptied.
     */
    public CapturedVideoData getCurrentCaptureVideoData(){
        return mCaptureVideoDataList.get(mCaptureVideoDataList.size() - 1);
    }

    @Override
    public String toString() {
        // Calls getCurrentCaptureVideoData, so this also throws on an empty list.
        return "VideoSession{"
                + "Session video size: " + mCaptureVideoDataList.size()
                + ", Current Capture Video Data:" + getCurrentCaptureVideoData()
                + ", Next capture video Data:" + mNextCaptureVideoData
                + "}";
    }
}
