/*
 * Adds or removes a camera availability callback through CameraService, depending on a flag fixed
 * at construction. When it adds one, the callback turns each camera becoming available or
 * unavailable into a CAMERA_AVAILABLE or CAMERA_UNAVAILABLE trigger that carries the camera id.
 * The runnable is also the CameraListener for that call. Success does nothing, and an error sends
 * ERROR with the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraManager;

import androidx.annotation.NonNull;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

public class AddOrRemoveAvailabilityCallbackRunnable extends CameraRunnable
        implements CameraListener {

    /**
     * True to pass a callback, false to pass null to the same CameraService call.
     */
    private final boolean mAdd;

    public AddOrRemoveAvailabilityCallbackRunnable(boolean add) {
        mAdd = add;
    }

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        super.run(state, context, eventData);
        // The callback and the listener both get the context's handler.
        CameraService.addRemoveAvailabilityListener(this,
                mAdd ? new CameraManager.AvailabilityCallback() {
                    @Override
                    public void onCameraAvailable(@NonNull
                    String cameraId) {
                        // Only the id string travels in the trigger; the state machine decides
                        // what a camera coming or going means.
                        getFsmContext().sendTrigger(
                                new Trigger(Trigger.Event.CAMERA_AVAILABLE,
                                        cameraId));
                    }

                    @Override
                    public void onCameraUnavailable(@NonNull
                    String cameraId) {
                        getFsmContext().sendTrigger(
                                new Trigger(Trigger.Event.CAMERA_UNAVAILABLE,
                                        cameraId));
                    }

                } : null, context.getHandler());
    }

    @Override
    public void onComplete(Void result) {
    }

    /**
     * A failed add or remove becomes an ERROR trigger tagged with the state this runnable ran in.
     */
    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(
                new Trigger(Trigger.Event.ERROR, getState()));
    }
}
