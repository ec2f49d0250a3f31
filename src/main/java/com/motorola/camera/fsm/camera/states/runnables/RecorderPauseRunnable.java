/*
 * Pauses or resumes the video recorder through CameraService and orders the shutter tone around
 * the recorder call. When pausing, the recorder pauses first and the tone plays afterward. When
 * resuming with the tone enabled, the tone plays first and the recorder resumes only once the tone
 * reports back. The recorder result comes to onComplete or onError, and tone completion comes to
 * onStatusCallback or the tone listener. Successful paths end in a TONE_FINISHED trigger, and a
 * recorder failure sends ERROR. The outcome is written as "VIDEO_PAUSED" in the video bundle and
 * as a pause or resume time in the recording time.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.R;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.MediaStatusListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;

public class RecorderPauseRunnable extends CameraRunnable
        implements CallableListener<Long>, MediaStatusListener {
    private final boolean mPausing;
    /**
     * Re-read from the shutter tone setting on every run. onComplete reuses it to decide whether a
     * pause is followed by a tone.
     */
    private boolean mPlayTone = true;

    /**
     * Pause or resume the video recorder.
     *
     * @param pausing If true, will pause the video recorder if not, will resume it
     */
    public RecorderPauseRunnable(boolean pausing) {
        super();
        mPausing = pausing;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);

        mPlayTone = (boolean) SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();
        // When resuming with the tone on, the recorder call is deferred to the tone callbacks so
        // the tone is heard before recording restarts.
        if (!mPausing && mPlayTone) {
            CameraService.playTone(this, mToneListener, fsmContext.getHandler(), R.raw.video_record);
        } else {
            CameraService.pauseRecorder(mPausing, this, fsmContext.getHandler());
        }
    }

    @Override
    public void onComplete(Long data) {
        // Passes true when resuming and false when pausing, so notifications are muted only while
        // recording runs.
        VideoHelper.muteNotifications(!mPausing);

        if (mPausing) {
            // data is the timestamp delivered by the recorder call, stored as the pause time.
            getFsmContext().getCapturedVideoData().getRecordingTime().setPauseTime(data);
            if (mPlayTone) {
                CameraService.playTone(this, mToneListener, getFsmContext().getHandler(), R.raw.video_record);
            } else {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
            }
            getFsmContext().getBundle(FsmContext.BundleType.VIDEO).putBoolean("VIDEO_PAUSED", true);
        } else {
            getFsmContext().getCapturedVideoData().getRecordingTime().setResumeTime(data);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
            getFsmContext().getBundle(FsmContext.BundleType.VIDEO).putBoolean("VIDEO_PAUSED", false);
        }
    }

    @Override
    public void onError(Exception error) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
    }

    /**
     * The tone has finished. The pause path ends here. The resume path now resumes the recorder,
     * and its onComplete then sends TONE_FINISHED.
     */
    @Override
    public void onStatusCallback(MediaStatusListener.Status status) {
        if (mPausing) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
        } else {
            CameraService.pauseRecorder(false, this, getFsmContext().getHandler());
        }
    }

    private final CameraListener mToneListener = new CameraListener() {

        // A tone failure is treated like completion, so the pause or resume still finishes.
        @Override
        public void onError(Exception e) {
            if (mPausing) {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
            } else {
                CameraService.pauseRecorder(false, RecorderPauseRunnable.this, getFsmContext().getHandler());
            }
        }

        @Override
        public void onComplete(Void result) {
        }
    };
}
