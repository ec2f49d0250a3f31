/*
 * Guards a camera state-machine transition by comparing the orientation stored in the captured
 * video's MediaRecorder data with the current device orientation. The current orientation is
 * corrected for the active camera's lens facing and sensor orientation. The constructor flag picks
 * the direction: true lets the transition pass when the two orientations match, and false lets it
 * pass when they differ.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.hardware.camera2.CameraCharacteristics;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsManager;

/**
 * Guarded runnable that guards if orientation of media is the same as the expected based on the value of
 * {@code isOrientationExpected}
 */
public class VideoOrientationGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private boolean mMatch;

    public VideoOrientationGuardRunnable(boolean isOrientationExpected) {
        mMatch = isOrientationExpected;
    }

    @Override
    public boolean canTransition(FsmContext context, Object eventPayload) {
        CapturedVideoData capturedVideoData = context.getCapturedVideoData();
        // The current orientation is read fresh each time the guard runs, not at the time of
        // recording.
        boolean videoOrientation = (capturedVideoData.getMediaRecorderData().mOrientation == getOrientation());
        // For example, with mMatch false and equal orientations, this returns false and blocks the
        // transition.
        return mMatch == videoOrientation;
    }

    private int getOrientation() {
        return Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING).intValue(),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION).intValue());
    }


}
