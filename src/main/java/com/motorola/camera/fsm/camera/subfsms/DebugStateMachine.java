/*
 * Forwards each capture result for the current camera, unchanged, to every registered
 * DebugListener; results from other camera ids are dropped.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;

import com.motorola.camera.settings.SettingsManager;

import java.util.Objects;

public class DebugStateMachine extends SubStateMachine<DebugStateMachine.DebugListener> {
    private static final String TAG = DebugStateMachine.class.getSimpleName();

    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult partialResult) {
        if(!Objects.equals(SettingsManager.getCurrentCameraId(), cameraId)) {
            return;
        }

        for (DebugListener listener : getListeners()) {
            listener.onDebug(partialResult);
        }
    }

    /**
     * There is nothing to clear, since no state is kept between results.
     */
    @Override
    public void resetState() {
        ;
    }

    public interface DebugListener {
        public void onDebug(CaptureResult result);
    }
}
