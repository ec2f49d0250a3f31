/*
 * Builds a camera2 capture request for the state machine. run() calls the subclass hook
 * preCreateCaptureRequest and then asks CameraService for a builder: a reprocess builder when a
 * TotalCaptureResult was set, otherwise one from the template. CameraService answers on the FSM
 * handler through onComplete, which hands the builder to the subclass and then fires
 * CREATE_REQUEST_COMPLETE, or through onError, which fires ERROR with the current state.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CreateCaptureRequestListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

public abstract class CreateCaptureRequestRunnable extends CameraRunnable implements
        CreateCaptureRequestListener {
    private static final String TAG = CreateCaptureRequestRunnable.class.getSimpleName();

    /**
     * Static, so all instances and subclasses share one counter; only getNewCaptureSequenceId
     * changes it.
     */
    private static int mCaptureSequenceId;

    /** For use only for reprocessing */
    private TotalCaptureResult mTotalCaptureResult;
    private final int mTemplate;

    /**
     * @param template the template to pass to CameraService.createCaptureRequest
     */
    public CreateCaptureRequestRunnable(int template) {
        mTemplate = template;
    }

    /**
     * @param totalCaptureResult for reprocessing
     */
    /* package */ void setTotalCaptureResult(TotalCaptureResult totalCaptureResult) {
        // Has effect only if called before run(), and only for one request, because
        // createCaptureRequest clears it afterwards.
        mTotalCaptureResult = totalCaptureResult;
    }

    @Override
    public void run(StateKey from, final FsmContext fsmContext, Object obj) {
        super.run(from, fsmContext, obj);
        if (Util.DEBUG) {
            Log.d(TAG, "create capture request for cameraId:" + getCameraId()
                    + " template:" + mTemplate);
        }
        preCreateCaptureRequest(fsmContext, obj);
        createCaptureRequest();
    }

    @Override
    public void onComplete(CaptureRequest.Builder builder) {
        // The subclass edits the builder before the trigger is sent, so the next state sees those
        // changes.
        onCaptureRequestBuilder(builder);
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CREATE_REQUEST_COMPLETE));
    }

    @Override
    public void onError(Exception e) {
        getFsmContext()
                .sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

    private void createCaptureRequest() {
        if (mTotalCaptureResult != null) {
            CameraService.createReprocCaptureRequest(getCameraId(), mTotalCaptureResult, this,
                    getFsmContext().getHandler());
        } else {
            CameraService.createCaptureRequest(getCameraId(), mTemplate, this, getFsmContext().getHandler());
        }
        // Cleared after every request, so the next run uses the template unless a result is set
        // again.
        mTotalCaptureResult = null;
    }

    /**
     * override to modify capture request prior to createCaptureRequest
     * @param fsmContext the callback fsmContext
     * @param obj the callback object
     */
    protected void preCreateCaptureRequest(final FsmContext fsmContext, Object obj) {
    }

    /**
     * override and modify, and query for additional settings
     * @param builder the capture request builder
     */
    protected abstract void onCaptureRequestBuilder(CaptureRequest.Builder builder);

    protected abstract String getCameraId();

    /**
     * Pre-increments, so the first id returned is 1; after Integer.MAX_VALUE the value wraps to
     * Integer.MIN_VALUE and counts up, and the step from -1 to 0 yields 1.
     */
    protected static int getNewCaptureSequenceId() {
        mCaptureSequenceId++;
        // 0 is skipped when the counter wraps around
        if (mCaptureSequenceId == 0) {
            mCaptureSequenceId++;
        }
        return mCaptureSequenceId;
    }
}
