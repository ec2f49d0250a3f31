/*
 * Cleans up after a video session by deleting the current capture's media file and then dropping
 * the session from the FSM context, so later states see no session.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.capturedmediadata.VideoSessionData;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.storage.MediaFile;

public class DeleteTempVideoFileRunnable extends CameraRunnable {

    /**
     * Deletes any temporary files for video recording
     */
    @Override
    public void run(final StateKey state, final FsmContext fsmContext, final Object data) {

        mFsmContext = fsmContext;
        mState = state;
        mIsRunning = true;

        final VideoSessionData sessionData = fsmContext.mVideoSessionData;
        // With no session there is nothing to delete, and the context keeps its null session.
        if (sessionData == null) {
            //Bail early, ignore input
            return;
        }

        final MediaFile temporaryFile = sessionData.getCurrentCaptureVideoData().mCaptureRecord.mMediaFile;
        if (temporaryFile != null) {
            // Any Throwable from the delete is swallowed, so the session is still cleared below.
            try {
                temporaryFile.delete();
            } catch (Throwable e) {
                //Failures while deleting are ignored
            }
        }
        fsmContext.mVideoSessionData = null;
    }
}
