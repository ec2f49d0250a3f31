/*
 * Prepares a single capture as a reprocessing request when the image capture manager hands back a
 * queued ZSL result, and otherwise falls back to the parent's normal image capture setup. The
 * reprocessing request is built asynchronously by the camera service, which reports back through
 * this runnable's listener callbacks. onComplete finishes setup and tagging, and onError sends an
 * ERROR trigger for the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.motorola.camera.ShotType;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CreateCaptureRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

public class ConfigureReprocCaptureRequestRunnable extends ConfigureImageCaptureRequestRunnable
        implements CreateCaptureRequestListener {

    public ConfigureReprocCaptureRequestRunnable(ShotType shotType) {
        super(shotType);
    }

    @Override
    protected void onConfigureCaptureRequest(FsmContext context) {
        // Create the reprocessing request if a ZSL capture was queued, otherwise capture normally.
        TotalCaptureResult TCR = ImageCaptureManager.queueZslCapture();
        // A non-null result is the ZSL frame's metadata and seeds the reprocessing request. This
        // runnable is passed as the listener along with the context's handler.
        if (TCR != null) {
            CameraService.createReprocCaptureRequest(SettingsManager.getCurrentCameraId(), TCR,
                    this, context.getHandler());
        } else {
            // The fallback records a NORMAL capture type in the single-shot bundle before the
            // usual configuration runs.
            context.getBundle(FsmContext.BundleType.SINGLE_SHOT).putSerializable("CAPTURE_TYPE",
                    SingleShotStates.CaptureType.NORMAL);
            super.onConfigureCaptureRequest(context);
        }
    }

    @Override
    public void onComplete(CaptureRequest.Builder builder) {
        FsmContext context = getFsmContext();
        // Tagging below reads the reprocessing builder held by the mode setup, so it follows this
        // setup call.
        context.getModeSetup().setupReprocCaptureRequest(context, mShotType, builder);
        // Tag the reprocessing request
        context.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REPROC_REQUEST).setTag(context.getBundle(mBundleType).getParcelable("SEQ_ID"));
        // This resolves to the parent override, which also tags every request from
        // getCaptureRequests with the same SEQ_ID.
        onPostConfigureCaptureRequest(context);
    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }
}
