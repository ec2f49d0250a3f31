package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.VideoFormat;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.capturedmediadata.VideoSessionData;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

/**
 * Checks the thermal values to see if the current video format is thermally restricted.
 */
public class VideoThermalCheckGuardRunnable implements GuardedTransitionRunnable {

    /**
     * Method to get thermal values and check if valid.
     * @param data - the FsmContext
     * @param event - custom events
     * @return true if the current video format is thermally restricted.
     */
    @Override
    public boolean canTransition(Object data, Object event) {
        final FsmContext fsmContext = (FsmContext) data;
        final VideoSessionData sessionData = fsmContext.mVideoSessionData;

        final CapturedVideoData capturedData;
        if (sessionData != null) {
            capturedData = sessionData.getCurrentCaptureVideoData();
        } else {
            capturedData = null;
        }

        // No session or no current capture data counts as unrestricted, so the guard blocks the
        // transition.
        boolean isRestricted = false;
        if (capturedData != null) {
            MediaRecorderData mediaData = capturedData.mMediaRecorderData;
            // Only frame size and recording frame rate form the format checked; other recorder
            // settings do not affect the result.
            VideoFormat formatData = new VideoFormat(mediaData.mVideoFrameSize,
                    mediaData.mVideoFrameRateRecord);
            isRestricted =  VideoHelper.isThermalRestricted(formatData);
        }
        // True allows the transition, so this guard passes only when the current format is
        // thermally restricted.
        return isRestricted;
    }
}
