/*
 * Releases the captured video held in the context, if any. It deletes the stored file and clears
 * its uri, closes and drops the capture record's file descriptor, and then removes the video data
 * from the context. With no video data it does nothing.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.saving.location.Storage;

/**
 * Removes the video temp file and context data.
 */
public class CheckVideoTempFileRunnable extends CameraRunnable {

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        super.run(state, context, eventData);

        CapturedVideoData videoData = context.getCapturedVideoData();
        if (videoData != null) {
            Storage.removeFile(videoData.getStoredUri());
            // The uri is cleared so nothing later tries to use the deleted file.
            videoData.setStoredUri(null);

            CaptureRecord record = videoData.getCaptureRecord();
            // A video without a capture record skips only the descriptor step; the file and
            // context are still cleared.
            if (record != null) {
                Util.closeSilently(record.mFileDescriptor);
                // Nulled after closing so the record holds no closed descriptor for later users.
                record.mFileDescriptor = null;
            }

            // Detached last, after its file and descriptor have been released.
            context.setCapturedVideoData(null);
        }
    }
}
