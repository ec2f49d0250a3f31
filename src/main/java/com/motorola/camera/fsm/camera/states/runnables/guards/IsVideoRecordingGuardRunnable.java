package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;

/**
 * Passes when mIsVideoRecording matches whether the HISTORY bundle's HISTORY_STATE names the
 * capturing or paused video state.
 */
public class IsVideoRecordingGuardRunnable implements GuardedTransitionRunnable {

    public boolean mIsVideoRecording = false;

    /**
     * Construct object.
     *
     * @param isVideoRecording true if recording
     */
    public IsVideoRecordingGuardRunnable(final boolean isVideoRecording) {
        mIsVideoRecording = isVideoRecording;
    }

    /**
     * Checks the history state to see if we were in one of the recording states or not. If they
     * are the same then we can take that transition.
     *
     * @param data  var data to use for this guard.
     * @param event The event being processed.
     * @return - true when it's an acceptable transition.
     */
    @Override
    public boolean canTransition(Object data, Object event) {

        final FsmContext fsmContext = (FsmContext) data;
        // A missing HISTORY_STATE gives null, which equals neither key string, so it counts as not
        // recording.
        final String historyState = fsmContext.getBundle(FsmContext.BundleType.HISTORY).getString(
                "HISTORY_STATE");
        boolean wasRecording = false;

        // States are compared by their toString form, so the stored history string must be written
        // that same way.
        boolean isCapturing = VideoStates.VIDEO_CAPTURING_KEY.toString().equals(historyState);
        boolean isPaused = VideoStates.VIDEO_PAUSED_KEY.toString().equals(historyState);

        if (isCapturing || isPaused) {
            wasRecording = true;
        }

        //For transition to be valid. The current isVideoRecording needs to match now was it was.
        //Else we can't take this transition.
        return mIsVideoRecording == wasRecording;
    }
}
