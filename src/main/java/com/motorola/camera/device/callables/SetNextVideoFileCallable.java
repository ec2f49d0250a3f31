/*
 * Switches the open MediaRecorder to the next output file of a recording session. call wraps any
 * RuntimeException or IOException from setNextVideoFile in the returned CallableReturn instead of
 * throwing it. setNextVideoFile renumbers the capture record's file name and replaces its media
 * file with one at the new name. It then hands that file's write descriptor to the recorder, and
 * only after that marks this video data as the session's next capture.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;

import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.VideoSessionData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.storage.MediaFile;
import com.motorola.camera.storage.SharedMediaFile;
import com.motorola.camera.storage.backend.MediaStoreMediaFile;

import java.io.IOException;

public class SetNextVideoFileCallable extends CameraCallable<Void> {
    public final CapturedVideoData mVideoData;
    public final VideoSessionData mSessionData;

    public SetNextVideoFileCallable(CallableListener<Void> callableListener,
            CapturedVideoData videoData, VideoSessionData videoSession) {
        super(null, callableListener, null);
        mVideoData = videoData;
        mSessionData = videoSession;
    }

    @Override
    public String getTag() {
        return "SetNextVideoFileCallable";
    }

    @Override
    public CallableReturn<Void> call() {
        try {
            setNextVideoFile();
        } catch(RuntimeException | IOException e) {
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>(null);
    }

    public final void setNextVideoFile() throws IOException {
        MediaRecorder recorder = getCameraData().mRecorder;

        // A null recorder is raised as an exception, which call returns rather than throws.
        if(recorder == null) {
            throw new NullPointerException("Media recorder is null, it may be closed");
        }

        CaptureRecord captureRecord = mVideoData.getCaptureRecord();

        // The number is one past the files already in the session: with two entries in
        // mCaptureVideoDataList, the new file is numbered 3.
        String nextFileName = new FileName(captureRecord.mFileName).setFileNumber(
                mSessionData.mCaptureVideoDataList.size() + 1).getName();

        SharedMediaFile sharedMediaFile = captureRecord.mMediaFile.asSharedMediaFile();

        if(sharedMediaFile == null) {
            throw new NullPointerException("sharedMediaFile is null");
        }

        captureRecord.mMediaFile = MediaFile.fromMediaFilePath(
                sharedMediaFile.getMediaFilePath().withFileName(nextFileName));
        // The cast requires fromMediaFilePath to return a MediaStoreMediaFile; otherwise call
        // catches the ClassCastException and returns it.
        MediaStoreMediaFile mediaFile = (MediaStoreMediaFile)captureRecord.mMediaFile;

        recorder.setNextOutputFile(mediaFile.getWriteFileDescriptor());
        mSessionData.mNextCaptureVideoData = mVideoData;
    }
}
