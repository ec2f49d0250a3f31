/*
 * Writes or clears the camera switch mode system property, but only on cameras whose
 * characteristics report early popup support. The value depends on the constructor flag, the
 * current use case and whether the back camera is active. It is then sent to the camera service
 * handler as a message carrying a property-setting callable.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.SetSystemPropertyCallable;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.CustomKeyHelper.CharacteristicsKey;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.shared.DeviceProperties.DEV_PROP_STR;

public class SetSwitchHintRunnable extends CameraRunnable {

    /**
     * Chosen at construction: true writes a switch hint, false writes the cleared value.
     */
    public boolean mSet = false;

    /**
     * Sets or clears the camera switch hint system property
     */
    public SetSwitchHintRunnable(boolean set) {
        mSet = set;
    }

    @Override
    public void run(final StateKey state, final FsmContext fsmContext, final Object data) {

        mFsmContext = fsmContext;
        mState = state;
        mIsRunning = true;

        // Stays false when the custom key is unavailable or the characteristic has no value, so
        // such cameras never get the property written.
        boolean supportsPopupEarly = false;

        String currentId = SettingsManager.getCurrentCameraId();
        CharacteristicsKey<Byte> key = CustomKeyHelper.POPUP_EARLY_ENABLE_KEY;
        if (key != null) {
            Byte popupEnable = key.getValue(currentId,
                    SettingsManager.getCharacteristics(currentId));
            if (popupEnable != null) {
                supportsPopupEarly = (popupEnable == 1);
            }
        }

        if (!supportsPopupEarly) {
            return;
        }

        DEV_PROP_STR state_str = DEV_PROP_STR.CAMERA_SWITCH_MODE;
        String value = "";

        if (!mSet) {
            value = "0";
        } else if (CameraModeSwitch.getUseCase(fsmContext) == Constants.UseCase.CAMERA_SWITCH) {
            if (SettingsHelper.isCurrentBackCamera()) {
                value = "1";
            } else {
                value = "2";
            }
        } else {
            return;
        }

        CameraService service = CameraService.LazyLoader.INSTANCE;
        SetSystemPropertyCallable callable = new
                SetSystemPropertyCallable(state_str, value);
        service.mServiceHandler.sendMessage(service.mServiceHandler.
                obtainMessage(1, callable));
    }
}
