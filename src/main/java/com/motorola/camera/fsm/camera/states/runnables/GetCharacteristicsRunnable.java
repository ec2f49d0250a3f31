/*
 * Fetches camera characteristics and sends GET_CHARACTERISTICS_COMPLETE once SettingsManager holds
 * them. run skips the camera service when at least one camera is known and all cameras are cached.
 * Otherwise it asks CameraService asynchronously on the context handler. The listener callbacks
 * then either store the result or send an ERROR trigger carrying the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraCharacteristics;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.GetCharacteristicsListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

import java.util.Map;

public class GetCharacteristicsRunnable
    extends CameraRunnable
    implements GetCharacteristicsListener
{
    public static final String TAG = GetCharacteristicsRunnable.class.getName();

    public GetCharacteristicsRunnable()
    {
    }

    @Override
    public void run(StateKey stateKey, FsmContext attachment, Object arg)
    {
        super.run(stateKey, attachment, arg);

        if (SettingsManager.getNumberOfCameras() > 0 && SettingsManager.hasAllCameras())
        {
            // No need to query HAL. We already have the data in cache.
            attachment.sendTrigger(new Trigger(Trigger.Event.GET_CHARACTERISTICS_COMPLETE));
        }
        else
        {
            CameraService.getCameraCharacteristics(this, attachment.getHandler());
        }
    }

    @Override
    public void onComplete(Map<String, CameraCharacteristics> result)
    {
        processCharacteristics(result);
    }

    @Override
    public void onError(Exception exception)
    {
        // The current state is passed along with the ERROR event.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    private void processCharacteristics(Map<String, CameraCharacteristics> characteristics)
    {
        FsmContext context = getFsmContext();
        // The characteristics are stored before the trigger is sent, so the next state can read
        // them from SettingsManager.
        SettingsManager.processCharacteristics(characteristics);
        context.sendTrigger(new Trigger(Trigger.Event.GET_CHARACTERISTICS_COMPLETE));
    }
}
