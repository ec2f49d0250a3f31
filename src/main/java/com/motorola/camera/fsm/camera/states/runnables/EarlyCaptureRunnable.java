/*
 * Sends an early capture request built from the current mode setup and tells an
 * EarlyCaptureListener once every request it sent has finished. run picks the path: video mode
 * completes at once with no capture, dual camera mode sends one request to the current camera and
 * one to the back slave camera, and any other case sends one request to the current camera. Each
 * completed or failed callback decrements a shared counter through sendComplete, and the listener
 * fires when the counter reaches zero.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class EarlyCaptureRunnable
    extends CameraRunnable
{
    private static final String TAG = EarlyCaptureRunnable.class.getSimpleName();

    /**
     * Number of captures still outstanding. run sets it before any request is sent, so a callback
     * for the first request counts down from the full total, for example 2 in dual camera mode.
     */
    private int mRefCnt;

    private final EarlyCaptureListener mEarlyCaptureListener;

    private final CaptureRequestListener mCaptureRequestListener;

    public EarlyCaptureRunnable(EarlyCaptureListener earlyCaptureListener)
    {
        // One listener instance serves every request, so callbacks from both cameras update the
        // same counter.
        mCaptureRequestListener = new CaptureRequestListenerWrapper();
        mEarlyCaptureListener = earlyCaptureListener;
    }

    @Override
    public void run(StateKey stateKey, FsmContext attachment, Object arg)
    {
        super.run(stateKey, attachment, arg);

        if (SettingsHelper.isCurrentVideoMode())
        {
            if (mEarlyCaptureListener != null) mEarlyCaptureListener.onComplete();
        }
        else if (SettingsHelper.isDualCamera())
        {
            mRefCnt = 2;
            sendCapture(attachment, true);
            sendCapture(attachment, false);
        }
        else
        {
            mRefCnt = 1;
            sendCapture(attachment, true);
        }
    }

    // Sends one capture either to the current camera or to the back slave camera
    private void sendCapture(FsmContext context, boolean isMain)
    {
        String cameraId = isMain ? SettingsManager.getCurrentCameraId() : SettingsManager.getBackSlaveCamera();
        // The builder comes from the current mode's setup, and the argument differs between the
        // main request and the slave request.
        CaptureRequest.Builder builder = context.getModeSetup().getBuilder(isMain ? 2 : 8);
        CameraService.capture(cameraId, builder.build(), null, mCaptureRequestListener,
                              context.getHandler());
    }

    private void sendComplete()
    {
        // Completed and failed requests both count down, so a failed capture still lets the
        // listener run. With two requests, the first call leaves 1 and the second reaches 0 and
        // notifies.
        mRefCnt--;
        if (mRefCnt <= 0 && mEarlyCaptureListener != null)
        {
            mEarlyCaptureListener.onComplete();
        }
    }

    private class CaptureRequestListenerWrapper extends CaptureRequestListener
    {

        /**
         * Only onCaptureCompleted and onCaptureFailed touch the counter. The start, progress,
         * sequence and buffer-lost callbacks do nothing.
         */
        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp)
        {
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult)
        {
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result)
        {
            if (Util.DEBUG) Log.d(TAG, "Early request with initial settings completed");

            sendComplete();
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure)
        {
            if (Util.DEBUG) Log.d(TAG, "Early request with initial settings failed");

            sendComplete();
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber)
        {
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId)
        {
        }

        @Override
        public void onCaptureBufferLost(CaptureRequest request, Surface target, long frameNumber)
        {
        }
    }

    /**
     * In video mode run calls onComplete directly; otherwise sendComplete calls it.
     */
    public interface EarlyCaptureListener
    {
        public void onComplete();
    }
}
