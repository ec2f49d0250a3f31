package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraMetadata;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * Runnable that sends AE_READY once auto exposure is no longer searching. The wait is skipped
 * in pro family modes, when the flash setting is 1, or when AE is not searching.
 *
 */
public class WaitForAeRunnable extends CameraRunnable implements ExposureStateMachine.ExposureListener {
    private static final String TAG = WaitForAeRunnable.class.getSimpleName();

    @Override
    public void onExposureStateChange(Integer prevState, Integer state) {
        // Any state other than SEARCHING counts as ready.
        if (state != CameraMetadata.CONTROL_AE_STATE_SEARCHING) {
            // Removal is posted rather than done inside this callback. Until it runs, another
            // non-searching update sends AE_READY again.
            getFsmContext().getHandler().post(() -> {
                getExposureStateMachine().removeStateListener(this);
            });

            getFsmContext().sendTrigger(new Trigger(Trigger.Event.AE_READY));
        }
    }

    @Override
    public void onExposureFlashStateChange(Integer prevFlashState, Integer flashState) {
        //Do nothing
    }

    @Override
    public void onExposureChange(ExposureStateMachine.ExposureInfo info) {
        //Do nothing
    }

    /**
     * Send AE_READY right away, or add a listener to the ExposureStateMachine to wait until
     * AE stops searching.
     */
    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object event) {
        super.run(fromState, fsmContext, event);
        ExposureStateMachine machine = getExposureStateMachine();
        ExposureStateMachine.ExposureInfo exposureInfo =
                machine.getExposureInfo(SettingsManager.getCurrentCameraId());
        // No exposure info, or no AE state, counts as not searching, so AE_READY goes out at once.
        Integer aeState = exposureInfo != null ? exposureInfo.mState : null;
        boolean isAeSearching = aeState != null &&
                CameraMetadata.CONTROL_AE_STATE_SEARCHING == aeState;
        // Skip the wait in mode 6 when dual stream depth is supported
        if (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH) &&
                SettingsHelper.isDualStreamDepthSupportedByRamSize()) {
            // This overrides the reported state, so AE_READY is sent without waiting.
            isAeSearching = false;
        }
        // Only a FLASH value of exactly 1 skips the wait. Other values do not.
        final boolean isFlashOn = SettingsManager.FLASH_ON == SettingsManager.get(SettingsManager.FLASH).getValue();

        // Any of these sends AE_READY immediately without registering, so no callback follows.
        if (SettingsHelper.isProFamilyMode() || isFlashOn || !isAeSearching) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.AE_READY));
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "AE is searching, waiting for convergence...");
        }
        // The listener stays registered until a non-searching update posts its removal.
        machine.addStateListener(this);
    }

    private ExposureStateMachine getExposureStateMachine() {
        return  (ExposureStateMachine) getFsmContext().
                getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE);
    }

    @Override
    public void onExposureLockChange(boolean locked) {
        // Do nothing.
    }

    @Override
    public void onExposureModeChange(int previousModes, int newModes) {
        // Do nothing.
    }
}
