/*
 * Base for runnables that build a capture request. run first creates a capture record through the
 * subclass hook, then has the mode setup configure the request for mShotType, and by default then
 * sends CREATE_REQUEST_COMPLETE. Subclasses can override onPostConfigureCaptureRequest to send
 * completion later.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;

public abstract class ConfigureCaptureRequestRunnable extends CameraRunnable {
    private static final String TAG = ConfigureCaptureRequestRunnable.class.getSimpleName();

    protected int mCaptureMode;
    protected ShotType mShotType;

    /**
     * 0 is invalid ID
     */
    private static int mCaptureSequenceId = 0;

    public ConfigureCaptureRequestRunnable(ShotType type) {
        mShotType = type;
        // The mode is read once at construction, not when run executes.
        mCaptureMode = SettingsHelper.getCurrentMode();
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object args) {
        super.run(fromState, fsmContext, args);
        onCreateCaptureRecord(fsmContext);
        onConfigureCaptureRequest(fsmContext);
    }

    /**
     * Increments a static counter shared by all instances and skips 0: after MAX_VALUE it wraps to
     * negative ids, and -1 is followed by 1.
     */
    public static int getNewCaptureSequenceId() {
        mCaptureSequenceId++;
        if (mCaptureSequenceId == 0) {
            mCaptureSequenceId++;
        }
        return mCaptureSequenceId;
    }

    protected void onConfigureCaptureRequest(FsmContext fsmContext) {
        fsmContext.getModeSetup().setupCaptureRequest(fsmContext, mShotType);
        onPostConfigureCaptureRequest(fsmContext);
    }

    /**
     * The default sends completion immediately; an override that skips sendCompleteEvent leaves
     * the trigger unsent here.
     */
    protected void onPostConfigureCaptureRequest(FsmContext fsmContext) {
        sendCompleteEvent();
    }

    protected final void sendCompleteEvent() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CREATE_REQUEST_COMPLETE));
    }

    protected abstract void onCreateCaptureRecord(FsmContext fsmContext);
}
